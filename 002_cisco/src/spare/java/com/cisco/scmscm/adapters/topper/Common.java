/*
 * Holds the shared constants and defaults: metric indices, the state-file version, and default
 * settings for aggregation, CSV output, state saving, connections, templates and database column
 * names. Most fields are static final, but the three DFLT_ALL_*_INDEX fields are plain static ints
 * and can be reassigned at run time. The column-name Vectors are built once, during class
 * initialisation, by vectorFromArray. CompactSubsStats in this document reads the METRIC_* indices
 * to choose a slot offset per metric.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.File;
import java.util.Vector;

/* shared constants and default values
 *
 * don't overwrite these variables!
 */

public class Common
{

   public Common()
   {
   }

   /**
    * Counts the real metrics, indices 0 to 4. METRIC_SUBSCRIBERS has index 5, so it falls outside
    * any array sized by this count.
    */
   public final static int NUM_METRICS = 5;

   public final static int METRIC_VOL_UP          = 0;
   public final static int METRIC_VOL_DOWN        = 1;
   /**
    * CompactSubsStats keeps no counter for this index. It returns the sum of the up and down
    * values on reads and ignores it on writes.
    */
   public final static int METRIC_VOL_COMBINED    = 2;
   public final static int METRIC_SESSIONS        = 3;
   public final static int METRIC_SECONDS         = 4;
   public final static int METRIC_SUBSCRIBERS     = 5; // this is a pseudo-metric only used for displays

   public final static long   STREAM_COOKIE				 				= 91828374L; // XXX: Is this value really needed?
   /**
    * Any change to the persisted state layout needs a higher number here.
    */
   public final static int    STATE_FILE_VERSION							= 11;
   //                                    ~~~~~~~~~~ IMPORTANT; up the next version if you

   // changed the state file / data structures!!!!!!
   //                the object and flow counts and sorting prerequisites.
   //                Make sure you note down the reason where you increase the version
   //                by putting a comment after STATE_FILE_VERSION.

   public final static int DFLT_NUM_SERVICES                					= 32;
   public final static int DFLT_NUM_PERIODS									= 2;   // the number of configurable time periods
   /**
    * Not final, unlike its neighbours, so code can change these starting indices; the IP-type
    * default is -1, not 0.
    */
   public static       int DFLT_ALL_SERVICES_INDEX							= 0;
   public static 	   int DFLT_ALL_PACKAGES_INDEX							= 0;
   public static       int DFLT_ALL_IP_TYPES_INDEX							= -1;

   public final static int    DFLT_TOP_ENTRIES                          = 50;
   /**
    * The first element comes from DFLT_TOP_ENTRIES, so the array holds 50 and 500.
    */
   public final static int [] DFLT_TOP_ENTRIES_ARR                      = { DFLT_TOP_ENTRIES, 500 };

   public final static int    DFLT_TOP_PEAK_ENTRIES						= 500;

   public final static int    DFLT_TOP_PEAK_AGG_LENGTH 			    	= 	  60;
   public final static boolean DFLT_AGG_PKG_LEVEL	 	                =      false;
   public final static long   DFLT_CONSUMPTION_IGNORE_LIMIT = 45000000; // discard consumption under this size

   public final static boolean DFLT_DIVIDE_CONSUMPTION_1024   				= false;

   /**
    * Holds two entries, as many as DFLT_NUM_PERIODS.
    */
   public final static int []  DFLT_AGG_LENGTHS 							= { 60, 1440 };

   // this is the absolute time base to work with.
   //
   public final static String DFLT_TIME_BASE   								= "00:00";

   public final static String ALLSUBS_NAME									= "][,,][ALLSUBS";
   public final static String DFLT_NAME_OF_TOTAL							= "(total)";

   public final static boolean DFLT_CSV_IS_ACTIVE                           = true;;
   /**
    * Uses date-format pattern syntax. The quoted '.csv' is a literal suffix, and the hyphens and
    * underscore separate the date and time fields.
    */
   public final static String  DFLT_CSV_FILENAME_FORMAT                    = "yyyy-MM-dd_HH-mm-ss'.csv'";
   public final static String  DFLT_CSV_DIR_NAME                            = "~/cm/adapters/TAAdapter/csvfiles";
   public final static boolean DFLT_WRITE_CSV_HEADERS                       = false;
   public final static String  DFLT_CSV_METRIC_SEPARATOR                    = ",";
   public final static String  DFLT_CSV_SERVICE_SEPARATOR                   = ",";
   public final static String  DFLT_CSV_PKG_SEPARATOR                       = ",";
   public final static String  DFLT_CSV_IP_TYPE_SEPARATOR                   = ",";

   public final static boolean DFLT_STATE_SAVE_IS_ACTIVE					= true;
   public final static String  DFLT_STATE_FILE_NAME							= "taadapter.sav";

   public final static int    DFLT_OPERATIONS_TIMEOUT 						= 60;
   public final static int    DFLT_BATCH_SIZE                               = 10;
   public final static int    DFLT_TRANSACTION_SIZE                         = 15;

   public final static int    DFLT_CONNECTION_TIMEOUT                       = 0;
   public final static int    DFLT_CONNECTION_WAIT_PERIOD                   = 10;
   public final static boolean  DFLT_BLOCKING_CONNECTS                      = true;

   /**
    * Turns the forward slash into the platform separator, so on Windows this gives
    * dbpacks\default. The same applies to the application config directory below.
    */
   public final static String DFLT_DB_TEMPLATE_DIR 							= "dbpacks/default".replace('/', File.separatorChar);
   public final static String DFLT_DB_TEMPLATE_FILE							= "main.vm";

   public final static String DFLT_APP_CONF_DIR								= "apps/default".replace('/', File.separatorChar);
   public final static String DFLT_APP_CONF_FILE							= "dbtables.xml";
   public final static String DFLT_APP_DTD_FILE							= "dbtables.dtd";

   // these are Vector object definitions, describing the DB column names of the
   // fields read and written.

   public 	   static final Vector  DFLT_FIELD_SUBS 					= vectorFromArray(new String[] { "SUBSCRIBER_ID" });
   /**
    * The service field maps to two column names, while every other field maps to one.
    */
   public 	   static final Vector  DFLT_FIELD_SVC 						= vectorFromArray(new String[] { "SERVICE_ID", "SUBS_USG_CNT_ID" });
   public 	   static final Vector  DFLT_FIELD_UP 						= vectorFromArray(new String[] { "UPSTREAM_VOLUME" });
   public 	   static final Vector  DFLT_FIELD_DOWN 						= vectorFromArray(new String[] { "DOWNSTREAM_VOLUME" });
   public 	   static final Vector  DFLT_FIELD_SESS 						= vectorFromArray(new String[] { "SESSIONS" });
   public 	   static final Vector  DFLT_FIELD_SEC						= vectorFromArray(new String[] { "SECONDS" });
   public		   static final Vector  DFLT_FIELD_PKG 						= vectorFromArray(new String[] { "PACKAGE_ID" });
   public		   static final Vector  DFLT_FIELD_IP_TYPE 					= vectorFromArray(new String[] { "IP_TYPE" });

   /**
    * Three IP-type codes. Index positions 0 to 2 in this array are distinct from the codes
    * themselves.
    */
   public       static final int [] DFLT_IP_TYPES                 = new int[] { 0,1,3 };


   public       static final int  DFLT_AVG_PKG_PER_SUBSC         = 2;
   public       static final int  NUM_OF_PACKAGES                 = 5;

   public static final String  DFLT_TABLE_NAME                    = "NUR";

   public       static final boolean  DFLT_AGG_IP_TYPE_LEVEL     = false;
   public       static final boolean  DFLT_NEW_AGGR_MODE         = true;

   public       static final int      DFLT_RATE_PERIOD_MSEC       = 5000;

   // builds a Vector holding the array's elements
   //
   private static Vector vectorFromArray(Object [] arr)
   {
      // Sets the capacity to the input length so the adds never force the Vector to grow. An empty
      // array gives an empty Vector.
      Vector ret    = new Vector(arr.length);

      for (int i = 0;i < arr.length;i++)
      {

         ret.add(arr[i]);

      }

      // The constants that hold this result are final references only. The Vector contents can
      // still be changed through them.
      return ret;
   }

}
