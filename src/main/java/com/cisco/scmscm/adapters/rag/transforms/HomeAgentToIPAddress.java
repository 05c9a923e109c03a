/*
 * Renders a home agent address held as a number as dotted IPv4 text, returning "-1" for zero or
 * negative input.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;

import org.apache.log4j.Logger;

public class HomeAgentToIPAddress implements ITransform {
	protected static HomeAgentToIPAddress inst = null;
	protected Logger logcat;
	
	private HomeAgentToIPAddress() {
		logcat = Logger.getLogger(getClass().getName());
	}
	
	public static HomeAgentToIPAddress getTransform() {
		// There is no state, so one transform holder can be used
		// in all threads.
		if (inst == null)
			inst = new HomeAgentToIPAddress();
		return inst;
	}
	
	@Override
	public Object getTransformed(Object value) {
		final String STR_TOTAL_ID = "-1";
		// The input is parsed from its toString form, so non-numeric text throws
		// NumberFormatException to the caller.
		Long objValue	= Long.parseLong(value.toString());
		String deviceType = STR_TOTAL_ID; 
		if (objValue > 0){
			deviceType =  "0";
			try {
				deviceType = StringtoIPConverter(objValue);
				
			} catch (Exception e) {
				logcat.error("Exception while converting the long value " + objValue +" to IPAddress for HomeAgentToIPAddr ",e);
			}
		}
		return deviceType;
	}
	
	private String StringtoIPConverter(long longIP) {
		String[] bytes= extractIpBytes(longIP);
		return bytes[0] + '.'+ bytes[1] + '.' + bytes[2] + '.' + bytes[3];
	}
	private String[] extractIpBytes(long ip){
		String[] bytes= new String [4];
		for (int i=0;i<4;i++){
			int b = (int)(ip & 0xff);
			bytes[3-i]=b+"";
			ip=ip >> 8;
		}
		return bytes;
	}

}
