/*
 * Writes rows into one table of the apricot database through a single prepared insert statement,
 * grouping rows into JDBC batches. The constructor reads the batch settings from a DbConnection,
 * builds one field handler per column and the insert statement, then starts a Committer thread;
 * createTable can build the table and its clustered index. insert binds each value through its
 * column's handler and runs the batch once batchSize rows are queued, counting executed batches in
 * currentBatchNumber. The Committer commits on a timer or when woken and resets that count; it
 * shares the connection's lock with insert and closeCurrentBatch, so batch execution and commit do
 * not interleave.
 */
package com.cisco.scmscm.adapters.database;

import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.BaseDBAdapter;
import com.cisco.scmscm.common.UserLog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.log4j.Category;

public class DbWriter {
	/**
	 * Number of columns, taken from the constructor's column array; it bounds every per-column
	 * loop.
	 */
	private int tableLen;
	private Long tag;
	private String tableName;
	private String[] columns;
	private int[] intColumnTypes;
	private String[] stringColumnTypes; //selects the field handler per column
	private RdrFieldHandler[] rfh;
	/**
	 * Set when create table succeeds or reports that the table already exists; truncateTable does
	 * nothing while it is false.
	 */
	private boolean wasCreated = false;
	/**
	 * Grows by the length of each executeBatch result array, so it counts the entries the driver
	 * reports.
	 */
	private long insertCount = 0;

	private DbConnection dbConn = null;
	private PreparedStatement ps;
	private int batchSize;
	private int maxBatchInTrans;
	private int currentBatchSize = 0;
	/**
	 * Batches executed since the last commit. insert and closeCurrentBatch raise it, the Committer
	 * sets it back to 0 after a commit, and doCommit polls it from another thread.
	 */
	private volatile int currentBatchNumber = 0;
	/**
	 * Upper bound on the batch size read from the connection; a configured value of 50 becomes 40.
	 */
	private final int MAX_BATCH_SIZE = 40;

	private int[] batchResults;

	/**
	 * Column for the clustered index: the last Date column seen by createString, unless
	 * createTable finds a configured key for the table.
	 */
	private String indexColumn=null;

	/**
	 * Declared string lengths above this become TEXT instead of VARCHAR.
	 */
	public final int MAX_ALLOWED_VARCHAR_LENGTH=1024;

	Category logcat;

	/**
	 * Background thread started by initialize; insert and doCommit wake it through its monitor.
	 */
	private Committer committer;
	////////////////////////// Committer //////////////////////////

	static class Committer extends Thread{
		final DbWriter writer;

		Committer(DbWriter dbw){
			writer=dbw;
		}

		/**
		 * First polls every 100 ms until the connection reports connected, warning once per 100
		 * polls (about every 10 seconds). It then loops forever: it waits up to commitInterval
		 * seconds or until notified, then commits under the connection lock if any batch has run
		 * since the last commit.
		 */
		public void run() {
			int counter=0;
			while(!writer.dbConn.isConnected()) {
				if (++counter>=100) {
					writer.logcat.warn("Committer: Still waiting for connection to DB");
					counter=0;
				}
				try{sleep(100);}catch(InterruptedException e){}
			}
			for(;;){
				try{  //wait in each iteration commitInterval seconds
					synchronized(this){
						// A commitInterval of 2 gives a 2000 ms wait, and a value of 0 waits until
						// notified; notifyAll from insert or doCommit ends the wait early.
						wait(writer.dbConn.getCommitInterval()*1000);
					}
				}
				catch (InterruptedException e) {
				}
				// insert and closeCurrentBatch hold this same lock while running batches, so a
				// commit never runs in the middle of executeBatch.
				synchronized(writer.dbConn){
					//commit unless there has been no batch since last commit
					if(writer.currentBatchNumber != 0){
						try{
							writer.dbConn.getDbConnection().commit();
							// Reset only after a successful commit; if commit throws, the count
							// stays, so the next cycle tries again and doCommit keeps waiting.
							writer.currentBatchNumber = 0;
						}
						catch(SQLException e){
							writer.notifyDbStatus("Database: Error in commit");
							writer.logcat.error("Committer: SQL Exception in commit()",e);
							writer.logcat.warn(new StringBuffer("Committer: SQL State: ").append(e.getSQLState()).toString());

							try {
								writer.logcat.warn("Committer: Warnings: ");
								// Walks the connection's chained warnings into the log.
								for (SQLWarning w = writer.dbConn.getDbConnection().getWarnings(); w != null; w = w.getNextWarning()) {
										writer.logcat.warn(new StringBuffer("Committer: ").append(w.getErrorCode()).append(": ").append(w.getMessage()).toString());
								}
							}
							catch (SQLException se) {
								writer.logcat.error("Committer: Can't even get the warnings from the connection!  Phew!");
							}
						}
					}
				} //synchronized
			}
		}
	}

	private DbWriter(Long in_tag){
      		tag=in_tag;
    	}

/////////////////////////////////////////////////////////////////
	public DbWriter(Long in_tag, String in_tableName, String[] in_columns,
						 String[] in_stringColumnTypes, DbConnection db) throws IOException {
		// The logger name ends with the table name, so each table's writer logs under its own
		// category.
		logcat = Category.getInstance(new StringBuffer(DbWriter.class.getName()).append(".").append(in_tableName).toString());
		if (db != null) {
			dbConn = db;
		}
		else {
			// Without a shared connection, opens a new one from BaseAdapter.configDir; that
			// connects during construction and may throw IOException.
			dbConn = new DbConnection(BaseAdapter.configDir);
		}
		tag=in_tag;
		tableName=in_tableName;
		// Cloned, so later changes the caller makes to its arrays do not alter this writer's
		// columns or types.
		columns    = in_columns.clone();
		stringColumnTypes = in_stringColumnTypes.clone();

		batchSize=dbConn.getBatchSize();
		if(batchSize > MAX_BATCH_SIZE) { logcat.warn("Can't set batchSize to more than 40"); batchSize=MAX_BATCH_SIZE;}
		maxBatchInTrans=dbConn.getMaxBatchesInTransaction();
		// stringColumnTypes is indexed by the same positions as in_columns and must be at least
		// this long.
		tableLen=in_columns.length;

		logcat.info(new StringBuffer("DbWriter: constructor:tableLen=").append(tableLen).toString());

		// Must come last, because it needs the connection, the arrays and the batch settings set
		// above.
		initialize();
    	}

/////////////////////////////////////////////////////////////////
	public void initialize() throws IOException {
		// Handlers are built before the statement, and the Committer starts only after both
		// succeed; each call starts a new Committer thread.
		try {
			rfh = prepareSqlInsertSet();
			makePreparedStatement();

			//create the thread that will commit from time to time
			committer=new Committer(this);
			committer.setName(new StringBuffer(String.valueOf(tableName)).append(" committer").toString());
			committer.start();

		}
		catch (Exception e) {
		// Failures are logged and passed on as an IOException, so the constructor fails as well.
		logcat.error("initialize: ", e);
		IOException ioe = new IOException("initialize: " + e);
		ioe.initCause(e);
		throw ioe;
		}

	}

/////////////////////////////////////////////////////////////////
  public void makePreparedStatement() throws IOException, SQLException{
	// For columns a,b,c on table T this builds: insert  into apricot.dbo.T(a,b,c) values(?,?,?).
	// columns[0] is read unconditionally, so at least one column is required.
	int len = columns.length;
	String qm_s = "?";
	String fields = columns[0];
	for(int j=1; j< len; j++){                       // create fields and ? string
	  qm_s = new StringBuffer(String.valueOf(qm_s)).append(",?").toString();
	  fields = new StringBuffer(String.valueOf(fields)).append(",").append(columns[j]).toString();
	}
	String InsertString = new StringBuffer("insert  into apricot.dbo.").append(tableName).append("(")
									.append(fields).append(")")
									.append(" values(").append(qm_s).append(")").toString();

	// Autocommit is off on this connection (set in DbConnection.connect), so inserted rows stay
	// uncommitted until a commit runs.
	ps = dbConn.getDbConnection().prepareStatement(InsertString);
	logcat.info(new StringBuffer("makePreparedStatement: ").append(InsertString).toString());
  }


/////////////////////////////////////////////////////////////////////////
 public String createString(){

  // Maps each type name to an SQL type: Integer or Long to INTEGER, a String prefix to VARCHAR(n)
  // or TEXT, Date to DATETIME, and any other name to INTEGER.
  String createString="create table apricot.dbo.";
  createString= new StringBuffer(String.valueOf(createString)).append(tableName).append(" (").toString();
  for(int i=0; i< tableLen; i++){
    String tmp= stringColumnTypes[i];
    if((tmp.equals("Integer"))||(tmp.equals("Long"))){
      createString= new StringBuffer(String.valueOf(createString)).append(columns[i]).toString();
      createString= new StringBuffer(String.valueOf(createString)).append(" INTEGER").toString();
    }
    else if(tmp.startsWith("String")){
      createString= new StringBuffer(String.valueOf(createString)).append(columns[i]).toString();
      // substring(7) drops the six letters of String plus one more character, so String_64 gives
      // VARCHAR(64) and String_2000 gives TEXT. A remainder that is not a number makes new Integer
      // throw NumberFormatException.
      if(tmp.length() > 7){
	    	  // longer strings are stored as TEXT
	 		if(new Integer(tmp.substring(7)).intValue() <= MAX_ALLOWED_VARCHAR_LENGTH) {
        	    createString= new StringBuffer(String.valueOf(createString)).append(" VARCHAR(").append(tmp.substring(7)).append(")").toString();
	 		} else {
        	    createString= new StringBuffer(String.valueOf(createString)).append(" TEXT").toString();
			}
        }
        else{
      	  // Type names of seven characters or fewer, such as String, get only the column name with
      	  // no type, plus this warning.
      	  logcat.warn(new StringBuffer("DBAdapter :createTable:input ERR, Stringlength<7:length=").append(tmp.length())
				.append("string:").append(tmp).append(" ").toString());
		}
    }
    else if (tmp.equals("Date")) {
	 createString= new StringBuffer(String.valueOf(createString)).append(columns[i]).toString();
      createString= new StringBuffer(String.valueOf(createString)).append(" DATETIME").toString();
	  // Each Date column overwrites indexColumn, so the last one wins.
	  indexColumn=new String(columns[i]);
	}
    else {
      // Unrecognized type names are stored as INTEGER, matching the int field handler used for them.
      createString= new StringBuffer(String.valueOf(createString)).append(columns[i]).append(" INTEGER").toString();
    }

    if(i< tableLen-1){
      createString= new StringBuffer(String.valueOf(createString)).append(", ").toString();
    }
    else{
      createString= new StringBuffer(String.valueOf(createString)).append(")").toString();
    }
  }
  // Example: columns id (Integer) and t (Date) on table T give create table apricot.dbo.T (id
  // INTEGER, t DATETIME) lock datapages.
  createString = new StringBuffer(String.valueOf(createString)).append(" lock datapages").toString();
  logcat.info(new StringBuffer("DbWriter:createString : ").append(createString).toString());
  return createString;
}

/////////////////////////////////////////////////////////////////////////
  public void createTable() throws IOException{
	int tries=0;
    Statement stmt=null;

	String tableCreateCmd = createString();
	String indexCreateCmd = null;

    // Up to 10 attempts, with a 10 second sleep after each failure, so giving up takes about 100
    // seconds. Error 921 and unknown codes retry, while 2714 counts as created.
    while ( tries < 10 ){
	  try{
        stmt = dbConn.getDbConnection().createStatement();
        stmt.executeUpdate(tableCreateCmd);
		wasCreated = true;
		break;
      }
      catch (java.sql.SQLException ex){
	int errorCode = ex.getErrorCode();
	// Closes the failed statement before the next attempt creates a new one.
	if (stmt != null) {
		try { stmt.close(); } catch (SQLException ce) {}
	}

		switch (errorCode) {
			case  921: { // database recovering
				logcat.warn(new StringBuffer("Database recovering, iterating table creation #").append(tries).toString());
				break;
			}
			case 2714: { //table already exists
				logcat.warn(new StringBuffer("Table already exists when executing ").append(tableCreateCmd).toString());
				wasCreated = true;
				break;
			}
			default: {
				logcat.warn(new StringBuffer("Create table failed on trial #").append(tries).toString());
				logcat.warn(new StringBuffer("SQLException code ").append(errorCode).append(": ").toString(), ex);
			}
		}
		if(!wasCreated) {
			try{Thread.sleep(10*1000);}catch(InterruptedException ie){};
			tries++;
		}
		else break;
	} ///end catch
   }

   // An existing table reaches this index step too. An SQLException from the index step is only
   // logged, and wasCreated stays true.
   if(wasCreated){
	    try {
			stmt.close();

			//... and now create the corresponding index
			if(BaseDBAdapter.tableIndexNames.containsKey(tableName)) {
				String keyField = (String) BaseDBAdapter.tableIndexNames.get(tableName);
				logcat.debug(new StringBuffer("createTable: found configured key ").append(keyField).append(" for ").append(tableName).toString());
				indexColumn=keyField;
			}

			if(indexColumn!=null) {
				// For table T indexed on t this gives create clustered index T_I1 on apricot.dbo.T
				// (t) with allow_dup_row.
				indexCreateCmd=new StringBuffer("create clustered index ").append(tableName)
		   				.append("_I1 on apricot.dbo.").append(tableName)
				   		.append(" (").append(indexColumn).append(") with allow_dup_row").toString();
		   		logcat.debug(new StringBuffer("createTable: EXECUTING: ").append(indexCreateCmd).toString());
		   		stmt = dbConn.getDbConnection().createStatement();
				stmt.executeUpdate(indexCreateCmd);
		   		logcat.debug("createTable: created index successfully");
				stmt.close();
			}

		} catch (SQLException e) {
			logcat.warn(new StringBuffer("createTable: got SQLException ").append(e).toString());
			if (stmt != null) {
				try { stmt.close(); } catch (SQLException ce) {}
			}
		}
	} else {
		// After 10 failed attempts it reports and logs but does not throw, so callers must check
		// wasCreated().
		notifyDbStatus("Database: table creation failed");
		logcat.fatal("Given up on creating table");
	}
  }

  /**
   * Commits right after the truncate because autocommit is off. Errors are reported, logged and
   * rethrown.
   */
  public void truncateTable() throws SQLException {
  	if (!wasCreated) {
		logcat.warn(new StringBuffer("attempt to truncate table ").append(tableName).append(" that wasn't created").toString());
		return;
	}
  	String truncateCmd = new StringBuffer("truncate table apricot.dbo.").append(tableName).toString();
	logcat.debug(new StringBuffer("truncateTable: will truncate ").append(tableName).toString());
    Statement stmt = null;
    try {
  	    stmt = dbConn.getDbConnection().createStatement();
		stmt.executeUpdate(truncateCmd);
		dbConn.getDbConnection().commit();
		stmt.close();
	} catch (SQLException se) {
		if (stmt != null) {
			try { stmt.close(); } catch (SQLException ce) {}
		}
		notifyDbStatus("Database: table truncation failed");
		logcat.error(new StringBuffer("Error truncating ").append(tableName).toString(), se);
		throw se;
	}
	logcat.debug(new StringBuffer("truncateTable: truncated ").append(tableName).append(" successfully").toString());
  }


  //////////////////////////////////////////////////////////////////////////
  public void insert(Object[] value) throws SQLException, IOException {

    // Rows queue in the batch until batchSize are pending; the batch then runs under the
    // connection lock. With batchSize 10 and maxBatchInTrans 3, the 30th row runs the third batch
    // and wakes the Committer for an early commit. With maxBatchInTrans 0, commits follow only the
    // timer.
    try{                         //insert data into the database

    	// value needs at least tableLen entries. JDBC parameter indexes start at 1, hence i+1.
    	for (int i=0; i<tableLen; i++)
    		rfh[i].SetSqlValue(value[i],ps, i+1);

		synchronized (dbConn) {
	      	ps.addBatch();
		}
		currentBatchSize++;

		if(currentBatchSize >= batchSize) {
			synchronized (dbConn) {
				batchResults = ps.executeBatch();
	     			ps.clearBatch();
				insertCount += batchResults.length;
				currentBatchSize = 0;  //start a new batch
				currentBatchNumber++;  //only after successful executeBatch
			}

			//check if commit is due
	  		if(maxBatchInTrans != 0 && currentBatchNumber >= maxBatchInTrans){ //commit needed
			    // Ends the Committer's timed wait, so it commits now instead of at the end of the
			    // interval.
			    synchronized(committer){
	           			committer.notifyAll();   //wake up Committer
			    }
			}
		}
    }
    catch (SQLException ex){
		notifyDbStatus("Database: insertion to table failed");
		logcat.error("DbWriter:insert table SQLE", ex);

		logcat.warn(new StringBuffer("SQL State: ").append(ex.getSQLState()).toString());
		try {
			logcat.warn("Warnings: ");
			for (SQLWarning w = dbConn.getDbConnection().getWarnings(); w != null; w = w.getNextWarning()) {
					logcat.warn(new StringBuffer().append(w.getErrorCode()).append(": ").append(w.getMessage()).toString());
			}
		}
		catch (SQLException se) {
			logcat.error("Can't even get the warnings from the connection!  Phew!");
		}

		logcat.warn("DBWriter: asking for adapter restart because of SQL Exception!");
		throw ex;
    }

	catch (Exception e) {
		// Non-SQL exceptions, such as a ClassCastException from a handler before addBatch, are
		// only logged, and that row is not queued.
		logcat.error("DbWriter:insert table", e);
	}
}


	//////////////////////////////////////////////////////////////////////////
	public void doCommit() {
		// Wakes the Committer, then, while batches are uncommitted, polls every 500 ms and wakes
		// it again until its commit resets currentBatchNumber to 0. Rows added but not yet
		// executed do not raise currentBatchNumber, so they are not covered unless
		// closeCurrentBatch ran first.
		synchronized(committer){
			committer.notifyAll();
		}
		if (currentBatchNumber > 0) {
			logcat.debug(new StringBuffer("doCommit: after notifying committer, currentBatchNumber=").append(currentBatchNumber).toString());
			while (currentBatchNumber > 0) {
				logcat.debug("doCommit: waiting for empty batch");
				synchronized(committer){
					committer.notifyAll();
				}
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException i) {}
			}
		}
	}


	//////////////////////////////////////////////////////////////////////////
	public void closeCurrentBatch() {
		// Runs a partial batch, for example 7 queued rows with batchSize 10, so the next commit
		// includes them. Failures are reported and logged but not thrown.
		if (currentBatchSize > 0) {
			try{                         //execute any pending added statements
				synchronized (dbConn) {
					batchResults = ps.executeBatch();
					ps.clearBatch();
					insertCount += batchResults.length;
					currentBatchSize = 0;  //start a new batch
					currentBatchNumber++;  //only after successful executeBatch
				}
			}
			catch (SQLException se){
				notifyDbStatus("Database: insertion to table failed");
				logcat.error("closeCurrentBatch(): ",se);
			}
		}
	}



/////////////////////////////////////////////////////////////////////////
	public RdrFieldHandler[] prepareSqlInsertSet(){
		// One shared instance of each handler kind serves every column of that kind. Long or
		// Integer prefixes and unknown names get the int handler, String prefixes the string
		// handler, and exactly Date the date handler.
		RdrFieldHandler[] rfh = new RdrFieldHandler[tableLen];

		RdrIntFieldHandler theIntField=new RdrIntFieldHandler();
		RdrStringFieldHandler theStringField=new RdrStringFieldHandler();
		RdrDateFieldHandler theDateField=new RdrDateFieldHandler();

		for(int i=0; i < tableLen; i++){
	    	if(stringColumnTypes[i].startsWith("Long"))
				rfh[i]=theIntField;
	    	else if(stringColumnTypes[i].startsWith("Integer"))
				rfh[i]=theIntField;
	    	else if(stringColumnTypes[i].startsWith("String"))
				rfh[i]=theStringField;
			else if(stringColumnTypes[i].equals("Date"))
				rfh[i]=theDateField;
			else
				rfh[i]=theIntField;
		}
		return rfh;
	}

	public boolean wasCreated() { return wasCreated; }

	protected void notifyDbStatus(String mesg) {
		// Appends the database state from DBAdapter to the table name and message, then sends the
		// text through BaseAdapter.notification with code 5000 and to the user log.
		String fullMesg=new StringBuffer(String.valueOf(tableName)).append(": ").append(mesg).append("; ").append(DBAdapter.getDBStateStr()).toString();
		BaseAdapter.notification(5000, fullMesg);
		UserLog.error(fullMesg);
	}


	public long getInsertCount() {
		return insertCount;
	}


	public String getTableName() { return tableName; }

}
