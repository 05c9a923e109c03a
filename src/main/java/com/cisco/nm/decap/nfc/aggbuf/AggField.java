/*
 * Contract for one aggregation value: hashing, equality and ordering so it can act as a map key,
 * copying, overwriting from another holder, a set or unset state, a type code, and output through
 * a char buffer from getWriteBuffer.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import java.io.IOException;
import java.io.Writer;

public interface AggField extends Comparable
{
    public abstract int hashCode();
    public abstract boolean equals(Object oo);
    public abstract int compareTo(Object oo);
    public abstract String toString();
    public abstract AggField copy(); // return new copy

    public abstract void setValue(AggField holder); // overwrite this value with another holder's value
    public abstract boolean isSet();
    public abstract void unset();

    public abstract int getType();

    public abstract char[] getWriteBuffer();
    public abstract void write(Writer writer, char[] cbuf) throws IOException;
    public abstract void append(StringBuilder sb, char[] cbuf);
}
