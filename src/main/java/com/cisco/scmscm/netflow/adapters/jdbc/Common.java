package com.cisco.scmscm.netflow.adapters.jdbc;

import java.io.File;

//*******************************************************************
/**
 * Common static values and methods
 */
//*******************************************************************
public class Common
{

    //-------------
    // Static members
    //-------------

    /** The default rate timer sleep period in milliseconds */
    public static final int DFLT_RATE_PERIOD_MSEC = 5000;
    /** The location (as a Java resource) of the DB template files to use if local files are not found */
    public static final String DFLT_DB_TEMPLATE_DIR = "dbpacks/default".replace('/', File.separatorChar);
    /** The main DB template file name */
    public static final String DFLT_DB_TEMPLATE_FILE = "main.vm";
    /** The default prepared SQL operation batch size */
    public static final int DFLT_BATCH_SIZE = 10;
    /** The default "number of tables per transaction" size */
    public static final int DFLT_TRANSACTION_SIZE = 15;
    /** The default "output size" on beforeCommit callback */
    public static final int DFLT_COMMIT_INTERVAL = 6;
    /** The default timeout in seconds without seeing a JDBC operation pending - to totally blow away db connections 
     */
    public static final int DFLT_OPERATIONS_TIMEOUT = 60;
    /** The default setting for blockingConnects */
    public static final boolean DFLT_BLOCKING_CONNECTS = true;
    /** The location (as a Java resource) of the application configuration files to use if local files are not found */
    public static final String DFLT_APP_CONF_DIR = "apps/default".replace('/', File.separatorChar);
    /** The NetFlow application configuration XML file name */
    public static final String DFLT_APP_CONF_FILE = "nf-dbtables.xml";
    /** The NetFlow application configuration DTD file name */
    public static final String DFLT_APP_DTD_FILE = "dbtables.dtd";
    
    /** The "Optiontemplate Timeout" default value */
    public static final int   OPTION_TEMPLATE_TIMEOUT = 10;

}
