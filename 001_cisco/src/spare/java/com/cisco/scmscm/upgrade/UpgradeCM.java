/*
 * Upgrades configuration files by merging an old install's values into a new install's files, then
 * adding the sections, properties and tags the newer files expect. updateConfig lists the old
 * directory by extension and pairs each file with the same-named file in the new directory. It
 * runs convertConfigFile on each pair, applies additions chosen by file name, and writes the new
 * file back. The helpers only fill in values that are missing, except for properties named in the
 * shared static updatePropertyList, which addProperty always overwrites. main chooses between the
 * directory-wide update and a single-pair conversion that can take an optional conversion-rules
 * file.
 */
package com.cisco.scmscm.upgrade;

import com.pcube.management.common.CompleteConfFile;
import com.pcube.management.tools.upgrade.UpgradeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpgradeCM {
	
	/**
	 * Names of properties that addProperty sets even when a value already exists. updateConfig
	 * appends "ip_types" on every call, and the list is static, so it is shared by every later
	 * addProperty call in the same JVM.
	 */
	private static List <String> updatePropertyList = new ArrayList <String>();
	
	/**
	 * Conversion rules used when no conversion file is given. It is a new CompleteConfFile that
	 * nothing ever reads into.
	 */
	static CompleteConfFile defaultConvertFile = new CompleteConfFile();
	
	/**
	 * Drops the old file's "app" section and the new file's "db" section. When the new file has an
	 * "adapter" section, it also drops that section's adapter.1 to adapter.3 entries. It then
	 * passes all three objects to UpgradeUtil.convertConfig. Both passed files are changed in
	 * memory only, and nothing is written to disk here.
	 */
	public static void convertConfigFile (CompleteConfFile oldCfg, CompleteConfFile convertCfg, CompleteConfFile newCfg) {
		CompleteConfFile convertFile = defaultConvertFile;
		if (convertCfg != null){
			convertFile = convertCfg;
		}
		oldCfg.removeSection("app");
		newCfg.removeSection("db");
		String CMAdapterSection = "adapter";
		// The adapter entries are removed only when the section exists.
		if (newCfg.getSection1("adapter")!=null) {
			newCfg.removeProperty("adapter", "adapter.1");    //remove usage adapter for adapter section
			newCfg.removeProperty("adapter", "adapter.2");    //remove transaction adapter for adapter section
			newCfg.removeProperty("adapter", "adapter.3");    //remove JDBC adapter for adapter section
		}
		UpgradeUtil.convertConfig(oldCfg, convertFile, newCfg);
	}

	/**
	 * Appends tag to the comma-separated "tags" value of the section. A section with no tags
	 * property is left alone rather than given one. Example: tags "1,2" with tag "3" becomes
	 * "1,2,3", while tag "2" leaves the value unchanged because indexOf finds it.
	 */
	private static void addTag(CompleteConfFile newConfFile, String section, String tag) {
		String tagsProp = "tags";
		if (newConfFile.getProperty(section, "tags") == null) {
			return;
		}
		StringBuffer tags = new StringBuffer(newConfFile.getProperty(section, "tags"));
		if (tags.indexOf(tag) == -1) {
			tags.append (','+tag);
			newConfFile.setProperty(section, "tags", tags.toString()); 
		}
	}	
	
	/**
	 * Replaces the property with topEntries only when it exists and holds fewer than two
	 * comma-separated values. Example: "500" becomes "50,500", while "10,100" stays as it is. A
	 * missing property is not created.
	 */
	private static void checkProperty(CompleteConfFile newConfFile, String section, String topEntries, String property) {
		String strCheck = newConfFile.getProperty(section, property);
		if (strCheck != null) {
			String [] tokens = strCheck.split(",");
			if (tokens.length < 2) {
				newConfFile.setProperty(section, property, topEntries);
			}
		}
		
	}

	/**
	 * Upgrades every file in oldCfgDirName whose name ends with fileNameExt against its
	 * counterpart in newCfgDirName. An IOException on one file is printed, and the loop goes on to
	 * the next file.
	 */
	public static void updateConfig (String oldCfgDirName, String newCfgDirName, String fileNameExt) {
		
		String JDBCadapterSection = "dbase-hi";
		String CSVadapterSection = "bill-hi";
		String CUSTOMadapterSection = "bill-custom";
		String VLURtag = "4042321926"; String GURtag = "4042322064";
		String SPAMtag = "4042322048"; String ZONEtag = "4042321928";
		String taAdapterSection = "config",
		topEntries = "50,500",
		ragAdaterpSection = "rag-hi",
		cmMemorySec = "adapter_mem";
		String newCfgFileName = null, oldCfgFileName = null;
		String httpTranstag = "4042323004";
		String videoTranstag = "4042323072";
		String furTag = "4042321927";
		String glbUsageTag = "GlobalUsage";
        String NURtag = "4042321920";
		updatePropertyList.add("ip_types");
		File oldCfgFile = null, newCfgFile = null;
		CompleteConfFile oldConfFile = null, newConfFile = null;
		
		// Plain suffix match on the file name, so an extension of "conf" also accepts a name such
		// as "myconf".
		class CONFFileFilter implements FileFilter {
			private String fileNameExt;
			public CONFFileFilter (String fileNameExt) {
				this.fileNameExt = fileNameExt;
			}

			public boolean accept (File pathname) {
				return pathname.getName().endsWith(fileNameExt);
		    }
		}
		
		File oldCfgFiles[] = new File(oldCfgDirName).listFiles(new CONFFileFilter(fileNameExt));
		// listFiles returns null when the directory can't be listed, for example when it is
		// missing or is not a directory.
		if (oldCfgFiles == null) {
			System.out.println("Cannot read directory: " + oldCfgDirName);
			return;
		}
		for (int i=0; i<oldCfgFiles.length; i++) {
			try {
				oldCfgFile = oldCfgFiles[i];
				oldCfgFileName = oldCfgFile.getCanonicalPath();
				// Pairs files by bare name only, ignoring the old file's directory.
				newCfgFile = new File(newCfgDirName+File.separatorChar+oldCfgFile.getName());
				
				// Only files that already exist in the new directory are upgraded; no new file is
				// ever created there.
				if (newCfgFile==null || !newCfgFile.exists()) {
					continue;
				} else {
					newCfgFileName = newCfgFile.getCanonicalPath();
				}
				
				oldConfFile = new CompleteConfFile ();
				oldConfFile.readConfFile(oldCfgFileName);				

				newConfFile = new CompleteConfFile ();
				newConfFile.readConfFile(newCfgFileName);				
				// Conversion runs before the per-file additions, so the additions see the merged
				// values and only fill gaps the old file left.
				UpgradeCM.convertConfigFile(oldConfFile, null, newConfFile);
				
				String QUEUE_CONFIGFILE = "queue.conf";
				// compareTo returning 0 means an exact, case-sensitive name match, the same test
				// the later branches make with equals.
				if (oldCfgFile.getName().compareTo(QUEUE_CONFIGFILE) == 0) {
					addTag(newConfFile, JDBCadapterSection, VLURtag);
					addTag(newConfFile, JDBCadapterSection, ZONEtag);
					addTag(newConfFile, JDBCadapterSection, SPAMtag);
					addTag(newConfFile, JDBCadapterSection, GURtag);
					addTag(newConfFile, JDBCadapterSection, furTag);
					
					addTag(newConfFile, ragAdaterpSection, httpTranstag);
					addTag(newConfFile, ragAdaterpSection, videoTranstag);			
					// The "bill-custom" section gets these defaults only when it is absent. NURtag
					// is then appended to whatever tags it holds. Example for a new section:
					// "4042321925" becomes "4042321925,4042321920".
					Properties p = new Properties();
					p.setProperty("adapter_id", "5");
					p.setProperty("priority", "3");
					p.setProperty("warning_size", "10000");
					p.setProperty("maximum_size", "12000");
					p.setProperty("tags", "4042321925");
					String customSection = "bill-custom";
					addSectionInConf(newConfFile, customSection, p);
					addTag(newConfFile, customSection, NURtag);
				}
				
				if (oldCfgFile.getName().equals("taadapter.conf")) {
					// A single-valued num_top_entries such as "500" is widened to "50,500".
					checkProperty(newConfFile, taAdapterSection, topEntries, "num_top_entries");
					// Creates the peak_hours section with defaults, or, if it exists, only adds a
					// missing "cumulative" entry.
					addSection("peak_hours", newConfFile);
					addProperty(newConfFile, taAdapterSection, "agg_pkg_level", "false");
					addProperty(newConfFile, taAdapterSection, "agg_ip_type_level", "false");
					addProperty(newConfFile, taAdapterSection, "avg_pkgs_per_subsc", "2");
					addProperty(newConfFile, taAdapterSection, "num_packages", "5000");
					addProperty(newConfFile, taAdapterSection, "all_packages_index", "-1");
					// ip_types is in updatePropertyList, so this value replaces any existing one,
					// unlike the neighbouring entries.
					addProperty(newConfFile, taAdapterSection, "ip_types", "0,1,3");
					addProperty(newConfFile, taAdapterSection, "all_ip_types_index", "-1");
					addProperty(newConfFile, "rdr", "field_pkg", "PACKAGE_ID");
					addProperty(newConfFile, "rdr", "field_ip_type", "IP_TYPE");
					addProperty(newConfFile, "csv", "pkg_separator", ",");
					addProperty(newConfFile, "csv", "ip_type_separator", ",");
				}
				
				if (oldCfgFile.getName().equals("cm.conf")) {
					// Set unconditionally, replacing any existing heap value for that key.
					newConfFile.setProperty(cmMemorySec, 
							"com.cisco.scmscm.adapters.rag.RAGAdapter", "-Xmx2048M");
					addProperty(newConfFile, "server", "rate_period_msec", "5000");
					addProperty(newConfFile, "adapter", "prpc_security_path", "/dev/./urandom");
				}
				
				if (oldCfgFile.getName().equals("ragadapter.conf")) {
					String section = "config";
					String property = "network_type_filename";
					String networkFileLoc = "~/cm/config/rat-networktype.txt";
					String strCheck = newConfFile.getProperty(section, property);
					String propertyCheck = "imei_lookup";
					String propertyVal = "false";
					String imeiCheck = newConfFile.getProperty(section, propertyCheck);
					// The network file path and imei_lookup are only written when missing, which
					// keeps values carried over from the old file.
					if (strCheck == null) {
						newConfFile.setProperty(section, property, networkFileLoc);
					} 
					if (imeiCheck == null) {
						newConfFile.setProperty(section, propertyCheck, propertyVal);
					}
					
					Properties p_QOE_SKIP = new Properties();
					p_QOE_SKIP.setProperty("min_dev_per", "25");
					p_QOE_SKIP.setProperty("max_dev_per", "175");
					String qoeSkipSection = "qoeskip";
					addSectionInConf( newConfFile,  qoeSkipSection,  p_QOE_SKIP);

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
				}
				if (oldCfgFile.getName().equals("csvadapter.conf")) {
					addProperty(newConfFile, "csvadapter", "escapeMethod", "quote");
				}                    				
				if (oldCfgFile.getName().equals("nf-queue.conf")) {
					// GlobalUsage is added only to those of the two sections that already have a
					// tags property.
					addTag(newConfFile, JDBCadapterSection, glbUsageTag);
					addTag(newConfFile, CSVadapterSection, glbUsageTag);
				}
				
				if (oldCfgFile.getName().equals("nf-jdbcadatper.conf")) {
					String section = "bench";
					String property = "option_template_timeout";
					String timeoutValue = "10";
					String strCheck = newConfFile.getProperty(section, property);
					// An existing timeout is kept; "10" is used only when none is set.
					if (strCheck == null) {
						newConfFile.setProperty(section, property, timeoutValue);
					} 
				}
				if (oldCfgFile.getName().equals("nf.conf")) {
					// Adds the nf-type section only when the file lacks it.
					addNFTypeSection("nf-type", newConfFile);
				}
				if (oldCfgFile.getName().equals("customadapter.conf")) {
					//Add osfp section
					Properties p_OSFP = new Properties();
					// Each of the four sections below is added with these defaults only if the
					// file lacks it. An existing section is kept as it is and not merged with
					// these values.
					p_OSFP.setProperty("active", "false");
					p_OSFP.setProperty("avg_os_per_subscriber", "2");
					p_OSFP.setProperty("acc_period", "1440");
					String osfpSection = "osfp";
					addSectionInConf( newConfFile,  osfpSection,  p_OSFP);
					//Add db section
					Properties p_DB = new Properties();
					p_DB.setProperty("operations_timeout", "60");
					p_DB.setProperty("batch_size",         "10");
					p_DB.setProperty("transaction_size",   "15");
					p_DB.setProperty("commit_interval",    "6");
					p_DB.setProperty("blocking_connects",  "true");
					p_DB.setProperty("db_template_file",   "main.vm");
					p_DB.setProperty("db_template_dir",    "dbpacks/sybase/ase12.5.1");
					String dbSection = "db";
					addSectionInConf( newConfFile,  dbSection,  p_DB);
					//Add app section
					Properties p_APP = new Properties();
					p_APP.setProperty("app_conf_file", "dbtables.xml");
					p_APP.setProperty("app_dtd_file", "dbtables.dtd");
					p_APP.setProperty("app_conf_dir",  "apps/scasbb/latest");
					String appSection = "app";
					addSectionInConf( newConfFile,  appSection,  p_APP);
					//Add cpa section
					Properties p_CPA = new Properties();
					p_CPA.setProperty("active", "false");
					p_CPA.setProperty("sce_ip", "x.x.x.x");
					p_CPA.setProperty("cpa_serverip", "x.x.x.x");
					p_CPA.setProperty("sce_user_pwd", "xxx:xxx");
					String cpaSection = "cpa";
					addSectionInConf( newConfFile,  cpaSection,  p_CPA);
				}
				
				//write config
				newConfFile.writeConfFile(newCfgFileName);
			}catch (IOException ioe) {
               ioe.printStackTrace();
            }				
		}
	}

	/**
	 * Adds the section with p only when getSection returns null. An existing section is not merged
	 * with p.
	 */
	private static void addSectionInConf(CompleteConfFile newConfFile,
			String section, Properties p) {
		
		Properties prop = newConfFile.getSection(section);
		if (prop == null) {
			newConfFile.addSection(section, p);
		} 
		
	}

	/**
	 * When the looked-up section is missing, the new one is added under the fixed name
	 * "peak_hours"; the only caller passes that same name. When it exists, only "cumulative" is
	 * filled in, and only if missing.
	 */
	private static void addSection(String section, CompleteConfFile newConfFile) {

		Properties prop = newConfFile.getSection(section);
		if (prop == null) {
			Properties p = new Properties();
			p.setProperty("active", "false");
			p.setProperty("cumulative", "false");
			p.setProperty("num_top_entries", "500");
			p.setProperty("Mon", "18-21");
			p.setProperty("Tue", "18-21");
			p.setProperty("Wed", "18-21");
			p.setProperty("Thu", "18-21");
			p.setProperty("Fri", "18-21");
			p.setProperty("Sat", "16-19");
			p.setProperty("Sun", "16-19");
			newConfFile.addSection("peak_hours", p);
		} else if (prop != null) {
			String property = "cumulative";
			String value = "false";
			String strCheck = newConfFile.getProperty(section, property);
			if(strCheck == null) {
				newConfFile.setProperty(section, property, value);
			}
		}
	}

	/**
	 * Sets the value when the property is missing, or when its name is in updatePropertyList, in
	 * which case any existing value is replaced.
	 */
	private static void addProperty(CompleteConfFile newConfFile,
			String section, String property, String value) {
		String strCheck = newConfFile.getProperty(section, property);
		if ((strCheck == null) || (updatePropertyList.contains(property))) {
			newConfFile.setProperty(section, property, value);
		}
	}
	
    /**
     * unknown_type names the "20.GlobalUsage" key of this same section. An existing nf-type
     * section is left untouched.
     */
    private static void addNFTypeSection(String section, CompleteConfFile newConfFile) {
        //for "nf-type" section:
        Properties prop = newConfFile.getSection(section);
        if (prop == null) {
            Properties p = new Properties();
            p.setProperty("10.Transaction", "280,8,12");
            p.setProperty("20.GlobalUsage", "195");
            p.setProperty("30.Usage", "278,279");
            p.setProperty("unknown_type", "20.GlobalUsage");
            newConfFile.addSection(section, p);
        }		
	}

	public static void main(String args[]) {
		final int ES_WRONG_ARG = 1;
		// Too few arguments print a usage line and exit with status 1. An unrecognised first
		// argument does nothing.
		if (args.length < 1) {
			System.out.println("Wrong usage: ...");
			System.exit(ES_WRONG_ARG);
		}
		if (args[0].equalsIgnoreCase("-updateConfig")) {
			if (args.length < 4) {
				System.out.println("Wrong usage: ...");
				System.exit(ES_WRONG_ARG);
			}
			
			String oldCfgDirName = args[1];
			String newCfgDirName = args[2];
			String fileNameExt = args[3];
			// Expects the old directory, the new directory and the file-name suffix, in that
			// order.
			updateConfig(oldCfgDirName, newCfgDirName, fileNameExt);
			
		} else if(args[0].equalsIgnoreCase("-convertConfig")) {
			// -convertConfig takes the old file, the new file and an optional conversion-rules
			// file. Without the third, convertConfigFile uses defaultConvertFile.
			if (args.length < 3) {
				System.out.println("Wrong usage: ...");
				System.exit(ES_WRONG_ARG);
			}
			
			try {
				CompleteConfFile oldCfgFile = new CompleteConfFile();
				oldCfgFile.readConfFile(args[1]);

				String newCfgFileName = args[2];
				CompleteConfFile newCfgFile = new CompleteConfFile();
				newCfgFile.readConfFile(newCfgFileName);
				
				CompleteConfFile convFileName = null;
				if (args.length > 3) {
					convFileName = new CompleteConfFile();
					convFileName.readConfFile(args[3]);
				}
				
				convertConfigFile(oldCfgFile, convFileName, newCfgFile);
				
				// The merged result overwrites the new file passed as args[2].
				newCfgFile.writeConfFile(newCfgFileName);
						
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
