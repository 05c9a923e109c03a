/*
 * Stands in for the outside management framework: the object names of the agent's MBeans.
 */
package com.pcube.management.common;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The DC_* names are those the MBean configuration files register the collector's MBeans
 * under; the others are the framework MBeans the agent registers itself.
 */
public class MBeanNames {
    public static final ObjectName DC_COLLECTOR = name("CM:name=Collector");
    public static final ObjectName DC_RDR_SERVER = name("CM:name=RDRServer");
    public static final ObjectName DC_CATEGORIZER = name("CM:name=Categorizer");
    public static final ObjectName DC_PRIORITY_QUEUE = name("CM:name=PriorityQueue");
    public static final ObjectName DC_PERSISTENT_BUFFER = name("CM:name=PersistentBuffer");
    public static final ObjectName DC_ADAPTERS_MANAGER = name("CM:name=AdaptersManagerMBean");
    public static final ObjectName STATISTICS = name("Framework:name=Statistics");
    public static final ObjectName SECURITY = name("Framework:name=Security");
    public static final ObjectName AGENT_DELEGATE = name("Framework:name=AgentDelegate");
    public static final ObjectName SE_ABSTRUCTION = name("Framework:name=SEAbstraction");

    public static ObjectName getObjectName(String name) throws MalformedObjectNameException {
        return new ObjectName(name);
    }

    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
