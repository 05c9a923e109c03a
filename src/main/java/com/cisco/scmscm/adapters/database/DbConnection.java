package com.cisco.scmscm.adapters.database;

import com.cisco.scmscm.adapters.BaseDbConnection;
import com.cisco.scmscm.common.ConfFile;
import com.sybase.jdbcx.SybDriver;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * class DbConnection is a wrapper about the Driver to the rdbms level. It establishes a jdbc connection with the rdbms for a known rdbms schema
 */
public class DbConnection implements BaseDbConnection{
	private String url ="";
	private String driver;
	private String usr_name;
	private String usr_pass;
	/**
	 * configDir is prefixed with no separator, so it must end with one; "conf/" gives
	 * "conf/apricot/DBInfo.conf" on Unix.
	 */
	private String CONFIG_NAME = new StringBuffer("apricot").append(File.separator).append("DBInfo.conf").toString();

	private int DEFAULT_COMMIT_INTERVAL = 2;			  //seconds between commits
	private int commitInterval = DEFAULT_COMMIT_INTERVAL; //seconds between commits

	private int MAX_ALLOWED_BATCH_SIZE = 40;
	private int DEFAULT_BATCH_SIZE = 10;
	private int batchSize = DEFAULT_BATCH_SIZE;            //size of batch to treat using Java Batches

	private int DEFAULT_MAX_BATCHES_IN_TANSACTION = 0; //number of batches before an early commit is requested (0 = never)
	private int maxBatchesInTransaction = DEFAULT_MAX_BATCHES_IN_TANSACTION; //number of batches before an early commit is requested (0 = never)

	private int DEFAULT_PACKET_SIZE = 2048;
	private int packetSize = DEFAULT_PACKET_SIZE;

	private Properties sybprops;
	ConfFile cf = null;
	Connection con;
	private boolean isConnected=false;
	static Category logcat = Category.getInstance(DbConnection.class.getName());

	/**
	 * Static, so the driver is registered once for all instances rather than once per connection;
	 * the flag is not synchronized.
	 */
	private static boolean driverRegistered=false;

	/**
	* registers the configured jdbc driver with the DriverManager
	*/
	private void registerDriver() throws IOException  {
		logcat.debug("registering driver...");
		try {
			// The configured class must be a SybDriver; any other class fails the cast and comes
			// out as an IOException.
			SybDriver sybDriver = (SybDriver)(Class.forName(driver).newInstance());
			DriverManager.registerDriver(sybDriver);
		}
		catch (Exception e) {
			logcat.fatal("registerDriver: ", e);
			throw new IOException(e.getMessage());
		}

		logcat.debug("driver registered");		
		driverRegistered=true;

	}

	private void connect() throws IOException  {

		if (!driverRegistered) {
			registerDriver();
			driverRegistered=true;
		}

		isConnected=false;
		// Up to five attempts 500 ms apart, so an unreachable database costs about 2.5 seconds
		// before the IOException.
		for (int ii=0;ii<5;ii++) {
			try{
				logcat.warn(new StringBuffer("## trial ").append(ii).append(" getting connection for ").append(usr_name)
								.append("/")
								.append(packetSize).toString());
				con=DriverManager.getConnection(url,sybprops);
				logcat.warn("## got connection");
				// Auto-commit is off, so nothing written on this connection is durable until
				// commit is called.
				con.setAutoCommit(false);
				isConnected=true;
				break;
			}
			catch (SQLException e){
				logcat.warn("Failed to connect to database!", e);
				logcat.warn(new StringBuffer("SQL State: ").append(e.getSQLState()).toString());

				try {
					logcat.warn("Warnings: ");
					// After a first failed attempt con is still null, so this throws and the catch
					// below logs instead.
					for (SQLWarning w = con.getWarnings(); w != null; w = w.getNextWarning()) {
							logcat.warn(new StringBuffer().append(w.getErrorCode()).append(": ").append(w.getMessage()).toString());
					}
				}
				catch (Exception se) {
					logcat.warn("Can't even get the warnings from the connection!  Phew!");
				}

				logcat.warn(e.getMessage());

				//... and sleep a while before another try
				try {Thread.sleep(500); }catch(InterruptedException eee){
					logcat.warn("Whoa! sleep interrupted in connect()", eee);
				};
			}
		}
		if (!isConnected) {
			logcat.fatal("Couldn't connect to database");
			throw new IOException("Couldn't connect to database");
		}
	}

	/**
	 * Reads every setting before connecting; the third argument of each getter is the default used
	 * for that key.
	 */
	public DbConnection(String configDir) throws IOException  {
		//get the database connection properties from the file
		cf=new  ConfFile(new StringBuffer(String.valueOf(configDir)).append(CONFIG_NAME).toString());
		cf.readConfFile();  //start parsing
		url    = cf.getStringParam("section1", "url", "jdbc:sybase:Tds:localhost:4100");
		driver = cf.getStringParam("section1", "driver", "com.sybase.jdbc2.jdbc.SybDriver");
		commitInterval = cf.getIntParam("section1", "commit_interval", DEFAULT_COMMIT_INTERVAL);
		packetSize = cf.getIntParam("section1", "packet_size", DEFAULT_PACKET_SIZE);
		batchSize = cf.getIntParam("section1", "batch_size", DEFAULT_BATCH_SIZE);
		// Values above 40 fall back to the default of 10, not to 40; only the upper bound is
		// checked.
		if (batchSize > MAX_ALLOWED_BATCH_SIZE) {
			logcat.warn(new StringBuffer("setting batchSize to ").append(DEFAULT_BATCH_SIZE).append(", configured value too high").toString());
			batchSize = DEFAULT_BATCH_SIZE;
		}

		maxBatchesInTransaction = cf.getIntParam("section1", "max_batches_in_transaction", DEFAULT_MAX_BATCHES_IN_TANSACTION);

		usr_name = cf.getStringParam("section1", "usr_name", "pqb_admin");
		usr_pass = cf.getStringParam("section1", "usr_pass", "CHANGE_ME");

		sybprops = new Properties();
		sybprops.setProperty("user",usr_name);
		sybprops.setProperty("password",usr_pass);
		// These driver properties go, with the credentials, to every getConnection attempt.
		sybprops.setProperty("PACKETSIZE",new Integer(packetSize).toString());
		sybprops.setProperty("DYNAMIC_PREPARE","true");
		sybprops.setProperty("CHARSET_CONVERTER_CLASS","com.sybase.jdbc2.utils.TruncationConverter");

		// Construction connects, so a DbConnection either holds an open connection or the
		// constructor threw.
		connect();

	}

	public boolean isConnected() {
		return isConnected;
	}

	public Connection getDbConnection() {
		return con;
	}

	public int getCommitInterval()   { return commitInterval; }
	public int getBatchSize()        { return batchSize; }
	public int getMaxBatchesInTransaction()        { return maxBatchesInTransaction; }

	/**
	* @param int 0, just returns the whole connection string
	*-
	* @param int 1, returns the url
	*-
	* @param int 2, returns the driver
	*-
	* @param int 3, returns login username
	*-
	* @param int 4, returns the login password
	*-
	* @return a string with the requested info or an error text if no such info is maintained
	*/
	public String getConnectionData(int choice){
		// Choice 0 joins url, driver, user and password with single spaces; out-of-range choices
		// return an error text instead of throwing.
		switch(choice){
			case 0:
				return new String(new StringBuffer(String.valueOf(url)).append(" ")
				.append(driver).append(" ").append(usr_name)
				.append(" ").append(usr_pass).toString()); //show whole thing

			case 1:
				return url;  //the url for jdbc connection
			case 2:
				return driver; //the driver
			case 3:
				return usr_name;//the login username
			case 4:
				return usr_pass;//fourth and last is the password!
			default:
				return "invalid getConnectionData()input\n";
		}
	}
}
