package com.cisco.scmscm.adapters.topper;

import java.io.File;
import java.util.Vector;

/**
 * Common container for common AA constants for use in multiple AA files, without the chance of
 * having circular dependency
 *
 */
public class Common {

	public static final int NUM_METRICS = 5;

	/**
	 * Indices into per-metric arrays. CompactSubsStats stores only up, down, sessions and seconds;
	 * METRIC_VOL_COMBINED is computed there as up + down and never stored.
	 */
	public static final int METRIC_VOL_UP = 0;

	public static final int METRIC_VOL_DOWN = 1;

	public static final int METRIC_VOL_COMBINED = 2;

	public static final int METRIC_SESSIONS = 3;

	public static final int METRIC_SECONDS = 4;

	/**
	 * Equals NUM_METRICS, so it lies outside the 0..4 range that NUM_METRICS counts and that the
	 * CompactSubsStats offset table covers.
	 */
	public static final int METRIC_SUBSCRIBERS = 5;

	public static final long STREAM_COOKIE = 91828374L;

	/*
	 * fixed version number of the state file
	 */
	public static final int STATE_FILE_VERSION = 11;

	/*
	 * ******************************************************************************************
	 *
	 * defaults for the parameters
	 *******************************************************************************************/

	public static final int DFLT_NUM_SERVICES = 32;

	public static final int DFLT_NUM_PERIODS = 2;

	/*
	 * this is the index of '(total)' service '(total)' package '(total)' IP type respectively
	 */
	public static int DFLT_ALL_SERVICES_INDEX = 0;

	public static int DFLT_ALL_PACKAGES_INDEX = 0;

	public static int DFLT_ALL_IP_TYPES_INDEX = -1;

	public static final int DFLT_TOP_ENTRIES = 50;

	// [0]=small amount, defaulted to DFLT_TOP_ENTRIES
	// [1]=big amount
	public static final int[] DFLT_TOP_ENTRIES_ARR = { DFLT_TOP_ENTRIES, 500 };

	public static final int DFLT_TOP_PEAK_ENTRIES = 500;

	public static final int DFLT_TOP_PEAK_AGG_LENGTH = 1 * 60;

	public static final boolean DFLT_AGG_PKG_LEVEL = false;

	public static final long DFLT_CONSUMPTION_IGNORE_LIMIT = 45000000L;

	public static final int DFLT_NUM_THREADS = 5;

	public static final boolean DFLT_DIVIDE_CONSUMPTION_1024 = false;

	/*
	 * this is an array of values , used to specify the summary tables of the form AGG_60MIN,
	 * AGG_1440MIN ..etc
	 */
	public static final int[] DFLT_AGG_LENGTHS = { 60, 24 * 60 };

	public static final String DFLT_TIME_BASE = "00:00";

	public static final String ALLSUBS_NAME = "][,,][ALLSUBS";

	public static final String DFLT_NAME_OF_TOTAL = "(total)";

	/*
	 * ******************************************************************************************
	 *
	 * defaults for emitters
	 *******************************************************************************************/

	public static final boolean DFLT_CSV_IS_ACTIVE = true;

	public static final boolean DFLT_DB_IS_ACTIVE = true;

	public static final boolean DFLT_ALL_PKG_AGG = true;

	/**
	 * Date pattern in SimpleDateFormat syntax. '.csv' is quoted so its letters, 's' among them,
	 * are taken literally instead of as date fields.
	 */
	public static final String DFLT_CSV_FILENAME_FORMAT = "yyyy-MM-dd_HH-mm-ss'.csv'";

	public static final String DFLT_CSV_DIR_NAME = ("~/cm/adapters/TAAdapter/csvfiles");

	public static final boolean DFLT_WRITE_CSV_HEADERS = false;

	public static final String DFLT_CSV_METRIC_SEPARATOR = ",";

	public static final String DFLT_CSV_SERVICE_SEPARATOR = ",";

	public static final String DFLT_CSV_PKG_SEPARATOR = ",";

	public static final String DFLT_CSV_IP_TYPE_SEPARATOR = ",";

	public static final boolean DFLT_STATE_SAVE_IS_ACTIVE = true;

	public static final String DFLT_STATE_FILE_NAME = "taadapter.sav";

	/* in minutes */
	public static final int DFLT_OPERATIONS_TIMEOUT = 60;

	public static final int DFLT_BATCH_SIZE = 10;

	public static final int DFLT_TRANSACTION_SIZE = 15;

	/* if 0 no timeout */
	public static final int DFLT_CONNECTION_TIMEOUT = 0;

	public static final int DFLT_CONNECTION_WAIT_PERIOD = 10;

	public static final boolean DFLT_BLOCKING_CONNECTS = true;

	/**
	 * '/' is replaced by the platform separator, so on Windows this becomes "dbpacks\default".
	 */
	public static final String DFLT_DB_TEMPLATE_DIR = "dbpacks/default".replace('/', File.separatorChar);

	public static final String DFLT_DB_TEMPLATE_FILE = "main.vm";

	public static final String DFLT_APP_CONF_DIR = "apps/default".replace('/', File.separatorChar);

	public static final String DFLT_APP_CONF_FILE = "dbtables.xml";

	public static final String DFLT_APP_DTD_FILE = "dbtables.dtd";

	/**
	 * The references are final but the Vectors are mutable and shared, so adding to one changes
	 * the default seen by every user.
	 */
	public static final Vector DFLT_FIELD_SUBS = vectorFromArray(new String[] { "SUBSCRIBER_ID" });

	public static final Vector DFLT_FIELD_SVC = vectorFromArray(new String[] { "SERVICE_ID", "SUBS_USG_CNT_ID" });

	public static final Vector DFLT_FIELD_UP = vectorFromArray(new String[] { "UPSTREAM_VOLUME" });

	public static final Vector DFLT_FIELD_DOWN = vectorFromArray(new String[] { "DOWNSTREAM_VOLUME" });

	public static final Vector DFLT_FIELD_SESS = vectorFromArray(new String[] { "SESSIONS" });

	public static final Vector DFLT_FIELD_SEC = vectorFromArray(new String[] { "SECONDS" });

	public static final Vector DFLT_FIELD_PKG = vectorFromArray(new String[] { "PACKAGE_ID" });

	public static final Vector DFLT_FIELD_IP_TYPE = vectorFromArray(new String[] { "IP_TYPE" });

	public static final int[] DFLT_IP_TYPES = { 0, 1, 3 };

	/*
	 * this is reasonable default, the array will auto expand if needed for the number of packages
	 */
	public static final int DFLT_AVG_PKG_PER_SUBSC = 2;

	public static final int NUM_OF_PACKAGES = 5;

	public static final String DFLT_TABLE_NAME = "NUR";

	public static final boolean DFLT_AGG_IP_TYPE_LEVEL = false;

	public static final boolean DFLT_NEW_AGGR_MODE = true;

	public static final int DFLT_RATE_PERIOD_MSEC = 5000; /* five seconds */

	/*******************************************************************************************
	 * converts the given values into a vector that contains those values
	 *******************************************************************************************/
	@SuppressWarnings("all")
	private static Vector vectorFromArray(Object[] objects) {
		// Capacity is preset to the array length; elements keep array order.
		Vector v = new Vector(objects.length);
		for (int i = 0; i < objects.length; i++)
			v.add(objects[i]);
		return v;
	}
}
