/*
 * Validates dotted IPv4 strings, converts addresses to and from packed long values, maps negative
 * 64-bit decimal strings to their unsigned value, and reports the default time zone's standard
 * offset in minutes.
 */
package com.cisco.scmscm.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.validator.GenericTypeValidator;
import org.apache.commons.validator.GenericValidator;

public class Util {

	/**
	 * Check valid IP address
	 * @param strIP the dotted address to check
	 * @return boolean
	 */
	public static boolean isValidIP(String strIP) {
		// StringTokenizer skips empty tokens, so "1..2.3.4" still counts four; the next check
		// rejects leading, trailing or doubled dots.
		StringTokenizer st = new StringTokenizer(strIP,".");		
		if(st.countTokens() != 4) return false;
		if(strIP.startsWith(".") || strIP.endsWith(".") || strIP.contains("..")) return false;
		
		for(int i=0; i<4; i++) {
			String token =  st.nextToken();
			Short octet =  GenericTypeValidator.formatShort(token);
			if(octet == null || !GenericValidator.isInRange(octet, 0, 255)) return false;
		}
		return true;
	}
	
	public static String ipLongToString(long ip) {
		String [] bytes = extractIpBytes(ip);
		return bytes [0] + '.' + bytes [1] + '.' + bytes [2] + '.' + bytes [3];
	}
	
	private static String [] extractIpBytes(long ip) {
		String [] bytes = new String [4];
		for (int i = 0; i < 4; i++) {
			// Reads the low byte first and stores it at the last index, so 0xC0A80001 gives
			// {"192","168","0","1"}.
			int b = (int) (ip & 0xFF);
			bytes [3 - i] = b + "";
			ip >>= 8;
		}
		return bytes;
	}

	// Maps a negative signed 64-bit value to its unsigned equivalent
	public static BigDecimal converttoUnsignedLong(String value){
		BigDecimal inputVal = new BigDecimal(value);
		if(inputVal.signum() < 0){
			BigDecimal longMin = BigDecimal.valueOf(Long.MIN_VALUE);
			// For -1, rem is 1 - 2^63, so the sum is 2^63 + 2^63 - 1 = 2^64 - 1.
			BigDecimal rem = longMin.subtract(inputVal);
			return longMin.abs().add(rem.abs());

		}
		return inputVal;


	}
	

	public static int timeZoneOffset(){
		Calendar c = Calendar.getInstance();
		TimeZone t = c.getTimeZone();
		// The raw offset leaves out daylight saving; UTC+5:30 gives 19800000 ms, which becomes 330
		// minutes.
		int offsetMillis = t.getRawOffset();
		int minutes = offsetMillis/1000/60;
		return minutes;
	

	}

	
	public static Long ipToLong(String hostAddress) {
		String[] addressBytes = hostAddress.split("\\.");
		long ip = 0L;
		// A lone "0" splits into one element, so it returns 0 before the loop reads four parts.
		if(hostAddress.equalsIgnoreCase("0")){
			return ip;
		}

		for (int i = 0; i < 4; i++) {
		    ip <<= 8;
		    ip |= Integer.parseInt(addressBytes[i]);
		}
		return ip;
	}
	
	
}
