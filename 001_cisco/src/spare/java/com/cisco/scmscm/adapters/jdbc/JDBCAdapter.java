/*
 * Routes encoded RDRs into database tables and also serves as a command-line tool for maintaining
 * those tables. Construction runs init: readConf loads settings, loadConfFiles loads the table and
 * template configuration, and then one DbInserter is built for each tagged, insert-enabled table.
 * start loops over getRDR, and processRDR hands each record to the inserter for its tag; stop ends
 * that loop, and shutdownAction commits and closes the inserters. Management operations rewrite
 * small configuration tables through unbatched inserters. Their public wrappers run the work under
 * a timeout and read the result from the shared uviResult field. main loads the configuration into
 * a bare instance and dispatches on its first argument.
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
import java.sql.Types;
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

import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.ValidatorException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** An adapter that inserts RDRs to set of DB tables according to conf file.
 *
 */
public class JDBCAdapter extends BaseAdapter {

    /**
     * Returned unchanged for the "header" attribute in getProperty. It is public, static and not
     * final, so any class can replace it.
     */
    public static String JDBC_ADAPTER_HEADER = "$File: //depot/App/DC/dev/Src/com/cisco/scmscm/adapters/jdbc/JDBCAdapter.java $" +
    "$Revision: #68 $" +
    "$DateTime: 2013/11/20 14:47:03 $" +
    "$Author: builder $";

    /**
     * Both constructors point it at the same logger as logcat, right after logcat itself is set.
     */
    protected static Logger jlogcat;

    /**
     * Static, so it holds the directory passed to whichever public constructor ran last. The
     * private constructor leaves it as it was.
     */
    public static String adapterDir;

    /**
     * Written by stop() and read by the loop in start(), which normally run on different threads.
     * Volatile makes the cleared flag visible to the loop, which without it could keep reading a
     * cached true.
     */
    private volatile boolean processing = false;

    private static final String CONF_FILE_NAME = "jdbcadapter.conf";

    private static final String FEATURE = "RDR";

    public RdrsConfParser tablesConf;

    /**
     * init zeroes the counters and only processRDR changes them. Each processed RDR ends as either
     * inserted or dropped, so numProcessedRDRs equals numInsertedRDRs plus numDroppedRDRs.
     * numUnknownTagRDRs counts the drops caused by a tag with no inserter.
     */
    private long numProcessedRDRs;
    private long numUnknownTagRDRs;
    private long numDroppedRDRs;
    /**
     * Raw set of Long tags seen without an inserter. The boolean returned by add lets processRDR
     * log each such tag once, and unknownTagsAsString renders the set for getProperty.
     */
    private HashSet unknownTags;
    /**
     * Read by getProperty and also by the rate timer task on the timer's own thread, so the
     * measured rate follows successful inserts only.
     */
    public  long numInsertedRDRs;

    /**
     * Filled by readConf. The two directory values are relative, and loadConfFiles joins them to
     * configDir.
     */
    private String dbTemplateFile;
    private String dbTemplateDir;
    private String appConfFile;
    private String appDtdFile;
    private String appConfDir;

    /**
     * Static like the batch settings below, so every DbInserter created in this class takes the
     * value from the latest readConf call made on any instance. That includes the inserters in the
     * static helpers and in main.
     */
    public static int dbOperationsTimeout;
    /**
     * Set by the rate timer thread through setRate and read by getProperty. It stays 0 when the
     * timer is disabled.
     */
    private float currentRate = 0;

    /**
     * Serves as both the first delay and the period of the rate timer. init starts the timer only
     * when the value is above zero.
     */
    private int ratePeriodMsec;

    /**
     * Keys must be Long, because processRDR looks up with an autoboxed long. A key of any other
     * numeric type would never match, and every RDR with that tag would be dropped as unknown.
     */
    private HashMap dbInserters;  // indexed by tag

    // inserters for non-RDR tables, indexed by table name
    private HashMap<String,DbInserter> nonRDRdbInserters;

    /**
     * Static settings that readConf fills and that every inserter not built with explicit zeros
     * receives. templateDir alone is derived in loadConfFiles instead of being read from the file.
     * blockingConnects reaches only the RDR inserters made in init.
     */
    public static int batchSize;
    public static int transSize;
    public static int commitInterval;
    public static String templateDir;
    public static boolean blockingConnects;

    /**
     * Hands dir to BaseAdapter, records it, mirrors the logger and then runs init. A constructed
     * adapter therefore already has its configuration loaded and its RDR inserters open. An
     * IOException from loading the configuration propagates out of the constructor.
     */
    public JDBCAdapter(String dir) throws IOException {
        super(dir);
        adapterDir = dir;

        jlogcat = logcat;

        if (logcat.isDebugEnabled()) {
            logcat.debug("Before JDBCAdapter init");
        }
        init();
        if (logcat.isDebugEnabled()) {
            logcat.debug("After JDBCAdapter init");
        }

    }

    /**
     * Builds a bare instance for the static utilities: BaseAdapter gets the current directory, the
     * logger is named by getDisplayableName and limited to WARN, and init never runs. Callers must
     * call loadConfFiles before touching tablesConf. main and getTagsTablesMapping also set
     * configDir first, while getIMEITACData uses whatever configDir already holds.
     */
    private JDBCAdapter() throws IOException {
        super(".");
        logcat = Logger.getLogger(getDisplayableName());
        logcat.setLevel(Level.WARN);
        jlogcat = logcat;
    }
    
    /**
     * Resets the counters and maps, loads the configuration, and walks every table config, opening
     * an inserter for each table that has a tag and its insert flag set. A SQLException while
     * opening one inserter is logged and only that tag is left out. Startup goes on, and that
     * tag's RDRs later count as unknown and dropped. The rate timer and BaseAdapter init run only
     * after the map is complete.
     */
    @Override
    public void init() throws IOException {

        numProcessedRDRs = 0;
        numInsertedRDRs = 0;
        numUnknownTagRDRs = 0;
        numDroppedRDRs = 0;
        unknownTags = new HashSet();
        // Map associating tag with DbInserter
        dbInserters = new HashMap();

        loadConfFiles();

        logcat.debug("init - associating tags with table configs");
        Iterator iter = tablesConf.getTablesIterator();
        while (iter.hasNext()) {
            DBTable spec = (DBTable)(iter.next());
            if (spec.getTag() == null) {
                // for non rdr tables, skip
                logcat.debug("init - skipping dbInserter for table " +
                    spec.getDbtabname() +
                    " - null tag indicates non-rdr table");
                continue;
            }
            Long tag = Long.valueOf(spec.getTag());
            // A table with its insert flag off gets no inserter, so RDRs carrying its tag take the
            // unknown-tag path in processRDR and are dropped.
            if (!spec.isInserttodb()) {
                logcat.debug("init - skipping dbInserter for tag " + tag +
                    " - found not-insert flag");
                continue;
            }
            try {
                logcat.debug("init - creating dbInserter for tag " + tag);
                // Create a DbInserter for this table
                dbInserters.put(tag,
                   new DbInserter(spec,
                                  tablesConf.getDbInfo(),
                                  dbOperationsTimeout,
                                  templateDir,
                                  batchSize,
                                  transSize,
                                  commitInterval,
                                  blockingConnects));
            } catch (SQLException e) {
                // Only this tag is lost; the loop continues with the next table config.
                logcat.error("init - got SQLException, not dealing with tag " +
                    tag, e);
            }
        }
        // A period of zero or less, for example rate_period_msec = 0 in the bench section, skips
        // the timer and leaves currentRate at 0.
        if (ratePeriodMsec > 0) {
            startRateTimer();
            logcat.debug("init() - started rate timer with period " +
                ratePeriodMsec + "msec");
        } else {
            logcat.debug("init() - rate timer period is non positive, " +
                "disabling rate measurement");
        }
        // BaseAdapter init failures are logged at fatal level and swallowed. The constructor still
        // returns an adapter whose RDR inserters are open.
        try {
            super.init();
        } catch (IOException e) {
           logcat.fatal("init() - got exception from BaseAdapter init", e);
        }

    }

    /**
     * readConf must run first because templateDir and the configuration file names come from it.
     * Any parser failure, checked or not, is logged with its stack trace. It is then rethrown as
     * an IOException that carries only the message.
     */
    private void loadConfFiles() throws IOException {
        readConf();

        // For example, a configDir of /opt/cm/config and a db_template_dir of templates give
        // /opt/cm/config/templates with the Unix file separator.
        templateDir = configDir + File.separator + dbTemplateDir;

        logcat.debug("init - creating dbtables conf parser");
        tablesConf = new RdrsConfParser();
        try {
            logcat.debug("init - calling init from template on teblesConf");
            // The application table configuration is read before the template. Everything later,
            // such as getDbInfo, getAllTables and the per-table lookups, comes from this parser.
            tablesConf.initFromAppConf(configDir + File.separator + appConfDir,appConfFile,appDtdFile);
            tablesConf.initFromTemplate(templateDir, dbTemplateFile);
        } catch (Exception e1) {
            logcat.error("JDBCAdapter init () - got Exception", e1);
            throw new IOException(e1.getMessage());
        }


    }

    /**
     * Reads jdbcadapter.conf from configDir and copies its bench, db and app settings into fields.
     * Several of those fields are static and so are shared with every instance and with the static
     * helpers. Read errors are logged, the lookups below still run, and each lookup supplies its
     * own default value.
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

        if (! haveConfFile) {
            logcat.warn("readConf(): could not open conf file, using default values");
        }

        ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 5000);

        dbTemplateFile = confFile.getStringParam("db", "db_template_file", "main.vm");
        // The default directories come from Common constants. Both values are relative and are
        // joined to configDir later.
        dbTemplateDir  = confFile.getStringParam("db", "db_template_dir", Common.DFLT_DB_TEMPLATE_DIR);
        dbOperationsTimeout  = confFile.getIntParam("db", "operations_timeout", 60);
        batchSize = confFile.getIntParam("db", "batch_size", 10);
        transSize = confFile.getIntParam("db", "transaction_size", 15);
        commitInterval = confFile.getIntParam("db", "commit_interval", 6);
        blockingConnects = confFile.getBooleanParam("db", "blocking_connects", true);
        appConfFile = confFile.getStringParam("app", "app_conf_file", "dbtables.xml");
        appDtdFile = confFile.getStringParam("app", "app_dtd_file", "dbtables.dtd");
        appConfDir = confFile.getStringParam("app", "app_conf_dir", Common.DFLT_APP_CONF_DIR);
    }

    /**
     * Gets RDRs from the input source and sends them to the
     * database. Stops only when the <code>stop</code> method is called.
     */
    @Override
    public void start()
    {

        // The flag is raised here, so a stop() issued before start() is undone. The loop tests the
        // flag only between RDRs, so stop takes effect once the current getRDR and processRDR
        // return. A null RDR is skipped and the loop asks again. Any Throwable ends the loop and
        // is logged, and processing then still reports true.
        processing = true;
        try {
            while (processing) {
                EncodedRDR rdr = getRDR();
                if(rdr != null) {
                    processRDR(rdr);
                }
            }
            logcat.info("start() - exited processing loop");
        } catch (Throwable t) {
            logcat.error("start() - caught exception",t);

        }
    }

    /**
     * Starts a daemon Timer whose first run comes one period after init and then repeats every
     * period. The task reports numInsertedRDRs, so currentRate measures successful inserts rather
     * than RDRs received. The Timer is not kept in a field, so nothing here cancels it. As a
     * daemon it does not keep the JVM alive.
     */
    private void startRateTimer() {
        try {
            TimerTask calcRateTask = new RdrRateTimerTask() {
                    @Override
                    protected long getNumProcessedRdrs(){
                        return numInsertedRDRs;
                    }
                    @Override
                    protected void setRate(float rate) {
                        currentRate = rate;
                    }
                };
            Timer rateTimer = new Timer(true); // daemon = true
            rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
        } catch (Exception t) {
                logcat.error("startRateTimer(): when creating timer:", t);
        }
    }

    /**
     * Finds the inserter for the RDR's tag and inserts the record, counting the outcome. Example:
     * 10 RDRs, 2 with an unknown tag and 1 whose insert throws, leave processed 10, inserted 7,
     * dropped 3 and unknown 2. Failures are caught as Throwable, so one bad RDR never ends the
     * loop in start.
     */
    protected void processRDR(EncodedRDR rdr) {

        numProcessedRDRs++;

        long tag = rdr.getTag();

        // The long tag is autoboxed to Long for the lookup, matching the keys stored by init.
        DbInserter inserter = (DbInserter)dbInserters.get(tag);
        if (inserter == null) {
            numUnknownTagRDRs++;
            numDroppedRDRs++;
            // add returns false for a tag already recorded, so each unknown tag is logged once per
            // session however many RDRs carry it.
            if (unknownTags.add(tag)) {
                logcat.error("processRDR: no table for tag " +  tag + ", dropping.");
            }
        } else {
            try {
                inserter.insert(rdr);
                numInsertedRDRs++;
            } catch ( Throwable t) {	
            	numDroppedRDRs++;
                logcat.error("processRDR - got Throwable", t);
            } 
        }
    }
    
    
    /**
     * Commits each RDR inserter in map order. shutdownAction calls it before any inserter is
     * closed. Inserters cached in nonRDRdbInserters are not committed here.
     */
    private void doAllCommits() {
        Iterator iter = dbInserters.keySet().iterator();

        while (iter.hasNext()) {
            Long tag = (Long)iter.next();
            logcat.debug("doAllCommits - calling doCommit for tag " + tag);
            DbInserter inserter = (DbInserter)dbInserters.get(tag);
            inserter.doCommit();
        }
    }



    /**
     * Signals gracefully stopping the adapter.
     */
    @Override
    public void stop(){
        // Only clears the flag. It neither interrupts getRDR nor commits or closes anything; that
        // is left to shutdownAction.
        logcat.info("stop() - signaling start() to stop processing");
        processing = false;
    }

    /** Saves the internal state of the adapter.
     *
     * TODO: implement
     */
    public String saveState()
    {
        // Returns a message naming this adapter instead of any saved state, although
        // addAdapterInfo still lists the operation.
        logcat.warn("saveState - not implemented for this adapter");
        return "saveState - not implemented for " + getDisplayableName();
    }

    /** Commits and closes all the inserters, giving up after a timeout.
     */
    @Override
    public String shutdownAction()
    {

        // Commits run before closes so that rows still held in a batch reach the database before
        // the connections go. The work runs through execCodeWithTimeout with 30000 ms, and its
        // return value appears only inside the returned string.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                logcat.debug("shutDownAction - starting");
                doAllCommits();
                logcat.debug("shutDownAction - doAllCommits done");
                Iterator iter = dbInserters.keySet().iterator();

                while (iter.hasNext()) {
                    Long tag = (Long)iter.next();

                    logcat.debug("shutDownAction - calling close for " +
                        "for tag " + tag);
                    DbInserter inserter = (DbInserter)dbInserters.get(tag);
                    inserter.close();
                    logcat.debug("shutDownAction - closed dbInserter for tag " + tag);
                }
                logcat.debug("shutDownAction - done");
            }
        };
        final String s = "shutdownAction returns " + execCodeWithTimeout(r, 30000);
        logcat.debug(s);
        return s;
    }

    /** Not implemented for this adapter.
     *
     * TODO: implement
     */
    @Override
    public String resetOutputs()
    {
        // Every call answers not implemented; no output is reset.
        logcat.info("resetOutputs() - not implemented for this adapter");
        return "not implemented";
    }


    /**
     * Matches String ids exactly and case-sensitively, and the names must stay in step with the
     * attribute names registered in addAdapterInfo. Each counter is boxed into a new object at
     * call time, so the caller gets a snapshot. Any other id, or an id that is not a String, is
     * passed to BaseAdapter.
     */
    @Override
    public Object getProperty (Object propertyId) {
        if (propertyId instanceof String) {
            if( ((String)propertyId).equals("numProcessedRDRs")){
                return new Long(numProcessedRDRs);
            } else
            if( ((String)propertyId).equals("numUnknownTagRDRs")){
                return new Long(numUnknownTagRDRs);
            } else
            if( ((String)propertyId).equals("numDroppedRDRs")){
                return new Long(numDroppedRDRs);
            } else
            if( ((String)propertyId).equals("numInsertedRDRs")){
                return new Long(numInsertedRDRs);
            } else
            if( ((String)propertyId).equals("currentRate")){
                return new Float(currentRate);
            } else
            if( ((String)propertyId).equals("processing")){
                return new Boolean(processing);
            } else
            if( ((String)propertyId).equals("header")){
                return JDBC_ADAPTER_HEADER;
            }
            else
            if( ((String)propertyId).equals("unknownTags")){
                // returned as a string rather than the set itself
                return unknownTagsAsString();
            }
        }
        return super.getProperty(propertyId);
    }

    /**
     * Delegates to BaseAdapter. Any exception is logged and null is returned, so a caller cannot
     * tell a failure from a setter that itself returned null.
     */
    @Override
    public Object setProperty (Object propertyId, Object value) {
      try {
        return super.setProperty(propertyId, value);
      } catch (Exception e) {
          logcat.error("caught exception in setProperty",e);
          return null;
      }
    }

    /**
     * Registers the management view: eight read-only attributes (getter true, setter and iterator
     * false) whose names are the keys getProperty answers. It also registers operations for
     * saveState, updateVlinkIni, removeVlinkIni and the two updateValuesIni overloads, which are
     * told apart by their parameter lists. adapterName is taken from the runtime class before
     * BaseAdapter adds its own entries.
     */
    @Override
    public void addAdapterInfo(){

        // addAttribute(name, type, description, getter, setter, iterator)
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numProcessedRDRs", "long","The total number of rdrs processed in this session", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numUnknownTagRDRs", "long","The total number of rdrs with unknown tag encountered in this session", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numDroppedRDRs", "long","The total number of rdrs dropped in this session", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numInsertedRDRs", "long","The total number of rdrs inserted in this session", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate", "float","The current rate of rdrs insertions", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing", "boolean","Does the adapter process RDRs now", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("header", "String","Header of the CSV Adapter", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("unknownTags", "java.lang.String","List of unknown tags encountered in this session", true, false, false));

        // addOperation(name, description, args[], returnType, impact)
        adapterOperationInfo.addElement(new AdapterOperationInfo("saveState (TODO - not implemented)", "Save the internal state",new AdapterParameterInfo[] {}, "String", 1));
        adapterOperationInfo.addElement(new AdapterOperationInfo("updateValuesIni", "Create/update the values.ini DB table",new AdapterParameterInfo[] { new AdapterParameterInfo("seIP","java.lang.String","SE IP") , new AdapterParameterInfo("valuesIniStr", "java.lang.String","Values Galore")}, "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo("updateValuesIni", "Create/update the values.ini DB table",new AdapterParameterInfo[] { new AdapterParameterInfo("valuesIniArray", Object[][].class.getName(),"Ini Values table")}, "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo("updateVlinkIni", "Update the vlink.ini DB table",new AdapterParameterInfo[] {new AdapterParameterInfo("seIP", "java.lang.String", "SE IP") ,  new AdapterParameterInfo("vlinkIniArray", Object[][].class.getName(),"Ini Values table")}, "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo("removeVlinkIni", "Remove vlinks from the vlink.ini DB table",new AdapterParameterInfo[] {new AdapterParameterInfo("seIP", "java.lang.String", "SE IP") ,  new AdapterParameterInfo("vlinkIniArray", Object[][].class.getName(),"Ini Values table")}, "java.lang.Integer", 2));

        adapterName = getClass().getName();
        adapterDescription = "JDBC Adapter of the Data Collector";

        super.addAdapterInfo();

    }


    // returns 0 on success, 1 if the table isn't configured
    // and 2 if the insertion failed
    public Integer updateValuesIni(String seIP, String valuesIniStr) {

        // Writes one row of now, seIP and valuesIniStr into the VALUES_INI_ENG table through a
        // fresh inserter with zero batch, transaction and commit settings and non-blocking
        // connects. Unlike the Object[][] overload, it runs on the caller's thread with no timeout
        // and deletes nothing first. The inserter is closed on both the success and the failure
        // path.
        Timestamp now = new Timestamp(new java.util.Date().getTime());

        DBTable valIni = tablesConf.getTableConfForName("VALUES_INI_ENG");

        if (valIni == null) {
            logcat.error("updateValuesIni - got null table for name " +
                "VALUES_INI_ENG" + " - aborting");
            return Integer.valueOf(1);
        }

        logcat.debug("updateValuesIni - length of valIni.getFields() is " +
            valIni.getFields().size());

        // Values follow the order of the table's configured fields, timestamp first, so a change
        // to the table config needs a matching change here.
        Object[] vals = {now,
            seIP,
            valuesIniStr};

        DbInserter dbi = null;
        try {

            // NOTE - don't use the batch feature here - as each
            // ini table is small
            dbi = new DbInserter(valIni,
                                            tablesConf.getDbInfo(),
                                            dbOperationsTimeout,
                                            templateDir,0,0,0,false);

            dbi.insert(vals);

            // The queued row is sent with executeBatch and then committed, the same closing
            // sequence every loader in this class uses.
            dbi.executeBatch();
            dbi.commitBatch();

            dbi.close();

        } catch (Exception e) {
            logcat.error("updateValuesIni - aborted", e);
            if (dbi != null) {
                dbi.close();
            }
            return Integer.valueOf(2);
        }

        return Integer.valueOf(0);
    }

    /**
     * Result slot shared by the updateValuesIni, removeVlinkIni and updateVlinkIni wrappers. The
     * Runnable writes it, and the wrapper reads it once execCodeWithTimeout returns 0. Because all
     * three share one field, the wrappers rely on calls not overlapping.
     */
    private Integer uviResult = Integer.valueOf(-1);

    /**
     * Used as the configured table name for getTableConfForName. In the upgrade commands of main
     * it is also the database table name passed to addColumn and addIndex, so the two names must
     * coincide in the configuration.
     */
    private static final String VLINK_INI_TAB_NAME = "VLINK_INI";
    private static final String VALUES_INI_TAB_NAME = "VALUES_INI";

    /**
     * Configured names of the device type tables that doDeviceTypeMapping writes and that
     * -upgradeIndex indexes.
     */
    private static final String IMEI_DEVICETYPE_TAB_NAME = "IMEI_DEVICETYPE";
    private static final String MEID_DEVICETYPE_TAB_NAME = "MEID_DEVICETYPE";
    
    /**
     * Configured name of the table that UpdatePeakConfig rewrites.
     */
    private static final String PEAK_CONFIG_TAB_NAME = "PEAK_HOUR_CONFIG";

    /**
     * Database table names passed to addColumn and alterColumn by the upgrade commands of main.
     */
    private static final String SPAM_TAB_NAME        = "RPT_SPAM";
    private static final String SUR_TAB_NAME         = "RPT_SUR";
    private static final String LUR_TAB_NAME         = "RPT_LUR";
    private static final String TR_TAB_NAME          = "RPT_TR";
    private static final String VLUR_TAB_NAME        = "RPT_VLUR";
    private static final String PUR_TAB_NAME         = "RPT_PUR";

    /**
     * Column and index names that -upgradeIndex passes to addIndex, one index per table.
     */
    private static final String IMEI_TAC_COL_NAME = "IMEI_TAC";
    private static final String MEID_TAC_COL_NAME = "MEID_TAC";
    private static final String TIMESTAMP_COL_NAME = "TIME_STAMP";
    private static final String IMEI_DEVICETYPE_IND_NAME = "IMEI_DEVICETYPE_I1";
    private static final String MEID_DEVICETYPE_IND_NAME = "MEID_DEVICETYPE_I1";
    private static final String VALUES_INI_IND_NAME = "VALUES_INI_I1";
    private static final String VLINK_INI_IND_NAME = "VLINK_INI_I1";

    /**
     * Runs doUpdateValuesIni under execCodeWithTimeout with 60000 ms. A nonzero return from the
     * timeout helper gives -1 without reading uviResult. Otherwise the worker's own result is
     * returned: -1 on its failure, or the row count.
     */
    public Integer updateValuesIni(final Object[][] values) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                uviResult = doUpdateValuesIni(values);
            }
        };
        long tec = execCodeWithTimeout(r, 60000);
        if (tec != 0) {
            return Integer.valueOf(-1);
        } else {
            return Integer.valueOf(uviResult.intValue());
        }
    }

    /**
     * Returns -1 when the table is not configured or on any failure, and otherwise the number of
     * rows. Every row needs at least four values.
     */
    public Integer doUpdateValuesIni(Object[][] values) {

        // Deletes the old rows for one SE IP, then inserts one row of now plus four values per
        // input row, all through one unbatched inserter. Only values[0][0] chooses the rows to
        // delete, so every input row is expected to carry the same first value. An empty array
        // fails on that index inside the try and returns -1. Example: 2 rows {ip, a, b, c} give 2
        // stored rows {now, ip, a, b, c} and a return of 2.
        Timestamp now = new Timestamp(new java.util.Date().getTime());

        DBTable valIni = tablesConf.getTableConfForName(this.VALUES_INI_TAB_NAME);
        DbInserter dbi = null;

        if (valIni == null) {
            logcat.error("updateValuesIni - got null table for name " +
                VALUES_INI_TAB_NAME + " - aborting");
            return Integer.valueOf(-1);
        }

        logcat.debug("updateValuesIni - length of valIni.getFields() is " +
            valIni.getFields().size());

        try {

            // NOTE - don't use the batch feature here - as each
            // ini table is small
            dbi = new DbInserter(valIni,
                                 tablesConf.getDbInfo(),
                                 dbOperationsTimeout,
                                 templateDir,0,0,0,false);

            //remove all IP related ini values
            String sql = tablesConf.quickParseTemplate(
                                        tablesConf.getAllTables(),
                                        tablesConf.getDbInfo(),
                                        "delete from INI_VALUES" +
                                        " where SE_IP = '" + 
                                        escapeSqlValue(values[0][0])+
                                        "'");
            // The delete is rendered through quickParseTemplate so template references in it
            // resolve, with the IP escaped by escapeSqlValue. It runs before any insert.
            dbi.executeUpdateSequence(sql);


            // One array is refilled for every row, so the code relies on insert having taken its
            // values before the next row overwrites them.
            Object [] vals = { now,
                               null,
                               null,
                               null,
                               null};


            for (int i=0; i < values.length; i++) {
                vals[1] = values[i][0];
                vals[2] = values[i][1];
                vals[3] = values[i][2];
                vals[4] = values[i][3];
                dbi.insert(vals);
                // flush the batch every 20 rows after the first 100
                if (i > 100 && i % 20 == 0) {
                    // With the i > 100 test, the first flush comes at i = 120 with 121 rows
                    // queued, then at 140, 160 and so on. Indexes 101 to 119 do not flush because
                    // none is a multiple of 20.
                    dbi.executeBatch();
                }
            }

            // Sends whatever the periodic flushes left, for example rows 121 to 149 of 150, before
            // the single commit.
            dbi.executeBatch();
            dbi.commitBatch();

            dbi.close();

        } catch (Exception e) {
            logcat.error("updateValuesIni - aborted", e);
            return Integer.valueOf(-1);
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }

        // Counts input rows. A row whose insert throws sends control to the catch, so this line is
        // reached only when every row was accepted.
        return Integer.valueOf(values.length);
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private static String escapeSqlLiteral(Object value) {
        // Example: O'Neil becomes O''Neil. A null value becomes the four letters null through
        // String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Quotes are doubled first, then backslashes are doubled only for MYSQL_TYPE. Example: a\'b
     * becomes a\''b and then a\\''b. getDBType needs tablesConf loaded and returns null for an
     * unrecognised URL, in which case no backslash is doubled.
     */
    private String escapeSqlValue(Object value) {
        String escaped = escapeSqlLiteral(value);
        // MySQL also treats the backslash as an escape character inside string literals
        if (getDBType() == DBType.MYSQL_TYPE) {
            escaped = escaped.replace("\\", "\\\\");
        }
        return escaped;
    }

    /**
     * Accepts only printable ASCII from space (0x20) to tilde (0x7e), and among those rejects the
     * double quote, single quote and backtick. Example: link_A-1 passes and link'A fails. An empty
     * string passes because the loop never runs, so callers check for blanks first, as
     * doUpdateVlinkIni does.
     */
    private boolean isLegalCharsString(String str) {
        char [] strChars = str.toCharArray();
        for (int i=0; i < strChars.length; i++) {
            if (strChars[i] < 0x20 || (strChars[i] > 0x7e) || (strChars[i]==0x22)||(strChars[i]==0x27)||(strChars[i]==0x60) ){
                return false;
            }
        }
        return true;
    }

    /**
     * With a null table, returns a new inserter bound to no table; it is not cached, and the
     * caller must close it. With a name, returns the cached inserter for that table, creating and
     * caching one on first use. A name with no configuration is logged and gives null. Every
     * inserter made here uses zero batch, transaction and commit settings and non-blocking
     * connects.
     */
    private DbInserter getNonRDRDbInserter(String table)
        throws SQLException, IOException {

        DbInserter dbi = null;

        if (table == null) {
            dbi = new DbInserter(tablesConf.getDbInfo(),
                                 dbOperationsTimeout,
                                 templateDir,0,0,0,false);
            return dbi;
        }

        if (nonRDRdbInserters == null) {
            nonRDRdbInserters = new HashMap<String,DbInserter>();
        }

        dbi = nonRDRdbInserters.get(table);

        if (dbi == null) {
            DBTable dbTab = tablesConf.getTableConfForName(table);

            if (dbTab == null) {
                logcat.error("getNonRDRDbInserter - got null table for name" +
                    table + " - aborting");
                return null;
            }
            dbi = new DbInserter(dbTab,
                                 tablesConf.getDbInfo(),
                                 dbOperationsTimeout,
                                 templateDir,0,0,0,false);
            nonRDRdbInserters.put(table,dbi);
        }
        return dbi;

    }

    // Returns 1 on success, -1 on error or timeout
    public Integer removeVlinkIni(final String SE_IP, final Object[][] values) {
        // Runs doRemoveVlinkIni under a 60000 ms timeout with beforeUpdate false. A nonzero
        // timeout result gives -1 without reading uviResult.
        final int TIMEOUT = 60000;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                uviResult = doRemoveVlinkIni(SE_IP,values, false);
            }
        };
        if (execCodeWithTimeout(r, TIMEOUT) != 0) {
            return Integer.valueOf(-1);
        }
        return uviResult.intValue();
    }

    /**
     * Builds one delete per input row, joined with the database command separator, runs them as
     * one sequence on a table-less inserter and commits. Each delete is limited to SE_IP and
     * removes rows matching either the id and direction pair or the name. Rows of six or more
     * values match on channel id and name instead. Indexes 0, 1 and 3 must hold Integer values and
     * indexes 2 and 4 String values; any other type fails the cast and returns -1.
     */
    public Integer doRemoveVlinkIni(String SE_IP,
                                    Object[][] vals, boolean beforeUpdate) {
        Logger logcat = JDBCAdapter.logcat;
        DBTable vlinkIni = tablesConf.getTableConfForName(VLINK_INI_TAB_NAME);
        DbInserter dbi = null;
        // Taken from the database info so that each delete in the sequence is terminated by the
        // database's configured separator.
        String cmdSeparator = tablesConf.getDbInfo().getCmdSeparator();
        boolean isDocsis3   = false;

        if (vlinkIni == null) {
            logcat.error("doRemoveVlinkIni - got null table for name " +
                VLINK_INI_TAB_NAME + " - aborting");
            return Integer.valueOf(-1);
        }

        logcat.debug("doRemoveVlinkIni - length of vlinkIni.getFields() is " +
            vlinkIni.getFields().size());
        int i = 0;

        Integer vlink_id  = null;
        Integer vlink_dir = null;
        String  vlink_name= null;
        Integer channel_id  = null;
        String  channel_name= null;

        try {

            // A table-less inserter is enough because the statements are plain text. It is closed
            // in finally on every path.
            dbi = getNonRDRDbInserter(null);

            if (dbi == null) {

                logcat.error("doRemoveVlinkIni - no inserter for " +
                    VLINK_INI_TAB_NAME);
                return Integer.valueOf(-1);
            }

            StringBuffer sql          = new StringBuffer();
            // The real database table name from the configuration, which can differ from the
            // VLINK_INI lookup name.
            String  dbtabnameVlinkIni = vlinkIni.dbtabname;
       
            for (i=0; i < vals.length; i++) {
            
                vlink_id = (Integer)vals[i][0];
                vlink_dir = (Integer)vals[i][1];
                vlink_name = (String)vals[i][2];

                sql.append("delete from " +
                           dbtabnameVlinkIni +
                           " where SE_IP = " +
                           "\'" + escapeSqlValue(SE_IP) + '\'');

                // rows with at least 6 values carry DOCSIS 3.0 channel data
                isDocsis3 = vals[i].length >= 6;
                if (!isDocsis3) { 
                    logcat.debug("doRemoveVlinkIni - delete " +
                        "(VLINK_ID,VLINK_DIRECTION,VLINK_NAME)=(" +
                        vlink_id + ',' + vlink_dir + ',' +
                        vlink_name + ')');
                    sql.append("and " +
                               "((VLINK_ID = " +
                               vlink_id.toString() + " and VLINK_DIRECTION" +
                               " = " + vlink_dir.toString() + ")" +
                               " or VLINK_NAME=" + '\'' +
                               escapeSqlValue(vlink_name) + "\')");
                } else {
                    // Rows of six or more values match by CHANNEL_ID and direction, or by
                    // CHANNEL_NAME. The vlink id is logged but is not part of the condition.
                    channel_id = (Integer)vals[i][3];
                    channel_name = (String)vals[i][4];
                    logcat.debug("doRemoveVlinkIni - delete " +
                    	"(CHANNEL_ID,VLINK_DIRECTION,CHANNEL_NAME)=(" + channel_id + ',' + 
                    	vlink_dir + ',' +
                    	channel_name + ')');
                    sql.append("and " +
                               "((CHANNEL_ID = " +
                               channel_id + " and VLINK_DIRECTION" +
                               " = " + vlink_dir + ")" +
                               " or CHANNEL_NAME=" + '\'' +
                               escapeSqlValue(channel_name) + "\')");
                       
                }

                sql.append(cmdSeparator);
            }

            // batch execution
            dbi.executeUpdateSequences(sql.toString());
            // The deletes are committed here on their own. When doUpdateVlinkIni calls this first,
            // the removal is already committed before any new row is inserted.
            dbi.commitBatch();

        } catch (Exception e) {

            // The row number is one-based and counts the row being built when the failure
            // happened.
            logcat.error("doRemoveVlinkIni - failed; the row " + (i+1)  + " of "+
                vals.length + " rows " +
                " the values are (VLINK_ID,VLINK_DIRECTION)=" + '(' +
                vlink_id +
                ',' + vlink_dir + ')',e);
            return Integer.valueOf(-1);
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }

        return Integer.valueOf(1);
    }

   
    /**
     * Runs doUpdateVlinkIni under a 60000 ms timeout. A nonzero timeout result gives -1; otherwise
     * the worker's result is returned, which is -1 on failure or the row count.
     */
    public Integer updateVlinkIni(final String SE_IP,  final Object[][] values) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                uviResult = doUpdateVlinkIni(SE_IP,values);
            }
        };
        long tec = execCodeWithTimeout(r, 60000);
        if (tec != 0) {
            return Integer.valueOf(-1);
        } else {
            return Integer.valueOf(uviResult.intValue());
        }
    }

    /**
     * Removes the links being reloaded, then inserts one eight-value row per input row: now, SE
     * IP, vlink id, direction, vlink name, channel id, channel name and CMTS name. Removal and
     * inserts use different inserters, so a failure during the inserts leaves the matching old
     * rows already deleted. The VLINK_INI inserter comes from the cache in getNonRDRDbInserter.
     * Returns the number of input rows.
     */
    public Integer doUpdateVlinkIni(String SE_IP, Object[][] values) {
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new java.util.Date().getTime());
        DbInserter dbi = null;

        try {
            dbi = getNonRDRDbInserter(VLINK_INI_TAB_NAME);

            if (dbi == null) {
                logcat.error("doUpdateVlinkIni - no inserter for VLINK");
                return Integer.valueOf(-1);
            }

            // Rows of this SE IP that match an incoming id/direction pair or name are deleted
            // first, so reloading the same links replaces them instead of adding rows. If that
            // fails, nothing is inserted.
            if (doRemoveVlinkIni(SE_IP,values, true) < 0) {
                logcat.error("doUpdateVlinkIni - removing old vlinks failed");
                return Integer.valueOf(-1);
            }

            Object[] vals = null;
            Object[] curr_vals = null;

            // One array is refilled for each row. Slots 0 and 1 stay fixed as the timestamp and
            // the SE IP.
            vals = new Object[]{now,
                SE_IP,
                null,
                null,
                null,
                null,
                null,
                null};

            for (int i=0; i<values.length; i++) {
                curr_vals = values[i];

                // Rows with six or more values take the 3.0 layout. The two default links
                // built by the CSV loader carry three values and go through the 2.0 branch.
                if ( curr_vals.length >= 6 ) {
                    Integer valVlinkId = (Integer) curr_vals[0];
                    Integer valVlinkDir = (Integer) curr_vals[1];
                    String  valVlinkName = (String) curr_vals[2];
                    Integer valChannelId = (Integer) curr_vals[3];
                    String  valChannelName = (String) curr_vals[4];
                    String  valCmtsName = (String) curr_vals[5];

                    logcat.debug("doUpdateVlinkIni - adding to " +
                         "batch (CHANNEL_ID,VLINK_DIRECTION,CHANNEL_NAME,VLINK_NAME,CMTS_NAME)=(" +
                         valChannelId + ',' + valVlinkDir + ',' + 
                         valChannelName + ',' + valVlinkName + ',' + 
                         valCmtsName + ')');

                    vals[2] = valVlinkId;
                    vals[3] = valVlinkDir;
                    vals[4] = valVlinkName;
                    vals[5] = valChannelId;
                    vals[6] = valChannelName;
                    vals[7] = valCmtsName;
                } else { //Docsis 2.0, the channel columns reuse VLINK_ID and VLINK_NAME

                    // Example: the row {5, 1, up5} is stored as {now, ip, 5, 1, up5, 5, up5,
                    // null}.
                    Integer valVlinkId = (Integer) curr_vals[0];
                    Integer valVlinkDir = (Integer) curr_vals[1];
                    String  valVlinkName = (String) curr_vals[2];

                    logcat.debug("doUpdateVlinkIni - adding to " +
                        "batch (VLINK_ID,VLINK_DIRECTION,VLINK_NAME)=(" +
                        valVlinkId + ',' + valVlinkDir + ',' +
                        valVlinkName + ')');

                    vals[2] = valVlinkId;
                    vals[3] = valVlinkDir;
                    vals[4] = valVlinkName;

                    vals[5] = valVlinkId;
                    vals[6] = valVlinkName;
                    // Clears the CMTS slot, which a preceding six-value row may have filled in the
                    // reused array.
                    vals[7] = null;
                }
                dbi.insert(vals);

                // flush the batch every 20 rows after the first 100
                if (i > 100 && i % 20 == 0) {
                    // Same flush rule as in doUpdateValuesIni: the first flush comes at i = 120
                    // with 121 rows queued, then one every 20 rows.
                    dbi.executeBatch();
                }
            }

            dbi.executeBatch();
            dbi.commitBatch();
        } catch (Exception e) {
            logcat.error("doUpdateVlinkIni - aborted", e);
            return Integer.valueOf(-1);
        }
        // The count includes any default links the caller appended, such as the two added by the
        // file loader.
        return Integer.valueOf(values.length);
    }

    /**
     * Parses a comma-separated file and validates every line before anything is written through
     * updateVlinkIni and its timeout. Each line holds an id, a direction and a name. A line of
     * more than three tokens also needs a channel id, a channel name and a CMTS name, and any
     * further tokens are kept after them. An invalid SE IP or line throws ValidatorException
     * before the database is touched. A file of 3 valid lines returns 5, because the two default
     * links are counted; a timeout or failure returns -1.
     */
    public Integer doUpdateVlinkIni(String SE_IP, String fileName) throws Exception {
       
        // The four sets catch duplicates within one file only. Rows already in the table are
        // handled by the removal in doUpdateVlinkIni.
        HashSet vlinkNamesSet = new HashSet(); // this set contains the vlink names.
        HashSet vlinkIDsSet = new HashSet(); // this set contains the vlink and direction as the value.
        HashSet channelNamesSet = new HashSet();
        HashSet channelIDsSet = new HashSet(); 
        Integer numRecords;
        boolean isDocsis3 = false;

        // Upper bound for vlink and channel ids. isInRange is inclusive, so 1 to 4095 are accepted
        // for file lines, and 0, which the default links use, is rejected.
        int max_id = 4095;

        List<Object[]> values = new LinkedList<Object[]>();

        if (!Util.isValidIP(SE_IP)) {
            throw new ValidatorException("Invalid SE IP " +  SE_IP);
        }


        LineNumberReader lr = null;
        try {
            lr = new LineNumberReader(new FileReader(fileName));
            String line;
            StringTokenizer st;
            int i;
            String token;
            Integer vlink_id,vlink_dir,channel_id;
            String vlink_name,channel_name;
            int numRead = 0;

            while ((line = lr.readLine()) != null) {
                // Blank lines are skipped before numRead is incremented, so the line numbers in
                // error messages count only non-blank lines.
                if (line.trim().length() == 0) {
                    continue;
                }
                numRead++;
                // StringTokenizer treats consecutive commas as one delimiter, so an empty field is
                // not seen: 5,,linkA yields two tokens, not three.
                st =  new StringTokenizer(line,",");
                // Sized to the token count so that extra trailing tokens have room after the fixed
                // fields.
                Object[] vals =  new Object[st.countTokens()];
                isDocsis3 = vals.length > 3; //For now the extra columns in an additional
                                             //CVS means DOCSIS 3.0, decide using the number
                                             //of tokens.
                token = st.nextToken();
                // formatInt returns null for text that is not an integer, and that case is
                // reported with the offending token.
                vlink_id = GenericTypeValidator.formatInt(token);

                if (vlink_id == null) {
                    throw new ValidatorException(
                    "Invalid VLINK ID " + token + " in the line " + numRead);
                }
                if (!GenericValidator.isInRange(vlink_id.intValue(),1,max_id)) {
                    throw new ValidatorException("Invalid VLINK ID " +
                        vlink_id + " out of the range 1-" + max_id + " in the line " +
                        numRead);
                }
                vals[0] = vlink_id;

                token = st.nextToken();
                vlink_dir = GenericTypeValidator.formatInt(token);
                if (vlink_dir == null) {
                    throw new ValidatorException(
                    "Invalid VLINK DIRECTION " + token + " in the line " + numRead);
                }
                // Direction must be 0 or 1. The default links pair direction 0 with the Up name
                // and direction 1 with the Down name.
                if (!GenericValidator.isInRange(vlink_dir.intValue(),0,1)) {
                    throw new ValidatorException("Invalid VLINK DIRECTION " +
                        vlink_dir.toString() + " out of the range 0-1 in the line " +
                        numRead);
                }
                vals[1] = vlink_dir;

                vlink_name = st.nextToken();
                if (vlink_name == null) {
                    throw new ValidatorException("Illegal VLINK NAME "  + vlink_name+
                            " in the line " + numRead);
                }
                // The blank check comes before the character check because isLegalCharsString
                // accepts an empty string.
                if (GenericValidator.isBlankOrNull(vlink_name)) {
                    throw new ValidatorException("Illegal VLINK NAME - blank " +
                        "or null in the line " + numRead);
                }
                // maxLength is inclusive, so a name of exactly 256 characters is accepted.
                if (!GenericValidator.maxLength(vlink_name,256)) {
                    throw new ValidatorException("Illegal VLINK NAME "  + vlink_name+
                        " - length more than 256 chars in the line " + numRead);
                }
                if (!isLegalCharsString(vlink_name)) {
                    throw new ValidatorException("Illegal VLINK NAME "  + vlink_name+
                        " - contains illegal chars in the line " + numRead);
                }
                vals[2] = vlink_name;

                i = 3; //extra index for 3.0 upgrades

                if ( !isDocsis3) {
                    // Direction and id form the key, so the same id may appear once per direction:
                    // keys 1_12 and 0_12 are both accepted.
                    String vlink_id_key = vlink_dir.toString() + "_" + vlink_id.toString();

                    if (vlinkIDsSet.contains(vlink_id_key)) {

                        throw new ValidatorException("Duplicate VLINK ID " +
                            vlink_id.toString() + " in the line " + numRead);
                    }
                    vlinkIDsSet.add(vlink_id_key);

                    if (vlinkNamesSet.contains(vlink_name)) {
                        throw new ValidatorException("Duplicate VLINK NAME " +
                            vlink_name + " in the line " + numRead);
                    }
                    vlinkNamesSet.add(vlink_name);

                } else { // Read from the extended CVS format 

                    token = st.nextToken();
                    channel_id = GenericTypeValidator.formatInt(token);

                    if (channel_id == null) {
                        throw new ValidatorException(
                            "Invalid CHANNEL ID " + token + " in the line " + numRead);
                    }
                    if (!GenericValidator.isInRange(channel_id.intValue(),1,max_id)) {
                        throw new ValidatorException(
                            "Invalid CHANNEL ID " + channel_id.toString() + " out of the range 1-" 
                            + max_id + " in the line " +
                            numRead);
                    }
                    vals[3] = channel_id;

                    channel_name = st.nextToken();
                    if (channel_name == null) {
                        throw new ValidatorException("Illegal CHANNEL NAME "  + channel_name+
                                " in the line " + numRead);
                    }
                    if (GenericValidator.isBlankOrNull(channel_name)) {
                        throw new ValidatorException("Illegal CHANNEL NAME - blank " +
                            "or null in the line " + numRead);
                    }
                    if (!GenericValidator.maxLength(channel_name,256)) {
                        throw new ValidatorException("Illegal CHANNEL NAME "  + channel_name+
                            " - length more than 256 chars in the line " + numRead);
                    }
                    if (!isLegalCharsString(channel_name)) {
                        throw new ValidatorException("Illegal CHANNEL NAME "  + channel_name+
                            " - contains illegal chars in the line " + numRead);
                    }
                    vals[4] = channel_name;

                    // Channel ids use the same direction-and-id key as vlinks but in a separate
                    // set, so a channel id may equal a vlink id.
                    String channel_id_key = vlink_dir.toString() + "_" + channel_id.toString();

                    if (channelIDsSet.contains(channel_id_key)) {

                        throw new ValidatorException("Duplicate CHANNEL ID " +
                            channel_id + " in the line " + numRead);
                    }
                    channelIDsSet.add(channel_id_key);

                    if (channelNamesSet.contains(channel_name)) {
                        throw new ValidatorException("Duplicate CHANNEL NAME " +
                            channel_name + " in the line " + numRead);
                    }
                    channelNamesSet.add(channel_name);

                    String cmts_name = st.nextToken();
                    if (cmts_name == null) {
                        throw new ValidatorException("Illegal CMTS NAME "  + cmts_name+
                                " in the line " + numRead);
                    }
                    if (GenericValidator.isBlankOrNull(cmts_name)) {
                        throw new ValidatorException("Illegal CMTS NAME - blank " +
                            "or null in the line " + numRead);
                    }
                    if (!GenericValidator.maxLength(cmts_name,256)) {
                        throw new ValidatorException("Illegal CMTS NAME "  + cmts_name+
                            " - length more than 256 chars in the line " + numRead);
                    }
                    if (!isLegalCharsString(cmts_name)) {
                        throw new ValidatorException("Illegal CMTS NAME "  + cmts_name+
                            " - contains illegal chars in the line " + numRead);
                    }
                    vals[5] = cmts_name;

                    // For three-token lines i stays at 3 and the loop below finds no tokens left.
                    // Extra tokens are therefore kept only for lines of the longer layout,
                    // starting at index 6.
                    i += 3; // next slot is 6
                }



                // Add the rest of the tokens;
 
                while (st.hasMoreTokens()) {
                    vals[i] = st.nextToken();
                    i++;
                }

                values.add(vals);
            }

            // Always add the default virtual links
            values.add(new Object[]{Integer.valueOf(0),
                                     Integer.valueOf(1),
                                     "Default Virtual Link Down"});

            // The default links are added after validation, which is why their id of 0 is accepted
            // and why they never meet the duplicate checks.
            values.add(new Object[]{Integer.valueOf(0),
                                     Integer.valueOf(0),
                                     "Default Virtual Link Up"});



            // Copies the list into an array in the same order: file lines first, the two default
            // links last.
            Object[][] arVlinks = new Object[values.size()][];

            i = 0;
            for (Object[] vlink : values) {
                arVlinks[i] = vlink;
                i++;
            }

            // Goes through the timeout wrapper, so a timeout or failure comes back as -1 rather
            // than as an exception.
            numRecords =  updateVlinkIni(SE_IP,(Object[][])arVlinks);

        } catch (Exception e) {
            // Exceptions are rethrown unchanged, and the finally block closes the reader on every
            // path.
            throw e;
        } finally {
            if (lr != null) {
                lr.close();
            }
        }
        return new Integer(numRecords);

    }

    /**
     * Joins the tags with commas and no trailing comma, using the counter to spot the first
     * element. Example: tags 7 and 9 give 7,9 or 9,7, since HashSet order is unspecified. With no
     * unknown tags the result is an empty string.
     */
    private String unknownTagsAsString() {
        String result = "";
        int zero = 0;

        Iterator iter = unknownTags.iterator();
        while (iter.hasNext()) {
            String s = ((Long)iter.next()).toString();
            result = result + (zero==0?s : ("," + s));
            zero += 1;
        }
        return result;
    }

    /**
     * Puts each name on its own line using the platform line separator, including after the last
     * name. An empty iterator gives an empty string.
     */
    private static String tableNamesIteratorToString(Iterator tableNamesIterator) {
        String EOL = System.getProperty("line.separator");

        String result = "";
        while(tableNamesIterator.hasNext()) {
           result += tableNamesIterator.next() + EOL;
        }
        return result;
    }
    /**
     * Builds a bare instance, points the static configDir at ~/cm/config, loads the configuration
     * and maps each table's tag to its name. Setting configDir here changes it for every adapter
     * in the JVM. Tables without a tag all go under the null key, which HashMap allows once, so
     * only the last such table remains.
     */
    public static HashMap getTagsTablesMapping() throws Exception {
        HashMap hm = new HashMap();
        JDBCAdapter me = new JDBCAdapter();
        configDir = me.parseHomeEscape("~/cm/config");
        me.loadConfFiles();

        Iterator it = me.tablesConf.getTablesIterator();
        while(it.hasNext()) {
            DBTable spec = (DBTable)(it.next());
            hm.put(spec.getTag(), spec.getName());
        }
        return hm;
    }
    /**
     * getDBType returns null for an unrecognised URL, and callers compare with ==, so such a URL
     * matches none of these constants.
     */
    public  enum DBType {SYBASE_TYPE, ORACLE_TYPE, MYSQL_TYPE};

    /**
     * Loads the configuration into a bare instance without setting configDir, then reads the TAC
     * values. Loading failures are logged and an empty set is returned. Database errors inside
     * getIMEIfromDB give whatever set that method holds at the time.
     */
    public static HashSet<String> getIMEITACData() throws IOException {

        HashSet<String> tacSet = null;
        try {
            tacSet = new HashSet();
            JDBCAdapter me = new JDBCAdapter();
            me.loadConfFiles();
            tacSet = me.getIMEIfromDB();
            logcat.debug("Retrieved the IMEI TAC data from DB");
        } catch (Exception e) {
            logcat.error("getIMEITACData - got Exception " + e.getMessage());
        }

        return tacSet;

    }

    private DBType getDBType(){

        String dburl = tablesConf.getDbInfo().getUrl();
        DBType dbtype = null;

        if ( dburl.indexOf("sybase") >= 0 ) {
            dbtype = DBType.SYBASE_TYPE;
        } else
        if ( dburl.indexOf("oracle") >= 0 ) {
            dbtype = DBType.ORACLE_TYPE;
        } else
        if ( dburl.indexOf("mysql") >= 0) {
            dbtype = DBType.MYSQL_TYPE;
        }else{
            logcat.error("db type isn't recognizable");
        }

        return dbtype;
    }


    /**
     * Adds field col_id of the table's configuration as a new column, but only when the table
     * exists and getDBColumnCount returns exactly col_id. Example: a table of 5 columns gets field
     * 5 and then has 6, so a second run of the same call sees 6 and does nothing. Calls for one
     * table must therefore go in ascending index order. Errors recognised for the detected
     * database type become a warning, any other exception is rethrown, and the inserter is closed
     * in finally.
     */
    private static void addColumn(JDBCAdapter jdbc_adapter, String table_name, int col_id) throws Exception {
        DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
                                dbOperationsTimeout,
                                templateDir,
                                batchSize,
                                transSize,
                                commitInterval,
                                false);

        // Renders the table's database name, the field name and its SQL type. It adds not before
        // null when the field's notnull option is the string true.
        String ddlTmpl  = "alter table $table.dbtabname " + 
                          "add $field.name " +
                           "#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end null";

        // Existence is checked by name pattern under the RDR feature. When the table is missing,
        // everything is skipped and the call returns quietly.
        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, "RDR").hasNext();

        Object [][] moreContext = new Object [2][2];

        String ddl = null;
        // Starts as the index text so that warnings still name something if the failure comes
        // before the field is looked up.
        String field_name = String.valueOf(col_id);

        DBType dbtype = jdbc_adapter.getDBType();

        try {

        if (isTableExists) {
    
            DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
             
            moreContext [0][0] = "table";
            moreContext [0][1] = dbtable;

            moreContext [1][0] = "field";

            // col_id is a zero-based index into the configured field list, not a database column
            // position.
            DBColumn dbfield = (DBColumn) dbtable.getFields().get(col_id);
            field_name = dbfield.getName();
            moreContext [1][1] = dbfield;

            ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                                      jdbc_adapter.tablesConf.getDbInfo(),
                                      ddlTmpl, moreContext);

            int columnCount = dbi.getDBColumnCount(table_name);
           
            if (col_id == columnCount) {
                dbi.executeUpdate(ddl);
                System.out.println("Column " + field_name + " added to "+ table_name);
            }
        }

        }catch (SQLException e) {
            int errCode = e.getErrorCode();
            // error codes meaning the column already exists
            if( (dbtype == DBType.SYBASE_TYPE && errCode == 2705)
                 ||  (dbtype == DBType.ORACLE_TYPE && errCode == 1430)

                ||  (dbtype == DBType.MYSQL_TYPE && errCode == 1060) ) {

                // A column that already exists is reported only as a warning, which lets the
                // upgrade commands be rerun.
                System.err.println("Warning: the column " + field_name + " wasn't added to "+ table_name);
                System.err.println(e.getMessage());
                return;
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
     * Creates an index on one column when the table exists and getIndexName reports no index of
     * that name. The statement is plain text run through quickParseTemplate, and the context's
     * field entry stays null. Any SQLException is printed as a warning and swallowed, unlike
     * addColumn, which tolerates only recognised codes.
     */
    private static void addIndex(JDBCAdapter jdbc_adapter,String table_name,String index_name,String column_name)throws Exception{

        DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
                               dbOperationsTimeout,
                               templateDir,
                               batchSize,
                               transSize,
                               commitInterval,
                               false);

        // Example: IMEI_DEVICETYPE_I1, IMEI_DEVICETYPE and IMEI_TAC give create index
        // IMEI_DEVICETYPE_I1 on IMEI_DEVICETYPE(IMEI_TAC).
        StringBuilder str =new StringBuilder().append(" create index ")
                           .append(index_name)
                           .append(" on ")
                           .append(table_name)
                           .append("(")
                           .append(column_name)
                           .append(")");

        String ddlTmpl  = str.toString();

        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, "RDR").hasNext();

        Object [][] moreContext = new Object [2][2];

        String ddl = null;
        DBType dbtype = jdbc_adapter.getDBType();

        try {

        if (isTableExists) {

            DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
            moreContext [0][0] = "table";
            moreContext [0][1] = dbtable;

            moreContext [1][0] = "field";

            ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                                      jdbc_adapter.tablesConf.getDbInfo(),
                                      ddlTmpl, moreContext);

            boolean index  = dbi.getIndexName(table_name,index_name,dbtype);

            if (! index ) {
                dbi.executeUpdate(ddl);
                System.out.println("Index added to "+ table_name);
            }
        }

        }catch (SQLException e) {

            System.err.println("Warning: the index " + index_name + " wasn't added to "+ table_name);
            System.err.println(e.getMessage());
            return;
        } catch (Exception e) {
            throw e;
        } finally {
            dbi.close();
        }
    }


    /**
     * Fills CHANNEL_ID and CHANNEL_NAME from VLINK_ID and VLINK_NAME wherever either is null. This
     * gives old rows the same layout that doUpdateVlinkIni writes for short rows. Rows already
     * filled are untouched, so a rerun changes nothing. It must run after the channel columns
     * exist, the order -updateDbObjects follows. SQLException is logged and rethrown, and the
     * inserter is closed in finally.
     */
    private static void copyColumns(JDBCAdapter jdbc_adapter,String table_name)throws Exception{

        String query = new StringBuilder().append("UPDATE ")
                                          .append(table_name)
                                          .append(" SET CHANNEL_ID = VLINK_ID, ")
                                          .append("CHANNEL_NAME = VLINK_NAME ")
                                          .append("WHERE CHANNEL_ID IS NULL OR CHANNEL_NAME IS NULL")
                                          .toString();

        DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
                                dbOperationsTimeout,
                                templateDir,
                                batchSize,
                                transSize,
                                commitInterval,
                                false);

        boolean isTableExists = dbi.getExistingTablesByPattern(table_name,"RDR").hasNext();
        try {
            if(isTableExists) {
               String sql = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(), jdbc_adapter.tablesConf.getDbInfo(),query);
               dbi.executeUpdateSequence(sql);
               System.out.println("VLINK_INI table columns copied");
            }
        } catch (SQLException e){
            logcat.error(" copyColumns: Columns were not copied");
            throw e;
        } finally {
            dbi.close();
        }
    }

    /**
     * Renders the field's type from the template using moreContext, which must already hold the
     * table and the field. It compares the result, trimmed and ignoring case, with the type the
     * database reports. Example: a column reported as varchar(64) and a rendered VARCHAR(64) give
     * true, meaning no alter is needed.
     */
    public static  boolean alterSybaseColumn(JDBCAdapter jdbc_adapter,String tablename, int col_id, DbInserter dbi, DBTable dbtables, Object [][] moreContext) throws Exception{
         String datatype   = "#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end";
         DBColumn dbfield = (DBColumn) dbtables.getFields().get(col_id);
         String dbcoltype = dbi.getDBColumnType(dbfield.getName(), tablename); 
         String newcoltype    = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                                      jdbc_adapter.tablesConf.getDbInfo(),
                                       datatype, moreContext);

         if (dbcoltype.equalsIgnoreCase(newcoltype.trim())) { 
             return true;
         } 
       
         return false;
     }

    /**
     * Changes a column to the type its configuration field gives, using a modify clause. Tables of
     * ORACLE_TYPE are skipped entirely. For SYBASE_TYPE the statement runs only when
     * alterSybaseColumn finds that the type differs; other types always run it. A SQLException
     * whose message contains Data truncation: is a warning on SYBASE_TYPE and MYSQL_TYPE and is
     * rethrown otherwise.
     */
    private static void alterColumn(JDBCAdapter jdbc_adapter, String table_name, int col_id) throws Exception {
        DbInserter dbi = new DbInserter(jdbc_adapter.tablesConf.getDbInfo(),
                                dbOperationsTimeout,
                                templateDir,
                                batchSize,
                                transSize,
                                commitInterval,
                                false);

        // Same template as in addColumn apart from modify, so the column keeps its name and takes
        // the configured type and nullability.
        String ddlTmpl  = "alter table $table.dbtabname " +
                          "modify $field.name " +
                           "#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end null";

        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, "RDR").hasNext();

        Object [][] moreContext = new Object [2][2];

        String ddl = null;
        String field_name = String.valueOf(col_id);

        DBType dbtype = jdbc_adapter.getDBType();

        try {

        if (isTableExists && ( dbtype != DBType.ORACLE_TYPE ) ) {

            DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);

            moreContext [0][0] = "table";
            moreContext [0][1] = dbtable;

            moreContext [1][0] = "field";

            DBColumn dbfield = (DBColumn) dbtable.getFields().get(col_id);
            field_name = dbfield.getName();
            moreContext [1][1] = dbfield;

            ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                                      jdbc_adapter.tablesConf.getDbInfo(),
                                      ddlTmpl, moreContext);
            if ( dbtype == DBType.SYBASE_TYPE) { 
               boolean altertable = alterSybaseColumn(jdbc_adapter, table_name, col_id, dbi, dbtable, moreContext);
               if (!altertable) {
                  dbi.executeUpdate(ddl);
                  System.out.println("Column " + field_name + " altered in the " + table_name + " table ");
               }
            }else{
               dbi.executeUpdate(ddl);
               System.out.println("Column " + field_name + " altered in the " + table_name + " table ");
            }
        }

        }catch (SQLException e) {
            // The message is printed to standard output before the decision, so even rethrown
            // errors appear there.
            String errMsg = e.getMessage();
            System.out.println(e.getMessage());
            if( ( dbtype == DBType.SYBASE_TYPE && errMsg.contains("Data truncation:") )
               || ( dbtype == DBType.MYSQL_TYPE && errMsg.contains("Data truncation:") ) ) {

                System.err.println("Warning: the column " + field_name + " wasn't altered in the " + table_name + " table");
                System.err.println(e.getMessage());
                return;
            } else {
                throw e;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            dbi.close();
        }
    }
    


    /** Command line utility for DB maintenance; the first argument selects the operation.
    */
    public static void main(String[] args) throws Exception {

          // Patterns for getExistingTablesByPattern. % is the SQL LIKE wildcard, so RPT_% selects
          // tables whose names start with RPT followed by any character.
          String RPT_TABLES_PATTERN = "RPT_%";
          String ALL_TABLES_PATTERN = "%";

          // Exceptions other than the three caught at the end leave main uncaught, so the JVM ends
          // with its own status instead of one of these codes.
          int ES_OK                         = 0; //exit status OK
          int ES_WRONG_ARG                  = 1; //wrong argument in command line
          int ES_DB_CONN_FAILURE            = 2; //db connection failed
          int ES_PER_DELETE_NOT_SUPPORTED   = 4;
          int ES_PER_DELETE_NOT_CREATED     = 5;
          int ES_IO_PROBLEM                 = 6;
          int ES_INVALID_USAGE              = 7;
        // The bare instance never runs init, so no RDR inserter or rate timer exists, and each
        // command opens its own inserter. configDir is fixed to ~/cm/config before the
        // configuration is loaded.
        JDBCAdapter me = new JDBCAdapter();

        configDir = me.parseHomeEscape("~/cm/config");

        me.loadConfFiles();

        // args[0] is read without a length check. A command that matches none of the branches
        // falls through to exit code 0 with no output.
        try {
            if(args[0].equalsIgnoreCase("-debug")) {
                System.out.println("allTables is: " + me.tablesConf.getAllTables());
                System.out.println("dbInfo is: " + me.tablesConf.getDbInfo());
            } else
            if(args[0].equalsIgnoreCase("-parse")) {
                if (args.length < 2) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                          me.tablesConf.getDbInfo(),
                                          args[1]);
                System.out.println(sql);
            } else
            if(args[0].equalsIgnoreCase("-executeQuery")) {
                if (args.length < 2) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                  me.tablesConf.getDbInfo(),
                                  args[1]);
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        false);
                dbi.printExecuteQuery(sql);
            } else 
            if(args[0].equalsIgnoreCase("-executeColumnSizeQuery")) {
               if (args.length < 3) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
               }
               int columnLen = Integer.parseInt(args[2]);
               String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                  me.tablesConf.getDbInfo(),
                                  args[1]);
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        false);
                dbi.printColumnSizeExecuteQuery(sql, columnLen);
            } else
            if(args[0].equalsIgnoreCase("-executeUpdate")) {
                if (args.length < 2) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                  me.tablesConf.getDbInfo(),
                                  args[1]);
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        false);
                // Runs the rendered text as a sequence of update statements.
                dbi.executeUpdateSequence(sql);
            } else
            if(args[0].equalsIgnoreCase("-createPeriodicDeleteProcs")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        true);
                StringBuffer dbVersion= new StringBuffer();
                if(!dbi.supportsStoredProcedures(dbVersion)) {
                    System.out.println("Periodic delete not supported for " + dbVersion.toString());
                    System.exit(ES_PER_DELETE_NOT_SUPPORTED);
                }
                Iterator itTables = dbi.getExistingTablesByPattern(RPT_TABLES_PATTERN, FEATURE);
                while(itTables.hasNext()) {
                    String dbtabname = (String)itTables.next();
                    DBTable table = me.tablesConf.getTableConfForDbTabName(dbtabname);
                    if(table!=null) { // Don't try to create periodic delete for tables we have no conf for
                        // First drop existing procedure (of there's such)
                        if(dbi.isProcExists(table.getPerDelSPname())) {
                            Object[][] moreContext = { {"table", table} };
                            String tmplPD = "#parse(\"drop_periodic_delete_proc.vm\")";
                            String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                                  me.tablesConf.getDbInfo(),
                                                  tmplPD, moreContext);
                            dbi.executeUpdate(sql);
                            System.out.println("Old periodic procedure for table " + dbtabname + " has been dropped.");
                        }
                        // indexIsEndtime is computed for each table and passed to the creation
                        // template together with the table config.
                        Object[][] moreContext = { {"table", table}, {"indexIsEndtime", new Boolean(dbi.indexIsEndtime(table.dbtabname))} };
                        String tmplPD = "#parse(\"create_periodic_delete_proc.vm\")";
                        String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                              me.tablesConf.getDbInfo(),
                                              tmplPD, moreContext);
                        dbi.executeUpdate(sql);
                        System.out.println("Periodic procedure for table " + dbtabname + " has been created.");
                    }
                }

            } else
            if(args[0].equalsIgnoreCase("-runPeriodicDeleteProc")) {
                if (args.length < 3) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String dbTabName = args[1];
                String days2leave = args[2];
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                                templateDir,
                                                batchSize,
                                                transSize,
                                                commitInterval,
                                        true);
                StringBuffer dbVersion= new StringBuffer();
                if(!dbi.supportsStoredProcedures(dbVersion)) {
                    System.out.println("Periodic delete not supported for " + dbVersion.toString());
                    System.exit(ES_PER_DELETE_NOT_SUPPORTED);
                } else if(!dbi.isProcExists(me.tablesConf.getTableConfForDbTabName(dbTabName).getPerDelSPname())) {
                    System.out.println("Periodic delete not created. Use user guide to create periodic delete procedures.");
                    System.exit(ES_PER_DELETE_NOT_CREATED);
                }
                Object[][] moreContext = { {"table", me.tablesConf.getTableConfForDbTabName(dbTabName)}, {"DAYS2LEAVE", days2leave} };
                String tmplPD = "#parse(\"run_periodic_delete_proc.vm\")";
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                  me.tablesConf.getDbInfo(),
                                  tmplPD, moreContext);
                System.out.println("Starting periodic delete for " + dbTabName + " keeping " + days2leave + " days");
                int rowNum = (Integer)dbi.executeCallableStatement(sql, Types.INTEGER);
                System.out.println("Deleted rows: " + rowNum + " from the table " + dbTabName);
            } else
            if(args[0].equalsIgnoreCase("-dbRptTablesNamesList")) {
                // Lists the existing RPT_ tables under the RDR feature, one per line.
                // -dbAllTablesNamesList below does the same for every table.
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        false);
                System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern(RPT_TABLES_PATTERN, FEATURE)));
            } else
            if(args[0].equalsIgnoreCase("-dbAllTablesNamesList")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        false);
                System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern(ALL_TABLES_PATTERN, FEATURE)));
            }

            else
            // format:
            //       -dbTables <timeout> <list_of_tables> <true_if_for_count_false_if_not>
            if(args[0].equalsIgnoreCase("-dbTables")) {
                if (args.length != 4) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                // This argument overrides the configured operations timeout for this command's
                // inserter only.
                int timeout = Integer.parseInt(args[1]);
                // Matching is by whole name in the lowercased list. Table names in the shared
                // config are lowercased in place.
                String tablesList = args[2].toLowerCase();
                String countFlag = args[3].toString();
                Vector existingTables = new Vector();
                Iterator itAllTables = me.tablesConf.getTablesIterator();
                while(itAllTables.hasNext()) {
                    DBTable dbtable  = (DBTable)itAllTables.next();
                    if(dbtable.dbtabname!=null) {
                        dbtable.dbtabname = dbtable.dbtabname.toLowerCase();
                        // Matches the table name as a whole word, where word characters are a-z,
                        // 0-9, _, $ and #. Example: in rpt_sur,rpt_lur both rpt_sur and rpt_lur
                        // match, but rpt_su does not. (?s) lets the surrounding text span line
                        // breaks, and Pattern.quote keeps the name literal.
                        if(tablesList.matches("(?s)(.*[^a-z0-9_$#])?" + java.util.regex.Pattern.quote(dbtable.dbtabname) + "([^a-z0-9_$#].*)?")) {
                            existingTables.add(dbtable);
                        }
                    }
                }
                if(existingTables.size()>0) {
                    String query;
                    // Both templates emit one fragment per table, taken from its sql.dbtablecount
                    // or sql.dbtable entry, and put union before every fragment after the first.
                    // Three tables give A union B union C. $first tracks whether a fragment has
                    // already been emitted.
                    if (countFlag.equalsIgnoreCase("true")) {
                        query = new String ("#set($first = \"no\") #foreach ($table in $tables) " +
                                            " #if ($velocityCount > 1) #if ($first == \"yes\") union #end #end $table.sql.dbtablecount " +
                                            "#set($first = \"yes\") #end");
                    }else{
                        query = new String ("#set($first = \"no\") #foreach ($table in $tables) " +
                                            " #if ($velocityCount > 1) #if ($first == \"yes\") union #end #end $table.sql.dbtable " +
                                            "#set($first = \"yes\") #end");
                    }
                    // Only the tables matched above are given to the template, not the full
                    // configuration.
                    DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                            timeout,
                                            templateDir,
                                            batchSize,
                                            transSize,
                                            commitInterval,
                                            false);
                    String sql = me.tablesConf.quickParseTemplate(existingTables, me.tablesConf.getDbInfo(), query);
                    dbi.printExecuteQuery(sql);
                } else
                System.out.println("No tables exist");
            } else
            // Loads the virtual links from a CSV file into VLINK_INI
            if(args[0].equalsIgnoreCase("-updateVlinks")) {
                if (args.length != 3) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String SE_IP = args[1];
                String fileName = args[2];
                // Prints the count from doUpdateVlinkIni, which includes the two default links and
                // is -1 on timeout or failure.
                Integer numRows = me.doUpdateVlinkIni(SE_IP, fileName);
                System.out.println(numRows.toString() + " records updated.");
            }else
            if(args[0].equalsIgnoreCase("-updateDbObjects")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                // The three fields must be added in this ascending order, because addColumn adds a
                // field only when the live column count equals its index. copyColumns then fills
                // the new channel columns.
                addColumn(me, VLINK_INI_TAB_NAME, 5); // 5 CHANNEL_ID
                addColumn(me, VLINK_INI_TAB_NAME, 6); // 6 CHANNEL_NAME
                addColumn(me, VLINK_INI_TAB_NAME, 7); // 7 CMTS_NAME

                //updated the table for channel_id and channel_name
                copyColumns(me,  VLINK_INI_TAB_NAME);
            } else
   
            if(args[0].equalsIgnoreCase("-upgradeIndex")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                // Each addIndex call is independent: a failure on one table is printed as a
                // warning and the next call still runs.
                addIndex(me, IMEI_DEVICETYPE_TAB_NAME, IMEI_DEVICETYPE_IND_NAME, IMEI_TAC_COL_NAME);
                addIndex(me, MEID_DEVICETYPE_TAB_NAME, MEID_DEVICETYPE_IND_NAME, MEID_TAC_COL_NAME);
                              
                addIndex(me, VALUES_INI_TAB_NAME, VALUES_INI_IND_NAME, TIMESTAMP_COL_NAME);
                addIndex(me, VLINK_INI_TAB_NAME, VLINK_INI_IND_NAME, TIMESTAMP_COL_NAME);
            }else

            if(args[0].equalsIgnoreCase("-upgradeSPAMTable")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                // Fields 20 to 34 are added in ascending order, one call each, so each addition
                // makes the column count match the next index.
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
                addColumn(me, SPAM_TAB_NAME, 32);
                addColumn(me, SPAM_TAB_NAME, 33);
                addColumn(me, SPAM_TAB_NAME, 34);

            }else
            if(args[0].equalsIgnoreCase("-upgradeTRTable")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                
                // Fields 27 to 29. On a table that already has them, every call does nothing.
                addColumn(me, TR_TAB_NAME, 27);     
                addColumn(me, TR_TAB_NAME, 28); 
                addColumn(me, TR_TAB_NAME, 29);  
            }else
            if(args[0].equalsIgnoreCase("-upgradeSURTable")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, SUR_TAB_NAME, 15);
                addColumn(me, SUR_TAB_NAME, 16);
               

            }else 
            if(args[0].equalsIgnoreCase("-upgradeVLURTable")) {
                // This command and -upgradePURTable do not check the argument count, so extra
                // arguments are ignored.
                addColumn(me   , VLUR_TAB_NAME, 17);
                addColumn(me   , VLUR_TAB_NAME, 18);

            }else
            if(args[0].equalsIgnoreCase("-upgradePURTable")) {
                addColumn(me, PUR_TAB_NAME, 16); 
                addColumn(me, PUR_TAB_NAME, 17); 

            }else
            if(args[0].equalsIgnoreCase("-upgradeLURTable")) {
                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
    
                // Existing fields 5 to 14 are altered before fields 15 to 17 are added.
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
                addColumn(me, LUR_TAB_NAME, 16);
                addColumn(me, LUR_TAB_NAME, 17);

            }else
            if(args[0].equalsIgnoreCase("-upgradeRPTTables")) {

                // Local constants. PUR_TAB_NAME and VLUR_TAB_NAME shadow the class fields and hold
                // the same values.
                final String PERIOD0_TAB_NAME = "RPT_TOPS_PERIOD0";
                final String PERIOD1_TAB_NAME = "RPT_TOPS_PERIOD1";
                final String PEAK_TAB_NAME = "RPT_TOPS_PEAK_PERIOD";
                final String PERIOD0_CUM_TAB_NAME = "RPT_TOPS_PERIOD0_CUMULATIVE";
                final String PERIOD1_CUM_TAB_NAME = "RPT_TOPS_PERIOD1_CUMULATIVE";
                final String PEAK_CUM_TAB_NAME = "RPT_TOPS_PEAK_CUMULATIVE";

                final String ZUR_TAB_NAME = "RPT_ZUR";
                final String PUR_TAB_NAME = "RPT_PUR";
                final String VLUR_TAB_NAME = "RPT_VLUR";
                final String MEDIA_TAB_NAME = "RPT_MEDIA";
                final String UVLINK_TAB_NAME = "RPT_UVLINK";
                final String DVLINK_TAB_NAME = "RPT_DVLINK";
                final String GUR_TAB_NAME = "RPT_GUR";
                final String VIDEO_TUR_DOMAINS_TAB_NAME = "RPT_TOP_VIDEO_DOMAINS";
                final String VIDEO_TUR_HOSTS_TAB_NAME = "RPT_TOP_VIDEO_HOSTS";

                if (args.length != 1) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }

                // Calls are interleaved across tables, but each table's indexes still rise as
                // addColumn requires: 7 then 8 for the period tables, and 10 then 11 for the
                // cumulative ones.
                addColumn(me   , PERIOD0_TAB_NAME, 7);
                addColumn(me   , PERIOD1_TAB_NAME, 7);
                addColumn(me   , PEAK_TAB_NAME, 7);

                addColumn(me   , PERIOD0_CUM_TAB_NAME, 10);
                addColumn(me   , PERIOD1_CUM_TAB_NAME, 10);
                addColumn(me   , PEAK_CUM_TAB_NAME, 10);

                addColumn(me   , PERIOD0_TAB_NAME, 8);
                addColumn(me   , PERIOD1_TAB_NAME, 8);
                addColumn(me   , PEAK_TAB_NAME, 8);

                addColumn(me   , PERIOD0_CUM_TAB_NAME, 11);
                addColumn(me   , PERIOD1_CUM_TAB_NAME, 11);
                addColumn(me   , PEAK_CUM_TAB_NAME, 11);

                addColumn(me   , ZUR_TAB_NAME, 15);
                addColumn(me   , PUR_TAB_NAME, 15);
                addColumn(me   , VLUR_TAB_NAME, 16);

                addColumn(me, MEDIA_TAB_NAME, 29);
                addColumn(me, MEDIA_TAB_NAME, 30);
                addColumn(me, MEDIA_TAB_NAME, 31);

                addColumn(me, UVLINK_TAB_NAME, 16);
                addColumn(me, DVLINK_TAB_NAME, 16);

                // The alter calls come after all the additions and do not depend on the column
                // count.
                alterColumn(me, UVLINK_TAB_NAME, 10);
                alterColumn(me, DVLINK_TAB_NAME, 10);
                alterColumn(me, UVLINK_TAB_NAME, 11);
                alterColumn(me, DVLINK_TAB_NAME, 11);

                alterColumn(me, VLUR_TAB_NAME, 9); 
                alterColumn(me, VLUR_TAB_NAME, 10);

                alterColumn(me, PUR_TAB_NAME, 8);
                alterColumn(me, PUR_TAB_NAME, 9);
               
                alterColumn(me, SUR_TAB_NAME, 11);
                alterColumn(me, SUR_TAB_NAME, 12);

                alterColumn(me, ZUR_TAB_NAME, 8);
                alterColumn(me, ZUR_TAB_NAME, 9);

                alterColumn(me, GUR_TAB_NAME, 31);   
                alterColumn(me, GUR_TAB_NAME, 32);

                addColumn(me, VIDEO_TUR_DOMAINS_TAB_NAME, 13);
                addColumn(me, VIDEO_TUR_DOMAINS_TAB_NAME, 14);

                addColumn(me, VIDEO_TUR_HOSTS_TAB_NAME, 14);
                addColumn(me, VIDEO_TUR_HOSTS_TAB_NAME, 15);


            }else

            if(args[0].equalsIgnoreCase("-createPartitions")) {
               if (args.length != 2) {
                    logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
               }
               // Both procedures must already exist. args[1] is passed with the E_RDR_ prefix and
               // both procedure names to executePartitionCallableStatement.
               final String PROC_CREATE = "CREATE_TABLE_PARTITION";
               final String PROC_ADD_DROP = "ADD_DROP_PARTITIONS";
               DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                                        dbOperationsTimeout,
                                        templateDir,
                                        batchSize,
                                        transSize,
                                        commitInterval,
                                        false);

               if (dbi.isProcExists (PROC_CREATE) && dbi.isProcExists(PROC_ADD_DROP) ) {
                  dbi.executePartitionCallableStatement (args[1],"E_RDR_",PROC_CREATE,PROC_ADD_DROP);    
               } 
               else {
                   System.out.println("Required procedure does not exist .\n" + 
                      "Run ~scmscm/scripts/loadsqlprocedures.sh script and try again ");
               }
            }else
            //**  arguments for  DeviceTypeMapping
            //    --IMEI --r  	: To clear the IMEI device type table
            //              --u CVS file: load the data from the given CVS file to IMEI device type Table
            //
            //    --MEID --r   	: To clear the MEID device type table
            //             --u CVS file: load the data from the given CVS file to MEID device type Table
            //
            // Erase previous mapping then creates the mapping according to file given
            if(args[0].equalsIgnoreCase ("-DeviceTypeMapping")) {
            	// args[1] is read before any length check. --r clears the table, and --u replaces
            	// its contents from the file in args[3]. A valid option with the wrong argument
            	// count does nothing and still exits 0.
            	if(args[1]!=null && args[1].equalsIgnoreCase("--IMEI")){

                    if( args.length == 3 && args[2].equalsIgnoreCase("--r")   ){
                        int returned = me.doDeviceTypeMapping("remove", null, "IMEI", IMEI_DEVICETYPE_TAB_NAME);
                        if(returned >= 0){
                	    System.out.println("Cleared all the records in the IMEI_DEVEICETYPE Table");
                        }
                    } else if ( args.length == 4 && args[2].equalsIgnoreCase("--u")) {
                        String fileName = args[3];
                        int returned = me.doDeviceTypeMapping("update", fileName, "IMEI", IMEI_DEVICETYPE_TAB_NAME);
                        // Nothing is printed for -1 or for a file that produced no rows.
                        if(returned > 0){
                	    System.out.println(returned + " records Inserted into the " + IMEI_DEVICETYPE_TAB_NAME + " table");
                        }
                    }

	      } else if(args[1]!=null && args[1].equalsIgnoreCase("--MEID")) {

                    if( args.length == 3 && args[2].equalsIgnoreCase("--r")   ){
                        int returned = me.doDeviceTypeMapping("remove", null, "MEID", MEID_DEVICETYPE_TAB_NAME);
                        if(returned >= 0){
                	    System.out.println("Cleared all the records in the MEID_DEVICETYPE Table");
                        }
                    } else if ( args.length == 4 && args[2].equalsIgnoreCase("--u")) {
                        String fileName = args[3];
                         int returned = me.doDeviceTypeMapping("update", fileName, "MEID", MEID_DEVICETYPE_TAB_NAME);
                        if(returned > 0){
                	    System.out.println(returned + " records Inserted into the " + MEID_DEVICETYPE_TAB_NAME + " table");
                        }
                    }
                }
                else{
                        logcat.warn("usage: ...");
                        System.out.println("Invalid arguments for the options !! ");
                        System.exit(ES_WRONG_ARG);
               	     }
	       } else 
               if(args[0] != null && args[0].equalsIgnoreCase("-updateOSFP")) {
                   String fileName = args[1];
                   int count = me.updateOSFPMappings(fileName);
                   System.out.println(count + ": OSFP mappings has been updated");
               } else
               if(args[0] != null && args[0].equalsIgnoreCase("-updateDevice")) {
                   String fileName = args[1];
                   int count = me.updateDeviceCount(fileName);
                   System.out.println(count + " device types has been updated");
               } else
               if(args[0] != null && args[0].equalsIgnoreCase("-updateVideoMonitoring")) {
                   String fileName = args[1];
                   int count = me.updateVideoMonitoringMappings(fileName); 
                   System.out.println(count + ": Video Monitoring mappings has been updated");
               } else
           
    	     if(args[0].equalsIgnoreCase("-loadprocedure")) {
           	// Arguments are -agg or -par, then the database name, then the script path, and
           	// args[2] and args[3] are read before the length check. Procedure scripts are split
           	// and executed here; other -agg scripts go to executeCreateParameters.
           	DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                            dbOperationsTimeout,
                            templateDir,
                            batchSize,
                            transSize,
                            commitInterval,
                            true);
           	String db = args[2];
            	String fileName = args[3];
            
                if( args.length == 4 && args[1].equalsIgnoreCase("-agg")) {
        
                     logcat.debug("Loading the Aggregation procedures related to " + db + "Database");
                     // The script type is decided by the file name after the last slash, for
                     // example P_RPT_X.sql from /dir/P_RPT_X.sql.
                     int i = fileName.lastIndexOf("/");
                     String file = fileName.substring(i+1).trim();
                     BufferedReader in = new BufferedReader(new FileReader(fileName));
                     if(db.equalsIgnoreCase("MySQL")){
                         if(file.startsWith("P_RPT")) {

                             StringBuffer sql = new StringBuffer();
                             // The first two lines are discarded, and the third is kept for its
                             // procedure name.
                             String str = in.readLine();
                             str = in.readLine();
                             str = in.readLine();
                             // the procedure name is the fifth word of the third line
                             String [] line = str.split(" ");
                             String name = line[4];
                             // Dropping first lets a rerun replace the procedure instead of
                             // failing because it already exists.
                             dbi.executeUpdate("DROP PROCEDURE IF EXISTS "+ name);
                     
      

                             while ((str = in.readLine()) != null) {

                                 // Body lines are collected up to the next line starting with
                                 // DELIMITER, and $$ is then removed, so the statement is sent
                                 // without the script's delimiter markers.
                                 if (str.startsWith("DELIMITER")){

                                     break;
                                 }
                                 sql.append(str);
                                 sql.append('\n');
                       
                             }
                             String query = sql.toString();
                             query = query.replace("$$", "");
                             dbi.executeUpdate(query);

                         }else   
                             executeCreateParameters(dbi, in, db, file);

                     } else   if(db.equalsIgnoreCase("Oracle")) {
                         // The whole file is sent as one statement.
                         if(file.startsWith("P_RPT")) {

                             StringBuffer sql = new StringBuffer();
                             String str = null;
                             while ((str = in.readLine()) != null) {
                                 sql.append(str);
                                 sql.append('\n');
                             }
                             dbi.executeUpdate(sql.toString());
                         }else
                             executeCreateParameters(dbi, in, db, file);
                     } else if(db.equalsIgnoreCase("Sybase")) {  
                         // Names here need only the P_ prefix. Two lines are skipped and the third
                         // starts the statement. Its third space-separated word is taken as the
                         // procedure name, as in create procedure NAME giving NAME.
                         if(file.startsWith("P_")) {
                             String str = in.readLine();
                             str = in.readLine();
                             
                             StringBuffer sql = new StringBuffer();
                             sql.append(in.readLine());
                             sql.append('\n');
                             String [] line = sql.toString().split(" ");
                             String name = line[2];
                             String str1 = "IF EXISTS (SELECT name FROM dbo.sysobjects WHERE name='"+name+"' AND type='P') DROP PROCEDURE " + name;
                             dbi.executeUpdate(str1);

                             while ((str = in.readLine()) != null) {
                                 sql.append(str);
                                 sql.append('\n');
                             }
                             String query = sql.toString();
                             // Removes lines made only of lowercase go and whitespace, since the
                             // statement is sent in one piece.
                             query = query.replaceAll("(?m)^\\s*go\\s*$", "");
                             dbi.executeUpdate(query);
                         } else
                             executeCreateParameters(dbi, in, db, file);
                     }
                 
                 } else if( args.length == 4 && args[1].equalsIgnoreCase("-par")) {

                     // Only a db argument of MySQL is handled, and any other name does nothing.
                     // The parsing is the same as in the -agg branch for MySQL.
                     logcat.debug("Loading the Partition procedures related to MySQL Database");
                      
                     BufferedReader in = new BufferedReader(new FileReader(fileName));
                     if(db.equalsIgnoreCase("MySQL")) {
                         StringBuffer sql = new StringBuffer();
                         String str = in.readLine();
                         str = in.readLine();
                         str = in.readLine();
                         String [] line = str.split(" ");
                         String name = line[4];
                     
                         dbi.executeUpdate("DROP PROCEDURE IF EXISTS "+ name);

                         while ((str = in.readLine()) != null) {

                             if (str.startsWith("DELIMITER")){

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
             } else
             if(args[0].equalsIgnoreCase("-updatePeakConfig")) {
                 try {
                     String fileLoc = args[1];
                     // args[1] is the comma-separated peak string itself, not a file path. Any
                     // exception is logged, and the exit code stays 0.
                     int returned = me.UpdatePeakConfig(fileLoc);
                     if(returned >= 0){
                         System.out.println("Peak Configurations successfully updated!!!");
                     }
                 } catch (Exception e) {
                     logcat.error("Following error occured "+ e.getMessage());
                 }
             }else 
             if (args[0].equalsIgnoreCase("--isIpValid")) {
                // Prints FALSE only for an invalid address. A valid one prints nothing, and both
                // cases exit with 0.
                if(!Util.isValidIP(args[1])){
                	System.out.println("FALSE");
                }
             } else
             if(args[0].equalsIgnoreCase("--timezone")) {

                     DbInserter dbi = new DbInserter(me.tablesConf.getDbInfo(),
                        dbOperationsTimeout,
                        templateDir,
                        batchSize,
                        transSize,
                        commitInterval,
                        true);
                     // UpdateTimeZone receives the enum constant's name, for example MYSQL_TYPE.
                     DBType db = me.getDBType();
                     String DBname = db.toString();
                     String TableName ="CONF_SE_TZ_OFFSET" ;
                     dbi.UpdateTimeZone(TableName,DBname);
                 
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
        // Reached by every branch that did not exit early, including an unmatched command.
        System.exit(ES_OK);

    }

    /**
     * With options remove, deletes every row of the configured table and returns 1. With update,
     * replaces the table's rows with those read from fileName. IMEI lines need exactly three
     * fields, the third being a digits-only TAC; MEID lines need exactly two, the second being the
     * TAC. Invalid lines, lines with an empty TAC and duplicate lines are reported on standard
     * output and skipped. Any other options value returns 1, SQLException gives -1, and a file
     * error propagates.
     */
    private int doDeviceTypeMapping(String options, String fileName, String deviceType,  String TABLE_NAME) throws IOException {

       	int numRead = 1;
       	DbInserter dbi = null;
       	HashSet<Integer> tacIMEISet = null;
       	HashSet<String> tacMEIDSet = null;
       	LineNumberReader ls = null;
           	try{
           	    dbi = getNonRDRDbInserter(null);
       	        DBTable device = tablesConf.getTableConfForName(TABLE_NAME);
       	        String tableName = device.dbtabname;

                    if(options!=null && options.equalsIgnoreCase("remove")){
                 	if(dbi==null){
             	      	    logcat.error(deviceType + " - no inserter for " + TABLE_NAME);
             	      	    return Integer.valueOf(-1);
                 	}
                 	// A table-less inserter is enough for a plain delete; it is closed in finally.
                 	dbi.executeUpdateSequence("delete from " + tableName);
                 	return numRead;
                    } else if(options !=null && options.equalsIgnoreCase("update")){
                        if (dbi != null) {
                            dbi.close();
                        }
                	// The table-less inserter is closed before the cached table inserter replaces
                	// it in dbi.
                	dbi = getNonRDRDbInserter(TABLE_NAME);
                 	if(dbi==null){
             	       	    logcat.error(deviceType + " - no inserter for " + TABLE_NAME);
             	       	    return Integer.valueOf(-1);
                 	}
                 	// The delete runs before the file is opened and read.
                 	dbi.executeUpdateSequence("delete from " + tableName);
                        logcat.debug("Deleted the records present in the "+ TABLE_NAME + " table");
                        String line;
                        ls = new LineNumberReader(new FileReader(fileName));
                        ArrayList<Object[]> values = new ArrayList<Object[]>();
                        tacIMEISet = new HashSet<Integer>();
                        tacMEIDSet = new HashSet<String>();

                     	if(dbi==null){
	                     	return Integer.valueOf(-1);
                        }

                     	Object[] row = null;
                     	String [] strArray = null;
                     	String tacCheck = null;
                     	int columnLen = 0;
                     	if(deviceType !=null && deviceType.equalsIgnoreCase("IMEI")){
          	            while ((line = ls.readLine()) != null) {
			        strArray = line.split(",");
				columnLen = strArray.length;
				// numRead counts every line, blank ones too, starting at 1, so messages give the
				// file's own line numbers.
				if (line.trim().length() == 0 || columnLen!=3) {
		                    System.out.println("Invalid Data" + " - skipping the line " +  numRead);
			        } else {
			            Object[] vals = new Object[columnLen];
			            vals = strArray;
			            tacCheck = vals[2].toString().trim();
			            if(tacCheck.equals("")){
		                    System.out.println("Invalid TAC number" + " - skipping the line " +  numRead);
                       	        } else if (!tacCheck.matches("[0-9]*")) {
		                    System.out.println("Invalid TAC number" + " - skipping the line " +  numRead);
			        } else if (tacIMEISet.contains(Integer.parseInt(tacCheck))) {
	                            System.out.println("Duplicate TAC number " + vals[2] + " - skipping the line "+ numRead);
			        } else{
		                    // TACs are compared as integers, so 0123 and 123 count as duplicates,
		                    // and the second one is skipped.
		                    tacIMEISet.add(Integer.parseInt(tacCheck));
			            values.add(vals);
			            }
			       	}
                                numRead++;
                       	    }
			} else if(deviceType.equalsIgnoreCase("MEID")){
			    while((line=ls.readLine())!=null){
                        	strArray = line.split(",");
                      	        columnLen = strArray.length;
				if (line.trim().length() == 0 || columnLen!=2) {
                            	    System.out.println("Invalid Data" + " - skipping the line " +  numRead);
                        	} else{
                        	    Object[] vals = new Object[columnLen];
                        	    vals = strArray;
		                    // MEID TACs are compared as trimmed strings and, unlike IMEI ones, are
		                    // not checked for digits.
		                    tacCheck = vals[1].toString().trim();
		                    if(tacCheck.equals("")){
                                      	System.out.println("Invalid TAC number" + " - skipping the line " +  numRead);
                                    } else if (tacMEIDSet.contains(tacCheck)) {
			                System.out.println("Duplicate TAC number " + vals[1] + " - skipping the line "+ numRead);
                 	            } else{
                                	tacMEIDSet.add(tacCheck);
                                	values.add(vals);
                                    }
                        	}
                                numRead++;
                            }
			}
                    	Timestamp now = new Timestamp(new java.util.Date().getTime());
                    	// numRead is reused as the number of accepted rows, which is what the
                    	// method returns.
                    	numRead = values.size();
                    	for(int k1=0;k1<numRead;k1++){
                            Object [] vals = { null,
                                               null,
                                               null};
                            row = (Object[]) (Object[])values.get(k1);
                            vals[0] = now;
                            // Example: the IMEI line VendorA,ModelB,12345678 becomes {now,
                            // 12345678, VendorA ModelB}, and the MEID line ModelC,ABC123 becomes
                            // {now, ABC123, ModelC}.
                            if(deviceType.equalsIgnoreCase("IMEI")){
                                vals[1] = ((String)row[2]).trim();
                                vals[2] = (String)row[0] + ' ' + (String)row[1];
                            }
                            else{
                                vals[1] = ((String)row[1]).trim();
                                vals[2] = (String)row[0];
                            }
			    dbi.insert(vals);
                            // Same flush rule as the other loaders: the first flush comes at k1 =
                            // 120 with 121 rows queued, then one every 20 rows.
                            if (k1 > 100 && k1 % 20 == 0) {
                                dbi.executeBatch();
                    	    }
                    	}
                	dbi.executeBatch();
                	dbi.commitBatch();
			logcat.debug("Data Inserted from CSV file to " + TABLE_NAME + " table");
                	return numRead;
               	}  else {
                    return numRead;
               	}
       	} catch (SQLException e) {
            System.out.println("Got Exception in loading " + deviceType + " from CSV file " +  e.getMessage());
            return Integer.valueOf(-1);
        } finally {
            if (dbi != null) {
                dbi.close();
            }
            if (ls != null) {
                ls.close();
            }
            // Both sets exist only once the update path has created them, so the remove path skips
            // this step.
            if(tacIMEISet != null && tacMEIDSet != null){
       	        tacIMEISet.clear();
       	        tacMEIDSet.clear();
            }
       	}
    }

    /**
     * Reads the whole file before any database work, stopping at end of file or at the first empty
     * line. Each line becomes {now, field1, field2}. A line with fewer than two fields stops
     * reading and keeps the lines before it. The table is then emptied and refilled through the
     * cached inserter, and the number of lines read is returned. SQLException is rethrown as an
     * IOException carrying its message.
     */
    private int updateOSFPMappings(String filename) throws IOException{
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new java.util.Date().getTime());
        DbInserter dbi = null;
        final String OSFP_TABLENAME = "OSFP_TYPES";
        int count =0;
        final int MAX_COLUMN = 2;
        final String DELIMITER = ",";         
        List<Object[]> mappingList = new ArrayList<Object[]>();
        String line;
        LineNumberReader file = new LineNumberReader(new FileReader(filename));
        // Only a truly empty line stops the loop; a line of spaces is parsed like any other.
        while((line = file.readLine()) != null && !("".equals(line))){
        	Object[] vals = new Object[MAX_COLUMN+1];
        	String[] tokens = line.split(DELIMITER);
        	int token =0;
        	// Example: the line a,b gives {now, a, b}.
        	vals[token] = now;
        	for(String str : tokens){
        		token++;
        		vals[token] = str;
        	}
        	if(token < MAX_COLUMN){
        		logcat.error("In valid values. check the line no: " + file.getLineNumber());
        		break;
        	}
        	mappingList.add(vals);
        	count++;
        }
        
        try {
        	
        	dbi = getNonRDRDbInserter(null);

            DBTable osfpConfig = tablesConf.getTableConfForName(OSFP_TABLENAME);
            String tableName = osfpConfig.dbtabname;
            
            if (dbi != null) {
                dbi.close();
            }
            dbi = getNonRDRDbInserter(OSFP_TABLENAME);
            
            dbi.executeUpdateSequence("delete from " + OSFP_TABLENAME);
            
            for(Object[] row : mappingList){
            	dbi.insert(row);
            }
            
            dbi.executeBatch();
            dbi.commitBatch();
            
        } catch (SQLException exp) {
            logcat.error("OSFP mapping updates failed:" + exp.getMessage());
            throw new IOException("OSFP mapping updates failed:" + exp.getMessage());
        }
        finally {
            if (dbi != null) {
                dbi.close();
            }
            if(file != null){
            	file.close();
            }
        }
        return count;
		
	}

    
    /**
     * Skips blank lines and lines starting with #, and needs exactly four fields per line. The
     * stored row is {now, field0, field2, field3}; field1 serves only the duplicate check. The
     * table is emptied and refilled with the accepted rows, and their count is returned.
     * SQLException is rethrown as an IOException.
     */
    private int updateDeviceCount(String filename) throws IOException, ValidatorException {
    	
        String deviceDesc =null;
    	Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new java.util.Date().getTime());
        DbInserter dbi = null;
        final String DEVICE_TABLENAME = "DEVICE_TYPES";
        int counts =0;
        final int MAX_COLUMN = 4;
        final String DELIMITER = ","; 
        
        List<Object[]> mappingList = new ArrayList<Object[]>();
        String line;
        String deviceId =null;
        List<String> deviceIdList = null;
        List<String> deviceDescList = null;
        
        LineNumberReader file = new LineNumberReader(new FileReader(filename));
        deviceIdList = new ArrayList<String>();
        deviceDescList = new ArrayList<String>();
        
        while((line = file.readLine()) != null ){
        	//Skip blank and comment lines
        	if(line.trim().equals("") || line.startsWith("#")){
        		continue;
        	}
        	 Object[] vals = new Object[MAX_COLUMN+1];
        	 String[] tokens = line.split(DELIMITER);
        	 if(tokens.length == MAX_COLUMN){
        		deviceId = tokens[0];
        		deviceDesc = tokens[1];
        	 } else {
        		 logcat.error("In valid values. check the line no: " + file.getLineNumber());
        		 continue;
        	 }
        	 
        	if (deviceDescList.contains(deviceDesc) && deviceIdList.contains(deviceId)) {
		            logcat.error("Duplicate device Id or description." +
		                           "Check the line no: " + file.getLineNumber());
		        continue;
        	}else{
        	int token =0;
        	vals[token] = now;
        	vals[++token] = tokens[0];
        	vals[++token] = tokens[2];
        	vals[++token] = tokens[3];
        	deviceDescList.add(deviceDesc);
        	deviceIdList.add(deviceId);
        	mappingList.add(vals);
        	counts++;
        	}
        }
        try {
        	dbi = getNonRDRDbInserter(null);
        	

        	if(dbi!=null){
        		dbi = getNonRDRDbInserter(DEVICE_TABLENAME);
        	}
        	 dbi.executeUpdateSequence("delete from "+DEVICE_TABLENAME);
            for(Object[] row : mappingList){
            	
            	dbi.insert(row);
            }
            dbi.executeBatch();
            dbi.commitBatch();
        	
        } catch (SQLException exp) {
        	logcat.error("Device Counting updates failed:" + exp.getMessage());
            throw new IOException("Device Counting updates failed:" + exp.getMessage());
        }   finally {
            if (dbi != null) {
                dbi.close();
            }
            if(file != null){
            	file.close();
            }
        }
        return counts;
	}
    
	/**
	 * Skips blank lines and lines starting with #, needs exactly five fields, and skips any line
	 * whose first field was already seen. Each accepted line becomes {now, field0 to field4}. The
	 * table is emptied and refilled, and the number of accepted lines is returned. SQLException is
	 * rethrown as an IOException.
	 */
	private int updateVideoMonitoringMappings(String filename) throws IOException{
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new java.util.Date().getTime());
        DbInserter dbi = null;
        final String VIDEO_TABLENAME = "VIDEO_MONITOR_TYPES";
        int counts =0;
        final int MAX_COLUMN = 5;
        final String DELIMITER = ","; 
        String videoMonitorId =null;
        List<Object[]> mappingList = new ArrayList<Object[]>();
        List<String> videoMonitorIdList = null;
        String line;
        LineNumberReader file = new LineNumberReader(new FileReader(filename));
        videoMonitorIdList = new ArrayList<String>();
        while((line = file.readLine()) != null ){
        	if(line.trim().equals("") || line.startsWith("#")){
        		continue;
        	}
     
         	 Object[] vals = new Object[MAX_COLUMN+1];
         	 String[] tokens = line.split(DELIMITER);
         	if(tokens.length == MAX_COLUMN){
         		videoMonitorId = tokens[0];
         	 }else {
         		 logcat.error("In valid values. check the line no: " + file.getLineNumber());
         		 continue;
         	 }
         	
         	if (videoMonitorIdList.contains(videoMonitorId)) {
 		            logcat.error("Duplicate video Id." +
 		                           "Check the line no: " + file.getLineNumber());
 		        continue;
         	}else{
         	int token =0;
        
         	vals[token] = now;
         	vals[++token] = tokens[0];
         	vals[++token] = tokens[1];
         	vals[++token] = tokens[2];
         	vals[++token] = tokens[3];
         	vals[++token] = tokens[4];

         	
         	videoMonitorIdList.add(videoMonitorId);
         	mappingList.add(vals);
         	counts++;
         	}
        }
        try {
        	
        	dbi = getNonRDRDbInserter(null);
        	if (dbi != null) {
        		dbi.close();
        	}
        	dbi = getNonRDRDbInserter(VIDEO_TABLENAME);
            
            if(dbi!=null){
            	dbi.executeUpdateSequence("delete from "+VIDEO_TABLENAME);
            }
            
            for(Object[] row : mappingList){
            	dbi.insert(row);
            }
            
            dbi.executeBatch();
            dbi.commitBatch();
            
        } catch (SQLException exp) {
            logcat.error("Video type updates failed:" + exp.getMessage());
            throw new IOException("Video type updates failed:" + exp.getMessage());
        }
        finally {
            if (dbi != null) {
                dbi.close();
            }
            if(file != null){
            	file.close();
            }
        }
        return counts;
	}
	
   	/**
   	 * Replaces the peak hours table from one comma-separated string holding one entry per day,
   	 * Monday first. Each entry is start-end, or a single hour that serves as both start and end.
   	 * Example: 8-18,9 gives MON 8 to 18 and TUE 9 to 9. Entries past the seventh get a null day.
   	 * Any exception is logged and gives -1, and 0 means success.
   	 */
   	private int UpdatePeakConfig(String strLine) throws IOException{
        DbInserter dbi = null;
        try {
		
    	   dbi = getNonRDRDbInserter(null);
		
           DBTable peakConfig = tablesConf.getTableConfForName(PEAK_CONFIG_TAB_NAME);
           String tableName = peakConfig.dbtabname;
           dbi.close();
           dbi = getNonRDRDbInserter(PEAK_CONFIG_TAB_NAME);
           if (dbi == null) {
               logcat.error("PEAK CONFIG - no inserter for PEAK CONFIG");
               return Integer.valueOf(-1);
               }
           dbi.executeUpdateSequence("delete from "+tableName);
           Object[] temp = null;

           String[] vals = strLine.split(",");

           HashMap<Integer, String> daysMapping = new HashMap<Integer, String>();

           String[] daysInWeek = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

           // Static mapping from day index to day string
           for (int i = 0; i < 7; i++) {
               daysMapping.put(i, daysInWeek[i]);
           }
           Timestamp now = new Timestamp(new java.util.Date().getTime());

           for (int m = 0; m < vals.length; m++) {
               int[] hours = stringArraytoIntArrayConversion(vals[m].split("-"));
               Object[] tempVar = { null, null, null, null };
               temp = tempVar;
               temp[0] = now;
               temp[1] = daysMapping.get(m);
               temp[2] = hours[0];
               temp[3] = hours[1];
               dbi.insert(temp);
           }
           dbi.executeBatch();
           dbi.commitBatch();
           logcat.debug("Updated the " + PEAK_CONFIG_TAB_NAME + " table from config file");
           
        } catch (Exception e) {

            logcat.error("Exception while configuring the peak"); 
            return Integer.valueOf(-1);
        }
        finally{
           if (dbi != null) {
               dbi.close();
           }
        }
        return 0;
    }
    
    /**
     * Parses one or two hour strings, trimming each. Example: 8 and 18 give {8, 18}, and a lone 9
     * gives {9, 9}.
     */
    private int[] stringArraytoIntArrayConversion(String[] hours){
    	int [] intArray = new int[ 2 ];
        for(int i=0; i<hours.length;i++){
        	intArray[i] = Integer.parseInt(hours[i].trim());
        }
        if(hours.length == 1){
        	intArray[1] = intArray[0];
        }
        return intArray;
    }
    
	/**
	 * Reads the second column of every row of the configured IMEI table into a set. In rows
	 * written by doDeviceTypeMapping, that column holds the trimmed TAC, just after the timestamp.
	 * SQL and IO errors are logged, and the set is returned as it stands, empty if the read never
	 * finished.
	 */
	private HashSet<String> getIMEIfromDB() {
        logcat.debug("Retrieving the IMEI TAC details from DB");
        HashSet<String> tacData = null;

        DbInserter dbi = null;
        try {
        	
            tacData = new HashSet<String>();
            dbi = getNonRDRDbInserter(null);
            DBTable imei = tablesConf.getTableConfForName(IMEI_DEVICETYPE_TAB_NAME);
            String tableName = imei.dbtabname; 
            String sql = "select * from "+ tableName;
            tacData = dbi.getResultSetForColumn(sql,2);
            

        } catch (SQLException e) {
            logcat.error("SQL Exception while getting the TAC " +  e.getMessage());
            return tacData;
        } catch (IOException e) {
            logcat.error("IO Exception while getting the TAC " +  e.getMessage());
            return tacData;
        }finally{
     		if (dbi != null) {
                dbi.close();
            }
     	}
        return  tacData;

    }

    /**
     * Reads the rest of the script, dropping blank lines, then splits it by database name. For
     * MySQL it splits on ; and runs every piece but the last with ; added back, so A;\nB;\n runs
     * A; and B; and skips the trailing newline. For sybase it splits on GO, case-sensitively and
     * anywhere in the text, and skips the last piece. For Oracle only two file names are handled:
     * the parameters script runs every piece between slashes, and the job script runs the text
     * before the first END; with END; appended.
     */
    private static void executeCreateParameters(DbInserter dbi, BufferedReader in,
                                        String db, String fileName )
        throws IOException, SQLException { 

        String str = null;

        StringBuffer lines = new StringBuffer();

        String [] query = null;

        final char newLine ='\n';
        while ( (str = in.readLine()) != null ) {
            if (str.trim().length() != 0) {
                lines.append(str);
                lines.append(newLine);
            }
        }

        String sql = lines.toString();

        if(db.equalsIgnoreCase("MySQL")){

            query = sql.split(";");
        
            for (int m=0; m < query.length -1; m++ ) {
                dbi.executeUpdate(query[m] + ';');
            }

        } else 
            if (db.equalsIgnoreCase("sybase")){

                query = sql.split("GO");
                for (int m=0; m < query.length -1; m++ ) {
                    dbi.executeUpdate(query[m]);
                }
            } else
                if(db.equalsIgnoreCase("Oracle")){
                    if(fileName.equalsIgnoreCase("CREATE_PARAMETERS_TABLE.sql")){

                        query = sql.split("/");
                        for (int m=0; m < query.length ; m++ ) {
                            dbi.executeUpdate(query[m]);
                        }
                    }else if(fileName.equalsIgnoreCase("JOB_RUN_AGGREGATIONS.sql")){
                        query = sql.split("END;");
                        dbi.executeUpdate(query[0]+ newLine +" END;");
                    }
                }

    }

    @Override
        protected void setDeletePolicy() {
        deletePolicy = 0;
        return;
    }

    /**
     * Fixed name that the private constructor uses for its logger and that saveState puts in its
     * message.
     */
    @Override
    protected String getDisplayableName() {
        return "JDBCAdapter";
    }
}
