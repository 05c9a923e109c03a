/*
 * Stands in for the outside command-line framework: the entry point of the command-line utilities.
 */
package com.pcube.management.clu.cmdlineutils;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.operation.Operation;
import com.pcube.management.common.SystemProperties;
import com.pcube.management.framework.client.JmxSessionObject;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * A utility is a subclass that gives its parser and the name of its defaults file, a resource
 * beside the subclass. The defaults file holds the agent to connect to (host, port), the usage
 * text (usage) and the texts of the operations' results. The agent's port is the collector's
 * setting when there is one: the system property com.pcube.rmiserver.port, else that entry of
 * um.ini in the folder of com.pcube.filemanager.defaultPath (as the collector reads it), else the
 * defaults file's port.
 */
public abstract class CommonMain {
    private final ConnectionArgParser parser;

    protected CommonMain(ConnectionArgParser parser) {
        this.parser = parser;
    }

    public abstract String getDefaultConfFileResourceName();

    /**
     * Runs the utility of the class named first with the rest of the arguments, and exits with its
     * status. Logging is off unless -Dlog4j.configuration names a configuration.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: CommonMain <utility class> [options]");
            System.exit(1);
        }
        if (System.getProperty("log4j.configuration") == null) {
            LogManager.getLoggerRepository().setThreshold(Level.OFF);
        }
        CommonMain utility = (CommonMain) Class.forName(args[0]).getConstructor().newInstance();
        System.exit(utility.run(Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Parses the arguments, runs the chosen operation against the agent and prints its result.
     * Returns the exit status: 0 when the operation succeeded, else 1; a wrong option prints the
     * usage.
     */
    public int run(String[] args) throws IOException {
        Properties defaults = new Properties();
        InputStream in = getClass().getResourceAsStream(getDefaultConfFileResourceName());
        try {
            defaults.load(in);
        } finally {
            in.close();
        }
        Operation.msgFormat.setTexts(defaults);
        File iniFile = new File(System.getProperty("com.pcube.filemanager.defaultPath"), "um.ini");
        if (iniFile.isFile()) {
            SystemProperties.setDefaultIniFile(iniFile);
        }
        Operation operation;
        JmxSessionObject session = null;
        try {
            parser.parseArguments(args);
            operation = parser.getOperation();
            if (operation == null) {
                throw new IllegalArgumentException("No operation given");
            }
            // jargs hands each value out once: parse again so that the operation reads what getOperation took
            parser.parse(args);
            Object[] connection = parser.getConnection();
            String host = connection == null ? defaults.getProperty("host") : ((InetAddress) connection[0]).getHostAddress();
            int port = connection != null && connection.length > 1 ? (Integer) connection[1]
                    : SystemProperties.get("com.pcube.rmiserver.port", Integer.parseInt(defaults.getProperty("port")));
            session = new JmxSessionObject(host, port);
            operation.execute(session);
        } catch (CmdLineParser.OptionException | IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(Operation.msgFormat.get("usage", null));
            return 1;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        operation.printResult();
        return operation.getResultCode() == Operation.SUCCESS ? 0 : 1;
    }
}
