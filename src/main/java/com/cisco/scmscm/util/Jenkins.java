package com.cisco.scmscm.util;

/**
 * Bob Jenkins' 32-bit hash (lookup3, hashlittle, public domain), with an initial value of 0.
 * The result depends only on the bytes, so it is the same in every JVM run.
 */
public final class Jenkins {

    private Jenkins() {
    }

    /**
     * @return the 32-bit hash of key, unsigned, in a long.
     */
    public static long JenkinsHash(byte[] key) {
        int length = key.length;
        int a, b, c;
        a = b = c = 0xdeadbeef + length;
        int k = 0;
        while (length > 12) {
            a += word(key, k);
            b += word(key, k + 4);
            c += word(key, k + 8);
            // mix
            a -= c; a ^= Integer.rotateLeft(c, 4);  c += b;
            b -= a; b ^= Integer.rotateLeft(a, 6);  a += c;
            c -= b; c ^= Integer.rotateLeft(b, 8);  b += a;
            a -= c; a ^= Integer.rotateLeft(c, 16); c += b;
            b -= a; b ^= Integer.rotateLeft(a, 19); a += c;
            c -= b; c ^= Integer.rotateLeft(b, 4);  b += a;
            length -= 12;
            k += 12;
        }
        if (length == 0) {
            return c & 0xffffffffL;
        }
        // the last 1 to 12 bytes, little-endian, into a, b and c
        int[] abc = new int[3];
        for (int i = 0; i < length; i++) {
            abc[i / 4] += (key[k + i] & 0xff) << (8 * (i % 4));
        }
        a += abc[0];
        b += abc[1];
        c += abc[2];
        // final
        c ^= b; c -= Integer.rotateLeft(b, 14);
        a ^= c; a -= Integer.rotateLeft(c, 11);
        b ^= a; b -= Integer.rotateLeft(a, 25);
        c ^= b; c -= Integer.rotateLeft(b, 16);
        a ^= c; a -= Integer.rotateLeft(c, 4);
        b ^= a; b -= Integer.rotateLeft(a, 14);
        c ^= b; c -= Integer.rotateLeft(b, 24);
        return c & 0xffffffffL;
    }

    private static int word(byte[] key, int k) {
        return (key[k] & 0xff) | (key[k + 1] & 0xff) << 8 | (key[k + 2] & 0xff) << 16
                | (key[k + 3] & 0xff) << 24;
    }
}
