/*
 * Compile-time defaults for the JDBC adapter: timing, batching, transaction and commit sizes,
 * connection behaviour, and the default directories and file names for the template and table
 * configuration.
 */
package com.cisco.scmscm.adapters.jdbc;

import java.io.File;

public class Common
{
   public static final int           DFLT_RATE_PERIOD_MSEC     = 5000;                                              // 5 seconds
   /**
    * This is written with forward slashes and converted to the platform separator when the class
    * loads, so on Windows it reads dbpacks\default.
    */
   public static final String        DFLT_DB_TEMPLATE_DIR      = "dbpacks/default".replace('/', File.separatorChar);
   public static final String        DFLT_DB_TEMPLATE_FILE     = "main.vm";
   public static final int           DFLT_BATCH_SIZE           = 10;                                                // 10 SQL Statements
   public static final int           DFLT_TRANSACTION_SIZE     = 15;                                                // DB Transaction Size =
                                                                                                                   // 15
   public static final int           DFLT_COMMIT_INTERVAL      = 6;                                                 // DB Commit Interval =
                                                                                                                   // 6 seconds
   public static final int           DFLT_OPERATIONS_TIMEOUT   = 60;
   public static final boolean       DFLT_BLOCKING_CONNECTS    = true;
   /**
    * This gets the same separator conversion as the template directory, giving apps\default on
    * Windows.
    */
   public static final String        DFLT_APP_CONF_DIR         = "apps/default".replace('/', File.separatorChar);
   public static final String        DFLT_APP_CONF_FILE        = "dbtables.xml";
   public static final String        DFLT_APP_DTD_FILE         = "dbtables.dtd";
}
