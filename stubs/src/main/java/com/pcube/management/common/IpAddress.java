/*
 * Stands in for the outside management framework: a dotted IPv4 address.
 */
package com.pcube.management.common;

public class IpAddress {
    private final byte[] bytes = new byte[4];

    /** Parses "a.b.c.d"; any other form throws NumberFormatException. */
    public IpAddress(String dotted) {
        String[] parts = dotted.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new NumberFormatException("Not an IP address: " + dotted);
        }
        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value < 0 || value > 255) {
                throw new NumberFormatException("Not an IP address: " + dotted);
            }
            bytes[i] = (byte) value;
        }
    }

    public byte[] bytesValues() {
        return bytes.clone();
    }
}
