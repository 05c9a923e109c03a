/*
 * Stands in for the outside management framework: the operator-facing user log, written
 * through log4j to the loggers "userlog.<name>".
 */
package com.pcube.logger.userlog;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UserLog {
    /** log4j properties file that configures the userlog loggers. */
    static final String CONFIGURATION_PROPERTY = "com.pcube.userlog.configuration";

    private static boolean configured = false;

    private final Logger logger;

    private UserLog(String name) {
        logger = Logger.getLogger("userlog." + name);
    }

    public static UserLog getInstance(String name) {
        return new UserLog(name);
    }

    /** Configures log4j from the user-log file once the property names an existing one. */
    private static synchronized void configure() {
        String conf = System.getProperty(CONFIGURATION_PROPERTY);
        if (!configured && conf != null && new File(conf).isFile()) {
            PropertyConfigurator.configure(conf);
            configured = true;
        }
    }

    public void info(String msg) {
        configure();
        logger.info(msg);
    }

    public static void info(String category, String msg) {
        getInstance(category).info(msg);
    }
}
