/*
 * Writes tagged record values into database tables through one DbInserter per output tag.
 * initialize reads customadapter.conf, falling back to defaults, and loads the table definitions
 * and database template through RdrsConfParser. It then builds inserters only for tables whose
 * customsinkid equals this sink's id, so initializeFromSinkSpec has to run before initialize.
 * processRdrOutput routes each record by tag, while the list-based processRDROutput ignores its
 * input. terminate runs, commits and closes every inserter.
 */
package com.cisco.scmscm.adapters.custom.sinks;

import com.cisco.scmscm.adapters.custom.CustomAdapter;
import com.cisco.scmscm.adapters.custom.ISink;
import com.cisco.scmscm.adapters.custom.config.CFSink;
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
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class JDBCSink implements ISink {
  private final Logger logcat = Logger.getLogger(this.getClass().getName());
  
  // these are read from the db and app sections of the conf file
  private int dbOperationsTimeout;
  /**
   * Set by readConf, either from the db and app sections or from the DFLT_ constants below.
   */
  private String dbTemplateFile;
  private String dbTemplateDir;
  private String appConfFile;
  private String appDtdFile;
  private String appConfDir;
  private int batchSize;
  private int transSize;
  private int commitInterval;
  private boolean blockingConnects;

  private static final int DFLT_OPERATIONS_TIMEOUT = 60;
  private static final String DFLT_DB_TEMPLATE_FILE = "main.vm";
  /**
   * Written with '/' and converted to the platform separator, so on Windows this becomes
   * dbpacks\default.
   */
  private static final String DFLT_DB_TEMPLATE_DIR = "dbpacks/default"
      .replace('/', File.separatorChar);
  private static final String DFLT_APP_CONF_FILE = "dbtables.xml";
  private static final String DFLT_APP_DTD_FILE = "dbtables.dtd";
  private static final String DFLT_APP_CONF_DIR = "apps/default"
      .replace('/', File.separatorChar);
  private static final int DFLT_BATCH_SIZE = 10;
  private static final int DFLT_TRANSACTION_SIZE = 15;
  private static final int DFLT_COMMIT_INTERVAL = 6;
  private static final boolean DFLT_BLOCKING_CONNECTS = true;

  private RdrsConfParser tablesConf;
  /**
   * Copied from the static field when the sink is constructed; later changes to
   * CustomAdapter.configDir do not reach this instance.
   */
  private String configDir = CustomAdapter.configDir;
  /**
   * Keys are Long values of each table's customouttag; values are DbInserter instances.
   */
  private HashMap inserters = new HashMap();
  
  private String sinkID;

  /**
   * Tags already reported as having no table, so each one is logged only once.
   */
  private HashSet unknownTags = new HashSet();

  // -------------------------------------------------------------------
  // implementation of the ISink interface
  // -------------------------------------------------------------------
  
  public void processRDROutput(List<Object> outRDRVals, String header,
      int sceIP) {
    // do nothing
  }

  /**
   * Inserters are keyed by the table's customouttag. Records for tags without an inserter are
   * dropped.
   */
  public void processRdrOutput(Object [] vals, long tag) {
    // The long tag is boxed to Long so it matches the keys built in initDB; for example, tag 5
    // finds the inserter stored under Long 5.
    DbInserter inserter = (DbInserter) this.inserters.get(new Long(tag));

    logcat.debug("processRdrOutput : "+ vals.length);

    if (inserter == null) {
      // HashSet.add returns true only the first time, which limits the error to one log line per
      // unknown tag.
      if (this.unknownTags.add(new Long(tag)))
        logcat.error(this.sinkID
            + " processRDR: no table for tag " + tag
            + ", dropping. alltags is "
            + ArrayUtils.toString(this.inserters.keySet().toArray(), "nUlL"));
    } else {
      try {
        // A failed insert is logged below and the record is not retried here.
        inserter.insertOsfp(vals);
      } catch (SQLException e) {
        logcat.error(this.sinkID
            + " processRDR: got SQLException", e);
      }
    }
  }

  @Override
  public void initialize() throws Exception {
    // loadConfFiles must come first, because initDB iterates the tablesConf it creates.
    this.loadConfFiles();
    this.initDB();
    logcat.debug("initialize - after initDB");
  }

  public void flushOutput() {
    logcat.warn("flushOutput - not implemented");
  }

  /**
   * Runs and commits the pending batch for a single tag's inserter; an SQLException is logged with
   * the tag.
   */
  public void flushOutput(long outtag) {
    Long tag = new Long(outtag);
    DbInserter inserter = (DbInserter) this.inserters.get(tag);
    try {
      inserter.executeBatch();
      inserter.commitBatch();
    } catch (SQLException e) {
      logcat.error("flushOutput - when flushing for"
          + outtag, e);
    }
  }

  /**
   * Each inserter runs its pending batch, commits and closes. An SQLException is logged and the
   * loop moves on; the inserter that failed is still closed.
   */
  public void terminate() {
    Iterator i = this.inserters.values().iterator();
    while (i.hasNext()) {
      DbInserter inserter = (DbInserter) i.next();
      try {
        // The inner finally closes the inserter even when execute or commit throws, and the outer
        // catch also handles an SQLException from close itself.
        try {
          inserter.executeBatch();
          inserter.commitBatch();
        } finally {
          inserter.close();
        }
      } catch (SQLException e) {
        logcat.error("terminate - when closing " + inserter, e);
      }
    }
  }

  public void initializeFromSinkSpec(CFSink sinkSpec) {
    // Only the id is taken from the spec; all database settings come from customadapter.conf.
    sinkID = sinkSpec.getId();
  }  
  
  public void yooHoo() {    

  }

  // -------------------------------------------------------------------
  // misc methods
  // -------------------------------------------------------------------

  // loads customadapter.conf, then the dbtables conf (xml/DTD)
  // and the db template
  private void loadConfFiles() throws IOException {
    // readConf must run first, because it sets the directory and file names used below.
    readConf();

    String templateDir = configDir + File.separator + dbTemplateDir;
    logcat
        .debug("init - creating dbtables conf parser from templateDir "
            + templateDir);
    tablesConf = new RdrsConfParser();
    try {
      // With the defaults this loads apps/default/dbtables.xml, with dbtables.dtd, under
      // configDir.
      tablesConf.initFromAppConf(configDir + File.separator + appConfDir,
          appConfFile, appDtdFile);
      tablesConf.initFromTemplate(templateDir, dbTemplateFile);
    } catch (Exception e1) {
      logcat.error("loadConfFiles - got Exception", e1);
      // Every failure is rethrown as an IOException carrying only the message; the full cause is
      // available only in the log line above.
      throw new IOException(e1.getMessage());
    }
  }

  /**
   * A missing or unreadable conf file is logged rather than thrown, and every setting then takes
   * its default.
   */
  public void readConf() {
    logcat.debug("readConf - starting");
    boolean haveConfFile = false;
    ConfFile confFile = null;
    try {
      confFile = new ConfFile(configDir + File.separator
          + "customadapter.conf");
      confFile.readConfFile();
      // Set only after readConfFile returns normally, so a failed read leaves it false.
      haveConfFile = true;
      logcat.debug("readConf - found conf file "
          + configDir + File.separator + "customadapter.conf");
    } catch (FileNotFoundException e) {
      logcat.error("readConf(): caught FileNotFoundException", e);
    } catch (IOException e) {
      logcat.error("readConf(): caught IOException", e);
    }

    if (haveConfFile) {
      logcat.debug("readConf(): found conf file");

      // Each key that is absent from the file falls back to its own default, independently of the
      // others.
      dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout",
          DFLT_OPERATIONS_TIMEOUT);
      dbTemplateFile = confFile.getStringParam("db", "db_template_file",
          DFLT_DB_TEMPLATE_FILE);
      dbTemplateDir = confFile.getStringParam("db", "db_template_dir",
          DFLT_DB_TEMPLATE_DIR);
      appConfFile = confFile.getStringParam("app", "app_conf_file",
          DFLT_APP_CONF_FILE);
      appDtdFile = confFile.getStringParam("app", "app_dtd_file",
          DFLT_APP_DTD_FILE);
      appConfDir = confFile.getStringParam("app", "app_conf_dir",
          DFLT_APP_CONF_DIR);
      batchSize = confFile.getIntParam("db", "batch_size", DFLT_BATCH_SIZE);
      transSize = confFile.getIntParam("db", "transaction_size",
          DFLT_TRANSACTION_SIZE);
      commitInterval = confFile.getIntParam("db", "commit_interval",
          DFLT_COMMIT_INTERVAL);
      blockingConnects = confFile.getBooleanParam("db", "blocking_connects",
          DFLT_BLOCKING_CONNECTS);
    } else {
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

  // sets up db inserters for the tables associated with this sink
  private void initDB() {
    logcat.debug("init - associating sink ID's with table configs");
    Iterator iter = tablesConf.getTablesIterator();
    while (iter.hasNext()) {
      DBTable spec = (DBTable) iter.next();
      // A null customsinkid marks a table that belongs to no custom sink.
      if (spec.getCustomsinkid() == null) {
        logcat.debug("init - skipping dbInserter for table "
            + spec.getDbtabname() + " - customsinkid=null indicates non-custom table");
        continue;
      }
      // If initializeFromSinkSpec was never called, sinkID is null, so no table matches and no
      // inserter is created.
      if (! spec.getCustomsinkid().equals(sinkID)) {
        logcat.debug("init - skipping dbInserter for table "
            + spec.getDbtabname()
            + " - customsinkid=" + spec.getCustomsinkid() + "!= my sinkID" + sinkID );
        continue;           
      }
      try {
        logcat.debug("init - creating dbInserter for table "
            + spec.getDbtabname());
        // The same directory that loadConfFiles used for the template is passed to DbInserter as
        // its jar location.
        String jarLocationDir = configDir + File.separator + dbTemplateDir;
        DbInserter inserter = new DbInserter(spec, this.tablesConf
            .getDbInfo(), dbOperationsTimeout, jarLocationDir, batchSize,
            transSize, commitInterval, blockingConnects);
        // A later table with the same customouttag replaces the earlier inserter. The replaced
        // inserter is no longer reachable by terminate.
        inserters.put(new Long(spec.getCustomouttag()), inserter);
      } catch (Exception e) {
        // A table whose inserter cannot be built is skipped, and records for its tag are later
        // dropped by processRdrOutput.
        logcat.error("init - got Exception, not dealing with table  " + spec.getDbtabname(), e);
      }
    }
  }
}
