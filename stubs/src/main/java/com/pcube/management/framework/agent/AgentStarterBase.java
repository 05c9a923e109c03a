/*
 * Stands in for the outside management framework: the base of the agent's start classes.
 */
package com.pcube.management.framework.agent;

import org.apache.log4j.PropertyConfigurator;

public class AgentStarterBase {

    /** Configures log4j from the file the "log4j.iniFile" entry names, when it names one. */
    protected static void setupLogger() {
        String iniFile = Configuration.getValue("log4j.iniFile");
        if (iniFile != null && iniFile.length() > 0) {
            PropertyConfigurator.configure(iniFile);
        }
    }

    /** The framework's version from its jar manifest, empty when there is none. */
    protected static String getVersion() {
        String version = AgentStarterBase.class.getPackage().getImplementationVersion();
        return version == null ? "" : version;
    }
}
