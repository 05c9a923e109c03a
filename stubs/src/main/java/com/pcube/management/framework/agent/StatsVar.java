/*
 * Stands in for the outside management framework: a named statistics counter. Building one
 * registers it with the agent's Statistics MBean, which publishes its count and rates.
 */
package com.pcube.management.framework.agent;

import java.util.concurrent.atomic.AtomicLong;

public class StatsVar {
    private final String name;
    private final AtomicLong count = new AtomicLong();

    public StatsVar(String name) {
        this.name = name;
        Statistics.register(this);
    }

    String getName() {
        return name;
    }

    public void increaseCount() {
        count.incrementAndGet();
    }

    public void reset() {
        count.set(0);
    }

    public long getCounter() {
        return count.get();
    }
}
