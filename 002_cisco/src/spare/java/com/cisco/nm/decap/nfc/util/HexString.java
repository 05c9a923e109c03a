package com.cisco.nm.decap.nfc.util;

import java.util.regex.Pattern;

/**
 * HexString converts bytes to string hex value: 0x00 == {0x00}, 0x0a0b == {0x0a, 0x0b}
 */
public class HexString implements Comparable {

    private final String hexStr_;

    /**
     * Create a hex string from an array of bytes.
     *
     * @param bytes The byte array.
     */
    public HexString(byte[] bytes) {
        // Two characters per byte plus two for the "0x" prefix. An empty array yields an empty
        // string with no prefix.
        StringBuffer buf = new StringBuffer(2*bytes.length+2);
        if (bytes.length > 0) {
            buf.append("0x"); // sign of hex
            for (int i = 0; i < bytes.length; i++) {
                int digit = bytes[i] & 0xFF;
                if (digit <= 0x0F) {
                    // zero pad single digits
                    buf.append("0");
                }
                // Digits are lowercase, e.g. {0x0a, 0xff} gives "0x0aff".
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
        // Plain string order, which for strings of equal length matches unsigned byte order. A
        // non-HexString argument throws ClassCastException.
        return hexStr_.compareTo(it.hexStr_);
    }

    public boolean equals(Object o) {
        if (!(o instanceof HexString)) {
            return false;
        }
        HexString it = (HexString)o;
        return hexStr_.equals(it.hexStr_);
    }

    public int hashCode() {
        return hexStr_.hashCode();
    }

    private static final Pattern hexDigitsPattern = Pattern.compile("^[0-9a-fA-F]+$");

    /**
     * Parse hex-string representation.
     * The hex representation is either a sequence of two hex digits.
     * Single digit is zero padded to its left. No leading "0x" is
     * allowed. Alphabetic characters can be either uppercase or
     * lowercase.
     *
     * @param str The hex string representation.
     * @return The byte array.
     * @exception IllegalArgumentException Unsupported hex format.
     */
    public static byte[] parseHexString(String str) throws IllegalArgumentException {

        // The empty string fails this pattern. A toString result must have its "0x" removed first,
        // since 'x' fails the pattern too.
        if (!hexDigitsPattern.matcher(str).matches()) {
            throw new IllegalArgumentException("format error: "+str);
        }

        // Odd lengths round up, e.g. "abc" gives {0x0a, 0xbc}.
        byte[] bytes = new byte[(str.length()+1)/2];
        StringBuilder sb = new StringBuilder(2);
        int s = 0;
        int b = 0;
        if (str.length()%2 != 0) {
            // odd number of chars, so 1st one must be zero padded
            // do it outside of loop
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
