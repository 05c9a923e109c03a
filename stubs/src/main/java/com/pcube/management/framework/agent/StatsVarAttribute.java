/*
 * Stands in for the outside management framework: a statistics variable whose value the
 * subclass computes on each read, counted from the last reset.
 */
package com.pcube.management.framework.agent;

public abstract class StatsVarAttribute extends StatsVar {
    /** The value at the last reset. */
    private volatile long offset;

    public StatsVarAttribute(String name) {
        super(name);
    }

    protected abstract long getCounterValue();

    public long getCounter() {
        return getCounterValue() - offset;
    }

    public void reset() {
        offset = getCounterValue();
    }
}
