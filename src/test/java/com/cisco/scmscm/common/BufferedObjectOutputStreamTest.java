package com.cisco.scmscm.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;

import org.junit.Test;

public class BufferedObjectOutputStreamTest {

    @Test(timeout = 10000)
    public void twoObjectsComeBackInOrderWithoutAFlushByTheCaller() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedObjectOutputStream out = new BufferedObjectOutputStream(bytes);
        HashMap map = new HashMap();
        map.put("size", new Long(5));
        // No flush here: the adapter's first handshake object is written the same way, and the
        // reader would wait for it for ever if it stayed in the buffer.
        out.writeObject("first");
        out.writeObject(map);

        BufferedObjectInputStream in =
                new BufferedObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("first", in.readObject());
        assertEquals(map, in.readObject());
    }

    /** A peer that closes before the next length was sent ends the read, also in mid-length. */
    @Test(timeout = 10000, expected = EOFException.class)
    public void theEndOfTheStreamBeforeTheLengthEndsTheRead() throws Exception {
        new BufferedObjectInputStream(new ByteArrayInputStream(new byte[] { 0, 0 })).readObject();
    }

    /** The adapter manager interrupts a reader that waits for an open but silent peer to stop it. */
    @Test(timeout = 10000, expected = InterruptedIOException.class)
    public void anInterruptStopsTheWaitForTheNextObject() throws Exception {
        BufferedObjectInputStream in = new BufferedObjectInputStream(new PipedInputStream(new PipedOutputStream()));
        Thread.currentThread().interrupt();
        in.readObject();
    }
}
