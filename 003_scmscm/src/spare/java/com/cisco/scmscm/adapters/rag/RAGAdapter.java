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
import com.cisco.scmscm.adapters.rag.config.CFSink;
import com.cisco.scmscm.adapters.rag.config.CFSinks;
import com.cisco.scmscm.adapters.rag.config.Configuration;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.pcube.management.common.SystemProperties;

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
   RAG Adapter is used to do buckets management and aggregations of the 
   raw RDR stream
   
   <p>
   
   It is used to produce aggregated reports of different types from the 
   raw RDR stream

   <p>
   
   Processes input from the Data Collector as defined in the ragadapter.conf
   file and generates an output
*/

public class RAGAdapter extends BaseAdapter {

    
    /*======================================================
      class variables 
      ======================================================*/

    public static String RAG_ADAPTER_VERSION = VersionStrings.getString("VERSION.RAG_ADAPTER");

    public static String RAG_ADAPTER_HEADER = "$File: //depot/App/DC/V3.7.5/Src/com/cisco/scmscm/adapters/rag/RAGAdapter.java $$Revision: #3 $$DateTime: 2012/01/11 14:12:08 $$Author: builder $";
    
    
    public final static String CONF_FILE_NAME = "ragadapter.conf";

    /** path of adapter directory */
    static String adapterDir;

    /**
     * Set by start(), cleared by stop(), and reported as the processing property.
     */
    private volatile boolean processing ;

    /**
     * Counts RDRs whose tag has at least one aggregator, once per RDR whatever the number of
     * aggregators. RDRs whose dispatches failed or threw are counted too.
     */
    private long numProcessedRDRs = 0L;
    
    /** number of rdrs with unknown tag encountered */
    private long numUnknownTagRDRs = 0L;

    /** log */
    static public Logger raglogcat;

    /** whether debug logging is enabled */
    static public boolean isDebugEnabled =false;
    
    
    /** collection of aggregators, mapped according to input tag */
    private static Map< Long, List<IAggregator>  > aggregators = 
        new HashMap< Long, List<IAggregator> >( 6 );

    /** collection of the sinks */
    public static Map sinks = new HashMap();

    /** the housekeeper object */
    private static HouseKeeper houseKeeper = null;


    /** conf entries and their default values */
    /** seconds between two HK runs */
    private long houseKeeperIntervalSec;
    
    private String xmlFileName;

    /** where the xml config files live */
    private final String DFLT_CONF_DIRNAME = " ~/cm/config/ragadapter";
    private String xmlConfDir = " ~/cm/config/ragadapter";
    
    /** default name of the xml configuration file */
    private String DFLT_XML_FILENAME;

    public final String DFLT_DOMAIN_EXT_FILENAME = " ~/cm/config/tlds-alpha-by-domain.txt";
    public final String DFLT_NETWORK_TYPE_FILENAME = " ~/cm/config/rat-networktype.txt";

    public final boolean DFLT_IMEI_LOOKUP = false;


    public final int DFLT_MEID_LENGTH = 8;
    public static int meid_length;
    public final static int DFLT_ATTR_INDEX=17;
    public static int attrIndex;
    private final int DFLT_ATTR_POS=0;
    public static int attrShift ;
    public static String domainExtFileName;
    public static String networkTypeFileName;
    public static boolean isIMEILookup;
    

    /** rate calculation timer period */
    public final static int DFLT_RATE_PERIOD_MSEC = 5000;

    private final static int DFLT_CONF_THREAD_POOL_SIZE = 1;
    private final static int DFLT_CONF_QUEUE_SIZE = 1000;

    private final static boolean DFLT_CONF_AGG_MODE = false;

    private static final boolean DFLT_CONF_DISABLE_UNIQUE_COUNT = false;


    /** things for measuring and reporting */

    /** number of RDRs processed so far */
    public long numRDRsProcessed;

    /** calculated rate */
    private float currentRate = 0;

    /** period, in msec, to calc rate */
    private int ratePeriodMsec;

    /** default seconds between house keeping chores */
    private long DFLT_HOUSEKEEPER_INTERVAL;

    /**
     * Used as both core and maximum pool size; only values above 1 enable the pool.
     */
    private int threadPoolSize;//defined to set the thread pool size
    private int queueSize;
    private ExecutorService threadPool = null;//thread pool shared by all aggregators

    private boolean newAggMode = DFLT_CONF_AGG_MODE;

    private boolean disableUniqueAgg = DFLT_CONF_DISABLE_UNIQUE_COUNT;

    /** whether aggregators run in the thread pool */
    private boolean threadEnabled = false;

    
    /*======================================================
      c'tors and static initializers
      ======================================================*/

    /** 
        c'tor: initializes the object instance 
        
        @param dirName the (absolute) path to the adapter directory
    */
    public RAGAdapter( String dirName ) throws IOException {
    	super(dirName);
    	// Points the userlog configuration property at configDir/userlog-cm.conf unless it is
    	// already set. This local CONF_FILE_NAME hides the class constant ragadapter.conf.
    	String CONF_FILE_SYSPROP = "com.pcube.userlog.configuration";
		 String CONF_FILE_NAME = "userlog-cm.conf";
		SystemProperties.setSystemPropertyIfNotSet(CONF_FILE_SYSPROP, configDir
                + File.separator + CONF_FILE_NAME);
         adapterDir = dirName;
         
         
         logcat.debug("before init");
         // Static, so the logger and debug flag are shared by all instances. isDebugEnabled is
         // sampled once here and does not follow later level changes.
         raglogcat = logcat;

         isDebugEnabled = raglogcat.isDebugEnabled();
         
            
        // Must precede pool creation below, since readConf sets the threading fields.
        init();
        
        // executing aggregators in parallel
        if (threadEnabled){

        	// Built only after init(), because readConf inside init() sets threadEnabled,
        	// threadPoolSize and queueSize. Core and maximum size are equal, so the pool holds
        	// threadPoolSize threads. When queueSize tasks are waiting, CallerRunsPolicy makes the
        	// reading thread run the task itself, which slows RDR intake instead of dropping RDRs.
        	// After shutdown() the same policy silently discards new tasks.
        	threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 3600, TimeUnit.SECONDS, new ArrayBlockingQueue(queueSize), new ThreadPoolExecutor.CallerRunsPolicy());
        }
        logcat.debug("after init");        
    }


    /** initialize the adapter */
    @SuppressWarnings("deprecation")
    public void init() throws IOException {
        // Calling init again resets this counter, starts a second rate timer and appends another
        // set of aggregators to the static map, which nothing here clears.
        numRDRsProcessed = 0;

        // read the conf file
        readConf();

        try {
           initFromConfFiles();
            if (isDebugEnabled){
           logcat.debug("VSA attrindex: "+attrIndex+ "VSA position shift:"+attrShift);
            }

           
        }
        catch( SAXException e ) {
            logcat.error( "init - SAX exception", e );
            // Rethrown as IOException to fit the signature; only the message is kept, not the
            // cause.
            throw new java.io.IOException(e.getMessage());
        }

       
 
        // check rate and start timer accordingly
        if( ratePeriodMsec > 0 ) {
            startRateTimer();
            logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec" );
        }
        else {
            logcat.debug( "init() - rate timer period is non positive, disabling rate measurement" );
        }

        try {
            // An IOException from BaseAdapter.init is logged as fatal but not rethrown, so
            // construction still completes.
            super.init();
        }
        catch( IOException e ) {
            logcat.fatal( "init() - got exception from BaseAdapter init", e );
        }

        logcat.debug("init() - done");

        
    }

    
    /** start the rate calculation timer */
    private void startRateTimer() {
        try {
            TimerTask calcRateTask = new RdrRateTimerTask() {
                protected long getNumProcessedRdrs() { return numRDRsProcessed; }
                protected void setRate( float rate ) { currentRate = rate; } };
            
            // Daemon timer, so it does not keep the JVM alive. The first rate is computed one
            // period after start.
            Timer rateTimer = new Timer( true );            
            rateTimer.schedule( calcRateTask, ratePeriodMsec, ratePeriodMsec ); }
        
        catch( Exception t ) {
            logcat.error( "startRateTimer(): when creating timer:", t );
        }
        
    }

    
    /**
       parses the conf directory and sets up aggregators

       @param confDirName full path of the direcotry to parse
       @exception org.xml.sax.SAXException if a parse error has occurred
    */
    public void parseConf( String confDirName ) throws IOException, SAXException {
        Configuration conf = new Configuration();
        CFAggregations aggConfs = new CFAggregations();
        CFSinks sinkConfs = new CFSinks();
        
        File confDir = new File( confDirName );

        if( ( confDir == null ) || ( !confDir.canRead() ) ) {
            throw new IOException ( "initFromAppConf - cannot read " + confDir.getAbsolutePath() );        
        }

        // Only names ending in ".xml" are parsed. listFiles gives no order guarantee, so the order
        // in which aggregators for one tag are appended, and thus run, follows whatever order the
        // directory listing returns.
        File[] files = confDir.listFiles( new FilenameFilter() {
            public boolean accept( File dir, String name ) { 
                if ( name.endsWith( ".xml" ) ) {
                    return true;
                }
                
                return false;                
            }} );

        // parse files 
        for( File f : files ) {            
            // Each file gets its own Configuration, and its aggregations and sinks are merged into
            // the combined collections.
            conf = new Configuration();
            conf.parseFile( f.getCanonicalPath() );
            aggConfs.addAggregations( conf.getAggregations() );
            sinkConfs.addSinks( conf.getSinks() );
        }

        // Sinks are created and registered before any aggregator is built.
        initSinks( sinkConfs );

        // set our aggregators
        initAggregators( aggConfs );        
    }


    private void initFromConfFiles() throws IOException, SAXException {
        
        // The housekeeper starts only if parsing succeeded; a SAXException skips it.
        parseConf( parseHomeEscape( xmlConfDir ) );
        initHouseKeeper();

    }

    private void initSinks( CFSinks sinkConfs ) {
        Iterator j = sinkConfs.getSinksIterator();

        while( j.hasNext() ) {
            CFSink sinkSpec = (CFSink) j.next();

            // skip inactive
            if( !sinkSpec.isActive() ) {
                logcat.debug("initFromConfFiles: skipping non-active sink " + sinkSpec.getId() );
                continue;
            }

            logcat.debug("initFromConfFiles: found sink " + sinkSpec.getId() );
            
            // create sink object from this spec and put it into sinks collection
            ISink sink;
            try {
            // The class named in the spec needs a public no-argument constructor and must
            // implement ISink. Any failure, from class loading through initialize(), skips only
            // this sink.
            sink = (ISink)Class.forName( sinkSpec.getClassname() ).getConstructor().newInstance( (Object[])null ); 
            sink.initializeFromSinkSpec( sinkSpec );
            sink.initialize();            
            }
            catch( Exception e ) {
                logcat.error("initFromConfFiles for sinks - skipping " + sinkSpec.getId() + " becaue of exception", e);
                continue;
            }
            
            // Registered only after initialize() succeeded. A later sink with the same id replaces
            // the earlier one in the map.
            sinks.put( sinkSpec.getId(), sink );
        }
    }

    
    private void initAggregators( CFAggregations aggConfs ) {
        Iterator<CFAggregation> i = aggConfs.getAggregationsIterator();
        IAggregator aggregator;        
        List<IAggregator> aggs = null;

        while( i.hasNext() ) {
            
            CFAggregation agg = i.next();
            
            // a new aggregator is needed
            try {
                logcat.debug("initFromConfFiles: found aggregation " + agg.getId() );

                
                
                String period = agg.getPeriod();

                // A period in the spec selects PeriodicTopperAggregator, which alone receives the
                // new_agg_mode and disable_unique_count settings; otherwise a SimpleAggregator is
                // built.
                if( period != null ) {
                    aggregator = new PeriodicTopperAggregator( newAggMode, disableUniqueAgg );
                }
                else {
                    aggregator = new SimpleAggregator();
                }

                aggregator.initializeFromAggregationSpec( agg );
                
                logcat.debug("initFromConfFiles: created aggregator:  " + agg.getId() );

                // get the list of aggregators for current tag
                aggs = aggregators.get( agg.getIntag() );

                // Aggregators are grouped by input tag, and each list keeps configuration order.
                // This point is reached only if initialization did not throw, so a failing spec
                // leaves no entry.
                if( aggs == null ) {
                    aggs = new ArrayList<IAggregator>( 6 );
                    aggregators.put( agg.getIntag(), aggs );                    
                }
                
                aggs.add( aggregator );

                logcat.debug("initFromConfFiles: done");
                
            }
            catch( RuntimeException e ) {
                logcat.error("initAggregators - skipping aggregator " + agg.getId() + " due to error", e );
                continue;
            }                
        }              
    }


    private void initHouseKeeper() {
        // execute chores
        if( houseKeeperIntervalSec <= 0 ) {
            // A zero or negative interval leaves houseKeeper null, and no aggregator or sink gets
            // yooHoo calls.
            logcat.warn("initHouseKeeper - disabling housekeeper due to non-positive interval " + houseKeeperIntervalSec );
        }
        else {
            Runnable theChore = new Runnable() {
                    public void run() {

                        // let all aggregators know someone's in the house
                        for( List<IAggregator> i : aggregators.values() ) {
                            // The try wraps the whole list, so a RuntimeException from one
                            // aggregator skips the remaining aggregators of that tag for this run;
                            // other tags still run. Sinks below are guarded one by one.
                            try {
                                for( IAggregator iAgg : i ) {
                                    iAgg.yooHoo();
                                }
                            }
                            catch( RuntimeException e ) {
                                logcat.error("HouseKeeper - runtime exception for aggregator", e );
                            }
                        }
                        
                        // same for the sinks
                        for( Object i : sinks.values() ) {
                            try {
                                ((ISink)i).yooHoo();
                            }
                            catch( RuntimeException e ) {
                                logcat.error("HouseKeeper - runtime exception for sink", e );
                            }
                        }                        
                    }                        
                };

            houseKeeper = new HouseKeeper( "keeper1", theChore, houseKeeperIntervalSec );
            houseKeeper.start();
                        
        }

    }



    protected void setDeletePolicy() {
        deletePolicy = 0;
    }
    

    /** 
        start the rag adapter
     */
    public void start() {
        processing = true;
        
        try {
            // Loops until stop() clears processing. A null from getRDR just loops again. Any
            // Throwable ends the loop for good, and start() returns.
            while ( processing ) {
                EncodedRDR rdr = getRDR();                                                
                
                if( rdr != null ) {                
                    processRDR( rdr );
                }
            
            }
            
        }
        
        catch( Throwable t ) {
            logcat.error( "start() - caught exception", t );
        }
        
                                
    }


    /**
       process the specified RDR.

       inject it into the appropriate bucket according to the 
       aggregator configuration
    */
    @SuppressWarnings("deprecation")
	private void processRDR( EncodedRDR rdr ) {

        List<IAggregator>  aggsToProcess = null;
        aggsToProcess = (List<IAggregator>) aggregators.get( rdr.getTag() );
        // Parsed once per RDR. Every aggregator and every pool task receives this same array, so
        // aggregators must not modify it.
        Object[] inRdrvals = rdr.parseFieldArray();
        if(aggsToProcess!=null) {
            // for each aggregator add the rdr, in the thread pool if enabled
            for( IAggregator aggregator : aggsToProcess ) {

                // With the pool, tasks for the same aggregator may run concurrently and out of RDR
                // order. Without it, aggregators run inline, one after another, in configuration
                // order.
                if(threadEnabled){
                AggHandler handler = new AggHandler( aggregator, rdr.getSeBoxIPAsInt(), rdr.getTimeStamp(),inRdrvals);

                try {
                    threadPool.execute(handler);
                } catch (Exception exe) {
                    logcat.error("processRDR - exception in processRDR .Unable to submit task to ThreadPool " + aggregator.getAggID(), exe);
                }
                } else {
                    try {

                        // Errors are logged with tag and values, and the next aggregator still
                        // gets the RDR.
                        aggregator.processRDR( rdr.getSeBoxIPAsInt(), rdr.getTimeStamp(), inRdrvals );
                    } catch (Exception e) {
                        logcat.error("processRDR - Exception while processing the rdr tag " + rdr.getTag()+" with values " + Arrays.toString(inRdrvals), e);
                    }
                }
            }
            // count
            numProcessedRDRs++;
        }
        else {
            numUnknownTagRDRs++;
        }
        // Counted for every RDR, known tag or not; the rate timer reads this value.
        numRDRsProcessed++;
    }


// runs one aggregator on one RDR's values, as a thread pool task
 class AggHandler implements Runnable{

IAggregator iAgg = null;
int boxIp;
Date timeStamp = null;
Object[] inRdrVals = null;

       AggHandler(IAggregator iAggArg, int boxIpArg,Date timeStampArg, Object[] inRdrValsArg){
       iAgg = iAggArg;
       boxIp = boxIpArg;
       timeStamp =timeStampArg;
       inRdrVals = inRdrValsArg;
       }

       /**
        * Exceptions are caught here so they are logged with the aggregator id and values instead
        * of escaping into the pool thread.
        */
       public void run(){
            try{
                if(logcat.isTraceEnabled())
                    logcat.trace("AggHandler::run->executing AggID = "+iAgg.getAggID() + " , rdrVals =" + Arrays.toString(inRdrVals));
                iAgg.processRDR(boxIp,timeStamp,inRdrVals);
            }
            catch(Exception e){
                logcat.error("AggHandler::run - exception in execuring of AggHandler " + iAgg.getAggID()+", inRdrVals = " + Arrays.toString(inRdrVals), e);
            }
       }
   }
    
    /*======================================================
      methods
      ======================================================*/

    /** stop the adapter */
    public void stop() { 
        logcat.debug( "stop() - attempting to stop" );
        // Takes effect once the current getRDR returns. The pool, timer and sinks keep running
        // until shutdownAction.
        processing = false;        
    }    



    /** action to do when asked to quit */
    public String shutdownAction() {
        logcat.debug("shutdownAction() - got the word");

        if (threadPool != null) {

            // Queued tasks are allowed to finish before buckets are checkpointed and sinks
            // terminated below. RDRs submitted afterwards are discarded by CallerRunsPolicy.
            threadPool.shutdown();
            try {
                threadPool.awaitTermination( Long.MAX_VALUE, TimeUnit.MILLISECONDS );
            }
            catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }

        }

        checkpointAllBuckets();
        flushAllSinks();

        return "shutdown action performed";
    }



    /** action to do when asked to resetOutputs */
    public String resetOutputs() {
        return "reset outputs not implemented for this adapter";
    }


    /**      
        get this object's property identified by propertyID
    */
    public Object getProperty( Object propertyId ) {
        // Names must match those declared in addAdapterInfo. Non-String or unknown ids fall
        // through to BaseAdapter.
        if ( propertyId instanceof String ) {
            if ( ( ( String ) propertyId ).equals( "numProcessedRDRs" ) ) {                
                return(new Long( numProcessedRDRs ) );
            }
   
            /** number of RDRs with unknown tag processed so far */
            if ( ( ( String ) propertyId ).equals( "numUnknownTagRDRs" ) ) {                
                return(new Long(numUnknownTagRDRs ) );
            }

            /** current number of buckets in the system */
            if ( ( ( String ) propertyId ).equals( "numBuckets" ) ) {                
                return(new Integer( calcNumberOfActiveBuckets() ) );
            }

            if ( ( ( String ) propertyId ).equals( "currentRate" ) ) {                
                return(new Float( currentRate ) );
            }

            if ( ( ( String ) propertyId ).equals( "Version" ) ) {                
                return(getVersion());
            }

            if ( ( ( String ) propertyId ).equals( "processing" ) ) {                
                return(new Boolean(processing));
            }

            if ( ( ( String ) propertyId ).equals( "header" ) ) {                
                return( RAG_ADAPTER_HEADER );
            }

        }
        
        return( super.getProperty( propertyId ) );
    }


    /**
	    set this object's property identified by propertyID to value
	    
	    @param propertyId  property ID or identifier
	    @param value       property value
	*/
    public Object setProperty( Object propertyId, Object value ) {
	    // Any exception from BaseAdapter is logged and reported as null.
	    try {
		    return super.setProperty( propertyId, value );
	    }
	    catch ( Exception e ) {
			 logcat.error( "caught exception in setProperty",
					 e);
			 return null;
	    }
    }


    /** calculate current number of buckets in the system
        @return number of buckets
    */
    private int calcNumberOfActiveBuckets() {
        int result = 0;
        
        for( List<IAggregator> aggs : aggregators.values() ) {
            for( IAggregator iAgg : aggs ) {
                result += iAgg.getNumberOfActiveBuckets();
            }
        }        

        return result;
    }

    
    /** get the current bucket from all the aggregators
        @return a hashtable AggID: num. buckets
     */
    public HashMap numBucketsArray() {
        // Keyed by aggregator id, so aggregators sharing an id collapse to the last one visited.
        HashMap result = new HashMap();
        
        for( List<IAggregator> aggs : aggregators.values() ) {
            for( IAggregator iAgg : aggs ) {
                result.put( iAgg.getAggID(), 
                            new Integer( iAgg.getNumberOfActiveBuckets() ) );
            }
        }        

        return result;
    }
    

    /** add adapter-specific info to the lists (beyond that of BaseAdapter 
	    we've gotten)
	 */
    public void addAdapterInfo() {
	    // Each attribute name here must match a key handled in getProperty.
	    adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numProcessedRDRs", "long", "The total number of rdrs processed in this session", true,  false, false ) );
	    adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numUnknownTagRDRs", "long", "The total number of rdrs with unknown tag encountered in this session", true,  false, false ) );
	    adapterAttributeInfo.addElement( new AdapterAttributeInfo( "numBuckets", "int", "The total number of buckets currently active in this session", true,  false, false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "currentRate", "float", "The current rate of rdrs processed", true,  false, false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "Version", "String", "Version of the RAG Adapter", true,  false, false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "processing", "boolean", "Does the adapter process RDRs now", true,  false, false ) );
        adapterAttributeInfo.addElement( new AdapterAttributeInfo( "header", "String", "Header of the RAG Adapter", true,  false, false ) );

	    adapterOperationInfo.addElement(new AdapterOperationInfo(  "numBucketsArray", "Array of number of buckets currently active in this session per aggregator", new AdapterParameterInfo[0], "HashMap", 2 ) );

        adapterOperationInfo.addElement( new AdapterOperationInfo( "checkpointAllBuckets", "Checkpoint all buckets in all the aggregators", new AdapterParameterInfo[0], "void", 1 ) );

        adapterOperationInfo.addElement( new AdapterOperationInfo( "flushAllSinks", "Flush (empty the buffers of) all sinks", new AdapterParameterInfo[0], "void", 1 ) );

	    adapterOperationInfo.addElement( new AdapterOperationInfo( "saveState (currently not implemented)", "Save the internal state", new AdapterParameterInfo[0], "String", 1 ) );
	    
	    adapterName = this.getClass().getName();
	    adapterDescription = "RAG Adapter of the Data Collector";
	    
	    super.addAdapterInfo();
    }


    /** checkpoint all buckets in all aggregators */
    public void checkpointAllBuckets() {
        for( List<IAggregator> aggs : aggregators.values() ) {
            for( IAggregator iAgg : aggs ) {
                iAgg.checkpointAllBuckets();
            }
        }        
    }


    /** terminate (empty the buffers) of all sinks */
    public void flushAllSinks() {
        // Calls terminate() on every sink, and the sinks stay registered. An exception from one
        // sink ends the loop before later sinks are reached.
        Iterator i = sinks.values().iterator();

        while( i.hasNext() ) {
            ((ISink)i.next()).terminate(); 
        }

    }

    
    /**
     * Reads configDir/ragadapter.conf. A missing or unreadable file is only logged, and the
     * adapter goes on with defaults. Must run before initFromConfFiles, which uses xmlConfDir,
     * newAggMode and disableUniqueAgg.
     */
    private void readConf() {

        boolean haveConfFile = false;
        ConfFile confFile = null;

        // open conf file and parse
        try {
            confFile =
                new ConfFile( configDir + File.separator + CONF_FILE_NAME );            
            confFile.readConfFile();
            haveConfFile = true;
        }
        catch( FileNotFoundException e ) {
            logcat.error( "readConf(): caught FileNotFoundException", e );
        }
        catch( IOException e ) {
            logcat.error( "readConf(): caught IOException", e );
        }    

        if( haveConfFile ) {
            logcat.debug( "readConf(): found conf file" );


        
            // A period of 0 or below makes init skip rate measurement.
            ratePeriodMsec = confFile.getIntParam( "bench", "rate_period_msec", DFLT_RATE_PERIOD_MSEC );
            // DFLT_HOUSEKEEPER_INTERVAL is not assigned in this class and so holds 0; leaving out
            // interval_sec therefore disables the housekeeper.
            houseKeeperIntervalSec = confFile.getLongParam( "housekeeper", "interval_sec", DFLT_HOUSEKEEPER_INTERVAL );
           
        
            // xml config file name
            xmlFileName = confFile.getStringParam( "config", "xml_filename", DFLT_XML_FILENAME );
            xmlConfDir = confFile.getStringParam( "config", "xml_conf_dir", DFLT_CONF_DIRNAME );

            threadPoolSize = confFile.getIntParam("config","thread_pool_size",DFLT_CONF_THREAD_POOL_SIZE);
            queueSize = confFile.getIntParam("config","queue_size",DFLT_CONF_QUEUE_SIZE);

            newAggMode = confFile.getBooleanParam( "config", "new_agg_mode", DFLT_CONF_AGG_MODE );

            disableUniqueAgg = confFile.getBooleanParam( "config", "disable_unique_count", DFLT_CONF_DISABLE_UNIQUE_COUNT );
            // Values below 1 are raised to 1. Only a size above 1 turns the pool on, so 1 means
            // aggregators run inline on the reading thread.
            if(threadPoolSize < 1){
                threadPoolSize = 1;
            }


            if(threadPoolSize > 1){
                threadEnabled = true;
            }
            domainExtFileName = parseHomeEscape( confFile.getStringParam( "config", "domain_ext_filename", DFLT_DOMAIN_EXT_FILENAME ) );

            networkTypeFileName = parseHomeEscape( confFile.getStringParam( "config", "network_type_filename", DFLT_NETWORK_TYPE_FILENAME ) );


            isIMEILookup = confFile.getBooleanParam( "config", "imei_lookup", DFLT_IMEI_LOOKUP );
                meid_length = confFile.getIntParam( "config", "meid_length", DFLT_MEID_LENGTH );
                attrIndex = confFile.getIntParam( "config", "attr_index", DFLT_ATTR_INDEX );
                attrShift = confFile.getIntParam( "config", "attr_shift_pos", DFLT_ATTR_POS );
        }
        else {
            // set defauls
            houseKeeperIntervalSec = DFLT_HOUSEKEEPER_INTERVAL;
            // Without a conf file the declared defaults are used; threading stays off;
            // xmlConfDir keeps its initializer.
            xmlFileName = DFLT_XML_FILENAME;
            ratePeriodMsec = DFLT_RATE_PERIOD_MSEC;
            domainExtFileName = parseHomeEscape( DFLT_DOMAIN_EXT_FILENAME );
            networkTypeFileName = parseHomeEscape( DFLT_NETWORK_TYPE_FILENAME );
            isIMEILookup = DFLT_IMEI_LOOKUP;
            meid_length = DFLT_MEID_LENGTH;
            attrIndex = DFLT_ATTR_INDEX;
            attrShift = DFLT_ATTR_POS;
        }
    if(isDebugEnabled){
         logcat.debug("VSA attrindex: "+attrIndex+ "VSA position shift:"+attrShift);
    }
    }

    
    /** returns a displayable name for this adapter */
    public String getDisplayableName() { return "RAGAdapter"; }


    public String getVersion(){
      return RAG_ADAPTER_VERSION;
    }

}//class RAGAdapter
