/*
 * Holds one host's RDR counters and the receive rates derived from them. The processing code
 * updates them through synchronized increment methods, and reporting code reads them back. Each
 * inc method adds to a running total and also stores that same increment as the "current" count,
 * so the current fields reflect only the latest batch. The rate getters turn the current count and
 * the elapsed milliseconds into RDRs per second, and either one raises the stored peak when the
 * new rate is higher.
 */
package com.cisco.scmscm.server;

public class RDRClientResults {

    private String hostAddress;
    private long numberTimesConnected;
    private long numberRdrsReceived;
    private long numberBadRdrsReceived;
    /**
     * These latest-batch counts are overwritten, not summed, by the inc methods and setters, and
     * the rate is computed from them rather than from the totals.
     */
    private long currentNumberRdrsReceived;
    private long currentNumberBadRdrsReceived;
    private long msecTimeElapsed;
    private float rdrRate;
    private float peakRdrRate;

    /**
     * Creates a new <code>RDRClientResults</code> instance.
     */
    public RDRClientResults(String hostAddress) {

	this.hostAddress = hostAddress;
	numberTimesConnected = 0;
	numberRdrsReceived = 0;
	numberBadRdrsReceived = 0;
    }

    public String gethostAddress() {
	return hostAddress;
    }
    
    public void setNumberTimesConnected(long value) {
	numberTimesConnected = value;
    }
    
    public synchronized void incNumberTimesConnected(long increment) {
	numberTimesConnected += increment;
    }

    public long getNumberTimesConnected() {
	return numberTimesConnected;
    }
    
    public void setNumberRdrsReceived(long value) {
	numberRdrsReceived = value;
    }

    public synchronized void incNumberRdrsReceived(long increment) {
	numberRdrsReceived += increment;
	currentNumberRdrsReceived = increment;
    }

    public long getNumberRdrsReceived() {
	return numberRdrsReceived;
    }

    public void setNumberBadRdrsReceived(long value) {
	numberBadRdrsReceived = value;
    }
    
    public synchronized void incNumberBadRdrsReceived(long increment) {
	numberBadRdrsReceived += increment;
	currentNumberBadRdrsReceived = increment;
    }

    public long getNumberBadRdrsReceived() {
	return numberBadRdrsReceived;
    }

    public void setCurrentNumberRdrsReceived(long value) {
	currentNumberRdrsReceived = value;
    }

    public long getCurrentNumberRdrsReceived() {
	return currentNumberRdrsReceived;
    }

    public void setCurrentNumberBadRdrsReceived(long value) {
	currentNumberBadRdrsReceived = value;
    }

    public long getCurrentNumberBadRdrsReceived() {
	return currentNumberBadRdrsReceived;
    }


    public void setMsecTimeElapsed(long msec) {
	msecTimeElapsed = msec;
    }

    public float getTimeElapsed() {
	return (float)msecTimeElapsed/(float)1000;
    }

    public void setRdrRate(float rate) {
        this.rdrRate = rate;
    }


    /**
     * The rate is recomputed on every call as 1000 × current count / elapsed ms, rounded to two
     * decimals: 7 RDRs over 3000 ms gives 2.333…, ×100 is 233.33, which rounds to 233 and /100
     * gives 2.33. When elapsed time is zero the rate is 0 and the peak is left as it was.
     */
    public synchronized float getRdrRate() {

	if (msecTimeElapsed == 0) {
	    rdrRate = 0;
	} else {
	    rdrRate = 
		Math.abs(Math.round(
                    (1000*(float)currentNumberRdrsReceived/
                     (float)msecTimeElapsed)*100)/(float)100);
	    if (rdrRate > peakRdrRate) {
		peakRdrRate = rdrRate;
	    }
	}
	return rdrRate;
    }


    public void setPeakRdrRate(float peak) {
	peakRdrRate = peak;
    }

    /**
     * Runs the same calculation as getRdrRate, so reading the peak also overwrites rdrRate; here
     * the peak only rises, and only setPeakRdrRate can lower it.
     */
    public synchronized float getPeakRdrRate() {

	if (msecTimeElapsed == 0) {
	    rdrRate = 0;
	} else {
	    rdrRate = 
		Math.abs(Math.round(
                    (1000*(float)currentNumberRdrsReceived/
                     (float)msecTimeElapsed)*100)/(float)100);
	    if (rdrRate > peakRdrRate) {
		peakRdrRate = rdrRate;
	    }
	}
	return peakRdrRate;
    }

}
