package com.cisco.scmscm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JenkinsTest {

    @Test
    public void hashesAsLookup3WithUnsignedBytesAndResult() {
        // The first two values are the self-test values published with Bob Jenkins' lookup3.c
        // (hashlittle, initval 0); the third was computed apart from this code, with bytes of 0x80
        // and above.
        assertEquals(0xdeadbeefL, Jenkins.JenkinsHash(new byte[0]));
        assertEquals(0x17770551L, Jenkins.JenkinsHash("Four score and seven years ago".getBytes()));
        byte[] key = {(byte) 0xff, (byte) 0x80, 1, (byte) 0xfe, 0x7f, (byte) 0xc3, (byte) 0xa9, 0,
                0x10, (byte) 0x90, (byte) 0xe0, (byte) 0xaa, 0x55, (byte) 0xf0};
        assertEquals(0x68bccfffL, Jenkins.JenkinsHash(key));
    }
}
