/*
 * Stands in for the outside management framework: access rules of an MBean. The stand-in
 * agent has no user accounts, so there is nothing to hold.
 */
package com.pcube.management.framework.jdmk;

import java.io.Serializable;

public class MBeanSecurityInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
