package com.cisco.scmscm.adapters;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class performs the rate calculation 
 */

public abstract class RdrRateTimerTask extends TimerTask {

    private static final float THOUSAND_F = 1000.0f;

    private static Logger logcat = Logger.getLogger(RdrRateTimerTask.class);    
    
    private long theTime = System.currentTimeMillis();
    private long theInserted = 0;
    
    public void run() {
        long newTime = System.currentTimeMillis();
        long newInserted = getNumProcessedRdrs();
        // the rate is calculated per second (time is in milliseconds)
        float rate = THOUSAND_F * (float) (newInserted - theInserted) / (float) (newTime - theTime);
        setRate(rate);
        logcat.debug("BENCH: rate=" + rate);
        theTime = newTime;
        theInserted = newInserted;
	}

    /**
     * Get the number of processed rdrs
     * @return
     */
    protected abstract long getNumProcessedRdrs();
    
    /**
     * Set a rate (per second)
     * @param rate - the processing rate 
     */
    protected abstract void setRate(float rate);

}
