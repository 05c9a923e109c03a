/*
 * Routes tagged records to per-tag RdrHandler objects whose writers insert them into database
 * tables, and manages the database server process the adapter depends on. The constructor calls
 * init(), which reads operation settings and probes the database with a query. If the probe fails
 * and starting is allowed, it runs external stop, kill and start commands and polls until the
 * database answers, and it calls the base init only then. creatRdrHandler must register a tag
 * before insert receives that tag. Commit, truncate and count operations all walk the same handler
 * table, and external commands and bounded work run on helper threads joined with a timeout.
 */
package com.cisco.scmscm.adapters.database;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.BaseDBAdapter;
import com.cisco.scmscm.adapters.BaseDbConnection;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.ConfFile;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Adapter that hands incoming RDRs to per-tag handlers which write them into database tables.
 */
public class DBAdapter extends BaseDBAdapter {


	private  static long nofRdr = 0;
	private  static long totalTime = 0;
	private  static long avg = 0;
	


	/**
	 * Maps each Long tag to its RdrHandler; creatRdrHandler fills it, and insert, doAllCommits,
	 * resetOutputs and insertedToAllTables read it.
	 */
	private Hashtable rdrHandlers;
	private long Inserted_To_Table;
	/**
	 * Counts registrations whose writer reported creating its table; it is read back as the
	 * tablesNumber property.
	 */
	private long tablesNumber;

	static final String DBADAPTER_VERSION   = VersionStrings.getString("VERSION.DB_ADAPTER");
	static final String DBADAPTER_HEADER   = "$File: //depot/App/DC/V3.0.5/Src/com/cisco/scmscm/adapters/database/DBAdapter.java $$Revision: #1 $$DateTime: 2006/07/10 17:45:04 $$Author: builder $";
	
	private final String DB_ADAPTER_DISPLAYABLE_NAME = "DB Adapter";
	/**
	 * When false, init skips the database probe and treats initialization as passed.
	 */
	private boolean attemptStartDB = true;
	/**
	 * When true, an SQLException while handling a record asks for a reset and restart of the
	 * adapters.
	 */
	private boolean attemptStartDBinInsert = false;
	private final String DB_OPS_CONFIG_FILE_NAME = configDir + "/apricot/dbops.conf";
	/**
	 * The four external commands come from the ops config through parseHomeEscape, and startDB
	 * runs them with execCmdWithTimeout; a missing key leaves the argument null.
	 */
	private String cmdStartDB;
	private String cmdStopDB;
	private String cmdKillDB;
	private String cmdIsDBUp;

	private final String AGG_TABLES_CONFIG_FILE_NAME = configDir + "/apricot/aggTables.conf";
	/**
	 * Its only effect in this class is an error log in init when it is true.
	 */
	private boolean doAgg = false;

	public DBAdapter( String configFileName ) throws IOException {
	
		
		super(configFileName);
		init();
	}

	/**
	 * Runs at most 5 restart attempts. Each attempt runs startDB and then polls up to 30 times, 20
	 * seconds apart, which is up to 10 minutes per attempt. That makes about 50 minutes of polling
	 * in total before giving up, plus the time the commands themselves take.
	 */
	public void init() throws IOException
	{

		boolean initPassed = false;
		int initTries=5;
		
		ConfFile cf = new ConfFile(DB_OPS_CONFIG_FILE_NAME);
		cf.readConfFile();
			
		attemptStartDB = cf.getBooleanParam("db ops", "startdb", true);
		attemptStartDBinInsert = cf.getBooleanParam("db ops", "startdb_ininsert", false);
		cmdStartDB = parseHomeEscape(cf.getStringParam("db ops", "cmd_startdb", null));
		cmdStopDB  = parseHomeEscape(cf.getStringParam("db ops", "cmd_stopdb", null));
		cmdKillDB  = parseHomeEscape(cf.getStringParam("db ops", "cmd_killdb", null));
		cmdIsDBUp  = parseHomeEscape(cf.getStringParam("db ops", "cmd_isdbup", null));
		cf = null;
		
		ConfFile cfAgg = new ConfFile(DB_OPS_CONFIG_FILE_NAME);
		cfAgg.readConfFile();
		// The DO_AGG flag is read from the "section2" section of the ops config file.
		doAgg = cfAgg.getBooleanParam("section2", "DO_AGG", false);
		
		cfAgg = null;
		
		rdrHandlers = new Hashtable();
		Inserted_To_Table = 0;
		tablesNumber = 0;

		if (attemptStartDB) {
			logcat.debug("init(): testing DB response");
			if (isDBResponding()) {
				logcat.debug("init(): DB is responding");
				initPassed = true;
			}
			else {
				logcat.warn("init(): DB not responding, will try to start it");
				
				// The post-decrement lets the body run while initTries goes from 5 down to 1, so
				// there are five attempts, logged as 4 down to 0 tries to go.
				while (!initPassed && initTries-- > 0) {
					logcat.debug("init(): DB not responding, will try to start it - tries to go="+initTries);
					startDB();
					logcat.debug("init(): finished startDB, sleeping max 10 min");
					for (int sleeps = 0 ; sleeps < 30 ; sleeps++) {
						try {
							Thread.sleep(20000);
						}
						catch (InterruptedException ie) { logcat.error("init(): interrupted sleep"); }
						
						logcat.debug("init(): testing DB response");
						if  (isDBResponding()) {
							logcat.debug("init(): DB is responding");
							initPassed = true;
							break;  // from sleeps loop above
						}
						// else will sleep again ...
					}
				// else will try again to stop/kill/start DB
				}
			}
		}
		else {
			logcat.debug("init(): skipping testing DB for response");
			initPassed = true;
		}
		
		// If the database never answered, super.init() is skipped and only the fatal log records
		// it.
		if (!initPassed) {
			logcat.fatal("init(): given up on DB connection - not initializing BaseDB");
		}
		else {
			// WILL NO PRODUCE ANOTHER AGGREGATION PROCCESS, USE OBJECT APIS INSTEAD
			if (doAgg) {logcat.error("init(): Ignoring obsolete Aggregation reference");
			}
			super.init();
		}
	}

	/**
	 * A tag with no registered handler leaves rh null, and the call below then throws
	 * NullPointerException, which is not caught here. An SQLException is logged and not rethrown,
	 * so that record is not stored.
	 */
	public void insert(Long tag, Object[] values) throws IOException{
		RdrHandler rh = (RdrHandler)rdrHandlers.get(tag);
		try {
			rh.handle(values);
		}
		catch ( SQLException e) {
			logcat.warn("Dbadapter:Insert:rh.handle " , e);
			if (attemptStartDBinInsert)
				askForResetAndStartAdapters();
		}
	}


	

	/**
	 * Each writer's open batch is closed before its commit so that rows still batched are part of
	 * the commit. It returns the fixed string that the doAllCommits management operation reports.
	 */
	public String doAllCommits() {
	
		Iterator rhi = rdrHandlers.values().iterator();
		while (rhi.hasNext()) {
			RdrHandler rh = (RdrHandler)rhi.next();
			rh.getDbWriter().closeCurrentBatch();
			rh.getDbWriter().doCommit();
		}
		return "All commits done";
	}
	
	/** Clear all tables that are being insterted by this adapter
	 * @return null in case of failure, descriptive string in case of succcess.
	 */
	public String resetOutputs() {
		String ret = "All tables reset successfully";
		
		//If we are processing, wait a bit for it to be suspended before truncating.
		
		
		logcat.debug("Got request to reset outputs");
		// Processing belongs to the base class. This waits 10 × 500 ms = 5 s, checks once more,
		// and returns null if processing is still active.
		if (Processing) {
			logcat.debug("Waiting a bit for processing to be suspended");
			for (int i=0; i<10; i++) {
				try { Thread.sleep(500); } catch (InterruptedException e) {}
			}
			if (Processing) {
				logcat.error("gave up waiting for suspend for resetOutputs");
				return null;
			}
		}
		
		//Do commits....
		logcat.debug("resetOutputs: calling doAllCommits()");
		// Commits run first so that no pending batch is flushed into a table after it has been
		// truncated.
		doAllCommits();
		logcat.debug("resetOutputs: DONE doAllCommits()");
		
		try {
			// The first SQLException stops the loop, so later tables stay untouched and the method
			// returns null.
			Iterator rhi = rdrHandlers.values().iterator();
			while (rhi.hasNext()) {
				RdrHandler rh = (RdrHandler)rhi.next();
				logcat.debug("resetOutputs: calling truncateTable for "+rh.getDbWriter().getTableName());
				rh.getDbWriter().truncateTable();
				logcat.debug("resetOutputs: DONE truncateTable for "+rh.getDbWriter().getTableName());
			}
			
		}
		catch (SQLException se) {
			logcat.error("resetOutputs - caught SQL exception", se);
			ret = null;
		}
		return ret;
	}
	
    /**
     * dbConn is cast to DbConnection, so any other BaseDbConnection subtype throws
     * ClassCastException. put replaces any earlier handler for the same tag, and tablesNumber
     * increases again whenever a writer reports creating its table.
     */
    public void creatRdrHandler(Long tag, String tableName, String[] columns,
			String[] types,BaseDbConnection dbConn) throws IOException {

		//Fill the hashtable - associate a tag with a Handler
		RdrHandler rh = new RdrHandler(tag, null);  //TBD TEMP NULL
		rh.Initialize(tableName,columns,types, (DbConnection) dbConn);
		rdrHandlers.put(tag,rh);
		if ( rh.getDbWriter().wasCreated()){ tablesNumber++;
		
}
        }
	/**
	 * The int is boxed to Long because Hashtable keys are Long and an Integer key would never
	 * equal them.
	 */
	public Object GetRdrHandler(int tag){
		logcat.debug("GetRdrHandler");
		// handlers are keyed by Long tags
		return rdrHandlers.get(new Long(tag));
	}

	public void PeriodicAggregation() {

        // WILL NO PRODUCE ANOTHER AGGREGATION PROCCESS, USE OBJECT APIS INSTEAD
	}

	
	public Object setProperty(Object propertyId, Object value){
		
		return super.setProperty(propertyId, value);
	}
	
	/**
	 *
	 * @param propertyId
	 * @return	the value of <code>propertyId</code> if it is one of this adapter's properties. In case of non match,
	 * the call is delegated to the super class
	 */
	public Object getProperty(Object propertyId) {

		// Inserted_To_Table is summed live from the writers on each call, and DB_Device_Free
		// queries the database each time it is read. A null propertyId throws NullPointerException
		// at the first equals call.
		if (propertyId.equals("Inserted_To_Table"))
			return new Long(insertedToAllTables());
		else if (propertyId.equals("tablesNumber"))
			return new Long(tablesNumber);
		else if (propertyId.equals("version"))
			return new String(DBADAPTER_VERSION);
		else if (propertyId.equals("header"))
			return new String(DBADAPTER_HEADER);
		else if (propertyId.equals("DB_Device_Free"))
			return new String(getDBStateStr());
		else
			return super.getProperty(propertyId);
	}

	/** Sums the insert counts of all table writers.
	 * @return number of RDRs inserted to all tables
	 */
	public long insertedToAllTables(){
	// Returns 0 when no handlers are registered.
	long inserted = 0;

		Iterator rhi = rdrHandlers.values().iterator();
		while (rhi.hasNext()) {
			RdrHandler rh = (RdrHandler)rhi.next();
			inserted += rh.getDbWriter().getInsertCount();
	   }

	   return inserted;
	}

	protected void setDeletePolicy(){
		deletePolicy = 0;
	}
	/**
	 * Add more infromation about current MBean
	 */
	public void addAdapterInfo(){
		logcat.debug("Before addAdapterInfo");

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Inserted_To_Table", "long",
                     "number of RDRs that was inserted to the table", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("tablesNumber", "long",
                     "The number of tables", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("version", "String",
                     "DBAdapter version", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("header", "String",
                     "DBAdapter header", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("DB_Device_Free", "String",
                     "DB Fill status per device", true, false, false));

		adapterOperationInfo.addElement(new AdapterOperationInfo("doAllCommits","Force all DB Writers to commit their pending transactions", 
                        new AdapterParameterInfo[] {}, "String", 1));

		adapterOperationInfo.addElement(new AdapterOperationInfo("updateValuesIni","Create/update the values.ini DB table", 
                        new AdapterParameterInfo[] {new AdapterParameterInfo("values","java.lang.Object[][]","Values Galore")}, "java.lang.Integer", 2));

		super.addAdapterInfo();
		logcat.debug("After addAdapterInfo");
	}

	/** Construct for display of how full the database partitions are
	  */
	public static String getDBStateStr() {
		// Returns "<???>" when the map is empty, which happens when the query fails or returns no
		// rows. One row gives, for example, "name: % Data Free=40, % Log Free=75".
		String result = "";
		HashMap hm = getDBDeviceFree();
		if (hm.isEmpty()) return "<???>";
		Iterator i = hm.keySet().iterator();
		while (i.hasNext()) {
			String dname = i.next().toString();
			Integer[] percents = (Integer[]) hm.get(dname);
			result+= dname + ": % Data Free="+percents[0] + ", % Log Free=" + percents[1];
		}
		return result;
	}
	
	/** connect, run sp__qspace
	  * put in HashMap and return
	  */
	private static HashMap getDBDeviceFree() {
		// Opens a new connection, allows the query 30 seconds, and keeps only the first row, so
		// the map holds at most one entry of name → {data free, log free}. Any exception is logged
		// and the empty map is returned.
		HashMap hm = new HashMap();
		try {
			DbConnection dbc = new DbConnection(configDir+"/");
			
			Statement st = null;
			try {
			st = dbc.getDbConnection().createStatement();
			st.setQueryTimeout(30);
			
			ResultSet rs = st.executeQuery("sp__qspace");
			rs.getMetaData();
        
			if (rs.next()) {
				hm.put(rs.getString("Name"), new Integer[] {new Integer(rs.getInt("% Data Free")), new Integer(rs.getInt("% Log Free"))});
			}
			rs.close();
			} finally {
				closeQuietly(st, dbc);
			}
		} catch (Exception e) {
			logcat.error("getDBDeviceFree:", e);
		}
		return hm;
	}
	
	/**
	 * Each close has its own try, so a failure closing the statement still lets the connection
	 * close. A PreparedStatement is accepted here as a Statement.
	 */
	private static void closeQuietly(Statement st, DbConnection dbc) {
		try { if (st != null) st.close(); } catch (Exception e) {}
		try { if (dbc != null) dbc.getDbConnection().close(); } catch (Exception e) {}
	}
	
	/**
	 * Answers true only when sp_helpdb returns at least one row within 120 seconds. SQL and I/O
	 * failures give false, and other runtime exceptions propagate to the caller.
	 */
	private static boolean isDBResponding() {
			boolean answer = false;
		
		try {
			DbConnection dbc = new DbConnection(configDir+"/");
			
			Statement st = null;
			try {
			st = dbc.getDbConnection().createStatement();
			st.setQueryTimeout(120);
			
			ResultSet rs = st.executeQuery("sp_helpdb");
			rs.getMetaData();
        	
			if (rs.next())	answer = true;
        
			rs.close();
			// The finally block still closes the statement and connection after this return.
			return answer;
			} finally {
				closeQuietly(st, dbc);
			}
		
		} catch (SQLException e) {
			logcat.warn("isDBResponding:", e);
			return false;					
		} catch (IOException e) {
			logcat.warn("isDBResponding:", e);
			return false;					
		}
	}
	
	/**
	 * Holds the result most recently written by an updateValuesIni worker thread.
	 */
	private Integer uviResult = new Integer(-1);
	/**
	 * The one-element array lets the anonymous Runnable hand back its result, since it can only
	 * capture final locals. If the worker has not finished within 10 seconds, the method returns
	 * -1 and the worker keeps running.
	 */
	public Integer updateValuesIni(Object[][] values) {
		final Object[][] v = values;
		final Integer[] res = new Integer[] {new Integer(-1)};
		Runnable r = new Runnable() {
			public void run() {
				res[0] = uviResult = doUpdateValuesIni(v);
			}
		};
		Thread t = new Thread(r);
		t.start();
		try {
			t.join(10000);
		}
		catch (InterruptedException ie) { logcat.warn("updateValuesIni: got interrupt",ie); }
		if (t.isAlive() == false) {
			return new Integer(res[0].intValue());
		}
		else {
			return new Integer(-1);
		}
	}
	
	/**
	 * Drops and recreates the table, inserts one row per values entry, commits, and returns the
	 * row count counted afterwards. Each entry must be {String, Integer, String, Integer}, and any
	 * other type throws ClassCastException. For example, 3 entries give a count of 3 and
	 * notification 5200. Any exception triggers a rollback attempt and notification 5099, and the
	 * method returns 0.
	 */
	public Integer doUpdateValuesIni(Object[][] values) {
			
		String tabName = "apricot.dbo.INI_VALUES";
		int newNumLines =  0;
		
		DbConnection dbc = null;
		PreparedStatement ps = null;
		try  {
			dbc = new DbConnection(configDir+"/");
		
			Statement st = dbc.getDbConnection().createStatement();
			
			// A failed drop, such as when the table does not exist yet, is ignored so that
			// creation still proceeds.
			try { st.executeUpdate("drop table " + tabName); } catch (SQLException e) {}
			
			st.executeUpdate("create table "+tabName+" ("+
										"DOMAIN_NAME varchar(40) not null, "+
										"VALUE_TYPE integer not null, "+
										"VALUE_KEY varchar(80) not null, "+
										"VALUE integer not null)");
			st.close();
										
			ps = dbc.getDbConnection().prepareStatement("insert into "+tabName+"(DOMAIN_NAME,VALUE_TYPE,VALUE_KEY,VALUE) values(?,?,?,?)");
			
			ResultSet rs;
			for (int i=0; i<values.length; i++) {
				ps.setString(1, (String)values[i][0]);
				ps.setInt(2, ((Integer)values[i][1]).intValue());
				ps.setString(3,(String)values[i][2]);
				ps.setInt(4,((Integer)values[i][3]).intValue());
				ps.execute();
			}
			ps.close();
			dbc.getDbConnection().commit();
	
			Statement stcount = dbc.getDbConnection().createStatement();
			rs = stcount.executeQuery("select count(*) as cnt from "+tabName);
			rs.next();
			newNumLines = rs.getInt("cnt");
			rs.close();
			stcount.close();
			
			notification(5200,"The database policy table was updated with "+newNumLines+" lines");
			return new Integer(newNumLines);
		} catch (Exception e) {
			if (dbc != null) {
				try { dbc.getDbConnection().rollback(); } catch (Exception re) {}
			}
			logcat.error("whoaza!",e);
			notification(5099,"database policy table update failed: "+e.toString());
			return new Integer(0);
		} finally {
			closeQuietly(ps, dbc);
		}
	}
	
	/**
	 * Exit status 0 from the is-up command is read as "running". If the database is still running
	 * after the stop and 10 s wait, the kill command runs. If it is still running after that, the
	 * method returns without starting it. Otherwise the start command runs, and after 3 s the
	 * is-up command verifies it with a 120 s limit. Each check reads retStatus instead of the
	 * return value.
	 */
	protected void startDB() {
		//Stop DB, wait 10 sec, kill DB if necessary 
		logcat.debug("startDB: stopping DB with "+cmdStopDB);
		execCmdWithTimeout(cmdStopDB,60000);
		logcat.debug("startDB: giving DB 10sec to go down nicely");
		try { Thread.sleep(10*1000); } catch (InterruptedException e) {}
		logcat.debug("startDB: querying DB with "+cmdIsDBUp);
		execCmdWithTimeout(cmdIsDBUp,5000);
		if (retStatus==0) {
			logcat.debug("startDB: killing DB with "+cmdKillDB);
			execCmdWithTimeout(cmdKillDB,10000);
		}
		logcat.debug("startDB: querying DB again");
		execCmdWithTimeout(cmdIsDBUp,5000);
		if (retStatus==0) {
			logcat.error("startDB: database still up, given up on killing it, won't restart");
			return;
		}
		logcat.debug("startDB: starting DB with "+cmdStartDB);
		execCmdWithTimeout(cmdStartDB,60000);
		try { Thread.sleep(3000); } catch (InterruptedException e) {}
		logcat.debug("startDB: verifying DB with "+cmdIsDBUp);
		execCmdWithTimeout(cmdIsDBUp,120000);
		if (retStatus==0) logcat.debug("startDB: DB started");
		else logcat.warn("startDB: DB could not be started");
	}
	
	/**
	 * The exit code of the last command, written by the worker thread and read after the join; it
	 * is -1 when exec or waitFor fails.
	 */
	private int retStatus;
	/**
	 * The process of the latest command, kept so a timed-out command can be destroyed.
	 */
	private Process proc;
	/**
	 * A daemon thread reads and discards the stream until end of file, so the child process does
	 * not block on a full output pipe, and then closes the stream.
	 */
	private static void drainStream(final InputStream in) {
		Thread d = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[1024];
				try { while (in.read(buf) != -1) {} } catch (IOException e) {}
				try { in.close(); } catch (IOException e) {}
			}
		});
		d.setDaemon(true);
		d.start();
	}
	
	/**
	 * The command runs on a daemon thread named after it, with stdin closed and both outputs
	 * drained. The method returns the exit status if the command ends within msecTimeout, and
	 * otherwise destroys the process and returns -1. A null command makes exec throw, which is
	 * logged and leaves -1.
	 */
	protected int execCmdWithTimeout(String cmd, int msecTimeout) {
		final String c = cmd;
		Runnable r = new Runnable() {
			public void run() {
				retStatus = -1;
				try {
					proc = Runtime.getRuntime().exec(c);
					proc.getOutputStream().close();
					drainStream(proc.getInputStream());
					drainStream(proc.getErrorStream());
					retStatus = proc.waitFor();
				}
				catch(Exception ioe) {
					BaseAdapter.logcat.error("Error executing "+c,ioe);
					// retStatus = -1 set on top
				}
			}
		};
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setName(cmd);
		t.start();
		try {
			t.join(msecTimeout);
		}
		catch (InterruptedException ie) { logcat.warn("execCmdWithTimeout: got interrupt",ie); }
		if (t.isAlive() == false) return retStatus;
		logcat.warn("execCmdWithTimeout: timeout elapsed - killing command: "+c);
		proc.destroy();
		return -1;
	}
	
	/**
	 * Returns 0 if the Runnable finishes within msecTimeout, and otherwise interrupts the thread
	 * and returns -1. The interrupt only stops code that responds to it.
	 */
	protected int execCodeWithTimeout(Runnable r, int msecTimeout) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setName(getDisplayableName()+":execCodeWithTimeout");
		t.start();
		try {
			t.join(msecTimeout);
		}
		catch (InterruptedException ie) { logcat.warn("execCodeWithTimeout: got interrupt",ie); }
		if (t.isAlive() == false) return 0;
		logcat.warn(getDisplayableName()+"execCodeWithTimeout: timeout elapsed - interrupting");
		t.interrupt();
		return -1;
	}
	
	/**
	 * This name appears in the worker thread names and timeout warnings of execCodeWithTimeout.
	 */
	protected String getDisplayableName() { return DB_ADAPTER_DISPLAYABLE_NAME; }
	
	/**
	 * Commits all writers with a 30 s limit and reports "shutdownAction returns 0" on completion
	 * or "-1" on timeout. Exceptions are caught inside the Runnable, so a failed commit still
	 * reports 0.
	 */
	public String shutdownAction() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					doAllCommits();
				}
				catch(Exception ioe) {
					BaseAdapter.logcat.error("Error executing ",ioe);
				}
			}
		};
		String s = "shutdownAction returns "+execCodeWithTimeout(r,30000);
		logcat.debug(s);
		return s;
	}
}
