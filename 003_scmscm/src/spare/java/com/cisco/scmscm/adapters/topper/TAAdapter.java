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
import java.util.Arrays;
import java.util.Calendar;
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
 * The Topper Adapter.
 */
public class TAAdapter extends BaseAdapter {

	private static final long serialVersionUID = 758453748464676530L;

	/** Fixed Adapter details */
	public static String TA_ADAPTER_HEADER="$File: //depot/App/DC/V3.7.5/Src/com/cisco/scmscm/adapters/topper/TAAdapter.java $"
	                 +"$Revision: #2 $$DateTime: 2011/11/29 14:37:06 $$Author: builder $";
	public static String TA_ADAPTER_VERSION = VersionStrings.getString("VERSION.TA_ADAPTER");
	
	/** The configuration data */
	public static String adapterDir;
	public static int allServicesIndex, allPackagesIndex, batchSize, connectionTimeout;
	public static int connectionWaitPeriod, internalAllServicesIndex, internalAllPackagesIndex;
	public static boolean blockingConnects, peakProcessStart, cumulativeEnabled,aggEnabled,peakCumulativeEnabled;
	public static boolean peakAggCompleted ;
	public static int transSize;
	protected static int aggIndexWithCSV, aggIndexWithSaveState;
	public static char  csvMetricSep, csvServiceSep;
	protected static int[] aggLengths;
	public static String nameOfTotalSub, stateFileName;
	public static Map<Integer,List<Integer>> packageListMap ;
	public static boolean writeCSVHeaders;
	static int [] numTopEntriesArr ;
	/**
	 * A peak index of -1 means peak hours are disabled or failed to parse; otherwise it is the
	 * last period index.
	 */
	static  int peakAggrIndex = -1, peakDbInserterIndex = -1,peakCumulDbInserterIndex = -1, numTopPeakEntries,peakAggLength;
	private Map <Integer,int[]> peakValues ;
	protected static boolean saveStateIsActive;
	protected static boolean csvIsActive;

	static String timeBase;
	
	/** Statistics collection and store */
	protected static SubStatsCollection allStats;
	
	/** Synchronizers */
	protected static Object bufferAccessLock = new Object();
	
	// DB Inserters for all active tables 
	protected static DbInserter[] inserters;
	protected static DbInserter[] cumulInserters;

	/* configure for cumulative */
	static boolean aggPackageLevel = false;
	static int avgPkgs, numOfPackages  ;
	  
	protected static Logger talogcat;
	
	/** private data */
	private String tableName;
	/**
	 * Per period, the number of base-timer runs left before it aggregates; -1 means inactive.
	 */
	private int[] aggPhases;
	private int indexSubs, indexSvc, indexUp, indexDown, indexSess, indexSec, indexPkg;
	private List fieldSubs, fieldSvc, fieldUp, fieldDown, fieldSess, fieldSec,fieldPkg;
	private String dbTemplateDir, dbTemplateFile;
	private RdrsConfParser tablesConf;
	private String appConfFile, appDtdFile, appConfDir;
	private int totalInRDRCounter = 0;
	protected long consumptionIgnoreLimit;
	protected boolean divideCons1024;
	private int dbOperationsTimeout;
	private long numRDRsProcessed;
	private float currentRate = 0f;
	private int ratePeriodMsec;
	private boolean processing = false;
	
	private static long NUR_TAG = 4042321920L;
	private static final int DFLT_DB_CONN_TIMEOUT = 0;
	private final String CONF_FILE_NAME = "taadapter.conf";
	
   // csv output members
   protected static SimpleDateFormat csvFilenameFormatter;
   protected static String csvFileNameFormat, csvDirName;
   
   protected static int numServices, numPeriods;

	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#addAdapterInfo()
	 */
	@Override
	public void addAdapterInfo()
	{
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Subscribers","int", 
			"The total number of subscribers encountered in this session", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter","long", 
			"The total number of input RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing","boolean",
			"Does the adapter process RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate","float",
			"The current rate of rdrs processed", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Version", "String",
		"Version of the CSV Adapter", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Header", "String",
		"Header of the CSV Adapter", true, false, false));

		adapterOperationInfo.addElement(new AdapterOperationInfo("saveState", "Save the internal state",
			new AdapterParameterInfo[] {}, "String", 1));
		
		adapterName = this.getClass().getName();
		adapterDescription = "TA Adapter of the Data Collector";
		
		super.addAdapterInfo();
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#getProperty(java.lang.Object)
	 */
	@Override
	public Object getProperty(Object propertyId) 
	{
		if (propertyId instanceof String) {
			if (((String)propertyId).equals("Subscribers"))
				return new Integer(getNumKnownSubs());
			else if (((String)propertyId).equals("Counter"))
				return new Long(numRDRsProcessed);
			else if (((String)propertyId).equals("processing"))
				return new Boolean(processing);
			else if (((String)propertyId).equals("currentRate"))
				return new Float(currentRate);
    		else if (propertyId.equals("Version"))
        			return getVersion();
			else if (propertyId.equals("Header"))
						return TA_ADAPTER_HEADER;
		}
		return super.getProperty(propertyId);
	}
	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#setProperty(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object setProperty(Object propertyId, Object value) {
		// Any exception from the base class is logged and reported as null.
		try {
			return super.setProperty(propertyId, value);
		}
		catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return null;
		}
	}

	public String getVersion(){
	  return TA_ADAPTER_VERSION;
	}

	/**
	 * Instantiate a TAAdapter with given configuration directory,
	 * and perform initialization.
	 * 
	 * @param dir the configuration directory
	 * @throws IOException
	 */
	public TAAdapter(String dir) throws IOException {
		super(dir);
		adapterDir = dir;
		logcat.debug("before init");

		talogcat = logcat;

		init();
		logcat.debug("after init");
	}

	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#init()
	 */	
	public void init() throws IOException 
	{
		
		numRDRsProcessed = 0;
		
		// loadConfFiles sets numPeriods and builds the table configuration that
		// initNURFieldIndexes and initDB depend on, so it must run first.
		loadConfFiles();
		initNURFieldIndexes();
		initDB();

		if (consumptionIgnoreLimit == 0)
			logcat.debug("init(): consumptionIgnoreLimit is 0 (inactive)");
		else
			logcat.debug("init(): consumptionIgnoreLimit is "+consumptionIgnoreLimit);
		
		// Reset so that, if loadState leaves no stats, a new collection is created below.
		allStats = null;
		
		csvFilenameFormatter = new SimpleDateFormat(csvFileNameFormat);
		csvDirName = parseHomeEscape(csvDirName);
		// index of period for saving to CSV is the index of the highest period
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

		if (ratePeriodMsec > 0) {
			startRateTimer();
			logcat.debug("init() - started rate timer with period "+ratePeriodMsec+"msec");
		}
		else
			logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
	
		try {
			// An IOException from the base init is logged and not rethrown, so construction still
			// completes.
			super.init();
		}
		catch (IOException ioe) {
			logcat.fatal("init() - got exception from BaseAdapter init", ioe);
		}
		
		logcat.debug("init() - done");
	}

	/**
	 * Create and start task for determining input rate. The timer async scheduler thread
	 *  shares the processed RDR counter and the current rate with the adapter's main thread.<p>
	 */
	private void startRateTimer() {
		try {
			TimerTask calcRateTask = new RdrRateTimerTask()
			{
				protected long getNumProcessedRdrs() { return numRDRsProcessed; }
				protected void setRate(float newRate) { currentRate = newRate; }
			};

			// Daemon timer; the first rate sample is taken after one full period.
			Timer rateTimer = new Timer(true);
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		}
		catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}

	/**
	 * Attempt to load state dump file and decide what to do with it.<p>
	 * 
	 * After loading a state file to the current position, it may be necessary to perform aggregations,
	 * for any period higher than the one the saved state is associated with, and for possible peak agg option (if enabled).<p>
	 * The agg procedure is done twice; once to aggr periods and then the peak period once the agg for
	 * the periods are completed<p> 
	 */
	public void loadState() {
		boolean stateFileLoaded = false;
		
		logcat.info("loadState(): starting");
		
		com.cisco.scmscm.adapters.topper.State state = new com.cisco.scmscm.adapters.topper.State();
		try {
			stateFileLoaded = state.loadFromFile();
		} catch (IOException e) {
			logcat.warn("loadState(): caught IOException - proceeding without previous state file", e);
			return;
		}
		
		if (stateFileLoaded) {
			state.saveToCurrent();
			logcat.debug("loadState(): found state that was dumped at "+new Date(state.creationTimeMill)
					+ " for period index " +state.creationPeriodIndex);
			// now we need to check if any agg needs to be dumped and perform the agg
			for (int period=state.creationPeriodIndex+1; period < aggLengths.length; period++) {
				// The product is computed in int, so it is correct only for lengths up to 35791
				// minutes.
				long thisPeriodLengthMill = 60000*aggLengths[period];
				
				// get the time of the previous agg for the given period
				Date nextAggDate = calcAggStart(aggLengths[period]); 
				// Example: a 60-minute period whose next boundary is 11:00 has its previous
				// boundary at 10:00. A state saved at 8:30 is stepped back once below to 9:00, the
				// first boundary after the save, and the aggregation is stamped 9:00.
				long previousAggTimeMill = nextAggDate.getTime() - thisPeriodLengthMill; 
				logcat.debug("loadState(): next agg date for period " +period+" is "+nextAggDate);
				   
				// check if the save is before the previous agg
				if (state.creationTimeMill <= previousAggTimeMill) {
					// the save is prior to the time of some previous agg, which
					// must have been missed.
					// if multiple agg times have been missed - we only care about
					// the closest one to our time. so we skip all other missed
					// agg times
					while (state.creationTimeMill < (previousAggTimeMill - thisPeriodLengthMill))
						previousAggTimeMill -= thisPeriodLengthMill;
					
					logcat.debug("loadState(): saving the state for period "+period+" as in "+ new Date(previousAggTimeMill));
					doAggForPeriod(period, previousAggTimeMill, true);

					// After a replayed aggregation, the period's package list restarts with only
					// the all-packages entry, the same as after a timer aggregation.
					packageListMap.get(period).clear();
					packageListMap.get(period).add(internalAllPackagesIndex);
				}				
			}
			
			//if all the period agg are done - then the peak agg will have to be observed
			if (state.peakAggEnabled){
				Calendar cal = Calendar.getInstance();
				long fileTimeinMillis = state.creationTimeMill;
				cal.setTimeInMillis(fileTimeinMillis);
				int fileCreationDay = cal.get(Calendar.DATE);
				long currTimeinMillis = System.currentTimeMillis();
				cal.setTimeInMillis(currTimeinMillis);
				int currHour = cal.get(Calendar.HOUR_OF_DAY);
				int currDay = cal.get(Calendar.DATE);
				int endAggPeakHour = endPeakHour(currTimeinMillis);
			
				// The peak is replayed only when all three hold: the file was written on the same
				// day of the month as now, the current hour is past the peak's last hour, and the
				// saved state had not completed the peak aggregation. The aggregation is stamped
				// at the peak's last hour, minute 0.
				if (currDay ==fileCreationDay){
					if (currHour > endAggPeakHour && !state.peakAggCompleted){
						cal.set(Calendar.HOUR_OF_DAY, endAggPeakHour);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						long aggPeakTimeMills = cal.getTimeInMillis();
						isAggInPeak(aggPeakTimeMills);
						doAggForPeriod(peakAggrIndex, aggPeakTimeMills, true);
						packageListMap.get(peakAggrIndex).clear();
						packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
						peakAggCompleted = true;
						
					}
				}
			}
			
		logcat.info("loadState(): finished");}
	}
	/**
	 * Returns the end hour of the peak hours for the day of the hour before the given time
	 */
	private int endPeakHour(long timeInMillis) {
		 
		Calendar cal = Calendar.getInstance();
		// Uses the weekday of the previous hour, so a call just after midnight reads the previous
		// day's schedule. Returns 0 when that weekday has no peak entry.
		cal.setTimeInMillis(timeInMillis - (3600000)); //subtract one hour for p/h
		int weekdayCheck = cal.get(Calendar.DAY_OF_WEEK);
		int [] intArray ;
		int endAggPeakHour = 0;
		intArray = peakValues.get(weekdayCheck);
		if (intArray != null){
			endAggPeakHour = intArray[1];
		}
		return endAggPeakHour;
		} 

	public void readConf(){
		
		boolean haveConfFile  = false;
		ConfFile confFile = null;
		try {
			confFile = 	new ConfFile (configDir+File.separator+CONF_FILE_NAME);
			confFile.readConfFile();
			haveConfFile = true;
		}
		catch (FileNotFoundException e) {
			logcat.error("readConf(): caught FileNotFoundException",e);
		}
		catch (IOException e) {
			logcat.error("readConf(): caught IOException",e);
		}
		if(haveConfFile) {
			logcat.debug("readConf(): found conf file");
			List<String> numTopEntriesList = confFile.getPropertyList("config", "num_top_entries");
			// One slot past the configured services is reserved for the internal all-services
			// index; e.g. 32 services give index 32 and a count of 33. Packages below follow the
			// same rule.
			numServices = confFile.getIntParam("config", "num_services", 32);
			internalAllServicesIndex = numServices;
			numServices++;
			aggPackageLevel = confFile.getBooleanParam("config", "agg_pkg_level", false);
			avgPkgs = confFile.getIntParam("config", "avg_pkgs_per_subsc", 2);
			numOfPackages = confFile.getIntParam("config", "num_packages", 5);
			internalAllPackagesIndex = numOfPackages;
			numOfPackages++;
			packageListMap = new HashMap<Integer,List<Integer>> ();
			//Inserting the package entry so that all packages is generated
			packageListMap.put(0,new ArrayList<Integer>());
			packageListMap.put(1,new ArrayList<Integer>());
			packageListMap.get(0).add(internalAllPackagesIndex);
			packageListMap.get(1).add(internalAllPackagesIndex);
			
			consumptionIgnoreLimit = confFile.getLongParam("rdr", "consumption_ignore_limit", 3000000L);
			
			divideCons1024 = confFile.getBooleanParam("rdr", "divide_1024", false);
			nameOfTotalSub = confFile.getStringParam("db", "name_of_total_subs", "(total)");
	
			// parameters for CSV output
			csvFileNameFormat = confFile.getStringParam("csv", "file_name_format", "yyyy-MM-dd_HH-mm-ss'.csv'");
			csvDirName = confFile.getStringParam("csv", "dir_name", "~/cm/adapters/TAAdapter/csvfiles");
			writeCSVHeaders = confFile.getBooleanParam("csv", "write_headers", false);
			csvIsActive = confFile.getBooleanParam("csv", "active", true);
			// Only the first character of each separator is used.
			csvMetricSep = confFile.getStringParam("csv", "metric_separator",",").charAt(0);
			csvServiceSep = confFile.getStringParam("csv", "service_separator",",").charAt(0);
			allServicesIndex = confFile.getIntParam("config", "all_services_index", Common.DFLT_ALL_SERVICES_INDEX);
			allPackagesIndex= confFile.getIntParam("config", "all_packages_index", Common.DFLT_ALL_PACKAGES_INDEX);
			
			// saving state
			saveStateIsActive = confFile.getBooleanParam("state save", "active", true);
			stateFileName = confFile.getStringParam("state save", "file_name", "taadapter.sav");
			
			timeBase = confFile.getStringParam("config", "time_base", "00:00");
			
			ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 5000);

			dbOperationsTimeout = confFile.getIntParam("db", "operations_timeout", 60);
			dbTemplateFile = confFile.getStringParam("db", "db_template_file", "main.vm");
			dbTemplateDir = confFile.getStringParam("db", "db_template_dir", Common.DFLT_DB_TEMPLATE_DIR);
			blockingConnects = confFile.getBooleanParam("db", "blocking_connects", true);
			connectionTimeout = confFile.getIntParam("db", "connection_timeout", DFLT_DB_CONN_TIMEOUT);
			batchSize = confFile.getIntParam("db", "batch_size", 10);
			transSize = confFile.getIntParam("db", "transaction_size", 15);
			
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
	
			tableName = confFile.getStringParam("rdr", "table_name", "NUR");
	
			
			CumulDistReport.loadCumulativeConfig(confFile);
	
			// read agg lengths from configuration file
			// numPeriods corresponds to the number of aggregations to be calculated
			// aggLengths stores the length of each of the agg period in minutes and 
			// numTopEntriesArr stores the number of top entries per period to be stored in database
			Vector<String> lens = confFile.getPropertyList("config", "agg_lengths");
			if (lens.size() == 0)
			{
				aggLengths = Common.DFLT_AGG_LENGTHS;
				numPeriods = aggLengths.length;
				numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
			}
			else
			{
				logcat.debug("readConf(): found agg_lengths");

				numPeriods = lens.size();
				aggLengths = new int[numPeriods];
				numTopEntriesArr = new int[numPeriods];
				for (int i = 0; i < numPeriods; i++) {
					try {
						aggLengths[i] = Integer.parseInt(lens.get(i));
						logcat.debug("readConf(): adding length "+aggLengths[i]);
						// num_top_entries needs at least as many entries as agg_lengths. A shorter
						// list falls back to the defaults, like a non-numeric entry.
						numTopEntriesArr[i] = Integer.parseInt(numTopEntriesList.get(i));
						logcat.debug("readConf(): adding numTopEntriesArr "+numTopEntriesArr[i]);
					}
					catch (RuntimeException nfe) {
						logcat.error("TAAdapter->readconf(): Error initializing aggLengths and numTopEntriesArr. Using default ",nfe);
						aggLengths = Common.DFLT_AGG_LENGTHS;
						numPeriods = aggLengths.length;
						numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
						break;
					}
				}
	
				// After sorting, index 0 is the base (shortest) period the timer runs on, and the
				// last index is the highest regular period.
				Arrays.sort(aggLengths);
				for (int i=1; i<aggLengths.length; i++) {
					if ((aggLengths[i] <= aggLengths[i-1]) || (aggLengths[i] % aggLengths[i-1] != 0)) {
						int badLen = aggLengths[i];
						// Rounds the length up to the next multiple of the previous (already
						// adjusted) length. For example, sorted 15, 40 gives 40 + (15 - 10) = 45.
						// An equal pair such as 15, 15 becomes 15, 30. This keeps every period a
						// whole number of base intervals.
						aggLengths[i] += aggLengths[i-1] - (aggLengths[i] % aggLengths[i-1]);
						logcat.debug("readConf - agg len " + badLen + " rounded up to " +
								aggLengths[i] + " to be a multiple of " + aggLengths[i-1]);
					}
				}
			}
			try { // try & catch to ignore errors in peak hours parsing.
				aggEnabled = confFile.getBooleanParam("peak_hours", "active", false);
				if (aggEnabled){
					// The peak period takes the index just after the regular periods. numPeriods
					// then includes it, while aggLengths.length does not. Loops bounded by
					// aggLengths.length never touch it, and the inserter arrays sized by
					// numPeriods keep its slot last.
					peakAggrIndex = numPeriods;
					numPeriods++;
					numTopPeakEntries = confFile.getIntParam("peak_hours", "num_top_entries",500);
					peakCumulativeEnabled = confFile.getBooleanParam("peak_hours", "cumulative", false);
					numTopEntriesArr = new int[numPeriods];
					for (int i = 0; i<peakAggrIndex ; i++){
						numTopEntriesArr[i] = Integer.parseInt(numTopEntriesList.get(i)); 
						logcat.debug("readConf(): adding numTopEntriesArr "+numTopEntriesArr[i]);
					}
					numTopEntriesArr[peakAggrIndex] = numTopPeakEntries;
					long timestamp = System.currentTimeMillis();
					packageListMap.put(peakAggrIndex,new ArrayList<Integer>());
					packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
					Properties confPeakEntries = confFile.getSection("peak_hours") ;
					if (confPeakEntries != null){
						// Removes the non-day keys so that every remaining entry is read as a day
						// or a day range.
						confPeakEntries.remove("active");
						confPeakEntries.remove("cumulative");
						confPeakEntries.remove("num_top_entries");
						readPeakEntries(confPeakEntries);
					}
					// If startup falls inside a peak window, package tracking for the peak period
					// starts at once rather than at the next start-of-peak check.
					boolean isPeakHour = isAggInPeak(timestamp);
					if (isPeakHour){
						peakProcessStart = true;
					}
				}
			}catch (Exception ex) {
				// Any exception in this block, including one from peak entry parsing, resets the
				// peak index to -1.
				peakAggrIndex = -1;
				aggEnabled = false;
				numPeriods = aggLengths.length;
				logcat.error("Error parsing peak hours entries.Disabling the peak hours feature ",ex); 
			}
		}
		else { // if no conf file, use defaults
			
			numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
			numServices = 32;
			internalAllServicesIndex = numServices;
			numServices++;
			aggPackageLevel = false;
			avgPkgs = 2;
			numOfPackages = 5;
			internalAllPackagesIndex = numOfPackages;
			numOfPackages++;
			consumptionIgnoreLimit = 3000000L;
			divideCons1024 = false;
				
			nameOfTotalSub = "(total)";
	 	
			// parameters for CSV output
			csvFileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";
			csvDirName = "~/cm/adapters/TAAdapter/csvfiles";
			writeCSVHeaders = false;
			csvIsActive = true;
			csvMetricSep = ",".charAt(0);
			csvServiceSep = ",".charAt(0);
			allServicesIndex = Common.DFLT_ALL_SERVICES_INDEX;
			allPackagesIndex= Common.DFLT_ALL_PACKAGES_INDEX;
			// saving state
			saveStateIsActive = true;
			stateFileName = "taadapter.sav";
	
			timeBase = "00:00";
	
			dbOperationsTimeout = 60;
			dbTemplateFile = "main.vm";
			dbTemplateDir = Common.DFLT_DB_TEMPLATE_DIR;
			blockingConnects = true;
			connectionTimeout = DFLT_DB_CONN_TIMEOUT;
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
	
			tableName = "NUR";
	
			aggLengths = Common.DFLT_AGG_LENGTHS;
			numPeriods = aggLengths.length;
	
			// prepare default files
			packageListMap = new HashMap<Integer,List<Integer>> ();
			packageListMap.put(0,new ArrayList<Integer>());
			packageListMap.put(1,new ArrayList<Integer>());
			packageListMap.get(0).add(internalAllPackagesIndex);
			packageListMap.get(1).add(internalAllPackagesIndex);
		}
	}
 
	private void readPeakEntries(Properties confPeakEntries) {
		HashMap<String,Integer> daysMapping = new HashMap <String,Integer>();
		String [] daysInWeek = {"SUN","MON","TUE","WED","THU","FRI","SAT"};

		// Calendar.DAY_OF_WEEK numbers SUNDAY as 1 through SATURDAY as 7, which matches this
		// mapping.
		for (int i = 1 ; i<=7 ;i++){
			daysMapping.put(daysInWeek[i-1],i);
		}

		peakValues = new HashMap <Integer,int[]>(7);

		for (Object key :confPeakEntries.keySet()){
		    String days = (String)key;
			String hours = confPeakEntries.getProperty(days);

			if (days.contains("-")){
				StringTokenizer st = new StringTokenizer(days,"-");
				String strMinValue = st.nextToken().toUpperCase().trim();
				String strMaxValue = st.nextToken().toUpperCase().trim();
				// A range that starts on SAT or ends on SUN wraps past the end of the week and
				// sets both named days and every day between them; for example SAT-SUN sets 7 and 1,
				// FRI-SUN sets 6, 7 and 1. Other ranges set every day in between,
				// so MON-FRI sets 2 to 6.
				if (strMinValue.equalsIgnoreCase("SAT") || strMaxValue.equalsIgnoreCase("SUN")){
					for (int m = daysMapping.get(strMinValue) % 7 + 1;
							!strMinValue.equals(strMaxValue) && m != daysMapping.get(strMaxValue); m = m % 7 + 1){
						peakValues.put(m,stringArraytoIntArrayConversion(
								hours.split("-")));
					}
					peakValues.put(daysMapping.get(
							strMinValue),stringArraytoIntArrayConversion(
									hours.split("-")));
					peakValues.put(daysMapping.get(
							strMaxValue),stringArraytoIntArrayConversion(
									hours.split("-")));					
				}
				else { 
					// An unknown day name unboxes null here and throws. readConf catches it and
					// disables the peak feature.
					int min = daysMapping.get(strMinValue) ;
					int max = daysMapping.get(strMaxValue);
					for (int m = min ;m<=max;m++){
						peakValues.put(m,stringArraytoIntArrayConversion(
								hours.split("-")));
					}
				}
			}
			else {
				peakValues.put(daysMapping.get(
						days.toUpperCase().trim()),stringArraytoIntArrayConversion(
								hours.split("-")));
			}
		}
	}

	/**
	 * "18-21" gives {18, 21}, and a single hour "20" gives {20, 20}. More than two parts throws,
	 * which readConf catches.
	 */
	private int[] stringArraytoIntArrayConversion(String [] hours) {
		int [] intArray = new int[2];
		for (int i = 0 ; i<hours.length ;i++){
			intArray[i] = Integer.parseInt(hours[i].trim());
		}
		if (hours.length == 1){
			intArray[1] = intArray[0];	
		}
		return intArray; 
	}

	boolean isAggInPeak(long timeInMillis){
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		int weekdayCheck = cal.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = cal.get(Calendar.HOUR_OF_DAY);
		boolean peakValue = false;
		int [] intArray ;
		intArray = peakValues.get(weekdayCheck);
		if (intArray !=null){
			// Peak length in minutes, inclusive of both hours: 18-21 gives 4 hours, so 240
			// minutes. A reversed range gives zero or less and is left unmultiplied.
			// insertTopsToDB and getAggPeriodDurationMsec use this value as the peak length. In
			// this class it is set only here, from the weekday at the time of the call.
			peakAggLength = intArray[1] - intArray[0] + 1;
			if (peakAggLength > 0)
				peakAggLength *= 60;
			if ((weekdayHourCheck >= intArray[0]) && 
					 (weekdayHourCheck <= intArray[1])){
			peakValue = true;
			}
		}
		return peakValue;

	}

	boolean isStartOfPeak(long timeInMillis){
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		int weekdayCheck = cal.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = cal.get(Calendar.HOUR_OF_DAY);
		boolean peakValue = false;
		int [] intArray ;
		intArray = peakValues.get(weekdayCheck);
		if (intArray !=null){
			if ((weekdayHourCheck == intArray[0])){
				peakValue = true;
			}
		}
		return peakValue;

	}

	boolean isEndOfPeakHour(long timeInMillis){
		Calendar cal = Calendar.getInstance();
		// The timer reaches the end of a peak during the hour after the peak's last hour, so one
		// hour is subtracted before comparing against the configured last hour. Example: with peak
		// 18-21, a run at 22:00 checks 21:00 and returns true.
		cal.setTimeInMillis(timeInMillis - (3600000)); 
		int weekdayCheck = cal.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = cal.get(Calendar.HOUR_OF_DAY);
		boolean peakValue = false;
		int [] intArray ;
		intArray = peakValues.get(weekdayCheck);
		if (intArray !=null){
			if ((weekdayHourCheck == intArray[1])){
				peakValue = true;
			}
		}
		return peakValue;

	}
	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#resetOutputs()
	 */
	public String resetOutputs() {
		// not implemented
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#shutdownAction()
	 */
	public String shutdownAction() {
		
		for (int i=0; i<inserters.length; i++){
			if (inserters[i] != null)
				inserters[i].close();
			if (cumulInserters[i] != null)
				cumulInserters[i].close();
		}
		long now = System.currentTimeMillis();
		// prevent starting a new aggregation while savings dump
		synchronized(bufferAccessLock) {
			// Index -1 marks a shutdown dump. loadState replays from creationPeriodIndex + 1, so
			// such a file replays every period starting at 0. A file saved at a base-period
			// aggregation replays from period 1.
			saveState(-1, now);
		}
		
		return "shutdownAction done, saving the state took "+(System.currentTimeMillis()-now)/1000+" seconds";
	}


	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#start()
	 */
	public void start() {
		
		processing = true;

    	while (processing) {
    		try {
    			EncodedRDR rdr = getRDR();
    			if (rdr != null) {
    				// RDRs with another tag are logged and still processed.
    				if ( rdr.getTag() != NUR_TAG) {
    					logcat.warn("start() - received non-NUR tagged RDR" + rdr.getTag());
    				}
    				// Aggregation and shutdown saving hold the same lock, so neither sees a
    				// half-applied RDR.
    				synchronized (bufferAccessLock) {
    					processRDR(rdr);
    				}
    			}
    		}
    		catch (Throwable t) {
    			logcat.error("start() - caught exception", t);
    		}
    	} // processing RDRs
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.scmscm.adapters.BaseAdapter#stop()
	 */
	public void stop() {
		logcat.debug("stop() - attempting to stop");
		processing = false;
	}
		
	public String toString() {
		return "TA adapter";
	}
	
	/**
	 * Calculate the first agg time according to time base, after the current time
	 * 
	 * @param aggInterval the agg period in minutes
	 * @return the first agg date according to the time base and period length
	 */
	private Date calcAggStart(int aggInterval) {
		Date aggStart;
		
		try {
			// timeBase is parsed as hours and minutes only, and the date is then replaced with
			// today's. Stepping starts from the time base today, so the result falls on the time
			// base plus whole intervals and is the first such time not before now. Example: 00:00,
			// 60 minutes, now 10:07 gives 11:00. A time base later than now is returned unchanged.
			// A parse error returns null.
			Date when =  new SimpleDateFormat("H:m").parse(TAAdapter.timeBase);
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			cal.setTime(when);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.YEAR, year);
			logcat.info("agg REQUESTED begin date: " + cal.getTime());
			//Need to ensure that the start date which the scheduler uses is still to come. 
			while (cal.before(Calendar.getInstance())){
				cal.add(Calendar.MINUTE, aggInterval);
			}
			aggStart = cal.getTime();
			logcat.info("agg begin date: " + aggStart);
		} catch (ParseException pe) {
			logcat.error(pe);
			aggStart = null;
		}

		return aggStart;
	}
	
	private void clearState() {
		logcat.debug("clearState - making new allStats and topsStore");
		allStats = new SubStatsCollection();
		logcat.debug("clearState - done");
	}
	
	private DbInserter createDbInserter(DBTable spec, String jarLocationDir) throws SQLException, IOException, InterruptedException, Exception {
		DbInserter inserter;
		
		// A connection timeout of 0 (the default) means a single attempt whose exception goes
		// straight to the caller.
		if (connectionTimeout != DFLT_DB_CONN_TIMEOUT) {
			
			long whenToStopMillis = System.currentTimeMillis()+1000*connectionTimeout;
			
			while (true) {
				try {
					inserter = new DbInserter(spec, tablesConf.getDbInfo(), dbOperationsTimeout, jarLocationDir,
											0, 0, 0, blockingConnects);
					logcat.debug("created inserter for "+spec.getDbtabname());
					return inserter;
				}
				catch (Exception e) {
					// Retries only while a full wait period still fits before the deadline.
					// Example: connection_timeout 60 and connection_wait_period 10 keep retrying
					// until 50 seconds have passed, then the last exception is thrown.
					if (System.currentTimeMillis() < (whenToStopMillis-1000*connectionWaitPeriod)) {
						logcat.debug("caught exception in DB connection - continuing looping on "+ spec.getDbtabname(), e);
						Thread.sleep(1000*connectionWaitPeriod);
					}
					else {
						// we throw the last exception caught
						throw e;
					}
				}
			}
		}
		else {
			inserter = new DbInserter(spec, tablesConf.getDbInfo(), dbOperationsTimeout, jarLocationDir,
										0, 0, 0, blockingConnects);
		}
		return inserter;
	}

	/**
	 * Create an insertion task for execution by timed executor. The task receives content to insert as private data in closure,
	 * so a list of rows to insert is constructed and is iterated for insertion by the task.<p>
	 * The inserter object itself is private data in the closure created around the Runnable we return.
	 * @param inserter The inserter object
	 * @param toBeInserted List of top entries to be inserted 
	 * @param entriesToInsert Number of entries to insert 
	 * @return the insertion task
	 */
	private static Runnable createInserterTask(final DbInserter inserter, final LinkedList<Object[]> toBeInserted, 
																			final int entriesToInsert) {
		Runnable inserterTask = new Runnable() {
			public void run() {
				Iterator<Object[]> itToBeInserted = toBeInserted.iterator();
				int rowCount = 0;
				Object[] row = null;
				
				while (itToBeInserted.hasNext() && rowCount < entriesToInsert) {
					row = itToBeInserted.next();
					try {
					// The row counts toward batches and toward the limit even if its insert fails.
					rowCount++;
					inserter.insert(row);
					}
					// keep going even if a single insertion fails
					catch (SQLException sqle) {
						logcat.error("insertTopsToDB - failed: i=" + rowCount + " mtr=" + row[1] + " svc=" +row[2] +
								" timestamp="+row[3] + " aggLength=" + row[4] + " sub=" + (String)row[5] + " consumption="+ row[6], sqle);
					}
			
					try {
			
					// execute the batch if this is the end of a batch or the last record to be inserted
					boolean noMoreRows = !itToBeInserted.hasNext() || (rowCount >= entriesToInsert);
					// The batch is executed every batchSize rows and committed every
					// batchSize*transSize rows. With the defaults 10 and 15 that is every 10 and
					// every 150 rows, and the last row also executes and commits. batchSize must
					// not be 0, because the modulo would throw ArithmeticException, which this
					// task does not catch.
					boolean endOfBatch = (rowCount % batchSize == 0);
					if (endOfBatch || noMoreRows) {
						inserter.executeBatch();
					}
					
					// commit transaction if this is the end of a transaction or the last record to be inserted
					boolean endOfTransaction = (rowCount % (batchSize*transSize) == 0);
					if (endOfTransaction || noMoreRows) {
						inserter.commitBatch();
					}
				}
				catch (SQLException sqle) {
					logcat.error("insertTopsToDB - executeBatch/commit failed ", sqle);
				}
				}
				if (row == null)
					logcat.info("insertTopsToDB - "+ "no rows inserted");
				else
					logcat.info("insertTopsToDB - "+ "finished to insert to the DB async for aggLength="+ row[4]);
			}
		};	
		return inserterTask;
	}
	

	/**
	 * A utility method that helps create and initialize rows of top table records.
	 *  NOTE: this method is not specific to this adapter - it could be in a more generic base class
	 *  as it is basically usable in all adapters that work with JDBCPlugin/DBInserter to prepare
	 *  insertion queries and insert them into the DB. 
	 * @param recSource Identifier of subscriber table
	 * @param timestamp  timestamp associated with aggregation
	 * @param aggPeriodIndex agg period index
	 * @param aggLength  length of aggregation period
	 * @param sub Subscriber name
	 * @param consumption Subscriber consumption--- Octect Section
	 * @param valSvc Subscriber service
	 * @param valMtr Subscriber metric (up/down)
	 * @param valPkg Subscriber Package Id
	 * @return the row values
	 */
	static Object[] createTopsRowObjArray(Integer recSource, Timestamp timestamp, int aggPeriodIndex, Integer aggLength, String sub, long consumption, Object valSvc, Object valMtr,Object valPkg) {
		// The row is sized by the column count of this period's inserter. That table needs at
		// least 8 columns for the fixed positions below.
		Object[] vals = (Object[]) Array.newInstance(Object.class,inserters[aggPeriodIndex].getNumColumns() );
		vals[0] = recSource;
		vals[1] = valMtr;
		vals[2] = valSvc;
		vals[3] = timestamp;
		vals[4] = aggLength;
		vals[5] = sub;
		vals[6] = consumption;
		vals[7] = valPkg;
		return vals; 
	}

	/**
	 * Utility function to calculate aggregation period duration.
	 * @param aggPeriodIndex Index (in all sorted agg lengths list) of aggregation period choosen
	 * @return Duration of the agg period in milliseconds
	 */
	static int getAggPeriodDurationMsec(int aggPeriodIndex) {
		// Both branches return milliseconds in int; peakAggLength is in minutes, like aggLengths.
		if ( aggPeriodIndex != peakAggrIndex)
			return (int) Math.min(aggLengths[aggPeriodIndex] * 60L * 1000, Integer.MAX_VALUE);
		else 
			return peakAggLength * 60 * 1000;
	}
	 
	/**
	 * Timer task that executes the periodic activity: calls doAggForPeriod() for any
	 * period that needs aggregation now.<p>  
	 *
	 */
	
	final private class AggTimerTask extends TimerTask {
		public void run() {
			long now = System.currentTimeMillis();

			// handle current phase "clocks" for each period, decreasing them by 1 so they
			// make their next "pointer" closer to getting to 0, making the current period able to perform aggregation 

			
			for (int aggPeriodIndex=1; aggPeriodIndex<aggLengths.length; aggPeriodIndex++) {
				// Only positive counters move; phases of 0 or -1 are left as they are.
				if (aggPhases[aggPeriodIndex] > 0) {
					aggPhases[aggPeriodIndex]--;
					logcat.debug("Timer run - phase of period "+aggPeriodIndex+" decreased by 1 to "+ aggPhases[aggPeriodIndex]);
				}
			}
				
			//the first period aggr (base period) is needed to be done every time
			
				doAggForPeriod(0, now, false);

				packageListMap.get(0).clear();
				packageListMap.get(0).add(internalAllPackagesIndex);
		
			
			// now we handle periods for which we need to run an agg calculation (and report) now
					for (int aggPeriodIndex=1; aggPeriodIndex<aggLengths.length; aggPeriodIndex++) {
						if (aggPhases[aggPeriodIndex] < 0) {
							logcat.debug("Timer run - period "+aggPeriodIndex+" is marked as inactive, ignoring");
							continue;
						}
						if (aggPhases[aggPeriodIndex] == 0) {
							logcat.debug("Timer run - time to run aggregation for period "+aggPeriodIndex);
							// Reload with the number of base intervals per period. For example
							// 60/15 = 4, so it reaches 0 again four runs later. readConf rounds
							// each length to a multiple of the one below, which keeps this
							// division exact.
							aggPhases[aggPeriodIndex] = (aggLengths[aggPeriodIndex] / aggLengths[0]);
							doAggForPeriod(aggPeriodIndex, now, false);
							packageListMap.get(aggPeriodIndex).clear();
							packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);
						}
					}
			if (aggEnabled){
					boolean endOfPeakHour = isEndOfPeakHour(now);
					if (endOfPeakHour){
						isAggInPeak(now - 3600000);
						doAggForPeriod(peakAggrIndex, now, false);
            packageListMap.get(peakAggrIndex).clear();
            packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
            peakProcessStart = false;
            }
					boolean isStartPeakHour = isStartOfPeak(now);
					if (isStartPeakHour){
						peakProcessStart = true;
					}
			}
				}
	}

	/**
	 * Do all the relevant steps for the end of an aggregation period. In most cases it is called
	 * by agg timer at the end and according to the individual period's length. In rarer occasions (saved state exists from closing,
	 * end of past aggregation phase) it is called by loadState().
	 * 
	 * @param aggPeriodIndex
	 * @param aggTimeStamp  The timestamp to be recorded for this aggregation period
	 * @param calledFromLoadState Indicates where this method is called from - used for easier logging
	 */
	protected void doAggForPeriod(int aggPeriodIndex, long aggTimeStamp, boolean calledFromLoadState) {
		logcat.info("doAggForPeriod - starting for period "+ aggPeriodIndex + (calledFromLoadState ? " called from loadState." : "")); 

		synchronized(bufferAccessLock) {
			// if CSV output is enabled, dump to CSV when aggregating the CSV period
			if (csvIsActive && aggPeriodIndex == aggIndexWithCSV) {
				allStats.dumpToCSVFile(aggTimeStamp);
			}

			// A replayed aggregation during loadState must not overwrite the state file being
			// restored.
			if (saveStateIsActive && !calledFromLoadState) {
				// save state only if index is 0
				if (aggPeriodIndex == aggIndexWithSaveState) {
					// if last period is about to be agg'ed - delete previous saved state instead of saving
					// (because the current internal state is going to be cleared after this agg)
					if (aggPhases[aggLengths.length-1] == 0) {
						logcat.debug("doAggForPeriod - deleting saved state instead of saving because highest period is about to be agg'ed");
						State.deleteSavedState();
					}
					else
						saveState(aggPeriodIndex, aggTimeStamp);
				}
			}
				
			try {
				insertTopsToDB(aggPeriodIndex, aggTimeStamp);}
			catch (SQLException e) {
				logcat.error("Timer run: got SQL exception", e);
			}
				
			// When peak hours are enabled, numPeriods includes the peak period, so the index that
			// triggers clearing is the peak index. Otherwise it is the highest regular index.
			if (aggPeriodIndex == numPeriods - 1) {
				logcat.debug("doAggForPeriod - done agg'ing highest period, clearing internal state.");
				clearState();
			}
		}	
		logcat.info("doAggForPeriod - done for period "+ aggPeriodIndex + (calledFromLoadState ? " called from loadState." : ""));
	}
	/**
	 *  returns the display name of the adapter
	 */
	@Override
	protected String getDisplayableName() {
		return "TAAdapter";
	}

	@Override
	protected void setDeletePolicy()
	{
		deletePolicy = 0;
	}

   /**
    * Sends the rows to be inserted to the DB inserter, asynchronously, with a timeout of
    * half the aggregation period's duration.
    * @param toBeInserted List of objects to be inserted into DB
    * @param inserter DB inserter specific to this insertion
    * @param aggPeriodIndex Period index, used to determine the insertion timeout
    * @param entriesToInsert Maximal number of entries to insert
    */
	protected void execInsertion(LinkedList<Object[]> toBeInserted, DbInserter inserter,int aggPeriodIndex, int entriesToInsert) {
		Runnable inserterTask = createInserterTask(inserter, toBeInserted, entriesToInsert);
		// Example: a 15-minute period gives 450000 msec (7.5 minutes).
		int msecTimeout = getAggPeriodDurationMsec(aggPeriodIndex) / 2;
		logcat.debug("insertTopsToDB - trying to insert "+toBeInserted.size() + " rows within " + msecTimeout/1000+" seconds.");
		execAsyncCodeWithTimeout(inserterTask, msecTimeout);
	}
	
	private int getNumKnownSubs() {
		return allStats.getNumKnownSubs();
	}

	/**
	 * Initialize the database by reading the db config file and creating an inserter 
	 * for any table.
	 * For table that have agg property anything but  "-1", they will be associated
	 * with their respective entries in the connection array.
	 */
	private void initDB() {
		DBTable spec;
		DbInserter inserter;
		
		logcat.debug("init - associating tags with table configs");
		for (Iterator iter = tablesConf.getTablesIterator(); iter.hasNext(); ) {
			spec = (DBTable) iter.next();
			// check if the table is active
			// aggperiod is -2 if it is a peak hours agg
			boolean isNotAggTable = (spec.getAggperiod() == -1);
			if (isNotAggTable) {
				logcat.debug("init - skipping dbInserter for table " + spec.getDbtabname() +
							" - aggperiod=-1 indicates non-agg table");
				continue;
			}
			try {
				logcat.debug("init - creating dbInserter for table " + spec.getDbtabname());
				String jarLocationDir = configDir + File.separator + dbTemplateDir;
				inserter = createDbInserter(spec, jarLocationDir);
				boolean isCumulative = spec.getOptions().containsKey("cumulative");
				int insIdx = -1;
				insIdx = spec.getAggperiod();
				if (isCumulative) {
					
					// A peak table goes into the last slot only when the peak feature is on.
					// Otherwise the index stays -2 and the created inserter is closed, not stored.
					if (insIdx == -2 && peakAggrIndex > -1) {
						insIdx = cumulInserters.length - 1;
						peakCumulDbInserterIndex = insIdx;
					}
					if (insIdx > -2 )
						cumulInserters[insIdx] = inserter;
					else
						inserter.close();
				}
				else {
					// this is for peak hours (non cumulative)
					if (insIdx == -2 && peakAggrIndex > -1) {
						insIdx = inserters.length - 1;
						peakDbInserterIndex = insIdx;
					}
					if (insIdx > -2 )
						inserters[insIdx] = inserter;
					else
						inserter.close();
				}
			} catch (Exception e) {
				logcat.error("init - got Exception, not dealing with table  " +
						spec.getDbtabname(), e);
			}
		}
	}
	
	/**
	 * Iterate over the table specs to find the NUR table and initialize 
	 * the variables that hold the column index for any of the relevant
	 * RDR fields.
	 * Warn if any of the "other" fields is missing; report error and throw
	 * if the table, the subscriber field or the service field is missing.
	 * @throws ConfigurationException
	 */
	private void initNURFieldIndexes() throws ConfigurationException {
		boolean foundNUR = false;
		
		logcat.debug("initNURFieldIndexes - starting");
		
		// -1 marks a field that was not found. The subscriber and service fields are mandatory;
		// the others read as 0 in processRDR.
		indexSubs = indexSvc = indexUp = indexDown = indexSess = indexSec = indexPkg = -1;
		
		for (Iterator iter = tablesConf.getTablesIterator(); iter.hasNext(); ) {
			DBTable spec = (DBTable) iter.next();
			logcat.debug("initNURFieldIndexes - looking at table " + spec.getName());
			
			if ( spec.getName().equals(tableName)) {
				foundNUR = true;
				List fields = spec.getFields();
		
	       	 	for (int i=0; i<fields.size(); i++) {
	       	 		DBColumn col = (DBColumn)fields.get(i);
	       	 		String colName = col.getName();
	       	 		logcat.debug("initNURFieldIndexes - found field "+colName+
	       	 				" type "+col.getType() + " id "+col.getId());
	       	 		try {
		       	 		if (fieldSubs.contains(colName))
		       	 			// note -3 because first 3 columns are not in RDR
		       	 			indexSubs = Integer.parseInt(col.getId())-3;
		       	 		else if (fieldSvc.contains(colName))
		       	 			indexSvc = Integer.parseInt(col.getId())-3;
		    			else if (fieldUp.contains(colName))
		    				indexUp = Integer.parseInt(col.getId())-3;
		    			else if (fieldDown.contains(colName))
		    				indexDown = Integer.parseInt(col.getId())-3;
		    			else if (fieldSess.contains(colName))
		    				indexSess = Integer.parseInt(col.getId())-3;
		    			else if (fieldSec.contains(colName))
		    				indexSec = Integer.parseInt(col.getId())-3;
		    			else if (fieldPkg.contains(colName))
		    				indexPkg = Integer.parseInt(col.getId())-3;
	       	 		}
	       	 		catch (NumberFormatException nfe) {
	       	 			logcat.error("initNURFieldIndexes - error parsing field ID in index "+i, nfe);
	       	 		}
	       	 	}
	       	 	// Only the first table with the configured name is used.
	       	 	break;
			}
		}
		
		
		if (!foundNUR) {
			logcat.error("initNURFieldIndexes - could not find NUR table!");
			throw new ConfigurationException("could not find NUR table");
		}
		
		if (indexSubs == -1) {
			logcat.error("initNURFieldIndexes - could not find index of subscriber field in NUR!");
			throw new ConfigurationException("could not find index of subscriber field in NUR");
		}

		if (indexSvc == -1) {
			logcat.error("initNURFieldIndexes - could not find index of service(counter) field in NUR!");
			throw new ConfigurationException("could not find index of service(counter) field in NUR");
		}

		String note = "indexes of subs/svc/up/down/sess/sec are: "+indexSubs+"/"+indexSvc+"/"+indexUp+"/"+indexDown+"/"+indexSess+"/"+indexSec;
		if (indexUp == -1 || indexDown == -1 || indexSess == -1 || indexSec == -1)
			logcat.warn("initNURFieldIndexes - "+note);
		else
			logcat.debug("initNURFieldIndexes - "+note);
	}

	/** 
	 *   Dump the aggregated data into database. 
	 * @param aggPeriodIndex
	 * @param curTimeMill
	 * @throws SQLException
	 */
	
	private void insertTopsToDB(int aggPeriodIndex, long curTimeMill) throws SQLException {
		long startTime = System.currentTimeMillis(); 
		DbInserter inserter = inserters[aggPeriodIndex];
		Integer recSource = new Integer(0);
		Timestamp timestamp = new Timestamp(curTimeMill);
		Integer aggLength;
		if ( aggPeriodIndex != peakAggrIndex)
			aggLength = new Integer (aggLengths[aggPeriodIndex]);
		else 
			aggLength = new Integer(peakAggLength);
		
				logcat.info("insertTopsToDB - the number of the known subscribers is " + getNumKnownSubs());
			
				logcat.debug("insertTopsToDB - using new aggregation mode");
				try {
					CumulDistReport report = new CumulDistReport(recSource, timestamp, aggPeriodIndex, aggLength);
					report.insertCumulToDb (allStats, this); 
				} catch ( Exception e ) {
					logcat.error("insertTopsToDB - got exception", e);
				}
				

			// The highest regular period keeps its stats here; every other period is zeroed after
			// its insertion.
			if (aggPeriodIndex == aggLengths.length - 1)
				logcat.debug("insertTopsToDB - after insertion to highest period, not clearing stats");
			else {
				logcat.debug("insertTopsToDB - after insertion to non-highest period, clearing stats");
				allStats.zeroStatsForPeriod(aggPeriodIndex);
			} 	
				
	    logcat.debug("insertTopsToDB for period=" + aggPeriodIndex + ": xxx Bench - insertion took "+ (System.currentTimeMillis()-startTime)/1000+" seconds");
	}
	
	private void loadConfFiles() throws IOException {
		
		readConf();
		for (int i = 2; i < aggLengths.length; i++) {
			packageListMap.put(i, new ArrayList<Integer>());
			packageListMap.get(i).add(internalAllPackagesIndex);
		}
		
		// allocate the array for the storage of table inserters (connections)
		inserters = new DbInserter[numPeriods];
		cumulInserters = new DbInserter[numPeriods];
		
		String templateDir = configDir + File.separator + dbTemplateDir;

		logcat.debug("init - creating dbtables conf parser");
		tablesConf = new RdrsConfParser();
		try {
			logcat.debug("init - calling init from template on teblesConf");
			tablesConf.initFromAppConf(configDir + File.separator + appConfDir, appConfFile, appDtdFile);
			tablesConf.initFromTemplate(templateDir, dbTemplateFile);
		} catch (Exception e1) {
			logcat.error("JDBCAdapter init () - got Exception",e1);
			throw new IOException(e1.getMessage());
		} 
	}
	
	private void processRDR ( EncodedRDR rdr) {
		long volUp = 0, volDown = 0, sessions = 0, seconds = 0;
    			
    			Object []rdrVals = rdr.parseFieldArray();
    			String subName = (String) rdrVals[indexSubs];
    			int svc = (Integer) rdrVals[indexSvc];
    			int pkg;
          // Without package-level aggregation, every RDR is booked under the internal all-packages
          // index.
          if(aggPackageLevel)
          pkg =((Integer) rdrVals[indexPkg]).intValue();
          else
          pkg = internalAllPackagesIndex;
    			volUp = indexUp == -1 ? 0 : ((Number) rdrVals[indexUp]).longValue();
    			volDown = indexDown == -1 ? 0 : ((Number) rdrVals[indexDown]).longValue();
    			sessions = indexSess == -1 ? 0 : ((Number) rdrVals[indexSess]).longValue();
    			seconds = indexSec == -1 ? 0 : ((Number) rdrVals[indexSec]).longValue();
  // Package tracking runs before the filters below, so packages from dropped RDRs are still
  // listed. Every regular period's key and, inside a peak window, the peak index are updated.
  if (!packageListMap.get(0).contains(pkg)){
      packageListMap.get(0).add(pkg);}
  if (!packageListMap.get(1).contains(pkg))
    packageListMap.get(1).add(pkg);
  for (int i = 2; i < aggLengths.length; i++)
    if (!packageListMap.get(i).contains(pkg))
      packageListMap.get(i).add(pkg);
    if (peakProcessStart){   
    if (!packageListMap.get(peakAggrIndex).contains(pkg))
    packageListMap.get(peakAggrIndex).add(pkg);
  }
    			// The checks run in this order: all-services index, out-of-range service,
    			// consumption limit. Only RDRs that pass all three update the stats.
    			if (svc == allServicesIndex) {
        logcat.error("processRDR: got allServicesIndex(!!) RDR with vals="+subName+"/"+svc+"/"+volUp+"/"+volDown+"/"+sessions+"/"+seconds);
    			}
    			else if (svc >= numServices-1) {
        logcat.warn("processRDR: ignoring RDR with too-high service number, vals="+subName+"/"+svc+"/"+volUp+"/"+volDown+"/"+sessions+"/"+seconds);
        
    			}
    // check consumption ignore limit
    			else if ((consumptionIgnoreLimit != 0) && (
        			(volUp >= consumptionIgnoreLimit) || (volDown >= consumptionIgnoreLimit) ||
        			(sessions >= consumptionIgnoreLimit) || (seconds >= consumptionIgnoreLimit))) {
        			logcat.debug("processRDR: CIL<RDR with vals "+subName+"/"+svc+"/"+volUp+"/"+volDown+"/"+sessions+"/"+seconds);
    			}
    			else {   //Divide consumption value by 1024 if its configurable
    				// Only the volumes are divided; sessions and seconds stay as received. The
    				// total passed on is the sum of the divided volumes.
    				if(divideCons1024) {
      			volUp = volUp/1024;
      			volDown = volDown/1024;
    				}
    				allStats.updateSubscriber(subName, svc, volUp, volDown, volUp + volDown, sessions, seconds, pkg);
    			}
    			
    			// Counted for the rate timer whether or not the RDR updated the stats. An
    			// exception while parsing skips the count.
    			numRDRsProcessed++;
	}
	
	
	private void saveState(int aggPeriodIndex, long curTimeMill) {
		long startTime = System.currentTimeMillis();
		logcat.debug("saveState - starting for period index " + aggPeriodIndex);
		com.cisco.scmscm.adapters.topper.State state = new com.cisco.scmscm.adapters.topper.State();

		state.loadFromCurrent(curTimeMill);
		state.saveToFile(aggPeriodIndex, packageListMap);
		
		logcat.debug("saveState for period index " + aggPeriodIndex + ": xxx Bench - saving took "+ (System.currentTimeMillis()-startTime)/1000+" seconds");
	}

	/**
	 * Create and start the aggregation timer task.<p>
	 * Calculate the start date "phase" of each period, according to its length in minutes <p>
	 * Phase counts down each time the timer task runs, by decreasing them once per timer run, unless the phase is already 0.
	 */
	private void startAggTimer() {
		Timer aggTimer;
		Date aggStart;
		TimerTask aggTask = null;
		
		int baseInterval = aggLengths[0];
		
		Date baseStart = calcAggStart(baseInterval);
		
		// Without a base start no timer is scheduled, so no period ever aggregates.
		if (baseStart == null) {
			logcat.error("startAggTimer - problem with aggregation base start time, skipping task creation");
			return;
		}
		logcat.debug("startAggTimer - base interval is "+baseInterval+", base start time is "+baseStart);
			
		// Index 0 is not used, because the base period aggregates on every run.
		aggPhases = new int[numPeriods];
		for (int aggPeriodIndex=1; aggPeriodIndex<aggLengths.length; aggPeriodIndex++) {
			int aggInterval = aggLengths[aggPeriodIndex];
			aggStart = calcAggStart(aggInterval); 
			if (aggStart == null) {
				logcat.error("startAggTimer - problem with agg start time, skipping task creation for period "+aggPeriodIndex);
				// A phase of -1 keeps this period out of both timer loops.
				aggPhases[aggPeriodIndex] = -1;
			}
			else {
				logcat.debug("startAggTimer - first agg for period "+ aggPeriodIndex+" is "+aggStart);
				// The phase counts base-timer runs until this period aggregates. The +1 offsets
				// the decrement the timer does before it checks. Example: base 15 min, period 60
				// min, time base 00:00, started at 10:07. The base start is 10:15 and the period
				// start is 11:00, so the phase is (45/15)+1 = 4. The runs at 10:15, 10:30 and
				// 10:45 bring it to 1, and the 11:00 run brings it to 0 and aggregates.
				aggPhases[aggPeriodIndex] = (int)((aggStart.getTime() - baseStart.getTime())/(baseInterval*60*1000))+1;
				logcat.debug("startAggTimer - initial phase for period "+ aggPeriodIndex+" is "+aggPhases[aggPeriodIndex]);
			}
		}
			
		aggTask = new AggTimerTask();
		// Daemon timer, so it does not keep the JVM alive.
		aggTimer = new Timer(true);
	
		// Fixed-delay schedule: the first run is at the base start, then one run every base
		// interval, e.g. 900000 msec for 15 minutes.
		aggTimer.schedule(aggTask, baseStart, baseInterval*60*1000);
		logcat.debug("startAggTimer - started timer task");
	}

}
