/*
 * Collects, for each subscriber and package, the OS types encoded as set bits of each record's hex
 * OSFP field, and writes them out at a fixed period. processRdr sends records whose bit string is
 * exactly 128 bits long to a NAT map and all others to a plain map, both keyed
 * "subscriber-package". Each value starts with the box IP, followed by bit positions added by
 * converOsfpData. A daemon timer runs processOutput on the plain map with NAT flag 0, then on the
 * NAT map with flag 1, sends one row per OS type to "customdbsink1" and clears both maps. The
 * static accessLock guards both maps.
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
 * This class generates the NUR OS Report from the OSFP field of the incoming records, taking the OS types
 * from the set bits of the OSFP bit pattern; a 128 bit pattern marks a NAT environment.
 */

public class NurOsReport {

    private Map<String, Object[]> subsOsData;
    /**
     * Same layout as subsOsData, but only for records whose OSFP has bit 128 set.
     */
    private Map<String, Object[]> subsOsfpNatData;
    private String subsName;    
    private Integer pkgId;	
    private Logger logcat;
    private String timeBase ="00:00" ; //agg begin time
    boolean isProcessing=true;
    private static final int INDEX_SUBS_NAME = 0;
    private static final int INDEX_PACKAGE_ID = 1;
    private static final int INDEX_OSFP = 14;
    /**
     * Bit position that marks NAT; it decides the map and is never stored as an OS type.
     */
    private static final int NAT_BIT = 128;
    private static final int DETECTION_TYPE = 1;

    private ISink sink;
	
    protected static Object accessLock = new Object();
    private static final long  outtag = 1001L;
    private static final String sinkId = "customdbsink1";
    private final String KEY_SEPERATOR = "-";
    
    
    public NurOsReport(Logger logcat1){

	subsOsData = new HashMap<String,Object[]>();
	subsOsfpNatData = new HashMap<String,Object[]>();
	this.logcat = logcat1;
	init();

    }
	
	
    protected void init(){
	startAccTimer();
    }

    protected void processRdr(EncodedRDR rdr){
	synchronized(accessLock){
	    Object[] inRdrvals = rdr.parseFieldArray();
	    int sceIp =rdr.getSeBoxIPAsInt();
	    if (inRdrvals!= null){
		subsName = (String) inRdrvals[INDEX_SUBS_NAME];				
		pkgId=(Integer) inRdrvals[INDEX_PACKAGE_ID];
		Object osfpData = inRdrvals[INDEX_OSFP];	
		// Drops the first two characters and reads the rest as hex; a non-hex remainder makes
		// BigInteger throw out of processRdr.
		String osfpValue = ((String) osfpData).substring(2);
		// The binary string has no leading zeros, so its length is the position of the highest set
		// bit; it is 128 only when bit 128 is set. A zero value gives "0", which adds no types.
		osfpValue=new BigInteger(osfpValue, 16).toString(2);				
		char[] osfpBitArray=osfpValue.toCharArray();
		if (osfpBitArray.length == 128){
		    List<Integer> osTypesForSubs;
		    if(subsOsfpNatData.containsKey(subsName+KEY_SEPERATOR+pkgId)){
			logcat.debug(subsName+KEY_SEPERATOR+pkgId+" is from Nat environment");
			Object[] existingData = subsOsfpNatData.get(subsName+KEY_SEPERATOR+pkgId);
			osTypesForSubs = convertToList(existingData);
		    }
		    else{
			osTypesForSubs = new ArrayList<Integer>();
			osTypesForSubs.add(sceIp);
		    }
		    // converOsfpData adds to the same list and returns the whole list as the new array, so
		    // types accumulate across records in the period.
		    subsOsfpNatData.put(subsName+KEY_SEPERATOR+pkgId,converOsfpData(osfpBitArray,osTypesForSubs));
		}
		else{
		    List<Integer> osTypesForSubs;
		    if(subsOsData.containsKey(subsName+KEY_SEPERATOR+pkgId)){
			Object[] existingData = subsOsData.get(subsName+KEY_SEPERATOR+pkgId);
			osTypesForSubs =  convertToList(existingData);
		    }
		    else{
			osTypesForSubs = new ArrayList<Integer>();
			osTypesForSubs.add(sceIp);
		    }
		    subsOsData.put(subsName+KEY_SEPERATOR+pkgId,converOsfpData(osfpBitArray,osTypesForSubs));
		}
	    }
	}
    }
	
    private List<Integer> convertToList(Object[] data){
	List<Integer> dataList = new ArrayList<>(data.length);
	for(Object value : data){
	    dataList.add((Integer)value);
	}
	return dataList;
    }
	
    // adds the position of every set bit (counted from the lowest bit, starting at 1) except the NAT bit
    private Object[] converOsfpData(char[] osfpBitArray,List<Integer> osTypesForSubs){
	// Walks from the most significant character down, with length as the position of each
	// character: "101" adds 3, then 1.
	int length = osfpBitArray.length;
	for(int i =0; i< osfpBitArray.length;i++){
	    // The contains check keeps a type from being listed twice in one entry.
	    if(osfpBitArray[i] == '1' && !osTypesForSubs.contains(length) && length != NAT_BIT){
		osTypesForSubs.add(length);
	    }
	    length --;
	}
	return osTypesForSubs.toArray();
    }
	
    /**
     * internal timer task
     */		    
    private final class NurOsTimerTask extends TimerTask {

	@Override
	public void run() {
	    synchronized(accessLock){
		// Plain entries go out with NAT flag 0 before NAT entries with flag 1; both maps are
		// cleared under the same lock hold.
		processOutput(getSubsOsData(),0);
		processOutput(getSubsOsfpNatData(),1);
		//clearing the map for further agregation
		getSubsOsData().clear();
		getSubsOsfpNatData().clear();
	    }
	}
    }


    /**
     * natEnv is written unchanged to column 6 of every row from this map.
     */
    private void processOutput(Map<String, Object[]> osData, int natEnv){
	synchronized(accessLock){
	    sink = (ISink) CustomAdapter.sinks.get(sinkId);
	    Timestamp currentTimeStamp = new Timestamp(System.currentTimeMillis());
	    Object endTime = currentTimeStamp.getTime() / 1000;
	    if(osData!= null && osData.size() > 0){
		Iterator<String> osIterator = osData.keySet().iterator();
		while(osIterator.hasNext()){
		    String key = osIterator.next();
		    Object[] osValues = osData.get(key);
		    if(osValues != null){
			if(osValues.length == 0) { continue; } // Nothing			
			// Starts at 1 to skip the box IP; an entry holding only the IP, e.g. from an all-zero
			// OSFP, emits no row.
			for(int i=1; i<osValues.length; i++){
			    Object[] outputVals = new Object[9];
			    outputVals[0]= currentTimeStamp;
			    outputVals[1]= endTime;
			    outputVals[2]= osValues[0];//seid	
			    String[] keySplit = key.split(KEY_SEPERATOR);
			    int keySplitLength = keySplit.length;
			    // Only the last "-" token is the package, so "ann-lee-5" gives subscriber
			    // "ann-lee" and package "5".
			    if(keySplitLength > 2){
				outputVals[3] = key.substring(0, key.lastIndexOf(KEY_SEPERATOR));
				outputVals[4] = keySplit[keySplitLength-1];
			    }
			    else{
				outputVals[3] = keySplit[0];
				outputVals[4] = keySplit[1];
			    }
			    // Column 5 is the bit position taken as OS type; column 8 (the device id) stays
			    // empty.
			    outputVals[5] = osValues[i];
			    outputVals[6] = natEnv;
			    outputVals[7] = DETECTION_TYPE;
			    outputVals[8] = null;					

			    if (logcat.isDebugEnabled())
				logcat.debug("NUR OS Report Contents: " + outputVals[0] + "," + outputVals[1] + "," +outputVals[2]+","+ outputVals[3] + "," + outputVals[4] + "," + outputVals[5] + "," + outputVals[6]+","+outputVals[7] + "," + outputVals[8]);
			    sink.processRdrOutput(outputVals, outtag);
			}
		    }
		}	
	    }
	}
    }
	
	
    private void startAccTimer(){
	try{
	    Date startTime = calcAggStart(CustomAdapter.osAccPeriod);
	    TimerTask osTimerTask = new NurOsTimerTask(); 	
	    Timer osTimer = new Timer(true);
	    // Period is osAccPeriod minutes in milliseconds, e.g. 15 gives 900000; the daemon timer
	    // does not keep the JVM alive.
	    osTimer.schedule(osTimerTask,startTime, CustomAdapter.osAccPeriod * 60 * 1000);
	}catch (Exception t) {
	    logcat.error("startAccTimer(): when creating timer:", t);
	}
    }
	
	
    /**
     * @return the subsOsData
     */
    public Map<String, Object[]> getSubsOsData() {
	return subsOsData;
    }
	
    /**
     * @return the subsOsfpNatData
     */
    public Map<String, Object[]> getSubsOsfpNatData() {
	return subsOsfpNatData;
    }
	
    /**
     * Writes out both maps in the timer's order, then marks processing stopped and empties them.
     */
    public void stop(){
	sink = (ISink) CustomAdapter.sinks.get(sinkId);
	synchronized(accessLock){
	processOutput(getSubsOsData(),0);
	processOutput(getSubsOsfpNatData(),1);
	isProcessing = false;
	getSubsOsData().clear();
	getSubsOsfpNatData().clear();
	}
    }
	
	
    /** Calculates the first run time of the agg by stepping from the time base of today by the interval
     * until it is no longer in the past
     * @param aggInterval interval of the agg in min
     * @return first run time of the agg
     */
    private Date calcAggStart(int aggInterval){
	Date aggStart = null;
	try {
	    // Parsing "00:00" keeps only hour and minute; the date fields are replaced by today's
	    // below, giving today's local midnight.
	    Date when = new SimpleDateFormat("H:m").parse(timeBase);
	    Calendar c = Calendar.getInstance();
	    int d = c.get(Calendar.DAY_OF_MONTH);
	    int m = c.get(Calendar.MONTH);
	    int y = c.get(Calendar.YEAR);
	    c.setTime (when);
	    c.set(Calendar.DAY_OF_MONTH, d);
	    c.set(Calendar.MONTH, m);
	    c.set(Calendar.YEAR, y);
	    // A non-positive aggInterval leaves today's time base. For example, interval 15 at 10:07
	    // gives 10:15.
	    while (aggInterval > 0 && c.before(Calendar.getInstance())){
		c.add(Calendar.MINUTE, aggInterval);
	    }
	    aggStart = c.getTime ();
	    logcat.info ("agg begin date: " + aggStart);
	} catch (ParseException pe) {
	    logcat.error (pe);
	}
	return aggStart;
    }	
}
