/*
 * Stands in for the outside management framework: the device API calls, passed to a session or to
 * an MBean server in this process.
 */
package com.pcube.management.api.common;

import com.pcube.management.common.WrapperException;
import com.pcube.management.framework.client.JmxSessionObject;
import com.pcube.management.framework.client.SessionObject;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ProxyHandlerApiDispatcher implements Api {
    private final SessionObject session;

    /** A null session fails every call. */
    public ProxyHandlerApiDispatcher(SessionObject session) {
        this.session = session;
    }

    public ProxyHandlerApiDispatcher(MBeanServer server) {
        this(new JmxSessionObject(server));
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws WrapperException {
        try {
            return session.invoke(name, operation, params, signature);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }

    public Object getAttribute(ObjectName name, String attribute) throws WrapperException {
        try {
            return session.getAttribute(name, attribute);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
    }
}
