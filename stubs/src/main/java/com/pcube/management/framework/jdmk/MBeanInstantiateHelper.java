/*
 * Stands in for the outside management framework: creates and registers an MBean at run time.
 */
package com.pcube.management.framework.jdmk;

import com.pcube.management.common.InvocationHelper;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeanInstantiateHelper {
    private final MBeanServer server;
    private final String objectName;
    private final String className;

    public MBeanInstantiateHelper(MBeanServer server, String objectName, String className) {
        this.server = server;
        this.objectName = objectName;
        this.className = className;
    }

    /**
     * Builds the MBean with the constructor of that signature, registers it and, as it comes
     * after the agent's start, calls its postAllRegister. Returns the MBean.
     */
    public Object instantiateAndRegister(Object[] params, String[] signature) throws Exception {
        Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        Object mbean = c.getConstructor(InvocationHelper.stringArrayToClassArray(signature)).newInstance(params);
        server.registerMBean(mbean, new ObjectName(objectName));
        if (mbean instanceof ExtendedMBean) {
            ((ExtendedMBean) mbean).postAllRegister();
        }
        return mbean;
    }
}
