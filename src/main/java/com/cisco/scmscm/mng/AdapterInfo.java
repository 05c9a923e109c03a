package com.cisco.scmscm.mng;

import java.io.Serializable;

/**
 * The name and connection state of one adapter, as the AdaptersManagerMBean reports them.
 */
public class AdapterInfo implements Serializable {
    private String name;
    private boolean connected;

    public AdapterInfo(String name, boolean connected) {
        this.name = name;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public String toString() {
        return name + (connected ? " (connected)" : " (not connected)");
    }
}
