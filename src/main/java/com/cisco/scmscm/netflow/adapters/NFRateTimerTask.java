package com.cisco.scmscm.netflow.adapters;

import java.util.TimerTask;

import org.apache.log4j.Logger;

//*******************************************************************
/**
 * NF Rate Timer task class
 */
//*******************************************************************
public abstract class NFRateTimerTask extends TimerTask
{
    //--------------------
    // static constants
    //--------------------
    private static final float THOUSAND_F = 1000.0f;

    //--------------------
    // class static variables
    //--------------------
    private static Logger logcat = Logger.getLogger(NFRateTimerTask.class);

    //--------------------
    // private class variables
    //--------------------
    private long theTime;
    private long theInserted;

    //----------------------------------------------------------------
    /**
     * Rate timer constructor - records the starting time stamp
     * @see java.util.TimerTask#TimerTask()
     */
    //----------------------------------------------------------------
    public NFRateTimerTask()
    {
        theTime = System.currentTimeMillis();
        theInserted = 0;
    }

    //----------------------------------------------------------------
    /**
     * Calculate the rate since last wake up
     * @see java.lang.Runnable#run()
     */
    //----------------------------------------------------------------
    public void run()
    {
        long newTime = System.currentTimeMillis();
        long newInserted = getNumProcessedNFs();
        float rate = (THOUSAND_F * (newInserted - theInserted)) / (newTime - theTime);
        setRate(rate);
        logcat.debug("BENCH: rate="+rate);
        theTime = newTime;
        theInserted = newInserted;
    }

    //----------------------------------------------------------------
    /**
     * @return number of NF records processed
     */
    //----------------------------------------------------------------
    protected abstract long getNumProcessedNFs();

    //----------------------------------------------------------------
    /**
     * Update the implemented MBean to track/display the latest rate
     * @param rate
     */
    //----------------------------------------------------------------
    protected abstract void setRate(float rate);
}
