/*
 * Stands in for the outside management framework: the session on a network device's management
 * agent. A device is not rebuilt: the session reaches the stand-in device of that address in this
 * process (devicestub.SeDevice).
 */
package com.pcube.management.framework.rpc;

import com.pcube.management.common.auth.AuthenticationFailedException;
import com.pcube.management.framework.client.JmxSessionObject;

import devicestub.SeDevice;

import java.util.Properties;

import javax.management.JMException;

/**
 * The stand-in device takes no login and no transport settings, so of the arguments only the host
 * is used.
 */
public class RpcSessionObjectImpl extends JmxSessionObject {

    public RpcSessionObjectImpl(String protocol, String host, int port, long timeoutMillis, boolean flag1, boolean flag2,
            boolean flag3, Properties props, boolean flag4, String user, String password, long option)
            throws AuthenticationFailedException, JMException {
        super(SeDevice.get(host).getMBeanServer());
    }
}
