/*
 * Holds the shared constants and defaults of the topper adapter: metric index positions and count,
 * aggregation period and top-list sizes, CSV output and state-file settings, database batching and
 * connection settings, template and table-config locations, and default column-name lists. Every
 * member is static. The column lists are Vectors built once at class load by the private helper.
 * The two index fields are the only ones left non-final.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.File;
import java.util.Vector;

//TODO: configuration validator
//TODO: (2) Get rid of separate metric caches
public class Common {

    /**
     * Metric identifiers below are consecutive int positions starting at zero, so they can index
     * arrays directly.
     */
    public static final int NUM_METRICS = 5;
    public static final int METRIC_VOL_UP = 0;
    public static final int METRIC_VOL_DOWN = 1;
    public static final int METRIC_VOL_COMBINED = 2;
    public static final int METRIC_SESSIONS = 3;
    public static final int METRIC_SECONDS = 4;
    public static final int METRIC_SUBSCRIBERS = 5;

    public static final long STREAM_COOKIE = 91828374L;

    //TODO: retire old versions
    public static final int STATE_FILE_VERSION = 11;

    //aggr mode
    public static final int DFLT_NUM_SERVICES = 32;
    public static final int DFLT_NUM_PERIODS = 2;
    /**
     * Not final, so any code can reassign this and its sibling at run time, and every reader sees
     * the last value stored.
     */
    public static int DFLT_ALL_SERVICES_INDEX = 0;
    public static int DFLT_ALL_PACKAGES_INDEX = 0;

    public static final int DFLT_TOP_ENTRIES = 50;
    /**
     * Two alternative top-entry counts; the first equals DFLT_TOP_ENTRIES.
     */
    public static final int DFLT_TOP_ENTRIES_ARR[] = {50,500};
    public static final int DFLT_TOP_PEAK_ENTRIES = 500;
    public static final int DFLT_TOP_PEAK_AGG_LENGTH = 60;
    public static final boolean DFLT_AGG_PKG_LEVEL = false;
    public static final long DFLT_CONSUMPTION_IGNORE_LIMIT = 3000000L;
    public static final boolean DFLT_DIVIDE_CONSUMPTION_1024 = false; // divide in KB and not 1000 (compensation down rounding KB --> 0)

    /**
     * The second length is written as 24*60, which is 1440. The array holds DFLT_NUM_PERIODS, that
     * is two, entries.
     */
    public static final int DFLT_AGG_LENGTHS[] = {60, 24*60};

    //TODO: configuration validation that endtime=starttime+1440 and that starttime is divided to 60
    public static final String DFLT_TIME_BASE = "00:00";

    //TODO: DFLT_NAME_OF_ALL_SUBS
    public static final String ALLSUBS_NAME = "][,,][ALLSUBS";
    //TODO: DFLT_NAME_OF_OTHER_PACKAGES
    public static final String DFLT_NAME_OF_TOTAL="(total)";

    //CSV and CSV File related options
    public static final boolean DFLT_CSV_IS_ACTIVE = true; //enable/disable CSV writing at all
    /**
     * In date-format pattern syntax the quoted text is literal, so every formatted name ends in
     * .csv.
     */
    public static final String DFLT_CSV_FILENAME_FORMAT = "yyyy-MM-dd_HH-mm-ss'.csv'";
    public static final String DFLT_CSV_DIR_NAME = "~/cm/adapters/TAAdapter/csvfiles";
    public static final boolean DFLT_WRITE_CSV_HEADERS = false;
    public static final String DFLT_CSV_METRIC_SEPARATOR = ",";
    public static final String DFLT_CSV_SERVICE_SEPARATOR = ",";

    //TODO: all subscribers marker

    // state file related options
    public static final boolean DFLT_STATE_SAVE_IS_ACTIVE = true;
    public static final String DFLT_STATE_FILE_NAME = "taadapter.sav";

    // DB-related consts
    
    //time until batch stream are garbage collected
    //TODO: rename to open stream timeout
    public static final int DFLT_OPERATIONS_TIMEOUT = 60;
    public static final int DFLT_BATCH_SIZE = 10;
    public static final int DFLT_TRANSACTION_SIZE = 15;
    public static final int DFLT_CONNECTION_TIMEOUT = 0;
    public static final int DFLT_CONNECTION_WAIT_PERIOD = 10;
    public static final boolean DFLT_BLOCKING_CONNECTS = true;

    /**
     * Each slash is replaced by the platform separator when the class loads, giving
     * dbpacks\default on Windows and leaving the text unchanged where the separator is '/'.
     */
    public static final String DFLT_DB_TEMPLATE_DIR =
            "dbpacks/default".replace('/',File.separatorChar);
    public static final String DFLT_DB_TEMPLATE_FILE="main.vm";

    public static final String DFLT_APP_CONF_DIR =
            "apps/default".replace('/',File.separatorChar);
    public static final String DFLT_APP_CONF_FILE="dbtables.xml";
    public static final String DFLT_APP_DTD_FILE="dbtables.dtd";

    /**
     * Each column-name list is a mutable raw Vector. The final modifier fixes only the reference,
     * so any change to a list's contents is seen by every user of the constant.
     */
    public static final Vector DFLT_FIELD_SUBS = vectorFromArray(new String[] {"SUBSCRIBER_ID"});
    /**
     * Unlike the other lists, the service field holds two column names, kept in this order.
     */
    public static final Vector DFLT_FIELD_SVC = vectorFromArray(new String[] {"SERVICE_ID", "SUBS_USG_CNT_ID"});
    public static final Vector DFLT_FIELD_UP = vectorFromArray(new String[] {"UPSTREAM_VOLUME"});
    public static final Vector DFLT_FIELD_DOWN = vectorFromArray(new String[] {"DOWNSTREAM_VOLUME"});
    public static final Vector DFLT_FIELD_SESS = vectorFromArray(new String[] {"SESSIONS"});
    public static final Vector DFLT_FIELD_SEC = vectorFromArray(new String[] {"SECONDS"});
    public static final Vector DFLT_FIELD_PKG = vectorFromArray(new String[] {"PACKAGE_ID"});

    public static final int DFLT_AVG_PKG_PER_SUBSC = 2;
    public static final int NUM_OF_PACKAGES = 5;
    public static final String DFLT_TABLE_NAME = "NUR";

    //Per packages 
    public static final boolean DFLT_NEW_AGGR_MODE = true;

    public static final int DFLT_RATE_PERIOD_MSEC = 5000;

    /**
     * Adds the array elements to a Vector in array order, with the initial capacity set to the
     * array length. The static field initializers above call it as the class loads.
     */
    private static Vector vectorFromArray(Object[] objects) {
        Vector v = new Vector(objects.length);
        for (int i=0;i<objects.length;i++) {
            v.add(objects[i]);
        }
        return v;
    }

}
