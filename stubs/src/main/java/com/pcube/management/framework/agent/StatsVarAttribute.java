/*
 * Stands in for the outside management framework: a statistics variable whose value the
 * subclass computes on each read.
 */
package com.pcube.management.framework.agent;

public abstract class StatsVarAttribute extends StatsVar {

    public StatsVarAttribute(String name) {
        super(name);
    }

    protected abstract long getCounterValue();

    public long getCounter() {
        return getCounterValue();
    }
}
