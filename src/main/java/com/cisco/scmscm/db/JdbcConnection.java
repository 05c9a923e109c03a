package com.cisco.scmscm.db;

import com.cisco.scmscm.config.DbInfo;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class is used to handle blocking connections to the database
 * and also to support reconnecting to DB if for whatever reason 
 * the connection is dropped
 *
 */
public class JdbcConnection {
	DbInfo dbInfo;
	Properties props;
	Driver driver;
	private Connection conn=null;
	private PreparedStatement ps = null;
	private Logger logcat;
	private boolean blockingConnect;/* flag specifying whether connect operation is blocking or not */
	private boolean autoCommit = false;
	private String psSql = null;
	private boolean isActive = false;
	/**
	 * Creates new instance of the connection object
	 * @param dbInfo Database connection information
	 * @param connProperties Properties for creating JDBC connection
	 * @param driver Driver to connect through
	 * @param blockingConnect flag specifying whether we need to block until connection is established or not
	 * @param logID suffix of the logger name
	 * @throws SQLException if the connection cannot be opened and connecting is not blocking
	 */
	public JdbcConnection(DbInfo dbInfo, Properties connProperties, Driver driver, boolean blockingConnect, String logID) throws SQLException {
		super();
		this.dbInfo = dbInfo;
		this.props = connProperties;
		this.driver = driver;
		this.blockingConnect = blockingConnect;
        this.logcat = Logger.getLogger(getClass().getName()+"."+logID);
		// With blockingConnect true the constructor may not return until the database is
		// reachable.
		connect();
	}

	private void connect() throws SQLException {
	  final int RECONNECT_INTERVAL = 30; /* seconds */
	  logcat.debug("JdbcConnection - opening connection for "+dbInfo.getUrl()+" props="+props);
	  boolean connected = false;
	  // The connection reads as inactive until connect finishes.
	  isActive = connected;
		// The loop ends only once a connection is open and its catalog matches the configured sid.
		while (!connected) {
			try {
				conn = driver.connect(dbInfo.getUrl(), props);
				logcat.debug("JdbcConnection - GOT connection for "+dbInfo.getUrl()+" props="+props);
				connected = true;
			} catch (SQLException e) {
				logcat.error("JdbcConnection - got SQLException", e);
				// Non-blocking mode gives up on the first failure. Blocking mode retries every 30
				// seconds with no limit, and an interrupt during the wait is logged and the
				// retries go on.
				if (!blockingConnect) {
					throw e;
				} else {
					logcat.debug("JdbcConnection - blocking until reconnect");
					while(!connected) {
						try {
							conn = driver.connect(dbInfo.getUrl(), props);
							logcat.debug("JdbcConnection - GOT connection for "+dbInfo.getUrl()+" props="+props);
							connected = true;
						} catch (SQLException e1) {
							logcat.error("JdbcConnection - sleeping 30 sec, got SQLException again - "+e1.getMessage());
							try {
								// 30 * 1000L gives 30000 ms.
								Thread.sleep(RECONNECT_INTERVAL*1000L);
							} catch (InterruptedException e2) {
								logcat.error("connect:", e2);
							}
						}
					}
				}
			}
			
			
	          // dbInfo options must hold "sid" whenever the driver reports a catalog, as the two
	          // are compared ignoring case. A mismatch closes the connection, waits 30 seconds and
	          // loops to connect again.
	          String currCatalog = conn.getCatalog();
	          SQLWarning w = conn.getWarnings();
	          ResultSet rsSchemas = conn.getMetaData().getSchemas();
	          ResultSet rsCatalogs = conn.getMetaData().getCatalogs();
	          // a catalog other than the configured sid means the DB isn't online yet
	          if (currCatalog != null && (currCatalog.compareToIgnoreCase((String)dbInfo.getOptions().get("sid")) !=0)) {
	        	logcat.warn("JdbcConnection - the DB isn't online yet: sleeping 30 sec and then reconnecting");
	        	conn.close();
	        	connected = false;
				try {
					Thread.sleep(RECONNECT_INTERVAL*1000L);
				} catch (InterruptedException e) {
					logcat.error("connect:", e);
				}
				continue;
			  }
			  while (w != null) {
				logcat.debug("Unexpected SQL warning state: " + w.getSQLState());
				logcat.debug("Unexpected SQL warning message: " + w.getMessage());
				logcat.debug("Unexpected SQL warning code: " + w.getErrorCode());
		        w = w.getNextWarning();
		      }
			  while (rsSchemas.next()) {
		  		logcat.debug("Schema=" + rsSchemas.getString(rsSchemas.findColumn("TABLE_SCHEM")));
			  }
			  while (rsCatalogs.next()) {
			 		logcat.debug("Catalog=" + rsCatalogs.getString(rsCatalogs.findColumn("TABLE_CAT")));
			  }
			  rsSchemas.close();
			  rsCatalogs.close();
	          logcat.debug("Current Catalog="+currCatalog);
		}
		logcat.debug("JdbcConnection - connection established");
		
		int ideal_trans_level = Connection.TRANSACTION_READ_UNCOMMITTED;
		// Read-uncommitted is requested only where the driver supports it; otherwise the driver's
		// default isolation stays.
		if (conn.getMetaData().supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		// Reapplies the last value given to setAutoCommit, so a reconnect keeps it. With the
		// default false, work stays pending until commit.
		conn.setAutoCommit(autoCommit);
		isActive = connected;
	}
	
	public void makePrepareStatement(String sql) throws SQLException {
		// Kept so reconnect can prepare the same SQL again on the new connection.
		psSql = new String(sql);
		// Prepared first: a failing prepare reconnects, and the statement that the reconnect
		// stores in ps is then closed below like any previous one.
		PreparedStatement newPs = prepareStatement(sql);
		if (ps != null) {
			logcat.debug("makePrepareStatement - attempting close of previous statement");
			try {
				ps.close();
			} catch (SQLException e) {
				logcat.debug("makePrepareStatement - when closing previous statement", e);
			}
		}
		ps = newPs;
	}
	
	public void reconnect() throws SQLException {
		if (conn != null) {
			logcat.debug("reconnect - closing old connections..");
			try {
				conn.close();
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				logcat.debug("reconnect - when closing old connection", e);
			}
		}
		connect();
		if (psSql != null) 
			makePrepareStatement(psSql);
		
	}
	
	/**
	 * A failed commit reopens the connection, losing the uncommitted work, and the exception is
	 * then rethrown.
	 */
	public void commit() throws SQLException {
		try {
			conn.commit();
			isActive = true;
		} catch (SQLException e) {
			logcat.error("commit - got SQLException",e);
			reconnect();
			throw e;
		}
	}
	/**
	 * Calling this commits any pending work. A failed commit reconnects, and the result is false
	 * only if that reconnect leaves the connection inactive.
	 */
	public boolean isActive() {
		try
		{
		commit();
		}
		catch (SQLException e)
		{
		logcat.error("Connection is not active to perform the insertion");
		}
		return isActive;
	}
	/**
	 * A failure is retried once after reconnecting, and a second failure propagates to the caller.
	 */
	public Statement createStatement() throws SQLException {
		try {
			return conn.createStatement();
		} catch (SQLException e) {
			logcat.error("createStatement - got SQLException",e);
			reconnect();
		}
		return conn.createStatement();
	}

	public CallableStatement createCallableStatement(String sql) throws SQLException {
		try {
			return conn.prepareCall(sql);
		} catch (SQLException e) {
			logcat.error("createStatement - got SQLException",e);
			reconnect();
		}
		return conn.prepareCall(sql);
	}
	
	public DatabaseMetaData getMetaData() throws SQLException {
		return conn.getMetaData();
	}

	public String getCatalog() throws SQLException {
		return conn.getCatalog();
	}
	
	/**
	 * Reconnecting here also replaces the statement made by makePrepareStatement.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			return conn.prepareStatement(sql);
		} catch (SQLException e) {
			logcat.error("prepareStatement - got SQLException",e);
			reconnect();
		}
		return conn.prepareStatement(sql);
	}
	
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		this.autoCommit = autoCommit;
		conn.setAutoCommit(autoCommit);
	}
	
	/**
	 * Requires makePrepareStatement to have run first, since ps is null until then. Each ps
	 * wrapper except psExecuteBatch retries the failing call once on the statement rebuilt by reconnect, and a second
	 * failure propagates.
	 */
	public void psSetQueryTimeout(int timeout) throws SQLException {
		try {
			ps.setQueryTimeout(timeout);
		} catch (SQLException e) {
			logcat.error("psSetQueryTimeout - got SQLException",e);
			reconnect();
			ps.setQueryTimeout(timeout);
		}
	}
	
	public void psSetTimestamp(int curSqlIndex, Timestamp timestamp) throws SQLException {
		try {
			ps.setTimestamp(curSqlIndex, timestamp);
		} catch (SQLException e) {
			logcat.error("psSetTimestamp - got SQLException",e);
			reconnect();
			ps.setTimestamp(curSqlIndex, timestamp);
		}
	}
	
	public void psSetInt(int curSqlIndex, int value) throws SQLException {
		try {
			ps.setInt(curSqlIndex, value);
		} catch (SQLException e) {
			logcat.error("psSetInt - got SQLException",e);
			reconnect();
			ps.setInt(curSqlIndex, value);
		}

	}
	
	public void psSetLong(int curSqlIndex, long value) throws SQLException {
		try {
			ps.setLong(curSqlIndex, value);
		} catch (SQLException e) {
			logcat.error("psSetLong - got SQLException",e);
			reconnect();
			ps.setLong(curSqlIndex, value);
		}

	}
	
	public void psSetObject(int curSqlIndex, Object object, int sqlType) throws SQLException {
		try {
			ps.setObject(curSqlIndex, object, sqlType);
		} catch (SQLException e) {
			logcat.error("psSetObject - got SQLException",e);
			reconnect();
			ps.setObject(curSqlIndex, object, sqlType);
		}

	}

	public void psSetObject(int curSqlIndex, Object object) throws SQLException {
		try {
			ps.setObject(curSqlIndex, object);
		} catch (SQLException e) {
			logcat.error("psSetObject - got SQLException",e);
			reconnect();
			ps.setObject(curSqlIndex, object);
		}

	}
	
	public void psSetBigDecimal(int curSqlIndex, BigDecimal bigInt) throws SQLException {
		try {
			ps.setBigDecimal(curSqlIndex, bigInt);
		} catch (SQLException e) {
			logcat.error("psSetObject - got SQLException",e);
			reconnect();
			ps.setObject(curSqlIndex, bigInt);
		}

	}
	
	public void psAddBatch() throws SQLException {
		try {
			ps.addBatch();
		} catch (SQLException e) {
			logcat.error("psAddBatch - got SQLException",e);
			reconnect();
			ps.addBatch();
		}

	}

	/**
	 * After a reconnect the rebuilt statement holds no bound parameters or queued rows from
	 * before, so the failure is passed on after reconnecting instead of being retried.
	 */
	public int[] psExecuteBatch() throws SQLException {
		try {
			return ps.executeBatch();
		} catch (SQLException e) {
			logcat.error("psExecuteBatch - got SQLException",e);
			reconnect();
			throw e;
		}

	}

	public void psClearBatch() throws SQLException {
		try {
			ps.clearBatch();
		} catch (SQLException e) {
			logcat.error("psClearBatch - got SQLException",e);
			reconnect();
			ps.clearBatch();
		}

	}
	
	/**
	 * Closes the statement before the connection. Errors are only logged, so close never throws.
	 */
	public void close() {
		if (ps != null)
			try {
				ps.close();
			} catch (SQLException e) {
				logcat.error("close - error when closing prepared statement", e);
			}
		if (conn != null) {
			try {
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				logcat.error("close - error when closing connection",e);
			}
		}
	}

}
