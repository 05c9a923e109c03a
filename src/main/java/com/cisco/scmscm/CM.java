/*
 * Starts the data collector and then the management agent. main fills in default system
 * properties, tries to set the default ini file and keeps any failure until logging is ready, then
 * builds a CM, whose constructor sets the shared static configDir and CM_VERSION from the
 * Collector. Those two statics are read later in main, so they must be set by the constructor
 * before the user-log configuration and the agent start use them.
 */
package com.cisco.scmscm;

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

/**
 * Class, whose main method runs CM by starting the Collector and then the management agent.
 */
public class CM implements Runnable {
    private static final String DEFAULT_CONFIG_DIR = "." + File.separator;
    private static String configDir;
    private Collector collector;

    public static String CM_VERSION = "???";

    /**
     * Default log4j settings passed to the Collector: root INFO to a rolling file cm.log under the
     * logPath system property, capped at 4096000 bytes with 9 backups; the management packages are
     * raised to WARN.
     */
    private static Properties getLogDefaultProp() {
        Properties prop = new Properties();
        prop.setProperty("log4j.rootLogger", "INFO, LogFile");
        prop.setProperty("log4j.logger.com.pcube.management", "WARN");
        prop.setProperty("log4j.logger.com.cisco.scmscm.mng", "WARN");

        prop.setProperty("log4j.appender.LogFile", "org.apache.log4j.RollingFileAppender");
        prop.setProperty("log4j.appender.LogFile.File", "${com.cisco.scmscm.logPath}/cm.log");
        prop.setProperty("log4j.appender.LogFile.ImmediateFlush", "true");
        prop.setProperty("log4j.appender.LogFile.MaxFileSize", "4096000");
        prop.setProperty("log4j.appender.LogFile.MaxBackupIndex", "9");
        prop.setProperty("log4j.appender.LogFile.layout", "org.apache.log4j.TTCCLayout");
        prop.setProperty("log4j.appender.LogFile.layout.DateFormat", "ISO8601");

        return prop;
    }

    public CM() {
        String myConfigDir = System.getProperty("com.cisco.scmscm.configPath");
        // An unset property falls back to the relative current directory; otherwise a separator is
        // appended so file names can be concatenated directly.
        if (myConfigDir == null) {
            configDir = DEFAULT_CONFIG_DIR;
        } else
            configDir = myConfigDir + File.separator;

        String scmscmConfigFileName = configDir + System.getProperty("configFile");
        collector = new Collector(scmscmConfigFileName, configDir, getLogDefaultProp());
        // CM_VERSION stays "???" until a CM has been constructed.
        CM_VERSION = collector.getCollectorVersion();
    }

    public void run() {
        collector.run();
    }

    /**
     * Returns null if no CM has been constructed yet.
     */
    public static String getConfigDir(){
        return configDir;
    }

    /**
     * When property is not set in environment, default value is set.
     *
     * @param key
     * @param value
     */
    protected static void setCMSystemProperty(String key, String value) {
        Properties properties = System.getProperties();
        // Fills in the value only when it is absent, so a value given with -D on the command line
        // wins.
        if (properties.getProperty(key) == null) {
            properties.put(key, value);
        }
    }


    public static void main(String[] args) {
        Throwable defIniProblem = null;

        // Because the property is now set, the constructor never takes its null branch.
        setCMSystemProperty("com.cisco.scmscm.configPath", DEFAULT_CONFIG_DIR);

        /*
        * problem setting default initialization file will not
        * cause CM to fail.
        * Later on (when logger is initialized) log warning message - see below
        */
        try {
            SystemProperties.setDefaultIniFile(new File(System.getProperty("com.pcube.filemanager.defaultPath"), "um.ini"));
        } catch (Throwable throwable) {
            // Kept rather than logged here because UserLog is configured only after the CM is
            // built.
            defIniProblem = throwable;
        }

        CM cm = new CM();
        // Must follow the constructor, since configDir is assigned there.
        SystemProperties.setSystemPropertyIfNotSet("com.pcube.userlog.configuration", configDir + File.separator + "userlog-cm.conf");
        // Runs the collector on the calling thread, so the start message below is logged only
        // after run returns.
        cm.run();

        UserLog.info("Started Data Collector");
        if (defIniProblem != null) {
            UserLog.warn("Problem setting default ini file: " + defIniProblem.toString());
        }

        AgentDelegate.addSupportFilesProvider(new SupportInformationAppendixFilesProvider() {
            public Enumeration getSupportInformationAppendixFiles() {
                String logDir = System.getProperties().getProperty("com.cisco.scmscm.logPath");
                // No support files are offered when the log path is unset or cannot be listed as a
                // directory.
                if (logDir == null) return null;
                File logFiles[] = (new File(logDir)).listFiles();
                if (logFiles == null) return null;
                ArrayList fileList = new ArrayList(logFiles.length);
                for (int i = 0; i < logFiles.length; i++) {
                    fileList.add(logFiles[i]);
                }
                return new Vector(fileList).elements();
            }

            public void supportInformationFilesAdded() {
            }
        });

        //starts agent
        StartCM.main(CM_VERSION, configDir, new String[0]);
    }

}
