/*
 * Collects per-subscriber OSFP bit flags from incoming RDRs and writes them as rows to a sink at
 * fixed intervals. processRdr turns each record's OSFP hex field into bit positions. It merges
 * them into one of two maps, picked by whether bit 128 is set. Each map value is an array holding
 * the subscriber's first SCE box IP at index 0 and the distinct bit positions after it. A daemon
 * timer started by the constructor, and also stopOsfp, flush both maps through processOutput and
 * then clear them, all under the one static lock, so each flush reports only what arrived since
 * the last.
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

public class OsfpReport {
	boolean osfpProcessing = true;
	private Map<String, Object[]> subsOsData;
	private Map<String, Object[]> subsOsfpNatData;
	protected static Object accessLock;
    static {
        accessLock = new Object();

    }
	private String subsName;
	private String timeBase = "00:00";
	private Logger logcat;
	private static final int INDEX_SUBS_NAME = 0;
	private static final int INDEX_OSFP = 14;
	/**
	 * A binary string of exactly this many digits means the top bit of a 128-bit value is set;
	 * that bit picks the NAT map and is never stored as a position.
	 */
	private static final int NAT_BIT = 128;
	private ISink sink;
	private final String sinkId = "customdbsink1";


	/**
	 * 
	 * @param logcat - The log4j logger object from the calling Class.
	 */
	public OsfpReport(Logger logcat) {
		subsOsData = new HashMap<String, Object[]>();
		subsOsfpNatData = new HashMap<String, Object[]>();
		this.logcat = logcat;
		// Starts the flush timer at once, so CustomAdapter.osfpAccPeriod must already be set;
		// logcat is assigned first because the timer setup logs through it.
		init();
	}

	/**
	 * Initialize the OSFP accumulation timer task.
	 */
	protected void init() {
		startAccTimer();
	}
	
	/**
	 * method to process expected RDR ids.
	 * @param rdr
	 */
	protected void processRdr(EncodedRDR rdr) 
	{
		synchronized (accessLock)
        {
		Object[] inRdrvals = rdr.parseFieldArray();
		int sceIp = rdr.getSeBoxIPAsInt(); 
		if(inRdrvals != null) { 
			subsName = (String) inRdrvals[INDEX_SUBS_NAME];
			Object osfpData = inRdrvals[INDEX_OSFP];
			// Drops the first two characters and reads the rest as hexadecimal; toString(2) gives
			// no leading zeros, so the array length is the position of the highest set bit, e.g. a
			// remainder "05" gives "101", length 3.
			String osfpValue = ((String) osfpData).substring(2);
			osfpValue = new BigInteger(osfpValue, 16).toString(2);
			char[] osfpBitArray = osfpValue.toCharArray();
			
			// In both branches an existing entry keeps the IP stored at index 0, and only a new
			// subscriber takes this record's IP.
			if(osfpBitArray.length == NAT_BIT) {
				List<Integer> osTypesForSubs;
				if(subsOsfpNatData.containsKey(subsName)) {
					logcat.debug(subsName+" is from Nat environment");
					Object[] existingData = subsOsfpNatData.get(subsName);
					osTypesForSubs = convertToList(existingData);
				}
				else {
					osTypesForSubs = new ArrayList<Integer>();
					osTypesForSubs.add(sceIp);
				}
				subsOsfpNatData.put(subsName, converOsfpData(osfpBitArray, osTypesForSubs));
			}
			else {
				List<Integer> osTypesForSubs;
				if(subsOsData.containsKey(subsName)) {
					Object[] existingData = subsOsData.get(subsName);
					osTypesForSubs = convertToList(existingData);
				}
				else {
					osTypesForSubs = new ArrayList<Integer>();
					osTypesForSubs.add(sceIp);
				}
				subsOsData.put(subsName, converOsfpData(osfpBitArray, osTypesForSubs));
			}
		}
        }
	}
	
	private List<Integer> convertToList(Object[] data) {
		List<Integer> dataList = new ArrayList<Integer>(data.length);
		for(Object value: data) {
			dataList.add((Integer) value);
		}
		return dataList;
	}
	
	/**
	 * Reads bits from most to least significant while counting length down, so each '1' is stored
	 * by its 1-based position from the low end; "101" adds 3 then 1. Positions already present,
	 * and 128, are skipped.
	 */
	private Object[] converOsfpData(char[] osfpBitArray, List<Integer> osTypesForSubs) {
		int length = osfpBitArray.length;
		for(int i=0; i<osfpBitArray.length; i++) {
			if(osfpBitArray[i] == '1') {
				if(!osTypesForSubs.contains(length) && length != NAT_BIT){
					osTypesForSubs.add(length);
				}
			}
			length--;
		}
		return osTypesForSubs.toArray();
	}
	
	/**
	 * Periodically flushes the accumulated OSFP data to the sink.
	 */
	private final class OsfpTimerTask extends TimerTask {
		public void run() {
			// Holding the lock across both flushes and both clears means no record is merged
			// between writing a map and emptying it; non-NAT rows carry flag 0, NAT rows 1.
			synchronized (accessLock) {
			processOutput(getSubsOsData(), 0);
			processOutput(getSubsOsfpNatData(), 1);
			getSubsOsData().clear();
			getSubsOsfpNatData().clear();
			}
		}
	}
	
	/**
	 * @param osData - Map containing OSFP data
	 * @param natEnv - flag used to indicate NAT Environment data
	 */
	private void processOutput(Map<String, Object[]> osData, int natEnv) {
		synchronized (accessLock) {
		sink = (ISink) CustomAdapter.sinks.get(sinkId);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		if(osData != null && osData.size() > 0) {
			Iterator<String> osIterator = osData.keySet().iterator();
			while(osIterator.hasNext()) {
				String subsName = osIterator.next();
				Object[] osValues = osData.get(subsName);
				// Index 0 is the IP, so one row is sent per stored position; {ip, 3, 1} for sub1
				// yields rows [ts, ip, sub1, 3, flag] and [ts, ip, sub1, 1, flag], and an IP-only
				// entry yields none.
				if(osValues != null && osValues.length != 0) {
					for(int i = 1; i<osValues.length;i++ ) {
						Object[] outputVals = new Object[5];
	          outputVals[0] = timestamp;
	          outputVals[1] = osValues[0];
	          outputVals[2] = subsName;
	          outputVals[3] = osValues[i];
	          outputVals[4] = natEnv;
	   				if (logcat.isDebugEnabled()) {
	   					logcat.debug("OSFP RDR Contents: " + outputVals[0] + "," + outputVals[1] + "," + outputVals[2] + ","
	   							+ outputVals[3] + "," + outputVals[4]);
	   				}
	          sink.processRdrOutput(outputVals, sinkId);
					}
				}
			}
		}
		}
	}

	/**
	 * Start the OSFP Accumulator Timer task.
	 */
	private void startAccTimer() {
		try {
			// A null start time, or a period of zero or less, makes Timer.schedule throw; the
			// catch only logs it, and no flush timer runs.
			Date startTime = calcAggStart(CustomAdapter.osfpAccPeriod);
			TimerTask osfpTimerTask = new OsfpTimerTask();
			Timer osfpTimer = new Timer(true);
			osfpTimer.schedule(osfpTimerTask, startTime, (CustomAdapter.osfpAccPeriod * 60 * 1000));
		}
		catch (Exception t) {
			logcat.error("startAccTimer(): when creating timer:", t);
		}
	}
	
	/* (non-Javadoc)
	 * @return the subsOsData
	 */
	public Map<String, Object[]> getSubsOsData() {
		return subsOsData;
	}

	/* (non-Javadoc)
	 * @return the subsOsfpNatData
	 */
	public Map<String, Object[]> getSubsOsfpNatData() {
		return subsOsfpNatData;
	}

	public void stopOsfp() {
		sink = (ISink) CustomAdapter.sinks.get(sinkId);
		synchronized (accessLock) {
		processOutput(getSubsOsData(), 0);
		processOutput(getSubsOsfpNatData(), 1);
		osfpProcessing = false;
		getSubsOsData().clear();
		getSubsOsfpNatData().clear();
		}
	}

	/** Returns the aggregation start Date on the basis of aggInterval.
	 * The time is aligned to 00:00 h
	 * 
	 * @return the next interval to start aggregation.
	 */
	private Date calcAggStart(int aggInterval) {
		Date aggStart;
		try {
			Date when = new SimpleDateFormat("H:m").parse(timeBase);
			Calendar calendar = Calendar.getInstance();
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			calendar.setTime(when);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);
			// get the minutes to add
			while (aggInterval > 0 && calendar.before(Calendar.getInstance()) == true) {
				calendar.add(Calendar.MINUTE, aggInterval);
			}
			aggStart = (Date) calendar.getTime();
			logcat.info("agg begin date: " + aggStart);
		}
		catch (ParseException pe) {
			logcat.error(pe);
			aggStart = null;
		}

		return aggStart;
	}
}
