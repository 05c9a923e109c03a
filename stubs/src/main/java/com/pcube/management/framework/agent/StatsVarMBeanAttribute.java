/*
 * Stands in for the outside management framework: a statistics variable that reads a numeric
 * MBean attribute.
 */
package com.pcube.management.framework.agent;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class StatsVarMBeanAttribute extends StatsVarAttribute {
    private final MBeanServer server;
    private final ObjectName mbean;
    private final String attribute;

    public StatsVarMBeanAttribute(String name, MBeanServer server, ObjectName mbean, String attribute) {
        super(name);
        this.server = server;
        this.mbean = mbean;
        this.attribute = attribute;
    }

    /** Throws IllegalStateException when the attribute can't be read. */
    protected long getCounterValue() {
        try {
            return ((Number) server.getAttribute(mbean, attribute)).longValue();
        } catch (Exception e) {
            throw new IllegalStateException("Can't read " + mbean + " " + attribute, e);
        }
    }
}
