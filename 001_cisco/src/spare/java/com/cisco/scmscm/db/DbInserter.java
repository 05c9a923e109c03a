/*
 * Writes rows into one database table through a JDBC connection whose driver class is loaded from
 * a jar file, and offers helper queries, DDL runs and stored-procedure calls over that connection.
 * The table-bound constructor registers the driver once for all instances and opens a connection
 * with auto-commit off and a prepared insert statement. It then optionally creates the table and
 * indexes, and maps each result-set column to its position in fields to fill fieldTypes. The
 * insert methods bind values into the prepared statement and add a batch entry; every batchSize
 * rows the batch is executed, and after transSize batches the Committer thread is woken. Committer
 * commits on that wake-up or every commitInterval seconds, flushing a partial batch first;
 * curBatchSize and curBatchNumber are shared with it under the lock on conn. The second
 * constructor opens a connection with no table or prepared statement, for the utility calls only.
 */
package com.cisco.scmscm.db;

import com.cisco.scmscm.adapters.jdbc.JDBCAdapter;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.DbInfo;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.cisco.scmscm.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DbInserter
{
  /**
   * Named after the class plus the table name when built by the table constructor, so each table
   * logs under its own category.
   */
  private Logger logcat;

  /**
   * Stays null when commitInterval is non-positive or when the connection-only constructor is
   * used.
   */
  private Committer committer = null;

  /**
   * Table description; null after the connection-only constructor, so createDbObjects and the
   * insert methods need the table constructor.
   */
  private DBTable spec;

  /**
   * Supplies the driver class, driver jar file, command separator, connection options and the
   * "user" option read by getSchemaName.
   */
  private DbInfo dbInfo;

  /**
   * Besides carrying the SQL work, this object is the monitor that guards the batch counters and
   * the shared prepared statement.
   */
  private JdbcConnection conn;

  /**
   * Columns in spec.fields order; position i is bound to SQL parameter index i+1.
   */
  private DBColumn[] fields;

  //counter to count batch fill level
  private int curBatchSize = 0;

  //counter to count number of batches since last commit
  private int curBatchNumber = 0;

  /**
   * Static, so the first instance to register a driver sets it for every later instance, whatever
   * driver class those request.
   */
  private static Driver jdbcDriver = null;

  /**
   * java.sql.Types codes indexed by SQL parameter index (1..numCols); slot 0 is never used.
   */
  private int[] fieldTypes;

  /**
   * Seconds; used as query timeout, as DriverManager login timeout and to bound the wait in close.
   */
  private int dbOperationsTimeout;

  private String jarLocationDir;

  /**
   * Rows per executed batch.
   */
  private int batchSize;

  /**
   * Batches per commit; 0 leaves commits to the timer alone.
   */
  private int transSize;

  /**
   * Seconds the Committer waits between commits when not woken earlier.
   */
  private int commitInterval;

  /**
   * Constructs a DbInserter
   * 
   * @param tableDescr DBTable instance corresponding to the table written by this DbInserter
   * @param connDescr DbInfo instance describing the database and the connection parameters (e.g. database type, connection opts)
   * @param dbOperationsTimeout duration of timer for DB statements in seconds
   * @param batchSize batch size for the insert statements: after this number of inserts, a batch of this size will be sent to the DB
   * @param transSize batches per transaction: after this number of batches, a commit will be done
   * @param commitInterval commit interval in seconds: any corresponding but not completed transaction is commited automatically after this
   *          number of seconds
   * @param blockingConnect see JdbcConnection
   * @throws SQLException if the creation of the corresponding table fails
   */
  public DbInserter(DBTable tableDescr, DbInfo connDescr, int dbOperationsTimeout, String jarLocationDir, int batchSize, int transSize,
      int commitInterval, boolean blockingConnect) throws SQLException, IOException
  {
    this.spec = tableDescr;
    this.dbInfo = connDescr;
    this.dbOperationsTimeout = dbOperationsTimeout;
    this.jarLocationDir = jarLocationDir;
    this.batchSize = batchSize;
    this.transSize = transSize;
    this.commitInterval = commitInterval;
    logcat = Logger.getLogger(getClass().getName() + "." + tableDescr.dbtabname);
    logcat.debug("DbInserter - start");
    // Must come before openConnection, which hands the static jdbcDriver to JdbcConnection.
    registerDriver(connDescr.getDriver());
    logcat.debug("DbInserter - registered driver");
    this.conn = openConnection(tableDescr, connDescr, blockingConnect);
    logcat.debug("DbInserter - opened connection");
    // fields must be filled before createDbObjects, because initTypesArray maps DB columns through
    // sqlIndexOfColumn over this array.
    this.fields = new DBColumn[tableDescr.fields.size()];
    for (int i = 0; i < tableDescr.fields.size(); i++)
    {
      fields[i] = (DBColumn) tableDescr.fields.get(i);
    }
    createDbObjects();
    logcat.debug("DbInserter - created db objects");
    // Without a Committer nothing commits in the background; changes become durable through
    // commitBatch or executeUpdateSequence.
    if (commitInterval <= 0)
    {
      logcat.debug("DbInserter - commitInterval non-positive, not creating Committer");
    }
    else
    {
      // Started last, once the connection and type array exist, since its loop works on conn.
      this.committer = new Committer();
      committer.setName("cmmtr/" + tableDescr.dbtabname);
      // Daemon, so a running Committer does not keep the JVM alive.
      committer.setDaemon(true);
      committer.start();
    }
  }
  
  /**
   * Constructs a DbInserter
   * 
   * @param connDescr DbInfo instance describing the database and the connection parameters (e.g. database type, connection opts)
   * @param dbOperationsTimeout duration of timer for DB statements in seconds
   * @param batchSize batch size for the insert statements: after this number of inserts, a batch of this size will be sent to the DB
   * @param transSize batches per transaction: after this number of batches, a commit will be done
   * @param commitInterval commit interval in seconds: any corresponding but not completed transaction is commited automatically after this
   *          number of seconds
   * @throws SQLException if the connection cannot be opened
   */
  public DbInserter(DbInfo connDescr, int dbOperationsTimeout, String jarLocationDir, int batchSize, int transSize,
      int commitInterval, boolean autoCommit) throws SQLException, IOException
  {
    this.dbInfo = connDescr;
    this.dbOperationsTimeout = dbOperationsTimeout;
    this.jarLocationDir = jarLocationDir;
    this.batchSize = batchSize;
    this.transSize = transSize;
    this.commitInterval = commitInterval;
    logcat = Logger.getLogger(getClass().getName());
    logcat.debug("DbInserter - start");
    registerDriver(connDescr.getDriver());
    logcat.debug("DbInserter - registered driver");
    // No table, so no prepared insert statement; the auto-commit value below replaces the false
    // that openConnection sets.
    this.conn = openConnection(null, connDescr, false);
    conn.setAutoCommit(autoCommit);
    logcat.debug("DbInserter - opened connection");
 }

  public void createDbObjects() throws SQLException
  {
    // Indexes are created only together with a new table, so an existing table keeps whatever
    // indexes it has; initTypesArray runs in every case.
    if (!spec.createtable)
    {
      logcat.debug("createDbObjects - createTable is false in " + spec.dbtabname + ", not creating");
    }
    else
    {
      logcat.debug("createDbObjects - asked to create table " + spec.dbtabname);
      if (tableExists(spec.dbtabname))
      {
        logcat.debug("createDbObjects - table " + spec.dbtabname + " already exists");
      }
      else
      {
        // Each SQL entry may hold several statements split on the configured separator and run as
        // one batch.
        executeUpdateSequence((String) spec.sql.get("createTable"));
        executeUpdateSequence((String) spec.sql.get("createIndexes"));
      }
    }
    logcat.debug("createDbObjects - calling initTypesArray");
    initTypesArray();
    logcat.debug("createDbObjects - finished initTypesArray");
  }
  
  
  public String getDBColumnType(String col_name,String tab_name)throws SQLException{
	  
	  // Returns the driver's type name for the single selected column.
	  PreparedStatement ps = conn.prepareStatement("SELECT "+col_name+" FROM "+tab_name);
	  ResultSet rs = ps.executeQuery();
	  ResultSetMetaData md = rs.getMetaData();
	  String type = md.getColumnTypeName(1);
	  return type;
  }
  
  public int getDBColumnCount(String tab_name)throws SQLException{
	  
	  // The condition 1<0 matches no rows, so only the column metadata comes back.
	  PreparedStatement ps = conn.prepareStatement("SELECT * FROM "+tab_name+" WHERE 1<0 ");
	  ResultSet rs = ps.executeQuery();
	  ResultSetMetaData md = rs.getMetaData();
	  return md.getColumnCount();
  }
  /**
   * True when the query yields at least one row. The MYSQL_TYPE branch lists every index of the
   * table, so any index counts; SYBASE_TYPE looks up the index name in any table; ORACLE_TYPE
   * looks up any index on the table name.
   */
  public boolean getIndexName(String tab_name,String index_name,JDBCAdapter.DBType dbtype)throws SQLException {
	  
	  PreparedStatement ps = null;
	  if (dbtype == JDBCAdapter.DBType.MYSQL_TYPE) {
		  ps = conn.prepareStatement("SHOW INDEX FROM "+tab_name+"");
	  }else if(dbtype == JDBCAdapter.DBType.SYBASE_TYPE) {
		  ps = conn.prepareStatement("SELECT i.name from sysindexes i, sysobjects o WHERE i.name = ? AND o.id = i.id ");
		  ps.setString(1, index_name);
	  }else if(dbtype == JDBCAdapter.DBType.ORACLE_TYPE) {
		  ps = conn.prepareStatement("SELECT INDEX_NAME FROM SYS.ALL_INDEXES WHERE TABLE_NAME = ?");
		  ps.setString(1, tab_name);
	  }
	  
	  ResultSet rs = getResultSet(ps);
	  boolean index = rs.next();
	  
	  if(rs!= null)
		  rs.close();
	  
	  return index;
  }
  
  /**
   * Protected so a subclass can change how the index query is executed.
   */
  protected ResultSet getResultSet(PreparedStatement ps) throws SQLException {
	  
	  ResultSet rs = ps.executeQuery();
	  return rs;
  }
  private void initTypesArray() throws SQLException
  {
    // The metaDataQuery result is used only for its column metadata.
    PreparedStatement ps = conn.prepareStatement((String) spec.sql.get("metaDataQuery"));
    logcat.debug("initTypesArray - created prepared statement for " + spec.sql.get("metaDataQuery"));
    ResultSetMetaData md = ps.executeQuery().getMetaData();
    int numCols = md.getColumnCount();
    logcat.debug("initTypesArray - table " + spec.dbtabname + " has #columns=" + numCols);
    // One extra slot so SQL's 1-based parameter indices address the array directly.
    fieldTypes = new int[numCols + 1];
    // A count mismatch only warns; a field left without a type is caught by the -2 check below.
    if (numCols != fields.length)
    {
      logcat.warn("initTypesArray - expected " + fields.length + " columns in " + spec.getDbtabname() + ", but found " + numCols
          + " - perhaps this table was created for a different SCE application release?");
    }

    // -2 marks a column whose type has not been found yet:
    for (int i = 1; i < fieldTypes.length; i++)
    {
      fieldTypes[i] = -2;
    }

    // Walks DB columns by their position in the result but stores each type at the field's own SQL
    // index, so DB column order may differ from config. Example: fields [A,B] and DB order B,A put
    // B's type in slot 2 and A's in slot 1.
    for (int i = 1; i < fieldTypes.length; i++)
    {
      int type = md.getColumnType(i);
      String name = md.getColumnName(i);
      int sqlIndex = sqlIndexOfColumn(name);
      // An unknown column is only logged; the field it failed to match stays -2 and fails the next
      // loop.
      if (sqlIndex == -1)
      {
        logcat.error("initTypesArray - could not find sql index for DB column named " + name);
      }
      else
      {
        logcat.debug("initTypesArray - type of column " + i + "(" + md.getColumnName(i) + ") is " + type + "/" + md.getColumnTypeName(i) + " in SQL index " + sqlIndex);
        fieldTypes[sqlIndex] = type;
      }
    }
    // With more DB columns than fields, slots past fields.length can never be set, so construction
    // fails here.
    for (int i = 1; i < fieldTypes.length; i++)
    {
      if (fieldTypes[i] == -2)
      {
        throw new SQLException("field in SQL index " + i + " of " + spec.getName() + " - found no type");
      }
    }
  }

  /**
   * Utility function to find the "sql index" of the column identified by the given name
   * 
   * @param colName the colName to lookup
   * @return the found sqlIndex, or -1 if not found
   */
  private int sqlIndexOfColumn(String colName)
  {
    // Case-insensitive; the first matching field wins.
    for (int i = 0; i < fields.length; i++)
    {
      if (fields[i].getName().equalsIgnoreCase(colName))
      {
        return i + 1; // SQL indexing!
      }
    }
    return -1;
  }

  private boolean tableExists(String tabName) throws SQLException
  {
    DatabaseMetaData md = conn.getMetaData();
    // Catalog and schema filters are passed only when the database supports them in table
    // definitions; null means no filter, and the name is a JDBC pattern where "_" and "%" act as
    // wildcards.
    ResultSet rsTables = conn.getMetaData().getTables(getCatalogName(md.supportsCatalogsInTableDefinitions()),
        getSchemaName(md.supportsSchemasInTableDefinitions()), tabName, null);
    try
    {
      boolean found = rsTables.next();

      return found;
    }
    finally
    {
      // Closed in finally so the metadata cursor is released even when next() throws.
      rsTables.close();
    }
  }

  public boolean indexIsEndtime(String tabName) throws SQLException
  {
    DatabaseMetaData md = conn.getMetaData();

    // unique=false asks for all indexes, not only unique ones; approximate=false asks for exact
    // statistics.
    ResultSet rsIndices = conn.getMetaData().getIndexInfo(getCatalogName(md.supportsCatalogsInTableDefinitions()),
        getSchemaName(md.supportsSchemasInTableDefinitions()), tabName,
        false, false);

    while (rsIndices.next())
    {
      String indCol = rsIndices.getString(rsIndices.findColumn("COLUMN_NAME"));
      // Substring match, so any indexed column whose name contains END_TIME counts.
      if (indCol != null && indCol.indexOf("END_TIME")>-1)
      {
        return true;
      }

    }

    return false;

  }

  public boolean supportsStoredProcedures(StringBuffer dbVersion) throws SQLException
  {

    boolean storedProceduresSupported = conn.getMetaData().supportsStoredProcedures();
    // The product name and version are appended only when procedures are unsupported, so the
    // caller can report what it found.
    if (!storedProceduresSupported)
    {
      dbVersion.append(conn.getMetaData().getDatabaseProductName() + " " + conn.getMetaData().getDatabaseProductVersion());
    }
    return storedProceduresSupported;

  }
  
  public boolean isProcExists(String procName) throws SQLException
  {
    DatabaseMetaData md = conn.getMetaData();

    // Uses the catalog and schema support flags for procedure calls, not those for table
    // definitions.
    ResultSet rsProc = md.getProcedures(getCatalogName(md.supportsCatalogsInProcedureCalls()),
        getSchemaName(md.supportsSchemasInProcedureCalls()),
        procName);

    while (rsProc.next())
    {
      String name = rsProc.getString(rsProc.findColumn("PROCEDURE_NAME"));
      // Accepts any returned name that begins with procName, so a suffixed name from the metadata
      // call also counts.
      if (name != null && name.startsWith(procName)) return true;      
    }
    return false;

  }

  private String getCatalogName(boolean isSupported) throws SQLException
  {
    // A null catalog tells the JDBC metadata calls not to filter by catalog.
    String catalog = null;
    if (isSupported)
    {
      catalog = conn.getCatalog();
    }
    return catalog;
  }

  private String getSchemaName(boolean isSupported) throws SQLException
  {
    String schema = null;
    if (isSupported)
    {
      // The schema is used only when the connection reports no catalog; then it is the "user"
      // option upper-cased, e.g. "scmdb" gives "SCMDB".
      if (conn.getCatalog() == null) {
    	  schema = ((String) dbInfo.getOptions().get("user")).toUpperCase();
      }
    }
    return schema;
  }
  
  public Iterator getExistingTablesByPattern(String tablesPattern, String feature) throws SQLException
  {
    // Restricts the search to ordinary tables, excluding views and system tables.
    String[] USER_TABLES = {"TABLE"};
    String NAME_PATTERN = "NF";
    DatabaseMetaData md = conn.getMetaData();

    ResultSet rsProc = conn.getMetaData().getTables(getCatalogName(md.supportsCatalogsInTableDefinitions()),
        getSchemaName(md.supportsSchemasInTableDefinitions()),
        tablesPattern, USER_TABLES);

    List existingTables = new ArrayList();    

    while (rsProc.next())
    {
      // Names are upper-cased before the tests, so "nf_x" counts as an NF table.
      String name = rsProc.getString(rsProc.findColumn("TABLE_NAME")).toUpperCase();      
      
      
      //If request for RDR then Collect all other tables which are not NF     	  
	  if(feature.equalsIgnoreCase("RDR")) {
         if (name != null && !(name.startsWith("NF") || name.endsWith("NF"))) {
          existingTables.add(name);
        } 
      }
      //If request for NF Collect all tables which start or end with NF
      else if(feature.equalsIgnoreCase("NF")) {
    	  if (name != null && (name.startsWith("NF") || name.endsWith("NF"))) {
              existingTables.add(name);
            }     	  
      }           
    }
    return existingTables.iterator();

  }

  private Statement newStatement() throws SQLException
  {
    Statement s = conn.createStatement();
    // Every statement created here carries the configured timeout.
    s.setQueryTimeout(dbOperationsTimeout);
    return s;
  }

  public void executeUpdate(String sql) throws SQLException
  {
	// Auto-commit stays on for this connection after the call, so later statements on it are
	// committed by the driver.
	conn.setAutoCommit(true);
    Statement s = conn.createStatement();
    s.executeUpdate(sql);
    logcat.debug("executeUpdate - sql executed");
  }
  
  public void executeNetflowUpdate(String sql) throws SQLException{
	  PreparedStatement ps = null;
	  try{
		  // SQL errors are logged and swallowed, so callers see no failure; the statement is
		  // closed in finally either way.
		  conn.setAutoCommit(true);
		  ps = conn.prepareStatement(sql);
		  ps.executeUpdate();
	      logcat.debug("executeUpdate - sql executed");
	   }catch (SQLException se){
		   logcat.error("Exception in executeNFUpdate ", se);
	   } finally {
		   if(ps != null) {
			   ps.close();
		   }
	   }
	  
  }
  
  /**
   * Collects the distinct string values of the given 1-based column over all rows. On an SQL error
   * it returns what was gathered so far, and null if createStatement itself failed.
   */
  public HashSet<String >  getResultSetForColumn( String sql, int column) throws SQLException {
	  
	  ResultSet  rs = null;
	  HashSet<String> setValues = null;
	  Statement stmt = null;
	  try {
		stmt = conn.createStatement();
		setValues = new HashSet<String>();		
		rs = stmt.executeQuery(sql);
		while(rs.next()) {
			setValues.add(rs.getString(column));
		}
		logcat.debug("getResultSetForColumn - sql executed");
		
	} catch (SQLException e) {
		
		logcat.debug("getResultSetForColumn - Exception " + e.getMessage());
	} finally {
	 	   if(stmt != null) {
			   stmt.close();
		   }
	 	  if(rs != null) {
			   rs.close();
		   }
	}
	return setValues;	  
  } 

  public void executeUpdateSequence(String sql) throws SQLException
  {
    // The separator is a regular expression, so characters such as "|" must be escaped in the
    // configuration.
    Pattern p = Pattern.compile(dbInfo.getCmdSeparator());
    String[] cmds = p.split(sql);
    Statement s = newStatement();
    int numcmds = 0;
    for (int i = 0; i < cmds.length; i++)
    {
      String cmd = cmds[i].trim();
      // Blank pieces are skipped. Example: with ";" the text "CREATE TABLE t(a INT); CREATE INDEX
      // i ON t(a);" yields two commands and drops the trailing empty piece.
      if (cmd.length() > 0)
      {
        logcat.debug("executeUpdateSequence - adding command " + cmd);
        s.addBatch(cmd);
        numcmds++;
      }
    }
    if (numcmds > 0)
    {
      logcat.debug("executeUpdateSequence - executing batch");
      s.executeBatch();
      // Commits at once; commitBatch logs commit errors instead of throwing. With no commands
      // nothing is executed or committed.
      commitBatch();
      s.close();
    }
    else
    {
      logcat.debug("executeUpdateSequence - empty batch");
    }
  }
  
  public void executeUpdateSequences(String sql) throws SQLException
  {
    Pattern p = Pattern.compile(dbInfo.getCmdSeparator());
    String[] cmds = p.split(sql);
    Statement s = newStatement();
    int numcmds = 0;
    // Commands are sent to the database in chunks of this many.
    int batch_size = 1000;
    for (int i = 0; i < cmds.length; i++)
    {
      String cmd = cmds[i].trim();
      if (cmd.length() > 0)
      {
        logcat.debug("executeUpdateSequence - adding command " + cmd);
        s.addBatch(cmd);
        numcmds++;
      }
     
      if (numcmds > 0)
      {
    	// Runs after the 1000th, 2000th and later commands; the test is made on every piece,
    	// including skipped blank ones.
    	if(numcmds >= batch_size && (numcmds%batch_size) == 0) {
    		logcat.debug("executeUpdateSequence - executing batch with the batch_size mentioned");
    		s.executeBatch();
            commitBatch();
    	}
        
      }
      else
      {
        logcat.debug("executeUpdateSequence - empty batch");
      }
    }
      
    // Sends the tail left after the last full chunk. Example: 2500 commands flush at 1000 and
    // 2000, then 500 here; with exactly 2000 this branch does not run.
    if(numcmds%batch_size > 0) {
		logcat.debug("executeUpdateSequence - executing Remaining batch with records less than batch_size");
		s.executeBatch();
	    commitBatch();
	    s.close();
    }
    
  }

  public Object executeCallableStatement(String sql, int outParType) throws SQLException {
      
    // The SQL's first placeholder must be an OUT parameter of outParType; its value is returned.
    CallableStatement cstmt = conn.createCallableStatement(sql);
    cstmt.registerOutParameter(1, outParType);
    cstmt.execute() ;
    return cstmt.getObject(1);            
  }
  
  public void executePartitionCallableStatement(String params, String prefix,
		  String par_proc, String schedu_proc) throws SQLException {
      
	  CallableStatement cstmt = null;
	  try {
		  // params holds six "|"-separated tokens: config name, table list, partition count,
		  // period, schedule, schema. Example "[daily]|rpt_a,rpt_b|7|30|01:30|mydb". A missing
		  // token throws NoSuchElementException, a non-numeric count or period
		  // NumberFormatException.
		  StringTokenizer stoken = new StringTokenizer(params, "|");
		  cstmt = conn.createCallableStatement("{call " + par_proc + "(?,?,?,?,?)}");
		  
		  String parConfig = stoken.nextToken();
		  String inputTables = stoken.nextToken().toUpperCase();
		  cstmt.setString(1, inputTables);
		  int partitions = Integer.parseInt(stoken.nextToken());
		  cstmt.setInt(2, partitions);
		  int period = Integer.parseInt(stoken.nextToken());
		  cstmt.setInt(3, period);
		  
		  String scheduling = stoken.nextToken();	  
	
		  String schemaName = stoken.nextToken();
		  cstmt.setString(4, schemaName);
		  // The fifth parameter returns a status message that selects the branch below.
		  cstmt.registerOutParameter(5, java.sql.Types.VARCHAR); 
		  cstmt.execute();
	
		  String outParam = cstmt.getString(5);
	
		  // indexOf must be above 0, so "MINOR" at the very start of the message does not count.
		  if(outParam.indexOf("MINOR") > 0) {
			  System.out.println(outParam);
		  } else if(outParam.startsWith("PARTINIONED TABLES:") && outParam.length() > 20) {
			  // Square brackets become spaces and are trimmed, so "[daily]" gives the event name
			  // prefix+"daily".
			  parConfig = parConfig.replace('[',' ');
			  parConfig = parConfig.replace(']',' ').trim();
			  
			  String tableNames = outParam.substring(outParam.indexOf(":")+1, outParam.length()-1).trim();
			  System.out.println("Partition has been created for "+tableNames+" table(s)");		  
			
			  // Dropping first lets a new schedule replace an old event of the same name;
			  // executeUpdate turns auto-commit on for both statements.
			  executeUpdate("DROP EVENT IF EXISTS "+prefix+""+parConfig);
			  
			  // The event runs daily from today's date plus the schedule as an HOUR_MINUTE
			  // interval, e.g. "01:30", and calls schedu_proc with schema, tables, period and
			  // partitions.
			  String event_sql = "CREATE EVENT IF NOT EXISTS "+prefix+""+parConfig+" ON "
			  	+ "SCHEDULE EVERY 1 DAY STARTS CURDATE() + INTERVAL '"+scheduling+"' HOUR_MINUTE "
			  	+ "DO call "+schedu_proc+"('"+schemaName+"','"+inputTables+"',"+period+","+partitions+")";
			  
			  executeUpdate(event_sql);
			  logcat.debug("executePartitionCallableStatement: Partition Event sql query is: "+event_sql);
			  System.out.println("New Partition event "+prefix+""+parConfig+" has been scheduled "
			  		+ "for every day at "+scheduling+" IST");
			  logcat.debug("DbInserter - executePartitionCallableStatement: New Partition event E_"
			  		+parConfig+"has "+ "been scheduled for every day at "+scheduling+" IST.");
			  
		  } else if(outParam.startsWith("PARTINIONED TABLES:")){
			  System.out.println("Partition already exist for "+parConfig+" section table(s).");
			  logcat.debug("DbInserter - executePartitionCallableStatement: Partition already exist for "+parConfig+" section table(s).");
		  }
	  } finally{
		  if(cstmt != null) {
			  cstmt.close();
		  }
	  }

  }  
  
  protected void printExecuteQuery(String sql,int clen) throws SQLException{
	  
	  Statement s = newStatement();
	  ResultSet rs = s.executeQuery(sql);
	  prettyPrintResultSet(rs,clen);
	  s.close();
  }

  public void printExecuteQuery(String sql ) throws SQLException{
	  
	  // 30 characters is the default column width.
	  printExecuteQuery(sql, 30);
  }
  
  public void printColumnSizeExecuteQuery(String sql ,int columnLen) throws SQLException {
	  
	  printExecuteQuery(sql, columnLen);
	  
  }
 
  public void prettyPrintResultSet(ResultSet rs,int clen) throws SQLException { 
	  
	  String result = "";
	  ResultSetMetaData rmd = rs.getMetaData();
	  if (rmd == null){
	    return;
	  }
	  int columnCount = rmd.getColumnCount();
	  
	   // column header:
	  for(int i = 1 ; i <= columnCount; i++ ) { 
		 
		  // leftPad then right() makes every cell exactly clen wide: with clen 5, "ab" becomes "
		  // ab" and "abcdefg" becomes "cdefg".
		  String tmp = StringUtils.leftPad(rmd.getColumnLabel(i), clen);
		  result+= StringUtils.right(tmp, clen)+"|";
	  }
	  result+= "\n";
	  // result already ends in a newline, so println leaves a blank line after each printed line.
	  System.out.println(result);
	  result="";
	  
	  // a line:
	  for(int i = 1 ; i <= columnCount; i++ ) {		  
		 result+= StringUtils.leftPad("",clen,'-')+"+";
	  }
	  result+= "\n";
	  System.out.println(result);
	  result="";
	  
	  // rows:
	  while(rs.next()){
		  for(int i = 1 ; i <= columnCount; i++ ){
			Object val = rs.getObject(i);
			// SQL NULL is printed as "-".
			String tmp = StringUtils.leftPad(val!=null?val.toString():"-", clen);
			result+= StringUtils.right(tmp, clen)+"|";
		  }
		  result+= "\n";
		  System.out.println(result);
		  result="";
	  }
  }

  /**
   * Open a database connection.
   * 
   * @param tableDescr DBTable instance corresponding to the table written through this DbInserter
   * @param connDescr DbInfo instance describing the database and the connection parameters (e.g. database type, connection opts)
   * @param blockingConnect see JdbcConnection
   * @return the JdbcConnection instance
   * @throws SQLException if any
   * @see JdbcConnection
   */
  protected JdbcConnection openConnection(DBTable tableDescr, DbInfo connDescr, boolean blockingConnect) throws SQLException
  {
	// "no_db_table" names the connection in logs when no table is given.
	String tabName = tableDescr!=null?tableDescr.dbtabname:"no_db_table";
	logcat.debug("openConnection - opening connection for "+tabName);
    Properties connProperties = new Properties();
    // Copied into a fresh Properties object handed to JdbcConnection.
    connProperties.putAll(connDescr.getConnOptions());
    JdbcConnection c = new JdbcConnection(connDescr,connProperties,jdbcDriver,blockingConnect,tabName);
    logcat.debug("openConnection - got JdbcConnection for "+tabName);
    // With auto-commit off, inserted rows become durable only when the Committer or commitBatch
    // commits.
    c.setAutoCommit(false);
    logcat.debug("openConnection - set autocommit=false for "+tabName);
    if (tableDescr != null){
      // The insert statement is prepared once here and reused by every insert method, with the
      // same timeout as other statements.
      c.makePrepareStatement((String)tableDescr.sql.get("insert"));
      c.psSetQueryTimeout(dbOperationsTimeout);
      logcat.debug("openConnection - got Prepared Statement for "+tabName);
    }
    return c;
  }

  /**
   * Register the DB driver as appropriate for the Connection specification
   * 
   * @param driver class name of the JDBC driver
   * @throws IOException in case of failure
   */
  private void registerDriver(String driver) throws IOException
  {
    // Returns at once when any instance has already registered a driver.
    if (jdbcDriver != null) return; // driver is already registered
    logcat.debug("registerDriver - registering " + driver);
    try
    {
      // Loaded through its own class loader, so the driver jar need not be on the application
      // class path.
      jdbcDriver = (Driver) Class.forName(driver, true, driverJarLoader()).newInstance();
      // The login timeout is a DriverManager-wide setting, so it applies to every connection in
      // the JVM.
      DriverManager.setLoginTimeout(dbOperationsTimeout);
      DriverManager.registerDriver(jdbcDriver);
    }
    catch (Exception e)
    {
      logcat.fatal("registerDriver: ", e);
      // Any failure, including a bad jar path or class name, surfaces as IOException carrying only
      // the message.
      throw new IOException(e.getMessage());
    }
    logcat.debug("driver registered");
  }

  /**
   * Utility function which allows loading the class of the DB driver not from the system classloader, but from a file specified in the dbInfo.
   * 
   * @return URLClassLoader instance from which the DBMS driver class can be loaded
   * @throws MalformedURLException if the URL (computed by appending the DBInfo's driverjarfile to the jarLocationDir configuration parameter)
   *           cannot be parsed as a valid java.net.URL
   */
  private URLClassLoader driverJarLoader() throws MalformedURLException
  {
    // The jar path is jarLocationDir joined with the configured jar file; a new loader is made on
    // each call, with the system class loader as parent.
    URL[] u = { new File(jarLocationDir, dbInfo.getDriverjarfile()).toURL() };
    URLClassLoader loader = new URLClassLoader(u);
    return loader;
  }

  /**
   * inserts an array of objects
   * 
   * @param values Array of objects - this array should have the same number of elements as fields have been specified in the DBInserter's
   *          DBTable instance.
   * @throws SQLException if any
   */
  public void insert(Object[] values) throws SQLException
  {
    // curSqlIndex always equals fieldNo+1, so values[k] binds to parameter k+1; values shorter
    // than fields throws ArrayIndexOutOfBoundsException.
    int curSqlIndex = 1;
    int fieldNo = 0;
    synchronized (conn)
    {
      for (int i = 0; i < fields.length; i++)
      {

          conn.psSetObject(curSqlIndex, values[fieldNo++], fieldTypes[curSqlIndex]);
          curSqlIndex++;
        
      }
      // Only adds to the batch: no counter moves, so these rows reach the database through
      // executeBatch and become durable through commitBatch.
      conn.psAddBatch();
    }
  }

  /**
   * Inserts an array of objects and sends the batch to the DB once it is full
   * 
   * @param values Array of objects, one per field of this DbInserter's table
   * @throws SQLException if any
   */
  public void insertOsfp(Object[] values) throws SQLException
  {
    int curSqlIndex = 1;
    int fieldNo = 0;
    synchronized (conn)
    {
      for (int i = 0; i < fields.length; i++)
      {
          conn.psSetObject(curSqlIndex, values[fieldNo++], fieldTypes[curSqlIndex]);
          curSqlIndex++;
      }
      conn.psAddBatch();
    }
    // Example with batchSize 100 and transSize 5: the 100th row executes the batch, and after the
    // 5th batch (500 rows) the Committer is woken.
    if (++curBatchSize >= batchSize)
    {
      synchronized (conn)
      {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      // curBatchNumber is reset only by the Committer after it commits.
      if ((transSize != 0) && (curBatchNumber >= transSize))//if transSize = 0 => only time driven
      {
        synchronized (committer)
        {
          committer.notifyAll();
        }
      }
    }
  }
  /**
   * Inserts the values presented in a EncodedRDR instance into the appropriate tables
   * 
   * @param rdr
   * @throws SQLException if any
   */
  public void insert(EncodedRDR rdr) throws SQLException
  {
    int curSqlIndex = 1;
    int fieldNo = 0;
    // Fields with a "source" option take RDR metadata and consume no entry of this array.
    Object[] rdrValues = rdr.parseFieldArray();
    synchronized (conn)
    {
      for (int i = 0; i < fields.length; i++)
      {
        try {
          String source;
          if ((source = (String) fields[i].options.get("source")) != null)
          {
            if (source.equalsIgnoreCase("timestamp"))
            {           	 
              // The RDR's own time, not the current time, becomes the timestamp.
              conn.psSetTimestamp(curSqlIndex, new Timestamp(rdr.getTimeStamp().getTime()));
            }
            else if (source.equalsIgnoreCase("recordsource"))
            {
              // The record source is stored as the IP address in int form.
              conn.psSetInt(curSqlIndex, rdr.getSeBoxIPAsInt());
            }
          }
          else
          {
              String overwrite_str;
              // A fixed overwrite_str replaces the value but still consumes one parsed value,
              // keeping later fields aligned.
              if((overwrite_str = (String) fields[i].options.get("overwrite_str")) != null)
              {
                  conn.psSetObject(curSqlIndex,overwrite_str, fieldTypes[curSqlIndex]);
                  fieldNo++;
              }
              else if((i-1)>rdrValues.length)
              {
                  String colType = fields[i].getType();
                  if(logcat.isDebugEnabled() )
                  {
                      logcat.debug("Not found values for "+fields[i].getName()+" column."+" Updating with defult value");
                  }
                  if((colType != null ) && (colType.equalsIgnoreCase("STRING")))
                  {
                      conn.psSetObject(curSqlIndex, "", fieldTypes[curSqlIndex]);
                  }
                  else
                  {
                      if(colType != null)
                      {	
                    	conn.psSetObject(curSqlIndex, 0, fieldTypes[curSqlIndex]);                    	
                      }
                  }
              }
              else
              {
                  conn.psSetObject(curSqlIndex, rdrValues[fieldNo++], fieldTypes[curSqlIndex]);
              }
          }
          curSqlIndex++;          
        } catch (Throwable t) {
        		
        	// The row is never added to the batch; the failure is logged with context and rethrown
        	// unchecked.
        	logcat.error("insert err - Exception while inserting the rdr values "+Arrays.toString(rdrValues)+", for the rdr tag = "+rdr.getTag(),t);
        	logcat.error("insert err (more details in next line), tag="+rdr.getTag()+", fieldNo-1="+(fieldNo-1)+" curSqlIndex="+curSqlIndex+", i="+i,t);
        	logcat.error("insert err, tag="+rdr.getTag()+",type="+rdrValues[fieldNo-1].getClass().getName()+", field="+(fieldNo-1)+" val="+rdrValues[fieldNo-1]+", type="+fieldTypes[curSqlIndex]);        	
        	throw new RuntimeException(t);        	
        }        
      }

      conn.psAddBatch();
    }

    if (++curBatchSize >= batchSize)
    {
      synchronized (conn)
      {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      if ((transSize != 0) && (curBatchNumber >= transSize))//if transSize = 0 => only time driven
      {
        synchronized (committer)
        {
          committer.notifyAll();
        }
      }
    }
  }

  /**
   * Inserts the values presented in a IBucket instance into the appropriate tables
   * 
   * @param bucket
   * @throws SQLException if any
   */
  public void insert(IBucket bucket) throws SQLException
  {
    int curSqlIndex = 1;
    int fieldNo = 0;
    Object[] bucketVals = bucket.getValues();
    synchronized (conn)
    {
      for (int i = 0; i < fields.length; i++)
      {
        try {
          String source;
          if ((source = (String) fields[i].options.get("source")) != null)
          {
            if (source.equalsIgnoreCase("bkt_lasttimestamp"))
            {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getLastTimeStamp()));
            }
            else if (source.equalsIgnoreCase("bkt_firsttimestamp"))
            {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getFirstTimeStamp()));
            }
            else if (source.equalsIgnoreCase("bkt_record_source"))
            {
              conn.psSetInt(curSqlIndex, bucket.getRecordSource());
            }
            else if (source.equalsIgnoreCase("bkt_bucketsize"))
            {
              conn.psSetInt(curSqlIndex, bucket.getBucketSize());
            }
            else if (source.equalsIgnoreCase("bkt_buckettimespan_sec"))
            {
              // Bucket span in whole seconds, truncated: 125400 ms between creation and checkpoint
              // gives 125.
              conn.psSetLong(curSqlIndex, (bucket.getCheckpointTime() - bucket.getCreationTime())/1000);
            }
            else if (source.equalsIgnoreCase("bkt_checkpointreason"))
            {
              conn.psSetInt(curSqlIndex, bucket.getCheckpointReason());
            }
          }
          else
          {
            // Non-source fields consume bucket values in order, so source fields must not have
            // matching entries in getValues().
            conn.psSetObject(curSqlIndex, bucketVals[fieldNo++], fieldTypes[curSqlIndex]);
          }
          curSqlIndex++;
        } catch (Throwable t) {
          logcat.error("insert err (more details in next line), bucket="+bucket+", fieldNo-1="+(fieldNo-1)+" curSqlIndex="+curSqlIndex+", i="+i,t);
          logcat.error("insert err, type="+bucketVals[fieldNo-1].getClass().getName()+", field="+(fieldNo-1)+" val="+bucketVals[fieldNo-1]+", type="+fieldTypes[curSqlIndex]);
          throw new RuntimeException(t);
        }
      }

      conn.psAddBatch();
    }

    if (++curBatchSize >= batchSize)
    {
      synchronized (conn)
      {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      if ((transSize != 0) && (curBatchNumber >= transSize))//if transSize = 0 => only time driven
      {
        synchronized (committer)
        {
          committer.notifyAll();
        }
      }
    }
  }
  
  /**
   * Inserts the values presented in a IBucket instance into the appropriate tables
   * 
   * @param bucket
   * @throws SQLException if any
   */
  public void insert(IBucket bucket, boolean check) throws SQLException
  {
    int curSqlIndex = 1;
    int fieldNo = 0;
    Object[] bucketVals = bucket.getValues();
    synchronized (conn)
    {
      for (int i = 0; i < fields.length; i++)
      {
        try {
          String source;
          if ((source = (String) fields[i].options.get("source")) != null)
          {
            if (source.equalsIgnoreCase("bkt_lasttimestamp"))
            {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getLastTimeStamp()));
            }
            else if (source.equalsIgnoreCase("bkt_firsttimestamp"))
            {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getFirstTimeStamp()));
            }
            else if (source.equalsIgnoreCase("bkt_record_source"))
            {
              conn.psSetInt(curSqlIndex, bucket.getRecordSource());
            }
            else if (source.equalsIgnoreCase("bkt_bucketsize"))
            {
              conn.psSetInt(curSqlIndex, bucket.getBucketSize());
            }
            else if (source.equalsIgnoreCase("bkt_buckettimespan_sec"))
            {
              conn.psSetLong(curSqlIndex, (bucket.getCheckpointTime() - bucket.getCreationTime())/1000);
            }
            else if (source.equalsIgnoreCase("bkt_checkpointreason"))
            {
              conn.psSetInt(curSqlIndex, bucket.getCheckpointReason());
            }
          }
          else
          {
            // Skips exactly one bucket value: with 10 fields, value index 7 is passed over, so
            // values 0..6 and then 8 onward are bound.
            if(fieldNo==fields.length-3) // skip the bucket value at position fields.length-3
            	fieldNo++;
            conn.psSetObject(curSqlIndex, bucketVals[fieldNo++], fieldTypes[curSqlIndex]);
          }
          curSqlIndex++;
        } catch (Throwable t) {
          logcat.error("insert err (more details in next line), bucket="+bucket+", fieldNo-1="+(fieldNo-1)+" curSqlIndex="+curSqlIndex+", i="+i,t);
          logcat.error("insert err, type="+bucketVals[fieldNo-1].getClass().getName()+", field="+(fieldNo-1)+" val="+bucketVals[fieldNo-1]+", type="+fieldTypes[curSqlIndex]);
          throw new RuntimeException(t);
        }
      }

      conn.psAddBatch();
    }

    if (++curBatchSize >= batchSize)
    {
      synchronized (conn)
      {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      if ((transSize != 0) && (curBatchNumber >= transSize))//if transSize = 0 => only time driven
      {
        synchronized (committer)
        {
          committer.notifyAll();
        }
      }
    }
  }



  /**
   * Get the number of columns of the database table corresponding to this DbInserter instance
   * 
   * @return the number of (sql) columns
   */
  public int getNumColumns()
  {
    // Counts configured fields, not columns found in the database.
    return fields.length;
  }

  /**
   * Wakes up the committer thread so that it commits the pending changes
   */
  public void doCommit()
  {
    logcat.debug("doCommit - got request to do the commit");
    // Holding conn while notifying means the Committer cannot start its flush until this method
    // releases conn.
    synchronized (conn)
    {
      logcat.debug("doCommit - got lock on connection");
      synchronized (committer)
      {
        logcat.debug("doCommit - got lock on committer");
        committer.notifyAll();
      }
    }
  }

  /**
   * Background loop: wait for a wake-up or the interval, flush any partial batch, commit if any
   * batch ran, repeat until stopped.
   */
  class Committer extends Thread
  {
    private boolean stop = false;

    public void run()
    {
      while (!stop)
      {
        try
        {
          synchronized (this)
          {
            // Wakes on notifyAll from the insert paths or doCommit, or after commitInterval
            // seconds; an early wake-up only leads to an earlier commit.
            this.wait(commitInterval*1000);
          }
        }
        catch (InterruptedException e)
        {
          logcat.error("Committer run - interrupted wait", e);
        }
        synchronized (conn)
        {
          // Flushing the partial batch lets the timer commit rows even when batchSize has not been
          // reached.
          if (curBatchSize > 0) //flush an incomplete batch
          {
            try
            {
              conn.psExecuteBatch();//ignore any previous transSize counter => force commit!
              conn.psClearBatch();
              curBatchNumber++;
            }
            catch (SQLException e)
            {
              logcat.error("Committer run - cannot execute/clear batch", e);
            }
          }
          // Commits only when at least one batch was executed since the last commit.
          if (curBatchNumber != 0)
          {
            try
            {
              conn.commit();
            }
            catch (SQLException e)
            {
              // A failed commit triggers a reconnect; if that also fails, the next round tries
              // again.
              logcat.error("Committer run - cannot commit - reconnecting", e);
              try
              {
                conn.reconnect();
              }
              catch (SQLException e1)
              {
                logcat.error("Committer run - cannot reconnect, waiting for next round", e1);
              }
            }
            // Reset whether or not the commit succeeded.
            curBatchNumber = 0;
          }
        }
      }
    }

    /**
     * The loop sees the flag only after its current wait ends, so close bounds how long it waits.
     */
    public void stopp()
    {
      stop = true;
    }
  }

  /**
   * Force database operations corresponding to the inserts collected so far. (However, the changes might still not be durable)
   * 
   * @throws SQLException if any
   */
  public void executeBatch() throws SQLException
  {
    synchronized (conn)
    {
      // Sends pending rows without committing, clearing the batch or moving any counter.
      conn.psExecuteBatch();
    }
  }

  /**
   * Force to make the changes done so far durable.
   */
  public void commitBatch()
  {
    synchronized (conn)
    {
      try
      {
        conn.commit();
      }
      catch (SQLException e)
      {
        // Errors are logged, not thrown, so callers cannot tell a failed commit.
        logcat.error("commitBatch - cannot commit", e);
      }
    }
  }

  /**
   * close the internal Connection
   */
  public void close()
  {
    logcat.debug("close() - closing...");
    if (committer != null)
    {
      committer.stopp();
      try
      {
        // Waits at most twice the operations timeout, e.g. 60000 ms for 30 seconds, before closing
        // the connection anyway.
        committer.join(2 * (dbOperationsTimeout * 1000));
      }
      catch (InterruptedException e)
      {
        logcat.warn("close() - joining committer interrupted, how weird!");
      }
    }
    if (conn != null)
    {
      // Pending rows are neither executed nor committed here; call executeBatch and commitBatch
      // first when they must be stored.
      conn.close();
    }
    logcat.debug("close() - closed connection");
  }
  	
  public void UpdateTimeZone(String TableName , String DBname) throws IOException{
	  
	  try {
		  String sql;  
		  // Inserts the current time and Util.timeZoneOffset() as one row; MYSQL_TYPE and
		  // SYBASE_TYPE take a plain quoted timestamp, other names a TIMESTAMP-prefixed literal.
		  if("MYSQL_TYPE".equals(DBname) || "SYBASE_TYPE".equals(DBname)){
			  sql = "INSERT INTO "+TableName+" VALUES ('"+
					  new Timestamp(System.currentTimeMillis())+"',"+Util.timeZoneOffset()+")";
			  executeUpdate(sql);
		  }else{			  
			  sql = "INSERT INTO "+TableName+" VALUES (TIMESTAMP'"+
					  new Timestamp(System.currentTimeMillis())+"',"+Util.timeZoneOffset()+")";
			  executeUpdate(sql);
		  }		
		} catch (SQLException t) {
			// SQL errors print a fixed message without details and are not rethrown.
			System.err.println("Error while  DB operation:");
		}	
  }
  

  /**
   * Inserts the values of a Netflow record into the appropriate tables
   *
   * @param nfr
   * @throws SQLException if any
   */
  public void insertNF(ArrayList nfr) throws SQLException{
      int curSqlIndex = 1;
	  int fieldNo = 1;
	  synchronized (conn)
	  {
		 
		  // Field i reads nfr element i-1, so the first field must use a source that reads nothing
		  // at that index (timestamp or recordsource); e.g. field 3 binds nfr.get(2).
		  for (int i = 0;i < fields.length;i++){
		  	try {
				String source;
				if ((source = (String) fields[i].options.get("source")) != null){
					if (source.equalsIgnoreCase("timestamp")){           	 
						// Uses the current system time, not a time from the record.
						conn.psSetTimestamp(curSqlIndex, new Timestamp(System.currentTimeMillis()));
					}
					else if (source.equalsIgnoreCase("recordsource")){
						// The record source always comes from element 1, whatever field position
						// asks for it.
						conn.psSetInt(curSqlIndex, Integer.parseInt(nfr.get(1).toString()));
					}
					else if (source.equalsIgnoreCase("ipaddress")){
						// Dotted IP text is converted to a long through Util.ipToLong.
						conn.psSetLong(curSqlIndex, Util.ipToLong(nfr.get(i-1).toString()));
					}
					else if (source.equalsIgnoreCase("unsigned64")){
						// Unsigned 64-bit counters are bound as BigDecimal through
						// Util.converttoUnsignedLong.
						conn.psSetBigDecimal(curSqlIndex, Util.converttoUnsignedLong(nfr.get(i-1).toString()));
					}					
				}else{
					conn.psSetObject(curSqlIndex, nfr.get(i-1), fieldTypes[curSqlIndex]);
                }
			    curSqlIndex++;          
			}catch (Throwable t){
		    	logcat.error("insert err - Exception while inserting the Netflow record with values " + nfr.toString(), t);
		    	logcat.error("insert err (more details in next line), tag=, fieldNo-1=" + (fieldNo - 1) + " curSqlIndex=" + curSqlIndex + ", i=" + (i-1), t);
	        	logcat.error("insert err, tag=" + ",type="+nfr.get(i).getClass().getName()+ ", field=" + i + 
	        		" val=" + nfr.get(i) + ", type=" + fieldTypes[curSqlIndex]);        	
		        // The row is not added to the batch; the failure is logged and rethrown unchecked.
		        throw new RuntimeException(t);        	
		    }
		  }
		  conn.psAddBatch();
	  }

	  // Same batch and commit counting as the other insert paths.
	  if (++curBatchSize >= batchSize)	{
		  synchronized (conn)	{
			  conn.psExecuteBatch();
			  conn.psClearBatch();
			  curBatchSize = 0;
			  curBatchNumber++;
		  }
		  if ((transSize != 0) && (curBatchNumber >= transSize))	{//if transSize = 0 => only time driven
			  synchronized (committer)	{
				  committer.notifyAll();
			  }
		  }
	  }
  }
}
