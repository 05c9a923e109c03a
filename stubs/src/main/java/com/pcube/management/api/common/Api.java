/*
 * Stands in for the outside management framework: the device API's way to its MBeans.
 */
package com.pcube.management.api.common;

import com.pcube.management.common.WrapperException;

import javax.management.ObjectName;

/** A failed call throws WrapperException around the error. */
public interface Api {
    Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws WrapperException;

    Object getAttribute(ObjectName name, String attribute) throws WrapperException;
}
