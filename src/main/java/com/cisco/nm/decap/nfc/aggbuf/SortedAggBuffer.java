/*
 * TreeMap variant of the aggregation buffer, so iteration follows key order; it keeps its own flow
 * count, and isSorted reports true.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import java.util.TreeMap;

public class SortedAggBuffer extends TreeMap implements AggBuffer
{
    protected long flowCount_ = 0;

    
    public void incrementFlowCount() {
        ++flowCount_;
    }

    public long getFlowCount() {
        return flowCount_;
    }


    public boolean isSorted() {
        return true;
    }
}
