/*
 * Stands in for the outside management framework: a client's session on a management agent.
 */
package com.pcube.management.framework.client;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * The calls of javax.management.MBeanServerConnection that clients make; errors pass through as
 * the MBean server throws them (an unknown MBean gives InstanceNotFoundException).
 */
public interface SessionObject {
    Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception;

    Object getAttribute(ObjectName name, String attribute) throws Exception;

    void setAttribute(ObjectName name, Attribute attribute) throws Exception;

    MBeanInfo getMBeanInfo(ObjectName name) throws Exception;
}
