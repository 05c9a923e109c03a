/*
 * Exposes a NetFlow server taken from ComponentRepository as a dynamic JMX MBean. Attribute reads
 * and writes, the start, stop and reset operations and a per-client count are all forwarded to
 * that server. Server events come back through eventFired and are sent on as notifications. After
 * registration, postAllRegister restores a DefaultACLProvider from a state file, installs the
 * inner CMACLProvider on the security MBean and creates stats variables. stopMBean writes the
 * provider back to the same file. The inner provider lets any host reach the NetFlow port and
 * passes all other checks and ACL edits to the stored provider.
 */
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
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class NFServerMBean extends ExtendedMBean implements CMEventListener
{

	private static Logger logcat = Logger.getLogger(NFServerMBean.class);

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


    protected ManagerAdapter managerAdapter = null;
    /**
     * Maps each attribute name to the stats variable made for it in createStatsVars; it stays null
     * until postAllRegister reaches that step.
     */
    private HashMap<String, StatsVarMBeanAttribute> statsVarsTable = null;



	private NFServer nfServer;
	
    /**
     * Takes the server and manager adapter from ComponentRepository and registers this bean as a
     * server event listener. It returns early only when the server is null, leaving the fields and
     * myProvider null.
     */
    public NFServerMBean()
    {
       if (ComponentRepository.nfServer == null) {
          logcat.error("Could not find NetFlow server in component repository");
          return;
       }
       nfServer = ComponentRepository.nfServer;
       managerAdapter = ComponentRepository.managerAdapter;
       nfServer.addCMEventListener(this);
       myProvider = new DefaultACLProvider();
    }
    
    /**
     * Void wrapper listed as an MBean operation; stop() makes the same server call but returns the
     * server's boolean result.
     */
    public void stopServer()
    {
        nfServer.stopServer();
    }

    public void startServer()
    {
        nfServer.startServer();
    }
    

    public void postAllRegister()
    {
    	// Runs before the ACL provider is installed so that CMACLProvider already delegates to the
    	// restored provider; if loading fails, the provider created in the constructor stays in
    	// place.
    	loadState();
       logcat.debug("Setting ACL provider");
       try {
			// Hands the inner provider to the security MBean by reflection; the signature string
			// must name the ACLProvider interface exactly for the operation to resolve.
			getMBeanServer().invoke(MBeanNames.SECURITY, "setACLProvider", new Object[] {new CMACLProvider()},
					new String[] { "com.pcube.management.framework.agent.ACLProvider" });     	   
       

        // Sits inside the same try, so no stats variables are created when installing the ACL
        // provider throws.
        createStatsVars();
       } catch (Exception e) {
          logcat.error(e,e);
       }
    }
    
    public boolean stop()
    {
      return(nfServer.stopServer());
    }

    public boolean start()
	{
	   return(nfServer.startServer());
	}
   
    public void reset()
    {
    	nfServer.resetCounters();
    }

    public boolean terminate()
    {
       return nfServer.terminate();
    }

    protected void buildDynamicMBeanInfo()
    {        
        // Fills the inherited notification, attribute and operation arrays and then calls the
        // superclass version; getClientNumberOfNFsReceived is listed with one String parameter,
        // the client IP.
        mBeanNotifications = new MBeanNotificationInfo[] { RDRServerNotification.getNotificationInfo() };
        mBeanAttributes = new MBeanAttributeInfo[] {
              new MBeanAttributeInfo(NF_PORT_ATTR_NAME, "int", "The port on which this server listens", true, true, false),
              new MBeanAttributeInfo(TIMEOUT_ATTR_NAME, "int", "The time (seconds) before the server timesout", true, true, false),
              new MBeanAttributeInfo(STATUS_ATTR_NAME, "java.lang.String", "The current status of the server", true, false,false),
              new MBeanAttributeInfo(NUMBER_OF_CLIENTS_ATTR_NAME, "int", "The number of connected clients", true, false,false),
              new MBeanAttributeInfo(TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME, "long", "The number of NFs recevied by this server", true, false,false),
              new MBeanAttributeInfo(TOTAL_NF_RATE_ATTR_NAME, "float", "The report arrival rate", true, false,false),
              new MBeanAttributeInfo(VERSION_ATTR_NAME, "String", "The NF server version", true, false,false)
        };

        mBeanOperations =  new MBeanOperationInfo[] {
              new MBeanOperationInfo("stopServer", "Stop the NF Server", null, "void", MBeanOperationInfo.ACTION),
              new MBeanOperationInfo("startServer", "Start the NF Server", null, "void", MBeanOperationInfo.ACTION),
              new MBeanOperationInfo("reset", "Reset the server statistics", null, "void", MBeanOperationInfo.ACTION),
              new MBeanOperationInfo("getClientNumberOfNFsReceived", "get Client's Number Of NetFlows Received", 
            		  new MBeanParameterInfo[] {new MBeanParameterInfo("clientIP", "java.lang.String", "Client IP") }, "long", MBeanOperationInfo.ACTION)
        };
        super.buildDynamicMBeanInfo();
   }

   public Object getAttribute(String attributeName) throws AttributeNotFoundException,
          MBeanException,
          ReflectionException
   {
       // Each known name is answered by a live server query, with primitive results boxed;
       // clientSessions comes back as a StringBuilder and enabledAdapters as a new Vector of the
       // server's adapters. Unknown names are passed to the superclass.
       if(attributeName.equals(STATUS_ATTR_NAME)) {
          return(nfServer.getServerState());
       }

       if (attributeName.equals(NUMBER_OF_CLIENTS_ATTR_NAME)) {
          return(new Integer(nfServer.getNumberClients()));
       }

       if (attributeName.equals(TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME)) {
          return(new Long(nfServer.getTotalNumberOfNFsReceived()));
       }

       if (attributeName.equals(NF_PORT_ATTR_NAME)) {
          return(new Integer(nfServer.getNFPort()));
       }

       if (attributeName.equals(TIMEOUT_ATTR_NAME)) {
          return(new Integer(nfServer.getTimeout()));
       }

       if (attributeName.equals(TOTAL_NF_RATE_ATTR_NAME)) {
          return new Float(nfServer.getTotalNFRate());
       }

       if (attributeName.equals(CLIENT_SESSIONS_ATTR_NAME)) {
          return new StringBuilder(nfServer.getClientSessions());
       }
              
       if (attributeName.equals(ENABLED_ADAPTERS)) {
           return new Vector<String>(nfServer.getAdapters());
        }       
       
       if (attributeName.equals(VERSION_ATTR_NAME)) {
           return (nfServer.getNFServerVersion());
        }       
       
       return super.getAttribute(attributeName);
   }

   /**
    * Sets the NetFlow port or timeout; any other attribute is handled by the superclass.
    *
    * @param attribute The attribute name and its new value.
    */
   public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
           InvalidAttributeValueException, MBeanException, ReflectionException 
   {
	   String attributeName = attribute.getName();
	  
	
      Object value = attribute.getValue();
      
      if (attributeName.equals(NF_PORT_ATTR_NAME)) {
    	  // The value must be an Integer; any other type fails the cast with ClassCastException
    	  // before the server is changed.
    	  nfServer.setNFPort(((Integer)value).intValue());
         }else if (attributeName.equals(TIMEOUT_ATTR_NAME)) {
        	 nfServer.setTimeout(((Integer)value).intValue());
         }else {
        	 super.setAttribute(attribute);
         }    
   }
   

   public void eventFired(EventObject e) {
       try {

          // The cast and the send share one try, so a non-CMEvent or a failed notification is only
          // logged and is never thrown back into the server that fired the event.
          CMEvent nfEvent = (CMEvent)e;
          sendNotification(new RDRServerNotification(nfEvent.getEventType(), nfEvent.getMessage()));
       } catch (Throwable t) {
          logcat.error("Error while sending notifications : " + e, t);
       }
    }

   protected String getMBeanName() {
       return "NFServerMBean";
   }   
   
   
   public void stopMBean()
   {
       try {
          // State is saved before the superclass stops the bean; a failure is only logged, so
          // shutdown still goes ahead.
          saveState();
       } catch (Exception e) {
          logcat.warn("Faield in saving " + getMBeanName() + " internal state", e);
       }
       super.stopMBean();
   }    
   
   /**
    * Returns the server's per-client count for the given IP.
    */
   public long getClientNumberOfNFsReceived(String connectionIp) throws IllegalArgumentException{
        return nfServer.getClientCount(connectionIp);
    }
  

   public String[] getEnabledAdapters()
   {
	   // Each entry from getAdaptersInfo is an Object array whose element 1 holds the adapter
	   // name, so three entries give a three-name result.
	   Object info[] = managerAdapter.getAdaptersInfo();
    	  String adapters[] = new String[info.length];
		  for (int i = 0; i < info.length; i++) {
		      Object entry[] = (Object[])(Object[])info[i];
		      adapters[i] = (String) entry[1];
		  } 
		  return(adapters);
   }

   private void createStatsVars() 
   {
       statsVarsTable = new HashMap<String, StatsVarMBeanAttribute>();
       MBeanServer mbeanServer = getMBeanServer();
       ObjectName nfServerMbean = MBeanNames.DC_RDR_SERVER;
       // Turns the fixed object name into a stats prefix by replacing '=' with '_', giving
       // CM:name_RDRServer, so the first variable is named CM:name_RDRServer_numberOfClients;
       // values are read from the DC_RDR_SERVER object name.
       String nfServerName = "CM:name=RDRServer".replace('=', '_');

       statsVarsTable.put(NUMBER_OF_CLIENTS_ATTR_NAME, new StatsVarMBeanAttribute(nfServerName + "_" + NUMBER_OF_CLIENTS_ATTR_NAME,
       		                mbeanServer, nfServerMbean, NUMBER_OF_CLIENTS_ATTR_NAME));
       statsVarsTable.put(TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME, new StatsVarMBeanAttribute(nfServerName + "_" + TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME, 
    		   mbeanServer, nfServerMbean, TOTAL_NUM_OF_NFS_RECEIVED_ATTR_NAME));
   }

   protected static final int INTERNAL_STATE_FILE_VER = 1;
   protected static final String INTERNAL_STATE_FILE_ID = "NFServerState";
   protected static final String INTERNAL_STATE_FILENAME = "states/scmscm/nfserver.dat";
   /**
    * Volatile so that a provider replaced by loadState is seen by threads calling through
    * CMACLProvider; this is the only object saveState persists.
    */
   volatile DefaultACLProvider myProvider;

   public void loadState() {
      try {
         // Any exception from reading the state file is logged and not rethrown, so
         // postAllRegister carries on.
         loadState(INTERNAL_STATE_FILENAME, INTERNAL_STATE_FILE_ID, INTERNAL_STATE_FILE_VER, 1);
      } catch (Exception e) {
         logcat.error("Failed reading internal state from " + INTERNAL_STATE_FILENAME, e);
      }
   }


   protected Object loadState(InputStream in, int internalStateVer) throws IOException
   {
      // Reads exactly one serialized DefaultACLProvider, matching what saveState(OutputStream)
      // writes; a class that cannot be resolved is rethrown as InvocationException. The method
      // always returns null.
      ObjectInputStream inStream = new ObjectInputStream(in);
      try {
		myProvider = (DefaultACLProvider)inStream.readObject();
	} catch (ClassNotFoundException e) {
		throw new InvocationException(e);
	}
      return(null);
   }

   public void saveState() throws Exception {
      saveState(INTERNAL_STATE_FILENAME, INTERNAL_STATE_FILE_ID, INTERNAL_STATE_FILE_VER);
   }


   public void saveState(OutputStream out) throws IOException {
      // Writes only myProvider and flushes, so this stream format must stay in step with
      // loadState(InputStream, int).
      ObjectOutputStream outStream = new ObjectOutputStream(out);
      outStream.writeObject(myProvider);
      outStream.flush();
   }

   /**
    * ACL provider installed on the security MBean; apart from its fixed name, each method goes to
    * myProvider as it stands at call time, so a later loadState takes effect without reinstalling.
    */
   class CMACLProvider implements ACLProvider
    {
  	  public boolean isAllowed(String host, int port)
  	  {
  		  // Any host may use the NetFlow port: with the port set to 9000, isAllowed(anyHost, 9000)
  		  // is true without checking the stored entries, while port 9001 is decided by myProvider.
  		  if (port == nfServer.getNFPort()) {
  			  return(true);
  		  }
  		  return (myProvider.isAllowed(host, port));  		  
  	  }
  	  
  	  public String getName()
  	  {
  		  return("DC ACL Provider");
  	  }
  	  
  	  public int getNumberOfACLEntries()
  	  {
  		  return (myProvider.getNumberOfACLEntries());
  	  }
  	  
  	  public String getACLEntry(int index)
  	  {
  		  return (myProvider.getACLEntry(index));
  	  }
  	  
  	  public String[] getACLEntries()
  	  {
  		  return (myProvider.getACLEntries());
  	  }
  	  
  	  public void addACLEntry(String ipAddress)
  	  {
  		  myProvider.addACLEntry(ipAddress);
  	  }
  	  
  	  /**
  	   * Removes an entry from the ACL list.
  	   */
  	  
  	  public void removeACLEntry(int index)
  	  {
  		  myProvider.removeACLEntry(index);
  	  }
  	  
  	  /**
  	   * Removes an entry from the ACL list.
  	   */
  	  
  	  public void removeACLEntry(String name)
  	  {
  		  myProvider.removeACLEntry(name);
  	  }
  	  
    }


}
