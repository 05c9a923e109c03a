/*
 * Immutable IPv6 address held as eight 16-bit words in network order, with a hash cached at
 * construction as the sum of the words read unsigned. One constructor reads the words from a
 * buffer; the other, reached through applyMask, copies an address with every bit past the prefix
 * length cleared. equals and compareTo work word by word. There are three text forms: toString
 * with unpadded hex groups, and write and append with four digits per group. getAddress rebuilds
 * the 16 big-endian bytes.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

public class LiteInet6Address extends LiteInetAddress {

    /**
     * Words are stored as signed shorts; abs() recovers the unsigned 0..65535 value wherever
     * ordering, hashing or unpadded hex matters.
     */
    protected final short               v0;
    protected final short               v1;
    protected final short               v2;
    protected final short               v3;
    protected final short               v4;
    protected final short               v5;
    protected final short               v6;
    protected final short               v7;
    /**
     * Sum of the eight unsigned words. Both constructors compute it the same way, so equal
     * addresses get equal hashes.
     */
    protected final int                 hashcode;

    protected static final char delimiter = ':';
    protected static final char[] writableDigitValues_ = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    /**
     * Consumes 16 bytes from buf's position, two per word, in the buffer's byte order; a buffer
     * with fewer remaining bytes throws BufferUnderflowException.
     */
    public LiteInet6Address(ByteBuffer buf) {
        v0 = buf.getShort();
        v1 = buf.getShort();
        v2 = buf.getShort();
        v3 = buf.getShort();
        v4 = buf.getShort();
        v5 = buf.getShort();
        v6 = buf.getShort();
        v7 = buf.getShort();

        int hashcode = abs(v0) + abs(v1) + abs(v2) + abs(v3) +
                       abs(v4) + abs(v5) + abs(v6) + abs(v7);
        this.hashcode = hashcode;
    }

    /**
     * Converts addr to a copy filtered by mask.
     */
    public LiteInet6Address(LiteInet6Address addr, int mask) {
        short newWord0 = 0;
        short newWord1 = 0;
        short newWord2 = 0;
        short newWord3 = 0;
        short newWord4 = 0;
        short newWord5 = 0;
        short newWord6 = 0;
        short newWord7 = 0;
        int hash = 0;

      // The do/while(false) is a block that break can leave early: once mask is used up, the
      // remaining words keep their zero initial values. Example with mask 20: word 0 is copied
      // whole and mask becomes 4. Word 1 keeps its top four bits through 0xFFFF << 12 = 0xF000,
      // mask becomes -12, and words 2..7 stay zero.
      do {
        int value;
        // A mask of 0 or less clears word 0 too, because the shifted 0xFFFF then has no bits left
        // in the low 16.
        if (mask >= 16)
            value = addr.v0;
        else
            value = (addr.v0 & (0xFFFF << (16 - mask)));
        // The short was sign-extended to int, so this trims it back to 16 bits. Without it, a word
        // such as 0x8000 would add -32768 to the hash instead of 32768, and the hash would no
        // longer agree with the other constructor.
        value = value & 0xFFFF;
        newWord0 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v1;
        else
            value = (addr.v1 & (0xFFFF << (16 - mask)));
        value = value & 0xFFFF;
        newWord1 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v2;
        else
            value = (addr.v2 & (0xFFFF << (16 - mask)));
        value &= 0xFFFF;
        newWord2 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v3;
        else
            value = (addr.v3 & (0xFFFF << (16 - mask)));
        value &= 0xFFFF;
        newWord3 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v4;
        else
            value = (addr.v4 & (0xFFFF << (16 - mask)));
        value &= 0xFFFF;
        newWord4 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v5;
        else
            value = (addr.v5 & (0xFFFF << (16 - mask)));
        value &= 0xFFFF;
        newWord5 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v6;
        else
            value = (addr.v6 & (0xFFFF << (16 - mask)));
        value &= 0xFFFF;
        newWord6 = (short)value;
        hash += value;

        mask -= 16;
        if (mask <= 0)
            break;
        if (mask >= 16)
            value = addr.v7;
        else
            value = (addr.v7 & (0xFFFF << (16 - mask)));
        value &= 0xFFFF;
        newWord7 = (short)value;
        hash += value;
      } while (false);

        v0 = newWord0;
        v1 = newWord1;
        v2 = newWord2;
        v3 = newWord3;
        v4 = newWord4;
        v5 = newWord5;
        v6 = newWord6;
        v7 = newWord7;
        hashcode = hash;
    }

    /**
     * Widens a word to its unsigned value, e.g. (short)0xFFFF becomes 65535 rather than -1.
     */
    protected final int abs(short word) {
        return ((int)word) & 0xFFFF;
    }

    public int hashCode() {
        return hashcode;
    }

    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof LiteInet6Address) {
            LiteInet6Address it = (LiteInet6Address)o;
            equal = (v0 == it.v0) &&
                    (v1 == it.v1) &&
                    (v2 == it.v2) &&
                    (v3 == it.v3) &&
                    (v4 == it.v4) &&
                    (v5 == it.v5) &&
                    (v6 == it.v6) &&
                    (v7 == it.v7);
        }
        return equal;
    }

    /**
     * Compares words as unsigned values from most significant to least, so the order matches
     * numeric address order. Each difference lies within ±65535, so the subtraction cannot
     * overflow. Any object that is not a LiteInet6Address makes this address compare greater.
     */
    public int compareTo(Object o) {
        int cmp;
        if (o instanceof LiteInet6Address) {
            LiteInet6Address it = (LiteInet6Address)o;
          do {
            cmp = abs(v0) - abs(it.v0);
            if (cmp != 0)
                break;
            cmp = abs(v1) - abs(it.v1);
            if (cmp != 0)
                break;
            cmp = abs(v2) - abs(it.v2);
            if (cmp != 0)
                break;
            cmp = abs(v3) - abs(it.v3);
            if (cmp != 0)
                break;
            cmp = abs(v4) - abs(it.v4);
            if (cmp != 0)
                break;
            cmp = abs(v5) - abs(it.v5);
            if (cmp != 0)
                break;
            cmp = abs(v6) - abs(it.v6);
            if (cmp != 0)
                break;
            cmp = abs(v7) - abs(it.v7);
          } while (false);
        }
        else
            cmp = 1;
        return cmp;
    }

    /**
     * Hex groups have no leading zeros and no zero-run compression, e.g. 2001:db8:0:0:0:0:0:1,
     * unlike write and append, which pad every group to four digits.
     */
    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Integer.toHexString(abs(v0)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v1)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v2)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v3)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v4)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v5)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v6)));
        sbuf.append(delimiter);
        sbuf.append(Integer.toHexString(abs(v7)));
        return sbuf.toString();
    }

    public void write(Writer w) throws IOException {
        write(w, v0);
        w.write(delimiter);
        write(w, v1);
        w.write(delimiter);
        write(w, v2);
        w.write(delimiter);
        write(w, v3);
        w.write(delimiter);
        write(w, v4);
        w.write(delimiter);
        write(w, v5);
        w.write(delimiter);
        write(w, v6);
        w.write(delimiter);
        write(w, v7);
    }

    /**
     * Emits the word as exactly four hex digits, high nibble first; the & 0xf after each shift
     * discards sign-extension bits from the short.
     */
    private final void write(Writer w, short word) throws IOException {
            w.write(writableDigitValues_[(word >> 12)&0xf]);
            w.write(writableDigitValues_[(word >>  8)&0xf]);
            w.write(writableDigitValues_[(word >> 4)&0xf]);
            w.write(writableDigitValues_[(word >> 0)&0xf]);
    }

    public void append(StringBuilder sb) {
        append(sb, v0);
        sb.append(delimiter);
        append(sb, v1);
        sb.append(delimiter);
        append(sb, v2);
        sb.append(delimiter);
        append(sb, v3);
        sb.append(delimiter);
        append(sb, v4);
        sb.append(delimiter);
        append(sb, v5);
        sb.append(delimiter);
        append(sb, v6);
        sb.append(delimiter);
        append(sb, v7);
    }

    /**
     * Same four-digit encoding as write(Writer, short), but into a StringBuilder.
     */
    private final void append(StringBuilder sb, short word) {
            sb.append(writableDigitValues_[(word >> 12)&0xf]);
            sb.append(writableDigitValues_[(word >>  8)&0xf]);
            sb.append(writableDigitValues_[(word >> 4)&0xf]);
            sb.append(writableDigitValues_[(word >> 0)&0xf]);
    }

    /**
     * Returns a new masked copy; this instance is unchanged.
     */
    public LiteInetAddress applyMask(int mask) {
        return new LiteInet6Address(this, mask);
    }

    /**
     * Rebuilds the bytes in big-endian order. The byte cast keeps the low eight bits, so v0 >>> 8
     * yields the high byte even when the short is negative.
     */
    public byte[] getAddress() {
        byte[] bytes = new byte[16];
        bytes[0]  = (byte)(v0 >>>  8);
        bytes[1]  = (byte)(v0 & 0xFF);
        bytes[2]  = (byte)(v1 >>>  8);
        bytes[3]  = (byte)(v1 & 0xFF);
        bytes[4]  = (byte)(v2 >>>  8);
        bytes[5]  = (byte)(v2 & 0xFF);
        bytes[6]  = (byte)(v3 >>>  8);
        bytes[7]  = (byte)(v3 & 0xFF);
        bytes[8]  = (byte)(v4 >>>  8);
        bytes[9]  = (byte)(v4 & 0xFF);
        bytes[10] = (byte)(v5 >>>  8);
        bytes[11] = (byte)(v5 & 0xFF);
        bytes[12] = (byte)(v6 >>>  8);
        bytes[13] = (byte)(v6 & 0xFF);
        bytes[14] = (byte)(v7 >>>  8);
        bytes[15] = (byte)(v7 & 0xFF);
        return bytes;
    }
}
