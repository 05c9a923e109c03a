/*
 * Stands in for the outside management framework: byte helpers.
 */
package com.pcube.management.leg;

public class LegUtils {

    /** The first (up to) four bytes as a big-endian int; 0 for an empty array. */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < Math.min(4, bytes.length); i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
