/*
 * Receives encoded RDRs one at a time and routes each by its tag to the aggregators configured for
 * that tag, with a periodic housekeeper and management hooks around them. Construction first reads
 * ragadapter.conf into instance and static settings. It then parses every XML file of the
 * configured directory into sinks, aggregators and re-bucket aggregators, which are kept in static
 * maps. start() pulls RDRs until stop() clears the volatile processing flag, and hands the values
 * to each aggregator either directly or through a fixed thread pool when more than one thread is
 * configured. The housekeeper, the rate timer and the management getters read the same maps and
 * counters, and shutdownAction drains the pool before checkpointing buckets and terminating sinks.
 */
package com.cisco.scmscm.adapters.rag;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.RdrRateTimerTask;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.adapters.rag.aggregators.advanced.PeriodicTopperAggregator;
import com.cisco.scmscm.adapters.rag.aggregators.simple.SimpleAggregator;
import com.cisco.scmscm.adapters.rag.config.CFAggregation;
import com.cisco.scmscm.adapters.rag.config.CFAggregations;
import com.cisco.scmscm.adapters.rag.config.CFRebuckets;
import com.cisco.scmscm.adapters.rag.config.CFSink;
import com.cisco.scmscm.adapters.rag.config.CFSinks;
import com.cisco.scmscm.adapters.rag.config.Configuration;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.pcube.management.common.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
* Adapter : RAGAdapter
* Description: Adapter that implements a set of basic aggregation algorithms.
*/

public class RAGAdapter extends BaseAdapter 
{
    //This field contains the version details 
    public static String RAG_ADAPTER_VERSION = VersionStrings.getString("VERSION.RAG_ADAPTER") ;
    //Source control header of this file
    public static String RAG_ADAPTER_HEADER = 
    	"$File: //depot/App/DC/dev/Src/com/cisco/scmscm/adapters/rag/RAGAdapter.java $" +
    	"$Revision: #25 $" +
    	"$DateTime: 2013/12/06 21:20:23 $" +
        "$Author: builder $";
    /**
     * Filename of configuration file
     */
    public static final String CONF_FILE_NAME = "ragadapter.conf";

    //static string representing the adapter's directory
    static String adapterDir;

    //boolean that tells if the adapter is in the process of receiving RDRs
    private volatile boolean processing;

    //long variable that counts the number of RDRs processed
    private long numProcessedRDRs = 0;

    //long variable that counts the number of unknown RDRs
    private long numUnknownTagRDRs = 0;

    //Logger to perform logging
    public static Logger raglogcat;
    
	//Used to enable / disable Debug logger in the above log
	public static boolean isDebugEnabled = false;	
 
	
    
    //Map to store values for each aggregation tag ID
    private static Map<Long,List<IAggregator>> aggregators = 
            new HashMap<Long,List<IAggregator>>(6);
    
    //Map to store values for each aggregation tag ID
    public static Map<Long,List<IAggregator>> rebktaggregators = 
            new HashMap<Long,List<IAggregator>>(6);
    
    /**
     * Stores ISink keyed by their Id. Map<String, ISink>
     */
    public static Map sinks = new HashMap();

    //Object that detects periods, houseKeeper signals
    private static HouseKeeper houseKeeper = null;
    
    //File Ouputstream used for logging the Video statistics
    public static FileOutputStream videoStats = null;

    /**
     * Seconds between housekeeper runs, from housekeeper/interval_sec. A value of zero or below
     * makes initHouseKeeper log a warning and start no housekeeper.
     */
    private long houseKeeperIntervalSec;
    private String xmlFileName;
    private final String DFLT_CONF_DIRNAME = " ~/cm/config/ragadapter";
    /**
     * Directory whose *.xml files parseConf reads. readConf overwrites it from
     * config/xml_conf_dir, and it is passed through parseHomeEscape before use.
     */
    private String xmlConfDir = " ~/cm/config/ragadapter";
    public final String DFLT_DOMAIN_EXT_FILENAME = " ~/cm/config/tlds-alpha-by-domain.txt";
    public final String DFLT_NETWORK_TYPE_FILENAME = " ~/cm/config/rat-networktype.txt";
    public final String DFLT_DEVICE_PATTERN_FILENAME = " ~/cm/config/device-count.conf";
    public final String DFLT_DEVICE_ID_FILENAME = " ~/cm/config/device_count_ini.csv";
    public final String DFLT_VIDEO_MONITOR_FILENAME = "~/cm/config/video_monitor_type.csv"; 
    public final String DFLT_VIDEO_QOE_FILENAME = "~/cm/config/video_qoe_rate.conf";
    public final String DFLT_VIDEO_STATS_FILE_NAME = "~/cm/logs/video_stats.log";
    public final boolean DFLT_IMEI_LOOKUP = false;    
    public static final boolean DFLT_VIDEO_MONITORING = false;    
    public static final boolean DFLT_VIDEO_QOE = false;
    public final int DFLT_MEID_LENGTH = 8;
    /**
     * Set from config/meid_length in readConf; this class only stores it.
     */
    public static int meid_length;
    public static final int DFLT_ATTR_INDEX = 17;
    /**
     * Read from config/attr_index with DFLT_ATTR_INDEX as fallback; this class only stores and
     * logs it, together with attrShift.
     */
    public static int attrIndex;
    private final int DFLT_ATTR_POS = 0;
    public static int attrShift;
    public static String domainExtFileName;
    public static String networkTypeFileName;
    public static boolean isIMEILookup;
    public static boolean video_monitoring;
    public static String videoMonitorTypeFileName;
    public static boolean video_qoe;
    public static String videoQoeRateFileName;
    public static String videoStatsFileName;
    public static String devicePatternFileName = " ~/cm/config/device-count.conf";
    public static String deviceIDFileName = " ~/cm/config/device_count_ini.csv";
    
    public static final int DFLT_RATE_PERIOD_MSEC = 5000; // 0 means disabled
    private static final int DFLT_CONF_THREAD_POOL_SIZE = 1;
    private static final int DFLT_CONF_QUEUE_SIZE = 1000;
    private static final boolean DFLT_CONF_AGG_MODE = false;
    private static final boolean DFLT_CONF_DISABLE_UNIQUE_COUNT = false;
    /**
     * Incremented by processRDR for every RDR, whether or not its tag is known. The rate timer
     * task reads it as its processed count.
     */
    public long numRDRsProcessed; 
    /**
     * Last rate handed back by the rate timer task through setRate. The currentRate property
     * reports it, and it is 0 until the first timer run.
     */
    private float currentRate = 0;
    /**
     * From bench/rate_period_msec. It stays 0 when the conf file cannot be read, which keeps init
     * from starting the rate timer.
     */
    private int ratePeriodMsec;
    /**
     * Fallback for housekeeper/interval_sec, also used directly when the conf file cannot be read.
     */
    private long DFLT_HOUSEKEEPER_INTERVAL;
    private  String DFLT_XML_FILENAME;
    /**
     * From config/thread_pool_size. Values below 1 are reset to 1, and only values above 1 set
     * threadEnabled. For example, 4 gives a pool of four threads, while 1 keeps processing on the
     * thread running start().
     */
    private int threadPoolSize;
    /**
     * Capacity of the pool's bounded work queue. Under CallerRunsPolicy, once queueSize handlers
     * are waiting, the thread calling execute runs the next handler itself, which slows RDR intake
     * instead of dropping work.
     */
    private int queueSize;
    /**
     * Built in the constructor only when threadEnabled is true and null otherwise, which is why
     * shutdownAction checks it before shutting down.
     */
    private ExecutorService threadPool = null;
    /**
     * Passed, together with disableUniqueAgg, to every PeriodicTopperAggregator built by
     * initAggregators and initRebuckets.
     */
    private boolean newAggMode;
    private boolean disableUniqueAgg = false;
    /**
     * Set in readConf, which runs inside init before the constructor decides whether to build
     * threadPool.
     */
    private boolean threadEnabled = false;

    // All the percentage values should be integers
    // The DFLT_ values will be picked from the conf file, if it is empty or not found in conf file then
    //   deafult value will be considered
    public static long DFLT_MINIMUM_DEVIATION_PERCENTAGE = 25;     // Default MINIMUM DEVIATION
    public static long DFLT_MAXIMUM_DEVIATION_PERCENTAGE = 175;    // Default MAXIMUM DEVIATION
    public static long MINIMUM_DEVIATION_PERCENTAGE;               // Actual value picked from conf file or from DFLT_VALUES
    public static long MAXIMUM_DEVIATION_PERCENTAGE;               // Actual value picked from conf file or from DFLT_VALUE

    /**
     * Out tags of the video aggregations. initRebuckets skips re-bucket aggregations carrying
     * these tags unless the matching feature flag is on, and parseConf lists all four in
     * aggTimerDisabledTags.
     */
    public static final long VIDEO_MONITOR_RESOLUTION_OUT_TAG = 71095;
    public static final long VIDEO_MONITOR_BITRATE_OUT_TAG = 71098 ;
    public static final long VIDEO_MONITOR_DURATION_OUT_TAG = 71093;
    public static final long VIDEO_QOE_OUT_TAG = 71094 ;
    /**
     * Replaced by a new list on every parseConf call, holding the four video out tags; this class
     * only fills it.
     */
    public static List aggTimerDisabledTags = null;

    public RAGAdapter(String dir) throws IOException {

        super(dir);

        // Only sets the user log configuration path when the property has no value yet, so a value
        // set earlier is kept.
        SystemProperties.setSystemPropertyIfNotSet("com.pcube.userlog.configuration", configDir + File.separator + "userlog-cm.conf");
        adapterDir = dir;
        logcat.debug("before init");

        // The shared static logger and debug flag are set before init, so the debug checks in
        // readConf and init already see the real flag.
        raglogcat = logcat;        
        isDebugEnabled = raglogcat.isDebugEnabled();
 
        // init must run before the pool is built, because readConf inside it is what sets
        // threadEnabled, threadPoolSize and queueSize.
        init();

	//initialize thread pool for threaded execution of aggregators
	if(threadEnabled) {
	    // Core and maximum sizes are both threadPoolSize, so the pool never grows past that count,
	    // and by default the keep-alive does not retire core threads.
	    threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
			                               3600L, TimeUnit.SECONDS,
						   new ArrayBlockingQueue<Runnable>(queueSize),
						   new ThreadPoolExecutor.CallerRunsPolicy());
	}


        logcat.debug("after init");
    }
    
    /**
     * Resets the RDR counter, loads ragadapter.conf, builds sinks and aggregators from the XML
     * files and starts the housekeeper. It then starts the rate timer if a positive period is set,
     * and finally runs BaseAdapter init.
     */
    public void init() throws IOException {

        numRDRsProcessed = 0;
        // Must come first: the XML directory, the video flags and the aggregator mode flags used
        // by initFromConfFiles are all read here.
        readConf();
        
        try 
		{
			initFromConfFiles();
			if( isDebugEnabled )
			{
				logcat.debug("VSA attrindex: " + attrIndex + "VSA position shift:"
						+ attrShift );
			}
		} 
		catch (SAXException e) 
		{
			logcat.error("init - SAX exception",e);
			// Only the message of the SAX error survives the wrap into IOException; the full
			// exception is in the log line above.
			throw new IOException(e.getMessage());
		}

        // A period of 0 or below leaves currentRate at 0 for the whole session.
        if( ratePeriodMsec > 0 ) {
            startRateTimer();
            logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
        }
        else {
            logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
        }     

        try {
            super.init();
        } catch (IOException e) {
            // An IOException from BaseAdapter init is logged as fatal but not rethrown, so
            // construction still completes.
            logcat.fatal("init() - got exception from BaseAdapter init",e);
        }
        logcat.debug("init() - done");
    }


    /**
     * Schedules an RdrRateTimerTask whose overrides feed it numRDRsProcessed and store the rate it
     * computes into currentRate, which the currentRate property then reports.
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

            // A daemon timer, so it does not keep the JVM alive. The first run comes one period
            // after scheduling and then repeats every period; for example, 5000 ms gives runs at 5
            // s, 10 s, 15 s.
            Timer rateTimer = new Timer(true);
            rateTimer.schedule(calcRateTask,ratePeriodMsec,ratePeriodMsec);
        }
        catch (Exception t) {
            // A failure here is only logged, and currentRate then stays at 0.
            logcat.error("startRateTimer(): when creating timer:",t);
        }
    }
    
    /**
     * Parses all XML configuration files of the given directory and
     * initializes the sinks, aggregators and re-bucket aggregators.
     * 
     * @param confDirName directory containing the XML configuration files
     * @throws IOException
     * @throws SAXException
     */
    public void parseConf(String confDirName) throws IOException, SAXException
    {
    	Configuration conf = new Configuration();
    	CFAggregations aggConfs = new CFAggregations();
    	CFSinks sinkConfs = new CFSinks();
    	CFRebuckets rebktConfs = new CFRebuckets();
    	File confDir = new File(confDirName);
    	// The directory must be readable; otherwise the whole configuration step fails with an
    	// IOException that init passes on.
    	if( confDir == null || !confDir.canRead() )
    	{
    		throw new IOException("initFromAppConf - cannot read " + 
    				confDir.getAbsolutePath());
    	}

    	// Only names ending in lowercase .xml are accepted, so a file named rules.XML would be
    	// ignored.
    	File[] files = confDir.listFiles (new FilenameFilter()
    	{
    		public boolean accept(File dir, String name)
    		{
    			if(name.endsWith(".xml")) 
    			{
    				return true;
    			} 
    			else 
    			{
    				return false;
    			}
    		}
    	}
    			);

    	// Each file gets its own Configuration, and its aggregations, sinks and re-buckets are
    	// appended to the merged holders. Several files can therefore contribute to one run.
    	for ( File f : files ) 
    	{
    		conf = new Configuration();
    		conf.parseFile(f.getCanonicalPath());
    		aggConfs.addAggregations(conf.getAggregations());
    		sinkConfs.addSinks(conf.getSinks());
    		rebktConfs.addAggregations(conf.getRebuckets());
        }
		aggTimerDisabledTags = new ArrayList<Long>();
		aggTimerDisabledTags.add(VIDEO_MONITOR_BITRATE_OUT_TAG);
		aggTimerDisabledTags.add(VIDEO_MONITOR_DURATION_OUT_TAG);
		aggTimerDisabledTags.add(VIDEO_MONITOR_RESOLUTION_OUT_TAG);
		aggTimerDisabledTags.add(VIDEO_QOE_OUT_TAG);
		// Sinks are built before aggregators, so the sinks map is already filled when aggregator
		// specs are applied. The static maps are added to and never cleared here.
		initSinks( sinkConfs );    
		initAggregators( aggConfs );
		initRebuckets( rebktConfs );  
    }
    
    /**
     * Builds one PeriodicTopperAggregator per re-bucket spec and files it under the spec's input
     * tag in rebktaggregators. Specs for disabled video features are skipped, and any spec whose
     * setup throws a RuntimeException is logged and left out.
     */
    private void initRebuckets( CFRebuckets rebktConfs ){
    	 Iterator<CFAggregation> i = rebktConfs.getAggregationsIterator();
         List<IAggregator> aggs = null;
         while( i.hasNext()) 
         {
            CFAggregation agg = i.next();
            // Skip rule: with enable_video_qoe off, a spec whose out tag is VIDEO_QOE_OUT_TAG is
            // dropped. With enable_video_monitor off, the duration, bitrate and resolution out
            // tags are dropped. Every other spec is kept.
            if((!video_qoe && agg.getOuttag() == VIDEO_QOE_OUT_TAG)||(!video_monitoring && 
           		 (	agg.getOuttag() == VIDEO_MONITOR_DURATION_OUT_TAG || 
           				 agg.getOuttag() == VIDEO_MONITOR_BITRATE_OUT_TAG ||
           		  		agg.getOuttag() == VIDEO_MONITOR_RESOLUTION_OUT_TAG))){
           		 //skip
           	 }else{
                try
                {
             	   logcat.debug("initRebuckets: found re-bucket aggregation " + agg.getId());
             	   // Re-bucket specs always get the periodic aggregator, whether or not they set a
             	   // period.
             	   IAggregator aggregator = new PeriodicTopperAggregator(newAggMode, disableUniqueAgg);
             	   aggregator.initializeFromAggregationSpec(agg);
             	   logcat.debug("initFromConfFiles: created aggregator:  " + agg.getId());
             	   // Aggregators sharing an input tag go into one list in the order the iterator
             	   // yields their specs.
             	   aggs = rebktaggregators.get(agg.getIntag());
                   if( aggs == null ) 
                   {
                	   aggs = new ArrayList<IAggregator>(6);
                	   rebktaggregators.put(agg.getIntag(), aggs);
                   }
                   aggs.add(aggregator);
                   logcat.debug("initFromConfFiles: done");
                   // Each accepted re-bucket spec closes any open video stats stream and reopens
                   // videoStatsFileName in append mode, so earlier content is kept and one stream
                   // is left open after the loop.
                   try{
                	   if(videoStats != null){
                		   videoStats.close();
                	   }
                	   videoStats = new FileOutputStream(new File(videoStatsFileName),true);
                   }catch(IOException e ){
                	   logcat.error("Exception While Creating File Output for video stats: " +
                	   		videoStatsFileName + "\n" + e);
                   }
                }
                catch( RuntimeException e )
                {
              	   // A failed spec adds nothing to rebktaggregators; the remaining specs are still
              	   // processed.
              	   logcat.error("initAggregators - skipping aggregator " + 
    				    agg.getId() + " due to error" , e);
                }
           	}
         }

     }
    
    /**
     * method that performs the configuration.
     */
    private void initFromConfFiles() throws IOException, SAXException 
    {
    	// The housekeeper starts only after all maps are filled, so its first run sees every sink
    	// and aggregator.
    	parseConf(parseHomeEscape(xmlConfDir));
    	initHouseKeeper();
    }

    /**
     * Creates one sink per active sink spec and stores it in sinks by the spec's id. Inactive
     * specs are skipped with a debug line.
     */
    private void initSinks( CFSinks sinkConfs )
    {
    	Iterator j = sinkConfs.getSinksIterator();

        while( j.hasNext()) {
            CFSink sinkSpec = (CFSink)(j.next());

            if( !sinkSpec.isActive() ) {
        	 logcat.debug("initFromConfFiles: skipping non-active sink " + sinkSpec.getId());
        	 continue;
            }

            logcat.debug("initFromConfFiles: found sink " + sinkSpec.getId());

            ISink sink = null;

            try {
                // The class named in the spec is loaded by name and must have a public no-argument
                // constructor. It is then set up from its spec and initialized, in that order.
                sink = (ISink)(Class.forName(sinkSpec.getClassname()).getConstructor().newInstance((java.lang.Object[]) null));
                sink.initializeFromSinkSpec(sinkSpec);
                sink.initialize();
            } 
            catch( Exception e) {
        	logcat.error("initFromConfFiles for sinks - skipping " + sinkSpec.getId() + 
        		" becaue of exception",e);
            	// Any exception during creation or setup drops only this sink, so a broken sink
            	// never reaches the map.
            	continue;
            }

            // A later spec with an id already in the map replaces the earlier sink.
            sinks.put(sinkSpec.getId(), sink);
        }
    
    }
    
    /**
     * Builds one aggregator per aggregation spec and files it under the spec's input tag in
     * aggregators, which is the map processRDR dispatches from.
     */
    private void initAggregators( CFAggregations aggConfs ) 
    {	
    	Iterator<CFAggregation> i = aggConfs.getAggregationsIterator();
        List<IAggregator> aggs = null;
        while( i.hasNext() ) 
        {
        	CFAggregation agg = i.next();

            try 
            {
	            logcat.debug("initFromConfFiles: found aggregation " + agg.getId());
	            IAggregator aggregator;
    			String period = agg.getPeriod();
    			// A spec with any period gets the periodic aggregator with the configured mode
    			// flags; a spec without one gets a SimpleAggregator.
    			if( period != null ) 
    			{
    				aggregator = new PeriodicTopperAggregator(newAggMode, disableUniqueAgg);
    			} 
    			else 
    			{
    				aggregator = new SimpleAggregator();
    			}
    			
    			aggregator.initializeFromAggregationSpec(agg);

    			logcat.debug("initFromConfFiles: created aggregator:  " + agg.getId());

    			aggs = aggregators.get(agg.getIntag());
             
    			if( aggs == null ) {
    				aggs = new ArrayList<IAggregator>(6);
    				aggregators.put(agg.getIntag(), aggs);
    			}
             
    			aggs.add(aggregator);
    			logcat.debug("initFromConfFiles: done");
            }
            catch( RuntimeException e ) 
            {
            	// A RuntimeException from construction or setup skips only this spec.
            	logcat.error("initAggregators - skipping aggregator " + 
            				 agg.getId() + " due to error" , e);
            }
        }
    
    }

    /**
     * Initializes houseKeeper
     */
    private void initHouseKeeper() {
     
     // With no conf file the interval comes from DFLT_HOUSEKEEPER_INTERVAL, so a non-positive
     // value there also leaves no housekeeper running.
     if( houseKeeperIntervalSec <= 0 ) {
         logcat.warn("initHouseKeeper - disabling housekeeper due to non-positive interval " + houseKeeperIntervalSec);
     }

     else {

         // Each run calls yooHoo on every regular aggregator, then every sink, then every
         // re-bucket aggregator, in that order.
         Runnable theChore = new Runnable() {         
             public void run() {         
	            Iterator i = aggregators.values().iterator();
		        while (i.hasNext()) 
		        {
	                // The try wraps a whole tag's list. If the second of three aggregators for a
	                // tag throws, the third is skipped for that run, but other tags still get
	                // their call.
	                try
					{
	            		for( IAggregator iAgg : (List<IAggregator>)i.next()) 
	            		{
	            			iAgg.yooHoo();
	            		}
                        }
	                catch( RuntimeException e ) 
	                {
            	    	logcat.error("HouseKeeper - runtime exception for aggregator",e);
	                }
                }

                i = sinks.values().iterator();

                while( i.hasNext() ) {

                        // Here each sink has its own try, so one failing sink does not stop the
                        // others.
                        try {
                            ((ISink)(i.next())).yooHoo();
                        }
                        catch (RuntimeException e) {
                            logcat.error("HouseKeeper - runtime exception for sink",e);
                        }
                }
				
				i = rebktaggregators.values().iterator();			

                while( i.hasNext() ) {
					try {
	                	for ( IAggregator iAgg : (List<IAggregator>)i.next())
	                	{
	                		iAgg.yooHoo();
	                	}
					}
                    catch (RuntimeException e) {
                    	logcat.error("HouseKeeper - runtime exception for aggregator",e);
                    }
                }
             }
         };
         // HouseKeeper gets the chore and the interval in seconds; the static field keeps a
         // reference to the last one started.
         houseKeeper = new HouseKeeper("keeper1",theChore,houseKeeperIntervalSec);
		 houseKeeper.start();
     }
    
    }
    /**
     * Method that sets the delete policy used for the processed files
     */
    protected void setDeletePolicy() {
    
    	// Always sets the inherited deletePolicy to 0.
    	deletePolicy = 0;
    }
    /**
     * Method to start the processing of RDRs that have been converted into
     * compatible inputs for rag algorithms. 
     */
    public void start() 
    {
        // Set before the loop so that stop(), called from another thread, can end it. The flag is
        // volatile so that change is seen.
        processing = true;
        try 
        {
            while( processing ) 
            {
                // A null from getRDR is skipped and the loop asks again.
                EncodedRDR rdr = getRDR();
                if( rdr != null )
                	processRDR(rdr);
            }
        }
        catch (Throwable t) 
        {
            // Any Throwable ends the loop; it is logged, not rethrown, and start() simply returns.
            logcat.error("start() - caught exception",t);
        }
    }

   /*
    * Method Name: processRDR
    * Decription:  Reads the rdrs and extracts the necessary information to populate
    *              the aggregators
    * Input: rdr - encoded rdr containing details about the rdrs processed
    */
    private void processRDR(EncodedRDR rdr) 
    {
    	// Looks up the aggregators for the RDR's tag and feeds each one the box IP, the timestamp
    	// and the parsed fields. For example, an RDR whose tag has three aggregators adds 1 to
    	// both numProcessedRDRs and numRDRsProcessed, while an RDR with an unmapped tag adds 1 to
    	// both numUnknownTagRDRs and numRDRsProcessed.
    	long tagID = rdr.getTag();
    	List<IAggregator> aggsToProcess = null;
    	aggsToProcess = aggregators.get(tagID);
    	// Fields are parsed once per RDR, even for an unknown tag, and the same array goes to
    	// every aggregator of the tag.
    	Object [] inRdrvals = rdr.parseFieldArray();
    	if( aggsToProcess != null )
    	{
    		for( IAggregator aggregator : aggsToProcess) 
    		{
    			if(threadEnabled) {
    				// In threaded mode each aggregator gets its own handler, so aggregators of one
    				// RDR may run on different threads and in any order.
    				AggHandler handler = new AggHandler(aggregator, rdr.getSeBoxIPAsInt(), rdr.getTimeStamp(), inRdrvals);
    				try {
    				    threadPool.execute(handler);
    				}
    				catch(Exception exe) {                                
    				    // An execute failure is logged and this aggregator misses the RDR; the
    				    // other aggregators of the tag are still tried.
    				    logcat.error("processRDR - exception in processRDR .Unable to submit task to ThreadPool "+aggregator.getAggID() , exe);
    				}  
    			} else {
    				try{
    				    // In direct mode an exception from one aggregator is logged with the tag
    				    // and values, and the loop goes on to the next aggregator.
    				    aggregator.processRDR(rdr.getSeBoxIPAsInt(), rdr.getTimeStamp(), inRdrvals);
    				}catch(Exception e){
    					logcat.error("processRDR - Exception while processing the rdr tag " + tagID +" with values " + Arrays.toString(inRdrvals),e);
    				}
    			}
    		}
    		// counted once per RDR, whatever the number of aggregators for its tag
    		numProcessedRDRs++;
    	} 
    	else 
    	{
    		numUnknownTagRDRs++;
    	}
    	this.numRDRsProcessed++;

    }

    //used in thread Pool
    class AggHandler implements Runnable {
        
        IAggregator iAgg = null;
        int boxIp;
        Date timeStamp = null;
        Object[] inRdrVals = null;

        /**
         * Holds one aggregator call's arguments so the pool can run it later; the field array is
         * the one shared by all handlers of the same RDR.
         */
        AggHandler(IAggregator iAggArg, int boxIpArg, Date timeStampArg, Object[] inRdrValsArg) { 
            iAgg = iAggArg;
            boxIp = boxIpArg;
            timeStamp = timeStampArg;
            inRdrVals = inRdrValsArg;
        }

        /**
         * Any Exception from the aggregator is logged with its id and values so it does not reach
         * the pool's worker thread.
         */
        public void run() {
            try {    
                if(logcat.isTraceEnabled()) {
                    logcat.trace("AggHandler::run->executing AggID = "+iAgg.getAggID()+" , rdrVals ="+Arrays.toString(inRdrVals));
                }
                iAgg.processRDR(boxIp, timeStamp, inRdrVals);
            } catch(Exception e) {
                logcat.error("AggHandler::run - exception in execuring of AggHandler "+iAgg.getAggID()+", inRdrVals = "+Arrays.toString(inRdrVals), e);
            }
            return;
        }
    }

    /**
     * method implementing the stop functionality 
     */
    public void stop() {
        logcat.debug("stop() - attempting to stop");
        // Only clears the flag; start() leaves its loop after the current getRDR call returns.
        processing = false;
    }
    /**
     * method shutting down the buckets of each aggregator.
     */
    public String shutdownAction() {
        logcat.debug("shutdownAction() - got the word");
        // Queued handlers are allowed to finish before buckets are checkpointed. Buckets are
        // checkpointed before sinks are terminated.
        if(threadPool != null) {
	    // shutdown() accepts no new handlers but lets queued ones run.
	    threadPool.shutdown();
	    try {
	        // Waits with no practical limit until the queued handlers finish.
	        threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	    } catch (InterruptedException e) {
	        // If interrupted while waiting, the interrupt status is restored and shutdown goes on
	        // to checkpoint and flush anyway.
	        Thread.currentThread().interrupt();
	    }
        }
        checkpointAllBuckets();
        flushAllSinks();
        try {
			// Closes the stream opened by initRebuckets, if any; a close failure is only logged.
			if(videoStats != null){
				videoStats.close();
			}
		} catch (IOException e) {
			logcat.error("Error on closing the videoStats "+e );
		}
        return "shutdown action performed";
    }
    /**
     * Reset of the outputs is not implemented for this adapter.
     */
    public String resetOutputs() {
    
		return "reset outputs not implemented for this adapter";
	} 
    /**
     * set/get methods for various parameters as defined in the MIB
     */
    public Object getProperty(Object propertyId) {

        // Answers the String ids this adapter registers in addAdapterInfo, returning boxed values.
        // numBuckets is computed on each call. Any other id, or a non-String id, goes to
        // BaseAdapter.
        if (propertyId instanceof String) {

            if (((String)propertyId).equals("numProcessedRDRs")) {
                return new Long(numProcessedRDRs);
            }
    
            if (((String)propertyId).equals("numUnknownTagRDRs")) {
                return new Long(numUnknownTagRDRs);
            }
    
            if (((String)propertyId).equals("numBuckets")) {
    
                int numActiveBuckets = calcNumberOfActiveBuckets();
    
                return new Integer(numActiveBuckets);
            }
    
            if (((String)propertyId).equals("currentRate")) {
                return new Float(currentRate);
            }
    
            if (((String)propertyId).equals("Version")) {
                return getVersion();
            }
    
            if (((String)propertyId).equals("processing")) {
                return new Boolean(processing);
            }
            
            if (((String)propertyId).equals("header")) {
                return RAG_ADAPTER_HEADER;
            }
    
        }
    
        return super.getProperty(propertyId);
    
    }

    /**
     * Delegates to BaseAdapter; any exception it throws is logged and turned into a null return.
     */
    public Object setProperty(Object propertyId,Object value) {

        try {
            return super.setProperty(propertyId,value);
        }
        catch (Exception e) {
            logcat.error("caught exception in setProperty",e);
            return null;
        }
    }


	//Retrieve the number of active buckets for each aggregator
    private int calcNumberOfActiveBuckets() {

        // Sums the active buckets of every regular aggregator; re-bucket aggregators are not
        // counted.
        int result = 0;
        
        Iterator i = aggregators.values().iterator();
    
        while (i.hasNext()) {
    
    		for ( IAggregator iAgg : (List<IAggregator>)i.next())
    		{
    			result += iAgg.getNumberOfActiveBuckets();
    		}    
        }
    
        return result;
    }
    
    public HashMap numBucketsArray() {
    
		// Maps each regular aggregator's id to its active bucket count. Two aggregators with the
		// same id leave only the count of the one iterated last.
		HashMap result = new HashMap();
        
        Iterator i = aggregators.values().iterator();
    
        while (i.hasNext()) {
    
    		for ( IAggregator iAgg : (List<IAggregator>)i.next())
    		{
    			result.put(iAgg.getAggID(),new Integer(iAgg.getNumberOfActiveBuckets()));
    		}    
        }
    
        return result;
    
    }
    /**
     * Add all Adapter Info for all the parameters that are defined in the MIB
     */
    public void addAdapterInfo() {
    
        // The attribute names registered here are the same keys getProperty answers, so renaming
        // one side needs the other to match.
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numProcessedRDRs",
                           "long",
                           "The total number of rdrs processed in this session",
                           true,false,false));
        
    
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numUnknownTagRDRs",
                           "long",
                           "The total number of rdrs with unknown tag encountered in this session",
                           true,false,false));
    
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("numBuckets",
                           "int",
                           "The total number of buckets currently active in this " +
                           "session",
                           true,false,false));
    
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate",
                           "float",
                           "The current rate of rdrs processed",
                           true,false,false));
    
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("Version",
                           "String",
                           "Version of the RAG Adapter",
                           true,false,false));
    
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
                           "boolean",
                           "Does the adapter process RDRs now",
                           true,false,false));
        
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("header",
                           "String",
                           "Header of the RAG Adapter",
                           true,false,false));
    
        // Exposes numBucketsArray, checkpointAllBuckets and flushAllSinks of this class as
        // management operations with no parameters.
        adapterOperationInfo.addElement(new AdapterOperationInfo("numBucketsArray",
                        "Array of number of buckets currently active in this " +
                        "session per aggregator",
                        new AdapterParameterInfo[0],
                        "HashMap",
                        2));

        adapterOperationInfo.addElement(new AdapterOperationInfo("checkpointAllBuckets",
                "Checkpoint all buckets in all the aggregators",
                new AdapterParameterInfo[0],
                "void",
                1));

        adapterOperationInfo.addElement(new AdapterOperationInfo("flushAllSinks",
                    "Flush (empty the buffers of) all sinks",
                    new AdapterParameterInfo[0],
                    "void",
                    1));

        adapterOperationInfo.addElement(new AdapterOperationInfo("saveState (currently not implemented)",
                                        "Save the internal state",
                                        new AdapterParameterInfo[0],
                                        "String",
                                        1));

        // Name and description are set before BaseAdapter's addAdapterInfo runs.
        adapterName = getClass().getName();
        adapterDescription = "RAG Adapter of the Data Collector";

        super.addAdapterInfo();
    }
    /**
     * Method that takes care of all buckets in all the aggregators
     * where rdrs are being processed
     */
    public void checkpointAllBuckets() {
    
        // Checkpoints the regular aggregators only; rebktaggregators are not visited here.
        Iterator i = aggregators.values().iterator();
    
        while (i.hasNext()) {
    
    		for( IAggregator iAgg : (List<IAggregator>)i.next())
    		{
    			iAgg.checkpointAllBuckets();
    		}
        }    
    }

    /**
     * Method for flushing all sinks where the results are being put.
     */
    public void flushAllSinks() {
        
        // Flushing is done by calling terminate on every sink in the map.
        Iterator i = sinks.values().iterator();
        
        while( i.hasNext() ) {
            ((ISink)(i.next())).terminate();
        }
    }


    /**
     * Method that reads the configuration
     */
    private void readConf() {

        // Reads configDir/ragadapter.conf from the bench, housekeeper, config and qoeskip
        // sections, falling back to the DFLT_ values for missing keys. If the file cannot be read,
        // only the housekeeper interval and the XML file name are set; every other setting keeps
        // the value it already had.
        boolean haveConfFile = false;
        ConfFile confFile = null;

	try {
            confFile = new ConfFile(configDir + File.separator + CONF_FILE_NAME);
            confFile.readConfFile();
            haveConfFile = true;
        }
        catch (FileNotFoundException e) {
            logcat.error("readConf(): caught FileNotFoundException",e);
        }
        catch (IOException e ) {
            logcat.error("readConf(): caught IOException",e);
        }

        if( haveConfFile ) {

            logcat.debug("readConf(): found conf file");
            // Each getter returns its third argument when the key is absent, for example 5000 ms
            // for rate_period_msec.
            ratePeriodMsec = confFile.getIntParam("bench","rate_period_msec",DFLT_RATE_PERIOD_MSEC);
            houseKeeperIntervalSec = confFile.getLongParam("housekeeper","interval_sec",DFLT_HOUSEKEEPER_INTERVAL);
            xmlFileName = confFile.getStringParam("config","xml_filename",DFLT_XML_FILENAME);
            xmlConfDir = confFile.getStringParam("config","xml_conf_dir",DFLT_CONF_DIRNAME);
            threadPoolSize = confFile.getIntParam("config","thread_pool_size",DFLT_CONF_THREAD_POOL_SIZE);
            queueSize = confFile.getIntParam("config","queue_size",DFLT_CONF_QUEUE_SIZE);
            newAggMode = confFile.getBooleanParam("config","new_agg_mode",DFLT_CONF_AGG_MODE);
            disableUniqueAgg = confFile.getBooleanParam("config","disable_unique_count",DFLT_CONF_DISABLE_UNIQUE_COUNT);
            
            // Example: thread_pool_size 0 becomes 1 and leaves threadEnabled false, while 3 keeps
            // 3 and turns threading on.
            if(threadPoolSize < 1)
				threadPoolSize = DFLT_CONF_THREAD_POOL_SIZE;

	    if(threadPoolSize > 1)  // more than one thread enables the thread pool
                 threadEnabled = true;

            domainExtFileName = parseHomeEscape(confFile.getStringParam("config", "domain_ext_filename", DFLT_DOMAIN_EXT_FILENAME));

            networkTypeFileName = parseHomeEscape(confFile.getStringParam("config", "network_type_filename", DFLT_NETWORK_TYPE_FILENAME));
            devicePatternFileName = parseHomeEscape(confFile.getStringParam("config", "device_pattern_filename", DFLT_DEVICE_PATTERN_FILENAME));
            deviceIDFileName = parseHomeEscape(confFile.getStringParam("config", "device_id_filename", DFLT_DEVICE_ID_FILENAME));
            isIMEILookup = confFile.getBooleanParam("config", "imei_lookup", DFLT_IMEI_LOOKUP);
            
            videoMonitorTypeFileName = parseHomeEscape(confFile.getStringParam("config", "video_monitor_type_filename",DFLT_VIDEO_MONITOR_FILENAME ));
            videoQoeRateFileName = parseHomeEscape(confFile.getStringParam("config", "video_qoe_rate_filename",DFLT_VIDEO_QOE_FILENAME ));
            videoStatsFileName = parseHomeEscape(confFile.getStringParam("config", "video_stats_filename",DFLT_VIDEO_STATS_FILE_NAME));
            
            meid_length = confFile.getIntParam("config","meid_length",DFLT_MEID_LENGTH);
            attrIndex = confFile.getIntParam("config","attr_index", DFLT_ATTR_INDEX);
            attrShift = confFile.getIntParam("config","attr_shift_pos", DFLT_ATTR_POS);
            video_monitoring = confFile.getBooleanParam("config", "enable_video_monitor", DFLT_VIDEO_MONITORING);
            video_qoe = confFile.getBooleanParam("config", "enable_video_qoe", DFLT_VIDEO_QOE);
            // Deviation bounds are read only when QoE is enabled; otherwise they keep their
            // previous values, which are 0 on first load.
            if(video_qoe)
            {
            	MINIMUM_DEVIATION_PERCENTAGE = confFile.getLongParam("qoeskip", "min_dev_per", DFLT_MINIMUM_DEVIATION_PERCENTAGE);
            	MAXIMUM_DEVIATION_PERCENTAGE = confFile.getLongParam("qoeskip", "max_dev_per", DFLT_MAXIMUM_DEVIATION_PERCENTAGE);
            }

        }
        else {
            houseKeeperIntervalSec = DFLT_HOUSEKEEPER_INTERVAL;
            xmlFileName = DFLT_XML_FILENAME;
        }

	    if( isDebugEnabled )
	    {
	    	logcat.debug("VSA attrindex: " + attrIndex + "VSA position shift:" + attrShift );
	    }

    }
    /**
     * method (over-ride) specifically defined for mibviewer
     */
    public String getDisplayableName() {

        // Fixed name shown by the management viewer, independent of the class name used for
        // adapterName.
        return "RAGAdapter";
    }
    /**
     * 
     * @return RAG Adapter Version
     */
    public String getVersion() {
        // Returns the version string loaded once from VersionStrings when the class is
        // initialized.
        return RAG_ADAPTER_VERSION;
    }

}
