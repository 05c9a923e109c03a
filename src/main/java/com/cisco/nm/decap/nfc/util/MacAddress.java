/*
 * Converts between six-byte MAC addresses and text. Formatting uses colons and two lowercase hex
 * digits per byte, while parsing accepts colons or hyphens.
 */
package com.cisco.nm.decap.nfc.util;

import java.util.regex.Pattern;

public class MacAddress {
    public static final String OUTPUT_DELIMITER = ":";

    private static final int SIZE = 6;
    private static final Pattern delimiterPatern
        = Pattern.compile("[:\\-]");
    private static final Pattern hexDigitPattern
        = Pattern.compile("^[0-9a-fA-F][0-9a-fA-F]$");

    public static String toString(byte[] value) {
        if (value.length != SIZE) {
            throw new IllegalArgumentException("length=" + value.length);
        }

        // Capacity 18 covers the 17 characters of six digit pairs and five delimiters.
        StringBuilder sbuf = new StringBuilder(18);

        for(int i = 0; i < value.length; i++) {
            if (i > 0) {
                sbuf.append(OUTPUT_DELIMITER);
            }

            int digit = value[i] & 0xFF;
            // Pads single-digit bytes, e.g. 0x0A becomes "0a".
            if (digit <= 0xF) {
                sbuf.append("0");
            }
            sbuf.append(Integer.toString(digit, 16));
        }

        String result = sbuf.toString();
        return result;
    }

    public static byte[] parseMacAddress(String s)
        throws IllegalArgumentException {

        String[] byteStrings
            = delimiterPatern.split(s, -1);

        if (byteStrings.length != SIZE) {
            throw new IllegalArgumentException(
                        "format error: " + s);
        }

        byte[] result = new byte[byteStrings.length];

        for(int i = 0; i < byteStrings.length; i++) {
            if (!hexDigitPattern.matcher(byteStrings[i]).matches()) {
                throw new IllegalArgumentException("format error: " + s);
            }

            int value = Integer.parseInt(byteStrings[i], 16);
            result[i] = (byte)value;
        }

        return result;
    }
}
