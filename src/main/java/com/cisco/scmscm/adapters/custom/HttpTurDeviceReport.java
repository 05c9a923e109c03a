/*
 * Collects, for each subscriber and package, the distinct device ids found from the user agent of
 * each incoming record, and writes them out as report rows at a fixed period. processRdr fills a
 * map keyed "subscriber-package", whose array holds the reporting box IP followed by device ids. A
 * daemon timer started by the constructor runs processOutput every osAccPeriod minutes. That sends
 * one nine-column row per device to the sink "customdbsink1" and then clears the map. Every access
 * to the map is guarded by the static accessLock, and stop flushes and clears whatever is left.
 */
package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class generates the HTTP TUR Device Report from the HTTP user agent field of the incoming records,
 * mapping each user agent to a device id per subscriber and package.
 */

public class HttpTurDeviceReport {
    
    /**
     * Value layout is the box IP at index 0, then each distinct device id in first-seen order,
     * e.g. {IP, 7, 12} for a subscriber seen with devices 7 and 12.
     */
    private Map<String, Object[]> subsDeviceData;    
    private String subsName;    
    private Integer pkgID;	
    private Logger logcat;
    boolean isProcessing=true; 
    private String timeBase ="00:00" ; //agg begin time 
    private static final int INDEX_SUBS_NAME = 0;
    private static final int INDEX_PACKAGE_ID = 1;
    private static final int INDEX_USER_AGENT = 25;
    private static final int DETECTION_TYPE = 3;
    /**
     * Id returned for a user agent with no matching pattern; processOutput drops it whenever the
     * same entry also holds another device.
     */
    private final int OTHER_DEVICE_ID;
    private ISink sink;
    
    /**
     * Static, so record threads and timer threads of every instance of this class serialize on one
     * monitor.
     */
    protected static Object accessLock = new Object();
    private static final long  outtag = 1001L;
    private static final String sinkId = "customdbsink1";
    private String devicePatternFileName ;
    private String deviceIdFileName ;
    private final String KEY_SEPERATOR = "-";
    
    private UserAgentDeviceMapping uaDeviceMap = null;
    
    public HttpTurDeviceReport(Logger logcat1,String devicePatternFile,String deviceIdFile)
    {
	this.logcat = logcat1;	
	this.devicePatternFileName = devicePatternFile;
	this.deviceIdFileName = deviceIdFile;
	subsDeviceData = new HashMap<String,Object[]>();
	// init builds uaDeviceMap before this line reads from it; if either file fails to load, init
	// throws IllegalStateException and no object is created.
	init();
	OTHER_DEVICE_ID = this.uaDeviceMap.getOtherDeviceID();
    }
	
    protected void init()
    {
	// startAccTimer only logs scheduling errors, so in that case data is gathered but only written
	// out by stop.
	startAccTimer();
	try
	{
	    uaDeviceMap = new UserAgentDeviceMapping(logcat,devicePatternFileName,deviceIdFileName);
	}
	catch(IOException e)
	{
	    logcat.error("Error during UserAgentDeviceMapping initialization : ", e);
	    throw new IllegalStateException("Error during UserAgentDeviceMapping initialization", e);
	}
    }
	
	
    protected void processRdr(EncodedRDR rdr)
    {
	synchronized(accessLock)
	{
	    // Field 0 holds the subscriber, field 1 the package id and field 25 the user agent; a null
	    // field array skips the record.
	    Object[] inRdrVals = rdr.parseFieldArray();
	    int sceIP =rdr.getSeBoxIPAsInt();
	    if (inRdrVals!= null)
	    {
		subsName = (String) inRdrVals[INDEX_SUBS_NAME];				
		pkgID=(Integer) inRdrVals[INDEX_PACKAGE_ID];
		String userAgentString=(String) inRdrVals[INDEX_USER_AGENT];
		Integer deviceID = uaDeviceMap.getDeviceId(userAgentString);
		Object[] existingData = null;
		List<Integer> devicesOfSubs = null;
		//first integer will be SEID and then remaining integers will be Deviceid's  
		String subsPackageKey = subsName+KEY_SEPERATOR+pkgID;
		if(subsDeviceData.containsKey(subsPackageKey))
		{
		    existingData = subsDeviceData.get(subsPackageKey);
		    devicesOfSubs =  convertToList(existingData);
		    if(!devicesOfSubs.contains(deviceID))
		    {
			devicesOfSubs.add(deviceID);
		    }
		}
		else
		{
		    // A new entry keeps the IP of the box that sent the first record for this key; later
		    // records for the key do not change it.
		    devicesOfSubs = new ArrayList<Integer>();
		    devicesOfSubs.add(sceIP);
		    devicesOfSubs.add(deviceID);
		}
		// The stored value is replaced by a fresh array on every record, rather than updated in
		// place.
		subsDeviceData.put(subsPackageKey,devicesOfSubs.toArray());
	    }
	}
    }
	
    /**
     * internal timer task
     */		    
    private final class HttpDeviceTimerTask extends TimerTask {
	@Override
	public void run() {
	    // Writing out and clearing in one lock hold keeps a record from arriving between the two
	    // steps and being lost.
	    synchronized(accessLock)
	    {
		processOutput(getSubsDeviceData());	
		//clearing the map for further agregation
		getSubsDeviceData().clear();
	    }
	}
    }

    /**
     * The cast holds because every stored array is built from a List<Integer>.
     */
    private List<Integer> convertToList(Object[] data)
    {
	List<Integer> dataList = new ArrayList<>(data.length);
	for(Object value : data)
	{
	    dataList.add((Integer)value);
	}
	return dataList;
    }
	
	
    private void processOutput(Map<String, Object[]> deviceData){
	Timestamp currentTimeStamp = null;
	synchronized(accessLock)
	{
	    // The sink is looked up again on each flush; all rows of one flush share the same
	    // timestamp and end time, the latter in epoch seconds.
	    sink = (ISink) CustomAdapter.sinks.get(sinkId);
	    currentTimeStamp = new Timestamp(System.currentTimeMillis());
	    Object endTime = currentTimeStamp.getTime() / 1000;
	    if(deviceData!= null && deviceData.size() > 0){
		for(String key : deviceData.keySet()){
		    Object[] deviceIDs = deviceData.get(key);
		    if(deviceIDs != null){
			if(deviceIDs.length == 0) { continue; } // Nothing
			// Index 0 is the box IP, so device ids start at 1.
			for(int i=1; i<deviceIDs.length; i++){
			    //"Other Device" is reported only when it is the only device of the subscriber
			    int deviceID = deviceIDs[i] instanceof Integer ?(int)deviceIDs[i] : 0;
			    // Length above 2 means IP plus at least two devices: {IP, 7, OTHER} emits only 7,
			    // while {IP, OTHER} emits OTHER.
			    if( deviceID == OTHER_DEVICE_ID && deviceIDs.length > 2)
			    {
				continue;
			    }
			    Object[] outputVals = new Object[9];
			    outputVals[0]= currentTimeStamp;
			    outputVals[1]= endTime;
			    outputVals[2]= deviceIDs[0];//seid	
			    // The subscriber name may itself contain "-", so only the last token is the
			    // package: "ann-lee-5" gives subscriber "ann-lee" and package "5".
			    String[] keyTokens = key.split(KEY_SEPERATOR);
			    int keyTokensLength = keyTokens.length;
			    if(keyTokensLength > 2){
				outputVals[3] = key.substring(0, key.lastIndexOf(KEY_SEPERATOR));
				outputVals[4] = keyTokens[keyTokensLength-1];
			    }
			    else{
				outputVals[3] = keyTokens[0];
				outputVals[4] = keyTokens[1];
				
			    }
			    // Columns 5 and 6 carry the OS id and NAT flag in the OS reports and stay empty
			    // here; column 8 carries the device id.
			    outputVals[5] = null;
			    outputVals[6] = null;
			    outputVals[7] = DETECTION_TYPE;
			    outputVals[8] = deviceIDs[i];
										
			    if (logcat.isDebugEnabled())
				logcat.debug("TUR DEVICE Report Contents: " + outputVals[0] + "," + outputVals[1] + "," +outputVals[2]+","+ outputVals[3] + "," + outputVals[4] + "," + outputVals[5] + "," + outputVals[6]+","+outputVals[7] + "," + outputVals[8]);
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
	    TimerTask deviceTimerTask = new HttpDeviceTimerTask();
	    Timer deviceTimer = new Timer(true);
	    // Period is osAccPeriod minutes in milliseconds, e.g. 15 gives 900000; the daemon timer
	    // does not keep the JVM alive.
	    deviceTimer.schedule(deviceTimerTask,startTime, CustomAdapter.osAccPeriod * 60 * 1000);
	}catch (Exception t) {
	    logcat.error("startAccTimer(): when creating timer:", t);
	}
    }
	
	
    /**
     * @return the subsDeviceData
     */
    public Map<String, Object[]> getSubsDeviceData() {
	return subsDeviceData;
    }
	
    /**
     * Writes out what was gathered since the last timer run, then marks processing stopped and
     * empties the map, all under the lock.
     */
    public void stop(){
	sink = (ISink) CustomAdapter.sinks.get(sinkId);
	synchronized(accessLock)
	{
	    processOutput(getSubsDeviceData());
	    isProcessing = false;
	    getSubsDeviceData().clear();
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
	    // gives 10:15, and exactly 10:15 gives 10:15.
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
