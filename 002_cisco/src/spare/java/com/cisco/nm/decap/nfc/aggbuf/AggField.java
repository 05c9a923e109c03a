/*
 * Contract for one slot in an aggregation key or value: it compares and hashes by content, copies
 * itself, takes another field's value, can be unset, and writes itself as text.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import java.io.IOException;
import java.io.Writer;

public interface AggField extends Comparable {
    public int hashCode();
    public boolean equals(Object other);
    public int compareTo(Object other);
    public String toString();

    public AggField copy();
    public void setValue(AggField value);
    public boolean isSet();
    public void unset();
    public int getType();
    public char[] getWriteBuffer();
    public void write(Writer writer, char[] buffer) throws IOException;
    public void append(StringBuilder buffer, char[] writeBuffer);
}
