/*
 * Reduces a host name to its last two dot-separated labels through one lazily created shared
 * instance. Four-part hosts that Util.isValidIP accepts, names with one label, and null come back
 * unchanged.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.util.Util;

import org.apache.log4j.Logger;

public class HostToDomain implements ITransform {

	private Logger logcat = Logger.getLogger(this.getClass().getName());
	private static HostToDomain inst = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static HostToDomain getTransform() {
		if (inst == null)
			inst = new HostToDomain();
		return inst;
	}

	@Override
	public Object getTransformed(Object input) {
		String host = (String) input;
		String domain = host;
		if (host != null) {
			String[] parts = host.split("\\.");
			if ( parts.length == 4 && Util.isValidIP(host)){
				domain = host; 
			}
			else {
				try {
					// For "mail.example.co.uk" this gives "co.uk". A name with no dot splits into
					// one part, so this index is -1 and the catch below keeps the host.
					domain = parts[parts.length - 2] + '.'
							+ parts[parts.length - 1];    // yahoo.com, msn.com, etc..
				} catch (ArrayIndexOutOfBoundsException e) {
					// fewer than two parts: keep the host as the domain
					domain = host;
				}
			}
		}
		if (logcat.isDebugEnabled())
			logcat.debug("getTransformed - domain is " + domain + " for url "
					+ host);
		return domain;
	}

}
