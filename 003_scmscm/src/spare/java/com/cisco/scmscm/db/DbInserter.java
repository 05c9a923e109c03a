/*
 * Loads a JDBC driver from a jar file, opens one connection and writes rows into a single
 * configured table using a prepared insert statement, grouping rows into batches and batches into
 * transactions. Rows come from three kinds of input (decoded RDRs, aggregation buckets and flow
 * records), and each column is filled either from the next input value or from a per-column
 * "source" option. The row and batch counters are shared with an optional Committer thread.
 * Inserters add to the batch and wake the Committer, and the Committer executes and commits on a
 * timer or when woken, always holding the connection lock. Other methods run ad hoc SQL, check
 * tables, procedures and indexes through metadata, and print query results.
 */
package com.cisco.scmscm.db;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Build an instance with the table constructor for inserts, or with the no-table constructor for
 * ad hoc SQL only. Call close when done, so pending rows are committed and the Committer thread
 * stops.
 */
public class DbInserter {
	
	private Logger logcat;
	/**
	 * Stays null when commitInterval is not positive, and for the no-table constructor; commits
	 * then happen only through doCommit or close.
	 */
	private Committer committer = null;
	private DBTable spec;
	
	private DbInfo dbInfo;
	private JdbcConnection conn;
	
	/**
	 * Column definitions in the order of the table spec. Position i here is SQL parameter i+1 in
	 * the insert statement.
	 */
	private DBColumn[] fields;

	// records how many rows are in the current batch
	private int curBatchSize = 0;

	// records how many batches have been executed but not committed yet
	private int curBatchNumber = 0;
	
	/**
	 * Static, so the first instance in the JVM loads the driver and every later instance reuses
	 * it, whatever driver its own DbInfo names.
	 */
	private static Driver jdbcDriver=null;
	/**
	 * Indexed by 1-based SQL parameter position, with slot 0 unused; holds the java.sql.Types code
	 * that psSetObject uses for each column.
	 */
	private int[] fieldTypes;
	private int dbOperationsTimeout;
	private String jarLocationDir;
	/**
	 * Rows per JDBC batch; transSize is the number of executed batches after which the Committer
	 * is woken early.
	 */
	private int batchSize;
	private int transSize;
	private int commitInterval;

	/**
	 * @throws SQLException If creating or inspecting the table fails.
	 * @throws IOException Might happen if there is a problem with the driver jar file.
	 */
	public DbInserter(DBTable spec, DbInfo dbInfo, int dbOperationsTimeout, String jarLocationDir, 
										int batchSize, int transSize, int commitInterval, boolean blockingConnect) 
										throws SQLException, IOException {
		this.spec = spec;
		this.dbInfo = dbInfo;
		this.dbOperationsTimeout = dbOperationsTimeout;
		this.jarLocationDir = jarLocationDir;
		this.batchSize = batchSize;
		this.transSize = transSize;
		this.commitInterval = commitInterval;
		logcat = Logger.getLogger(getClass().getName() + "." + spec.dbtabname);
		logcat.debug("DbInserter - start");
		
		// The driver must be registered before openConnection, because the connection is built
		// from the static jdbcDriver.
		registerDriver(dbInfo.getDriver());
		logcat.debug("DbInserter - registered driver");
		conn = openConnection(spec, dbInfo, blockingConnect);
		logcat.debug("DbInserter - opened connection");
		
		// Copies the spec's field list into an array so the insert loops index it directly.
		fields = (DBColumn[])Array.newInstance(DBColumn.class, spec.fields.size());
		for(int i=0; i<spec.fields.size(); i++) {
			fields[i] = (DBColumn)spec.fields.get(i);
		}
		// Runs after the connection is open and the fields array is filled, since initTypesArray
		// matches database columns against fields.
		createDbObjects();
		logcat.debug("DbInserter - created db objects");

		// With no Committer, rows reach the database only when doCommit or close flushes them, or
		// when a full batch is executed; commits come only from those flushes.
		if(commitInterval<=0) {
			logcat.debug("DbInserter - commitInterval non-positive, not creating Committer");
		}
		else {
			committer = new Committer();
			committer.setName("cmmtr/" + spec.dbtabname);
			// Daemon, so a running Committer does not keep the JVM alive; close joins it to get a
			// final flush.
			committer.setDaemon(true);
			committer.start();
		}
	}
	
	public DbInserter(DbInfo dbInfo, int dbOperationsTimeout, String jarLocationDir, 
			int batchSize, int transSize, int commitInterval, boolean autoCommit) 
			throws SQLException, IOException {
		this.dbInfo = dbInfo;
		this.dbOperationsTimeout = dbOperationsTimeout;
		this.jarLocationDir = jarLocationDir;
		this.batchSize = batchSize;
		this.transSize = transSize;
		this.commitInterval = commitInterval;
		logcat = Logger.getLogger(getClass().getName());
		logcat.debug("DbInserter - start");
		
		registerDriver(dbInfo.getDriver());
		logcat.debug("DbInserter - registered driver");
		// Null spec means no insert statement is prepared, and the fields, fieldTypes and
		// committer stay unset, so only the SQL helper methods apply here.
		conn = openConnection(null, dbInfo, false);
		// openConnection turns autocommit off; this overrides it with the caller's choice.
		conn.setAutoCommit(autoCommit);
		logcat.debug("DbInserter - opened connection");
	}

	
	public void createDbObjects() throws SQLException {
		
		// The table is created only if the spec asks for it and a metadata lookup does not already
		// find it. Index creation runs only together with table creation.
		if(!spec.createtable) {
			logcat.debug("createDbObjects - createTable is false in " + spec.dbtabname + ", not creating");
		}
		else {
			logcat.debug("createDbObjects - asked to create table " + spec.dbtabname);
			if(tableExists(spec.dbtabname)) {
				logcat.debug("createDbObjects - table " + spec.dbtabname + " already exists");
			}
			else {
				executeUpdateSequence((String) spec.sql.get("createTable"));
				executeUpdateSequence((String) spec.sql.get("createIndexes"));
			}
		}
		
		logcat.debug("createDbObjects - calling initTypesArray");
		initTypesArray();
		logcat.debug("createDbObjects - finished initTypesArray");

	}

	public String getDBColumnType(String col_name,String tab_name)throws SQLException {
		
		// Runs a full select only to read result metadata; the returned name is the driver's type
		// name for the single selected column.
		PreparedStatement ps = conn.prepareStatement("SELECT " + col_name + " FROM " + tab_name);
		try {
			ResultSet rs = ps.executeQuery();
			try {
				ResultSetMetaData md = rs.getMetaData();
				
				String type=md.getColumnTypeName(1);
			
				return type;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Builds fieldTypes from the metadata of the spec's metaDataQuery. Database columns are
	 * matched to fields by name, ignoring case, not by position. For example, with fields [A,B]
	 * and database columns in order B,A, slot 2 gets B's type and slot 1 gets A's.
	 */
	private void initTypesArray() throws SQLException {
		PreparedStatement ps = conn.prepareStatement((String) spec.sql.get("metaDataQuery"));
		try {
		logcat.debug("initTypesArray - created prepared statement for " + spec.sql.get("metaDataQuery"));
		ResultSetMetaData md = ps.executeQuery().getMetaData();
		int numCols = md.getColumnCount();
		logcat.debug("initTypesArray - table " + spec.dbtabname + " has #columns=" + numCols);
		// Length is numCols+1 so slots 1..numCols line up with 1-based SQL indices.
		fieldTypes = (int[])Array.newInstance(int.class, numCols + 1);
		// A count mismatch is only a warning here; a field the query does not return is caught by
		// the -2 check below.
		if(numCols != fields.length)
			logcat.warn("initTypesArray - expected " + fields.length + " columns in " + 
						spec.getDbtabname() + ", but found " + numCols + 
						" - perhaps this table was created for a different SCE application release?");
		// this initialization is just to let us check later if the table has some unmatched field
		for(int i=1;i<fieldTypes.length;i++)
			fieldTypes[i] = -2;
		for(int i=1;i<fieldTypes.length;i++) {
			int type = md.getColumnType(i);
			String name = md.getColumnName(i);
			// sqlIndex is 1 - based
			int sqlIndex = sqlIndexOfColumn(name);
			// A database column with no matching field is logged and skipped; it does not abort
			// the scan.
			if(sqlIndex==-1) 
				logcat.error("initTypesArray - could not find sql index for DB column named " + name);
			else {
				logcat.debug("initTypesArray - type of column " + i + "(" + md.getColumnName(i) + ") is " 
								+ type + "/" + md.getColumnTypeName(i) + " in SQL index " + sqlIndex);
				fieldTypes[sqlIndex] = type;
			}
		}
		// now make sure all field types were set
		for(int i=1;i<fieldTypes.length;i++) {
			// Any slot still at -2 means a field had no matching database column, so setup fails
			// with an SQLException.
			if(fieldTypes[i] == -2)
				throw new SQLException("field in SQL index " + i + " of " + 
											spec.getName() + " - found no type");
		}
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Find out the index for a column name. 
	 * @param colName column name
	 * @return 1-based index of the column in fields, or -1 if no field has that name
	 */
	private int sqlIndexOfColumn(String colName) {
		for(int i=0; i<fields.length; i++) {
			if(fields[i].getName().equalsIgnoreCase(colName))
				return i+1;
		}
		return -1;
	}
	
	private boolean tableExists(String tabName) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// The table name goes in as a JDBC pattern, so any row returned counts as existence.
		// Catalog and schema are passed only when the database supports them in table definitions.
		ResultSet rsTables = conn.getMetaData().getTables(getCatalogName(md.supportsCatalogsInTableDefinitions()),
				getSchemaName(md.supportsSchemasInTableDefinitions()), tabName, null);
		try {
			boolean found = rsTables.next();
			return found;
		} finally {
			rsTables.close();
		}
	}
	
	public boolean indexIsEndtime(String tabName) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		// True as soon as any index column name contains END_TIME; a table without such an index
		// scans all rows and returns false.
		ResultSet rsIndices = conn.getMetaData().getIndexInfo(getCatalogName(md.supportsCatalogsInTableDefinitions()),
			getSchemaName(md.supportsSchemasInTableDefinitions()), tabName, false, false);
		while(rsIndices.next()) {
			String indCol = rsIndices.getString(rsIndices.findColumn("COLUMN_NAME"));
			if(indCol!=null && indCol.indexOf("END_TIME") > -1)
				return true;
		}
		return false;
	}	
	
	public boolean supportsStoredProcedures(StringBuffer dbVersion) throws SQLException {
		// The product name and version are appended to the caller's buffer only when procedures
		// are not supported, so the caller can report which database lacks them.
		boolean storedProceduresSupported = conn.getMetaData().supportsStoredProcedures();
		if (!storedProceduresSupported)
			dbVersion.append(conn.getMetaData().getDatabaseProductName() + " " + conn.getMetaData().getDatabaseProductVersion());
		return storedProceduresSupported;
	}

	public boolean isProcExists(String procName) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		ResultSet rsProc = md.getProcedures(getCatalogName(md.supportsCatalogsInProcedureCalls()),
				getSchemaName(md.supportsSchemasInProcedureCalls()), procName);
		while(rsProc.next()) {
			String name = rsProc.getString(rsProc.findColumn("PROCEDURE_NAME"));
			// Prefix match, so a name that only starts with procName also counts as existing.
			if(name!=null && name.startsWith(procName)) 
				return true;
		}
		return false;
	}

		
	private String getCatalogName(boolean isSupported) throws SQLException {
		String catalog = null;
		if (isSupported) 
			catalog = conn.getCatalog();
		return catalog;
	}
	
	/**
	 * A schema is used only when the database supports schemas and there is no catalog. It is then
	 * the configured user option in upper case.
	 */
	private String getSchemaName(boolean isSupported) throws SQLException {
		String schema = null;
		if (isSupported)	{
			if(conn.getCatalog() == null)
				schema = ((String)dbInfo.getOptions().get("user")).toUpperCase(); // in oracle user name is 
		}														// always an uppercase string
		return schema;
	}
	
	/**
	 * The feature filter decides which table names are kept. "RDR" keeps names that neither start
	 * nor end with NF, and "NF" keeps only those that do; any other value yields an empty
	 * iterator. For example, NF_FLOWS is kept only for "NF".
	 */
	public Iterator getExistingTablesByPattern(String tablesPattern,String feature) throws SQLException {
		final String[] USER_TABLES = new String[]{"TABLE"};
		final String NAME_PATTERN="NF"; 
		
		DatabaseMetaData md = conn.getMetaData();
		
		ResultSet rsProc = conn.getMetaData().getTables(getCatalogName(md.supportsCatalogsInTableDefinitions()),
				getSchemaName(md.supportsSchemasInTableDefinitions()),
				tablesPattern, USER_TABLES);
		List existingTables = new ArrayList();
		while(rsProc.next()) {
				
			String name = rsProc.getString(rsProc.findColumn("TABLE_NAME")).toUpperCase();
			if(feature.equalsIgnoreCase("RDR")){
				if(name != null && !name.startsWith(NAME_PATTERN) && !name.endsWith(NAME_PATTERN))
				existingTables.add(name);
			}
			else if(feature.equalsIgnoreCase("NF")){
				if(name != null && (name.startsWith(NAME_PATTERN) || name.endsWith(NAME_PATTERN)))
				existingTables.add(name);
			}
		}
		return existingTables.iterator();
	}
	
	/**
	 * Every statement made here carries the configured timeout, in seconds, as its query timeout.
	 */
	private Statement newStatement() throws SQLException {
		Statement s = conn.createStatement();
		s.setQueryTimeout(dbOperationsTimeout);
		return s;
	}
	
	public void executeUpdate(String sql) throws SQLException {
		// Forces autocommit on so the single update takes effect immediately, and leaves the
		// connection in that mode afterwards.
		conn.setAutoCommit(true);
		Statement s = conn.createStatement();
		try {
			s.executeUpdate(sql);
		} finally {
			s.close();
		}
		logcat.debug("executeUpdate - sql executed");
	}
	
	//Netflow
	public void executeNetflowUpdate(String sql) throws SQLException {
		// Errors are logged and not rethrown, so callers cannot tell from the call whether the
		// update ran.
		PreparedStatement ps = null;
		try {
				conn.setAutoCommit(true);
				ps=  conn.prepareStatement(sql);
				ps.executeUpdate();
				logcat.debug("executeUpdate - sql executed");
			}
			catch (SQLException se)
			{
				logcat.error("Exception in executeNFUpdate ",se);
			}
			finally
			{

				if (ps != null)
					ps.close();
			}
	}//Netflow
	
	//For Query Table
	
		public HashSet<String> getResultSetForColumn(String sql,int column) throws SQLException {
			ResultSet rs = null;
			HashSet <String> setValues = null;
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				setValues = new HashSet<String>();
				rs = stmt.executeQuery(sql);
				while(rs.next())
				{
					setValues.add(rs.getString(column));
				}
				logcat.debug("getResultSetForColumn - sql executed");
			}
			catch (SQLException e)
			{
				logcat.error("getResultSetForColumn - Exception " + e.getMessage());
				throw e;
			}
			finally
			{
				if (stmt != null)
				stmt.close();
				if (rs != null)
				rs.close();
			}
			
			return setValues;
		}
	//For Query Table
	
	
	public void executeUpdateSequence(String sql) throws SQLException {
		// The separator from DbInfo is a regular expression. Each piece is trimmed and empty
		// pieces are dropped, so a trailing separator adds no empty command.
		Pattern p = Pattern.compile(dbInfo.getCmdSeparator());
		String[] cmds = p.split(sql);
		Statement s = newStatement();
		int numcmds = 0;
		for(int i=0;i<cmds.length;i++) {
			String cmd = cmds[i].trim();
			if(cmd.length() > 0) {
				logcat.debug("executeUpdateSequence - adding command " + cmd);
				s.addBatch(cmd);
				numcmds++;
			}
		}
		try {
			// An input with no non-blank command sends no batch and commits nothing.
			if(numcmds > 0) {
				logcat.debug("executeUpdateSequence - executing batch");
				s.executeBatch();
				// Commits right after the batch because the connection normally runs with
				// autocommit off.
				commitBatch();
			}
			else
				logcat.debug("executeUpdateSequence - empty batch");
		} finally {
			s.close();
		}
	}
	public Object executeCallableStatement(String sql, int outParType) throws SQLException{
		CallableStatement cstmt = conn.createCallableStatement(sql);
		try {
			// The SQL must have its output parameter at position 1, with the given java.sql.Types
			// code.
			cstmt.registerOutParameter(1, outParType);
			cstmt.execute();
			return cstmt.getObject(1);
		} finally {
			cstmt.close();
		}
	} 

	/**
	 * params holds six pipe-separated tokens in this order: section name, input tables, partition
	 * count, period, schedule time and schema name. Fewer tokens throw NoSuchElementException.
	 */
	public void executePartitionCallableStatement(String params,String prefix,String par_proc,String schedu_proc) throws SQLException{
		CallableStatement cstmt = null;
		try{
			StringTokenizer stoken = new StringTokenizer(params,"|");
			cstmt = conn.createCallableStatement("{call " + par_proc+"(?,?,?,?,?)}");
			String parConfig = stoken.nextToken();
			String inputTables = stoken.nextToken().toUpperCase();
			cstmt.setString(1, inputTables);
			int partitions = Integer.parseInt(stoken.nextToken());
			cstmt.setInt(2, partitions);
			int period = Integer.parseInt(stoken.nextToken());
			cstmt.setInt(3, period);
			// The scheduling token is not bound to the procedure; it is used only in the event's
			// schedule clause.
			String scheduling = stoken.nextToken();  
			String schemaName = stoken.nextToken();  
			cstmt.setString(4, schemaName);
			cstmt.registerOutParameter(5, Types.VARCHAR);
			cstmt.execute();
			String outParam = cstmt.getString(5); 
			// The reply text from output parameter 5 picks the branch: MINOR after the first
			// character is printed as is; the PARTINIONED TABLES: prefix with more text means new
			// partitions; the bare prefix means they already exist.
			if(outParam.indexOf("MINOR")>0)
				System.out.println(outParam);
			else if(outParam.startsWith("PARTINIONED TABLES:") && outParam.length()>20){
				// Brackets are stripped so the section name can form part of the event name. For
				// example, [daily] becomes daily, giving the event prefix+daily.
				parConfig = parConfig.replace('[', ' ');
				parConfig = parConfig.replace(']',' ').trim();
				// Takes the text after the first colon and drops its final character. For example,
				// "PARTINIONED TABLES: A,B;" yields A,B.
				String tableNames = outParam.substring(outParam.indexOf(":")+1,outParam.length()-1).trim(); 	
				System.out.println("Partition has been created for "+tableNames+" table(s)");
				// Dropping the event before creating it makes a rerun replace the old schedule
				// rather than keep it.
				executeUpdate("DROP EVENT IF EXISTS "+prefix+""+parConfig);
				String event_sql = "CREATE EVENT IF NOT EXISTS "+prefix+""+parConfig + 
				" ON " + "SCHEDULE EVERY 1 DAY STARTS CURDATE() + INTERVAL '"+scheduling+"' HOUR_MINUTE " + 
				"DO call "+schedu_proc+"('"+schemaName+"','"+inputTables+"',"+period+","+partitions+")";   
				executeUpdate(event_sql);
				logcat.debug("executePartitionCallableStatement: Partition Event sql query is: "+event_sql);
				System.out.println("New Partition event "+prefix+""+parConfig+" has been scheduled "+
						"for every day at "+scheduling +" IST");
				logcat.debug("DbInserter - executePartitionCallableStatement: New Partition event E_"+
						parConfig + "has "+"been scheduled for every day at "+scheduling+" IST.");
			}//partition already exist
			else if(outParam.startsWith("PARTINIONED TABLES:")){
				System.out.println("Partition already exist for "+parConfig+" section table(s).");
				logcat.debug("DbInserter - executePartitionCallableStatement: Partition already exist for "+parConfig+
						" section table(s).");
			}
		}finally{
			if(cstmt != null)
				cstmt.close();
		}
	}
	
	protected void printExecuteQuery(String sql,int clen) throws SQLException {
		Statement s = newStatement();
		// The statement is closed only after printing completes without an exception.
		ResultSet rs = s.executeQuery(sql);
		prettyPrintResultSet(rs, clen);
		s.close();
	}
	
	public void printExecuteQuery(String sql) throws SQLException {
		printExecuteQuery(sql,30);
	}
	
	public void printColumnSizeExecuteQuery(String sql,int columnLen) throws SQLException {
		printExecuteQuery(sql,columnLen);
	}
	
	/**
	 * Every cell is left-padded to clen and then cut to its last clen characters, so long values
	 * lose their start. For example, abcdefg with clen 5 prints cdefg. Null values print as -.
	 */
	public void prettyPrintResultSet(ResultSet rs,int clen) throws SQLException {
		String result = "";
		ResultSetMetaData rmd = rs.getMetaData();
		if(rmd==null) return;
		int columnCount = rmd.getColumnCount();
		for(int i=1;i <= columnCount; i++) {
			String tmp = StringUtils.leftPad(rmd.getColumnLabel(i), clen);
			result += StringUtils.right(tmp, clen) + "|";
		}
		result += "\n";
		// TODO do not use System.out!
		System.out.println(result);
		result = "";
		for(int i=1;i <= columnCount; i++) {
			result += StringUtils.leftPad("", clen, '-') + "+";
		}
		result += "\n";
		System.out.println(result);
		result = "";
		while(rs.next()) {
			for(int i=1;i <= columnCount; i++) {
				Object val = rs.getObject(i);
				String tmp = StringUtils.leftPad(val != null ? val.toString() : "-", clen);
				result += StringUtils.right(tmp, clen) + "|";
			}
			// The row already ends in a newline and println adds another, so printed rows are
			// separated by blank lines.
			result += "\n";
			System.out.println(result);
			result = "";
		}
	}

	protected JdbcConnection openConnection(DBTable spec, DbInfo dbInfo, boolean blockingConnect) throws SQLException {
		String tabName = spec!=null ? spec.dbtabname : "no_db_table";
		logcat.debug("openConnection - opening connection for " + tabName);
		Properties connProperties=new Properties();
		// Connection options from DbInfo become the driver's connection properties.
		connProperties.putAll(dbInfo.getConnOptions());
		JdbcConnection c = new JdbcConnection(dbInfo,connProperties,jdbcDriver, blockingConnect, tabName);
		logcat.debug("openConnection - got JdbcConnection for " + tabName);
		// Autocommit off lets batches accumulate into one transaction that the Committer or
		// flushPending commits.
		c.setAutoCommit(false);
		logcat.debug("openConnection - set autocommit=false for " + tabName);
		if(spec != null) {
			// Only table inserters get the prepared insert statement from the spec's insert SQL,
			// with the query timeout applied to it.
			c.makePrepareStatement((String)spec.sql.get("insert"));
			c.psSetQueryTimeout(dbOperationsTimeout);
			logcat.debug("openConnection - got Prepared Statement for " + tabName);
		}
		return c;
	}
	
	private void registerDriver(String driver) throws IOException {
		if(jdbcDriver!=null)
			return;
		logcat.debug("registerDriver - registering " + driver);
		try {
			// Loads the driver class through a class loader over the configured jar, so the driver
			// need not be on the application class path.
			jdbcDriver = (Driver)Class.forName(driver,true,driverJarLoader()).newInstance();
			// The login timeout is global to DriverManager and uses the same seconds value as
			// query timeouts.
			DriverManager.setLoginTimeout(dbOperationsTimeout);
			DriverManager.registerDriver(jdbcDriver);
		} catch(Exception e) {
			logcat.fatal("registerDriver: ", e);
			// Any failure while loading or registering the driver is reported as IOException
			// carrying the original message.
			throw new IOException(e.getMessage());
		}
		logcat.debug("driver registered");
	}

	private URLClassLoader driverJarLoader() throws MalformedURLException {
		URL[] u = new URL[]{ new File(jarLocationDir, dbInfo.getDriverjarfile()).toURL() };
		URLClassLoader loader = new URLClassLoader(u);
		return loader;
	}

	/**
	 *  Insert a new row 
	 * @param values An array that contains the values to be inserted,
	 * 				 must match in length and ordering DBColumn[] fields member
	 * @throws SQLException If any of the database operations fails
	 */
	public void insert(Object[] values) throws SQLException {
		int curSqlIndex = 1;
		int fieldNo = 0;
		
		// Values map one to one onto SQL parameters. This path adds the row to the batch but does
		// not count it toward batchSize.
		synchronized(conn) {
			for (int i = 0; i < fields.length; i++) {
				conn.psSetObject(curSqlIndex, values[fieldNo++], fieldTypes[curSqlIndex]);
				curSqlIndex++;
			}
			conn.psAddBatch();
		}
	
	}
	
	public void insert(EncodedRDR rdr) throws SQLException {

		// SQL table column indices are 1-based
		int curSqlIndex = 1;
		int fieldNo = 0;
		// go parse the RDR from the byte array
		Object[] rdrValues = rdr.parseFieldArray();
		
		synchronized(conn) {
			for (int i = 0; i < fields.length; i++) {
				try {
					String source;
					// A source column takes its value from the RDR header and consumes no entry
					// from rdrValues. For example, with fields [ts(source=timestamp), a,
					// b(overwrite_str=x), c] and values [v0,v1,v2], SQL index 1 gets the
					// timestamp, 2 gets v0, 3 gets x and 4 gets v2.
					if((source = (String) fields[i].options.get("source")) != null) {
						if(source.equalsIgnoreCase("timestamp")) { // RDR timestamp
							conn.psSetTimestamp(curSqlIndex, new Timestamp(rdr.getTimeStamp().getTime()));
						}
						else if(source.equalsIgnoreCase("recordsource")) { // sebox ip
							conn.psSetInt(curSqlIndex, rdr.getSeBoxIPAsInt());
						}
					}
					else {
						String overwrite_str;
						if((overwrite_str = (String) fields[i].options.get("overwrite_str")) != null) {
							// if an "overwrite_str" is specified, 
							// take this value instead of the next value from rdrValues
							conn.psSetObject(curSqlIndex, overwrite_str, fieldTypes[curSqlIndex]);
							// The overwrite string replaces the RDR value but still consumes it,
							// keeping later columns aligned with rdrValues.
							fieldNo ++;
						}
						else
							conn.psSetObject(curSqlIndex, rdrValues[fieldNo++], fieldTypes[curSqlIndex]);
					}
					curSqlIndex++;
				} catch (Throwable t) {
					logcat.error("insert err - Exception while inserting the rdr values "+Arrays.toString(rdrValues)+", for the rdr tag = "+rdr.getTag(),t);
					logcat.error("insert err (more details in next line), tag="+rdr.getTag()+", fieldNo-1="+(fieldNo-1)+" curSqlIndex="+
							curSqlIndex+", i="+i,t);
					if(fieldNo > 0)
					logcat.error("insert err, tag="+rdr.getTag()+",type="+rdrValues[fieldNo-1].getClass().getName()+", field="+
							(fieldNo-1)+" val="+rdrValues[fieldNo-1]+", type="+fieldTypes[curSqlIndex]);
					throw new RuntimeException(t);
			}
			
			}
			conn.psAddBatch();
		}
		boolean wakeCommitter = false;
		synchronized(conn) {
			// Every batchSize rows the batch is sent but not committed. For example, with
			// batchSize 100 and transSize 5, batches go out every 100 rows and the Committer is
			// woken after 500.
			if(++curBatchSize >= batchSize) {
				conn.psExecuteBatch();
				conn.psClearBatch();
				curBatchSize = 0;
				curBatchNumber++;
				// A transSize of 0 disables early waking, leaving commits to the Committer's
				// timer, doCommit or close.
				wakeCommitter = transSize!=0 && curBatchNumber >= transSize;
			}
		}
		// wake the committer once enough batches are pending
		if(wakeCommitter && committer!=null) {
			synchronized(committer) {
				committer.notifyAll();
			}
		}
	}
	
	public void insert(IBucket bucket) throws SQLException {

		// SQL table column indices are 1-based
		int curSqlIndex = 1;
		int fieldNo = 0;
		// go get the bucket values
		Object[] bucketVals = bucket.getValues();				
		synchronized(conn) {
			for (int i = 0; i < fields.length; i++) {
				try {
					String source;
					// Bucket source columns are filled from bucket metadata and consume no bucket
					// value; all other columns take the next value in order.
					if((source = (String) fields[i].options.get("source")) != null) {
						if(source.equalsIgnoreCase("bkt_lasttimestamp")) {  
							conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getLastTimeStamp()));
						}
						else if(source.equalsIgnoreCase("bkt_firsttimestamp")) {  
							conn.psSetTimestamp(curSqlIndex, new Timestamp(bucket.getFirstTimeStamp()));
						}
						else if(source.equalsIgnoreCase("bkt_record_source")) { 
							conn.psSetInt(curSqlIndex, bucket.getRecordSource());
						}
						else if(source.equalsIgnoreCase("bkt_bucketsize")) { 
							conn.psSetInt(curSqlIndex, bucket.getBucketSize());
						}
						else if(source.equalsIgnoreCase("bkt_buckettimespan_sec")) { 
							// The time span is the checkpoint time minus the creation time,
							// divided by 1000 to get seconds. For example, 125000 becomes 125.
							conn.psSetLong(curSqlIndex, (bucket.getCheckpointTime() - bucket.getCreationTime())/1000);
						}
						else if(source.equalsIgnoreCase("bkt_checkpointreason")) { 
							conn.psSetInt(curSqlIndex, bucket.getCheckpointReason());
						}
					}
					else {
						conn.psSetObject(curSqlIndex, bucketVals[fieldNo++], fieldTypes[curSqlIndex]);
					}
					curSqlIndex++;

				} catch (Throwable t) {
					logcat.error("insert err (more details in next line), bucket="+bucket+", fieldNo-1="+(fieldNo-1)+" curSqlIndex="+
							curSqlIndex+", i="+i,t);
					logcat.error("insert err, type="+bucketVals[fieldNo-1].getClass().getName()+", field="+
							(fieldNo-1)+" val="+bucketVals[fieldNo-1]+", type="+fieldTypes[curSqlIndex]);
					throw new RuntimeException(t);
			}
			
			}
			conn.psAddBatch();
		}
		// Same batching rule as the RDR insert.
		if(++curBatchSize >= batchSize) {
			synchronized(conn) {
				conn.psExecuteBatch();
				conn.psClearBatch();
				curBatchSize = 0;
				curBatchNumber++;
			}
			// wake the committer once enough batches are pending
			if(committer!=null && transSize!=0 && curBatchNumber >= transSize) {
				synchronized(committer) {
					committer.notifyAll();
				}
			}
		}
	}

	public int getNumColumns() {
		return fields.length;
	}

	/**
	 * With a Committer, the commit is handed to it by a wake-up. Without one, pending rows are
	 * executed and committed here, and failures are logged rather than thrown.
	 */
	public void doCommit() {
		logcat.debug("doCommit - got request to do the commit");
		synchronized(conn) {
			logcat.debug("doCommit - got lock on connection");
			if(committer!=null) {
				synchronized(committer) {
					logcat.debug("doCommit - got lock on committer");
					committer.notifyAll();
				}
			}
			else {
				try {
					flushPending();
				} catch (SQLException e) {
					logcat.error("doCommit - cannot execute/commit pending batch", e);
				}
			}
		}
	}
	
	/**
	 * Flushes and commits on each wake-up, either from the commitInterval timeout or from
	 * notifyAll by an inserter, doCommit or close.
	 */
	class Committer extends Thread {
		private boolean stop = false;
		@Override
		public void run() {
			while(!stop) {
				try {
					synchronized(this) {
						// commitInterval is in seconds; the wait ends early when woken.
						wait(commitInterval*1000);
					}
				} catch (InterruptedException e) {
					logcat.error("Committer run - interrupted wait", e);
				}
				synchronized(conn) {
					// A partial batch is sent first, so rows short of batchSize are still
					// committed on each round.
					if(curBatchSize>0) {
						try {
							conn.psExecuteBatch();
							conn.psClearBatch();
							curBatchSize = 0;
							curBatchNumber++;
						} catch (SQLException e) {
							logcat.error("Committer run - cannot execute/clear batch", e);
						}
					}
					if(curBatchNumber!=0) {
						try {
							conn.commit();
						} catch (SQLException e) {
							// A failed commit triggers a reconnect. The pending count is then
							// reset either way, so those batches are not committed on the next
							// round.
							logcat.error("Committer run - cannot commit - reconnecting", e);
							try {
								conn.reconnect();
							} catch (SQLException e1) {
								logcat.error("Committer run - cannot reconnect, waiting for next round", e1);
							}
						}
						curBatchNumber = 0;
					}
				}
			}
		}
		
		public void stopp() {
			// The loop checks the flag only after a full round, so the round started by close's
			// wake-up still flushes and commits before the thread exits.
			stop = true;
		}
		
	}
	
	/*
	 * Flush the batch to the database.
	 * @throws SQLException Thrown by the underlying JDBC methods 
	 */
	public void executeBatch() throws SQLException {
		synchronized(conn) {
			conn.psExecuteBatch();
		}
	}

	/*
	 * Commit a transaction where batches might have been executed before.
	 */
	public void commitBatch() {
		synchronized(conn) {
			try {
				conn.commit();
			} catch (SQLException e) {
					logcat.error("commitBatch - cannot commit", e); 
			}
		}
	}

	/**
	 * Sends any partial batch, then commits if any executed batch is pending, resetting both
	 * counters. It holds the connection lock so the Committer and inserters cannot interleave.
	 */
	private void flushPending() throws SQLException {
		synchronized(conn) {
			if(curBatchSize>0) {
				conn.psExecuteBatch();
				conn.psClearBatch();
				curBatchSize = 0;
				curBatchNumber++;
			}
			if(curBatchNumber!=0) {
				conn.commit();
				curBatchNumber = 0;
			}
		}
	}

	/**
	 * Stops and wakes the Committer so its last round commits pending work, waiting at most twice
	 * the operation timeout. Without a Committer, pending work is flushed here. The connection is
	 * closed in both cases.
	 */
	public void close() {
		logcat.debug("close() - closing...");
		if(committer!=null) {
			committer.stopp();
			synchronized(committer) {
				committer.notifyAll();
			}
			try {
				// give the committer some extra time to finish work
				// we do not want to untimely close an unfinished transaction while 
				// trying to avoid an endless thread join :-)
				committer.join(dbOperationsTimeout*2*1000);
			} catch (InterruptedException e) {
				logcat.warn("close() - joining committer interrupted, how weird!");
			}
		}
		else if(conn!=null) {
			try {
				flushPending();
			} catch (SQLException e) {
				logcat.error("close() - cannot execute/commit pending batch", e);
			}
		}
		if(conn!=null) conn.close();
		logcat.debug("close() - closed connection");
	}

	/**   
	 *  Inserts the current timestamp and the local timezone offset
	 *  into the given timezone table.
	*/

	public void UpdateTimeZone(String TableName,String DBname) throws IOException
	 {
	 		try {
	 				// For the two named database types the timestamp is written as a plain string
	 				// literal; for every other type it uses a TIMESTAMP literal.
	 				if (!"MYSQL_TYPE".equals(DBname) && !"SYBASE_TYPE".equals(DBname))
	 				{
	 					String sql = "INSERT INTO "+TableName+" VALUES (TIMESTAMP'"+new Timestamp(System.currentTimeMillis())+"',"+ Util.timeZoneOffset()+")";
		 				executeUpdate(sql);
		 			}
	 				else
	 					{
	 					String sql = "INSERT INTO "+TableName+" VALUES ('"+new Timestamp(System.currentTimeMillis())+"',"+ Util.timeZoneOffset()+")";
			 				executeUpdate(sql);
	 					}
		 			}
		 	catch (SQLException se)
					{
		 			System.err.println("Error while  DB operation: " + se.getMessage());
		 			logcat.error("UpdateTimeZone - cannot insert timezone row", se);
		 			// SQL failures are printed, logged and rethrown as IOException with the same
		 			// message.
		 			throw new IOException(se.getMessage());
					}
	 	}	
	
	/**
	 * Flow records are read by list index rather than with a moving counter. Source options pick
	 * special conversions: current time, record source from list position 1, an IP string as a
	 * long, or an unsigned 64-bit value as a BigDecimal.
	 */
	public void insertNF(ArrayList nfr) throws SQLException {
		
		// SQL table column indices are 1-based
		int curSqlIndex = 1;
		int fieldNo = 1;
		synchronized(conn) {
			for (int i = 0; i < fields.length; i++) 
			{
				try 
				{
					String source;
					if((source = (String) fields[i].options.get("source")) != null) 
					{
						if(source.equalsIgnoreCase("timestamp")) { // current time
							conn.psSetTimestamp(curSqlIndex, new Timestamp(System.currentTimeMillis()));
						}//Timestamp
						else if(source.equalsIgnoreCase("recordsource")) {
							conn.psSetInt(curSqlIndex,Integer.parseInt(nfr.get(1).toString()));
						}//Record source
						else if(source.equalsIgnoreCase("ipaddress")) {
							conn.psSetLong(curSqlIndex, Util.ipToLong(nfr.get(i-1).toString()));
						}//IP Packet address
						else if(source.equalsIgnoreCase("unsigned64")) {
							conn.psSetBigDecimal(curSqlIndex, Util.converttoUnsignedLong(nfr.get(i-1).toString()));
						}//Unsigned 64 bit					
					}
					else
					{
						conn.psSetObject(curSqlIndex, nfr.get(i-1), fieldTypes[curSqlIndex]);
					}//After Source
					curSqlIndex++;
				}//try
				catch (Throwable t) 
				{
					logcat.error("insert err - Exception while inserting the Netflow record with values "+nfr.toString(),t);
					logcat.error("insert err (more details in next line), tag="+""+", fieldNo-1="+(fieldNo-1)+" curSqlIndex="+
							curSqlIndex+", i="+(i-1),t);
					logcat.error("insert err, tag="+""+",type="+nfr.get(i).getClass().getName()+", field="+
							(i)+" val="+nfr.get(i)+", type="+fieldTypes[curSqlIndex]);
					throw new RuntimeException(t);

				}//Catch
			}//For loop
			conn.psAddBatch();
		}//Synchronized
		// Same batching rule as the other inserts.
		if(++curBatchSize >= batchSize){
			synchronized(conn) {
				conn.psExecuteBatch();
				conn.psClearBatch();
				curBatchSize = 0;
				curBatchNumber++;
			}
			// wake the committer once enough batches are pending
			if(transSize!=0 && curBatchNumber >= transSize) {
				synchronized(committer) {
					committer.notifyAll();
				}
			}
		}
	}//insert method
	
}
