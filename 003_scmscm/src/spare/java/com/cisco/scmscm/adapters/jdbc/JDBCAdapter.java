/*
 * Runs an adapter that reads encoded RDRs in a loop and inserts each one into a database table
 * chosen by the RDR's tag. It also offers a static command-line entry point for database
 * maintenance. Construction reads jdbcadapter.conf into static and instance settings, loads the
 * table configuration into tablesConf, and builds a DbInserter for each tag whose table is marked
 * for insertion; start then pulls RDRs until stop clears the processing flag. The management
 * operations updateValuesIni(Object[][]), updateVlinkIni and removeVlinkIni run their work inside
 * a Runnable under execCodeWithTimeout and hand the result back through the shared uviResult
 * field. The static settings written by readConf and loadConfFiles are read by every DbInserter
 * built later, so loadConfFiles must run before any of them.
 */
package com.cisco.scmscm.adapters.jdbc;

import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.RdrRateTimerTask;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.RdrsConfParser;
import com.cisco.scmscm.db.DBColumn;
import com.cisco.scmscm.db.DbInserter;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.cisco.scmscm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.ValidatorException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * JDBC adapter of the Data Collector. It extends the base adapter and reads
 * its settings from <b>jdbcadapter.conf</b>.
 */
public class JDBCAdapter extends BaseAdapter {

	// Version header - returned by getProperty("header")
	public static String JDBC_ADAPTER_HEADER = "$File: //depot/App/DC/V3.7.5/Src/com/cisco/scmscm/adapters/jdbc/JDBCAdapter.java $" +
				"$Revision: #4 $" +
				"$DateTime: 2012/02/02 17:50:55 $" +
				"$Author: builder $";

  /**
   * Static, and both constructors overwrite it with the inherited logcat, so it refers to the
   * logger of the most recently constructed instance.
   */
  protected static Logger jlogcat;  // same as logcat of ancestor
	/**
	 * start's loop reads this flag and stop clears it, and stop can only take effect while start
	 * is blocking some other thread; volatile makes the cleared value visible to that loop so it
	 * exits.
	 */
	private volatile boolean processing = false;

	/**
	 * Resolved against configDir by readConf.
	 */
	private static final String CONF_FILE_NAME="jdbcadapter.conf";
	/**
	 * Passed as the second argument of every getExistingTablesByPattern call in this class.
	 */
	private static final String FEATURE="RDR";

	/**
	 * Assigned by loadConfFiles. Every table lookup, template parse and database-info access goes
	 * through it, so it is null until loadConfFiles has run.
	 */
	public RdrsConfParser tablesConf; //TODO - change to private?
	/**
	 * processRDR increments this for every RDR before any other check. Because each RDR then adds
	 * to exactly one of numInsertedRDRs or numDroppedRDRs, processed equals inserted plus dropped
	 * after init resets them.
	 */
	private long numProcessedRDRs;
	/**
	 * Counts RDRs whose tag has no inserter. These are also counted in numDroppedRDRs.
	 */
	private long numUnknownTagRDRs;
	/**
	 * Sum of unknown-tag RDRs and RDRs whose insert threw.
	 */
	private long numDroppedRDRs;
	/**
	 * Holds Long tags seen without an inserter. The set lets processRDR log each such tag once,
	 * and unknownTagsAsString reports it.
	 */
	private HashSet unknownTags;
	/**
	 * Besides getProperty, the rate timer task reads this count, so the published rate reflects
	 * successful inserts rather than all processed RDRs.
	 */
	public long numInsertedRDRs;

	/**
	 * This field and the four after it come from readConf and are combined with configDir in
	 * loadConfFiles to locate the template and the application table configuration.
	 */
	private String dbTemplateFile;
	private String dbTemplateDir;
	private String appConfFile;
	private String appDtdFile;
	private String appConfDir;
	/**
	 * Static, so the last readConf in the JVM sets the timeout used by every DbInserter created
	 * afterwards, including those built by the static tools.
	 */
	public static int dbOperationsTimeout; // init in readConf

	/**
	 * Written by the rate timer thread through setRate and read by getProperty("currentRate").
	 */
	private float currentRate=0;
	/**
	 * A value of zero or below disables the rate timer in init.
	 */
	private int ratePeriodMsec;
	/**
	 * Maps Long tag to DbInserter. The keys are Long so that the autoboxed long tag in processRDR
	 * finds them.
	 */
	private HashMap dbInserters;
  /**
   * Cache of inserters by table name, created on first use in getNonRDRDbInserter.
   */
  private HashMap<String, DbInserter> nonRDRdbInserters;

	/**
	 * batchSize, transSize and commitInterval default to 10, 15 and 6 in readConf. They are passed
	 * unchanged to the tag inserters and to the static tools' inserters.
	 */
	public static int batchSize; // batch size for inserting prepared statements
	public static int transSize; // transaction size
	public static int commitInterval;
	
	/**
	 * Set in loadConfFiles to configDir plus the separator plus dbTemplateDir.
	 */
	public static String templateDir;
	public static String adapterDir;
	public static boolean blockingConnects;

	/**
	 * super(dir) runs first because configDir and logcat come from the base class and init relies
	 * on both. Since init loads the configuration, a configuration failure surfaces here as
	 * IOException.
	 */
	public JDBCAdapter(String dir) throws IOException {
		super(dir);
    adapterDir = dir;
    // Shares this instance's logger with code that reaches it through the static field.
    jlogcat = logcat;
    if (logcat.isDebugEnabled()){
    	 logcat.debug("Before JDBCAdapter init");
    }
       
		// Loads configuration, builds the tag inserters, starts the rate timer and then calls the
		// base init.
		init();
		if (logcat.isDebugEnabled()){
		   logcat.debug("After JDBCAdapter init");
		}   
 
	}

  /**
   * Used by main, getTagsTablesMapping and getIMEITACData. It skips init, so no tag inserters or
   * rate timer exist, and callers must set configDir and call loadConfFiles themselves before
   * touching tablesConf.
   */
  private JDBCAdapter() throws IOException {
    // used for static DB operations outside of a running adapter
    super(".");
    // The logger is named through getDisplayableName, which returns "JDBCAdapter", and is limited
    // to WARN.
    logcat = Logger.getLogger(getDisplayableName());
    logcat.setLevel(Level.WARN);
    jlogcat = logcat;
  }
	
	/**
	 * Counters and the unknown-tag set are reset before the configuration loads, so a second init
	 * call starts the statistics from zero. The tag map is also replaced, which drops any
	 * inserters built by an earlier call.
	 */
	public void init() throws IOException {
		numProcessedRDRs = 0;
		numInsertedRDRs = 0;
		numUnknownTagRDRs = 0;
		numDroppedRDRs = 0;
		unknownTags = new HashSet();
		dbInserters = new HashMap();

		loadConfFiles(); 

		// Only tables with a tag and the inserttodb flag get an active inserter.
		
		logcat.debug("init - associating tags with table configs");
		// Walks every configured table. A table with a null tag, a table without the inserttodb
		// flag, or a table whose DbInserter constructor throws SQLException gets no entry, so RDRs
		// with its tag are later dropped as unknown.
		Iterator<DBTable> iter = tablesConf.getTablesIterator(); 
		while (iter.hasNext()) {
			DBTable spec = iter.next();

			if (spec.getTag() == null) { // indicates a non-rdr table
				logcat.debug("init - skipping dbInserter for table "
						+ spec.getDbtabname() + " - null tag indicates non-rdr table");
				continue;
			}

			// If two tables share a tag, put replaces the earlier inserter, and the table that
			// comes later in the iterator receives those RDRs.
			Long tag = Long.valueOf(spec.getTag());
			if (!spec.isInserttodb()) {
				logcat.debug("init - skipping dbInserter for tag " + tag
						+ " - found not-insert flag");
				continue;
			}

			try {
				logcat.debug("init - creating dbInserter for tag " + tag);
				// Every tag inserter receives the static batch, transaction and commit settings
				// and the blocking-connect flag read by readConf.
				dbInserters.put(tag, new DbInserter(spec, tablesConf.getDbInfo(),
						dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, blockingConnects));
			} catch (SQLException e) {
				logcat.error("init - got SQLException, not dealing with tag " + tag,
						e); // TODO - collect for report?
			}
		}

		// With the default of 5000 the timer samples every five seconds; a value of zero or below
		// leaves currentRate at its last value, which stays 0 on a fresh instance.
		if (ratePeriodMsec > 0) {
			startRateTimer();
			logcat.debug("init() - started rate timer with period " + ratePeriodMsec
					+ "msec");
		} else {
			logcat
					.debug("init() - rate timer period is non positive, disabling rate measurement");
		}
		// An IOException from the base init is logged as fatal and swallowed, so the constructor
		// still completes.
		try {
			super.init();//call the super class init
		} catch (IOException e){
			logcat.fatal("init() - got exception from BaseAdapter init",e);
			
		}
	} // init()

  /**
   * readConf must run first, because templateDir, appConfDir, appConfFile and appDtdFile all come
   * from it. A new parser replaces tablesConf on every call.
   */
  private void loadConfFiles() throws IOException {

		readConf();
		templateDir = configDir + File.separator + dbTemplateDir;

		logcat.debug("init - creating dbtables conf parser");
		tablesConf = new RdrsConfParser();
		try {
			logcat.debug("init - calling init from template on teblesConf");
			// The application table configuration is read before the template. Any exception from
			// either step is logged and rethrown as an IOException that keeps only the message,
			// not the original exception.
			tablesConf.initFromAppConf(configDir + File.separator + appConfDir,
					appConfFile, appDtdFile);
      tablesConf.initFromTemplate(templateDir, dbTemplateFile);
		} catch (Exception e1) {
      logcat.error("JDBCAdapter init () - got Exception", e1);
      throw new IOException(e1.getMessage());
		}
  } // loadConfFiles

	/**
	 * Each getter takes section, key and default, and the default is used when the key is absent;
	 * for example, a missing batch_size in section db gives 10. Static fields are written here, so
	 * all instances and the static tools share the last values read.
	 */
	public void readConf() {
		boolean haveConfFile = false;
		ConfFile confFile = null;

		try {
			confFile = new ConfFile(configDir + File.separator + CONF_FILE_NAME);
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

		// The rate period is read in milliseconds; the default 5000 means the timer fires every
		// five seconds.
		ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 5000);
		dbTemplateFile = confFile.getStringParam("db", "db_template_file", "main.vm");
		dbTemplateDir = confFile.getStringParam("db", "db_template_dir", Common.DFLT_DB_TEMPLATE_DIR);
		dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout", 60);
		batchSize = confFile.getIntParam("db", "batch_size", 10);
		transSize = confFile.getIntParam("db", "transaction_size", 15);
		commitInterval = confFile.getIntParam("db", "commit_interval", 6);
		// Defaults to true. The static tools pass their own flag to DbInserter instead of this
		// value.
		blockingConnects = confFile.getBooleanParam("db", "blocking_connects", true);
		appConfFile = confFile.getStringParam("app", "app_conf_file", "dbtables.xml");
		appDtdFile = confFile.getStringParam("app", "app_dtd_file", "dbtables.dtd");
		appConfDir = confFile.getStringParam("app", "app_conf_dir", Common.DFLT_APP_CONF_DIR);
	}

	/** This method starts the adapter processing loop */
	public void start() {
		// The flag is set before the loop starts, so a stop call made before start has no effect
		// and the loop still runs.
		processing = true;

		try {
			// this is the processing loop
			while (processing) {
				// A null result from getRDR is skipped, and the loop asks again.
				EncodedRDR rdr = getRDR();
				if (rdr != null) {
					processRDR(rdr);
				}
			}
			logcat.info("start() - exited processing loop");
		} catch (Throwable t) {
			// Any Throwable ends the loop and start returns, while processing stays true, so
			// getProperty("processing") still reports true afterwards.
			logcat.error("start() - caught exception", t);
		}
	}

	/** creates a timer, task and schedules them */
	private void startRateTimer() {
		try {
			// The task measures numInsertedRDRs rather than numProcessedRDRs, so dropped RDRs do
			// not count toward currentRate.
			TimerTask calcRateTask = new RdrRateTimerTask() {
					protected long getNumProcessedRdrs() {
						return (numInsertedRDRs);
					}
					protected void setRate(float rate) {
						currentRate = rate;
					}
				};

			// The daemon timer does not keep the JVM alive. The first sample runs one period after
			// scheduling and then repeats every period.
			Timer rateTimer = new Timer(true);	// daemon
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	} // startRateTimer
	
	/**
	 * Looks up the inserter for the RDR's tag. An unknown tag counts as unknown and dropped, and a
	 * failed insert counts as dropped. Neither stops the caller's loop, and inserted is counted
	 * only when insert returns normally.
	 */
	protected void processRDR(EncodedRDR rdr) {
		numProcessedRDRs++;
		DbInserter inserter;
		long tag = rdr.getTag();
		
		inserter = (DbInserter) dbInserters.get(tag);
		if (inserter == null) {
			numUnknownTagRDRs++; 
			numDroppedRDRs++;
			// HashSet.add returns true only for a tag not already present, so each unknown tag is
			// logged once per session even if thousands of its RDRs arrive.
			if (unknownTags.add(tag))
				logcat.error("processRDR: no table for tag "+tag+", dropping.");
			return;
		}
		
		try {
			// Throwable is caught here so that one bad RDR or database error drops only that RDR
			// and start keeps looping.
			inserter.insert(rdr);
		} catch (Throwable t) {
			// Just log the problem and keep on going
			numDroppedRDRs++;
			logcat.error("processRDR - got Throwable", t);
			return;
		}
		numInsertedRDRs++;
	} // processRDR
	
	/**
	 * Calls doCommit on every tag inserter in the map's key order. shutdownAction runs this before
	 * closing any inserter.
	 */
	private void doAllCommits() {
		// Note that curent implementation does not warn if the inserter has no inserts!!!
		Iterator iter = dbInserters.keySet().iterator();
		while (iter.hasNext()) {
      Long tag = (Long) iter.next();
      logcat.debug("doAllCommits - calling doCommit for tag "+tag);
      
      DbInserter inserter = (DbInserter) dbInserters.get(tag);
      inserter.doCommit();
    }
  }

	/** This method sets the processing flag to false (will cause the loop to exit) 
	 * and logs the event.
	 */
	public void stop() {
		logcat.info("stop() - signaling start() to stop processing");
		// Only clears the flag; start notices it when its current getRDR and processRDR return.
		processing = false;
	}
	
	public String saveState() {
		// Not implemented
		logcat.warn("saveState - not implemented for this adapter");
		// The returned text names the adapter through getDisplayableName.
		return "saveState - not implemented for " + getDisplayableName();
	}

  /**
   * The commits and closes run in a Runnable given 30000 ms by execCodeWithTimeout. Every commit
   * is issued before any inserter is closed, and the returned string embeds the result code of
   * execCodeWithTimeout.
   */
  public String shutdownAction() {
    // The commits and closes are run with a timeout

    // define the thread
    Runnable r = new Runnable() {
      public void run() {
        logcat.debug("shutDownAction - starting");
        doAllCommits();
        logcat.debug("shutDownAction - doAllCommits done");
        Iterator iter = dbInserters.keySet().iterator();
        while (iter.hasNext()) {
          Long tag = (Long) iter.next();
          logcat.debug("shutDownAction - calling close for for tag "+tag);

          DbInserter inserter = (DbInserter) dbInserters.get(tag);
          inserter.close();
          logcat.debug("shutDownAction - closed dbInserter for tag "+tag);
        }
        logcat.debug("shutDownAction - done");
      }
    };

    // run the thread, initiate shutdown
    String s = "shutdownAction returns "+ execCodeWithTimeout(r, 30000);

    logcat.debug(s);
    return s;
  }
	public String resetOutputs() {
		logcat.info("resetOutputs() - not implemented for this adapter");
		return "not implemented";
	}

	/**
	 * This method returns a property given its identifier
	 */
	public Object getProperty(Object propertyId) {
		// Only String identifiers are compared, in turn, against the known names; for example,
		// "currentRate" yields a Float holding the latest timer sample. Unmatched names and
		// non-String identifiers go to the base class.
		if (propertyId instanceof String) {
			if (((String) propertyId).equals("numProcessedRDRs"))
				return (new Long(numProcessedRDRs));

			if (((String) propertyId).equals("numUnknownTagRDRs"))
				return (new Long(numUnknownTagRDRs));
			
			if (((String) propertyId).equals("numDroppedRDRs"))
				return (new Long(numDroppedRDRs));
			
			if (((String) propertyId).equals("numInsertedRDRs"))
				return (new Long(numInsertedRDRs));
			
			if (((String)propertyId).equals("currentRate"))
				return(new Float(currentRate));

			if (((String) propertyId).equals("processing"))
				return (new Boolean(processing));

			// Returns the static header string defined at the top of the class.
			if (((String) propertyId).equals("header"))
				return (JDBC_ADAPTER_HEADER);

			if (((String) propertyId).equals("unknownTags"))
				return (unknownTagsAsString());
		}
		
		return (super.getProperty(propertyId));
	}

	/**
	 * This method sets a property given its identifier and value
	 */
	public Object setProperty(Object propertyId, Object value) {
		// Any exception from the base implementation is logged and turned into a null return.
		try {
			return (super.setProperty(propertyId, value));
		} catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return (null);
		}
	}

	/**
	 * The addAdapterInfo method should add the AdapterAttributeInfo and the
	 * AdapterOperationInfo of all the properties that can be set or read
	 */
	public void addAdapterInfo() {

		// Registers the read-only statistics that getProperty serves, each with a name, a type
		// string, a description and three flags.
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"numProcessedRDRs", "long",
				"The total number of rdrs processed in this session", true, false,
				false));
		
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"numUnknownTagRDRs", "long",
				"The total number of rdrs with unknown tag encountered in this session",
				true, false, false));
		
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"numDroppedRDRs", "long",
				"The total number of rdrs dropped in this session", true, false,
				false));
		
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"numInsertedRDRs", "long",
				"The total number of rdrs inserted in this session", true, false,
				false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"currentRate", "float",
				"The current rate of rdrs insertions",
				true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
				"boolean", "Does the adapter process RDRs now", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("header",
				"String", "Header of the CSV Adapter", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("unknownTags",
				"java.lang.String",
				"List of unknown tags encountered in this session",
				true, false, false));

		// The two updateValuesIni entries that follow describe the two overloads of that method:
		// one takes an IP and a string, the other a single Object[][] table.
		adapterOperationInfo.addElement(new AdapterOperationInfo("saveState (TODO - not implemented)",
				"Save the internal state", new AdapterParameterInfo[] {}, "String",
				1));
		
		adapterOperationInfo
				.addElement(new AdapterOperationInfo(
						"updateValuesIni",
						"Create/update the values.ini DB table",
						new AdapterParameterInfo[] {
								new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
								new AdapterParameterInfo("valuesIniStr", "java.lang.String",
										"Values Galore") }, "java.lang.Integer",
						2));

		adapterOperationInfo
		.addElement(new AdapterOperationInfo(
				"updateValuesIni",
				"Create/update the values.ini DB table",
				new AdapterParameterInfo[] {
						new AdapterParameterInfo("valuesIniArray", Object[][].class.getName(), "Ini Values table")
				}, "java.lang.Integer",
				2));

		// The updateVlinkIni and removeVlinkIni entries both describe an IP plus an Object[][] of
		// rows, matching those methods' parameters.
		adapterOperationInfo
		.addElement(new AdapterOperationInfo(
				"updateVlinkIni",
				"Update the vlink.ini DB table",
				new AdapterParameterInfo[] {
						new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
						new AdapterParameterInfo("vlinkIniArray", Object[][].class.getName(), "Ini Values table")
				}, "java.lang.Integer",
				2));
	
		adapterOperationInfo
		.addElement(new AdapterOperationInfo(
				"removeVlinkIni",
				"Remove vlinks from the vlink.ini DB table",
				new AdapterParameterInfo[] {
						new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
						new AdapterParameterInfo("vlinkIniArray", Object[][].class.getName(), "Ini Values table")
				}, "java.lang.Integer",
				2));


		// The name and description are set before the base addAdapterInfo call, which runs last.
		adapterName = getClass().getName();
		adapterDescription = "JDBC Adapter of the Data Collector";

		super.addAdapterInfo();
	} // addAdapterInfo

	/**
	 * Inserts a single row of timestamp, seIP and valuesIniStr into the table configured as
	 * VALUES_INI_ENG, with no batching. It returns 0 on success, 1 when that table is not
	 * configured, and 2 when any step throws.
	 */
	public Integer updateValuesIni(String seIP, String valuesIniStr) {
    Timestamp now = new Timestamp((new java.util.Date()).getTime());
    DBTable valIni = tablesConf.getTableConfForName("VALUES_INI_ENG");

    if (valIni==null) {
      logcat.error("updateValuesIni - got null table for name VALUES_INI_ENG - aborting");
      return new Integer(1);
    }
    logcat.debug("updateValuesIni - length of valIni.getFields() is "+valIni.getFields().size());
    // The array order must match the field order of the VALUES_INI_ENG table configuration.
    Object[] vals = {
    		now,
    		seIP,
    		valuesIniStr
   	};

    DbInserter dbi = null;
    try {
      // Zero batch, transaction and commit sizes and a non-blocking connect are used for this
      // one-off inserter.
      dbi = new DbInserter(valIni, tablesConf.getDbInfo(),
          dbOperationsTimeout, templateDir, 0, 0, 0, false);
			
      // The row is inserted, the batch is executed, the batch is committed and the inserter is
      // closed, in that order.
      dbi.insert(vals);
			dbi.executeBatch();
			dbi.commitBatch();
      dbi.close();
    } catch (Exception e) {
			logcat.error("updateValuesIni - aborted", e);
      if (dbi != null) dbi.close();
      return new Integer(2);
    }
    return new Integer(0);
	}

	/**
	 * Shared result slot between the timeout wrappers and their Runnables. It starts at -1, and a
	 * wrapper reads it only after execCodeWithTimeout returns 0.
	 */
	private Integer uviResult = new Integer(-1); // init to error value
	/**
	 * Configuration names passed to getTableConfForName.
	 */
	private static final String VLINK_INI_TAB_NAME = "VLINK_INI";
	private static final String IMEI_DEVICETYPE_TAB_NAME = "IMEI_DEVICETYPE";
	private static final String MEID_DEVICETYPE_TAB_NAME = "MEID_DEVICETYPE";
	private static final String PEAK_CONFIG_TAB_NAME = "PEAK_HOUR_CONFIG";
	

	/**
	 * Table names passed to addColumn by the upgrade commands in main.
	 */
	private static final String SPAM_TAB_NAME = "RPT_SPAM";
	private static final String SUR_TAB_NAME = "RPT_SUR";
	private static final String LUR_TAB_NAME = "RPT_LUR";
	private static final String TR_TAB_NAME = "RPT_TR";
	
	/**
	 * Runs doUpdateValuesIni under a 60000 ms limit. It returns that method's result when
	 * execCodeWithTimeout reports 0, and -1 otherwise.
	 */
	public Integer updateValuesIni(final Object[][] values) {
		
		final Object[][] v = values;
		Runnable r = new Runnable() {
			public void run() {
				uviResult = doUpdateValuesIni(v);
			}
		};
		if (0 == execCodeWithTimeout(r, 60000)) {
			return new Integer(uviResult.intValue());
		} else {
			return new Integer(-1);
		}
	}
	
	/**
	 * Deletes the INI_VALUES rows for the SE_IP in values[0][0], then inserts every row as the
	 * timestamp plus the row's first four elements. It returns the row count, or -1 on any
	 * exception. An empty array fails at values[0][0] and returns -1.
	 */
	public Integer doUpdateValuesIni(Object[][] values) {
		Timestamp now = new Timestamp((new java.util.Date()).getTime());
		DBTable valIni = tablesConf.getTableConfForName("VALUES_INI");
		DbInserter dbi = null;
		if (valIni == null) {
			logcat
					.error("updateValuesIni - got null table for name VALUES_INI - aborting");
			return new Integer(-1);
		}
		logcat.debug("updateValuesIni - length of valIni.getFields() is "
				+ valIni.getFields().size());
		try {
			dbi = new DbInserter(valIni, tablesConf.getDbInfo(),
					dbOperationsTimeout, templateDir, 0, 0, 0, false);
			
			// Only the fixed delete text goes through the template parser. The quoted SE_IP
			// literal is appended to the rendered result.
			String sql = tablesConf.quickParseTemplate(tablesConf.getAllTables(), tablesConf.getDbInfo(),
					"delete from INI_VALUES where SE_IP = ") + quoteLiteral(values[0][0]);
			dbi.executeUpdate(sql);
			
			Object[] vals = {
					now,
					null,
					null,
					null,
					null
			};
			// Each row must hold at least four elements. The same five-slot array is refilled for
			// each row before insert.
			for (int i=0;i<values.length;i++) {
				vals[1] = values[i][0];
				vals[2] = values[i][1];
				vals[3] = values[i][2];
				vals[4] = values[i][3];
				
				dbi.insert(vals);
				
				if (i > 100 && (i%20 == 0)) dbi.executeBatch();
			}
			
			dbi.executeBatch();
			dbi.commitBatch();
			dbi.close();
		} catch (Exception e) {
			logcat.error("updateValuesIni - aborted", e);
			return new Integer(-1);
		} finally {
			if (dbi != null) dbi.close();
		}
		
		// Returns the number of input rows.
		return new Integer(values.length);
	}

	/*
	 * This function returns true only if the string has ascii chars from the range 32 - 126,
	 * except these chars ' " `
	 */
	private String quoteLiteral(Object value) {
		// Builds a single-quoted SQL literal. String.valueOf turns null into the text null; for
		// MYSQL_TYPE, backslashes are doubled first; then every single quote is doubled. For
		// example, it's becomes 'it''s', and on MYSQL_TYPE a\b becomes 'a\\b'.
		String s = String.valueOf(value);
		if (getDBType() == DBType.MYSQL_TYPE) {
			s = s.replace("\\", "\\\\");
		}
		return "'" + s.replace("'", "''") + "'";
	}

	private boolean isLegalCharsString(String str){
		// Returns false on the first character below 32, above 126, or equal to a double quote,
		// single quote or backquote. An empty string returns true; link-1 passes, and a'b fails.
		char[] strChars = str.toCharArray();
		
		for (int i=0;i<strChars.length;i++){
			if ((strChars[i] < 32) || (strChars[i] > 126) ||
				(strChars[i] == '"') ||
				(strChars[i] == '\'') ||
				(strChars[i] == '`')
				
				)
				return false;
		}
		
		return true;
	}

	private DbInserter getNonRDRDbInserter(String table) throws SQLException,
	IOException {
		// With a null table name, a new table-less inserter is returned on every call and is not
		// cached, so the caller must close it. A named table is looked up in the cache, created
		// and cached on first use, and null is returned when the configuration has no table of
		// that name.
		DbInserter dbi = null;

		if (table==null){

		  dbi = new DbInserter(tablesConf.getDbInfo(),
		      dbOperationsTimeout, templateDir, 0, 0, 0, false);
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
					dbOperationsTimeout, templateDir, 0, 0, 0, false);

			nonRDRdbInserters.put(table, dbi);
		}

		return dbi;
	}
	
	/**
	 * Runs doRemoveVlinkIni under a 60000 ms limit. It returns that method's result when
	 * execCodeWithTimeout reports 0, and -1 otherwise.
	 */
	public Integer removeVlinkIni(final String SE_IP, final Object[][] values) {
		
		final int TIMEOUT = 60000;
		final Object[][] v = values;
		final String se = SE_IP;
		
		Runnable r = new Runnable() {
			public void run() {
				uviResult = doRemoveVlinkIni(se, v, false);
			}
		};
		
		if (0 == execCodeWithTimeout(r, TIMEOUT)) {
			return uviResult.intValue();
		} else {
			return -1;
		}
	}
	
	/**
	 * Issues one delete per row against the VLINK_INI table, scoped to SE_IP, and calls
	 * commitBatch once after the last row. It returns 1 on success and -1 on failure.
	 */
	public Integer doRemoveVlinkIni(String SE_IP, Object[][] vals, boolean beforeUpdate) {
		Logger logcat = JDBCAdapter.logcat;
		DBTable vlinkIni = tablesConf.getTableConfForName(VLINK_INI_TAB_NAME);
		DbInserter dbi;

		if (vlinkIni == null) {
			logcat.error("doRemoveVlinkIni - got null table for name "
					+ VLINK_INI_TAB_NAME + " - aborting");
			return -1;
		}

		logcat.debug("doRemoveVlinkIni - length of vlinkIni.getFields() is "
				+ vlinkIni.getFields().size());

		int i=0;
		Integer vlink_id = null;
		Integer vlink_dir = null;
		String vlink_name = null;
		Integer channel_id = null;
		String channel_name = null;

		dbi = null;
		boolean isDocsis3 = false;
		try {
			// A fresh table-less inserter is used, so the finally block can close it without
			// affecting the cached VLINK_INI inserter.
			dbi = getNonRDRDbInserter(null);
			if (dbi==null) {
				logcat.error("doRemoveVlinkIni - no inserter for "+VLINK_INI_TAB_NAME);
				return -1;
			}

			// The database table name comes from the configuration, not from the constant used for
			// the lookup.
			String dbtabnameVlinkIni = vlinkIni.dbtabname;

			for (i=0;i<vals.length;i++) {
				StringBuffer sql = new StringBuffer();
				vlink_id = (Integer) vals[i][0];
				vlink_dir = (Integer)vals[i][1];
				vlink_name = (String)vals[i][2];

				sql.append("delete from "+dbtabnameVlinkIni+" where SE_IP = "+quoteLiteral(SE_IP));
				
				// Rows with six or more elements take the Docsis 3 form, the same threshold
				// doUpdateVlinkIni uses.
				isDocsis3 = (vals[i].length >= 6);

				if (!isDocsis3){

					logcat.debug("doRemoveVlinkIni - delete (VLINK_ID,VLINK_DIRECTION,VLINK_NAME)=("+vlink_id+','+vlink_dir+','+vlink_name+')');
					
					// A short row deletes any rows for this SE_IP that have the same id and
					// direction, or the same name. For the row {5, 1, up5}, rows with VLINK_ID 5
					// and VLINK_DIRECTION 1, and rows named up5, are removed.
					sql.append("and (" +
							"(VLINK_ID = " + vlink_id.toString() + 
							" and VLINK_DIRECTION = " + vlink_dir.toString() + ") " +
							"or VLINK_NAME=" +	quoteLiteral(vlink_name) + ")");
					
				} else{
					
					channel_id = (Integer) vals[i][3];
					channel_name = (String) vals[i][4];
					
					logcat.debug("doRemoveVlinkIni - delete (CHANNEL_ID,VLINK_DIRECTION,CHANNEL_NAME)=("+channel_id+','+vlink_dir+','+channel_name+')');
					
					// A Docsis 3 row matches on channel id plus direction, or on channel name,
					// instead of the vlink columns.
					sql.append("and (" +
							"(CHANNEL_ID = " + channel_id + 
							" and VLINK_DIRECTION = " + vlink_dir + ") " +
							"or CHANNEL_NAME=" +	quoteLiteral(channel_name) + ")");
					
				}
				
				dbi.executeUpdate(sql.toString());
			}
			
			dbi.commitBatch();

		} catch (Exception e) {
			// The row is reported one-based, so a failure on index 0 reads as row 1 of n.
			logcat.error("doRemoveVlinkIni - failed; the row "+(i+1)+" of "+vals.length+" rows "+
					" the values are "+
					"(VLINK_ID,VLINK_DIRECTION)="+
					'('+vlink_id+ ',' +vlink_dir+')', e);
			return -1;
		} finally {
			if (dbi != null) dbi.close();
		}

		return 1;
	}
	
	/**
	 * Runs doUpdateVlinkIni under a 60000 ms limit. It returns -1 unless execCodeWithTimeout
	 * reports 0, in which case it returns the value left in uviResult.
	 */
	public Integer updateVlinkIni(final String SE_IP, final Object[][] values) {
		final Object[][] v = values;
		final String se = SE_IP;
		
		Runnable r = new Runnable() {
			public void run() {
				uviResult = doUpdateVlinkIni(se, v);
			}
		};
		if (0 != execCodeWithTimeout(r, 60000)) {
			return new Integer(-1);
		} else {
			return new Integer(uviResult.intValue());
		}
		
	}

	

	
	
	/**
	 * First removes existing rows that match the new rows, through doRemoveVlinkIni, and then
	 * inserts each row through the cached VLINK_INI inserter. It returns the number of input rows,
	 * or -1 if the removal or any insert step fails.
	 */
	public Integer doUpdateVlinkIni(String SE_IP, Object[][] values) {

		Logger logcat = JDBCAdapter.logcat;
		Timestamp now = new Timestamp((new java.util.Date()).getTime());
		DbInserter dbi;

		dbi = null;			

		try {
			
			// A missing VLINK_INI configuration yields null here and aborts before anything is
			// deleted.
			dbi = getNonRDRDbInserter(VLINK_INI_TAB_NAME);
			if (dbi==null) {
				logcat.error("doUpdateVlinkIni - no inserter for VLINK");
				return -1;
			}
			
			// A negative removal result aborts before any insert, so a failed removal leaves
			// nothing inserted.
			if (doRemoveVlinkIni(SE_IP, values, true) < 0) {
				logcat.error("doUpdateVlinkIni - removing old vlinks failed");
				return -1;
			}
			
			Object[] vals = null;	
			Object[] curr_vals = null;	
			

			// One eight-slot array is refilled for each row and passed to insert. Slot 0 holds the
			// shared timestamp and slot 1 holds SE_IP for every row.
			vals = new Object[]{
					now,
					SE_IP,
					null,
					null,
					null,
					null,
					null,
					null
			};

			
			for (int i=0;i<values.length;i++) {
				
				curr_vals = values[i];
				
				// Six or more elements mark a Docsis 3 row, which copies all six values into slots
				// 2 to 7.
				if (curr_vals.length >= 6){
					// Docsis 3 row
					// {vlink_id,vlink_dir,vlink_name,channel_id,channel_name,cmts_name}
					// TSTAMP(0),SE_IP(1),VLINK_ID(2),VLINK_DIRECTION(3), VLINK_NAME(4),CHANNEL_ID(5),CHANNEL_NAME(6),CMTS_NAME(7)
					
					Integer valVlinkId = (Integer) curr_vals[0];
					Integer valVlinkDir = (Integer) curr_vals[1];
					String valVlinkName = (String) curr_vals[2];
					Integer valChannelId = (Integer) curr_vals[3];
					String valChannelName = (String) curr_vals[4];
					String valCmtsName = (String) curr_vals[5];
					
					logcat.debug("doUpdateVlinkIni - adding to batch (CHANNEL_ID,VLINK_DIRECTION,CHANNEL_NAME,VLINK_NAME,CMTS_NAME)=("+ 
							   valChannelId +','+
							   valVlinkDir + ','+
								 valChannelName +','+
								 valVlinkName +','+
								 valCmtsName
								 +')');
											
										vals[2] = valVlinkId;			// vlink_id
								    vals[3] = valVlinkDir;		//  vlink_dir
								    vals[4] = valVlinkName;		// vlink_name
								    vals[5] = valChannelId;				// channel_id
								    vals[6] = valChannelName;		// channel_name
								    vals[7] = valCmtsName;				// cmts_name
					
				}
				else{
				    // A short row reuses its vlink id and name as the channel id and name and
				    // leaves the CMTS name null. The row {0, 1, Default Virtual Link Down} becomes
				    // timestamp, SE_IP, 0, 1, the name, 0, the name, null.
				    Integer valVlinkId = (Integer) curr_vals[0];
					Integer valVlinkDir = (Integer) curr_vals[1];
					String valVlinkName = (String) curr_vals[2];
					
					logcat.debug("doUpdateVlinkIni - adding to batch (VLINK_ID,VLINK_DIRECTION,VLINK_NAME)=("+ 
							   valVlinkId +','+
							   valVlinkDir + ','+
								 valVlinkName +')');
									     
									vals[2] = valVlinkId;			//  vlink_id
								    vals[3] = valVlinkDir;		//  vlink_dir
								    vals[4] = valVlinkName;		// vlink_name
								    vals[5] = valVlinkId;			// channel_id
								    vals[6] = valVlinkName;		// channel_name
								    vals[7] = null;						// cmts_name								
				}
				
				dbi.insert(vals);
				
				// Same flushing pattern as doUpdateValuesIni: every twentieth index after 100,
				// with a final flush after the loop.
				if (i > 100 && (i%20 == 0)) dbi.executeBatch();
			}
			
			dbi.executeBatch();
			dbi.commitBatch();

		} catch (Exception e) {
			logcat.error("doUpdateVlinkIni - aborted", e);
			return -1;
		} 
		
		return (values.length);
	}
	
	/**
	 * Validates a comma-separated vlink file line by line, appends two default rows, and passes
	 * everything to updateVlinkIni. The first invalid field throws a ValidatorException naming the
	 * field and the count of non-blank lines read so far. The result is updateVlinkIni's value:
	 * the row count including the two defaults, or -1.
	 */
	public Integer doUpdateVlinkIni(String SE_IP,String fileName) throws Exception {
		HashSet   vlinkNamesSet = new HashSet();
		HashSet   vlinkIDsSet = new HashSet();
		// for Docsis3
		HashSet   channelNamesSet = new HashSet();
		HashSet   channelIDsSet = new HashSet();
		boolean   isDocsis3 = false;

    // Upper bound for both vlink ids and channel ids; the lower bound is 1.
    int max_id = 4095;
		int numRecords;
		LineNumberReader lr = null;
		String line;
		List<Object[]> values = new LinkedList<Object[]>();	

		// validate the SE_IP first
		if (!Util.isValidIP(SE_IP))
				throw new ValidatorException("Invalid SE IP "+SE_IP);

		try {
			lr = new LineNumberReader(new FileReader(fileName));
			int numRead = 0;
			while ((line = lr.readLine()) != null) { // reading line by line
				String token;
				// Field validations; the first invalid field aborts with a ValidatorException:
				// vlink_id: required, within 1 - 4095, unique within (dir,vlink) pair
				// vlink_dir: required, must be within 0 - 1
				// vlink_name: required, unique, length must be <= 256, chars must be ascii
				// within range 32 - 126 exc ", ', `
				// Docsis 3 lines add channel_id, channel_name and cmts_name.

				// skip blank lines
				if (line.trim().length() == 0) {
					continue;
				}
				numRead++;
			
				// then split into fields
				StringTokenizer st = new StringTokenizer(line, ","); // get the field separators
				// The array is sized to the token count. StringTokenizer skips empty tokens, so
				// 5,,1,up yields three tokens: 5, 1 and up.
				Object[] vals = new Object[st.countTokens()];

				// Any line with more than three tokens is handled as a Docsis 3 line.
				isDocsis3 = (vals.length > 3); 

				// then validate the fields;
				// The following artifacet formatInt() is used for validating the
				// parse result

				token = st.nextToken();
				// formatInt returns null for text that is not an integer, such as abc, which turns
				// into a ValidatorException here.
				Integer vlink_id = GenericTypeValidator.formatInt(token);
				if (vlink_id == null) {
					throw new ValidatorException("Invalid VLINK ID "
							+ token + " in the line " + numRead);
				}

				// The range check includes both ends, so 1 and 4095 pass while 0 and 4096 are
				// rejected.
				if (!GenericValidator.isInRange(vlink_id.intValue(),
						1, max_id)) {
					throw new ValidatorException("Invalid VLINK ID "+vlink_id
							+" out of the range 1-"+max_id+
							" in the line "+numRead);
				}

				vals[0] = vlink_id;
				//vlink_id validation passed

				// next validate vlink_dir
				token = st.nextToken();
				Integer vlink_dir = GenericTypeValidator.formatInt(token);
				if (vlink_dir == null) {
					throw new ValidatorException("Invalid VLINK DIRECTION "
							+ token + " in the line " + numRead);
				}
				// Only 0 and 1 are accepted as directions.
				if (!GenericValidator.isInRange(vlink_dir.intValue(),
						0,
						1)) {
					throw new ValidatorException("Invalid VLINK DIRECTION "+vlink_dir.toString()
							+" out of the range 0-1"+
							" in the line "+numRead);
				}

				vals[1] = vlink_dir;
				//vlink_dir validation passed

				// now validate vlink_name
				String vlink_name = st.nextToken();
				if (vlink_name == null) {
					throw new ValidatorException("Illegal VLINK NAME "+vlink_name+" in the line "+numRead);
				}
				// Rejects names made only of whitespace as well as empty ones.
				if (GenericValidator.isBlankOrNull(vlink_name)) {
					throw new ValidatorException("Illegal VLINK NAME - blank or null in the line "+numRead);
				}
				// maxLength accepts up to 256 characters, so a 256-character name passes and a
				// 257-character name fails.
				if (!GenericValidator.maxLength(vlink_name, 256)) {
					throw new ValidatorException("Illegal VLINK NAME "+vlink_name+" - length more than 256"+	
							" chars in the line "+numRead);
				}
				if (!isLegalCharsString(vlink_name)) {
					throw new ValidatorException("Illegal VLINK NAME "+vlink_name+" - contains illegal chars in the line "+numRead);
				}
				
				vals[2] = vlink_name;
				//vlink_name validation passed
				int i = 3; // to process morerows below
				// Short lines must be unique on the direction-and-id key and on the name across
				// the file. The key for id 5 in direction 1 is 1_5, so the same id may appear once
				// in each direction.
				if (!isDocsis3){
					
					// fourth - try and add to set of vlinks; will fail if already exists
					String vlink_id_key = vlink_dir.toString() + '_' +	vlink_id.toString();
					if (vlinkIDsSet.contains(vlink_id_key)) {
						throw new ValidatorException("Duplicate VLINK ID "+vlink_id.toString()+" in the line "+numRead);
					}
					vlinkIDsSet.add(vlink_id_key); 
					if (vlinkNamesSet.contains(vlink_name)) {
						throw new ValidatorException("Duplicate VLINK NAME "+vlink_name+" in the line "+numRead);
					}
					vlinkNamesSet.add(vlink_name); 

				}
				else{
					// Docsis 3 line
					// {vlink_id,vlink_dir,vlink_name,channel_id,channel_name,cmts_name}
					 
					// All fields up to "VLINK NAME" are already processed
					
					// Process CHANNEL ID
					// validate CHANNEL_ID
					token = st.nextToken();
					// Docsis 3 lines check the channel id against the same 1 to 4095 range as
					// vlink ids.
					Integer channel_id = GenericTypeValidator.formatInt(token);
					if (channel_id == null) {
						throw new ValidatorException("Invalid CHANNEL ID "
								+ token + " in the line " + numRead);
					}
					if (!GenericValidator.isInRange(channel_id.intValue(),
							1, max_id)) {
						throw new ValidatorException("Invalid CHANNEL ID "+channel_id.toString()
								+" out of the range 1-"+max_id+
								" in the line "+numRead);
					}

					vals[3] = channel_id;
					//CHANNEL ID validation passed
					
					
				  //Process CHANNEL NAME
					// now validate channel_name
					String channel_name = st.nextToken();
					if (channel_name == null) {
						throw new ValidatorException("Illegal CHANNEL NAME "+channel_name+" in the line "+numRead);
					}
					if (GenericValidator.isBlankOrNull(channel_name)) {
						throw new ValidatorException("Illegal CHANNEL NAME - blank or null in the line "+numRead);
					}
					if (!GenericValidator.maxLength(channel_name, 256)) {
						throw new ValidatorException("Illegal CHANNEL NAME "+channel_name+" - length more than 256"+	
								" chars in the line "+numRead);
					}
					if (!isLegalCharsString(channel_name)) {
						throw new ValidatorException("Illegal CHANNEL NAME "+channel_name+" - contains illegal chars in the line "+numRead);
					}
					
					vals[4] = channel_name;
					//channel_name validation passed

					// channel ids and names must be unique as well
					String channel_id_key = vlink_dir.toString() + '_' + channel_id.toString();
					// Docsis 3 lines check uniqueness on the direction-and-channel key and on the
					// channel name. They are not added to the vlink id and name sets.
					if (channelIDsSet.contains(channel_id_key)) {
						throw new ValidatorException("Duplicate CHANNEL ID "+channel_id+" in the line "+numRead);
					}
					channelIDsSet.add(channel_id_key);
					if (channelNamesSet.contains(channel_name)) {
						throw new ValidatorException("Duplicate CHANNEL NAME "+channel_name+" in the line "+numRead);
					}
					channelNamesSet.add(channel_name);
					
					// Process CMTS NAME
					// now validate cmts_name
					String cmts_name = st.nextToken();
					// The CMTS name gets the same blank, length and character checks as the other
					// names, but no uniqueness check.
					if (cmts_name == null) {
						throw new ValidatorException("Illegal CMTS NAME "+cmts_name+" in the line "+numRead);
					}
					if (GenericValidator.isBlankOrNull(cmts_name)) {
						throw new ValidatorException("Illegal CMTS NAME - blank or null in the line "+numRead);
					}
					if (!GenericValidator.maxLength(cmts_name, 256)) {
						throw new ValidatorException("Illegal CMTS NAME "+cmts_name+" - length more than 256"+	
								" chars in the line "+numRead);
					}
					if (!isLegalCharsString(cmts_name)) {
						throw new ValidatorException("Illegal CMTS NAME "+cmts_name+" - contains illegal chars in the line "+numRead);
					}
					
					vals[5] = cmts_name;
					//cmts_name validation passed
					i+=3;
				}
								
				// do optional - for repeating columns	
				while (st.hasMoreTokens()) { 
					// Tokens beyond the validated ones are stored unvalidated as strings, starting
					// at index 3 for short lines and at index 6 for Docsis 3 lines.
					vals[i] = st.nextToken();
					i++;
				}

				// A row is added only after all of its checks pass, so one bad line aborts the
				// whole file before anything reaches the database.
				values.add(vals);	// if we got here, the records is valid
			}
			// The two default rows use id 0 and are added after validation, so the 1 to 4095 range
			// and the uniqueness sets do not apply to them. With three elements each, they take
			// the short-row path in doUpdateVlinkIni.
			values.add(new Object[]{0,
					1,"Default Virtual Link Down"});
			values.add(new Object[]{0,
					0,"Default Virtual Link Up"});

			Object[][] arVlinks = new Object[values.size()][];
			int i=0;
			for (Object[] vlink: values) {          
				arVlinks[i]=vlink;
				i++;
			}
			// A file with 10 valid lines gives 12 here, because the two defaults are included; a
			// timeout or database failure gives -1.
			numRecords = updateVlinkIni(SE_IP,arVlinks);
		} catch (Exception e) {
			throw e;
		} finally {
			// The reader is closed whether validation succeeds or throws.
			if (lr != null) lr.close();
		} 
		return (new Integer(numRecords)); 
	}

 	private String unknownTagsAsString() {
    	// Joins the unknown tags with commas and no trailing comma; the zero counter marks the
    	// first element. The set {17, 42} gives 17,42 or 42,17 depending on HashSet order, and an
    	// empty set gives an empty string.
    	String result="";
    	int zero=0;
    	Iterator iter = unknownTags.iterator();
    	while (iter.hasNext()){
    		String s = ((Long)iter.next()).toString();
    		result += (zero==0)? s: ","+s ;
    		zero++;
    	}
		return result;
	}

	private static String tableNamesIteratorToString(Iterator tableNamesIterator){
		// Every name, including the last, is followed by the platform line separator. An empty
		// iterator gives an empty string.
		String EOL = System.getProperty("line.separator");
		String result="";
		
		while (tableNamesIterator.hasNext()){
			result += tableNamesIterator.next() + EOL;
		}

		return result;
	}

	
  public static HashMap getTagsTablesMapping() throws Exception{
  	// Builds a map from each configured table's tag to its name. Tables without a tag go in under
  	// a null key, and a later table with the same tag, or another null tag, replaces the earlier
  	// entry.
  	HashMap hm=new HashMap();

  	JDBCAdapter me = new JDBCAdapter();
  	// configDir must be set before loadConfFiles, because readConf and loadConfFiles build every
  	// path from it.
  	configDir = me.parseHomeEscape("~/cm/config");

  	me.loadConfFiles();
  	
  	Iterator it = me.tablesConf.getTablesIterator();
  	
  	while(it.hasNext()) {
  		DBTable spec = (DBTable) it.next();
  		hm.put(spec.getTag(), spec.getName());
  	}
  	
  	return hm;
  }

  /**
   * Derived from the database URL by getDBType; addColumn, alterColumn and quoteLiteral use it to
   * choose vendor-specific handling.
   */
  public enum DBType {
  	SYBASE_TYPE,
  	ORACLE_TYPE,
  	MYSQL_TYPE
  };

  public static HashSet<String> getIMEITACData() throws IOException{
    
  	// Any exception is logged and the set is returned as it stands, so a failure before the
  	// database read yields an empty set rather than null.
  	HashSet<String> tacSet =null;
    try {
    	tacSet = new HashSet<String>();
    	JDBCAdapter me = new JDBCAdapter();
    	me.loadConfFiles();
    	tacSet =  me.getIMEIfromDB();
    	logcat.debug("Retrieved the IMEI TAC data from DB");
    } catch (Exception e) {
      logcat.error("getIMEITACData - got Exception "+e.getMessage());
    }
    return tacSet;
  }
  
	private DBType getDBType() {
		// The URL is tested for sybase, then oracle, then mysql, in lower case, and the first
		// match wins; a URL containing both sybase and mysql gives SYBASE_TYPE. When nothing
		// matches, the error is logged and null is returned.
		String dburl = tablesConf.getDbInfo().getUrl();
		DBType dbtype = null;
		
		// TODO: find out from template instead?
		if (dburl.indexOf("sybase") >= 0) {
			dbtype = DBType.SYBASE_TYPE;
		} else {
			if (dburl.indexOf("oracle") >= 0) {
				dbtype = DBType.ORACLE_TYPE;
			} else {
				if (dburl.indexOf("mysql") >= 0) {
					dbtype = DBType.MYSQL_TYPE;
				} else {
					logcat.error("db type isn't recognizable");
				}
			}
		}
		
		return dbtype;
	}

	
  private static void addColumn(JDBCAdapter jdbc_adapter, String table_name, int col_id) throws Exception {
    // Adds the configured field at index col_id of the table's field list as a new column, through
    // an alter-table template. Indexes start at 0, so col_id 5 is the sixth configured field.
    // Nothing runs if the database has no such table, and the inserter is closed in every case.
    DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
	      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);
    // The template renders not null when the field's notnull option is the text true, and null
    // otherwise.
    String ddlTmpl = new String("alter table $table.dbtabname add $field.name #sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end null");
    DBColumn dbfield = null;
    boolean isTableExists = dbi.getExistingTablesByPattern(table_name, FEATURE).hasNext(); 
    // Extra template context as name-value pairs; the table and the field are made visible to the
    // template under the names table and field.
    Object[][] moreContext = new Object[2][2];
    String ddl = null;
    // Until the field is resolved, the index itself serves as the name in messages.
    String field_name = String.valueOf(col_id);
    DBType dbtype = jdbc_adapter.getDBType();
    
    try {
    	if (isTableExists) {
    		DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
    		
    		moreContext[0][0] = "table";
    		moreContext[0][1] = dbtable;   
    		moreContext[1][0] = "field";
    		dbfield = (DBColumn)dbtable.getFields().get(col_id);
    		field_name = dbfield.getName();        	
    		moreContext[1][1] = dbfield;
    		ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(), jdbc_adapter.tablesConf.getDbInfo(), ddlTmpl, moreContext);
    		dbi.executeUpdate(ddl);
    		System.out.println("Column " + field_name + " added to " + table_name);
    	}	
    } catch (SQLException e) {
    	int errCode = e.getErrorCode();
    	// For each database type one specific vendor error code is downgraded to a warning on
    	// standard error, so the upgrade continues. Any other SQLException propagates and aborts
    	// main.
    	if (((dbtype == DBType.SYBASE_TYPE) && (errCode == 2705)) ||
    			((dbtype == DBType.ORACLE_TYPE) && (errCode == 1430)) ||
    			((dbtype == DBType.MYSQL_TYPE) && (errCode == 1060))) {
    		System.err.println("Warning: the column " + field_name + " wasn't added to "
    				+ table_name);
    		System.err.println(e.getMessage());
    	} else {
    		throw e;
    	}
    } catch (Exception e) {
    	throw e;
    } finally {
    	dbi.close();
    }
  }
  
  private static void copyColumns(JDBCAdapter jdbc_adapter, String table_name) throws Exception {
	    // Copies the vlink id and name into the channel columns for rows where either channel
	    // column is null; rows with both set are untouched. Nothing runs if the table is absent. A
	    // failure is logged and rethrown.
	    String query = "UPDATE " + table_name + " SET CHANNEL_ID = VLINK_ID, CHANNEL_NAME = VLINK_NAME " +
	    		"WHERE CHANNEL_ID IS NULL OR CHANNEL_NAME IS NULL";
	    DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
		      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);
	    boolean isTableExists = dbi.getExistingTablesByPattern(table_name, FEATURE).hasNext(); 
	    
	    try {
	    	if (isTableExists) {
	    		String sql = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(), jdbc_adapter.tablesConf.getDbInfo(), query);
	    		dbi.executeUpdateSequence(sql);
	    		System.out.println("VLINK_INI table columns copied");
	    	}	
	    } catch (SQLException e) {
	    	logcat.error(" copyColumns: Columns were not copied");
	    	throw e;
	    } finally {
	    	dbi.close();
	    }
	  }

  
	public static boolean alterSybaseColumn(JDBCAdapter jdbc_adapter, String tablename,
			int col_id, DbInserter dbi, DBTable dbtables, Object[][] moreContext)
			throws Exception {
		// Renders the configured column type and compares it, ignoring case, with the type the
		// database reports. The rendered text is trimmed but the reported type is not. A true
		// result tells alterColumn to skip the alter statement.
		String datatype = "#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end";
		DBColumn dbfield = (DBColumn) dbtables.getFields().get(col_id);
		String dbcoltype = dbi.getDBColumnType(dbfield.getName(), tablename);
		String newcoltype = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf
				.getAllTables(), jdbc_adapter.tablesConf.getDbInfo(), datatype,
				moreContext);
		if (dbcoltype.equalsIgnoreCase(newcoltype.trim())) {
			return true;
		} else {
			return false;
		}
	}
  
  /**
   * Changes the type of the configured field at index col_id with an alter-table template. Nothing
   * runs when the table is absent or the type is ORACLE_TYPE. SYBASE_TYPE runs the statement only
   * when alterSybaseColumn finds the types differ, and other types always run it.
   */
  private static void alterColumn(JDBCAdapter jdbc_adapter, String table_name, int col_id) throws Exception {
    DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
	      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);
    String ddlTmpl = new String("alter table $table.dbtabname modify $field.name #sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end null");
    DBColumn dbfield = null;
    boolean isTableExists = dbi.getExistingTablesByPattern(table_name, FEATURE).hasNext(); 
    Object[][] moreContext = new Object[2][2];
    String ddl = null;
    String field_name = String.valueOf(col_id);
    DBType dbtype = jdbc_adapter.getDBType();

    try {
    	if (isTableExists && (dbtype != DBType.ORACLE_TYPE)) {
    		DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
    		
    		moreContext[0][0] = "table";
    		moreContext[0][1] = dbtable;   
    		moreContext[1][0] = "field";
    		dbfield = (DBColumn)dbtable.getFields().get(col_id);
    		field_name = dbfield.getName();        	
    		moreContext[1][1] = dbfield;
    		ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(), jdbc_adapter.tablesConf.getDbInfo(), ddlTmpl, moreContext);
    		if (dbtype == DBType.SYBASE_TYPE) {
    			boolean altertable = alterSybaseColumn(jdbc_adapter, table_name,
						col_id, dbi, dbtable, moreContext);
				if (!altertable) {
					dbi.executeUpdate(ddl);
					System.out.println("Column " + field_name + " altered in the " + table_name
							+ " table ");
				}
    		} else {
    			dbi.executeUpdate(ddl);
    			System.out.println("Column " + field_name + " altered in the " + table_name + " table ");
    		}       		
    	}
    } catch (SQLException e) {
    	// The message is printed first. Data truncation errors on SYBASE_TYPE and MYSQL_TYPE
    	// become warnings on standard error, and other SQLExceptions propagate.
    	String errMsg = e.getMessage();
    	System.out.println(e.getMessage());
    	if (((dbtype == DBType.SYBASE_TYPE) && (errMsg.contains("Data truncation:"))) || 
    			((dbtype == DBType.MYSQL_TYPE) && (errMsg.contains("Data truncation:")))) {
    		System.err.println("Warning: the column " + field_name + " wasn't altered in the "
    				+ table_name + " table" );
    		System.err.println(e.getMessage());
    	} else {
    		throw e;
    	}
    } catch (Exception e) {
    	throw e;
    } finally {
    	dbi.close();
    }
  }
 
	/**
	 * args[0] selects one maintenance command, run with an adapter built by the private
	 * constructor and configured from the home-expanded config directory. SQLException exits with
	 * 2, IOException with 6 and ValidatorException with 7. Other exceptions propagate out of main,
	 * and a command that returns normally ends with exit status 0.
	 */
	public static void main(String[] args) throws Exception{
  	// Error return codes
  	int ES_OK=0;
  	// Exit codes used by the branches below and by the exception handlers.
  	int ES_WRONG_ARG=1;
  	int ES_DB_CONN_FAILURE=2;
  	int ES_PER_DELETE_NOT_SUPPORTED=4;
	int ES_PER_DELETE_NOT_CREATED=5;
  	int ES_IO_PROBLEM=6;
    int ES_INVALID_USAGE=7;
    
  	// The configuration must be loaded before the try block, since every branch reads tablesConf
  	// and the static settings.
  	JDBCAdapter me = new JDBCAdapter();
  	configDir = me.parseHomeEscape("~/cm/config");
  
  	me.loadConfFiles();
  	
  	try {
  		// Prints the parsed table list and database info without connecting.
  		if (args[0].equalsIgnoreCase("-debug")) {
  			System.out.println("allTables is: "+me.tablesConf.getAllTables());
  			System.out.println("dbInfo is: "+me.tablesConf.getDbInfo());
  		} else if (args[0].equalsIgnoreCase("-parse")) {
		    // Renders args[1] as a template against the configuration and prints the SQL without
		    // executing it.
		    if (args.length < 2) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), args[1]);
  			System.out.println(sql);
  		} else if (args[0].equalsIgnoreCase("-executeQuery")) {
		    // Renders args[1] and prints the query result through a new inserter.
		    if (args.length < 2) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), args[1]);
  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
  				      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);
  			dbi.printExecuteQuery(sql);
  		} else if (args[0].equalsIgnoreCase("-executeColumnSizeQuery")) {
		    if (args.length < 3) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
		    // args[2] is the column length passed to the size-aware printer and must parse as an
		    // int.
		    int columnLen = Integer.parseInt(args[2]);
  			String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), args[1]);
  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
  				      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);
  			dbi.printColumnSizeExecuteQuery(sql, columnLen);
  		} else if (args[0].equalsIgnoreCase("-executeUpdate")) {
		    if (args.length < 2) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), args[1]);
  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
  				      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);
  			// The rendered text goes to executeUpdateSequence rather than executeUpdate.
  			dbi.executeUpdateSequence(sql);
  		} else if (args[0].equalsIgnoreCase("-createPeriodicDeleteProcs")) {
  			// For every table matching RPT_%, an existing periodic delete procedure is dropped and
  			// then a new one is created from templates. This branch and the ones that follow build
  			// their inserters with blocking connects set to true.
  			if (args.length != 1) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			
  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
  				      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, true);
  			StringBuffer dbVersion = new StringBuffer();
  			// supportsStoredProcedures fills dbVersion, which the message uses when procedures are
  			// unsupported.
  			if (!dbi.supportsStoredProcedures(dbVersion)){
  				System.out.println("Periodic delete not supported for "+dbVersion.toString());
  				System.exit(ES_PER_DELETE_NOT_SUPPORTED);
  			}

  			Iterator itTables = dbi.getExistingTablesByPattern("RPT_%", FEATURE);
  			while (itTables.hasNext()) {
  				String dbtabname = (String)itTables.next();
  				DBTable table = me.tablesConf.getTableConfForDbTabName(dbtabname);

  				if (dbi.isProcExists(table.getPerDelSPname())) {
  					Object[][] moreContext = {{"table", table}};
  					String tmplPD = "#parse(\"drop_periodic_delete_proc.vm\")";
  					String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), tmplPD, moreContext);
  					dbi.executeUpdate(sql);
  					System.out.println("Old periodic procedure for table " + dbtabname + " has been dropped.");
  				}
  				// The template also receives whether the table's index is on end time.
  				Object[][] moreContext = {{"table", table}, {"indexIsEndtime", Boolean.valueOf(dbi.indexIsEndtime(table.dbtabname))}};
  				String tmplPD = "#parse(\"create_periodic_delete_proc.vm\")";
  				String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), tmplPD, moreContext);
  				dbi.executeUpdate(sql);
  				System.out.println("Periodic procedure for table " + dbtabname + " has been created.");
  			}
  		} else if (args[0].equalsIgnoreCase("-runPeriodicDeleteProc")) {
		    // args[1] is the database table name and args[2] the number of days to keep. It exits
		    // with 4 when procedures are unsupported and 5 when the table's procedure does not
		    // exist.
		    if (args.length < 3) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			
  			String dbTabName = args[1];
  			String days2leave = args[2];

  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
			      dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, true);
  			StringBuffer dbVersion = new StringBuffer();
  			if (!dbi.supportsStoredProcedures(dbVersion)){
  				System.out.println("Periodic delete not supported for "+dbVersion.toString());
  				System.exit(ES_PER_DELETE_NOT_SUPPORTED);
  			} else {
  				if (!dbi.isProcExists(me.tablesConf.getTableConfForDbTabName(dbTabName).getPerDelSPname())) {
  					System.out.println("Periodic delete not created. Use user guide to create periodic delete procedures.");
  					System.exit(ES_PER_DELETE_NOT_CREATED);
  				}
  			}
  			
    		Object[][] moreContext = {{"table", me.tablesConf.getTableConfForDbTabName(dbTabName)}, {"DAYS2LEAVE", days2leave}};
    		String tmplPD = "#parse(\"run_periodic_delete_proc.vm\")";
    		String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(), me.tablesConf.getDbInfo(), tmplPD, moreContext);
    		System.out.println("Starting periodic delete for " + dbTabName + " keeping " + days2leave + " days");
    		// The callable statement's result is cast to Integer and reported as the deleted row
    		// count.
    		int rowNum = ((Integer)dbi.executeCallableStatement(sql, 4)).intValue();
    		System.out.println("Deleted rows: " + rowNum + " from the table " + dbTabName);

  		} else if (args[0].equalsIgnoreCase("-dbRptTablesNamesList")) {
  			// Prints the names of existing tables matching RPT_%, one per line.
  			if (args.length != 1) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			
  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
	      		dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);

  			System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern("RPT_%", FEATURE)));
  		} else if (args[0].equalsIgnoreCase("-dbAllTablesNamesList")) {
			// Same as the previous command but with the pattern %, which matches every existing
			// table.
			if (args.length != 1) {
  				logcat.warn("usage: ...");
  				System.exit(ES_WRONG_ARG);
  			}
  			
  			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
	      		dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);

			System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern("%", FEATURE)));
		} else if (args[0].equalsIgnoreCase("-dbTables")) {
			// Expects a timeout, a table list and a count flag. Each configured table whose name
			// appears in the list is collected, and one union query over the collected tables is
			// printed.
			if (args.length != 4) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			}
			
			int timeout = Integer.parseInt(args[1]);
			// Both the list and the configured names are lowercased, so matching ignores case; the
			// dbtabname on each configuration object is lowercased in place.
			String tablesList = args[2].toLowerCase();
			String countFlag = args[3].toString();
			Vector existingTables = new Vector();		 
			Iterator itAllTables = me.tablesConf.getTablesIterator();
			while (itAllTables.hasNext()) {
				DBTable dbtable = (DBTable)itAllTables.next();
				if (dbtable.dbtabname != null) {
					dbtable.dbtabname = dbtable.dbtabname.toLowerCase();
				    // A name matches only when it is bounded by the ends of the list or by a
				    // character outside a-z, 0-9, _, $ and #. The list rpt_sur,rpt_lur matches
				    // rpt_sur but not rpt_su, and (?s) lets the pattern span newlines.
				    if (tablesList.matches("(?s)(.*[^a-z0-9_$#])?" + Pattern.quote(dbtable.dbtabname) + "([^a-z0-9_$#].*)?")) {
					  existingTables.add(dbtable);
				    }     
				}
			}
			
			if (existingTables.size() > 0) {
				String query;
				// The template puts union before every table but the first. With the flag true,
				// each table contributes its count query, so three tables give q1 union q2 union
				// q3.
				if (countFlag.equalsIgnoreCase("true")) {
					query = new String("#set($first = \"no\") #foreach ($table in $tables) "
							+ " #if ($velocityCount > 1) #if ($first == \"yes\") union #end #end "
							+ "$table.sql.dbtablecount #set($first = \"yes\") #end");
				} else {
					query = new String("#set($first = \"no\") #foreach ($table in $tables) "
							+ " #if ($velocityCount > 1) #if ($first == \"yes\") union #end #end "
							+ "$table.sql.dbtable #set($first = \"yes\") #end");
				}
				// The timeout comes from args[1] instead of the configured operations timeout.
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
	      			timeout, templateDir, batchSize, transSize, commitInterval, false);

				String sql = me.tablesConf.quickParseTemplate(existingTables, me.tablesConf.getDbInfo(), query);
				dbi.printExecuteQuery(sql);
			} else {
				System.out.println("No tables exist");
			}
		} else if (args[0].equalsIgnoreCase("-updateVlinks")) {
			// args[1] is the SE IP and args[2] the vlink file. An invalid IP or line raises
			// ValidatorException, which exits with 7.
			if (args.length != 3) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			String SE_IP = args[1];
			String fileName = args[2];
			
			Integer numRows = me.doUpdateVlinkIni(SE_IP,fileName);
			System.out.println(numRows.toString()+" records updated.");
		} else if (args[0].equalsIgnoreCase("-updateDbObjects")) {
			// copyColumns runs after the three addColumn calls because its UPDATE names CHANNEL_ID
			// and CHANNEL_NAME, which must exist by then.
			if (args.length != 1) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			
			addColumn(me, VLINK_INI_TAB_NAME, 5);
			addColumn(me, VLINK_INI_TAB_NAME, 6);
			addColumn(me, VLINK_INI_TAB_NAME, 7);
			copyColumns(me, VLINK_INI_TAB_NAME);
		} else if (args[0].equalsIgnoreCase("-upgradeSPAMTable")) {
			// Adds the configured fields at indexes 20 to 31 of RPT_SPAM, one addColumn call each.
			if (args.length != 1) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			
			addColumn(me, SPAM_TAB_NAME, 20);
			addColumn(me, SPAM_TAB_NAME, 21);
			addColumn(me, SPAM_TAB_NAME, 22);
			addColumn(me, SPAM_TAB_NAME, 23);
			addColumn(me, SPAM_TAB_NAME, 24);
			addColumn(me, SPAM_TAB_NAME, 25);
			addColumn(me, SPAM_TAB_NAME, 26);
			addColumn(me, SPAM_TAB_NAME, 27);
			addColumn(me, SPAM_TAB_NAME, 28);
			addColumn(me, SPAM_TAB_NAME, 29);
			addColumn(me, SPAM_TAB_NAME, 30);
			addColumn(me, SPAM_TAB_NAME, 31);
		} else if (args[0].equalsIgnoreCase("-upgradeTRTable")) {
			// Adds the configured fields at indexes 27 to 29 of RPT_TR.
			if (args.length != 1) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			
			addColumn(me, TR_TAB_NAME, 27);
			addColumn(me, TR_TAB_NAME, 28);
			addColumn(me, TR_TAB_NAME, 29);
		} else if (args[0].equalsIgnoreCase("-upgradeSURTable")) {
			// Adds the configured field at index 15 of RPT_SUR.
			if (args.length != 1) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			
			addColumn(me, SUR_TAB_NAME, 15);
		} else if (args[0].equalsIgnoreCase("-upgradeLURTable")) {
			// Alters the column types for fields 5 to 14 of RPT_LUR and then adds field 15.
			if (args.length != 1) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			
			alterColumn(me, LUR_TAB_NAME, 5);
			alterColumn(me, LUR_TAB_NAME, 6);
			alterColumn(me, LUR_TAB_NAME, 7);
			alterColumn(me, LUR_TAB_NAME, 8);
			alterColumn(me, LUR_TAB_NAME, 9);
			alterColumn(me, LUR_TAB_NAME, 10);
			alterColumn(me, LUR_TAB_NAME, 11);
			alterColumn(me, LUR_TAB_NAME, 12);
			alterColumn(me, LUR_TAB_NAME, 13);
			alterColumn(me, LUR_TAB_NAME, 14);
			addColumn(me, LUR_TAB_NAME, 15);
		} else if (args[0].equalsIgnoreCase("-upgradeRPTTables")) {
			// The three period tables get field 7 added and the three cumulative tables get field
			// 10.
			String PERIOD0_TAB_NAME = "RPT_TOPS_PERIOD0";
			String PERIOD1_TAB_NAME = "RPT_TOPS_PERIOD1";
			String PEAK_TAB_NAME = "RPT_TOPS_PEAK_PERIOD";
			String PERIOD0_CUM_TAB_NAME = "RPT_TOPS_PERIOD0_CUMULATIVE";
			String PERIOD1_CUM_TAB_NAME = "RPT_TOPS_PERIOD1_CUMULATIVE";
			String PEAK_CUM_TAB_NAME = "RPT_TOPS_PEAK_CUMULATIVE";
			
			if (args.length != 1) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			
			addColumn(me, PERIOD0_TAB_NAME, 7);
			addColumn(me, PERIOD1_TAB_NAME, 7);
			addColumn(me, PEAK_TAB_NAME, 7);
			addColumn(me, PERIOD0_CUM_TAB_NAME, 10);
			addColumn(me, PERIOD1_CUM_TAB_NAME, 10);
			addColumn(me, PEAK_CUM_TAB_NAME, 10);
		} else if (args[0].equalsIgnoreCase("-createPartitions")) {
			// Both stored procedures must already exist. args[1] is passed through to the
			// partition call together with the E_RDR_ prefix.
			if (args.length != 2) {
				logcat.warn("usage: ...");
				System.exit(ES_WRONG_ARG);
			} 
			String PROC_CREATE = "CREATE_TABLE_PARTITION";
			String PROC_ADD_DROP = "ADD_DROP_PARTITIONS";
			String PREFIX = "E_RDR_";
			
			DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
	      		dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, false);

			if (dbi.isProcExists(PROC_CREATE) && dbi.isProcExists(PROC_ADD_DROP)) {
				dbi.executePartitionCallableStatement(args[1], PREFIX, PROC_CREATE, PROC_ADD_DROP);
			} else {
				System.out.println("Required procedure does not exist .\nRun ~scmscm/scripts/loadsqlprocedures.sh script and try again ");
			}
	  } else if (args[0].equalsIgnoreCase("-DeviceTypeMapping")) {
				// args[1] selects --IMEI or --MEID; args[2] is --r to clear the table or --u to
				// load it from the file in args[3]. Other combinations under a valid type print
				// nothing and reach exit 0.
				if (args[1] != null && args[1].equalsIgnoreCase("--IMEI")) {
					if (args.length == 3 && args[2].equalsIgnoreCase("--r")) {
						// Remove returns 1 on success, so the cleared message prints.
						int  returned = me.doDeviceTypeMapping("remove", null,"IMEI", IMEI_DEVICETYPE_TAB_NAME);
						if (returned >= 0) System.out.println("Cleared all the records in " +
								"the IMEI_DEVEICETYPE Table");
					} else if (args.length == 4 && args[2].equalsIgnoreCase("--u")) {
						String fileName = args[3];
						int returned = me.doDeviceTypeMapping("update", fileName,"IMEI", IMEI_DEVICETYPE_TAB_NAME);
						// The count is printed only when at least one row was inserted.
						if (returned > 0) System.out.println(returned+" records Inserted into the"+
								" "+IMEI_DEVICETYPE_TAB_NAME+" table");
					}
					
				} else if (args[1] != null && args[1].equalsIgnoreCase("--MEID")) {
					if (args.length == 3 && args[2].equalsIgnoreCase("--r")) {
						int  returned = me.doDeviceTypeMapping("remove", null,"MEID", MEID_DEVICETYPE_TAB_NAME);
						if (returned >= 0) System.out.println("Cleared all the records in the MEID_DEVICETYPE Table");
					} else if (args.length == 4 && args[2].equalsIgnoreCase("--u")) {
						String fileName = args[3];
						int returned = me.doDeviceTypeMapping("update", fileName, "MEID", MEID_DEVICETYPE_TAB_NAME);
						if (returned > 0) System.out.println(returned+" records Inserted into the"+
								" "+MEID_DEVICETYPE_TAB_NAME+" table");
					}
					
				} else {
					logcat.warn("usage: ...");
					System.out.println("Invalid arguments for the options !! ");
					System.exit(ES_WRONG_ARG);
					}
			} else if (args[0].equalsIgnoreCase("-loadprocedure")) {
				// Expects -agg or -par in args[1], a database kind in args[2] and a procedure file
				// in args[3], and loads the file's statements through an inserter with blocking
				// connects.
				DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
	      		dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, true);
			  	String db = args[2];
			  	String fileName = args[3];
			  	if (args.length == 4 && args[1].equalsIgnoreCase("-agg")) {
				  	logcat.debug("Loading the Aggregation procedures related to "+db+ "Database");
			  		// Only the text after the last slash is used to recognise the file type by
			  		// prefix.
			  		int i = fileName.lastIndexOf("/");
			  		String file = fileName.substring(i+1).trim();
			  		BufferedReader in = new BufferedReader(new FileReader(fileName));
			  		if (db.equalsIgnoreCase("MySQL")) {
			  			// For files starting P_RPT on MySQL, the first two lines are skipped and
			  			// the fifth space-separated word of the third line is taken as the
			  			// procedure name, which is dropped if it exists. The following lines up to
			  			// one starting DELIMITER form the body, with every $$ removed.
			  			if (file.startsWith("P_RPT")) {
			  				StringBuffer sql = new StringBuffer();
			  				// Getting and dropping the procedure related to the pointed sql procedure
			  				String str = in.readLine();
			  				str = in.readLine();
			  				str = in.readLine();
			  				String[] line = str.split(" ");
			  				String name = line[4];
			  				dbi.executeUpdate("DROP PROCEDURE IF EXISTS "+name);
			  				// Creating procedure with reading language SQL terminated by $$ symbol
			  				while((str = in.readLine()) != null) {		
			  					if (str.startsWith("DELIMITER")) {
			  						break;
			  					}
			  					sql.append(str);
			  					sql.append('\n');
			  				}
			  				String query = sql.toString();
			  				query = query.replace("$$", "");
			  				dbi.executeUpdate(query);
			  			} else {
			  				// Files without the procedure prefix are split into statements by
			  				// executeCreateParameters.
			  				executeCreateParameters(dbi,in,db,file);
			  			}
			  		} else if (db.equalsIgnoreCase("Oracle")) {
			  			// On Oracle, a P_RPT file is sent whole as a single statement.
			  			if (file.startsWith("P_RPT")) {
			  				StringBuffer sql = new StringBuffer();
			  				String str = null;
			  				// loading the whole procedure file for oracle database
			  				while((str = in.readLine()) != null) {		
			  					sql.append(str);
			  					sql.append('\n');
			  					}
			  				dbi.executeUpdate(sql.toString());
			  			} else {
			  				executeCreateParameters(dbi,in,db,file);
			  			}
			  		} else if (db.equalsIgnoreCase("Sybase")) {
			  			// On Sybase, for files starting P_, two lines are skipped. The third line
			  			// starts the SQL, and its third space-separated word names the procedure
			  			// to drop if it exists. The rest of the file is appended, and lines
			  			// holding only lowercase go, with optional spaces or tabs, are removed.
			  			if (file.startsWith("P_")) {
			  				String str = in.readLine();
			  				str = in.readLine();
			  				StringBuffer sql = new StringBuffer();
			  				sql.append(in.readLine());
			  				sql.append('\n');
			   				String[] line = sql.toString().split(" ");
			  				String name = line[2];
			  				dbi.executeUpdate("IF EXISTS (SELECT name FROM dbo.sysobjects WHERE name='"
			  						+name+"' AND type='P') DROP PROCEDURE "+name);
			  				// Creating procedure; "go" separators are stripped
			  				while((str = in.readLine()) != null) {		
			  					sql.append(str);
			  					sql.append('\n');
			  				}
			  				String query = sql.toString();
			  				query = query.replaceAll("(?m)^[ \\t]*go[ \\t]*$", "");
			  				dbi.executeUpdate(query);
			  			} else {
			  				executeCreateParameters(dbi,in,db,file);
			  			}
			  		}
			  	} else if (args.length == 4 && args[1].equalsIgnoreCase("-par")) {
				  	// The -par form handles only MySQL, using the same drop-then-create steps as
				  	// the MySQL P_RPT case above.
				  	logcat.debug("Loading the Partition procedures related to MySQL Database");
			  		BufferedReader in = new BufferedReader(new FileReader(fileName));
			  		if (db.equalsIgnoreCase("MySQL")) {
			  			StringBuffer sql = new StringBuffer();
			  			//Getting and dropping the procedure related to the pointed sql procedure
			  			String str = in.readLine();
			  			str = in.readLine();
			  			str = in.readLine();
			  			String[] line = str.split(" ");
			  			String name = line[4];
			  			dbi.executeUpdate("DROP PROCEDURE IF EXISTS "+name);
			  			//Creating procedure with reading language SQL terminated by $$ symbol
			  			while((str = in.readLine()) != null) {		
			  				if (str.startsWith("DELIMITER")) {
			  					break;
			  				}
			  				sql.append(str);
			  				sql.append('\n');
			  			}	
			  			String query = sql.toString();
			  			query = query.replace("$$", "");
			  			dbi.executeUpdate(query);
			  		}
			  	}
	   		} else if (args[0].equalsIgnoreCase("-updatePeakConfig")) {
	  			// args[1] is handed to UpdatePeakConfig as the comma-separated peak text itself;
	  			// exceptions are only logged.
	  			try {
	  				String fileLoc = args[1];
	  				int returned = me.UpdatePeakConfig(fileLoc);
	  				if (returned >= 0) System.out.println("Peak Configurations successfully updated!!!");
	  			}catch(Exception e) {
	  				logcat.error("Following error occured "+e.getMessage());
	  			}
	  			
	  	} else if(args[0].equalsIgnoreCase("--isIpValid")) {
	 	   // Prints FALSE only for an invalid address; a valid one prints nothing and exits with
	 	   // 0.
	 	   if(! Util.isValidIP(args[1])) {
	 		   System.out.println("FALSE");
	 	   }
	   } else if(args[0].equalsIgnoreCase("--timezone")) {
		   // The table name and the DBType constant name, such as MYSQL_TYPE, are passed to
		   // UpdateTimeZone.
		   DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
		      		dbOperationsTimeout, templateDir, batchSize, transSize, commitInterval, true);
       		DBType db = me.getDBType();
       		String DBname = db.toString();
       		String TableName = "CONF_SE_TZ_OFFSET";
       		dbi.UpdateTimeZone(TableName ,DBname);
	   }
  	} catch (SQLException e) {
  		System.err.println("The following problem occured during DB operation:");
  		System.err.println(e.getMessage());
  		System.exit(ES_DB_CONN_FAILURE);
  	} catch (IOException e) {
  		System.err.println("The IO problem:");
  		System.err.println(e.getMessage());
  		System.exit(ES_IO_PROBLEM);
  	} catch (ValidatorException e) {
  		System.err.println("Invalid usage:");
  		System.err.println(e.getMessage());
  		System.exit(ES_INVALID_USAGE);
  	}

  	System.exit(ES_OK);
  }
  /**
   * This method sets the device type mapping with type IMEI or MEID based on the 
   * csv file which has device type mapping based on specific given format
   * @param options "remove" to clear the table, "update" to reload it from the file
   * @param fileName the csv file to load
   * @param deviceType IMEI or MEID
   * @param TABLE_NAME the table name in the configuration
   * @return the number of inserted rows, or -1 on failure
   * @throws IOException
   * @throws FileNotFoundException
   */
  private int doDeviceTypeMapping(String options, String fileName,String deviceType,String TABLE_NAME) throws IOException,FileNotFoundException {
	  // Counts file lines from 1 for skip messages. The remove path returns it unchanged as 1, and
	  // the update path later replaces it with the number of accepted rows.
	  int numRead = 1 ;
	  LineNumberReader ls = null;
	  DbInserter dbi = null;
	  HashSet<Integer> tacIMEISet = null;
      HashSet<String> tacMEIDSet = null;

	try {
		// A table-less inserter is taken first; the update path closes it and switches to the
		// cached inserter for TABLE_NAME.
		dbi = getNonRDRDbInserter(null);
		
		DBTable device = tablesConf.getTableConfForName(TABLE_NAME);
		String tableName = device.dbtabname;
		
		
		// Remove deletes every row of the table. Any option other than remove or update returns 1
		// without touching the database.
		if (options != null && options.equalsIgnoreCase("remove")) {
			
			if (dbi == null) {
				logcat.error(deviceType +" - no inserter for "+TABLE_NAME);
				return -1;
			}
			else
			dbi.executeUpdateSequence("delete from " + tableName);
			return numRead;
		} else if (options != null && options.equalsIgnoreCase("update")) {
				
					dbi.close();
					dbi = getNonRDRDbInserter(TABLE_NAME);
				
					if (dbi==null) {
						logcat.error(deviceType+" - no inserter for "+TABLE_NAME);
						return -1;
				}
					// The table is emptied before the file is read. A file with no valid rows
					// therefore inserts nothing and returns 0.
					dbi.executeUpdateSequence("delete from " + tableName);
					logcat.debug("Deleted the records present in the "+TABLE_NAME+" table");
					
					 ls =  new LineNumberReader(new FileReader(fileName));
					 String line;
					 ArrayList<Object[]> values = new ArrayList<Object[]>();
					 tacIMEISet = new HashSet<Integer>(); 
				     tacMEIDSet = new HashSet<String>(); 
					
					if (dbi != null ) {
						
						Object[] row = null;
						String[] strArray = null;
						String tacCheck = null;
						int columnLen = 0;
						
						// IMEI lines need three fields, and the third, trimmed, is the TAC, which
						// must be non-empty digits. Duplicates compare as integers, so 007 and 7
						// are the same TAC and only the first is kept.
						if(deviceType != null && deviceType.equalsIgnoreCase("IMEI")) {
								while((line = ls.readLine()) != null) {
									strArray = line.split(",") ;
									columnLen  = strArray.length;
									
									// String.split drops trailing empty fields, so a,b, has two
									// fields and is skipped. The counter still advances, so later
									// messages keep their file line numbers.
									if (line.trim().length() == 0 || columnLen != 3 ) {
										System.out.println("Invalid Data - skipping the line "+numRead);
										numRead++;
										continue;
									}
									Object[] vals = new Object[columnLen];
									// The split array itself is kept as the row; the array
									// allocated just above is discarded.
									vals = strArray;
									tacCheck = vals[2].toString().trim();
									
									if (tacCheck.equals("")) {
										System.out.println("Invalid TAC number - skipping the line "+numRead);
										} else if (!tacCheck.matches("[0-9]*")) {
											System.out.println("Invalid TAC number - skipping the line "+numRead);
										} else if (tacIMEISet.contains(Integer.parseInt(tacCheck))) {
												System.out.println("Duplicate TAC number "+vals[2]+" - skipping the line "+numRead);
											}
										
										else {
											tacIMEISet.add(Integer.parseInt(tacCheck));
											values.add(vals);
									}
									numRead++;
							}
						}else if(deviceType.equalsIgnoreCase("MEID")) {
								while((line = ls.readLine()) != null) {
									strArray = line.split(",") ;
									columnLen  = strArray.length;
									if ((line.trim().length() == 0 || columnLen != 2)) {
										System.out.println("Invalid Data - skipping the line "+numRead);
										numRead++;
										continue;
									}
									Object[] vals = new Object[columnLen];
									vals = strArray;
									tacCheck = vals[1].toString().trim();
									
									if (tacCheck.equals("")) {
										System.out.println("Invalid TAC number - skipping the line "+numRead);
									} else if (tacMEIDSet.contains(tacCheck)) {
										System.out.println("Duplicate TAC number "+vals[1]+" - skipping the line "+numRead);
									}
									else {
										tacMEIDSet.add(tacCheck);
										values.add(vals);
								}
									numRead++;
									
							}
				   }
				     Timestamp now = new Timestamp((new java.util.Date()).getTime());
				     // From here numRead is the number of accepted rows, which becomes the return
				     // value.
				     numRead = values.size();
				     
				     for (int k = 0; k < numRead; k++) {
			    		 
				    	 // Each row becomes timestamp, trimmed TAC and description. For IMEI the
				    	 // description joins the first two fields with a space, so a,b,123 gives
				    	 // 123 and a b; for MEID, m,77 gives 77 and m.
				    	 Object[] vals = {
				    			 null,
				    			 null,
				    			 null
				    	 };
				    	 row =(Object[])values.get(k);
				    	 vals[0] = now;
				    	 if(deviceType.equalsIgnoreCase("IMEI")) 
				    	 {vals[1]= ((String)row[2]).trim();
				    	 vals[2] = ((String)row[0] + ' ' + (String)row[1]);}
				    	 else
				    		 {
				    		 vals[1] = ((String)row[1]).trim();
				    		 vals[2] = (String)row[0];
				    		 }
				    	 
				    	 dbi.insert(vals);
				    	 
				    	 // Same flushing pattern as the other bulk loads, with the final flush and
				    	 // commit after the loop.
				    	 if (k > 100 && (k%20 == 0 )) dbi.executeBatch();
		    	}
				     dbi.executeBatch();
					dbi.commitBatch();
					
					logcat.debug("Data Inserted from CSV file to "+TABLE_NAME+" table");
					return numRead;
					
				}else {logcat.error(deviceType+" - no inserter for "+TABLE_NAME);
				return -1;}
	}else return numRead;
	
	}catch(SQLException e) {
			System.out.println("Got Exception in loading "+deviceType+ " from CSV file "+e.getMessage());
			return -1;
		}
	finally {
   	// The inserter and reader are closed and the TAC sets cleared on every exit, including the
   	// early returns.
   	if (dbi != null) dbi.close();
	
	if (ls != null) ls.close();
	if(tacIMEISet !=null && tacMEIDSet !=null) {
	tacIMEISet.clear();tacMEIDSet.clear();
	}
	}
  
}
  
  private int UpdatePeakConfig(String strLine) throws IOException {
	  // Splits the argument on commas into per-day entries; entry m maps to MON through SUN in
	  // order. Each entry is start-end or a single hour, and 8-18,9 stores MON 8 18 and TUE 9 9.
	  // It returns 0 on success and -1 on any exception, which is logged without detail.
	  DbInserter dbi = null;
	  try{
		  dbi=getNonRDRDbInserter(null);
	      DBTable peakConfig = tablesConf.getTableConfForName(PEAK_CONFIG_TAB_NAME);
	      String tableName = peakConfig.dbtabname;
	
	      // The table-less inserter is closed before switching to the cached PEAK_HOUR_CONFIG
	      // inserter.
	      dbi.close();
	      dbi = getNonRDRDbInserter(PEAK_CONFIG_TAB_NAME);
		
	      if (dbi==null) {
		      logcat.error("PEAK CONFIG - no inserter for PEAK CONFIG");
		      return -1;
	      }
	      
	      // Existing rows are deleted before the new ones are inserted, so the table then holds
	      // only this call's days.
	      dbi.executeUpdateSequence("delete from " + tableName);
	      
	      Object[] temp = null;
	      String[] vals = strLine.split(",");
  	  
   	      HashMap<Integer,String> daysMapping = new HashMap<Integer,String>();
   	      String [] daysInWeek = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
   	      for(int i=0;i<7;i++)
   		  daysMapping.put(i,daysInWeek[i]);
  	   
   	      Timestamp now = new Timestamp((new java.util.Date()).getTime());
	
   	      for(int m = 0;m < vals.length;m++)
  	   	  {
   	    	  // Each day's text is split on the hyphen into start and end hours.
   	    	  int[] hours =stringArraytoIntArrayConversion(vals[m].split("-"));
	    	  temp = new Object[] {
					null,
					null,
					null,
					null,
	    	  };
	    	  temp[0] = now;
	    	  temp[1] = daysMapping.get(m);
	    	  temp[2] = hours[0];
	    	  temp[3] = hours[1];
	    	  dbi.insert(temp);
	      
   	  	  }
   	      dbi.executeBatch();
   	      dbi.commitBatch();
	
   	      logcat.debug("Updated the "+PEAK_CONFIG_TAB_NAME+" table from config file");
	  }catch(Exception e) {
	     	logcat.error("Exception while configuring the peak");
	     	return -1;
      	 }finally {
      		 if(dbi !=null) dbi.close();
		}
	  return 0;
  	}
  
 private int[] stringArraytoIntArrayConversion(String[] hours)  {
	  // Parses up to two trimmed integers into a two-slot array, and a single value fills both
	  // slots. Given 7 it returns 7 and 7; given 8 and 18 it returns 8 and 18. Three or more parts
	  // overflow the array and throw, which UpdatePeakConfig turns into -1.
	  int[] intArray= new int[2];
	  for(int i=0;i<hours.length;i++)
	   	  intArray[i] = Integer.parseInt(hours[i].trim()); 
	  if(hours.length==1)
	   	  intArray[1]= intArray[0];
	  	  	
	  return intArray;
  }
  private HashSet<String> getIMEIfromDB() {

	  logcat.debug("Retrieving the IMEI TAC details from DB");

	  // Reads column 2 of every row of the IMEI device type table into a set. SQL and IO errors
	  // are logged, and the set created at the start is returned, empty if the read failed.
	  HashSet<String> tacData = null;
	  DbInserter dbi = null;

			try {

				tacData = new HashSet<String>(); 
				dbi = getNonRDRDbInserter(null);

				DBTable imei = tablesConf.getTableConfForName(IMEI_DEVICETYPE_TAB_NAME);
				String tableName = imei.dbtabname;
				String sql = "select * from "+tableName;
				tacData = dbi.getResultSetForColumn(sql, 2);
					
			}catch(SQLException e) {
				logcat.error("SQL Exception while getting the TAC "+e.getMessage());
				
				}catch(IOException e) {
				logcat.error("IO Exception while getting the TAC "+e.getMessage());
				
				}
			
			finally {
		   	if(dbi != null) dbi.close();
		}
			
			
	return tacData;
  }
 private static void executeCreateParameters(DbInserter dbi,BufferedReader in,String db,String fileName) throws IOException, SQLException {
		// Reads the remaining lines and drops blank ones. MySQL text is split on semicolons, and
		// every piece but the last runs with its semicolon restored, so A;B; runs A; and B;.
		// Sybase text is split on GO, and all pieces but the last run. On Oracle,
		// CREATE_PARAMETERS_TABLE.sql runs every slash-separated piece, JOB_RUN_AGGREGATIONS.sql
		// runs only the text before the first END; with END; re-added, and other files run
		// nothing.
		String str= null;
		StringBuffer lines = new StringBuffer();
		String[] query = null;
		char newLine = '\n';
		while((str = in.readLine()) != null) {
			if (str.trim().length() != 0) {
			lines.append(str);
			lines.append('\n');
			}
		}
		String sql = lines.toString();
		if (db.equalsIgnoreCase("MySQL")) {
			query = sql.split(";");
			for (int m = 0 ; m < query.length-1; m++) {
				dbi.executeUpdate(query[m]+';');  
			} 
		}
		else if (db.equalsIgnoreCase("sybase")) { 
			query = sql.split("GO");
			for (int m = 0 ; m < query.length-1; m++) {
				dbi.executeUpdate(query[m]);  
			} 
		} else if (db.equalsIgnoreCase("Oracle")) {
			if (fileName.equalsIgnoreCase("CREATE_PARAMETERS_TABLE.sql")) {
				query = sql.split("/");
				for (int m = 0 ; m < query.length; m++) {
					dbi.executeUpdate(query[m]); 
				}
			} else if (fileName.equalsIgnoreCase("JOB_RUN_AGGREGATIONS.sql")) {
				query = sql.split("END;");
				dbi.executeUpdate(query[0]+newLine+" END;");
			}
		}
	}

	protected void setDeletePolicy() {
		deletePolicy = 0;
	}

	/**
	 * The private constructor names its logger with this value.
	 */
	protected String getDisplayableName() {
		return "JDBCAdapter";
	}

}
