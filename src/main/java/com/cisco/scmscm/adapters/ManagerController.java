package com.cisco.scmscm.adapters;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.adapters.helpers.AdapterAttribute;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeList;
import com.cisco.scmscm.adapters.helpers.AdapterInfo;
import com.cisco.scmscm.common.BufferedObjectInputStream;
import com.cisco.scmscm.common.BufferedObjectOutputStream;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * ManagerController is a wrapper object that enables the
 * handling (and call from and to the adapter) performed
 * by the management system (ManagerAdapter) through socket
 * from and to CM processes.
 */

public class ManagerController extends Thread {

	/**
	 * The object reader/writer of this manger controller ...
	 */
	BufferedObjectInputStream reader;
	BufferedObjectOutputStream writer;
	
	BufferedObjectInputStream notify;
	BufferedObjectOutputStream query;

	/**
	 * Adapter Manager Information, like the adapter name, the build version etc.
	 */
	AdapterInfo adapterInfo;

	/**
	 * The name of the adapter associated with this controller. 
	 */
	private String adapterName;
	
	/**
	 * reference to the (singleton) manager adapter
	 */
	ManagerAdapter managerAdapter;

	/**
	 * The working flag of this controller.
	 */
	private volatile boolean flag;

	/**
	 * Manager controller logging mechanism.
	 */
	protected static Logger logcat;

	/**
	 * Constructs a manager controller that manages the 
	 * notifications from and to CM peripherals.
	 *  
	 * @param in the {@link BufferedObjectInputStream} reader
	 * @param out the {@link BufferedObjectOutputStream} writer
	 * @throws IOException an I/O Exception
	 * @throws ClassNotFoundException if a class was not found
	 */
	public ManagerController(String adapterName, BufferedObjectInputStream in,
			BufferedObjectOutputStream out, BufferedObjectInputStream notify, BufferedObjectOutputStream query) 
							throws IOException, ClassNotFoundException {
		
		logcat = Logger.getLogger(this.getClass().getName());
		
		this.reader = in;
		this.writer = out;
		this.notify = notify;
		this.query = query;
		
		this.adapterName = adapterName;
		
		this.managerAdapter = ComponentRepository.managerAdapter;

		init();
	}

	/**
	 * Initializes the manager controller.
	 */
	private void init() throws IOException, ClassNotFoundException {

		logcat.debug("Initializing manager controller for " + adapterName);

		Object obj = notify.readObject();
		if (obj instanceof AdapterInfo) {
			adapterInfo = (AdapterInfo) obj;
		} else {
			throw new IOException("ManagerController didn't get adapterInfo");
		}

	}

	/**
	 * Stops the manager controller.
	 */
	public void stopManagerController() {

		logcat.debug("Stopping manager controller for " + adapterName);
		flag = false;

		this.interrupt();
	}

	/**
	 * Initiates and handles asynchronous notifications
	 * from the CM adapters to the management adapter. 
	 */
	public void run() {
		setName("mngrctrl/" + adapterName);

		logcat.debug("Running manager controller for " + adapterName);
		Object obj = null;
		flag = true;

		while (flag) {
			try {
				
				obj = notify.readObject();
				
				if (obj instanceof AdapterNotification) {
					managerAdapter.sendNotification(adapterName, (AdapterNotification) obj);
				} else if (obj instanceof String) {
					Query q = null; 
					try {
					    q = ComponentRepository.managerAdapter.query(adapterName, (String) obj);
					} catch (Exception n) {
					    // just in case
					    q = new Query((String) obj, new Integer(-1));
					}

					writeReadObject(q, true);
				}
			} catch (IOException ioe) {
	    		if (flag) logcat.error("IOException in adapter " + adapterName + ": ", ioe);
	    		flag = false;
			} catch (Exception e) {
    			logcat.error("Exception in Manager Controller (adapter:" + adapterName + ") ", e);
			} 

		}
	}

	/**
	 * Sends objects to the adapter and reads the adapter's response.
	 * @param w the object that sent to the adapter 
	 * @param doNotRead if true, no response is read
	 * @return an object that the adapter sends through the socket
	 * @throws IOException an I/O Exception
	 * @throws ClassNotFoundException if a class was not found
	 */
	private synchronized Object writeReadObject(Object w, boolean doNotRead)
	throws IOException, ClassNotFoundException {

		logcat.debug("entering writeReadObject");
		Object temp;
		writer.writeObject(w);
		writer.flush();
		logcat.debug("writeReadObject - object written");
		if (doNotRead) return null;
		logcat.debug("writeReadObject - attempting read");
		temp = reader.readObject();
		return temp;
	}
	
	
	private synchronized Object justReadObject() throws IOException,ClassNotFoundException {
		logcat.debug("justReadObject - attempting read");
		Object temp;
		temp = reader.readObject();
		return temp;
		
	}
	
	
	/**
	 * invokes a call to the adapter with the appropriate params and signature
	 * @param funcName the name of the desired function 
	 * @param signature parameters data types
	 * @param params the actual params values
	 * @return the returned object
	 */
	public Object invoke(String funcName, String[] signature, Object[] params) {
		logcat.debug("Invoking (" + signature + ")" + funcName + " with #args=" + (params == null ? 0 : params.length));
		Object temp = null;

		if (params == null || signature == null) {
			params = new Object[0];
			signature = new String[0];
		}

		Invoke invoke = new Invoke(funcName, signature, params);
		
		try {
			logcat.debug("before writeReadObject in invoke");
			temp = writeReadObject(invoke,false);
			logcat.debug("after writeReadObject in invoke");
			if (temp instanceof String && temp.equals("null")) {
				return null;
			}
			
		} catch (Exception e) {
			logcat.error("Manager Controller can't Invoke the method", e);
		}

		return temp;
	}

	/**
	 * return the adapter's information
	 * @return corresponding adapter's information
	 */
	public AdapterInfo getMBeanInfo() {
		return adapterInfo;
	}

	/**
	 * Starts the named adapter. 
	 * @return the adapter's reply, or an empty string on failure
	 */
	public String startAdapter() {
		try {
			return (String) this.writeReadObject("start",false);
		} catch (Exception e) {
			return "";
		}
	}


	/**
	 * Stops the named adapter.
	 * @return the adapter's reply, or null on failure
	 */
	public String stopAdapter() {
		try {
			return (String) this.writeReadObject("stop",false);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reset outputs of the named adapter.
	 * @return the adapter's reply
	 */
	public String resetAdapterOutputs() throws Exception {
            logcat.debug("resetAdapterOutputs");
            String s;
            try {
                s = (String) this.writeReadObject("reset outputs",false);
                logcat.debug("resetAdapterOutputs --> " + s);
            } catch (Exception e) {
                logcat.warn("Oops, ", e);
                throw e;
            }
        if (s == null) {
        	logcat.warn("!! throwing exception in resetAdapterOutputs");
        	throw new IllegalArgumentException("Adapter signalled error in resetOutputs");
        }
        if (s.indexOf("null") != -1) {
        	logcat.warn("@@ throwing exception in resetAdapterOutputs");
        	throw new IllegalArgumentException("Adapter signalled error in resetOutputs");
        }
        return s;
    }

	/**
	 * Invoke any cleanup action when the CM is shutting down.
	 *
	 * @return the return string from the adapter
	 */
	public String shutdownAdapter() throws Exception {
            logcat.debug("shutdownAdapter");
            String s;
            try {
                s = (String) this.writeReadObject("shutdown action",false);
                logcat.debug("shutdownAdapter --> " + s);
            } catch (Exception e) {
                logcat.warn("Oops, ", e);
                throw e;
            }
        if (s == null) {
        	logcat.warn("!! throwing exception in shutdownAdapter");
        	throw new IllegalArgumentException("Adapter signalled error in shutdownAction");
        }
        if (s.indexOf("null") != -1) {
        	logcat.warn("@@ throwing exception in saveAdapterState");
        	throw new IllegalArgumentException("Adapter signalled error in shutdownAction");
        }
        // The adapter ends after this answer, so the end of its notification stream is expected.
        flag = false;
        return s;
    }
	/**
	 * Acquires the values of the named adapter's attributes.
	 * @param attNames the attribute names
	 * @return the values of the name adapter attributes
	 */
	public AdapterAttributeList getAttributes(String[] attNames) {
		AdapterAttributeList list = null;
		try {
			list = new AdapterAttributeList(attNames.length);
			
			Object[] replies = new Object[attNames.length];
			int i;
			synchronized (this) {
				this.writeReadObject(attNames,true);
				
				for (i=0 ; i < attNames.length ; i++) {
					replies[i] = this.justReadObject();
				}
			}
			for (i=0 ; i < attNames.length ; i++) {
				list.add(i, (AdapterAttribute) replies[i]);
			}
		} catch (Exception e) {
			logcat.error(adapterName + ": ManagerController.getAttributes", e);
			list = null;
		}
		return list;
	}

	/**
	 * Assigns new given values to the adapter's attributes.
	 * @param list the attributes of the adapter with their new values
	 * @return the new values of the adapter's attributes. 
	 */
	public AdapterAttributeList setAttributes(AdapterAttributeList list) {
		try {
			AdapterAttributeList returnList = new AdapterAttributeList(list.size());
			
			int size = list.size();
			for (int i=0 ; i < size ; i++) {
				returnList.add(i,(AdapterAttribute) this.writeReadObject(list.get(i),false));
			}

			return returnList;
		} catch (Exception e) {
			logcat.error(adapterName + ": ManagerController.setAttributes", e);
			return null;
		}
	}

	/**
	 * Acquires the number of files read by the adapter.
	 * @return the number of files read
	 */
	public long getFilesRead(String attr) {
		long n = 0;
		try {

			n = ((Long) this.writeReadObject(attr,false)).longValue();

		} catch (Exception e) {
			logcat.error(adapterName + ": ManagerController.getFilesRead", e);
		}
		return n;
	}

	/**
	 * Acquires the number of records read by the adapter.
	 * @return the number of records read
	 */
	public long getRDRsRead(String attr) {
		long n = 0;
		try {

			AdapterAttribute attribute = 
			(AdapterAttribute) this.writeReadObject(attr,false);
			n = ((Long) attribute.getValue()).longValue();

		} catch (Exception e) {
			logcat.error(adapterName + ": ManagerController.getFilesRead", e);
		}
		return n;
	}

	public String toString() {
		return "ManagerController for adapter \"" + adapterName + "\".";
	}

}
