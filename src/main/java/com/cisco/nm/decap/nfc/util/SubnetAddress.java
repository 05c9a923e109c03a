/*
 * Pairs an address with a prefix length, storing the address already masked so equality, hashing
 * and ordering see both parts; parseSubnetAddress reads the address/mask text that toString, write
 * and append produce.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents an IP address and mask pair.
 */
public class SubnetAddress implements Comparable {
	
	protected final LiteInetAddress addr_;
	protected final short mask_;
	
	
	public SubnetAddress(LiteInetAddress addr, short mask) {
		// Stores the result of applyMask, not the given address, so hashCode and equals see the
		// masked form.
		addr_ = addr.applyMask(mask);
		mask_ = mask;
	}
	
	
	public LiteInetAddress getAddress() {
		return addr_;
	}
	
	
	public short getMask() {
		return mask_;
	}
	
	
	public int hashCode() {
		return addr_.hashCode()*31+mask_;
	}
	
	
	public boolean equals(Object o) {
		SubnetAddress it = (SubnetAddress)o;
		return mask_ == it.mask_ && addr_.equals(it.addr_);
	}
	
	
	public int compareTo(Object o) {
		SubnetAddress it = (SubnetAddress)o;
		int result = addr_.compareTo(it.addr_);
		if (result == 0) {
			// Equal addresses order by mask descending: /24 against /16 gives 16 - 24 = -8, so /24
			// sorts first; short values cannot overflow the int difference.
			result = it.mask_ - mask_;
		}
		return result;
	}
	
	
	public String toString() {
		return addr_.toString()+'/'+mask_;
	}
	
	
	public void write(Writer w) throws IOException { // convenience method
		addr_.write(w);
		w.write('/');
		w.write(String.valueOf(mask_));
	}
	
	
	public void append(StringBuilder sb) { // convenience method
		addr_.append(sb);
		sb.append('/');
		sb.append(String.valueOf(mask_));
	}
	
	
	public static SubnetAddress parseSubnetAddress(String s) { // convenience method
		String[] comps = s.split("/", -1);
		if (comps.length != 2) {
			throw new IllegalArgumentException("format error: " + s);
		}
		LiteInetAddress addr;
		try {
			addr = LiteInetAddress.getByName(comps[0]);
		} catch (Exception ex) {
			throw new IllegalArgumentException("address format error: " + ex, ex);
		}
		short mask;
		try {
			mask = Short.parseShort(comps[1]);
			// The bound is 32 for 4-byte and 128 for 16-byte addresses; this exception is caught
			// below and rethrown as a mask format error.
			if (mask < 0 || mask > addr.getAddress().length*8) {
				throw new IllegalArgumentException("invalid mask value: " + mask);
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("mask format error: " + ex, ex);
		}
		SubnetAddress result = new SubnetAddress(addr, mask);
		return result;
	}
}
