package com.cisco.nm.decap.nfc.aggbuf;

import com.cisco.nm.decap.nfc.builder.ValueBuilder;

/**
 * The values of one buffer entry, one field per value builder in builder order. Unlike KeyFields
 * it is never a key, so it has no hash, equality or order.
 */
public class ValueFields {
    private final AggField[] values_;

    /**
     * Each slot starts as the builder's holderValue(), the state a new record starts from.
     */
    public ValueFields(ValueBuilder[] builders) {
        values_ = new AggField[builders.length];
        for (int i=0; i<builders.length; i++) {
            values_[i] = builders[i].holderValue();
        }
    }

    public int size() { return values_.length; }

    public AggField get(int i) { return values_[i]; }

    public void set(int i, AggField value) { values_[i] = value; }
}
