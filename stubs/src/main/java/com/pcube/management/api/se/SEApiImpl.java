/*
 * Stands in for the outside management framework: the SE API over the device's SE abstraction
 * MBean (MBeanNames.SE_ABSTRUCTION).
 */
package com.pcube.management.api.se;

import com.pcube.management.api.SEApi;
import com.pcube.management.api.common.Api;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.common.WrapperException;

public class SEApiImpl implements SEApi {
    private static final String STRING = String.class.getName();
    private static final String STRINGS = String[].class.getName();

    private final Api api;

    public SEApiImpl(Api api) {
        this.api = api;
    }

    public Object getHandlerId(long context, String handlerName) throws WrapperException {
        return api.invoke(MBeanNames.SE_ABSTRUCTION, "getHandlerId", new Object[] { context, handlerName },
                new String[] { "long", STRING });
    }

    public void updateParty(String party, boolean flag1, boolean flag2, String[] names, String[] values, boolean flag3)
            throws WrapperException {
        api.invoke(MBeanNames.SE_ABSTRUCTION, "updateParty", new Object[] { party, flag1, flag2, names, values, flag3 },
                new String[] { STRING, "boolean", "boolean", STRINGS, STRINGS, "boolean" });
    }

    public void setTuneables(String[] names, Object[] values) throws WrapperException {
        api.invoke(MBeanNames.SE_ABSTRUCTION, "setTuneables", new Object[] { names, values },
                new String[] { STRINGS, Object[].class.getName() });
    }

    public Object getViewablesValues(String[] names) throws WrapperException {
        return api.invoke(MBeanNames.SE_ABSTRUCTION, "getViewablesValues", new Object[] { names }, new String[] { STRINGS });
    }

    public Object getPlatform() throws WrapperException {
        return api.getAttribute(MBeanNames.SE_ABSTRUCTION, "Platform");
    }

    public boolean isSE100(String platform) {
        return "SE100".equals(platform);
    }
}
