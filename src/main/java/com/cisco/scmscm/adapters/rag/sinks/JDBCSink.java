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
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * class JDBCSink - knows how to insert into a JDBC database<p>
 *
 * The way the bucket tags are mapped to insert jobs is via the dbtables.xml file. For each
 * record format that is to be mapped to a table a tag can be specified. This tag is an outtag
 * from an aggregation.<p>
 *
 * Numerous config items in ragadapter.conf govern the details of how data is written to the
 * database - look for the "//CFG:" tags in code snippets to find places where to adjust them.<p>
 *
 * Unlike JMS, in JDBC the operations are synchronous to the caller: the insert call to the
 * JDBC driver happens while processBucket holds the bucket.
 */
public class JDBCSink implements ISink {

	private final Logger logcat = Logger.getLogger(this.getClass().getName());

	private int dbOperationsTimeout; // CFG:
	private String dbTemplateFile; // CFG:
	private String dbTemplateDir; // CFG:
	private String appConfFile; // CFG:
	private String appDtdFile; // CFG:
	private String appConfDir; // CFG:
	/**
	 * These initial values are replaced when readConf runs. The MySQL default there is 3.
	 */
	private int dbConnections_mysql = 1; // CFG:
	private int dbConnections_sybase = 1; // CFG:
	private int dbConnections_oracle = 1; // CFG:

	private HashMap<Long, Vector<DbInserter>> dbInsertersLocked = null;
	private HashMap<Long, Vector<DbInserter>> dbInsertersUnlocked = null;
	private Vector<DbInserter> locked;
	private Vector<DbInserter> unlocked = null;

	private int batchSize; // CFG:
	private int transSize; // CFG:
	private int commitInterval; // CFG:
	private boolean blockingConnects; // CFG:

	// DB Setup Defaults.
	private static final int DFLT_OPERATIONS_TIMEOUT = 60; // CFG:
	private static final String DFLT_DB_TEMPLATE_FILE = "main.vm"; // CFG:
	private static final String DFLT_DB_TEMPLATE_DIR = "dbpacks/default"
					.replace('/', File.separatorChar); // CFG:
	private static final String DFLT_APP_CONF_FILE = "dbtables.xml"; // CFG:
	private static final String DFLT_APP_DTD_FILE = "dbtables.dtd"; // CFG:
	private static final String DFLT_APP_CONF_DIR = "apps/default".replace(
					'/', File.separatorChar); // CFG:
	private static final int DFLT_BATCH_SIZE = 10; // CFG:
	private static final int DFLT_TRANSACTION_SIZE = 15; // CFG:
	private static final int DFLT_COMMIT_INTERVAL = 6; // CFG:
	private static final boolean DFLT_BLOCKING_CONNECTS = true; // CFG:

	public static final int DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_MYSQL = 3; // CFG:
	public static final int DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_SYBASE = 1; // CFG:
	public static final int DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_ORACLE = 1; // CFG:

	public static final int DEFAULT_CONNECTION_PER_TABLE = 1; // CFG:

	private RdrsConfParser tablesConf;
	/**
	 * Copied from RAGAdapter.configDir when this sink is constructed.
	 */
	private String configDir = RAGAdapter.configDir;

	private HashMap inserters = new HashMap();
	private String sinkID;

	private HashSet unknownTags = new HashSet();

  @Override
  public void processBucket(long outtag, IBucket bucket) {

  	Long tag = new Long(outtag);
  	DbInserter inserter = this.checkOut(tag);
  	if (inserter == null) {
  		// HashSet.add is true only the first time, so each unmapped tag is logged once.
  		if (unknownTags.add(tag)) {
  			logcat.error(sinkID + " processRDR: no table for tag " + tag
  							+ ", dropping. alltags is "
  							+ ArrayUtils.toString(inserters.keySet().toArray(), "nUlL"));
  		}
  	} else {
  		try {
  			inserter.insert(bucket);
  		} catch (SQLException e) {
  			logcat.error(sinkID + " processRDR: got SQLException", e);
  		}
  		// The catch does not rethrow, so the inserter is returned even after a failed insert. Only
  		// the bucket is lost.
  		checkIn(inserter, tag);
  	}

  }

  @Override
  public void processBucket(long outtag, IBucket bucket, boolean check) {

  	Long tag = new Long(outtag);
  	DbInserter inserter = this.checkOut(tag);
  	if (inserter == null) {
  		if (unknownTags.add(tag)) {
  			logcat.error(sinkID + " processRDR: no table for tag " + tag
  							+ ", dropping. alltags is "
  							+ ArrayUtils.toString(inserters.keySet().toArray(), "nUlL"));
  		}
  	} else {
  		try {
  			// The check flag is passed on to the inserter unchanged.
  			inserter.insert(bucket, check);
  		} catch (SQLException e) {
  			logcat.error(sinkID + " processRDR: got SQLException", e);
  		}
  		checkIn(inserter, tag);
  	}
  }

	/**
	 * loads the conf files, then creates the DbInserters for the tables
	 * belonging to this sink
	 */
	public void initialize() throws Exception {
		logcat.debug("initialize - before loadConfFiles");
		// Configuration must be loaded first, because initDB reads tablesConf and the sizes set by
		// readConf.
		loadConfFiles();
		logcat.debug("initialize - before initDB");
		initDB();
		logcat.debug("initialize - after initDB");
	}

	@Override
  public void flushOutput() {
		logcat.warn("flushOutput - not implemented"); // THINKIT: maybe issue executeBatch calls here?
  }
	
	@Override
	public void flushOutput(long outtag) {
		 Long tag = new Long(outtag);
		 // Checking out keeps other callers off this inserter during the flush. If none is
		 // available, nothing is flushed.
		 DbInserter inserter = checkOut(tag);
		 if (inserter == null) {
		 	return;
		 }
		 try{
		  	// Pending batched rows are sent before the commit.
		  	inserter.executeBatch();
		  	inserter.commitBatch();
		  }
		  catch (SQLException e){
		  	logcat.error("flushOutput - when flushing for" + outtag, e);
		  }
		 checkIn(inserter, tag);
	}

	@Override
  public void terminate() {
  	Vector<DbInserter> inserterList = null;
  	// Both maps are walked, so inserters that are checked out are also flushed and closed. A
  	// failure on one inserter does not stop the rest.
  	for (Iterator i = dbInsertersLocked.values().iterator(); i.hasNext();) {
  		inserterList = (Vector<DbInserter>) i.next();
  		for (DbInserter inserter : inserterList) {
  			try {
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

  	for (Iterator i = dbInsertersUnlocked.values().iterator(); i.hasNext();) {
  		inserterList = (Vector<DbInserter>) i.next();
  		for (DbInserter inserter : inserterList) {
  			try {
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
  }

	/**
	 * remembers the sink ID, which selects the tables this sink writes to.
	 * Must be called before initialize()
	 */
	public void initializeFromSinkSpec(CFSink sinkSpec) {
		sinkID = sinkSpec.getId();
	}

	/**
	 * doesn't care about time
	 */
	@Override
	public void yooHoo() {
	}

	/**
	 * reads ragadapter.conf - if can't be found uses defaults - then
	 * loads the table configs
	 * @throws IOException
	 */
	private void loadConfFiles() throws IOException {
		readConf();
		String templateDir = configDir + File.separator + dbTemplateDir;
		logcat
						.debug("init - creating dbtables conf parser from templateDir "
										+ templateDir);
		tablesConf = new RdrsConfParser();
		try {
			logcat.debug("init - calling init from template on teblesConf");
			// The application table config is read before the template.
			tablesConf
							.initFromAppConf(configDir + File.separator + appConfDir,
											appConfFile, appDtdFile);
			tablesConf.initFromTemplate(templateDir, dbTemplateFile);
		} catch (Exception e1) {
			logcat.error("loadConfFiles - got Exception", e1);
			// Only the message is kept; the original exception is logged just above.
			throw new IOException(e1.getMessage());
		}
	}

	public void readConf() {
		logcat.debug("readConf - starting");
		boolean haveConfFile = false;
		ConfFile confFile = null;

		/** now read config **/
		try {
			confFile = new ConfFile(configDir + File.separator + "ragadapter.conf");
			confFile.readConfFile();
			haveConfFile = true;
			logcat.debug("readConf - found conf file " + configDir + File.separator
							+ "ragadapter.conf");
		} catch (FileNotFoundException e) {
			logcat.error("readConf(): caught FileNotFoundException", e);
		} catch (IOException e) {
			logcat.error("readConf(): caught IOException", e);
		}

		// A missing or unreadable file means every setting takes its default. With a file, each
		// missing key falls back to its default.
		if (haveConfFile) {
			logcat.debug("readConf(): found conf file");

			// load all the config flags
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
			blockingConnects = confFile.getBooleanParam("db", "blocking_connects", DFLT_BLOCKING_CONNECTS);
			dbConnections_sybase = confFile.getIntParam("db", "db_connections_per_table_sybase",
							DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_SYBASE);
			dbConnections_mysql = confFile.getIntParam("db", "db_connections_per_table_mysql",
							DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_MYSQL);
			dbConnections_oracle = confFile.getIntParam("db", "db_connections_per_table_oracle",  
							DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_ORACLE);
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
			dbConnections_sybase = DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_SYBASE; 
			dbConnections_oracle = DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_ORACLE;
			dbConnections_mysql  = DFLT_NUMBER_OF_DB_CONNECTIONS_TABLE_MYSQL;
		}
	}

	private void initDB() {
		/**
		 * 1. init the dbinserters for me (filtered by ragsinkid)
		 */
		logcat.debug("init - associating sink ID's with table configs");
		//***************WE ARE CREATING "n" CONNECTIONS PER TABLE NAME.****************
		int numberOfConnections = DEFAULT_CONNECTION_PER_TABLE;
		dbInsertersLocked = new HashMap<Long, Vector<DbInserter>>(); // initializing
		dbInsertersUnlocked = new HashMap<Long, Vector<DbInserter>>();
		DBTable spec;
		// Tables are keyed by their outtag. If two tables for this sink share an outtag, the later
		// one replaces the earlier.
		for (Iterator iter = tablesConf.getTablesIterator(); iter.hasNext();) {
			locked = new Vector<DbInserter>(); // initializing
			unlocked = new Vector<DbInserter>();
			spec = (DBTable) iter.next();
			if (spec.getRagsinkid() == null) {
				logcat.debug("init - skipping dbInserter for table "
								+ spec.getDbtabname()
								+ " - ragsinkid=null indicates non-rag table");
			} else if (!spec.getRagsinkid().equals(this.sinkID)) {
				logcat.debug("init - skipping dbInserter for table "
								+ spec.getDbtabname() + " - ragsinkid="
								+ spec.getRagsinkid() + "!= my sinkID" + sinkID);
			} else { // init the dbinserter for this table, its config has
				// ragsinkid == this.sinkID
				try {
					logcat.debug("init - creating dbInserter for table "
									+ spec.getDbtabname());
					if (getDBType().equals(DBType.SYBASE_TYPE)) {
						numberOfConnections = dbConnections_sybase;
					} else if (getDBType().equals(DBType.ORACLE_TYPE)) {
						numberOfConnections = dbConnections_oracle;
					} else if (getDBType().equals(DBType.MYSQL_TYPE)) {
						numberOfConnections = dbConnections_mysql;
					}
					logcat.debug("RAG Sink  Id : " + spec.getRagsinkid() + "Connections : " + numberOfConnections);
					String jarLocationDir = configDir + File.separator + dbTemplateDir;
					
					// One DbInserter is created per connection. The count comes from the
					// per-database-type setting.
					for (int i = 0; i < numberOfConnections; i++) {
						locked.add(new DbInserter(spec, tablesConf.getDbInfo(),
										dbOperationsTimeout, jarLocationDir, batchSize,
										transSize, commitInterval, blockingConnects));
					}
					// The vector filled above goes to the unlocked map, where inserters wait to be
					// checked out. The empty vector starts the locked list for this tag.
					dbInsertersUnlocked.put(new Long(spec.getRagouttag()), locked);
					dbInsertersLocked.put(new Long(spec.getRagouttag()), unlocked);
				} catch (Exception e) {
					logcat.error("init - got Exception, not dealing with table  "
									+ spec.getDbtabname(), e);
				}
			}
		} // for each spec
	} // initDB

	public enum DBType {
		SYBASE_TYPE, ORACLE_TYPE, MYSQL_TYPE;
	}

	private DBType getDBType() {
		String dburl = (this.tablesConf.getDbInfo().getUrl());
		DBType dbtype = null;
		// First match wins, checked in the order sybase, oracle, mysql. Any other URL yields null.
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

	//*************** checkout/checkin of the per-table connection pool
	private synchronized DbInserter checkOut(Long tag) {
		DbInserter dbInserter = null;
		Vector<DbInserter> unlockedList = dbInsertersUnlocked.get(tag);
		// A known tag whose inserters are all checked out waits till checkIn returns one.
		while (unlockedList != null && unlockedList.isEmpty() && !dbInsertersLocked.get(tag).isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (unlockedList != null && unlockedList.size() > 0) {
			// Moves the first available inserter from the unlocked map to the locked map. While
			// checked out, no other caller gets it.
			dbInserter = dbInsertersUnlocked.get(tag).get(0);
			dbInsertersUnlocked.get(tag).remove(0); // you're checking out.  Remove one from unlocked
			dbInsertersLocked.get(tag).add(dbInserter); // and add it to locked.
		}

		return dbInserter;
	}

	/**
	 * Must get the same tag used for checkOut. Vector.remove(Object) removes the first element
	 * equal to t.
	 */
	private synchronized void checkIn(DbInserter t, Long tag) {
		dbInsertersLocked.get(tag).remove(t); // you're checking in.  Remove one from locked
		dbInsertersUnlocked.get(tag).add(t); // add that right on back to the unlocked
		notifyAll();
	}

}
