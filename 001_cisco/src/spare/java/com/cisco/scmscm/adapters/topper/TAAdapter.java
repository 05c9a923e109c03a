package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.RdrRateTimerTask;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.ConfigurationException;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.RdrsConfParser;
import com.cisco.scmscm.db.DBColumn;
import com.cisco.scmscm.db.DbInserter;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This is the class of the TA adapter.
 */
public class TAAdapter extends BaseAdapter {

	private static final long serialVersionUID = 758453748464676530L;
	public static String adapterDir = null;
	public static int allServicesIndex, allPackagesIndex, allIpTypesIndex, batchSize;
	/**
	 * Keyed by period index; each list holds the packages seen since that period's last
	 * aggregation, plus the internal all-packages index.
	 */
	public static Map<Integer, List<Integer>> packageListMap=null;
	public static boolean blockingConnects;
	public static int connectionTimeout;
	public static int connectionWaitPeriod;
	public static char csvMetricSep, csvServiceSep, csvIpTypeSep, csvPkgSep;
	public static boolean cumulativeEnabled;
	/**
	 * Internal "all" indexes are derived in readConf; the allServicesIndex, allPackagesIndex and
	 * allIpTypesIndex values above come from the conf file.
	 */
	public static int internalAllServicesIndex, internalAllPackagesIndex, internalAllIpTypesIndex;
	public static String nameOfTotalSub;
	public static String stateFileName;
	public static String TA_ADAPTER_HEADER = "$File: //depot/App/DC/dev/Src/com/cisco/scmscm/adapters/topper/TAAdapter.java $$Revision: #30 $$DateTime: 2013/09/16 17:38:14 $$Author: builduser $";
	public static String TA_ADAPTER_VERSION = VersionStrings.getString("VERSION.TA_ADAPTER");
	public static int transSize;
	public static boolean writeCSVHeaders;
	/**
	 * Tag of RDRs that are accepted by this adapter (others are ignored)
	 * 4042321920 is the decimal representation of F0F0F000
	 */
	private static long NUR_TAG = (long) 4042321920L;
	public static boolean peakProcessStart=false;
	public static boolean aggEnabled=false;
	public static boolean peakCumulativeEnabled=false;
	
	public static boolean peakAggCompleted=false;	
	
	/**
	 * An index of an aggregation in which the (not cumulative) inserter is supposed to insert the CSV format                
	 */
	protected static int aggIndexWithCSV;
	protected static int aggIndexWithSaveState;
	protected static int aggLengths[];
	protected static List<Integer> ipTypes;
	static int[] numTopEntriesArr;
	/**
	 * -1 means peak hours are disabled or no peak table was found.
	 */
	static int peakAggrIndex =-1,peakDbInserterIndex=-1,peakCumulDbInserterIndex=-1,numTopPeakEntries,peakAggLength;
	private Map<Integer, int[]> peakValues;
	protected static SubStatsCollection allStats;
	protected static Object bufferAccessLock = new Object();
	protected static String csvDirName;
	protected static String csvFileNameFormat;
	protected static SimpleDateFormat csvFilenameFormatter;
	protected static boolean csvIsActive;
	protected static DbInserter[] cumulInserters;
	protected static DbInserter[] inserters;
	protected static int numPeriods;
	protected static int numServices;
	protected static boolean saveStateIsActive;
	protected static Logger talogcat; // log4j object used by static methods of this class
	static String timeBase;
	static boolean aggPackageLevel = false, aggIpTypeLevel = false;
	static int avgPkgs, numOfPackages, numOfIpTypes;
	/**
	 * Countdown, in base periods, until the next aggregation of each period (index 1 and up).
	 * A value of -1 marks a period as inactive.
	 */
	private int[] aggPhases;
	private String appConfDir;
	/** Holds the application config file name. */
	private String appConfFile;
	private String appDtdFile;
	private final String CONF_FILE_NAME = "taadapter.conf";
	private int dbOperationsTimeout;
	private String dbTemplateDir;
	/** Holds the db conf template file name. */
	private String dbTemplateFile;
	/** The database fields' names that hold RDR values */
	private List fieldDown, fieldSec, fieldSess, fieldSubs, fieldSvc, fieldUp, fieldPkg, fieldIpType;
	private int indexDown, indexSec, indexSess, indexSubs, indexSvc, indexUp, indexPkg, indexIpType;
	/** Holds the activity status of the component. */
	private boolean processing = false;
	private String tableName;
	/** Holds the configuration data. */
	private RdrsConfParser tablesConf;
	private int totalInRDRCounter = 0;
	
	
	/**
	 * If the rdr has any fields greater than this value it will be ignored.
	 * Default is 45 Million - 45000000.
	 */
	protected long consumptionIgnoreLimit;
	/** if this is true, then divide each Consumption reading by 1024	 */
	protected boolean divideCons1024;
	/** Number of RDRs processed */
	private long numRDRsProcessed;        
	/** Current RDR processing rate in RDRs/sec */
	private float currentRate = 0.0f;
	/** Rate calculation period, in msec */
	private int ratePeriodMsec;
	
	/** Constructor of adapter
	 * @param dir configuration directory
	 * @throws IOException if has problems with I/O
	 */
	public TAAdapter(String dir) throws IOException {
		super(dir);
		adapterDir = dir;
				
		logcat.debug("before init");
		talogcat = logcat;
		init();
		logcat.debug("after init");
	}

	/** Adds info about adapter */
	public void addAdapterInfo() {
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Subscribers", "int", "The total number of subscribers encountered in this session", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter", "long", "The total number of input RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing", "boolean", "Does the adapter process RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate", "float", "The current rate of rdrs processed", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Version", "String",
				"Version of the CSV Adapter", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Header", "String",
				"Header of the CSV Adapter", true, false, false));
		adapterOperationInfo
				.addElement(new AdapterOperationInfo("saveState", "Save the internal state",
						new AdapterParameterInfo[] {}, "String", 1));
		adapterName = this.getClass().getName();
		adapterDescription = "TA Adapter of the Data Collector";
		super.addAdapterInfo();
	}

	/** Gets the value of the given property.
	 * @param propertyId which property to return
	 * @return the property or null if not found
	 * */
	public Object getProperty (Object propertyId){
		if (propertyId instanceof String) {
			if (propertyId.equals("Subscribers")) {  
				return new Integer(getNumKnownSubs());
			} else if (propertyId.equals("Counter")) {  
				return new Long(numRDRsProcessed);
			} else if (propertyId.equals("processing")) {  
				return new Boolean(processing);
			} else if (propertyId.equals("currentRate")) {  
			         return new Float(currentRate);
			      } else if (propertyId.equals("Version")) {  
			         return getVersion();
			      }else if (propertyId.equals("Header")) {  
				         return TA_ADAPTER_HEADER;
			      }
		}
		return super.getProperty(propertyId);
	}

	/** Sets the value of the given operation.
	 * @param propertyId the operation 
	 * @param value the value for the operation
	 * @return the operation or null if not found
	 * */
	public Object setProperty (Object propertyId, Object value){
		// Any exception from the base setter is logged and turned into null.
		try {
			return super.setProperty(propertyId, value);
		} catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return null;
		}
	}

	/** Returns the adapter version
	 * @return the adapter version string
	 */
	public String getVersion() {
		return TA_ADAPTER_VERSION;
	}

	/** Initializes the component.
	 * Starts the timer of the rate calculation thread.
	 */
	public void init() throws IOException {
		numRDRsProcessed = 0;  
		// Config must be loaded first: the field indexes and the inserters both use tablesConf,
		// and the inserter arrays are created in loadConfFiles.
		loadConfFiles();
		initNURFieldIndexes();
		initDB();
		/** pass the consumption ignore. "0" means dont pass here */
		if (consumptionIgnoreLimit == 0) {
			logcat.debug("init(): consumptionIgnoreLimit is 0 (inactive)");
		} else {
			logcat.debug("init(): consumptionIgnoreLimit is " + consumptionIgnoreLimit);
		}
		// Initialize data structures
		allStats = null;
		csvFilenameFormatter = new SimpleDateFormat(csvFileNameFormat);
		// Replace "~" with Home Directory
		csvDirName = parseHomeEscape(csvDirName);
		// CSV is written only when the highest regular period aggregates, and state is saved only
		// at the base period.
		aggIndexWithCSV = aggLengths.length - 1;
		aggIndexWithSaveState = 0;
		if (saveStateIsActive) {
			loadState();
		}
		logcat.debug("init() - initializing data structures");
		if (allStats == null) {
			logcat.debug("init() - creating new SubStatsCollection");
			allStats = new SubStatsCollection();
		}
		logcat.debug("init() - starting agg timer");
		startAggTimer();
		logcat.debug("init() - started agg timer");
		// A non-positive period leaves currentRate at 0.
		if (ratePeriodMsec > 0) {
			startRateTimer();
			logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
		} else {
			logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
		}
		// A failure in the base init is logged and init still completes.
		try {
			super.init();
		} catch (IOException e) {
			logcat.fatal("init() - got exception from BaseAdapter init", e);
		}
		logcat.debug("init() - done");
	}

	/**
	 * Creates and starts the rate timer.
	 * 
	 */
	private void startRateTimer() {
		try {
			TimerTask calcRateTask = new RdrRateTimerTask() {
				protected long getNumProcessedRdrs() {
					return numRDRsProcessed;
				}
				protected void setRate(float rate) {
					currentRate = rate;
				}
			};
			Timer rateTimer = new Timer(true);
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		}
		catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		} 
	}

	
	
	/**
	 * Loads the state file and updates the state.
	 */
	public void loadState() {
		
		
		boolean stateFileLoaded = false;
		logcat.info("loadState(): starting");

		// Load saved file (if any) 
		// otherwise will return false, and current state should remain
		State s = new State(); 
		try{
			stateFileLoaded = s.loadFromFile();
		}catch(IOException e){
			logcat.warn("loadState(): caught IOException - proceeding without previous state file", e);
			return;
		}		
		if (stateFileLoaded){
			s.saveToCurrent();
			logcat.debug("loadState(): found state that was dumped at " + new Date (s.creationTimeMill) + 
					" for period index " + s.creationPeriodIndex);
			
			if(s.peakAggEnabled){
				Calendar cal = Calendar.getInstance();
				long fileTimeinMillis=s.creationTimeMill;
				cal.setTimeInMillis(fileTimeinMillis);
				int fileCreationDay = cal.get(Calendar.DATE);				
				long currTimeinMillis = System.currentTimeMillis();
				cal.setTimeInMillis(currTimeinMillis);
				int currHour = cal.get(Calendar.HOUR_OF_DAY);
				int currDay = cal.get(Calendar.DATE);
				int endAggPeakHour=endPeakHour(currTimeinMillis);
				// The missed peak flush is replayed only when the file is from today, the current
				// hour is past the peak's last hour, and the file says the peak was not yet
				// flushed. The flush is stamped at the end hour, minute 0, second 0.
				if(currDay==fileCreationDay && currHour>endAggPeakHour && s.peakAggCompleted==false){
					cal.set(Calendar.HOUR_OF_DAY, endAggPeakHour);
					cal.set(Calendar.MINUTE,0);
					cal.set(Calendar.SECOND, 0);
					long aggPeakTimeMills=cal.getTimeInMillis();
					doAggForPeriod(peakAggrIndex, aggPeakTimeMills, true);
					packageListMap.get(peakAggrIndex).clear();
					packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
					peakAggCompleted=true;
				}
			}
			// iterate from aggPeriodIndex to possibly dump some values from allStats and topsStore to the DB
			for(int period = s.creationPeriodIndex + 1 ; period < aggLengths.length ; period++){
				// calculate the point in time in relation to the previous file that should have been written
				long thisPeriodLengthMill = 60000 * aggLengths[period];
				Date nextAggDate = calcAggStart(aggLengths[period]);
				// This is the latest boundary of this period that has already passed, because
				// calcAggStart returns the next one.
				long previousAggTimeMill = nextAggDate.getTime() - thisPeriodLengthMill;
				logcat.debug("loadState(): next agg date for period " + period + " is " + nextAggDate);
				if(s.creationTimeMill > previousAggTimeMill){
					// the previous state file has a later creation time then should have been written by now
					// obviousely the adapter was running until the creation of the previous state file
					// no purging of the stats is needed
					continue;
				}
				// normalize the last agg date according to the current aggLength (for negative diffs)
				while(s.creationTimeMill < previousAggTimeMill - thisPeriodLengthMill) {
					previousAggTimeMill -= thisPeriodLengthMill;
				}
				logcat.debug("loadState(): saving the state for period " + period + " as in " + new Date(previousAggTimeMill));
				doAggForPeriod(period, previousAggTimeMill, true);
				packageListMap.get(period).clear();
				packageListMap.get(period).add(internalAllPackagesIndex);
			}
			logcat.info("loadState(): finished");
		}
	}
	
	private int endPeakHour(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		// Looks one hour back so that a tick at the start of the hour after the peak finds the
		// peak's day and last hour. For example, a tick at 00:00 checks the previous day's hour
		// 23. Returns 0 when that day has no peak entry.
		c.setTimeInMillis(timeInMillis - 3600000L);
		int endAggPeakHour =0;
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int intArray[] = peakValues.get(weekdayCheck);
		if(intArray != null)
		endAggPeakHour =intArray[1];
		return endAggPeakHour;
	}

	/** Reads the conf file.
	 */
	public void readConf() {
		boolean haveConfFile = false;
		ConfFile confFile = null;
                Vector<String> ipTypesList = null, topEntriesList = null;
                ipTypes = new ArrayList<Integer>();
		try {
			confFile = new ConfFile(configDir + File.separator + CONF_FILE_NAME);
			confFile.readConfFile();
			haveConfFile = true;
		} catch (FileNotFoundException e) {
			logcat.error("readConf(): caught FileNotFoundException", e);
		} catch (IOException e) {
			logcat.error("readConf(): caught IOException", e);
		}
		// from this point on, base configuration on presence of conf file, or lack thereof
		if (haveConfFile) {logcat.debug("readConf(): found conf file");
			
				topEntriesList = confFile.getPropertyList("config", "num_top_entries");
			numServices = confFile.getIntParam("config","num_services", 32);
			
			// The internal "all services" slot is one past the configured services, for example 32
			// gives index 32 and numServices 33. processRDR rejects svc >= numServices-1, so RDRs
			// never land in that slot directly.
			internalAllServicesIndex = numServices;
			// We have numServices+1 services to count
			numServices++;

			//Following values are used to define a new aggragation level : package level.
			aggPackageLevel = confFile.getBooleanParam("config", "agg_pkg_level", false);
			avgPkgs = confFile.getIntParam("config", "avg_pkgs_per_subsc", 2);
			numOfPackages =confFile.getIntParam("config", "num_packages",5);

			//Following values are used to define an aggragation level : IP Type level.
			aggIpTypeLevel = confFile.getBooleanParam("config", "agg_ip_type_level", false);

			if (aggIpTypeLevel) {
			  ipTypesList = confFile.getPropertyList("config", "ip_types");
			  numOfIpTypes = ipTypesList.size();
			  if (numOfIpTypes == 0) {
			    for (int value: Common.DFLT_IP_TYPES) {ipTypes.add(value);}
                          } else {
                            for (String value: ipTypesList) {ipTypes.add(Integer.parseInt(value));} 
                          }
			  // The all-IP-types value is one above the highest configured type and is put at list
			  // position 0. processRDR stores positions, not raw values. For example, types [4, 6]
			  // give the list [7, 4, 6], type 6 maps to 2 and an unknown type maps to 0.
			  internalAllIpTypesIndex = Collections.max(ipTypes)+1;
			  ipTypes.add(0,internalAllIpTypesIndex);
			  ++numOfIpTypes;
			}
			else { 
                          // Without IP-type aggregation the list holds only the value 1, so every
                          // RDR maps to position 0.
                          internalAllIpTypesIndex = 1; 
                          ipTypes.add(internalAllIpTypesIndex);
                          ++numOfIpTypes;
			}

			// The internal all-packages index is one past the configured count, for example 5
			// gives index 5 and a count of 6. Lists for periods 0 and 1 start with that index.
			internalAllPackagesIndex = numOfPackages;
			numOfPackages++;
			packageListMap =new HashMap<Integer, List<Integer>>();
			packageListMap.put(0,new ArrayList<Integer>());
			packageListMap.put(1,new ArrayList<Integer>());
			packageListMap.get(0).add(internalAllPackagesIndex);
			packageListMap.get(1).add(internalAllPackagesIndex);

			consumptionIgnoreLimit = confFile.getLongParam("rdr", "consumption_ignore_limit", 45000000);
			divideCons1024 = confFile.getBooleanParam("rdr","divide_1024", false);
		    nameOfTotalSub = confFile.getStringParam("db", "name_of_total_subs", "(total)");
			csvFileNameFormat = confFile.getStringParam("csv", "file_name_format", "yyyy-MM-dd_HH-mm-ss'.csv'");
			csvDirName = confFile.getStringParam("csv", "dir_name", "~/cm/adapters/TAAdapter/csvfiles");
		    writeCSVHeaders = confFile.getBooleanParam("csv","write_headers", false);
		    csvIsActive = confFile.getBooleanParam("csv","active", true);
		    // Only the first character of each separator string is used.
		    csvMetricSep = confFile.getStringParam("csv", "metric_separator", ",").charAt(0);
			csvServiceSep = confFile.getStringParam("csv", "service_separator", ",").charAt(0);
	            	csvPkgSep = confFile.getStringParam("csv", "pkg_separator", ",").charAt(0);
		        csvIpTypeSep = confFile.getStringParam("csv", "ip_type_separator", ",").charAt(0);
			allServicesIndex = confFile.getIntParam("config", "all_services_index",
					Common.DFLT_ALL_SERVICES_INDEX);
			allPackagesIndex = confFile.getIntParam("config", "all_packages_index",
					Common.DFLT_ALL_PACKAGES_INDEX);
	                allIpTypesIndex = confFile.getIntParam("config", "all_ip_types_index",
                                        Common.DFLT_ALL_IP_TYPES_INDEX);

		    saveStateIsActive = confFile.getBooleanParam("state save","active", true);
			    stateFileName = confFile.getStringParam("state save", "file_name", "taadapter.sav");
			timeBase = confFile.getStringParam("config", "time_base", "00:00");
			ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 5000);
			dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout", 60);
			dbTemplateFile = confFile.getStringParam("db", "db_template_file", "main.vm");
			dbTemplateDir = confFile.getStringParam("db", "db_template_dir", Common.DFLT_DB_TEMPLATE_DIR);
			blockingConnects = confFile.getBooleanParam("db", "blocking_connects", true);
			connectionTimeout = confFile.getIntParam("db", "connection_timeout", 0);
			batchSize = confFile.getIntParam("db", "batch_size", 10);
			transSize = confFile.getIntParam("db","transaction_size",15);
			connectionWaitPeriod = confFile.getIntParam("db", "connection_wait_period", 10);
			    appConfFile = confFile.getStringParam("app", "app_conf_file", "dbtables.xml");
			    appDtdFile = confFile.getStringParam("app", "app_dtd_file", "dbtables.dtd");
			    appConfDir = confFile.getStringParam("app", "app_conf_dir", Common.DFLT_APP_CONF_DIR);
			    fieldSubs = confFile.getPropertyList("rdr", "field_subs");
			    fieldSvc = confFile.getPropertyList("rdr", "field_svc");
			    fieldUp = confFile.getPropertyList("rdr", "field_up");
			    fieldDown = confFile.getPropertyList("rdr", "field_down");
			    fieldSess = confFile.getPropertyList("rdr", "field_sess");
			    fieldSec = confFile.getPropertyList("rdr", "field_sec");
		            fieldPkg = confFile.getPropertyList("rdr", "field_pkg");
                            fieldIpType = confFile.getPropertyList("rdr", "field_ip_type");
			    tableName = confFile.getStringParam("rdr", "table_name", "NUR");
			// load cumulative cumulativeConfig 
			CumulDistReport.loadCumulativeConfig(confFile);
			// Read things that depend on agg period initial value## 
			Vector<String> lens= confFile.getPropertyList("config", "agg_lengths");
			// An empty agg_lengths falls back to the default lengths and top-entry counts.
			if (lens.size() == 0) {
				aggLengths = Common.DFLT_AGG_LENGTHS;
				numPeriods = aggLengths.length;
				numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
			} else {	
				logcat.debug("readConf(): found agg_lengths");
				numPeriods = lens.size();
				aggLengths = new int[numPeriods];
				// Generate Default numTopEntriesArr Array in case of improper Value entered in conf
				numTopEntriesArr = new int[numPeriods];
				for (int i = 0; i < numPeriods; i++) {
				    try { 
					   aggLengths[i] = Integer.parseInt(lens.get(i));
					   logcat.debug("readConf(): adding length " + aggLengths[i]);
					   numTopEntriesArr[i] = Integer.parseInt(topEntriesList.get(i));
					   logcat.debug("readConf(): adding numTopEntriesArr " + numTopEntriesArr[i]);
                    } catch(RuntimeException e) {
                         logcat.error("TAAdapter->readconf(): Error initializing aggLengths and numTopEntriesArr. Using default ", e);
                         aggLengths = Common.DFLT_AGG_LENGTHS.clone();
                         numPeriods = aggLengths.length;
                         numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR; 
                         break;
                    }    
				}
				// verify that each agg period is a multiple of the previous one and at increasing order
				java.util.Arrays.sort(aggLengths);
				for (int i = 1 ; i < aggLengths.length ; i++) {
					if (aggLengths[i] <= aggLengths[i-1]  ||  aggLengths[i] % aggLengths[i-1] != 0) {
						int badLen = aggLengths[i];
						// Rounds a length up to the next multiple of the previous one. For
						// example, 15 then 40 gives 40 + 15 - 10 = 45. An equal pair 15, 15 gives
						// 15 + 15 - 0 = 30. Because lengths are sorted first and fixed in order,
						// each later check sees the already-rounded value.
						aggLengths[i] += aggLengths[i-1] - (aggLengths[i] % aggLengths[i-1]);
						logcat.debug("readConf - agg len " + badLen + " rounded up to " + aggLengths[i] +
								" to be a multiple of " + aggLengths[i-1]);
					}
				}
			}
			
			//Generate Peak agg values
		    try {
		    	   aggEnabled=confFile.getBooleanParam("peak_hours", "active", false);
		    	   if(aggEnabled) {
		    	    // The peak period takes the slot after the regular periods. numPeriods counts
		    	    // this slot but aggLengths.length does not, so loops bounded by
		    	    // aggLengths.length never touch it.
		    	    peakAggrIndex=numPeriods;
		    	    numPeriods++;
		    	    numTopPeakEntries = confFile.getIntParam("peak_hours", "num_top_entries", 500);
		    	    peakCumulativeEnabled=confFile.getBooleanParam("peak_hours", "cumulative", false);
		    	    // The array is rebuilt with one extra slot: regular entries are read again
		    	    // from num_top_entries and the peak slot takes its own limit, default 500.
		    	    numTopEntriesArr = new int[numPeriods];
		    	    for(int i=0;i<peakAggrIndex;i++) {
		    	    	numTopEntriesArr[i] = Integer.parseInt(topEntriesList.get(i));
		    	    	logcat.debug("readConf(): adding numTopEntriesArr " + numTopEntriesArr[i]);
		    	    }
		    	    numTopEntriesArr[peakAggrIndex] = numTopPeakEntries;
		    		long timestamp =System.currentTimeMillis();
		    		packageListMap.put(peakAggrIndex,new ArrayList<Integer>());
		    		packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
		    		Properties confPeakEntries = confFile.getSection("peak_hours");
		    		if(confPeakEntries != null) {
		    			// Every remaining key of the section is read as a day specification, so
		    			// the three option keys are removed first.
		    			confPeakEntries.remove("active");confPeakEntries.remove("cumulative");confPeakEntries.remove("num_top_entries");
		    			readPeakEntries(confPeakEntries);
		    		}
		    		// If the adapter starts inside a peak window, peak collection begins at once
		    		// instead of waiting for the window's start hour.
		    		boolean isPeakHour = isAggInPeak(timestamp);
		    		if (isPeakHour) { peakProcessStart=true;}
		    	}     
		    }catch(Exception ex) {
		    	peakAggrIndex=-1;
		    	aggEnabled=false;
		    	numPeriods=aggLengths.length;
		    	logcat.error("Error parsing peak hours entries." + "Disabling the peak hours feature ", ex);
		    }
			
		} else {
			numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
			numServices = 32;

			// We have numServices+1 services to count
			internalAllServicesIndex = numServices;
			numServices++;
			aggPackageLevel = false;
			avgPkgs = 2;
			numOfPackages =5;
                        internalAllPackagesIndex = numOfPackages;
			numOfPackages++;

			// Pre-increment: from a count of 0 this gives index 1 and a count of 1, the same as
			// the conf-file branch.
			internalAllIpTypesIndex = ++numOfIpTypes;
                        ipTypes.add(internalAllIpTypesIndex);
                        consumptionIgnoreLimit = 45000000L;
			divideCons1024 = false;
			nameOfTotalSub = "(total)";
			csvFileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";
			csvDirName = "~/cm/adapters/TAAdapter/csvfiles";
			writeCSVHeaders = false;
		    csvIsActive = true;
			csvMetricSep = ",".charAt(0);
			csvServiceSep = ",".charAt(0);
                        csvPkgSep = ",".charAt(0);
                        csvIpTypeSep = ",".charAt(0);
			allServicesIndex = Common.DFLT_ALL_SERVICES_INDEX;
			allPackagesIndex = Common.DFLT_ALL_PACKAGES_INDEX;
			allIpTypesIndex = Common.DFLT_ALL_IP_TYPES_INDEX;
		    saveStateIsActive = true;
		    stateFileName = "taadapter.sav";
			timeBase = "00:00";
			dbOperationsTimeout = 60;
			dbTemplateFile = "main.vm";
			dbTemplateDir = Common.DFLT_DB_TEMPLATE_DIR;
			blockingConnects = true;
			connectionTimeout = 0;
			batchSize = 10;
			transSize = 15;
			connectionWaitPeriod = 10;
			appConfFile = "dbtables.xml";
			appDtdFile = "dbtables.dtd";
			appConfDir = Common.DFLT_APP_CONF_DIR;
			fieldSubs = Common.DFLT_FIELD_SUBS;
			fieldSvc = Common.DFLT_FIELD_SVC;
			fieldUp = Common.DFLT_FIELD_UP;
			fieldDown = Common.DFLT_FIELD_DOWN;
			fieldSess = Common.DFLT_FIELD_SESS;
			fieldSec = Common.DFLT_FIELD_SEC;
		        fieldPkg = Common.DFLT_FIELD_PKG;
	                fieldIpType = Common.DFLT_FIELD_IP_TYPE;
			tableName = "NUR";
			// Read things that depend on agg period initial value## 
			aggLengths = Common.DFLT_AGG_LENGTHS;
			numPeriods = aggLengths.length;
			packageListMap =new HashMap<Integer, List<Integer>>();
			packageListMap.put(0,new ArrayList<Integer>());
			packageListMap.put(1,new ArrayList<Integer>());
			packageListMap.get(0).add(internalAllPackagesIndex);
			packageListMap.get(1).add(internalAllPackagesIndex);
		}

	}

	private void readPeakEntries(Properties confPeakEntries) {
		
	     HashMap<String, Integer> daysMapping = new HashMap<String, Integer>();
	     String[] daysInWeek = new String[] { "SUN", "MON","TUE","WED","THU","FRI","SAT" };
	      for (int i = 1; i <= 7; i++) {
	            daysMapping.put(daysInWeek[i - 1], i);
	       }
	              peakValues = new HashMap<Integer, int[]>(7);
	                 Iterator<Object> itr= confPeakEntries.keySet().iterator();
	                 while(itr.hasNext()) {
	                           String days = (String) itr.next();
	                            String hours=confPeakEntries.getProperty(days);
	                            if(days.contains("-")) {
	                                  StringTokenizer st = new StringTokenizer(days,"-");
	                                         String strMinValue= st.nextToken().toUpperCase().trim();
	                                         String strMaxValue=st.nextToken().toUpperCase().trim();
	                                         // A range starting on SAT or ending on SUN wraps past
	                                         // the end of the week: both end days and the days
	                                         // between get the hours, for example "SAT-SUN" sets
	                                         // days 7 and 1, "FRI-SUN" 6, 7 and 1. Other ranges
	                                         // are inclusive, for example MON-FRI sets 2 to 6,
	                                         // using Calendar.DAY_OF_WEEK numbering where SUNDAY
	                                         // is 1.
	                                         if(strMinValue.equalsIgnoreCase("SAT") || strMaxValue.equalsIgnoreCase("SUN")){                                  
	                                               for (int m = daysMapping.get(strMinValue) % 7 + 1;
	                                                       !strMinValue.equals(strMaxValue) && m != daysMapping.get(strMaxValue); m = m % 7 + 1) {
	                                                    peakValues.put(m, stringArraytoIntArrayConversion(hours.split("-")));
	                                               }
	                                               peakValues.put(daysMapping.get(strMinValue), stringArraytoIntArrayConversion(hours.split("-")));
	                                               peakValues.put(daysMapping.get(strMaxValue), stringArraytoIntArrayConversion(hours.split("-")));                                   
	                                            } else {
	                                               int min=daysMapping.get(strMinValue); int max=daysMapping.get(strMaxValue);
	                                               for(int m=min;m<=max;m++) {                          
	                                                    peakValues.put(m , stringArraytoIntArrayConversion(hours.split("-")));
	                              }                                                                                 
	                            }
	                        } else {
	                               // A day name not in the mapping yields a null key, and in a
	                               // range it fails on unboxing. Either way it ends in readConf's
	                               // catch.
	                               peakValues.put(daysMapping.get(days.toUpperCase().trim()), stringArraytoIntArrayConversion(hours.split("-")));                           
	                        }
	                 }
	             }

	/**
	 * "18-20" gives [18, 20] and "18" gives [18, 18]. More than two parts exceed the fixed
	 * two-element array and throw, which the caller in readConf catches by disabling peak hours.
	 */
	private int[] stringArraytoIntArrayConversion(String[] hours) {
		int[] intArray=new int[2];
		  for(int i=0;i<hours.length;i++) {
		      intArray[i]=Integer.parseInt(hours[i].trim());            
		 }
		if(hours.length==1) {
		      intArray[1] = intArray[0];
		}
		return intArray;
	}

	boolean isAggInPeak(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = c.get(Calendar.HOUR_OF_DAY);
		boolean peakValue =false;
		int intArray[] = peakValues.get(weekdayCheck);
		if(intArray != null) {
			// Peak length in minutes, for example 18-20 gives 3 * 60 = 180. This static value is
			// used by getAggPeriodDurationMsec and insertTopsToDB for the peak period. If the end
			// is before the start, the value stays non-positive and is not multiplied.
			peakAggLength =(intArray[1]-intArray[0])+1;
			if(peakAggLength>0) {peakAggLength *=60;}
			if(weekdayHourCheck >=intArray[0] && weekdayHourCheck<=intArray[1]) {
				peakValue =true;
			}
		}
		return peakValue;
	}
	boolean isStartOfPeak(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = c.get(Calendar.HOUR_OF_DAY);
		boolean peakValue =false;
		int intArray[] = peakValues.get(weekdayCheck);
		if(intArray != null && weekdayHourCheck==intArray[0]) {
			peakValue =true;         
		}
		return peakValue;
	}
	boolean isEndOfPeakHour(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		// Same one-hour shift: for peak 18-20, the tick at 21:00 sees hour 20 and reports the end
		// of peak.
		c.setTimeInMillis(timeInMillis - 3600000L);
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = c.get(Calendar.HOUR_OF_DAY);
		boolean peakValue =false;
		int intArray[] = peakValues.get(weekdayCheck);
		if(intArray != null && weekdayHourCheck==intArray[1]) {
			peakValue =true;		     
		}
		return peakValue;
	}

		/** Resets adapters output. At present nothing needs to be done.
	 * @return null
	 */
	public String resetOutputs() {
		return null;
	}

	/** Action that is performed when the application terminates.
	 * closes the database inserters and saves the state
	 * @return a message with the time it took to save the state
	 */
	public String shutdownAction() {
		// Both arrays are sized numPeriods in loadConfFiles, so one index covers both.
		for (int i = 0; i < inserters.length; i++) {
			if (inserters[i] != null) inserters[i].close();
			if (cumulInserters[i] != null) cumulInserters[i].close();
		}
		long now = System.currentTimeMillis();
		/** Save the state of the last partial period that precedes shutdown. */
		synchronized (bufferAccessLock) {
			// Index -1 makes loadState replay every period from 0 on the next start.
			saveState(-1, now);
		}
		return "shutdownAction done, saving the state took " + (System.currentTimeMillis() - now)/1000 + " seconds";
	}

	/**
	 * Start the adapter.
	 */
	public void start() {
		processing = true;
		// Runs until stop() clears the flag. A null RDR just loops again, and any Throwable is
		// logged so one bad RDR does not end the loop.
		while (processing) {
			try {
				EncodedRDR rdr;
				rdr = getRDR();
				if (rdr != null) {
					// An RDR with another tag is only logged and is still processed.
					if (rdr.getTag() != NUR_TAG) {
						logcat.warn("start() - received non-NUR tagged RDR" + rdr.getTag());
					}
					// Shares bufferAccessLock with aggregation, so a flush never sees a
					// half-applied RDR.
					synchronized (bufferAccessLock) {
						processRDR(rdr);
					}
				}
			} catch (Throwable t) {
				logcat.error("start() - caught exception", t);
			}
		}
	}

	/**
	 * Sets flag that indicates that the component needs to be stopped.
	 */
	public void stop() {
		logcat.debug("stop() - attempting to stop");
		processing = false;
	}

	public String toString() {
		return "TA adapter";
	}

	//protected methods
	/**
	 * Calculates the time when the first action should be performed considering the BeseStartTime
	 * @param aggInterval
	 * @return
	 */
	private Date calcAggStart(int aggInterval) {
		Date aggStart;
		try {
			// timeBase is placed on today's date and advanced by whole intervals until it is no
			// longer before now. For example, 00:00 with 15 min at 10:07 gives 10:15. A bad
			// timeBase returns null.
			Date when = new SimpleDateFormat("H:m").parse(timeBase);
			Calendar c = Calendar.getInstance();
			int d = c.get(Calendar.DATE);
			int m = c.get(Calendar.MONTH);
			int y = c.get(Calendar.YEAR);
			c.setTime(when);
			c.set(Calendar.DATE, d);
			c.set(Calendar.MONTH, m);
			c.set(Calendar.YEAR, y);
			logcat.info("agg REQUESTED begin date: " + c.getTime());
			while (c.before(Calendar.getInstance())) c.add(Calendar.MINUTE, aggInterval);
			aggStart = c.getTime(); logcat.info("agg begin date: " + aggStart);
		} catch (ParseException pe) {
			logcat.error(pe);
			aggStart = null;
		}
		return aggStart;
	}

	/** resets arrays and updates statistics */
	private void clearState() {
		logcat.debug("clearState - making new allStats and topsStore");
		allStats = new SubStatsCollection();
		logcat.debug("clearState - done");
	}

	/**
	 * Creates an inserter using DBTable configuration
	 * 
	 * @param spec DBTable configuration
	 * @param jarLocationDir directory where the file is located
	 * @return a DbInserter instance, connected to the DB
	 * @throws SQLException
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	private DbInserter createDbInserter(DBTable spec, String jarLocationDir)
	throws SQLException, IOException, InterruptedException, Exception {
		DbInserter inserter;
		// Retries every connectionWaitPeriod seconds while at least one wait period remains before
		// the deadline, then rethrows. For example, with a 60 s timeout and 10 s waits, it stops
		// retrying after about 50 s. A timeout of 0 means a single attempt.
		if (connectionTimeout != 0) {
			long whenToStopMillis = System.currentTimeMillis() + (1000 * connectionTimeout);
			while (true) {
				try {
					inserter = new DbInserter(spec, tablesConf.getDbInfo(),
							dbOperationsTimeout, jarLocationDir, 0, 0, 0, blockingConnects);
					logcat.debug("created inserter for " + spec.getDbtabname());
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() < whenToStopMillis - (1000 * connectionWaitPeriod)) {
						logcat.debug("caught exception in DB connection - continuing looping on " +
								spec.getDbtabname(), e);
						Thread.sleep(1000 * connectionWaitPeriod);
					} else {
						throw e;
					}
				}
			}
		} else {
			inserter = new DbInserter(spec, tablesConf.getDbInfo(),
					dbOperationsTimeout, jarLocationDir, 0, 0, 0, blockingConnects);
		}
		return inserter;
	}

	/**
	 * Creates a Runnable object to be used when inserting the top session aggregation
	 * timestamp. The specific runnable returned inserts entries to
	 * the DB for a given aggLengthIndex.
	 * 
	 * @param inserter DbInserter object, connected to the DB
	 * @param toBeInserted List containing the data to be inserted
	 * @param entriesToInsert maximal number of rows to insert
	 * @return a Runnable object
	 */
	private static Runnable createInserterTask(
			final DbInserter inserter, final LinkedList<Object[]> toBeInserted, final int entriesToInsert)
	{
		Runnable inserterTask = new Runnable() {
			public void run() {
				Iterator<Object[]> itToBeInserted = toBeInserted.iterator();
				int rowCount = 0;
				Object[] row = null;
				while (itToBeInserted.hasNext() && rowCount < entriesToInsert) {
					row = itToBeInserted.next();
					try {
						// The counter is incremented before the insert, so failed rows still count
						// toward entriesToInsert and the batch boundaries.
						rowCount++;
						inserter.insert(row);
					} catch (SQLException e) {
						logcat.error("insertTopsToDB - failed: i=" + rowCount +
								" mtr=" + row[1] + " svc=" + row[2] +
								" timestamp=" + row[3] + " aggLength=" + row[4] +
								" sub=" + (String)row[5] + " consumption=" + row[6],
								e);
					}

					// execute every so many rows
					try {
						// Executes every batchSize rows and commits every batchSize*transSize
						// rows, and does both after the last row. For example, with 10 and 15 it
						// executes at 10, 20 and so on, and commits at 150, 300 and at the end.
						boolean noMoreRows = (!itToBeInserted.hasNext()) || rowCount >= entriesToInsert;
						// right now, rowCount is at the index that comes after the last row inserted
						boolean endOfBatch = (rowCount % batchSize == 0);
						if (endOfBatch || noMoreRows) {
							inserter.executeBatch();
						}
						// commit every so many rows
						boolean endOfTransaction = (rowCount % (batchSize * transSize) == 0);

						if (endOfTransaction || noMoreRows) {
							inserter.commitBatch();
						}
					} catch (SQLException e) {
						logcat.error("insertTopsToDB - executeBatch/commit failed ", e);
					}
				}
				if (row == null) {
					logcat.info("insertTopsToDB - no rows inserted");
				} else {
					logcat.info("insertTopsToDB - finished to insert to the DB async for aggLength=" + row[4]);
				}
			}
		};
		return inserterTask;
	}

	/**
	 * Builds the array parameter to be used when inserting the top session
	 * aggregation. RDR timestamp is also added for each aggregation. The
	 * specific array returned is applicable for a given aggPeriodIndex.
	 * 
	 * @param recSource The record source
	 * @param timestamp The timestamp
	 * @param aggPeriodIndex The index depicting aggLength value
	 * @param aggLength number of minutes in the agg period
	 * @param sub The subscriber ID object
	 * @param consumption The consumption value for the sub
	 * @param valSvc The value of service
	 * @param valMtr The value of metric
	 * @param valPkg The value of package
	 * @param valIpType The value of IP type
	 * @return an array of Objects ready for insertion into the DB
	 */
	static Object[] createTopsRowObjArray(Integer recSource, Timestamp timestamp, int aggPeriodIndex,
			Integer aggLength, String sub, long consumption, Object valSvc, Object valMtr, Object valPkg, Object valIpType) {
		// The array is sized from the inserter's column count, while indexes 0-8 are filled here.
		// The table therefore needs at least nine columns, and the error log in createInserterTask
		// reads this layout.
		Object[] vals = (Object[])Array.newInstance(Object.class, inserters[aggPeriodIndex].getNumColumns());
		vals[0] = recSource;
		vals[1] = valMtr;
		vals[2] = valSvc;
		vals[3] = timestamp;
		vals[4] = aggLength;
		vals[5] = sub;
		vals[6] = consumption;
		vals[7]=valPkg;
                vals[8]=valIpType;
		return vals;
	}

	/**
	 * Returns the duration in msec of an aggregation period, specified by its index.
	 * 
	 * @param aggPeriodIndex index of the aggregation period
	 * @return the duration in msec of the aggregation period
	 */
	static int getAggPeriodDurationMsec(int aggPeriodIndex) {
		if(aggPeriodIndex != peakAggrIndex) {
			// Converts minutes to milliseconds in int, for example 1440 gives 86,400,000. The peak
			// period uses the length computed by isAggInPeak.
			return (int) Math.min(aggLengths[aggPeriodIndex] * 60L * 1000, Integer.MAX_VALUE);
		}else {
			return(peakAggLength * 60 * 1000); 
		}
	}        	

	// private methods
	private int getNumKnownSubs() {
		return allStats.getNumKnownSubs();
	}

	/** Initializes the db */
	private void initDB() {
		logcat.debug("init - associating tags with table configs");
		Iterator iter = tablesConf.getTablesIterator();
		while (iter.hasNext()) {
			DBTable spec = (DBTable)iter.next();
			// Tables with aggperiod -1 get no inserter. A -2 table is kept only when peak hours
			// are enabled; otherwise it is dropped below.
			boolean isNotAggTable = spec.getAggperiod() == -1;

			if (isNotAggTable) {
				logcat.debug("init - skipping dbInserter for table " + spec.getDbtabname() +
				" - aggperiod=-1 indicates non-agg table");
				continue;

			}
			try {
				logcat.debug("init - creating dbInserter for table " + spec.getDbtabname());
				String jarLocationDir = configDir + File.separator + dbTemplateDir;
				DbInserter inserter = createDbInserter(spec, jarLocationDir);
				// Cumulative tables go to a separate array indexed the same way as the regular
				// inserters.
				boolean isCumulative = spec.getOptions().containsKey("cumulative");
				int insIdx = -1;
				insIdx = spec.getAggperiod();
				// aggperiod -2 marks the peak hours table, which gets the last inserter slot
				if (isCumulative) {
					if(insIdx == -2 && peakAggrIndex>-1) {
							insIdx=cumulInserters.length-1;
							peakCumulDbInserterIndex =insIdx;
					}
					if(insIdx >-2 && insIdx < cumulInserters.length) {
					cumulInserters[insIdx] = inserter;
			        } else {
						inserter.close();
			        }
				} else {
					if(insIdx == -2 && peakAggrIndex>-1) {
					    	insIdx=inserters.length-1;
					    	peakDbInserterIndex =insIdx;
					}
					if(insIdx >-2 && insIdx < inserters.length) {
					inserters[insIdx] = inserter;
			        } else {
						inserter.close();
			        }
				}
			} catch (Exception e) {
				logcat.error("init - got Exception, not dealing with table  " + spec.getDbtabname(), e);
			}
		}
	}

	private void initNURFieldIndexes() throws ConfigurationException {
		boolean foundNUR = false;
		logcat.debug("initNURFieldIndexes - starting");
		indexSubs = indexSvc = indexUp = indexDown = indexSess = indexSec = indexPkg = indexIpType = -1;
		for (Iterator iter = tablesConf.getTablesIterator(); iter.hasNext();) {
			DBTable spec = (DBTable)iter.next();
			logcat.debug("initNURFieldIndexes - looking at table " + spec.getName());
			// Only the first table whose name equals tableName is used; the loop breaks after it.
			if (!spec.getName().equals(tableName)) continue;
			foundNUR = true;
			List fields = spec.getFields();
			for (int i = 0; i < fields.size(); i++) {
				DBColumn col = (DBColumn)fields.get(i);
				String colName = col.getName();
				logcat.debug("initNURFieldIndexes - found field " + colName +
						" type " + col.getType() + " id " + col.getId());
				// Field IDs become array positions in parseFieldArray, for example ID 3 becomes
				// index 0.
				try {   // The ID in the conf file starts from 3. So we need to subtract 3 from the ID to get index
					if (fieldSubs.contains(colName))				indexSubs = Integer.parseInt(col.getId()) - 3;
					else if (fieldSvc.contains(colName))		indexSvc = Integer.parseInt(col.getId()) - 3;
					else if (fieldUp.contains(colName))			indexUp = Integer.parseInt(col.getId()) - 3;
					else if (fieldDown.contains(colName))		indexDown = Integer.parseInt(col.getId()) - 3;
					else if (fieldSess.contains(colName))		indexSess = Integer.parseInt(col.getId()) - 3;
					else if (fieldSec.contains(colName))		indexSec = Integer.parseInt(col.getId()) - 3;
					else if (fieldPkg.contains(colName))		indexPkg = Integer.parseInt(col.getId()) - 3;
                    else if (fieldIpType.contains(colName))		indexIpType = Integer.parseInt(col.getId()) - 3;
				} catch (NumberFormatException e) {
					logcat.error("initNURFieldIndexes - error parsing field ID in index " + i, e);
				}
			}
			break;
		}
		// Only the subscriber and service fields are required. A missing metric field only logs a
		// warning and reads as 0 in processRDR.
		if (!foundNUR) {
			logcat.error("initNURFieldIndexes - could not find NUR table!");
			throw new ConfigurationException("could not find NUR table");
		} else if (indexSubs == -1) {
			logcat.error("initNURFieldIndexes - could not find index of subscriber field in NUR!");
			throw new ConfigurationException("could not find index of subscriber field in NUR");
		} else if (indexSvc == -1) {
			logcat.error("initNURFieldIndexes - could not find index of service(counter) field in NUR!");
			throw new ConfigurationException("could not find index of service(counter) field in NUR");
		}
		String note = "indexes of subs/svc/up/down/sess/sec are: " + indexSubs + "/" +
		indexSvc + "/" + indexUp + "/" + indexDown + "/" + indexSess + "/" + indexSec;
		if (indexUp == -1 || indexDown == -1 || indexSess == -1 || indexSec == -1) {
			logcat.warn("initNURFieldIndexes - " + note);
		} else {
			logcat.debug("initNURFieldIndexes - " + note);
		}
	}

	private void insertTopsToDB(int aggPeriodIndex, long curTimeMill)
	throws SQLException {
		long startTime = System.currentTimeMillis();
		DbInserter inserter = inserters[aggPeriodIndex];
		
		// generic inputs (for each row/table that we insert into the DB)
		final Integer recSource = new Integer(0);
		final Timestamp timestamp = new Timestamp(curTimeMill);
		final Integer aggLength;
		if(aggPeriodIndex != peakAggrIndex) {
			aggLength = new Integer(aggLengths[aggPeriodIndex]);
		} else {
			aggLength = new Integer(peakAggLength );
		}
		logcat.info("insertTopsToDB - the number of the known subscribers is " + getNumKnownSubs());
		logcat.debug("insertTopsToDB - using new aggregation mode");
		try {
			CumulDistReport report = new CumulDistReport(recSource, timestamp,
				aggPeriodIndex, aggLength);
			report.insertCumulToDb(allStats, this);
		} catch (Exception e) {
			logcat.error("insertTopsToDB - got exception", e);
		}
		// The highest period keeps its stats here; they are dropped by clearState in
		// doAggForPeriod. Lower periods zero only their own slot.
		if (aggPeriodIndex == (aggLengths.length - 1)) {
			logcat.debug ("insertTopsToDB - after insertion to highest period, not clearing stats");
		} else {
			logcat.debug ("insertTopsToDB - after insertion to non-highest period, clearing stats");
			allStats.zeroStatsForPeriod(aggPeriodIndex);
		}

		logcat.debug("insertTopsToDB for period=" + aggPeriodIndex + ": xxx Bench - " +
				"insertion took " + (System.currentTimeMillis() - startTime)/1000 +
				" seconds");
	}

	private void loadConfFiles() throws IOException {
		 readConf() ;
		for (int i = 2; i < aggLengths.length; i++) {
			packageListMap.put(i, new ArrayList<Integer>());
			packageListMap.get(i).add(internalAllPackagesIndex);
		}
		// The arrays are sized after readConf because numPeriods may include the peak slot.
		inserters = new DbInserter [numPeriods];
		cumulInserters = new DbInserter [numPeriods];
		String templateDir = configDir + File.separator + dbTemplateDir;
		logcat.debug("init - creating dbtables conf parser");
		tablesConf = new RdrsConfParser();
		try {
			logcat.debug("init - calling init from template on teblesConf");
			// Directly take dbtables.xml file from conf file dr
			tablesConf.initFromAppConf(configDir + File.separator + appConfDir,
					appConfFile, appDtdFile);
			tablesConf.initFromTemplate(templateDir, dbTemplateFile);
		} catch (Exception e1) {
			logcat.error("JDBCAdapter init () - got Exception", e1);
			// Only the message of the parser exception is kept in the IOException.
			throw new IOException (e1.getMessage());
		}
	}

	/** Parses NUR and updates statistics */
	private void processRDR(EncodedRDR rdr) {
		long volUp = 0, volDown = 0, sessions = 0, seconds = 0;
		Object []rdrVals = rdr.parseFieldArray();
		String subName = (String)rdrVals[indexSubs];
		
		
		int svc = ((Integer)rdrVals[indexSvc]).intValue();
		int pkg;
		//if package level aggregation is enabled then read it from the RDR.
		if(aggPackageLevel) {
			// Package and IP type are read only when their aggregation level is on. Otherwise
			// everything goes to the internal "all" entries.
			pkg = ((Integer)rdrVals[indexPkg]).intValue();
		} else {
			pkg = internalAllPackagesIndex;			
		}
		
                int ipType; 
                if (aggIpTypeLevel) {
                  ipType = ((Integer)rdrVals[indexIpType]).intValue();
                  // Stores the list position rather than the raw type value. Types not in the list
                  // count under position 0.
                  if (ipTypes.contains(ipType)) { 
                      ipType = ipTypes.indexOf(ipType);
                  } else ipType = ipTypes.indexOf(internalAllIpTypesIndex); 
                } else  ipType = ipTypes.indexOf(internalAllIpTypesIndex); 

                // gracefully handle missing metric RDR fields
                volUp = indexUp == -1 ? 0 : ((Number)rdrVals[indexUp]).longValue();
                volDown = indexDown == -1 ? 0 : ((Number)rdrVals[indexDown]).longValue();
                sessions = indexSess == -1 ? 0 : ((Number)rdrVals[indexSess]).longValue();
                seconds = indexSec == -1 ? 0 : ((Number)rdrVals[indexSec]).longValue();
		
		/**
		 * Add to DB data structures of packages at every new RDR read : so that the data structures always contains the list all pkgs read from RDR.
		 */
		if(!packageListMap.get(0).contains(pkg)) {packageListMap.get(0).add(pkg);}
		if(!packageListMap.get(1).contains(pkg)) {packageListMap.get(1).add(pkg);}
		for (int i = 2; i < aggLengths.length; i++) {
			if(!packageListMap.get(i).contains(pkg)) {packageListMap.get(i).add(pkg);}
		}
		if(peakProcessStart && !packageListMap.get(peakAggrIndex).contains(pkg)) {packageListMap.get(peakAggrIndex).add(pkg);}
		if (svc == allServicesIndex) {
			logcat.error("processRDR: got allServicesIndex(!!) RDR with vals=" +
					subName + "/" + svc + "/" + volUp+ "/" + volDown +
					"/" + sessions + "/" + seconds);
		} else if (svc >= numServices - 1) {
			logcat.warn("processRDR: ignoring RDR with too-high service number, vals=" +
					subName + "/" + svc + "/" + volUp+ "/" + volDown +
					"/" + sessions + "/" + seconds);
		} else if (consumptionIgnoreLimit != 0 && (volUp >= consumptionIgnoreLimit ||
				volDown >= consumptionIgnoreLimit || sessions >= consumptionIgnoreLimit ||
				seconds >= consumptionIgnoreLimit)) {			// CIL-passed rdr
			logcat.debug("processRDR: CIL<RDR with vals " + subName + "/" + svc +
					"/" + volUp + "/" + volDown + "/" + sessions + "/" + seconds);
		} else {
			// CIL-approved rdr
			/** if this is true, then divide each Consumption reading by 1024	 */
			if (divideCons1024) {
				// Integer division truncates, for example 1500 becomes 1. This runs after the
				// limit check, so the limit applies to raw values. Sessions and seconds are not
				// divided.
				volUp /= 1024;
				volDown /= 1024;
			}
			allStats.updateSubscriber(
						subName, svc, volUp, volDown, volUp + volDown,
						sessions, seconds, pkg,ipType);
		}
		// Counts every parsed RDR, including rejected ones, and feeds the rate timer.
		numRDRsProcessed++;
	}

	/**
	 * Saves the State of the adapter in the file system and in memory.
	 * @param aggPeriodIndex
	 * @param curTimeMill
	 */
	private void saveState(int aggPeriodIndex, long curTimeMill){
		long startTime = System.currentTimeMillis();
		logcat.debug("saveState - starting for period index " + aggPeriodIndex);

		// load data from the aggregation, without clearing the previous state
		State s = new State();
		s.loadFromCurrent(curTimeMill);
		
		// save this state to the previous state and to the disk
		s.saveToFile(aggPeriodIndex,packageListMap);
		logcat.debug("saveState for period index " + aggPeriodIndex + ": xxx Bench - " +
				"saving took " + (System.currentTimeMillis() - startTime)/1000 +
				" seconds");
	}

	/**
	 * Starts the timer that does the aggregation.
	 * 
	 * Note: as written, timers should catch all exceptions, preferably by surrounding
	 * their path with try/catch clauses with no propagation through "throws" clauses.
	 */
	private void startAggTimer() {
		TimerTask aggTask = null;
		int baseInterval = aggLengths[0];
		// Without a valid base start time no aggregation timer is created at all.
		Date baseStart = calcAggStart(baseInterval);
		if (baseStart == null) {
			logcat.error("startAggTimer - problem with aggregation base start time, skipping task creation");
			return;
		}
		logcat.debug("startAggTimer - base interval is " + baseInterval + ", base start time is " + baseStart);
		aggPhases = new int[numPeriods];
		// find the first agg time for each period
		for (int aggPeriodIndex = 1 ; aggPeriodIndex < aggLengths.length ; aggPeriodIndex++) {
			int aggInterval = aggLengths[aggPeriodIndex];
			Date aggStart = calcAggStart(aggInterval);
			if (aggStart == null) {
				logcat.error("startAggTimer - problem with agg start time, skipping task creation for period " + aggPeriodIndex);
				// -1 marks the period inactive, so the timer never decrements or aggregates it.
				aggPhases[aggPeriodIndex] = -1;
				continue;
			}
			logcat.debug("startAggTimer - first agg for period " + aggPeriodIndex + " is " + aggStart);
			// Phase is the number of base ticks until this period's first aggregation, counting
			// the tick at baseStart itself. For example, with a 15 min base, a 60 min period,
			// baseStart 10:15 and aggStart 11:00, the phase is 45/15 + 1 = 4. The timer decrements
			// at 10:15, 10:30, 10:45 and 11:00, so it reaches 0 and aggregates at 11:00. The
			// subtraction is cast to int before the division.
			aggPhases[aggPeriodIndex] = (int)(aggStart.getTime() - baseStart.getTime()) / (baseInterval*60*1000) + 1;
			logcat.debug("startAggTimer - initial phase for period " + aggPeriodIndex + " is " + aggPhases[aggPeriodIndex]);
		}

		aggTask = new AggTimerTask();
		Timer aggTimer = new Timer(/* started as daemon */ true);
		// First fires at baseStart, then every base length in ms, on a daemon thread.
		aggTimer.schedule(aggTask, baseStart, baseInterval * 60 * 1000);
		logcat.debug("startAggTimer - started timer task");
	}
	/**
	 * Runs on every base tick. It decrements the countdowns, aggregates the base period, handles
	 * peak start and end, then aggregates each higher period whose countdown reached 0.
	 */
	private final class AggTimerTask extends TimerTask
	{
		public void run() {
			long now = System.currentTimeMillis();

			/** Handle per-period agg phase countdown */
			for (int aggPeriodIndex = 1 ; aggPeriodIndex < aggLengths.length ; aggPeriodIndex++) {
				if (aggPhases[aggPeriodIndex] > 0) {
					aggPhases[aggPeriodIndex]--;
					logcat.debug("Timer run - phase of period " + aggPeriodIndex +
							" decreased by 1 to " + aggPhases[aggPeriodIndex]);
				}
			}

			/** Handle base period (saving intermediate state) */
			doAggForPeriod(0, now, false);

			/** This code is for peak agg	  */
			if(aggEnabled) {
				// The end of peak is checked before the start, so the peak is flushed once, at the
				// first tick after its last hour, and only if collection had started.
				boolean endOfPeakHour = isEndOfPeakHour(now);
				if(endOfPeakHour&&peakProcessStart) {
					doAggForPeriod(peakAggrIndex, now, false);
					peakProcessStart=false;
				}
				// This is true on every tick within the start hour, not only at its first minute.
				boolean isStartPeakHour= isStartOfPeak(now);
				if(isStartPeakHour) isAggInPeak(now);
				if(isStartPeakHour) peakProcessStart=true;			   
			}

			/** Now handle each higher period */
			for (int aggPeriodIndex = 1 ; aggPeriodIndex < aggLengths.length ; aggPeriodIndex++) {
				if (aggPhases[aggPeriodIndex] < 0) {
					logcat.debug("Timer run - period " + aggPeriodIndex + " is marked as inactive, ignoring" );
					continue;
				} else if (aggPhases[aggPeriodIndex] == 0) {
					logcat.debug("Timer run - time to run aggregation for period " + aggPeriodIndex);
					// restart phase counting for this aggregation period 
					aggPhases[aggPeriodIndex] = ((aggLengths[aggPeriodIndex] / aggLengths[0]));
					doAggForPeriod(aggPeriodIndex, now, false);
				}
			}
		}
	}

	/**
	 * Steps run under bufferAccessLock in this order: CSV dump, state save, DB insertion,
	 * clearing, then the package-list reset. The CSV and the state are written before
	 * insertTopsToDB zeroes this period's stats and before clearState replaces allStats.
	 */
	protected void doAggForPeriod(int aggPeriodIndex, long aggTimeStamp, boolean calledFromLoadState){
		logcat.info("doAggForPeriod - starting for period " + aggPeriodIndex + (calledFromLoadState ? " called from loadState." : ""));

		synchronized (bufferAccessLock) {
			/** dump to CSV file (if there is one to be made for this period */
			if (csvIsActive && aggPeriodIndex == aggIndexWithCSV) {
				allStats.dumpToCSVFile(aggTimeStamp);
			}
			
			/** Save state (if there is one to be made for this period) */
			if (saveStateIsActive && !calledFromLoadState && aggPeriodIndex == aggIndexWithSaveState) {
				// The highest period aggregates later in this same tick and its state is then
				// cleared, so the saved file is removed instead of being written.
				if (aggPhases[aggLengths.length - 1] == 0) {
					logcat.debug("doAggForPeriod - deleting saved state instead of saving because highest period is about " +
					"to be agg'ed");
					State.deleteSavedState();					
				}
				else {
					saveState(aggPeriodIndex, aggTimeStamp);
				}
			}
			
			/** DB insertion (agg processing) */
			try {
				insertTopsToDB(aggPeriodIndex, aggTimeStamp);
			} catch (SQLException e) {
				logcat.error("Timer run: got SQL exception", e);
			}

			// With peak hours on, the peak slot is the last index, so the highest regular period
			// is numPeriods-2. Without it, the highest is numPeriods-1. Internal state is cleared
			// only after that period.
			if(aggEnabled && aggPeriodIndex == (numPeriods - 2) ) {
				if (logcat.isDebugEnabled()) {
					logcat.debug("doAggForPeriod - done agg'ing highest period, clearing internal state.");
				}
				clearState();
			}
			else if(!aggEnabled && aggPeriodIndex == (numPeriods - 1) ) {
				if (logcat.isDebugEnabled()) {
					logcat.debug("doAggForPeriod - done agg'ing highest period, clearing internal state.");
				}
				clearState();
			}
			// After clear() the list never contains the internal index, so it always ends up
			// holding just the all-packages entry, ready to collect packages for the next
			// interval.
			packageListMap.get(aggPeriodIndex).clear();
			if(!packageListMap.get(aggPeriodIndex).contains(internalAllPackagesIndex)) {packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);}
		}
		logcat.info("doAggForPeriod - done for period " + aggPeriodIndex + (calledFromLoadState ? " called from loadState." : ""));
	}
	

	/*
	 * BaseAdapter declares abstract methods.
	 */
	@Override
	protected String getDisplayableName () {return "TAAdapter";}

	@Override
	protected void setDeletePolicy () {deletePolicy = 0;}

	/**
	 * Creates and executes inserter task asynchronously, within entriesToInsert rows
	 * and a timeout of half the aggregation period.
	 * @param toBeInserted
	 * @param inserter
	 * @param aggPeriodIndex
	 * @param entriesToInsert
	 */
	protected void execInsertion(final LinkedList<Object[]> toBeInserted,
	                             final DbInserter inserter,
	                             final int aggPeriodIndex, int entriesToInsert)
	{
		Runnable inserterTask = createInserterTask(inserter, toBeInserted, entriesToInsert);
		// Half the period, for example a 60 min period gives 1,800,000 ms.
		int msecTimeout = getAggPeriodDurationMsec(aggPeriodIndex) / 2;
		logcat.debug("insertTopsToDB - trying to insert " + toBeInserted.size() +
				" rows within " + msecTimeout/1000 + " seconds.");
		execAsyncCodeWithTimeout(inserterTask, msecTimeout);
	}
}
