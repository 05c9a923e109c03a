/*
 * Serializable, read-only record of one client's counters, identified by an IP address string. All
 * values are fixed at construction.
 */
package com.cisco.scmscm.common;

import java.io.Serializable;

public class ClientInfo implements Serializable {
    private String ipAddress;
    private long numberRdrsReceived;
    private long numberBadRdrsReceived;
    private long numberTimesConnected;

    /**
     * The address is stored as given, with no parsing or null check; the three counts follow it in
     * field order.
     */
    public ClientInfo(String ipAddress, long numberRdrsReceived, long numberBadRdrsReceived, long numberTimesConnected) {
        this.ipAddress = ipAddress;
        this.numberRdrsReceived = numberRdrsReceived;
        this.numberBadRdrsReceived = numberBadRdrsReceived;
        this.numberTimesConnected = numberTimesConnected;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getNumberRdrsReceived() {
        return numberRdrsReceived;
    }

    public long getNumberBadRdrsReceived() {
        return numberBadRdrsReceived;
    }

    public long getNumberTimesConnected() {
        return numberTimesConnected;
    }
}
