/*
 * Stands in for the outside management framework: a client's session on a management agent, over
 * JMX remote (RMI), or on an MBean server in this process.
 */
package com.pcube.management.framework.client;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxSessionObject implements SessionObject {
    private final JMXServiceURL url;
    private JMXConnector connector;
    private MBeanServerConnection connection;

    /** A session on the agent that serves JMX remote on host:port; it connects on its first call. */
    public JmxSessionObject(String host, int port) throws MalformedURLException {
        url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }

    /** A session on the given MBean server. */
    public JmxSessionObject(MBeanServerConnection connection) {
        url = null;
        this.connection = connection;
    }

    private synchronized MBeanServerConnection connection() throws IOException {
        if (connection == null) {
            connector = JMXConnectorFactory.connect(url);
            connection = connector.getMBeanServerConnection();
        }
        return connection;
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
        return connection().invoke(name, operation, params, signature);
    }

    public Object getAttribute(ObjectName name, String attribute) throws Exception {
        return connection().getAttribute(name, attribute);
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws Exception {
        connection().setAttribute(name, attribute);
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
        return connection().getMBeanInfo(name);
    }

    public synchronized void close() throws IOException {
        if (connector != null) {
            connector.close();
        }
    }
}
