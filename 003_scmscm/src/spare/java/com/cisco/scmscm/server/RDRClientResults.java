package com.cisco.scmscm.server;

public class RDRClientResults {
	private String hostAddress;
	/**
	 *     The number of times this host has established a connection to CM.
	 */
	private long numberTimesConnected;
	/**
	 *     The total number of RDRs received from this host.
	 */
	private long numberRdrsReceived;
	/**
	 *     The total number of bad RDRs received from this host.
	 */
	private long numberBadRdrsReceived;
	/**
	 *     The number of RDRs received from this host in the current interval.
	 */
	private long currentNumberRdrsReceived;
	/**
	 *     The number of bad RDRs received from this host in the current interval.
	 */
	private long currentNumberBadRdrsReceived;
	/**
	 *     The number of milliseconds elapsed for this host; used to determine the RDR rate (0 gives a rate of 0).
	 */
	private long msecTimeElapsed;
	/**
	 *     The number of RDRs received per second.
	 */
	private float rdrRate;
	/**
	 *     The peak number of RDRs received per second.
	 */
	private float peakRdrRate;
	
	/**
	 * The interval counters, elapsed time and rates start at 0.
	 */
	public RDRClientResults(String h){
		hostAddress = h;
		numberTimesConnected = 0;
		numberRdrsReceived = 0;
		numberBadRdrsReceived = 0;
	}
	
	public String gethostAddress(){
		return hostAddress;
	}
	public void setNumberTimesConnected(long n){
		numberTimesConnected = n;
	}
	
	/**
	 * The increments are synchronized so concurrent updates don't lose counts.
	 */
	public synchronized void  incNumberTimesConnected(long n){
		numberTimesConnected += n;
	}

	public long getNumberTimesConnected(){
		return numberTimesConnected;
	}
	public void setNumberRdrsReceived(long r){
		numberRdrsReceived = r;
	}
	
	/**
	 * The total accumulates, but the interval count is replaced by this delta, so each call counts
	 * as one interval's batch.
	 */
	public synchronized void  incNumberRdrsReceived(long r){
		numberRdrsReceived += r;
		currentNumberRdrsReceived = r;
	}

	public long getNumberRdrsReceived(){
		return numberRdrsReceived;
	}
	
	public void setNumberBadRdrsReceived(long r){
		numberBadRdrsReceived = r;
	}
	
	public synchronized void incNumberBadRdrsReceived(long r){
		numberBadRdrsReceived += r;
		currentNumberBadRdrsReceived = r;
	}

	public long getNumberBadRdrsReceived(){
		return numberBadRdrsReceived;
	}
	public void setCurrentNumberRdrsReceived(long r){
		currentNumberRdrsReceived = r;
	}
	
	public long getCurrentNumberRdrsReceived(){
		return currentNumberRdrsReceived;
	}
	public void setCurrentNumberBadRdrsReceived(long r){
		currentNumberBadRdrsReceived = r;
	}
	
	public long getCurrentNumberBadRdrsReceived(){
		return currentNumberBadRdrsReceived;
	}
	public void setMsecTimeElapsed(long t){
		msecTimeElapsed = t;
	}

	/**
	 * Converts to seconds, e.g. 1500 ms gives 1.5.
	 */
	public float getTimeElapsed(){
		return msecTimeElapsed/1000.0F;
	}
	public void setRdrRate(float rate){
		rdrRate = rate;
	}
	
	/**
	 * The rate is 1000 × interval RDRs / elapsed ms, e.g. 500 over 2000 ms gives 250/s. Reading it
	 * also raises the peak, so the peak only moves when a rate getter is called.
	 */
	public synchronized float getRdrRate(){
		if ( msecTimeElapsed == 0){
			rdrRate = 0;
		} else {
			rdrRate = ((float)1000*currentNumberRdrsReceived)/(float)msecTimeElapsed;
			if (rdrRate > peakRdrRate)
				peakRdrRate = rdrRate;
		}
		return rdrRate;
	}

	public void setPeakRdrRate(float peak){
		peakRdrRate = peak;
	}
	
	/**
	 * Returns 0 rather than the stored peak while elapsed time is 0.
	 */
	public synchronized float getPeakRdrRate(){
		if ( msecTimeElapsed == 0){
			rdrRate = 0;
			return rdrRate;
		} else {
			rdrRate = ((float)1000*currentNumberRdrsReceived)/(float)msecTimeElapsed;
			if (rdrRate > peakRdrRate)
				peakRdrRate = rdrRate;
		}
		return peakRdrRate;
	}


}
