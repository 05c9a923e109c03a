/*
 * Holds an IPv4 address as one 32-bit int, with the first octet in the high bits. An address is
 * made either by reading four bytes from a buffer or by keeping the leading prefix bits of another
 * address. Equality and hashing use the int directly, while ordering treats it as unsigned. Text
 * output goes through a table of precomputed octet strings, giving the same digits as toString.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

/**
 * Lightweight implementation of Inet4 address.
 *
 * It is built over an integer word.
 *
 * It supports a subset of {@link java.net.InetAddress} features, naturally.
 */
public class LiteInet4Address extends LiteInetAddress {


    protected final int value;

    protected static final char delimiter = '.';


    /**
     * Reads four bytes starting at the buffer's current position and advances it by 4; the first
     * byte becomes the high octet.
     */
    public LiteInet4Address(ByteBuffer buf) {
        value =
            (buf.get() & 0xFF) << 24 |
            (buf.get() & 0xFF) << 16 |
            (buf.get() & 0xFF) << 8  |
            (buf.get() & 0xFF);
    }

    public LiteInet4Address(LiteInet4Address addr, int mask) {
        // a shift by 32 leaves the int unchanged, so a zero mask is handled apart
        value = mask == 0 ? 0 : addr.value & (0xFFFFFFFF << (32-mask));
    }

    public int hashCode() {
        return value;
    }

    public boolean equals(Object o) {
        if (o instanceof LiteInet4Address) {
            LiteInet4Address it = (LiteInet4Address)o;
            return value == it.value;
        }
        return false;
    }

    public int compareTo(Object o) {
        int cmp = 0;
        if (o instanceof LiteInet4Address) {
            LiteInet4Address it = (LiteInet4Address)o;
            long diff = (value&0xFFFFFFFFL) - (it.value&0xFFFFFFFFL);
            if (diff > 0) {
                cmp = 1;
            } else if (diff < 0) {
                cmp = -1;
            }
        } else {
            // IPv6 > IPv4
            cmp = -1;
        }
        return cmp;
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        // An unsigned shift by 24 already leaves just 0 to 255, so no mask is needed here, unlike
        // the lower octets.
        sbuf.append(Integer.toString(value >>> 24));
        sbuf.append(delimiter);
        sbuf.append(Integer.toString(value >>> 16 & 0xFF));
        sbuf.append(delimiter);
        sbuf.append(Integer.toString(value >>> 8 & 0xFF));
        sbuf.append(delimiter);
        sbuf.append(Integer.toString(value & 0xFF));
        return sbuf.toString();
    }

    public void write(Writer w) throws IOException {
        // Each octet, 0 to 255, indexes the digit table directly, which avoids building a string
        // for every octet written.
        w.write(writableDigitValues_[value >>> 24]);
        w.write(delimiter);
        w.write(writableDigitValues_[value >>> 16 & 0xFF]);
        w.write(delimiter);
        w.write(writableDigitValues_[value >>> 8 & 0xFF]);
        w.write(delimiter);
        w.write(writableDigitValues_[value & 0xFF]);
    }

    public void append(StringBuilder sb) {
        sb.append(writableDigitValues_[value >>> 24]);
        sb.append(delimiter);
        sb.append(writableDigitValues_[value >>> 16 & 0xFF]);
        sb.append(delimiter);
        sb.append(writableDigitValues_[value >>> 8 & 0xFF]);
        sb.append(delimiter);
        sb.append(writableDigitValues_[value & 0xFF]);
    }

    public LiteInetAddress applyMask(int mask) {
        return new LiteInet4Address(this, mask);
    }

    public byte[] getAddress() {
        // Returns a new array on each call, in network order with the first octet at index 0.
        byte[] bytes = {
            (byte)(value >>> 24),
            (byte)(value >>> 16),
            (byte)(value >>> 8),
            (byte)(value)
        };
        return bytes;
    }


    // decimal text of each octet value, precomputed for fast output
    protected static final char[][] writableDigitValues_ = new char[256][];
    static {
        // The table covers every octet value from 0 to 255, so every index computed in write and
        // append is in range.
        for (int i = 0; i < writableDigitValues_.length; i++) {
            writableDigitValues_[i] = Integer.toString(i).toCharArray();
        }
    }
}
