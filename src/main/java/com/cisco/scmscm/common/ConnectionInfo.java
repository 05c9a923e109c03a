/*
 * Serializable, read-only record of one connection's address, port and two rates, all fixed at
 * construction.
 */
package com.cisco.scmscm.common;

import java.io.Serializable;

public class ConnectionInfo implements Serializable {
    private String ipAddress;
    private int portNumber;
    /**
     * Stored as float, so a rate keeps roughly seven significant digits.
     */
    private float rdrRate;
    private float peakRate;

    public ConnectionInfo(String ipAddress, int portNumber, float rdrRate, float peakRate) {
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.rdrRate = rdrRate;
        this.peakRate = peakRate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public float getRdrRate() {
        return rdrRate;
    }

    public float getPeakRate() {
        return peakRate;
    }
}
