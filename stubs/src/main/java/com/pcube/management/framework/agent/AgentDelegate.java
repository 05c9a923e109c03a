/*
 * Stands in for the outside management framework: the agent's delegate MBean, which keeps the
 * support information file providers and reports the progress of building that file.
 */
package com.pcube.management.framework.agent;

import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanOperationInfo;

public class AgentDelegate extends ExtendedMBean {
    private static final List<SupportInformationAppendixFilesProvider> providers = new ArrayList<SupportInformationAppendixFilesProvider>();

    /** Share of the support information file built, from 0 to 1; nothing here starts a build. */
    private volatile double progress = 0.0;

    public static synchronized void addSupportFilesProvider(SupportInformationAppendixFilesProvider provider) {
        providers.add(provider);
    }

    protected String getMBeanName() {
        return "AgentDelegate";
    }

    protected void buildDynamicMBeanInfo() {
        mBeanOperations = new MBeanOperationInfo[] {
                new MBeanOperationInfo("getBuildInformationFileProgress", "Share of the last build done, 0 to 1", null,
                        "java.lang.Double", MBeanOperationInfo.INFO) };
        super.buildDynamicMBeanInfo();
    }

    public Double getBuildInformationFileProgress() {
        return progress;
    }
}
