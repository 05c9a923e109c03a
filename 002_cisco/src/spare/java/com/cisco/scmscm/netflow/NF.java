/*
 * Starts the data collector process. main fills in default system properties, builds an NF, runs
 * its Collector, then registers log files as support information and hands control to StartCM with
 * the collector's version and config directory. The constructor resolves the config directory into
 * the static configDir and joins it to the file name in the configFile system property. For that
 * reason, main's property defaults must be in place before construction. configDir and NF_VERSION
 * are static fields written by the constructor, so getConfigDir and the version are meaningful
 * only after an NF has been created.
 */
package com.cisco.scmscm.netflow;

import com.cisco.scmscm.Collector;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.mng.StartCM;
import com.pcube.management.common.SystemProperties;
import com.pcube.management.framework.agent.AgentDelegate;
import com.pcube.management.framework.agent.SupportInformationAppendixFilesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

//*******************************************************************
/**
 * The main class of the NetFlow program.
 */
//*******************************************************************
public class NF implements Runnable
{
    //--------------------------
    // private class variables
    //--------------------------
    private static final String DEFAULT_CONFIG_DIR = "." + File.separator;
    /**
     * Shared by all instances and read through getConfigDir. The constructor sets it, and in both
     * branches the value ends with a file separator.
     */
    private static String configDir;
    private Collector collector;

    //--------------------------------------------------------
    /** The NF version number as reported by the UI */
    //--------------------------------------------------------
    public static String NF_VERSION = "???";

    //--------------------------------------------------------
    // Get the default log4j Properties to use if we can't
    //  find our own log properties file
    //--------------------------------------------------------
    private static Properties getLogDefaultProp()
    {
        // Fallback log4j settings passed to the Collector. They send INFO and above to a rolling
        // nf.log under the directory in the com.cisco.scmscm.logPath system property, at about 4
        // MB per file with up to nine backups. The two management package trees are lowered to
        // WARN.
        Properties prop = new Properties();
        prop.setProperty("log4j.rootLogger", "INFO, LogFile");
        prop.setProperty("log4j.logger.com.pcube.management", "WARN");
        prop.setProperty("log4j.logger.com.cisco.scmscm.mng", "WARN");
        prop.setProperty("log4j.appender.LogFile", "org.apache.log4j.RollingFileAppender");
        prop.setProperty("log4j.appender.LogFile.File", "${com.cisco.scmscm.logPath}/nf.log");
        prop.setProperty("log4j.appender.LogFile.ImmediateFlush", "true");
        prop.setProperty("log4j.appender.LogFile.MaxFileSize", "4096000");
        prop.setProperty("log4j.appender.LogFile.MaxBackupIndex", "9");
        prop.setProperty("log4j.appender.LogFile.layout", "org.apache.log4j.TTCCLayout");
        prop.setProperty("log4j.appender.LogFile.layout.DateFormat", "ISO8601");
        return prop;
    }

    //----------------------------------------------------------------
    /**
     * Construct the NF run-time object
     */
    //----------------------------------------------------------------
    public NF()
    {
        // Appending the separator here lets the config file name be joined directly onto configDir
        // below.
        String myConfigDir = System.getProperty("com.cisco.scmscm.configPath") + File.separator;
        if(myConfigDir == null)
        {
            configDir = DEFAULT_CONFIG_DIR;
        }
        else
        {
            configDir = myConfigDir;
        }
        // The collector config file name comes from the configFile system property and sits
        // directly in configDir.
        String nfConfigFileName = configDir + System.getProperty("configFile");
        // create the Collector task
        collector = new Collector(nfConfigFileName, configDir, getLogDefaultProp());

        // Replaces the static placeholder with the version the Collector reports; main later
        // passes it to StartCM.
        NF_VERSION = collector.getCollectorVersion();
    }

    //----------------------------------------------------------------
    /**
     * Start the NF business logic processing
     */
    //----------------------------------------------------------------
    public void run()
    {
        // Runs the collector on the calling thread. main calls this directly rather than through a
        // Thread, so main continues only after collector.run returns.
        collector.run();
    }

    //----------------------------------------------------------------
    /**
     * @return the CM configuration dir in use by NF
     */
    //----------------------------------------------------------------
    public static String getConfigDir()
    {
        return configDir;
    }

    //----------------------------------------------------------------
    /**
     * Helper that only sets the system property if it was not
     * already set
     * @param key
     * @param value
     */
    //----------------------------------------------------------------
    protected static void setCMSystemProperty(String key, String value)
    {
        Properties properties = System.getProperties();

        // An existing value, for example one given with -D on the command line, takes precedence
        // over the default.
        if( properties.getProperty(key) == null )
        {
            properties.put(key,value);
        }
    }

    //----------------------------------------------------------------
    /**
     * Main entry point if NF is executed directly.
     * @param args No arguments expected - use config file
     */
    //----------------------------------------------------------------
    public static void main(String[] args)
    {
        Throwable defIniProblem = null;

        // Must come before new NF(), because the constructor reads this property to find
        // configDir.
        setCMSystemProperty("com.cisco.scmscm.configPath", DEFAULT_CONFIG_DIR);

        try
        {
            // The default ini file is um.ini in the directory named by
            // com.pcube.filemanager.defaultPath. A failure is only stored here, so startup
            // continues.
            SystemProperties.setDefaultIniFile(new File(System.getProperty("com.pcube.filemanager.defaultPath"), "um.ini"));
        }
        catch (Throwable t)
        {
            // reported once the UserLog is available
            defIniProblem = t;
        }

        NF nf = new NF();
        // Sets the user log configuration only if none was given, using userlog-cm.conf in the
        // config directory. It runs after construction because configDir is set there.
        SystemProperties.setSystemPropertyIfNotSet("com.pcube.userlog.configuration", configDir + File.separator + "userlog-cm.conf");
        nf.run();
        // Logged only after nf.run has returned.
        UserLog.info("Started Data Collector");
        if( defIniProblem != null )
            UserLog.warn("Problem setting default ini file: " + defIniProblem.toString());
        
        // Provide the log files as support information
        AgentDelegate.addSupportFilesProvider( new SupportInformationAppendixFilesProvider() {
            // Returns every entry in the log directory, or null when the log path property is
            // unset or the directory cannot be listed; File.listFiles gives null for a missing
            // directory or an I/O error.
            public Enumeration getSupportInformationAppendixFiles() {
                String logDir = System.getProperties().getProperty("com.cisco.scmscm.logPath");
                if (logDir == null)
                    return null;
                File [] logFiles = new File(logDir).listFiles();
                if (logFiles == null)
                    return null;
                ArrayList al = new ArrayList(logFiles.length);
                for (int i =0; i < logFiles.length; i++)
                    al.add( logFiles[i] );
                // Copied into a Vector because the provider interface returns an Enumeration.
                return new Vector(al).elements();
            }
            public void supportInformationFilesAdded(){}
        });
        
        // Final step: hands over to StartCM with the version from the Collector, the config
        // directory and the MBean config file name.
        StartCM.main(NF_VERSION, configDir, new String[] { "nf-mbeancfg-dc.txt" });
        
    }
}
