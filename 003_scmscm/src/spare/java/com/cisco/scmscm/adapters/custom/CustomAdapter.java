/*
 * Turns incoming encoded RDRs into custom output rows by running every CustomProcessor registered
 * for the RDR's tag. init reads customadapter.conf for flags, parser class and pool sizes, then
 * parses every .xml file in the custom config directory into sink specs and RDR specs. Sinks are
 * built by reflection into the static sinks map, and processors are grouped by tag in customRDRs,
 * all sharing one parser. start pulls RDRs from the base adapter and dispatches each processor
 * either inline or through a bounded thread pool. shutdownAction drains that pool before
 * terminating every sink, and counters and the sampled rate are exposed through getProperty.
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This is an adapter supports CM Customization it consists of set of configurable components
 * first : a config file may consider to detail out for each input RDR tuple instruction on 
 * what to give out as output, process with the inputRdr and create outputValues.for
 * Example :
 * InputRDR { seboxIP,timeStamp, ServiceGroup,P2,P3,P4,P5,P6 } ,
 * the instruction may be 
 *         OutputRDR3{seboxip,timestamp,inputrdr[1],inputrdr[5]+inputrdrdr[6]}
 *  
 *         we need a powerful expression parser , the present implementation has JEP implementation
 *  it can give a expression parser for the custom implementations
 *  
 *  second: write out thru available Sinks, the sinks are provided with no problem, but might need
 *  the sinkHandler to tailor it into our requirements 
 */

public class CustomAdapter extends BaseAdapter {

    //default values in case are missing in conf file

    private final String DFLT_CONF_DIRNAME  = "~/cm/config/customadapter";
    /**
     * Sink id to ISink, filled by initSinks and terminated by flushAllSinks; being static, it is
     * shared by every instance of the adapter.
     */
    public static Map sinks =new HashMap();
    /**
     * RDR tag to the processors run for it; static, so a further parseConf call appends to the
     * existing lists instead of replacing them.
     */
    private static Map<Long,List<CustomProcessor>> customRDRs = new HashMap<Long,List<CustomProcessor>>();
   
    
    static String adapterDir;
    public static Logger customlog = null;
    private final static String CONF_FILE_NAME = "customadapter.conf";
    /**
     * Cached once in the constructor from the logger's level.
     */
    public static  boolean isDebugEnabled = false;
    private static final int DFLT_CONF_THREAD_POOL_SIZE = 5;
    private static final int DFLT_CONF_QUEUE_SIZE = 1000;
    private static final boolean INCLUDE_RECORD_SOURCE_DEFAULT = false;
    private static final int DFLT_RATE_PERIOD_MSEC = 5000;
    /**
     * Static, set from the conf file in init and changeable at runtime through setProperty, which
     * also writes it back to the conf file.
     */
    public static boolean includeRecordSource = false;
    private String parserClass = null;
    private final static String JEP_PARSER_CLASS = "com.cisco.scmscm.adapters.custom.parser.JEPParserFactory";
    /**
     * May start with a home escape; initFromConfFiles resolves it through parseHomeEscape before
     * use.
     */
    private String xmlConfDir = DFLT_CONF_DIRNAME;
    
    /**
     * Volatile so that the false written by stop() on another thread is seen by the loop in
     * start().
     */
    private volatile boolean processing;
    
    /**
     * Incremented once per RDR handled by processRDR, known tag or not; the rate timer reads it
     * from its own thread.
     */
    private  long numRDRsProcessed;
    private int ratePeriodMsec;
    /**
     * Counts processor invocations, not RDRs: one RDR whose tag has three processors adds 3 here
     * but 1 to numRDRsProcessed.
     */
    private  long numProcessedRDRs = 0;
    private  long numUnknownTagRDRs = 0;
    private  float currentRate = 0;

    
    protected ConfFile confFile;
    /**
     * Directory holding customadapter.conf.
     */
    private String scmscmConfDir = parseHomeEscape("~/cm/config");

    
    //thread pool size 
    private boolean threadEnabled = false;
    private ExecutorService  threadPool =null;
    /**
     * Only a value above 1 enables the pool; a size of 1 runs processors inline on the reading
     * thread.
     */
    private int threadPoolSize ;
    private int queueSize;
    
    /**
     * Counts each non-null RDR taken in start(); reported as "Counter".
     */
    private long totalInRDRCounter=0;

    /**
     * The logger fields are assigned before init() runs, so init and its helpers already have
     * customlog set; an unreadable config directory or XML error makes construction throw
     * IOException.
     */
    public CustomAdapter(String dir) throws IOException {
    	super(dir);
    	adapterDir = dir;
    	logcat.debug("before init");
    	customlog = logcat;
    	isDebugEnabled = customlog.isDebugEnabled();
    	init();
    	logcat.debug("after init");
      
    }
    
    protected String  getDisplayableName() {
    	
    	return "CustomAdapter";
    }
    
	public String resetOutputs() {
		return null;
	}
	
	protected void setDeletePolicy() {
		deletePolicy = 0;
	}
	
	  /**
	   * The pool is shut down and awaited first so queued handlers finish writing to sinks before
	   * the sinks are terminated; on interrupt the flag is restored and sinks are still flushed.
	   */
	  public String shutdownAction()
	  {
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
	    
	      return "shutdown action performed";
	  }
	
    /**
     * Order matters: conf values first, then XML sinks and processors, then the rate timer, the
     * base init, and finally the pool.
     */
    public void init() throws IOException {
    	
    	
    	numRDRsProcessed = 0;

		boolean haveConfFile = false;
    	try {
    	    confFile = new ConfFile(scmscmConfDir + File.separator + CONF_FILE_NAME);
    	    confFile.readConfFile();
    	    haveConfFile = true;
    	} catch(java.io.FileNotFoundException e) {
    	    logcat.info("Cannot open config file " +
    			CONF_FILE_NAME + " (this is ok)" + e);
    	} catch(IOException e) {
    	    logcat.error("Cannot open config file " +
    			CONF_FILE_NAME, e);
    	}

        if (haveConfFile) {
        	includeRecordSource 
    	    		= confFile.getBooleanParam("customadapter", "includeRecordSource", INCLUDE_RECORD_SOURCE_DEFAULT);
        	// With no conf file this branch is skipped and parserClass stays null, whereas here it
        	// defaults to the JEP factory class.
        	parserClass = confFile.getStringParam("customadapter", "parserClass", JEP_PARSER_CLASS);
        	threadPoolSize = confFile.getIntParam("customadapter", "thread_pool_size",DFLT_CONF_THREAD_POOL_SIZE);
			queueSize = confFile.getIntParam("customadapter", "queue_size",DFLT_CONF_QUEUE_SIZE);
    	    // Read from the "bench" section, not "customadapter".
    	    ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", 
    											DFLT_RATE_PERIOD_MSEC);
        } else {
          includeRecordSource = INCLUDE_RECORD_SOURCE_DEFAULT;
          
          threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
          queueSize = DFLT_CONF_QUEUE_SIZE;
          
          ratePeriodMsec = DFLT_RATE_PERIOD_MSEC;          
        }
	    
		// Example: a configured size of 0 becomes 5, which enables the pool; a size of 1 passes
		// this check but leaves threading off.
		if (threadPoolSize < 1)
			threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;
		if (threadPoolSize > 1 )
			threadEnabled = true;
    	

    	try {
    	    initFromConfFiles(); /** gets the configurations */
    	} catch(SAXException e) {
    	    logcat.error("init - SAX exception", e);
    	    // Only the SAX message is carried over; the cause is logged just above.
    	    throw new IOException(e.getMessage());
    	}

	//start the rate timer
	if (ratePeriodMsec > 0) {
			// A non-positive period skips the timer, so currentRate stays 0.
			startRateTimer();
			logcat.debug("init() - started rate " +
					  	"timer with period " + ratePeriodMsec + "msec");
	} else {
			logcat.debug("init() - rate timer period is non positive," +
					  	" disabling rate measurement");
	}
		
	//now continue with base class init
	try {
			// An IOException from the base init is logged as fatal and swallowed, so the pool is
			// still created afterwards.
			super.init();
	} catch (IOException e) {
			//must be separate catch in order for fatal msg to
			//come out once exception is thrown
			logcat.fatal("init() - got exception from BaseAdapter init", e);
	}
		// if thread pooling enabled then go ahead with 
		// customize thread pooling.
		if ( threadEnabled ) {
			// Core and max sizes are equal, so the pool is fixed at threadPoolSize; with the
			// bounded queue full, CallerRunsPolicy runs the handler on the reading thread, which
			// slows intake. Example: size 5, queue 1000, five busy workers and 1000 queued tasks
			// make the next RDR's processor run inline.
			threadPool = new ThreadPoolExecutor(threadPoolSize,
					threadPoolSize,3600,
					TimeUnit.SECONDS,
					new ArrayBlockingQueue(queueSize),
					new ThreadPoolExecutor.CallerRunsPolicy());
		}
    	
	logcat.debug("init() - done");
    }
    
    
    private void startRateTimer() {
		try {
            // The task reads numRDRsProcessed for its sampling and stores the computed rate into
            // currentRate.
            TimerTask calcRateTask = new RdrRateTimerTask() {
                    protected long getNumProcessedRdrs() {
                    return numRDRsProcessed;
                    }
                    protected void setRate(float rate) {
                    currentRate = rate;
                    }
                    };

            // A daemon timer, so it does not keep the JVM alive.
            Timer rateTimer = new Timer(true);
            rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);

    	} catch (Exception t) {
    	    logcat.error("startRateTimer(): when creating timer:", t);
    	}
    }
    
    
    private void initFromConfFiles() throws SAXException, IOException {

    	String conf;
    	conf = parseHomeEscape(xmlConfDir);
    	parseConf(conf);

    }
    
    public void parseConf(String confDirName) throws IOException, SAXException {
    	
        
    	Configuration conf = new Configuration();
    	CFSinks sinkConfs =  new CFSinks();
    	CustomConfig rdrs = new CustomConfig();
        
        
    	File confDir = new File (confDirName);
    	// new File never yields null; canRead() is false for a missing or unreadable directory,
    	// which aborts init.
    	if (confDir == null || !confDir.canRead()) {
    	    logcat.error("parseFile - cannot read " + confDir.getAbsolutePath());
    	    throw new IOException("initFromAppConf - cannot read " +
    								confDir.getAbsolutePath());
    	}
    	
		// Only names ending in the lowercase ".xml" suffix are taken; listFiles gives no
		// guaranteed order, so the processor order within a tag follows whatever order it returns.
		File files[] = confDir.listFiles(new FilenameFilter() {
	   		public boolean accept(File dir, String name) {
			if (name.endsWith(".xml")) {
			    return true;
			}
			return false;
	    	}
	   });
	
    	// for each file in the directory create parse the rdrs and sinks
    	for (File f:files) {
    		
    		// A fresh Configuration per file keeps one file's RDRs and sinks from being added
    		// again with the next file.
    		conf = new Configuration();
    		conf.parseFile(f.getCanonicalPath());
    		rdrs.addRDRs(conf.getRDRs());
    		sinkConfs.addSinks(conf.getSinks());
    	}
    	
    	// Sinks are created before the processors are built from the RDR specs.
    	initSinks(sinkConfs);
    	initCustomRDRS(rdrs);
    	
    	
    }
    
    /** From xml conf file for each rdr config details set the
     * customProcessor
     */
    
	private void initCustomRDRS( CustomConfig rdrs ) {
		
		
		Iterator<CustomRDR> iter = rdrs.getRdrsIterator();
		CustomProcessor processor = null;
		List<CustomProcessor> list = new ArrayList<CustomProcessor>();
		
		// load the parse factory with the expressionparser 
		IParser parser = null;
		// A single parser, initialized once, is handed to every processor built here.
		parser = ExpressionParserFactory.Singleton.instance(parserClass).getParser();
		parser.init();
		
		
		while ( iter.hasNext() ){
			
			CustomRDR rdr = iter.next();
			processor = new CustomProcessor();
			
			// ask the processor to prepare the expressions for parsing and validate in each parsing
			
			processor.loadCustomConfig(rdr,parser);
			
			// create a list of processors to support more than one action processor for a rdr publaication
			list = customRDRs.get(rdr.getTag());
			// Several specs with the same tag share one list: two specs for tag X mean each X RDR
			// runs two processors.
			if ( list == null ) {
				list = new ArrayList<CustomProcessor>(7);
				customRDRs.put(rdr.getTag(),list);
			}
			list.add(processor);
		}

	}
	
	/** 
	 * the sink tags from the xml file creates sinks in memory ,the map is containing them
	 * after reading the sinks in inputs RDR takes them accordingly
	 */
	private void initSinks(CFSinks sinkConfs) {
		

        Iterator j = sinkConfs.getSinksIterator();
        while (j.hasNext()) {
            CFSink sinkSpec = (CFSink) j.next();
       	  if (sinkSpec.isActive()) {
			   ISink sink;
			// The class needs a public no-argument constructor. An exception from construction,
			// initializeFromSinkSpec or initialize drops the sink and is logged. Inactive sinks
			// are never created.
			try { // sinks are instantiated by class name through reflection
				// Passing null as the varargs array calls the no-argument constructor.
				sink = (ISink)Class.forName( sinkSpec.getClassname())
								.getConstructor()
								.newInstance(null);
				sink.initializeFromSinkSpec(sinkSpec);
	            sink.initialize();
            } catch (Exception e) {
				// sinks that cannot be instantiated are skipped
				logcat.error("initSinks - cannot create sink " + sinkSpec.getId()
						+ " of class " + sinkSpec.getClassname(), e);
				continue;
			}
            	// Only reached after successful initialization; a later spec with the same id
            	// replaces the earlier sink.
            	sinks.put(sinkSpec.getId(), sink);
            }
        }
		
	}
	
	/**
	 * Blocks the calling thread until stop() clears processing; null RDRs are skipped, and any
	 * Throwable ends the loop after being logged.
	 */
	public void start() {
		
		processing = true;
		EncodedRDR rdr = null;

        try {
         while (processing) {
        	 
             rdr = getRDR();
             if ( rdr != null ){
            	 totalInRDRCounter++; 
            	 processRDR(rdr);
             }
            }
        } catch (Throwable t) {
            logcat.error("start() - caught exception", t);
        }
		
	}
	
	private void processRDR(EncodedRDR rdr) {
		
		List<CustomProcessor> processor = null;
		
		processor = customRDRs.get(rdr.getTag());
		// Fields are parsed once and the same array is handed to every processor and pool thread
		// for this RDR.
		Object[] inRdrvals = rdr.parseFieldArray();
		
		if ( processor != null ) {
			 for (CustomProcessor process : processor) {
				 if ( threadEnabled )  {
					  // The handler copies the values at submit time; the timestamp is given to
					  // the handler but the inline branch below does not pass it.
					  CustomHandler  handler = new CustomHandler(process,
							 rdr.getSeBoxIPAsInt(),
							 rdr.getTimeStamp(),
							 inRdrvals,
							 process.getParser());
					 try {
						threadPool.execute(handler);
					} 
					 catch ( Exception exe ) {
						logcat.error("processRDR - exception in processRDR .Unable to submit task to ThreadPool "+processor.getClass(),exe);
					 }
				 }

				 else {
					 try {
						 	process.processRDR(rdr.getSeBoxIPAsInt(),inRdrvals,process.getParser());
					 }
					 catch(Exception e ) {
						logcat.error("ProcessRDR - exception in executing the Customized RDR TAG "+process.getRdrTag()+ " with sinkid "+process.getSinkId() 
								 +", for inRdrVals = "+Arrays.toString(inRdrvals),e);
					 }
		 		}
				 // Counted whether the processor succeeded, failed or was only queued.
				 numProcessedRDRs++;
		 	 }
		 }
		 else numUnknownTagRDRs++;
		
    	
	     // Counts both known and unknown tags.
	     numRDRsProcessed +=1;
		
	}
	
	/**
	 * Terminates every sink but leaves them in the map.
	 */
	public void flushAllSinks() {
	
	
      logcat.error("flushing sinks");
	  Iterator i = sinks.values().iterator();
	  while (i.hasNext()) {
	     ISink sink = (ISink)i.next();
	     sink.terminate();
      }
	}
	
	/**
	 * Only clears the flag; the loop ends after the current getRDR returns, and the pool is left
	 * running until shutdownAction.
	 */
	public void stop() {
		logcat.error("stop() - attempting to stop from CUSTOMAdapater");
		
        processing = false;
		
	}
	
    public void addAdapterInfo() {
        adapterAttributeInfo.addElement(new AdapterAttributeInfo
        	    (
        	     "Counter",
        	     "long",
        	     "The total number of input RDRs",
        	     true,
        	     false,
        	     false
        	    ));    	
        adapterAttributeInfo.addElement(new AdapterAttributeInfo
    	    (
    	     "processing",
    	     "boolean",
    	     "Does the adapter process RDRs",
    	     true,
    	     false,
    	     false
    	    ));
    	adapterAttributeInfo.addElement(new AdapterAttributeInfo
    	    (
    	     "includeRecordSource",
    	     "boolean",
    	     "Whether to include record source information in each CSV line",
    	     true,
    	     true,
    	     false
    	    ));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo
        	    (
        	     "currentRate",
        	     "float",
        	     "The current rate of rdrs write to CSV File",
        	     true,
        	     false,
        	     false
        	    ));    	
        
        // Name and description are set before delegating so the base class sees them.
        adapterName = this.getClass().getName();
        adapterDescription = "Custom Adapter of the CM";

        super.addAdapterInfo();
    }
	
    // Getter/setter methods

    public Object setProperty(Object propertyId, Object value) {
    	// Only includeRecordSource is handled here; a non-Boolean value throws, which is caught
    	// and yields null. The static field changes before the conf file is written.
    	try {
    	    if (propertyId instanceof String &&
    		((String)propertyId).equals("includeRecordSource")) {
    		includeRecordSource = ((Boolean)value).booleanValue();
    		confFile.setProperty("customadapter", "includeRecordSource",
    				     value.toString());
    		confFile.writeConfFile();
    		return value;
    	    } else {
    		return super.setProperty(propertyId, value);
    	    }
    	} catch(Exception e) {
    	    logcat.error("caught exception in setProperty", e);
    	    return null;
    	}
    }

    /**
     * Keys not matched here, or non-String ids, go to the base adapter.
     */
    public Object getProperty(Object propertyId) {
    	if (propertyId instanceof String) {
    		if (propertyId.equals("numProcessedRDRs")) {
    	    return new Long(numProcessedRDRs);
    		}
    		else if (propertyId.equals("numUnknownTagRDRs")) {
    	    return new Long(numUnknownTagRDRs);
    		} 
    		else if (propertyId.equals("currentRate")) {
    	    return new Float(currentRate);
    		}
    		else if (propertyId.equals("includeRecordSource")) {
    		return new Boolean(includeRecordSource);
    		}
    		else if ( propertyId.equals("Counter") ) {
    			return new Long(totalInRDRCounter);
    		} 
    		else if ( propertyId.equals("processing") ) {
    			return new Boolean(processing);
    		}
    	}

    	return super.getProperty(propertyId);
    }
	
	/**
	 * Static nested task so it captures only the values given at submit time, not the adapter.
	 */
	static class CustomHandler implements Runnable {
		
		CustomProcessor process=null;
		int boxIp;
		Date timeStamp= null;
		Object[] inRdrVals = null;
		IParser parser = null;
		
		CustomHandler(CustomProcessor processor,
				int boxIpArg,
				Date timeStampArg,
				Object[] inRdrValsArg,
				IParser parserVal) {
			
			process = processor;
			boxIp = boxIpArg;
			timeStamp = timeStampArg;
			inRdrVals = inRdrValsArg;
			parser = parserVal;
			
		}

		/**
		 * Exceptions are caught and logged so a failing row does not propagate out of run().
		 */
		@Override
		public void run() {
			
			try {
				 if ( logcat.isTraceEnabled() ) {
						logcat.trace("ProcessRDR::run->executing CustomProcessor = "+process.getRdrTag()+process.getSinkId() 
								  +" , for rdrVals ="+Arrays.toString(inRdrVals));
				 }
				process.processRDR(boxIp,inRdrVals,parser);
			}
			catch (Exception e) {
				logcat.error("ProcessRDR - exception in executing the Customized RDR TAG "+process.getRdrTag()+ " with sinkid "+process.getSinkId() 
						 +", for inRdrVals = "+Arrays.toString(inRdrVals),e);
			}
			
		}
		
	}
	

 }
