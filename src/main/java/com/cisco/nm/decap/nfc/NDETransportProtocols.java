package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the index numbers of the different protocols.
 * Its sole function is to tell what index number a protocol has if you know its string representation. For instance, index 0 might be "syslog". Then if you look up "syslog" the method would return 0 (and add it if it isn't there).
 */
public class NDETransportProtocols {

	private static volatile NDETransportProtocols instance_ = null;

	public static NDETransportProtocols instance() {
		if (instance_ == null) {
			synchronized (NDETransportProtocols.class) {
				if (instance_ == null) {
					instance_ = new NDETransportProtocols();
				}
			}
		}
		return instance_;
	}

	private final HashMap nameToIndexMap_ = new HashMap();
	private final ArrayList indexToNameList_ = new ArrayList();

	private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(this.getClass());
	private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

	private NDETransportProtocols() {
	}

	/**
	 * Gets the protocol's index for name.
	 *
	 *@param protocolName the name of the protocol.
	 *@return The integer that identifies the protocol within an NFC instance.
	 */
	public synchronized int nameToIndex(String protocolName) {
		// Case is folded, so "UDP" and "udp" share one index. A null name throws
		// NullPointerException.
		protocolName = protocolName.toLowerCase();
		Integer index = (Integer)nameToIndexMap_.get(protocolName);
		if (index == null) {
			// Indexes are dense and assigned in first-seen order, with the map size as the next
			// index, so list position always equals the index. For example, "syslog" then "udp"
			// get 0 and 1.
			index = new Integer(nameToIndexMap_.size());
			nameToIndexMap_.put(protocolName, index);
			if (isDebugEnabled_) {
				logger_.debug("ndetransportprotocols.newprotocol", new Object[] {protocolName, "" + index});
			}
			indexToNameList_.add(protocolName);
		}
		return index.intValue();
	}

	/**
	 * Gets the name of an index.
	 *
	 *@param index the index on which to check the name.
	 *@return The string name of the protocol that has this index.
	 */
	public synchronized String indexToName(int index) {
		// Only the upper bound is checked here. A negative index fails inside the list with
		// IndexOutOfBoundsException.
		if (index >= indexToNameList_.size()) {
			throw new IllegalArgumentException();
		}
		return (String)indexToNameList_.get(index);
	}

	/**
	 * Gets the number of protocols that are known.
	 *
	 *@return The number of known protocols.
	 */
	public synchronized int size() {
		return nameToIndexMap_.size();
	}

}
