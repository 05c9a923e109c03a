/*
 * A Map of aggregated entries that also counts flows and reports whether it is sorted.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import java.util.Map;

public interface AggBuffer extends Map {
    public void incrementFlowCount();
    public long getFlowCount();

    public boolean isSorted();
}
