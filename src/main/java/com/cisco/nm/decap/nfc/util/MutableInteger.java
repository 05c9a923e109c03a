package com.cisco.nm.decap.nfc.util;

/**
 * An int that serves as a map key: two instances with the same value are equal, so a fresh
 * instance finds an entry stored under another.
 */
public final class MutableInteger {
    private final int value_;

    public MutableInteger(int value) {
        value_ = value;
    }

    public int hashCode() {
        return value_;
    }

    public boolean equals(Object o) {
        return (o instanceof MutableInteger) && ((MutableInteger) o).value_ == value_;
    }

    public String toString() {
        return String.valueOf(value_);
    }
}
