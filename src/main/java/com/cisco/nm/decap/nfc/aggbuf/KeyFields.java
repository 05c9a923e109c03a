/*
 * Composite key that holds one AggField per KeyBuilder and hashes, compares and prints them as a
 * unit, so it can key either aggregation buffer.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import com.cisco.nm.decap.nfc.builder.KeyBuilder;

public class KeyFields implements Comparable
{
    private final AggField[] keys_;

    public KeyFields(KeyBuilder[] builders) {
        keys_ = new AggField[builders.length];
        for (int i=0; i<builders.length; i++) {
            keys_[i] = builders[i].holderValue();
        }
    }

    /**
     * Deep copy: each field is copied through AggField.copy, so the new key does not share field
     * objects with the old one.
     */
    private KeyFields(KeyFields it) {
        keys_ = new AggField[it.keys_.length];
        for (int i=0; i<keys_.length; i++) {
            keys_[i] = it.keys_[i].copy();
        }
    }


    public int size() { return keys_.length; }

    public AggField get(int i) { return keys_[i]; }

    public void set(int i, AggField key) { keys_[i] = key; }


    /**
     * Summing makes the hash independent of field order, so keys with swapped fields collide,
     * although equals still tells them apart by position.
     */
    public int hashCode() {
        int hashCode = 0;
        for (int i=0; i<keys_.length; i++) {
            hashCode += keys_[i].hashCode();
        }
        return hashCode;
    }

    /**
     * Expects a KeyFields argument; keys of different lengths are simply unequal here, whereas
     * compareTo throws for them.
     */
    public boolean equals(Object o) {
        KeyFields it = (KeyFields)o;
        if (keys_.length != it.keys_.length) {
            return false;
        }
        for (int i=0; i<keys_.length; i++) {
            if (!keys_[i].equals(it.keys_[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders keys field by field, and the first field that differs decides. For example, with keys
     * (5, 9) and (5, 2), the first fields tie and the second fields give a positive result.
     */
    public int compareTo(Object o) {
        KeyFields it = (KeyFields)o;
        if (keys_.length != it.keys_.length) {
            throw new IllegalArgumentException("incompatible key lists");
        }
        int cmp = 0;
        for (int i=0; i<keys_.length; i++) {
            cmp = keys_[i].compareTo(it.keys_[i]);
            if (cmp != 0) {
                break;
            }
        }
        return cmp;
    }

    public KeyFields copy() {
        KeyFields copy = new KeyFields(this);
        return copy;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        for (int i=0; i<keys_.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(keys_[i].toString());
        }
        buf.append("]");
        return buf.toString();
    }
}
