/*
 * Unordered aggregation buffer: a raw HashMap plus a flow counter that callers advance through
 * incrementFlowCount, since put leaves the count alone; isSorted reports false.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import java.util.HashMap;

public class HashAggBuffer extends HashMap implements AggBuffer
{
    protected long flowCount_ = 0;

    public HashAggBuffer() {
        super();
    }

    public HashAggBuffer(int initialSize, float loadFactor) {
        super(initialSize, loadFactor);
    }


    public void incrementFlowCount() {
        ++flowCount_;
    }

    public long getFlowCount() {
        return flowCount_;
    }


    public boolean isSorted() {
        return false;
    }
}
