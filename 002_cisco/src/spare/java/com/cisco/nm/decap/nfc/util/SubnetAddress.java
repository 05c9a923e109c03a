/*
 * Represents an address prefix written as address/mask. The address is stored already masked, so
 * hashCode, equals and compareTo see only the network bits. parseSubnetAddress turns text into an
 * instance through LiteInetAddress.getByName and the constructor.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Writer;

public class SubnetAddress implements Comparable {

    protected final LiteInetAddress     addr_;
    protected final short               mask_;

    public SubnetAddress(LiteInetAddress addr, short mask) {
        // With IPv6, applyMask(32) keeps only the first two 16-bit words, so addresses that differ
        // only in later words give equal SubnetAddress values.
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
        return addr_.hashCode() * 31 + mask_;
    }

    public boolean equals(Object o) {
        SubnetAddress it = (SubnetAddress)o;
        return (mask_ == it.mask_) && addr_.equals(it.addr_);
    }

    public int compareTo(Object o) {
        SubnetAddress it = (SubnetAddress)o;

        int result = addr_.compareTo(it.addr_);
        // Example: this /24 against another /8 gives 8 - 24 = -16, so the longer mask comes first.
        if (result == 0)
            result = it.mask_ - mask_; // equal addresses sort by mask in reverse order
        return result;
    }

    public String toString() {
        return addr_.toString() + '/' + String.valueOf(mask_);
    }

    public void write(Writer w) throws IOException {
        addr_.write(w);
        w.write('/');
        w.write(String.valueOf(mask_));
    }

    public void append(StringBuilder sb) {
        addr_.append(sb);
        sb.append('/');
        sb.append(String.valueOf(mask_));
    }

    public static SubnetAddress parseSubnetAddress(String s) {
        String[] comps = s.split("/", -1);

        if (comps.length != 2) {
            throw new IllegalArgumentException(
                        "format error: " + s);
        }

        LiteInetAddress addr = null;
        try {
            // getByName also accepts host names and resolves them, so parsing can block on a
            // lookup.
            addr = LiteInetAddress.getByName(comps[0]);
        }
        catch(Exception ex) {
            throw new IllegalArgumentException("address format error: " + ex, ex);
        }

        short mask = 0;
        try {
            mask = Short.parseShort(comps[1]);
            // The upper bound is the address width in bits: 32 for 4 bytes or 128 for 16. This
            // exception is caught below and rewrapped as a mask format error.
            if (mask < 0 || mask > addr.getAddress().length * 8) {
                throw new IllegalArgumentException("invalid mask value: " + mask);
            }
        }
        catch(Exception ex) {
            throw new IllegalArgumentException("mask format error: " + ex, ex);
        }

        SubnetAddress result = new SubnetAddress(addr, mask);
        return result;
    }
}
