package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.RdrRateTimerTask;
import com.cisco.scmscm.adapters.custom.config.CFSink;
import com.cisco.scmscm.adapters.custom.config.CFSinks;
import com.cisco.scmscm.adapters.custom.config.Configuration;
import com.cisco.scmscm.adapters.custom.config.CustomConfig;
import com.cisco.scmscm.adapters.custom.config.CustomRDR;
import com.cisco.scmscm.adapters.custom.parser.ExpressionParserFactory;
import com.cisco.scmscm.adapters.custom.parser.IParser;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The Custom Adapter Class
 * 
 */

public class CustomAdapter extends BaseAdapter {

	/** Default config dir name */
	private final String DFLT_CONF_DIRNAME = "~/cm/config/customadapter";

	/** Global instance of sinks */
	public static Map sinks = new HashMap();

	/** Global instance of all the custom config rdr's */
	private static Map<Long, List<CustomProcessor>> customRDRs = new HashMap<Long, List<CustomProcessor>>();

	/**
	 * Path for the adapter home directory, set at the constructor
	 * */
	static String adapterDir;

	/** Log4J logging object */
	public static Logger customlog;

	/**
	 * Name of the configuration file used by the Custom Adapter process
	 */
	public static final String CONF_FILE_NAME = "customadapter.conf";

	/** Whether debug output is enabled by the logger */
	public static boolean isDebugEnabled = false;

	/**
	 * Default size of thread pool size constant
	 */
	private static final int DFLT_CONF_THREAD_POOL_SIZE = 5;

	/**
	 * Default queue size constant
	 */
	private static final int DFLT_CONF_QUEUE_SIZE = 1000;

	/** Default setting for writing src info in each CSV line */
	private static final boolean INCLUDE_RECORD_SOURCE = false;

	/**
	 * Default period of measurement rate logger
	 */
	private static final int DFLT_RATE_PERIOD_MSEC = 5000;

	/** Whether to writing src info in each CSV line */
	public static boolean includeRecordSource = INCLUDE_RECORD_SOURCE;

	/** Given name of the parser */
	private String parserClass = null;

	/** Default for enabling the online subscriber filter */
	private static final boolean DFLT_OSFP_ACTIVE = false;
	/** Default avg number of oss per subscriber */
	private static final int DFLT_AVG_OS_PER_SUBSCRIBER = 2;
	/**
	 * Default num of minutes between post-acceleration feeding of available
	 * online-subscribers
	 */
	private static final int DFLT_OSFP_ACC_PERIOD = 1440;

	private static final String JEP_PARSER_CLASS = "com.cisco.scmscm.adapters.custom.parser.JEPParserFactory";

	/*
	 * Dir path where config files are stored
	 */
	private String xmlConfDir = "~/cm/config/customadapter";

	/** Whether the adapter is active and reading from the source */
	private volatile boolean processing;

	/** Number of processed RDRs */
	private long numRDRsProcessed;
	private long numCPARDRsProcessed;
	/** Period of the rate measurement in msec */
	private int ratePeriodMsec;

	/** Total number of custom processor runs */
	private long numProcessedRDRs = 0;

	/** Total number of unknown tag RDRs */
	private long numUnknownTagRDRs = 0;

	/**
	 * Current rate, RDRs per second. Calculated in a timer according to the
	 * rateSetting.
	 */
	private float currentRate = 0;
	private float cpacurrentRate = 0;
	/** Configuration file */
	protected ConfFile confFile;

	/** Path to the home SCM-SCm conf directory */
	private String scmscmConfDir = parseHomeEscape("~/cm/config");

	/**
	 * Whether multi-threading is enabled for the output.
	 */
	private boolean threadEnabled = false;

	/**
	 * The thread pool where the handler objects run
	 */
	private ExecutorService threadPool = null;

	/**
	 * Number of threads in the thread pool
	 */
	private int threadPoolSize;

	/**
	 * Max number of elements in the queue
	 */
	private int queueSize;

	/**
	 * Counter for the input RDRs
	 */
	private long totalInRDRCounter = 0;
	/**
	 * Online subscriber report object
	 */
	private OsfpReport osfpReport = null;

	/**
	 * Online Subscribers Tag
	 */
	private static long NUR_TAG = 4042321920L;
	/** CPAClient object */
	private CPAClient CPAClient_2 = null;
	private static long URL_QRY_TAG = 0xb2d05e01l;;

	/** Configured avg number of ossubscribers per edge service */
	public static int avgOsPerSubsc = DFLT_AVG_OS_PER_SUBSCRIBER;
	/** Whether online subscriber filtering is active */
	public static boolean osfpActive = DFLT_OSFP_ACTIVE;
	/** Configured accelration period, num of minutes between os feeds */
	public static int osfpAccPeriod = DFLT_OSFP_ACC_PERIOD;
	/** Active Flag */
	public static boolean cpaActive = false;

	/**
	 * The CustomAdapter class constructor
	 * 
	 * @param dir
	 */
	public CustomAdapter(String dir) throws IOException {
		super(dir);
		adapterDir = dir;
		logcat.debug("before init");
		// This is a static field, so the logger and adapterDir of the most recently built instance
		// are shared by every user of this class.
		customlog = logcat;
		// The debug flag is read once, here, so later changes to the logger level do not affect
		// the guarded debug calls.
		isDebugEnabled = customlog.isDebugEnabled();
		init();
		logcat.debug("after init");
	}

	/**
	 * Gets the displayable name
	 */

	@Override
	protected String getDisplayableName() {
		return "CustomAdapter";
	}

	@Override
	public String resetOutputs() {
		return null;
	}

	/**
	 * Set delete policy
	 * 
	 */
	@Override
	protected void setDeletePolicy() {
		deletePolicy = 0;
	}

	/**
	 * Shut down the Custom Adapter
	 * 
	 */
	@Override
	public String shutdownAction() {
		if (isDebugEnabled) {
			logcat.debug("shutdownAction() - got the word");
		}
		if (threadPool != null) {
			threadPool.shutdown();
			try {
				threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		// Shutdown calls terminate() on every sink registered by initSinks.
		flushAllSinks();

		return "shutdown action performed";
	}

	/**
	 * init() - initializes the object
	 * 
	 * @throws IOException
	 *             in case specified config files are not found or cannot be
	 *             loaded
	 */

	@Override
	public void init() throws IOException {
		numRDRsProcessed = 0;
		numCPARDRsProcessed = 0;
		boolean haveConfFile = false;
		try {
			confFile = new ConfFile(scmscmConfDir + File.separator
					+ CONF_FILE_NAME);
			confFile.readConfFile();
			haveConfFile = true;
		} catch (FileNotFoundException e) {
			logcat.info("Cannot open config file " + CONF_FILE_NAME
					+ " (this is ok)" + e);
		} catch (IOException e) {
			logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
		}

		if (haveConfFile) {
			includeRecordSource = confFile.getBooleanParam(
					"customadapter", "includeRecordSource",
					INCLUDE_RECORD_SOURCE);
			parserClass = confFile.getStringParam("customadapter",
					"parserClass", JEP_PARSER_CLASS);
			threadPoolSize = confFile.getIntParam(
					"customadapter", "thread_pool_size",
					DFLT_CONF_THREAD_POOL_SIZE);

			queueSize = confFile.getIntParam(
					"customadapter", "queue_size",
					DFLT_CONF_QUEUE_SIZE);
			ratePeriodMsec = confFile.getIntParam("bench",
					"rate_period_msec", DFLT_RATE_PERIOD_MSEC);
			osfpActive = confFile.getBooleanParam("osfp", "active",
					DFLT_OSFP_ACTIVE);
			avgOsPerSubsc = confFile.getIntParam("osfp",
					"avg_os_per_subscriber", DFLT_AVG_OS_PER_SUBSCRIBER);
			osfpAccPeriod = confFile.getIntParam("osfp", "acc_period",
					DFLT_OSFP_ACC_PERIOD);
			cpaActive = confFile.getBooleanParam("cpa", "active", false);

		} else {
			includeRecordSource = INCLUDE_RECORD_SOURCE;
			threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
			queueSize = DFLT_CONF_QUEUE_SIZE;
			ratePeriodMsec = DFLT_RATE_PERIOD_MSEC;
			osfpActive = DFLT_OSFP_ACTIVE;
			avgOsPerSubsc = DFLT_AVG_OS_PER_SUBSCRIBER;
			osfpAccPeriod = DFLT_OSFP_ACC_PERIOD;
		}

		// Set threadPool settings
		if (threadPoolSize < 1) {
			threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
		}

		// A pool size of exactly 1 leaves threading off, so every processor then runs
		// synchronously on the reading thread and no pool is created.
		if (threadPoolSize > 1) {
			threadEnabled = true;
		}

		// The XML configuration is loaded before the rate timer, BaseAdapter init and thread pool
		// are set up. A SAX failure is rethrown as an IOException and stops the rest of init.
		try {
			initFromConfFiles();
		} catch (SAXException e) {
			logcat.error("init - SAX exception", e);
			throw new IOException(e.getMessage());
		}

		// Start the rate timer
		if (ratePeriodMsec > 0) {
			startRateTimer();
			logcat
					.debug("init() - started rate timer with period "
							+ ratePeriodMsec + "msec");
		} else {
			logcat
					.debug("init() - rate timer period is non positive, disabling rate measurement");
		}

		// init BaseAdapter
		try {
			// Failures in BaseAdapter init are logged as fatal but do not stop init, so the pool
			// and the online-subscriber and CPA parts are still set up.
			super.init();
		} catch (IOException e) {
			logcat.fatal("init() - got exception from BaseAdapter init", e);
		}

		if (threadEnabled) {
			// Core and maximum size are equal, so the pool always has exactly threadPoolSize
			// threads, and the one-hour keep-alive has no effect because core threads do not time
			// out by default. When the bounded queue is full, CallerRunsPolicy runs the task on
			// the reading thread itself, which slows getRDR() down instead of dropping work. With
			// the defaults, 5 running tasks plus 1000 queued means the next task runs on the
			// caller.
			threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
					3600L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
							queueSize),
					new ThreadPoolExecutor.CallerRunsPolicy());
		}

		if (osfpActive) {
			osfpReport = new OsfpReport(logcat);
		}
		if (cpaActive == true) {
			// This uses the same ratePeriodMsec as the main timer but is not guarded by it. A
			// non-positive period makes Timer.schedule throw, the catch only logs it, and
			// cpacurrentRate stays 0.
			startCPARateTimer();
			CPAClient_2 = new CPAClient(logcat,scmscmConfDir,confFile);
			CPAClient_2.initializeSCESessions();
		}
		logcat.debug("init() - done");
	}

	/**
	 * Start timer for rate calculation
	 */
	private void startRateTimer() {
		try {
			TimerTask calcRateTask = new RdrRateTimerTask() {
				@Override
				protected long getNumProcessedRdrs() {
					return numRDRsProcessed;
				}

				@Override
				protected void setRate(float rate) {
					currentRate = rate;
				}
			};
			// The timer thread is a daemon, so it never keeps the JVM alive. Its first run comes
			// one full period after scheduling.
			Timer rateTimer = new Timer(true);
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}
	
	private void startCPARateTimer(){
		try {
			TimerTask calcCPARateTask = new RdrRateTimerTask() {
				@Override
				protected long getNumProcessedRdrs() {
					return numCPARDRsProcessed;
				}

				@Override
				protected void setRate(float rate) {
					cpacurrentRate = rate;
				}
			};
			Timer rateTimer = new Timer(true);
			rateTimer.schedule(calcCPARateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error("startCPARateTimer(): when creating timer:", t);
		}
	}
	/**
	 * Initialize internal structures from conf files
	 * 
	 * @throws IOException
	 * @throws SAXException
	 */
	private void initFromConfFiles() throws SAXException, IOException {
		String conf = parseHomeEscape(xmlConfDir);
		parseConf(conf);
	}

	/**
	 * Parse the dirPath and get the xml config file and save the parsed
	 * information and get the RDRS,sink information
	 * 
	 * @param confDirName
	 *            config directory name
	 */
	public void parseConf(String confDirName) throws IOException, SAXException {
		Configuration conf = new Configuration();
		CFSinks sinkConfs = new CFSinks();
		CustomConfig rdrs = new CustomConfig();
		File confDir = new File(confDirName);
		if (confDir == null || !confDir.canRead()) {
			logcat.error("parseFile - cannot read "
					+ confDir.getAbsolutePath());
			throw new IOException("initFromAppConf - cannot read "
					+ confDir.getAbsolutePath());
		}

		File files[] = confDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".xml")) {
					return true;
				} else {
					return false;
				}
			}
		});

		// Files are read one by one into a new Configuration each, and their RDRs and sinks are
		// merged across all files. File.listFiles gives no fixed order, so the order of processors
		// within a tag is not fixed either.
		for (File f : files) {
			conf = new Configuration();
			conf.parseFile(f.getCanonicalPath());
			rdrs.addRDRs(conf.getRDRs());
			sinkConfs.addSinks(conf.getSinks());
		}

		// Sinks are created and registered in the static map before the RDR processors are built.
		initSinks(sinkConfs);
		initCustomRDRS(rdrs);
	}

	/**
	 * initialize list of customization object for the different RDRS
	 * 
	 * @param rdrs
	 *            Input RDRS
	 */
	private void initCustomRDRS(CustomConfig rdrs) {
		Iterator<CustomRDR> iter = rdrs.getRdrsIterator();
		CustomProcessor processor = null;
		List<CustomProcessor> list = new ArrayList<CustomProcessor>();
		// A single parser instance is created and initialised once, then shared by every processor
		// built here.
		IParser parser = null;
		parser = ExpressionParserFactory.Singleton.instance(parserClass)
				.getParser();
		parser.init();
		while (iter.hasNext()) {
			CustomRDR rdr = iter.next();
			processor = new CustomProcessor();
			processor.loadCustomConfig(rdr, parser);
			// Several processors can share one tag. They are appended in iteration order, and the
			// static map is never cleared, so running this again adds duplicates.
			list = customRDRs.get(rdr.getTag());
			if (list == null) {
				list = new ArrayList<CustomProcessor>(7);
				customRDRs.put(rdr.getTag(), list);
			}
			list.add(processor);
		}
	}

	/**
	 * It is used to initialize all the sinks which are configured
	 */
	private void initSinks(CFSinks sinkConfs) {
		// read the sink objects
		Iterator j = sinkConfs.getSinksIterator();
		while (j.hasNext()) {
			CFSink sinkSpec = (CFSink) j.next();

			// Don't create sinks that aren't active
			if (sinkSpec.getId().equals("customdbsink1") && !osfpActive) {
				sinkSpec.setActive(false);
			}
			if (!sinkSpec.isActive()) {
				continue;
			}
			ISink sink = null;
			try {

				// A sink class needs a public no-argument constructor and must implement ISink.
				// Any failure while creating or initialising it is logged and the sink is skipped.
				sink = (ISink) Class.forName(sinkSpec.getClassname())
						.getConstructor().newInstance((Object[]) null);
				sink.initializeFromSinkSpec(sinkSpec);
				sink.initialize();
			} catch (Exception e) {
				logcat.error("initSinks - cannot create sink "
						+ sinkSpec.getId(), e);
				continue;
			}
			// Sinks are keyed by id, so a later spec with the same id replaces the earlier sink.
			sinks.put(sinkSpec.getId(), sink);
		}
	}
	/**
	 * Process the RDRs Passed to the Custom adapter
	 */
	@Override
	public void start() {
		this.processing = true;

		try {
			// The loop stops once stop() clears the flag and the current getRDR() returns. A null
			// RDR is skipped and nothing is counted for it.
			while (this.processing) {
				EncodedRDR rdr = getRDR();
				if (rdr != null) {
					totalInRDRCounter++;
					processRDR(rdr);
				}
			}
		} catch (Throwable t) {
			// Any Throwable ends the read loop. It is logged here, not rethrown.
			logcat.error("start() - caught exception", t);
		}
	}

	/**
	 * Process the given RDR
	 * <p/>
	 * <p>
	 * <dl>
	 * <dt>Side Effects:</dt>
	 * <dd>1. Updates the RDR counters</dd>
	 * <dd>
	 * <p/>
	 * <p>
	 * <dl>
	 * <dt>Return Value:</dt>
	 * <dd>None</dd>
	 * </dl>
	 * <p/>
	 * 
	 * @param rdr
	 *            RDRs Coming from the recepion classes
	 */
	private void processRDR(EncodedRDR rdr) {
		List<CustomProcessor> processor = null;
		// osfpReport exists only when osfpActive was true at init, so this branch depends on that
		// flag and the report being set together.
		if (osfpActive && (rdr.getTag() == NUR_TAG)) {
			osfpReport.processRdr(rdr);
		}else if(cpaActive && (rdr.getTag()==  URL_QRY_TAG))
		{
			numCPARDRsProcessed++;
			if(threadEnabled)
			{
				CpaHandler cpa = new CpaHandler(rdr, CPAClient_2);
				try {
					threadPool.execute(cpa);
				} catch (Exception exe) {
					logcat
					.error(
							"processRDR - exception in processRDR .Unable to submit task to ThreadPool "
									+ processor.getClass(), exe);
				}
			}
			else
			{
				try {
					CPAClient_2.processRDR(rdr);
				} catch (Exception e) {
					logcat.error("processRDR - exception in processing CPA RDR", e);
				}
			}

		}		
		else {
			processor = customRDRs.get(rdr.getTag());
			// Fields are parsed once per RDR, and the same array is handed to every processor of
			// this tag, possibly on several pool threads at the same time.
			Object[] inRdrvals = rdr.parseFieldArray();
			// Only RDRs with a configured tag are processed
			if (processor != null) {
				for (CustomProcessor process : processor) {
					if (threadEnabled) {
						CustomHandler handler = new CustomHandler(process, rdr
								.getSeBoxIPAsInt(), rdr.getTimeStamp(),
								inRdrvals, process.getParser());

						try {
							
							threadPool.execute(handler);
						} catch (Exception exe) {
							logcat
									.error(
											"processRDR - exception in processRDR .Unable to submit task to ThreadPool "
													+ processor.getClass(), exe);
						}

					} else {
						try {
							process.processRDR(rdr.getSeBoxIPAsInt(),
									inRdrvals, process.getParser());
						} catch (Exception e) {
							logcat.error(
									"ProcessRDR - exception in executing the Customized RDR TAG "
											+ process.getRdrTag()
											+ " with sinkid "
											+ process.getSinkId()
											+ ", for inRdrVals = "
											+ Arrays.toString(inRdrvals), e);
						}
					}
					// This counts processor runs, not RDRs. One RDR with three processors adds 3,
					// and the count still goes up when handing the task to the pool fails.
					numProcessedRDRs++;
				}
			} else {
				numUnknownTagRDRs++;
			}
		}
		// This counts every RDR, including online-subscriber and CPA ones, and it is the counter
		// read by the main rate timer.
		numRDRsProcessed++;
	}

	/**
	 * Flush all sinks
	 */
	public void flushAllSinks() {
		if (isDebugEnabled) {
			logcat.debug("flushing sinks");
		}

		// Terminate each sink
		Iterator i = sinks.values().iterator();
		while (i.hasNext()) {
			((ISink) i.next()).terminate();
		}
	}

	/**
	 * Stop the Custom Adapter when stop signal comes
	 */
	@Override
	public void stop() {
		if (isDebugEnabled) {
			logcat
					.debug("stop() - attempting to stop from CUSTOMAdapater");
		}

		this.processing = false;

		if (osfpActive) {
			osfpReport.stopOsfp();
		}

	}

	/**
	 * Adds table attribute information
	 */
	@Override
	public void addAdapterInfo() {
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter",
				"long", "The total number of input RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
				"boolean", "Does the adapter process RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"includeRecordSource", "boolean",
				"Whether to include record source information in each CSV line",
				true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate",
				"float", "The current rate of rdrs write to CSV File", true,
				false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("cpaEnabled", "boolean", "Is CPA client enabled ", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("cpaserverIP", "String", "Configured CPA server IP", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("sceIP", "String", "Configured SCE IP addresses", true, false, false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("cpacurrentRate", "float", "The current rate of CPA rdrs ", true, false, false));

		adapterName = this.getClass().getName();
		adapterDescription = "Custom Adapter of the CM";
		super.addAdapterInfo();
	}

	/**
	 * Used to set the configure property of the adapter
	 */
	@Override
	public Object setProperty(Object propertyId, Object value) {
		try {
			if (propertyId instanceof String) {
				if (((String) propertyId).equals("includeRecordSource")) {
					// A value that is not a Boolean throws ClassCastException, which is caught,
					// logged and reported as a null return. The new setting is written back to the
					// conf file.
					includeRecordSource = ((Boolean) value).booleanValue();
					confFile.setProperty("customadapter",
							"includeRecordSource", value.toString());
					confFile.writeConfFile();
					return value;
				}
			}
			return super.setProperty(propertyId, value);
		} catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return null;
		}
	}

	/**
	 * Gets the Propert Value
	 */
	@Override
	public Object getProperty(Object propertyId) {
		if (propertyId instanceof String) {
			// Names not handled here fall through to BaseAdapter.
			if (propertyId.equals("numProcessedRDRs")) {
				return new Long(numProcessedRDRs);
			} else if (propertyId.equals("numUnknownTagRDRs")) {
				return new Long(numUnknownTagRDRs);
			} else if (propertyId.equals("currentRate")) {
				return new Float(currentRate);
			} else if (propertyId.equals("includeRecordSource")) {
				return new Boolean(includeRecordSource);
			} else if (propertyId.equals("Counter")) {
				return new Long(totalInRDRCounter);
			} else if (propertyId.equals("processing")) {
				return new Boolean(processing);
			} else if (propertyId.equals("cpaEnabled")) {
                return new Boolean(cpaActive);
            } else if (propertyId.equals("cpaserverIP")) {
         		// Server addresses are read from CPAClient statics, so no CPAClient instance is
         		// needed for them.
         		return CPAClient.getCPAServer();
            } else if (propertyId.equals("sceIP")) {
            	return CPAClient.getSCEServer();
            } else if (propertyId.equals("cpacurrentRate")) {
				return new Float(cpacurrentRate);
			}
		}
		return super.getProperty(propertyId);
	}
	
	/**
	 * Handler class to run the CPA RDRs in each of the threads from
	 * global thread pool
	 */
	static class CpaHandler implements Runnable{
		
		CPAClient process =null;
		EncodedRDR cpardr = null;
		
		CpaHandler(EncodedRDR rdr,CPAClient cpaClient){
			this.cpardr = rdr;
			this.process = cpaClient;
          }
		@Override
		public void run() {    
		try {
			   process.processRDR(cpardr);
			} 
			catch (Exception e) {
			   logcat.error("CpaHandler - exception in processing CPA RDR", e);
			   }
		}
	}
	/**
	 * Handler class to run the custom RDRs in each of the threads from
	 * global thread pool
	 *  
	 */
	static class CustomHandler implements Runnable {

		CustomProcessor process = null;
		int boxIp;
		Date timeStamp = null;
		Object[] inRdrVals = null;
		IParser parser = null;

		/**
		 * Constructor
		 * 
		 * @param processor
		 *            process customproperties
		 * @param boxIpArg
		 *            source board IP
		 * @param timeStampArg
		 *            RDR creation time
		 * @param inRdrValsArg
		 *            input RDR values
		 * @param parserVal
		 *            expression parser
		 */
		CustomHandler(CustomProcessor processor, int boxIpArg,
				Date timeStampArg, Object[] inRdrValsArg, IParser parserVal) {

			process = processor;
			boxIp = boxIpArg;
			timeStamp = timeStampArg;
			inRdrVals = inRdrValsArg;
			parser = parserVal;
		}

		@Override
		public void run() {
			try {
				if (logcat.isTraceEnabled()) {
					logcat
							.trace("ProcessRDR::run->executing CustomProcessor = "
									+ process.getRdrTag()
									+ process.getSinkId()
									+ " , for rdrVals ="
									+ Arrays.toString(inRdrVals));
				}
				process.processRDR(boxIp, inRdrVals, parser);
			} catch (Exception e) {
				logcat
						.error(
								"ProcessRDR - exception in executing the Customized RDR TAG "
										+ process.getRdrTag()
										+ " with sinkid "
										+ process.getSinkId()
										+ ", for inRdrVals = "
										+ Arrays.toString(inRdrVals), e);

			}
		}
	}

	/**
	 * Gets the CustomAdapter Processing Status .
	 */
	public boolean isProcessing() {
		return processing;
	}
}
