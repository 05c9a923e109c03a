/*
 * Stands in for the outside management framework: the agent's connection security. Every
 * connection to the agent's remote port is checked against the ACL provider set here.
 */
package com.pcube.management.framework.agent;

import com.pcube.management.framework.jdmk.ExtendedMBean;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/** A dynamic MBean, as its operation setACLProvider would be taken for an attribute setter. */
public class Security extends ExtendedMBean {
    private volatile ACLProvider provider;

    protected String getMBeanName() {
        return "Security";
    }

    protected void buildDynamicMBeanInfo() {
        mBeanOperations = new MBeanOperationInfo[] { new MBeanOperationInfo("setACLProvider", "Set the ACL provider",
                new MBeanParameterInfo[] { new MBeanParameterInfo("provider", ACLProvider.class.getName(), "ACL provider") },
                "void", MBeanOperationInfo.ACTION) };
        super.buildDynamicMBeanInfo();
    }

    public void setACLProvider(ACLProvider aclProvider) {
        provider = aclProvider;
    }

    /** True when no provider is set or the provider allows the host on that port. */
    boolean isAllowed(String remoteHost, int port) {
        ACLProvider p = provider;
        return p == null || p.isAllowed(remoteHost, port);
    }
}
