/*
 * Abstract IP address value that can be built from raw bytes, an InetAddress or a host name, and
 * converted back. Every factory path ends in getByAddress, which picks the concrete subclass by
 * byte length.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public abstract class LiteInetAddress implements Comparable {

    protected LiteInetAddress() {
    }

    /**
     * Reads len bytes from buf's current position through the chosen subclass's constructor. Only
     * lengths 4 and 16 are accepted; any other length throws IllegalArgumentException before buf
     * is touched.
     */
    public static LiteInetAddress getByAddress(ByteBuffer buf, int len) {
        LiteInetAddress addr = null;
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

    public static LiteInetAddress getByInetAddress(InetAddress inetAddr) {
        // The wrapped array's limit equals its length, so an IPv4 InetAddress selects length 4 and
        // an IPv6 one length 16.
        ByteBuffer rawAddr = ByteBuffer.wrap(inetAddr.getAddress());
        return getByAddress(rawAddr, rawAddr.limit());
    }

    public static LiteInetAddress getByName(String host)
             throws UnknownHostException {
        InetAddress inetAddr = InetAddress.getByName(host);
        return getByInetAddress(inetAddr);
    }

    public InetAddress getInetAddress() {
        try {
            return InetAddress.getByAddress(getAddress());
        }
        catch(UnknownHostException ex) {
            throw new RuntimeException("InetAddress.getByAddress failed: " + ex);
        }
    }

    public abstract byte[] getAddress();

    public abstract int hashCode();

    public abstract boolean equals(Object o);

    public abstract int compareTo(Object o);

    public abstract String toString();

    public abstract LiteInetAddress applyMask(int mask);

    public abstract void write(Writer w) throws IOException;

    public abstract void append(StringBuilder sb);
}
