/*
 * Starts the data-collection agent. The three-argument main checks the base directory, applies
 * configuration defaults and file-manager paths, sets up logging and the user-log category, then
 * calls the two-argument main. That method sets a shutdown property, the agent's version string
 * and element type, applies the defaults again, and hands the arguments to NetworkEntityAgent.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.common.SystemProperties;
import com.pcube.management.common.userlog.UserLogMessages;
import com.pcube.management.framework.agent.AgentStarterBase;
import com.pcube.management.framework.agent.Configuration;
import com.pcube.management.framework.agent.NetworkEntityAgent;

public class StartCM extends AgentStarterBase{
/**
 * CM default RMI port.
 */
public static final int CM_DEFAULT_RMI_PORT = 1099;
static final String VERSION_STRING_PREFIX = "Collection Manager ";

public static void main(String args[]) {
  main("Internal Version - Not for release!", args);
}

/**
 * Called from both entry paths, so calling it twice must set the same values each time.
 */
static void setDefaultConfigurationValues() {
	Configuration.setEntryDefaultValue("mbeancfg","mbeancfg-dc.txt");
	Configuration.setEntryDefaultValue("nf-mbeancfg","nf-mbeancfg-dc.txt");
	Configuration.setEntryDefaultValue("log4j.iniFile","");
	SystemProperties.setSystemPropertyIfNotSet("com.pcube.rmiserver.startfailures.enablewatchdog", "false");  //global watchdog

}

public static void main(String version, String baseDirectory, String args[]) {
    // A null or empty base directory fails here, before any configuration is touched.
    if((baseDirectory == null)||(baseDirectory.length() == 0)) throw new IllegalArgumentException("Base directory can't be null nor empty");
	setDefaultConfigurationValues();
	Configuration.setEntryDefaultValue("filemanager.defaultPath",baseDirectory);
	// Reads whatever defaultPath now resolves to, so it must run after the line that sets it.
	Configuration.setEntryDefaultValue("filemanager.codePath",Configuration.getValue("filemanager.defaultPath"));
	setupLogger();
    UserLogMessages.initCategory("DC");
    main(version, args);
}

public static void main(String version,String args[]) {
    System.getProperties().put("com.pcube.shutdown.waitForUnauthorizedThreads","false");
    NetworkEntityAgent.setVersionString(VERSION_STRING_PREFIX+version);
    NetworkEntityAgent.setNetworkElementType("Data collector", "Cisco Systems SCMS-CM");
	// Repeated here so the one-argument main, which skips the base-directory path, also gets these
	// defaults.
	setDefaultConfigurationValues();
	NetworkEntityAgent.main(args);
	  }
}
