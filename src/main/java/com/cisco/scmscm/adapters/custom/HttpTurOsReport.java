/*
 * Collects, for each subscriber and package, the distinct OS ids found by parsing the
 * parenthesized parts of each record's user agent, and writes them out at a fixed period.
 * processRdr calls parseUAString, which looks tokens up through the static
 * UserAgentOsMapping.getOsId, and stores the results in a map keyed "subscriber-package". The
 * value array starts with the box IP. A daemon timer started by the constructor runs processOutput
 * every osAccPeriod minutes, sending one nine-column row per OS id to the sink "customdbsink1"
 * before clearing the map. The static accessLock guards the map, and stop flushes and clears the
 * rest.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class generates the HTTP TUR OS Report from the HTTP user agent field of the incoming records,
 * mapping each user agent to an OS id per subscriber and package.
 */

public class HttpTurOsReport {

    /**
     * Value layout is the box IP at index 0, then each distinct OS id in first-seen order, e.g.
     * {IP, 3, 9}.
     */
    private Map<String, Object[]> subsOsData;    
    private String subsName;    
    private Integer pkgId;	
    private Logger logcat;
    boolean isProcessing=true; 
    private String timeBase ="00:00" ; //agg begin time 
    private static final int INDEX_SUBS_NAME = 0;
    private static final int INDEX_PACKAGE_ID = 1;
    private static final int INDEX_USER_AGENT = 25;
    private static final int DETECTION_TYPE = 2;
    private ISink sink;

    protected static Object accessLock = new Object();
    private static final long  outtag = 1001L;
    private static final String sinkId = "customdbsink1";
    /**
     * Non-greedy, so "(a; b) x (c)" yields the groups "a; b" and "c" separately rather than one
     * span.
     */
    Pattern bracketPattern = Pattern.compile("\\((.*?)\\)");
    Pattern semicolonSplitPattern = Pattern.compile("\\;");
    Pattern commaSplitPattern = Pattern.compile("\\,");
    /**
     * Holds the tokens of the group last split by parseUAString and is overwritten on every group,
     * so it carries no meaning between calls.
     */
    String[] semicolonSplitArray = null;
    private String osPatternFileName = null;
    private String osIdFileName = null;
    private final String KEY_SEPERATOR = "-";

    public HttpTurOsReport(Logger logcat1,String osPatternFile,String osIdFile)
    {
	this.logcat = logcat1;	
	this.osPatternFileName = osPatternFile;
	this.osIdFileName = osIdFile;
	subsOsData = new HashMap<String,Object[]>();
	init();
    }

    protected void init()
    {
	startAccTimer();
	try
	{
	    // On IOException the error is only logged and construction goes on, unlike the device
	    // report, which fails.
	    new UserAgentOsMapping(logcat,osPatternFileName,osIdFileName);
	}
	catch(IOException e)
	{
	    logcat.error("Error during UserAgentOsMapping initialization : ", e);
	}
    }


    protected void processRdr(EncodedRDR rdr)
    {
	synchronized(accessLock)
	{
	    Object[] inRdrvals = rdr.parseFieldArray();
	    int sceIp =rdr.getSeBoxIPAsInt();
	    if (inRdrvals!= null){
		subsName = (String) inRdrvals[INDEX_SUBS_NAME];				
		pkgId=(Integer) inRdrvals[INDEX_PACKAGE_ID];
		String userAgentString=(String) inRdrvals[INDEX_USER_AGENT];
		// parseUAString always returns a lookup result, falling back to the "Unknown" id when no
		// token matches.
		Integer osId = parseUAString(userAgentString);
		List<Integer> osTypesForSubs = new ArrayList<>();
		// first integer will be SEID and then remaining integers will be OSType's
		if(subsOsData.containsKey(subsName+KEY_SEPERATOR+pkgId)){
		    Object[] existingData = subsOsData.get(subsName+KEY_SEPERATOR+pkgId);
		    osTypesForSubs = convertToList(existingData);
		    if(!osTypesForSubs.contains(osId)){
			osTypesForSubs.add(osId);
		    }
		}
		else{
		    // A new entry keeps the IP of the box that sent the first record for this key; later
		    // records do not change it.
		    osTypesForSubs.add(sceIp);
		    osTypesForSubs.add(osId);
		}
		subsOsData.put(subsName+KEY_SEPERATOR+pkgId,osTypesForSubs.toArray());
	    }
	}
    }

    /**
     * internal timer task
     */		    
    private final class HttpOsTimerTask extends TimerTask {

	@Override
	public void run() {

	    // Writing out and clearing in one lock hold keeps a record from arriving between the two
	    // steps and being lost.
	    synchronized(accessLock){
	    processOutput(getSubsOsData());
	    //clearing the map for further agregation
	    getSubsOsData().clear();
	    }

	}
    }

    private List<Integer> convertToList(Object[] data)
    {
	List<Integer> dataList = new ArrayList<>(data.length);
	for(Object value : data)
	{
	    dataList.add((Integer)value);
	}
	return dataList;
    }


    private void processOutput(Map<String, Object[]> osData){
	Timestamp currentTimeStamp = null;
	synchronized(accessLock){
	    // The sink is looked up again on each flush; all rows share one timestamp and an end time
	    // in epoch seconds.
	    sink = (ISink) CustomAdapter.sinks.get(sinkId);
	    currentTimeStamp = new Timestamp(System.currentTimeMillis());
	    Object endTime = currentTimeStamp.getTime() / 1000;

	    if(osData!= null && osData.size() > 0){
		Iterator<String> osIterator = osData.keySet().iterator();
		while(osIterator.hasNext()){
		    String key = osIterator.next();

		    Object[] osValues = osData.get(key);
		    if(osValues != null){
			if(osValues.length == 0) { continue; } // Nothing			
			// Starts at 1 to skip the box IP at index 0.
			for(int i=1; i<osValues.length; i++){
			    Object[] outputVals = new Object[9];
			    outputVals[0]= currentTimeStamp;
			    outputVals[1]= endTime;
			    outputVals[2]= osValues[0];//seid	
			    // Only the last "-" token is the package, so "ann-lee-5" gives subscriber
			    // "ann-lee" and package "5".
			    String[] keySplit = key.split(KEY_SEPERATOR);
			    int keySplitLength = keySplit.length;
			    if(keySplitLength > 2){
				outputVals[3] = key.substring(0, key.lastIndexOf(KEY_SEPERATOR));
				outputVals[4] = keySplit[keySplitLength-1];
			    }
			    else{
				outputVals[3] = keySplit[0];
				outputVals[4] = keySplit[1];
			    }
			    // Column 5 carries the OS id; column 6 (the NAT flag in the NUR report) and column
			    // 8 (the device id) stay empty.
			    outputVals[5] = osValues[i];
			    outputVals[6] = null;
			    outputVals[7] = DETECTION_TYPE;
			    outputVals[8] = null;

			    if (logcat.isDebugEnabled())
				logcat.debug("TUR OS Report Contents: " + outputVals[0] + "," + outputVals[1] + "," +outputVals[2]+","+ outputVals[3] + "," + outputVals[4] + "," + outputVals[5] + "," + outputVals[6]+","+outputVals[7] + "," + outputVals[8]);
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
	    TimerTask osTimerTask = new HttpOsTimerTask(); 	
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
     * Writes out what was gathered since the last timer run, then marks processing stopped and
     * empties the map.
     */
    public void stop(){
	sink = (ISink) CustomAdapter.sinks.get(sinkId);
	synchronized(accessLock){
	processOutput(getSubsOsData());
	isProcessing = false;
	getSubsOsData().clear();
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


    /**
     * Scans the parenthesized groups in order and returns the first token whose id is neither the
     * Linux nor the Android id. If none is found, Android wins over Linux, and otherwise the
     * result is "Unknown". For example, tokens mapping to Linux, then Android, then nothing give
     * the Android id, while a Linux token followed by one mapping to id 5 returns 5 at once.
     */
    private Integer parseUAString(String uaString){
	boolean isLinux = false;
	boolean isAndroid = false;
	Integer linuxOsId=UserAgentOsMapping.getOsId("Linux");
	Integer AndroidOsId = UserAgentOsMapping.getOsId("Android");

	Matcher bracketMatcher = bracketPattern.matcher(uaString);
	while(bracketMatcher.find()){
	    //take out the content between the parenthesis
	    semicolonSplitArray=semicolonSplitPattern.split(bracketMatcher.group(1));
				
	    // Tokens are passed to getOsId untrimmed, so the space after each semicolon stays part of
	    // the token.
	    for(String semicolonSplitted: semicolonSplitArray){
		Integer osId=UserAgentOsMapping.getOsId(semicolonSplitted);
		if(osId == linuxOsId){
		    isLinux = true;
		}else if(osId == AndroidOsId){
		    isAndroid = true;
		}else if(null != osId){
		    return osId;
		}
	    }
	}      
	// The id is looked up again rather than reusing AndroidOsId.
	if(isAndroid){
	    return UserAgentOsMapping.getOsId("Android");
	}else if(isLinux){
	    return UserAgentOsMapping.getOsId("Linux");
	}else{ 
	    if (logcat.isDebugEnabled())
		logcat.debug("OS ID Not found for : "+uaString);
	    return UserAgentOsMapping.getOsId("Unknown");
	}
    }
}
