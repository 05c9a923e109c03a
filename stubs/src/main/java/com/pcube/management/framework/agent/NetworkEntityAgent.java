/*
 * Stands in for the outside management framework: the management agent. It hosts the framework
 * MBeans and the MBeans of an MBean configuration file in the platform MBean server and serves
 * them over JMX remote (RMI).
 */
package com.pcube.management.framework.agent;

import com.pcube.management.common.MBeanNames;
import com.pcube.management.common.SystemProperties;
import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.Logger;

/**
 * The MBean configuration file holds one MBean a line, its class and its object name apart by
 * blanks; empty lines and lines starting with # are skipped. The remote port is the system
 * property com.pcube.rmiserver.port (default 1099); the agent listens on the address of
 * java.rmi.server.hostname when that is set, else on all addresses.
 */
public class NetworkEntityAgent {
    private static Logger logcat = Logger.getLogger(NetworkEntityAgent.class);

    static final int DEFAULT_RMI_PORT = 1099;

    private static String versionString;
    private static String elementType;
    private static String elementDescription;

    private static final List<ObjectName> registered = new ArrayList<ObjectName>();
    private static final List<ExtendedMBean> configured = new ArrayList<ExtendedMBean>();
    private static Statistics statistics;
    private static Registry registry;
    private static JMXConnectorServer connector;
    private static CountDownLatch stopped;

    public static void setVersionString(String version) {
        versionString = version;
    }

    public static void setNetworkElementType(String type, String description) {
        elementType = type;
        elementDescription = description;
    }

    /**
     * Starts the agent and serves until stop() (the shutdown hook calls it). args[0], when given,
     * names the MBean configuration file in the base directory; else the "mbeancfg" entry does.
     */
    public static void main(String[] args) {
        try {
            start(args.length > 0 ? args[0] : Configuration.getValue("mbeancfg"));
        } catch (Exception e) {
            logcat.fatal("Failed to start the management agent", e);
            stop();
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread("agent shutdown") {
            public void run() {
                stop();
            }
        });
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized void start(String mbeanConfigFile) throws Exception {
        logcat.info("Starting " + versionString + " (" + elementType + ", " + elementDescription + ")");
        stopped = new CountDownLatch(1);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Security security = new Security();
        statistics = new Statistics();
        register(server, statistics, MBeanNames.STATISTICS);
        register(server, security, MBeanNames.SECURITY);
        register(server, new AgentDelegate(), MBeanNames.AGENT_DELEGATE);

        for (Map.Entry<ObjectName, String> entry : readMBeanConfig(mbeanConfigFile).entrySet()) {
            try {
                Object mbean = Class.forName(entry.getValue(), true, Thread.currentThread().getContextClassLoader())
                        .getConstructor().newInstance();
                register(server, mbean, entry.getKey());
                if (mbean instanceof ExtendedMBean) {
                    configured.add((ExtendedMBean) mbean);
                }
            } catch (Exception e) {
                logcat.error("Failed to register " + entry.getValue() + " as " + entry.getKey(), e);
            }
        }
        for (ExtendedMBean mbean : configured) {
            mbean.postAllRegister();
        }

        int port = SystemProperties.get("com.pcube.rmiserver.port", DEFAULT_RMI_PORT);
        String host = System.getProperty("java.rmi.server.hostname");
        RMIServerSocketFactory sockets = new ACLServerSocketFactory(security, host == null ? null : InetAddress.getByName(host));
        registry = LocateRegistry.createRegistry(port, null, sockets);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
        String address = (host == null) ? "localhost" : host;
        connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://" + address + ":" + port + "/jndi/rmi://" + address + ":" + port + "/jmxrmi"),
                env, server);
        connector.start();
        logcat.info("Management agent serves on port " + port);
    }

    private static void register(MBeanServer server, Object mbean, ObjectName name) throws Exception {
        server.registerMBean(mbean, name);
        registered.add(name);
    }

    /** Object name to class name, in file order. */
    private static Map<ObjectName, String> readMBeanConfig(String fileName) throws Exception {
        Map<ObjectName, String> mbeans = new LinkedHashMap<ObjectName, String>();
        BufferedReader in = new BufferedReader(new FileReader(new File(Configuration.getValue("filemanager.defaultPath"), fileName)));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    String[] fields = line.split("\\s+");
                    mbeans.put(new ObjectName(fields[1]), fields[0]);
                }
            }
        } finally {
            in.close();
        }
        return mbeans;
    }

    /** Stops the configured MBeans, unregisters every MBean of the agent and closes the remote port. */
    public static synchronized void stop() {
        for (ExtendedMBean mbean : configured) {
            try {
                mbean.stopMBean();
            } catch (RuntimeException e) {
                logcat.error("Failed to stop " + mbean, e);
            }
        }
        configured.clear();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (ObjectName name : registered) {
            try {
                server.unregisterMBean(name);
            } catch (Exception e) {
                logcat.warn("Failed to unregister " + name, e);
            }
        }
        registered.clear();
        try {
            if (connector != null) {
                connector.stop();
            }
            if (registry != null) {
                UnicastRemoteObject.unexportObject(registry, true);
            }
        } catch (IOException e) {
            logcat.warn("Failed to close the remote port", e);
        }
        connector = null;
        registry = null;
        if (statistics != null) {
            statistics.stop();
        }
        if (stopped != null) {
            stopped.countDown();
        }
    }

    /** Server sockets that close every connection the Security ACL provider refuses. */
    private static class ACLServerSocketFactory implements RMIServerSocketFactory {
        private final Security security;
        private final InetAddress bindAddress;

        ACLServerSocketFactory(Security security, InetAddress bindAddress) {
            this.security = security;
            this.bindAddress = bindAddress;
        }

        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 0, bindAddress) {
                public Socket accept() throws IOException {
                    while (true) {
                        Socket socket = super.accept();
                        if (security.isAllowed(socket.getInetAddress().getHostAddress(), getLocalPort())) {
                            return socket;
                        }
                        logcat.warn("Refused connection from " + socket.getInetAddress().getHostAddress());
                        socket.close();
                    }
                }
            };
        }
    }
}
