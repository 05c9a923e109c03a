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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Topper adapter.
 */
public class TAAdapter extends BaseAdapter {
	static private final long serialVersionUID = 758453748464676530L;

	/** Adapter directory */
	static public String adapterDir = null;
	/** value/index of all_services in configuration */
	static public int allServicesIndex;
	static public int allPackagesIndex;
	static public int allIpTypesIndex;
	/** size of batch to use in DB batch operations */
	static public int batchSize;
	/** are DB connets blocking? */
	static public boolean blockingConnects;
	/** DB connection timeout (0 means wait infinitely) */
	static public int connectionTimeout;
	/** DB connection re-attempt wait time, in seconds */
	static public int connectionWaitPeriod;

	/** CSV metric separator */
	static public char csvMetricSep;
	/** CSV separator */
	static public char csvServiceSep;
	/** csv ip types separator */
	static public char csvIpTypeSep;
	/** CSV packages separator */
	static public char csvPkgSep;
	/** is cumulative calculation enabled? */
	static public boolean cumulativeEnabled;
	
	/** internal index we use for "all services" */
	static public int internalAllServicesIndex;
	/** internal index we use for "all packages" */
	static public int internalAllPackagesIndex;
	static public int internalAllIpTypesIndex;
	

	static public Map<Integer, List<Integer>> packageListMap = null;

	/** CountDownLatch to make sure the completion of all threads in threadpool  */
	CountDownLatch latch=null;

	/** name of total subscribers in DB */
	static public String nameOfTotalSub;
	/** name of state file */
	static public String stateFileName;

	static public String TA_ADAPTER_HEADER = "$File: //depot/App/DC/V5.2.0/Src/com/cisco/scmscm/adapters/topper/TAAdapter.java $"+
			"$Revision: #1 $"+
			"$DateTime: 2015/02/13 12:39:22 $"+
			"$Author: jdoe $";

	static public String TA_ADAPTER_VERSION = VersionStrings.getString("VERSION.TA_ADAPTER");

	/** number of batches before commiting the transaction */
	static public int transSize;
	/** should we write header in CSV file */
	static public boolean writeCSVHeaders;

	/**
	 * Tag expected by start(). RDRs with other tags are logged but still processed.
	 */
	private static long NUR_TAG = 4042321920L;
	/** boolean to check whether peak hours started*/
	static public boolean peakProcessStart;
	
	/** boolean to check peak hours feature is enabled */
	static public boolean aggEnabled;
	
	static public boolean peakCumulativeEnabled;
	
	static public boolean peakAggCompleted;
	/** index in the aggLengths[] of period that should be included in CSV */
	protected static int aggIndexWithCSV;
	/** index in the aggLengths[] of period that should trigger state save */
	protected static int aggIndexWithSaveState;
	/** length of aggregation periods in minutes */
	protected static int[] aggLengths;
	/** list of ip types */
	protected static List<Integer> ipTypes;
	/** number of top entries to save for each period */
	static int[] numTopEntriesArr;
	
	/** peak hours period index */
	static int peakAggrIndex = -1;
	
	/** peak hours DbInserter index*/
	static int peakDbInserterIndex = -1;
	
	/** peak hours Cumul DbInserter index */
	static int peakCumulDbInserterIndex = -1;
	
	/** aggregation length for peak hours */
	static int peakAggLength;
	
	static int numTopPeakEntries;
	private Map<Integer, int[]> peakValues;

	/** all the subscribers */
	protected static SubStatsCollection allStats;
	/** for synchronizing buffer access from different threads */
	protected static Object bufferAccessLock = new Object();
	/** directory name for csv files */
	protected static String csvDirName;
	/** csv filename format string */
	protected static String csvFileNameFormat;
	/** csv filename formatter */
	protected static SimpleDateFormat csvFilenameFormatter;
	/** is CSV reporting active? */
	protected static boolean csvIsActive;
	/** is DB reporting active? */
	protected static boolean dbIsActive;
	/** boolean to determine whether to aggregate the subscribers usage across all the packages */
	protected static boolean allPkgAgg;
	/** number of aggregation periods */
	protected static int numPeriods;
	/** number of services */
	protected static int numServices;
	/** is state saving active? */
	protected static boolean saveStateIsActive;
	/** for writing logs in static methods */
	protected static Logger talogcat;
	static String timeBase;
	/** should we aggregate based on packages or not */
	static boolean aggPackageLevel = false;
	/** should we aggregate based on ip type or not */
	static boolean aggIpTypeLevel = false;
	/** average packages per subscriber */
	static int avgPkgs;
	/** capacity of the aggregation thread pool queue */
	static int maxNumberTasksThreadPool = 0;
	static final int MAX_NO_PACKAGES = 5000;
	static int numOfPackages;

	static int numOfIpTypes;

	private int[] aggPhases;

	/** dir to search for the configuration file */
	static String appConfDir;

	/** file name for the configuration file */
	static String appConfFile;

	/** dtd file name for the configuration file */
	static String appDtdFile;

	/** filename of the configuration path/file */
	private final String CONF_FILE_NAME = "taadapter.conf";
	/** JDBC operation timeout (quit DBTable on timeout) */
	static int dbOperationsTimeout;
	/** template used to generate statements */
	static String dbTemplateDir;
	/** template used to generate statements */
	static String dbTemplateFile;
	/** list field names for down volume field in NUR table */
	private List fieldDown;
	/** list field names for seconds field in NUR table */
	private List fieldSec;
	/** list field names for sessions field in NUR table */
	private List fieldSess;
	/** list field names for subscribers field in NUR table */
	private List fieldSubs;
	/** list field names for service field in NUR table */
	private List fieldSvc;
	/** list field names for up volume field in NUR table */
	private List fieldUp;
	/** list field names for pkg field in NUR table */
	private List fieldPkg;
	/** list field names for ip_type field in NUR table */
	private List fieldIpType;
	/** index of down field in NUR table */
	private int indexDown;
	/** index of sec field in NUR table */
	private int indexSec;
	/** index of sessions field in NUR table */
	private int indexSess;
	/** index of subscribers field in NUR table */
	private int indexSubs;
	/** index of service field in NUR table */
	private int indexSvc;
	/** index of up field in NUR table */
	private int indexUp;
	/** index of pkg field in NUR table */
	private int indexPkg;
	/** index of ip_type field in NUR table */
	private int indexIpType;
	/** is the adapter processing? */
	private boolean processing = false;
	/** name of the table of RDRs to work on */
	private String tableName;
	private RdrsConfParser tablesConf;
	/** count total number of rdr's processed */
	private int totalInRDRCounter = 0;
	/** RDRs with any value at or above this limit are ignored (0 means
	 * inactive).
	 */
	protected long consumptionIgnoreLimit;
	/** should we divide the number of bytes by 1024 before calculating mtr2 */
	protected boolean divideCons1024;
	private  long numRDRsProcessed; 
	private float currentRate = 0; 
	private int ratePeriodMsec; 
	private ExecutorService taThreadPool = null;
	public static int num_threads = 5;  
	/**
	 * Number of scale points
	 */
	protected static int scalePoints;
	/**
	 * Is the scale divided logarithmically
	 */
	protected static boolean scaleTypeLogarithmic;
	
	private Map<Integer, CumulDistReport> availableReportObjects = null;
		/**
	 * Constructor.
	 * 
	 * @param dir
	 *            adapter directory
	 * @throws IOException
	 */
	public TAAdapter(String dir) throws IOException {
		super(dir);
		adapterDir = dir;
		logcat.debug("before init");
		// Static and nested code logs through talogcat, so it is set before init runs.
		talogcat = logcat;
		init();
		logcat.debug("after init");
	}

	/**
	 * @see com.cisco.scmscm.adapters.BaseAdapter#addAdapterInfo()
	 */
	public void addAdapterInfo() {
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Subscribers",
			"int", "The total number of subscribers encountered in this session", true,
			false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter",
			"long", "The total number of input RDRs", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
			"boolean", "Does the adapter process RDRs", true, false, false));
		
		adapterAttributeInfo.addElement(new AdapterAttributeInfo
			("currentRate", "float", "The current rate of rdrs processed", 
			true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Version",
				"String", "Version of the CSV Adapter", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Header",
					"String", "Header of the CSV Adapter", true, false, false));
		
		adapterOperationInfo.addElement(new AdapterOperationInfo("saveState",
				"Save the internal state", new AdapterParameterInfo[] {},
				"String", 1));

		adapterName = this.getClass().getName();
		adapterDescription = "TA Adapter of the Data Collector";
		super.addAdapterInfo();
	}

	/**
	 * @see com.cisco.scmscm.adapters.BaseAdapter#getProperty(java.lang.Object)
	 */
	public Object getProperty(Object propertyId) {
		if (propertyId instanceof String) {
			if (propertyId.equals("Subscribers")) {
				return new Integer(getNumKnownSubs());
			} else if (propertyId.equals("Counter")) {
				return new Long(this.totalInRDRCounter);
			} else if (propertyId.equals("processing")) {
				return new Boolean(this.processing);
			} else if (propertyId.equals("currentRate")) { 
            			return new Float(this.currentRate); 
            		}else if (propertyId.equals("Version")) {
				return getVersion();
			} else if (propertyId.equals("Header")) {
				return TA_ADAPTER_HEADER;
			} 
		}
		return super.getProperty(propertyId);
	}

	/** @see com.cisco.scmscm.adapters.BaseAdapter#setProperty(java.lang.Object,
	 *      java.lang.Object)
	 */
	public Object setProperty(Object propertyId, Object value) {
		try {
			return super.setProperty(propertyId, value);
		} catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return null;
		}
	}

	public String getVersion() {
		return TA_ADAPTER_VERSION;
	}

	/**
	 * Initializing the TAAdapter.
	 * 
	 * @exception IOException.
	 */
	public void init() throws IOException {
		numRDRsProcessed = 0; 

		// Configuration is read first, because initNURFieldIndexes needs tablesConf and the field
		// lists, and initDB needs num_threads.
		loadConfFiles();

		/* init field indexes */
		initNURFieldIndexes();

		/*
		 * init DB via template
		 */
		if (dbIsActive)
			initDB();

		/*
		 * log consumption ignore limit
		 */
		if (this.consumptionIgnoreLimit == 0)
			logcat.debug("init(): consumptionIgnoreLimit is 0 (inactive)");
		else
			logcat.debug("init(): consumptionIgnoreLimit is "
				+ this.consumptionIgnoreLimit);

		/*
		 * safe default values
		 */
		allStats = null;

		/*
		 * make sure we can work on CSV files
		 */
		TAAdapter.csvFilenameFormatter = new SimpleDateFormat(csvFileNameFormat);

		/*
		 * parse CSV dirname for home if needed
		 */
		csvDirName = parseHomeEscape(csvDirName);

		/*
		 * init internal variables
		 */
		aggIndexWithCSV = aggLengths.length - 1;
		aggIndexWithSaveState = 0;

		/*
		 * init internal data structures
		 */
		if (saveStateIsActive)
			loadState();

		logcat.debug("init() - initializing data structures");

		// loadState fills allStats when a state file is read. Otherwise allStats is still null
		// from above, and a fresh collection is made here.
		if (allStats == null) {
			logcat.debug("init() - creating new SubStatsCollection");
			allStats = new SubStatsCollection();
		}

		/*
		 * init the agg timer
		 */
		logcat.debug("init() - starting agg timer");
		// The timer starts after loadState, so catch-up aggregation never overlaps a timer run.
		startAggTimer();
		logcat.debug("init() - started agg timer");

		// Start the rate timer 
		if (ratePeriodMsec > 0) {
			startRateTimer(); 
			logcat.debug("init() - started rate timer with period "
						+ ratePeriodMsec +"msec");
		}
		else {
			logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
		}
		/*
		 * call BaseAdapter's init
		 */
		try{
			// An IOException from BaseAdapter init is only logged, and the timers already started
			// keep running.
			super.init();
		}catch(IOException e){
			logcat.fatal("init() - got exception from BaseAdapter init", e);
		}

		logcat.debug("init() - done");
	}
	
	/**
	 * Starts the rate timer task.
	 */
	private void startRateTimer ()
	{
		try {
			TimerTask calcRateTask = new RdrRateTimerTask () {
			    protected long getNumProcessedRdrs () {
				return TAAdapter.this.numRDRsProcessed; 
			    }

			    protected void setRate (float rate) {
				TAAdapter.this.currentRate = rate;
			    }
			};
			// A daemon timer does not keep the JVM alive. Its first run comes after one period.
			Timer rateTimer = new Timer (true);
			rateTimer.schedule (calcRateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error ("startRateTimer(): when creating timer:", t);
		}

	}
	
	/**
	 * Loads state from hard-disk.
	 */
	public void loadState() 
	{
		boolean stateFileLoaded = false;
		logcat.info("loadState(): starting");

		/*
		 * try to load the file and initialize things
		 */
		State s = new State();
		try {
			// An IOException abandons loading entirely. A false return restores nothing and keeps
			// the current state.
			stateFileLoaded = s.loadFromFile();
		}
		catch (IOException e) {
			logcat.warn("loadState(): caught IOException - proceeding without previous state file", e);
			return;
		}
		/*
		 * found the file, set values to working vars
		 */
		if (stateFileLoaded) {
			// The loaded data becomes the live state before any catch-up aggregation below. A
			// state saved by shutdownAction carries period index -1, so the period loop further
			// down rechecks every period from 0.
			s.saveToCurrent();
			logcat.debug("loadState(): found state that was dumped at " +
					new Date(s.creationTimeMill) + " for period index "
					+ s.creationPeriodIndex);
			
			if (s.peakAggEnabled) {
				Calendar cal = Calendar.getInstance();
				long fileTimeinMillis = s.creationTimeMill;
				cal.setTimeInMillis(fileTimeinMillis);
				int fileCreationDay = cal.get(Calendar.DATE);
				long currTimeinMillis = System.currentTimeMillis();
				cal.setTimeInMillis(currTimeinMillis);

				int currHour = cal.get(Calendar.HOUR_OF_DAY);
				int currDay = cal.get(Calendar.DATE);
				// This is catch-up for a peak interval that ended earlier on the day the state was
				// saved and was not yet aggregated. The aggregation is stamped at the configured
				// end hour with minutes and seconds set to zero.
				int endAggPeakHour = endPeakHour(currTimeinMillis);
				if (currDay == fileCreationDay && currHour > endAggPeakHour
						&& !s.peakAggCompleted) {
					cal.set(Calendar.HOUR_OF_DAY, endAggPeakHour);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					long aggPeakTimeMills = cal.getTimeInMillis();
					isAggInPeak(aggPeakTimeMills);
					doAggForPeriod(peakAggrIndex, aggPeakTimeMills, true);
					// After catch-up, the period's package list holds only the all-packages index,
					// even with package-level aggregation.
					packageListMap.get(peakAggrIndex).clear();
					packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
					peakAggCompleted = true;
				}
			}
			
			/*
			 * if saved state was saved for period X, we now check
			 * that periods X+1...X+n mark the current time and aggregate them
			 * as appropriate
			 */
			for (int period = s.creationPeriodIndex + 1; 
					period < aggLengths.length; period++) {

				/*
				 * get period length in millis
				 */
				long thisPeriodLengthMill = 1000 * 60 * aggLengths[period];

				/*
				 * get future time for agg for current period
				 * 
				 * we subtract one period length from this to get the past
				 * dated for last aggregation
				 */
				Date nextAggDate = calcAggStart(aggLengths[period]);
				// nextAggDate is the first boundary not before now, so one period earlier is the
				// latest boundary already passed.
				long previousAggTimeMill =
					nextAggDate.getTime() - thisPeriodLengthMill;
				logcat.debug("loadState(): next agg date for period " + period + " is " 
						+ nextAggDate);

				/*
				 * if the state was dumped no later than the previous agg time
				 * for this period, use the state to aggregate for this period
				 */
				if (s.creationTimeMill <= previousAggTimeMill) {
						// This steps back whole periods until the timestamp is the first boundary
						// at or after the dump time. Example: 60-minute period, state dumped
						// 09:20, now 12:10. Next is 13:00 and previous is 12:00. It steps to
						// 11:00, then 10:00, and stops because 09:20 is not before 09:00.
						while (s.creationTimeMill < previousAggTimeMill - thisPeriodLengthMill){
							previousAggTimeMill -= thisPeriodLengthMill;
					}
					/*
					 * first, do the agg using the current state
					 */
					logcat.debug("loadState(): saving the state for period " + period + 
							" as in " + new Date(previousAggTimeMill));

					doAggForPeriod(period, previousAggTimeMill, true);
					packageListMap.get(period).clear();
					packageListMap.get(period).add(internalAllPackagesIndex);
				} // end of state save
			} // end of period loop
			logcat.info("loadState(): finished");
		} // end of state file found
	}
	
	/**
	 * Returns the end hour configured for the weekday of one hour before the given time, so just
	 * after midnight the previous day's entry applies. Returns 0 when that day has no peak entry.
	 */
	private int endPeakHour(long  timeInMillis) {
		Calendar c = Calendar.getInstance();
		// Look at the day of the hour before the given time
		c.setTimeInMillis(timeInMillis - 3600 * 1000);
		int endAggPeakHour=0;
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int[] intArray = peakValues.get(weekdayCheck);
		if(intArray!=null){
		endAggPeakHour = intArray[1];
		}
		
		return endAggPeakHour;
	}

	public void readConf() {
		boolean haveConfFile = false;
		ConfFile confFile = null;
		
		Vector<String> ipTypesList = null;
		
		ipTypes = new ArrayList<Integer>();

		// init from file
		try {
			confFile = new ConfFile(configDir + File.separator
					+ CONF_FILE_NAME);
			confFile.readConfFile();
			haveConfFile = true;
		} catch (FileNotFoundException e) {
			logcat.error("readConf(): caught FileNotFoundException", e);
		} catch (IOException e) {
			logcat.error("readConf(): caught IOException", e);
		}

		if (haveConfFile) {
			logcat.debug("readConf(): found conf file");

			List<String> numTopEntriesList = confFile.getPropertyList("config", "num_top_entries");

			// Get the number of services from the configuration file
			numServices = confFile.getIntParam("config", "num_services", 32);
			
			/*
			 * record the index we use for all services and increase the number
			 * of services accordingly
			 */
			internalAllServicesIndex = numServices;
			// Service ids below the configured count are real, and the next slot is the internal
			// all-services index. With the default 32, ids 0-31 are kept and index 32 holds the
			// totals.
			numServices++;

			// Aggregation Package level
			aggPackageLevel = confFile.getBooleanParam("config",
					"agg_pkg_level", false);

			// Get the average number of packages per subscriber from the
			// configuration file
			avgPkgs = confFile.getIntParam("config", "avg_pkgs_per_subsc", 2);

			// Get the number of packages from the configuration file
			numOfPackages = confFile.getIntParam("config", "num_packages", 5);
		
			// With a conf file the all-packages index is fixed at MAX_NO_PACKAGES. In the no-file
			// branch below it equals the default package count instead.
			internalAllPackagesIndex = MAX_NO_PACKAGES;

			packageListMap = new HashMap<Integer, List<Integer>>();
			packageListMap.put(0, new ArrayList<Integer>());
			packageListMap.put(1, new ArrayList<Integer>());
			
			// Without package-level aggregation, every RDR is booked under the all-packages index,
			// so periods 0 and 1 start with only that entry.
			if (!aggPackageLevel) {
				packageListMap.get(0).add(internalAllPackagesIndex);
				packageListMap.get(1).add(internalAllPackagesIndex);
			}

			// Aggregation IpType level
			aggIpTypeLevel = confFile.getBooleanParam("config",
					"agg_ip_type_level", false);
			
			if(aggIpTypeLevel){
				ipTypesList = confFile.getPropertyList("config",
						"ip_types");
				numOfIpTypes = ipTypesList.size();
				if (numOfIpTypes == 0) {
					for(int value: Common.DFLT_IP_TYPES){
						ipTypes.add(value);
					}
				} else {
					for(String value: ipTypesList){
						ipTypes.add(Integer.parseInt(value));
					}
				}
				//Sort the list so that index will always be SORTED
				Collections.sort(ipTypes);
				/*
				 * record the index we use for all ipTypes and increase the number
				 * of ipTypes accordingly
				 */
				internalAllIpTypesIndex = Collections.max(ipTypes) + 1;
			}else{
				// Without ip-type aggregation the list holds only the marker 1, at position 0, and
				// every RDR is booked there.
				internalAllIpTypesIndex = 1;
				ipTypes.add(internalAllIpTypesIndex);
				numOfIpTypes++;
			}
		
			// The number of threads sharing the load of the aggregation
			num_threads = confFile.getIntParam("agg_cycles", "num_threads", 5);
			
			/*
			 * queue capacity: one task per package, ip type, service and metric
			 */
			if (aggPackageLevel) {
				maxNumberTasksThreadPool = numOfPackages * numOfIpTypes * numServices * 5;
			} else {
				maxNumberTasksThreadPool = 1 * numOfIpTypes * numServices * 5;
			}
			
			// Adding the buffer on top of maxNumberTasksThreadPool to make sure the array range does not break
			maxNumberTasksThreadPool = maxNumberTasksThreadPool + 1000;

			// When the queue is full, CallerRunsPolicy runs the task in the submitting thread
			// instead of rejecting it, so every task submitted by insertTopsToDB still runs. Core
			// and max sizes are both num_threads, so the one-hour keep-alive never shrinks the
			// pool.
			taThreadPool = new ThreadPoolExecutor(num_threads, num_threads, 60 * 60, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(maxNumberTasksThreadPool), new ThreadPoolExecutor.CallerRunsPolicy());
			
			/*
			 * init rdr properties
			 */
			this.consumptionIgnoreLimit = confFile
				.getLongParam("rdr", "consumption_ignore_limit",
					45000000L);
			this.divideCons1024 = confFile.getBooleanParam("rdr",
				"divide_1024", false);

			/*
			 * init db properties
			 */
			nameOfTotalSub = confFile.getStringParam("db",
				"name_of_total_subs", "(total)");

			/*
			 * init csv properties
			 */
			csvFileNameFormat = confFile.getStringParam("csv",
				"file_name_format", "yyyy-MM-dd_HH-mm-ss'.csv'");
			csvDirName = confFile.getStringParam("csv", "dir_name",
				"~/cm/adapters/TAAdapter/csvfiles");
			writeCSVHeaders = confFile.getBooleanParam("csv",
				"write_headers", false);
			csvIsActive = confFile.getBooleanParam("csv", "active", true);
			// Only the first character of each separator value is used. An empty value throws
			// StringIndexOutOfBoundsException.
			csvMetricSep = confFile.getStringParam("csv",
				"metric_separator", ",")
				.charAt(0);
			csvServiceSep = confFile.getStringParam("csv",
				"service_separator", ",")
				.charAt(0);
			csvPkgSep = confFile.getStringParam("csv",
				"pkg_separator", ",")
				.charAt(0);
			csvIpTypeSep = confFile.getStringParam("csv",
				"ip_type_separator", ",")
				.charAt(0);
			/*
			 * init config properties
			 */
			allServicesIndex = confFile.getIntParam("config",
				"all_services_index", Common.DFLT_ALL_SERVICES_INDEX);
			allPackagesIndex = confFile.getIntParam("config",
					"all_packages_index", Common.DFLT_ALL_PACKAGES_INDEX);
			allIpTypesIndex = confFile.getIntParam("config",
					"all_ip_types_index", Common.DFLT_ALL_IP_TYPES_INDEX);
			
			/*
			 * init state file properties
			 */
			saveStateIsActive = confFile.getBooleanParam("state save",
				"active", true);
			stateFileName = confFile.getStringParam("state save",
				"file_name", "taadapter.sav");

			/*
			 * init agg timing properties
			 */
			timeBase = confFile.getStringParam("config", "time_base",
				"00:00");

			/*
			 * init db reporting is active flag
			 */
			dbIsActive = confFile.getBooleanParam("config", "db_active", true);

			/*
			 * Aggregate individual package stats all subscribers
			 */
			allPkgAgg = confFile.getBooleanParam("config", "all_pkg_agg", true);
			
			/*
			 * init rate calculation params
			 */
			ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 
				5000);

			/*
			 * db template and conf files
			 */
			dbOperationsTimeout = confFile.getIntParam("db",
				"operations_timeout", 60);

			dbTemplateFile = confFile.getStringParam("db",
				"db_template_file", "main.vm");

			dbTemplateDir = confFile.getStringParam("db", "db_template_dir",
				Common.DFLT_DB_TEMPLATE_DIR);
			blockingConnects = confFile.getBooleanParam("db",
				"blocking_connects", true);
			connectionTimeout = confFile.getIntParam("db",
				"connection_timeout", 0);
			batchSize = confFile.getIntParam("db", "batch_size",
				10);
			transSize = confFile.getIntParam("db", "transaction_size",
				15);

			connectionWaitPeriod = confFile.getIntParam("db",
				"connection_wait_period",
				10);

			appConfFile = confFile.getStringParam("app", "app_conf_file",
				"dbtables.xml");
			appDtdFile = confFile.getStringParam("app", "app_dtd_file",
				"dbtables.dtd");
			appConfDir = confFile.getStringParam("app", "app_conf_dir",
				Common.DFLT_APP_CONF_DIR);

			/*
			 * init NUR fields array
			 */
			fieldSubs = confFile.getPropertyList("rdr", "field_subs");
			fieldSvc = confFile.getPropertyList("rdr", "field_svc");
			fieldUp = confFile.getPropertyList("rdr", "field_up");
			fieldDown = confFile.getPropertyList("rdr", "field_down");
			fieldSess = confFile.getPropertyList("rdr", "field_sess");
			fieldSec = confFile.getPropertyList("rdr", "field_sec");
			fieldPkg = confFile.getPropertyList("rdr", "field_pkg");
			fieldIpType = confFile.getPropertyList("rdr", "field_ip_type");

			/*
			 * initNUR table name
			 */
			tableName = confFile.getStringParam("rdr", "table_name",
				"NUR");

			/*
			 * init cumulative distribution
			 */
			CumulDistReport.loadCumulativeConfig(confFile);

			/*
			 * init aggregation length and number of top entities
			 */
			Vector<String> lens = confFile.getPropertyList("config",
				"agg_lengths");
			if (lens.size() == 0) {
				aggLengths = Common.DFLT_AGG_LENGTHS;
				numPeriods = aggLengths.length;
				numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
			} else {
				logcat.debug("readConf(): found agg_lengths");
				numPeriods = lens.size();
				aggLengths = new int[numPeriods];
				numTopEntriesArr = new int[numPeriods];
				for (int i = 0; i < numPeriods; i++) {
					try {
						aggLengths[i] = Integer.parseInt(lens.get(i));
						logcat.debug("readConf(): adding length "
								+ aggLengths[i]);
						
						numTopEntriesArr[i] = Integer.parseInt(numTopEntriesList.get(i));
						logcat.debug("readConf(): adding numTopEntriesArr "
								+ numTopEntriesArr[i]);
					} catch (RuntimeException e) {
						logcat.error("TAAdapter->readconf(): " +
								"Error initializing aggLengths and numTopEntriesArr. Using default ", e);
						aggLengths = Common.DFLT_AGG_LENGTHS;
						numPeriods = aggLengths.length;
						numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
						break;
					}
				}
				// Sorting puts the shortest period at index 0, which becomes the timer tick.
				// numTopEntriesArr is reordered along with aggLengths.
				sortLengthsWithTopEntries(aggLengths, numTopEntriesArr);
				/*
				 * round up agg lengths
				 */
				for (int i = 1; i < aggLengths.length; i++) {
					// After sorting, each length is raised to the next multiple of the one before
					// it, so every period is a whole number of the shorter one. With 15 and 40, 40
					// % 15 = 10 and 40 becomes 45. An equal pair is doubled, so 15, 15 gives 15,
					// 30. The loop works left to right on values it has already adjusted and does
					// not re-sort, so 15, 40, 45 ends as 15, 45, 90.
					if ((aggLengths[i] <= aggLengths[i - 1])
							|| (aggLengths[i] % aggLengths[i - 1] != 0)) {
						int badLen = aggLengths[i];
						aggLengths[i] += (aggLengths[i - 1] - (aggLengths[i] % aggLengths[i - 1]));
						logcat.debug("readConf - agg len "
								+ badLen + " rounded up to "
								+ aggLengths[i]
								+ " to be a multiple of "
								+ aggLengths[i - 1]);
					}
				}
			}
			for (int i = 2; i < aggLengths.length; i++) {
				packageListMap.put(i, new ArrayList<Integer>());
				if (!aggPackageLevel) {
					packageListMap.get(i).add(internalAllPackagesIndex);
				}
			}
			
			try{
				
				/*
				 * To init peakhours aggregation
				 */
				aggEnabled = confFile.getBooleanParam("peak_hours", "active", false);
				
				if(aggEnabled){
					// the peak hours period follows the regular periods
					peakAggrIndex = numPeriods;
					numPeriods++;
					
					numTopPeakEntries = confFile.getIntParam("peak_hours", "num_top_entries", 500);
					peakCumulativeEnabled = confFile.getBooleanParam("peak_hours","cumulative",false);
					
					int[] regularTopEntries = numTopEntriesArr;
					numTopEntriesArr = new int[numPeriods];
					for (int i = 0; i < peakAggrIndex; i++) {
						numTopEntriesArr[i] = regularTopEntries[i];
						logcat.debug("readConf(): adding numTopEntriesArr "
								+ numTopEntriesArr[i]);
					}
					 numTopEntriesArr[peakAggrIndex] = numTopPeakEntries;
					long timestamp = System.currentTimeMillis();
					// check peak hours day and inside peak hours
					packageListMap.put(peakAggrIndex, new ArrayList<Integer>());
					if (!aggPackageLevel) {
						packageListMap.get(peakAggrIndex).add(internalAllPackagesIndex);
					}
					Properties confPeakEntries	=	confFile.getSection("peak_hours");
					if (confPeakEntries != null){
						// Removing the non-day settings leaves only day specs for readPeakEntries.
						confPeakEntries.remove("active");
						confPeakEntries.remove("cumulative");
						confPeakEntries.remove("num_top_entries");
						readPeakEntries(confPeakEntries);
					}
					// If the adapter starts inside a peak hour, the peak counts as already
					// running, so arriving RDRs are recorded in the peak period's package list.
					boolean isPeakHour = isAggInPeak(timestamp);
					if(isPeakHour){
						peakProcessStart = true;
					}
				}
			}catch(Exception ex){
				peakAggrIndex = -1;
				aggEnabled = false;
				numPeriods = aggLengths.length;
				logcat.error("Error parsing peak hours entries." +
						"Disabling the peak hours feature ",ex);
			}
			
		} else {
			/*
			 * continue from this point even without CM conf file (no error section)
			 *  - using defaults
			*/
			
			numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
			
			numServices = 32;
			
			/*
			 * record the index we use for all services and increase the number
			 * of services accordingly
			 */
			internalAllServicesIndex = numServices;
			numServices++;
			
			aggPackageLevel = false;
			avgPkgs = 2;
			numOfPackages = 5;
			// Here the all-packages index is the package count, 5, and the count grows to 6 to
			// include it.
			internalAllPackagesIndex = numOfPackages;
			numOfPackages++;
			
			// numOfIpTypes starts at 0, so the all-ip-types marker becomes 1, the same marker used
			// with a conf file and no ip-type aggregation.
			internalAllIpTypesIndex = ++numOfIpTypes;
			ipTypes.add(internalAllIpTypesIndex);
			
			/*
			 * init rdr properties
			 */
			this.consumptionIgnoreLimit = 45000000L;
			this.divideCons1024 = false;
	
			/*
			 * init db properties
			 */
			nameOfTotalSub = "(total)";
	
			/*
			 * init csv properties
			 */
			csvFileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";
			csvDirName = "~/cm/adapters/TAAdapter/csvfiles";
			writeCSVHeaders = false;
			csvIsActive = true;
			csvMetricSep = ",".charAt(0);
			csvServiceSep = ",".charAt(0);
			csvPkgSep = ",".charAt(0);
			csvIpTypeSep = ",".charAt(0);
	
			/*
			 * init config properties
			 */
			allServicesIndex = Common.DFLT_ALL_SERVICES_INDEX;
			allPackagesIndex = Common.DFLT_ALL_PACKAGES_INDEX;
			allIpTypesIndex = Common.DFLT_ALL_IP_TYPES_INDEX;
			
			/*
			 * init state file properties
			 */
			saveStateIsActive = true;
			stateFileName = "taadapter.sav";
	
			/*
			 * init agg timing properties
			 */
			timeBase = "00:00";
	
			/*
			 * db template and conf files
			 */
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
	
			/*
			 * init NUR fields array
			 */
			fieldSubs = Common.DFLT_FIELD_SUBS;
			fieldSvc = Common.DFLT_FIELD_SVC;
			fieldUp = Common.DFLT_FIELD_UP;
			fieldDown = Common.DFLT_FIELD_DOWN;
			fieldSess = Common.DFLT_FIELD_SESS;
			fieldSec = Common.DFLT_FIELD_SEC;
			fieldPkg = Common.DFLT_FIELD_PKG;
			fieldIpType = Common.DFLT_FIELD_IP_TYPE;
	
			/*
			 * init NUR table name
			 */
			tableName = "NUR";
	
			/*
			 * init aggregation lengths
			 */
			aggLengths = Common.DFLT_AGG_LENGTHS;
			numPeriods = aggLengths.length;
			
			packageListMap = new HashMap<Integer, List<Integer>>();
			packageListMap.put(0, new ArrayList<Integer>());
			packageListMap.put(1, new ArrayList<Integer>());
			// Without a conf file there is no package-level aggregation, so both periods start
			// with only the all-packages index.
			packageListMap.get(0).add(internalAllPackagesIndex);
			packageListMap.get(1).add(internalAllPackagesIndex);
		}
	}

	/**
	 * Sorts the lengths ascending and moves each period's top entry count along with its length.
	 */
	private static void sortLengthsWithTopEntries(int[] lengths, int[] topEntries) {
		for (int i = 1; i < lengths.length; i++) {
			for (int j = i; j > 0 && lengths[j] < lengths[j - 1]; j--) {
				int tmp = lengths[j];
				lengths[j] = lengths[j - 1];
				lengths[j - 1] = tmp;
				tmp = topEntries[j];
				topEntries[j] = topEntries[j - 1];
				topEntries[j - 1] = tmp;
			}
		}
	}

	private void readPeakEntries(Properties confPeakEntries) {
		
		HashMap<String,Integer> daysMapping = new HashMap<String,Integer>();
		String[] daysInWeek = {"SUN","MON","TUE","WED","THU","FRI","SAT"};
		
		// Day numbers match Calendar.DAY_OF_WEEK, SUN = 1 through SAT = 7.
		for(int i=1;i<=7;i++){
			daysMapping.put(daysInWeek[i-1], i);
		}
		
		peakValues = new HashMap<Integer,int[]>(7);
		Set keySet = confPeakEntries.keySet();
		
		for (Object key : keySet) {
			String days = (String) key; 
			String hours = confPeakEntries.getProperty(days);
			
			// A range fills every day from start to end, so MON-FRI sets 2 through 6. A range
			// starting SAT or ending SUN wraps past the end of the week in that numbering, so it
			// sets both named days and every day between them: FRI-SUN sets 6, 7 and 1. An unknown
			// day name throws when a range is unboxed into ints, and is stored under a null key
			// otherwise. A throw ends up in readConf's catch.
			if(days.contains("-")){
				StringTokenizer st = new StringTokenizer(days,"-");
				String strMinValue = st.nextToken().toUpperCase().trim();
				String strMaxValue = st.nextToken().toUpperCase().trim();
				if(strMinValue.equalsIgnoreCase("SAT") || strMaxValue.equalsIgnoreCase("SUN")){
					for (int m = daysMapping.get(strMinValue) % 7 + 1;
							!strMinValue.equals(strMaxValue) && m != daysMapping.get(strMaxValue); m = m % 7 + 1) {
						peakValues.put(m, stringArraytoIntArrayConversion(hours.split("-")));
					}
					peakValues.put(daysMapping.get(strMinValue), stringArraytoIntArrayConversion(hours.split("-")));
					peakValues.put(daysMapping.get(strMaxValue),stringArraytoIntArrayConversion(hours.split("-")));
				}else {
				
					int min = daysMapping.get(strMinValue);
					int max = daysMapping.get(strMaxValue);
					
					for(int m=min; m<=max; m++){
						peakValues.put(m,stringArraytoIntArrayConversion(hours.split("-")));
					}
				}
				
			}else{
				peakValues.put(daysMapping.get(days.toUpperCase().trim()),stringArraytoIntArrayConversion(hours.split("-")));
			}
			
		}
	}
	
	/**
	 * "18-21" gives {18, 21}, and a single hour "9" gives {9, 9}. More than two parts overflow the
	 * two-slot array and throw. A non-number throws NumberFormatException.
	 */
	private int[] stringArraytoIntArrayConversion(String[] hours) {
		int[] intArray = new int[2];
		for(int i=0;i<hours.length;i++){
			intArray[i] = Integer.parseInt(hours[i].trim());
		}
		if(hours.length == 1){
			intArray[1] = intArray[0];
		}
		return intArray;
	}


	/**
	 * Both hours are inclusive. The method also sets the static peakAggLength for that weekday as
	 * hours times 60: 18-21 gives 4 hours, which is 240 minutes. A range whose end is before its
	 * start leaves a non-positive value that is not scaled.
	 */
	boolean isAggInPeak(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = c.get(Calendar.HOUR_OF_DAY);
		boolean peakValue = false;
		
			
		int[] intArray = peakValues.get(weekdayCheck);
	
			if(intArray!=null){
				peakAggLength = intArray[1] - intArray[0] + 1;
				// converting into minutes
				if (peakAggLength > 0) {
					peakAggLength = peakAggLength * 60;
				}
				if (weekdayHourCheck >= intArray[0]
						&& weekdayHourCheck <= intArray[1]) {
					
					peakValue = true;
				}
		}
		
		return peakValue;
	}

	/**
	 * True for any time within the start hour, not only its first minute, so each timer run in
	 * that hour sets peakProcessStart again.
	 */
	boolean isStartOfPeak(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = c.get(Calendar.HOUR_OF_DAY);
		boolean peakValue = false;
		int[] intArray = peakValues.get(weekdayCheck);
		
		if(intArray!=null && weekdayHourCheck == intArray[0] ){
			peakValue = true;
		}
		return peakValue;
	}
	
	/**
	 * True during the hour after the configured end hour, because the end hour is inclusive. For
	 * 18-21 it is true from 22:00 to 22:59, since the hour before lies in 21. The weekday also
	 * comes from one hour earlier, so a peak ending at 23 closes just after midnight.
	 */
	boolean isEndOfPeakHour(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis - 3600 * 1000);
		int weekdayCheck = c.get(Calendar.DAY_OF_WEEK);
		int weekdayHourCheck = c.get(Calendar.HOUR_OF_DAY);
		boolean peakValue = false;
		
		
		int[] intArray = peakValues.get(weekdayCheck);
		
			if(intArray!=null && weekdayHourCheck==intArray[1]){
				peakValue = true;
			}
		return peakValue;
	}

	public String resetOutputs() {
		return null;
	}

	/**
	 * Closes the DB inserters and saves the state to hard-disk.
	 * 
	 */
	public String shutdownAction() {
		if (dbIsActive) {
			for(int i=0;i<availableReportObjects.size();i++){
				for (int j = 0; j < availableReportObjects.get(i).inserters.length; j++) {
					if (availableReportObjects.get(i).inserters[j] != null)
						availableReportObjects.get(i).inserters[j].close();
				}
			}
			for(int i=0;i<availableReportObjects.size();i++){
				for (int j = 0; j < availableReportObjects.get(i).cumulInserters.length; j++) {
					if (availableReportObjects.get(i).cumulInserters[j] != null)
						availableReportObjects.get(i).cumulInserters[j].close();
				}
			}
		}
		long now = System.currentTimeMillis();
			// The state is saved with period index -1, so loadState later rechecks every period
			// from 0. The lock keeps RDR processing from changing allStats during the save.
			synchronized(bufferAccessLock)
			{
			saveState(-1, now);
			}
		if (taThreadPool != null) {
			taThreadPool.shutdown();
		}
		
		return "shutdownAction done, saving the state took "
				+ ((System.currentTimeMillis() - now) / 1000) + " seconds";
	}

	/**
	 * This routine receives records and processes them into hash table.
	 * 
	 * @see com.cisco.scmscm.adapters.Adapter#start()
	 */
	public void start() {
		processing = true;

		while (processing) {
			try {
				EncodedRDR rdr = getRDR();
				if (rdr != null) {
					totalInRDRCounter++;
					// A non-NUR tag is only logged; the RDR is still processed.
					if (rdr.getTag() != NUR_TAG) {
						logcat.warn("start() - received non-NUR tagged RDR"
								+ rdr.getTag());
					}

					// Processing holds the same lock as aggregation, so an RDR never lands between
					// an aggregation pass and the clearing of its stats.
					synchronized (bufferAccessLock) {
						processRDR(rdr);
					}
				}
			} catch (Throwable t) {
				// Throwable is caught so one bad RDR does not end the loop. The loop ends only
				// when stop() clears processing.
				logcat.error("start() - caught exception", t);
			}
		}
	}

	/**
	 * Stop processing commands.
	 * 
	 * @see com.cisco.scmscm.adapters.Adapter#stop()
	 */
	public void stop() {
		logcat.debug("stop() - attempting to stop");
		processing = false;
	}

	public String toString() {
		return "TA adapter";
	}

	/**
	 * Calculates next agg timer date.
	 * 
	 * @param aggInterval
	 *            time span between agg cycles in minutes
	 */
	private Date calcAggStart(int aggInterval) {
		Date aggStart = null;

		/*
		 * calculate the agg start date: take timeBase (which specifies a time
		 * of day) and set it to the next such time in the future according to
		 * the aggregation length
		 */
		try {
			// Only the time of day comes from timeBase; the date is replaced with today's. The
			// result is the first time not before now on the grid timeBase + k * aggInterval: with
			// 00:00 and 15 minutes, 10:07 gives 10:15. A timeBase still ahead today is returned
			// unchanged, and an unparsable one gives null.
			Date when = new SimpleDateFormat("H:m").parse(timeBase);
			Calendar c = Calendar.getInstance();

			/*
			 * set day of when to the current day
			 */
			int d = c.get(Calendar.DATE);
			int m = c.get(Calendar.MONTH);
			int y = c.get(Calendar.YEAR);
			c.setTime(when);
			c.set(Calendar.DATE, d);
			c.set(Calendar.MONTH, m);
			c.set(Calendar.YEAR, y);
			logcat.info("agg REQUESTED begin date: " + c.getTime());

			/*
			 * invariant: c marks a date >= now
			 */
			while (c.before(Calendar.getInstance())) {
				c.add(Calendar.MINUTE, aggInterval);
			}

			/*
			 * we have our future time, save it
			 */
			aggStart = c.getTime();
			logcat.info("agg begin date: " + aggStart);
		} catch (ParseException pe) {
			logcat.error(pe);
		}

		return aggStart;
	}

	/**
	 * Restarts buffers used by adapter.
	 */
	private void clearState() {
		logcat.debug("clearState - making new allStats and topsStore");
		// Replaces the whole collection, dropping every subscriber. The all-services map is used
		// only with DB reporting.
		allStats = new SubStatsCollection();
		if(dbIsActive){
			CumulDistReport.allServiceSubsMap.clear();
		}
		logcat.debug("clearState - done");
	}

	private static Runnable createInserterTask(final DbInserter inserter,
			final LinkedList<Object[]> toBeInserted, final int entries_to_insert) {
		Runnable inserterTask = new Runnable() {
			public void run() {
				Iterator<Object[]> itToBeInserted = toBeInserted.iterator();
				int rowCount = 0;
				Object[] row = null;
				// Stops after entries_to_insert rows even if the list is longer.
				while (itToBeInserted.hasNext() && rowCount < entries_to_insert) {
					row = itToBeInserted.next();
					try {
						// A row counts even if its insert fails, so batch and commit boundaries
						// stay on fixed row numbers.
						rowCount++;
						inserter.insert(row);
					} catch (SQLException e) {
						logcat.error("insertTopsToDB - failed: i=" + rowCount
								+ " mtr=" + row[1] + " svc=" + row[2]
								+ " timestamp=" + row[3]
								+ " aggLength=" + row[4] + " sub="
								+ (String) row[5] + " consumption="
								+ row[6], e);
					}
					try {
						/*
						 * should we execute the batch?
						 */
						boolean no_more_rows = !itToBeInserted.hasNext()
								|| rowCount >= entries_to_insert;
						// Batches are executed every batchSize rows and committed every batchSize
						// * transSize rows. With the defaults 10 and 15 that is every 10 and every
						// 150 rows, plus a final execute and commit on the last row.
						boolean end_of_batch = rowCount % batchSize == 0;
						if (end_of_batch || no_more_rows) {

							inserter.executeBatch();
						}

						/*
						 * should we commit?
						 */
						boolean end_of_transaction = rowCount
								% (batchSize * transSize) == 0;
						if (end_of_transaction || no_more_rows) {
							inserter.commitBatch();
						}
					} catch (SQLException e) {
						logcat.error(
								"insertTopsToDB - executeBatch/commit failed ",
								e);
					}
				}
				if (row == null)
					logcat.info("insertTopsToDB - no rows inserted");
				else
					logcat.info("insertTopsToDB - finished to insert to the DB async for aggLength="
									+ row[4]);
			}
		};
		
		return inserterTask;
	}

	/**
	 * Retrieves length of period in milliseconds for given index.
	 * 
	 * @param aggPeriodIndex
	 *            index of aggregation period
	 * @return period length in milliseconds
	 */
	static long getAggPeriodDurationMsec(int aggPeriodIndex) {
		
		// The peak period's length is whatever peakAggLength the last isAggInPeak call left. The
		// peak aggregations call it for the aggregated day just before.
		if ( aggPeriodIndex != peakAggrIndex){
		
			// Converts minutes to milliseconds: 15 gives 900000.
			return aggLengths[aggPeriodIndex] * 60L * 1000;
		}else{
		
			//Takes care of peak hours aggregation length
			return peakAggLength * 60 * 1000;
			
		}
	}

	private int getNumKnownSubs() {
		return allStats.getNumKnownSubs();
	}

	/**
	 * Creates report objects with ids 0..num_threads. isActive and shutdownAction index the map by
	 * these ids, so they need every object back in the pool.
	 */
	private void initDB() {
		CumulDistReport cumulDistReport = null;
		availableReportObjects = new HashMap<Integer,CumulDistReport>(num_threads+1);
		for(int i=0; i<num_threads+1; i++){
			cumulDistReport = new CumulDistReport();
			cumulDistReport.setObjectId(i);
			availableReportObjects.put(i, cumulDistReport);
		}
	}

	/**
	 * Initializes all indices of different fields from NUR fields array.
	 * 
	 * @exception ConfigurationException
	 *                required field is not found
	 */
	private void initNURFieldIndexes() throws ConfigurationException {
		boolean foundNUR = false;
		logcat.debug("initNURFieldIndexes - starting");

		/*
		 * initialize var values
		 */
		indexSubs = -1;
		indexSvc = -1;
		indexUp = -1;
		indexDown = -1;
		indexSess = -1;
		indexSec = -1;
		indexPkg = -1;
		indexIpType = -1;

		
		// iterate tables to find NUR
		for (Iterator iter = tablesConf.getTablesIterator(); iter.hasNext();) {
			DBTable spec = (DBTable) iter.next();
			logcat.debug("initNURFieldIndexes - looking at table "
				+ spec.getName());

			if (!spec.getName().equals(tableName))
				continue;
			// we found NUR
			foundNUR = true;

			List fields = spec.getFields();

			// loop over fields
			for (int i = 0; i < fields.size(); i++) {
				DBColumn col = (DBColumn) fields.get(i);
				String colName = col.getName();
				logcat.debug("initNURFieldIndexes - found field "
					+ colName + " type " + col.getType() + " id "
					+ col.getId());

				try {
					// RDR field arrays are offset by three from the column ids in the table spec,
					// so a column with id 5 is read from rdrVals[2]. A name in two field lists
					// counts only for the earlier list in this chain.
					if (fieldSubs.contains(colName))
						indexSubs = Integer.parseInt(col.getId()) - 3;
					else if (fieldSvc.contains(colName))
						indexSvc = Integer.parseInt(col.getId()) - 3;
					else if (fieldUp.contains(colName))
						indexUp = Integer.parseInt(col.getId()) - 3;
					else if (fieldDown.contains(colName))
						indexDown = Integer.parseInt(col.getId()) - 3;
					else if (fieldSess.contains(colName))
						indexSess = Integer.parseInt(col.getId()) - 3;
					else if (fieldSec.contains(colName))
						indexSec = Integer.parseInt(col.getId()) - 3;
					else if (fieldPkg.contains(colName))
						indexPkg = Integer.parseInt(col.getId()) - 3;
					else if (fieldIpType.contains(colName))
						indexIpType = Integer.parseInt(col.getId()) - 3;
				} catch (NumberFormatException e) {
					logcat.error("initNURFieldIndexes - error parsing field ID in index "
						+ i, e);
				}
			}
			// Only the first table whose name matches tableName is used.
			break;
		}

		if (!foundNUR) {
			logcat.error("initNURFieldIndexes - could not find NUR table!");
			throw new ConfigurationException("could not find NUR table");
		}

		// Only the subscriber and service fields are mandatory. Missing volume, session or time
		// fields only produce a warning.
		if (indexSubs == -1) {
			logcat.error("initNURFieldIndexes - could not find index of subscriber field in NUR!");
			throw new ConfigurationException(
				"could not find index of subscriber field in NUR");
		}

		if (indexSvc == -1) {
			logcat.error("initNURFieldIndexes - could not find index of service(counter) field in NUR!");
			throw new ConfigurationException(
				"could not find index of service(counter) field in NUR");
		}
		/*
		 * log indexes we use
		 */
		String note = "indexes of subs/svc/up/down/sess/sec are: "
			+ indexSubs + "/" + indexSvc + "/" + indexUp + "/"
			+ indexDown + "/" + indexSess + "/" + indexSec;
		if ((indexUp == -1) || (indexDown == -1) || (indexSess == -1)
			|| (indexSec == -1))
			logcat.warn("initNURFieldIndexes - " + note);
		else
			logcat.debug("initNURFieldIndexes - " + note);

	}

	/**
	 * Insert top (Max usage) of last period to DB
	 * 
	 * @param aggPeriodIndex
	 *            index of aggregation period
	 * @param curTimeMill
	 * 			  timestamp used for this aggregation
	 * @throws SQLException
	 */
	private void insertTopsToDB(final int aggPeriodIndex, final long curTimeMill)
		throws SQLException {
		long startTime;
		boolean processCumul = false;

		List<Integer> recvdPackList	= null;
		int totalNumberOfTasks = 0;
		startTime = System.currentTimeMillis();
		
		/*
		 * do it according to report type given
		 */
		Timestamp timestamp = new Timestamp(curTimeMill);

		// If any inserter connection is inactive, the whole insertion is skipped. The per-period
		// cleanup after this block still runs, and the caller then zeroes or clears the stats, so
		// that period's data is not inserted later.
		if (!isActive())
		{
			logcat.info("Insertion not happened since connection become inactive and reconnection also fails");			
		}        
		else {
			
			logcat.info("insertTopsToDB - the number of the known subscribers is "	+ TAAdapter.this.getNumKnownSubs());
		
		
		/*
		 * new aggregation mode
		 */
		logcat.debug("insertTopsToDB - using new aggregation mode");
		try {
			/*
			 * check whether to include cumulative info
			 */
			if (aggEnabled && aggPeriodIndex == peakAggrIndex)
				processCumul = CumulDistReport.isEnabled()
								&& peakCumulativeEnabled;
			else
				processCumul = CumulDistReport.isEnabled()
									&& CumulDistReport.isEnabledForAggPeriod(aggPeriodIndex);
			processCumul = processCumul
							&& CumulDistReport.isGeneratePerService();

			/* 
			 * add the "all_packages" and "all_ip_types" indexes when aggregating
			 * on package / ip type level
			 */
			if(aggPackageLevel && !packageListMap.get(aggPeriodIndex).contains(internalAllPackagesIndex)){
				// The all-packages index joins the period's list only for this run and is removed
				// at the end. With allPkgAgg off, it is used only if the period saw no package at
				// all.
				if(allPkgAgg){
				packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);
				}else{
				if (packageListMap.get(aggPeriodIndex).size() == 0)
					packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);
				}
			}
			// The all-ip-types marker is appended only for this run. It is larger than every
			// configured type, so the list stays sorted and existing positions stay valid.
			if(aggIpTypeLevel && !ipTypes.contains(internalAllIpTypesIndex)){
				ipTypes.add(internalAllIpTypesIndex);
			}

			/*
			 * Aggregate all types
			 */
			logcat.debug("Aggreagtion started for all types : " + aggPeriodIndex);
			// The combination of all services, all packages and all ip types is aggregated here on
			// the calling thread, once per metric. The task loop below skips it.
			CumulDistReport	report = getCumulDistReportObject();
			for (int mtr = 0; mtr < 5; mtr++) {
				report.setAggPeriodId(aggPeriodIndex);
				report.setAggPeriodLength((int) (getAggPeriodDurationMsec(aggPeriodIndex) / 60000));
				report.setRecordSource(0);
				report.setTimestamp(timestamp);
				report.insertCumulForAllMetricsAndService(allStats, TAAdapter.this,
						  internalAllServicesIndex, processCumul,
						  internalAllPackagesIndex, ipTypes.indexOf(internalAllIpTypesIndex), mtr);
			}
			releaseCumulDistReportObject(report, report.getObjectId());
			logcat.debug("Aggreagtion completed for all types : " + aggPeriodIndex);
			
			
			/*
			 * Aggregate types other than all types on recieved Packages
			 */			
			recvdPackList = packageListMap.get(aggPeriodIndex);

			// This must equal the exact number of inner iterations below, or await never returns.
			// Each iteration either counts down directly (the combination done above) or leaves
			// the count-down to its handler. Example: 3 packages, 1 ip type, 33 services and 5
			// metrics give 495.
			totalNumberOfTasks = recvdPackList.size()
					* ipTypes.size() * numServices * 5;

			latch = new CountDownLatch(totalNumberOfTasks);

			logcat.info(" Starting Aggregation for aggPeriodId : "
					+ aggPeriodIndex
					+ ", TAAdapter.numServices : " + numServices
					+ ", totalNumberOfTasks :  "
					+ totalNumberOfTasks + ",  Num of Packages :  "
					+ recvdPackList
					+ "Number of ipTypes : " + ipTypes + "cumulativeEnabled : " + processCumul);

			for (int pkgId : recvdPackList) {
				// ipTypeValue is a position in ipTypes, matching what processRDR stores, not the
				// raw type.
				for (int ipTypeValue = 0; ipTypeValue < ipTypes.size(); ipTypeValue++) {
					for (int serviceId = 0; serviceId < numServices; serviceId++) {
						for (int mtr = 0; mtr < 5; mtr++) {
							if (serviceId == internalAllServicesIndex
									&& ipTypeValue == ipTypes.indexOf(internalAllIpTypesIndex) 
									&& pkgId == internalAllPackagesIndex) {
								//Since the all services, index and all package ID is executed above
								latch.countDown();
								logcat.info("Skipping all aggregation : "
										+ aggPeriodIndex
										+ ", latch count : "
										+ latch.getCount());
								continue;
							}

							TAAggreagteHandler handler = new TAAggreagteHandler(
										allStats, TAAdapter.this,
									    serviceId, pkgId, ipTypeValue,
									    mtr, aggPeriodIndex, processCumul, timestamp);
							taThreadPool.execute(handler);
						}
					}
				}
			}
			logcat.debug("latch count  : " + latch.getCount());

			// Every task must finish before the caller zeroes or clears stats, because the tasks
			// read allStats. doAggForPeriod holds bufferAccessLock throughout, so no RDR changes
			// allStats meanwhile.
			latch.await();
			logcat.debug("Completed all the tasks in threadpool");

		} catch (Exception e) {
			logcat.error("insertTopsToDB - got exception", e);
		}
		logcat.debug("insertTopsToDB for period="
			+ aggPeriodIndex + ": xxx Bench - insertion took "
			+ (System.currentTimeMillis() - startTime) / 1000
			+ " seconds");
		}
		/*
		 * Remove "all_packages"'s index from array list index
		 * If it is not active only all packages index will be added
		 */
		if (aggPackageLevel) {
			// Undoes the temporary additions above, so the next run starts from the packages and
			// ip types actually seen.
			packageListMap.get(aggPeriodIndex).remove(Integer.valueOf(internalAllPackagesIndex));
		}
		if (aggIpTypeLevel && ipTypes.contains(internalAllIpTypesIndex)) {
			ipTypes.remove(Integer.valueOf(internalAllIpTypesIndex));
		}
		
		/*
		 * Remove "all_services"'s stats from SET 
		 */
		CumulDistReport.allServiceSubsMap.clear();
		
	}

	/**
	 * Loads configuration files.
	 * 
	 * @throws IOException
	 *             problems with getting/processing configuration files
	 */
	private void loadConfFiles() throws IOException {
		/*
		 * read adapter conf file
		 */
		readConf();

		/*
		 * init DB
		 */
		String templateDir = configDir + File.separator + dbTemplateDir;
		logcat.debug("init - creating dbtables conf parser");
		tablesConf = new RdrsConfParser();
		try {
			logcat.debug("init - calling init from template on teblesConf");
			tablesConf.initFromAppConf(configDir + File.separator + appConfDir,
				appConfFile, appDtdFile);
			tablesConf.initFromTemplate(templateDir, dbTemplateFile);
		} catch (Exception e1) {
			logcat.error("JDBCAdapter init () - got Exception", e1);
			// Any parser failure is rethrown as an IOException carrying only the message, so init
			// fails.
			throw new IOException(e1.getMessage());
		}
	}

	/**
	 * Processes given RDR.
	 * 
	 * @param rdr
	 *            a Data Record to process
	 */
	private void processRDR(EncodedRDR rdr) {
		long volUp = 0, volDown = 0, sessions = 0, seconds = 0;

		Object[] rdrVals;
		rdrVals = rdr.parseFieldArray();

		/*
		 * get fields recorded in each NUR using the conf file
		 */
		String subName = (String) rdrVals[indexSubs];
		int svc = ((Integer) rdrVals[indexSvc]).intValue();
		// Optional fields that initNURFieldIndexes left at -1 read as 0.
		volUp = (indexUp == -1) ? 0 : ((Number) rdrVals[indexUp]).longValue();
		volDown = (indexDown == -1) ? 0
			: ((Number) rdrVals[indexDown]).longValue();
		sessions = (indexSess == -1) ? 0
			: ((Number) rdrVals[indexSess]).longValue();
		seconds = (indexSec == -1) ? 0
			: ((Number) rdrVals[indexSec]).longValue();
		/*
		 * ignore input RDR if service is above max
		 */
		if (svc == this.allServicesIndex) {
			logcat.error("processRDR: got allServicesIndex(!!) RDR with vals="
				+ subName + "/" + svc + "/" + volUp + "/"
				+ volDown + "/" + sessions + "/" + seconds);
		} else if (svc >= (this.numServices - 1)) {
			// numServices counts the internal all-services slot, so numServices - 1 is the first
			// service id rejected.
			logcat.warn("processRDR: ignoring RDR with too-high service number, vals="
				+ subName + "/" + svc + "/" + volUp + "/" + volDown
				+ "/" + sessions + "/" + seconds);
		}

		else if ((this.consumptionIgnoreLimit != 0)
			&& (volUp >= this.consumptionIgnoreLimit
				|| volDown >= this.consumptionIgnoreLimit
				|| sessions >= this.consumptionIgnoreLimit
				|| seconds >= this.consumptionIgnoreLimit)) {
			// Any single value at or above the limit drops the whole RDR. The check runs before
			// the optional division by 1024, so the limit applies to raw values. 0 disables it,
			// and the conf default is 45000000.
			logcat.debug("processRDR: CIL"
				+ "<RDR with vals " + subName + "/" + svc + "/"
				+ volUp + "/" + volDown + "/" + sessions + "/"
				+ seconds);
			
		} else if ((aggIpTypeLevel)
			&& !ipTypes.contains((Integer) rdrVals[indexIpType])) {
			// Only configured ip types get past this check, which also guarantees that indexOf
			// finds the type below.
			logcat.debug("processRDR: Ignoring RDR with unconfigured ip type "
				+ subName + "/" + svc + "/"
				+ volUp + "/" + volDown + "/" + sessions + "/"
				+ seconds);
		} else{
			/*
			 * divide by 1024 if needed
			 */
			int ipType;
			if (this.divideCons1024) {
				// This is integer division: 1500 becomes 1, and anything under 1024 becomes 0.
				volUp = volUp / 1024;
				volDown = volDown / 1024;
			}
			if (aggIpTypeLevel) {
				ipType = ((Integer) rdrVals[indexIpType]).intValue();
				if (ipTypes.contains(ipType)) {
                                     // From here ipType is a position in the sorted ipTypes list,
                                     // not the raw type. With types [4, 6], type 6 is stored as 1.
                                     ipType = ipTypes.indexOf(ipType);
                          	  }
			} else {
				ipType = ipTypes.indexOf(internalAllIpTypesIndex);
			}
			int pkg;
			if (aggPackageLevel) {
				pkg = ((Integer) rdrVals[indexPkg]).intValue();
			} else {
				pkg = internalAllPackagesIndex;
			}
			/*
			 * add info to all-stats
			 */

			if (!packageListMap.get(0).contains(pkg)) {
				packageListMap.get(0).add(pkg);
			}

			if (!packageListMap.get(1).contains(pkg)) {
				packageListMap.get(1).add(pkg);
			}

			for (int i = 2; i < aggLengths.length; i++) {
				if (!packageListMap.get(i).contains(pkg)) {
					packageListMap.get(i).add(pkg);
				}
			}
			
			if (peakProcessStart && !packageListMap.get(peakAggrIndex).contains(pkg))
				packageListMap.get(peakAggrIndex).add(pkg);

			allStats.updateSubscriber(subName, svc, volUp, volDown, volUp
				+ volDown, sessions, seconds, pkg, ipType);
		}
		// Every parsed RDR is counted, ignored ones included. The rate timer reads this counter
		// from its own thread.
		numRDRsProcessed++; 
	}

	/**
	 * Saves state to hard-disk.
	 * 
	 * @param curTimeMill
	 *            current time to save
	 * @param aggPeriodIndex
	 *            index of the aggregation period for which state was saved
	 */
	private void saveState(int aggPeriodIndex, long curTimeMill) {
		long startTime = System.currentTimeMillis();
		logcat.debug("saveState - starting for period index " + aggPeriodIndex);

		/*
		 * save current state
		 */
		State s = new State();
		s.loadFromCurrent(curTimeMill);
		s.saveToFile(aggPeriodIndex, packageListMap);

		logcat.debug("saveState for period index "
			+ aggPeriodIndex + ": xxx Bench - saving took "
			+ ((System.currentTimeMillis() - startTime) / 1000)
			+ " seconds");
	}

	/**
	 * Starts agg timer task
	 */
	private void startAggTimer() {
		TimerTask aggTask = null;
		int baseInterval = aggLengths[0];
		// All periods use the same grid anchored at timeBase, so a period whose length is a
		// multiple of the base starts on a base tick. If timeBase does not parse, no aggregation
		// timer is started.
		Date baseStart = calcAggStart(baseInterval);
		if (baseStart == null) {
			logcat.error("startAggTimer - problem with aggregation base start time, skipping task creation");
			return;
		}

		logcat.debug("startAggTimer - base interval is "
			+ baseInterval + ", base start time is " + baseStart);

		// Slot 0 is never used because period 0 runs on every tick. The timer loops stop at
		// aggLengths.length, so the peak period's slot is never touched.
		aggPhases = new int[numPeriods];

		for (int aggPeriodIndex = 1; aggPeriodIndex < aggLengths.length; aggPeriodIndex++) {
			int aggInterval = aggLengths[aggPeriodIndex];
			Date aggStart = calcAggStart(aggInterval);
			if (aggStart == null) {
				logcat.error("startAggTimer - problem with agg start time, skipping task creation for period "
						+ aggPeriodIndex);
				// -1 marks the period inactive. It is never decremented, and the timer run skips
				// it.
				aggPhases[aggPeriodIndex] = -1;
			} else {
				logcat.debug("startAggTimer - first agg for period "
						+ aggPeriodIndex + " is " + aggStart);

				/*
				 * agg period phases start at 1 and increase up to the ratio
				 */
				aggPhases[aggPeriodIndex] = ((int) (aggStart.getTime() - baseStart
						.getTime()) / (baseInterval * 60 * 1000)) + 1;

				logcat.debug("startAggTimer - initial phase for period "
					+ aggPeriodIndex + " is " + aggPhases[aggPeriodIndex]);
			}
		}

		aggTask = new AggTimerTask();
		Timer aggTimer = new Timer(true);
		// Fixed-rate scheduling keeps runs on the grid; late runs are caught up instead of
		// shifting later ticks. The timer thread is a daemon.
		aggTimer.scheduleAtFixedRate(aggTask, baseStart, baseInterval * 60
				* 1000);
		logcat.debug("startAggTimer - started timer task");
	}

	protected void doAggForPeriodCSV(int aggPeriodIndex, long aggTimeStamp, boolean calledFromLoadState) {
		synchronized (TAAdapter.bufferAccessLock) {
		// Writes only for aggIndexWithCSV, the index of the longest configured length.
		if (csvIsActive && aggPeriodIndex == aggIndexWithCSV) {
				allStats.dumpToCSVFile(aggTimeStamp);
		}
	}
	}

	/**
	 * Returns false as soon as any inserter or cumulative inserter of a pooled object has an
	 * inactive connection. It looks up ids 0..size-1, so every object must be in the pool.
	 */
	public boolean isActive() {

		for (int i = 0; i < availableReportObjects.size(); i++) {

			for (int j = 0; j < availableReportObjects.get(i).inserters.length; j++) {
				if (!availableReportObjects.get(i).inserters[j].getConnectionObj()
						.isActive()) {

					return false;
				}
			}
			for (int j = 0; j < availableReportObjects.get(i).cumulInserters.length; j++) {
				if (!availableReportObjects.get(i).cumulInserters[j]
						.getConnectionObj().isActive()) {

					return false;
				}
			}

		}
		return true;
	}
	
	/**
	 * Carries-out aggregation for given period.
	 * <p>
	 * Dumps state file if needed.
	 * <p>
	 * Inserts top to DB if needed.
	 * <p>
	 * Clears internal data structures if needed.
	 * 
	 * @param aggPeriodIndex
	 *            index of aggregation period
	 * @param aggTimeStamp
	 *            timestamp to use in generated output
	 */
	protected void doAggForPeriod(final int aggPeriodIndex, final long aggTimeStamp, 
									final boolean calledFromLoadState) 
									
	{
		synchronized (TAAdapter.bufferAccessLock) {
			dumpPeriodStatistics(aggPeriodIndex);
			
			/*
			 * check if we need to save state file
			 */
			if (saveStateIsActive && !calledFromLoadState
					&& aggPeriodIndex == aggIndexWithSaveState) 
			{
				/*
				 * we do not need to save if highest aggregation period is to
				 * be aggregated now
				 */
				if (aggPhases[aggLengths.length - 1] == 0) {
					// This branch is reached only from the timer. When called from loadState the
					// save is skipped, because startAggTimer creates aggPhases only after
					// loadState has run. The phases are decremented before period 0 is aggregated,
					// so a 0 here means the highest period is aggregated later in this same run
					// and all state is cleared then.
					logcat.debug("doAggForPeriod - deleting saved state instead of saving because "
						+ "highest period is about to be agg'ed");
					State.deleteSavedState();
				} else {
					saveState(aggPeriodIndex, aggTimeStamp);
				}
			}
			

			// Inserting Cumulative Reports to DB.
			try {
				if (dbIsActive) 
				{
					logcat.info("doAggForPeriod - starting for period "
						+ aggPeriodIndex + (calledFromLoadState ?
							" called from loadState." : ""));
					insertTopsToDB(aggPeriodIndex, aggTimeStamp);
					logcat.info("doAggForPeriod - done for period "
						+ aggPeriodIndex + (calledFromLoadState ?
							" called from loadState." : ""));
				}
			} catch (SQLException e) {
				logcat.error("Timer run: got SQL exception", e);
			}

			/*
			 * check if we need to clear our collections
			 */
			
			//For peakhours
			if (aggEnabled && aggPeriodIndex == ((numPeriods) - 2)) {
				// With peak hours enabled, the peak period takes the last index, so the highest
				// regular period is numPeriods - 2. Only that period drops all subscriber state.
				logcat.info("doAggForPeriod - done agg'ing highest period, clearing internal state : "
								+ aggPeriodIndex);
				clearState();
				packageListMap.get(aggPeriodIndex).clear();
				if (!aggPackageLevel) {
					packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);
				}
			// disabled case
			} else if (!aggEnabled && aggPeriodIndex == ((numPeriods) - 1)) {
				if (logcat.isDebugEnabled()) {
					logcat.info("doAggForPeriod - done agg'ing highest period, clearing internal state : "
									+ aggPeriodIndex);
				}
				clearState();
				packageListMap.get(aggPeriodIndex).clear();
				if (!aggPackageLevel) {
					packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);
				}
			}else{
				// Every other period, the peak period included, zeroes only its own per-period
				// stats and resets its package list.
				logcat.info("doAggForPeriod -non-highest period, clearing stats : "	+ aggPeriodIndex);
				allStats.zeroStatsForPeriod(aggPeriodIndex);
				packageListMap.get(aggPeriodIndex).clear();
				if (!aggPackageLevel) {
					packageListMap.get(aggPeriodIndex).add(internalAllPackagesIndex);
				}
			}
			
		}
		
	}

	@Override
	protected String getDisplayableName() {
		return "TAAdapter"; 
	}


	@Override
	protected void setDeletePolicy() {
		deletePolicy = 0;
	}
	
	protected void execInsertion(final LinkedList<Object[]> toBeInserted, 
								final DbInserter inserter, 
								final int aggPeriodIndex, 
								final int entriesToInsert) {
		Runnable inserterTask	=	createInserterTask(inserter, 
													toBeInserted, 
													entriesToInsert);
		/*
		 * set insertion timeout to be half of the current agg length
		 */
		int msecTimeout = (int) (getAggPeriodDurationMsec(aggPeriodIndex) / 2);
		
		// For a 15-minute period the limit is 450 seconds.
		logcat.debug("insertTopsToDB - trying to insert " + toBeInserted.size() + " rows within "
				+ (msecTimeout / 1000) + " seconds.");
		execAsyncCodeWithTimeout(inserterTask, msecTimeout);
		
	}
	
	/**
	 * Hands out objects from the pool of num_threads + 1 built by initDB. Each pool thread may
	 * hold one, and with CallerRunsPolicy the submitting thread can run a handler too.
	 * Synchronized on the adapter together with release. Returns null when the pool is empty.
	 */
	private synchronized CumulDistReport getCumulDistReportObject() {

		logcat.debug("Fetching Cumulative object : "
				+ availableReportObjects.size());
		
		CumulDistReport cumulDistReport = null;

		if (availableReportObjects.size() > 0) {

			
			/* Taking the first available object and removing it from the pool */
			
				for(Iterator keyIterator = availableReportObjects.keySet()
						.iterator();keyIterator.hasNext() ;){
					Integer i = (Integer) keyIterator.next();	
					cumulDistReport = availableReportObjects.get(i);
					// The loop breaks right after the removal, before the iterator is used again.
					availableReportObjects.remove(i);
					break;
				}
		}
		return cumulDistReport;
	}
	
	

	private synchronized void releaseCumulDistReportObject
		(CumulDistReport cumulDistReport, int objId)
	{
		logcat.debug("Releasing Cumulative object : "
				+ availableReportObjects.size());
		
		// Objects are keyed by their own id, so once all are back the pool holds ids
		// 0..num_threads again. shutdownAction and isActive walk the pool by those ids.
		availableReportObjects.put(objId, cumulDistReport);
		
		logcat.info("Ater adding Cumulative object back in the object pool : "
				+ availableReportObjects.size());
	}

	/**
	 * Print various statistics related to the aggregation
	 *
	 * @param aggPeriodIndex
	 *            The ID of the aggregation period to print statistics on
	 */
private void dumpPeriodStatistics(int aggPeriodIndex) {
		
	
		try {
			
			
			final	int		PRETTY_PRINT_COL_SIZE	=	40;
			
			int	activeSubscribersCount	=	0;
			
			/* services active for any subscriber in this period */
			Set<Integer>	activeServices	= new HashSet<Integer>();
			
			/* get the number of active subscribers */
			for(SubsRec currentSubscriber : allStats.getAllRecords()) {
				
				Set<Integer>	subscriberServices	=	
						currentSubscriber
							.getActiveServices
								(aggPeriodIndex);
				
				if(subscriberServices.size()>0)
					activeSubscribersCount++;

				activeServices.addAll(subscriberServices);
			}
			
			/* Remove the 'all services' index */
			activeServices.remove(internalAllServicesIndex);
			int activeServicesCount = activeServices.size();		
			
			StringBuilder	stats	=	new StringBuilder();
			stats.append(System.lineSeparator());
			stats.append(StringUtils.leftPad("Statistics for "
					+ "aggregation period: ", 
					PRETTY_PRINT_COL_SIZE));
			
			if (aggEnabled && aggPeriodIndex == peakAggrIndex) {
				// Shows today's peak interval. A day with no entry throws, and the catch below
				// only logs it.
				int[] interval = peakValues.get(Calendar.getInstance()
						.get(Calendar.DAY_OF_WEEK));
				stats.append(interval[0]);
				stats.append("-");
				stats.append(interval[1]);
			}else{
				stats.append(aggLengths[aggPeriodIndex]);
			}		
			stats.append(System.lineSeparator());		
			stats.append(StringUtils.leftPad("Active Subscribers: ", 
					PRETTY_PRINT_COL_SIZE));
			stats.append(activeSubscribersCount);
			stats.append(System.lineSeparator());
			
			stats.append(StringUtils.leftPad("Active Services: ", 
					PRETTY_PRINT_COL_SIZE));
			stats.append(activeServicesCount);
			
			if(aggPackageLevel){
			int	activePackagesCount	=
					packageListMap	
						.get(aggPeriodIndex).size();
			stats.append(System.lineSeparator());
			stats.append(StringUtils.leftPad("Active Packages: ",
					PRETTY_PRINT_COL_SIZE));
			stats.append(activePackagesCount);
			}
			talogcat.warn(stats);
			
		} catch (Exception e){
			talogcat.error("Caught exception ", e);
		}
		
	}

	
	/**
	 * Task to proceed TA aggregation requests
	 */
	
	static class TAAggreagteHandler implements Runnable {
		/**
		 * Handles one service, package, ip type and metric for one period. It borrows a report
		 * object from the adapter's pool and counts the adapter's latch down when done.
		 */
		DbInserter inserters = null;
		EncodedRDR inRdrVals = null;
		SubStatsCollection allStats = null;
		CumulDistReport distReport;
		List<String> subsNames;
		TAAdapter taadapter = null;
		boolean processCumul = false;
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
	    int svc; 
		int pkg;
		int	ipType;
		int prdIndex;
		int metricId;
		
		boolean result = true;
		int objectId = 0;
		
	TAAggreagteHandler(SubStatsCollection allStats, TAAdapter taadapter,
		int svc, int pkg, int ipType, int mtr, int prdIndex, boolean processCumul, Timestamp timeStamp) {
				this.allStats = allStats;
				this.taadapter = taadapter;
				this.svc = svc;
				this.pkg = pkg;
				this.ipType	=	ipType;
				this.prdIndex = prdIndex;
				this.processCumul = processCumul;
				this.timeStamp = timeStamp;
				this.metricId	= mtr;
		}

			public void run() {

				try {

					distReport = taadapter.getCumulDistReportObject();
					objectId = distReport.getObjectId();
					distReport.setAggPeriodId(prdIndex);
					distReport.setAggPeriodLength((int) (getAggPeriodDurationMsec(prdIndex) / 60000));
					distReport.setRecordSource(0);
					distReport.setTimestamp(timeStamp);
					result	=	
							distReport.insertCumulForAllMetricsAndService
								(allStats, 
									taadapter, 
									this.svc, 
									processCumul, 
									this.pkg	, 
									this.ipType, 
									this.metricId);

					if(!result){
						logcat.error(" Error in TAAggreagteHandler -> while executing aggreation for  = " 
								+ "svc : " 
								+ svc + "pkg : " + pkg + "ipType : " + ipType
								+" metric : " + metricId
									+ "prdIndex : " + prdIndex);
						// A failed report object is replaced by a fresh one under the same id, so
						// the pool keeps its size.
						distReport	=	new	CumulDistReport();
						distReport.setObjectId(objectId);
						logcat.info("Aggregation countt error at : "
								+ taadapter.latch.getCount());
					}
					taadapter.releaseCumulDistReportObject(distReport, objectId);
					// The latch is counted down only after the object is back in the pool.
					taadapter.latch.countDown();
					talogcat.info("Number of aggregation cycles to be done  : "
							+ taadapter.latch.getCount());
				}
				catch (Exception e) {
					logcat.error(
							" Exception in TAAggreagteHandler while Processing RDR::" +
							"run->executing aggreation for  = " 
							+ "svc : " 
							+ svc + "pkg : " + pkg + "ipType : " + ipType
							+" metric : " + metricId
								+ "prdIndex : " + prdIndex +
						", " + e);
					taadapter.latch.countDown();
				}
			}
		}

	/**
	 * Timer task that is performed for different types of aggregation
	 * periods.
	 */
	private final class AggTimerTask extends TimerTask {
		
		/**
		 * Runs the base period aggregation, the peak hour aggregation when a
		 * peak interval has ended, and the aggregation of every period whose
		 * phase has reached zero.
		 *  
	     * @see java.util.TimerTask#run()
	     */
		public void run() {
			long now = System.currentTimeMillis();
			
			/*
			 * go over agg period array and decrease phases
			 */
			for (int aggPeriodIndex = 1; aggPeriodIndex < aggLengths.length; aggPeriodIndex++) 
			{
				// Phases are decremented before any aggregation in this run, so doAggForPeriod
				// sees the new values when deciding about the state file.
				if(aggPhases[aggPeriodIndex] > 0) {
					aggPhases[aggPeriodIndex]--;
					logcat.debug("Timer run - phase of period "
						+ aggPeriodIndex + " decreased by 1 to "
						+ aggPhases[aggPeriodIndex]);
				}
			}
			
			
			/*
			 * do per-period tasks
			 */
			
			/* dump CSV when the CSV period is due */
			if	( aggPhases[aggIndexWithCSV] == 0 ) {
				// The CSV is dumped before period 0 is aggregated, because period 0 zeroes its
				// stats. doAggForPeriodCSV writes only for aggIndexWithCSV, the longest period.
				TAAdapter.this.doAggForPeriodCSV(aggIndexWithCSV, now, false);
			}
			
			/* the base period is aggregated on every run */
			TAAdapter.this.doAggForPeriod(0, now, false);
			
			//For peak hour entry
			if (aggEnabled) {
				// The peak period is aggregated before the higher regular periods, because the
				// highest of those clears all subscriber state in this same run. The end is
				// checked before the start, so an interval that begins on the hour another ends is
				// not closed at once.
				boolean endOfPeakHour = isEndOfPeakHour(now);
				if (endOfPeakHour && peakProcessStart) {
					isAggInPeak(now - 3600000);
					TAAdapter.this.doAggForPeriod(peakAggrIndex, now, false);
					peakProcessStart =	false;
				}
				// check for start of peak hour and set the flag
				boolean isStartPeakHour = isStartOfPeak(now);
				if(isStartPeakHour){
					peakProcessStart =	true;
				}
			}

			/*
			 * run the agg processing for each agg period that needs to be taken care of;
			 * we enter here if the agg phase of the period is other than negative
			 */
			for (int aggPeriodIndex = 1; aggPeriodIndex < aggLengths.length; aggPeriodIndex++) 
			{
				if (aggPhases[aggPeriodIndex] < 0)
					logcat.debug("Timer run - period " + aggPeriodIndex
						+ " is marked as inactive, ignoring");
				else if (aggPhases[aggPeriodIndex] == 0) 
				{
					/*
					 * initialize the phase for this period
					 */
					logcat.debug("Timer run - time to run aggregation for period "
						+aggPeriodIndex);
					// The phase is reset to the full ratio, not the ratio minus one, because the
					// next decrement happens at the start of the following run. 60 over 15 gives
					// 4, so the period runs again four base ticks later.
					aggPhases[aggPeriodIndex] = aggLengths[aggPeriodIndex]
							/ aggLengths[0];
					TAAdapter.this.doAggForPeriod(aggPeriodIndex, now, false);
				}
			}
		}
	}
}
