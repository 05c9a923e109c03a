/*
 * Starts the data collector process. main fills in missing system properties and builds an NF,
 * whose constructor resolves the configuration directory and creates a Collector with default
 * log4j settings. main then runs that collector, logs startup, registers a provider that offers
 * the log directory's files as support information, and passes control to StartCM with the
 * collector version and configuration directory. configDir is static and only assigned by the
 * constructor, so getConfigDir and main's later path building rely on an NF existing first.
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

public class NF implements Runnable {

	private static final String DEFAULT_CONFIG_DIR = "." + File.separator;

	private static String configDir;

	private Collector collector;

	public static String NF_VERSION = "???";

	/**
	 * Root logging goes at INFO to nf.log under the com.cisco.scmscm.logPath property, rolling at
	 * 4096000 bytes and keeping 9 backups; the two management packages are held to WARN.
	 */
	private static Properties getLogDefaultProp() {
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

	public NF() {

		// main sets this property to the default directory beforehand if it is absent, so it is
		// normally present here.
		String myConfigDir = System.getProperty("com.cisco.scmscm.configPath") + File.separator;
		if (myConfigDir == null) {
			configDir = DEFAULT_CONFIG_DIR;
		} else {
			configDir = myConfigDir;
		}

		String nfConfigFileName = configDir + System.getProperty("configFile");

		collector = new Collector(nfConfigFileName, configDir, getLogDefaultProp());
		// NF_VERSION stays "???" until a constructor runs; StartCM reads it afterwards.
		NF_VERSION = collector.getCollectorVersion();

	}

	public void run() {
		collector.run();
	}

	public static String getConfigDir() {
		return configDir;
	}
	
	/**
	 * Only fills a gap, so a value given on the command line with -D always wins over the default.
	 */
	protected static void setCMSystemProperty(String key, String value) {
	    Properties properties = System.getProperties();
	    if (properties.getProperty(key) == null) {
	        properties.put(key, value);
	    }
	}
	

	public static void main(String[] args) {

		Throwable defIniProblem = null; // for the userlog

        // Configuration directory
        setCMSystemProperty("com.cisco.scmscm.configPath", DEFAULT_CONFIG_DIR);

		try {
			// A failure is kept rather than logged because the user log is only configured further
			// down.
			SystemProperties.setDefaultIniFile(new File(System.getProperty("com.pcube.filemanager.defaultPath"), "um.ini"));
		} catch (Throwable t) {
		    defIniProblem = t;
        }
		NF nf = new NF();

		// Must follow the constructor, since configDir is only assigned there.
		SystemProperties.setSystemPropertyIfNotSet("com.pcube.userlog.configuration", configDir + File.separator + "userlog-cm.conf");

        nf.run();

		UserLog.info("Started Data Collector");
		if (defIniProblem != null) {
		UserLog.warn("Problem setting default ini file: " + defIniProblem.toString());
		}

		AgentDelegate.addSupportFilesProvider(new SupportInformationAppendixFilesProvider(){

			public void supportInformationFilesAdded() { }

			// Returns every entry of the log directory, or null when the property is unset or the
			// directory cannot be listed.
			public Enumeration getSupportInformationAppendixFiles() {
				String logDir = System.getProperties().getProperty("com.cisco.scmscm.logPath");

				if (logDir == null) return null;

				File[] logFiles = new File(logDir).listFiles();
				if (logFiles == null) return null;

				ArrayList al = new ArrayList(logFiles.length);

				for (int i=0; i<logFiles.length; i++) {
					al.add(logFiles[i]);
				}

				return new Vector(al).elements();
			}});

     StartCM.main(NF.NF_VERSION, configDir, new String[]{"nf-mbeancfg-dc.txt"});
	}

}
