/*
 * Receives encoded RDR records in a loop and writes each one to the database table chosen by the
 * record's tag, and doubles as a command-line tool for maintaining that database. At startup it
 * reads its conf files, loads table definitions through RdrsConfParser, and builds a pool of
 * DbInserter objects for each configured tag; the pool size depends on the database type found in
 * the JDBC URL. Records flow from start through processRDR, which checks an inserter out, hands
 * the insert to a fixed thread pool and checks the inserter back in. shutdownAction drains the
 * pool, then commits and closes every inserter. Management methods and main reload reference
 * tables, run queries and procedures, and upgrade schemas through separate inserters.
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.ValidatorException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JDBCAdapter extends BaseAdapter {

    /**
     * Returned unchanged when the header property is asked for in getProperty.
     */
    public static String JDBC_ADAPTER_HEADER = "$File: //depot/App/DC/V5.2.0/Src/com/cisco/scmscm/adapters/jdbc/JDBCAdapter.java $$Revision: #2 $$DateTime: 2015/06/19 15:33:29 $$Author: builder $";

    /**
     * Oracle precisions that getOracleNumberTypePrecision returns for the integer, real and double
     * precision type names. checkDBColumn compares them with the precision an existing Oracle
     * column reports, so an Oracle column is altered only when the two numbers differ.
     */
    private final static int ORACLE_DOUBLE_PRECISION = 126;
    private final static int ORACLE_REAL_PRECISION = 63;
    private final static int ORACLE_INTEGER_PRECISION = 38;
    /**
     * After either constructor has run, this holds the same logger object as the inherited logcat.
     */
    protected static Logger jlogcat;
    /**
     * Static copy of the directory given to the public constructor; each new live adapter
     * overwrites it.
     */
    public static String adapterDir;
    /**
     * Loop flag for start. It is set true on entry and cleared by stop from another thread. It is
     * volatile, so the loop sees the change without locking. It is also reported as the processing
     * property.
     */
    private volatile boolean processing = false;
    private final static String CONF_FILE_NAME = "jdbcadapter.conf";
    private final static String CM_CONF_FILE_NAME = "cm.conf";
    private final static String FEATURE = "RDR";

    /**
     * Table definitions and database info loaded by loadConfFiles. Every DbInserter, template
     * render and getDBType call reads from it, so it must be loaded before databaseConnections or
     * any static helper touches the database.
     */
    public RdrsConfParser tablesConf;

    /**
     * Counters kept by processRDR. Processed counts every record. Unknown-tag and dropped grow
     * together when a tag has no inserter, and dropped also grows when handing the insert to the
     * pool throws. They are plain longs that getProperty reads as snapshots.
     */
    private long numProcessedRDRs;

    private long numUnknownTagRDRs;

    private long numDroppedRDRs;

    /**
     * Each tag seen without an inserter. HashSet.add returns false on a repeat, and that is what
     * limits the error log to one line per tag.
     */
    private HashSet<Long> unknownTags;

    /**
     * Counts records handed to the worker pool, not rows confirmed in the database. The rate timer
     * samples this counter.
     */
    public long numInsertedRDRs;

    private String dbTemplateFile;

    private String dbTemplateDir;

    private String appConfFile;

    private String appDtdFile;

    private String appConfDir;

    /**
     * Static settings filled by readConf. Because they are static, the most recent readConf of any
     * instance sets them for all instances and for the static helpers used by main.
     */
    public static int dbOperationsTimeout;

    /**
     * Last rate pushed by the timer task through setRate. It stays 0 when ratePeriodMsec is not
     * positive, because then no timer starts.
     */
    private float currentRate = 0;

    private int ratePeriodMsec;

    /**
     * Cache of table-bound inserters keyed by table config name, created on first use by
     * getNonRDRDbInserter. Nothing here removes entries, so one instance per table name is reused
     * for the adapter's lifetime.
     */
    private HashMap<String, DbInserter> nonRDRdbInserters;

    public static int batchSize;

    public static int transSize;

    public static int commitInterval;

    public static String templateDir;

    public static boolean blockingConnects;

    private Map<Long, Integer> dbRdrConnections = null;
    /**
     * Tag strings from the tags entry of the dbase-hi section of the queue conf file.
     * databaseConnections builds inserters only for tables whose tag appears here, so an empty
     * list gives no tag a pool and every record is dropped as unknown.
     */
    private Vector<String> rdrConfigured = null;
    public static final String DEFAULT_QUEUE_CONFIGFILE = "queue.conf";
    private ExecutorService threadPool = null;

    /**
     * Per-tag pools built by databaseConnections. dbInsertersUnlocked holds the inserters that
     * checkOut may hand out, and dbInsertersLocked holds those currently checked out. Both maps
     * receive the same tag keys together, and checkIn relies on that.
     */
    HashMap<Long, Vector<DbInserter>> dbInsertersLocked = null;
    HashMap<Long, Vector<DbInserter>> dbInsertersUnlocked = null;
    /**
     * Scratch vectors reassigned on every pass of the loop in databaseConnections. The filled one
     * ends up as the tag's free list and the empty one as its checked-out list.
     */
    private Vector<DbInserter> locked;
    private Vector<DbInserter> unlocked;
    /**
     * Set by readConf. The defaults are 15 worker threads, and 1, 10 and 3 inserters per tag for
     * Sybase, MySQL and Oracle.
     */
    private int numOfThreads = 0;
    private int dbConnections_mysql = 0;
    private int dbConnections_sybase = 0;
    private int dbConnections_oracle = 0;
    private final int DEFAULT_CONNECTION_PER_RDR = 1;

    /**
     * Builds a live adapter. The superclass is set up first, then init reads the configuration,
     * opens the per-tag inserter pools and starts the worker pool and rate timer. A configuration
     * load failure arrives as an IOException and ends construction.
     */
    public JDBCAdapter(String dir) throws IOException {
        super(dir);
        adapterDir = dir;
        // logcat is static, as its use inside the static JDBCHandler shows. From here on, static
        // and instance code log through the same logger.
        this.jlogcat = this.logcat;
        if (logcat.isDebugEnabled()) {
            logcat.debug("Before JDBCAdapter init");
        }
        init();
        if (logcat.isDebugEnabled()) {
            logcat.debug("After JDBCAdapter init");
        }
    }

    // ctor for static purposes
    private JDBCAdapter() throws IOException {
        // Does not call init, so no inserter pools, worker pool or timer exist. The static helpers
        // set configDir where needed and call loadConfFiles themselves. The logger is set to WARN,
        // so debug and info messages from those helpers are not written.
        super(".");
        logcat = Logger.getLogger(getDisplayableName());
        logcat.setLevel(Level.WARN);
        jlogcat = logcat;
    }

    /**
     * The order of steps matters. loadConfFiles must fill rdrConfigured, tablesConf and the
     * connection counts before databaseConnections reads them, and numOfThreads must be known
     * before the pool is built. Counters are reset first, so a repeated init starts counting from
     * zero.
     */
    public void init() throws IOException {
        numProcessedRDRs = 0;
        numInsertedRDRs = 0;
        numUnknownTagRDRs = 0;
        numDroppedRDRs = 0;
        unknownTags = new HashSet<Long>();

        loadConfFiles();
        databaseConnections();

        // Fixed pool of numOfThreads workers with a 1000-slot queue. Core equals max, so the
        // 3600-second keep-alive never shrinks it. When the queue is full, CallerRunsPolicy runs
        // the insert on the thread that called execute, which is the start loop, so no new RDR is
        // read until that insert ends. The library rejects a thread count below 1 with
        // IllegalArgumentException.
        threadPool = new ThreadPoolExecutor(
                numOfThreads,
                numOfThreads,
                3600, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1000),
                new ThreadPoolExecutor.CallerRunsPolicy());

        logcat.debug("init - associating tags with table configs");

        // A period of 0 or less skips the timer, and currentRate then stays 0.
        if (ratePeriodMsec > 0) {
            startRateTimer();
            logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
        } else {
            logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
        }
        // BaseAdapter's init runs last, after the pools exist. Its IOException is logged as fatal
        // but not rethrown, so the adapter is still constructed.
        try {
            super.init();
        } catch (IOException e) {
            logcat.fatal("init() - got exception from BaseAdapter init", e);
        }

    }

    /**
     * Reads the conf files, then loads table definitions. They come first from the application XML
     * file and DTD under configDir/appConfDir, then from the template file under templateDir. Any
     * parser exception is rethrown as an IOException that carries only its message.
     */
    private void loadConfFiles() throws IOException {
        readConf();

        // templateDir is static and is passed to every DbInserter, so it must be set before any
        // inserter is created.
        templateDir = configDir + File.separator + dbTemplateDir;
        logcat.debug("init - creating dbtables conf parser");
        tablesConf = new RdrsConfParser();
        try {
            logcat.debug("init - calling init from template on teblesConf");
            this.tablesConf.initFromAppConf(
                    configDir + File.separator + appConfDir,
                    appConfFile,
                    appDtdFile);
            tablesConf.initFromTemplate(templateDir, dbTemplateFile);
        } catch (Exception e1) {
            logcat.error("JDBCAdapter init () - got Exception", e1);
            throw new IOException(e1.getMessage());
        }

    }

    /**
     * Reads three files. cm.conf is read only to find the queue file, the queue file supplies the
     * dbase-hi tag list, and jdbcadapter.conf supplies everything else. A read failure is logged,
     * and the getters below then fall back to their defaults.
     */
    public void readConf() {
        boolean haveConfFile = false;
        ConfFile confFile = null;
        ConfFile queueConfFile = null;
        ConfFile cmConfFile = null;
        String queueConfigFile = null;
        try {
            // Made first, so a file that can't be read leaves it empty and its keys take defaults.
            confFile = new ConfFile(configDir + File.separator + CONF_FILE_NAME);
            cmConfFile = new ConfFile(configDir + File.separator + CM_CONF_FILE_NAME);
            cmConfFile.readConfFile();
            // A queue entry under config in cm.conf is taken relative to configDir. For example,
            // q.conf means configDir/q.conf. Without that entry, configDir/queue.conf is used.
            queueConfigFile = cmConfFile.getProperty("queue", "config") == null ? null
                    : configDir + File.separator + cmConfFile.getProperty("queue", "config");
            logcat.info("Queue file name  : " + queueConfigFile);
            if (queueConfigFile != null) {
                queueConfFile = new ConfFile(queueConfigFile);
            } else {
                queueConfFile = new ConfFile(configDir + File.separator + DEFAULT_QUEUE_CONFIGFILE);
            }
            queueConfFile.readConfFile();

            // Read last, so if reading cm.conf or the queue file throws, this line is skipped and
            // every jdbcadapter.conf key takes its default.
            confFile.readConfFile();
            haveConfFile = true;
        } catch (FileNotFoundException e) {
            logcat.error("readConf(): caught FileNotFoundException", e);
        } catch (IOException e) {
            logcat.error("readConf(): caught IOException", e);
        }

        if (haveConfFile == false) {
            logcat.warn("readConf(): could not open conf file, using default values");
        }

        // queueConfFile is still null only when reading cm.conf failed before it was created. The
        // tag list is then empty and databaseConnections skips every RDR table.
        this.rdrConfigured = queueConfFile == null ? new Vector<String>() : queueConfFile.getPropertyList("dbase-hi", "tags");
        this.numOfThreads = confFile.getIntParam("config", "num_of_threads", 15);
        this.dbConnections_sybase = confFile.getIntParam("db", "db_connections_per_rdr_sybase", 1);
        this.dbConnections_mysql = confFile.getIntParam("db", "db_connections_per_rdr_mysql", 10);
        this.dbConnections_oracle = confFile.getIntParam("db", "db_connections_per_rdr_oracle", 3);

        logcat.info("RDR Configured  : " + rdrConfigured.size());

        // A period of 5000 means the rate is recomputed every five seconds. A value of 0 or less
        // disables the timer in init.
        ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 5000);

        dbTemplateFile = confFile.getStringParam("db", "db_template_file", "main.vm");
        dbTemplateDir = confFile.getStringParam("db", "db_template_dir", Common.DFLT_DB_TEMPLATE_DIR);

        // These static fields are written through this, so they change for every instance and for
        // the static helpers that read them.
        this.dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout", 60);
        this.batchSize = confFile.getIntParam("db", "batch_size", 10);
        this.transSize = confFile.getIntParam("db", "transaction_size", 15);
        this.commitInterval = confFile.getIntParam("db", "commit_interval", 6);

        this.blockingConnects = confFile.getBooleanParam("db", "blocking_connects", true);

        appConfFile = confFile.getStringParam("app", "app_conf_file", "dbtables.xml");
        appDtdFile = confFile.getStringParam("app", "app_dtd_file", "dbtables.dtd");
        appConfDir = confFile.getStringParam("app", "app_conf_dir", Common.DFLT_APP_CONF_DIR);
    }

    /**
     * Runs on the caller's thread until stop clears processing. A null from getRDR just starts the
     * next pass. Any Throwable, including one from processRDR, is logged and ends the loop for
     * good. processing is not reset in that case, so the processing property keeps reporting true.
     */
    public void start() {
        processing = true;
        EncodedRDR rdr;
        try {
            while (processing == true) {
                rdr = getRDR();
                if (rdr != null) {
                    processRDR(rdr);
                }
            }
            logcat.info("start() - exited processing loop");
        } catch (Throwable t) {
            logcat.error("start() - caught exception", t);
        }
    }

    private void startRateTimer() {
        try {
            // RdrRateTimerTask is given the inserted-record counter to sample and a callback that
            // stores each computed rate in currentRate, which getProperty reports.
            TimerTask calcRateTask = new RdrRateTimerTask() {
                protected long getNumProcessedRdrs() {
                    return numInsertedRDRs;
                }

                protected void setRate(float rate) {
                    currentRate = rate;
                }
            };
            // run timer in daemon mode
            Timer rateTimer = new Timer(true);
            // The first run comes after one period and then repeats every ratePeriodMsec
            // milliseconds. With the default of 5000, the first rate is set five seconds after
            // init.
            rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
        } catch (Exception t) {
            logcat.error("startRateTimer(): when creating timer:", t);
        }
    }

    /**
     * Builds the per-tag pools. A table is skipped when its tag is null, when the tag string is
     * not in rdrConfigured, or when its insert-to-db flag is off. For the rest, one inserter per
     * configured connection is created. If creating any of them throws, the exception is logged
     * and the tag gets no map entry, so its records are later counted as unknown.
     */
    public void databaseConnections() throws IOException {
        // Kept across loop passes. It is set only for the three recognised database types.
        int numberOfConnections = 1;
        this.dbInsertersLocked = new HashMap<Long, Vector<DbInserter>>();
        this.dbInsertersUnlocked = new HashMap<Long, Vector<DbInserter>>();

        logcat.debug("init - associating tags with table configs");

        for (Iterator iter = this.tablesConf.getTablesIterator(); iter.hasNext(); ) {
            this.locked = new Vector<DbInserter>();
            this.unlocked = new Vector<DbInserter>();

            DBTable spec = (DBTable) iter.next();
            if (spec.getTag() == null) {
                logcat.debug(
                        "init - skipping dbInserter for table " +
                                spec.getDbtabname() +
                                " - null tag indicates non-rdr table");
                continue;
            }
            // The match is exact on the tag text, so the queue file must list each tag exactly as
            // the table config writes it.
            if (!rdrConfigured.contains(spec.getTag())) {
                logcat.debug(
                        "init - skipping dbInserter for table " +
                                spec.getDbtabname() + " The RDR tag "
                                + spec.getTag() + "is not configured in queue. conf file for JDBC Adapter");
                continue;
            }
            // This parse happens outside the try below, so a tag that is not a decimal number
            // throws NumberFormatException out of databaseConnections and the constructor.
            Long tag = Long.valueOf(spec.getTag());
            if (!spec.isInserttodb()) {
                logcat.debug("init - skipping dbInserter for tag " +
                        tag + " - found not-insert flag");
            } else {
                try {
                    logcat.debug("init - creating dbInserter for tag " + tag);
                    // getDBType returns null for a URL that names none of the three products. The
                    // equals call then throws, and the catch below leaves that tag without
                    // inserters.
                    if (getDBType().equals(DBType.SYBASE_TYPE)) {
                        numberOfConnections = this.dbConnections_sybase;
                    } else if (getDBType().equals(DBType.ORACLE_TYPE)) {
                        numberOfConnections = this.dbConnections_oracle;
                    } else if (getDBType().equals(DBType.MYSQL_TYPE)) {
                        numberOfConnections = this.dbConnections_mysql;
                    }

                    logcat.debug("Tag  Id : " + spec.getTag() + "Connections : " + numberOfConnections);
                    // Example: with a MySQL URL and default settings, the tag gets 10 inserters
                    // that all share the same table spec and batch settings.
                    for (int i = 0; i < numberOfConnections; i++) {
                        locked.add(new DbInserter(spec,
                                tablesConf.getDbInfo(),
                                dbOperationsTimeout,
                                templateDir,
                                batchSize,
                                transSize,
                                commitInterval,
                                blockingConnects));
                    }
                    // The vector just filled goes into dbInsertersUnlocked, the free list that
                    // checkOut takes from. The empty vector goes into dbInsertersLocked, where
                    // checked-out inserters are recorded.
                    dbInsertersUnlocked.put(tag, locked);
                    dbInsertersLocked.put(tag, unlocked);

                } catch (SQLException e) {
                    logcat.error("init - got SQLException, not dealing with tag " + tag, e);
                } catch (Exception e) {
                    logcat.error("init - got Exception, not dealing with tag " + tag, e);
                }
            }
        }
    }

    /**
     * Synchronized with checkIn, so moving an inserter between the two lists is atomic. Takes the
     * head of the tag's free list and records it as checked out. Returns null when the tag has no
     * pool or every inserter is out. Because checkIn appends to the tail, the inserters are used
     * in turn. With free list [A,B,C], one record takes A and leaves [B,C], its check-in gives
     * [B,C,A], and the next record takes B.
     */
    private synchronized DbInserter checkOut(Long tag) {
        DbInserter dbInserter = null;
        if (this.dbInsertersUnlocked.get(tag) != null && this.dbInsertersUnlocked.get(tag).size() > 0) {
            dbInserter = this.dbInsertersUnlocked.get(tag).get(0);
            this.dbInsertersUnlocked.get(tag).remove(0);
            this.dbInsertersLocked.get(tag).add(dbInserter);
        }
        return dbInserter;
    }

    /**
     * Reverses checkOut. Requires that the tag has entries in both maps, which holds for any
     * inserter that checkOut returned.
     */
    private synchronized void checkIn(DbInserter t, Long tag) {
        this.dbInsertersLocked.get(tag).remove(t);
        this.dbInsertersUnlocked.get(tag).add(t);
    }

    /**
     * Counts the record, picks an inserter for its tag and queues a JDBCHandler with it. The
     * inserter is checked back in as soon as execute returns, not when the insert finishes. A
     * later record can therefore be queued on the same inserter while an earlier insert is still
     * pending. JDBCHandler.run holds the inserter's monitor, so such inserts run one at a time.
     */
    protected void processRDR(EncodedRDR rdr) {
        numProcessedRDRs++;
        long tag = rdr.getTag();
        DbInserter inserter = checkOut(tag);
        // No inserter was available: the tag was not configured, its flag was off, or its
        // inserters failed to open. The record is dropped. Because of the HashSet check, the error
        // is logged only the first time each tag appears.
        if (inserter == null) {
            numUnknownTagRDRs++;
            numDroppedRDRs++;
            if (unknownTags.add(tag)) {
                logcat.error("processRDR: no table for tag " + tag + ", dropping.");
            }
        } else {
            try {
                JDBCHandler handler = new JDBCHandler(inserter, rdr);
                threadPool.execute(handler);
                // Counted when the task is handed off. A failure inside the insert later is only
                // logged by the handler and does not change these counters.
                numInsertedRDRs++;
            } catch (Throwable t) {
                numDroppedRDRs++;
                logcat.error("processRDR - got Throwable", t);
            }
            // Reached after both success and failure of execute, so a checked-out inserter always
            // returns to the free list.
            checkIn(inserter, tag);
        }
    }

    /**
     * Task that the worker pool runs for one record. Holding the inserter's monitor during insert
     * keeps two workers from using the same DbInserter at once. Exceptions are logged with the
     * record's tag and not rethrown.
     */
    static class JDBCHandler implements Runnable {
        DbInserter inserters = null;
        EncodedRDR inRdrVals = null;

        JDBCHandler(DbInserter inserter, EncodedRDR inRdrValsArg) {
            this.inserters = inserter;
            this.inRdrVals = inRdrValsArg;
        }

        public void run() {
            try {
                if (logcat.isTraceEnabled()) {
                    logcat.trace("ProcessRDR::run->executing insert = " + this.inRdrVals.getTag());
                }
                synchronized (this.inserters) {
                    this.inserters.insert(this.inRdrVals);
                }
            } catch (Exception e) {
                logcat.error("ProcessRDR::run->executing insert = " + this.inRdrVals.getTag(), e);
            }
        }

    }

    /**
     * Commits every inserter in both per-tag maps, free and checked out, so pending batches of all
     * pool members are committed. shutdownAction calls it only after the worker pool has
     * terminated, so no insert is still running when the commits happen.
     */
    private void doAllCommits() {
        for (Iterator iter = this.dbInsertersLocked.keySet().iterator(); iter.hasNext(); ) {
            Long tag = (Long) iter.next();
            logcat.debug("doAllCommits - calling doCommit for tag " + tag);
            for (int i = 0; i < this.dbInsertersLocked.get(tag).size(); i++) {
                DbInserter inserter = this.dbInsertersLocked.get(tag).get(i);
                inserter.doCommit();
            }
        }
        for (Iterator iter1 = this.dbInsertersUnlocked.keySet().iterator(); iter1.hasNext(); ) {
            Long tag = (Long) iter1.next();
            logcat.debug("doAllCommits - calling doCommit for tag " + tag);
            for (int i = 0; i < this.dbInsertersUnlocked.get(tag).size(); i++) {
                DbInserter inserter = this.dbInsertersUnlocked.get(tag).get(i);
                inserter.doCommit();
            }
        }
    }

    /**
     * Only clears the flag. start leaves its loop the next time it checks the flag, and inserts
     * already queued keep running until shutdownAction drains the pool.
     */
    public void stop() {
        logcat.info("stop() - signaling start() to stop processing");
        processing = false;
    }

    public String saveState() {
        logcat.warn("saveState - not implemented for this adapter");
        return "saveState - not implemented for " + getDisplayableName();
    }

    /**
     * Shuts down in a fixed order inside a Runnable. It stops the pool from taking tasks and waits
     * for queued inserts, then commits every inserter, then closes them all. Waiting first means
     * the commit covers rows from inserts that were still queued. The sequence runs through
     * BaseAdapter's execCodeWithTimeout with 30000 as its limit, and that call's return value is
     * appended to the returned message.
     */
    public String shutdownAction() {

        Runnable r = new Runnable() {
            public void run() {
                logcat.debug("shutDownAction - starting");
                threadPool.shutdown();
                try {
                    // Waits with no practical limit. If the thread is interrupted, its interrupt
                    // flag is restored and the commits and closes below still run.
                    threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                doAllCommits();
                logcat.debug("shutDownAction - doAllCommits done");
                // Closing walks both maps, so inserters are closed whether they were last recorded
                // as free or checked out.
                for (Iterator iter = dbInsertersLocked.keySet().iterator(); iter.hasNext(); ) {
                    Long tag = (Long) iter.next();
                    logcat.debug("shutDownAction - calling close for for tag " + tag);
                    for (int i = 0; i < dbInsertersLocked.get(tag).size(); i++) {
                        DbInserter inserter = dbInsertersLocked.get(tag).get(i);
                        inserter.close();
                    }
                    logcat.debug("shutDownAction - closed dbInserter for tag " + tag);
                }
                for (Iterator iter1 = dbInsertersUnlocked.keySet().iterator(); iter1.hasNext(); ) {
                    Long tag = (Long) iter1.next();
                    logcat.debug("shutDownAction - calling close for for tag " + tag);
                    for (int i = 0; i < dbInsertersUnlocked.get(tag).size(); i++) {
                        DbInserter inserter = dbInsertersUnlocked.get(tag).get(i);
                        inserter.close();
                    }
                    logcat.debug("shutDownAction - closed dbInserter for tag " + tag);
                }
                logcat.debug("shutDownAction - done");
            }
        };
        String s = "shutdownAction returns " + this.execCodeWithTimeout(r, 30000);
        logcat.debug(s);
        return s;
    }

    public String resetOutputs() {
        logcat.info("resetOutputs() - not implemented for this adapter");
        return "not implemented";
    }

    /**
     * Answers the adapter's own attribute names, the ones registered in addAdapterInfo, with boxed
     * snapshots of the current values. Any other name, or an id that is not a String, is passed to
     * BaseAdapter.
     */
    public Object getProperty(Object propertyId) {
        if ((propertyId instanceof String)) {
            if (propertyId.equals("numProcessedRDRs")) {
                return new Long(numProcessedRDRs);
            } else if (propertyId.equals("numUnknownTagRDRs")) {
                return new Long(numUnknownTagRDRs);
            } else if (propertyId.equals("numDroppedRDRs")) {
                return new Long(numDroppedRDRs);
            } else if (propertyId.equals("numInsertedRDRs")) {
                return new Long(numInsertedRDRs);
            } else if (propertyId.equals("currentRate")) {
                return new Float(currentRate);
            } else if (propertyId.equals("processing")) {
                return new Boolean(processing);
            } else if (propertyId.equals("header")) {
                return JDBC_ADAPTER_HEADER;
            } else if (propertyId.equals("unknownTags")) {
                return unknownTagsAsString();
            } else {
                return super.getProperty(propertyId);
            }
        } else {
            return super.getProperty(propertyId);
        }
    }

    /**
     * No attribute here is writable. Every call goes to BaseAdapter, and any exception it throws
     * is logged and turned into a null result.
     */
    public Object setProperty(Object propertyId, Object value) {
        try {
            return super.setProperty(propertyId, value);
        } catch (Exception e) {
            logcat.error("caught exception in setProperty", e);
            return null;
        }
    }

    /**
     * Registers the eight read-only attributes that getProperty answers, and the management
     * operations, before BaseAdapter adds its own. updateValuesIni appears twice, once for each
     * overload's parameter list.
     */
    public void addAdapterInfo() {

        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "numProcessedRDRs", "long", "The total number of rdrs processed in this session",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "numUnknownTagRDRs", "long", "The total number of rdrs with unknown tag encountered in this session",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "numDroppedRDRs", "long", "The total number of rdrs dropped in this session",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "numInsertedRDRs", "long", "The total number of rdrs inserted in this session",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "currentRate", "float", "The current rate of rdrs insertions",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "processing", "boolean", "Does the adapter process RDRs now",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "header", "String", "Header of the CSV Adapter",
                true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo(
                "unknownTags", "java.lang.String", "List of unknown tags encountered in this session",
                true, false, false));

        adapterOperationInfo.addElement(new AdapterOperationInfo(
                "saveState (TODO - not implemented)", "Save the internal state",
                new AdapterParameterInfo[0],
                "String", 1));
        adapterOperationInfo.addElement(new AdapterOperationInfo(
                "updateValuesIni", "Create/update the values.ini DB table",
                new AdapterParameterInfo[]{
                        new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
                        new AdapterParameterInfo("valuesIniStr", "java.lang.String", "Values Galore")
                },
                "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo(
                "updateValuesIni", "Create/update the values.ini DB table",
                new AdapterParameterInfo[]{
                        new AdapterParameterInfo("valuesIniArray", Object[][].class.getName(), "Ini Values table")
                },
                "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo(
                "updateVlinkIni", "Update the vlink.ini DB table",
                new AdapterParameterInfo[]{
                        new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
                        new AdapterParameterInfo("vlinkIniArray", Object[][].class.getName(), "Ini Values table")
                },
                "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo(
                "updateMacDomainVlinkIni", "Update the mac domain DB table",
                new AdapterParameterInfo[]{
                        new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
                        new AdapterParameterInfo("macdomainIniArray", Object[][].class.getName(), "Ini Values table")
                },
                "java.lang.Integer", 2));
        adapterOperationInfo.addElement(new AdapterOperationInfo(
                "removeVlinkIni", "Remove vlinks from the vlink.ini DB table",
                new AdapterParameterInfo[]{
                        new AdapterParameterInfo("seIP", "java.lang.String", "SE IP"),
                        new AdapterParameterInfo("vlinkIniArray", Object[][].class.getName(), "Ini Values table")
                },
                "java.lang.Integer", 2));

        adapterName = this.getClass().getName();
        adapterDescription = "JDBC Adapter of the Data Collector";
        super.addAdapterInfo();

    }

    /**
     * Runs doUpdateMacDomainVlinkIni through BaseAdapter's execCodeWithTimeout with 60000 as its
     * limit. A non-zero result from that call gives -1. Otherwise the value the Runnable stored in
     * uviResult is returned.
     */
    public Integer updateMacDomainVlinkIni(final String SE_IP, final Object[][] values) {
        final Object[][] v = values;
        final String se = SE_IP;
        Runnable r = new Runnable() {
            public void run() {
                uviResult = doUpdateMacDomainVlinkIni(se, v);
            }
        };
        if (0 != this.execCodeWithTimeout(r, 60000)) {
            return new Integer(-1);
        }
        return new Integer(uviResult.intValue());
    }

    /**
     * Inserts one row of current time, SE IP and raw text into the VALUES_INI_ENG table, using a
     * fresh inserter whose batch, transaction and commit settings are all 0. Returns 0 on success,
     * 1 when that table is not configured, and 2 when creating, inserting, executing or committing
     * fails. The inserter is closed on both the success and failure paths.
     */
    public Integer updateValuesIni(String seIP, String valuesIniStr) {
        Timestamp now = new Timestamp(new Date().getTime());
        DBTable valIni = this.tablesConf.getTableConfForName("VALUES_INI_ENG");
        if (valIni == null) {
            logcat.error("updateValuesIni - got null table for name VALUES_INI_ENG - aborting");
            return new Integer(1);
        }
        logcat.debug("updateValuesIni - length of valIni.getFields() is " + valIni.getFields().size());
        Object[] vals = {now, seIP, valuesIniStr};
        DbInserter dbi = null;
        try {
            dbi = new DbInserter(valIni,
                    this.tablesConf.getDbInfo(),
                    this.dbOperationsTimeout,
                    this.templateDir, 0, 0, 0, false);
            // The batch is executed before it is committed, and only then is the inserter closed.
            // This sequence runs for a single row too.
            dbi.insert(vals);
            dbi.executeBatch();
            dbi.commitBatch();
            dbi.close();
        } catch (Exception e) {
            logcat.error("updateValuesIni - aborted", e);
            if (dbi != null) {
                dbi.close();
            }
            return new Integer(2);
        }
        return new Integer(0);
    }

    /**
     * Shared result slot. Each timed wrapper's Runnable stores its do-method's result here, and
     * the wrapper reads it once execCodeWithTimeout has returned 0. It starts at -1.
     */
    private Integer uviResult = new Integer(-1);
    private final static String VLINK_INI_TAB_NAME = "VLINK_INI";
    private final static String VLINK_MAC_DOMAIN_TAB_NAME = "MAC_DOMAIN";
    private final static String VALUES_INI_TAB_NAME = "VALUES_INI";
    private final static String IMEI_DEVICETYPE_TAB_NAME = "IMEI_DEVICETYPE";
    private final static String MEID_DEVICETYPE_TAB_NAME = "MEID_DEVICETYPE";
    private final static String PEAK_CONFIG_TAB_NAME = "PEAK_HOUR_CONFIG";
    private final static String SPAM_TAB_NAME = "RPT_SPAM";
    private final static String SUR_TAB_NAME = "RPT_SUR";
    private final static String LUR_TAB_NAME = "RPT_LUR";
    private final static String TR_TAB_NAME = "RPT_TR";
    private final static String VLUR_TAB_NAME = "RPT_VLUR";
    private final static String PUR_TAB_NAME = "RPT_PUR";
    private final static String IMEI_TAC_COL_NAME = "IMEI_TAC";
    private final static String MEID_TAC_COL_NAME = "MEID_TAC";
    private final static String TIMESTAMP_COL_NAME = "TIME_STAMP";
    private final static String IMEI_DEVICETYPE_IND_NAME = "IMEI_DEVICETYPE_I1";
    private final static String MEID_DEVICETYPE_IND_NAME = "MEID_DEVICETYPE_I1";
    private final static String VALUES_INI_IND_NAME = "VALUES_INI_I1";
    private final static String VLINK_INI_IND_NAME = "VLINK_INI_I1";

    /**
     * Same timed pattern as updateMacDomainVlinkIni, applied to doUpdateValuesIni.
     */
    public Integer updateValuesIni(final Object[][] values) {
        final Object[][] v = values;
        Runnable r = new Runnable() {
            public void run() {
                uviResult = doUpdateValuesIni(v);
            }
        };
        if (0 == this.execCodeWithTimeout(r, 60000)) {
            return new Integer(uviResult.intValue());
        }
        return new Integer(-1);
    }

    /**
     * Replaces the stored rows of one SE. The SE IP is taken from values[0][0] only, and rows for
     * it are deleted. Each entry is then inserted as now followed by its first four values. Every
     * entry therefore needs at least four values and the same SE IP in position 0. An empty array
     * fails at values[0][0], and the catch returns -1.
     */
    public Integer doUpdateValuesIni(Object[][] values) {
        Timestamp now = new Timestamp(new Date().getTime());
        DBTable valIni = this.tablesConf.getTableConfForName("VALUES_INI");
        DbInserter dbi = null;
        if (valIni == null) {
            logcat.error("updateValuesIni - got null table for name VALUES_INI - aborting");
            return new Integer(-1);
        }
        logcat.debug("updateValuesIni - length of valIni.getFields() is " + valIni.getFields().size());
        try {
            dbi = new DbInserter(valIni,
                    this.tablesConf.getDbInfo(),
                    this.dbOperationsTimeout,
                    this.templateDir, 0, 0, 0, false);

            // The delete text passes through the template engine before it runs. The SE IP is
            // escaped, so a quote inside it stays within the string literal.
            String sql = tablesConf.quickParseTemplate(
                    tablesConf.getAllTables(),
                    tablesConf.getDbInfo(),
                    "delete from INI_VALUES where SE_IP = '" + escapeSqlLiteral(values[0][0]) + "'");
            dbi.executeUpdateSequence(sql);

            // The row array is allocated once and overwritten for each entry, with the timestamp
            // kept in position 0.
            Object[] vals = {now, null, null, null, null};
            for (int i = 0; i < values.length; i++) {
                vals[1] = values[i][0];
                vals[2] = values[i][1];
                vals[3] = values[i][2];
                vals[4] = values[i][3];
                dbi.insert(vals);
                // Mid-loop flushes start only after index 100 and then come every 20 rows. With
                // 150 rows, batches are sent after indexes 120 and 140, and the executeBatch after
                // the loop sends the rest before the single commit.
                if ((i > 100) && (i % 20 == 0)) {
                    dbi.executeBatch();
                }
            }
            dbi.executeBatch();
            dbi.commitBatch();
            dbi.close();
        } catch (Exception e) {
            logcat.error("updateValuesIni - aborted", e);
            return new Integer(-1);
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }
        // On success this returns the number of rows given. It returns -1 when there is no
        // VALUES_INI table config or when the delete or an insert failed.
        return new Integer(values.length);
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private String escapeSqlLiteral(Object value) {
        // Example: O'Brien becomes O''Brien on every database. On MySQL, a\b also becomes a\\b. A
        // null value becomes the text null.
        String escaped = String.valueOf(value).replace("'", "''");
        // MySQL also treats the backslash as an escape character inside string literals
        return getDBType() == DBType.MYSQL_TYPE ? escaped.replace("\\", "\\\\") : escaped;
    }

    /**
     * Accepts only printable ASCII, codes 32 to 126, and rejects the double quote, single quote
     * and backtick within that range. Example: Link 1 passes. a'b fails on the quote. A tab (code
     * 9) or any non-ASCII letter fails the range check. An empty string passes.
     */
    private boolean isLegalCharsString(String str) {
        char[] strChars = str.toCharArray();
        for (int i = 0; i < strChars.length; ++i) {
            if (strChars[i] < 32 || strChars[i] > 126 || strChars[i] == '"' || strChars[i] == '\'' || strChars[i] == '`')
                return false;
        }
        return true;
    }

    /**
     * With a null name, returns a new inserter that is not bound to a table and not cached;
     * callers use it for raw statements and close it themselves. With a name, creates and caches
     * the table's inserter on first use and returns the cached one afterwards. Returns null only
     * when no table config has that name. A failure while creating an inserter throws SQLException
     * or IOException.
     */
    private DbInserter getNonRDRDbInserter(String table) throws SQLException, IOException {
        DbInserter dbi = null;
        if (table == null) {
            dbi = new DbInserter(
                    this.tablesConf.getDbInfo(),
                    this.dbOperationsTimeout,
                    this.templateDir, 0, 0, 0, false);
            return dbi;
        }
        if (this.nonRDRdbInserters == null) {
            this.nonRDRdbInserters = new HashMap<String, DbInserter>();
        }
        dbi = this.nonRDRdbInserters.get(table);
        if (dbi == null) {
            DBTable dbTab = this.tablesConf.getTableConfForName(table);
            if (dbTab == null) {
                logcat.error("getNonRDRDbInserter - got null table for name" + table + " - aborting");
                return null;
            }
            dbi = new DbInserter(dbTab,
                    this.tablesConf.getDbInfo(),
                    this.dbOperationsTimeout,
                    this.templateDir, 0, 0, 0, false);
            this.nonRDRdbInserters.put(table, dbi);
        }
        return dbi;
    }

    /**
     * Timed wrapper for doRemoveVlinkIni, following the same pattern as updateMacDomainVlinkIni.
     * The int results are autoboxed on return.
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
        if (0 != this.execCodeWithTimeout(r, 60000)) {
            return -1;
        }
        return uviResult.intValue();
    }

    /**
     * Builds one delete statement per entry and runs them all as one sequence, followed by a
     * commit. It uses a fresh table-less inserter, which is closed afterwards. Returns 1 on
     * success. Returns -1 when the table config is missing or anything fails, including an entry
     * value that cannot be cast to the expected Integer or String.
     */
    public Integer doRemoveVlinkIni(String SE_IP, Object[][] vals, boolean beforeUpdate) {
        Logger logcat = JDBCAdapter.logcat;
        DBTable vlinkIni = this.tablesConf.getTableConfForName(VLINK_INI_TAB_NAME);
        // Ends every delete, the last one included, so executeUpdateSequences receives separated
        // statements.
        String cmdSeparator = this.tablesConf.getDbInfo().getCmdSeparator();

        if (vlinkIni == null) {
            logcat.error("doRemoveVlinkIni - got null table for name " + VLINK_INI_TAB_NAME + " - aborting");
            return -1;
        }

        logcat.debug("doRemoveVlinkIni - length of vlinkIni.getFields() is " + vlinkIni.getFields().size());

        int i = 0;
        Integer vlink_id = null;
        Integer vlink_dir = null;
        String vlink_name = null;
        Integer channel_id = null;
        String channel_name = null;
        DbInserter dbi = null;
        boolean isDocsis3 = false;

        try {
            dbi = getNonRDRDbInserter(null);
            if (dbi == null) {
                logcat.error("doRemoveVlinkIni - no inserter for " + VLINK_INI_TAB_NAME);
                return -1;
            }
            StringBuffer sql = new StringBuffer();
            String dbtabnameVlinkIni = vlinkIni.dbtabname;
            for (i = 0; i < vals.length; i++) {
                vlink_id = (Integer) vals[i][0];
                vlink_dir = (Integer) vals[i][1];
                vlink_name = (String) vals[i][2];

                sql.append("delete from " + dbtabnameVlinkIni + " where SE_IP = \'" + escapeSqlLiteral(SE_IP) + '\'');
                //delete link by id and direction or by name

                isDocsis3 = (vals[i].length >= 6);
                // Entries with six or more values match on channel ID with direction, or on
                // channel name, instead of the VLINK ID and name.
                if (!isDocsis3) {
                    logcat.debug("doRemoveVlinkIni - delete (VLINK_ID,VLINK_DIRECTION,VLINK_NAME)=(" + vlink_id + ',' + vlink_dir + ',' + vlink_name + ')');
                    sql.append("and ((VLINK_ID = " + vlink_id.toString() + " and VLINK_DIRECTION = " + vlink_dir.toString() +
                            ") or VLINK_NAME='" + escapeSqlLiteral(vlink_name) + "')");
                } else {
                    channel_id = (Integer) vals[i][3];
                    channel_name = (String) vals[i][4];
                    logcat.debug("doRemoveVlinkIni - delete (CHANNEL_ID,VLINK_DIRECTION,CHANNEL_NAME)=(" + channel_id + ',' + vlink_dir + ',' + channel_name + ')');
                    sql.append("and ((CHANNEL_ID = " + channel_id + " and VLINK_DIRECTION = " + vlink_dir + ") or CHANNEL_NAME='" + escapeSqlLiteral(channel_name) + "')");
                }
                sql.append(cmdSeparator);
            }
            // All deletes run first and then one commit follows, so they are committed together.
            dbi.executeUpdateSequences(sql.toString());
            dbi.commitBatch();
        } catch (Exception e) {
            logcat.error("doRemoveVlinkIni - failed; the row " + (i + 1) + " of " + vals.length + " rows " +
                    " the values are (VLINK_ID,VLINK_DIRECTION)=" + '(' + vlink_id + ',' + vlink_dir + ')', e);
            return -1;
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }
        return 1;
    }

    /**
     * Same shape as doRemoveVlinkIni, for the MAC domain table. Each entry gives one delete that
     * matches SE IP, VLINK ID, direction, and a VLINK_NAME equal to the entry's MAC domain string.
     * All five positions are read and cast, so each entry needs five values of the right types,
     * even though only the first three appear in the condition. Returns 1 or -1.
     */
    public Integer doRemoveVlinkMacDomain(String SE_IP, Object[][] vals, boolean beforeUpdate) {
        Logger logcat = JDBCAdapter.logcat;
        DBTable mac_domain_tab_name = this.tablesConf.getTableConfForName(VLINK_MAC_DOMAIN_TAB_NAME);
        String cmdSeparator = this.tablesConf.getDbInfo().getCmdSeparator();

        if (mac_domain_tab_name == null) {
            logcat.error("doRemoveVlinkMacDomain - got null table for name " + VLINK_MAC_DOMAIN_TAB_NAME + " - aborting");
            return -1;
        }
        if (logcat.isDebugEnabled())
            logcat.debug("doRemoveVlinkMacDomain - length of vlinkIni.getFields() is " + mac_domain_tab_name.getFields().size());

        int i = 0;
        Integer vlink_id = null;
        Integer vlink_dir = null;
        String mac_domain = null;
        Integer no_of_channels = null;
        String cmts_name = null;

        DbInserter dbi = null;
        try {
            dbi = getNonRDRDbInserter(null);
            if (dbi == null) {
                logcat.error("doRemoveVlinkMacDomain - no inserter for " + VLINK_MAC_DOMAIN_TAB_NAME);
                return -1;
            }
            StringBuffer sql = new StringBuffer();
            String dbtabnameMacDomain = mac_domain_tab_name.dbtabname;
            for (i = 0; i < vals.length; i++) {
                vlink_id = (Integer) vals[i][0];
                vlink_dir = (Integer) vals[i][1];
                mac_domain = (String) vals[i][2];
                no_of_channels = (Integer) vals[i][3];
                cmts_name = (String) vals[i][4];

                if (logcat.isDebugEnabled())
                    logcat.debug("doRemoveVlinkMacDomain - delete (VLINK_ID,VLINK_DIRECTION,MAC_DOMAIN)=(" + vlink_id + ',' + vlink_dir + ',' + mac_domain + ')');
                // Appended piece by piece. The IDs are written as numbers and the two strings are
                // escaped inside single quotes.
                sql.append("delete from ").append(dbtabnameMacDomain)
                        .append(" where SE_IP = \'")
                        .append(escapeSqlLiteral(SE_IP))
                        .append("\' and VLINK_ID=")
                        .append(vlink_id)
                        .append(" and VLINK_DIRECTION = ")
                        .append(vlink_dir)
                        .append(" and VLINK_NAME= \'")
                        .append(escapeSqlLiteral(mac_domain))
                        .append("\'");

                sql.append(cmdSeparator);
            }
            dbi.executeUpdateSequences(sql.toString());
            dbi.commitBatch();
        } catch (Exception e) {
            logcat.error("doRemoveVlinkMacDomain - failed; the row " + (i + 1) + " of " + vals.length + " rows " +
                    " the values are (VLINK_ID,VLINK_DIRECTION,MAC_DOMAIN)=" + '(' + vlink_id + ',' + vlink_dir + mac_domain + ')', e);
            return -1;
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }
        return 1;
    }

    /**
     * Timed wrapper for the array form of doUpdateVlinkIni, following the same pattern as
     * updateMacDomainVlinkIni.
     */
    public Integer updateVlinkIni(final String SE_IP, final Object[][] values) {
        final Object[][] v = values;
        final String se = SE_IP;
        Runnable r = new Runnable() {
            public void run() {
                uviResult = doUpdateVlinkIni(se, v);
            }
        };
        if (0 != this.execCodeWithTimeout(r, 60000)) {
            return new Integer(-1);
        }
        return new Integer(uviResult.intValue());
    }

    /**
     * Replaces MAC domain rows of one SE using the cached MAC_DOMAIN inserter. First,
     * doRemoveVlinkMacDomain deletes only the old rows that match the incoming entries, and its
     * return value is not checked here. Then each entry becomes the row now, SE IP, VLINK ID,
     * direction, MAC domain, channel count, CMTS name. Returns the number of entries, or -1 when
     * there is no inserter or anything else fails.
     */
    public Integer doUpdateMacDomainVlinkIni(String SE_IP, Object[][] values) {
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new Date().getTime());
        DbInserter dbi = null;
        try {
            dbi = getNonRDRDbInserter(VLINK_MAC_DOMAIN_TAB_NAME);
            if (dbi == null) {
                logcat.error("doUpdateVlinkIni - no inserter for VLINK");
                return -1;
            }
            //remove previous values for this SE first
            doRemoveVlinkMacDomain(SE_IP, values, true);

            Object[] vals = null;
            Object[] curr_vals = null;
            vals = new Object[]{now, SE_IP, null, null, null, null, null};

            // Batched like doUpdateValuesIni: a mid-loop flush at every twentieth index after 100,
            // a final flush, then one commit.
            for (int i = 0; i < values.length; i++) {
                curr_vals = values[i];

                Integer valVlinkId = (Integer) curr_vals[0];
                Integer valVlinkDir = (Integer) curr_vals[1];
                String valMacDomain = (String) curr_vals[2];
                Integer valNoChannels = (Integer) curr_vals[3];
                String valCmtsName = (String) curr_vals[4];

                logcat.debug("doupdateMacDomainVlinkIni - adding to batch (VLINK_ID,VLINK_DIRECTION,MAC_DOMAIN,NO_OF_CHANNELS,CMTS_NAME)="
                        + "(" + valVlinkId + ',' + valVlinkDir + ',' + valMacDomain + ',' + valNoChannels + ',' + valCmtsName + ')');
                vals[2] = valVlinkId;          //VLINK_ID
                vals[3] = valVlinkDir;         //VLINK_DIRECTION
                vals[4] = valMacDomain;        //VLINK_NAME
                vals[5] = valNoChannels;    //NO_OF_CHANNELS
                vals[6] = valCmtsName;         //CMTS_NAME
                dbi.insert(vals);
                if ((i > 100) && (i % 20 == 0)) {
                    dbi.executeBatch();
                }
            }
            dbi.executeBatch();
            dbi.commitBatch();
        } catch (Exception e) {
            logcat.error("doUpdateMacDomainVlinkIni - aborted", e);
            return -1;
        }
        return values.length;
    }

    /**
     * Uses the cached VLINK_INI inserter. First, doRemoveVlinkIni deletes the rows that match the
     * incoming entries, and the method stops with -1 if that fails. Each entry then becomes an
     * eight-value row: now, SE IP, VLINK ID, direction, VLINK name, channel ID, channel name, CMTS
     * name. The rows use the same batching rule as doUpdateValuesIni and one commit at the end.
     */
    public Integer doUpdateVlinkIni(String SE_IP, Object[][] values) {
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new Date().getTime());
        DbInserter dbi = null;
        try {
            dbi = getNonRDRDbInserter(VLINK_INI_TAB_NAME);
            if (dbi == null) {
                logcat.error("doUpdateVlinkIni - no inserter for VLINK");
                return -1;
            }
            //remove previous values for this SE first
            if (doRemoveVlinkIni(SE_IP, values, true) < 0) {
                logcat.error("doUpdateVlinkIni - removing old vlinks failed");
                return -1;
            }

            Object[] vals = null;
            Object[] curr_vals = null;
            // Allocated once and overwritten for each entry. Positions 0 and 1 keep the time and
            // SE IP throughout.
            vals = new Object[]{now, SE_IP, null, null, null, null, null, null};

            for (int i = 0; i < values.length; i++) {
                curr_vals = values[i];

                // Six or more entries is the full channel format. Any shorter row is read as the
                // three-entry form: channel ID and name are copied from the VLINK ID and name, and
                // the CMTS name is left null.
                if (curr_vals.length >= 6) {
                    Integer valVlinkId = (Integer) curr_vals[0];
                    Integer valVlinkDir = (Integer) curr_vals[1];
                    String valVlinkName = (String) curr_vals[2];
                    Integer valChannelId = (Integer) curr_vals[3];
                    String valChannelName = (String) curr_vals[4];
                    String valCmtsName = (String) curr_vals[5];

                    logcat.debug("doUpdateVlinkIni - adding to batch (CHANNEL_ID,VLINK_DIRECTION,CHANNEL_NAME,VLINK_NAME,CMTS_NAME)="
                            + "(" + valChannelId + ',' + valVlinkDir + ',' + valChannelName + ',' + valVlinkName + ',' + valCmtsName + ')');

                    vals[2] = valVlinkId;          //VLINK ID
                    vals[3] = valVlinkDir;         //VLINK DIRECTION
                    vals[4] = valVlinkName;        //VLINK NAME
                    vals[5] = valChannelId;        //CHANNEL ID
                    vals[6] = valChannelName;      //CHANNEL_NAME
                    vals[7] = valCmtsName;         //CMTS NAME

                } else {    //Support older format and add valVlinkId and valVlinkName to new colums
                    Integer valVlinkId = (Integer) curr_vals[0];
                    Integer valVlinkDir = (Integer) curr_vals[1];
                    String valVlinkName = (String) curr_vals[2];

                    logcat.debug("doUpdateVlinkIni - adding to batch (VLINK_ID,VLINK_DIRECTION,VLINK_NAME)="
                            + "(" + valVlinkId + ',' + valVlinkDir + ',' + valVlinkName + ')');

                    vals[2] = valVlinkId;          //VLINK ID
                    vals[3] = valVlinkDir;         //VLINK Direction
                    vals[4] = valVlinkName;        //VLINK_Name
                    vals[5] = valVlinkId;          //CHANNEL_ID = VLINK_ID
                    vals[6] = valVlinkName;        //CHANNEL_NAME = VLINK_NAME
                    vals[7] = null;             //No CMTS name
                }
                dbi.insert(vals);
                if ((i > 100) && (i % 20 == 0)) {
                    dbi.executeBatch();
                }
            }
            dbi.executeBatch();
            dbi.commitBatch();
        } catch (Exception e) {
            logcat.error("doUpdateVlinkIni - aborted", e);
            return -1;
        }
        // Returns the number of rows given, or -1 when there is no inserter, the delete fails or on
        // any other failure.
        return values.length;
    }

    /**
     * Loads VLINK entries for one SE from a comma-separated text file. Every line is validated
     * before anything reaches the database. The two default links are appended and everything is
     * stored through updateVlinkIni. An invalid line throws ValidatorException naming that line,
     * and then nothing is written. The count returned includes the defaults: ten valid lines
     * return 12, or -1 if storing failed.
     */
    public Integer doUpdateVlinkIni(String SE_IP, String fileName) throws Exception {
        HashSet vlinkNamesSet = new HashSet();
        HashSet vlinkIDsSet = new HashSet();
        HashSet channelNamesSet = new HashSet();
        HashSet channelIDsSet = new HashSet();
        boolean isDocsis3 = false;
        // 0xFFF is 4095, the highest ID accepted for VLINK and channel IDs. The lowest is 1.
        int max_id = 0xFFF;
        List<Object[]> values = new LinkedList<Object[]>();
        // The SE IP is checked before the file is opened, so an invalid address fails without
        // reading anything.
        if (!Util.isValidIP(SE_IP)) {
            throw new ValidatorException("Invalid SE IP " + SE_IP);
        }
        int numRecords;
        LineNumberReader lr = null;
        try {
            lr = new LineNumberReader(new FileReader(fileName));
            String line;
            int numRead = 0;
            // Blank lines are skipped and not counted. numRead, used in the error messages,
            // therefore counts non-blank lines and can differ from the file's line number.
            while ((line = lr.readLine()) != null) {
                if (line.trim().length() == 0) {
                    continue;
                }
                ++numRead;
                // StringTokenizer skips empty fields, so a,,b yields two tokens. The array is
                // sized to the token count, and more than three tokens selects the channel format.
                // A line with fewer than three tokens, or with four or five, runs out on a
                // nextToken call, and StringTokenizer throws NoSuchElementException.
                StringTokenizer st = new StringTokenizer(line, ",");
                Object[] vals = new Object[st.countTokens()];
                isDocsis3 = (vals.length > 3);
                String token = st.nextToken();
                // formatInt returns null for text that is not an integer, and that null produces
                // the Invalid VLINK ID message.
                Integer vlink_id = GenericTypeValidator.formatInt(token);
                if (vlink_id == null) {
                    throw new ValidatorException("Invalid VLINK ID " + token + " in the line " + numRead);
                } else if (!GenericValidator.isInRange(vlink_id.intValue(), 1, max_id)) {
                    throw new ValidatorException("Invalid VLINK ID " + vlink_id + " out of the range " +
                            1 + '-' + max_id + " in the line " + numRead);

                }
                vals[0] = vlink_id;
                token = st.nextToken();
                Integer vlink_dir = GenericTypeValidator.formatInt(token);
                if (vlink_dir == null) {
                    throw new ValidatorException("Invalid VLINK DIRECTION " + token + " in the line " + numRead);
                } else if (!GenericValidator.isInRange(vlink_dir.intValue(), 0, 1)) {
                    throw new ValidatorException("Invalid VLINK DIRECTION " + vlink_dir.toString() +
                            " out of the range 0-1 in the line " + numRead);
                }
                vals[1] = vlink_dir;
                // Checks run in order: blank, longer than 256 characters, then characters outside
                // the isLegalCharsString set. The first failure names the line.
                String vlink_name = st.nextToken();
                if (vlink_name == null) {
                    throw new ValidatorException("Illegal VLINK NAME " + vlink_name + " in the line " + numRead);
                } else if (GenericValidator.isBlankOrNull(vlink_name)) {
                    throw new ValidatorException("Illegal VLINK NAME - blank or null in the line " + numRead);
                } else if (!GenericValidator.maxLength(vlink_name, 256)) {
                    throw new ValidatorException("Illegal VLINK NAME " + vlink_name + " - length more than 256 chars in the line " + numRead);
                } else if (!isLegalCharsString(vlink_name)) {
                    throw new ValidatorException("Illegal VLINK NAME " + vlink_name + " - contains illegal chars in the line " + numRead);
                }
                vals[2] = vlink_name;
                int i = 3;
                if (!isDocsis3) {
                    // Short-format duplicates: the ID key joins direction and ID. So 5,0,A and
                    // 5,1,B are both accepted, with keys 0_5 and 1_5. Names must be unique across
                    // both directions, so a later 6,1,A is rejected.
                    String vlink_id_key = vlink_dir.toString() + '_' + vlink_id.toString();
                    if (vlinkIDsSet.contains(vlink_id_key)) {
                        throw new ValidatorException("Duplicate VLINK ID " + (vlink_id.toString()) + " in the line " + numRead);
                    }
                    vlinkIDsSet.add(vlink_id_key);
                    if (vlinkNamesSet.contains(vlink_name)) {
                        throw new ValidatorException("Duplicate VLINK NAME " + vlink_name + " in the line " + numRead);
                    }
                    vlinkNamesSet.add(vlink_name);
                } else {
                    token = st.nextToken();
                    Integer channel_id = GenericTypeValidator.formatInt(token);
                    if (channel_id == null) {
                        throw new ValidatorException("Invalid CHANNEL ID " + token + " in the line " + numRead);
                    } else if (!GenericValidator.isInRange(channel_id.intValue(), 1, max_id)) {
                        throw new ValidatorException("Invalid CHANNEL ID " + channel_id.toString() + " out of the range " +
                                1 + '-' + max_id + " in the line " + numRead);

                    }
                    vals[3] = channel_id;
                    String channel_name = st.nextToken();
                    if (channel_name == null) {
                        throw new ValidatorException("Illegal CHANNEL NAME " + channel_name + " in the line " + numRead);
                    } else if (GenericValidator.isBlankOrNull(channel_name)) {
                        throw new ValidatorException("Illegal CHANNEL NAME - blank or null in the line " + numRead);
                    } else if (!GenericValidator.maxLength(channel_name, 256)) {
                        throw new ValidatorException("Illegal CHANNEL NAME " + channel_name + " - length more than 256 chars in the line " + numRead);
                    } else if (!isLegalCharsString(channel_name)) {
                        throw new ValidatorException("Illegal CHANNEL NAME " + channel_name + " - contains illegal chars in the line " + numRead);
                    }
                    vals[4] = channel_name;
                    // Channel duplicates follow the same rule with their own sets. A channel ID
                    // may therefore repeat a VLINK ID used on a short-format line.
                    String channel_id_key = vlink_dir.toString() + '_' + channel_id.toString();
                    if (channelIDsSet.contains(channel_id_key)) {
                        throw new ValidatorException("Duplicate CHANNEL ID " + channel_id + " in the line " + numRead);
                    }
                    channelIDsSet.add(channel_id_key);
                    if (channelNamesSet.contains(channel_name)) {
                        throw new ValidatorException("Duplicate CHANNEL NAME " + channel_name + " in the line " + numRead);
                    }
                    channelNamesSet.add(channel_name);

                    //Add CMTS NAME
                    String cmts_name = st.nextToken();
                    // The CMTS name gets the same blank, length and character checks as the other
                    // names, but no duplicate check.
                    if (cmts_name == null) {
                        throw new ValidatorException("Illegal CMTS NAME " + cmts_name + " in the line " + numRead);
                    } else if (GenericValidator.isBlankOrNull(cmts_name)) {
                        throw new ValidatorException("Illegal CMTS NAME - blank or null in the line " + numRead);
                    } else if (!GenericValidator.maxLength(cmts_name, 256)) {
                        throw new ValidatorException("Illegal CMTS NAME " + cmts_name + " - length more than 256 chars in the line " + numRead);
                    } else if (!isLegalCharsString(cmts_name)) {
                        throw new ValidatorException("Illegal CMTS NAME " + cmts_name + " - contains illegal chars in the line " + numRead);
                    }
                    vals[5] = cmts_name;
                    i += 3;
                }
                // Tokens after the validated ones are stored without checks from position 6 on.
                // The array is sized to the token count, so they always fit. For a three-token
                // line nothing remains.
                while (st.hasMoreTokens()) {
                    vals[i] = st.nextToken();
                    i++;
                }
                values.add(vals);
            } // while
            // The two default links, ID 0 with direction 1 and ID 0 with direction 0, are added
            // after validation, so they bypass the 1 to 4095 range. With three values each, they
            // take the older-format path in doUpdateVlinkIni.
            values.add(new Object[]{Integer.valueOf(0), Integer.valueOf(1), "Default Virtual Link Down"});
            values.add(new Object[]{Integer.valueOf(0), Integer.valueOf(0), "Default Virtual Link Up"});
            Object[][] arVlinks = new Object[values.size()][];
            int i = 0;
            for (Object[] vlink : values) {
                arVlinks[i] = vlink;
                i++;
            }
            // Goes through the timed wrapper. Its removal step deletes old rows that match these
            // entries before the inserts.
            numRecords = (updateVlinkIni(SE_IP, arVlinks)).intValue();
        } catch (Exception e) {
            throw e;
        } finally {
            // The reader is closed on success and on every validation or storage failure.
            if (lr != null) {
                lr.close();
            }
        }
        return new Integer(numRecords);
    }

    /**
     * Joins the unknown tags with commas and no trailing separator, in HashSet iteration order.
     * The counter only decides whether a comma is needed. Example: tags 7 and 12 give 7,12 or
     * 12,7. With no tags the result is the empty string.
     */
    private String unknownTagsAsString() {
        String result = "";
        int zero = 0;
        for (Iterator iter = unknownTags.iterator(); iter.hasNext(); ) {
            String s = ((Long) iter.next()).toString();
            result = result + (zero == 0 ? s : "," + s);
            zero++;
        }
        return result;
    }

    /**
     * Each name is followed by the platform line separator, the last one included, so the result
     * ends with a line break. main prints it with print, which adds none.
     */
    private static String tableNamesIteratorToString(Iterator tableNamesIterator) {
        String EOL = System.getProperty("line.separator");
        String result = "";
        while (tableNamesIterator.hasNext()) {
            result += tableNamesIterator.next() + EOL;
        }
        return result;
    }

    /**
     * Static helper that builds a configuration-only adapter (no init, no pools) from the
     * home-relative ~/cm/config directory and maps each table's tag to its name. Tables without a
     * tag all map from the null key, and the HashMap keeps only the last of them.
     */
    public static HashMap getTagsTablesMapping() throws Exception {
        HashMap hm = new HashMap();
        JDBCAdapter me = new JDBCAdapter();
        me.configDir = me.parseHomeEscape("~/cm/config");

        me.loadConfFiles();

        DBTable spec;
        for (Iterator it = me.tablesConf.getTablesIterator(); it.hasNext(); ) {
            spec = (DBTable) it.next();
            hm.put(spec.getTag(), spec.getName());
        }
        return hm;
    }

    /**
     * Database families that getDBType recognises from the JDBC URL.
     */
    public enum DBType {
        SYBASE_TYPE,
        ORACLE_TYPE,
        MYSQL_TYPE
    }

    /**
     * Static helper that builds a configuration-only adapter with the private constructor and
     * reads the IMEI TAC column from the database. It does not set configDir, unlike the other
     * static paths, so it uses whatever BaseAdapter's constructor gives for the directory ".". Any
     * exception is logged and the empty set created first is returned.
     */
    public static HashSet<String> getIMEITACData() throws IOException {
        HashSet<String> tacSet = null;
        try {
            tacSet = new HashSet<String>();
            JDBCAdapter me = new JDBCAdapter();
            me.loadConfFiles();
            tacSet = me.getIMEIfromDB();
            logcat.debug("Retrieved the IMEI TAC data from DB");
        } catch (Exception e) {
            logcat.error("getIMEITACData - got Exception " + e.getMessage());
        }
        return tacSet;
    }

    /**
     * Case-sensitive substring tests on the JDBC URL, in the order sybase, oracle, mysql, so the
     * first match wins. Example: a URL containing mysql and neither of the others gives
     * MYSQL_TYPE. A URL that names none of them logs an error and returns null.
     */
    private DBType getDBType() {
        String dburl = tablesConf.getDbInfo().getUrl();
        DBType dbtype = null;
        if (dburl.indexOf("sybase") >= 0) {
            dbtype = DBType.SYBASE_TYPE;
        } else if (dburl.indexOf("oracle") >= 0) {
            dbtype = DBType.ORACLE_TYPE;
        } else if (dburl.indexOf("mysql") >= 0) {
            dbtype = DBType.MYSQL_TYPE;
        } else {
            logcat.error("db type isn't recognizable");
        }

        return dbtype;
    }

    private static void addColumn(JDBCAdapter jdbc_adapter, String table_name, int col_id) throws Exception {
        addColumn(jdbc_adapter, table_name, col_id, null);
    }

    /**
     * Adds field col_id of the configured table as a new column, with a default clause or a plain
     * null. Does nothing when the table is absent, and runs the ALTER only when col_id equals the
     * current column count, that is, when the field is the next column. Example: a 5-column table
     * takes field 5 and then has 6, so calls 5, 6, 7 add three columns and a rerun adds none.
     */
    private static void addColumn(JDBCAdapter jdbc_adapter, String table_name, int col_id, String defaultValue) throws Exception {
        DbInserter dbi = new DbInserter(
                jdbc_adapter.tablesConf.getDbInfo(),
                jdbc_adapter.dbOperationsTimeout,
                jdbc_adapter.templateDir,
                jdbc_adapter.batchSize, jdbc_adapter.transSize,
                jdbc_adapter.commitInterval,
                false);
        if (defaultValue != null) {
            defaultValue = "default " + defaultValue;
        } else {
            defaultValue = "null";
        }
        // The table and field are filled in from moreContext, and the SQL type comes from the
        // sqltype macro. The word not is placed before the trailing clause when the field's
        // notnull option is true.
        String ddlTmpl = "alter table $table.dbtabname add $field.name #sqltype($field) " +
                "#if (\"$!field.options.notnull\" == \"true\") not #end " + defaultValue;

        // The lookup is by name pattern together with the RDR feature value. A table that does not
        // exist leaves the method with no change and no error.
        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, JDBCAdapter.FEATURE).hasNext();
        Object[][] moreContext = new Object[2][2];
        String ddl = null;
        String field_name = String.valueOf(col_id);
        DBType dbtype = jdbc_adapter.getDBType();
        try {
            //look up the table object
            if (isTableExists) {
                DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
                moreContext[0][0] = "table";
                moreContext[0][1] = dbtable;
                moreContext[1][0] = "field";
                // Fields are taken by their zero-based position in the table config, so col_id 5
                // is the sixth configured field.
                DBColumn dbfield = (DBColumn) (dbtable.getFields().get(col_id));
                field_name = dbfield.getName();
                moreContext[1][1] = dbfield;
                ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                        jdbc_adapter.tablesConf.getDbInfo(),
                        ddlTmpl,
                        moreContext);
                int columnCount = dbi.getDBColumnCount(table_name);
                if (col_id == columnCount) {
                    dbi.executeUpdate(ddl);
                    System.out.println("Column " + field_name + " added to " + table_name);
                }
            }
        } catch (SQLException e) {
            // Only these vendor error codes, each paired with its database type, become a printed
            // warning. Any other SQLException is rethrown to main, which exits with code 2.
            int errCode = e.getErrorCode();
            if (((dbtype == DBType.SYBASE_TYPE) && (errCode == 2705)) ||
                    ((dbtype == DBType.ORACLE_TYPE) && (errCode == 1430)) ||
                    ((dbtype == DBType.MYSQL_TYPE) && (errCode == 1060))) {
                System.err.println("Warning: the column " + field_name + " wasn't added to " + table_name);
                System.err.println(e.getMessage());
            } else {
                throw e;
            }
        } catch (Exception e1) {
            throw e1;
        } finally {
            dbi.close();
        }
    }

    /**
     * Creates index_name on table_name(column_name) when the table exists and getIndexName reports
     * no such index. The statement passes through the template engine like the other DDL. Unlike
     * in addColumn, every SQLException here is printed as a warning and swallowed, so the
     * remaining upgrade steps still run.
     */
    private static void addIndex(JDBCAdapter jdbc_adapter,
                                 String table_name,
                                 String index_name,
                                 String column_name) throws Exception {
        DbInserter dbi = new DbInserter(
                jdbc_adapter.tablesConf.getDbInfo(),
                jdbc_adapter.dbOperationsTimeout,
                jdbc_adapter.templateDir,
                jdbc_adapter.batchSize, jdbc_adapter.transSize,
                jdbc_adapter.commitInterval,
                false);
        StringBuilder str = new StringBuilder();
        str.append(" create index ").append(index_name).
                append(" on ").append(table_name).
                append("(").append(column_name).append(")");

        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, JDBCAdapter.FEATURE).hasNext();
        Object[][] moreContext = new Object[2][2];
        String ddl = null;
        DBType dbtype = jdbc_adapter.getDBType();
        try {
            //look up the table object
            if (isTableExists) {
                DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
                moreContext[0][0] = "table";
                moreContext[0][1] = dbtable;
                moreContext[1][0] = "field";
                ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                        jdbc_adapter.tablesConf.getDbInfo(),
                        str.toString(),
                        moreContext);
                boolean index = dbi.getIndexName(table_name, index_name, dbtype);
                if (!index) {
                    dbi.executeUpdate(ddl);
                    System.out.println("Index added to " + table_name);
                }
            }
        } catch (SQLException e) {
            System.err.println("Warning: the index " + index_name + " wasn't added to " + table_name);
            System.err.println(e.getMessage());
        } catch (Exception e1) {
            throw e1;
        } finally {
            dbi.close();
        }
    }

    /**
     * Copies VLINK_ID and VLINK_NAME into CHANNEL_ID and CHANNEL_NAME on every row where either
     * channel column is null. Runs only when the table exists. An SQLException is logged and
     * rethrown.
     */
    private static void copyColumns(JDBCAdapter jdbc_adapter, String table_name) throws Exception {
        String query = new StringBuilder()
                .append("UPDATE ")
                .append(table_name)
                .append(" SET CHANNEL_ID = VLINK_ID, CHANNEL_NAME = VLINK_NAME ")
                .append("WHERE CHANNEL_ID IS NULL OR CHANNEL_NAME IS NULL")
                .toString();

        DbInserter dbi = new DbInserter(
                jdbc_adapter.tablesConf.getDbInfo(),
                jdbc_adapter.dbOperationsTimeout,
                jdbc_adapter.templateDir,
                jdbc_adapter.batchSize, jdbc_adapter.transSize,
                jdbc_adapter.commitInterval,
                false);
        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, JDBCAdapter.FEATURE).hasNext();

        try {
            if (isTableExists) {
                String sql = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                        jdbc_adapter.tablesConf.getDbInfo(),
                        query);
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

    /**
     * Maps a rendered type name to its Oracle precision after trimming and lower-casing it; any
     * other name gives -1. Example: " REAL " gives 63.
     */
    private static int getOracleNumberTypePrecision(String type) {
        switch (type.trim().toLowerCase()) {
            case "integer":
                return JDBCAdapter.ORACLE_INTEGER_PRECISION;
            case "real":
                return JDBCAdapter.ORACLE_REAL_PRECISION;
            case "double precision":
                return JDBCAdapter.ORACLE_DOUBLE_PRECISION;
            default:
                return -1;
        }
    }

    /**
     * Tells alterColumn whether the existing column already has the configured type; true means no
     * change is needed. Oracle compares precisions only. On MySQL, a configured real is taken to
     * match an existing double. Elsewhere the existing type name and the rendered type must be
     * equal, ignoring case.
     */
    public static boolean checkDBColumn(JDBCAdapter jdbc_adapter, String tablename, int col_id, DbInserter dbi,
                                        DBTable dbtables, Object[][] moreContext) throws Exception {
        String datatype = "#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end";
        DBColumn dbfield = (DBColumn) (dbtables.getFields().get(col_id));

        String dbcoltype = dbi.getDBColumnType(dbfield.getName(), tablename);
        String newcoltype = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                jdbc_adapter.tablesConf.getDbInfo(),
                datatype,
                moreContext).trim();

        if (jdbc_adapter.getDBType() == DBType.ORACLE_TYPE) {
            int oldPrecision = dbi.getDBColumnPrecision(dbfield.getName(), tablename);
            int newPrecision = getOracleNumberTypePrecision(newcoltype);
            return (oldPrecision == newPrecision);
        } else if ((jdbc_adapter.getDBType() == DBType.MYSQL_TYPE) && (newcoltype.equals("real"))) {
            return dbcoltype.equalsIgnoreCase("double");
        } else {
            if (dbcoltype.equalsIgnoreCase(newcoltype)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Changes the type of field col_id when the table exists and checkDBColumn reports a mismatch.
     * The table config and field are looked up before the existence check, so the table must be
     * configured even if it is absent from the database. A Data truncation: message on Sybase or
     * MySQL only prints a warning; other SQLExceptions are rethrown.
     */
    private static void alterColumn(JDBCAdapter jdbc_adapter,
                                    String table_name,
                                    int col_id) throws Exception {
        DbInserter dbi = new DbInserter(
                jdbc_adapter.tablesConf.getDbInfo(),
                jdbc_adapter.dbOperationsTimeout,
                jdbc_adapter.templateDir,
                jdbc_adapter.batchSize, jdbc_adapter.transSize,
                jdbc_adapter.commitInterval,
                false);
        String ddlTmpl = "alter table $table.dbtabname modify $field.name #sqltype($field) " +
                "#if (\"$!field.options.notnull\" == \"true\") not #end null";

        boolean isTableExists = dbi.getExistingTablesByPattern(table_name, JDBCAdapter.FEATURE).hasNext();
        Object[][] moreContext = new Object[2][2];
        String ddl = null;
        String field_name = String.valueOf(col_id);

        DBType dbtype = jdbc_adapter.getDBType();

        // Oracle's form leaves off the trailing null clause that the other databases get.
        if (dbtype == DBType.ORACLE_TYPE) {
            ddlTmpl = "alter table $table.dbtabname modify $field.name #sqltype($field) ";
        }
        DBTable dbtable = jdbc_adapter.tablesConf.getTableConfForDbTabName(table_name);
        moreContext[0][0] = "table";
        moreContext[0][1] = dbtable;
        moreContext[1][0] = "field";
        String datatype = "#sqltype($field) #if (\"$!field.options.notnull\" == \"true\") not #end";
        DBColumn dbfield = (DBColumn) (dbtable.getFields().get(col_id));
        field_name = dbfield.getName();
        moreContext[1][1] = dbfield;
        datatype = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                jdbc_adapter.tablesConf.getDbInfo(),
                datatype,
                moreContext);

        try {
            //look up the table object
            if (isTableExists) {
                ddl = jdbc_adapter.tablesConf.quickParseTemplate(jdbc_adapter.tablesConf.getAllTables(),
                        jdbc_adapter.tablesConf.getDbInfo(),
                        ddlTmpl,
                        moreContext);
                boolean altertable = checkDBColumn(jdbc_adapter, table_name, col_id, dbi, dbtable, moreContext);
                if (!altertable) {
                    dbi.executeUpdate(ddl);
                    System.out.println("Column " + field_name + " altered in the " + table_name + " table ");
                }
            }
        } catch (SQLException e) {
            String errMsg = e.getMessage();
            System.out.println(e.getMessage());
            if (((dbtype == DBType.SYBASE_TYPE) && (errMsg.contains("Data truncation:"))) ||
                    (((dbtype == DBType.MYSQL_TYPE) && (errMsg.contains("Data truncation:"))))) {
                System.err.println("Warning: the column " + field_name + " wasn't altered in the " + table_name + " table");
                System.err.println(e.getMessage());
            } else {
                throw e;
            }
        } catch (Exception e1) {
            throw e1;
        } finally {
            dbi.close();
        }
    }

    /**
     * Command-line entry point. It builds a configuration-only adapter from ~/cm/config and runs
     * the operation named by args[0], compared ignoring case. Exit codes: 1 for a wrong argument
     * count, 2 for SQLException, 6 for IOException, 7 for ValidatorException, and 4, 5 or 8 from
     * specific checks. Other exceptions are not caught here. An operation that returns, or an
     * unknown first argument, exits 0.
     */
    public static void main(String[] args) throws Exception {
        String RPT_TABLES_PATTERN = "RPT_%";
        String ALL_TABLES_PATTERN = "%";
        int ES_OK = 0;
        int ES_WRONG_ARG = 1;
        int ES_DB_CONN_FAILURE = 2;
        int ES_PER_DELETE_NOT_SUPPORTED = 4;
        int ES_PER_DELETE_NOT_CREATED = 5;
        int ES_IO_PROBLEM = 6;
        int ES_INVALID_USAGE = 7;
        int ES_RESOURCE_DOES_NOT_EXIST = 8;

        JDBCAdapter me = new JDBCAdapter();
        me.configDir = me.parseHomeEscape("~/cm/config");

        me.loadConfFiles();
        try {
            if (args[0].equalsIgnoreCase("-debug")) {
                System.out.println("allTables is: " + me.tablesConf.getAllTables());
                System.out.println("dbInfo is: " + me.tablesConf.getDbInfo());
            } else if (args[0].equalsIgnoreCase("-parse")) {
                if (args.length < 2) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                        me.tablesConf.getDbInfo(),
                        args[1]);
                System.out.println(sql);
            } else if (args[0].equalsIgnoreCase("-executeQuery")) {
                if (args.length < 2) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                        me.tablesConf.getDbInfo(),
                        args[1]);

                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);

                dbi.printExecuteQuery(sql);
            } else if (args[0].equalsIgnoreCase("-executeSybaseProcedureQuery")) {
                if (args.length < 2) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                        me.tablesConf.getDbInfo(),
                        args[1]);

                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);

                dbi.printsybaseExecuteprocedure(sql);

            } else if (args[0].equalsIgnoreCase("-executeColumnSizeQuery")) {
                if (args.length < 3) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                int columnLen = Integer.parseInt(args[2]);
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                        me.tablesConf.getDbInfo(),
                        args[1]);

                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);

                dbi.printColumnSizeExecuteQuery(sql, columnLen);

            } else if (args[0].equalsIgnoreCase("-executeUpdate")) {
                if (args.length < 2) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                        me.tablesConf.getDbInfo(),
                        args[1]);
                // The rendered SQL is split on ';' into a LinkedHashSet. This drops repeated
                // statements and keeps input order, so the statements are rejoined and run in the
                // given order. A ';' inside a literal or a procedure body also splits that statement.
                Set<String> unique = new LinkedHashSet<String>();
                for (String line : sql.split(";")) {
                    if (!line.trim().equals(""))
                        unique.add(line.trim());
                }
                sql = StringUtils.join(unique, ";");
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);

                dbi.executeUpdateSequence(sql);
            } else if (args[0].equalsIgnoreCase("-createPeriodicDeleteProcs")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        true);
                StringBuffer dbVersion = new StringBuffer();
                if (!dbi.supportsStoredProcedures(dbVersion)) {
                    System.out.println("Periodic delete not supported for " + dbVersion.toString());
                    System.exit(ES_PER_DELETE_NOT_SUPPORTED);
                }
                Iterator itTables = dbi.getExistingTablesByPattern(RPT_TABLES_PATTERN, FEATURE);
                while (itTables.hasNext()) {

                    String dbtabname = (String) itTables.next();
                    DBTable table = me.tablesConf.getTableConfForDbTabName(dbtabname);
                    if (table != null) {
                        if (dbi.isProcExists(table.getPerDelSPname())) {
                            Object[][] moreContext = {{"table", table}};
                            String tmplPD = "#parse(\"drop_periodic_delete_proc.vm\")";
                            String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                    me.tablesConf.getDbInfo(),
                                    tmplPD,
                                    moreContext);
                            dbi.executeUpdate(sql);
                            System.out.println("Old periodic procedure for table " + dbtabname + " has been dropped.");
                        }

                        Object[][] moreContext = {{"table", table}, {"indexIsEndtime", new Boolean(dbi.indexIsEndtime(table.dbtabname))}};
                        String tmplPD = "#parse(\"create_periodic_delete_proc.vm\")";
                        String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                                me.tablesConf.getDbInfo(),
                                tmplPD,
                                moreContext);

                        dbi.executeUpdate(sql);
                        System.out.println("Periodic procedure for table " + dbtabname + " has been created.");
                    }
                }
            } else if (args[0].equalsIgnoreCase("-runPeriodicDeleteProc")) {
                if (args.length < 3) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String dbTabName = args[1];
                String days2leave = args[2];
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        true);
                StringBuffer dbVersion = new StringBuffer();
                if (!dbi.supportsStoredProcedures(dbVersion)) {
                    System.out.println("Periodic delete not supported for " + dbVersion.toString());
                    System.exit(ES_PER_DELETE_NOT_SUPPORTED);
                } else if (!dbi.isProcExists(me.tablesConf.getTableConfForDbTabName(dbTabName).getPerDelSPname())) {
                    System.out.println("Periodic delete not created. Use user guide to create periodic delete procedures.");
                    System.exit(ES_PER_DELETE_NOT_CREATED);
                }

                Object[][] moreContext = {{"table", me.tablesConf.getTableConfForDbTabName(dbTabName)},
                        {"DAYS2LEAVE", days2leave}};
                String tmplPD = "#parse(\"run_periodic_delete_proc.vm\")";
                String sql = me.tablesConf.quickParseTemplate(me.tablesConf.getAllTables(),
                        me.tablesConf.getDbInfo(),
                        tmplPD,
                        moreContext);
                System.out.println("Starting periodic delete for " + dbTabName + " keeping " + days2leave + " days");
                int rowNum = (Integer) dbi.executeCallableStatement(sql, 4);
                System.out.println("Deleted rows: " + rowNum + " from the table " + dbTabName);
            } else if (args[0].equalsIgnoreCase("-dbRptTablesNamesList")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);

                System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern(RPT_TABLES_PATTERN, FEATURE)));
            } else if (args[0].equalsIgnoreCase("-dbAllTablesNamesList")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);

                System.out.print(tableNamesIteratorToString(dbi.getExistingTablesByPattern(ALL_TABLES_PATTERN, FEATURE)));
            } else if (args[0].equalsIgnoreCase("-dbTables")) {
                if (args.length != 4) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                int timeout = Integer.parseInt(args[1]);
                String tablesList = args[2].toLowerCase();
                String countFlag = args[3].toString();
                Vector existingTables = new Vector();
                Iterator itAllTables = me.tablesConf.getTablesIterator();
                // The optional \r lets the list use either LF or CRLF line ends.
                String[] splits = tablesList.split("\\r?\\n");
                while (itAllTables.hasNext()) {

                    DBTable dbtable = (DBTable) itAllTables.next();

                    if (dbtable.dbtabname != null) {
                        // This lower-cases the loaded config objects themselves so they compare
                        // equal to the lower-cased list.
                        dbtable.dbtabname = dbtable.dbtabname.toLowerCase();
                        if (splits.length >= 1) {
                            for (String x : splits) {
                                if (x.equals(dbtable.dbtabname)) {
                                    existingTables.add(dbtable);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (existingTables.size() > 0) {
                    String query;
                    // The template joins the chosen query of each table with union. $first becomes
                    // yes after the first table, so for tables A and B the output is A's query,
                    // then union, then B's query.
                    if (countFlag.equalsIgnoreCase("true")) {
                        query = new String("#set($first = \"no\") " +
                                "#foreach ($table in $tables)  " +
                                "#if ($velocityCount > 1) #if ($first == \"yes\") union #end #end " +
                                "$table.sql.dbtablecount #set($first = \"yes\") #end");
                    } else {
                        query = new String("#set($first = \"no\") " +
                                "#foreach ($table in $tables)  " +
                                "#if ($velocityCount > 1) #if ($first == \"yes\") union #end #end " +
                                "$table.sql.dbtable #set($first = \"yes\") #end");
                    }
                    DbInserter dbi = new DbInserter(
                            me.tablesConf.getDbInfo(),
                            timeout,
                            me.templateDir,
                            me.batchSize, me.transSize,
                            me.commitInterval,
                            false);
                    String sql = me.tablesConf.quickParseTemplate(existingTables,
                            me.tablesConf.getDbInfo(),
                            query);

                    dbi.printExecuteQuery(sql);
                } else {
                    System.out.println("No tables exist");
                }
            } else if (args[0].equalsIgnoreCase("-updateVlinks")) {
                if (args.length != 3) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                String SE_IP = args[1];
                String fileName = args[2];

                Integer numRows = me.doUpdateVlinkIni(SE_IP, fileName);
                System.out.println(numRows.toString() + " records updated.");

            } else if (args[0].equalsIgnoreCase("-updateDbObjects")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, "VLINK_INI", 5);
                addColumn(me, "VLINK_INI", 6);
                addColumn(me, "VLINK_INI", 7);
                copyColumns(me, "VLINK_INI");
            } else if (args[0].equalsIgnoreCase("-upgradeIndex")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addIndex(me, "IMEI_DEVICETYPE", "IMEI_DEVICETYPE_I1", "IMEI_TAC");
                addIndex(me, "MEID_DEVICETYPE", "MEID_DEVICETYPE_I1", "MEID_TAC");
                addIndex(me, "VALUES_INI", "VALUES_INI_I1", "TIME_STAMP");
                addIndex(me, "VLINK_INI", "VLINK_INI_I1", "TIME_STAMP");
            } else if (args[0].equalsIgnoreCase("-upgradeSPAMTable")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, "RPT_SPAM", 20);
                addColumn(me, "RPT_SPAM", 21);
                addColumn(me, "RPT_SPAM", 22);
                addColumn(me, "RPT_SPAM", 23);
                addColumn(me, "RPT_SPAM", 24);
                addColumn(me, "RPT_SPAM", 25);
                addColumn(me, "RPT_SPAM", 26);
                addColumn(me, "RPT_SPAM", 27);
                addColumn(me, "RPT_SPAM", 28);
                addColumn(me, "RPT_SPAM", 29);
                addColumn(me, "RPT_SPAM", 30);
                addColumn(me, "RPT_SPAM", 31);
                addColumn(me, "RPT_SPAM", 32);
                addColumn(me, "RPT_SPAM", 33);
                addColumn(me, "RPT_SPAM", 34);

            } else if (args[0].equalsIgnoreCase("-upgradeTRTable")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, "RPT_TR", 27);
                addColumn(me, "RPT_TR", 28);
                addColumn(me, "RPT_TR", 29);
                alterColumn(me, "RPT_TR", 6);
                alterColumn(me, "RPT_TR", 14);
                alterColumn(me, "RPT_TR", 17);
                alterColumn(me, "RPT_TR", 18);
            } else if (args[0].equalsIgnoreCase("-upgradeSURTable")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                alterColumn(me, "RPT_SUR", 13);
                alterColumn(me, "RPT_SUR", 14);
                addColumn(me, "RPT_SUR", 15);
                addColumn(me, "RPT_SUR", 16);
                alterColumn(me, "RPT_SUR", 10);
                alterColumn(me, "RPT_SUR", 11);
                alterColumn(me, "RPT_SUR", 12);
                alterColumn(me, "RPT_SUR", 13);
                alterColumn(me, "RPT_SUR", 14);
            } else if (args[0].equalsIgnoreCase("-upgradeVLURTable")) {
                addColumn(me, "RPT_VLUR", 16);
                addColumn(me, "RPT_VLUR", 17);
                addColumn(me, "RPT_VLUR", 18);
                addColumn(me, "RPT_VLUR", 19);
                addColumn(me, "RPT_VLUR", 20);
                alterColumn(me, "RPT_VLUR", 6);
                alterColumn(me, "RPT_VLUR", 7);
                alterColumn(me, "RPT_VLUR", 8);
                alterColumn(me, "RPT_VLUR", 9);
                alterColumn(me, "RPT_VLUR", 10);
                alterColumn(me, "RPT_VLUR", 11);
                alterColumn(me, "RPT_VLUR", 12);
                alterColumn(me, "RPT_VLUR", 13);
                alterColumn(me, "RPT_VLUR", 14);
                alterColumn(me, "RPT_VLUR", 15);
                alterColumn(me, "RPT_VLUR", 17);
                alterColumn(me, "RPT_VLUR", 18);
            } else if (args[0].equalsIgnoreCase("-upgradePURTable")) {
                addColumn(me, "RPT_PUR", 15);
                addColumn(me, "RPT_PUR", 16);
                addColumn(me, "RPT_PUR", 17);
                alterColumn(me, "RPT_PUR", 5);
                alterColumn(me, "RPT_PUR", 6);
                alterColumn(me, "RPT_PUR", 7);
                alterColumn(me, "RPT_PUR", 8);
                alterColumn(me, "RPT_PUR", 9);
                alterColumn(me, "RPT_PUR", 10);
                alterColumn(me, "RPT_PUR", 11);
                alterColumn(me, "RPT_PUR", 12);
                alterColumn(me, "RPT_PUR", 13);
                alterColumn(me, "RPT_PUR", 14);
                alterColumn(me, "RPT_PUR", 16);
                alterColumn(me, "RPT_PUR", 17);
            } else if (args[0].equalsIgnoreCase("-upgradeLURTable")) {
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                alterColumn(me, "RPT_LUR", 5);
                alterColumn(me, "RPT_LUR", 6);
                alterColumn(me, "RPT_LUR", 7);
                alterColumn(me, "RPT_LUR", 8);
                alterColumn(me, "RPT_LUR", 9);
                alterColumn(me, "RPT_LUR", 10);
                alterColumn(me, "RPT_LUR", 11);
                alterColumn(me, "RPT_LUR", 12);
                alterColumn(me, "RPT_LUR", 13);
                alterColumn(me, "RPT_LUR", 14);
                addColumn(me, "RPT_LUR", 15);
                addColumn(me, "RPT_LUR", 16);
                addColumn(me, "RPT_LUR", 17);
            } else if (args[0].equalsIgnoreCase("-upgradeRPTTables")) {
                String PERIOD0_TAB_NAME = "RPT_TOPS_PERIOD0";
                String PERIOD1_TAB_NAME = "RPT_TOPS_PERIOD1";
                String PEAK_TAB_NAME = "RPT_TOPS_PEAK_PERIOD";
                String PERIOD0_CUM_TAB_NAME = "RPT_TOPS_PERIOD0_CUMULATIVE";
                String PERIOD1_CUM_TAB_NAME = "RPT_TOPS_PERIOD1_CUMULATIVE";
                String PEAK_CUM_TAB_NAME = "RPT_TOPS_PEAK_CUMULATIVE";
                String RPT_DEVICE_COUNT_TAB_NAME = "RPT_DEVICE_COUNT";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, PERIOD0_TAB_NAME, 7);
                addColumn(me, PERIOD1_TAB_NAME, 7);
                addColumn(me, PEAK_TAB_NAME, 7);
                addColumn(me, PERIOD0_CUM_TAB_NAME, 10);
                addColumn(me, PERIOD1_CUM_TAB_NAME, 10);
                addColumn(me, PEAK_CUM_TAB_NAME, 10);

                addColumn(me, PERIOD0_TAB_NAME, 8);
                addColumn(me, PERIOD1_TAB_NAME, 8);
                addColumn(me, PEAK_TAB_NAME, 8);
                addColumn(me, PERIOD0_CUM_TAB_NAME, 11);
                addColumn(me, PERIOD1_CUM_TAB_NAME, 11);
                addColumn(me, PEAK_CUM_TAB_NAME, 11);

                // -111 becomes the default clause of the new column instead of null.
                addColumn(me, RPT_DEVICE_COUNT_TAB_NAME, 7, "-111");

                alterColumn(me, PERIOD0_TAB_NAME, 6);
                alterColumn(me, PERIOD1_TAB_NAME, 6);
                alterColumn(me, PEAK_TAB_NAME, 6);
                alterColumn(me, PERIOD0_CUM_TAB_NAME, 6);
                alterColumn(me, PERIOD0_CUM_TAB_NAME, 8);
                alterColumn(me, PERIOD0_CUM_TAB_NAME, 9);
                alterColumn(me, PERIOD1_CUM_TAB_NAME, 6);
                alterColumn(me, PERIOD1_CUM_TAB_NAME, 8);
                alterColumn(me, PERIOD1_CUM_TAB_NAME, 9);
                alterColumn(me, PEAK_CUM_TAB_NAME, 6);
                alterColumn(me, PEAK_CUM_TAB_NAME, 8);
                alterColumn(me, PEAK_CUM_TAB_NAME, 9);

                alterColumn(me, RPT_DEVICE_COUNT_TAB_NAME, 3);
                alterColumn(me, RPT_DEVICE_COUNT_TAB_NAME, 4);

            } else if (args[0].equalsIgnoreCase("-upgradeMALURTable")) {
                String RPT_MALUR_TAB_NAME = "RPT_MALUR";
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                alterColumn(me, RPT_MALUR_TAB_NAME, 10);
                alterColumn(me, RPT_MALUR_TAB_NAME, 11);
                alterColumn(me, RPT_MALUR_TAB_NAME, 12);
            } else if (args[0].equalsIgnoreCase("-upgradeMEDIATable")) {
                String MEDIA_TAB_NAME = "RPT_MEDIA";
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }

                addColumn(me, MEDIA_TAB_NAME, 29);
                addColumn(me, MEDIA_TAB_NAME, 30);
                addColumn(me, MEDIA_TAB_NAME, 31);
                alterColumn(me, MEDIA_TAB_NAME, 15);
                alterColumn(me, MEDIA_TAB_NAME, 16);
                alterColumn(me, MEDIA_TAB_NAME, 18);
                alterColumn(me, MEDIA_TAB_NAME, 19);
            } else if (args[0].equalsIgnoreCase("-upgradeZURTable")) {
                String ZUR_TAB_NAME = "RPT_ZUR";
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }

                addColumn(me, ZUR_TAB_NAME, 15);

                alterColumn(me, ZUR_TAB_NAME, 7);
                alterColumn(me, ZUR_TAB_NAME, 8);
                alterColumn(me, ZUR_TAB_NAME, 9);
                alterColumn(me, ZUR_TAB_NAME, 10);
                alterColumn(me, ZUR_TAB_NAME, 11);
                alterColumn(me, ZUR_TAB_NAME, 12);
                alterColumn(me, ZUR_TAB_NAME, 13);
                alterColumn(me, ZUR_TAB_NAME, 14);
            } else if (args[0].equalsIgnoreCase("-upgradeGURTable")) {
                String GUR_TAB_NAME = "RPT_GUR";
                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }

                alterColumn(me, GUR_TAB_NAME, 21);
                alterColumn(me, GUR_TAB_NAME, 22);

                alterColumn(me, GUR_TAB_NAME, 31);
                alterColumn(me, GUR_TAB_NAME, 32);
                alterColumn(me, GUR_TAB_NAME, 33);
                alterColumn(me, GUR_TAB_NAME, 34);
                alterColumn(me, GUR_TAB_NAME, 35);
                alterColumn(me, GUR_TAB_NAME, 36);
                alterColumn(me, GUR_TAB_NAME, 37);
                alterColumn(me, GUR_TAB_NAME, 38);
                alterColumn(me, GUR_TAB_NAME, 39);
                alterColumn(me, GUR_TAB_NAME, 40);
            } else if (args[0].equalsIgnoreCase("-upgradeRAGVLINKTables")) {
                String UVLINK_TAB_NAME = "RPT_UVLINK";
                String DVLINK_TAB_NAME = "RPT_DVLINK";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, UVLINK_TAB_NAME, 16);
                addColumn(me, DVLINK_TAB_NAME, 16);

                alterColumn(me, UVLINK_TAB_NAME, 9);
                alterColumn(me, UVLINK_TAB_NAME, 10);
                alterColumn(me, UVLINK_TAB_NAME, 11);
                alterColumn(me, UVLINK_TAB_NAME, 12);
                alterColumn(me, UVLINK_TAB_NAME, 13);

                alterColumn(me, DVLINK_TAB_NAME, 9);
                alterColumn(me, DVLINK_TAB_NAME, 10);
                alterColumn(me, DVLINK_TAB_NAME, 11);
                alterColumn(me, DVLINK_TAB_NAME, 12);
                alterColumn(me, DVLINK_TAB_NAME, 13);
            } else if (args[0].equalsIgnoreCase("-upgradeRAGHTTPTURTables")) {
                String RPT_TOP_HTTP_DOMAINS_TAB_NAME = "RPT_TOP_HTTP_DOMAINS";
                String RPT_TOP_HTTP_HOSTS_TAB_NAME = "RPT_TOP_HTTP_HOSTS";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, RPT_TOP_HTTP_DOMAINS_TAB_NAME, 13, "-111");
                addColumn(me, RPT_TOP_HTTP_HOSTS_TAB_NAME, 14, "-111");

                alterColumn(me, RPT_TOP_HTTP_DOMAINS_TAB_NAME, 6);
                alterColumn(me, RPT_TOP_HTTP_DOMAINS_TAB_NAME, 7);

                alterColumn(me, RPT_TOP_HTTP_HOSTS_TAB_NAME, 6);
                alterColumn(me, RPT_TOP_HTTP_HOSTS_TAB_NAME, 7);
                alterColumn(me, RPT_TOP_HTTP_HOSTS_TAB_NAME, 13);
            } else if (args[0].equalsIgnoreCase("-upgradeRAGVIDEOTURTables")) {
                String RPT_TOP_VIDEO_DOMAINS_TAB_NAME = "RPT_TOP_VIDEO_DOMAINS";
                String RPT_TOP_VIDEO_HOSTS_TAB_NAME = "RPT_TOP_VIDEO_HOSTS";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, RPT_TOP_VIDEO_DOMAINS_TAB_NAME, 13);
                addColumn(me, RPT_TOP_VIDEO_DOMAINS_TAB_NAME, 14);
                addColumn(me, RPT_TOP_VIDEO_DOMAINS_TAB_NAME, 15, "-111");

                addColumn(me, RPT_TOP_VIDEO_HOSTS_TAB_NAME, 14);
                addColumn(me, RPT_TOP_VIDEO_HOSTS_TAB_NAME, 15);
                addColumn(me, RPT_TOP_VIDEO_HOSTS_TAB_NAME, 16, "-111");

                alterColumn(me, RPT_TOP_VIDEO_DOMAINS_TAB_NAME, 6);
                alterColumn(me, RPT_TOP_VIDEO_DOMAINS_TAB_NAME, 7);

                alterColumn(me, RPT_TOP_VIDEO_HOSTS_TAB_NAME, 6);
                alterColumn(me, RPT_TOP_VIDEO_HOSTS_TAB_NAME, 7);
                alterColumn(me, RPT_TOP_VIDEO_HOSTS_TAB_NAME, 13);
            } else if (args[0].equalsIgnoreCase("-upgradeRAGVIDEOQOETables")) {
                String RPT_VIDEO_RESOLUTION_TAB_NAME = "RPT_VIDEO_RESOLUTION";
                String RPT_VIDEO_DURATION_TAB_NAME = "RPT_VIDEO_DURATION";
                String RPT_VIDEO_BITRATE_TAB_NAME = "RPT_VIDEO_BITRATE";
                String RPT_VIDEO_QOE_TAB_NAME = "RPT_VIDEO_QOE";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, RPT_VIDEO_RESOLUTION_TAB_NAME, 9, "-111");
                addColumn(me, RPT_VIDEO_DURATION_TAB_NAME, 8, "-111");
                addColumn(me, RPT_VIDEO_BITRATE_TAB_NAME, 8, "-111");
                addColumn(me, RPT_VIDEO_QOE_TAB_NAME, 6, "-111");

                alterColumn(me, RPT_VIDEO_RESOLUTION_TAB_NAME, 4);
                alterColumn(me, RPT_VIDEO_RESOLUTION_TAB_NAME, 5);

                alterColumn(me, RPT_VIDEO_DURATION_TAB_NAME, 4);
                alterColumn(me, RPT_VIDEO_DURATION_TAB_NAME, 5);

                alterColumn(me, RPT_VIDEO_BITRATE_TAB_NAME, 4);
                alterColumn(me, RPT_VIDEO_BITRATE_TAB_NAME, 5);

                alterColumn(me, RPT_VIDEO_QOE_TAB_NAME, 4);
            } else if (args[0].equalsIgnoreCase("-upgradeRAGGSMTables")) {
                String RPT_TOP_DEVICE_TYPE_TAB_NAME = "RPT_TOP_DEVICE_TYPE";
                String RPT_TOP_USER_LOCATION_TAB_NAME = "RPT_TOP_USER_LOCATION";
                String RPT_TOP_APN_TAB_NAME = "RPT_TOP_APN";
                String RPT_TOP_NETWORK_TYPE_TAB_NAME = "RPT_TOP_NETWORK_TYPE";
                String RPT_TOP_SGSN_TAB_NAME = "RPT_TOP_SGSN";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }

                addColumn(me, RPT_TOP_DEVICE_TYPE_TAB_NAME, 9, "-111");
                addColumn(me, RPT_TOP_USER_LOCATION_TAB_NAME, 8, "-111");
                addColumn(me, RPT_TOP_APN_TAB_NAME, 7, "-111");
                addColumn(me, RPT_TOP_NETWORK_TYPE_TAB_NAME, 7, "-111");
                addColumn(me, RPT_TOP_SGSN_TAB_NAME, 7, "-111");

                alterColumn(me, RPT_TOP_DEVICE_TYPE_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_DEVICE_TYPE_TAB_NAME, 5);

                alterColumn(me, RPT_TOP_USER_LOCATION_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_USER_LOCATION_TAB_NAME, 5);

                alterColumn(me, RPT_TOP_APN_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_APN_TAB_NAME, 5);

                alterColumn(me, RPT_TOP_NETWORK_TYPE_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_NETWORK_TYPE_TAB_NAME, 5);

                alterColumn(me, RPT_TOP_SGSN_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_SGSN_TAB_NAME, 5);
            } else if (args[0].equalsIgnoreCase("-upgradeRAGCDMATables")) {
                String RPT_TOP_MEID_TAB_NAME = "RPT_TOP_MEID";
                String RPT_TOP_HOME_AGENT_TAB_NAME = "RPT_TOP_HOME_AGENT";
                String RPT_TOP_PCF_TAB_NAME = "RPT_TOP_PCF";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }

                addColumn(me, RPT_TOP_MEID_TAB_NAME, 9, "-111");
                addColumn(me, RPT_TOP_HOME_AGENT_TAB_NAME, 7, "-111");
                addColumn(me, RPT_TOP_PCF_TAB_NAME, 7, "-111");
                alterColumn(me, RPT_TOP_MEID_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_MEID_TAB_NAME, 5);

                alterColumn(me, RPT_TOP_HOME_AGENT_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_HOME_AGENT_TAB_NAME, 5);

                alterColumn(me, RPT_TOP_PCF_TAB_NAME, 4);
                alterColumn(me, RPT_TOP_PCF_TAB_NAME, 5);

            } else if (args[0].equalsIgnoreCase("-upgradeSUBSOSINFOTable")) {
                String RPT_SUBS_OS_INFO_TAB_NAME = "RPT_SUBS_OS_INFO";

                if (args.length != 1) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                addColumn(me, RPT_SUBS_OS_INFO_TAB_NAME, 8);

            } else if (args[0].equalsIgnoreCase("-createPartitions")) {
                if (args.length != 3) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);
                String DATE = args[1];
                if (args[2].equalsIgnoreCase("MySQL")) {
                    String PROC_CREATE = "CREATE_TABLE_PARTITION";
                    String PROC_ADD_DROP = "ADD_DROP_PARTITIONS";
                    if (dbi.isProcExists(PROC_CREATE) && dbi.isProcExists(PROC_ADD_DROP)) {
                        dbi.executePartitionCallableStatement(DATE, "E_RDR_", PROC_CREATE, PROC_ADD_DROP, args[2]);
                    } else {
                        System.out.println("Required procedure does not exist .\nRun ~scmscm/scripts/loadsqlprocedures.sh script and try again ");
                    }
                } else if (args[2].equalsIgnoreCase("Oracle")) {
                    String PROC_CREATE = "P_CREATE_TABLE_PARTITION";
                    String PROC_ADD_DROP = "P_MANAGE_PARTITION";
                    if (dbi.isProcExists(PROC_CREATE) && dbi.isProcExists(PROC_ADD_DROP)) {
                        dbi.executePartitionCallableStatement(DATE, "", PROC_CREATE, PROC_ADD_DROP, args[2]);
                    } else {
                        System.out.println("Required procedure does not exist .\nRun ~scmscm/scripts/loadsqlprocedures.sh script and try again ");
                    }
                }
            } else if (args[0].equalsIgnoreCase("-upgradePartitions")) {
                if (args.length != 3) {
                    me.logcat.warn("usage: ...");
                    System.exit(ES_WRONG_ARG);
                }
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        false);
                String DATE = args[1];
                if (args[2].equalsIgnoreCase("MySQL")) {
                    String PROC_UPGRADE = "UPGRADE_MYSQL_PARTITIONS";
                    if (dbi.isProcExists(PROC_UPGRADE)) {
                        dbi.executePartitionUpgradeCallableStatement(DATE, PROC_UPGRADE, args[2]);
                    } else {
                        System.err.println("Required procedure does not exist");
                        System.exit(ES_RESOURCE_DOES_NOT_EXIST);
                    }
                } else {
                    System.err.println("Unsupported DB");
                }
            } else if (args[0].equalsIgnoreCase("-DeviceTypeMapping")) {
                if (args[1] != null && (args[1].equalsIgnoreCase("--IMEI"))) {
                    if ((args.length == 3) && (args[2].equalsIgnoreCase("--r"))) {
                        int returned = me.doDeviceTypeMapping("remove", null, "IMEI", IMEI_DEVICETYPE_TAB_NAME);
                        if (returned >= 0) {
                            System.out.println("Cleared all the records in the IMEI_DEVEICETYPE Table");
                        }
                    } else if ((args.length == 4) && (args[2].equalsIgnoreCase("--u"))) {
                        String fileName = args[3];
                        int returned = me.doDeviceTypeMapping("update", fileName, "IMEI", IMEI_DEVICETYPE_TAB_NAME);
                        if (returned > 0) {
                            System.out.println(returned + " records Inserted into the " + IMEI_DEVICETYPE_TAB_NAME + " table");
                        }
                    }
                } else if (args[1] != null && (args[1].equalsIgnoreCase("--MEID"))) {
                    if ((args.length == 3) && (args[2].equalsIgnoreCase("--r"))) {
                        int returned = me.doDeviceTypeMapping("remove", null, "MEID", MEID_DEVICETYPE_TAB_NAME);
                        if (returned >= 0) {
                            System.out.println("Cleared all the records in the MEID_DEVICETYPE Table");
                        }
                    } else if ((args.length == 4) && (args[2].equalsIgnoreCase("--u"))) {
                        String fileName = args[3];
                        int returned = me.doDeviceTypeMapping("update", fileName, "MEID", MEID_DEVICETYPE_TAB_NAME);
                        if (returned > 0) {
                            System.out.println(returned + " records Inserted into the " + MEID_DEVICETYPE_TAB_NAME + " table");
                        }
                    }
                } else {
                    me.logcat.warn("usage: ...");
                    System.out.println("Invalid arguments for the options !! ");
                    System.exit(ES_WRONG_ARG);
                }
            } else if ((args[0] != null) && (args[0].equalsIgnoreCase("-updateOSFP"))) {
                // args[1] is the mapping file, and the printed count is the number of rows the
                // loader read from it.
                String fileName = args[1];
                int count = me.updateOSFPMappings(fileName);
                System.out.println(count + ": OSFP mappings has been updated");
            } else if ((args[0] != null) && (args[0].equalsIgnoreCase("-updateOS"))) {
                String fileName = args[1];
                int count = me.updateOSMappings(fileName);
                System.out.println(count + ": OS mappings has been updated");
            } else if ((args[0] != null) && (args[0].equalsIgnoreCase("-updateDevice"))) {
                String fileName = args[1];
                int count = me.updateDeviceCount(fileName);
                System.out.println(count + " device types has been updated");

            } else if ((args[0] != null) && (args[0].equalsIgnoreCase("-updateVideoMonitoring"))) {
                String fileName = args[1];
                int count = me.updateVideoMonitoringMappings(fileName);
                System.out.println(count + ": Video Monitoring mappings has been updated");
            } else if (args[0].equalsIgnoreCase("-loadprocedure")) {
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        true);
                String db = args[2];
                String fileName = args[3];
                if (args.length == 4 && args[1].equalsIgnoreCase("-agg")) {
                    logcat.debug("Loading the Aggregation procedures related to " + db + "Database");

                    int i = fileName.lastIndexOf("/");
                    String file = fileName.substring(i + 1).trim();
                    BufferedReader in = new BufferedReader(new FileReader(fileName));
                    if (db.equalsIgnoreCase("MySQL")) {
                        // The first two lines are skipped, and the fifth space-separated word of
                        // the third line is taken as the procedure name to drop. The body is read
                        // up to the next line starting with DELIMITER, and every $$ is removed
                        // before it runs.
                        if (file.startsWith("P_RPT")) {
                            StringBuffer sql = new StringBuffer();
                            String str = in.readLine();
                            str = in.readLine();
                            str = in.readLine();
                            String line[] = str.split(" ");
                            String name = line[4];
                            dbi.executeUpdate("DROP PROCEDURE IF EXISTS " + name);
                            while ((str = in.readLine()) != null && !str.startsWith("DELIMITER")) {
                                sql.append(str);
                                sql.append('\n');
                            }
                            String query = sql.toString();
                            query = query.replace("$$", "");
                            dbi.executeUpdate(query);
                        } else {
                            executeCreateParameters(dbi, in, db, file);
                        }
                    } else if (db.equalsIgnoreCase("Oracle")) {
                        if (file.startsWith("P_RPT")) {
                            StringBuffer sql = new StringBuffer();
                            String str = null;
                            while ((str = in.readLine()) != null) {
                                sql.append(str);
                                sql.append('\n');
                            }
                            dbi.executeUpdate(sql.toString());
                        } else {
                            executeCreateParameters(dbi, in, db, file);
                        }
                    } else if (db.equalsIgnoreCase("Sybase")) {
                        // Two lines are skipped. The third line starts the body, and its third
                        // space-separated word is the procedure name.
                        if (file.startsWith("P_")) {
                            String str = in.readLine();
                            str = in.readLine();
                            StringBuffer sql = new StringBuffer();
                            sql.append(in.readLine());
                            sql.append('\n');
                            String line[] = sql.toString().split(" ");
                            String name = line[2];
                            dbi.executeUpdate("IF EXISTS (SELECT name FROM dbo.sysobjects WHERE name='" + name + "' AND type='P') DROP PROCEDURE " + name);
                            while ((str = in.readLine()) != null) {
                                sql.append(str);
                                sql.append('\n');
                            }
                            String query = sql.toString();
                            // Removes lines that consist only of go, with optional spaces or tabs,
                            // using multiline mode, so the whole body runs as one statement.
                            query = query.replaceAll("(?m)^[ \\t]*go[ \\t]*$", "");
                            dbi.executeUpdate(query);
                        } else {
                            executeCreateParameters(dbi, in, db, file);
                        }
                    }
                } else if (args.length == 4 && args[1].equalsIgnoreCase("-par")) {
                    logcat.debug("Loading the Partition procedures related to MySQL Database");
                    BufferedReader in = new BufferedReader(new FileReader(fileName));
                    if (db.equalsIgnoreCase("MySQL")) {
                        StringBuffer sql = new StringBuffer();
                        String str = in.readLine();
                        str = in.readLine();
                        str = in.readLine();
                        String line[] = str.split(" ");
                        String name = line[4];
                        dbi.executeUpdate("DROP PROCEDURE IF EXISTS " + name);
                        while ((str = in.readLine()) != null && !str.startsWith("DELIMITER")) {
                            sql.append(str);
                            sql.append('\n');
                        }
                        String query = sql.toString();
                        query = query.replace("$$", "");
                        dbi.executeUpdate(query);
                    } else if (db.equalsIgnoreCase("Oracle")) {
                        StringBuffer sql = new StringBuffer();
                        String str = null;
                        while ((str = in.readLine()) != null) {
                            sql.append(str);
                            sql.append('\n');
                        }
                        String query = sql.toString();
                        dbi.executeUpdate(query);
                    }
                }
            } else if (args[0].equalsIgnoreCase("-updatePeakConfig")) {
                try {
                    String fileLoc = args[1];
                    int returned = me.UpdatePeakConfig(fileLoc);
                    if (returned >= 0) {
                        System.out.println("Peak Configurations successfully updated!!!");
                    }
                } catch (Exception e) {
                    me.logcat.error("Following error occured " + e.getMessage());
                }
            } else if (args[0].equalsIgnoreCase("--isIpValid")) {
                if (!Util.isValidIP(args[1])) {
                    System.out.println("FALSE");
                }
            } else if (args[0].equalsIgnoreCase("--timezone")) {
                DbInserter dbi = new DbInserter(
                        me.tablesConf.getDbInfo(),
                        me.dbOperationsTimeout,
                        me.templateDir,
                        me.batchSize, me.transSize,
                        me.commitInterval,
                        true);
                JDBCAdapter.DBType db = me.getDBType();
                String DBname = db.toString();
                String TableName = "CONF_SE_TZ_OFFSET";
                dbi.UpdateTimeZone(TableName, DBname);
            }
        } catch (SQLException e) {
            System.err.println("The following problem occurred during DB operation:");
            System.err.println(e.getMessage());
            System.exit(ES_DB_CONN_FAILURE);
        } catch (IOException e) {
            System.err.println("The IO problem:");
            System.err.println(e.getMessage());
            System.exit(ES_IO_PROBLEM);
        } catch (ValidatorException ve) {
            System.err.println("Invalid usage:");
            System.err.println(ve.getMessage());
            System.exit(ES_INVALID_USAGE);
        }
        System.exit(ES_OK);
    }

    /**
     * Both options delete every row of the table first. remove does this with a table-less
     * inserter and returns 1, the initial numRead. update uses the table's cached inserter, reads
     * the CSV, skips invalid and duplicate lines with a message naming the 1-based line, inserts
     * the rest and returns how many were inserted. An SQLException prints a message and returns
     * -1. The inserter and reader are closed in finally.
     */
    private int doDeviceTypeMapping(String options, String fileName, String deviceType, String TABLE_NAME) throws IOException {
        int numRead = 1;
        DbInserter dbi = null;
        HashSet<Integer> tacIMEISet = null;
        HashSet<String> tacMEIDSet = null;
        LineNumberReader ls = null;
        try {
            dbi = getNonRDRDbInserter(null);
            DBTable device = this.tablesConf.getTableConfForName(TABLE_NAME);
            String tableName = device.dbtabname;
            if (options != null && options.equalsIgnoreCase("remove")) {
                if (dbi == null) {
                    logcat.error(deviceType + " - no inserter for " + TABLE_NAME);
                    return Integer.valueOf(-1);
                }
                dbi.executeUpdateSequence("delete from " + tableName);
            } else if (options != null && options.equalsIgnoreCase("update")) {
                // The table-less inserter from above is closed before it is swapped for the cached
                // table-bound one.
                if (dbi != null) {
                    dbi.close();
                }
                dbi = getNonRDRDbInserter(TABLE_NAME);
                if (dbi == null) {
                    logcat.error(deviceType + " - no inserter for " + TABLE_NAME);
                    return Integer.valueOf(-1);
                }
                dbi.executeUpdateSequence("delete from " + tableName);
                logcat.debug("Deleted the records present in the " + TABLE_NAME + " table");
                ls = new LineNumberReader(new FileReader(fileName));
                ArrayList<Object[]> values = new ArrayList<Object[]>();
                tacIMEISet = new HashSet<Integer>();
                tacMEIDSet = new HashSet<String>();
                String line;
                if (dbi != null) {
                    Object[] row = null;
                    String[] strArray = null;
                    String tacCheck = null;
                    int columnLen = 0;
                    if (deviceType != null && deviceType.equalsIgnoreCase("IMEI")) {
                        while ((line = ls.readLine()) != null) {
                            // IMEI lines need exactly three fields, with the TAC third.
                            // String.split drops trailing empty fields, so a,b, counts as two and
                            // is skipped. The TAC must be all digits and is deduplicated by
                            // integer value, so 0123 and 123 are the same TAC. A digit string
                            // above Integer.MAX_VALUE makes parseInt throw NumberFormatException,
                            // which this method does not catch.
                            strArray = line.split(",");
                            columnLen = strArray.length;
                            if ((line.trim().length() == 0) || (columnLen != 3)) {
                                System.out.println("Invalid Data - skipping the line " + numRead);
                            } else {
                                Object[] vals = new Object[columnLen];
                                vals = strArray;
                                tacCheck = vals[2].toString().trim();
                                if (tacCheck.equals("")) {
                                    System.out.println("Invalid TAC number - skipping the line " + numRead);
                                } else if (!tacCheck.matches("[0-9]*")) {
                                    System.out.println("Invalid TAC number - skipping the line " + numRead);
                                } else if (tacIMEISet.contains(Integer.parseInt(tacCheck))) {
                                    System.out.println("Duplicate TAC number " + vals[2] + " - skipping the line " + numRead);
                                } else {
                                    tacIMEISet.add(Integer.parseInt(tacCheck));
                                    values.add(vals);
                                }
                            }
                            ++numRead;
                        }
                    } else if (deviceType.equalsIgnoreCase("MEID")) {
                        while ((line = ls.readLine()) != null) {
                            // MEID lines need exactly two fields, with the TAC second. The TAC is
                            // only checked for being non-blank and is deduplicated as trimmed
                            // text.
                            strArray = line.split(",");
                            columnLen = strArray.length;
                            if ((line.trim().length() == 0) || (columnLen != 2)) {
                                System.out.println("Invalid Data - skipping the line " + numRead);
                            } else {
                                Object[] vals = new Object[columnLen];
                                vals = strArray;
                                tacCheck = vals[1].toString().trim();
                                if (tacCheck.equals("")) {
                                    System.out.println("Invalid TAC number - skipping the line " + numRead);
                                } else if (tacMEIDSet.contains(tacCheck)) {
                                    System.out.println("Duplicate TAC number " + vals[1] + " - skipping the line " + numRead);
                                } else {
                                    tacMEIDSet.add(tacCheck);
                                    values.add(vals);
                                }
                            }
                            ++numRead;
                        }
                    }
                    Timestamp now = new Timestamp(new Date().getTime());
                    // numRead changes here from a line counter to the number of accepted rows,
                    // which is what the method returns.
                    numRead = values.size();
                    for (int k = 0; k < numRead; k++) {
                        Object[] vals = {null, null, null};
                        row = values.get(k);
                        vals[0] = now;
                        // Each row is (now, trimmed TAC, device text). For IMEI, the device text
                        // is the first two fields joined by one space; for MEID, it is the first
                        // field as read. Example: IMEI line X,Y,35 gives (now, 35, X Y).
                        if (deviceType.equalsIgnoreCase("IMEI")) {
                            vals[1] = ((String) row[2]).trim();
                            vals[2] = ((String) row[0]) + ' ' + ((String) row[1]);
                        } else {
                            vals[1] = ((String) row[1]).trim();
                            vals[2] = (String) row[0];
                        }
                        dbi.insert(vals);
                        // Same flush rule as the other loaders: every twentieth index after 100,
                        // then one final flush and commit.
                        if ((k > 100) && (k % 20 == 0)) {
                            dbi.executeBatch();
                        }
                    }
                    dbi.executeBatch();
                    dbi.commitBatch();
                    logcat.debug("Data Inserted from CSV file to " + TABLE_NAME + " table");
                } else {
                    logcat.error(deviceType + " - no inserter for " + TABLE_NAME);
                    return Integer.valueOf(-1);
                }
            }
        } catch (SQLException e) {
            System.out.println("Got Exception in loading " + deviceType + " from CSV file " + e.getMessage());
            return Integer.valueOf(-1);
        } finally {
            if (dbi != null) {
                dbi.close();
            }
            if (ls != null) {
                ls.close();
            }
            if ((tacIMEISet != null) && (tacMEIDSet != null)) {
                tacIMEISet.clear();
                tacMEIDSet.clear();
            }
        }
        return numRead;
    }

    /**
     * Reads the whole file before touching the database, then replaces the table's contents. Each
     * row is (now, field1, field2). Returns the number of rows read.
     */
    private int updateOSFPMappings(String filename) throws IOException {
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new Date().getTime());
        DbInserter dbi = null;
        String OSFP_TABLENAME = "OSFP_TYPES";
        int count = 0;
        int MAX_COLUMN = 2;
        String DELIMITER = ",";
        String line;
        List<Object[]> mappingList = new ArrayList<Object[]>();
        LineNumberReader file = new LineNumberReader(new FileReader(filename));

        // Reading stops at end of file or at the first empty line. A line with more than two
        // fields overflows the three-slot array and throws ArrayIndexOutOfBoundsException, which
        // propagates.
        while (((line = file.readLine()) != null) && (!"".equals(line))) {
            Object[] vals = new Object[MAX_COLUMN + 1];
            String[] tokens = line.split(DELIMITER);
            int token = 0;
            vals[token] = now;
            for (String str : tokens) {
                ++token;
                vals[token] = str;
            }
            // A line with fewer than two fields is logged and also ends reading, but the rows
            // before it are still stored.
            if (token < MAX_COLUMN) {
                logcat.error("In valid values. check the line no: " + file.getLineNumber());
                break;
            }

            mappingList.add(vals);
            ++count;
        }

        try {
            dbi = getNonRDRDbInserter(null);
            DBTable osfpConfig = this.tablesConf.getTableConfForName(OSFP_TABLENAME);
            String tableName = osfpConfig.dbtabname;
            if (dbi != null) {
                dbi.close();
            }
            dbi = getNonRDRDbInserter(OSFP_TABLENAME);
            // The whole table is cleared, then the new rows are inserted and committed together.
            // A failure of this database step is passed on as an IOException.
            dbi.executeUpdateSequence("delete from " + OSFP_TABLENAME);
            for (Object[] row : mappingList) {
                dbi.insert(row);
            }
            dbi.executeBatch();
            dbi.commitBatch();
        } catch (SQLException exp) {
            logcat.error("OSFP mapping updates failed:" + exp.getMessage());
            throw new IOException("OSFP mapping updates failed:" + exp.getMessage());
        } finally {
            if (dbi != null)
                dbi.close();
            if (file != null) {
                file.close();
            }
        }
        return count;
    }

    /**
     * Same flow as updateOSFPMappings, with three fields per line and rows of (now, f1, f2, f3).
     * Lines starting with # are skipped, while an empty line still ends reading and more than
     * three fields overflow the array. A database failure is rethrown as an IOException after
     * logging.
     */
    private int updateOSMappings(String filename) throws IOException {
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new Date().getTime());
        DbInserter dbi = null;
        String OS_TABLENAME = "OS_TYPES";
        int count = 0;
        int MAX_COLUMN = 3;
        String DELIMITER = ",";
        String line;
        List<Object[]> mappingList = new ArrayList<Object[]>();
        LineNumberReader file = new LineNumberReader(new FileReader(filename));

        while (((line = file.readLine()) != null) && (!"".equals(line))) {
            if (line.startsWith("#"))
                continue;
            Object[] vals = new Object[MAX_COLUMN + 1];
            String[] tokens = line.split(DELIMITER);
            int token = 0;
            vals[token] = now;
            for (String str : tokens) {
                ++token;
                vals[token] = str;
            }
            if (token < MAX_COLUMN) {
                logcat.error("In valid values. check the line no: " + file.getLineNumber());
                break;
            }

            mappingList.add(vals);
            ++count;
        }

        try {
            dbi = getNonRDRDbInserter(null);
            if (dbi != null) {
                dbi.close();
            }
            dbi = getNonRDRDbInserter(OS_TABLENAME);
            dbi.executeUpdateSequence("delete from " + OS_TABLENAME);
            for (Object[] row : mappingList) {
                dbi.insert(row);
            }
            dbi.executeBatch();
            dbi.commitBatch();
        } catch (SQLException exp) {
            logcat.error("OS mapping updates failed:" + exp.getMessage());
            throw new IOException("OS mapping updates failed:" + exp.getMessage());
        } finally {
            if (dbi != null)
                dbi.close();
            if (file != null) {
                file.close();
            }
        }
        return count;
    }

    private int updateDeviceCount(String filename) throws IOException, ValidatorException {
        String deviceDesc = null;
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new Date().getTime());
        DbInserter dbi = null;
        String DEVICE_TABLENAME = "DEVICE_TYPES";
        int counts = 0;
        int MAX_COLUMN = 4;
        String DELIMITER = ",";
        String line;
        List<Object[]> mappingList = new ArrayList<Object[]>();
        String deviceId = null;
        List<String> deviceIdList = null;
        List<String> deviceDescList = null;
        LineNumberReader file = new LineNumberReader(new FileReader(filename));
        deviceIdList = new ArrayList<String>();
        deviceDescList = new ArrayList<String>();
        while ((line = file.readLine()) != null) {
            if (line.trim().equals("") || line.startsWith("#"))
                continue;
            Object[] vals = new Object[MAX_COLUMN + 1];
            String[] tokens = line.split(DELIMITER);
            if (tokens.length == MAX_COLUMN) {
                deviceId = tokens[0].trim();
                deviceDesc = tokens[1].trim();
                if ((deviceDescList.contains(deviceDesc) &&
                        deviceIdList.contains(deviceId))) {
                    logcat.error("Duplicate device Id or description.Check the line no: " + file.getLineNumber());
                } else {
                    vals[0] = now;
                    vals[1] = deviceId;
                    vals[2] = tokens[2].trim();
                    vals[3] = tokens[3].trim();
                    deviceDescList.add(deviceDesc);
                    deviceIdList.add(deviceId);
                    mappingList.add(vals);
                    ++counts;
                }
            } else {
                logcat.error("In valid values. check the line no: " + file.getLineNumber());
                continue;
            }
        }

        try {
            dbi = getNonRDRDbInserter(null);
            if (dbi != null) {
                dbi.close();
                // getNonRDRDbInserter(null) returns an inserter unless it throws, so this swap to
                // the cached DEVICE_TYPES inserter is the path taken.
                dbi = getNonRDRDbInserter(DEVICE_TABLENAME);
            }
            dbi.executeUpdateSequence("delete from " + DEVICE_TABLENAME);
            for (Object[] row : mappingList) {
                dbi.insert(row);
            }
            dbi.executeBatch();
            dbi.commitBatch();
        } catch (SQLException exp) {
            logcat.error("Device Counting updates failed:" + exp.getMessage());
            throw new IOException("Device Counting updates failed:" + exp.getMessage());
        } finally {
            if (dbi != null)
                dbi.close();
            if (file != null) {
                file.close();
            }
        }
        return counts;
    }

    /**
     * Requires exactly five fields per line and skips blank and # lines. Duplicates are judged by
     * the untrimmed first field. Rows are now followed by the five fields as read, without
     * trimming. Replaces the table's contents like the other loaders and returns the number of
     * rows kept.
     */
    private int updateVideoMonitoringMappings(String filename) throws IOException {
        Logger logcat = JDBCAdapter.logcat;
        Timestamp now = new Timestamp(new Date().getTime());
        DbInserter dbi = null;
        String VIDEO_TABLENAME = "VIDEO_MONITOR_TYPES";
        int counts = 0;
        int MAX_COLUMN = 5;
        String DELIMITER = ",";
        String line;
        String videoMonitorId = null;
        List<Object[]> mappingList = new ArrayList<Object[]>();
        List<String> videoMonitorIdList = null;
        LineNumberReader file = new LineNumberReader(new FileReader(filename));
        videoMonitorIdList = new ArrayList<String>();

        while ((line = file.readLine()) != null) {
            if (line.trim().equals("") || line.startsWith("#"))
                continue;
            Object[] vals = new Object[MAX_COLUMN + 1];
            String[] tokens = line.split(DELIMITER);
            if (tokens.length == MAX_COLUMN) {
                videoMonitorId = tokens[0];
                if ((videoMonitorIdList.contains(videoMonitorId))) {
                    logcat.error("Duplicate video Id.Check the line no: " + file.getLineNumber());
                } else {
                    vals[0] = now;
                    vals[1] = tokens[0];
                    vals[2] = tokens[1];
                    vals[3] = tokens[2];
                    vals[4] = tokens[3];
                    vals[5] = tokens[4];
                    videoMonitorIdList.add(videoMonitorId);
                    mappingList.add(vals);
                    ++counts;
                }
            } else {
                logcat.error("In valid values. check the line no: " + file.getLineNumber());
                continue;
            }
        }

        try {
            dbi = getNonRDRDbInserter(null);
            if (dbi != null) {
                dbi.close();
            }
            dbi = getNonRDRDbInserter(VIDEO_TABLENAME);
            if (dbi != null) {
                dbi.executeUpdateSequence("delete from " + VIDEO_TABLENAME);
            }

            for (Object[] row : mappingList) {
                dbi.insert(row);
            }
            dbi.executeBatch();
            dbi.commitBatch();
        } catch (SQLException exp) {
            logcat.error("Video type updates failed:" + exp.getMessage());
            throw new IOException("Video type updates failed:" + exp.getMessage());
        } finally {
            if (dbi != null)
                dbi.close();
            if (file != null) {
                file.close();
            }
        }
        return counts;
    }

    /**
     * Takes a comma-separated string with one entry per weekday, starting at Monday. Each entry is
     * start-end or a single hour. Old rows are deleted, then one row (now, day, start, end) is
     * inserted per entry. Example: 8-17,9 stores MON 8 to 17 and TUE 9 to 9. Past the seventh
     * entry the day is null. Returns 0 on success and -1 after logging any failure.
     */
    private int UpdatePeakConfig(String strLine) throws IOException {
        DbInserter dbi = null;
        try {

            dbi = getNonRDRDbInserter(null);
            DBTable peakConfig = this.tablesConf.getTableConfForName(PEAK_CONFIG_TAB_NAME);
            String tableName = peakConfig.dbtabname;
            dbi.close();
            dbi = getNonRDRDbInserter(PEAK_CONFIG_TAB_NAME);
            if (dbi == null) {
                logcat.error("PEAK CONFIG - no inserter for PEAK CONFIG");
                return Integer.valueOf(-1);
            }
            dbi.executeUpdateSequence("delete from " + tableName);
            Object[] temp = null;
            String[] vals = strLine.split(",");
            HashMap<Integer, String> daysMapping = new HashMap<Integer, String>();
            String[] daysInWeek = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
            for (int i = 0; i < daysInWeek.length; i++) {
                daysMapping.put(i, daysInWeek[i]);
            }
            Timestamp now = new Timestamp(new Date().getTime());
            for (int m = 0; m < vals.length; m++) {
                // A non-number, or an entry with more than one dash, throws here, and the catch
                // turns that into -1.
                int[] hours = stringArraytoIntArrayConversion(vals[m].split("-"));
                temp = new Object[]{null, null, null, null};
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
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }
        return 0;
    }

    /**
     * Parses one or two trimmed numbers. A single value is copied into both slots, so [9] becomes
     * [9, 9] and [8, 17] stays [8, 17]. Three or more parts overflow the two-slot array and throw
     * ArrayIndexOutOfBoundsException. An empty array gives [0, 0].
     */
    private int[] stringArraytoIntArrayConversion(String[] hours) {
        int[] intArray = new int[2];
        for (int i = 0; i < hours.length; i++) {
            intArray[i] = Integer.parseInt(hours[i].trim());
        }
        if (hours.length == 1) {
            intArray[1] = intArray[0];
        }
        return intArray;
    }

    /**
     * Selects all rows of the configured IMEI device-type table and collects result column 2
     * through the table-less inserter. SQL and IO errors are logged, and the empty set created at
     * the start is returned instead.
     */
    private HashSet<String> getIMEIfromDB() {
        logcat.debug("Retrieving the IMEI TAC details from DB");
        HashSet<String> tacData = null;
        DbInserter dbi = null;
        try {
            tacData = new HashSet<>();
            dbi = getNonRDRDbInserter(null);
            DBTable imei = this.tablesConf.getTableConfForName(IMEI_DEVICETYPE_TAB_NAME);
            String tableName = imei.dbtabname;
            String sql = "select * from " + tableName;
            tacData = dbi.getResultSetForColumn(sql, 2);
        } catch (SQLException e) {
            logcat.error("SQL Exception while getting the TAC " + e.getMessage());
        } catch (IOException e) {
            logcat.error("IO Exception while getting the TAC " + e.getMessage());
        } finally {
            if (dbi != null) {
                dbi.close();
            }
        }
        return tacData;
    }

    /**
     * Reads the rest of the file without its blank lines and runs it as separate statements, by
     * database. MySQL splits on ; and runs every piece but the last with ; added back, so A;\nB;\n
     * runs A; and B;. Sybase splits on the text GO wherever it occurs and also skips the last
     * piece. Oracle handles only the two file names below; other names run nothing.
     */
    private static void executeCreateParameters(DbInserter dbi, BufferedReader in, String db, String fileName) throws IOException, SQLException {
        String str = null;
        StringBuffer lines = new StringBuffer();
        String[] query = null;
        char newLine = '\n';
        while ((str = in.readLine()) != null) {
            if (str.trim().length() != 0) {
                lines.append(str);
                lines.append('\n');
            }
        }
        String sql = lines.toString();
        if (db.equalsIgnoreCase("MySQL")) {
            query = sql.split(";");
            for (int m = 0; m < query.length - 1; m++) {
                dbi.executeUpdate(query[m] + ';');
            }
        } else if (db.equalsIgnoreCase("sybase")) {
            query = sql.split("GO");
            for (int m = 0; m < query.length - 1; m++) {
                dbi.executeUpdate(query[m]);
            }
        } else if (db.equalsIgnoreCase("Oracle")) {

            if (fileName.equalsIgnoreCase("CREATE_PARAMETERS_TABLE.sql")) {
                // Every /-separated piece runs, the last one included. The other Oracle file runs
                // as a single statement.
                query = sql.split("/");
                for (int m = 0; m < query.length; m++) {
                    dbi.executeUpdate(query[m]);
                }
            } else if (fileName.equalsIgnoreCase("JOB_RUN_AGGREGATIONS.sql")) {
                dbi.executeUpdate(sql);
            }
        }
    }

    /**
     * Always sets the inherited deletePolicy to 0.
     */
    protected void setDeletePolicy() {
        this.deletePolicy = 0;
    }

    /**
     * Also names the logger that the private constructor creates.
     */
    protected String getDisplayableName() {
        return "JDBCAdapter";
    }

}
