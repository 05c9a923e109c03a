/*
 * Shortens a host name to its last two or three dot-separated labels, and leaves valid dotted IPv4
 * addresses and null unchanged.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.util.Util;

import org.apache.log4j.Logger;

public class HostToDomain implements ITransform {
	private Logger logcat = Logger.getLogger(getClass().getName());
	private static HostToDomain inst = null;

	public static HostToDomain getTransform() {
		// There is no state, so one transform holder can be used
		// in all threads.
		if (inst == null)
			inst = new HostToDomain();
		return inst;
	}

	@Override
	public Object getTransformed(Object value) {
		String host = (String) value;
		String domain = host;

		if (host != null) {
			String[] arr = host.split("\\.");
			if (arr.length == 4 && Util.isValidIP(host)) {
				domain = host;
			} else {
				try{
					if (arr.length > 3) { 
						domain = arr[arr.length - 3] + '.'
							+ arr[arr.length - 2] + '.' + arr[arr.length - 1]; 
					} else { 
						domain = arr[arr.length - 2] + '.' + arr[arr.length - 1]; 
					}
				}catch (ArrayIndexOutOfBoundsException e) {
					domain = host; 
				}
			}
		}
		
		if (logcat.isDebugEnabled()) {
			logcat.debug("getTransformed - domain is " + domain + " for url "
					+ host);
		}
		return domain;
	}
}
