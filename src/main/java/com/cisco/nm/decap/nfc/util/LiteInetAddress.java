/*
 * Base for compact IP addresses: factory methods pick a 4-byte or 16-byte subclass from the raw
 * length, convenience methods convert from and to InetAddress or a host name, and subclasses
 * supply bytes, ordering, masking and text output.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Lean alternative to InetAddress.
 */
public abstract class LiteInetAddress implements Comparable {
	
	protected LiteInetAddress() {}
	
	
	public static LiteInetAddress getByAddress(ByteBuffer buf, int len) {
		LiteInetAddress addr = null;
		// Only lengths 4 and 16 are accepted; any other throws IllegalArgumentException.
		switch (len) {
			case 4:
				addr = new LiteInet4Address(buf);
				break;
				
			case 16:
				addr = new LiteInet6Address(buf);
				break;
				
			default:
				throw new IllegalArgumentException("invalid length: " + len);
		}
		return addr;
	}
	
	
	public static LiteInetAddress getByInetAddress(InetAddress inetAddr) { // convenience method
		// The wrapped array's limit is its length, 4 for IPv4 and 16 for IPv6, which selects the
		// subclass.
		ByteBuffer rawAddr = ByteBuffer.wrap(inetAddr.getAddress());
		return getByAddress(rawAddr, rawAddr.limit());
	}
	
	
	public static LiteInetAddress getByName(String host) throws UnknownHostException { // convenience method
		// InetAddress.getByName may resolve a host name over DNS; a literal address is parsed
		// without a lookup.
		InetAddress inetAddr = InetAddress.getByName(host);
		return getByInetAddress(inetAddr);
	}
	
	
	public InetAddress getInetAddress() { // convenience method
		try {
			// getByAddress rejects only arrays of illegal length, so the checked exception is
			// rethrown unchecked.
			return InetAddress.getByAddress(getAddress());
		} catch (UnknownHostException ex) {
			throw new RuntimeException("InetAddress.getByAddress failed: " + ex);
		}
	}
	
	
	//
	// abstract methods
	//
	
	public abstract byte[] getAddress();
	public abstract int hashCode();
	public abstract boolean equals(Object o);
	public abstract int compareTo(Object o);
	public abstract String toString();
	
	public abstract LiteInetAddress applyMask(int mask);
	
	public abstract void write(Writer w) throws IOException; // convenience method
	
	public abstract void append(StringBuilder sb); // convenience method
}
