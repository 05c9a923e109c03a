/*
 * Stands in for the outside device agent: subscribing RDR listeners to its RDR server MBean.
 */
package com.cisco.scasbb.agents.mbean.sce;

import com.pcube.management.common.MBeanNames;
import com.pcube.management.framework.rdr.mbean.RdrListener;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;

public class RdrServerUtils {

    /** Asks the RDR server MBean of the agent to hand the RDRs with these tags to the listener. */
    public static void registerRdrListener(MBeanServer server, RdrListener listener, long[] tags)
            throws InstanceNotFoundException, MBeanException, ReflectionException {
        server.invoke(MBeanNames.DC_RDR_SERVER, "addRdrListener", new Object[] { listener, tags },
                new String[] { RdrListener.class.getName(), long[].class.getName() });
    }
}
