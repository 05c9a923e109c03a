package com.cisco.scmscm.netflow.mng;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.cisco.scmscm.mng.RDRServerNotification;
import com.cisco.scmscm.netflow.server.NFServer;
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
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * Management bean for the NetFlow server. It forwards server events as notifications and persists
 * its ACL provider across restarts.
 */
public class NFServerMBean extends ExtendedMBean implements CMEventListener {
    private static Logger logcat = Logger.getLogger(NFServerMBean.class);

    //attribute names
    public static final String NUMBER_OF_CLIENTS_ATTR_NAME = "numberOfClients";
    public static final String TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME = "totalNumberOfNFsReceived";
    public static final String TOTAL_NUM_OF_BAD_NFS_RECEIVED_ATTR_NAME = "totalNumberOfBadNFsReceived";
    public static final String TIMEOUT_ATTR_NAME = "timeout";
    public static final String TOTAL_NF_RATE_ATTR_NAME = "totalNFRate";
    public static final String CLIENT_SESSIONS_ATTR_NAME = "clientSessions";
    public static final String ENABLED_ADAPTERS = "enabledAdapters";
    public static final String VERSION_ATTR_NAME = "version";
    public static final String STATUS_ATTR_NAME = "status";
	public static final String NF_PORT_ATTR_NAME = "nfPort";

    private NFServer nfServer;
    protected ManagerAdapter managerAdapter = null;
    private HashMap<String, StatsVarMBeanAttribute> statsVarsTable = null;

    // ACL related
	volatile DefaultACLProvider myProvider;

    // Used for persisting mbean attributes
    protected static final int INTERNAL_STATE_FILE_VER = 1;
    protected static final String INTERNAL_STATE_FILE_ID = "NFServerState";
    protected static final String INTERNAL_STATE_FILENAME = "states/scmscm/nfserver.dat";

    /** Constructor */
    public NFServerMBean() {
        // get the nf server & manager adapter references
      		if (ComponentRepository.nfServer == null) {
      		    logcat.error("Could not find NetFlow server in component repository");
      		    return;
            }

      		// Both references come from ComponentRepository, so that repository must be populated
      		// before this bean is constructed.
      		nfServer = ComponentRepository.nfServer;
      		managerAdapter = ComponentRepository.managerAdapter;

            // register this mbean as a listener
            nfServer.addCMEventListener(this);

        // initialize the acl provider
        myProvider = new DefaultACLProvider();
    }

	/** Stops the cisco netflow reception server */
    // exposed as a management operation
    public void stopServer() {
        nfServer.stopServer();
    }

    /** Starts the cisco netflow reception server */
    // exposed as a management operation
    public void startServer() {
        nfServer.startServer();
    }

    /** Invoked after this mbean has registered */
    public void postAllRegister() {
        // load persisted internal state
        loadState();

        logcat.debug("Setting ACL provider");
        try {
            // Runs after loadState, so the persisted provider has already replaced the
            // constructor's default when the ACL provider is installed.
            getMBeanServer().invoke(MBeanNames.SECURITY,
                    "setACLProvider",
                    new Object[] {new CMACLProvider()},
                    new String[] {ACLProvider.class.getName()});

            // create the stats vars for this mbean
            createStatsVars();
        } catch (Exception e){
            logcat.error(e, e);
        }
    }

    /**
     * Stops the NF server, but does not kill it
     */
    public boolean stop() {
        return nfServer.stopServer();
    }

    public boolean start() {
        return nfServer.startServer();
    }

    public void reset() {
        nfServer.resetCounters();
    }

    public boolean terminate() {
        return nfServer.terminate();
    }

    /** Builds dynamic mbean info for this mbean */
    protected void buildDynamicMBeanInfo() {

        // build the notifications supported
        mBeanNotifications = new MBeanNotificationInfo[] {RDRServerNotification.getNotificationInfo()};

        mBeanAttributes = new MBeanAttributeInfo[]{
            new MBeanAttributeInfo("nfPort", "int",
                                   "The port on which this server listens",
                                   true, true, false),
            new MBeanAttributeInfo("timeout","int", "The time (seconds) before the server timesout", true, true, false),
            new MBeanAttributeInfo("status", "java.lang.String", "The current status of the server", true, false, false),
            new MBeanAttributeInfo("numberOfClients", "int", "The number of connected clients", true, false, false),
            new MBeanAttributeInfo("totalNumberOfNFsReceived", "long", "The number of NFs recevied by this server", true, false, false),
            new MBeanAttributeInfo("totalNFRate", "float", "The report arrival rate", true, false, false),
            new MBeanAttributeInfo("version", "java.lang.String", "The NF server version", true, false, false)
            };


        mBeanOperations = new MBeanOperationInfo[]{
            new MBeanOperationInfo("stopServer", "Stop the NF Server", null, "void",
                    MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("startServer", "Start the NF Server", null, "void",
                    MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("reset", "Reset the server statistics", null, "void",
                    MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getClientNumberOfNFsReceived", "get Client's Number Of NetFlows Received", new MBeanParameterInfo[]{new MBeanParameterInfo("clientIP", "java.lang.String", "Client IP")}, "long", MBeanOperationInfo.ACTION)
        };

        super.buildDynamicMBeanInfo();
    }

    /** Retrieves the <i>attributeName</i> attribute */
    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if(attributeName.equals("status")){
            return nfServer.getServerState();
        }
        else if(attributeName.equals("numberOfClients")){
            return new Integer(nfServer.getNumberClients());
        }
        else if(attributeName.equals("totalNumberOfNFsReceived")){
            return new Long(nfServer.getTotalNumberOfNFsReceived());
        }
        else if(attributeName.equals("nfPort")){
            return new Integer(nfServer.getNFPort());
        }
        else if(attributeName.equals("timeout")){
            return new Integer(nfServer.getTimeout());
        }
        else if(attributeName.equals("totalNFRate")){
            return new Float(nfServer.getTotalNFRate());
        }
        else if(attributeName.equals("clientSessions")){
            return new StringBuilder(nfServer.getClientSessions());
        }
        else if(attributeName.equals("enabledAdapters")){
            return new Vector<>(nfServer.getAdapters());
        }
        else if(attributeName.equals("version")){
            return nfServer.getNFServerVersion();
        }
        return super.getAttribute(attributeName);
	}

	/** Sets the <i>attributeName</i> attribute */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		String attributeName = attribute.getName();
		Object  value = attribute.getValue();
        // Values are cast to Integer. A value of any other type throws ClassCastException rather
        // than InvalidAttributeValueException.
        if(attributeName.equals("nfPort")){
            nfServer.setNFPort(((Integer) value).intValue());
		}
        else if(attributeName.equals("timeout")){
           nfServer.setTimeout(((Integer) value).intValue());
		}
		else{
			super.setAttribute(attribute);
		}
    }

    public void eventFired(EventObject e) {
        try{
            // Every Throwable, including a failed cast, is caught and logged, so a notification
            // failure never reaches the server's event dispatch.
            CMEvent nfEvent = (CMEvent) e;
            sendNotification(new RDRServerNotification(nfEvent.getEventType(), nfEvent.getMessage()));
        }
        catch(Throwable t){
            logcat.error("Error while sending notifications : " + e, t);
        }
    }

    // Returns the name of this class
    protected String getMBeanName() { return "NFServerMBean"; }

    public void stopMBean() {
        // persist the internal state
        try {
            // A failed save is only logged, so super.stopMBean still runs and shutdown goes ahead.
            saveState();
        } catch (Exception e) {
            logcat.warn("Faield in saving " + getMBeanName() + " internal state", e);
        }

        // call the super class version to terminate
        super.stopMBean();
    }

    /** Gets a client number of NF received */
    public long getClientNumberOfNFsReceived(String connectionIp) throws IllegalArgumentException {
        return nfServer.getClientCount(connectionIp);
    }

    /** Gets the enabled adapters */
    public String[] getEnabledAdapters() {
    	// Each element must be an Object[] holding a String at index 1, or the casts throw. An
    	// empty info array gives an empty result.
    	Object[] info = managerAdapter.getAdaptersInfo();
    	String[] adapters = new String[info.length];
    	for (int i=0; i<info.length; i++) {
    		Object[] entry = (Object[])info[i];
    		adapters[i] = (String)entry[1];
    	}
    	return adapters;
    }

    // creates the stats vars
    private void createStatsVars() throws MalformedObjectNameException {

        // create the stats vars
        this.statsVarsTable = new HashMap<String, StatsVarMBeanAttribute>();

        // get the mbean server
        MBeanServer mbeanServer = getMBeanServer();
        // The stats vars read their values through the MBean server from this bean's name, not from
        // this instance directly.
        ObjectName nfServerMbean = new ObjectName("CM:name=NetFlowServer");
        // Turns "CM:name=NetFlowServer" into "CM:name_NetFlowServer". The stats var names then read
        // like "CM:name_NetFlowServer_numberOfClients".
        String nfServerName = "CM:name=NetFlowServer".replace('=','_');

        // # clients
        statsVarsTable.put(NUMBER_OF_CLIENTS_ATTR_NAME,
                new StatsVarMBeanAttribute(nfServerName + "_" + NUMBER_OF_CLIENTS_ATTR_NAME, mbeanServer, nfServerMbean, NUMBER_OF_CLIENTS_ATTR_NAME));

        // # NFs received
        statsVarsTable.put(TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME,
                new StatsVarMBeanAttribute(nfServerName + "_" + TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME, mbeanServer, nfServerMbean, TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME));

    }

    /** Loads persisted internal state */
    public void loadState() {
        try {
            // A failure is only logged. myProvider then keeps the default created in the
            // constructor.
            loadState(INTERNAL_STATE_FILENAME, INTERNAL_STATE_FILE_ID, INTERNAL_STATE_FILE_VER, 1);
        } catch (Exception e) {
            // failed to load state
            logcat.error("Failed reading internal state from " + INTERNAL_STATE_FILENAME, e);
        }
    }

    /* Loads mbean internal state from an input stream */
    protected Object loadState(InputStream in, int internalStateVer) throws IOException {
        // just load our acl provider
    ObjectInputStream inStream = new ObjectInputStream(in);
        try {
          // myProvider is volatile, so CMACLProvider calls on other threads see this replacement.
          myProvider = (DefaultACLProvider)inStream.readObject();
        } catch (ClassNotFoundException e) {
          throw new InvocationException(e);
        }

        // we don't have to return anything
        return null;
    }

    /** Saves internal mbean state */
    public void saveState() throws Exception {
        // save our internal mbean state
        saveState(INTERNAL_STATE_FILENAME, INTERNAL_STATE_FILE_ID,
                INTERNAL_STATE_FILE_VER);
    }

    /* Saves internal mbean state to the output stream */
    public void saveState(OutputStream out) throws IOException {
        // just save our acl provider
    ObjectOutputStream outStream = new ObjectOutputStream(out);
        // Only the ACL provider is written. The loader reads back a single object in the same
        // form.
        outStream.writeObject(myProvider);
        outStream.flush();
    }

    /**
     * ACL provider installed on the security MBean. It exempts the NF port and delegates
     * everything else to myProvider.
     */
    class CMACLProvider implements ACLProvider {

    	public boolean isAllowed(String host, int port) {
            // The port is read from nfServer on every call, so a port changed through setAttribute
            // applies at once.
            if(port == nfServer.getNFPort()) {
                /* connections on the NF port are always allowed */
                return true;
            }
    	    // The myProvider field is read on every call, so a provider replaced by loadState is
    	    // used without reinstalling this wrapper.
    	    return myProvider.isAllowed(host, port);

        }

    	/** Gets the name of the provider */
    	public String getName() {
    		return "DC ACL Provider";
    	}

    	/** Get the number of ACL entries */
    	public int getNumberOfACLEntries() {
    		return myProvider.getNumberOfACLEntries();
    	}

    	/** Gets an acl entry */
    	public String getACLEntry(int index) {
    		return myProvider.getACLEntry(index);
    	}

    	/** Get a list of acl entries */
    	public String[] getACLEntries() {
    		return myProvider.getACLEntries();
    	}

    	/** Adds an acl entry */
    	public void addACLEntry(String ipAddress) {
    		myProvider.addACLEntry(ipAddress);
    	}

    	/** Removes an acl entry */
    	public void removeACLEntry(int index) {
    		myProvider.removeACLEntry(index);
    	}

    	/** Removes an acl entry */
    	public void removeACLEntry(String name) {
    		myProvider.removeACLEntry(name);
    	}

    }
}
