package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.aggregators.simple.SimpleAggregator;
import com.cisco.scmscm.adapters.rag.aggregators.simple.SimpleBucketID;
import com.cisco.scmscm.adapters.rag.config.CFAggregation;
import com.cisco.scmscm.adapters.rag.config.CFClosure;
import com.cisco.scmscm.adapters.rag.config.CFClosureSpec;
import com.cisco.scmscm.adapters.rag.config.CFField;
import com.cisco.scmscm.adapters.rag.config.CFTotal;
import com.cisco.scmscm.util.Jenkins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PeriodicTopperAggregator is a simple aggregator that accumulates buckets by configured keys. When a configured period has elapsed, the top entries of the aggregation are sent to the configured sink.
 */

public class PeriodicTopperAggregator extends SimpleAggregator {
	static final long DFLT_UNIQUE_COUNT = 1;
	
	// the aggregation interval in minutes
	private int period;
	private Date firstRun = null;
	private int top;
	private long NUR_TAG_ID = 4042321920L;
	// the top id fields, taken from the topid configuration attribute
	private HashSet<Integer> topIdsList;

	// PQ Key - which is a counter id followed by parameters id's 
	private int idFieldInIndices[];
	private int []pqidIndices;
	private int []accumulatedFieldsInIndices;
	private int []accumulatedFieldsUnits;
	private CFField.Kind []accumulatedFieldsKinds;

	HashSet<Integer> topByList;
	List<HashSet<Integer>> totalsSetsList;
	private HashMap<Integer,Integer> rankFields;
	
	private HashMap<Integer,Integer> inIdByOutId;
	private HashMap<Integer,ITransform> pretransformByOutId;
	private HashMap<Integer,ITransform> posttransformByOutId;
	
	/* initial value given to rank accumulators */
	private final int LAST_RANK = Short.MAX_VALUE;
	
	private boolean isDebugEnabled = false;

	final String STR_TOTAL_ID = "(total)";
	final int NUM_TOTAL_ID=-1;

	// new enhanced aggregation algorithms
	private boolean newAggMode;
	private Map<Integer,Set<Object>> uniqueIdFiledValsMap = new HashMap<Integer,Set<Object>>();
	private boolean disableUniqueCount;

	// simple startup date format 
	static SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");

	// vsa parsing
	private int attr_index = RAGAdapter.attrIndex + RAGAdapter.attrShift;

    // constructor
    public PeriodicTopperAggregator(boolean aggMode, boolean disableUniqueAgg) {
    	// Cached once at construction, so a later log-level change doesn't affect the debug
    	// checks.
    	isDebugEnabled = logcat.isDebugEnabled();
    	// inidcates new aggregation algorithm mode
    	newAggMode = aggMode;
    	this.disableUniqueCount = disableUniqueAgg;
    }
    
    // the timer task
	private final class AggTimerTask extends TimerTask {
		@Override
		public void run() {
			checkpointAllBuckets();
		}
	}
	
	private void startAggTimer() {
		AggTimerTask aggTask = null;
		int baseInterval = period;
		aggTask = new AggTimerTask();
		// Daemon timer named after the aggregator.
		Timer aggTimer = new Timer(aggID,true);
		
		// either a timestamp was given or no delay was specified
		if (firstRun == null) {
			// no startup time has ben given, use topo computation
			long delay = calcAggDelay(baseInterval);
			logcat.info("startAggTimer " + aggID + " - base interval is " + baseInterval + ", "
					+ "delay time is " + delay);
			// A fixed rate keeps runs on the period grid even when one checkpoint runs long. The
			// timer thread is a daemon and won't keep the JVM alive.
			aggTimer.scheduleAtFixedRate(aggTask, delay, baseInterval*60*1000);
		} else {
			// simple startup difference 
			logcat.info("startAggTimer for " + aggID + " - base interval is " + baseInterval + ", "
					+ "first run is " + formatter.format(firstRun));
			// With a firstRun in the past, Timer runs the missed executions at once to catch up.
			aggTimer.scheduleAtFixedRate(aggTask, firstRun, baseInterval*60*1000);
		}
		logcat.info("startAggTimer - started timer task");
	}

	// computes the delay until the next period boundary
	private long calcAggDelay(int aggInterval) {
		/* calc proper timer delay to start at even minutes according to aggregator's period */
		long delay = 0L;

		/* current time */
		Calendar c = Calendar.getInstance();
		int mi = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);
		int ms = c.get(Calendar.MILLISECOND);

		/* how much time till we're at even period */
		long msAggInterval = aggInterval*60*1000;
		// Minutes past the hour set the phase, so runs line up with multiples of the period
		// counted from the hour. For example, a 15-minute period at xx:07:30.250 gives 450250 ms
		// elapsed, and 900000 - 450250 = 449750 ms, so the first run is at xx:15:00.000. Exactly
		// on a boundary, the delay is a whole period, never 0.
		delay = (msAggInterval) - ((mi*60 + s)*1000 + ms)%(msAggInterval);
		if (isDebugEnabled) logcat.debug("agg REQUESTED begin delay (in minutes): " + delay/(60*1000));
		
		return delay;
	}

	@Override
	public void initializeFromAggregationSpec(CFAggregation agg) {

		/* 
		 * initialize simple aggregator data structures, the idFields are considered as the 
		 * simple aggregator ID fields, totals - as possible fields of information (the input index 
		 * is used as an ID field) for the aggregation and other totals that the rdr are grouped for validation.
		 * Totals in the PeriodicTopper serve the counters. 
		 */
		super.initializeFromAggregationSpec(agg);
		
		// period and start time
		String sched = agg.getPeriod();
		if (sched != null) {
			String[] sched_params = sched.split(",");
			// Format is "minutes[,MM/dd/yyyy HH:mm:ss]". The period must be positive, since the
			// timer interval and the delay modulus both come from it.
			period = Integer.parseInt(sched_params[0]);  // in minutes
			if (sched_params.length > 1) {
				try {
					firstRun = PeriodicTopperAggregator.formatter.parse(sched_params[1]);
				} catch (ParseException e) {
					// On a parse failure firstRun keeps its previous value, and a null firstRun
					// falls back to the aligned delay.
					logcat.error("initializeFromAggregationSpec " + aggID + ":  parsing period 1st run failed", e);
				}
			} else {
				// no startup time has ben given, use topo computation
				firstRun = null;
			}
		}
		if (agg.getTop() == -1) {
			// -1 means no limit, and checkPointTopBuckets then sends every bucket.
			top = Integer.MAX_VALUE;
		} else {
			top = agg.getTop();
		}

		// the factors to select the top calculation by - all defined with topby configuration attribute
		topByList = new HashSet<Integer>();
		String[] topByIdxs = new String[0];
		String topBy = agg.getTopby();
		if (topBy != null) topByIdxs = topBy.split(",");
		for (int idx=0; idx < topByIdxs.length; idx++) {
			// Integer.decode also accepts hex ("0x", "#") and octal (leading 0) indices.
			topByList.add(Integer.decode(topByIdxs[idx]));
		}
		
		// make the list of top ids, based on config attr
		topIdsList = new HashSet<Integer>();
		String[] topIdxs = new String[0];
		String topId = agg.getTopid();
		if (topId != null) topIdxs = topId.split(",");
		for (int idx=0; idx < topIdxs.length; idx++) {
			topIdsList.add(Integer.decode(topIdxs[idx]));
		}

		// init idFieldRecordIndexMap and pre/post transform maps
		inIdByOutId = new HashMap<Integer,Integer>();
		pretransformByOutId = new HashMap<Integer, ITransform>();
		posttransformByOutId = new HashMap<Integer, ITransform>();

		CFField field = null;
		String strTransform = null;
		Method m = null;
		ITransform transform = null;

		// record the input index and the transforms of each identifier field
		idFieldInIndices = new int[numOfIdFields];
		for (int i=0; i < numOfIdFields; i++) {
			int outId = idFieldIndices[i];
			field = (CFField) agg.getBucketIdent().getFields().get(i);
			int inId = field.getInindex();
			idFieldInIndices[i] = inId;
			
			if (isDebugEnabled) logcat.debug("initializeFromAggregationSpec " + aggID + ": identifier in ID "
					+ inId + " out ID " + outId);
			inIdByOutId.put(outId, inId);
			
			// the post transform is applied to the ID value when the bucket is checkpointed
			strTransform = field.getPosttransform();
			if (strTransform != null) {
				m = null;
				transform = null;
				try {
					Class<?> transformClass = Class.forName(strTransform);
					m  = transformClass.getDeclaredMethod("getTransform",new Class[] {});
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				try {
					// The method is invoked with a null target, so getTransform must be a static
					// no-argument method returning an ITransform.
					if (m != null) transform = (ITransform)m.invoke((Object)null, (Object[])null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				// Applied to the identifier value just before the bucket is sent to the sink.
				posttransformByOutId.put(outId, transform);
			}
			/* the pre transform is applied to the ID value of each record before it is matched to a bucket */
			strTransform = field.getPretransform();
			if (strTransform != null) {
				m = null;
				transform = null;
				try {
					Class<?> transformClass = Class.forName(strTransform);
					m  = transformClass.getDeclaredMethod("getTransform",new Class[] {});
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				try {
					if (m != null) transform = (ITransform)m.invoke((Object)null, (Object[])null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				pretransformByOutId.put(outId, transform);
			}
		}
		
		// convert the totals sets to a totals list
		totalsSetsList = new LinkedList<HashSet<Integer>>();

		// by default totals if not defined [before if] is an empty set
		List<CFTotal> cftotals = new ArrayList<CFTotal>();
		if ((agg.getBucketIdent().getTotals() != null) && (agg.getBucketIdent().getTotals().getTotals() != null)) {
			cftotals = agg.getBucketIdent().getTotals().getTotals(); 
		}
		String []idxs = new String[0];
		for (CFTotal totalSet : cftotals) {
			HashSet<Integer> hs = new HashSet<Integer>();
			idxs = totalSet.getSet().split(",");
			for (int idx=0; idx < idxs.length; idx++) {
				hs.add(Integer.valueOf(idxs[idx]));
			}
			totalsSetsList.add(hs);
		}
		
		/* init the rankFields hash that reveals which counter should be presented by a rank,
		 * this info is used while checkpoint by top thread before sending the top entries to the sink */
		rankFields = new HashMap<Integer,Integer>();

		// update the accumulated fields to include the fields which will eventually hold the aggregation counter info
		accumulatedFieldsInIndices = new int[numOfAccumulatedFields];
		accumulatedFieldsUnits = new int[numOfAccumulatedFields];
		accumulatedFieldsKinds = new CFField.Kind[numOfAccumulatedFields];
		for (int i=0; i < numOfAccumulatedFields; i++) {
			// the input id which is the running counter index
			CFField f = (CFField) agg.getAccumulators().getFields().get(i);
			int inId = f.getInindex();
			CFField.Kind kind = f.getAccumKind();
			int outId = accumulatedFieldsIndices[i];
			accumulatedFieldsInIndices[i] = inId;
			accumulatedFieldsUnits[i] = f.getUnitsFactor();
			accumulatedFieldsKinds[i] = kind;
			if (isDebugEnabled) logcat.debug("initializeFromAggregationSpec " + aggID + ": accumulator in ID "
					+ inId + " out ID " + outId + " kind " + kind + " units " + accumulatedFieldsUnits[i]);
			inIdByOutId.put(outId, inId);
			if (kind == CFField.Kind.rank) {
				rankFields.put(inId,outId);
			}
		}

		// create the parameters indexes list
		int pqidSize = numOfIdFields - topIdsList.size() + 1;
		pqidIndices = new int[pqidSize];
		// Starts at 1 because getTopBuckets fills slot 0 with the counter index.
		int j=1;
		for (int i=0; i < numOfIdFields; i++) {
			int idFieldOutInd = idFieldIndices[i];
			if (topIdsList.contains(idFieldOutInd)) {
				continue;
			}
			pqidIndices[j++] = idFieldOutInd;
		}

		// start the periodic checkpoint timer
		startAggTimer();
	}

	/**
	 * Processes a rdr line by adding it to an existing bucket or creating a new one if none fits.
	 * 
	 * @param seBoxIPAsInt
	 * 		The record source
	 * @param timeStamp
	 * 		The timestamp of the rdr line
	 * @param inRdrVals
	 * 		The rdr line broken up into an Object array
	 * @return
	 * 		always true
	 */
	@SuppressWarnings("unused")
	private boolean processTheRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {
		// /////////////////////////////////////////////////////////////////////////////////////////////
		// this part does things that are particular to this derived class. it handles pre and post 
		// transformations. etc... it should return an array to be processed by the below code.
		// /////////////////////////////////////////////////////////////////////////////////////////////
		Object[] rdrVals = doTheClosuresThing(inRdrVals);
	
		// One extra slot holds the record source when buckets are split by source too.
		Object[] idFieldValues = new Object[aggregateByRecordSourceToo ? 1 + numOfIdFields : numOfIdFields];
		// go through idIndices array and pick up relevant ID fields from
		// record.
		for (int i = 0; i < numOfIdFields; i++) {
			// rdrVals is the output record here, indexed by out index.
			idFieldValues[i] = rdrVals[idFieldIndices[i]];
		}
		// should we augment the bucket's field with the record source?
		if (aggregateByRecordSourceToo) {
			idFieldValues[numOfIdFields] = new Integer(seBoxIPAsInt);
		}
		// //////////////////////////////////////////////////////////////////////////////////////////////
		// look for the bucket in the buckets array using the current rdr
		// information. this part requires protection from conncurrency problems
		// //////////////////////////////////////////////////////////////////////////////////////////////
		SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);
		// now do the actual work
		doTheBucketThing(timeStamp, rdrVals, rdrId);
		return true;
	}
	
	private Object[] checkVSAFields(Object[] inRdrVals) {
		Object []rdrVals = inRdrVals;
		// The indicator at attr_index has to be a Long here, or the cast throws.
		int attrIndicator = ((Long)inRdrVals[attr_index]).intValue();
		int bitlocation = 0;
		int match = 0;
		for (int id:idFieldInIndices) {
			// Only identifier fields whose input index lies past attr_index are checked. For input
			// index attr_index+3, bit 2 (mask 0x4) of the indicator must be set. Any one cleared
			// bit drops the whole record.
			if((id > attr_index) && (id > attr_index)) {// vsa
				bitlocation = id - attr_index;
				match = (0x1) << (bitlocation - 1);
				
				if ((match & attrIndicator) == 0) {
					rdrVals = null;
				}
			}
		}
		return rdrVals;
	}

	@Override
	public boolean processRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {
		// check we got a valid tag  		
		if (intag == NUR_TAG_ID) {
			if ((inRdrVals != null) && (inRdrVals.length > attr_index)) { // nur vsa fields
				inRdrVals = checkVSAFields(inRdrVals);
				if (inRdrVals != null) {
					processingRDR(seBoxIPAsInt, timeStamp, inRdrVals);
				}
			}
		} else if (intag != NUR_TAG_ID) {
			processingRDR(seBoxIPAsInt, timeStamp, inRdrVals);
		}
		return true;
	}

	/*
	 * Processes the record and, in the old aggregation mode, a copy of it per totals set */
	public void processingRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals)
	{
		// /////////////////////////////////////////////////////////////////////////////////////////////
		// handle totals
		// if calculating for all, the totals are calculated per total set
		// /////////////////////////////////////////////////////////////////////////////////////////////
		
		Object []inRdrValsTotaled = null;
		

		if ((!newAggMode) && (totalsSetsList.size() > 0)) {
			inRdrValsTotaled = new Object[inRdrVals.length];
			// The copy is taken before the record is processed, so total sets start from the
			// untouched values.
			System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
		}

		// process the record itself, then the totals
		processTheRDR(seBoxIPAsInt, timeStamp, inRdrVals);
		if (!newAggMode) {
			for (Iterator<HashSet<Integer>> totalSetsIterator = totalsSetsList.iterator(); totalSetsIterator.hasNext();) {
				// create a new rdrVals for totals
				Set<Integer> totalSet = totalSetsIterator.next();
				for (Integer idx:totalSet) {
					// the incoming idx to be totaled
					int inIdx = inIdByOutId.get(idx);
					// the total value will depend on the incoming values data type
					if (inRdrValsTotaled[inIdx] instanceof String) {
						// Every record in a set maps its fields to the same "(total)" or -1, so
						// they collapse into one bucket per set.
						inRdrValsTotaled[inIdx] = STR_TOTAL_ID;
					} else {
						inRdrValsTotaled[inIdx] = NUM_TOTAL_ID;
					}
				}
				processTheRDR(seBoxIPAsInt, timeStamp, inRdrValsTotaled);
				// Restores the original values so each total set replaces only its own fields and
				// sets don't compound.
				System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
			}
		}
    }
    
    /**
     * Does the Topper-specific modifications to a rdr line. Currently handles closures.
     * 
     * @param rdrVals
     * 		a rdr line broken up into an Object array.
     * @return
     * 		The modified rdr line as an Object array.
     */
	@Override
    protected Object[] doTheClosuresThing(Object[] rdrVals) {
		// update the record size to fit all ID record field info, and accumulated info
		int outRdrSize = numOfIdFields + numOfAccumulatedFields;
		// The output record is indexed by out index, so every configured out index has to be below
		// numOfIdFields + numOfAccumulatedFields.
		Object []outRdrVals = new Object[outRdrSize];
		for (int i=0; i < numOfIdFields; i++) {
			int idxId = idFieldIndices[i];
			int inIdxId = inIdByOutId.get(idxId);
			ITransform transform = pretransformByOutId.get(idxId);
			if (transform != null) {
				outRdrVals[idxId] = transform.getTransformed(rdrVals[inIdxId]); 
			} else {
				outRdrVals[idxId] = rdrVals[inIdxId];
			}
		}
		// before processing we need to convert it to the correct data type.
		for(int i=0; i < numOfAccumulatedFields; i++) {
			int idxId = accumulatedFieldsIndices[i];
			int inIdxId = inIdByOutId.get(idxId);
			Object outVal = null;
			if (accumulatedFieldsKinds[i] == CFField.Kind.uniq_count) {
				if (this.disableUniqueCount == false) {
					// The uniq_count input must be a String. Its hash stands in for the value.
					outVal = new Long(Jenkins.JenkinsHash(((String)rdrVals[inIdxId]).getBytes()));
				} else {
					// let each value to have a weight of count = 1 to it.  
					// It is equivalent to make the uniq_count feature behave as count in the report.
					outVal = DFLT_UNIQUE_COUNT; 
				}
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.agg_period) {
				outVal = new Integer(period);
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.count) {
				outVal = new Long(0L);
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.rank) {
				// Rank accumulators are seeded with Short.MAX_VALUE, and the real rank is written
				// in getTopBuckets.
				outVal = new Long(LAST_RANK); // max rank
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.sum) {
				// ensure longs instead of integer compatibility
				Object val = rdrVals[inIdxId];
				if (val instanceof Integer) {
					// Integer sums are widened so every sum value is a Long.
					outVal = new Long(((Integer)val).longValue());
				} else {
					outVal = val;
				}
			} else {
				outVal = rdrVals[inIdxId];
			}
			outRdrVals[idxId] = outVal;
		}

		Iterator<?> i = closures.getClosures().iterator();
		while (i.hasNext()) {
			CFClosure c=(CFClosure)(i.next());
			Iterator<?> j = c.getClosureSpecs().iterator();
			while (j.hasNext()) {
				CFClosureSpec spec=(CFClosureSpec)(j.next());
				// Closures index the output record after pretransforms. contains uses equals, so
				// the equivalent values must share the field's type (an Integer never equals a
				// Long), which is why the debug branch logs class names. A later spec sees a value
				// an earlier spec already replaced.
				if(spec.getEquivValues().contains(outRdrVals[c.getField()])) {
					outRdrVals[c.getField()]=spec.getPrimaryvalue();
				} else if (isDebugEnabled) {
					logcat.debug("value " + outRdrVals[c.getField()] + "/" + outRdrVals[c.getField()].getClass().getName() + " not in equivs:");
					Iterator<?> k = spec.getEquivValues().iterator();
					while (k.hasNext()) {
						logcat.debug("equiv class = " + k.next().getClass().getName());
					}
				}
			}
		}
		return outRdrVals;
    }

    /**
     * Adds the rdr line to an existing bucket or creates a new one if none fits.
     * 
     * @param timeStamp
     * 		The timestamp of the rdr line
     * @param rdrVals
     * 		The rdr line broken up into an Object array
     * @param rdrId
     * 		The bucket id of the rdr line
     */
	@SuppressWarnings("unused")
    protected void doTheBucketThing(Date timeStamp, Object [] rdrVals, SimpleBucketID rdrId) {
		EnhancedBucket bucket = null;
		boolean oldBucket = true;
		// Lookup and insertion share the lock, so two records with the same id can't create two
		// buckets. A new bucket is seeded with its first record, so addRDRData runs only for
		// existing buckets.
		synchronized(bucketCollectionAccessLock) {
			bucket = (EnhancedBucket) buckets.get(rdrId);
			// if found, update it with the rest of the information
			if (bucket == null) {
				// no bucket, create a new one
				oldBucket = false;
				bucket = new EnhancedBucket(timeStamp, rdrVals, this);
				buckets.put(rdrId, bucket);
				// update the unique id fields map
				if( newAggMode ) {
					Object []idFieldValues = rdrId.getVals();
					Set<Object> idSet = null;
					for (int idField = 0; idField < numOfIdFields; idField++ ) {
						// Keyed by identifier position (0 to numOfIdFields-1), not by out index.
						// The record-source element is left out.
						idSet = uniqueIdFiledValsMap.get(idField);
						if( idSet == null ) {
							idSet = new HashSet<Object>();
							uniqueIdFiledValsMap.put(idField, idSet);
						}
						idSet.add(idFieldValues[idField]);
					}		
				}
			}
			
			if (oldBucket) 
			{
				bucket.addRDRData(timeStamp, rdrVals);
			}
		}
	}

  /**
	 * A place holder method for Topper to allow application specific handling
	 * of new buckets.
	 */
	@Override
	public void yooHoo() {
    }

	/* returns the buckets holding the top 'top' entries of every top-by counter
	 */
	private Set<EnhancedBucket> getTopBuckets(LinkedList<IBucket> bkts) {
		logcat.debug("getTopBuckets for " + aggID + ": starting");

		HashMap<PQID, ApproximateFrequencyCounter> topPQs = new HashMap<PQID, ApproximateFrequencyCounter>();
		Set<EnhancedBucket> s = new HashSet<EnhancedBucket>();
		int pqidSize = numOfIdFields - topIdsList.size() + 1;
		Object[] pqidValues = new Object[pqidSize];
		Object[] pqidValuesWithCounter = null;

		// Start a new priority queue
		ApproximateFrequencyCounter topPQ = null;
		EnhancedBucket bucket = null;
		// poll empties the caller's list while iterating.
		for (bucket = (EnhancedBucket) bkts.poll(); bucket != null; bucket = (EnhancedBucket) bkts.poll()) {
			Object[] rdrVals = bucket.getValues();
			for (int i=1; i < pqidSize; i++) {
				pqidValues[i] = rdrVals[pqidIndices[i]];
			}
			for (Integer topBy:topByList) {
				int topIdx = topBy; 
				pqidValuesWithCounter = new Object[pqidSize];
				System.arraycopy(pqidValues, 0, pqidValuesWithCounter, 0, pqidValues.length);
				pqidValuesWithCounter[0] = topIdx;
				// One queue is kept per counter and per combination of the non-topid identifier
				// values.
				PQID pqid = new PQID(pqidValuesWithCounter);
				if (isDebugEnabled) logcat.debug("doTheBucketThing " + aggID + ": pqid=" + pqid.hashCode());
				topPQ = topPQs.get(pqid);
				if (topPQ == null) {
					if (isDebugEnabled) logcat.debug("doTheBucketThing " + aggID + ": creating priority Q " + pqid);
					topPQ = new ApproximateFrequencyCounter(top);
					topPQs.put(pqid, topPQ);
				}
				// Every topby index must name a field holding a Long, or the cast throws.
				topPQ.updateFrequencyForKey(bucket, (Long)bucket.getValue(topIdx));
			}
		}
    	
		// collect the top entries of every priority Q so the sink can place them in a report
		for (PQID topPQKey:topPQs.keySet()) {
			topPQ = topPQs.get(topPQKey);


			Integer counterIdx = (Integer)topPQKey.getIdValue(0);
			// Make sure we set the correct rank in the rank field
			Integer rankIdx = rankFields.get(counterIdx);
			if (rankIdx != null) {
				int i = 0;
				Collection<?> buckets = topPQ.getSortedEntries().values();
				int size = buckets.size();
				for (EnhancedBucket bkt:(Collection<EnhancedBucket>)buckets) {
					// Ranks count down in sorted order, so with 3 entries the first gets 2 and the
					// last gets 0. A bucket in several queues keeps the rank from the last queue
					// visited.
					bkt.updateValue(rankIdx, size-(i+1));
					i++;
					s.add(bkt);
				}
			} else {
				// The set drops buckets that appear in several queues.
				s.addAll((Collection<? extends EnhancedBucket>) (Collection) topPQ.getSortedEntries().values());
			}
		}

		logcat.debug("getTopBuckets for " + aggID + ": ending");
		return s;
	}

	private void reset() {
		buckets.clear();
		uniqueIdFiledValsMap.clear();
	}

	@Override
	public void checkpointAllBuckets() {
		if (newAggMode) {
			computeTopsAndCheckPoint();
		} else {
			// take a snapshot of the buckets and start a new aggregation period
			LinkedList<IBucket> oldBuckets = null;
			synchronized(bucketCollectionAccessLock) {
				// Snapshot and reset happen under one lock, so any record arriving afterwards
				// lands in the next period.
				oldBuckets = new LinkedList<IBucket>(buckets.values());
				reset();
			}
			// write the top 'top' entries of the snapshot to the sink
			checkPointTopBuckets(oldBuckets);
		}
	}

	private void computeTopsAndCheckPoint() {
		Map<SimpleBucketID, IBucket> oldBkts = null;
		Map<Integer,Set<Object>> oldUniqueIdFiledValsMap = null;
		synchronized( bucketCollectionAccessLock ) {
			// Copies are taken before reset clears the live maps.
			oldBkts = new HashMap<SimpleBucketID, IBucket>(buckets);
			oldUniqueIdFiledValsMap = new HashMap<Integer,Set<Object>>(uniqueIdFiledValsMap); 
			reset();
		}

		Map<SimpleBucketID, IBucket> bucketsToInsert = new HashMap<SimpleBucketID, IBucket>();
		List<Set<Integer>> totalSetListWithTopId = new ArrayList<Set<Integer>>();
		List<Set<Integer>> totalSetListNoTopId = new ArrayList<Set<Integer>>(); 
		for(Iterator<?> totalSetsIterator = totalsSetsList.iterator(); totalSetsIterator.hasNext();) {
			Set<Integer> totalSet = (HashSet<Integer>)totalSetsIterator.next();
			boolean hasTopId = false;
			for (Integer topId:topIdsList) {
				if (totalSet.contains(topId)) {
					hasTopId = true;
					break;
				}
			}
			if (hasTopId) {
				totalSetListWithTopId.add(totalSet);
			} else {
				totalSetListNoTopId.add(totalSet);
			}
		}
		calcTopTotals(oldBkts, oldUniqueIdFiledValsMap, totalSetListWithTopId, bucketsToInsert);
		calcTops(oldBkts, oldUniqueIdFiledValsMap, totalSetListNoTopId, bucketsToInsert);
	}

	private void calcTops(Map<SimpleBucketID, IBucket> oldBkts,
			Map<Integer, Set<Object>> oldUniqueIdFiledValsMap,
			List<Set<Integer>> totalSetListNoTopId,
			Map<SimpleBucketID, IBucket> bucketsToInsert) {
	}

	private void calcTopTotals(Map<SimpleBucketID, IBucket> oldBkts,
			Map<Integer, Set<Object>> oldUniqueIdFiledValsMap,
			List<Set<Integer>> totalSetListWithTopId,
			Map<SimpleBucketID, IBucket> bucketsToInsert) {
		for(Set<Integer> totSet : totalSetListWithTopId) {
		}
	}

	/**
	 * Sends the top buckets, or all buckets when no top is configured, to the sink
	 * 
	 * @param oldBuckets 
	 * 		A snapshot of the buckets currently stored
	 */
	@SuppressWarnings("unchecked")
	private void checkPointTopBuckets(LinkedList oldBuckets) {
		Date date = new Date();

		logcat.info(aggID + ": checkpointing start on " + date.toString());
		int all_buckets_size = oldBuckets.size();
    	
		Set<EnhancedBucket> bkts = null;

		synchronized(oldBuckets) {
			// Everything is sent when no topby counter is set or top is unlimited.
			if ((topByList.size() == 0) || (top == Integer.MAX_VALUE)) {
				// Handle everything case
				if (logcat.isInfoEnabled()) logcat.info(aggID + ": checkpointing all buckets." + " Top = " + top + ", topByList Size = " + topByList.size());
				bkts = new HashSet<EnhancedBucket>();
				bkts.addAll(oldBuckets);
			} else {
				// getTopBuckets leaves oldBuckets empty.
				bkts = getTopBuckets(oldBuckets);
			}
		}
		oldBuckets = null;
    	
		if (logcat.isInfoEnabled()) logcat.info(aggID + ": checkpointing " + bkts.size()
				+ " top buckets out of " + all_buckets_size);
    	
		// Update the check point time and send. The bucket data no longer changes at this point,
		// so the post transforms are applied here.
		for(EnhancedBucket bkt : bkts) {
			bkt.updateCheckpointReasonAndTime((short) 5);
			bkt.setLastTimeStamp(date);

			ITransform transform = null;
			Object val = null;
			Object transformed = null;
			for(Integer idx:posttransformByOutId.keySet()) {
				transform = posttransformByOutId.get(idx);
				val = bkt.getValue(idx);
				if (transform != null) {
					transformed = transform.getTransformed(val);
					if (isDebugEnabled) logcat.debug("checkpointAllBuckets - value " + val + " of index " + idx + " postransformed to " + transformed); 
					// Post transforms overwrite the bucket's values once, just before sending.
					bkt.updateValue(idx, transformed);
				} // otherwise leave the value as it is
			}
			sink.processBucket(outtag, bkt);
		}
    	
		// Flushed once after all buckets are written.
		sink.flushOutput(outtag);
		logcat.info(aggID + ": done checkpointing all buckets due to request");
	}

	/**
	 * @return the accumulatedFieldsKinds
	 */
	@Override
	public CFField.Kind []getAccumulatedFieldsKinds() {
		return accumulatedFieldsKinds;
	}

	/**
	 * @return the accumulatedFieldsUnits
	 */
	@Override
	public int []getAccumulatedFieldsUnits() {
		return accumulatedFieldsUnits;
	}

	/**
	 * @return the disableUniqueCount
	 */
	@Override
	public boolean isDisableUniqueCount() {
		return disableUniqueCount;
	}

}
