/*
 * Receives NetFlow export packets in a loop, decodes each flow set and turns every data record
 * into a positional value list that a per-tag DbInserter writes to the database. Template flow
 * sets update the shared TemplateManager, and flow sets of types 2 and 3 have their whole packet
 * appended to the list exposed through getNetFlowPackets. A record's tag is chosen by matching its
 * template's field ids against the nf-type section of nf.conf, and the column order comes from the
 * classpath properties maps loaded in readConf. A daemon timer derives currentRate from the
 * inserted counter. A static main uses the same configuration loading, through the private
 * constructor, for command line database work such as listing tables, rendering and running SQL
 * templates, loading procedures and replacing the per-device ini mapping rows.
 */
package com.cisco.scmscm.netflow.adapters.jdbc;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.InterpreterFactory;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.Template;
import com.cisco.nm.decap.nfc.TemplateManager;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.RdrsConfParser;
import com.cisco.scmscm.db.DBColumn;
import com.cisco.scmscm.db.DbInserter;
import com.cisco.scmscm.netflow.adapters.CSVAdapter;
import com.cisco.scmscm.netflow.adapters.NFRateTimerTask;
import com.cisco.scmscm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.ValidatorException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * NetFlow DB adapter.
 * <p>
 * 
 * This Adapter inserts received NetFlow records into database tables.
 * Each NetFlow type configured for insertion results in a table in the database.
 * <p>
 * 
 * Adapter uses configuration files (e.g. nf-dbtables.xml 
 * and the SQL templates) located in the configuration directory. 
 */
public class JDBCAdapter extends BaseAdapter {

	/**
	 * Copy of the inherited logger, assigned by both constructors before any other logging in this
	 * class.
	 */
	protected static Logger jlogcat;
	/**
	 * Configured name of the per-device ini mapping table; it is looked up with
	 * getTableConfForName, so it names a table config and not the database table name (dbtabname).
	 */
	private static final String NF_INI_TAB_NAME = "NF_INI_VALUES";
	/**
	 * Suffix for the table name patterns in main, the time zone table name, and the second
	 * argument of every getExistingTablesByPattern call; "RPT_%"+FEATURE gives "RPT_%NF".
	 */
	private static final String FEATURE = "NF";
	/**
	 * Database table names that -upgradeNFTables extends through addColumn.
	 */
	private static final String USAGE_TAB_NAME = "RPT_USAGE_NF";
	private static final String TRANSACTION_TAB_NAME = "RPT_TRANSACTION_NF";
	/**
	 * Most recent packet taken by start; null results are skipped before use.
	 */
	private Packet packet;
	private Properties nfFieldProperties;
	/**
	 * Rebuilt for every packet in packetProcessors.
	 */
	Interpreter interp = null;
	/**
	 * Reused row buffer: cleared at the start of every data record and then passed to processNF,
	 * so it only ever holds the record being inserted.
	 */
	ArrayList<Object> nfValues = new ArrayList<Object>();
	/**
	 * Field id to column position map chosen in processDataFlowSet for the current flow set;
	 * parseFields reads it, so the choice must come first.
	 */
	HashMap<Integer, Integer> netflowFields = new HashMap<Integer, Integer>();
	/**
	 * nf-type entries other than unknown_type; a TreeMap, so candidate tags are tried in sorted
	 * key order and the first match wins.
	 */
	private TreeMap<String, String> nfTypes = new TreeMap<String, String>();		
	/**
	 * Tag used when no nf-type entry matches a template; stays null if nf.conf has no unknown_type
	 * key.
	 */
	private	String	unknown_nf_tag_name = null; 
	InterpreterFactory interpreterFactory = null;
	/**
	 * Static maps from NetFlow field id to 1-based column position, built by loadNFFields from
	 * classpath properties files.
	 */
	public static HashMap<Integer, Integer> usageFields;
	public static HashMap<Integer, Integer> transactionFields;
	public static HashMap<Integer, Integer> globalUsageFields;
	/**
	 * Option template mapping: each properties key maps to its comma-split value; handed to the
	 * option template thread in init.
	 */
	public static HashMap<String, String[]> optionTemplateFields;
	/**
	 * Packets whose flow set type is 2 or 3, appended in packetProcessors.
	 */
	private List<Packet> netFlowPackets = null;
	private List<Interpreter.FlowSet> flowSets = null;
	/**
	 * Static so code without a reference to the running adapter can read the adapter directory.
	 */
	public static String adapterDir;
	/**
	 * Volatile because stop clears it from another thread while start keeps reading it.
	 */
	private volatile boolean processing = false;
	
	private static final String CONF_FILE_NAME = "nf-jdbcadapter.conf";
	private static final String NF_CONF_FILE_NAME = "nf.conf";

	/**
	 * Table and database configuration parsed in loadConfFiles; null until that has run.
	 */
	public RdrsConfParser tablesConf;

	// Statistics
	private long numProcessedNFs;              // total number of NFs,
	/**
	 * Records whose tag has no DbInserter, counted in processNF.
	 */
	private long numUnknownTagNFs;             // NFs with unknown tags,
	private long numDroppedNFs;                // NFs dropped on error in processNF() or of unknown flow set type
	/**
	 * Tags processNF found without an inserter; a HashSet so each such tag is logged only the
	 * first time.
	 */
	private HashSet unknownTags;               // unknown tags found,
	/**
	 * Incremented only after insertNF returns; the rate timer reads this counter, so currentRate
	 * measures inserts, not received records.
	 */
	public long numInsertedNFs;              // NFs inserted to db,
	private String             dbTemplateFile;     // NF to SQL templates
	private String             dbTemplateDir;
	private String             appConfFile;        // application table configuration file
	private String             appDtdFile;         // dtd for it
	private String             appConfDir;         // where to find these files
	/**
	 * Static, like the other database settings below, so main and addColumn can build inserters
	 * without running init.
	 */
	public static int            dbOperationsTimeout;// operation timeout
	/**
	 * Written by the rate timer thread and returned by getProperty as currentRate.
	 */
	private float              currentRate=0;      // current insertion rate
	/**
	 * A value of 0 or below disables the rate timer in init.
	 */
	private int                ratePeriodMsec;     // rate timer period
	/**
	 * Passed to the option template thread when init creates it.
	 */
	private int                optionTemplateTimeout;     // option template timeout
	/**
	 * Keyed by tag; holds only tables that have a tag and the insert flag, and whose inserter was
	 * created without SQLException.
	 */
	private HashMap            dbInserters;        // for each tag
	/**
	 * Created lazily in getNonNetFlowDbInserter and keyed by configured table name.
	 */
	private HashMap<String, DbInserter> nonRDRdbInserters ;   // non RDR specific stuff
	/**
	 * Batch, transaction and commit settings read from the db section and passed to every per-tag
	 * inserter.
	 */
	public static int batchSize;                         // db commit parameters 
	public static int transSize;
	public static int commitInterval;
	private OptionTemplateProcess optionTemplate = null;
	/**
	 * configDir joined with dbTemplateDir, set in loadConfFiles before any inserter is built.
	 */
	public static String templateDir;
	/**
	 * Passed to each per-tag inserter; the command line inserters pass a literal true or false
	 * instead.
	 */
	public static boolean      blockingConnects;

	/**
	 * Creates the adapter for the given directory and initializes it.
	 * 
	 * @param dir
	 *            adapter directory
	 */
	public JDBCAdapter(String dir) throws IOException {
		super(dir);
		// Set before init so the static field is already filled while configuration loads.
		adapterDir = dir;
		logcat.debug("before init");
		jlogcat = logcat;
		logcat.info("Inside init of NF JDBC!!!!!");
		// All configuration, inserters, the rate timer and the option template thread are set up
		// here, so a constructed adapter is ready for start.
		init();
		logcat.debug("after init");
	}

	/**
	 * Lightweight instance for main and getTagsTablesMapping: init is not called, so no inserters,
	 * timer or option thread exist, and callers set configDir and call loadConfFiles themselves.
	 */
	private JDBCAdapter() throws IOException {
		super(".");
		// The logger is named after getDisplayableName and set to WARN, so debug output stays off
		// in command line runs.
		logcat = Logger.getLogger(getDisplayableName());
		logcat.setLevel(Level.WARN);
		jlogcat = logcat;
	}

	/**
	 * Initialize the adapter: statistics, configuration, one DB inserter per
	 * tag, the rate timer and the option template thread.
	 */
	public void init() throws IOException {			

		// init statistics
		numProcessedNFs = 0;
		// Counters start at zero on every init call; they are only read by getProperty and the
		// rate timer.
		numInsertedNFs = 0;
		numUnknownTagNFs = 0;
		numDroppedNFs = 0;
		unknownTags = new HashSet();
		dbInserters = new HashMap();

		// Fresh lists on each init, so packets queued before a re-init are no longer reachable
		// through getNetFlowPackets.
		netFlowPackets = new ArrayList<Packet>();
		flowSets = new ArrayList<Interpreter.FlowSet>();

		// configuration
		loadConfFiles();
		
		logcat.debug("init - associating tags with table configs");
		// tablesConf exists only after loadConfFiles, so the configuration must be loaded before
		// this loop.
		Iterator iter = tablesConf.getTablesIterator();
		while (iter.hasNext()) {
			DBTable spec = (DBTable)iter.next();
			logcat.debug("Inside ITER GETTING SPEC " +spec.getTag());
			// A table without a tag never receives NetFlow records, so no inserter is made for it.
			if (spec.getTag() == null) {
				logcat.debug("init - skipping dbInserter for table " +
							 spec.getDbtabname() + 
					" - null tag indicates non-NF table");
				continue;
			}
			String tag = spec.getTag();
			
			if (!spec.isInserttodb()) {
				logcat.debug("init - skipping dbInserter for tag " +
							 tag + " - found not-insert flag");
				continue;
			}
			// A SQLException here leaves the tag out of dbInserters, so its records are later
			// counted as unknown-tag in processNF instead of being inserted.
			try {
				logcat.debug("init - creating dbInserter for tag " + tag);
				logcat.debug("dbInfo Driver " + tablesConf.getDbInfo().getDriver() + " TETT "+tablesConf.getDbInfo().getSql() );
				dbInserters.put(tag,
								new DbInserter(spec,
											   tablesConf.getDbInfo(),
											   dbOperationsTimeout, templateDir,
											   batchSize,
											   transSize,
											   commitInterval,
											   blockingConnects)
								);
			} catch (SQLException e) {
				logcat.error("init - got SQLException, not dealing with tag " + tag, e);
			}
		}

		// With the default of 5000 ms the rate is recomputed every five seconds.
		if (ratePeriodMsec > 0) {
			this.startRateTimer();
			logcat.debug("init() - started rate timer with period " +
						 ratePeriodMsec + "msec");
		} else {
			logcat.debug("init() - rate timer period is non positive, " +
				"disabling rate measurement");
		}

		try {
			// If super.init throws IOException the only effect is the fatal log: the option
			// template thread is never created and init still returns normally.
			super.init();
			optionTemplate = new OptionTemplateProcess(this,logcat,optionTemplateFields,optionTemplateTimeout);
			optionTemplate.start();
			optionTemplate.setName("Option Template");
			logcat.debug("optionTemplate thread state : "+optionTemplate.isAlive());
		} catch (IOException e) {
			logcat.fatal("init() - got exception from BaseAdapter init", e);
		}

	}
	
	/**
	 * readConf must run first because it sets the directory and file names used below; the
	 * application table config is loaded before the SQL templates, and any failure is rethrown as
	 * IOException carrying only the message.
	 */
	private void loadConfFiles () throws IOException {
		readConf();

		templateDir = configDir + File.separator +  dbTemplateDir;
		logcat.debug("init - creating dbtables conf parser " + templateDir);
		tablesConf = new RdrsConfParser();				
		try {
			logcat.debug("init - calling init from template on teblesConf " + configDir+File.separator + appConfDir +  " t " + appConfFile + appDtdFile);
			tablesConf.initFromAppConf(configDir+File.separator +
									   appConfDir,
									   appConfFile,
									   appDtdFile);
			tablesConf.initFromTemplate(templateDir,
										dbTemplateFile);
		}
		catch (Exception e1) {
			logcat.error("JDBCAdapter init () - got Exception", e1);
			throw new IOException(e1.getMessage());
		}
	}

	/** 
	 *  Reading the configuration parameters out of the configuration files.
	 */
	public void readConf() throws IOException {
		// Stays false when either conf file fails to read; the getters below then fall back to
		// their defaults.
		boolean haveConfFile = false;
		ConfFile confFile = null, nfConfFile = null;
		  	String NFCONF_TYPE_SECTION	="nf-type";
		  	String UNKNOWN_NF_TYPE_PROP = "unknown_type";

	
	
		try {
			confFile = new ConfFile(configDir+File.separator +
								 CONF_FILE_NAME);
			nfConfFile = new ConfFile(configDir+File.separator +
					 NF_CONF_FILE_NAME);
			// nf.conf is read first; if that throws, nf-jdbcadapter.conf is not read either.
			nfConfFile.readConfFile();
			confFile.readConfFile();
			
			haveConfFile = true;
		} catch (FileNotFoundException e) {
			logcat.error("readConf(): caught FileNotFoundException", e);
		} catch (IOException e) {
			logcat.error("readConf(): caught IOException", e);
		}

		if (!haveConfFile) {
			logcat.warn("readConf(): could not open conf file, using default values");
		}
	
		// Each getter takes a section, a key and a default, e.g. rate_period_msec in section bench
		// falls back to 5000 ms.
		ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 5000);
		dbTemplateFile = confFile.getStringParam("db", "db_template_file", "main.vm");
		dbTemplateDir = confFile.getStringParam("db", "db_template_dir", Common.DFLT_DB_TEMPLATE_DIR);
		dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout", 60);
		batchSize = confFile.getIntParam("db", "batch_size", 10);
		transSize = confFile.getIntParam("db", "transaction_size", 15);
		commitInterval = confFile.getIntParam("db", "commit_interval", 6);
		blockingConnects = confFile.getBooleanParam("db", "blocking_connects", true);


		// app conf params
		appConfFile = confFile.getStringParam("app", "app_conf_file", "nf-dbtables.xml");
		appDtdFile = confFile.getStringParam("app", "app_dtd_file", "dbtables.dtd");
		appConfDir = confFile.getStringParam("app", "app_conf_dir", Common.DFLT_APP_CONF_DIR);

		//Reading Option Template Conf file
		optionTemplateTimeout = confFile.getIntParam("bench", "option_template_timeout", 10);

		//Reading NF Field Properties File
		nfFieldProperties = new java.util.Properties();
		// Resources are resolved relative to the package of CSVAdapter on the classpath, not the
		// configuration directory.
		InputStream in =
			  CSVAdapter.class.getResourceAsStream("usageNF.properties");		
		nfFieldProperties.load(in);
		in.close();
		usageFields = loadNFFields(nfFieldProperties);
		


		in = CSVAdapter.class.getResourceAsStream("globalUsageNF.properties");
		nfFieldProperties.load(in);
		in.close();
		globalUsageFields = loadNFFields(nfFieldProperties);

		in = CSVAdapter.class.getResourceAsStream("transactionNF.properties");		
		nfFieldProperties.load(in);
		in.close();
		transactionFields = loadNFFields(nfFieldProperties);
		
		// A new Properties object here keeps the field-map entries loaded above out of
		// optionTemplateFields.
		nfFieldProperties = new java.util.Properties();
		in = CSVAdapter.class.getResourceAsStream("optionTemplate.properties");
		nfFieldProperties.load(in);
		in.close();
		optionTemplateFields = loadOptionNFFields(nfFieldProperties);
		
		logcat.info("------------Transaction Size -- "+ transactionFields.size());
		logcat.info("------------Usage Size -------- "+ usageFields.size());
		logcat.info("------------Option Size -------- "+ optionTemplateFields.size());
		
		logcat.info("Global Usage size:"+ globalUsageFields.size());
		Configuration.getInstance();
		
		logcat.info("Loaded the configurations related to NetFlow");
		
	
			// The nf-type section is required: without it readConf fails with IOException, while
			// missing conf values only fall back to defaults.
			Properties nfTypeSectionProps = nfConfFile.getSection(NFCONF_TYPE_SECTION);
			if (nfTypeSectionProps == null ) {
				throw new IOException("cannot find section \""+NFCONF_TYPE_SECTION+"\" in "+
									configDir+File.separator + NF_CONF_FILE_NAME
						  );
			}
			
		

	

			// Keys are compared with unknown_type ignoring case; every other key becomes a
			// candidate tag whose value is the rule given to getNFTagName.
			for  (Iterator type = nfTypeSectionProps.keySet().iterator(); type.hasNext();) {
	
				String	key = (String) type.next(),
						value = (String) nfTypeSectionProps.get(key);
		
			if (key.equalsIgnoreCase(UNKNOWN_NF_TYPE_PROP)) {	
				unknown_nf_tag_name = value;
			}
		
			else {
				nfTypes.put(key, value );
				 }
			}
		
		
	}
	
	private HashMap<Integer,Integer> loadNFFields (Properties nfFields){
        HashMap<Integer,Integer> fields = null;
        if (nfFields!=null){
        	fields = new HashMap<Integer,Integer>();
            Enumeration e = nfFields.propertyNames();
           while (e.hasMoreElements()) { 
               String key = (String)e.nextElement();
               fields.put(Integer.parseInt(nfFields.getProperty(key)),Integer.parseInt(key));
           } 
        }
        return fields;
    }
	
	/**
	 * Maps each key to its value split on commas, e.g. a value a,b,c becomes the array {a, b, c};
	 * spaces are kept and a value without a comma yields a one-element array.
	 */
	private HashMap<String,String[]> loadOptionNFFields (Properties nfFields){
        HashMap<String,String[]> fields = null;
        if (nfFields!=null){
        	fields = new HashMap<String,String[]>();
            Enumeration e = nfFields.propertyNames();
           while (e.hasMoreElements()) { 
               String key = (String)e.nextElement();
               logcat.debug("key  : "+ key);
               String[] mappingFieldsList = nfFields.getProperty(key).split(",");
               logcat.debug("mappingFieldsList  : "+ mappingFieldsList);
               fields.put(key,mappingFieldsList);
           } 
        }
        return fields;
    }
 
	
	/**
	 * Runs on the caller's thread until stop clears processing; the flag is checked once per pass,
	 * so the packet in hand is finished first. A null packet from getNFPacket just repeats the
	 * loop without waiting.
	 */
	public void start() {
		processing = true;
		logcat.info("Inside JDBCAdapter Start");
		while (processing) {
			// read a packet of data
			packet = getNFPacket();
			// if empty packet continue, maybe we need a timeout mechanism here.
			if (packet == null) {
				continue;
			}

			// if not empty -> send to flows procedures
			packetProcessors(packet);
		}

	}

	/**
	 * Builds a new interpreter factory and interpreter for each packet and walks its flow sets in
	 * packet order, so a template flow set updates TemplateManager before a later data flow set in
	 * the same packet is decoded. A null interpreter skips the packet; an exception abandons the
	 * packet's remaining flow sets and is printed and logged, not rethrown.
	 */
	private void packetProcessors(Packet pkt) {
		try {
				interpreterFactory = InterpreterFactory.newInterpreterFactory();
				interp = interpreterFactory.getInterpreter(pkt);
				if (interp != null) {
					Interpreter.FlowSetIterator iter = interp.flowSetIterator();
					while (iter.hasNext()) {
						Interpreter.FlowSet flowSet = iter.next();
						switch (flowSet.type()) {
						case 0: // data flow set
							logcat.debug("<<<<<<<<<<INSIDE DataFlowset>>>>>>>>");
							processDataFlowSet(flowSet,pkt);
							break;
						case 1: // template flow set
							logcat.debug("<<<<<<<<<<INSIDE Template Flowset>>>>>>>>"+flowSet.id());
							TemplateManager.instance().updateDataTemplates(
									flowSet.templateFlowIterator());
							break;
						// For types 2 and 3 the whole packet is appended once per such flow set;
						// nothing in this class removes entries.
						case 2:
		
							getNetFlowPackets().add(pkt);
							break;
						case 3:

							getNetFlowPackets().add(pkt);
							break;
						default:
							logcat.info("unrecognized flow set type="
									+ flowSet.type() + " ,id = " + flowSet.id());

							// Unrecognised flow set types count as dropped, alongside inserter
							// failures in processNF.
							numDroppedNFs++;
							break;
						}
					}
			}
		} catch (Exception ex) {
			System.out.println("Exception" + ex);
			logcat.error("Exception ", ex);	
		}

	}
	
	/**
	 * Decodes every data record of one flow set into the list [packet timestamp, device IPv4 as
	 * int, column 1 .. column N] and hands it to processNF with the matched tag. The tag comes
	 * from the template's field ids, and the tag then picks the field map that sets both N and the
	 * id-to-column translation parseFields applies.
	 */
	private void processDataFlowSet(Interpreter.FlowSet flowSet, Packet pkt) {
		
		try {
			HashMap<Integer,Object> nfFields = new HashMap<Integer, Object>();
			int fieldCount = 0;
			List<Integer> fieldIDs = new ArrayList<Integer>();
			String tagType = null;
			String NF_TRANSACTION_TAG = "Transaction";
			String NF_USAGE_TAG = "Usage";
			String NF_GLB_USG_TAG = "GlobalUsage";
			Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();
		
			// Without a template, e.g. data arriving before its template flow set, all records of
			// the flow set are skipped.
			if (flowIter.getTemplate() != null) { 
				Template.Field[] fields = flowIter.getTemplate().getFields();
				FieldInfo[] fieldInfo = new FieldInfo[fields.length];
				if (logcat.isDebugEnabled()){
					logcat.debug("FieldLen" + " " + fields.length);
				}
				for (int i = 0; i < fields.length; i++) {
					// FieldInfoMap can return null for an id and enterprise number it does not
					// know; parseFields skips such fields.
					fieldInfo[i] = FieldInfoMap.instance().get(fields[i].id,fields[i].enterpriseNum);
					if (logcat.isDebugEnabled()){
						logcat.debug("FIELD ID " + fields[i].id + " FieldName " + (fieldInfo[i] == null ? null : fieldInfo[i].getName()));
					}
					fieldIDs.add(fields[i].id);
				}

				// Each candidate tag's rule is checked against the template's field ids; the first
				// tag in key order that getNFTagName accepts is used.
				Iterator<String> ite =nfTypes.keySet().iterator()  ;
				while(ite.hasNext()) {
					String tag =  ite.next();		
					if ( getNFTagName(nfTypes.get(tag), fieldIDs)) {
						tagType = tag;
							break;
						}
					}
				// If unknown_type is also absent, tagType stays null and the substring call below
				// throws into the catch, so that flow set is logged and not inserted.
				if (tagType == null) {	
					logcat.warn("Unknow NetFlow type, considering as "+ unknown_nf_tag_name)	;
					tagType = unknown_nf_tag_name;	
					}
				
				// Keeps the text after the first dot, e.g. nf.Usage becomes Usage; with no dot
				// indexOf is -1 and the tag is kept whole.
				tagType = tagType.substring(tagType.indexOf(".") + 1, tagType.length());

				if (logcat.isDebugEnabled()){
					logcat.debug("Received Dataflowset type:"+tagType);
				}
				
				// A tag other than these three names leaves fieldCount at 0, so each record sent
				// holds only the timestamp and the device address.
				if (tagType.equals(NF_USAGE_TAG)){
					fieldCount = usageFields.size();
					netflowFields = usageFields;
				}else if (tagType.equals(NF_TRANSACTION_TAG)){
					fieldCount = transactionFields.size();
					netflowFields = transactionFields;
				}else if(tagType.equals(NF_GLB_USG_TAG)){
					fieldCount = globalUsageFields.size();
					netflowFields = globalUsageFields;
				}	
				while(flowIter.hasNext()) {
					// Cleared per record because the same list object is filled and passed on for
					// every record.
					nfValues.clear();
					Interpreter.DataFlow flow = flowIter.next();

					nfFields = parseFields(fields,fieldInfo,flow);
							
					
					// Positions 0 and 1 are always the packet timestamp and the exporting device's
					// address as an int.
					nfValues.add(0, pkt.getTimestamp());
					nfValues.add(1, ipToSignedInt(pkt.getDeviceAddress().getHostAddress()));
					
					// Column positions start at 1 and a missing position gets Integer 0, so every
					// row has N+2 entries; e.g. N=3 with parsed {1=100, 3="x"} yields [ts, ip,
					// 100, 0, "x"].
					for (int i = 1; i <= fieldCount; i++) {
						if(nfFields.get(i)!=null){
							nfValues.add(nfFields.get(i));
						}else	{
						nfValues.add(0);
						}
					}
					// The tag selects the DbInserter; the same tag string was used as the
					// dbInserters key in init.
					processNF(nfValues,tagType);
				 	logcat.debug("After processNF Method");
				}
			}
			else{
				System.out.println("(no template for this flowset yet)");
			logcat.error("No template for this flowset ");
			}
				
		}catch(Exception e){	
			// The logged list shows the record that was being built when the failure happened.
			logcat.error("Exception while processing Data FlowSet values " + nfValues.toString() ,e);
		}
		
	}
	
		
	// Converts a dotted IPv4 address to a signed 32-bit integer.
    private int ipToSignedInt(String hostAddress) {
        String[] addressBytes = hostAddress.split("\\.");
        int ip = 0;

        for (int i = 0; i < 4; i++) {
            // Shifting before the OR moves earlier parts up one byte, so the first part ends in
            // the top byte.
            ip <<= 8;
            ip |= Integer.parseInt(addressBytes[i]);
        }

        return ip;
    }
 
    
	
	/**
	 * Reads each template field with the accessor that matches its FieldInfo type code and stores
	 * it under the column position netflowFields gives for its id. Fields without FieldInfo or
	 * with another type code are skipped, ids missing from the map land under the null key that
	 * the caller's 1..N loop never reads, and two fields mapped to one position keep the later
	 * value.
	 */
	private HashMap<Integer,Object> parseFields(Template.Field[] fields,FieldInfo[] fieldInfo, Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException {
		HashMap<Integer,Object> nfFields = new HashMap<Integer,Object>();
	
		for (int i = 0; i < fields.length; i++) {
			if( fieldInfo[i] != null) {
				switch (fieldInfo[i].getType()) {
          		case 1:
          			nfFields.put(netflowFields.get(fields[i].id),flow.getLongValue(fields[i].id,fields[i].enterpriseNum));
          			break;
          		case 2:
          			// Addresses are stored as their toString text, not as InetAddress objects.
          			nfFields.put(netflowFields.get(fields[i].id),flow.getAddrValue(fields[i].id,fields[i].enterpriseNum).toString());
          			break;
          		case 3:
          			nfFields.put(netflowFields.get(fields[i].id),flow.getUTF8StringValue(fields[i].id,fields[i].enterpriseNum,false,false)); 
          			break;
          		// Type codes 4 and 6 are both read as byte arrays.
          		case 4:
          			nfFields.put(netflowFields.get(fields[i].id),flow.getByteArrayValue(fields[i].id,fields[i].enterpriseNum,true)); 
          			break;
          		case 5:
  					nfFields.put(netflowFields.get(fields[i].id),
  							flow.getFloatValue(fields[i].id,
              					 fields[i].enterpriseNum,
              					 true, new Interpreter.ResultHolder()));
          			break;
          		case 6:
          			nfFields.put(netflowFields.get(fields[i].id),flow.getByteArrayValue(fields[i].id,fields[i].enterpriseNum,true));
          			break;
          		}	
			}
		}return nfFields;
	}

	

	/**
	 * Starts rate timer task.
	 */
	private void startRateTimer() {      
		// Schedules the task on a daemon Timer, so it does not keep the JVM alive; it first runs
		// after one period and then every ratePeriodMsec. The task receives numInsertedNFs through
		// getNumProcessedNFs and stores its result in currentRate; a creation failure is only
		// logged, leaving currentRate at 0.
		try {
			// create and schedule the calculation task
			TimerTask calcRateTask = new NFRateTimerTask() {
					protected long getNumProcessedNFs() {
						return JDBCAdapter.this.numInsertedNFs;
					}
					protected void setRate(float rate) {
						JDBCAdapter.this.currentRate = rate;
					}
				};

			Timer rateTimer = new Timer(true);
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}

	/*
	 * @param nfr
	 *            NetFlow record values
	 * @param tag
	 *            NetFlow type tag selecting the inserter
	 */
	protected void processNF(ArrayList nfr,String tag) {
		// Every call counts as processed; a tag with no inserter counts as unknown-tag and any
		// Throwable from the inserter counts as dropped, so processed equals inserted plus unknown
		// plus the drops recorded here.
		numProcessedNFs++;
		DbInserter inserter = (DbInserter)dbInserters.get(tag);
		if (inserter == null) {
			numUnknownTagNFs++;
			// HashSet.add returns true only the first time a tag is seen, which keeps one error
			// line per unknown tag.
			if (unknownTags.add(tag) == true) { // did really add it
				logcat.error("processNF: no table for tag " + tag + 
					", dropping.");
			}
		}
		else {
			try {
				inserter.insertNF(nfr);                                       
				numInsertedNFs++;
			} catch (Throwable t) {
				numDroppedNFs++;
				logcat.error("processNF - got Throwable", t);
			}
			
		}
	}

	/**
	 * Asks every per-tag inserter to commit; shutdownAction calls this before closing them so
	 * pending rows are committed first.
	 */
	private void doAllCommits() {
		Iterator iter = dbInserters.keySet().iterator();
		while (iter.hasNext()) {
			String tag = (String)iter.next();
			logcat.debug("doAllCommits - calling doCommit for tag " + tag);
			((DbInserter)dbInserters.get(tag)).doCommit();
		}
	}

	
	/**
	 * Stops this adapter and shuts down the option Template corresponding thread.
	 */
	public void stop() {
		logcat.info("stop() - signaling start() to stop processing");
		// start notices the cleared flag at its next loop check; the option template thread is
		// stopped at once.
		processing = false;
		optionTemplate.stopThread();
	}

	/**
	 * No state is saved; the returned text names the adapter through getDisplayableName.
	 */
	public String saveState() {
		logcat.warn("saveState - not implemented for this adapter");
		return "saveState - not implemented for " +
			getDisplayableName();
	}

	/**
	 * Shuts down the JDBC adapter itself. Commits pending data and closes
	 * all DB inserters, within a timeout.
	 */
	public String shutdownAction() {
		Runnable r = new Runnable() {
			public void run() {
				logcat.debug("shutDownAction - starting");

				// Commits happen before any inserter is closed, so buffered rows are written
				// first.
				JDBCAdapter.this.doAllCommits();

				logcat.debug("shutDownAction - doAllCommits done");
				Iterator iter = JDBCAdapter.this.dbInserters.keySet().iterator();
				while (iter.hasNext()) {
					String tag = (String)iter.next();
					logcat.debug("shutDownAction - calling close for for " +
						"tag " + tag);
					DbInserter inserter = (DbInserter)dbInserters.get(tag);
					inserter.close();
					logcat.debug("shutDownAction - closed dbInserter for " +
								 "tag " + tag);
				}
				logcat.debug("shutDownAction - done");
			}
		};
		// execCodeWithTimeout is inherited; the 30000 ms limit bounds how long shutdown waits for
		// commits and closes, and its result is embedded in the returned text.
		String s = "shutdownAction returns " + execCodeWithTimeout(r, 30000);
		logcat.debug(s);
		return s;
	}
    
	/**
	 * Resetting the outputs is not implemented for this adapter.
	 */
	public String resetOutputs() {
		logcat.info("resetOutputs() - not implemented for this adapter");
		return "not implemented";
	}
   
	/**
	 * Get the property value from the adapter.
	 * 
	 * @param propertyId
	 *            ID of the property
	 * @return object value for that property
	 */
	public Object getProperty(Object propertyId) {
		// Answers the statistic names registered in addAdapterInfo; Version and the memory figures
		// come from inherited helpers, and any other id, including a non-String one, goes to
		// BaseAdapter.
		if (propertyId instanceof String) {
			if (propertyId.equals("numProcessedNFs"))
				return new Long(numProcessedNFs);
			if (propertyId.equals("NFsRead"))
				return new Long(this.NFsRead);
			if (propertyId.equals("nextFile"))
				return new Integer(this.nextFile);
			else if (propertyId.equals("Version"))
				return getBaseVersion();
			else if (propertyId.equals("numUnknownTagNFs"))
				return new Long(this.numUnknownTagNFs);
			else if (propertyId.equals("numDroppedNFs"))
				return new Long(this.numDroppedNFs);
			else if (propertyId.equals("numInsertedNFs"))
				return new Long(this.numInsertedNFs);
			else if (propertyId.equals("currentRate"))
				return new Float(this.currentRate);
			else if (propertyId.equals("processing"))
				return new Boolean(this.processing);
			else if (propertyId.equals("totalMemory"))
				return new Long(getTotalMemory());
			else if (propertyId.equals("freeMemory"))
				return new Long(getFreeMemory());
			else if (propertyId.equals("maxMemory"))
				return new Long(getMaxMemory());
		}
		// Property not found - call super class
		return super.getProperty(propertyId);
	}
    
	/**
	 * Set the property value from the adapter.
	 * 
	 * @param propertyId
	 *            ID of the property
	 * @param value
	 *            the value for the property
	 * @return the property value
	 */
	public Object setProperty(Object propertyId, Object value) {
		try {
			// No adapter-specific settable properties; an exception from BaseAdapter becomes a
			// logged null return.
			return super.setProperty(propertyId, value);
		} catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return null;
		}
    	
	}
    
	/**
	 * Add adapter specific info, such as list of attributes and operations.
	 */
	public void addAdapterInfo() {
		// The attribute names registered here are the same strings getProperty answers.
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
													"numProcessedNFs",
													"long",
													"The total number of netflows processed "
															+
															"in this session",
													true, false, false));

		adapterAttributeInfo
				.addElement(new AdapterAttributeInfo("numUnknownTagNFs", "long",
						"The total number of netflow with unknown tag encountered"
								+ " in this session", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("numDroppedNFs",
				"long", "The total number of netflow dropped in this session",
				true, false, false));

		adapterAttributeInfo
				.addElement(new AdapterAttributeInfo("numInsertedNFs", "long",
						"The total number of netflows inserted in this session",
						true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("NFsRead", "long",
				"The number of processed NetFlows.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate",
				"float", "The current rate of netflows insertions", true, false,
				false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
				"boolean", "Does the adapter process NFs now", true, false, false));

		adapterOperationInfo.addElement(new AdapterOperationInfo(
				"saveState (TODO - not implemented)", "Save the internal state",
				new AdapterParameterInfo[] {}, "String", 1));

		adapterAttributeInfo
				.addElement(new AdapterAttributeInfo("Version", "String",
						"Version of the NetFlow Adapter.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("nextFile", "int",
				"The index of the next RDR file to be read", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("totalMemory",
				"long", "Total memory", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("freeMemory",
				"long", "Free memory", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("maxMemory",
				"long", "Max memory", true, false, false));
		
		// The fully qualified class name is reported as the adapter name.
		adapterName = this.getClass().getName();
		adapterDescription = "JDBC Adapter of the Data Collector";
	}

	/**
	 * Convenience function that returns stringified vector of unknownTags, for
	 * logging or reporting
	 */
	private String unknownTagsAsString() {
		String result = "";
		int zero = 0;
		Iterator iter = unknownTags.iterator();
		while (iter.hasNext()) {
			String s = ((Long)iter.next()).toString();
			result += (zero == 0? s : "," + s);
			zero++;
		}
		return result;
	}
	
	/**
	 * Uses the private constructor, so only the configuration under ~/cm/config is parsed and no
	 * inserters or threads start. Tables with a null tag share the null key, the last one iterated
	 * winning.
	 */
	public static HashMap getTagsTablesMapping() throws Exception {
		HashMap hm = new HashMap();
		JDBCAdapter me = new JDBCAdapter();
		me.configDir = me.parseHomeEscape("~/cm/config");
		me.loadConfFiles();
		Iterator it = me.tablesConf.getTablesIterator();
		while (it.hasNext()) {
			DBTable spec = (DBTable)it.next();
			hm.put(spec.getTag(), spec.getName());
		}
		return hm;
	}

	/**
	 * Returned by getDBType; the constant's name is passed on as the database name by --timezone.
	 */
	public static enum DBType {
		SYBASE_TYPE,
		ORACLE_TYPE,MYSQL_TYPE
		;
	};

	/**
	 * Convenience locator of the DB type.
	 *
	 * @return the type of the database
	 */
	private DBType getDBType() {
		// Tests the JDBC URL for lowercase substrings in the order sybase, oracle, mysql, so the
		// first hit wins; the test is case-sensitive and an unmatched URL returns null.
		String dburl = tablesConf.getDbInfo().getUrl();
		DBType dbtype = null;
		if (dburl.indexOf("sybase") >= 0) {
			dbtype = DBType.SYBASE_TYPE;
		} else if (dburl.indexOf("oracle") >= 0) {
			dbtype = DBType.ORACLE_TYPE;
		} else if(dburl.indexOf("mysql") >=0){
			
			dbtype = DBType.MYSQL_TYPE;
		}else{
			logcat.error("db type isn't recognizable");
		}
		return dbtype;
	}

	/*
	 * Adds the column with the given id to the table, if the table exists.
	 */
	private static void addColumn( JDBCAdapter jdbc_adapter, // only for initialization purpose 
								   String table_name, int col_id)
			throws Exception {
		// Uses its own inserter with no table spec and non-blocking connects, closed in finally
		// whatever the outcome.
		DbInserter dbi = new DbInserter(
				jdbc_adapter.tablesConf.getDbInfo(), dbOperationsTimeout,templateDir,
				batchSize, transSize, commitInterval, false);
		// Template for an ALTER TABLE adding one configured column; the column's notnull option
		// adds not before null.
		String ddlTmpl =
				"alter table $table.dbtabname add $field.name "
						+"#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end null"
						;
		// check whether the table exists yet
		boolean isTableExists =
				dbi.getExistingTablesByPattern(table_name, FEATURE).hasNext();
		Object[][] moreContext = new Object[2][2];
		String ddl = null;
		// Until the column config is found, messages use the numeric id as the column name.
		String field_name = String.valueOf(col_id);
		DBType dbtype = jdbc_adapter.getDBType();
		try {
			if (isTableExists) {
				DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name) ;
				moreContext[0][0] = "table";
				moreContext[0][1] = dbtable;
				moreContext[1][0] = "field";
				// The column is taken by col_id from the table config's fields.
				DBColumn dbfield = (DBColumn) dbtable.getFields().get(col_id);
				field_name = dbfield.getName();
				moreContext[1][1] = dbfield;
				ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
								jdbc_adapter.tablesConf.getDbInfo(), ddlTmpl, moreContext);
				dbi.executeUpdate(ddl);			
				System.out.println("Column " + field_name + " added to " + table_name);
			}
		}
		catch (SQLException e) {
			int errCode = e.getErrorCode();
			// column already exists
			if ( (dbtype == DBType.SYBASE_TYPE && errCode == 2705) ||
				 (dbtype == DBType.ORACLE_TYPE && errCode == 1430) ||
				 (dbtype == DBType.MYSQL_TYPE && errCode == 1060) 
			   ){
				System.err.println("Warning: the column "+field_name + " wasn't added to " + table_name);
				System.err.println(e.getMessage());
				return;
			}
			throw e;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			dbi.close();
		}
	}



	/**
	 * The first argument picks an action; most actions check their argument count and exit with
	 * ES_WRONG_ARG when it is wrong. SQLException, IOException and ValidatorException become exit
	 * codes 2, 6 and 7, other exceptions leave main, and a finished action or an unrecognised
	 * first argument exits with 0.
	 */
	public static void main(String[] args) throws Exception {
		String RPT_TABLES_PATTERN = "RPT_%"+FEATURE;
		String ALL_TABLES_PATTERN = "%"+FEATURE+"%";		
		final int ES_OK = 0;
		final int ES_WRONG_ARG = 1;
		final int ES_DB_CONN_FAILURE = 2;
		final int ES_PER_DELETE_NOT_SUPPORTED = 4;
		final int ES_PER_DELETE_NOT_CREATED = 5;
		final int ES_IO_PROBLEM = 6;
		final int ES_INVALID_USAGE = 7;
		
		JDBCAdapter me = new JDBCAdapter();
		me.configDir = me.parseHomeEscape("~/cm/config");
		// Loading happens outside the try, so an IOException here leaves main instead of exiting
		// with ES_IO_PROBLEM.
		me.loadConfFiles();
		
		try {		

			if (args[0].equalsIgnoreCase("-debug")) {
				System.out.println("allTables is: " +
							me.tablesConf.getAllTables() );
				System.out.println("dbInfo is: " +
				me.tablesConf.getDbInfo() );
			}

			// Updates the NF Ini files 
			else if (args[0].equalsIgnoreCase("-updateNfIni")) {
				// Needs the device IP and the CSV file; an invalid IP surfaces as
				// ValidatorException and exit code 7.
				if (args.length != 3) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				String nfIp = args[1];
				String nfFileName = args[2];			
								
				Integer numRows = me.doUpdateNfIni(nfIp,nfFileName);					
				logcat.debug(numRows.toString()+" records updated.");
				
			}			
			
			else if (args[0].equalsIgnoreCase("-parse")) {
				if (args.length < 2) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				// Renders args[1] as a template against all configured tables and prints the
				// resulting SQL without running it.
				String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
						me.tablesConf.getDbInfo(), args[1]);
				System.out.println(sql);
			}

			else if (args[0].equalsIgnoreCase("-executeQuery")) {
				if (args.length < 2) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
						me.tablesConf.getDbInfo(), args[1]);				
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, false);
				// Runs the rendered SQL as a query and prints its results.
				dbi.printExecuteQuery(sql);
			}

			else if (args[0].equalsIgnoreCase("-executeUpdate")) {
				if (args.length < 2) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
						me.tablesConf.getDbInfo(), args[1]);				
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, false);
				 // Runs the rendered SQL as a sequence of update statements.
				 dbi.executeUpdateSequence(sql);
				}

			else if (args[0].equalsIgnoreCase("-createPeriodicDeleteProcs")) {
				if (args.length != 1) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				// For each existing RPT_%NF table, any existing periodic delete procedure is
				// dropped and then created again, with the template told whether the table's index
				// is on end time; a database without stored procedures exits with code 4.
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, true);
				StringBuffer dbVersion = new StringBuffer();
				if (!dbi.supportsStoredProcedures(dbVersion)) {
					System.out.println("Periodic delete not supported for " + dbVersion.toString());
					System.exit(ES_PER_DELETE_NOT_SUPPORTED);
				}
				Iterator itTables = dbi.getExistingTablesByPattern(RPT_TABLES_PATTERN,FEATURE);
				while (itTables.hasNext()) {
					String dbtabname = (String)itTables.next();
					DBTable table = me.tablesConf.getTableConfForDbTabName(dbtabname);
					if (dbi.isProcExists(table.getPerDelSPname())) {
						Object[][] moreContext = new Object[][] {{"table", table}};
						String tmplPD = "#parse(\"drop_periodic_delete_proc.vm\")";
						String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
								me.tablesConf.getDbInfo(), tmplPD, moreContext);
						dbi.executeUpdate(sql);
						System.out.println("Old periodic procedure for table " + dbtabname + " has been dropped.");
					}
					Object[][] moreContext = new Object[][] { 
							{ "table", table }, 
							{ "indexIsEndtime", new Boolean(dbi.indexIsEndtime(table.dbtabname)) } };
					String tmplPD = "#parse(\"create_periodic_delete_proc.vm\")";					
					String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
										me.tablesConf.getDbInfo(), tmplPD, moreContext);
					dbi.executeUpdate(sql);
					System.out.println("Periodic procedure for table " + dbtabname + " has been created.");
				}
			}

			else if (args[0].equalsIgnoreCase("-runPeriodicDeleteProc")) {
				if (args.length < 3) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				// args[1] is the database table name and args[2] the number of days to keep,
				// passed to the template as DAYS2LEAVE.
				String dbTabName = args[1];
				String days2leave = args[2];
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, true);
				StringBuffer dbVersion = new StringBuffer();
				if (!dbi.supportsStoredProcedures(dbVersion)) {
					System.out.println("Periodic delete not supported for " + dbVersion.toString());
					System.exit(ES_PER_DELETE_NOT_SUPPORTED);
				}
				else if (!dbi.isProcExists(me.tablesConf.getTableConfForDbTabName(dbTabName).getPerDelSPname())) {
					System.out.println("Periodic delete not created. Use user guide to create periodic delete procedures.");
					System.exit(ES_PER_DELETE_NOT_CREATED);
				}
				Object[][] moreContext = new Object[][] { { "table", me.tablesConf.getTableConfForDbTabName(dbTabName) }, 
													{ "DAYS2LEAVE", days2leave  }};
				String tmplPD = "#parse(\"run_periodic_delete_proc.vm\")";
				String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
						me.tablesConf.getDbInfo(), tmplPD, moreContext);
				System.out.println("Starting periodic delete for " + dbTabName + " keeping " + days2leave + " days");
				// The callable statement's result is cast to Integer and reported as the deleted
				// row count.
				int rowNum = (Integer) dbi.executeCallableStatement(sql, 4);
				System.out.println("Deleted rows: " + rowNum + " from the table " + dbTabName);
			}
		
			else if (args[0].equalsIgnoreCase("-dbRptTablesNamesList")) {
				if (args.length != 1) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, false);
				// Prints each matching table name on its own line.
				System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern(RPT_TABLES_PATTERN,FEATURE)));
			}
		
			else if (args[0].equalsIgnoreCase("-dbAllTablesNamesList")) {
				if (args.length != 1) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, false);
				System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern(ALL_TABLES_PATTERN,FEATURE)));
			}
			else if (args[0].equalsIgnoreCase("-dbTables")) {
				if (args.length != 4) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				// This timeout replaces dbOperationsTimeout for this action's inserter only.
				int timeout = Integer.parseInt(args[1]);
				String tablesList = args[2].toLowerCase();
				String countFlag = args[3].toString();
				Vector existingTables = new Vector();
				Iterator itAllTables = me.tablesConf.getTablesIterator();
				while (itAllTables.hasNext()) {
					DBTable dbtable = (DBTable)itAllTables.next();
					if (dbtable.dbtabname != null)
					{
						dbtable.dbtabname = dbtable.dbtabname.toLowerCase();
						// Matching is a substring test against the lowercased argument, so any
						// configured name found anywhere in it is selected; the config's dbtabname
						// is lowercased in place.
						if ( tablesList.indexOf(dbtable.dbtabname) > -1 ) {
							existingTables.add(dbtable);
						}
					}
				}
				if (existingTables.size() > 0)
				{
     			  	String query;
			 		// The template emits one select per table and puts union between consecutive
			 		// ones: $first is "no" for the first table, so nothing precedes it. A
			 		// countFlag of true picks the dbtablecount fragment instead of dbtable.
			 		if (countFlag.equalsIgnoreCase("true")){
	 				 query = new String("#set($first = \"no\") #foreach ($table in $tables)  #if ($velocityCount > 1) #if ($first == \"yes\") union #end #end $table.sql.dbtablecount #set($first = \"yes\") #end");
					}else{
	 				query = new String("#set($first = \"no\") #foreach ($table in $tables)  #if ($velocityCount > 1) #if ($first == \"yes\") union #end #end $table.sql.dbtable #set($first = \"yes\") #end");					}
	             DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			timeout,templateDir, batchSize, transSize, commitInterval, false);
                 String sql = me.tablesConf.quickParseTemplate(existingTables, me.tablesConf.getDbInfo(), query);
                 dbi.printExecuteQuery(sql);
				}
				else
				{
				    System.out.println("No tables exist");
				}
			}			
			else if (args[0].equalsIgnoreCase("-createPartitions")) 
			{
				if (args.length != 2) 
				{
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				final String PROC_CREATE = "NF_CREATE_PARTITION";
				final String PROC_ADD_DROP = "ADD_DROP_NF_PARTITIONS";				
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
				    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, false);
				// Partitions are only handled when both stored procedures exist; args[1] is passed
				// through unchanged.
				if(dbi.isProcExists(PROC_CREATE) && dbi.isProcExists(PROC_ADD_DROP))
				{
					dbi.executePartitionCallableStatement(args[1], "E_NF_", PROC_CREATE, PROC_ADD_DROP, "MySQL");	
				}
				else
				{
					System.out.println("Required procedure does not exist ." +
						"\nRun ~scmscm/scripts/loadsqlprocedures.sh script and try again ");
				}
				
			}
			
			else if (args[0].equalsIgnoreCase("-loadprocedure")){
				// Expects -agg or -par, a database name and a procedure file; with more than four
				// arguments neither branch runs. For -agg the file name after the last slash
				// decides: P_RPT files for MySQL and Oracle, or P_ files for Sybase, hold one
				// procedure, and any other file goes to executeCreateParameters.
				if (args.length < 4) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
	    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, true);
				String db = args[2];
				String fileName	= args[3];
				if (args.length==4 && args[1].equalsIgnoreCase("-agg")){	
					logcat.debug("Loading the Aggregation procedures related to "+db+"Database");
					int i = fileName.lastIndexOf("/");
					String file = fileName.substring(i+1).trim();
					BufferedReader in = new BufferedReader(new FileReader(fileName));
					if (db.equalsIgnoreCase("MySQL")){
						if (file.startsWith("P_RPT")){
							StringBuffer sql = new StringBuffer();
							// The first two lines are skipped and the procedure name is the fifth
							// space-separated word of the third; the procedure is dropped if
							// present, then the lines up to the next one starting with DELIMITER
							// form the body with every $$ removed.
							String str = in.readLine();
							str = in.readLine();
							str=in.readLine();
							String[] line = str.split(" ");
							String name = line[4];
							dbi.executeUpdate("DROP PROCEDURE IF EXISTS "+name);
							while ((str = in.readLine()) != null && !(str.startsWith("DELIMITER"))) {
								sql.append(str);
								sql.append('\n');
							}
							String query = sql.toString();
							query = query.replace("$$", "");
							dbi.executeUpdate(query);
						}else {
							executeCreateParameters(dbi,in,db,file);
						}
					}else if(db.equalsIgnoreCase("Oracle"))  {
						if (file.startsWith("P_RPT")){							
							StringBuffer sql = new StringBuffer();							
							// The whole file is executed as a single statement.
							String str = null;
							while ((str = in.readLine()) != null) {
								sql.append(str);
								sql.append('\n');
							}
							dbi.executeUpdate(sql.toString());
						}else {
							executeCreateParameters(dbi,in,db,file);
						}
					}else if(db.equalsIgnoreCase("Sybase"))  {
						if(file.startsWith("P_")){
							// The first two lines are skipped; the third starts the statement and
							// its third space-separated word is the procedure name, dropped first
							// if sysobjects lists it as a procedure. Lines holding only go,
							// lowercase and with optional surrounding whitespace, are removed.
							String str = in.readLine();
							str = in.readLine();
							StringBuffer sql = new StringBuffer();
							sql.append(in.readLine());
							sql.append('\n');
							String[] line = sql.toString().split(" ");
							String name = line[2];
							dbi.executeUpdate("IF EXISTS (SELECT name FROM dbo.sysobjects WHERE name='"+name+"' AND type='P') DROP PROCEDURE "+name);
							while ((str = in.readLine()) != null) {
								sql.append(str);
								sql.append('\n');
							}
							String query = sql.toString();
							query = query.replaceAll("(?m)^\\s*go\\s*$", "");
							dbi.executeUpdate(query);
						}else {
							executeCreateParameters(dbi,in,db,file);
						}
					}
					
				}
				else if(args.length==4 && args[1].equalsIgnoreCase("-par")){	
					logcat.debug("Loading the Partition procedures related to MySQL Database");				
					// Only MySQL is handled for -par; with another database name the file is
					// opened and nothing runs.
					BufferedReader in = new BufferedReader(new FileReader(fileName));
					if (db.equalsIgnoreCase("MySQL")){					
						StringBuffer sql = new StringBuffer();
						String str = in.readLine();
						str = in.readLine();
						str=in.readLine();
						String[] line = str.split(" ");
						String name = line[4];
						dbi.executeUpdate("DROP PROCEDURE IF EXISTS "+name);
						while ((str = in.readLine()) != null && !(str.startsWith("DELIMITER"))) {
							sql.append(str);
							sql.append('\n');
						}
						String query = sql.toString();
						query = query.replace("$$", "");
						dbi.executeUpdate(query);
					}
				}
				
			}else if(args[0].equalsIgnoreCase("--timezone")){
				// Uses two leading dashes, unlike the other actions; the enum constant name, e.g.
				// MYSQL_TYPE, is passed as the database name with table CONF_TZ_OFFSET_NF.
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
		    			dbOperationsTimeout,templateDir, batchSize, transSize, commitInterval, true);
				DBType db = me.getDBType();
				String DBname =  db.toString();
				String TableName = "CONF_TZ_OFFSET"+"_"+FEATURE;
				dbi.UpdateTimeZone(TableName, DBname);
			}
			else if (args[0].equalsIgnoreCase("-upgradeNFTables")) {
				if (args.length != 1) {
					logcat.warn("usage: ...");
					System.exit(ES_WRONG_ARG);
				}
				// Each column is added only if missing; an existing column is reported as a
				// warning, so the action can be repeated.
				addColumn(me, USAGE_TAB_NAME, 14);
				addColumn(me, USAGE_TAB_NAME, 15);
				addColumn(me, TRANSACTION_TAB_NAME, 20);
				addColumn(me, TRANSACTION_TAB_NAME, 21);
				addColumn(me, TRANSACTION_TAB_NAME, 22);
				addColumn(me, TRANSACTION_TAB_NAME, 23);				
			}
		} 		
		catch(SQLException e) {
			System.err.println("The following problem occured during DB operation:");
			System.err.println(e.getMessage());
			System.exit(ES_DB_CONN_FAILURE);
		}
		catch (IOException e) {
			System.err.println("The IO problem:");
			System.err.println(e.getMessage());
			System.exit(ES_IO_PROBLEM);			
		}
		catch(ValidatorException e) {
			System.err.println("Invalid usage:");
			System.err.println(e.getMessage());
			System.exit(ES_INVALID_USAGE);						
		}
		
		System.exit(ES_OK);
		
 
	}
	

	/**
	 * Appends the platform line separator after every name, including the last; an empty iterator
	 * gives an empty string.
	 */
	private static String tableNamesIteratorToString(Iterator tableNamesIterator){
		String EOL = System.getProperty("line.separator");
		String result = "";
		while (tableNamesIterator.hasNext()) {
			result += (tableNamesIterator.next() + EOL);
		}
 		return result;				
	}
	
	/**
	 * Reads the rest of the file, dropping blank lines, and splits it into statements in a way
	 * chosen by the database name; an unrecognised name reads the file and runs nothing.
	 */
	private static void executeCreateParameters(DbInserter dbi, BufferedReader in,String db,String fileName) throws IOException, SQLException{
		
		String str = null;
		StringBuffer lines = new StringBuffer();
		String[] query = null;
		char newLine = '\n';
			
		while ((str = in.readLine()) != null) {
			if (str.trim().length()!=0){
				lines.append(str);
				lines.append('\n');
			}
				
		}
		String sql = lines.toString();
		if (db.equalsIgnoreCase("MySQL")){
				// The text after the last semicolon is skipped and each statement gets its
				// semicolon back, e.g. "A;\nB;\n" runs "A;" and "\nB;".
				query = sql.split(";");
				for (int m=0;m<query.length-1;m++){
						dbi.executeUpdate(query[m]+';');
				}
	    }else if (db.equalsIgnoreCase("sybase")){
			// Splits on the literal text GO anywhere in the file and skips the piece after the
			// last one.
			query = sql.split("GO");
			 for (int m=0;m<query.length-1;m++){
				 dbi.executeUpdate(query[m]);
			 }
		}else if (db.equalsIgnoreCase("Oracle")){
			// Only two Oracle file names run anything: the first runs every piece between slashes,
			// the second runs the text before the first END; with END; appended.
			if (fileName.equalsIgnoreCase("CREATE_PARAMETERS_TABLE.sql")){
				query = sql.split("/");
				 for (int m=0;m<query.length;m++){
					 dbi.executeUpdate(query[m]);
				 }
			}else if (fileName.equalsIgnoreCase("JOB_RUN_AGGREGATIONS.sql")){
				query = sql.split("END;");
				dbi.executeUpdate(query[0]+'\n'+" END;");
			}
		}
	}

	
	protected void setDeletePolicy() {
		deletePolicy = 0;
	}

	/**
	 * Also names the private constructor's logger and appears in the saveState text.
	 */
	protected String getDisplayableName() {
		return "JDBCAdapter";
	}

/**
 * Replaces the NetFlow ini values (application mappings) stored for the
 * given NetFlow device IP with the contents of a CSV file.
 * @param  nfIp : NetFlow device IP
 * @param  fileName : CSV file to be loaded
 * @return 	total Number of records updated in the database
 * @throws Exception 
 */
	public Integer doUpdateNfIni(String nfIp, String fileName) throws Exception {
		// An invalid IP throws ValidatorException before the file is opened; later failures,
		// including an invalid application id, are printed and caught, and the method then returns
		// 0. Blank lines are ignored and the first non-blank line is treated as a header.
		if (logcat.isDebugEnabled()){
			logcat.debug("Entered into doUpdateNfIni : "+" "+nfIp+","+fileName);
		}		
	int numRecords=0;
	int numRead = 0;
	boolean eof = false;
	StringTokenizer st = null;
	LineNumberReader lr = null;
	HashMap mappingValues = null;
	HashMap inivalues = null;

	if (!Util.isValidIP(nfIp)) {
		throw new ValidatorException("Invalid NF IP " + nfIp);
	}

	try {
		lr = new LineNumberReader(new FileReader(fileName));
		String line;
		inivalues = new HashMap();
		while ((line=lr.readLine())!= null) {
			if((line.trim()).length() ==0) continue;
			numRead++;
			// Reads the CSV File's first line and ignore 
			if ( numRead == 1){	
				continue;
			}
			st = new StringTokenizer(line,",");
			// StringTokenizer merges consecutive commas, so a line with an empty field has fewer
			// than seven tokens and is skipped as invalid.
			if(st != null && st.countTokens() == 7){
				mappingValues = new HashMap();
				String token = st.nextToken();
				Integer applicationId = GenericTypeValidator.formatInt(token);
				if (applicationId == null){
					throw new ValidatorException("Invalid Application ID " + 
									token + " in the line " + numRead);
				}
				// A repeated id is only reported; the later line's mapping replaces the earlier
				// one in the map.
				if (inivalues != null && inivalues.containsKey(applicationId)){
					System.out.println("The application id " + applicationId + " is already existing ");				
				}
				String category = st.nextToken();
				String subCategory = st.nextToken();
				String applicationGroup = st.nextToken();
				String p2pTechnology = st.nextToken();
				String tunnel = st.nextToken();
				String encrypted = st.nextToken();

				// Each of the six values is stored under its fixed field key string, becoming one
				// database row per key.
				mappingValues.put("114",category);
				mappingValues.put("115",subCategory);
				mappingValues.put("116",applicationGroup);
				mappingValues.put("117",p2pTechnology);
				mappingValues.put("118",tunnel);
				mappingValues.put("119",encrypted);

				inivalues.put(applicationId,mappingValues);
			}
			else
				{
					// numRead counts non-blank lines including the header, so the first data line
					// is reported as 1.
					System.out.println("Invalid Record at Line " + (numRead-1) + "  Skipping the Line...");
				}
		}
		// Existing rows for this IP are replaced; the result is the inserted row count, or -1 on
		// failure.
		numRecords = doUpdateNfIni(nfIp,inivalues);

	} catch(Exception e) {
		System.out.println(e.getMessage());
	} finally {
		if (lr != null) lr.close();
	} 
	if(logcat.isDebugEnabled()){
		logcat.debug("Exit from doUpdateNfIni : "+numRecords);
	}
	return numRecords;
}

	
	
	
	// Returns a DB inserter for a non-NetFlow table; for a null table, an inserter without table config
	public DbInserter getNonNetFlowDbInserter(String table)
		throws SQLException, IOException {
        	// A null table gives a new, uncached inserter with zero batch, transaction and commit
        	// sizes, owned by the caller; doRemoveNfIni closes its own. A named table's inserter
        	// is created once, cached by name and shared by later calls; a name without table
        	// config returns null and caches nothing.
        	if(logcat.isDebugEnabled()){
        		logcat.debug("Entered into getNonNetFlowDbInserter : "+table);		
        	}
		
		DbInserter dbi = null;

		if (table == null) {
			dbi = new DbInserter(tablesConf.getDbInfo(), dbOperationsTimeout,templateDir, 0, 0, 0,
			false );
		return dbi;
		}

		if (nonRDRdbInserters == null) {
			nonRDRdbInserters = new HashMap<String, DbInserter>();
		}

		dbi = nonRDRdbInserters.get(table);
		
		if (dbi == null) {
			DBTable dbTab = tablesConf.getTableConfForName(table);
			if (dbTab == null) {
				logcat.error("getNonRDRDbInserter - got null table for name" +
						table + " - aborting");
				return null;
			}
			dbi = new DbInserter(dbTab, tablesConf.getDbInfo(),
				dbOperationsTimeout, templateDir, 0, 0, 0, false
				);
			nonRDRdbInserters.put(table, dbi);
		}

		if(logcat.isDebugEnabled()){
			logcat.debug("Exit from getNonNetFlowDbInserter() : ");		
		}
		
		return dbi;
	}
	
	/**
	 * Replaces the NetFlow ini values stored for the given NetFlow IP
	 * 
	 * @param nfIp NetFlow device IP
	 * @param iniValues application id mapped to its field id / value pairs
	 * @return number of records updated for Netflow Ini Values, -1 on failure
	 */
	public int doUpdateNfIni(String nfIp,HashMap iniValues) {		
		// Deletes the device's existing rows through doRemoveNfIni, which commits on its own
		// inserter, then inserts one row per application id and field key. One vals array is
		// reused, laid out as [now, nfIp, field key, value, application id], so all rows share one
		// timestamp.
		Logger logcat = JDBCAdapter.logcat;
		if (logcat.isDebugEnabled()){
			logcat.debug("Entered into funtion : doUpdateNfIni () "+nfIp);
		}
		Timestamp now = null;
		DbInserter dbi = null;
		Iterator it = null;
	    HashMap mappingValues = null;
	    Iterator mappingValueIterator = null;
	    Object[] vals = null;
	    int count = 0;
		try {
			// The cached inserter for this table stays open for reuse and is not closed here.
			dbi = getNonNetFlowDbInserter(NF_INI_TAB_NAME);
			now = new Timestamp( (new Date()).getTime() );
			vals = new Object[] { now,nfIp,null,null,null};
				
			if (dbi == null) {
				logcat.error("doUpdateNfIni - no inserter for VLINK");
				return -1;
			}
			doRemoveNfIni(nfIp);
			if (iniValues != null && iniValues.size() > 0 ) {
				it = iniValues.keySet().iterator();
				while(it.hasNext()){
				Integer value = (Integer)it.next();					
				mappingValues=(HashMap)iniValues.get(value);
				if(mappingValues !=null && mappingValues.size()> 0){
					mappingValueIterator = mappingValues.keySet().iterator();
					while (mappingValueIterator.hasNext()) {
						count++;
						String valueType=(String)mappingValueIterator.next();
						String valueKey= (String)mappingValues.get(valueType);
						vals[2] = valueType;
						vals[3] = valueKey;
						vals[4] = value;
						dbi.insert(vals);
						// Once more than 100 rows are queued, every 20th row flushes the batch:
						// with 150 rows flushes happen at 120 and 140, and the final executeBatch
						// sends rows 141 to 150 before the commit.
						if (count > 100 && (count % 20) == 0) {
							dbi.executeBatch();
						}
					}	
				}
				}
			}
			dbi.executeBatch();
			dbi.commitBatch();
		} catch (Exception e) {
			// Any failure logs only the message and returns -1.
			logcat.error("doUpdateNfIni - aborted"+ e.getMessage());
			return -1;
		}
		if(logcat.isDebugEnabled()){
			logcat.debug("Exiting doUpdateNfIni() : "+count);
		}
	return count;
	}

/**
 * Remove Netflow Ini Values with the given netflow IP
 * @param nfIp Netflow IP
 * @return 1 on success, -1 on failure
 */
public int doRemoveNfIni(String nfIp) {
	// Builds one delete statement for the device's rows in the configured table, ends it with the
	// database's command separator, and runs it through a fresh uncached inserter that is
	// committed and then closed in finally.
	if (logcat.isDebugEnabled()){
		logcat.debug("Entered into function doRemoveNfIni : "+nfIp);
	}
	StringBuffer sql = null;
	String dbtabnameNfIni = null;	
	DbInserter dbi = null;
	Logger logcat = JDBCAdapter.logcat;
	// Without a table config for the ini table the method returns -1 before touching the database.
	DBTable nfIni = tablesConf.getTableConfForName(NF_INI_TAB_NAME);
	String cmdSeparator = tablesConf.getDbInfo().getCmdSeparator();
	if (nfIni == null) {
		logcat.error("doRemoveNfIni - got null table for name VLINK_INI - aborting");
		return -1;
	}	
	if (logcat.isDebugEnabled()){
		logcat.debug("doRemoveNfIni - length of nfIni.getFields() is " + nfIni.getFields().size());
	}
	try {				
		dbi = getNonNetFlowDbInserter(null);				
		if (dbi == null) {
			logcat.error("doRemoveNfIni - no inserter for NF_INI_VALUES");
			return -1;
		}

		sql = new StringBuffer();
		dbtabnameNfIni=nfIni.dbtabname;
		// quotes are doubled so the IP can't end the SQL string literal
		sql.append("delete from " + dbtabnameNfIni + " where NF_IP = '" +
					String.valueOf(nfIp).replace("'", "''") + '\'');
		sql.append(cmdSeparator);
		if(logcat.isDebugEnabled()){
			logcat.debug("Sql Query : "+sql);
		}
		dbi.executeUpdateSequence(sql.toString());
		dbi.commitBatch();		
	} catch (Exception e) {
		logcat.error("doRemoveNfIni - failed");
		return -1;
	}
	finally {
		if (dbi != null) dbi.close();
	}
	return 1;
}
	/**
	 * Returns the adapter's own list, not a copy, so callers see packets as they are appended.
	 */
	public List getNetFlowPackets() {
		return netFlowPackets;
	}
	
	/**
	 * Returns the adapter's own list created in init, not a copy.
	 */
	public List getFlowSets(){
		return flowSets;
	}
	
	
}
