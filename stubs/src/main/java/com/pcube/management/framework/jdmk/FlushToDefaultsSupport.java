/*
 * Stands in for the outside management framework: an MBean whose outputs can be reset.
 */
package com.pcube.management.framework.jdmk;

public interface FlushToDefaultsSupport {
    public void flushToDefaults() throws Exception;
}
