/*
 * Holds the hexadecimal text of a byte array, compared, hashed and tested for equality by that
 * text, and parses bare hex digits back into bytes.
 */
package com.cisco.nm.decap.nfc.util;

import java.util.regex.Pattern;

/**
 * A helper class to hexadecimalize a binary string.
 */
public class HexString implements Comparable {

	private final String hexStr_;
	
	private static final Pattern hexDigitsPattern = Pattern.compile("^[0-9a-fA-F]+$");
	
	
	/**
	 * constructors
	 */
	public HexString(byte[] bytes) {
		// Two digits per byte plus the prefix; an empty array gives an empty string with no
		// prefix.
		StringBuffer buf = new StringBuffer(2*bytes.length+2);
		if (bytes.length > 0) {
			buf.append("0x");
			for (int i = 0; i < bytes.length; ++i) {
				// Masking maps negative bytes to 128..255, and values up to 15 get a leading zero,
				// so {0x0A, (byte)0xFF} becomes 0x0aff.
				int digit = bytes[i] & 0xff;
				if (digit <= 15) {
					buf.append("0");
				}
				buf.append(Integer.toString(digit, 16));
			}
		}
		hexStr_ = buf.toString();
	}
	
	public String toString() {
		return hexStr_;
	}
	
	public int compareTo(Object o) {
		HexString it = (HexString)o;
		return hexStr_.compareTo(it.hexStr_);
	}
	
	public boolean equals(Object o) {
		HexString it = (HexString)o;
		return hexStr_.equals(it.hexStr_);
	}
	
	public int hashCode() {
		return hexStr_.hashCode();
	}
	
	
	public static byte[] parseHexString(String str) throws IllegalArgumentException {
		// Only bare hex digits pass: an empty string or the 0x prefix the constructor writes is
		// rejected.
		if (!hexDigitsPattern.matcher(str).matches()) {
			throw new IllegalArgumentException("format error: " + str);
		}
		byte[] bytes = new byte[(str.length()+1)/2];
		StringBuilder sb = new StringBuilder(2);
		int s = 0, b = 0;
		// Odd length: the first digit forms a byte alone, so abc gives {0x0a, 0xbc}.
		if ((str.length()%2) != 0) {
			sb.append(str.charAt(s++));
			bytes[b++] = (byte)Integer.parseInt(sb.toString(), 16);
		}
		while (s < str.length()) {
			sb.setLength(0);
			sb.append(str.charAt(s++));
			sb.append(str.charAt(s++));
			bytes[b++] = (byte)Integer.parseInt(sb.toString(), 16);
		}
	    return bytes;
	}
}
