/*
 * Turns RDRs into database rows using a table layout read from tables.conf. init() reads the
 * configuration and, while holding the object's lock, builds a tag-to-table mapping and a
 * per-column layout for each section, then hands each complete table to the subclass through
 * creatRdrHandler. start() waits on the same lock until that is done, starts a five-second
 * insertion-rate timer, and loops pulling RDRs through processRDR until stop() clears the
 * Processing flag. processRDR maps RDR parameters into a value array in column order and passes it
 * to the subclass insert(). The counters it updates are exposed through getProperty.
 */
package com.cisco.scmscm.adapters;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for database adapters
 */

public abstract class BaseDBAdapter extends BaseAdapter {

	public static String BASE_DBADAPTER_VERSION = VersionStrings.getString("VERSION.BASE_DB_ADAPTER");

	/**
	 * Version-control header of this adapter
	 */
	public static String BASE_DBADAPTER_HEADER = "$Workfile:   BaseDBAdapter.java"
		+ "  $" + "$" + "Revision: #1 $"
		+ "$" + "Date: 2011/11/18 $"
		+ "$" + "Author: devuser $";

	public static ConfFile config;
	/**
	 * Shared by all instances: maps a table name to the name of its single IsIndex field, and the
	 * first field flagged for a table wins.
	 */
	public static HashMap tableIndexNames = new HashMap();

	public static final String LONG = "Long";
	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String DATE = "Date";
	public static final String BOX = "Box";
	public static final String IP = "Ip";
	
	public static final String IS_INDEX = "IsIndex";

	public static final int IP_PARAM = -1;
	public static final int DATE_PARAM = -2;

	/**
	 * Relative to configDir, which is concatenated directly in front of it.
	 */
	private String INIT_FILE = "apricot" + File.separator + "tables.conf";
	private String TABLE_NAME = "TABLE_NAME";
	private String HEADER_PPC = "HEADER_PPC";

	/**
	 * Maps an RDR tag (Long) to its table name; createDBTables fills it for every section with a
	 * TABLE_NAME, even when that table's layout is later rejected.
	 */
	private HashMap tables;

	/**
	 * Maps a table name to one row per column in column order, each row holding the expected value
	 * class name and the 1-based RDR parameter number, or IP_PARAM or DATE_PARAM.
	 */
	private HashMap tablesStructure;
	private HashMap dateIpTable;
	private List threads;
	/**
	 * Keys are the tags configured with HEADER_PPC; only the key is looked up.
	 */
	private HashMap onePPC;
	/**
	 * Tags already reported as unknown, so each unknown tag is logged at warn level only once.
	 */
	private Set unknownTags;
	private EncodedRDR rdr;
	/**
	 * Volatile because stop() clears it from another thread while start() is looping.
	 */
	protected volatile boolean Processing;
	private long Dropped;
	private long Processed;
	private long Unknown_Tag;
	private long Report_Param_Mismatch;
	private long duplicatedRDRs;

	/**
	 * Only their class names are used, in the parameter type check in processRDR.
	 */
	private Long temp_Long;
	private Integer temp_Integer;

	protected float currentRate = 0;
	private boolean createTablesDone = false;

	/**
	 * Time and inserted-row count at the previous rate sample; the timer task replaces both after
	 * each computation.
	 */
	long theTime = System.currentTimeMillis();
	long theInserted = 0;
	long newTime;
	long newInserted;
	Timer rateTimer;
	TimerTask calcRateTask;


	public BaseDBAdapter(String dir) throws IOException {
		super(dir);
	}

	public void init() throws IOException {
		boolean confRead = false;
		try {
			super.init();

			temp_Integer = new Integer(0);
			temp_Long = new Long(0);

			tables = new HashMap();
			dateIpTable = new HashMap();
			threads = new ArrayList();
			tablesStructure = new HashMap();
			onePPC = new HashMap();

			unknownTags = new HashSet();
			Dropped = 0;
			Processed = 0;
			Report_Param_Mismatch = 0;
			Unknown_Tag = 0;
			duplicatedRDRs = 0;
			Processing = false;




			// A failure here is logged, and init() then throws before createDBTables runs.
			config = new ConfFile(configDir+INIT_FILE);
			config.readConfFile();
			confRead = true;
		} catch (Exception e) {logcat.error("init() " + e);}

		if (!confRead) {
			throw new IOException("init(): cannot read " + configDir + INIT_FILE);
		}

		try {
			// This must be synchronized, because it sets the createTablesDone flag
			// that might be tested in "start()" and if start executed at the middle
			// of the synchronized block in "init()" start() will wait

			synchronized (this) {
				createDBTables();

				createTablesDone = true;

				// In case "Start" is waiting synchronize on us
				notifyAll();
			}

		} catch(IOException ioe) {
			logcat.error ("init() " + ioe);
			throw new IOException("In createDBTables: " + ioe.getMessage());
		}
	}


	/**
	 * Builds table layouts from every tables.conf section whose name ends in ".<tag>". Each field
	 * key has the form "<prefix>.<index>.<name>" with the value "<type>,<param>[,IsIndex]". For
	 * example, key "F.2.SUB_ID" with value "String20,P.3" makes column 2 a String20 field named
	 * SUB_ID, taken from RDR parameter 3. A section that fails to parse or leaves a column
	 * unfilled is logged and skipped, but a failure in creatRdrHandler aborts with IOException.
	 */
	private final void createDBTables() throws IOException {

		String tableName = null;
		String sec = null;
		Long Tag = null;
		String[] fields = null;
		String[] types = null;
		Object[][] table = (Object[][]) null;
		Integer integer = new Integer(0);
		Date date = new Date();
		Enumeration sections = config.getSectionEnumeration();
		boolean create = false;

		while (sections.hasMoreElements()) {
			try {
				create = true;
				sec = (String) sections.nextElement();
				Properties pr = config.getSection(sec);
				// Removing TABLE_NAME and HEADER_PPC from this key set leaves exactly the field
				// keys, so keys.size() below is the column count.
				Set keys = pr.keySet();

				tableName = config.getStringParam(sec, TABLE_NAME, null);
				if (tableName == null) {
					logcat.warn("createDBTables: missing TABLE_NAME param in tables.conf");
					continue;
				}

				if (!keys.remove(TABLE_NAME)) {
					throw new IOException("no Tablename to remove in BaseDBAdapter");
				}

				// The tag is the text after the first dot of the section name; a non-numeric tag
				// throws NumberFormatException, which is caught below and drops the section.
				tables.put(new Long(Long.parseLong(sec.substring(sec.indexOf('.') + 1))), new String(tableName));

				Tag = new Long(Long.parseLong(sec.substring(sec.indexOf('.') + 1)));

				if (config.getStringParam(sec, HEADER_PPC, null) != null) {
					if (!keys.remove(HEADER_PPC)) {
						throw new IOException();
					}
					// Only RDRs of this tag coming from PPC 1 are kept
					onePPC.put(Tag, new Integer(0));
				}

				// Column slots start null, and a slot still null after the loop means the table is
				// not created.
				fields = new String[keys.size()];
				types = new String[keys.size()];
				table = new Object[keys.size()][2];
				int i;
				for (i = 0; i < keys.size(); i++) {
					fields[i] = null;
				}
				Iterator iterator = keys.iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if (!key.equals(TABLE_NAME) && !key.equals(HEADER_PPC)) {
						StringTokenizer token = new StringTokenizer(config.getStringParam(sec, key, null), ",");
						// Strips the prefix, leaving "<index>.<name>", e.g. "2.SUB_ID".
						key = key.substring(key.indexOf('.') + 1);

						// Field position in the table (0-indexed)
						int fieldIndex;
				
						try {
							fieldIndex = Integer.parseInt(key.substring(0, key.indexOf('.')));
						}
						catch (NumberFormatException nfe) {
							logcat.error("skipping field: can't parse field index in key " + key);
							continue;
						}
				
						// Indices must fall in 0..keys.size()-1; a skipped field leaves some
						// column empty, so the table is then rejected by the check below.
						if (fieldIndex >= keys.size()) {
							logcat.error ("skipping field: field index " + fieldIndex + " larger than table size");
							continue;
						}

						if (fieldIndex < 0) {
							logcat.error ("skipping field: field index " + fieldIndex + " negative");
							continue;
						}
				
					
						// Leaves just the field name, e.g. "SUB_ID". The value's tokens are read
						// next, and a value without a comma throws NoSuchElementException there,
						// dropping the whole section.
						key = key.substring(key.indexOf('.') + 1);

						// This is a type (e.g. "String")
						String type = token.nextToken();
					
						// This is a "paramN" where N is 1 "indexed" (i.e. 1-N instead of 0-N)
						String param = token.nextToken();


						// We might have an "IsIndex" flag here
						if (token.hasMoreTokens()) {
							String optToken = token.nextToken(); 

							if (optToken.equalsIgnoreCase(IS_INDEX)) {
								logcat.debug("createDBTables() - got IsIndex flag for " + key + " on " + tableName);
								if (tableIndexNames.containsKey(tableName)) {
									logcat.warn("createDBTables() - there is already a configured index, ignoring");
								} else {
									tableIndexNames.put(tableName, key);
								}
							} else {
								logcat.warn("createDBTables() - found " + optToken + " where IsIndex is expected");
							}
						}

						// Parameter number, or IP_PARAM / DATE_PARAM for box fields
						int paramNumber;


						// "Box.Ip" and "Box.Date" (case-insensitive) take the value from the RDR
						// header instead of a parameter, and any other Box suffix drops the
						// section. Otherwise the text after the first dot (the whole token if
						// there is none) must parse as the parameter number, e.g. "P.3" gives 3.
						if (param.toLowerCase().startsWith(BOX.toLowerCase())) {
							if (param.substring(param.indexOf('.') + 1).toLowerCase().equals(IP.toLowerCase())) {
								paramNumber = IP_PARAM;
							} else if (param.substring(param.indexOf('.') + 1).toLowerCase().equals(DATE.toLowerCase())) {
								paramNumber = DATE_PARAM;
							} else {
								throw new IOException();
							}
						} else {
							// Which paramN
							paramNumber = Integer.parseInt(param.substring(param.indexOf('.') + 1));


						}
					
						// Types match by case-insensitive prefix, and a String type keeps its
						// suffix ("string20" becomes "String20"). The recorded class is
						// java.lang.String, java.lang.Integer or java.util.Date; a type matching
						// none of these leaves both slots null.
						if (type.toLowerCase().startsWith(STRING.toLowerCase())) {
							types[fieldIndex] = new String(STRING + type.substring(STRING.length()));
							table[fieldIndex][0] = new String(type.getClass().getName());
						} else if (type.toLowerCase().startsWith(INTEGER.toLowerCase())) {
							types[fieldIndex] = new String(INTEGER);
							table[fieldIndex][0] = new String(integer.getClass().getName());
						} else if (type.toLowerCase().startsWith(DATE.toLowerCase())) {
							types[fieldIndex] = new String(DATE);
							table[fieldIndex][0] = new String(date.getClass().getName());
						}
						table[fieldIndex][1] = new Integer(paramNumber);
						fields[fieldIndex] = key;


					}
				}
				// A duplicate index also ends here, because the later field overwrites the earlier
				// one and leaves another column null.
				for (i = 0; i < keys.size(); i++) {
					if (fields[i] == null) {
						logcat.error("not enough fields for table "+tableName+", not creating!");
						create = false;
					}
				}
			} catch (Exception e) {
				create = false;
				logcat.error ("createDBTables " + e.getMessage());
			}
			if (create) {
				try {
					tablesStructure.put(new String(tableName),table);

					// Null is passed as the connection. A failure here stops all later sections
					// and makes init() throw.
					creatRdrHandler(Tag,tableName, fields, types, null);

				} catch (Exception e) {
					logcat.error ("!!createDBTables", e);
					throw new IOException("createDBTables/"+e.getMessage());
				}
			}
		}
	}



	/**
	 * Implemented by subclasses to set up one table; called once per accepted section during
	 * init(), with fields and types indexed by column.
	 */
	public abstract void creatRdrHandler(Long Tag, String tableName, String[] fields, String[] types, final BaseDbConnection dbcon) throws IOException;

	/**
	 * Runs on the caller's thread until stop() clears Processing, then commits through
	 * doAllCommits and cancels the rate timer before returning.
	 */
	public final void start() {
		logcat.debug("=== start() in BaseDBAdapter: starting");

		synchronized(this) {
			// Before starting to process we must ensure that the
			// tables that we refer to were already created

			// check if table creation done and if it's not
			if(!createTablesDone) {
				logcat.warn("start(): delaying processing (max 10m) until DB tables are created/verified");
				try {
					// Waits at most 10 minutes for the notifyAll in init(); after a timeout or
					// interrupt it carries on even without tables.
					wait(600000);
				}
				catch(InterruptedException ie) {
					logcat.warn("Hey interrupt in waiting!");
				}

				// check if now all tables were created
				if(!createTablesDone) {
					logcat.error("start(): reached 10m timeout waiting for DB tables to be created/verified!");
					logcat.error("start(): proceeding anyway! Enjoy the exceptions!");
				}
				else {
					logcat.debug("start(): OK - got notification for DB table creation");
				}
			}
		}


		
		// Start 5 second timer for calculation of insertion rate

		logcat.debug("start() in BaseDBAdapter: creating timer");

		final int ratePeriod = 5000; // 5 seconds in millis

		try {
			final BaseDBAdapter thisAdapter = this;

			calcRateTask = new TimerTask() {
			
				public void run() {
					// run every 5 seconds
					newTime = System.currentTimeMillis();
					// Rows per second over the last interval, computed in long arithmetic so
					// fractions are dropped: 2503 more rows over 5000 ms gives 1000*2503/5000 =
					// 500.
					newInserted = thisAdapter.insertedToAllTables();

					// multiply by 1000 to get rate per second


					currentRate = ((1000*(newInserted - theInserted)) / (newTime - theTime));


					theTime = newTime;
					theInserted = newInserted;
				}

			};

			// Daemon timer, so it does not keep the JVM alive; the first run is after 5 seconds,
			// then one every 5 seconds.
			rateTimer = new Timer(true);

			rateTimer.schedule(calcRateTask, ratePeriod, ratePeriod);
			
		} catch(Throwable t) {
			logcat.error("start(): when creating timer:", t);
		}


		logcat.debug("start() in BaseDBAdapter: starting processing");

		Processing = true;

		while (Processing) {
			// A null RDR is skipped and the loop polls again; any exception from processRDR counts
			// the RDR as dropped and the loop goes on.
			rdr = getRDR();
			try {

				if (rdr != null) {
					processRDR(rdr);
				}

			}
			catch (Exception e) {
				logcat.error("start(): exception thrown from processRDR: ", e);

				Dropped++;
			}
		}

		logcat.debug("==== BaseDBAdapter: stopped with RDR's length=" + RDRs.size());

		// Runs once after the loop ends, so rows still pending at stop are committed before
		// start() returns.
		doAllCommits();

		// Stop timer on exit

		rateTimer.cancel();

		// reset current rate
		currentRate = 0;
	}


	/**
	 * Processed counts every call, including RDRs that are later dropped.
	 */
	public void processRDR(EncodedRDR rdr) throws IOException {
		Processed++;
		boolean insert = true;

		Object[] params = rdr.parseFieldArray();
		Long tag = new Long(rdr.getTag());


		if (onePPC.containsKey(tag) && rdr.getPpcNum() != 1) {
			duplicatedRDRs++;
			Dropped ++;
			logcat.warn("processRDR: dropping duplicated RDR");
			return;
		}

		// Unknown tags are dropped and counted each time, but logged at warn level only the first
		// time unknownTags sees them.
		String tableName = ((String) tables.get(tag));
		if (tableName == null) {
			logcat.info("processRDR: table_NAME is null, dropping.");
			Unknown_Tag++;
			Dropped ++;
			if (unknownTags.add(tag)) {
				logcat.warn("Unknown tag:" + tag);
			}
		}
		else {
			Object[][] table = (Object[][]) (tablesStructure.get(tableName));

			// Reached when the tag had a TABLE_NAME but createDBTables rejected its layout.
			if (table == null) {
				logcat.info("processRDR: table is null");
				Dropped ++;

			}
			else {
				Object[] values = new Object[table.length];

				for (int i = 0; i < table.length; i++) {
					// Parameter numbers are 1-based, so parameter 3 is params[2]; Long values are
					// narrowed to Integer to match Integer columns.
					int index = ((Integer) table[i][1]).intValue();
					if (index == IP_PARAM) {
						values[i] = (Object) (new Integer(rdr.getSeBoxIPAsInt()));
					} else if (index == DATE_PARAM) {
						values[i] = rdr.getTimeStamp();
					} else {
						values[i] = params[index - 1];
						if (values[i] instanceof Long) {
							values[i] = new Integer(((Long) values[i]).intValue());
						}
					}
					// A class mismatch is only counted and logged, and the row is still inserted.
					// A null value throws here, which start() counts as dropped.
					if ((!values[i].getClass().getName().equals(table[i][0])) &&
							!(((String)(table[i][0])).equals(temp_Integer.getClass().getName()) && values[i].getClass().getName().equals(temp_Long.getClass().getName()))) {
						Report_Param_Mismatch++;
						logcat.warn("processRDR: Parameter class mismatch!");
					}
				}
				if (insert) {
					insert(tag, values);
				} else {
					Dropped ++;
				}
			}
		}
	}


	/**
	 * Receives the values in column order, as built in processRDR.
	 */
	public abstract void insert(Long tag, Object[] values) throws IOException;

	public abstract long insertedToAllTables();

	public abstract String doAllCommits();



	/**
	 * Returns at once; start() sees the cleared flag at its next loop check.
	 */
	public final void stop() {
		logcat.debug("=== BaseDBAdapter, stopping " + getDisplayableName());
		Processing = false;
	}


	/**
	 * Ids are matched exactly and case-sensitively; numbers are boxed copies of the counters at
	 * call time.
	 */
	public Object getProperty(Object propertyId) {

		if (propertyId instanceof String) {
			if (((String)propertyId).equals("Current_Insertion_Rate")) {
				return new Float(currentRate);
			} else if (((String)propertyId).equals("Dropped")) {
				return new Long(Dropped);
			} else if (((String)propertyId).equals("Processed")) {
				return new Long(Processed);
			} else if (((String)propertyId).equals("Processing")) {
				return new Boolean(Processing);
			} else if (((String)propertyId).equals("Unknown_Tag")) {
				return new Long(Unknown_Tag);
			} else if (((String)propertyId).equals("Report_Param_Mismatch")) {
				return new Long(Report_Param_Mismatch);
			} else if (((String)propertyId).equals("duplicatedRDRs")) {
				return new Long(duplicatedRDRs);
			} else if (((String)propertyId).equals("baseDBAdapterHeader")) {
				return BASE_DBADAPTER_HEADER;
			} else if (((String)propertyId).equals("baseDBAdapterVersion")) {
				return getBaseDBVersion();
			}
		}
		// For every other return super class stored data
		return super.getProperty(propertyId);
	}


	/**
	 * Registers this class's attributes before the superclass adds its own.
	 */
	public void addAdapterInfo() {
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Current_Insertion_Rate",
			"float",
			"The current rate of insertion into the DB",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Dropped",
			"long",
			"The number of RDRs process failures",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Processed",
			"long",
			"The number of RDRs that processed",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Processing",
			"boolean",
			"Is the adapter process RDRs",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Unknown_Tag",
			"long",
			"The number of RDRs that their tag isn't declared in the INI file",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Report_Param_Mismatch",
			"long",
			"The number of RDRs that their parameters doesn't match the INI file declaretion for the specific tag.",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"duplicatedRDRs",
			"long",
			"The number of duplicated RDRs",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"baseDBAdapterHeader",
			"String",
			"Header of the Base DataBase adapter",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"baseDBAdapterVersion",
			"String",
			"Version of the Base DataBase adapter",
			true, false, false));
		super.addAdapterInfo();
	}

	public String getBaseDBVersion() {
		return BASE_DBADAPTER_VERSION;
	}
}
// Eof BaseDBAdapter.java
