package com.cisco.scmscm.db;

import com.cisco.scmscm.adapters.jdbc.JDBCAdapter;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.DbInfo;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.cisco.scmscm.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** Used by the database writer threads to create and insert records into a particular database table.
 */
public class DbInserter {
  private Logger logcat;  // instantiate after setting reset-able "spec.dbtabname"

  private Committer committer = null;
  private DBTable spec;
  private DbInfo dbInfo;
  private JdbcConnection conn;
  private DBColumn[] fields;  // those to use in insert statement
  private int curBatchSize = 0;  //rows in current batch
  private int curBatchNumber = 0;  //batches in current transaction
  private static Driver jdbcDriver = null;
  private int[] fieldTypes;
  private int dbOperationsTimeout;
  private String jarLocationDir;
  private int batchSize;
  private int transSize;
  private int commitInterval;

  private static String insightUser = "root";
  private static String insightPassword = "CHANGE_ME";
  /**
   * Static and shared by every instance; each embedded-database construction overwrites it with
   * that dbInfo's sid.
   */
  private static String insightSid = "";
  private StringBuffer insightUrl = new StringBuffer("jdbc:mysql://");
  private Boolean isConnReqd = false;
  private Boolean isInsightDb = false;

  /** Constructor for initializing DB writer with single DB table.
	 */
  public DbInserter(DBTable spec, DbInfo dbInfo,
                    int dbOperationsTimeout, String jarLocationDir,
                    int batchSize, int transSize,
                    int commitInterval,
                    boolean blockingConnect) throws SQLException, IOException {
    this.spec = spec;
    // The table name suffix gives each table's inserter its own logger category.
    logcat = Logger.getLogger(getClass().getName() + "." + spec.dbtabname);

    // Load embedded db properties and update insight db object
    this.dbInfo = dbInfo;

    if (logcat.isDebugEnabled()) {
      logcat.debug("Pre Embedded DB Info : - Constructor start with DbTable "+this.dbInfo.toString());
    }
    fetchEmbeddedDbInfo();
    if (logcat.isDebugEnabled()) {
      logcat.debug("Post Embedded DB Info : - Constructor start with DbTable "+this.dbInfo.toString());
    }

   	this.dbOperationsTimeout = dbOperationsTimeout;
    this.jarLocationDir = jarLocationDir;
    this.batchSize = batchSize;
    this.transSize = transSize;
    this.commitInterval = commitInterval;

    logcat.debug("DbInserter - start");

    // When is_conn_reqd is false, conn, fields and the Committer stay null, and every method that
    // uses them fails.
    if(isConnReqd){
      registerDriver(this.dbInfo.getDriver());
      logcat.debug("DbInserter - registered driver");

      if(isInsightDb){
        JdbcConnection connWithoutSchema = openConnection(spec, this.dbInfo, blockingConnect);
        // Autocommit is on so the schema DDL takes effect before the connection is closed.
        connWithoutSchema.setAutoCommit(true);
        Statement s = connWithoutSchema.createStatement();

        s.executeUpdate("create schema if not exists " +insightSid);
        connWithoutSchema.close();

        // Update dbInfo Object after SID insertion.
        updateDbInfoObject();
        if (logcat.isDebugEnabled()) {
          logcat.debug("Embedded DB Info : Post Schema creation " + this.dbInfo.toString());
        }
      }

      // Opened after updateDbInfoObject, so on the embedded path this connection is bound to the
      // newly created schema.
      conn = openConnection(spec, this.dbInfo, blockingConnect);
      logcat.debug("DbInserter - opened connection");
      // Keeps spec.fields order, so fields[i] binds to insert parameter i + 1 in every insert
      // method.
      fields = (DBColumn[]) Array.newInstance(DBColumn.class, spec.fields.size());
      for (int i = 0; i < spec.fields.size(); i++)
        fields[i] = (DBColumn) spec.fields.get(i);
      createDbObjects();
      logcat.debug("DbInserter - created db objects");

      // Without a Committer, commits happen only through commitBatch or doCommit.
      if (commitInterval <= 0) {
        logcat.debug("DbInserter - commitInterval non-positive, not creating Committer");
      } else {
        committer = new Committer();
        committer.setName("cmmtr/" + spec.dbtabname);
        committer.setDaemon(true);
        committer.start();
      }
    }
    else{
      logcat.info("Connection not created due to Unsupported MySQL Database Edition");
    }
  }

  /** Constructor for initializing DB writer without a DB table.
   */
  public DbInserter(DbInfo dbInfo,
                    int dbOperationsTimeout, String jarLocationDir,
                    int batchSize, int transSize,
                    int commitInterval,
                    boolean autoCommit) throws SQLException, IOException {
    this.dbInfo = dbInfo;
    logcat = Logger.getLogger(getClass().getName());
    // Load embedded db properties and update insight db object
    logcat.debug("Pre Embedded DB Info : - Constructor start with DbInfo "+this.dbInfo.toString());
    fetchEmbeddedDbInfo();
    logcat.debug("Post Embedded DB Info : - Constructor start with DbInfo "+this.dbInfo.toString());
    this.dbOperationsTimeout = dbOperationsTimeout;
    this.jarLocationDir = jarLocationDir;
    this.batchSize = batchSize;
    this.transSize = transSize;
    this.commitInterval = commitInterval;

    logcat.debug("DbInserter - start");

    if(isConnReqd){
      registerDriver(this.dbInfo.getDriver());
      logcat.debug("DbInserter - registered driver");

      if(isInsightDb){
        JdbcConnection connWithoutSchema = openConnection(null, this.dbInfo,false);
        connWithoutSchema.setAutoCommit(true);
        Statement s = connWithoutSchema.createStatement();
        s.executeUpdate("create schema if not exists " +insightSid);
        connWithoutSchema.close();

        // Update dbInfo Object after SID insertion.
        updateDbInfoObject();

        logcat.debug("Embedded DB Info : Post Schema creation " + this.dbInfo.toString());
      }

      conn = openConnection(null, this.dbInfo,false);
      // This constructor prepares no insert statement, builds no field types and starts no
      // Committer, so it serves only the ad hoc query and update methods.
      conn.setAutoCommit(autoCommit);
      logcat.debug("DbInserter - opened connection");

    }
    else{
      logcat.info("Connection not created due to Unsupported MySQL Database Edition");
    }
  }

  /**
   * An existing table is left as it is, and indexes are created only together with a new table.
   * Field types are always loaded, even when table creation is off.
   */
  public void createDbObjects() throws SQLException {
    if (!spec.createtable)
      logcat.debug("createDbObjects - createTable is false in " + spec.dbtabname + ", not creating");
    else {
      logcat.debug("createDbObjects - asked to create table " + spec.dbtabname);
      if (tableExists(spec.dbtabname)) logcat.debug("createDbObjects - table " + spec.dbtabname + " already exists");
      else {
        executeUpdateSequence((String) spec.sql.get("createTable"));
        executeUpdateSequence((String) spec.sql.get("createIndexes"));
      }
    }
    logcat.debug("createDbObjects - calling initTypesArray");
    initTypesArray();
    logcat.debug("createDbObjects - finished initTypesArray");
  }
  /** This method returns a dbcolumn type for a column in a specific table
   * @param col_name
   * @param tab_name
   * @return dbcolumn type
   * @throws SQLException
   * */
  public String getDBColumnType(String col_name, String tab_name) throws SQLException {

    // Only the metadata of column 1 is read, which is the named column.
    PreparedStatement ps = conn.prepareStatement("SELECT "+col_name+" FROM "+tab_name);
    try {
      ResultSet rs = ps.executeQuery();

      ResultSetMetaData md = rs.getMetaData();
      String type=md.getColumnTypeName(1);
      return type;
    } finally {
      ps.close();
    }

  }
  
  /** This method returns a dbcolumn precision.
   * @param col_name Name of the column
   * @param tab_name Name of the table
   * @return dbcolumn precision
   * @throws SQLException
   * */
  public int getDBColumnPrecision(String col_name, String tab_name) throws SQLException {
  
    StringBuffer query = new StringBuffer("SELECT ");
    query.append(col_name);
    query.append(" FROM ");
    query.append(tab_name);
	PreparedStatement ps = conn.prepareStatement(query.toString());
	ResultSet rs = ps.executeQuery();
	ResultSetMetaData md = rs.getMetaData();
	int precision=md.getPrecision(1);
	return precision;
  }
  
  /** Gets number of columns in a table
   * @param tab_name is table name.
   * @return number of columns in tab_name
   * @exception SQLException
   */
  public int getDBColumnCount(String tab_name) throws SQLException {
    // The always-false condition returns no rows but still yields the column metadata.
    PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + tab_name + " WHERE 1<0 ");
    ResultSet rs = ps.executeQuery();
    ResultSetMetaData md = rs.getMetaData();
    return md.getColumnCount();
  }
  
  /** Checks if a index exists in a table
   * @param tab_name is table name.
   * @param index_name is index name.
   * @param dbtype is database type
   * @return true or false
   * @exception SQLException
   */
  public boolean getIndexName(String tab_name, String index_name ,JDBCAdapter.DBType dbtype ) throws SQLException {
	  
	  PreparedStatement ps = null;
	  // The MySQL query lists every index of the table, so it is true when the table has any index
	  // at all, and index_name is not used. The Sybase query matches the index name across all
	  // tables, and the Oracle query matches any index on the table.
	  if (dbtype == JDBCAdapter.DBType.MYSQL_TYPE)		  
	       ps = conn.prepareStatement("SHOW INDEX FROM " + tab_name + "");
	  else if (dbtype == JDBCAdapter.DBType.SYBASE_TYPE) {
		 ps = conn.prepareStatement("SELECT i.name from sysindexes i, sysobjects o WHERE i.name = ? AND o.id = i.id ");
		 ps.setString(1, index_name);
	  }
	  else if (dbtype == JDBCAdapter.DBType.ORACLE_TYPE) {
	      ps = conn.prepareStatement("SELECT INDEX_NAME FROM SYS.ALL_INDEXES WHERE TABLE_NAME = ?");
	      ps.setString(1, tab_name);
	  }
	  
	  ResultSet rs = this.getResultSet(ps);
	     
	  boolean index = rs.next();
	  if (rs != null){
		rs.close();
	  }
	  return index;
  }
  
  /** Executes the given prepared statement
   * @param ps is prepared statement .
   * @return result set
   * @exception SQLException
   */
  protected ResultSet getResultSet(PreparedStatement ps) throws SQLException{
	  ResultSet rs = ps.executeQuery();
	  return rs;
  }
	/** Called by constructor, to map JDBC field types to SQL index.
	 * (SQL index starts at 1 not 0)
	 */
	private void initTypesArray() throws SQLException {
		PreparedStatement ps = conn.prepareStatement((String) spec.sql.get("metaDataQuery"));
		try {
		logcat.debug("initTypesArray - created prepared statement for " + spec.sql.get("metaDataQuery"));
		ResultSetMetaData md = ps.executeQuery().getMetaData();
		int numCols = md.getColumnCount();
		logcat.debug("initTypesArray - table " + spec.dbtabname + " has #columns=" + numCols);
		// Sized numCols + 1 so it can be indexed directly by the 1-based SQL parameter index; slot
		// 0 is never used. Five columns give an array of six.
		fieldTypes = (int[]) Array.newInstance(int.class, numCols + 1);
		// A count mismatch only logs a warning. The exception below is thrown only when a
		// configured field got no matching column.
		if (numCols != fields.length) {
			logcat.warn("initTypesArray - expected " + fields.length + " columns in " + spec.getDbtabname() + ", but found " + numCols + " - perhaps this table was created for a different SCE application release?");
		}
		// Initialize all columns to -2 as not found.
		for (int i = 1; i < fieldTypes.length; i++) fieldTypes[i] = -2;
		// Metadata columns are matched to configured fields by name, so the table's column order
		// need not match the insert field order.
		for (int i = 1; i < fieldTypes.length; i++) {
			int type = md.getColumnType(i);
			String name = md.getColumnName(i);
			int sqlIndex = sqlIndexOfColumn(name);
			if (sqlIndex == -1)
				logcat.error("initTypesArray - could not find sql index for DB column named " + name);
			else {
				logcat.debug("initTypesArray - type of column " + i + "(" + md.getColumnName(i) + ") is " + type + "/" + md.getColumnTypeName(i) + " in SQL index " + sqlIndex);
				fieldTypes[sqlIndex] = type;
			}
		}
		// A slot still holding the -2 sentinel means no table column matched that field.
		for (int i = 1; i < fieldTypes.length; i++) {
			if (fieldTypes[i] == -2)
				throw new SQLException("field in SQL index " + i + " of " + spec.getName() + " - found no type");
		}
		} finally {
			ps.close();
		}
	}

	/** Returns SQL field number which matches DB column name, or -1 if none.
	 */
	private int sqlIndexOfColumn(String colName) {
		for (int i = 0; i < fields.length; i++) {
			// The configured name is trimmed and compared without case. The first match wins, and
			// its position is returned 1-based.
			if (fields[i].getName().trim().equalsIgnoreCase(colName))
				return i + 1;
		}
		return -1;
	}

  /** This method returns TRUE if the given table exists in current catalog/schema, FALSE otherwise.
   * @param tabName has table name.
   * @return indicates whether table exists
   * @exception SQLException
   */
	private boolean tableExists(String tabName) throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    // The table name is passed as a JDBC pattern, where "_" and "%" are wildcards, so a name
    // containing "_" can also match other tables.
    ResultSet rsTables = conn.getMetaData().getTables(getCatalogName(md.supportsCatalogsInTableDefinitions()),
    		                                             getSchemaName(md.supportsSchemasInTableDefinitions()),
                                                     tabName, null);
    try {
      boolean found = rsTables.next();
      return found;
    } finally {
      rsTables.close();
    }
	}
  /** This method is used to check whether a index is available on END_TIME column.
   * @param tabName is TableName.
   * @return indicates if an END_TIME index exists
   * @exception SQLException
   */
  public boolean indexIsEndtime(String tabName) throws SQLException{
 	 DatabaseMetaData md = conn.getMetaData();
 		ResultSet rsIndices = conn.getMetaData().getIndexInfo(getCatalogName(md.supportsCatalogsInTableDefinitions()),
                                                          getSchemaName(md.supportsSchemasInTableDefinitions()),
                                                          tabName, false, false);

    while (rsIndices.next()) {
      String indCol = rsIndices.getString(rsIndices.findColumn("COLUMN_NAME"));
      
      // A substring match, so any indexed column whose name contains END_TIME counts.
      if (indCol != null && indCol.indexOf("END_TIME") > -1)
      	return true;
    }
 	 return false;
  }

  /** This method checks whether the database supports Stored Procedures.
   * @param dbVersion hold the database name and its version.
   * @return indicates whether database supports stored procedures.
   * @exception SQLException
 */
  public boolean supportsStoredProcedures(StringBuffer dbVersion) throws SQLException {
	  boolean storedProceduresSupported = conn.getMetaData().supportsStoredProcedures();
	  if (!storedProceduresSupported)
		  dbVersion.append(conn.getMetaData().getDatabaseProductName() + " " + conn.getMetaData().getDatabaseProductVersion());
	  return storedProceduresSupported;
  }
  /** This method is used to check whether specified procedures are exist or not
   * @param procName is procedure name which needs to be checked.
   * @return whether procedure is there or not
   * @exception SQLException
 */
  public boolean isProcExists(String procName) throws SQLException {
  	DatabaseMetaData md = conn.getMetaData();
  	ResultSet rsProc = md.getProcedures(getCatalogName(md.supportsCatalogsInProcedureCalls()),
  			                                getSchemaName(md.supportsSchemasInProcedureCalls()),
                                        procName);

    while (rsProc.next()) {
      String name = rsProc.getString(rsProc.findColumn("PROCEDURE_NAME"));
      // A prefix match: any procedure whose name begins with procName counts.
      if (name != null && name.startsWith(procName))
        return true;
    }
  	return false;
  }
	/** This method returns the current catalog name for the database connection that is used for any table and index operations.
   * @param isSupported is just to check for Usage of Catalog in the existing connection instance.
   * @return the current catalog name
   * @exception SQLException
   */
  private String getCatalogName(boolean isSupported) throws SQLException {
  	// A null catalog tells DatabaseMetaData not to narrow the search by catalog.
  	String catalog = null;
  	if (isSupported)
  	  catalog = conn.getCatalog();
    return catalog;
  }
  /**This method will return the schema name .
   * @param isSupported to check the Usage of Schema in the existing connection instance.
    * @return schema name
     * @exception SQLException
     */
  private String getSchemaName(boolean isSupported) throws SQLException {
  	String schema = null;
  	// The upper-cased user option is used as schema only when the connection reports no catalog;
  	// otherwise null means no schema filter.
  	if (isSupported && conn.getCatalog() == null) {
      schema = ((String) dbInfo.getOptions().get("user")).toUpperCase();
    }
    return schema;
  }
  /** This method lists the existing tables matching the pattern, split into netflow and non-netflow tables.
   * @param tablesPattern will have its value like 'RC_NF_RDR_%'.
   * @param feature "RDR" for non-netflow tables, "NF" for netflow tables
   * @return existing tables list
   * @exception SQLException
   */
   public Iterator getExistingTablesByPattern(String tablesPattern,String feature) throws SQLException {

  	String[] USER_TABLES = {"TABLE"};
 		String NAME_PATTERN="NF";
  	DatabaseMetaData md = conn.getMetaData();
  	ResultSet rsProc = conn.getMetaData().getTables(getCatalogName(md.supportsCatalogsInTableDefinitions()),
  			                                            getSchemaName(md.supportsSchemasInTableDefinitions()),
                                                    tablesPattern, USER_TABLES);
    List existingTables = new ArrayList();
    while (rsProc.next()) {
      // The name is upper-cased, so the NF tests compare against upper case. "RPT_NF" ends with NF
      // and is listed only for "NF". A feature other than RDR or NF returns an empty iterator.
      String name =
        rsProc.getString(rsProc.findColumn("TABLE_NAME")).
        toUpperCase();
      if(feature.equalsIgnoreCase("RDR")){
        if (name != null && !name.startsWith(NAME_PATTERN) && !name.endsWith(NAME_PATTERN))
          existingTables.add(name);
      }else{
        if(feature.equalsIgnoreCase("NF")){
          if (name != null && (name.startsWith(NAME_PATTERN) ||  name.endsWith(NAME_PATTERN)))
           existingTables.add(name);
        }
      }
    }
  	return existingTables.iterator();

   }


  private Statement newStatement() throws SQLException {
    Statement s = conn.createStatement();
    s.setQueryTimeout(dbOperationsTimeout);
    return s;
  }

  /** Executes one single command.
	 * used to executes drop table not failing.
	 */
  public void executeUpdate(String sql) throws SQLException {
    // Autocommit stays on after this call, including for later batches on this connection.
    conn.setAutoCommit(true);
  	Statement s = conn.createStatement();
    try {
      s.executeUpdate(sql);
    } finally {
      s.close();
    }
    logcat.debug("executeUpdate - sql executed");
  }
  /** Executes one single netflow command automatically commits the database when client insert the Netflow data
   * @param sql specifies the Query to execute for Insert Netflow data
   * @exception SQLException
   */
  public void executeNetflowUpdate(String sql) throws SQLException {
      PreparedStatement ps = null;
      try {
          // Failures are only logged; the caller is not told that the update did not run.
          conn.setAutoCommit(true);
          ps = conn.prepareStatement(sql);
          ps.executeUpdate();
          logcat.debug("executeUpdate - sql executed");
          
      } catch(SQLException se) {
          logcat.error("Exception in executeNFUpdate ",se);
          return;
      } finally{
          if(ps != null)
              ps.close();
      }
  }
	/** Executes resultset or executeQuery for the given select query
	 * @returns the unique values in the given colum of select query
	 * @throws SQLException
	 */
	public HashSet<String> getResultSetForColumn(String sql, int column) throws SQLException {
		ResultSet rs = null;
		HashSet<String> setValues = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			setValues = new HashSet<String>();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				setValues.add(rs.getString(column));
			}
			logcat.debug("getResultSetForColumn - sql executed");
		}catch (SQLException e) {
			// SQL errors are logged and passed on. Duplicate values collapse, and column is 1-based.
			logcat.error("getResultSetForColumn - Exception " +e.getMessage());
			throw e;
		}finally{
			if (stmt != null)
				stmt.close();
			if (rs != null)
				rs.close();
		}
		return setValues;
	}

	/** Executes sequence of commands supplied as a String.
	 */
  public void executeUpdateSequence(String sql) throws SQLException {
    // The separator is a regular expression. Pieces that are empty after trimming, such as the one
    // after a trailing separator, are skipped. The commit is needed because the connection runs
    // with autocommit off.
    Pattern p = Pattern.compile(dbInfo.getCmdSeparator());
    String[] cmds = p.split(sql);
    Statement s = newStatement();
    int numcmds = 0;
    for (int i = 0; i < cmds.length; i++) {
      String cmd = cmds[i].trim();
      if (cmd.length() > 0) {
        logcat.debug("executeUpdateSequence - adding command " + cmd);
        s.addBatch(cmd);
        numcmds++;
      }
    }
    try {
      if (numcmds > 0) {
        logcat.debug("executeUpdateSequence - executing batch");
        s.executeBatch();
        commitBatch();
      }
      else {
        logcat.debug("executeUpdateSequence - empty batch");
      }
    } finally {
      s.close();
    }
  }
  /** This methods is used to execute a sequence of commands in batches of ten
   * @param sql Query
   * @throws SQLException
   */
  public void executeUpdateSequences(String sql) throws SQLException {
    // Executes and commits after every tenth non-empty command. With 23 commands the flushes come
    // after 10 and 20, and the last 3 run at the end. When the count is a multiple of ten, nothing
    // is left for the final flush.
    Pattern p = Pattern.compile(dbInfo.getCmdSeparator());
    String[] cmds = p.split(sql);
    Statement s = newStatement();
    int numcmds = 0;

    int batch_size = 10;
    for (int i = 0; i < cmds.length; i++) {
      String cmd = cmds[i].trim();
      if (cmd.length() > 0) {
        logcat.debug("executeUpdateSequence - adding command " + cmd);
        s.addBatch(cmd);
        numcmds++;
      }
      if (numcmds > 0 ) {
           if((numcmds >= batch_size )&&(numcmds % batch_size == 0)){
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
       
   if(numcmds % batch_size > 0 ){
      logcat.debug("executeUpdateSequence - executing Remaining batch with records less than batch_size");
      s.executeBatch();
      commitBatch();
      s.close();
      
   }
   
}

   /** Executes callable statement and returns retval for a stored procedures
	 * @param sql supplied as a String.
	 */
	public Object executeCallableStatement(String sql, int outParType) throws SQLException {
		// The first parameter of sql must be the out parameter, as in "{? = call f()}".
		CallableStatement cstmt = conn.createCallableStatement(sql);
		try {
			cstmt.registerOutParameter(1, outParType);
			cstmt.execute();
			return cstmt.getObject(1);
		} finally {
			cstmt.close();
		}
	}
	
	  /**This method is used to process the file content and executes a stored procedure for partition upgrade.
	 * @param params has the parameter details for the partition, separated by '|'.
	 * @param upgrade_proc is the upgrade procedure name
	 * @param db_type is the database type
	 * @exception SQLException in case of database fails
	 */
    public void executePartitionUpgradeCallableStatement(String params , String upgrade_proc,String db_type)throws SQLException{
           	
      // Tokens in params: config, tables, partitions, period, one ignored token, schema. The
      // procedure takes them as schema, tables, period, partitions. Missing tokens throw
      // NoSuchElementException, and non-numeric counts throw NumberFormatException. Other db_type
      // values do nothing.
      int period, partitions ;
  	  CallableStatement cstmt = null ;
  	  try{
    	    if(db_type.equalsIgnoreCase("MySQL"))
    	    {
      	      StringTokenizer stoken = new StringTokenizer(params, "|");
      	      cstmt = conn.createCallableStatement("{call " + upgrade_proc + "(?,?,?,?)}");
      	      stoken.nextToken();//ignore the first one ie : PARTITION_CONFIG
      	      String inputTables = stoken.nextToken().toUpperCase();
      	      cstmt.setString(2,inputTables);
      	      partitions = Integer.parseInt(stoken.nextToken());
      	      cstmt.setInt(4,partitions);
      	      period = Integer.parseInt(stoken.nextToken());
      	      cstmt.setInt(3,period);
      	      stoken.nextToken();
      	      String schemaName = stoken.nextToken();
      	      cstmt.setString(1, schemaName);
      	      cstmt.execute();
    		}
    }
    finally
    {
      if (cstmt != null)cstmt.close();
    }
  }
	  
	
	  /**This method is used to process the file content and executes a stored procedures for partition.
	 * @param params has the parameter details for creating partition, separated by '|'.
	 * @param prefix has the partition event prefix
	 * @param par_proc is the partition procedure name
	 * @param schedu_proc is the scheduled procedure name
	 * @param db_type is the database type
	 * @exception SQLException in case of database fails
	 */
    public void executePartitionCallableStatement(String params , String prefix,String par_proc,String schedu_proc, String db_type)throws SQLException{
    		
  	  int period, partitions ;
  	  String hours = null;
  	  String mins = null;
  	  CallableStatement cstmt = null ;
  	  
  	  
  	  try{
  		  if(db_type.equalsIgnoreCase("MySQL")){
  			  StringTokenizer stoken = new StringTokenizer(params, "|");
  			  // Procedure parameters: tables, partitions, period, schema, then the VARCHAR result.
  			  // The scheduling token is used only for the event below.
  			  cstmt = conn.createCallableStatement("{call " + par_proc + "(?,?,?,?,?)}");
  			  String parConfig = stoken.nextToken();
  			  String inputTables = stoken.nextToken().toUpperCase();
  			  cstmt.setString(1,inputTables);
  			  partitions = Integer.parseInt(stoken.nextToken());
  			  cstmt.setInt(2,partitions);
  			  period = Integer.parseInt(stoken.nextToken());
  			  cstmt.setInt(3,period);
  			  String scheduling = stoken.nextToken();
  			  String schemaName = stoken.nextToken();
  			  cstmt.setString(4,schemaName);
  			  cstmt.registerOutParameter(5, Types.VARCHAR);
  			  cstmt.execute();
  			  String  outParam = cstmt.getString(5);

  			  // The result holds three ';'-separated sections. A section is reported only when
  			  // longer than its fixed length, and its table list is the text after the first ':'
  			  // without its last character.
  			  String[] param = outParam.split(";");
  			  // Brackets become spaces and are trimmed, so "[PART_A]" becomes "PART_A", the suffix
  			  // of the event name.
  			  parConfig = parConfig.replace('[', ' ');
  			  parConfig = parConfig.replace(']', ' ').trim();

  			  if(param[0].length()>20){
  				  String[] tableNames = param[0].split(":");
  				  String table = tableNames[1].substring(0, tableNames[1].length() - 1);
  				  System.out.println("Partition has been created for " + table + " table(s)");
  				  // The old event is dropped first; otherwise CREATE EVENT IF NOT EXISTS would
  				  // keep the previous schedule.
  				  executeUpdate("DROP EVENT IF EXISTS " + prefix + "" + parConfig);

  				  // scheduling goes into an HOUR_MINUTE interval, so "2:30" runs the procedure
  				  // daily at 02:30 from today.
  				  String event = new StringBuffer("CREATE EVENT IF NOT EXISTS ").
      						append(prefix).append("").append(parConfig)
    							.append(" ON ")
                  .append("SCHEDULE EVERY 1 DAY STARTS CURDATE() + INTERVAL '")
    							.append(scheduling).append("' HOUR_MINUTE ")
                  .append("DO call ").append(schedu_proc).append("('")
  				        .append(schemaName).append("','").append(inputTables)
                  .append("',").append(period).append(",").append(partitions).append(")").toString();
  				  executeUpdate(event);
  				  logcat.debug("executePartitionCallableStatement: Partition Event sql query is: " + event );
  				  System.out.println(new StringBuilder().append("New Partition event ").append(prefix).append("").append(parConfig).append(" has been scheduled ").
    							append("for every day at ").append(scheduling).append(" .")
    							.toString());
  				  logcat.debug(new StringBuilder().append("DbInserter - executePartitionCallableStatement: New Partition event E_").append(parConfig).append("has ").
      							  append("been scheduled for every day at ").append(scheduling).append("  .")
      							  .toString());
  				  }

  			  if(param[1].length()>24){
  				  String[] non_Par = param[1].split(":");
  				  String non_Partitioned = non_Par[1].substring(0, non_Par[1].length() - 1);
  				  System.out.println( parConfig + " section Partition already exist for " + non_Partitioned + " table(s).");
  			  }

  			  if(param[2].length()>22){
  				  String[] non_Existing = param[2].split(":");
  				  String table_name = non_Existing[1].substring(0, non_Existing[1].length() - 1);
  				  System.out.println(parConfig + " section "+ table_name +" table(s) does not exists .");
  			  }
  			  }else if(db_type.equalsIgnoreCase("Oracle")){
  				  StringTokenizer stoken = new StringTokenizer(params, "|");
  				  cstmt = conn.createCallableStatement("{call " + par_proc + "(?,?,?,?)}");
  				  String parConfig = stoken.nextToken();
  				  String inputTables = stoken.nextToken().toUpperCase();
  				  cstmt.setString(1, inputTables);
  				  partitions = Integer.parseInt(stoken.nextToken());
  				  cstmt.setInt(2,partitions);
  				  period = Integer.parseInt(stoken.nextToken());
  				  cstmt.setInt(3,period);
  				  String scheduling = stoken.nextToken();

  				  // Requires exactly "H:MM". Any other form ends the JVM with status 1.
  				  String[] timeUnits = scheduling.trim().split(":");
  				  if(timeUnits.length == 2){

  					  hours = timeUnits[0];
  					  mins = timeUnits[1];
  				  }else{
  					  System.err.println("Invalid scheduler_time in " + parConfig + " section.");
  					  System.exit(1);
  				  }
  				  cstmt.registerOutParameter(4, Types.VARCHAR);
  				  cstmt.execute();
  				  String  outParam = cstmt.getString(4);
  				  String[] param = outParam.split(";");
  				  parConfig = parConfig.replace('[', ' ');
  				  parConfig = parConfig.replace(']', ' ').trim();

  				  if(param[0].length()>20){
  					  String[] tableNames = param[0].split(":");
  					  String table = tableNames[1].substring(0, tableNames[1].length() - 1);
  					  System.out.println("Partition has been created for " + table + " table(s)");

  					  // Quotes are doubled because this text sits inside a quoted literal.
  					  // Procedure P with config X gives "P(''X'',". Earlier jobs whose text starts
  					  // this way are deleted before the new submit.
  					  String event_JOB = new StringBuffer(schedu_proc).append("(").append("''").append(parConfig).append("'',").toString();
  					  String PROCEDURE =  new StringBuffer(event_JOB).append("''").append(inputTables).append("'',").append(partitions).append(",")
  					  .append(period).append(")").toString();
  					  executeUpdate("delete from sys.job$ where what like '"+event_JOB+"%'");
  					  
  					  // TRUNC(SYSDATE) + 2/24 + 30/1440 is today at 02:30. The interval repeats
  					  // the same time on each following day.
  					  String event_sql = new StringBuilder("DECLARE ").
  					  append("X NUMBER;").
  					  append("BEGIN").append(" SYS.DBMS_JOB.SUBMIT(").append("job        => X").
  					  append(",what       => '").append(PROCEDURE).append(";'").
  					  append(",next_date  => TRUNC(SYSDATE)+(").
  					  append(hours).append("/24)+(").append(mins).append("/(24*60))").
  					  append(",interval   => 'TRUNC(SYSDATE+1)+(").append(hours).append("/24)+(").append(mins).append("/(24*60))'").
  					  append(",no_parse   => FALSE);").append("END;").toString();
  					  
  					  executeUpdate(event_sql);
  					  System.out.println("New Partition job  has been scheduled " + parConfig + "for every day at " + scheduling);
  				  }

  				  if(param[1].length()>24){
  					  String[] non_Par = param[1].split(":");
  					  String non_Partitioned = non_Par[1].substring(0, non_Par[1].length() - 1);

  					  System.out.println( parConfig + " section Partition already exist for " + non_Partitioned + " table(s).");
  				  }

  				  if(param[2].length()>22){
  					  String[] non_Existing = param[2].split(":");
  					  String table_name = non_Existing[1].substring(0, non_Existing[1].length() - 1);
  					  System.out.println(parConfig + " section "+ table_name +" table(s) does not exists .");
  				  }
  				  }
  		  }finally{
  			  if (cstmt != null)cstmt.close();
  		  }
    }
	
    /**This method is to execute user defined select query
     * @param sql Query
     * @param clen specifies the length of the columns
     * @throws SQLException
     */
    protected void printExecuteQuery(String sql, int clen) throws SQLException {
      Statement s = newStatement();
      ResultSet rs = s.executeQuery(sql);
      prettyPrintResultSet(rs,clen);
      s.close();
    }
    
    /**This method is to execute Sybase Stored Procedure query
     * @param sql specifies Query to execute
     * @param clen specifies the length of the columns
     * @throws SQLException
     */
    protected void printsybaseExecuteprocedure(String sql, int clen) throws SQLException {
    	   
        Statement st = conn.createStatement();
    	boolean hasResults = st.execute(sql);
        do {
    	 if (hasResults) {
    	   ResultSet rs = st.getResultSet();
    	   prettyPrintResultSet(rs,clen);
           rs.close();
       }
        // getMoreResults returns false for an update count as well as at the end, so the loop
        // stops at the first result that is not a result set.
        hasResults = st.getMoreResults();
    } while (hasResults);
    st.close();
    }
        
    /**This method is to execute user defined select query
     * @param sql Query
     * @throws SQLException
     */
    public void printExecuteQuery(String sql) throws SQLException {
    	printExecuteQuery(sql,30);
	 }
    /**This method is to execute Sybase Stored Procedure query
         * @param sql specifies Query to execute
         * @throws SQLException
         */
    public void printsybaseExecuteprocedure(String sql) throws SQLException {
    	printsybaseExecuteprocedure(sql,60);
	 }

    
   /**This method is to execute user defined select query
    * @param sql Query
    * @param columnLen specifies the length of the columns
    * @throws SQLException
*/
    public void printColumnSizeExecuteQuery(String sql, int columnLen) throws SQLException {
      printExecuteQuery(sql,columnLen);
    }
    
    
    /**This method process the result set and is to print user defined select query output
     * @param rs specifies the output of Query executed
     * @param clen specifies the length of the columns
     * @throws SQLException
     */
    public void prettyPrintResultSet(ResultSet rs, int clen) throws SQLException {
      String result = "";

      ResultSetMetaData rmd = rs.getMetaData();
      if (rmd == null) return;

      int columnCount = rmd.getColumnCount();

      // print column headers
      for (int i = 1; i <= columnCount; i++) {
        // Padding and then keeping the rightmost clen characters fixes the width: with clen 5,
        // "ID" becomes "   ID" and "TIMESTAMP" becomes "STAMP". Null values print as "-".
        String tmp = StringUtils.leftPad(rmd.getColumnLabel(i), clen);
        result += StringUtils.right(tmp, clen) + "|";
      }
      result += "\n";
      // println after the embedded "\n" leaves a blank line after each printed line.
      System.out.println(result);

      result = "";
      for (int i = 1; i <= columnCount; i++) {
        result += StringUtils.leftPad("", clen, '-') + "+";
      }
      result += "\n";
      System.out.println(result);

      result = "";
      while (rs.next()) {
        for (int i = 1; i <= columnCount; i++) {
          Object val = rs.getObject(i);
          String tmp =  StringUtils.leftPad(val!=null ? val.toString():"-", clen);
          result += StringUtils.right(tmp, clen) + "|";
        }
        result += "\n";
        System.out.println(result);
        result = "";
      }
    }

    /** This method is to get the connection with the database.
	 */
	protected JdbcConnection openConnection(DBTable spec, DbInfo dbInfo, boolean blockingConnect) throws SQLException {
		// The label is used only for logging and for JdbcConnection.
		String tabName = spec != null ? spec.dbtabname : "no_db_table";
		logcat.debug("openConnection - opening connection for " + tabName);
    Properties connProperties = new Properties();
    connProperties.putAll(dbInfo.getConnOptions());

    JdbcConnection c = new JdbcConnection(dbInfo, connProperties,jdbcDriver, blockingConnect, tabName);
    logcat.debug("openConnection - got JdbcConnection for " + tabName);
		// Autocommit is off, so executed batches stay uncommitted until the Committer or
		// commitBatch commits them.
		c.setAutoCommit(false);
		logcat.debug("openConnection - set autocommit=false for " + tabName);
    if (spec != null) {
      // Prepared only for table inserters; all the ps* calls in the insert methods depend on it.
      c.makePrepareStatement((String) spec.sql.get("insert"));
      c.psSetQueryTimeout(dbOperationsTimeout);
      logcat.debug("openConnection - got Prepared Statement for " + tabName);
    }

		return c;
	}

  /** This method is to register the Driver  with Driver Manager for given driver.
  * When you register a driver with Driver Manager class, it saves that driver
  * in its own private list of drivers that it scans through whenever
  * you request a Connection object.
  */
  private void registerDriver(String driver) throws IOException {
    // The driver is static, so it is loaded and registered once per JVM and shared by all
    // inserters.
    if (jdbcDriver != null) return;  // once
    logcat.debug("registerDriver - registering " + driver);
    try {
      // Loaded from its jar through a separate class loader. The instance itself is handed to
      // JdbcConnection. Login timeout is a DriverManager-wide setting in seconds.
      jdbcDriver = (Driver) Class.forName(driver, true, driverJarLoader()).newInstance();
      DriverManager.setLoginTimeout(dbOperationsTimeout);
      DriverManager.registerDriver(jdbcDriver);
    } catch (Exception e) {
      logcat.fatal("registerDriver: ", e);
      throw new IOException(e.getMessage());
    }
    logcat.debug("driver registered");
  }

  /** This method is load to load the Drivers JAR.
   * @returns a ClassLoader that will load driver classes in the jar file
   * @throws MalformedURLException
   */
  private URLClassLoader driverJarLoader() throws MalformedURLException {
    // The driver jar is resolved as jarLocationDir/driverjarfile.
    URL u[] = new URL[]{(new File(jarLocationDir, dbInfo.getDriverjarfile())).toURL()};
    URLClassLoader loader = new URLClassLoader(u);
    return loader;
  }
/**This method will process the field array and adds a row to the current batch for fields supplied
     * @param values is array of field values.
     * @throws SQLException
     */
	public void insert(Object[] values) throws SQLException {
    int curSqlIndex = 1;
    int fieldNo = 0;
    // This overload only adds the row to the batch. It does not count toward batchSize, so the row
    // is executed by executeBatch or along with the next batch executed elsewhere. values must
    // follow the order of fields.
    synchronized (conn) {  //avoid getting the connection closed in between
      for (int i = 0; i < fields.length; i++) {
				conn.psSetObject(curSqlIndex, values[fieldNo++], fieldTypes[curSqlIndex]);
				curSqlIndex++;
			}
			conn.psAddBatch();
		}
	}
  /**This method will return the connection object
   * @return connection obect.
   */
  public JdbcConnection getConnectionObj(){
    return conn;
  }
  
  /**This method will process the field array and inserts a row to database for fields supplied.
   * Used for insertion of OSFP data.
   * @param values is array of field values.
   * @throws SQLException
   */
  public void insertOsfp(Object[] values) throws SQLException {
    int curSqlIndex = 1;
    int fieldNo = 0;
    synchronized (conn) {  //avoid getting the connection closed in between
      for (int i = 0; i < fields.length; i++) {
        conn.psSetObject(curSqlIndex, values[fieldNo++], fieldTypes[curSqlIndex]);
        curSqlIndex++;
      }

      conn.psAddBatch();
    }
    // With batchSize 100, the 100th row executes and clears the batch. With transSize 5, the
    // Committer is woken after five batches. A transSize of 0 leaves commits to the timer.
    synchronized (conn) {
      if (++curBatchSize >= batchSize) {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
        if (committer != null && transSize != 0 && curBatchNumber >= transSize) {
          synchronized (committer) {  //notify the Committer
            committer.notifyAll();
          }
        }
      }
    }
  }
  
   
  /* This method will process the field array and inserts a row to database for fields contined in rdr */
  public void insert(EncodedRDR rdr) throws SQLException {
    int curSqlIndex = 1;
    int fieldNo = 0;
    Object[] rdrValues = rdr.parseFieldArray();

    synchronized (conn) {  //avoid getting the connection closed in between
      for (int i = 0; i < fields.length; i++) {
        try {
          String source;
          // Columns with a source option are filled from RDR metadata and consume no RDR value. An
          // unrecognised source value binds nothing for that column.
          if ((source = (String) fields[i].options.get("source")) != null) {
            if (source.equalsIgnoreCase("timestamp")) {
              conn.psSetTimestamp(curSqlIndex,new Timestamp(rdr.getTimeStamp().getTime()));
            }
            else if (source.equalsIgnoreCase("recordsource"))
              conn.psSetInt(curSqlIndex,rdr.getSeBoxIPAsInt());
          }else {
            String overwrite_str;
            // The constant replaces the RDR value, but that value is still consumed so later
            // columns stay aligned.
            if ((overwrite_str = (String) fields[i].options.get("overwrite_str")) != null) {
              conn.psSetObject(curSqlIndex, overwrite_str, fieldTypes[curSqlIndex]);
              fieldNo++; //since we need to go to next element from rdr's array
            }
            else
            {
              if((i-1)>rdrValues.length)
              {
                // no value in the rdr for this column, use a default
                String colType = fields[i].getType();
                if (logcat.isDebugEnabled()) {
                  logcat.debug("Not found values for " + fields[i].getName() + " column. Updating with defult value");
                }
                // The default is an empty string for STRING columns and 0 for other typed columns.
                // No value is bound when the column type is null.
                if (colType != null && colType.equalsIgnoreCase("STRING"))
                  conn.psSetObject(curSqlIndex, "", fieldTypes[curSqlIndex]);
                else if (colType != null)
                  conn.psSetObject(curSqlIndex, 0, fieldTypes[curSqlIndex]);

              }
              else {
                conn.psSetObject(curSqlIndex, rdrValues[fieldNo++], fieldTypes[curSqlIndex]);
              }
            }
          }
          curSqlIndex++;
        }catch(Throwable t){
          logcat.error("insert err - Exception while inserting the rdr values "+ Arrays.toString(rdrValues)+", for the rdr tag = "+rdr.getTag() ,t);
          logcat.error("insert err (more details in next line), tag="+rdr.getTag()+", fieldNo-1=" + (fieldNo - 1) + " curSqlIndex=" + curSqlIndex + ", i=" + i, t);
          if (fieldNo > 0)
          logcat.error("insert err, tag=" + rdr.getTag()+",type=" + rdrValues[fieldNo - 1].getClass().getName() + ", field=" + (fieldNo - 1) + " val=" + rdrValues[fieldNo - 1] + ", type=" + fieldTypes[curSqlIndex]);
          // After logging, the failure is rethrown unchecked and the row is not added to the
          // batch.
          throw new RuntimeException(t);
        }
      }
      conn.psAddBatch();
    }

    if (++curBatchSize >= batchSize) {
      synchronized (conn) {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      if (committer != null && transSize != 0 && curBatchNumber >= transSize) {
        synchronized (committer) {
          committer.notifyAll();
        }
      }
    }
  }
  /** 
   * This method will get the values from IBucket instance and inserts a row to database. 
   * */
  public void insert(IBucket bucket) throws SQLException {
    int curSqlIndex = 1;
    int fieldNo = 0;
    Object[] bucketVals = bucket.getValues();
    synchronized (conn) {  //avoid getting the connection closed in between
      for (int i = 0; i < fields.length; i++) {
        try {
          String source;
          if ((source = (String) fields[i].options.get("source")) != null) {
            if (source.equalsIgnoreCase("bkt_lasttimestamp")) {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getLastTimeStamp()));
            } else if (source.equalsIgnoreCase("bkt_firsttimestamp")) {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getFirstTimeStamp()));
            } else if (source.equalsIgnoreCase("bkt_record_source"))
              conn.psSetInt(curSqlIndex, bucket.getRecordSource());
            else if(source.equalsIgnoreCase("bkt_bucketsize"))
              conn.psSetInt(curSqlIndex, bucket.getBucketSize());
            else if(source.equalsIgnoreCase("bkt_buckettimespan_sec"))
              conn.psSetLong(curSqlIndex, (bucket.getCheckpointTime()-bucket.getCreationTime())/1000);
            else if(source.equalsIgnoreCase("bkt_checkpointreason"))
              conn.psSetInt(curSqlIndex, bucket.getCheckpointReason());
          }
          else
          {
            conn.psSetObject(curSqlIndex, bucketVals[fieldNo++], fieldTypes[curSqlIndex]);
          }
          curSqlIndex++;
        }catch(Throwable t){
          logcat.error("insert err (more details in next line), bucket=" + bucket + ", fieldNo-1=" + (fieldNo - 1) + " curSqlIndex=" + curSqlIndex + ", i=" + i, t);
          logcat.error("insert err, type=" + bucketVals[fieldNo - 1].getClass().getName() + ", field=" + (fieldNo - 1) + " val=" + bucketVals[fieldNo - 1] + ", type=" + fieldTypes[curSqlIndex]);
          throw new RuntimeException(t);
        }
      }
      conn.psAddBatch();
    }

    if (++curBatchSize >= batchSize) {
      synchronized (conn) {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      if (committer != null && transSize != 0 && curBatchNumber >= transSize) {
        synchronized (committer) {
          committer.notifyAll();
        }
      }
    }

  }

  /** This method will takes an boolean value also as a argument
        * which will be used when arrtibute-value count does not match;
        * the bucket value at position fields.length-3 is skipped.
        * @param bucket instance of Ibucket.
      * @throws SQLException
      */
  public void insert(IBucket bucket, boolean check) throws SQLException {
    int curSqlIndex = 1;
    int fieldNo = 0;
    Object[] bucketVals = bucket.getValues();
    synchronized (conn) {  //avoid getting the connection closed in between
      for (int i = 0; i < fields.length; i++) {
        try {
          String source;
          if ((source = (String) fields[i].options.get("source")) != null) {
            if (source.equalsIgnoreCase("bkt_lasttimestamp")) {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getLastTimeStamp()));
            } else if (source.equalsIgnoreCase("bkt_firsttimestamp")) {
              conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getFirstTimeStamp()));
            } else if (source.equalsIgnoreCase("bkt_record_source"))
              conn.psSetInt(curSqlIndex, bucket.getRecordSource());
            else if(source.equalsIgnoreCase("bkt_bucketsize"))
              conn.psSetInt(curSqlIndex, bucket.getBucketSize());
            else if(source.equalsIgnoreCase("bkt_buckettimespan_sec"))
              conn.psSetLong(curSqlIndex, (bucket.getCheckpointTime()-bucket.getCreationTime())/1000);
            else if(source.equalsIgnoreCase("bkt_checkpointreason"))
              conn.psSetInt(curSqlIndex, bucket.getCheckpointReason());
          }
          else
          {
            // fieldNo counts bucket values consumed, not columns. When it reaches fields.length -
            // 3 that value is skipped, so with 10 fields bucketVals[7] is never written. The check
            // argument is not read.
            if (fieldNo == (fields.length-3)){
                fieldNo++;
            }
            conn.psSetObject(curSqlIndex, bucketVals[fieldNo++], fieldTypes[curSqlIndex]);
          }
          curSqlIndex++;
        }catch(Throwable t){
          logcat.error("insert err (more details in next line), bucket=" + bucket + ", fieldNo-1=" + (fieldNo - 1) + " curSqlIndex=" + curSqlIndex + ", i=" + i, t);
          logcat.error("insert err, type=" + bucketVals[fieldNo - 1].getClass().getName() + ", field=" + (fieldNo - 1) + " val=" + bucketVals[fieldNo - 1] + ", type=" + fieldTypes[curSqlIndex]);
          throw new RuntimeException(t);
        }
      }
      conn.psAddBatch();
    }

    if (++curBatchSize >= batchSize) {
      synchronized (conn) {
        conn.psExecuteBatch();
        conn.psClearBatch();
        curBatchSize = 0;
        curBatchNumber++;
      }
      if (committer != null && transSize != 0 && curBatchNumber >= transSize) {
        synchronized (committer) {
          committer.notifyAll();
        }
      }
    }
  }

  public int getNumColumns() { return fields.length; }


  private void fetchEmbeddedDbInfo(){
    HashMap insightDbInfoOtions;
    HashMap insightDbInfoConnOptions;

    Properties confFile = new Properties();
    try {
      // The flags come from insightdb.properties stored beside this class. new Boolean(String) is
      // true only for "true" in any case, and both flags stay false on IOException.
      confFile.load(DbInserter.class.getResourceAsStream("insightdb.properties"));
      isInsightDb = new Boolean(confFile.getProperty("is_insight_db"));
      isConnReqd = new Boolean(confFile.getProperty("is_conn_reqd"));

    }catch (IOException e1) {
      e1.printStackTrace();
    }
     insightDbInfoOtions = new HashMap();
     insightDbInfoConnOptions = new HashMap();
    try{
      if (isInsightDb)
      {
        insightSid = (String) dbInfo.getOptions().get("sid");
        String emptyInsightSid = "";
        insightUrl.append(dbInfo.getOptions().get("host")).append(":" + dbInfo.getOptions().get("port")).append("/" + emptyInsightSid);

        // Update dbInfo Object without taking sid.
        dbInfo.setUrl(insightUrl.toString());
        StringBuffer temp = new StringBuffer();
        temp.append(insightPassword);
        insightDbInfoOtions.put("user", insightUser);
        insightDbInfoOtions.put("host", dbInfo.getOptions().get("host"));
        insightDbInfoOtions.put("port", dbInfo.getOptions().get("port"));
        insightDbInfoOtions.put("getdate", dbInfo.getOptions().get("getdate"));
        insightDbInfoOtions.put("password", insightPassword);
        insightDbInfoOtions.put("sid", emptyInsightSid);
        // Options are replaced before the next lines read user and password, so the connection
        // options receive the fixed values set above.
        dbInfo.setOptions(insightDbInfoOtions);
        insightDbInfoConnOptions.put("user", dbInfo.getOptions().get("user"));
        insightDbInfoConnOptions.put("password", dbInfo.getOptions().get("password"));
        insightDbInfoConnOptions.put("relaxAutoCommit", dbInfo.getConnOptions().get("relaxAutoCommit"));
        dbInfo.setConnOptions(insightDbInfoConnOptions);
      }
    }catch(Exception e)
    {
      logcat.error("fetchEmbeddedDbInfo(): caught Exception", e);
    }
  }

  private void updateDbInfoObject(){
    HashMap insightDbInfoOtions;
    try{
      insightUrl.append(insightSid);
      dbInfo.setUrl(insightUrl.toString());
      insightDbInfoOtions = new HashMap();
      insightDbInfoOtions.put("user", insightUser);
      insightDbInfoOtions.put("host", dbInfo.getOptions().get("host"));
      insightDbInfoOtions.put("port", dbInfo.getOptions().get("port"));
      insightDbInfoOtions.put("getdate", dbInfo.getOptions().get("getdate"));
      insightDbInfoOtions.put("password", insightPassword);
      insightDbInfoOtions.put("sid", insightSid);
      dbInfo.setOptions(insightDbInfoOtions);
    }catch (Exception e){
      logcat.error("updateDbInfoObject(): caught Exception", e);
    }
  }

	public void doCommit() {
    logcat.debug("doCommit - got request to do the commit");
    // The conn lock is taken first, so the wake-up waits for any insert or batch in progress. The
    // Committer waits on its own monitor without holding conn, so this lock order cannot block it.
    synchronized (conn) {
	    logcat.debug("doCommit - got lock on connection");
      if (committer != null) {
        synchronized (committer) {  //notify the committer
		  logcat.debug("doCommit - got lock on committer");
          committer.notifyAll();
        }
      }
    }
  }

  class Committer extends Thread {
    private boolean stop = false;
    @Override
    public void run() {
      while (!stop) {
        try {
          synchronized (this) {
            // Sleeps commitInterval seconds, converted to milliseconds (5 becomes 5000). An insert
            // that reaches transSize batches, or a call to doCommit, wakes it early. The
            // constructor starts this thread only when commitInterval is positive, because wait(0)
            // would block until notified.
            wait(commitInterval * 1000);
          }
        } catch (InterruptedException e) {
          logcat.error("Committer run - interrupted wait",e);
        }
        // Executing and committing hold the conn monitor, the same lock the insert methods hold
        // while binding and adding rows, so a row is never half-bound while its batch runs.
        synchronized (conn) {
          // Rows added since the last full batch are executed first, so the commit below includes
          // them.
          if (curBatchSize > 0) {  //complete partial batch
            try {
              conn.psExecuteBatch();
              conn.psClearBatch();
              curBatchSize = 0;
              curBatchNumber++;
            } catch (SQLException e) {
              logcat.error("Committer run - cannot execute/clear batch", e);
            }
          }
          // A commit runs only when at least one batch was executed since the last round, so idle
          // rounds do nothing. The counter restarts below whether the commit succeeded or a
          // reconnect was tried.
          if (curBatchNumber != 0) {
            try {
              conn.commit();
            } catch (SQLException e) {
              logcat.error("Committer run - cannot commit - reconnecting",e);
              try {
                conn.reconnect();
              } catch (SQLException e1) {
                logcat.error("Committer run - cannot reconnect, waiting for next round",e1);
              }
            }
            curBatchNumber = 0;
          }
        }
      }
    }
    public void stopp() { stop = true; }
  }
  /** Executes the current batch.*/
  public void executeBatch() throws SQLException{
    // Neither clears the batch nor resets the batch counters.
    synchronized (conn) {
      conn.psExecuteBatch();
    }
  }
	/**
	 * Commit failures are logged and not rethrown.
	 */
	public void commitBatch() {
	    synchronized (conn) {
	      try {
			conn.commit();
		} catch (SQLException e) {
			 logcat.error("commitBatch - cannot commit", e);
		}
	    }
	  }
  /** Stops the Committer and waits for it to finish, then closes the connection.
   */
  public void close() {
    logcat.debug("close() - closing...");
    if (committer != null) {
      committer.stopp();
      synchronized (committer) {
        committer.notifyAll();
      }
      try {
        // Waits at most twice dbOperationsTimeout seconds (30 gives 60000 ms). The Committer,
        // woken above, runs one last round for pending rows and then exits.
        committer.join(dbOperationsTimeout * 2 * 1000);  // wait twice the timeout just to give sufficient time
      } catch (InterruptedException e) {
        logcat.warn("close() - joining committer interrupted, how weird!");
      }
    }
    if (conn != null) conn.close();
    logcat.debug("close() - closed connection");
  }

  public void UpdateTimeZone(String TableName , String DBname) throws IOException {
	  try {
    if(!"MYSQL_TYPE".equals(DBname) && !"SYBASE_TYPE".equals(DBname)){
      // Other databases get a TIMESTAMP literal; MySQL and Sybase get a plain quoted string. The
      // table must take exactly the time and the offset. SQL errors are passed on as an
      // IOException.
      String sql = "INSERT INTO "+TableName+" VALUES (TIMESTAMP'"+new Timestamp(System.currentTimeMillis())+"'," +Util.timeZoneOffset()+")";
      executeUpdate(sql);
    }
    else{
      String sql = "INSERT INTO "+TableName+" VALUES ('"+new Timestamp(System.currentTimeMillis())+"'," +Util.timeZoneOffset()+")";
      executeUpdate(sql);
    }
	  }catch(SQLException e){
		 System.err.println("Error while  DB operation: " + e.getMessage());
		 throw new IOException(e.getMessage());
	  }
  }

/** Insert function to Insert Netflow record
 * @param nfr
 * @see by default column index is started with 0  
 * @throws SQLException
 */
public void insertNF(ArrayList nfr) throws SQLException {
      int curSqlIndex = 1;
      int  fieldNo=1;
      synchronized (conn) { 
          for (int i = 0; i < fields.length;i++) {
        	  try {
        		  String source;
        		  if ((source = (String) fields[i].options.get("source")) != null) {
        			  if (source.equalsIgnoreCase("timestamp")) {
        				  // This stores the insertion time, not a time taken from the record.
        				  conn.psSetTimestamp(curSqlIndex, new Timestamp(System.currentTimeMillis()));
        			  }
        			  else if (source.equalsIgnoreCase("recordsource"))
                          		conn.psSetInt(curSqlIndex,Integer.parseInt(nfr.get(1).toString()));
        			  else if (source.equalsIgnoreCase("ipaddress"))
        				  conn.psSetLong(curSqlIndex,Util.ipToLong(nfr.get(i-1).toString()));
        			  else if (source.equalsIgnoreCase("unsigned64"))
        				  conn.psSetBigDecimal(curSqlIndex,Util.converttoUnsignedLong(nfr.get(i-1).toString()));
        		  }else {
        			  // Field i reads nfr element i - 1, so field 0 must carry a source option;
        			  // otherwise this would read index -1.
        			  conn.psSetObject(curSqlIndex,nfr.get(i-1),fieldTypes[curSqlIndex]);
        		  }
        		  curSqlIndex++;
        	  }catch(Throwable t){
        		  logcat.error("insert err - Exception while inserting the Netflow record with values "+ nfr.toString(),t);
        		  logcat.error("insert err (more details in next line), tag=, fieldNo-1=" +(fieldNo -1) + " curSqlIndex=" + curSqlIndex + ", i=" +(i-1), t);
        		  logcat.error("insert err, tag=" + ",type=" + nfr.get(i).getClass().getName() + ", field=" + i+ " val=" + nfr.get(i) + ", type=" + fieldTypes[curSqlIndex]);
        		  throw new RuntimeException(t);
        	  }
          }
          conn.psAddBatch();
      }

      if (++curBatchSize >= batchSize) {
          synchronized (conn) {
              conn.psExecuteBatch();
              conn.psClearBatch();
              curBatchSize = 0;
              curBatchNumber++;
          }
          if (committer != null && transSize != 0 && curBatchNumber >= transSize) {
              synchronized (committer) {
                  committer.notifyAll();
              }
          }
      }


  }
 
}
