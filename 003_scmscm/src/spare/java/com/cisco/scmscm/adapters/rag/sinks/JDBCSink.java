/*
 * Sends each bucket to a database inserter chosen by the bucket's outtag. There is one inserter
 * for each configured table whose rag sink id equals this sink's id. initializeFromSinkSpec must
 * run first to set that id, and initialize then reads ragadapter.conf, loads the table and
 * template configuration and fills the inserters map. processBucket hands each bucket to the
 * matching inserter, flushOutput(outtag) sends and commits one inserter's pending batch, and
 * terminate does the same for every inserter and then closes it.
 */
package com.cisco.scmscm.adapters.rag.sinks;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFSink;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.RdrsConfParser;
import com.cisco.scmscm.db.DbInserter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class JDBCSink implements ISink {
    private final Logger logcat = Logger.getLogger(this.getClass().getName());
    
    // config conf variables
    private int dbOperationsTimeout;
    private String dbTemplateFile;
    private String dbTemplateDir; // join with configDir for abs path
    private String appConfFile;
    private String appDtdFile;
    private String appConfDir; // join with configDir for abs path
    private int batchSize;
    private int transSize;
    private int commitInterval;
    private boolean blockingConnects;
    
    // defaults for conf variables
    private static final int DFLT_OPERATIONS_TIMEOUT=60;
    private static final String DFLT_DB_TEMPLATE_FILE="main.vm";
    /**
     * replace turns the slash into the platform separator, so on Windows this reads
     * dbpacks\default.
     */
    private static final String DFLT_DB_TEMPLATE_DIR="dbpacks/default".replace('/',File.separatorChar);
    private static final String DFLT_APP_CONF_FILE="dbtables.xml";
    private static final String DFLT_APP_DTD_FILE="dbtables.dtd";
    private static final String DFLT_APP_CONF_DIR="apps/default".replace('/',File.separatorChar);
    private static final int DFLT_BATCH_SIZE=10;
    private static final int DFLT_TRANSACTION_SIZE=15;
    private static final int DFLT_COMMIT_INTERVAL=6;
    private static final boolean DFLT_BLOCKING_CONNECTS=true;
    
    // working variables
    private RdrsConfParser tablesConf;
    /**
     * The static is read when the sink is constructed, so later changes to it are not seen by this
     * instance.
     */
    private String configDir=RAGAdapter.configDir; // copy of RAGAdapter's static variable
    /**
     * Maps Long outtags to DbInserter; lookups with new Long(outtag) match these keys by equals.
     */
    private HashMap inserters=new HashMap();
    private String sinkID;
    /**
     * Outtags with no inserter that have already been logged, so each unknown tag is reported only
     * once.
     */
    private HashSet unknownTags=new HashSet();

    public void processBucket(long outtag, IBucket bucket) {
        Long tag=new Long(outtag);
        DbInserter inserter = (DbInserter)inserters.get(tag);
        if (inserter==null) {
            // add returns true only the first time a tag is seen: the first bucket for unknown tag
            // 5 logs an error, and later buckets for it are dropped without a log line.
            if (unknownTags.add(tag))
                logcat.error(sinkID+" processRDR: no table for tag "+tag+", dropping. alltags is "+
                        ArrayUtils.toString(inserters.keySet().toArray(),"nUlL"));
        } else {
            try {
                inserter.insert(bucket);
            } catch (SQLException e) {
                logcat.error(sinkID+" processRDR: got SQLException",e); 
            }
        }
    }

    public void initialize() throws Exception {
        logcat.debug("initialize - before loadConfFiles");
        // Configuration must load before initDB, which reads tablesConf and the settings that
        // readConf fills in.
        loadConfFiles();
        
        logcat.debug("initialize - before initDB");
        initDB();
        logcat.debug("initialize - after initDB");
    }

    public void flushOutput() {
        // Only per-tag flushing is done; this overload just logs a warning.
        logcat.warn("flushOutput - not implemented");
    }

    public void flushOutput(long outtag) {
        Long tag=new Long(outtag);
        DbInserter inserter = (DbInserter)inserters.get(tag);
        // A tag with no inserter is ignored.
        if (inserter==null)
            return;
        try {
            // executeBatch sends the pending inserts before commitBatch commits them; if
            // executeBatch throws, the commit is skipped.
            inserter.executeBatch();
            inserter.commitBatch();
        } catch (SQLException e) {
            logcat.error("flushOutput - when flushing for"+outtag, e); 
        }
    }

    public void terminate() {
        Iterator i = inserters.values().iterator();
        while (i.hasNext()) {
            DbInserter inserter = (DbInserter)i.next();
            try {
                // If executeBatch or commitBatch throws, the inserter is still closed.
                // The loop still goes on to the remaining inserters.
                try {
                    inserter.executeBatch();
                    inserter.commitBatch();
                } finally {
                    inserter.close();
                }
            } catch (SQLException e) {
                logcat.error("terminate - when closing "+inserter,e); 
            }
        }
    }

    public void initializeFromSinkSpec(CFSink sinkSpec) {
        // sinkID must be set before initialize, because initDB keeps only tables whose ragsinkid
        // equals it; with a null id no table matches.
        sinkID = sinkSpec.getId();
    }

    public void yooHoo() {
        // nothing to do here
    }

    private void loadConfFiles() throws IOException {
        // readConf runs first because the directory and file names used below come from it.
        readConf();
        
        String templateDir = configDir+File.separator+dbTemplateDir;
  
        logcat.debug("init - creating dbtables conf parser from templateDir "+templateDir);
        tablesConf=new RdrsConfParser();
        try {
            logcat.debug("init - calling init from template on teblesConf");
            // The application table configuration is read before the template.
            tablesConf.initFromAppConf(configDir+File.separator+appConfDir, appConfFile, appDtdFile);
            tablesConf.initFromTemplate(templateDir,dbTemplateFile);
            
        } catch (Exception e1) {
            // The full exception is logged here because only its message is carried into the
            // IOException thrown below.
            logcat.error("loadConfFiles - got Exception", e1);
            throw new IOException(e1.getMessage());
        }       
    }
    
    public void readConf() {
        logcat.debug("readConf - starting");
        
        boolean haveConfFile=false;
        ConfFile confFile = null;
        
        try {
            // The file is looked up directly under configDir.
            confFile = new ConfFile(configDir+File.separator+"ragadapter.conf");
            confFile.readConfFile();
            haveConfFile=true;
            logcat.debug("readConf - found conf file "+configDir+File.separator+"ragadapter.conf");
        } catch (FileNotFoundException e) {
            logcat.error("readConf(): caught FileNotFoundException",e);
        } catch (IOException e) {
            logcat.error("readConf(): caught IOException",e);
        }
        
        // A missing or unreadable file leaves haveConfFile false, and every setting takes its
        // default; when the file is read, each key it lacks falls back to its own default.
        if (haveConfFile) {
            logcat.debug("readConf(): found conf file");
            // getting values with defaults
            dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout", DFLT_OPERATIONS_TIMEOUT);
            dbTemplateFile = confFile.getStringParam("db", "db_template_file", DFLT_DB_TEMPLATE_FILE);
            dbTemplateDir = confFile.getStringParam("db", "db_template_dir", DFLT_DB_TEMPLATE_DIR);
            appConfFile = confFile.getStringParam("app", "app_conf_file", DFLT_APP_CONF_FILE);
            appDtdFile = confFile.getStringParam("app", "app_dtd_file", DFLT_APP_DTD_FILE);
            appConfDir = confFile.getStringParam("app", "app_conf_dir", DFLT_APP_CONF_DIR);
            batchSize = confFile.getIntParam("db", "batch_size", DFLT_BATCH_SIZE);
            transSize = confFile.getIntParam("db", "transaction_size", DFLT_TRANSACTION_SIZE);
            commitInterval = confFile.getIntParam("db", "commit_interval", DFLT_COMMIT_INTERVAL);
            blockingConnects = confFile.getBooleanParam("db", "blocking_connects", DFLT_BLOCKING_CONNECTS);
        } else {
            // setting all parameters to their defaults
            dbOperationsTimeout = DFLT_OPERATIONS_TIMEOUT;
            dbTemplateFile = DFLT_DB_TEMPLATE_FILE;
            dbTemplateDir = DFLT_DB_TEMPLATE_DIR;
            appConfFile = DFLT_APP_CONF_FILE;
            appDtdFile = DFLT_APP_DTD_FILE;
            appConfDir = DFLT_APP_CONF_DIR;
            batchSize = DFLT_BATCH_SIZE;
            transSize = DFLT_TRANSACTION_SIZE;
            commitInterval = DFLT_COMMIT_INTERVAL;
            blockingConnects = DFLT_BLOCKING_CONNECTS;
        }
    }
    
    private void initDB() {
        logcat.debug("init - associating sink ID's with table configs");
        
        for (Iterator iter = tablesConf.getTablesIterator(); iter.hasNext();) {
            DBTable spec = (DBTable) iter.next();
            // Tables without a ragsinkid are skipped before the equals call below, which would
            // otherwise throw on null.
            if (spec.getRagsinkid()==null) {
                logcat.debug("init - skipping dbInserter for table "+spec.getDbtabname()+
                        " - ragsinkid=null indicates non-rag table");
                continue;
            }
            if (!spec.getRagsinkid().equals(sinkID)) {
                logcat.debug("init - skipping dbInserter for table "+spec.getDbtabname()+
                            " - ragsinkid="+spec.getRagsinkid()+"!= my sinkID"+sinkID);
                continue;
            }
            try {
                logcat.debug("init - creating dbInserter for table "+spec.getDbtabname());
                
                // This is the same directory as templateDir in loadConfFiles.
                String jarLocationDir = configDir+File.separator+dbTemplateDir;
                DbInserter inserter = new DbInserter(spec,tablesConf.getDbInfo(),
                        dbOperationsTimeout,jarLocationDir,
                        batchSize,transSize,commitInterval,
                        blockingConnects);
                // A later table with the same outtag replaces the earlier inserter in the map.
                inserters.put(new Long(spec.getRagouttag()),inserter);
            } catch (Exception e) {
                // A failed table is skipped and the loop goes on; its outtag then has no inserter,
                // so processBucket drops its buckets.
                logcat.error("init - got Exception, not dealing with table  "+spec.getDbtabname(),e);
            } 
        }
    }
    
}
