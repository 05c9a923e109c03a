package com.cisco.scmscm.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;

import org.apache.log4j.Logger;

/**
 * A BufferedInputStream (8k buffer by default) that reads serialized
 * objects, each prefixed by its length as an int.
 *
 */
public class BufferedObjectInputStream extends BufferedInputStream {
    protected static Logger logcat;
    private DataInputStream dis = null;
    private static double count = Math.random();

    public BufferedObjectInputStream(InputStream is) throws IOException {
        this(is, 8192);
    }

    public BufferedObjectInputStream(InputStream is, int buffer) throws IOException {
        super(is, buffer);
        logcat = Logger.getLogger(getClass().getName());
        dis = new DataInputStream(this);

    }

    /**
     * Waits for a length prefix, then reads and deserializes the object that follows. A stream
     * that ends first gives EOFException, an interrupt InterruptedIOException.
     *
     * @return the deserialized Object.
     */
    public synchronized Object readObject() throws IOException, ClassNotFoundException {
        logcat.debug("Entering readObject");
        while (dis.available() < 4) {
    	try {
    		Thread.sleep(100);
    	} catch (InterruptedException ex) {
    		Thread.currentThread().interrupt();
    		throw new InterruptedIOException();
    	}
            // Waits for the length itself, so a stream that ends before it ends the read.
            mark(4);
            dis.readInt();
            reset();
        }
        int size = dis.readInt();
        byte[] byteArray = new byte[size];
        dis.readFully(byteArray, 0, size);
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object o = ois.readObject();
        return o;
    }


    /**
     * Skips soffset bytes of the underlying stream, then reads numBytes bytes.
     *
     * @return byte array, or null if numBytes is 0.
     */
    protected byte[] getBytesFromBAIStream(int soffset, int numBytes) throws IOException {
        if (numBytes == 0)
            return null;

        long tmp, offset = soffset;
        while ((tmp = dis.skip(offset)) != offset) {
            if (tmp <= 0)
                throw new IOException("Could not skip " + soffset + " bytes in Stream (" + offset + " bytes left).");
            else
                offset -= tmp;
        }
        byte[] b = new byte[numBytes];
        int off, count;
        off = 0;
        while ((count = dis.read(b, off, numBytes - off)) != (numBytes - off)) {
            if (count < 0)
                throw new IOException("Could not read " + numBytes + " bytes from Stream.");
            else
                off += count;
        }
        return b;
    }

}
