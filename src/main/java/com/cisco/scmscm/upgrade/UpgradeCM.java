/*
 * Upgrades an old installation's adapter configuration files and its dbtables.xml table schema
 * into a new installation's files. updateConfig walks the old directory and pairs each matching
 * file with the same-named file in the new directory. It runs convertConfigFile on each pair, then
 * applies per-file default sections, properties and tags through the small add and check helpers,
 * and writes the result back over the new file. For dbtables.xml it then parses the old file,
 * applies upgradeDbTablesXML through XMLUpgradeHelper, and writes the transformed document into
 * the new directory, with a backup copy used on failure. updatePropertyList and
 * ignoreFileUpdateList are static state filled at the start of updateConfig, and addProperty reads
 * updatePropertyList, so forced overwrites only happen after that fill; main picks the directory
 * upgrade or a single-file conversion from its first argument.
 */
package com.cisco.scmscm.upgrade;

import com.pcube.management.common.CompleteConfFile;
import com.pcube.management.common.FileUtilities;
import com.pcube.management.tools.upgrade.UpgradeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * All work is done by static methods over static state, so the class is used without creating
 * instances, and its static collections live as long as the class stays loaded.
 */
public class UpgradeCM {

	/**
	 * Names of properties that addProperty overwrites even when the new file already holds a
	 * value. updateConfig adds the three names on every call, so the list is empty until the first
	 * call and gains repeated entries on later calls; contains() is unaffected by the repeats.
	 */
	private static List<String> updatePropertyList = new ArrayList<String>();

	/**
	 * Suffix for the backup copy kept in the new directory while the XML upgrade runs; with this
	 * value the copy of dbtables.xml is named dbtables.xml.bak.
	 */
	private static String backupSuffix = ".bak";
	
	/**
	 * First element of every XMLUpgradeHelper.modifyFile row, selecting which kind of table
	 * element the row works on: rdr, table, ragtable, aggtable or customtable.
	 */
	private static final String TABLE_TYPE_RDR = "rdr"; // lower case
	private static final String TABLE_TYPE_TABLE = "table";
	private static final String TABLE_TYPE_RAG = "ragtable";
	private static final String TABLE_TYPE_AGG = "aggtable";
	private static final String TABLE_TYPE_CUSTOM = "customtable";
	
	/*-------------------- Table Names ----------------------------------------*/	
	private static final String TNAME_QUOTA_BREACH = "RPT_QUOTA_BREACH";
	/**
	 * Table names used as the second element of modifyFile rows, or inside the values of ADD_TABLE
	 * rows, in upgradeDbTablesXML and addSCEAggFields.
	 */
	private static final String TNAME_RESOLUTION = "RPT_VIDEO_RESOLUTION";
	private static final String TNAME_DURATION = "RPT_VIDEO_DURATION";
	private static final String TNAME_BITRATE = "RPT_VIDEO_BITRATE";
	private static final String TNAME_DEVICE_COUNT = "RPT_DEVICE_COUNT";
	private static final String TNAME_QOE = "RPT_VIDEO_QOE";
	private static final String TNAME_NUR = "RPT_NUR";
	private static final String TNAME_SUR = "RPT_SUR";
	private static final String TNAME_VLUR = "RPT_VLUR";
	private static final String TNAME_PUR = "RPT_PUR";
	private static final String TNAME_TR = "RPT_TR";
	private static final String TNAME_MALUR = "RPT_MALUR";
	private static final String TNAME_MEDIA = "RPT_MEDIA";
	private static final String TNAME_ZUR = "RPT_ZUR";
	private static final String TNAME_GUR = "RPT_GUR";
	private static final String TNAME_TOPS_PERIOD0 = "RPT_TOPS_PERIOD0";
	private static final String TNAME_TOPS_PERIOD1 = "RPT_TOPS_PERIOD1";
	private static final String TNAME_TOPS_PEAK_PERIOD = "RPT_TOPS_PEAK_PERIOD";
	private static final String TNAME_TOPS_PERIOD0_CUMUL = "RPT_TOPS_PERIOD0_CUMULATIVE";
	private static final String TNAME_TOPS_PERIOD1_CUMUL = "RPT_TOPS_PERIOD1_CUMULATIVE";
	private static final String TNAME_TOPS_PEAK_CUMUL = "RPT_TOPS_PEAK_CUMULATIVE";
	private static final String TNAME_UVLINK = "RPT_UVLINK";
	private static final String TNAME_DVLINK = "RPT_DVLINK";
	private static final String TNAME_TOP_HTTP_DOMAINS = "RPT_TOP_HTTP_DOMAINS";
	private static final String TNAME_TOP_HTTP_HOSTS = "RPT_TOP_HTTP_HOSTS";
	private static final String TNAME_TOP_VIDEO_DOMAINS = "RPT_TOP_VIDEO_DOMAINS";
	private static final String TNAME_TOP_VIDEO_HOSTS = "RPT_TOP_VIDEO_HOSTS";	
	private static final String TNAME_TOP_DEVICE_TYPE = "RPT_TOP_DEVICE_TYPE";
	private static final String TNAME_TOP_USER_LOCATION = "RPT_TOP_USER_LOCATION";
	private static final String TNAME_TOP_APN = "RPT_TOP_APN";
	private static final String TNAME_TOP_NETWORK_TYPE = "RPT_TOP_NETWORK_TYPE";
	private static final String TNAME_TOP_SGSN = "RPT_TOP_SGSN";
	private static final String TNAME_TOP_MEID = "RPT_TOP_MEID";
	private static final String TNAME_TOP_HOME_AGENT = "RPT_TOP_HOME_AGENT";
	private static final String TNAME_TOP_PCF = "RPT_TOP_PCF";
		
	private static final String TNAME_MAC = "MAC_DOMAIN";
	
	/**
	 * RPT_SUBS_OS_INFO and RPT_OSFP are both added as customtable entries on CUSTOM_SINK_ID, with
	 * custom out tags 1001 and 1000; OS_TYPES is added as a plain table.
	 */
	private static final String TNAME_OS_INFO = "RPT_SUBS_OS_INFO";
	private static final String TNAME_OSFP = "RPT_OSFP";
	private static final String TNAME_OS_TYPES = "OS_TYPES";
	
	/**
	 * Added as a ragtable with rag out tag 71086 on dbsink1, then given fourteen fields and one
	 * index on TIME_STAMP.
	 */
	private static final String TNAME_TOP_HTTPS_PROTOCOLS = "RPT_TOP_HTTPS_PROTOCOLS";
	/*--------------------------------------------------------------------------*/
	private static final String[] TABLE_FIELD_ATTRS = {"id","name","type"};

	/**
	 * Same names as TABLE_FIELD_ATTRS plus size, for string columns; a row such as 4,
	 * SUBSCRIBER_ID, STRING, 64 lists its values in this order. Some rows spell the same four
	 * names out inline instead of using this array.
	 */
	private static final String[] TABLE_FIELD_STRING_ATTRS = {"id","name","type","size"};

	/**
	 * Attribute names for one option, listed next to a two-element values array such as
	 * source/timestamp or exact/true for fields, and clustered/true or allowduprow/true for
	 * indices.
	 */
	private static final String[] TABLE_OPTION_ATTRS = {"property","value"};
	
	/* --- Generic Field Attributes -------------------------------- */
	private static final String FIELD_ATTR_ID = "id";
	/**
	 * In UPDATE_FIELDS_OPTIONS rows FIELD_ATTR_ID is the attribute that selects the field, and
	 * FIELD_ATTR_TYPE or FIELD_ATTR_SIZE is the attribute whose value is replaced.
	 */
	private static final String FIELD_ATTR_TYPE = "type";
	private static final String FIELD_ATTR_NAME = "name";

	/**
	 * Attribute names used in ADD_TABLE rows to give a new table its database name and, for custom
	 * tables, its out tag and sink.
	 */
	private static final String FIELD_ATTR_DBTABNAME = "dbtabname";
	private static final String FIELD_ATTR_CUSTOMOUTTAG = "customouttag";
	private static final String FIELD_ATTR_CUSTOMSINKID = "customsinkid";

	/**
	 * Index rows list this next to name, giving the index name and its column, for example
	 * RPT_QUOTA_BREACH_I1 on END_TIME.
	 */
	private static final String FIELD_ATTR_COLUMNS = "columns";
	
	/**
	 * Changed by UPDATE_FIELDS_OPTIONS rows to set field 14 of RPT_TOP_HTTP_HOSTS and
	 * RPT_TOP_VIDEO_HOSTS to 512.
	 */
	private static final String FIELD_ATTR_SIZE = "size";
	
	/* --- DB Column Types ----------------------------------------- */
	private static final String COL_TYPE_UNSIGN_BIGINT = "UNSIGN_BIGINT";

	/**
	 * Column type strings written into field type attributes. The 5.0.0 block moves many counters
	 * to the UNSIGN_ forms; several rows write types such as UINT8, UINT16 or STRING as literals
	 * instead of through these constants.
	 */
	private static final String COL_TYPE_UNSIGN_INT = "UNSIGN_INT";
	private static final String COL_TYPE_BIGINT = "BIGINT";
	private static final String COL_TYPE_UINT32 = "UINT32";
	private static final String COL_TYPE_UINT16 = "UINT16";
	private static final String COL_TYPE_REAL = "REAL";
	private static final String COL_TYPE_UINT8 = "UINT8";
	private static final String COL_TYPE_INT32 = "INT32";
	
	private static final String COL_TYPE_INT16 = "INT16";
	private static final String COL_TYPE_TIMESTAMP = "TIMESTAMP";
	private static final String COL_TYPE_STRING = "STRING";
	
	/* --- Misc ------------------------------------------------------*/
	private static final String CUSTOM_SINK_ID = "customdbsink1";
	
	// conf files that are skipped by the update
	private static Set<String> ignoreFileUpdateList =  new HashSet<String>();
	/**
	 * conf files whose new version should be ignored for updates
	 */
	private static final String FNAME_DEVICE_COUNT_CONF = "device-count.conf";
	/**
	 * Together with FNAME_DEVICE_COUNT_CONF, put into ignoreFileUpdateList by updateConfig; a file
	 * with either name keeps the new installation's version untouched and its old version is never
	 * read.
	 */
	private static final String FNAME_OS_PATTERN_CONF = "os_pattern.conf";
		
	@Override
	public String toString() {
	    return super.toString();
	}
    
    /**
     * Empty conversion description used when convertConfigFile receives no conversion file. It is
     * one shared static instance built with the no-arg constructor and never read from disk.
     */
    static CompleteConfFile defaultConvertFile = new CompleteConfFile();
    
	/**
	 * Prepares two loaded conf files and hands them, with a conversion description, to
	 * UpgradeUtil.convertConfig. oldCfg and newCfg are both changed in memory; nothing is written
	 * here, so the caller must write newCfg afterwards, as updateConfig and main both do.
	 */
	public static void convertConfigFile(CompleteConfFile oldCfg, CompleteConfFile convertCfg, CompleteConfFile newCfg ) {
		
		// updateConfig passes null here on every call, so directory upgrades use the empty
		// default; within this class only main can pass a real conversion file.
		CompleteConfFile convertFile = defaultConvertFile;
		if ( convertCfg != null) {
			convertFile = convertCfg;
		}

		// removing app section from old config and db section from new config
		oldCfg.removeSection("app");
		// Both removals happen before the conversion call, so UpgradeUtil.convertConfig never
		// receives the old app section or the new db section.
		newCfg.removeSection("db");

		// removing the adapter list entries before conversion
		String CMAdapterSection = "adapter";
		// The three numbered adapter entries are removed only when the new file has an adapter
		// section; entries from adapter.4 on, if any, stay in place. The local CMAdapterSection is
		// not used by these calls.
		if ( newCfg.getSection1("adapter") != null) {
			newCfg.removeProperty("adapter", "adapter.1");
			newCfg.removeProperty("adapter", "adapter.2");
			newCfg.removeProperty("adapter", "adapter.3");
		}
		
		UpgradeUtil.convertConfig(oldCfg,convertFile, newCfg);
	}
	
	/**
	 * Adds one tag to the comma-separated tags property of a section, in memory only. The presence
	 * test is String.indexOf over the whole value, not a match per comma-separated entry. Example:
	 * tags A,B plus C gives A,B,C, and a second call with C leaves A,B,C unchanged.
	 */
	private static void addTag(CompleteConfFile newConfFile, String section, String tag) {
		String tagsProp = "tags";
		// The section must already hold a tags property, or nothing is added. The new tag is
		// appended after a comma.
		if (newConfFile.getProperty(section, tagsProp) == null) {
			return;
		}
		StringBuffer tags = new StringBuffer(newConfFile.getProperty(section, tagsProp));
		// An existing but empty tags value does not stop the append, so it becomes a comma
		// followed by the tag, for example ",C".
		if ( tags.indexOf(tag) == -1 ) {
			tags.append(','+tag);
			newConfFile.setProperty(section, tagsProp, tags.toString());
		}
	}
	
	/**
	 * Replaces a comma list holding fewer than two entries with topEntries; a missing property
	 * stays missing. Example: 100 splits into one token and becomes 50,500; 100,1000 has two
	 * tokens and is kept; an empty value splits into one empty token and is replaced; 100, with a
	 * trailing comma also yields one token, because split drops trailing empty strings.
	 */
	private static void checkProperty(CompleteConfFile newConfFile, String section, String topEntries, String property) {
		String strCheck = newConfFile.getProperty(section, property);
		// a single value is replaced by the default pair
		if(strCheck != null) {
			String[] tokens = strCheck.split(",");
			if(tokens.length < 2) {
				newConfFile.setProperty(section, property, topEntries);
			}
		}

	}

	/**
	 * Upgrades every file in oldCfgDirName whose name ends with fileNameExt, using the same-named
	 * file in newCfgDirName as the base and writing the result back over that new file. Files
	 * missing from the new directory and names in ignoreFileUpdateList are skipped without output,
	 * and an IOException stops only the file it happens on.
	 */
	public static void updateConfig( String oldCfgDirName, String newCfgDirName, String fileNameExt ) {

		// Accepts by a case-sensitive suffix test on the file name alone, so directories whose
		// names end with the suffix pass as well, and an empty fileNameExt accepts every entry.
		final class ConfFileFilter implements FileFilter {
			
			private String fileNameExt;

			@Override
			public String toString() {
			    return super.toString();
			}
			
			public ConfFileFilter(String fileNameExt) {
				this.fileNameExt = fileNameExt;
			}

			public boolean accept(File pathname) {
				return pathname.getName().endsWith(fileNameExt);
			}
		}
		
		//Adapter conf files
		String JDBCadapterSection = "dbase-hi";
		// Section names whose tags lists receive the tag strings below: dbase-hi and rag-hi in
		// queue.conf, bill-custom after it is ensured, and dbase-hi and bill-hi in nf-queue.conf.
		String CSVadapterSection = "bill-hi";
		String CUSTOMadapterSection = "bill-custom";
		// Tag strings are only compared and appended as text. httpTranstag and HttpTURtag hold the
		// same string and are added to different sections, rag-hi and bill-custom.
		String VLURtag = "4042321926";
		String GURtag = "4042322064";
		String SPAMtag = "4042322048";
		String ZONEtag = "4042321928";
		String taAdapterSection = "config";
		// Default pair for num_top_entries in the taadapter.conf config section, applied by
		// checkProperty when the current value has fewer than two entries.
		String topEntries = "50,500";
		String ragAdaterpSection = "rag-hi";
		String cmMemorySec = "adapter_mem";
		String httpTranstag = "4042323004";
		String httpsTranstag = "4042323003";
		String videoTranstag = "4042323072";
		String furTag = "4042321927";
		String glbUsageTag = "GlobalUsage";
		String NURtag = "4042321920";
		String HttpTURtag = "4042323004";
		String QuotaBreachRDRTag = "4042322034";

		// Because these three names go into updatePropertyList, addProperty overwrites them, so
		// taadapter.conf always ends with avg_pkgs_per_subsc=1, num_packages=20 and
		// num_services=48 in its config section, whatever values the converted file held.
		updatePropertyList.add("avg_pkgs_per_subsc");
		updatePropertyList.add("num_packages");
		updatePropertyList.add("num_services");
		
		// The skip list is checked before either file is read, so a file named here is neither
		// converted nor written.
		ignoreFileUpdateList.add(FNAME_DEVICE_COUNT_CONF);
		ignoreFileUpdateList.add(FNAME_OS_PATTERN_CONF);
		
		String newCfgFileName = null;
		String oldCfgFileName = null;
		File oldCfgFile = null, newCfgFile = null;
		CompleteConfFile oldConfFile = null, newConfFile = null;
		
		FileFilter cfgFileFilter = (FileFilter)(new ConfFileFilter(fileNameExt));
		
		// oldCfgDirName must name a readable directory. listFiles returns null otherwise, and
		// nothing is upgraded.
		File[] oldCfgFiles = new File(oldCfgDirName).listFiles(cfgFileFilter);
		if (oldCfgFiles == null) {
			System.out.println("Cannot read directory: " + oldCfgDirName);
			return;
		}
		// Files are handled in the order File.listFiles returns them, which carries no ordering
		// guarantee; each iteration reads its own pair of files, so no step depends on another
		// file having been processed first.
		int i;
		for (i=0; i<oldCfgFiles.length; i++) {
			// The try covers one file, so an IOException from path resolution, reading or writing
			// ends only that file's upgrade and the loop moves on.
			try {
				 oldCfgFile =  oldCfgFiles[i];

				oldCfgFileName = oldCfgFile.getCanonicalPath();
				
				// The partner file is looked up by the old file's bare name in the new directory,
				// so both installations must use identical file names for a pair to form.
				newCfgFile = new File( newCfgDirName + File.separatorChar + oldCfgFile.getName() );
				
				// Only pairs where the new file exists are upgraded; a file present only in the
				// new directory is never visited, because the loop walks the old directory.
				if(newCfgFile != null && newCfgFile.exists()) {
					if (!ignoreFileUpdateList.contains(oldCfgFile.getName())) {
						newCfgFileName = newCfgFile.getCanonicalPath();
						
						// Both files are read into fresh objects on each iteration, so edits made
						// for one file never reach the next.
						oldConfFile = new CompleteConfFile();
						oldConfFile.readConfFile(oldCfgFileName);
						
						newConfFile = new CompleteConfFile();
						newConfFile.readConfFile(newCfgFileName);

						// Conversion runs before the per-file edits below, so the add helpers see
						// the converted values and, apart from forced properties and direct
						// setProperty calls, only fill what is still missing.
						convertConfigFile(oldConfFile, null, newConfFile);

						String QUEUE_CONFIGFILE = "queue.conf";
						// queue.conf: dbase-hi gets six tags and rag-hi three, each only where the
						// section already has a tags property. bill-custom is then created when
						// absent, with tags 4042321925 among its defaults, and two more tags are
						// appended to it; creating it first matters because addTag does nothing on
						// a section without a tags property.
						if(oldCfgFile.getName().compareTo(QUEUE_CONFIGFILE) == 0) {
							addTag(newConfFile, JDBCadapterSection, VLURtag);
							addTag(newConfFile, JDBCadapterSection, ZONEtag);
							addTag(newConfFile, JDBCadapterSection, SPAMtag);
							addTag(newConfFile, JDBCadapterSection, GURtag);
							addTag(newConfFile, JDBCadapterSection, furTag);
							addTag(newConfFile, ragAdaterpSection, httpTranstag);
							addTag(newConfFile, ragAdaterpSection, videoTranstag);
							addTag(newConfFile, ragAdaterpSection, httpsTranstag);
							addTag(newConfFile, JDBCadapterSection, QuotaBreachRDRTag);
							// Used only when bill-custom is missing; an existing bill-custom keeps
							// its own values for all five keys, and none of these is added to it.
							Properties p = new Properties();
							//initializing properties of the custom queue
							p.setProperty("adapter_id", "5");
							p.setProperty("priority", "3");
							p.setProperty("warning_size", "10000");
							p.setProperty("maximum_size", "12000");
							p.setProperty("tags", "4042321925");
							//adding custom section if missing, then its tags
							String customSection = "bill-custom";
							addSectionInConf(newConfFile, customSection, p);

							addTag(newConfFile, CUSTOMadapterSection, NURtag);
							addTag(newConfFile, CUSTOMadapterSection, HttpTURtag);
						}

						String JDBC_CONFIGFILE = "jdbcadapter.conf";
						// jdbcadapter.conf: num_of_threads=15 arrives only by creating a missing
						// config section, so an existing config without num_of_threads stays
						// without it. The three db connection counts are added one at a time and
						// only where missing.
						if(oldCfgFile.getName().compareTo(JDBC_CONFIGFILE) == 0) {
							Properties p_JDBC = new Properties();
							p_JDBC.setProperty("num_of_threads","15");
							String jdbcsection = "config";
							addSectionInConf(newConfFile,jdbcsection, p_JDBC);
							
							addProperty(newConfFile, "db", "db_connections_per_rdr_mysql", "10");
							addProperty(newConfFile, "db", "db_connections_per_rdr_oracle", "3");
							addProperty(newConfFile, "db", "db_connections_per_rdr_sybase",  "1");
						}

						// taadapter.conf: checkProperty first corrects num_top_entries in config;
						// addSection then creates peak_hours and agg_cycles with defaults when
						// missing, and the addProperty calls fill keys in config, rdr, csv and
						// agg_cycles, three of them forced through updatePropertyList.
						if(oldCfgFile.getName().equals("taadapter.conf")) {
							checkProperty(newConfFile, taAdapterSection, topEntries , "num_top_entries");

									// addSection acts only on these two names. A newly created
									// agg_cycles already holds num_threads=5, so the later
									// addProperty for agg_cycles num_threads changes nothing
									// unless the section existed before without that key.
									addSection("peak_hours", newConfFile);
									addSection("agg_cycles", newConfFile);

									addProperty(newConfFile, "config", "agg_pkg_level",  "false");
									addProperty(newConfFile, "config", "agg_ip_type_level", "false");
									addProperty(newConfFile, "config", "avg_pkgs_per_subsc", "1");
									addProperty(newConfFile, "config", "num_packages", "20");
									addProperty(newConfFile, "config", "all_packages_index", "-1");
									addProperty(newConfFile, "config", "ip_types",  "0,1,3");
									addProperty(newConfFile, "config", "all_ip_types_index",  "-1");
									addProperty(newConfFile, "config", "agg_cm_stop", "false");
									addProperty(newConfFile, "rdr", "field_pkg", "PACKAGE_ID");
									addProperty(newConfFile, "rdr", "field_ip_type", "IP_TYPE");
									addProperty(newConfFile, "csv", "pkg_separator", ",");
									addProperty(newConfFile, "csv", "ip_type_separator", ",");
									addProperty(newConfFile, "config", "num_services",  "48");
									addProperty(newConfFile, "agg_cycles", "num_threads",  "5");
									addProperty(newConfFile, "config", "db_active",  "true");
									addProperty(newConfFile, "config", "all_pkg_agg",  "true");
						}
						
						// cm.conf: the RAGAdapter memory option is written with setProperty
						// directly, so -Xmx2048M replaces whatever value the converted file held,
						// unlike the three addProperty calls below that only fill gaps.
						if(oldCfgFile.getName().equals("cm.conf")) {
							newConfFile.setProperty("adapter_mem", "com.cisco.scmscm.adapters.rag.RAGAdapter", "-Xmx2048M");

							addProperty(newConfFile, "server", "rate_period_msec", "5000");
							addProperty(newConfFile, "server", "socket_buffer", "65536");
							addProperty(newConfFile, "adapter", "prpc_security_path", "/dev/./urandom");
						}

						// ragadapter.conf: network_type_filename and imei_lookup are filled by
						// explicit null checks, which has the same effect as addProperty here
						// because neither name is in updatePropertyList.
						if(oldCfgFile.getName().equals("ragadapter.conf")) {
							
							String section = "config";
							String property = "network_type_filename";
							String networkFileLoc = "~/cm/config/rat-networktype.txt";
							String strCheck = newConfFile.getProperty(section, property);
							
							String propertyCheck = "imei_lookup";
							String propertyVal = "false";
							String imeiCheck = newConfFile.getProperty(section, propertyCheck);
							
							if(strCheck == null) {
								newConfFile.setProperty(section, property, networkFileLoc);
							}
							
							if(imeiCheck == null) {
								newConfFile.setProperty(section, propertyCheck, propertyVal);
							}
							
							// qoeskip is created with both deviation bounds only when the section
							// is absent; an existing qoeskip is left as it is, even if one bound
							// is missing.
							Properties p_QOE_SKIP = new Properties();
							//initializing properties of QOE SKIP
							p_QOE_SKIP.setProperty("min_dev_per", "25");
							p_QOE_SKIP.setProperty("max_dev_per", "175");
							String qoeSkipSection = "qoeskip";
							addSectionInConf(newConfFile,qoeSkipSection, p_QOE_SKIP);
							
							// Each of these config and db keys is set only when missing, so values
							// already present in the converted file, such as a device_counting of
							// true, survive the upgrade.
							addProperty(newConfFile, "config", "vsa_type", "gsm");
							addProperty(newConfFile, "config", "meid_length", "8");
							addProperty(newConfFile, "config", "attr_index", "17");
							addProperty(newConfFile, "config", "attr_shift_pos", "0");
							addProperty(newConfFile, "config", "device_pattern_filename", "~/cm/config/device-count.conf");
							addProperty(newConfFile, "config", "device_id_filename", "~/cm/config/device_count_ini.csv");
							addProperty(newConfFile, "config", "device_counting", "false");
							
							addProperty(newConfFile, "config", "video_monitor_type_filename", "~/cm/config/video_monitor_type.csv");
							addProperty(newConfFile, "config", "enable_video_monitor", "false");
							addProperty(newConfFile, "config", "video_qoe_rate_filename", "~/cm/config/video_qoe_rate.conf");
							addProperty(newConfFile, "config", "enable_video_qoe", "false");
							addProperty(newConfFile, "config", "num_of_threads", "1");
							addProperty(newConfFile, "config", "agg_cm_stop", "false");

							addProperty(newConfFile, "db", "db_connections_per_table_mysql", "3");
							addProperty(newConfFile, "db", "db_connections_per_table_oracle", "1");
							addProperty(newConfFile, "db", "db_connections_per_table_sybase", "1");
						}

						// CSV conf file
						if(oldCfgFile.getName().equals("csvadapter.conf")) {
							// csvadapter.conf: escapeMethod and write_headers are set only when
							// missing from the csvadapter section.
							addProperty(newConfFile,  "csvadapter", "escapeMethod", "quote");
							addProperty(newConfFile,  "csvadapter", "write_headers", "false");
						}
						
						String PART_CONFIGFILE = "partitions.conf";
						// partitions.conf: partitions_config7 with six table names is added only
						// when absent; a file that already has that section keeps its own table
						// list, and the names here are not merged into it.
						if(oldCfgFile.getName().compareTo(PART_CONFIGFILE) == 0) {
							Properties p_PARTITIONS = new Properties();
							p_PARTITIONS.setProperty("table_names","RPT_OSFP,RPT_VIDEO_QOE,RPT_VIDEO_DURATION,RPT_DEVICE_COUNT" +
									",RPT_VIDEO_BITRATE,RPT_VIDEO_RESOLUTION");
							p_PARTITIONS.setProperty("no_of_partition","60");
							p_PARTITIONS.setProperty("period","1");
							p_PARTITIONS.setProperty("scheduler_time","23:45");
							String partsection = "partitions_config7";
							addSectionInConf(newConfFile,partsection, p_PARTITIONS);
						}
						
						// nf-queue.conf: the GlobalUsage tag goes to both dbase-hi and bill-hi, in
						// each case only when that section already has a tags property and the
						// text is not already present.
						if(oldCfgFile.getName().equals("nf-queue.conf")) {
							addTag(newConfFile, JDBCadapterSection, glbUsageTag);
							addTag(newConfFile, CSVadapterSection, glbUsageTag);
						}
						// nf-jdbcadapter.conf: option_template_timeout in the bench section is set
						// to 10 only when missing.
						if(oldCfgFile.getName().equals("nf-jdbcadapter.conf")) {
							String section = "bench";
							String property = "option_template_timeout";
							String timeoutValue = "10";
							String strCheck = newConfFile.getProperty(section, property);
							if(strCheck == null) {
								newConfFile.setProperty(section, property, timeoutValue);
							}
						}
						// nf.conf: an nf-type section with four default entries is created when
						// absent; an existing one is not touched.
						if(oldCfgFile.getName().equals("nf.conf")) {
							String nftypeSection = "nf-type";
							addNFTypeSection(nftypeSection, newConfFile);
						}

						// customadapter.conf: default osfp, db, app, cpa and subs_os_info sections
						// are added where missing, then the osfp active flag is folded into
						// subs_os_info and osfp is removed, so the written file has no osfp
						// section.
						if(oldCfgFile.getName().equals("customadapter.conf")) {
							addProperty(newConfFile, "customadapter", "agg_cm_stop", "false");
							
							Properties p_OSFP = new Properties();
							//initializing properties of OSFP properties
							p_OSFP.setProperty("active", "false");
							p_OSFP.setProperty("avg_os_per_subscriber", "2");
							p_OSFP.setProperty("acc_period", "1440");
							String osfpSection = "osfp";
							addSectionInConf(newConfFile,osfpSection, p_OSFP);
							
							Properties p_DB = new Properties();
							//initializing properties of Db properties
							p_DB.setProperty("operations_timeout", "60");
							p_DB.setProperty("batch_size", "10");
							p_DB.setProperty("transaction_size", "15");
							p_DB.setProperty("commit_interval", "6");
							p_DB.setProperty("blocking_connects", "true");	
							p_DB.setProperty("db_template_file", "main.vm");
							p_DB.setProperty("db_template_dir", "dbpacks/sybase/ase12.5.1");
							String dbSection = "db";
							addSectionInConf(newConfFile,dbSection, p_DB);
							//initializing properties of App properties
							Properties p_APP = new Properties();
							p_APP.setProperty("app_conf_file", "dbtables.xml");
							p_APP.setProperty("app_dtd_file", "dbtables.dtd");
							p_APP.setProperty("app_conf_dir", "apps/scasbb/latest");
							String appSection = "app";
							addSectionInConf(newConfFile,appSection, p_APP);
							//initializing properties of CPA properties
							Properties p_CPA = new Properties();
							p_CPA.setProperty("active", "false");
							p_CPA.setProperty("sce_ip", "x.x.x.x");
							p_CPA.setProperty("cpa_serverip", "x.x.x.x");
							p_CPA.setProperty("sce_user_pwd", "xxx:xxx");
							String cpaSection = "cpa";
							addSectionInConf(newConfFile,cpaSection, p_CPA);

							// Default subs_os_info, added only when absent; if the section already
							// exists its own active and detection_types values are read below
							// instead.
							Properties p_Os = new Properties();
							//initializing properties of subscriber OS info
							p_Os.setProperty("active", "false");
							p_Os.setProperty("detection_types", "1,2,3");
							p_Os.setProperty("acc_period", "1440");
							
							String osSection = "subs_os_info";
							addSectionInConf(newConfFile, osSection, p_Os);
							
							// Boolean.valueOf yields true only for the text true in any case; a
							// missing section or key gives null and therefore false, and
							// getPropertyValueFromConf trims first, so a value of " true " also
							// counts.
							boolean osfpActive = Boolean.valueOf(getPropertyValueFromConf(newConfFile, "osfp", "active"));
							boolean subsOsInfoActive = Boolean.valueOf(getPropertyValueFromConf(newConfFile, "subs_os_info", "active"));
							// Exactly one of the two flags true: subs_os_info is switched on.
							// Example: osfp active=true and subs_os_info absent, so created with
							// active=false, gives active=true with detection_types=1. Both true or
							// both false falls to the else branch.
							if(osfpActive ^ subsOsInfoActive) {
								newConfFile.setProperty("subs_os_info", "active", "true");
								if (osfpActive) {
									newConfFile.setProperty("subs_os_info", "detection_types", "1");
								}
								else {
									// subs_os_info was the only active one: detection_types is
									// written back with its own trimmed value, so its entries stay
									// as they were and only surrounding spaces go.
									String detectionTypes = getPropertyValueFromConf(newConfFile, "subs_os_info", "detection_types");
									if (detectionTypes != null) {
										newConfFile.setProperty("subs_os_info", "detection_types", detectionTypes);
									}
								}
							}
							else {
								// Both flags equal: detection_types is reset to 1,2,3 and active
								// is left unchanged, so both false stays inactive and both true
								// stays active.
								newConfFile.setProperty("subs_os_info", "detection_types", "1,2,3");
							}
							// Removed only after both flags have been read; moving this line above
							// the reads would make osfpActive always false.
							newConfFile.removeSection("osfp");
						}

						// The conf file is written after every per-file edit above, and before the
						// dbtables.xml step below, which parses the old directory's file.
						newConfFile.writeConfFile(newCfgFileName);
												
						// Reached only when fileNameExt lets dbtables.xml through the filter and
						// the new directory also holds a dbtables.xml. By this point that file has
						// already been read and written through CompleteConfFile above, and the
						// transform below replaces its contents.
						if(oldCfgFile.getName().equals("dbtables.xml")) {
							// This inner try catches every Exception, so XML failures are handled
							// by the restore below and never reach the outer IOException handler.
							try {
								// create bkp file
								newCfgFile = new File( newCfgDirName + File.separatorChar + oldCfgFile.getName() + backupSuffix);
								// A copy of the old file is made under the new directory, with
								// backupSuffix appended, before the old file is parsed.
								FileUtilities.copyFile(oldCfgFile,newCfgFile );
								// The parsed source is the old directory's file, not the new one,
								// so the written schema is the old installation's tables plus the
								// additions and changes in upgradeDbTablesXML.
								Document doc = XMLUpgradeHelper.parseFile(oldCfgFile);
								// Modifies doc in place; only the transform call afterwards writes
								// anything to disk.
								upgradeDbTablesXML(doc);
								// The upgraded XML is written over the file in the new directory.
								XMLUpgradeHelper.transformFile(doc,new File( newCfgDirName + File.separatorChar + oldCfgFile.getName() ));
								// success. delete bkp file
								newCfgFile.delete();
							} catch(Exception e) {
								// exception. rename bkp file to original
								newCfgFile.renameTo(new File( newCfgDirName + File.separatorChar + oldCfgFile.getName() ));
								
								// Reached on any failure, including a bad version string in
								// lessThan; the catch has renamed the backup, which is a copy of
								// the old file, onto the same path the transform writes.
								System.out.println("Exception during dbatables.xml Upgrade ... File reverted earlier version");
								e.printStackTrace();
							}
						}
					}
				}
			} catch (IOException e) {
				// Nothing already written for earlier files is undone; the error is printed and
				// the next file is handled.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies a fixed sequence of XMLUpgradeHelper.modifyFile batches to the parsed document:
	 * field additions, six new tables, their fields and indices, type changes gated on the source
	 * version, the SCE aggregation fields, and finally the version stamp. Each batch is an
	 * Object[][] whose row layout depends on its UPDATE_TYPE argument, so a new row must follow
	 * the layout of its neighbours.
	 */
	private static void upgradeDbTablesXML(Document doc) {
		// Read once before any change, so every version test below compares against the file's
		// original version, not the 5.1.0 stamped at the end. lessThan needs exactly three
		// dot-separated integers to match 5.0.0; anything else throws, and updateConfig's catch
		// then restores the backup.
		String SOURCE_VERSION =  XMLUpgradeHelper.getAppVersion(doc);

		// ADD_FIELDS_OPTIONS rows hold seven entries: table type, table name, field attribute
		// names, their values, then either three nulls for a bare field or the field id again with
		// one option's attribute names and values. These two rows give RPT_VLUR fields 20 and 21.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RDR,TNAME_VLUR,TABLE_FIELD_ATTRS,new String[]{"20","PACKETS_DROPPED","UINT32"},null,null,null},
				{TABLE_TYPE_RDR,TNAME_VLUR,TABLE_FIELD_ATTRS,new String[]{"21","PIR_CROSSED_COUNT","UINT32"},null,null,null},
				},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);

		// A bare field with three trailing nulls. The ADD_TABLE batch that follows creates six
		// tables from rows of table type, attribute names, values, two booleans and a
		// DB_TABLES_TYPE; the batches after it give those tables fields and indices, and index
		// rows carry an eighth boolean entry, true on the clustered row and false on the
		// allowduprow row of the same index.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_CUSTOM,TNAME_OS_INFO,TABLE_FIELD_ATTRS,new String[]{"9","DEVICE_ID","UINT16"},null,null,null},
				},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);

		// Add App Upgrade Logic
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				// Add Table RPT_TOP_HTTPS_PROTOCOLS
				{TABLE_TYPE_RAG,new String[]{FIELD_ATTR_NAME,FIELD_ATTR_DBTABNAME,"ragouttag", "ragsinkid"},new String[]{TNAME_TOP_HTTPS_PROTOCOLS,TNAME_TOP_HTTPS_PROTOCOLS,"71086", "dbsink1"},true, false, XMLUpgradeHelper.DB_TABLES_TYPE.RAGTABLE},
				// Add table RPT_QUOTA_BREACH
				{TABLE_TYPE_RDR, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_DBTABNAME,"tag"}, new String[]{"QUOTA_BREACH",TNAME_QUOTA_BREACH, "4042322034"}, true, false, XMLUpgradeHelper.DB_TABLES_TYPE.RDR},
				// Add MAC_DOMAIN table
				{TABLE_TYPE_TABLE, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_DBTABNAME},new String[]{TNAME_MAC,TNAME_MAC}, true, false, XMLUpgradeHelper.DB_TABLES_TYPE.TABLE},
				// Add table RPT_OSFP
				{TABLE_TYPE_CUSTOM,new String[]{FIELD_ATTR_CUSTOMOUTTAG,FIELD_ATTR_DBTABNAME,FIELD_ATTR_CUSTOMSINKID,FIELD_ATTR_NAME}, new String[]{"1000",TNAME_OSFP,CUSTOM_SINK_ID,"OSFP"}, false, true, XMLUpgradeHelper.DB_TABLES_TYPE.CUSTOMTABLE},
				// Add table RPT_SUBS_OS_INFO
				{TABLE_TYPE_CUSTOM,new String[]{FIELD_ATTR_CUSTOMOUTTAG,FIELD_ATTR_DBTABNAME,FIELD_ATTR_CUSTOMSINKID,FIELD_ATTR_NAME},new String[]{"1001",TNAME_OS_INFO,CUSTOM_SINK_ID,TNAME_OS_INFO},true, false, XMLUpgradeHelper.DB_TABLES_TYPE.CUSTOMTABLE},
				// Add table OS_TYPES
				{TABLE_TYPE_TABLE, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_DBTABNAME},new String[]{TNAME_OS_TYPES,TNAME_OS_TYPES}, false, false, XMLUpgradeHelper.DB_TABLES_TYPE.TABLE},
				},XMLUpgradeHelper.UPDATE_TYPE.ADD_TABLE);

		// Add Fields and Options to RPT_QUOTA_BREACH Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"1","TIME_STAMP", COL_TYPE_TIMESTAMP},"1", TABLE_OPTION_ATTRS,new String[]{"source","timestamp"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"2","RECORD_SOURCE", COL_TYPE_INT32},"2", TABLE_OPTION_ATTRS,new String[]{"source","recordsource"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"3","QUOTA_MODEL_TYPE","UINT8"},null,null,null},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"4","RDR_REASON","UINT8"},null,null,null},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, new String[]{FIELD_ATTR_ID,FIELD_ATTR_NAME,FIELD_ATTR_TYPE,FIELD_ATTR_SIZE},new String[]{"5","SUBSCRIBER_ID", "STRING","64"},null,null,null},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"6","PACKAGE_ID","UINT16"},null,null,null},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"7","ADDITIONAL_INFO","UINT32"},"7", TABLE_OPTION_ATTRS,new String[]{"exact","true"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"8","END_TIME","UINT32"},"8", TABLE_OPTION_ATTRS,new String[]{"exact","true"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"9","BUCKET_ID","UINT16"},null,null,null},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"10","BUCKET_TYPE","UINT16"},null,null,null},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"11","UNIT_AMOUNT_IN",COL_TYPE_UINT32},"11", TABLE_OPTION_ATTRS,new String[]{"exact","true"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"12","UNIT_AMOUNT_OUT",COL_TYPE_UINT32},"12", TABLE_OPTION_ATTRS,new String[]{"exact","true"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"13","BUCKET_SIZE_IN",COL_TYPE_UINT32},"13", TABLE_OPTION_ATTRS,new String[]{"exact","true"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"14","BUCKET_SIZE_OUT",COL_TYPE_UINT32},"14", TABLE_OPTION_ATTRS,new String[]{"exact","true"}},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, TABLE_FIELD_ATTRS,new String[]{"15","FINAL_UNIT_SPECIFIED","UINT8"},null,null,null},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);

		// Add Indices to RPT_QUOTA_BREACH Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				// Add index1
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"RPT_QUOTA_BREACH_I1","END_TIME"}, "RPT_QUOTA_BREACH_I1",TABLE_OPTION_ATTRS,new String[]{"clustered","true"},true},
				{TABLE_TYPE_RDR, TNAME_QUOTA_BREACH, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"RPT_QUOTA_BREACH_I1","END_TIME"}, "RPT_QUOTA_BREACH_I1",TABLE_OPTION_ATTRS,new String[]{"allowduprow","true"},false},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_INDICES_OPTIONS);


		// Add Fields and Options to RPT_TOP_HTTPS_PROTOCOLS Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][]
		                                             {
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"1","TIME_STAMP","TIMESTAMP"},"1",TABLE_OPTION_ATTRS,new String[]{"source","bkt_lasttimestamp"}},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"2","AGG_PERIOD","UINT16"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"3","SERVICE_ID","UINT32"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"4","PACKAGE_ID","UINT16"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"5","PROTOCOL_TYPE","UINT8"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"6","SESSIONS","UINT32"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"7","UPSTREAM_VOLUME",COL_TYPE_UNSIGN_BIGINT},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"8","DOWNSTREAM_VOLUME",COL_TYPE_UNSIGN_BIGINT},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"9","DURATION","UINT32"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"10","UNIQ_SUBS","UINT32"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"11","RANK_VOLUME","UINT16"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"12","RANK_SESSIONS","UINT16"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"13","RANK_UNIQ_SUBS","UINT16"},null,null,null},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, TABLE_FIELD_ATTRS,new String[]{"14","RECORD_SOURCE", COL_TYPE_INT32},"14", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		                                             },XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);

		// Add Indices to RPT_TOP_HTTPS_PROTOCOLS Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				// Add index1
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"RPT_TOP_HTTPS_PROTOCOLS_I1","TIME_STAMP"}, "RPT_TOP_HTTPS_PROTOCOLS_I1",TABLE_OPTION_ATTRS,new String[]{"clustered","true"},true},
				{TABLE_TYPE_RAG, TNAME_TOP_HTTPS_PROTOCOLS, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"RPT_TOP_HTTPS_PROTOCOLS_I1","TIME_STAMP"}, "RPT_TOP_HTTPS_PROTOCOLS_I1",TABLE_OPTION_ATTRS,new String[]{"allowduprow","true"},false},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_INDICES_OPTIONS);

		// Add Fields and Options to MAC_DOMAIN Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_TABLE, TNAME_MAC, TABLE_FIELD_ATTRS,new String[]{"1","TIME_STAMP",COL_TYPE_TIMESTAMP}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_MAC, new String[]{FIELD_ATTR_ID,FIELD_ATTR_NAME,FIELD_ATTR_TYPE,FIELD_ATTR_SIZE}, new String[]{"2","SE_IP", "STRING","20"}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_MAC, TABLE_FIELD_ATTRS,new String[]{"3","VLINK_ID","UINT16"}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_MAC, TABLE_FIELD_ATTRS,new String[]{"4","VLINK_DIRECTION","INT8"}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_MAC, new String[]{FIELD_ATTR_ID,FIELD_ATTR_NAME,FIELD_ATTR_TYPE,FIELD_ATTR_SIZE}, new String[]{"5","VLINK_NAME", "STRING","512"}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_MAC, TABLE_FIELD_ATTRS,new String[]{"6","NO_OF_CHANNELS","UINT8"}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_MAC, new String[]{FIELD_ATTR_ID,FIELD_ATTR_NAME,FIELD_ATTR_TYPE,FIELD_ATTR_SIZE}, new String[]{"7","CMTS_NAME", "STRING","256"}, null, null, null},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);

		// Add Indices to MAC_DOMAIN Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				// Add index1
				{TABLE_TYPE_TABLE, TNAME_MAC, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"MAC_DOMAIN_I1","TIME_STAMP"}, "MAC_DOMAIN_I1",TABLE_OPTION_ATTRS,new String[]{"clustered","true"},true},
				{TABLE_TYPE_TABLE, TNAME_MAC, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"MAC_DOMAIN_I1","TIME_STAMP"}, "MAC_DOMAIN_I1",TABLE_OPTION_ATTRS,new String[]{"allowduprow","true"},false},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_INDICES_OPTIONS);

		// Add Fields and Options to RPT_SUBS_OS_INFO Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"1","TIME_STAMP",COL_TYPE_TIMESTAMP},"1",TABLE_OPTION_ATTRS,new String[]{"source","timestamp"}},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"2","END_TIME","UINT32"},null,null,null},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"3","RECORD_SOURCE",COL_TYPE_INT32}, "3", TABLE_OPTION_ATTRS,new String[]{"source","recordsource"}},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_STRING_ATTRS,new String[]{"4","SUBSCRIBER_ID", "STRING","64"},null,null,null},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"5","PACKAGE_ID",COL_TYPE_INT16},null,null,null},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"6","OS_ID","UINT16"},null,null,null},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"7","NAT_ENV","UINT8"},null,null,null},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"8","DETECTION_TYPE","UINT8"},null,null,null},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, TABLE_FIELD_ATTRS,new String[]{"9","DEVICE_ID",COL_TYPE_UINT16},null,null,null},
				// Add Fields and Options to OS_TYPES Table
				{TABLE_TYPE_TABLE, TNAME_OS_TYPES, TABLE_FIELD_ATTRS, new String[]{"1","TIME_STAMP",COL_TYPE_TIMESTAMP}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_OS_TYPES, TABLE_FIELD_ATTRS, new String[]{"2","OS_ID",COL_TYPE_UINT16}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_OS_TYPES, TABLE_FIELD_STRING_ATTRS, new String[]{"3","OS_DESC", "STRING","64"}, null, null, null},
				{TABLE_TYPE_TABLE, TNAME_OS_TYPES, TABLE_FIELD_ATTRS, new String[]{"4","TETHERED_OS",COL_TYPE_UINT8}, null, null, null},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);

		// Add Indices to RPT_SUBS_OS_INFO Table
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				// Add index1
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"RPT_SUBS_OS_INFO_I1","END_TIME"}, "RPT_SUBS_OS_INFO_I1",TABLE_OPTION_ATTRS,new String[]{"clustered","true"},true},
				{TABLE_TYPE_CUSTOM, TNAME_OS_INFO, new String[]{FIELD_ATTR_NAME,FIELD_ATTR_COLUMNS},new String[]{"RPT_SUBS_OS_INFO_I1","END_TIME"}, "RPT_SUBS_OS_INFO_I1",TABLE_OPTION_ATTRS,new String[]{"allowduprow","true"},false},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_INDICES_OPTIONS);
		
		// Runs only for sources older than 5.0.0: 4.1.0 compares 4 against 5 and enters, while
		// 5.0.0 and 5.1.0 skip. UPDATE_FIELDS_OPTIONS rows hold table type, table name, the id
		// attribute and its value selecting a field, the attribute to change and its new value,
		// then two nulls. The block ends with a REMOVE_OPTIONS batch whose four-entry rows name
		// only table type, table and field id.
		if(lessThan(SOURCE_VERSION, "5.0.0")) {
			// Update all BIGINT field type fields in  RPT_NUR table
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					{TABLE_TYPE_RDR, TNAME_NUR, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_BIGINT, null, null},
					{TABLE_TYPE_RDR, TNAME_NUR, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_SUR table field types: 11, 12, 13, 14, 15
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update index 11
					{TABLE_TYPE_RDR, TNAME_SUR, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update index 12
					{TABLE_TYPE_RDR, TNAME_SUR, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update index 13
					{TABLE_TYPE_RDR, TNAME_SUR, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update index 14
					{TABLE_TYPE_RDR, TNAME_SUR, FIELD_ATTR_ID, "14", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update index 15
					{TABLE_TYPE_RDR, TNAME_SUR, FIELD_ATTR_ID, "15", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_VLUR table field types: 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 8
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 9
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "9", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 10
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 11
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 12
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 13
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 14
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "14", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 15
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "15", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 16
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "16", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 18
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "18", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 19
					{TABLE_TYPE_RDR, TNAME_VLUR, FIELD_ATTR_ID, "19", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_PUR table field types: 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 6
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 7
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 8
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 9
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "9", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 10
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 11
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 12
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 13
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 14
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "14", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 15
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "15", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 17
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "17", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 18
					{TABLE_TYPE_RDR, TNAME_PUR, FIELD_ATTR_ID, "18", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TR table field types: 7, 15, 18, 19
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_RDR, TNAME_TR, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 15
					{TABLE_TYPE_RDR, TNAME_TR, FIELD_ATTR_ID, "15", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 18
					{TABLE_TYPE_RDR, TNAME_TR, FIELD_ATTR_ID, "18", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 19
					{TABLE_TYPE_RDR, TNAME_TR, FIELD_ATTR_ID, "19", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_MALUR table field types: 11, 12, 13
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 11
					{TABLE_TYPE_RDR, TNAME_MALUR, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 12
					{TABLE_TYPE_RDR, TNAME_MALUR, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 13
					{TABLE_TYPE_RDR, TNAME_MALUR, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_MEDIA table field types: 16, 17, 19, 20
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 16
					{TABLE_TYPE_RDR, TNAME_MEDIA, FIELD_ATTR_ID, "16", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 17
					{TABLE_TYPE_RDR, TNAME_MEDIA, FIELD_ATTR_ID, "17", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 19
					{TABLE_TYPE_RDR, TNAME_MEDIA, FIELD_ATTR_ID, "19", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 20
					{TABLE_TYPE_RDR, TNAME_MEDIA, FIELD_ATTR_ID, "20", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_ZUR table field types: 8, 9, 10, 11, 12, 13, 14, 15 
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 8
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 9
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "9", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 10
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 11
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 12
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 13
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 14
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "14", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 15
					{TABLE_TYPE_RDR, TNAME_ZUR, FIELD_ATTR_ID, "15", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_GUR table field types: 22, 23, 32, 33, 34-41 
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 22
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "22", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 23
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "23", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 32
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "32", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 33
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "33", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 34
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "34", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 35
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "35", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 36
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "36", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 37
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "37", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 38
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "38", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 39
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "39", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 40
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "40", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 41
					{TABLE_TYPE_RDR, TNAME_GUR, FIELD_ATTR_ID, "41", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOPS_PERIOD0 table field types: 7
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD0, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOPS_PERIOD1 table field types: 7
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD1, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOPS_PEAK_PERIOD table field types: 7
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_AGG, TNAME_TOPS_PEAK_PERIOD, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOPS_PERIOD0_CUMULATIVE table field types: 7 9 10
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD0_CUMUL, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 9
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD0_CUMUL, FIELD_ATTR_ID, "9", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 10
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD0_CUMUL, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOPS_PERIOD1_CUMULATIVE table field types: 7 9 10
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD1_CUMUL, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 9
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD1_CUMUL, FIELD_ATTR_ID, "9", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 10
					{TABLE_TYPE_AGG, TNAME_TOPS_PERIOD1_CUMUL, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOPS_PEAK_CUMULATIVE table field types: 7 9 10
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_AGG, TNAME_TOPS_PEAK_CUMUL, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 9
					{TABLE_TYPE_AGG, TNAME_TOPS_PEAK_CUMUL, FIELD_ATTR_ID, "9", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 10
					{TABLE_TYPE_AGG, TNAME_TOPS_PEAK_CUMUL, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_UVLINK table field types: 10 11 12 13 14
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 10
					{TABLE_TYPE_RAG, TNAME_UVLINK, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 11
					{TABLE_TYPE_RAG, TNAME_UVLINK, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 12
					{TABLE_TYPE_RAG, TNAME_UVLINK, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 13
					{TABLE_TYPE_RAG, TNAME_UVLINK, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 14
					{TABLE_TYPE_RAG, TNAME_UVLINK, FIELD_ATTR_ID, "14", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_DVLINK table field types: 10 11 12 13 14
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 10
					{TABLE_TYPE_RAG, TNAME_DVLINK, FIELD_ATTR_ID, "10", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_INT, null, null},
					// update type of index 11
					{TABLE_TYPE_RAG, TNAME_DVLINK, FIELD_ATTR_ID, "11", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 12
					{TABLE_TYPE_RAG, TNAME_DVLINK, FIELD_ATTR_ID, "12", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 13
					{TABLE_TYPE_RAG, TNAME_DVLINK, FIELD_ATTR_ID, "13", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 14
					{TABLE_TYPE_RAG, TNAME_DVLINK, FIELD_ATTR_ID, "14", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_HTTP_DOMAINS table field types: 7 8
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_RAG, TNAME_TOP_HTTP_DOMAINS, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 8
					{TABLE_TYPE_RAG, TNAME_TOP_HTTP_DOMAINS, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_HTTP_HOSTS table field types: 7 8 and size of 14
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_RAG, TNAME_TOP_HTTP_HOSTS, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 8
					{TABLE_TYPE_RAG, TNAME_TOP_HTTP_HOSTS, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update size of index 14
					{TABLE_TYPE_RAG, TNAME_TOP_HTTP_HOSTS, FIELD_ATTR_ID, "14", FIELD_ATTR_SIZE, "512", null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_VIDEO_DOMAINS table field types: 7 8
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_RAG, TNAME_TOP_VIDEO_DOMAINS, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 8
					{TABLE_TYPE_RAG, TNAME_TOP_VIDEO_DOMAINS, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);
			
			// Update RPT_TOP_VIDEO_HOSTS table field types: 7 8 and size of 14
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 7
					{TABLE_TYPE_RAG, TNAME_TOP_VIDEO_HOSTS, FIELD_ATTR_ID, "7", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 8
					{TABLE_TYPE_RAG, TNAME_TOP_VIDEO_HOSTS, FIELD_ATTR_ID, "8", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update size of index 14
					{TABLE_TYPE_RAG, TNAME_TOP_VIDEO_HOSTS, FIELD_ATTR_ID, "14", FIELD_ATTR_SIZE, "512", null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_VIDEO_RESOLUTION table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_RESOLUTION, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_RESOLUTION, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_VIDEO_DURATION table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_DURATION, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_DURATION, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_VIDEO_BITRATE table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_BITRATE, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_BITRATE, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_DEVICE_TYPE table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_DEVICE_TYPE, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_DEVICE_TYPE, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_USER_LOCATION table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_USER_LOCATION, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_USER_LOCATION, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_APN table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_APN, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_APN, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_NETWORK_TYPE table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_NETWORK_TYPE, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_NETWORK_TYPE, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_SGSN table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_SGSN, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_SGSN, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_MEID table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_MEID, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_MEID, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_HOME_AGENT table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_HOME_AGENT, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_HOME_AGENT, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_TOP_PCF table field types: 5 6
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_TOP_PCF, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 6
					{TABLE_TYPE_RAG, TNAME_TOP_PCF, FIELD_ATTR_ID, "6", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Update RPT_DEVICE_COUNT table field types: 4 5
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					// update type of index 4
					{TABLE_TYPE_RAG, TNAME_DEVICE_COUNT, FIELD_ATTR_ID, "4", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
					// update type of index 5
					{TABLE_TYPE_RAG, TNAME_DEVICE_COUNT, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_UNSIGN_BIGINT, null, null},
			},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);

			// Remove field options in tables RPT_TOPS_PEAK_PERIOD, RPT_TOPS_PEAK_CUMULATIVE
			XMLUpgradeHelper.modifyFile(doc, new Object[][] {
					{TABLE_TYPE_AGG,TNAME_TOPS_PEAK_PERIOD,"id","7"},
					{TABLE_TYPE_AGG,TNAME_TOPS_PEAK_CUMUL,"id","7"},
					{TABLE_TYPE_AGG,TNAME_TOPS_PEAK_CUMUL,"id","9"},
					{TABLE_TYPE_AGG,TNAME_TOPS_PEAK_CUMUL,"id","10"},
			},XMLUpgradeHelper.UPDATE_TYPE.REMOVE_OPTIONS);
			
			// Nested inside the 5.0.0 test, and any version below 4.2.0 is also below 5.0.0, so
			// the nesting does not change which sources run it: 4.1.0 turns RPT_VIDEO_QOE field 5
			// into REAL, while 4.2.0 and 4.5.0 do not.
			if(lessThan(SOURCE_VERSION, "4.2.0")) {
				// update type of index 5 in RPT_VIDEO_QOE
				XMLUpgradeHelper.modifyFile(doc, new Object[][] {
						{TABLE_TYPE_RAG, TNAME_QOE, FIELD_ATTR_ID, "5", FIELD_ATTR_TYPE, COL_TYPE_REAL, null, null},
				},XMLUpgradeHelper.UPDATE_TYPE.UPDATE_FIELDS_OPTIONS);
			}
		}
		// SCE Agg fields
		addSCEAggFields(doc);

		// Runs last; SOURCE_VERSION was captured before it, so the stamp does not affect the
		// version tests. A second run on an already upgraded file reads 5.1.0 and skips both
		// version blocks, while all the unconditional batches run again.
		XMLUpgradeHelper.updateAppVersion(doc,  "5.1.0");
	}

	/**
	 * Adds a RECORD_SOURCE INT32 field with option source=bkt_record_source to seventeen rag
	 * tables, one single-row batch per table, with an id that differs per table, for example 14
	 * for RPT_TOP_HTTP_DOMAINS and 8 for RPT_TOP_APN. It is called for every source version, after
	 * the version-gated changes.
	 */
	private static void addSCEAggFields(Document doc) {
		// Add "RECORD_SOURCE" field type to RPT_TOP_HTTP_DOMAINS table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_HTTP_DOMAINS, TABLE_FIELD_ATTRS,new String[]{"14","RECORD_SOURCE", COL_TYPE_INT32}, "14", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_HTTP_HOSTS table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_HTTP_HOSTS, TABLE_FIELD_ATTRS,new String[]{"15","RECORD_SOURCE", COL_TYPE_INT32}, "15", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_VIDEO_DOMAINS table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_VIDEO_DOMAINS, TABLE_FIELD_ATTRS,new String[]{"16","RECORD_SOURCE", COL_TYPE_INT32}, "16", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_VIDEO_HOSTS table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_VIDEO_HOSTS, TABLE_FIELD_ATTRS,new String[]{"17","RECORD_SOURCE", COL_TYPE_INT32}, "17", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_VIDEO_RESOLUTION table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_RESOLUTION, TABLE_FIELD_ATTRS,new String[]{"10","RECORD_SOURCE", COL_TYPE_INT32}, "10", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_VIDEO_DURATION table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_DURATION, TABLE_FIELD_ATTRS,new String[]{"9","RECORD_SOURCE", COL_TYPE_INT32}, "9", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_VIDEO_BITRATE table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_BITRATE, TABLE_FIELD_ATTRS,new String[]{"9","RECORD_SOURCE", COL_TYPE_INT32}, "9", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_VIDEO_QOE table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_QOE, TABLE_FIELD_ATTRS,new String[]{"7","RECORD_SOURCE", COL_TYPE_INT32}, "7", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_DEVICE_TYPE table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_DEVICE_TYPE, TABLE_FIELD_ATTRS,new String[]{"10","RECORD_SOURCE", COL_TYPE_INT32}, "10", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_USER_LOCATION table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_USER_LOCATION, TABLE_FIELD_ATTRS,new String[]{"9","RECORD_SOURCE", COL_TYPE_INT32}, "9", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_APN table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_APN, TABLE_FIELD_ATTRS,new String[]{"8","RECORD_SOURCE", COL_TYPE_INT32}, "8", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_NETWORK_TYPE table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_NETWORK_TYPE, TABLE_FIELD_ATTRS,new String[]{"8","RECORD_SOURCE", COL_TYPE_INT32}, "8", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_SGSN table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_SGSN, TABLE_FIELD_ATTRS,new String[]{"8","RECORD_SOURCE", COL_TYPE_INT32}, "8", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_MEID table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_MEID, TABLE_FIELD_ATTRS,new String[]{"10","RECORD_SOURCE", COL_TYPE_INT32}, "10", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_HOME_AGENT table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_HOME_AGENT, TABLE_FIELD_ATTRS,new String[]{"8","RECORD_SOURCE", COL_TYPE_INT32}, "8", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_TOP_PCF table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_TOP_PCF, TABLE_FIELD_ATTRS,new String[]{"8","RECORD_SOURCE", COL_TYPE_INT32}, "8", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
		// Add "RECORD_SOURCE" field type to RPT_DEVICE_COUNT table.
		XMLUpgradeHelper.modifyFile(doc, new Object[][] {
				{TABLE_TYPE_RAG,TNAME_DEVICE_COUNT, TABLE_FIELD_ATTRS,new String[]{"8","RECORD_SOURCE", COL_TYPE_INT32}, "8", TABLE_OPTION_ATTRS,new String[]{"source","bkt_record_source"}},
		},XMLUpgradeHelper.UPDATE_TYPE.ADD_FIELDS_OPTIONS);
	}

	/**
	 * Returns true only when verOne is strictly earlier than verTwo, comparing dot-separated parts
	 * as integers from the left. Example: 4.9.0 against 5.0.0 returns true at 4 < 5; 5.1.0 against
	 * 5.0.0 finds 1 > 0, leaves the loop and returns false; equal versions compare every part and
	 * return false. Numeric parsing ranks 5.10.0 after 5.9.0.
	 */
	private static boolean lessThan(String verOne, String verTwo) {
		String[] verOneTokens = verOne.split("\\.");
		String[] verTwoTokens = verTwo.split("\\.");
		// 5.0 against 5.0.0 throws here instead of padding the shorter one, and a part that is not
		// an integer makes Integer.parseInt throw NumberFormatException.
		if (verOneTokens.length != verTwoTokens.length) {
			throw new IllegalArgumentException("Both versions must have equal number of tokens");
		}
		int numTokens = verOneTokens.length;
		int tokenA = 0;
		int tokenB = 0;
		// Both tokens start at 0, so the condition holds on entry; once a pair differs with
		// verOne's part greater, it fails and the loop ends with false.
		for (int i = 0; i < numTokens && tokenA == tokenB; i++) {
			tokenA = Integer.parseInt(verOneTokens[i].trim());
			tokenB = Integer.parseInt(verTwoTokens[i].trim());
			if (tokenA < tokenB) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds the whole section only when it is missing; an existing section receives none of the
	 * keys in p, even those it lacks. Example: an existing qoeskip holding only min_dev_per does
	 * not get max_dev_per.
	 */
	private static void addSectionInConf(CompleteConfFile newConfFile, String section, Properties p) {
		
		Properties prop = newConfFile.getSection(section);
		if (prop == null) {
			newConfFile.addSection(section, p);
		}
		
	}
	
	/**
	 * Returns the trimmed value, or null when the section or the property is missing.
	 */
	private static String getPropertyValueFromConf(CompleteConfFile confFile, String section, String propName) {
		Properties prop = confFile.getSection(section);
		if (prop != null){
			// getProperty with a null default gives null for a missing key, which is returned as
			// null without trimming.
			String value = prop.getProperty(propName,null);
			return value == null ? null : value.trim();
		}
		return null;
	}
	
	/**
	 * Creates one of two known sections with defaults when it is missing: peak_hours with an
	 * active flag, a cumulative flag, a top-entries count and one hour range per weekday, or
	 * agg_cycles with num_threads=5. Any other section name leaves the file unchanged.
	 */
	private static void addSection(String section, CompleteConfFile newConfFile) {
		Properties prop = newConfFile.getSection(section);

		if (prop == null) {
			if(section.equals("peak_hours")) {
				Properties p = new Properties();
				p.setProperty("active","false");
				p.setProperty("cumulative","false");
				p.setProperty("num_top_entries","500");
				p.setProperty("Mon","18-21");
				p.setProperty("Tue","18-21");
				p.setProperty("Wed","18-21");
				p.setProperty("Thu","18-21");
				p.setProperty("Fri","18-21");
				p.setProperty("Sat","16-19");
				p.setProperty("Sun","16-19");
				newConfFile.addSection(section, p);
			}

			if(section.equals("agg_cycles")) {
				Properties p = new Properties();
				p.setProperty("num_threads","5");
				newConfFile.addSection(section, p);
			}
		}
		else if (prop != null && section.equals("peak_hours")) {
			String property = "cumulative";
			String value = "false";
			String strCheck = newConfFile.getProperty(section, property);
			if(strCheck == null) {
				newConfFile.setProperty(section, property, value);
			}
		}
	}
	
	/**
	 * Sets a property when it is missing or when its name is in updatePropertyList. Example:
	 * config num_packages=10 is replaced by 20 because num_packages is listed, while an existing
	 * config agg_pkg_level=true is kept because that name is not.
	 */
	private static void addProperty(CompleteConfFile newConfFile, String section, String property, String value) {
		String strCheck = newConfFile.getProperty(section, property);	
		/* set the property if it is new, or if it is listed
		 * in the update property list
		 */
		if(strCheck == null || updatePropertyList.contains(property)) {
			newConfFile.setProperty(section, property, value);
		}
	}

	/**
	 * Creates nf-type with four entries only when absent; unknown_type holds 20.GlobalUsage, the
	 * name of one of the other three keys. An existing section is not changed, even if entries are
	 * missing.
	 */
	private static void addNFTypeSection(String section, CompleteConfFile newConfFile) {

		Properties prop = newConfFile.getSection(section);
		if (prop == null) {
			Properties p = new Properties();
			p.setProperty("10.Transaction", "280,8,12");
			p.setProperty("20.GlobalUsage","195");
			p.setProperty("30.Usage", "278,279");
			p.setProperty("unknown_type", "20.GlobalUsage");
			newConfFile.addSection(section, p);
		}
	}

	/**
	 * argv[0] -updateConfig old-config new-config .conf
	 * argv[0] -convertConfig old-config-file new-config-file 
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {

		// Exit status 1 covers both wrong usage and a failed conversion; a successful run, and an
		// unrecognised first argument, end with a normal exit.
		int ES_WRONG_ARG = 1;
		if ( args.length < 1 ) {
			System.out.println("Wrong usage: ...");
			System.exit(ES_WRONG_ARG);
		}
		// Mode names are matched ignoring case, so -UPDATECONFIG also selects the directory
		// upgrade.
		if ( args[0].equalsIgnoreCase("-updateConfig") ) {
			if ( args.length < 4 ) {
				System.out.println("Wrong usage: ...");
				System.exit(ES_WRONG_ARG);
			}
	    	
			String oldCfgDirName = args[1];
			String newCfgDirName = args[2];
			String fileNameExt = args[3];

	    	// updateConfig reports its failures only by printing and never changes the exit
	    	// status.
	    	UpgradeCM.updateConfig(oldCfgDirName, newCfgDirName, fileNameExt);
		}
		else if ( args[0].equalsIgnoreCase("-convertConfig") ) {
			// Needs the old and new file paths; an optional fourth argument names a conversion
			// file.
			if ( args.length < 3 ) {
				System.out.println("Wrong usage: ...");
				System.exit(ES_WRONG_ARG);
			}
			
	    	try {
				CompleteConfFile oldCfgFile = new CompleteConfFile();
				oldCfgFile.readConfFile(args[1]);
				
				String newCfgFileName = args[2]; 
				
				CompleteConfFile newCfgFile = new CompleteConfFile();
				newCfgFile.readConfFile(newCfgFileName);
				
				// Left null when there is no fourth argument, so convertConfigFile falls back to
				// its empty default.
				CompleteConfFile convFileName = null;
				
				if (args.length > 3) {
					convFileName = new CompleteConfFile();
					convFileName.readConfFile(args[3]);
				}

				UpgradeCM.convertConfigFile(oldCfgFile, convFileName, newCfgFile);
				
				// Written to the same path it was read from, so the new file is replaced in place;
				// the old file is only read.
				newCfgFile.writeConfFile(newCfgFileName);
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    		System.exit(ES_WRONG_ARG);
	    	}
    	}
    }
}
