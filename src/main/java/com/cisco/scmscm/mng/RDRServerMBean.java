package com.cisco.scmscm.mng;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.cisco.scmscm.common.ClientInfo;
import com.cisco.scmscm.common.ConnectionInfo;
import com.cisco.scmscm.server.RDRServer;
import com.pcube.management.common.ArrayUtilities;
import com.pcube.management.common.InvocationException;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.framework.agent.ACLProvider;
import com.pcube.management.framework.agent.DefaultACLProvider;
import com.pcube.management.framework.agent.StatsVarMBeanAttribute;
import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/** Management interface for RDRServer. */
public class RDRServerMBean extends ExtendedMBean implements CMEventListener {
    /** Log4j. */
    private static Logger logcat = Logger.getLogger(RDRServerMBean.class);

    /** number of clients attribute name. */
    public static final String NUMBER_OF_CLIENTS_ATTR_NAME = "numberOfClients";

    /** connection info array attribute name. */
    public static final String CONN_INFO_ARRAY_ATTR_NAME = "connectionInfoArray";

    /** number of rdrs received attribute name. */
    public static final String TOTAL_NUM_OF_RDRS_RECEIVED_ATTR_NAME = "totalNumberOfRDRsReceived";

    /** number of bad rdrs received attribute name. */
    public static final String TOTAL_NUM_OF_BAD_RDRS_RECEIVED_ATTR_NAME = "totalNumberOfBadRDRsReceived";

    /** max connections attribute name. */
    public static final String MAX_NUM_OF_CONN_ATTR_NAME = "maxNumberOfConnections";

    /** timeout attribute name. */
    public static final String TIMEOUT_ATTR_NAME = "timeout";

    /** client info attribute name. */
    public static final String CLIENT_INFO_ARRAY_ATTR_NAME = "clientInformationArray";

    /** Total RDR rate attribute name. */
    public static final String TOTAL_RDR_RATE_ATTR_NAME = "totalRDRRate";

    /** Peak RDR rate attribute name. */
    public static final String PEAK_RDR_RATE_ATTR_NAME = "peakRDRRate";

    /** RDR Server Version name. */
    public static final String VERSION_ATTR_NAME = "version";

    /** Status attribute name. */
    public static final String STATUS_ATTR_NAME = "status";

    /** RDR port attribute name. */
    public static final String RDR_PORT_ATTR_NAME = "rdrPort";

    /** Stats variable table. */
    private HashMap<String, StatsVarMBeanAttribute> statsVarsTable = null;

    /** Handle to component doing our work. */
    private RDRServer rdrServer = null;

    /** The ACL provider in use. */
    volatile DefaultACLProvider myProvider = null;

    /**
     * Constructor for RDRServerMBean.
     */
    public RDRServerMBean() {
        // Without a server in the repository, rdrServer and myProvider stay null, and every method
        // below that delegates to them throws NullPointerException.
        if (ComponentRepository.rdrServer == null) {
            logcat.error("Could not find RDR server in component repository");
            return;
        }
        rdrServer = ComponentRepository.rdrServer;
        // Registers for server events; they reach JMX listeners through eventFired.
        rdrServer.addCMEventListener(this);
        // Default, empty-state provider; loadState replaces it when a saved state file can be
        // read.
        myProvider = new DefaultACLProvider();
    } // constructor

    /** Stop RDR server. */
    public void stopServer() {
        rdrServer.stopServer();
    } // stop server

    /** Start RDR server. */
    public void startServer() {
        rdrServer.startServer();
    } // start server

    /** Invoked after MBean is registered. */
    public void postAllRegister() {
        // Without an RDR server (the adapter manager run alone) no ACL provider is installed: its
        // checks read the server's port and the ACL, which stay null here.
        if (rdrServer == null) return;
        // Load the saved ACL provider before installing the wrapper, so the persisted entries
        // apply from the first connection check.
        loadState();

        logcat.debug("Setting ACL provider");
        try {
            // The signature names the ACLProvider interface, not CMACLProvider, so the SECURITY
            // MBean's operation is matched by interface type.
            getMBeanServer().invoke(MBeanNames.SECURITY, "setACLProvider", new Object[] { new CMACLProvider() }, new String[] { ACLProvider.class.getName() });
            // Create stats variables
            createStatsVars();
        } catch (Exception e) {
            logcat.error(e, e);
        }
    }

    /**
     * Stop the RDRServer thread from listening for connections.
     * 
     * @return The result
     * @see RDRServer#stopServer()
     * @jmx:managed-operation description="Stop server"
     */
    public boolean stop() {
        // Returns the server's result, whereas stopServer, the operation listed in the MBean info,
        // discards it.
        return rdrServer.stopServer();
    } // stop

    /**
     * Resume RDRServer listening for connections.
     * 
     * @return The result
     * @see RDRServer#startServer()
     * @jmx:managed-operation description="Start server"
     */
    public boolean start() {
        // Returns the server's result, whereas startServer, the operation listed in the MBean
        // info, discards it.
        return rdrServer.startServer();
    } // start

    /**
     * Reset the RDRServer counters.
     * 
     * @jmx:managed-operation description="Reset server statistics"
     */
    public void reset() {
        rdrServer.resetCounters();
    } // reset

    /**
     * Terminate the RDRServer, closing all connections and freeing all resources. This MBean can no longer be used.
     * 
     * @return The result
     * @see RDRServer#terminate()
     * @jmx:managed-operation description="Terminates the RDR Server"
     */
    public boolean terminate() {
        // After this the MBean still holds rdrServer, but calls through it are not expected to
        // work.
        return rdrServer.terminate();
    } // terminate

    /**
     * Closes all connections currently open in the Management Port.
     * 
     * @see RDRServer#closeAllConnections()
     * @jmx:managed-operation description="Closes all connections currently open in the Management Port"
     */
    public void closeAllConnections() {
        rdrServer.closeAllConnections();
    } // closeAllConnections

    // -----------------------------------------------------------------------------------------------

    /**
     * Build dynamic mbean info.
     */
    protected void buildDynamicMBeanInfo() {

        mBeanNotifications = new MBeanNotificationInfo[] { RDRServerNotification.getNotificationInfo() };

        // These names must match those handled in getAttribute. Only rdrPort, timeout and
        // maxNumberOfConnections are writable, and those are exactly the three setAttribute
        // handles.
        mBeanAttributes = new MBeanAttributeInfo[] {
                new MBeanAttributeInfo(RDR_PORT_ATTR_NAME, "int", "The port on which this server listens", true, true, false),
                new MBeanAttributeInfo(TIMEOUT_ATTR_NAME, "int", "The time (seconds) before the server timesout", true, true, false),
                new MBeanAttributeInfo(STATUS_ATTR_NAME, "java.lang.String", "The current status of the server", true, false, false),
                new MBeanAttributeInfo(NUMBER_OF_CLIENTS_ATTR_NAME, "int", "The number of connected clients", true, false, false),
                new MBeanAttributeInfo(CONN_INFO_ARRAY_ATTR_NAME, ConnectionInfo.class.getName() + "[]", "The connections currently open", true, false, false),
                new MBeanAttributeInfo(CLIENT_INFO_ARRAY_ATTR_NAME, ClientInfo.class.getName() + "[]", "Array of info for each client connected", true, false, false),
                new MBeanAttributeInfo(TOTAL_NUM_OF_RDRS_RECEIVED_ATTR_NAME, "long", "The number of RDRs recevied by this server", true, false, false),
                new MBeanAttributeInfo(TOTAL_NUM_OF_BAD_RDRS_RECEIVED_ATTR_NAME, "long", "The number of bad RDRs recevied by this server", true, false, false),
                new MBeanAttributeInfo(MAX_NUM_OF_CONN_ATTR_NAME, "int", "The max number of connections allowed", true, true, false),
                new MBeanAttributeInfo(TOTAL_RDR_RATE_ATTR_NAME, "float", "The report arrival rate", true, false, false),
                new MBeanAttributeInfo(PEAK_RDR_RATE_ATTR_NAME, "float", "The peak report arrival rate", true, false, false),
                new MBeanAttributeInfo(VERSION_ATTR_NAME, "java.lang.String", "The rdr server version", true, false, false) };

        mBeanOperations = new MBeanOperationInfo[] {
                new MBeanOperationInfo("stopServer", "Stop the RDR Server", null, "void", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("startServer", "Start the RDR Server", null, "void", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("reset", "Reset the server statistics", null, "void", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("closeAllConnections", "Closes all connections currently open in the management port", null, "void", MBeanOperationInfo.ACTION),

                new MBeanOperationInfo("getClients", "get names (IPs) of all clients", null, "java.lang.String[]", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getClientNumberOfRdrsReceived", "get Client's Number Of Rdrs Received", new MBeanParameterInfo[] { new MBeanParameterInfo("clientIP",
                        "java.lang.String", "Client IP") }, "long", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getClientNumberOfBadRdrsReceived", "get Client Number Of Bad Rdrs Received", new MBeanParameterInfo[] { new MBeanParameterInfo("clientIP",
                        "java.lang.String", "Client IP") }, "long", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getClientNumberOfTimesConnected", "get Client Number Of Times Connected", new MBeanParameterInfo[] { new MBeanParameterInfo("clientIP",
                        "java.lang.String", "Client IP") }, "long", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getConnectionsAsString", "get names (IPs) of all connections, in one consolidated string", null, "java.lang.String", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getConnections", "get names (IPs) of all connections", null, "java.lang.String[]", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("dropSEConnection", "drops SE connection", new MBeanParameterInfo[] { new MBeanParameterInfo("connectionIP", "java.lang.String",
                        "connection IP") }, "void", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getConnectionPeakRate", "get Connection's Peak Rate", new MBeanParameterInfo[] { new MBeanParameterInfo("connectionIP", "java.lang.String",
                        "connection IP") }, "float", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getConnectionPortNumber", "get Connection's Port Number", new MBeanParameterInfo[] { new MBeanParameterInfo("connectionIP", "java.lang.String",
                        "connection IP") }, "int", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getConnectionRdrRate", "get Connection's Rdr Rate", new MBeanParameterInfo[] { new MBeanParameterInfo("connectionIP", "java.lang.String",
                        "connection IP") }, "float", MBeanOperationInfo.ACTION) };

        super.buildDynamicMBeanInfo();
    }

    /**
     * Get the value of a specific attribute of the Dynamic MBean.
     * 
     * @param attributeName The name of the attribute to retrieve
     * @return The value of the attribute retrieved.
     * @exception AttributeNotFoundException
     * @exception MBeanException Wraps a <CODE>java.lang.Exception</CODE> thrown by the MBean's getter.
     * @exception ReflectionException Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to invoke the MBean's getter.
     * @see #setAttribute
     */
    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {

        if (attributeName.equals(STATUS_ATTR_NAME)) {
            return getStatus();
        } else if (attributeName.equals(NUMBER_OF_CLIENTS_ATTR_NAME)) {
            // Boxed types match the types declared in buildDynamicMBeanInfo: int as Integer, long
            // as Long, float as Float.
            return new Integer(getNumberOfClients());
        } else if (attributeName.equals(CONN_INFO_ARRAY_ATTR_NAME)) {
            return getConnectionInfoArray();
        } else if (attributeName.equals(TOTAL_NUM_OF_RDRS_RECEIVED_ATTR_NAME)) {
            return new Long(getTotalNumberOfRDRsReceived());
        } else if (attributeName.equals(TOTAL_NUM_OF_BAD_RDRS_RECEIVED_ATTR_NAME)) {
            return new Long(getTotalNumberOfBadRDRsReceived());
        } else if (attributeName.equals(MAX_NUM_OF_CONN_ATTR_NAME)) {
            return new Integer(getMaxNumberOfConnections());
        } else if (attributeName.equals(RDR_PORT_ATTR_NAME)) {
            return new Integer(getRDRPort());
        } else if (attributeName.equals(TIMEOUT_ATTR_NAME)) {
            return new Integer(getTimeout());
        } else if (attributeName.equals(CLIENT_INFO_ARRAY_ATTR_NAME)) {
            return getClientInfoArray();
        } else if (attributeName.equals(TOTAL_RDR_RATE_ATTR_NAME)) {
            return new Float(rdrServer.getTotalRdrRate());
        } else if (attributeName.equals(PEAK_RDR_RATE_ATTR_NAME)) {
            return new Float(rdrServer.getPeakRdrRate());
        } else if (attributeName.equals(VERSION_ATTR_NAME)) {
            return version();
        } else {
            // Unknown names fall through to the superclass.
            return super.getAttribute(attributeName);
        }
    }

    /**
     * Set the value of a specific attribute of the Dynamic MBean.
     * 
     * @param attribute The identification of the attribute to be set and the new value.
     * @exception AttributeNotFoundException
     * @exception InvalidAttributeValueException
     * @exception MBeanException Wraps a <CODE>java.lang.Exception</CODE> thrown by the MBean's setter.
     * @exception ReflectionException Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to invoke the MBean's setter.
     * @see #getAttribute
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        String attributeName = attribute.getName();
        Object value = attribute.getValue();
        // Values must be Integer. Any other type throws ClassCastException, and a null value
        // throws NullPointerException, before rdrServer is touched.
        if (attributeName.equals(MAX_NUM_OF_CONN_ATTR_NAME)) {
            setMaxNumberOfConnections(((Integer) value).intValue());
        } else if (attributeName.equals(RDR_PORT_ATTR_NAME)) {
            setRDRPort(((Integer) value).intValue());
        } else if (attributeName.equals(TIMEOUT_ATTR_NAME)) {
            setTimeout(((Integer) value).intValue());
        } else {
            // Names not handled here go to the superclass.
            super.setAttribute(attribute);
        }
    }

    // ------------------------------------------------------------
    // CMEventListener interface
    // ------------------------------------------------------------

    /**
     * Implementation of event listener interface.
     * 
     * @param e The firing event
     */
    public void eventFired(EventObject e) {
        try {
            // A non-CMEvent fails this cast. The catch below logs it, as it does any error from
            // sending, so nothing is thrown back to the RDRServer that fired the event.
            CMEvent rdrEvent = (CMEvent) e;
            sendNotification(new RDRServerNotification(rdrEvent.getEventType(), rdrEvent.getMessage()));
        } catch (Throwable t) {
            logcat.error("Error while sending notifications : " + e, t);
        }
    } // eventFired

    // ------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------

    /**
     * Getter for status.
     * 
     * @return Returns the status.
     * @jmx:managed-attribute description="The current status of the server" access="read-only"
     */
    public String getStatus() {
        return rdrServer.getServerState();
    }

    /**
     * Getter for number of clients.
     * 
     * @return Returns the number of clients.
     * @jmx:managed-attribute description="The number of connected clients" access="read-only"
     */
    public int getNumberOfClients() {
        return rdrServer.getNumberClients();
    } // getNumberOfClients

    /**
     * Getter for connection information list.
     * 
     * @return Returns the list of connection information.
     */
    public Vector getConnectionInfo() {
        return rdrServer.getConnections();
    } // getConnectionInfo

    /**
     * Getter for connection information array.
     * 
     * @return Returns the array of connection information objects.
     * @jmx:managed-attribute description="The connections currently open" access="read-only"
     */
    public ConnectionInfo[] getConnectionInfoArray() {
        return rdrServer.getConnectionInfoArray();
    } // getConnectionInfoArray

    /** get names of all connections, in one consolidated string. */
    public String getConnectionsAsString() {
        String s = ArrayUtilities.stringArrayToString(getConnections(), " ");
        // Callers always get a non-null string: a null from the utility becomes the empty string.
        if (s == null) {
            s = "";
        }
        return s;
    } // getConnectionsAsString

    /** get names (IPs) of all connections. */
    public String[] getConnections() {
        ConnectionInfo[] info = getConnectionInfoArray();
        // One name per connection, in the same order as the snapshot array.
        String[] names = new String[info.length];
        for (int i = 0; i < info.length; i++) {
            names[i] = info[i].getIpAddress();
        }
        return names;
    } // getConnections

    /** drops SE connection. */
    public void dropSEConnection(String connectionIp) throws IllegalArgumentException {
        // An unknown IP throws IllegalArgumentException before any call reaches rdrServer.
        ConnectionInfo info = getConnectionInfo(connectionIp);
        if (info == null) {
            throw new IllegalArgumentException("Connection " + connectionIp + " doesn't exist");
        }
        rdrServer.dropSEConnection(connectionIp);
    } // dropSEConnection

    /** get Connection's Peak Rate. */
    public float getConnectionPeakRate(String connectionIp) throws IllegalArgumentException {
        ConnectionInfo info = getConnectionInfo(connectionIp);
        if (info == null) {
            throw new IllegalArgumentException("Connection " + connectionIp + " doesn't exist");
        }
        return info.getPeakRate();
    } // getConnectionPeakRate

    /** get Connection's Port Number. */
    public int getConnectionPortNumber(String connectionIp) throws IllegalArgumentException {
        ConnectionInfo info = getConnectionInfo(connectionIp);
        if (info == null) {
            throw new IllegalArgumentException("Connection " + connectionIp + " doesn't exist");
        }
        return info.getPortNumber();
    } // getConnectionPortNumber

    /** get Connection's Rdr Rate. */
    public float getConnectionRdrRate(String connectionIp) throws IllegalArgumentException {
        ConnectionInfo info = getConnectionInfo(connectionIp);
        if (info == null) {
            throw new IllegalArgumentException("Connection " + connectionIp + " doesn't exist");
        }
        return info.getRdrRate();
    } // getConnectionRdrRate

    /**
     * Retrieves ConnectionInfo for given IP address. Returns null if connection is not found.
     */
    protected ConnectionInfo getConnectionInfo(String connectionIp) {
        // Linear search over one snapshot with exact string equality. If several connections share
        // an IP, the first one wins, and a null connectionIp throws NullPointerException.
        ConnectionInfo[] info = getConnectionInfoArray();
        for (int i = 0; i < info.length; i++) {
            if (connectionIp.equals(info[i].getIpAddress())) {
                return info[i];
            }
        }
        return null;
    } // getConnectionInfo

    /**
     * Getter for total number of reports received.
     * 
     * @return Returns the total number of good reports received.
     */
    public long getTotalNumberOfRDRsReceived() {
        return rdrServer.getTotalNumberOfRDRsReceived();
    } // getTotalNumberOfRDRsReceived

    /**
     * Getter for total number of bad reports received.
     * 
     * @return Returns the total number of bad reports received.
     */
    public long getTotalNumberOfBadRDRsReceived() {
        return rdrServer.getTotalNumberOfBadRDRsReceived();
    } // getTotalNumberOfBadRDRsReceived

    /**
     * Getter for maximum number of connections backlog.
     * 
     * @return Returns the maximum number of connections allowed.
     */
    public int getMaxNumberOfConnections() {
        return rdrServer.getMaxConnections();
    } // getMaxNumberOfConnections

    /**
     * Setter for maximum number of connection.
     * 
     * @param max The maximum number of connections allowed.
     */
    public void setMaxNumberOfConnections(int max) {
        rdrServer.setMaxConnections(max);
    } // setMaxNumberOfConnections

    /**
     * Gets the name of the configuration file being loaded.
     * 
     * @return The name of the cfg file
     * @jmx:managed-attribute description="The name of the configuration file" access="read-only"
     */
    public String getConfigFileName() {
        return rdrServer.getConfigFileName();
    } // getConfigFileName

    /**
     * Sets the name of the configuration file being loaded.
     * 
     * @param name The name of the cfg file
     * @jmx:managed-attribute setMethod="setConfigFileName"
     */
    public void setConfigFileName(String name) {
        rdrServer.setConfigFileName(name);
    } // setConfigFileName

    /** Gets the RDR server version. */
    public String version() {
        return rdrServer.getRdrServerVersion();
    } // version

    /**
     * Getter for RDR port.
     * 
     * @return Returns the port on which this server listens for RDRs.
     */
    public int getRDRPort() {
        return rdrServer.getRdrPort();
    } // getRDRPort

    /** Setter for RDR port. */
    public void setRDRPort(int port) {
        rdrServer.setRdrPort(port);
    } // setRDRPort

    /**
     * Getter for list of information about each client connected to the rdr server.
     * 
     * @return Returns the list of client information.
     */
    public Vector getClientInfo() {
        return rdrServer.getClientInfo();
    } // getClientInfo

    /**
     * Getter for array of information about each client connected to the rdr server.
     * 
     * @return Returns the array of client information objects.
     * @jmx:managed-attribute description="Array of info for each client connected" access="read-only"
     */
    public ClientInfo[] getClientInfoArray() {
        return rdrServer.getClientInfoArray();
    } // getClientInfoArray

    /** get names (IPs) of all clients. */
    public String[] getClients() {
        ClientInfo[] info = getClientInfoArray();
        String[] names = new String[info.length];
        for (int i = 0; i < info.length; i++) {
            names[i] = info[i].getIpAddress();
        }
        return names;
    } // getClients

    /** get Client's Number Of Rdrs Received. */
    public long getClientNumberOfRdrsReceived(String clientIp) throws IllegalArgumentException {
        // An unknown client IP throws IllegalArgumentException rather than returning 0.
        ClientInfo info = getClientInfo(clientIp);
        if (info == null) {
            throw new IllegalArgumentException("Client " + clientIp + " doesn't exist");
        }
        return info.getNumberRdrsReceived();
    } // getClientNumberOfRdrsReceived

    /** get Client's Number Of Bad Rdrs Received. */
    public long getClientNumberOfBadRdrsReceived(String clientIp) throws IllegalArgumentException {
        ClientInfo info = getClientInfo(clientIp);
        if (info == null) {
            throw new IllegalArgumentException("Client " + clientIp + " doesn't exist");
        }
        return info.getNumberBadRdrsReceived();
    } // getClientNumberOfBadRdrsReceived

    /** get Client's Number Of Times Connected. */
    public long getClientNumberOfTimesConnected(String clientIp) throws IllegalArgumentException {
        ClientInfo info = getClientInfo(clientIp);
        if (info == null) {
            throw new IllegalArgumentException("Client " + clientIp + " doesn't exist");
        }
        return info.getNumberTimesConnected();
    } // getClientNumberOfTimesConnected

    /**
     * Retrieves client's info for given IP address. Returns null if client is not found.
     */
    protected ClientInfo getClientInfo(String clientIp) {
        // Same rules as getConnectionInfo: first exact match in one snapshot, and a null clientIp
        // throws NullPointerException.
        ClientInfo[] info = getClientInfoArray();
        for (int i = 0; i < info.length; i++) {
            if (clientIp.equals(info[i].getIpAddress())) {
                return info[i];
            }
        }
        return null;
    } // getClientInfo

    /**
     * Getter for timeout period (seconds).
     * 
     * @return Returns the timeout in seconds.
     */
    public int getTimeout() {
        return rdrServer.getTimeout();
    } // getTimeout

    /**
     * Setter for timeout period (seconds).
     * 
     * @param time Time In seconds.
     */
    public void setTimeout(int time) {
        rdrServer.setTimeout(time);
    } // setTimeout

    // /////////////////////////////////////////////////////////////////////////////

    /**
     * Get MBean name.
     * 
     * @return MBean-unique portion of name
     */
    protected String getMBeanName() {
        // Unique part of this MBean's name; it must not collide with other beans.
        return "RDRServerMBean";
    }
    
    /**
     * Perform steps necessary to stop and clean up MBean.
     */
    public void stopMBean() {
        try {

            // A failed save is logged as a warning and does not stop super.stopMBean from running.
            saveState();
        } catch (Exception e) {
            logcat.warn("Faield in saving " + getMBeanName() + " internal state", e);
        }
        super.stopMBean();
    }
    
    /**
     * Create stats variables.
     */
    private void createStatsVars() {
        // Initialize stats variable table
        statsVarsTable = new HashMap<>();

        // Derive the stats variable prefix from the RDR server MBean name
        MBeanServer mbeanServer = getMBeanServer();
        ObjectName rdrServerMbean = MBeanNames.DC_RDR_SERVER;
        // The colon is kept and only '=' is replaced, giving "CM:name_RDRServer"; a stats variable
        // is then named, for example, "CM:name_RDRServer_numberOfClients".
        String rdrServerName = "CM:name=RDRServer".replace('=', '_');

        // Only these three attributes are tracked. Each is read through the MBean server from the
        // object named MBeanNames.DC_RDR_SERVER, under the attribute name given last.
        statsVarsTable.put(NUMBER_OF_CLIENTS_ATTR_NAME, new StatsVarMBeanAttribute(rdrServerName + "_" + NUMBER_OF_CLIENTS_ATTR_NAME, mbeanServer, rdrServerMbean, NUMBER_OF_CLIENTS_ATTR_NAME));
        statsVarsTable.put(PEAK_RDR_RATE_ATTR_NAME,     new StatsVarMBeanAttribute(rdrServerName + "_" + PEAK_RDR_RATE_ATTR_NAME,     mbeanServer, rdrServerMbean, PEAK_RDR_RATE_ATTR_NAME));
        statsVarsTable.put(TOTAL_NUM_OF_RDRS_RECEIVED_ATTR_NAME, new StatsVarMBeanAttribute(rdrServerName + "_" + TOTAL_NUM_OF_RDRS_RECEIVED_ATTR_NAME, mbeanServer, rdrServerMbean, TOTAL_NUM_OF_RDRS_RECEIVED_ATTR_NAME));

    } // createStatsVars
    
    
    // INTERNAL STATE SAVE /LOAD IMPLEMENTATION -----------------+----------------------------------------------------

    /** Current version number for internal state file implementation. */
    protected static final int INTERNAL_STATE_FILE_VER = 1;

    /** Component identifier used in internal state file. */
    protected static final String INTERNAL_STATE_FILE_ID = "RDRServerState";

    /** The name of the file in which to save MBean state. */
    protected static final String INTERNAL_STATE_FILENAME = "states/scmscm/rdrserver.dat";

    /**
     * Tries to load internal state file. Failure to load in internal state should result only in a log error message,
     * and not cause for MBean to terminate in failure.
     */
    public void loadState() {
        try {
            // Any Exception reaching here is only logged. myProvider then keeps its earlier value
            // unless the read had already assigned it.
            loadState(INTERNAL_STATE_FILENAME, INTERNAL_STATE_FILE_ID, INTERNAL_STATE_FILE_VER, INTERNAL_STATE_FILE_VER);
        } catch (Exception e) {
            logcat.error("Failed reading internal state from " + INTERNAL_STATE_FILENAME, e);
        }
    } // loadState

    /**
     * Loads internal state for MBean.
     * 
     * @param in Input stream from which to read state.
     * @param internalStateVer Internal state file version number
     * @return Always null
     * @throws IOException I/O Problem
     */
    protected Object loadState(InputStream in, int internalStateVer) throws IOException {
        // Must read exactly what saveState(OutputStream) writes: one serialized
        // DefaultACLProvider. A file holding another type fails the cast with ClassCastException.
        ObjectInputStream inStream = new ObjectInputStream(in);
        try {
            // Read the ACL provider
            myProvider = (DefaultACLProvider) inStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new InvocationException(e);
        }

        // Nothing is handed back; the state is applied directly to myProvider.
        return null;
    } // loadState

    // / SAVE /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Tries to save state to file.
     * 
     * @throws Exception Any type of Exception
     */
    public void saveState() throws Exception {
        saveState(INTERNAL_STATE_FILENAME, INTERNAL_STATE_FILE_ID, INTERNAL_STATE_FILE_VER);
    } // saveState

    /**
     * Saves internal state for MBean.
     * 
     * @param out Output stream to which to save state.
     * @throws IOException Any type of IOException
     */
    public void saveState(OutputStream out) throws IOException {
        // The format is a single object; changing it means changing loadState(InputStream) in
        // step.
        ObjectOutputStream outStream = new ObjectOutputStream(out);
        outStream.writeObject(myProvider);
        // Flush so the serialized bytes reach out before the caller goes on; closing out is left
        // to the caller.
        outStream.flush();
    } // saveState

    // //////////////////////////////////////////////////////////////////////////////

    class CMACLProvider implements ACLProvider {
        /** Always allows the RDR port; other ports are checked by the configured provider. */
        public boolean isAllowed(String remoteHost, int port) {
            // Any host may connect on the current RDR port, whatever the ACL holds; the port is
            // read on every call, so a change through setRDRPort takes effect at once. Every other
            // port is decided by myProvider.
            if (port == getRDRPort()) { return true; }
            // myProvider is read on every call, not captured when this object is built, so a
            // provider swapped in by loadState is used at once.
            return myProvider.isAllowed(remoteHost, port);
        }

        public String getName() {
            return "DC ACL Provider";
        }

        public int getNumberOfACLEntries() {
            return myProvider.getNumberOfACLEntries();
        }

        public String getACLEntry(int index) {
            return myProvider.getACLEntry(index);
        }

        public String[] getACLEntries() {
            return myProvider.getACLEntries();
        }

        public void addACLEntry(String ipAddress) {
            // Edits go to myProvider, the object saveState writes, so ACL entries added or removed
            // here survive a stop and restart of the MBean.
            myProvider.addACLEntry(ipAddress);
        }

        public void removeACLEntry(int index) {
            myProvider.removeACLEntry(index);
        }

        public void removeACLEntry(String name) {
            myProvider.removeACLEntry(name);
        }

    }

} // RDRServerMBean
