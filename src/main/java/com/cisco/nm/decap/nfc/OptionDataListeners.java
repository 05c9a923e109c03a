package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A singleton that contains data listeners.
 * A processor should only be a listener if it uses
 * collector information to interpret its data.
 * For instance it could maintain port number to
 * port name map for netflow.
 */
public class OptionDataListeners {

	/**
	 * A set: the same listener is held once, and the order in which listeners are called is
	 * unspecified.
	 */
	private final Set listeners_ = new HashSet();

	private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(this.getClass());
	private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

	private static OptionDataListeners instance_ = null;

	public static OptionDataListeners instance() {
		if (instance_ == null) {
			synchronized (OptionDataListeners.class) {
				if (instance_ == null) {
					instance_ = new OptionDataListeners();
				}
			}
		}
		return instance_;
	}

	private OptionDataListeners() {
	}

	public synchronized void onOptionData(Packet packet, Interpreter.OptionDataFlowIterator flowiter) throws Interpreter.NDEFormatException {
		Iterator iter = listeners_.iterator();
		while (iter.hasNext()) {
			OptionDataListener l = (OptionDataListener)iter.next();
			try {
				// Rewinds before each listener, so a listener that stops early does not hide flows
				// from the next one.
				flowiter.reset();
				l.onOptionData(packet, flowiter);
			} catch (Throwable ex) {
				String msg = "error during option data processing (" + l + "): "  + ex;
				if (ex instanceof RuntimeException) {
					logger_.error("noprop", msg, ex);
				} else {
					logger_.error("noprop", msg);
				}
			}
		}
	}

	public synchronized void add(OptionDataListener l) {
		if (isDebugEnabled_) {
			logger_.debug("optdatalisteners.add", l.getClass().getName());
		}
		listeners_.add(l);
	}

	public synchronized void remove(OptionDataListener l) {
		if (isDebugEnabled_) {
			logger_.debug("optdatalisteners.remove", l.getClass().getName());
		}
		listeners_.remove(l);
	}

}
