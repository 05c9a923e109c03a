/*
 * Stands in for the outside management framework: the typed API of a network device's SE
 * abstraction MBean.
 */
package com.pcube.management.api;

import com.pcube.management.common.WrapperException;

/** A failed call throws WrapperException around the device's error. */
public interface SEApi {
    /** Arguments holding "handlerIndex", the index that runs the named handler. */
    Object getHandlerId(long context, String handlerName) throws WrapperException;

    /** Sets the party's tuneables, names[i] to values[i]. */
    void updateParty(String party, boolean flag1, boolean flag2, String[] names, String[] values, boolean flag3)
            throws WrapperException;

    void setTuneables(String[] names, Object[] values) throws WrapperException;

    /** Arguments holding the named values. */
    Object getViewablesValues(String[] names) throws WrapperException;

    /** Arguments holding "platform", the device's platform name. */
    Object getPlatform() throws WrapperException;

    boolean isSE100(String platform);
}
