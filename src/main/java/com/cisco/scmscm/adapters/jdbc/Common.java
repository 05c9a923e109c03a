package com.cisco.scmscm.adapters.jdbc;

import java.io.File;

/**
 * Holds configuration defaults; the directory defaults are built with '/' and then converted to
 * the platform separator at class load.
 */
public class Common {

    /**
     * Default value <code>dbpacks/default</code> is a dir in classpath
     * 
**/
    public static final String DFLT_DB_TEMPLATE_DIR = "dbpacks/default".replace('/', File.separatorChar);

    /**
     * Default value <code>main.vm</code> is a file in dir 
     * {@link com.cisco.scmscm.adapters.jdbc.Common#DFLT_DB_TEMPLATE_DIR}
     * 
**/
    public static final String DFLT_DB_TEMPLATE_FILE = "main.vm";

    /**
     * Default value <code>5000</code> means 5 sec, value in mS
     * 
**/
    public static final int DFLT_RATE_PERIOD_MSEC = 5 * 1000;

    /**
     * Default value <code>10</code> 
     * 
     */
    public static final int DFLT_BATCH_SIZE = 10;

    
    /**
     * Default value <code>15</code> 
     * 
     */
    public static final int DFLT_TRANSACTION_SIZE = 15;

	/**
	 * Default value <code>6</code>
	 * 
	 */
    public static final int DFLT_COMMIT_INTERVAL = 6;
    
    /**
     * Default value <code>true</code> 
     * 
     */
    public static final boolean DFLT_BLOCKING_CONNECTS = true;

    /**
     * Default value <code>60</code>
     * 
     */
    public static final int DFLT_OPERATIONS_TIMEOUT = 60;
    
    /**
     * Default value <code>apps/default</code> is a dir in classpath
     * 
**/
    public static final String DFLT_APP_CONF_DIR = "apps/default".replace('/', File.separatorChar);

    /**
     * Default value <code>dbtables.xml</code> is a file in dir 
     * {@link com.cisco.scmscm.adapters.jdbc.Common#DFLT_APP_CONF_DIR}
     * 
**/
    public static final String DFLT_APP_CONF_FILE = "dbtables.xml";

    /**
     * Default value <code>dbtables.dtd</code> is a file in dir 
     * {@link com.cisco.scmscm.adapters.jdbc.Common#DFLT_APP_CONF_DIR}
     * 
**/
     public static final String DFLT_APP_DTD_FILE = "dbtables.dtd";

    /**
     * Default value <code>15</code> is number of threads
     * 
     */
    public static final int DFLT_NUMBER_OF_THREADS = 15;

    /**
     * Default number of DB connections for MySQL
     * 
     */
    public static final int DFLT_NUMBER_OF_DB_CONNECTIONS_RDR_MYSQL = 10;

    /**
     * Default number of DB connections for Sybase
     * 
     */
    public static final int DFLT_NUMBER_OF_DB_CONNECTIONS_RDR_SYBASE = 1;

    /**
     * Default number of DB connections for Oracle
     * 
     */
    public static final int DFLT_NUMBER_OF_DB_CONNECTIONS_RDR_ORACLE = 3;
    
    /**
     * Default setting for type of DB
     */
    public static final String DB_TYPE_MYSQL    = "MySQL";
    /**
     * These names identify the DB type setting, so the exact spelling and case matter wherever
     * they are compared.
     */
    public static final String DB_TYPE_ORACLE    = "Oracle";
    public static final String DB_TYPE_SYBASE    = "Sybase";
    
}
