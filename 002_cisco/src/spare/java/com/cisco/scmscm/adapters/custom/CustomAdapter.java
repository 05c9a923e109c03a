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
 * <P>
 * This adapter takes input RDRs, converts them according to the custom RDR
 * definitions read from the xml files in the configuration directory and
 * hands the resulting output RDRs to the configured sinks.
 * </P>
 * <P>
 * Optional settings are read from customadapter.conf: whether to include the
 * record source, the expression parser class, the thread pool and queue
 * sizes, the rate measurement period (rate_period_msec, default 5000; values
 * of 0 or below disable rate measurement) and the OSFP settings (active,
 * average OS per subscriber with default 2, accounting period with default
 * 1440).
 * </P>
 */

public class CustomAdapter extends BaseAdapter {

  /**
   * Constructor to bind the custom adapter with the subdirectory.
   * 
   * @param subdir <code>String</code> the name of the subdirectory
   *          where the configuration file of the adapter is stored.
   * @throws IOException if there is some problem with the configuration files
   */
  public CustomAdapter(String subdir) throws IOException {
      // The subdirectory name is kept in the static adapterDir so code that has no reference to
      // this adapter can reach it.
      super(subdir);
      adapterDir = subdir;
      logcat.debug("before init");
      // CustomHandler is a static class with no reference to the adapter, so the static logger
      // must be set before init() creates the thread pool that runs those handlers.
      CustomAdapter.customlog = logcat;
      // Read once at construction; a later change of the log level is not reflected in this flag.
      CustomAdapter.isDebugEnabled = CustomAdapter.customlog.isDebugEnabled();
      // init() runs inside the constructor, so an unreadable xml configuration directory or a
      // parse error aborts construction with an IOException.
      init();
      logcat.debug("after init");
  }

  @Override
  protected String getDisplayableName(){
    return "CustomAdapter";
  }

  @Override
  public String resetOutputs() {
    return null;
  }

  /**
   * Set the policy to determine which input files are to be deleted, in order
   * to make space for new incoming input files.
   */
  @Override
  protected void setDeletePolicy() {
      deletePolicy = 0;
  }

  /**
   * The shutdownAction performs some necessary operations before the termination
   * of the adapter.
   * 
   */
  public String shutdownAction() {
    String sss = "shutdown action performed";
    logcat.error("shutdownAction() - got the word");
    if (threadPool != null) {
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    flushAllSinks();
    return sss;
  }
  
  /**
   * <P>
   * Reads the adapter configuration file and the xml configuration files,
   * and sets up the sinks, the custom RDR processors and the thread pool.
   * </P>
   * @throws IOException if there is some problem with the adapter configuration
   *           files.
   */
  public void init() throws IOException {

      // The rate timer reads this counter, so it starts from zero on every init().
      numRDRsProcessed = 0;
      
      // First read the config file and setup configuration
      boolean haveConfFile = false;
      // A missing configuration file is not an error: the else branch below applies the DFLT_
      // values.
      try {
          confFile = new ConfFile(scmscmConfDir + File.separator + CONF_FILE_NAME);
          confFile.readConfFile();
          haveConfFile = true;
        
      } catch (FileNotFoundException e) {
          // its ok we have defaults below if we cant read the file
          logcat.info("Cannot open config file " + CONF_FILE_NAME + " (this is ok)" + e);
      } catch (IOException e) {
          logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
      }
      if (haveConfFile) {

          includeRecordSource = confFile.getBooleanParam(
                  "customadapter", "includeRecordSource",
                  INCLUDE_RECORD_SOURCE);

          parserClass = confFile.getStringParam("customadapter",
                  "parserClass", JEP_PARSER_CLASS);
          
          threadPoolSize = 
            confFile.getIntParam("customadapter", "thread_pool_size", DFLT_CONF_THREAD_POOL_SIZE);
          
          queueSize = 
            confFile.getIntParam("customadapter", "queue_size", DFLT_CONF_QUEUE_SIZE);
          
          // This key is read from the "bench" section, not from "customadapter".
          ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", DFLT_RATE_PERIOD_MSEC);
          
          osfpActive = 
            confFile.getBooleanParam("osfp", "active", DFLT_OSFP_ACTIVE);
          avgOsPerSubsc = 
            confFile.getIntParam("osfp", 
                "avg_os_per_subscriber", DFLT_AVG_OS_PER_SUBSCRIBER);
          osfpAccPeriod = 
            confFile.getIntParam("osfp", 
                "acc_period", DFLT_OSFP_ACC_PERIOD);
      } else {
          includeRecordSource = INCLUDE_RECORD_SOURCE;
          threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
          queueSize = DFLT_CONF_QUEUE_SIZE;
          ratePeriodMsec = DFLT_RATE_PERIOD_MSEC;
          osfpActive = DFLT_OSFP_ACTIVE;
          avgOsPerSubsc = DFLT_AVG_OS_PER_SUBSCRIBER;
          osfpAccPeriod = DFLT_OSFP_ACC_PERIOD;
      }
      
      // A pool size below 1 falls back to 5. A size of exactly 1 leaves threadEnabled false, so
      // each RDR is then processed on the thread that reads it.
      if (threadPoolSize < 1) {
          threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
          
      }
      if (threadPoolSize>1) {
          threadEnabled = true;
      }
      // includeRecordSource must already be set here, because each CustomProcessor builds its
      // header line from it while the xml files are parsed. A SAXException is passed on as an
      // IOException that carries only its message.
      try {
          initFromConfFiles();
      } catch (SAXException e) {
          logcat.error("init - SAX exception", e);
          throw new IOException(e.getMessage());
      }

      // Initialization of the adapter rate calculation timer 
      if (ratePeriodMsec > 0) {
          // The timer runs only for a positive period; 0 or below turns rate measurement off.
          startRateTimer();
          logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
      } else {
          logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
        
      }

      // A failure in the base class init is logged but not rethrown, so construction goes on.
      try {
          super.init();
      } catch (IOException e) {
          logcat.fatal("init() - got exception from BaseAdapter init", e);
      }
      
      if (threadEnabled) {
          // Core and maximum sizes are equal, so the pool is fixed at threadPoolSize threads.
          // queue_size must be at least 1, or the ArrayBlockingQueue constructor throws. When the
          // queue is full, CallerRunsPolicy runs the handler on the reading thread, which slows
          // input instead of dropping RDRs.
          if (threadPool != null) {
              threadPool.shutdown();
          }
          threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 3600, 
                  TimeUnit.SECONDS, new ArrayBlockingQueue(queueSize), 
                  new ThreadPoolExecutor.CallerRunsPolicy());
      }
  
      // processRDR and stop() use osfpReport only while osfpActive is true, so it is created only
      // in that case.
      if (osfpActive) {
          osfpReport = new OsfpReport(logcat);
      }
      logcat.debug("init() - done");
  }

  /**
   * Starts a daemon timer, so it never keeps the JVM alive. It first fires after one period and
   * then every period. If the timer cannot be created, the error is logged and the adapter runs
   * without a rate.
   */
  private void startRateTimer () {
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

          Timer rateTimer = new Timer(true);
          rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);

      } catch (Exception t) {
          logcat.error("startRateTimer(): when creating timer:", t);
      }   
  }
  
  private void initFromConfFiles() throws SAXException, IOException {
      String conf = parseHomeEscape(xmlConfDir);
      parseConf(conf);
      
  }
  
  /**
   * Parses every file in the directory whose name ends in ".xml", case-sensitive, and merges their
   * RDR and sink definitions. File.listFiles gives no fixed order, so processors from different
   * files that share a tag may be added in any order. An unreadable directory throws an
   * IOException.
   */
  public void parseConf(String confDirName) throws IOException, SAXException {
      Configuration conf = new Configuration();
      CFSinks sinkConfs = new CFSinks();
      CustomConfig rdrs = new CustomConfig();
      File confDir = new File(confDirName);
      if (confDir == null || !confDir.canRead()) {
          logcat.error("parseFile - cannot read " + confDir.getAbsolutePath());
          throw new IOException("initFromAppConf - cannot read " + confDir.getAbsolutePath());

      }

      File[] files = confDir.listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) {
              if (name.endsWith(".xml")) {
                  return true;
              } else {
                  return false;
              }
          }
      });
      for (File f : files) {
          // A new Configuration for each file, so each file adds only its own RDRs and sinks.
          conf = new Configuration();
          conf.parseFile(f.getCanonicalPath());
          rdrs.addRDRs(conf.getRDRs());
          sinkConfs.addSinks(conf.getSinks());
      }
      // Sinks are created before the processors that refer to them by sink id.
      initSinks(sinkConfs);
      initCustomRDRS(rdrs);
    }

  /**
   * All processors share the single parser built here. Processors are grouped by input tag, so
   * several definitions with the same tag each produce their own output for one input RDR.
   */
  private void initCustomRDRS(CustomConfig rdrs) {
      Iterator<CustomRDR> iter = rdrs.getRdrsIterator();
      CustomProcessor processor = null;
      List<CustomProcessor> list = new ArrayList<CustomProcessor>();
      IParser parser = null;
      parser = ExpressionParserFactory.Singleton.instance(parserClass).getParser();
      parser.init();
      
      while (iter.hasNext()) {
          CustomRDR rdr = (CustomRDR) iter.next();
          processor = new CustomProcessor();
          processor.loadCustomConfig(rdr,parser);
          // customRDRs is static and is not cleared here, so a second parse adds processors next
          // to the existing ones.
          list = customRDRs.get(rdr.getTag());
          if (list == null) {
              list = new ArrayList<CustomProcessor>(7);
              customRDRs.put(rdr.getTag(), list);
          }
          list.add(processor);

      }
  }

  /**
   * Creates each active sink from its class name through a public no-argument constructor. Any
   * failure while creating or initializing a sink is logged and skips that sink. A later
   * sink with the same id replaces the earlier one in the map.
   */
  private void initSinks(CFSinks sinkConfs) {
      for (Iterator j = sinkConfs.getSinksIterator(); j.hasNext();) {
          CFSink sinkSpec = (CFSink) j.next();
          if (!sinkSpec.isActive()) {
              continue;
          }
          ISink sink;
          try {
              sink = (ISink) Class.forName(sinkSpec.getClassname()).getConstructor().newInstance(new Object[]{});
              sink.initializeFromSinkSpec(sinkSpec);
              sink.initialize();
          } catch (Exception e) {
            logcat.error("initSinks - cannot create sink " + sinkSpec.getId(), e);
            continue;
          }
          sinks.put(sinkSpec.getId(), sink);
      }
      
  }


  /**
   *The function which processes the main loop of the custom adapter.
   *It obtains the input RDRs from the input of the adapter and converts
   * them to the relevant output RDRs.
   */

  public void start() {
      // Runs on the calling thread until stop() clears processing. A null from getRDR() is
      // skipped. Any Throwable ends the loop.
      processing = true;
      
      try {
          while (processing) {
              EncodedRDR rdr = getRDR();
              
              if (rdr != null) {
                  totalInRDRCounter += 1;
                  processRDR(rdr);
              }
              
          }

      } catch (Throwable t) {
          logcat.error("start() - caught exception", t) ;
      } 
  }
  /**
   * Every input RDR adds one to numRDRsProcessed, the count the rate timer uses. numProcessedRDRs
   * counts once per processor, so an RDR with three matching definitions adds 3.
   */
  private void processRDR(EncodedRDR rdr){
      List<CustomProcessor> processor = null;
      // When OSFP is active, RDRs with this tag go only to the OSFP report and never to the custom
      // processors.
      if(osfpActive && (rdr.getTag() == NUR_TAG)){
          osfpReport.processRdr(rdr);
      }else{
          processor = customRDRs.get(rdr.getTag());
          // The fields are parsed once, and the same array is given to every processor of the tag,
          // including those running later on pool threads.
          Object[] inRdrvals = rdr.parseFieldArray();
      if(processor != null ){
              for(CustomProcessor process:processor){
                  if(threadEnabled) {
                  CustomHandler handler = new CustomHandler(process, rdr.getSeBoxIPAsInt(), rdr.getTimeStamp(),inRdrvals,process.getParser());
                  
                  try {
                      // In threaded mode the count below is taken when the task is handed over,
                      // not when the processor finishes.
                      threadPool.execute(handler);
                  } catch(Exception exe){
                      logcat.error("processRDR - exception in processRDR .Unable to submit task to ThreadPool "+processor.getClass(),exe);
                  }
                  } else {
                      try{
                          process.processRDR(rdr.getSeBoxIPAsInt(), inRdrvals,process.getParser());
                      }catch(Exception e){
                          logcat.error("ProcessRDR - exception in executing the Customized RDR TAG "+ process.getRdrTag() + " with sinkid " + 
                                  process.getSinkId()+", for inRdrVals = "+Arrays.toString(inRdrvals),e);
                      }
                  }
                  numProcessedRDRs += 1;
              }
          } else {
              numUnknownTagRDRs += 1;        
          }
      }
      numRDRsProcessed += 1;
  }

  
  /**
   * Calls terminate() on every created sink; shutdownAction() relies on this to end the sinks.
   */
  public void flushAllSinks() {
      logcat.error("flushing sinks");
      Iterator i = sinks.values().iterator();
      while (i.hasNext()) {
          ISink sink = (ISink) i.next();
          sink.terminate();
      }
    
  }

  /**
   * The main loop ends only after the current getRDR() call returns.
   */
  public void stop() {
      logcat.error("stop() - attempting to stop from CUSTOMAdapater");
      processing = false;
      if (osfpActive) {
          osfpReport.stopOsfp();
      }
  }
  
  /**
  * <P>
  * Registers the attributes of this adapter and its name and description.
  * </P>
  */  
  public void addAdapterInfo() {

      adapterAttributeInfo
              .addElement(new AdapterAttributeInfo("Counter", "long",
                      "The total number of input RDRs", true, false, false));
      adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
              "boolean", "Does the adapter process RDRs", true, false, false));
      adapterAttributeInfo
              .addElement(new AdapterAttributeInfo(
                      "includeRecordSource",
                      "boolean",
                      "Whether to include record source information in each CSV line",
                      true, true, false));
      adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate", 
              "float", "The current rate of rdrs write to CSV File", true, false, false ));

      adapterName = getClass().getName();
      adapterDescription =
              (String) "Custom Adapter of the CM";
      super.addAdapterInfo();
  }

  /**
  * <P>
  * Sets the includeRecordSource property and stores it in the configuration
  * file; other properties are handled by the superclass.
  * </P>
  */  
  public Object setProperty(Object propertyId, Object value) {
      // A change to includeRecordSource is written to the configuration file at once. Headers
      // already built by the processors are not rebuilt. A value that is not a Boolean is caught
      // as an exception, and null is returned.
      try {
          if (propertyId instanceof String) {
              String propertyName = (String) propertyId;
              if (propertyName.equals("includeRecordSource")) {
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
  * <P>
  * Returns the value of an adapter property; unknown properties are handled
  * by the superclass.
  * </P>
  */ 
  public Object getProperty(Object propertyId) {

      // numProcessedRDRs and numUnknownTagRDRs can be read here even though addAdapterInfo does
      // not register them.
      if (propertyId instanceof String) {
          String propertyName = (String) propertyId;

          if (propertyName.equals("numProcessedRDRs")) {
              return new Long(numProcessedRDRs);
          } else if (propertyName.equals("numUnknownTagRDRs")) {
              return new Long(numUnknownTagRDRs);
          } else if (propertyName.equals("currentRate")) {
              return new Float(currentRate);
          } else if (propertyName.equals("includeRecordSource")) {
              return new Boolean(includeRecordSource);
          } else if (propertyName.equals("Counter")) {
              return new Long(totalInRDRCounter);
          } else if (propertyName.equals("processing")) {
              return new Boolean(processing);
          }
      }
      return super.getProperty(propertyId);
  }

  /**
  * Indicates whether the adapter is processing RDRs.
  * @return true while the main loop is running
   */
  public boolean isProcessing() {
      return processing;
  }
 
  /**
   * Holds everything one processor run needs, so it can run on a pool thread after processRDR has
   * returned.
   */
  static class CustomHandler implements Runnable {
      CustomProcessor process = null;
      int boxIp;
      Date timeStamp = null;
      Object[] inRdrVals = null;
      IParser parser = null;
      
      CustomHandler(CustomProcessor processor,int boxIpArg, Date timeStampArg,
              Object[] inRdrValsArg,IParser parserVal) {
          process = processor;
          boxIp = boxIpArg;
          timeStamp = timeStampArg;
          inRdrVals = inRdrValsArg;
          parser = parserVal;
      }
      
      /**
       * Exceptions are caught and logged so that one bad RDR does not end a pool thread.
       */
      public void run() {
          try{
              
              if(customlog.isTraceEnabled()){
                  customlog.trace("ProcessRDR::run->executing CustomProcessor = " + process.getRdrTag() + process.getSinkId() + " , for rdrVals =" + Arrays.toString(inRdrVals));
              }
              
              process.processRDR(boxIp,inRdrVals,parser);
          }catch(Exception e){
              customlog.error("ProcessRDR - exception in executing the Customized RDR TAG "+ process.getRdrTag() + " with sinkid " + 
                      process.getSinkId()+", for inRdrVals = "+Arrays.toString(inRdrVals),e);
              
          }
          
      }
      
  }
  
  /** 
   * The name of the configuration file of the custom adapter.
   */
  public static final String CONF_FILE_NAME = "customadapter.conf";
  
  public static boolean isDebugEnabled = false;
  
  private static final int DFLT_CONF_THREAD_POOL_SIZE = 5;
  private static final int DFLT_CONF_QUEUE_SIZE = 1000; 
  private static final boolean INCLUDE_RECORD_SOURCE = false;
  private static final int DFLT_RATE_PERIOD_MSEC = 5000;
  /** Property that indicates whether or not to include the record source a CSV line.
   * The default is false. The value is read from the run time configuration file.
   * 
   */

  public static boolean includeRecordSource = INCLUDE_RECORD_SOURCE;

  private String parserClass = null;
  private final static boolean DFLT_OSFP_ACTIVE = false;
  private final static int DFLT_AVG_OS_PER_SUBSCRIBER = 2;
  private final static int DFLT_OSFP_ACC_PERIOD = 1440;
  private final static String JEP_PARSER_CLASS = 
      "com.cisco.scmscm.adapters.custom.parser.JEPParserFactory";

  /**
   * The name of the directory where the xml configuration files of the
   * custom adapter are located.
   */
  private String xmlConfDir = "~/cm/config/customadapter";
  
  private volatile boolean processing ;
  /** 
   * The number of RDRs processed. Used for the rate calculation.
   */
  private long numRDRsProcessed ;
  
  private int ratePeriodMsec;
  /** 
   * The number of processed RDRs. This is shown as an attribute of the adapter.
   */
  private long numProcessedRDRs = 0;


  /** 
   * The number of RDRs that have an unknown tag. This attribute is
   * shown in the adapter.
   */
  private long  numUnknownTagRDRs = 0;


  /** 
   * The current rate of the adapter, as measured by the rate timer.
   */
  private float currentRate = 0;

  /**
   * The file object referring to the active configuration of the adapter
   */
  protected ConfFile confFile;
  

  /**
   * The directory name where the configuration file of the adapter is to be
   * found.
   */
  private String scmscmConfDir = parseHomeEscape("~/cm/config");

  private boolean threadEnabled = false;
  private ExecutorService threadPool = null;
  
  private int threadPoolSize;
  private int queueSize;
  
  private long totalInRDRCounter = 0;
  private OsfpReport osfpReport = null;
  /**
   * Tag of the RDRs routed to OsfpReport when osfpActive is true.
   */
  private static long NUR_TAG = 4042321920L;
  public static Logger customlog;
  /**
   * Sinks by sink id, shared by all processors; CustomProcessor.processRDR looks a sink up on
   * every call.
   */
  public static Map sinks = new HashMap();
  static String adapterDir;
  public static int avgOsPerSubsc = DFLT_AVG_OS_PER_SUBSCRIBER;
  public static boolean osfpActive = DFLT_OSFP_ACTIVE;
  public static int osfpAccPeriod = DFLT_OSFP_ACC_PERIOD;

  /**
   * Static map from input tag to the processors for that tag; it is filled by initCustomRDRS.
   */
  private static Map<Long, List<CustomProcessor>> customRDRs = new HashMap<Long, List<CustomProcessor>>();

}
