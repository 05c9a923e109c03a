/*
 * Stands in for the Sybase JDBC driver and the Sybase database server behind it, which can't run
 * here. It hands each connection on to an embedded H2 database and takes the server's part where
 * H2 differs: the Sybase SQL the adapters send, names that are resolved when a prepared statement
 * first runs, and the server's error number for a table that already exists.
 * URL: jdbc:sybase:Tds:<H2 database and settings>, e.g. jdbc:sybase:Tds:~/cm/database/apricot;AUTO_SERVER=TRUE,
 * where "~/" stands for the folder of -Dcom.cisco.scmscm.home.
 */
package com.sybase.jdbcx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.h2.api.ErrorCode;

public class SybDriver implements Driver {
	private static final String PREFIX = "jdbc:sybase:Tds:";
	private static final int TABLE_EXISTS = 2714;

	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String db = url.substring(PREFIX.length());
		String home = System.getProperty("com.cisco.scmscm.home");
		if (home != null && db.startsWith("~/")) {
			db = home + db.substring(1);
		}
		return (Connection) server(org.h2.Driver.load().connect("jdbc:h2:" + db, info), Connection.class, null);
	}

	/** The SQL of the Sybase server that the embedded database takes otherwise. */
	private static String sql(String s) {
		return s.replaceFirst(" lock datapages$", "")
				.replaceFirst("^sp_helpdb$", "select CATALOG_NAME name from INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME");
	}

	private static Object server(Object target, Class type, String unprepared) {
		return Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class[] { type }, new Server(target, unprepared));
	}

	/**
	 * A connection or statement of the embedded database, seen as one of the server's. A statement
	 * prepared by the server is prepared by the embedded database when it is first used.
	 */
	private static class Server implements InvocationHandler {
		private Object on;
		private String unprepared;

		Server(Object on, String unprepared) {
			this.on = on;
			this.unprepared = unprepared;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (args != null && args[0] instanceof String) {
				args[0] = sql((String) args[0]);
			}
			try {
				if (unprepared != null) {
					on = ((Connection) on).prepareStatement(unprepared);
					unprepared = null;
				}
				if (m.getName().equals("prepareStatement") && args.length == 1) {
					return server(on, PreparedStatement.class, (String) args[0]);
				}
				Object result = m.invoke(on, args);
				return m.getName().equals("createStatement") ? server(result, Statement.class, null) : result;
			} catch (Exception e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				if (t instanceof SQLException && ((SQLException) t).getErrorCode() == ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1) {
					throw new SQLException(t.getMessage(), ((SQLException) t).getSQLState(), TABLE_EXISTS, t);
				}
				throw t;
			}
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
