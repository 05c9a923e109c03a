/*
 * A JMX dynamic MBean that stands in front of one adapter, which a ManagerAdapter identifies by an
 * integer handle. At construction it builds its metadata from the adapter's own description,
 * converted from adapter helper types to JMX types by the overloaded static translate methods. It
 * then adds start, stop and flushToDefaults operations. Attribute reads and writes, and the
 * adapter's own operations, are forwarded to the manager together with the handle. Once
 * registered, postAllRegister builds a table of statistics attributes, chosen by comparing the
 * adapter name with known adapter class names. getAttribute serves those attributes from a cache
 * that is refreshed when empty or when a rate interval, read from the statistics MBean, has
 * passed; it reads statsVarsTable, so postAllRegister must run before the first read.
 */
package com.cisco.scmscm.mng;

import com.cisco.scmscm.adapters.CSVAdapter;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.adapters.helpers.AdapterAttribute;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeList;
import com.cisco.scmscm.adapters.helpers.AdapterNotificationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.adapters.jdbc.JDBCAdapter;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.topper.TAAdapter;
import com.pcube.management.common.CalendarUtilities;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.framework.agent.StatsVarMBeanAttribute;
import com.pcube.management.framework.jdmk.ExtendedMBean;
import com.pcube.management.framework.jdmk.FlushToDefaultsSupport;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/*
 * Adapter MBean, built as a dynamic MBean whose attributes and operations
 * are provided by the adapters manager.
 * 
 * 
 * Based on JMX
 */

public class AdapterMBean extends ExtendedMBean implements FlushToDefaultsSupport {

	private static Logger logcat = Logger.getLogger(AdapterMBean.class.getName());

	/**
	 * Receives every forwarded call; when null, the constructor builds neither the adapter
	 * metadata nor the security info.
	 */
	protected ManagerAdapter adaptersManager;

	/**
	 * Passed as the first argument of each manager call, so the manager acts on this adapter only.
	 */
	protected int adapterHandle;

	/**
	 * Used in the MBean name and description, and compared with adapter class canonical names to
	 * choose which statistics attributes exist.
	 */
	protected String adapterName;

	protected static final String MBEAN_DESCRIPTION = "DC Adapter MBean V1.00.00";

	/**
	 * Maps each statistics attribute name to its StatsVarMBeanAttribute. Stays null until
	 * createStatsVars runs. Its keys decide which reads in getAttribute go through the cache.
	 */
	private HashMap<String, StatsVarMBeanAttribute> statsVarsTable = null;

	/**
	 * Cache lifetime, compared with a count of seconds. It stays 0 if the fetch in createStatsVars
	 * fails, and then any elapsed time over 0 seconds triggers a refresh.
	 */
	private int rateInterval;

	/**
	 * Time of the last cache refresh. The constructor sets it, so the elapsed-time check never
	 * compares against null.
	 */
	private Date lastAttributesCacheTime = null;

	/**
	 * Holds the last value fetched for each statistics attribute, keyed by attribute name.
	 */
	private HashMap<String, Object> statsVarsValuesCache = null;

	/**
	 * The keys of statsVarsTable as an array, so that all statistics can be fetched from the
	 * manager in a single getAttributes call.
	 */
	private String[] statsVarsAttrNames = null;

	/**
	 * Fields are assigned before the build calls because both builds read adaptersManager and
	 * adapterHandle.
	 */
	public AdapterMBean(ManagerAdapter adaptersManager, int handle, String name) {
		this.adaptersManager = adaptersManager;
		this.adapterHandle = handle;
		this.adapterName = name;
		buildDynamicMBeanInfo();
		buildDynamicMBeanSecurityInfo();
		lastAttributesCacheTime = Calendar.getInstance().getTime();
	}

	/**
	 * reset the adapter outputs to defaults.
	 */
	public void flushToDefaults() throws Exception {

		logcat.debug("calling resetOutputs for flushToDefaults");
		// The string returned by the manager is only logged; it does not change the outcome, and
		// exceptions from the manager propagate to the caller.
		String ret = adaptersManager.resetOutputs(adapterHandle);
		logcat.debug("Flush to defaults of adapter #" + adapterHandle + " => " + ret);
	}

	/**
	 * Copies the adapter's notifications, attributes and operations into the inherited arrays. If
	 * the manager returns no info, those arrays keep their current values, but the three built-in
	 * operations are still added.
	 */
	protected void buildDynamicMBeanInfo() {
		if (adaptersManager != null) {
			logcat.debug("calling adaptersManager.getAdapterMBeanInfo()");
			MBeanInfo info = translate(adaptersManager.getAdapterMBeanInfo(adapterHandle));
			logcat.debug("finished calling adaptersManager.getAdapterMBeanInfo()");
			if (info != null) {
				mBeanNotifications = info.getNotifications();
				mBeanAttributes = info.getAttributes();
				mBeanOperations = info.getOperations();
			}

			// Each built-in operation takes no parameters and has impact 1, which is
			// MBeanOperationInfo.ACTION in JMX.
			MBeanOperationInfo[] operations = new MBeanOperationInfo[3];
			operations[0] = new MBeanOperationInfo("start", "Start Adapter Process", new MBeanParameterInfo[0], "java.lang.String", 1);
			operations[1] = new MBeanOperationInfo("stop", "Stop Adapter Process", new MBeanParameterInfo[0], "java.lang.String", 1);
			operations[2] = new MBeanOperationInfo("flushToDefaults", "Reset Adapter Outputs", new MBeanParameterInfo[0], "void", 1);

			// Added after the adapter's operations are copied in, so the copy does not overwrite
			// them.
			addMBeanOperationInfos(operations);

			// Runs last, so the inherited arrays and the added operations are already set when the
			// superclass build runs.
			super.buildDynamicMBeanInfo();
		}
	}

	protected void buildDynamicMBeanSecurityInfo() {
		if (adaptersManager != null) {
			// The security description comes entirely from the manager for this handle and is then
			// handed to the superclass build.
			mBeanSecurityInfo = adaptersManager.getAdapterMBeanSecurityInfo(adapterHandle);
			super.buildDynamicMBeanSecurityInfo();
		}
	}

	/**
	 * Invokes an operation: start, stop and flushToDefaults are handled
	 * here, operations declared by the adapter are forwarded to the adapters
	 * manager.
	 * 
	 * 
	 * @param <operationName>
	 *            operation's name
	 * @param <params>
	 *            operation's parameters
	 * @param <signature>
	 *            operation's signature
	 * @return The object returned by the method. This may be null.
	 * @exception MBeanException
	 * @exception ReflectionException
	 */
	public Object invoke(String operationName, Object params[], String signature[]) throws MBeanException, ReflectionException {
		// Runs before any dispatch, including the built-in operations.
		preInvoke(operationName, params, signature);

		// If either array is null, both are replaced by empty arrays. A call that has parameters
		// but a null signature is therefore treated as a call with no parameters.
		if ((params == null) || (signature == null)) {
			params = new Object[] {};
			signature = new String[] {};
		}

		// start and stop are matched only with zero parameters. For example, "start" called with
		// one parameter falls through to the search of the adapter's declared operations.
		if (operationName.equals("start") && (params.length == 0)) {
			logcat.debug("calling start");
			String ret = adaptersManager.start(adapterHandle);
			logcat.debug("finished calling start, return=" + ret);

			return ret;
		}
		if (operationName.equals("stop") && (params.length == 0)) {

			logcat.debug("calling stop");
			String ret = adaptersManager.stop(adapterHandle);
			logcat.debug("finished calling stop, return=" + ret);

			return ret;
		}
		// flushToDefaults goes through the superclass invoke rather than calling the local method
		// directly.
		if (operationName.equals("flushToDefaults") && (params.length == 0)) {
			logcat.debug("invoke(" + operationName + ", " + params.length + " params)");
			return super.invoke(operationName, params, signature);
		}

		// Looks for a declared operation with the same name, the same number of parameters and,
		// position by position, equal type strings. The first full match is forwarded to the
		// manager.
		MBeanOperationInfo[] operations = mBeanInfo.getOperations();
		for (int i = 0; i < operations.length; i++) {
			if (operations[i].getName().equals(operationName)) {
				MBeanParameterInfo[] paramsInfo = operations[i].getSignature();

				if (paramsInfo.length == signature.length) {
					int j;
					for (j = 0; j < signature.length; j++) {
						// Types are compared as exact strings. A declared (java.lang.String, int)
						// invoked with signature {"java.lang.String", "java.lang.Integer"} stops
						// at j = 1 and is not forwarded.
						if (!(paramsInfo[j].getType().equals(signature[j]))) {
							break;
						}
					}

					// j reaches signature.length only if no type differed. With an empty
					// signature, a name match alone is enough to forward.
					if (j == signature.length) {
						logcat.debug("invoking " + operationName + " on adapters manager");

						return adaptersManager.invoke(adapterHandle, operationName, signature, params);
					}
				}
			}
		}
		// Reached when no operation matches, and also for start or stop called with parameters.
		return super.invoke(operationName, params, signature);
	}

	/**
	 * Registers statistics attributes for this adapter and reads the rate interval. It calls
	 * getMBeanServer, so it is run after registration rather than from the constructor.
	 */
	private void createStatsVars() {

		final String TOTAL_MEM_ATTR_NAME = "totalMemory";
		final String FREE_MEM_ATTR_NAME = "freeMemory";
		final String MAX_MEM_ATTR_NAME = "maxMemory";
		final String RDRS_READ_ATTR_NAME = "RDRsRead";
		final String SUBSCRIBERS_ATTR_NAME = "Subscribers";
		final String SAVED_RDRS_ATTR_NAME = "savedRDRs";
		final String UNSAVED_RDRS_ATTR_NAME = "unsavedRDRs";
		final String NUM_DROPPED_RDRS_ATTR_NAME = "numDroppedRDRs";
		final String NUM_INSERTED_RDRS_ATTR_NAME = "numInsertedRDRs";
		final String NUM_PROCESSED_RDRS_ATTR_NAME = "numProcessedRDRs";
		final String NUM_UNKNOWN_TAG_RDRS_ATTR_NAME = "numUnknownTagRDRs";
		final String NUM_BUCKETS_ATTR_NAME = "numBuckets";
		final String RATE_INTERVAL_ATTR_NAME = "rateInterval";

		// Both maps are created before the try, so if a later step fails the maps still exist,
		// though they may be empty.
		statsVarsTable = new HashMap<String, StatsVarMBeanAttribute>();
		statsVarsValuesCache = new HashMap<String, Object>();

		MBeanServer mbeanServer = this.getMBeanServer();
		// The ObjectName is built from the unmodified adapter name. Only the statistics variable
		// names below use the sanitized copy.
		String adapterMbeanName = AdaptersManagerMBean.getAdapterMBeanName(this.adapterName);

		String adapterName = null;

		ObjectName adapterMbean;
		try {
			adapterMbean = MBeanNames.getObjectName(adapterMbeanName);

			adapterName = this.adapterName;
			// The sanitized copy is used only in the statistics variable names. For example, name
			// "x=y" gives the variable name "CM:x_y_totalMemory".
			adapterName = adapterName.replace('=', '_');

			// These four memory and RDR attributes are registered whatever the adapter is.
			statsVarsTable.put(TOTAL_MEM_ATTR_NAME,
					new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + TOTAL_MEM_ATTR_NAME), mbeanServer, adapterMbean, TOTAL_MEM_ATTR_NAME));

			statsVarsTable.put(FREE_MEM_ATTR_NAME,
					new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + FREE_MEM_ATTR_NAME), mbeanServer, adapterMbean, FREE_MEM_ATTR_NAME));

			statsVarsTable.put(MAX_MEM_ATTR_NAME,
					new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + MAX_MEM_ATTR_NAME), mbeanServer, adapterMbean, MAX_MEM_ATTR_NAME));

			statsVarsTable.put(RDRS_READ_ATTR_NAME,
					new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + RDRS_READ_ATTR_NAME), mbeanServer, adapterMbean, RDRS_READ_ATTR_NAME));

			// Exact comparison with the canonical class names. A name that matches none of the
			// four gets only the common attributes. The JDBC and RAG branches both register
			// numProcessedRDRs and numUnknownTagRDRs.
			if (this.adapterName.compareTo(TAAdapter.class.getCanonicalName()) == 0) {
				statsVarsTable.put(SUBSCRIBERS_ATTR_NAME,
						new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + SUBSCRIBERS_ATTR_NAME), mbeanServer, adapterMbean, SUBSCRIBERS_ATTR_NAME));

			} else if (this.adapterName.compareTo(CSVAdapter.class.getCanonicalName()) == 0) {
				statsVarsTable.put(SAVED_RDRS_ATTR_NAME,
						new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + SAVED_RDRS_ATTR_NAME), mbeanServer, adapterMbean, SAVED_RDRS_ATTR_NAME));

				statsVarsTable.put(UNSAVED_RDRS_ATTR_NAME,
						new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + UNSAVED_RDRS_ATTR_NAME), mbeanServer, adapterMbean, UNSAVED_RDRS_ATTR_NAME));

			} else if (this.adapterName.compareTo(JDBCAdapter.class.getCanonicalName()) == 0) {
				statsVarsTable.put(NUM_DROPPED_RDRS_ATTR_NAME, new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + NUM_DROPPED_RDRS_ATTR_NAME),
						mbeanServer, adapterMbean, NUM_DROPPED_RDRS_ATTR_NAME));
				statsVarsTable.put(NUM_INSERTED_RDRS_ATTR_NAME, new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + NUM_INSERTED_RDRS_ATTR_NAME),
						mbeanServer, adapterMbean, NUM_INSERTED_RDRS_ATTR_NAME));

				statsVarsTable.put(NUM_PROCESSED_RDRS_ATTR_NAME, new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + NUM_PROCESSED_RDRS_ATTR_NAME),
						mbeanServer, adapterMbean, NUM_PROCESSED_RDRS_ATTR_NAME));

				statsVarsTable.put(NUM_UNKNOWN_TAG_RDRS_ATTR_NAME, new StatsVarMBeanAttribute(
						new String("CM:" + adapterName + "_" + NUM_UNKNOWN_TAG_RDRS_ATTR_NAME), mbeanServer, adapterMbean, NUM_UNKNOWN_TAG_RDRS_ATTR_NAME));

			} else if (this.adapterName.compareTo(RAGAdapter.class.getCanonicalName()) == 0) {
				statsVarsTable.put(NUM_BUCKETS_ATTR_NAME, new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + NUM_BUCKETS_ATTR_NAME), mbeanServer,
						adapterMbean, NUM_BUCKETS_ATTR_NAME));

				statsVarsTable.put(NUM_PROCESSED_RDRS_ATTR_NAME, new StatsVarMBeanAttribute(new String("CM:" + adapterName + "_" + NUM_PROCESSED_RDRS_ATTR_NAME),
						mbeanServer, adapterMbean, NUM_PROCESSED_RDRS_ATTR_NAME));

				statsVarsTable.put(NUM_UNKNOWN_TAG_RDRS_ATTR_NAME, new StatsVarMBeanAttribute(
						new String("CM:" + adapterName + "_" + NUM_UNKNOWN_TAG_RDRS_ATTR_NAME), mbeanServer, adapterMbean, NUM_UNKNOWN_TAG_RDRS_ATTR_NAME));

			}
			// Copied in HashMap iteration order. The order does not matter, because fetched values
			// are cached by name.
			statsVarsAttrNames = new String[statsVarsTable.size()];
			int i = 0;
			for (String attrName : statsVarsTable.keySet()) {
				statsVarsAttrNames[i] = attrName;
				i++;
			}

			ObjectName statsMbean = MBeanNames.getObjectName("Framework:name=Statistics");
			// Read from the statistics MBean's rateInterval attribute, which the cast requires to
			// be an Integer.
			rateInterval = ((Integer) mbeanServer.getAttribute(statsMbean, RATE_INTERVAL_ATTR_NAME)).intValue();

		} catch (MalformedObjectNameException ex) {
			logcat.error("createStatsVars: Malformed object name - stats vars disabled for " + adapterMbeanName, ex);
		} catch (Exception ex) {
			logcat.error("createStatsVars: failed to fetch attribute " + rateInterval, ex);
		}

	}

	public void postAllRegister() {
		createStatsVars();
	}

	public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {

		// A name that is a statistics key is answered from the cache. Any other name goes straight
		// to the manager.
		if (statsVarsTable.containsKey(attributeName)) {
			Date currDate = Calendar.getInstance().getTime();

			// refresh the cached statistics values once per rate interval
			if (statsVarsValuesCache.isEmpty() || CalendarUtilities.getSecondsBetween(currDate, lastAttributesCacheTime) > rateInterval) {
				// One call refreshes every statistics value at once, not just the one requested.
				// With rateInterval 60, an elapsed value of 61 refreshes and 60 does not, because
				// the test is strict.
				AttributeList list = this.getAttributes(statsVarsAttrNames);
				Iterator<Object> itList = list.iterator();
				Attribute statsAttribute = null;
				while (itList.hasNext()) {
					statsAttribute = (Attribute) itList.next();
					statsVarsValuesCache.put(statsAttribute.getName(), statsAttribute.getValue());
				}
				// Set only after a refresh, so reads between refreshes do not extend the interval.
				lastAttributesCacheTime = currDate;
			}
			// Returns null if the manager's reply left out this attribute.
			return statsVarsValuesCache.get(attributeName);

		} else {
			// A one-name request. An empty reply makes get(0) throw, and that is turned into
			// AttributeNotFoundException.
			AttributeList list = this.getAttributes(new String[] { attributeName });
			Attribute attr = null;
			try {
				attr = (Attribute) list.get(0);
			} catch (Exception e) {
				throw new AttributeNotFoundException("attribute: " + attributeName + " not found: " + e);
			}

			if (attr != null) {
				return attr.getValue();
			}

			// A null entry in the reply is reported as an MBeanException that wraps a
			// NullPointerException.
			String s = "Attribute " + attributeName + " returned as null";
			MBeanException e = new MBeanException(new NullPointerException(s), s);
			throw e;
		}

	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {

		/*
		 * Use setAttributes(...) method to set the attribute.
		 */
		AttributeList list = new AttributeList();
		// A single attribute is wrapped in a list so that it goes through the same path as
		// setAttributes.
		list.add(attribute);

		list = this.setAttributes(list);

		/*
		 * Check result - if empty then there was a problem.
		 */
		if (list.size() == 0) {
			throw new AttributeNotFoundException("failed to set attribute: " + attribute.getName() + " to " + attribute.getValue());
		}
	}

	public AttributeList getAttributes(String[] attributeNames) {
		logcat.debug("calling getAttributes(" + adapterHandle + ") with " + attributeNames.length + " attributes [" + attributeNames[0] + ",...]");

		// The manager returns adapter types, which are converted to a JMX AttributeList here.
		AttributeList l = translate(adaptersManager.getAttributes(adapterHandle, attributeNames));

		logcat.debug("finished calling getAttributes, got " + l.size() + " attributes");

		return l;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		logcat.debug("calling setAttributes");
		// Converted twice: the request into adapter types, and the manager's reply back into JMX
		// types.
		AttributeList l = translate(adaptersManager.setAttributes(adapterHandle, translate(attributes)));
		logcat.debug("finished calling setAttributes");

		return l;
	}

	/*
	 * register the MBean under a unique name.
	 * 
	 * @return MBeanName
	 */
	protected String getMBeanName() {
		// Prefixes the adapter name to give each adapter's MBean its own name.
		return "AdapterMBean_" + this.adapterName;
	}

	/*
	 * annotated description.
	 * 
	 * @return MBeanDescription
	 */
	protected String getMBeanDescription() {
		return MBEAN_DESCRIPTION + " (" + this.adapterName + ")";
	}

	/**
	 * Each translate overload maps one adapter helper type to its JMX counterpart, or the reverse,
	 * field by field. Null input gives null.
	 */
	static MBeanAttributeInfo translate(AdapterAttributeInfo source) {
		if (source == null)
			return null;
		return new MBeanAttributeInfo(source.getName(), source.getType(), source.getDescription(), source.isReadable(), source.isWritable(), source.isIs());
	}

	static AdapterAttributeInfo translate(MBeanAttributeInfo source) {
		if (source == null)
			return null;
		return new AdapterAttributeInfo(source.getName(), source.getType(), source.getDescription(), source.isReadable(), source.isWritable(), source.isIs());
	}

	/**
	 * Array overloads return an array of the same length, converted element by element, so null
	 * elements stay null.
	 */
	static MBeanAttributeInfo[] translate(AdapterAttributeInfo[] source) {
		if (source == null)
			return null;
		MBeanAttributeInfo[] result = new MBeanAttributeInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static AdapterAttributeInfo[] translate(MBeanAttributeInfo[] source) {
		if (source == null)
			return null;
		AdapterAttributeInfo[] result = new AdapterAttributeInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static MBeanNotificationInfo translate(AdapterNotificationInfo source) {
		if (source == null)
			return null;
		return new MBeanNotificationInfo(source.getNotifTypes(), source.getName(), source.getDescription());
	}

	static AdapterNotificationInfo translate(MBeanNotificationInfo source) {
		if (source == null)
			return null;
		return new AdapterNotificationInfo(source.getNotifTypes(), source.getName(), source.getDescription());
	}

	static MBeanNotificationInfo[] translate(AdapterNotificationInfo[] source) {
		if (source == null)
			return null;
		MBeanNotificationInfo[] result = new MBeanNotificationInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static AdapterNotificationInfo[] translate(MBeanNotificationInfo[] source) {
		if (source == null)
			return null;
		AdapterNotificationInfo[] result = new AdapterNotificationInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static MBeanParameterInfo translate(AdapterParameterInfo source) {
		if (source == null)
			return null;
		return new MBeanParameterInfo(source.getName(), source.getType(), source.getDescription());
	}

	static AdapterParameterInfo translate(MBeanParameterInfo source) {
		if (source == null)
			return null;
		return new AdapterParameterInfo(source.getName(), source.getType(), source.getDescription());
	}

	static MBeanParameterInfo[] translate(AdapterParameterInfo[] source) {
		if (source == null)
			return null;
		MBeanParameterInfo[] result = new MBeanParameterInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static AdapterParameterInfo[] translate(MBeanParameterInfo[] source) {
		if (source == null)
			return null;
		AdapterParameterInfo[] result = new AdapterParameterInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static MBeanOperationInfo translate(AdapterOperationInfo source) {
		if (source == null)
			return null;
		// The signature is converted with the parameter array overload, so the parameter
		// descriptions are carried across as well.
		return new MBeanOperationInfo(source.getName(), source.getDescription(), translate(source.getSignature()), source.getReturnType(), source.getImpact());
	}

	static AdapterOperationInfo translate(MBeanOperationInfo source) {
		if (source == null)
			return null;
		return new AdapterOperationInfo(source.getName(), source.getDescription(), translate(source.getSignature()), source.getReturnType(), source.getImpact());
	}

	static MBeanOperationInfo[] translate(AdapterOperationInfo[] source) {
		if (source == null)
			return null;
		MBeanOperationInfo[] result = new MBeanOperationInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static AdapterOperationInfo[] translate(MBeanOperationInfo[] source) {
		if (source == null)
			return null;
		AdapterOperationInfo[] result = new AdapterOperationInfo[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static AdapterAttribute translate(Attribute source) {
		if (source == null)
			return null;
		return new AdapterAttribute(source.getName(), source.getValue());
	}

	static Attribute translate(AdapterAttribute source) {
		if (source == null)
			return null;
		return new Attribute(source.getName(), source.getValue());
	}

	static AdapterAttribute[] translate(Attribute[] source) {
		if (source == null)
			return null;
		AdapterAttribute[] result = new AdapterAttribute[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	static Attribute[] translate(AdapterAttribute[] source) {
		if (source == null)
			return null;
		Attribute[] result = new Attribute[source.length];
		for (int i = 0; i < result.length; i++)
			result[i] = translate(source[i]);
		return result;
	}

	/**
	 * Each element is cast to Attribute, so a list holding anything else throws
	 * ClassCastException.
	 */
	static AdapterAttributeList translate(AttributeList source) {
		if (source == null)
			return null;
		AdapterAttributeList result = new AdapterAttributeList(source.size());
		int size = source.size();
		for (int i = 0; i < size; i++)
			result.add(translate((Attribute) source.get(i)));
		return result;
	}

	static AttributeList translate(AdapterAttributeList source) {
		if (source == null)
			return null;
		AttributeList result = new AttributeList(source.size());
		int size = source.size();
		for (int i = 0; i < size; i++)
			result.add(translate((AdapterAttribute) source.get(i)));
		return result;
	}

	static MBeanInfo translate(com.cisco.scmscm.adapters.helpers.AdapterInfo source) {
		if (source == null)
			return null;
		// The adapter MBean name is placed in the class-name position. Constructors are passed as
		// null, and attributes, operations and notifications are converted as arrays.
		return new MBeanInfo(AdaptersManagerMBean.getAdapterMBeanName(source.getAdapterName()), source.getDescription(), translate(source.getAttributes()), null,
				translate(source.getOperations()), translate(source.getNotifications()));
	}

}
