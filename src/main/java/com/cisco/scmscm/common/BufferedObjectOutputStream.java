package com.cisco.scmscm.common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * A BufferedOutputStream (8k buffer by default) that writes serialized
 * objects, each prefixed by its length as an int, as BufferedObjectInputStream reads them.
 *
 */
public class BufferedObjectOutputStream extends BufferedOutputStream {
    private DataOutputStream dos = null;

    public BufferedObjectOutputStream(OutputStream os) {
        this(os, 8192);
    }

    public BufferedObjectOutputStream(OutputStream os, int buffer) {
        super(os, buffer);
        dos = new DataOutputStream(this);
    }

    /**
     * Serializes the object on its own, then writes its length and its bytes, and flushes, so
     * the reader on the other side gets it at once.
     */
    public synchronized void writeObject(Object o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.close();
        dos.writeInt(baos.size());
        baos.writeTo(dos);
        flush();
    }
}
