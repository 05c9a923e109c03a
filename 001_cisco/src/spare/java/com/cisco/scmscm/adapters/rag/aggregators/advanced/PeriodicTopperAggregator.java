/*
 * Aggregates incoming records into buckets keyed by configured identifier fields, and on a
 * fixed-minute timer emits either every bucket or only the top buckets per counter.
 * initializeFromAggregationSpec builds the output-id to input-index maps, the transforms, the
 * totals sets and the priority-key layout, then starts the timer. Records flow processRDR →
 * processingRDR → processTheRDR → doTheClosuresThing → doTheBucketThing, and processBucket feeds a
 * bucket's values in directly. At checkpoint the bucket map is swapped out and reset, a selection
 * is made, and buckets go either to re-bucketing aggregators (video outtag) or, post-transformed,
 * to the sink. bucketCollectionAccessLock guards the buckets, the distinct-value map and the video
 * counters, which record threads and the timer thread share.
 */
package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import com.cisco.scmscm.adapters.rag.IAggregator;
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
import com.cisco.scmscm.adapters.rag.transforms.VideoMonitoringMappingId;
import com.cisco.scmscm.util.Jenkins;

import java.io.IOException;
import java.lang.reflect.Array;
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

public class PeriodicTopperAggregator extends SimpleAggregator {
    
    /**
     * Value stored for every uniq_count accumulator when unique counting is disabled, instead of a
     * hash of the field.
     */
    static final long DFLT_UNIQUE_COUNT = 1;
    
	/**
	 * Aggregation period in minutes, the first entry of the period spec; it sets the timer rate
	 * and is the value placed in agg_period accumulators.
	 */
	private int period;   
	/**
	 * Absolute time of the first checkpoint, parsed from the optional second entry of the period
	 * spec; null means align to the next period boundary.
	 */
	private Date firstRun=null;
	/**
	 * Capacity each top counter is created with; Integer.MAX_VALUE (from a configured -1) makes
	 * the checkpoint emit every bucket.
	 */
	private int top;    
	/**
	 * Tag ids compared against intag and outtag to choose the attribute-bitmask filter, the video
	 * filter and the QoE checks below.
	 */
	private long NUR_TAG_ID = 4042321920L;
	private long VIDEO_TAG_ID = 4042323072L;
	private long VIDEO_QOE_TAG_ID = 71094;
	/**
	 * Bucket value indices read at a QoE checkpoint; a bucket whose value at either index is zero
	 * is discarded rather than written.
	 */
	private int qoeVideoCountIndex = 5;
	private long qoeDbSkipVideoCount = 0;
	private int weightedQoeRateIndex = 6;
	private long qoeDbSkipRate = 0;
	/**
	 * Output ids of id fields left out of the top-list key, so buckets differing only in these
	 * fields compete in one top list.
	 */
	private HashSet<Integer> topIdsList;
	private int[] idFieldInIndices;
	/**
	 * Output ids of the non-top id fields, in id-field order, from slot 1 on; slot 0 stays unused
	 * here because getTopBuckets puts the top-by index there.
	 */
	private int[] pqidIndices;
	private int[] accumulatedFieldsInIndices;
	/**
	 * Indexed by output id across id and accumulated fields; true entries become the skip list
	 * attached to each emitted bucket.
	 */
	private boolean[] skipFieldsInIndices;
	private int[] accumulatedFieldsUnits;
	private CFField.Kind[] accumulatedFieldsKinds;
	/**
	 * Output indices of the counters by which top lists are built; each one gives its own family
	 * of top lists.
	 */
	HashSet<Integer> topByList;
	/**
	 * Each set holds output ids whose values are replaced by a total marker when a record is
	 * re-fed in old mode.
	 */
	List<HashSet<Integer>> totalsSetsList;
	/**
	 * Maps a rank accumulator's inindex to its output id; getTopBuckets looks it up by top-by
	 * index, so a rank field ranks the counter whose index equals its inindex.
	 */
	private HashMap<Integer,Integer> rankFields ;
	private HashMap<Integer,Integer> inIdByOutId;
	private HashMap<Integer,ITransform> pretransformByOutId;
	private HashMap<Integer,ITransform> posttransformByOutId;
	/**
	 * Initial value of every rank accumulator; it is overwritten only for buckets passed through a
	 * ranked top list, so buckets emitted when all buckets are checkpointed keep it.
	 */
	private final int LAST_RANK = 32767 ;
	private boolean isDebugEnabled = false;
	/**
	 * Input index of the field that must be present and not "n/a" for a record to count toward the
	 * video outtag.
	 */
	private int Video_Field =25;
	/**
	 * Timestamp of the most recent record passed to processTheRDR.
	 */
	private Date time;
	/**
	 * Per-period counts of records accepted and skipped by the video filter, updated under
	 * bucketCollectionAccessLock and reduced at checkpoint.
	 */
	private long rdrProcessedForVideo = 0;
	private long rdrSkippedForVideo = 0;
	/**
	 * Video counts that are read, logged and zeroed when a QoE checkpoint is logged.
	 */
	public static long qoeSkipVideoCount = 0;
	public static long qoeVideoCount = 0;
	/**
	 * Markers written into the fields of a totals set: the string form for String values, the
	 * number otherwise.
	 */
	final String STR_TOTAL_ID = "(total)";
	final int NUM_TOTAL_ID = -1;
	/**
	 * When true, records are not re-fed per totals set, distinct id values are tracked in
	 * uniqueIdFiledValsMap, and checkpoints go through computeTopsAndCheckPoint.
	 */
	private boolean newAggMode;
	/**
	 * Keyed by the position of an id field (0 to numOfIdFields-1), not its output id; holds each
	 * value seen when a new bucket is created in the current period and is cleared by reset.
	 */
	private Map<Integer, Set<Object>> uniqueIdFiledValsMap = new HashMap<>();
	private boolean disableUniqueCount;
	
	public PeriodicTopperAggregator(boolean aggMode, boolean disableUniqueAgg) {  
	    // Debug state is read once here, so later changes to the logger level do not affect the
	    // debug guards.
	    isDebugEnabled = logcat.isDebugEnabled();
	    newAggMode = aggMode;
	    disableUniqueCount = disableUniqueAgg;
	}

	/*
	 * Implementation of the aggregation timer task. This being a separate
	 * class eliminates the need for making a callback to the aggregator.  The timer
	 * simply calls checkpointAllBuckets
	 */
	private final class AggTimerTask extends TimerTask {
    	/*
    	 * run method of timer task - checkpoints all the buckets of the aggregator
    	 */
        @Override
		public void run() {
        	// Runs on the Timer's own thread, concurrently with record processing; the
        	// lock-protected swap in checkpointAllBuckets keeps the two apart.
        	checkpointAllBuckets();
    	}
    } // end of timer task class   	
	/**
	 * Format of the optional first-run time in the period spec, also used to log it.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	/**
	 * Set up a timer task to periodically write out ready buckets.
	 * 
	 * The time is based on the period - e.g. if the period is 15 minutes,
	 * the timer will pop on 15 minute boundaries
	 * 
	 */
	private void startAggTimer() {
			  AggTimerTask aggTask = null;
			  int baseInterval = period;

			  /*
			   * start the aging timer task
			   */
			  aggTask = new AggTimerTask();
			  // The timer thread is a daemon named after aggID, so it does not keep the JVM alive.
			  Timer aggTimer = new Timer(aggID, true);
			  if (firstRun == null) {
			  	// For example, a 15-minute period with no first run schedules the first checkpoint
			  	// on the next quarter hour, then every 15 minutes.
			  	long delay =calcAggDelay(baseInterval);

			  	logcat.info("startAggTimer " + aggID + " - base interval is " + baseInterval + ", " +
			  			"delay time is " + delay);
			  	
	 			  // period is in minutes, so the rate is converted to milliseconds: 15 becomes
	 			  // 900000.
	 			  aggTimer.scheduleAtFixedRate(aggTask, delay, baseInterval * 60 * 1000);
 			  } else {
			  	logcat.info("startAggTimer for " + aggID + " - base interval is " + baseInterval + ", " +
			  			"first run is " + formatter.format(firstRun));

	 			  // With an absolute first run, Timer's fixed-rate scheduling runs missed
	 			  // executions right away if that time has already passed.
	 			  aggTimer.scheduleAtFixedRate(aggTask, firstRun, baseInterval * 60 * 1000);
			  }
 			  logcat.info("startAggTimer - started timer task");
	}	
	
	/**
	 * Computes milliseconds until the next multiple of aggInterval minutes past the hour; only
	 * minute, second and millisecond are used, so the hour is ignored.
	 */
	private long calcAggDelay(int aggInterval) {
		// calculate delay before the first checkpoint
		// delay will be time + interval mod interval
		Calendar c = Calendar.getInstance();
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		int millis = c.get(Calendar.MILLISECOND);		
		long msAggInterval = 60000 * aggInterval;
		// For example, interval 15 at mm:ss 07:30.000 gives 450000 ms elapsed, 450000 mod 900000
		// is 450000, so the delay is 450000 ms (7.5 minutes); exactly on a boundary the delay is a
		// full interval, not zero.
		long delay = (msAggInterval - ((minute*60 + second)*1000 + millis) % msAggInterval);
		if (isDebugEnabled)
			logcat.debug("agg REQUESTED begin delay (in minutes): " + delay/60000);
		return delay;
	}
	
	@Override
	public void initializeFromAggregationSpec(CFAggregation agg){
		// The base class is initialized first; numOfIdFields, idFieldIndices and the other fields
		// used below but not declared here are inherited.
		super.initializeFromAggregationSpec(agg);

	    String sched = agg.getPeriod();
	    if (sched != null) {
		    // The spec is "minutes" or "minutes,MM/dd/yyyy HH:mm:ss"; a bad date is logged and
		    // leaves firstRun unchanged, while a non-numeric minutes entry throws
		    // NumberFormatException out of this method.
		    String[] sched_params = sched.split(",");
			period = Integer.parseInt(sched_params[0]);
			if (sched_params.length > 1) {
			    try {
			        firstRun = formatter.parse(sched_params[1]);
			    }
			    catch (ParseException e) {
			        logcat.error("initializeFromAggregationSpec " + aggID +  
			                ":  parsing period 1st run failed", e);
			    }
			}
			else
			    firstRun = null;
	    }
	    // period must be supplied in aggregation definition file 

		if (agg.getTop() == -1) {
			top = Integer.MAX_VALUE;
		} else {
			top = agg.getTop();
		}
		// topby and topid are comma-separated lists decoded with Integer.decode, so "0x1A" and
		// "26" name the same index; an absent attribute gives an empty set.
		topByList = new HashSet<>();
		String[] topByIdxs = new String[0];
		String topBy = agg.getTopby();
		if (topBy != null)
			topByIdxs = topBy.split(",");

		// convert IDs to integers and add to a set of IDs
		for(int idx = 0; idx < topByIdxs.length; idx++)
			topByList.add(Integer.decode(topByIdxs[idx]));
		
		topIdsList = new HashSet<>();
		String[] topIdxs = new String[0];
		String topId = agg.getTopid();
		if (topId != null)
			topIdxs = topId.split(",");
		
		for(int idx = 0; idx < topIdxs.length; idx++)
			topIdsList.add(Integer.decode(topIdxs[idx]));		
		
		inIdByOutId = new HashMap<>();
		pretransformByOutId = new HashMap<>();
		posttransformByOutId = new HashMap<>();
		CFField field = null;
		String strTransform = null;
		Class c = null;
		Method m = null;
		ITransform transform = null;		
		// get the identification connected information
		idFieldInIndices = new int[numOfIdFields] ;
		skipFieldsInIndices = new boolean [numOfIdFields + numOfAccumulatedFields] ;
		for (int i = 0; i < numOfIdFields; i++) {
			int outId = idFieldIndices[i];
			field = (CFField) agg.getBucketIdent().getFields().get(i);
			int inId = field.getInindex();
			idFieldInIndices[i] = inId;
			skipFieldsInIndices[outId] = field.getSkip();
			if (isDebugEnabled)
				logcat.debug("initializeFromAggregationSpec " + aggID +  ": identifier in ID " + inId + " out ID " + outId);
			inIdByOutId.put(outId, inId);
			strTransform = field.getPosttransform();
			if (strTransform != null) {
				m = null;
				transform = null;
				// Any reflection failure only prints a stack trace; the transform is then stored
				// as null, and a null post-transform is ignored at checkpoint.
				try {
					c = Class.forName(strTransform);
					m = c.getDeclaredMethod("getTransform",null);
					} 
				catch (SecurityException e) {
					e.printStackTrace();
					} 
				catch (NoSuchMethodException e) {
					e.printStackTrace();
					}			
				catch (ClassNotFoundException e) {
					e.printStackTrace();
					}
				try {
					if (m != null)
						transform = (ITransform) m.invoke(null, null);
					} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					}
				catch (IllegalAccessException e) {
					e.printStackTrace();
					} catch (InvocationTargetException e) {
					e.printStackTrace();
					}
			
				posttransformByOutId.put(outId, transform);
			}
			strTransform = field.getPretransform();
			if (strTransform != null) {
				m = null;
				transform = null;
				// A null pre-transform makes doTheClosuresThing copy the raw input value.
				try {
					c = Class.forName(strTransform);
					m = c.getDeclaredMethod("getTransform",null);
					} 
				catch (SecurityException e) {
					e.printStackTrace();
					} 
				catch (NoSuchMethodException e) {
					e.printStackTrace();
					}			
				catch (ClassNotFoundException e) {
					e.printStackTrace();
					}
				try {
					if (m != null)
						transform = (ITransform) m.invoke(null, null);
					} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					}
				catch (IllegalAccessException e) {
					e.printStackTrace();
					} catch (InvocationTargetException e) {
					e.printStackTrace();
					}
			
				pretransformByOutId.put(outId, transform);
			}
		}

		// Totals sets hold output ids from each totals entry's comma-separated set, parsed with
		// Integer.valueOf, so unlike topby no hex form is accepted.
		totalsSetsList = new LinkedList<>();
		List<CFTotal> cftotals = new ArrayList<>();
		HashSet<Integer> hs; 
		if (agg.getBucketIdent().getTotals() != null && agg.getBucketIdent().getTotals().getTotals() != null) {
			cftotals = agg.getBucketIdent().getTotals().getTotals();
		}
		String[] idxs = new String[0];
		for(CFTotal totalSet : cftotals) {
			hs = new HashSet<>();
			idxs = totalSet.getSet().split(",");
			for (int idx = 0; idx < idxs.length; idx++)
				hs.add(Integer.valueOf(idxs[idx]));
			totalsSetsList.add(hs);
		}

		// get the accumulated fields if any
		rankFields = new HashMap<>();
		accumulatedFieldsInIndices = new int[numOfAccumulatedFields] ;
		accumulatedFieldsUnits = new int[numOfAccumulatedFields] ;		
		accumulatedFieldsKinds = new CFField.Kind[numOfAccumulatedFields];
		// Accumulator output ids share skipFieldsInIndices and inIdByOutId with the id fields, so
		// all output ids must lie below numOfIdFields plus numOfAccumulatedFields.
		for (int i = 0; i < numOfAccumulatedFields; i++) {
			CFField f = (CFField) agg.getAccumulators().getFields().get(i);
			int inId = f.getInindex();
			CFField.Kind kind = f.getAccumKind();
			int outId = accumulatedFieldsIndices[i]; 
			accumulatedFieldsInIndices[i] = inId;
			accumulatedFieldsUnits[i] = f.getUnitsFactor();
			accumulatedFieldsKinds[i] = kind; 
			skipFieldsInIndices[outId] = f.getSkip();
			if (isDebugEnabled)
				logcat.debug("initializeFromAggregationSpec " + aggID +  ": accumulator in ID " + inId + " out ID " + outId + " kind " + kind + " units " + accumulatedFieldsUnits[i]);
			inIdByOutId.put(outId, inId);
			if (kind == CFField.Kind.rank)
				rankFields.put(inId, outId);
		}
		
		// slot 0 of the priority queue id holds the top-by index, the rest the non-top id fields
		int pqidSize = numOfIdFields - topIdsList.size() + 1;
		pqidIndices = new int[pqidSize];
		int idFieldOutInd,j = 1;
		
		for (int i = 0; i < numOfIdFields; i++) {
			idFieldOutInd = idFieldIndices[i];
			if (!topIdsList.contains(idFieldOutInd)) {
				pqidIndices[j] = idFieldOutInd;
				j++;
			} 
		}
		
		
		// Outtags listed in aggTimerDisabledTags get no timer and are checkpointed only when
		// checkpointAllBuckets is called explicitly.
		if (!RAGAdapter.aggTimerDisabledTags.contains(outtag)) {
			startAggTimer();
		}
	}

	/**
	 * Maps the record to output layout, builds the bucket key from the id fields (plus the source
	 * IP as a last element when aggregateByRecordSourceToo), and adds the record to that bucket.
	 */
	private boolean processTheRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {
			Object[] rdrVals = doTheClosuresThing(inRdrVals);
			// Id values are read after closures have run, so raw values merged by a closure land
			// in one bucket.
			Object[] idFieldValues = new Object[aggregateByRecordSourceToo? 1 + numOfIdFields : numOfIdFields];
			for (int i = 0; i < numOfIdFields; i++) {
				idFieldValues[i] = rdrVals[idFieldIndices[i]];
			}
	    	
	    	if (aggregateByRecordSourceToo)
	    		idFieldValues[numOfIdFields] = new Integer(seBoxIPAsInt);
	    	
	    	SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);
	    	// lookup the bucket identified by the id
	    	// -- if not found create one and add the rdr information to it
	    	// -- if found only add the rdr data to it
	    	
	    	time = timeStamp;
	    	
            doTheBucketThing(timeStamp, rdrVals, rdrId);
            	    
	        return true;
	}
	
	@Override
    public boolean processBucket(EnhancedBucket bkt) { 
		Date time = new Date(System.currentTimeMillis());
		int seBoxIPAsInt = 0;        
		Object[] inRdrVals = bkt.getValues(); 
		Object[] inRdrValsTotaled = null;
		inRdrValsTotaled = null;
		if (totalsSetsList.size() > 0) {
			inRdrValsTotaled = new Object[inRdrVals.length];
			System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
		}
		processTheRDR(seBoxIPAsInt, time, inRdrVals);
		
    	return true;
    }
	
	private int attr_index = RAGAdapter.attrIndex + RAGAdapter.attrShift;
	private boolean isVideoQoeEnabled = RAGAdapter.video_qoe;
	
	/**
	 * Returns the record, or null when any id field whose input index is beyond attr_index has its
	 * flag bit clear in the attribute indicator.
	 */
	private Object[] checkVSAFields(Object[] inRdrVals){
		Object[] rdrVals = inRdrVals;
		// The indicator must be a Long; any other type throws ClassCastException.
		int attrIndicator = ((Long)inRdrVals[attr_index]).intValue();
		int bitlocation = 0;
		int match = 0;
		for(int id : idFieldInIndices){
			if(id > attr_index){
				if(id > attr_index){
					bitlocation = (int)(id - attr_index);
					// For example, attr_index 10 and id input index 13 give bitlocation 3 and mask
					// 4, so bit 2 of the indicator must be set.
					match = (1 << (bitlocation-1));
					if((match & attrIndicator) == 0){rdrVals = null;}
				}
			}
		}
		return rdrVals;
	}
	
	/**
	 * Records with intag NUR_TAG_ID are dropped when null or no longer than attr_index, or
	 * filtered by attribute bits. Other intags pass straight through for a non-video outtag. For
	 * the video outtag they need a non-null Video_Field other than "n/a" in any case. Always
	 * returns true.
	 */
	@Override
	public boolean processRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {
		// RDRs with the subscriber attribute tag id are filtered by their attribute bitmask
		if(intag == NUR_TAG_ID && (inRdrVals != null && inRdrVals.length > attr_index)){
			// check for every bit field if it is set
			  inRdrVals = checkVSAFields(inRdrVals);
			if(inRdrVals != null)
				processingRDR(seBoxIPAsInt, timeStamp, inRdrVals);
		}else if(intag != NUR_TAG_ID){
			
			if(outtag != VIDEO_TAG_ID){
				processingRDR(seBoxIPAsInt, timeStamp,inRdrVals);
			}
			
			// A null Video_Field value drops the record without touching either video counter.
			if(outtag == VIDEO_TAG_ID && inRdrVals[Video_Field] != null){
				if(!inRdrVals[Video_Field].toString().equalsIgnoreCase("n/a")){
					processingRDR(seBoxIPAsInt, timeStamp,inRdrVals);
					// The counters share the bucket lock because the checkpoint thread reads and
					// reduces them.
					synchronized (bucketCollectionAccessLock) {
						rdrProcessedForVideo++;
					}
				}
				else{
					synchronized (bucketCollectionAccessLock) {
						rdrSkippedForVideo++;
					}
				}
			}
		}
		return true;
	}
	
	 /**
	  * In old mode the record is processed once as is and then once per totals set with that set's
	  * fields replaced by markers, producing roll-up buckets alongside the detailed ones.
	  */
	 public void processingRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {
		Object[] inRdrValsTotaled = null;
		
		 if (!newAggMode) {
             inRdrValsTotaled = null;
             if (totalsSetsList.size() > 0) {
                     inRdrValsTotaled = new Object[inRdrVals.length];
                     // The copy is the working array for totals; inRdrVals is used to restore it
                     // after each set.
                     System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
             }
     }
		processTheRDR(seBoxIPAsInt, timeStamp, inRdrVals);
		if (!newAggMode) {
         for (Set<Integer> totalSet : totalsSetsList) {
                 for (Integer idx : totalSet) {
                         // Totals sets hold output ids, so each is mapped to its input index
                         // before replacement; for example, set {1} with output 1 read from input
                         // 4 holding "abc" feeds a second record with "(total)" at index 4.
                         int inIdx = inIdByOutId.get(idx);
                         if (inRdrValsTotaled[inIdx] instanceof String)
                                 inRdrValsTotaled[inIdx] = STR_TOTAL_ID;
                         else
                                 inRdrValsTotaled[inIdx] = NUM_TOTAL_ID;
                 }
                 processTheRDR(seBoxIPAsInt, timeStamp, inRdrValsTotaled);
                 //recover the original values
                 System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
          }
		 }
	 }
   
	/**
	 * Builds the output record indexed by output id: id fields are copied or pretransformed from
	 * their input index, accumulators are seeded by kind, then closures are applied.
	 */
	@Override
    protected Object[] doTheClosuresThing(Object[] rdrVals) {
		
		int outRdrSize = numOfIdFields + numOfAccumulatedFields;
    	Object[]outRdrVals = new Object[outRdrSize];
		int idxId,inIdxId;
    	for (int i = 0; i < numOfIdFields; i++) {
    		idxId = idFieldIndices[i];
    		inIdxId = inIdByOutId.get(idxId);
    		ITransform transform = pretransformByOutId.get(idxId);
    		if (transform != null) { 
				 if (transform instanceof VideoMonitoringMappingId) {
					 // This transform is looked up by "inputIndex-value", for example "7-42" for
					 // value 42 at input index 7; the field must hold a Long.
					 String fieldId_Val = inIdxId + "-" + ((Long) rdrVals[inIdxId]).longValue();
					 Object converted_value = transform.getTransformed(fieldId_Val);
					 outRdrVals[idxId] = converted_value;
				 } else {
					 outRdrVals[idxId] = transform.getTransformed(rdrVals[inIdxId]);
				 }
			} 
    		else
    			outRdrVals[idxId] = rdrVals[inIdxId];
    			
    	}
    	Object outVal = null;
    	for (int i = 0; i < numOfAccumulatedFields; i++){
    		idxId = accumulatedFieldsIndices[i];
    		inIdxId = inIdByOutId.get(idxId);
    		// uniq_count holds a hash of the string's bytes (the field must be a String); with
    		// unique counting disabled every record gives 1.
    		if (accumulatedFieldsKinds[i] == CFField.Kind.uniq_count) {
    			if(!disableUniqueCount) {
    	            outVal = new Long(Jenkins.JenkinsHash(((String)rdrVals[inIdxId]).getBytes()));
    			} else {
    				outVal = DFLT_UNIQUE_COUNT;
    			}
    		} else if (accumulatedFieldsKinds[i] == CFField.Kind.agg_period){
    		    outVal = new Integer(period);
     		} else if (accumulatedFieldsKinds[i] == CFField.Kind.count){
     		    // count and bit_rate start at 0 here rather than taking an input value.
     		    outVal = new Long(0);
     		}
    		// rank is assigned when the top buckets are computed at checkpoint time
    		else if (accumulatedFieldsKinds[i] == CFField.Kind.rank)
    			outVal = new Long(LAST_RANK);
    		else if (accumulatedFieldsKinds[i] == CFField.Kind.sum) {
    			Object val = rdrVals[inIdxId];
				// Integer sums are widened to Long; any other type is stored as read.
				if (val instanceof Integer)
					outVal = new Long(((Integer)val).longValue());
				else
					outVal = val;
    		}
    		else if (accumulatedFieldsKinds[i] == CFField.Kind.bit_rate){
    		    outVal = new Long(0);	
    		}
    		else if (accumulatedFieldsKinds[i] == CFField.Kind.rebkt_agg_period)
    			outVal = rdrVals[inIdxId];
    		else
    			outVal = rdrVals[inIdxId];
    		
    		outRdrVals[idxId] = outVal;
    	}
    	
    	CFClosure c;
    	CFClosureSpec spec;
    	for (Iterator closureIterator = closures.getClosures().iterator(); closureIterator.hasNext();) {
    		c = (CFClosure) closureIterator.next();
    		for (Iterator specIterator = c.getClosureSpecs().iterator(); specIterator.hasNext();) {
    			spec = (CFClosureSpec) specIterator.next();
    			// When the field's value is in a spec's equivalence set it is replaced by that
    			// spec's primary value; specs run in order, so a later spec sees the value an
    			// earlier one wrote.
    			if (spec.getEquivValues().contains(outRdrVals[c.getField()])) {
    				outRdrVals[c.getField()] = spec.getPrimaryvalue();
    			}
    			else if (isDebugEnabled) {
    				logcat.debug("value " + outRdrVals[c.getField()] + "/" + outRdrVals[c.getField()].getClass().getName() + " not in equivs:");
    				for (Iterator equivIterator = spec.getEquivValues().iterator(); equivIterator.hasNext();)
    					logcat.debug("equiv class = " + equivIterator.next().getClass().getName());
    			}
    		}
    	}
    	return outRdrVals;
    }
    
    /**
     * Looks up or creates the bucket for rdrId under the lock; a new bucket takes rdrVals as its
     * first record, so addRDRData is called only for buckets that already existed.
     */
    protected void doTheBucketThing(Date timeStamp, Object[] rdrVals,SimpleBucketID rdrId){
        EnhancedBucket bucket = null;
        boolean oldBucket = true;
        
    	synchronized(bucketCollectionAccessLock) {
            bucket = (EnhancedBucket)buckets.get(rdrId);
            if (bucket == null) {
            	oldBucket = false;
                // create a new one
            	bucket = new EnhancedBucket(timeStamp, rdrVals,this);
                buckets.put(rdrId, bucket);
                // In new mode each id field's value is recorded, by field position, when a bucket
                // with it is created.
                if(newAggMode) {
                	Object idFieldValues[] = rdrId.getVals();
                	Set<Object> idSet = null;
                    for (int idField=0 ; idField < numOfIdFields; idField++) {
                        idSet = uniqueIdFiledValsMap.get(idField);
                        if (idSet == null) {
                            idSet = new HashSet<>();
                            uniqueIdFiledValsMap.put(idField, idSet);
                        }
                        idSet.add(idFieldValues[idField]);
                    }
                }
            }
    	}
      
    	// addRDRData runs after the lock has been released.
    	if (oldBucket)
            // and aggregate
            bucket.addRDRData(timeStamp, rdrVals);
    }
    
	@Override
    public void yooHoo() {
    }    
	
	/**
	 * Drains bkts (poll empties the list) into one frequency counter per key of [top-by index,
	 * non-top id values], each created with top, and returns the union of their sorted entries.
	 */
	private Set<EnhancedBucket> getTopBuckets(LinkedList<IBucket> bkts) {
		logcat.debug("getTopBuckets for " + aggID + ": starting");
		HashMap<PQID,ApproximateFrequencyCounter> topPQs = new HashMap<>();
		Set<EnhancedBucket> s = new HashSet<>();
		EnhancedBucket bucket;
		int pqidSize = numOfIdFields - topIdsList.size() + 1;
		Object[] pqidValues = new Object[pqidSize];
		Object[] pqidValuesWithCounter = null;
		PQID pqid;
		ApproximateFrequencyCounter topPQ = null;
		Object[] rdrVals;
		
		for (bucket = (EnhancedBucket) bkts.poll(); bucket != null; bucket = (EnhancedBucket) bkts.poll()) {
			rdrVals = bucket.getValues();
			// Slot 0 is skipped; it is set per top-by index below, so the same id values give one
			// key per counter.
			for (int i = 1; i < pqidSize; i++)  
				pqidValues[i] = rdrVals[pqidIndices[i]];

			
			for (int topIdx : topByList) {
				pqidValuesWithCounter = new Object[pqidSize]; 
				System.arraycopy(pqidValues, 0, pqidValuesWithCounter, 0, pqidValues.length);
				pqidValuesWithCounter[0] = topIdx;
				pqid = new PQID(pqidValuesWithCounter);
				if (isDebugEnabled)
					logcat.debug("doTheBucketThing " + aggID + ": pqid=" + pqid.hashCode());
				topPQ = topPQs.get(pqid);
				if (topPQ == null) {
					if (isDebugEnabled)
						logcat.debug("doTheBucketThing " + aggID + ": creating priority Q " + pqid);
					topPQ = new ApproximateFrequencyCounter(top);
					topPQs.put(pqid, topPQ);
				}
				// The bucket's value at the top-by index must be a Long, or the cast throws.
				topPQ.updateFrequencyForKey(bucket, (Long)bucket.getValue(topIdx));
			}
		}
		
		// dump the content of the Qs to a set
		Integer counterIdx,rankIdx;
		int size,i;
		
		for (PQID topPQKey : topPQs.keySet()) {
			topPQ = topPQs.get(topPQKey);
		    counterIdx = (Integer) topPQKey.getIdValue(0);
			rankIdx = rankFields.get(counterIdx);
			if (rankIdx != null) {
				i = 0;
				Collection<EnhancedBucket> buckets = (Collection<EnhancedBucket>) (Collection) topPQ.getSortedEntries().values();
				size = buckets.size();
				for (EnhancedBucket bkt : buckets){
					// Ranks run down from size-1 in the counter's sorted order: with 3 entries
					// they get 2, 1, 0.
					bkt.updateValue(rankIdx, size - (i+1));
					i++;
					// The result is a set, so a bucket in several top lists is emitted once; with
					// rank fields, its rank is whatever the last list wrote.
					s.add(bkt);
				}
			}
			// if the accumulated field does not contain "rank"
			// then just add the buckets to the list
			else
				s.addAll((Collection<? extends EnhancedBucket>) (Collection) topPQ.getSortedEntries().values());
		}

		logcat.debug("getTopBuckets for " + aggID + ": ending");
		return s;
	}
    
    
	/**
	 * Both callers hold bucketCollectionAccessLock, so the next period starts with empty state.
	 */
	private void reset() {
		buckets.clear();
		uniqueIdFiledValsMap.clear();
	}
	
	@Override
    public void checkpointAllBuckets() {
	    if (newAggMode)
	        computeTopsAndCheckPoint();
	    else {
	        LinkedList oldBuckets = null;	
            synchronized(bucketCollectionAccessLock) {
               // The snapshot and the reset happen together under the lock, so each record lands
               // either in this period's buckets or in the next one's.
               oldBuckets = new LinkedList<>(buckets.values());
                reset();
            }
            
            // Emitting runs outside the lock, so record processing is not held up while buckets
            // are written.
            checkPointTopBuckets(oldBuckets);	   
	    }
    }

    private void computeTopsAndCheckPoint() {
        Map<SimpleBucketID, IBucket> oldBkts = null;
        Map<Integer, Set<Object>> oldUniqueIdFiledValsMap = null;
        
        synchronized (bucketCollectionAccessLock) {
            // New mode copies the bucket map and the distinct-value map, then resets both under
            // the lock.
            oldBkts = new HashMap<>(buckets);
            oldUniqueIdFiledValsMap = new HashMap<>(uniqueIdFiledValsMap);
            reset();
        }
        
        Map<Integer, Map<Object, List<EnhancedBucket>>> keyValuePairWithHashCodeMap = new HashMap<>();
        List<Set<Integer>> totalSetListWithTopId = new ArrayList<>();
        List<Set<Integer>> totalSetListNoTopId = new ArrayList<>();
        
        for (Set<Integer> totalSet : totalsSetsList) {
            for (Integer topId : topIdsList) {
                if (totalSet.contains(topId)) {
                    totalSetListWithTopId.add(totalSet);
                    break;
                } else {
                    totalSetListNoTopId.add(totalSet);
                }
            }
        }
	}
    
	/**
	 * Selects the buckets to emit, then either hands them to the re-bucketing aggregators for the
	 * video outtag or post-transforms them and writes them to the sink.
	 */
	private void checkPointTopBuckets(LinkedList oldBuckets) {
		Date date = new Date();
		logcat.info(aggID + ": checkpointing start on " + date.toString());
		EnhancedBucket bkt;
		ArrayList skipList = null;
		StringBuffer logstats = null;
		
		Set<EnhancedBucket> bkts;
		int all_buckets_size = oldBuckets.size();

        synchronized(oldBuckets) {
		    // No top-by counters or an unlimited top means every bucket is emitted unranked.
		    if (topByList.size() == 0 || top == Integer.MAX_VALUE) { 
		        if (logcat.isInfoEnabled())
		            logcat.info(aggID +": checkpointing all buckets. Top = " + top + ", topByList Size = " + topByList.size());
		        bkts = new HashSet<>();
		        bkts.addAll(oldBuckets);
		    }
            else {
		        bkts = getTopBuckets(oldBuckets); 
		    }         
		}
        
        if(outtag == VIDEO_TAG_ID)
		{
			
			List<IAggregator> aggsToProcess = null;
			aggsToProcess = RAGAdapter.rebktaggregators.get(outtag);
			// With no re-bucketing aggregators registered for the video outtag, the selected
			// buckets are dropped and the video counters are neither logged nor reduced.
			if(aggsToProcess != null)
			{
                long processedForVideo;
                long skippedForVideo;
                synchronized (bucketCollectionAccessLock) {
                    processedForVideo = rdrProcessedForVideo;
                    skippedForVideo = rdrSkippedForVideo;
                }
                logcat.info("No. Of RDR's Processed for Video features : " + processedForVideo);
                logcat.info("No. Of RDR's Skipped for Video features : " + skippedForVideo);
                logstats = new StringBuffer();
                logstats.append(new Date().toString() + "- No. Of RDR's Processed for Video features : " + processedForVideo + "\n");
                logstats.append(new Date().toString() + "- No. Of RDR's Skipped for Video features : " + skippedForVideo + "\n");
                
                try
                {
                    RAGAdapter.videoStats.write(logstats.toString().getBytes()); 
                    
                }
                catch(IOException e)
                {
                    logcat.error("ERROR while writing the qoe stats...");
                }
                
                synchronized (bucketCollectionAccessLock) {
                    // Subtracting the logged snapshot, instead of zeroing, keeps records that
                    // other threads counted after the snapshot was taken.
                    rdrProcessedForVideo -= processedForVideo;
                    rdrSkippedForVideo -= skippedForVideo;
                }
                
				// Each re-bucketing aggregator receives every selected bucket and is checkpointed
				// right away, so it emits in step with this one.
				for(IAggregator aggregator : aggsToProcess){
					for(EnhancedBucket vbkt : bkts){
						aggregator.processBucket(vbkt);
					}
					oldBuckets = null;
					aggregator.checkpointAllBuckets();
				}
			}
		}
		else{
			oldBuckets = null;
			if (logcat.isInfoEnabled()) {
				logcat.info(aggID +": checkpointing " + bkts.size() + " top buckets out of " + all_buckets_size);
				// The QoE counters are logged and zeroed only when info logging is on.
				if(isVideoQoeEnabled && outtag == VIDEO_QOE_TAG_ID)
				{
				    logcat.info("Total No. Of Video's taken for QoE Calculation across all Service and Package : " + qoeVideoCount);
				    logcat.info("Total No. Of Video's discarded for QoE Calculation across all Service and Package : " + qoeSkipVideoCount);
				    logstats = new StringBuffer();
		            logstats.append(new Date().toString() + "- Total No. Of Video's taken for QoE Calculation across all Service and Package : " + qoeVideoCount + "\n");
		            logstats.append(new Date().toString() + "- Total No. Of Video's discarded for QoE Calculation across all Service and Package : " + qoeSkipVideoCount + "\n");
		            try
		            {
		                RAGAdapter.videoStats.write(logstats.toString().getBytes()); 
		                
		            }
		            catch(IOException e)
		            {
		                logcat.error("ERROR while writing the qoe stats...");
		            }		            
				    qoeVideoCount = 0;
				    qoeSkipVideoCount = 0;
				}
			}

			int idx;

			for (EnhancedBucket _bkt : bkts) {
				bkt = _bkt;
				if(outtag == VIDEO_QOE_TAG_ID)
				{
				    // Both values must be Longs; a bucket with zero in either is reported and
				    // skipped, not sent to the sink.
				    qoeDbSkipVideoCount = (long)bkt.getValue(qoeVideoCountIndex);
				    qoeDbSkipRate = (long)bkt.getValue(weightedQoeRateIndex);
				    if(qoeDbSkipVideoCount == 0 || qoeDbSkipRate == 0 )
	                {
				        logcat.info("Record Discarded for the Service : "+bkt.getValue(idFieldIndices[1])+" and Package : "+bkt.getValue(idFieldIndices[0])+" since it doesn't contain any valid videos");
				        logstats = new StringBuffer();
				        logstats.append(new Date().toString() + "- Record Discarded for the Service : "+bkt.getValue(idFieldIndices[1])+" and Package : "+bkt.getValue(idFieldIndices[0])+" since it doesn't contain any valid videos \n");
                        try
                        {
                            RAGAdapter.videoStats.write(logstats.toString().getBytes()); 
                            
                        }
                        catch(IOException e)
                        {
                            logcat.error("ERROR while writing the qoe stats...");
                        }                      
				        continue;
	                }
				}
				// update the top priority bucket checkpoint reason and time
				bkt.updateCheckpointReasonAndTime((short) 5);
				bkt.setLastTimeStamp(date);
				
				// post the bucket level transform if it is present
				ITransform transform = null;
				Object val = null;
				Object transformed = null;
				// Post-transforms run on emitted values only, keyed by output id; a null transform
				// leaves the value as it is.
				for (Integer _idx : posttransformByOutId.keySet()) {
					idx = _idx;
					transform = posttransformByOutId.get(idx);
					val = bkt.getValue(idx);
					if (transform != null) {
						transformed = transform.getTransformed(val);
						if (isDebugEnabled)
							logcat.debug("checkpointAllBuckets - value " + val + " of index " + idx + " postransformed to " + transformed);
						bkt.updateValue(idx, transformed);
					}
				}
				
				// The skip list is rebuilt for each bucket from the same flags and attached only
				// if non-empty.
				skipList = getSkipIndicesList();
				if(skipList.size() > 0 )
				{
					bkt.setSkipIndicesList(skipList);
				}
				
				
				sink.processBucket(outtag, bkt);
				if(outtag == VIDEO_QOE_TAG_ID)
				{
                    logcat.info("No. Of Video's discarded for QoE Calculation in Service : " + bkt.getValue(idFieldIndices[1])+" Package : " + bkt.getValue(idFieldIndices[0])+ " due to 0 Actual Video Duration : " + bkt.numOfZeroDurationVideos);
                    logcat.info("No. Of Video's discarded for QoE Calculation in Service : " + bkt.getValue(idFieldIndices[1])+" Package : " + bkt.getValue(idFieldIndices[0])+ " due to Skip Percent : " + (bkt.numOfZeroDurationAndSkipVideos - bkt.numOfZeroDurationVideos));
                    logcat.info("No. Of Video's discarded for QoE Calculation in Service : " + bkt.getValue(idFieldIndices[1])+" Package : " + bkt.getValue(idFieldIndices[0])+ " due to UnMapped Resolution Or Deviation Percent : " + bkt.numOfInvalidReslnOrDevtnPercntVideos);
                    
                    logstats = new StringBuffer();
                    logstats.append(new Date().toString() + "- No. Of Video's discarded for QoE Calculation in Service : " + bkt.getValue(idFieldIndices[1])+" Package : " + bkt.getValue(idFieldIndices[0])+ " due to zero Actual Video Duration : " + bkt.numOfZeroDurationVideos + "\n");
                    logstats.append(new Date().toString() + "- No. Of Video's discarded for QoE Calculation in Service : " + bkt.getValue(idFieldIndices[1])+" Package : " + bkt.getValue(idFieldIndices[0])+ " due to Skip Percent : " + (bkt.numOfZeroDurationAndSkipVideos - bkt.numOfZeroDurationVideos) + "\n");
                    logstats.append(new Date().toString() + "- No. Of Video's discarded for QoE Calculation in Service : " + bkt.getValue(idFieldIndices[1])+" Package : " + bkt.getValue(idFieldIndices[0])+ " due to UnMapped Resolution Or Deviation Percent : " + bkt.numOfInvalidReslnOrDevtnPercntVideos + "\n");
                                        
                    try
                    {
                        RAGAdapter.videoStats.write(logstats.toString().getBytes()); 
                        
                    }
                    catch(IOException e)
                    {
                        logcat.error("ERROR while writing the qoe stats...");
                    }				    
				}
			}
			// Output for the tag is flushed once, after all buckets are written.
			sink.flushOutput(outtag);
			logcat.info(aggID +": done checkpointing all buckets due to request");
		}
	}
	
	/**
	 * Lists the output ids whose skip flag is set, in ascending order: flags [false, true, false,
	 * true] give [1, 3].
	 */
	public ArrayList getSkipIndicesList() {
		ArrayList skipIndicesList = new ArrayList();
		for(int j =0; j< skipFieldsInIndices.length ;j++){
			if(skipFieldsInIndices[j]){
				skipIndicesList.add(j);
			}
		}
		return skipIndicesList;
	}
	

	/**
	 * Returns the array itself, so callers share the array this class fills at initialization.
	 */
	@Override
	public CFField.Kind[] getAccumulatedFieldsKinds() {
		return accumulatedFieldsKinds;
	}

	@Override
	public int[] getAccumulatedFieldsUnits() {
		return accumulatedFieldsUnits;
	}

	@Override
	public boolean isDisableUniqueCount() {
		return disableUniqueCount;
	}

}
