/*
 * Reads adapter settings from customadapter.conf under ~/cm/config, using built-in defaults when
 * the file is absent. It then loads every .xml file in the custom adapter config directory to
 * build sinks keyed by id and lists of CustomProcessor keyed by record tag. start() pulls
 * EncodedRDRs in a loop, and processRDR routes each one by tag: NUR tags go to the OSFP and NUR OS
 * reports, HTTP TUR tags to the OS and device reports, the URL query tag to the CPA client, and
 * every other record to the processors registered for its tag. When the configured pool size
 * exceeds one, that work runs on a fixed thread pool with a bounded queue; otherwise it runs on
 * the reading thread. Daemon timers turn the counters kept by processRDR into rates, getProperty
 * exposes them, and shutdownAction drains the pool before terminating the sinks.
 */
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
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class CustomAdapter extends BaseAdapter
{
	/**
	 * Detection type codes. isEnabledForDetectionType looks them up as decimal text, so code 2
	 * matches only a list element equal to "2".
	 */
	public static final int NUR_OSFP = 1;
	public static final int HTTP_TUR_OS = 2;
	public static final int HTTP_TUR_DEVICE = 3;
	/**
	 * Kept in unexpanded "~" form; initFromConfFiles passes it through parseHomeEscape before the
	 * directory is opened.
	 */
	private final String DFLT_CONF_DIRNAME = "~/cm/config/customadapter";
	/**
	 * Raw static map from sink id to ISink, filled by initSinks and shared by every instance;
	 * flushAllSinks terminates each value in it.
	 */
	public static Map sinks = new HashMap();
	/**
	 * Static map from record tag to processors. A tag may have several processors, and processRDR
	 * hands the record to each of them in list order.
	 */
	private static Map<Long, List<CustomProcessor>> customRDRs = new HashMap<Long, List<CustomProcessor>>();
	static String adapterDir;
	public static Logger customlog;
	public static final String CONF_FILE_NAME = "customadapter.conf";
	/**
	 * Assigned once in the constructor from the logger's level, so the debug guards use that
	 * snapshot.
	 */
	public static boolean isDebugEnabled = false;
	private static final int DFLT_CONF_THREAD_POOL_SIZE = 5;
	private static final int DFLT_CONF_QUEUE_SIZE = 1000;
	private static final boolean DFLT_INCLUDE_RECORD_SOURCE = false;
	private static final int    DFLT_RATE_PERIOD_MSEC = 5000;
	public  static boolean includeRecordSource = DFLT_INCLUDE_RECORD_SOURCE;
	private String parserClass=null;
	private static final boolean DFLT_OSFP_ACTIVE                  = false;
        private static final int DFLT_AVG_OS_PER_SUBSCRIBER            = 2;
        private static final int DFLT_OSFP_ACC_PERIOD                  = 1440;
        private static final boolean DFLT_OS_ACTIVE                    = false;
        private static final int DFLT_OS_ACC_PERIOD                    = 1440;
        private static final String JEP_PARSER_CLASS = "com.cisco.scmscm.adapters.custom.parser.JEPParserFactory";
        private String xmlConfDir = DFLT_CONF_DIRNAME;
	/**
	 * Volatile so that a stop() call from another thread is seen by the start() loop on its next
	 * check.
	 */
	private volatile boolean processing;
	/**
	 * Incremented once per record at the end of processRDR and read by the rate timer task created
	 * in startRateTimer.
	 */
	private long numRDRsProcessed;
	private long numCPARDRsProcessed;
	private int ratePeriodMsec;
	/**
	 * Counts processor invocations, not records: a record whose tag has three processors adds 3
	 * here.
	 */
	private long numProcessedRDRs=0;
	private long numUnknownTagRDRs=0;
	private float currentRate=0;
	private float cpacurrentRate=0; 
        protected ConfFile confFile;
        /**
         * Field initializers run before the constructor body, so this path is already expanded
         * when init() builds file names from it.
         */
        private String scmscmConfDir = parseHomeEscape("~/cm/config");
	/**
	 * Set only when the pool size is above one. With a size of exactly 1, no pool is built and all
	 * work runs inline on the reading thread.
	 */
	private boolean threadEnabled = false;
	private ExecutorService threadPool = null;
	private int threadPoolSize;
	private int queueSize;
	/**
	 * Incremented in start() for each non-null record and reported under the "Counter" attribute.
	 */
	private long totalInRDRCounter = 0L;

	private OsfpReport osfpReport = null;
	private NurOsReport nurOsReport = null;
	private HttpTurOsReport httpTurOsReport = null;
	private HttpTurDeviceReport httpTurDeviceReport;
	/**
	 * Record tags compared with rdr.getTag(). They are held as long because the values exceed
	 * Integer.MAX_VALUE.
	 */
	private static long NUR_TAG = 4042321920L;
	private static long ANONYMIZED_NUR_TAG = 4042321921L;
	private static long HTTP_TUR_TAG = 4042323004L; 
	private static long ANONYMIZED_HTTP_TUR_TAG = 4042323260L;
    
    //----	These files used for initialization of HttpTurOsReport or HttpTurDeviceReport, depending on input type
    //----	These files are located in cm/config, and are uniquely identified by the mapped names below.
    private static final String OS_PATTERN_FILENAME		= "os_pattern.conf";
    /**
     * These names are joined to scmscmConfDir in init() and passed to the HTTP TUR report
     * constructors.
     */
    private static final String OS_ID_FILENAME		= "tethered_os_types_map.csv";
    private static final String DEVICE_PATTERN_FILENAME	= "device-count.conf";
    private static final String DEVICE_ID_FILENAME		= "device_count_ini.csv";
    private String osPatternFileName;
    private String osIdFileName;
    private String devicePatternFileName;
    private String deviceIdFileName;

	/**
	 * Created only in init() when cpaActive is set; processRDR reaches it only under that same
	 * flag.
	 */
	private CPAClient cpaClient = null;
	private static long URL_QRY_TAG = 3000000001L;
        
        /**
         * Public static settings, overwritten by init() from the conf file or defaults, and
         * therefore shared by all instances.
         */
        public static int avgOsPerSubsc = DFLT_AVG_OS_PER_SUBSCRIBER;
        public static boolean osfpActive = DFLT_OSFP_ACTIVE;
        public static boolean osActive = DFLT_OS_ACTIVE;
        public static int osfpAccPeriod = DFLT_OSFP_ACC_PERIOD;
        public static int osAccPeriod = DFLT_OS_ACC_PERIOD;
        public static boolean cpaActive = false;
	TetheringHandler tetheringHandler = null;
        /**
         * On the conf-file path init() replaces this vector wholesale with the configured list. On
         * the default path it appends the three codes.
         */
        private static Vector<String> osTetheringDetectionTypes = new Vector();

	/**
	 * Stores the directory and logger before calling init(), because init() and the nested
	 * handlers log through them and read isDebugEnabled.
	 */
	public CustomAdapter(String dir) throws IOException
	  {
	    super(dir);
	    adapterDir = dir;
	    logcat.debug("before init");
	    this.customlog = logcat;
	    isDebugEnabled = customlog.isDebugEnabled();
	    init();
	    logcat.debug("after init");
	  }

	  protected String getDisplayableName()
	  {
	    return "CustomAdapter";
	  }

	  public String resetOutputs()
	  {
	    return null;
	  }

	  protected void setDeletePolicy()
	  {
	    this.deletePolicy = 0;
	  }

	  /**
	   * shutdown() stops new submissions, and awaitTermination waits for every queued handler to
	   * finish, so sinks are not terminated while a handler may still write. If the wait is
	   * interrupted, the interrupt flag is restored and the sinks are flushed anyway.
	   */
	  public String shutdownAction()
	  {
	    if (isDebugEnabled) {
	      this.logcat.debug("shutdownAction() - got the word");
	    }
	    if (this.threadPool != null) {
	      this.threadPool.shutdown();
	      try {
	        this.threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	      } catch (InterruptedException e) {
	        Thread.currentThread().interrupt();
	      }
	    }

	    flushAllSinks();

	    return "shutdown action performed";
	  }

	  /**
	   * Steps run in this order: settings, derived file names, pool size, XML configs (which use
	   * parserClass), rate timer, BaseAdapter init, pool creation, reports, then CPA.
	   */
	  public void init() throws IOException
	  {
	    this.numRDRsProcessed = 0L;
	    this.numCPARDRsProcessed = 0L;
	    boolean haveConfFile = false;

	    try {
	      // A missing file is logged at info level and any other IOException at error level. Both
	      // leave haveConfFile false, so the defaults branch runs.
	      this.confFile = new ConfFile(this.scmscmConfDir + File.separator + CONF_FILE_NAME);
	      this.confFile.readConfFile();
	      haveConfFile = true;
	    } catch (FileNotFoundException e) {
	      this.logcat.info("Cannot open config file " + CONF_FILE_NAME + " (this is ok)" + e);
	    } catch (IOException e) {
	    	logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
	    }
	    if (haveConfFile) {
	      this.includeRecordSource = this.confFile.getBooleanParam("customadapter", "includeRecordSource", DFLT_INCLUDE_RECORD_SOURCE);
	      this.parserClass = this.confFile.getStringParam("customadapter", "parserClass",JEP_PARSER_CLASS);
	      this.threadPoolSize = this.confFile.getIntParam("customadapter", "thread_pool_size", DFLT_CONF_THREAD_POOL_SIZE);
	      this.queueSize = this.confFile.getIntParam("customadapter", "queue_size", DFLT_CONF_QUEUE_SIZE);
	      this.ratePeriodMsec = this.confFile.getIntParam("bench", "rate_period_msec", DFLT_RATE_PERIOD_MSEC);
                     
              this.osfpActive = this.confFile.getBooleanParam("osfp", "active", DFLT_OSFP_ACTIVE);
              this.osActive = this.confFile.getBooleanParam("subs_os_info", "active", DFLT_OS_ACTIVE);
              this.avgOsPerSubsc = this.confFile.getIntParam("osfp", "avg_os_per_subscriber", DFLT_AVG_OS_PER_SUBSCRIBER);
              this.osfpAccPeriod = this.confFile.getIntParam("osfp", "acc_period", DFLT_OSFP_ACC_PERIOD);
              this.osAccPeriod = this.confFile.getIntParam("subs_os_info", "acc_period", DFLT_OS_ACC_PERIOD);
                     
              this.cpaActive = this.confFile.getBooleanParam("cpa", "active", false);
                     
              // Replaces the vector, so only the configured detection types are enabled, whatever
              // the defaults were.
              osTetheringDetectionTypes = this.confFile.getPropertyList("subs_os_info","detection_types" ); 
	    } else {
	      includeRecordSource = DFLT_INCLUDE_RECORD_SOURCE;
	      threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
	      queueSize = DFLT_CONF_QUEUE_SIZE;
	      ratePeriodMsec = DFLT_RATE_PERIOD_MSEC;
                     
              osfpActive = DFLT_OSFP_ACTIVE;
              osActive = DFLT_OS_ACTIVE;
              avgOsPerSubsc = DFLT_AVG_OS_PER_SUBSCRIBER;
              osfpAccPeriod = DFLT_OSFP_ACC_PERIOD;
              osAccPeriod = DFLT_OS_ACC_PERIOD;
              //By Default: NUR , TUR for OS , TUR for Device enabled on the Box
              osTetheringDetectionTypes.addElement(String.valueOf(NUR_OSFP));
              osTetheringDetectionTypes.addElement(String.valueOf(HTTP_TUR_OS));
              osTetheringDetectionTypes.addElement(String.valueOf(HTTP_TUR_DEVICE));
	    }
	    
        //----	Initialize OS/App inference config file names here
        this.osPatternFileName = scmscmConfDir + File.separator + OS_PATTERN_FILENAME;
        this.osIdFileName = scmscmConfDir + File.separator + OS_ID_FILENAME;
        this.devicePatternFileName = scmscmConfDir + File.separator + DEVICE_PATTERN_FILENAME;
        this.deviceIdFileName = scmscmConfDir + File.separator + DEVICE_ID_FILENAME;

	    // Example: thread_pool_size=0 becomes 5 and enables the pool, while thread_pool_size=1
	    // stays 1 and keeps processing inline.
	    if (this.threadPoolSize < 1) {
	      this.threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
	    }
	    if (this.threadPoolSize > 1) {
	      threadEnabled = true;
	    }
	   
        // A SAXException from any XML file is rethrown as an IOException carrying only its
        // message, so the constructor's callers see IOException.
        try {
	      initFromConfFiles();
	    } catch (SAXException e) {
	    	logcat.error("init - SAX exception", e);
	      throw new IOException(e.getMessage());
	    } 
	    
	    // Rate measurement is skipped entirely when the period is zero or negative.
	    if (this.ratePeriodMsec > 0) {
	      startRateTimer();
	      logcat.debug(new StringBuilder().append("init() - started rate timer with period ").append(this.ratePeriodMsec).append("msec").toString());
	    }
	    else {
	      this.logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
	    }
	    try {
	      // A BaseAdapter init failure is logged as fatal, but init() still goes on to build the
	      // pool and reports.
	      super.init();
	    } catch (IOException e) {
	    	logcat.fatal("init() - got exception from BaseAdapter init", e);
	    }
	    if (this.threadEnabled) 
	    {
		  // Core and maximum sizes are equal, so the pool keeps a fixed number of threads. When
		  // every thread is busy and the queue is full, CallerRunsPolicy runs the task on the
		  // submitting thread, which slows start(). Example: with size 5 and queue 1000, the task
		  // that arrives while 5 are running and 1000 are waiting runs inline.
		  this.threadPool = new ThreadPoolExecutor(this.threadPoolSize, this.threadPoolSize, 3600L, TimeUnit.SECONDS, new ArrayBlockingQueue(this.queueSize), new ThreadPoolExecutor.CallerRunsPolicy());
	    }
        
        // Each report object is created only under the same flags that processRDR and stop() test
        // before using it.
        if (osfpActive) 
        {
            logcat.info("Processing NUR for OSFP");
            osfpReport = new OsfpReport(logcat);
        }
        
        if (osActive) 
        {
              if(isEnabledForDetectionType(NUR_OSFP)) {
                  logcat.info("Processing NUR");
                  nurOsReport = new NurOsReport(logcat);
              }
              
              //----	Uses config files in cm/config: os_pattern.conf, tethered_os_types_map.csv
              if(isEnabledForDetectionType(HTTP_TUR_OS)) {
                    logcat.info("Processing TUR for OS");
                    httpTurOsReport = new HttpTurOsReport(logcat, osPatternFileName, osIdFileName);
              }
              
              if(isEnabledForDetectionType(HTTP_TUR_DEVICE)) {
                  logcat.info("Processing TUR for device");
                  httpTurDeviceReport = new HttpTurDeviceReport(logcat, devicePatternFileName, deviceIdFileName);
              }
        }


        // Starts CPA rate measurement, then builds the client from the same config directory and
        // conf file and opens its SCE sessions.
        if(cpaActive == true)
          {
           this.startCPARateTimer();
           cpaClient = new com.cisco.scmscm.adapters.custom.CPAClient(logcat, scmscmConfDir, confFile);
           cpaClient.initializeSCESessions();
          }
	    logcat.debug("init() - done");
	  }

	  /**
	   * The anonymous RdrRateTimerTask reads the record count and receives the computed rate. The
	   * first run comes one period after scheduling and repeats every period after that.
	   */
	  private void startRateTimer()
	  {
	    try
	    {
	      TimerTask calcRateTask = new RdrRateTimerTask()
	      {
	    	protected long getNumProcessedRdrs() {
	    	 return CustomAdapter.this.numRDRsProcessed;
	    	}
	    	protected void setRate(float rate) 
	    	{
	    	  CustomAdapter.this.currentRate = rate;
	    	}
	      };
		    
	      // A daemon timer, so it does not keep the JVM alive on its own.
	      Timer rateTimer = new Timer(true);
	      rateTimer.schedule(calcRateTask, this.ratePeriodMsec, this.ratePeriodMsec);
	    }
	    catch (Exception t)
	    {
	      this.logcat.error("startRateTimer(): when creating timer:", t);
	    }
	  }

	  /**
	   * Same scheme as startRateTimer, but driven by the CPA record count and storing
	   * cpacurrentRate.
	   */
	  private void startCPARateTimer()
	  {
	    try
	    {
	      TimerTask calcCPARateTask = new RdrRateTimerTask()
	      {
	    	protected long getNumProcessedRdrs() {
	    	 return CustomAdapter.this.numCPARDRsProcessed;
	    	}
	    	protected void setRate(float rate) 
	    	{
	    	  CustomAdapter.this.cpacurrentRate = rate;
	    	}
	      };
		    
	      Timer rateTimer = new Timer(true);
	      rateTimer.schedule(calcCPARateTask, this.ratePeriodMsec, this.ratePeriodMsec);
	    }
	    catch (Exception t)
	    {
	      this.logcat.error("startCPARateTimer(): when creating timer:", t);
	    }
	  }

	  private void initFromConfFiles() throws org.xml.sax.SAXException, IOException
	  {
	    String conf;
	    conf = parseHomeEscape(xmlConfDir);
	    parseConf(conf); 
	  }

	  /**
	   * Each .xml file is parsed with a fresh Configuration, and its RDRs and sinks are merged
	   * into shared collections. Sinks are then created before processors are built. An unreadable
	   * directory raises IOException, and a parse failure in any file stops the whole load.
	   */
	  public void parseConf(String confDirName) throws IOException, org.xml.sax.SAXException {
	    Configuration conf = new Configuration();
	    CFSinks sinkConfs = new CFSinks();
	    CustomConfig rdrs = new CustomConfig();
	    File confDir = new File(confDirName);
	    if ((confDir == null) || (!confDir.canRead())) {
	      logcat.error(new StringBuilder().append("parseFile - cannot read ").append(confDir.getAbsolutePath()).toString());
	      throw new IOException(new StringBuilder().append("initFromAppConf - cannot read ").append(confDir.getAbsolutePath()).toString());
	    }
	    // The match is case-sensitive, so a file named "a.XML" is ignored. The order of the
	    // returned files is not defined by File.listFiles.
	    File[] files = confDir.listFiles(new FilenameFilter()
	    {
	      public boolean accept(File dir, String name) {
		  if(name.endsWith(".xml")){
		       	 
		  return true;
		  }
		  return false;
		  }
	    });
	    for (File f : files) {
	      conf = new Configuration();
	      conf.parseFile(f.getCanonicalPath());
          
	      rdrs.addRDRs(conf.getRDRs());
	      sinkConfs.addSinks(conf.getSinks());
	    }
	    initSinks(sinkConfs);
	    initCustomRDRS(rdrs);
	  }

	  /**
	   * A single parser, obtained from the factory singleton for parserClass and initialized once,
	   * is shared by every processor built here. Processors are appended to their tag's list, so
	   * because the map is static, another load adds to the existing lists.
	   */
	  private void initCustomRDRS(CustomConfig rdrs) {
	    Iterator<CustomRDR> iter = rdrs.getRdrsIterator();
	    CustomProcessor processor = null;
	    List<CustomProcessor> list = new ArrayList();
	    IParser parser =null;
	    
	    parser = ExpressionParserFactory.Singleton.instance(parserClass).getParser();
	    parser.init();
	    while (iter.hasNext()) {
	      CustomRDR rdr = iter.next();
	      processor = new CustomProcessor();
	      processor.loadCustomConfig(rdr,parser);
	      // The first processor for a tag creates that tag's list, with an initial capacity of 7,
	      // and stores it in the map.
	      list = (List)customRDRs.get(rdr.getTag());
	      if (list == null) {
	        list = new ArrayList(7);
	        customRDRs.put(rdr.getTag(), list);
	      }
	      list.add(processor);
	    }
	  }

	  /**
	   * Inactive specs are skipped. If two active specs share an id, the later put replaces the
	   * earlier sink in the map.
	   */
	  private void initSinks(CFSinks sinkConfs) {
	    Iterator j = sinkConfs.getSinksIterator();
	    while (j.hasNext()) {
	      CFSink sinkSpec = (CFSink)j.next();
	      if (!(sinkSpec.isActive())) {
	        continue;
	      }

	      ISink sink = null;
	      try {
	        // The sink class is loaded by name and needs a public no-argument constructor. A
	        // failure at any step, from loading through initialize, is logged and leaves that sink out
	        // of the map.
	        Class sc = Class.forName(sinkSpec.getClassname());
	        sink = (ISink)sc.getConstructor(null).newInstance(null);
	        sink.initializeFromSinkSpec(sinkSpec); 
	        sink.initialize();
	      } catch (Exception e) {
	        logcat.error("initSinks - cannot create sink " + sinkSpec.getId() + " of class " + sinkSpec.getClassname(), e);
	        continue;
	      }

	      sinks.put(sinkSpec.getId(), sink);
	    }
	  }

	  /**
	   * Runs until stop() clears the flag, and the flag is checked only between records. Null
	   * results from getRDR are skipped without counting. Any Throwable ends the loop after it is
	   * logged, and the loop is not restarted here.
	   */
	  public void start() {
	    this.processing = true;
	    try {
	      while (this.processing) {
	       
	          EncodedRDR rdr = getRDR();
	          if (rdr != null) {
	              totalInRDRCounter+=1;
	              processRDR(rdr);
	            }
	      }
	    } catch (Throwable t) {
	      this.logcat.error("start() - caught exception", t);
	    }
	  }

	  /**
	   * The report checks are independent ifs, so one record can reach several destinations. The
	   * final else pairs only with the CPA test, so NUR and TUR records also reach any processors
	   * registered for their tag. Example: with OSFP and OS active and processors registered for
	   * NUR_TAG, a NUR record goes to three places. numRDRsProcessed rises by exactly one per
	   * record on every path.
	   */
	  private void processRDR(EncodedRDR rdr) {
	    List<CustomProcessor> processor = null;
          // A NUR record with both OSFP and OS inference active goes to both. The OSFP report runs
          // on this thread; the tethering reports run on the pool when there is one.
          if (osfpActive && rdr.getTag() == NUR_TAG ) 
          {
              osfpReport.processRdr(rdr);
          }

          if ((osActive) && (rdr.getTag() == NUR_TAG || rdr.getTag() == ANONYMIZED_NUR_TAG)) 
        { 
              
              if(isEnabledForDetectionType(NUR_OSFP)) {
                    // The field is overwritten for every record. Each submitted handler keeps its
                    // own record and report, so replacing the field does not affect handlers
                    // already queued.
                    tetheringHandler = new TetheringHandler(rdr,nurOsReport);
                    // With the pool enabled, a report's processRdr can run on several records at
                    // the same time.
                    if (threadEnabled) threadPool.execute(tetheringHandler); else tetheringHandler.run();
                }
          }

          if ((osActive) && (rdr.getTag() == HTTP_TUR_TAG || rdr.getTag() == ANONYMIZED_HTTP_TUR_TAG))
          {
              
              if(isEnabledForDetectionType(HTTP_TUR_OS)) {
                    tetheringHandler = new TetheringHandler(rdr,httpTurOsReport);
                    if (threadEnabled) threadPool.execute(tetheringHandler); else tetheringHandler.run();
                }
          }

          if ((osActive) && (rdr.getTag() == HTTP_TUR_TAG || rdr.getTag() == ANONYMIZED_HTTP_TUR_TAG))
          {
              
              if(isEnabledForDetectionType(HTTP_TUR_DEVICE)) {
                    tetheringHandler = new TetheringHandler(rdr,httpTurDeviceReport);
                    if (threadEnabled) threadPool.execute(tetheringHandler); else tetheringHandler.run();
                }
          }

          if (cpaActive && ( rdr.getTag() == URL_QRY_TAG)) 
          {
              // Counted before the threadEnabled test, so this counter advances even when the
              // record cannot be submitted to the pool.
              numCPARDRsProcessed += 1;
              // Without the pool, the CPA call runs on the reading thread before the next record
              // is fetched.
              if (this.threadEnabled)  
              {
                  CpaHandler cpa = new CpaHandler(rdr, cpaClient);
                  try 
                  {
                      threadPool.execute(cpa);
                  } 
                  catch (Exception exe) 
                  {
                      logcat.error(new StringBuilder().append(
					"processRDR - exception in processRDR .").append(
                            "Unable to submit task to ThreadPool ")
                            .append(processor.getClass()).toString(), exe);
                  }
              }
              else
              {
                  new CpaHandler(rdr, cpaClient).run();
              }
          }

          else 
          {
              // The fields are parsed once per record, even for unknown tags. The same array
              // object is then given to every processor and handler for this record.
              processor = customRDRs.get(rdr.getTag());
              Object inRdrvals[] = rdr.parseFieldArray();
              
              if (processor != null) {
                  for (CustomProcessor process : processor) {

                     if (threadEnabled) {
                           // Each handler captures the box address as an int, the field values and
                           // the processor's parser, so it does not depend on the EncodedRDR after
                           // it is submitted.
                           CustomHandler handler = new CustomHandler(process, rdr.getSeBoxIPAsInt(), rdr.getTimeStamp(), inRdrvals, process.getParser());
                           try {
                             threadPool.execute(handler);
                           } catch (Exception exe) {
                             logcat.error(new StringBuilder().append("processRDR - exception in processRDR .").append("Unable to submit task to ThreadPool ").append(processor.getClass()).toString(), exe);
                           }
                       }
                     else {
                        try {
                          // On the inline path, each processor's exception is caught separately,
                          // so one failing processor does not stop the rest.
                          process.processRDR(rdr.getSeBoxIPAsInt(), inRdrvals, process.getParser());
                        } catch (Exception e) {
                          this.logcat.error(new StringBuilder().append("ProcessRDR - exception in executing the Customized RDR TAG ").append(process.getRdrTag()).append(" with sinkid ").append(process.getSinkId()).append(", for inRdrVals = ").append(Arrays.toString(inRdrvals)).toString(), e);
                        }
                       }
                  	
                      // Counted for every processor reached, whether its handler ran inline or was
                      // submitted.
                      this.numProcessedRDRs += 1L;
                     }
              	}
              else {
            	  // Also counts NUR and TUR records that a report handled but that have no
            	  // processor registered for their tag.
            	  this.numUnknownTagRDRs += 1L; 
              }
          }
          this.numRDRsProcessed += 1L;
	  }

	  /**
	   * Called from shutdownAction after the pool has drained, so handlers have finished writing
	   * before terminate() runs on each sink.
	   */
	  public void flushAllSinks()
	  {
	    if (isDebugEnabled) {
	      this.logcat.debug("flushing sinks");
	    }
	    Iterator i = sinks.values().iterator();
	    while (i.hasNext())
	      ((ISink)i.next()).terminate();
	  }

	  /**
	   * Clears the loop flag and then stops each report under the flags used to create it. The
	   * literals 1, 2 and 3 equal NUR_OSFP, HTTP_TUR_OS and HTTP_TUR_DEVICE.
	   */
	  public void stop()
	  {
      if(isDebugEnabled) logcat.debug("stop() - attempting to stop from CUSTOMAdapater");
          this.processing = false;

          if (osfpActive) 
          {                  
              osfpReport.stopOsfp();
          }

          if (osActive) 
          {
              if(isEnabledForDetectionType(1)) {
                  nurOsReport.stop();
              }
              if(isEnabledForDetectionType(2)) {
                  httpTurOsReport.stop();
              }
              if(isEnabledForDetectionType(3)) {
                  httpTurDeviceReport.stop();
              }
          } 
	  }

	  /**
	   * The attribute names registered here must match the keys that getProperty answers.
	   * numProcessedRDRs and numUnknownTagRDRs are answered there but not registered.
	   */
	  public void addAdapterInfo()
	  {
	    this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter", "long", "The total number of input RDRs", true, false, false));
	    this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing", "boolean", "Does the adapter process RDRs", true, false, false));    
	    this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("includeRecordSource", "boolean", "Whether to include record source information in each CSV line", true, true, false));
	    this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate", "float", "The current rate of rdrs write to CSV File", true, false, false));
            this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("cpaEnabled", "boolean", "Is CPA client enabled ", true, false, false));
            this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("cpaserverIP", "String", "Configured CPA server IP", true, false, false));
            this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("sceIP", "String", "Configured SCE IP addresses", true, false, false));
            this.adapterAttributeInfo.addElement(new AdapterAttributeInfo("cpacurrentRate", "float", "The current rate of CPA rdrs ", true, false, false));
	    this.adapterName = getClass().getName();
	    this.adapterDescription = "Custom Adapter of the CM";
	    super.addAdapterInfo();
	  }

	  /**
	   * Only includeRecordSource is handled here: the value is stored and written back to the conf
	   * file, and every other id goes to BaseAdapter. Any exception, such as a non-Boolean value
	   * failing the cast, is logged and null is returned.
	   */
	  public Object setProperty(Object propertyId, Object value)
	  {
	    try
	    {
	      if ((propertyId instanceof String)) {
	        if (propertyId.equals("includeRecordSource")) {     	        	
	          this.includeRecordSource = ((Boolean)value).booleanValue();
	          this.confFile.setProperty("customadapter", "includeRecordSource", value.toString());
	          this.confFile.writeConfFile();
	          return value;
	        }
	      }
	      return super.setProperty(propertyId, value);
	    } catch (Exception e) {
	      this.logcat.error("caught exception in setProperty", e);
	    }
	    return null;
	  }

	  /**
	   * String keys are matched one by one, each returning a fresh boxed value. Unmatched ids and
	   * non-String ids fall through to BaseAdapter.
	   */
	  public Object getProperty(Object propertyId)
	  {
	    if ((propertyId instanceof String)) {
	      if (propertyId.equals("numProcessedRDRs")) {
	        return new Long(this.numProcessedRDRs);
	      }
	      if (propertyId.equals("numUnknownTagRDRs")) {
	        return new Long(this.numUnknownTagRDRs);
	      }	
	      if (propertyId.equals("currentRate")) {
			return new Float(this.currentRate);
		}
	      if (propertyId.equals("includeRecordSource")) {
	        return new Boolean(this.includeRecordSource);
	      }
	      if (propertyId.equals("Counter")) {
				return new Long(this.totalInRDRCounter);
			}
			if (propertyId.equals("processing")) {
				return new Boolean(this.processing);
			}
		       if (propertyId.equals("cpaEnabled")) {
		            return new Boolean(cpaActive);
		        }
		       if (propertyId.equals("cpaserverIP")) {
		            return CPAClient.getCPAServer();
		        }
		       if (propertyId.equals("sceIP")) {
		            return CPAClient.getSCEServer();
		        }
		       if (propertyId.equals("cpacurrentRate")) {
		            return new Float(this.cpacurrentRate);
		        }
	    }
	    return super.getProperty(propertyId);
	  }
	  
	  /**
	   * Wraps one URL query record and the shared client. Exceptions are logged, so a pool worker
	   * survives a failing call.
	   */
	  static class CpaHandler
	    implements Runnable
	  {
	  CPAClient process = null;
	  EncodedRDR cpardr = null;
	    
	    CpaHandler(EncodedRDR rdr, CPAClient CPAClient) 
	    {
	    	cpardr = rdr;
	      process = CPAClient;
	    }
	    
	    public void run() {
	    	try
			{
	    		process.processRDR(cpardr);
			}
			catch(Exception e)
			{
				logcat.error("CpaHandler - exception in CPA client processRDR", e);
			}
	    }
	  }
	  
	  /**
	   * Dispatches on the report's runtime type. An object of any other type, or null, makes run()
	   * do nothing.
	   */
	  static class TetheringHandler
	    implements Runnable
	  {
	  EncodedRDR rdr = null;
	  Object process = null;
	    
	    TetheringHandler(EncodedRDR rdr, Object obj) 
	    {
	        this.rdr = rdr;
                process = obj;
	    }
	    
	    public void run() {
                try
                {
                    if(process instanceof NurOsReport) 
                        ((NurOsReport)process).processRdr(rdr);
                    else if(process instanceof HttpTurOsReport) 
                        ((HttpTurOsReport)process).processRdr(rdr);
                    else if(process instanceof HttpTurDeviceReport) 
                        ((HttpTurDeviceReport)process).processRdr(rdr);
                }
                catch (Exception e)
                {
                    logcat.error("Exception in Tethering Handler", e);
                }        
	    }
	  }
	  
	  /**
	   * Runs one processor on one record's parsed values and logs a failure with the tag, sink id
	   * and values. The values are traced first when trace logging is on.
	   */
	  static class CustomHandler implements Runnable
	  {
		  CustomProcessor process = null;
		  int boxIp; 
		  Date timeStamp = null;
		  Object[] inRdrVals = null;
		  IParser parser = null;
		 
		  CustomHandler(CustomProcessor processor, int boxIpArg, Date timeStampArg, Object[] inRdrValsArg, IParser parserVal) {
		      this.process = processor;
		      this.boxIp = boxIpArg;
		      this.timeStamp = timeStampArg;
		      this.inRdrVals = inRdrValsArg;
		      this.parser = parserVal;
		  }
		  
		  public void run() {
			  try {
					  if(CustomAdapter.logcat.isTraceEnabled()) {
					    	 CustomAdapter.logcat.trace(new StringBuilder().append( "ProcessRDR::run->executing CustomProcessor = ").append(process.getRdrTag()).append(process.getSinkId()).append(" ,").append(" for rdrVals =").append(Arrays.toString(inRdrVals)).toString());   
					 	  }
		                    process.processRDR(boxIp, inRdrVals,parser);
				  } 
                          catch (Exception e) 
                          {
			                  CustomAdapter.logcat.error(new StringBuilder().append("ProcessRDR - exception in executing the Customized RDR TAG ").append(process.getRdrTag()).append(" with sinkid ").append(process.getSinkId()).append(", for inRdrVals = ").append(Arrays.toString(inRdrVals)).toString(), e);
                          }
		    }  
	  }
	  public boolean isProcessing() {
			return processing;
		}
	  
       /**
        * Vector.contains compares with equals. Example: detectionType 3 is enabled only if the
        * list holds the exact string "3".
        */
       public boolean isEnabledForDetectionType(int detectionType){
          return osTetheringDetectionTypes.contains(String.valueOf(detectionType));
       }
	}
