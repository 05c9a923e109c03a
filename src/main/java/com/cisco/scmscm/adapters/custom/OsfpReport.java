/*
 * Accumulates, per subscriber, the OS type numbers decoded from a hex bitmap field of incoming
 * RDRs, and periodically writes them to a sink as one row per OS type. processRdr decodes field 14
 * and merges its set bits into one of two maps, chosen by whether the bitmap's 128th bit is set.
 * Each map value is an array whose first element is the reporting box's IP as an int, followed by
 * bit numbers. A daemon Timer, started from the constructor, flushes both maps to the sink
 * registered as customdbsink1 every CustomAdapter.osfpAccPeriod minutes and then clears them;
 * stopOsfp does the same flush on demand. Map reads and writes happen under the static accessLock,
 * which all instances share.
 */
package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.rdr.EncodedRDR;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * OSFP report which contains the current OSes and OS families for a subscriber
 * 
 */
public class OsfpReport {
	

	/**
	 * Non-NAT subscribers: name to [box IP, bit number, ...]; the value is replaced as a whole on
	 * each RDR for that subscriber.
	 */
	private Map<String,Object[]> subsOsData;
	/**
	 * Same layout as subsOsData, holding subscribers whose bitmap has 128 binary digits.
	 */
	private Map<String,Object[]> subsOsfpNatData;
	/**
	 * Holds the last parsed subscriber name; written only inside processRdr's locked block.
	 */
	private String subsName;
	private Logger logcat;
	boolean osfpProcessing = true;
	/**
	 * Time of day the accumulation periods are aligned to, parsed with pattern H:m in
	 * calcAggStart.
	 */
	private String timeBase = "00:00";
	private static final int INDEX_SUBS_NAME = 0;
	private static final int INDEX_OSFP = 14;
	/**
	 * Digit count of a 128-bit value whose highest bit is set; BigInteger.toString(2) drops
	 * leading zeros, so only such values reach this length.
	 */
	private static final int NAT_BIT = 128;
	private ISink sink;
	/**
	 * Static, so one lock serializes RDR processing, timer flushes and stopOsfp across all
	 * OsfpReport instances.
	 */
	protected static Object accessLock = new Object();
	private static final long outtag = 1000;
    private static final String sinkId = "customdbsink1";

	/**
	 * stores a list of current OSes and OS families for each subscriber
	 * 
	 * @param logcat
	 *            the logger
	 */
	public OsfpReport(Logger logcat) {
		subsOsData = new HashMap<String,Object[]>();
		subsOsfpNatData = new HashMap<String,Object[]>();
		this.logcat = logcat;
		init();
	}
	
    protected void init() 
    {
        startAccTimer();
    }
    
	/**
	 * parses the RDR and accumulates the OS types reported for its subscriber
	 * 
	 * @param rdr
	 *            to parse into its constituent fields
	 */
    protected void processRdr(EncodedRDR rdr)
    {
    	synchronized (accessLock) {
    		// A null field array is ignored, so the RDR adds nothing.
    		Object[]  inRdrvals = rdr.parseFieldArray();
    		int sceIp = rdr.getSeBoxIPAsInt();
    		 if (inRdrvals != null)
    		 {
    		 	subsName = (String) inRdrvals[INDEX_SUBS_NAME];
    	        Object osfpData  = inRdrvals[INDEX_OSFP];
    	        // Field 14 must be a String with a two-character prefix; a non-hex remainder makes
    	        // BigInteger throw NumberFormatException out of processRdr.
    	        String osfpValue = ((String)osfpData).substring(2);	//remove 0x
    	        // Example: 0x5 becomes 101, meaning bits 3 and 1 are set.
    	        osfpValue = new BigInteger(osfpValue,16).toString(2);
    	        char[] osfpBitArray = osfpValue.toCharArray();
    	        // a set highest bit marks a subscriber behind NAT
    	        if (osfpBitArray.length == NAT_BIT)
    	        {
    	        	List <Integer> osTypesForSubs = null;
	    	        // Starting from the stored array keeps earlier OS types; a new subscriber's
	    	        // list starts with the box IP at index 0, which processOutput relies on.
	    	        if(subsOsfpNatData.containsKey(subsName))
	    	        {
	    	        	logcat.debug(subsName + " is from Nat environment");
	    	        	Object[] existingData = subsOsfpNatData.get(subsName);
	                	osTypesForSubs = convertToList(existingData);
	    	        }
	    	        else
	    	        {
	    	            osTypesForSubs = new ArrayList<Integer>();
	    	            osTypesForSubs.add(sceIp);
	    	        }

	    	        subsOsfpNatData.put(subsName, converOsfpData(osfpBitArray, osTypesForSubs));
    	        }
    	        else
    	        {
    	        	List <Integer> osTypesForSubs = null;
    	        	if(subsOsData.containsKey(subsName))
	    	        {
	                	Object[] existingData = subsOsData.get(subsName);
	    	        	osTypesForSubs = convertToList(existingData);
	    	        }
	    	        else
	    	        {
	    	            osTypesForSubs = new ArrayList<Integer>();
	    	            osTypesForSubs.add(sceIp);
	    	        }
	    	        
	                subsOsData.put(subsName, converOsfpData(osfpBitArray, osTypesForSubs));
    	        }
    		 }
    	}
    }
    
    /**
     * Rebuilds a mutable list from a stored map value so new bit numbers can be appended; each
     * element must be an Integer.
     */
    private List<Integer> convertToList(Object[] data) {
    	List<Integer> dataList = new ArrayList<Integer>(data.length);
    	for(Object value: data){
    		dataList.add((Integer)value);
    	}
    	return dataList;
    }
    
	/**
	 * Walks the digits from most to least significant while length counts down, so digit i stands
	 * for bit number (array length - i), counting from 1 at the lowest bit. With 101, index 0 adds
	 * 3 and index 2 adds 1. Numbers already in the list are not added again, and bit 128 is never
	 * stored.
	 */
	private Object[] converOsfpData(char[] osfpBitArray,
			List <Integer> osTypesForSubs) {
		int length = osfpBitArray.length;
        for ( int i = 0 ; i < osfpBitArray.length ; i ++)
        {
        	if (( osfpBitArray[i] == '1') && !osTypesForSubs.contains(length) )
        	{
        		if (length != NAT_BIT)
        			osTypesForSubs.add(length);
                
        	}
        	length--;
        }
        
        return osTypesForSubs.toArray();
	}
    
    private final class OsfpTimerTask extends TimerTask 
    {
		@Override
		public void run() 
		{
			synchronized (accessLock) {
			// Non-NAT rows carry 0 in the last column, NAT rows 1; clearing in the same locked
			// block means no RDR can be merged between flush and clear.
			processOutput(getSubsOsData(), 0);
			processOutput(getSubsOsfpNatData(), 1);
			//clear accumulated subscriber data after each accumulation period.
			getSubsOsData().clear();
			getSubsOsfpNatData().clear();
			}
        }
    }
    
    /**
     * The sink is looked up on each call and all rows of one flush share a timestamp. Index 0 of
     * each value is the box IP, repeated on every row, so rows start at index 1 and a subscriber
     * with no set bits produces none. Example: s1 -> [ip, 3, 1] gives (ts, ip, s1, 3, 0) and (ts,
     * ip, s1, 1, 0).
     */
    private void processOutput(Map<String,Object[]> osData, int natEnv)
    {
    	synchronized (accessLock) {
	    	sink = (ISink)CustomAdapter.sinks.get(sinkId); 
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
	        if (osData != null)
	        {
	        	if((osData.size() > 0))
	        	{
	        		Iterator<String> osIterator = osData.keySet().iterator();
			        while(osIterator.hasNext() )
			        {
			        	String subsName = osIterator.next();
			        	Object[] osValues = osData.get(subsName);
			        	if ((osValues != null) && (osValues.length != 0))
			        	{
				        	for ( int i = 1; i < osValues.length; i++)
				        	{
				        		Object[] outputVals = new Object[5];
					        	outputVals[0] = timestamp;
					        	outputVals[1] = osValues[0];
					        	outputVals[2] = subsName;
					        	outputVals[3] = osValues[i];
					        	outputVals[4] = natEnv;
					        	if (logcat.isDebugEnabled())
									logcat.debug("OSFP RDR Contents: " + outputVals[0] + "," + outputVals[1] + "," + outputVals[2]
		        							+ "," + outputVals[3] + "," +outputVals[4]);
					        	sink.processRdrOutput(outputVals, outtag);
				        	}
			        	}
			        }
	        	}
	        }
	        
    	}
    }
    
    /**
     * Timer.schedule throws when the start date is null or the period is not positive; the catch
     * only logs this, and no timer then runs.
     */
    private void startAccTimer() 
    {

        // start accumulation timer and wait until first accumulation period is
        // finished.

        try 
        {
            Date startTime = calcAggStart(CustomAdapter.osfpAccPeriod);
            
            TimerTask osfpTimerTask = new OsfpTimerTask();
            //running timer task as daemon thread.
            Timer osfpTimer = new Timer(true);
            // Period is minutes converted to milliseconds; this schedule form keeps a fixed delay
            // between runs rather than a fixed rate.
            osfpTimer.schedule(osfpTimerTask , startTime,
                    (CustomAdapter.osfpAccPeriod * 60 * 1000));

        }
        catch (Exception t) 
        {
           logcat.error("startAccTimer(): when creating timer:", t);
        }
        
    }
    
	public Map<String, Object[]> getSubsOsData() {
		return subsOsData;
	}

	public Map<String, Object[]> getSubsOsfpNatData() {
		return subsOsfpNatData;
	}
    /*
     * Flushes the accumulated data to the sink and stops OSFP processing.
     */
    public void stopOsfp()
    {
    	sink = (ISink)CustomAdapter.sinks.get(sinkId); 
		synchronized (accessLock) {
		processOutput(getSubsOsData(), 0);
		processOutput(getSubsOsfpNatData(), 1);
		osfpProcessing = false;
		//clear accumulated subscriber data
		getSubsOsData().clear();
		getSubsOsfpNatData().clear();
		}
    }
    /*
     * Calculates the first aggregation start after now, aligned to the time base
     * and stepped by the aggregate interval in minutes.
     */
    private Date calcAggStart(int aggInterval) 
    {
        Date when = null;
        Date aggStart = null;
        try 
        {
            // Parsing gives the hour and minute on the epoch day in the default time zone; the
            // date fields are then replaced with today's.
            SimpleDateFormat s = new SimpleDateFormat("H:m");
            when = s.parse(timeBase);
            Calendar calendar = Calendar.getInstance();
            int dayOfMonth = calendar.get(Calendar.DATE);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
           
            calendar.setTime(when);
            calendar.set(Calendar.DATE, dayOfMonth);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
          
            // Steps forward in aggInterval-minute increments until the time is not before now.
            // With base 00:00, interval 15 and now 10:07, the result is 10:15. A non-positive
            // aggInterval leaves today's time base.
            while (aggInterval > 0 && calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.MINUTE, aggInterval);
            }

            aggStart = calendar.getTime();
            logcat.info("agg begin date: " + aggStart);
        }
        catch (ParseException pe) {
            // On a parse failure null is returned, which makes Timer.schedule throw in
            // startAccTimer.
            logcat.error(pe);
        }
        return aggStart;
    }

}
