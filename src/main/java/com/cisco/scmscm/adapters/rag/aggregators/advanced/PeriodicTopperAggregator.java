/*
 * Groups incoming records into buckets keyed by their identifier-field values, optionally also
 * keyed by record source, and merges each record into its bucket. A fixed-rate timer periodically
 * takes a snapshot of all buckets and empties the live map. It then keeps only the top N buckets
 * per ranking key, post-transforms them and sends them to the sink, or hands them to chained
 * aggregators. Setup happens in initializeFromAggregationSpec, which must run before any record
 * arrives because every index array is built there. The bucket map, the distinct-id sets and the
 * video counters are shared between record threads and the timer thread, guarded by
 * bucketCollectionAccessLock.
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
import com.cisco.scmscm.util.Util;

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
	 * Value given to a uniq_count accumulator when unique counting is disabled, so each record
	 * contributes this constant instead of a hash of its field.
	 */
	static final long DFLT_UNIQUE_COUNT = 1;

	/**
	 * Used both as the timer interval and as the value seeded into agg_period accumulators.
	 */
	private int period; //minutes
	/**
	 * Optional absolute start time, taken from the second comma-separated item of the period spec;
	 * when null, the timer aligns to the next period boundary instead.
	 */
	private Date firstRun = null;

	/**
	 * Maximum number of buckets kept per ranking key; a configured -1 becomes Integer.MAX_VALUE,
	 * which also makes the checkpoint emit every bucket unranked.
	 */
	private int top;

	/**
	 * Tag values compared with intag and outtag to choose the filtering path in processRDR and the
	 * emission path in checkPointTopBuckets.
	 */
	private long NUR_TAG_ID = 4042321920L;
	private long VIDEO_TAG_ID = 4042323072L;
	private long VIDEO_QOE_TAG_ID = 71094L;
	/**
	 * Output indices read from QoE buckets at checkpoint; the two fields after each index only
	 * hold the last value read.
	 */
	private int qoeVideoCountIndex = 5;
	private long qoeDbSkipVideoCount = 0;
	private int weightedQoeRateIndex = 6;
	private double qoeDbSkipRate = 0.0;

	/**
	 * Output indices of id fields left out of the ranking key, so buckets that differ only in
	 * these fields compete in the same ranking.
	 */
	private HashSet<Integer> topIdsList;
	private int[] idFieldInIndices; 						// the input index
	/**
	 * Output indices of the id fields that stay in the ranking key; slot 0 is reserved for the
	 * top-by counter index, so filling starts at slot 1.
	 */
	private int[] pqidIndices;

	private int[] accumulatedFieldsInIndices;

	/**
	 * Indexed by output index over all id and accumulator fields; the true entries become the skip
	 * list attached to each emitted bucket.
	 */
	private boolean[] skipFieldsInIndices;

	/**
	 * Parallel to accumulatedFieldsIndices, one entry per accumulator, and exposed to buckets
	 * through the getters at the end of the class.
	 */
	private int [] accumulatedFieldsUnits;
	private CFField.Kind [] accumulatedFieldsKinds;

	/**
	 * Output indices of the counter fields to rank by; each one produces its own independent
	 * ranking.
	 */
	HashSet<Integer> topByList;
	/**
	 * Each set lists output indices that are replaced by a total marker, producing an extra
	 * roll-up record per set.
	 */
	List<HashSet<Integer>> totalsSetsList;
	/**
	 * Filled with accumulator input index to rank-field output index; at checkpoint it is looked
	 * up with a top-by index to find where to write the rank.
	 */
	private HashMap<Integer, Integer> rankFields; 		// indexed by input index

	// these three index from output index
	private HashMap<Integer, Integer> inIdByOutId;
	/**
	 * Transforms are keyed by id-field output index; a null value is stored when reflective
	 * loading failed, and lookups then pass the value through unchanged.
	 */
	private HashMap<Integer, ITransform> pretransformByOutId;
	private HashMap<Integer, ITransform> posttransformByOutId;

	/**
	 * Every new record starts with this rank (32767), so a bucket that never gets ranked keeps it.
	 */
	private final int LAST_RANK = Short.MAX_VALUE;

	private boolean isDebugEnabled = false;

	/**
	 * Input index whose value decides whether a record counts for the video tag; "n/a" in any
	 * letter case means skip.
	 */
	private int Video_Field = 25;

	/**
	 * Timestamp of the most recent record handled by processTheRDR.
	 */
	private Date time;
	
	/**
	 * Incremented per record under bucketCollectionAccessLock and reduced by the reported amounts
	 * at each checkpoint.
	 */
	private long rdrProcessedForVideo = 0;
	private long rdrSkippedForVideo = 0;
	/**
	 * Markers written over totaled fields: String fields get the text marker, all other fields get
	 * -1.
	 */
	final String STR_TOTAL_ID = "(total)";
	final int NUM_TOTAL_ID = -1;
	/**
	 * When true, totals are not generated at record time, checkpoints go through
	 * computeTopsAndCheckPoint, and id values are tracked in uniqueIdFiledValsMap.
	 */
	private boolean newAggMode;
	/**
	 * Maps an id-field position (0 to numOfIdFields-1) to the distinct values seen for it since
	 * the last reset.
	 */
	private Map<Integer,Set<Object>> uniqueIdFiledValsMap = new HashMap<Integer,Set<Object>>();
	private boolean disableUniqueCount;

	/**
	 * Pattern used to parse the first-run time from the period spec and to log it.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	// Index of the attribute indicator field
	private int attr_index = RAGAdapter.attrIndex + com.cisco.scmscm.adapters.rag.RAGAdapter.attrShift;
	/**
	 * Read from RAGAdapter once, when the aggregator is built.
	 */
	private boolean isVideoQoeEnabled = RAGAdapter.video_qoe;
	/**
	 * Printable form of the last record source seen; it stays at its previous value when a
	 * bucket's source is the -111 sentinel.
	 */
	private String sourceSceIp = "-111";

	/**
	 * Only captures flags; all configuration-dependent state is built later in
	 * initializeFromAggregationSpec.
	 */
	public PeriodicTopperAggregator(boolean aggMode, boolean disableUniqueAgg) {
		isDebugEnabled = logcat.isDebugEnabled();
		newAggMode = aggMode;
		disableUniqueCount = disableUniqueAgg;
	}

  	/**
  	 * Runs on the timer thread, concurrently with record processing, which is why bucket access is
  	 * locked.
  	 */
  	private final class AggTimerTask extends java.util.TimerTask {
  	    @Override
  	    public void run() {
  	        checkpointAllBuckets();
  	    }
  	}

  	/**
  	 * Schedules checkpoints every period minutes on a daemon timer named after aggID, so the timer
  	 * does not keep the JVM alive.
  	 */
  	private void startAggTimer() {
  		TimerTask aggTask = null;

  		int baseInterval = period;

  		aggTask = new AggTimerTask();
  		Timer aggTimer = new Timer(aggID, true);

  		// agg request send initial delay, if not specified explicitly is jus time to start of next periodic interval
  		// first run specifed explicitly 
  		if (firstRun == null) {
  			long delay = calcAggDelay(baseInterval);
			logcat.info("startAggTimer " + aggID + " - base interval is " + baseInterval + ", " + "delay time is " + delay);
  			// The period is converted to milliseconds; for example 15 minutes becomes 15*60*1000 =
  			// 900000 ms.
  			aggTimer.scheduleAtFixedRate(aggTask,delay,baseInterval*60*1000);
  		} else {
  			logcat.info("startAggTimer for " + aggID + " - base interval is " + baseInterval + ", " + "first run is " + formatter.format(firstRun));
  			// With java.util.Timer fixed-rate scheduling, a first-run date already in the past
  			// starts at once, and any missed executions run in quick succession to catch up.
  			aggTimer.scheduleAtFixedRate(aggTask,firstRun,baseInterval*60*1000);
  		}
  		logcat.info("startAggTimer - started timer task");
  	}

  	/**
  	 * Returns the milliseconds until the next multiple of aggInterval minutes, measured from the
  	 * start of the current hour.
  	 */
  	private long calcAggDelay( int aggInterval ) {
  		Calendar c = Calendar.getInstance();

  		// millisecond is the base granularity, get all values to that granularity
  		int mi = c.get(Calendar.MINUTE);
  		int s  = c.get(Calendar.SECOND);
  		int ms = c.get(Calendar.MILLISECOND);
  		long msAggInterval = 60*1000 * aggInterval;
  		// Example: interval 15 at 10:07:30.250 gives an elapsed time of 450250 ms; 450250 % 900000
  		// = 450250, so the delay is 449750 ms and the first run is at 10:15. Exactly on a
  		// boundary, the modulo is 0 and the delay is a full interval, not zero.
  		long delay = msAggInterval - ( ((mi*60)+s)*1000 + ms ) % msAggInterval;

  		// Integer division truncates the logged delay to whole minutes.
  		if (isDebugEnabled) logcat.debug("agg REQUESTED begin delay (in minutes): " + delay/60000);

  		return (delay);
  	} //calcAggDelay

	@Override
	public void initializeFromAggregationSpec(CFAggregation agg) {
		super.initializeFromAggregationSpec(agg);

		// The spec has the form "minutes[,MM/dd/yyyy HH:mm:ss]"; a non-numeric first item throws
		// NumberFormatException.
		String sched = agg.getPeriod();
		if (sched != null) {
			String[] sched_params = sched.split(",");
			period = Integer.parseInt(sched_params[0]);
			if (sched_params.length > 1) {
				try {
					// If parsing fails, firstRun keeps its earlier value, and the timer aligns to
					// a period boundary whenever that value is null.
					firstRun = formatter.parse(sched_params[1]);
				} catch (ParseException e) {
					logcat.error("initializeFromAggregationSpec " + aggID + ":  parsing period 1st run failed", e);
				}
			} else firstRun = null;
		}

		if (agg.getTop() == -1) top = Integer.MAX_VALUE; else top = agg.getTop();

		topByList = new HashSet<Integer>();
		String [] topByIdxs = new String[0];
		String topBy = agg.getTopby();
		if (topBy != null) {
			topByIdxs = topBy.split(",");
		}

		for (int idx =0; idx < topByIdxs.length; idx ++) {
			// Integer.decode also accepts hex ("0x1F") and octal forms, so "010" yields 8, not 10.
			topByList.add(Integer.decode(topByIdxs[idx]));
		}

		topIdsList = new HashSet<Integer>();
		String [] topIdxs = new String[0];
		String topId = agg.getTopid();
		if (topId != null) {
			topIdxs = topId.split(",");
		}
		for (int idx =0; idx < topIdxs.length; idx ++) {
			topIdsList.add(Integer.decode(topIdxs[idx]));
		}

		inIdByOutId = new HashMap<Integer, Integer>();
		pretransformByOutId = new HashMap<Integer, ITransform>();
		posttransformByOutId = new HashMap<Integer, ITransform>();

		CFField field = null;
		String strTransform = null;
		Method m = null;
		ITransform transform = null;

		// skipFieldsInIndices is indexed by output index, so every configured output index must
		// lie below numOfIdFields+numOfAccumulatedFields.
		idFieldInIndices = new int[numOfIdFields];
		skipFieldsInIndices = new boolean[numOfIdFields+numOfAccumulatedFields];

		for (int i = 0; i < numOfIdFields; i++) {
			int outId = idFieldIndices[i];

			// find the corresponding id field...
			field = (CFField) ((agg.getBucketIdent()).getFields()).get(i);
			int inId = field.getInindex();
			idFieldInIndices[i] = inId;

			skipFieldsInIndices[outId] = field.getSkip();

			if (isDebugEnabled) logcat.debug("initializeFromAggregationSpec " + aggID + ": identifier in ID " + inId + " out ID " + outId);

			inIdByOutId.put(outId, inId);

			// if there's a post-transform, get the transform
			strTransform = field.getPosttransform();
			if (strTransform != null) {
				m = null;
				transform = null;
				try {
					// The transform class is loaded by name, and its static no-argument
					// getTransform is invoked. Each failure only prints a stack trace and leaves a
					// null transform, which is still stored.
					m = Class.forName(strTransform).getDeclaredMethod("getTransform", null);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				try {
					if (m != null)
						transform = (ITransform) m.invoke(null, null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				posttransformByOutId.put(outId, transform);
			}

			// if there's a pre-transform, get the transform
			strTransform = field.getPretransform();
			if (strTransform != null) {
				m = null;
				transform = null;
				try {
					m = Class.forName(strTransform).getDeclaredMethod("getTransform", null);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				try {
					if (m != null)
						transform = (ITransform) m.invoke(null, null);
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

		totalsSetsList = new LinkedList<HashSet<Integer>>();

		List<CFTotal> cftotals = new ArrayList<CFTotal>();

		if ((agg.getBucketIdent().getTotals() != null) && (agg.getBucketIdent().getTotals().getTotals() != null)) {
			cftotals = (agg.getBucketIdent().getTotals().getTotals());
		}

		String [] idxs = new String[0];

		for(CFTotal totalSet: cftotals) {
			HashSet<Integer> hs = new HashSet<Integer>();

			idxs = totalSet.getSet().split(",");
			for (int idx = 0; idx < idxs.length; idx ++) {
				// Totals indices are parsed with Integer.valueOf, so, unlike the top-by lists,
				// only decimal is accepted.
				hs.add(Integer.valueOf(idxs[idx]));
			}
			totalsSetsList.add(hs);
		}


		rankFields = new HashMap<Integer,Integer>();

		accumulatedFieldsInIndices = new int[numOfAccumulatedFields];
		accumulatedFieldsUnits = new int[numOfAccumulatedFields];
		accumulatedFieldsKinds = new CFField.Kind[numOfAccumulatedFields];

		for (int i = 0; i < numOfAccumulatedFields; i++) {
			CFField f = (CFField) ((agg.getAccumulators()).getFields()).get(i);
			int inId = f.getInindex();
			CFField.Kind kind = f.getAccumKind();
			int outId = accumulatedFieldsIndices[i];

			accumulatedFieldsInIndices[i] = inId;

			accumulatedFieldsUnits[i] = f.getUnitsFactor();
			accumulatedFieldsKinds[i] = kind;

			skipFieldsInIndices[outId] = f.getSkip();

			if (isDebugEnabled) logcat.debug("initializeFromAggregationSpec " + aggID + ": accumulator in ID " + inId + " out ID " + outId + " kind " + kind + " units " + accumulatedFieldsUnits[i]);
			inIdByOutId.put(outId, inId);
			// Only rank-kind accumulators are registered as rank targets.
			if (kind == CFField.Kind.rank) rankFields.put(inId, outId);
		}

		//initialize pqidIndices
		int pqidSize = numOfIdFields - topIdsList.size() + 1;
		pqidIndices = new int[pqidSize];

		int j = 1;
		for (int i = 0; i < numOfIdFields; i++) {
			int idFieldOutInd = idFieldIndices[i];
			if(!topIdsList.contains(idFieldOutInd)) {
				pqidIndices[j] = idFieldOutInd;
				j++;
			}
		}

		// Outtags listed as timer-disabled never checkpoint on their own; their
		// checkpointAllBuckets runs only when some other caller invokes it, as the video path in
		// checkPointTopBuckets does for its chained aggregators.
		if(!RAGAdapter.aggTimerDisabledTags.contains(outtag)) {
			startAggTimer();
		}
	}   //initializeFromAggregationSpec()

	// Always returns true.
	private boolean processTheRDR(int seBoxIPAsInt, Date timeStamp,
			Object[] inRdrVals) {
		// The returned array is laid out by output index, so the id values below are read with
		// idFieldIndices rather than input indices.
		Object[] rdrVals = doTheClosuresThing(inRdrVals);
		/*ID field values, plus the SE IP address if we are splitting the bucket up by source */
		Object [] idFieldValues = new Object[(aggregateByRecordSourceToo ? 1 + numOfIdFields :                   numOfIdFields)];

		for (int i = 0; i < numOfIdFields; i++) {
			idFieldValues[i] = rdrVals[idFieldIndices[i]];
		}
		if (aggregateByRecordSourceToo) {
			// Adding the source IP to the key keeps a separate bucket for each source.
			idFieldValues[numOfIdFields] = new Integer(seBoxIPAsInt);
		} else {
			// -111 is the sentinel for "not split by source"; the checkpoint code tests for it
			// before turning a source into an IP string.
			seBoxIPAsInt = -111;
		}

		SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);

		time = timeStamp;
		doTheBucketThing(seBoxIPAsInt, timeStamp, rdrVals, rdrId);
		return (true);
	}	

	/**
	 * Entry point for buckets handed over by another aggregator's checkpoint; the bucket's values
	 * are treated as one record, stamped with the current time and keyed by the bucket's record
	 * source.
	 */
	@Override
	public boolean processBucket(EnhancedBucket     bkt) {
		Date time = new Date(System.currentTimeMillis());
		int seBoxIPAsInt = bkt.getRecordSource();
		Object [] inRdrVals = bkt.getValues();

		Object [] inRdrValsTotaled = null;

		if (totalsSetsList.size() > 0) {
			inRdrValsTotaled = new Object[inRdrVals.length];
			System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
		}        
		// On this path each bucket is processed once, and no total records are generated.
		processTheRDR(seBoxIPAsInt, time, inRdrVals);
		return (true);
	} //processBucket();

	/**
	 * The input value at attr_index is a Long bit mask, and every id input index beyond attr_index
	 * needs bit (index - attr_index - 1) set. Example: attr_index 40 and id 43 test mask 4. Any
	 * missing bit makes the method return null, which drops the whole record.
	 */
	private Object[] checkVSAFields(Object[] inRdrVals) {
		Object[] rdrVals = inRdrVals;
		int attrIndicator = ((Long)inRdrVals[attr_index]).intValue();
		int bitlocation=0;
		int match=0;
		for (int id : idFieldInIndices) {
			if (id > attr_index) {
				if (id > attr_index) {
					bitlocation = id - attr_index;
					match = (1 << (bitlocation - 1));
					if ((match & attrIndicator) == 0) {
						rdrVals = null;
					}
				}
			}
		}
		return rdrVals;
	}

	@Override
	public boolean processRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {

		//Null Check for Input list to accomodate other Taglists with VSA Attributes
		if (this.intag == NUR_TAG_ID && inRdrVals != null && inRdrVals.length > attr_index) {
			inRdrVals = checkVSAFields(inRdrVals);
			if (inRdrVals != null) {
				processingRDR(seBoxIPAsInt, timeStamp, inRdrVals);
			}

		} else if(this.intag != NUR_TAG_ID) {
			// Non-video outputs accept every record; the video output accepts only records whose
			// video field is present and not "n/a", and counts both outcomes.
			if (this.outtag != VIDEO_TAG_ID) {
				processingRDR(seBoxIPAsInt, timeStamp, inRdrVals);
			}

			if (outtag == VIDEO_TAG_ID && inRdrVals[Video_Field] != null) {
				if(!inRdrVals[Video_Field].toString().equalsIgnoreCase("n/a")) {
					processingRDR(seBoxIPAsInt, timeStamp, inRdrVals);
					synchronized (bucketCollectionAccessLock) {
						rdrProcessedForVideo += 1;
					}
				} else {
					synchronized (bucketCollectionAccessLock) {
						rdrSkippedForVideo += 1;
					}
				}
			}
		}

		return (true);
	}
	/**
	 * Processes the record itself, then, outside new-aggregation mode, one extra record per totals
	 * set with that set's fields overwritten by the total markers. Example: with fields package
	 * and service and the set {service}, a record also feeds the bucket (package, "(total)"),
	 * which sums over all services.
	 */
	public void processingRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {

		Object [] inRdrValsTotaled = null;

		if(!newAggMode && totalsSetsList.size() > 0) { 
			inRdrValsTotaled = new Object[inRdrVals.length];
			// A separate mutable copy is needed because the original must stay intact to restore
			// the copy after each set.
			System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);

		}
		processTheRDR(seBoxIPAsInt, timeStamp, inRdrVals);
		if(!newAggMode) {
			for (Set<Integer> totalSet : totalsSetsList) {
				for (Integer idx : totalSet) {
					// Unboxing throws NullPointerException if a totals index is not a configured
					// output index.
					int inIdx = inIdByOutId.get(idx);
					if (inRdrValsTotaled[inIdx] instanceof String)
						inRdrValsTotaled[inIdx] = STR_TOTAL_ID;
					else inRdrValsTotaled[inIdx] = NUM_TOTAL_ID;
				}
				processTheRDR(seBoxIPAsInt, timeStamp, inRdrValsTotaled);
				// Restoring the copy after each set keeps the markers of one set from leaking into
				// the next.
				System.arraycopy(inRdrVals, 0, inRdrValsTotaled, 0, inRdrVals.length);
			}
		}
	}

	/**
	 * Builds an array of numOfIdFields+numOfAccumulatedFields values indexed by output index. Id
	 * fields are copied or pre-transformed, accumulators are seeded according to their kind, and
	 * closures then replace equivalent values with a primary value.
	 */
	@Override
	protected Object[] doTheClosuresThing(Object[] rdrVals) {
		int outRdrSize = numOfIdFields + numOfAccumulatedFields;
		Object[] outRdrVals = new Object[outRdrSize];

		int i;
		int idxId, inIdxId;
		Object outVal;
		ITransform transform;

		for (i = 0; i < numOfIdFields; i++) {
			idxId = idFieldIndices[i];

			inIdxId = inIdByOutId.get(idxId);

			transform = pretransformByOutId.get(idxId);
			if (transform != null) {
				if(transform instanceof VideoMonitoringMappingId) {
					// This transform is given the string "inputIndex-value", for example "7-3" for
					// input index 7 holding 3, and needs the input value to be a Long.
					String fieldId_Val = inIdxId+"-"+((Long) rdrVals[inIdxId]).longValue();					
					Object converted_value = transform.getTransformed(fieldId_Val);
					outRdrVals[idxId] = converted_value;
				} else {
					outRdrVals[idxId] = transform.getTransformed(rdrVals[inIdxId]);
				}
			} else {
				outRdrVals[idxId] = rdrVals[inIdxId];
			}
		}

		CFClosure c;
		CFClosureSpec spec;
		Iterator i_, j, k;

		for (i = 0; i < numOfAccumulatedFields; i++) {
			idxId = accumulatedFieldsIndices[i];
			inIdxId = inIdByOutId.get(idxId);

			if (accumulatedFieldsKinds[i] == CFField.Kind.uniq_count) {
				if (!this.disableUniqueCount) {
					// The input field must be a String; its bytes in the platform default charset
					// are hashed.
					outVal = new Long(Jenkins.JenkinsHash(((String)rdrVals[inIdxId]).getBytes())); // Make a hash at the RDR stage
					//important:  this MUST be consistent across the JVM runs, that is, the constructor must return 
					//same number every time it is called for a given input. No getHashCode()s allowed, they don't have this property
				} else {
					outVal = DFLT_UNIQUE_COUNT;
				}
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.agg_period) {
				// The configured period in minutes, not any value from the record.
				outVal = new Integer(period);
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.count) {
				outVal = new Long(0);
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.rank) {
				// a record starts with the last rank
				outVal = new Long(this.LAST_RANK);
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.sum) {
				// integer sums are widened to long
				Object val = rdrVals[inIdxId];
				if (val instanceof Integer)
					outVal = new Long( ((Integer) val).longValue());
				else
					outVal = val;
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.bit_rate) {
				// the value of the RDR bit rate is 0
				outVal = new Long(0);
			} else if (accumulatedFieldsKinds[i] == CFField.Kind.rebkt_agg_period) {
				// Passed through unchanged, the same as the default branch.
				outVal = rdrVals[inIdxId];
			} else {
				outVal = rdrVals[inIdxId];
			}

			// Accumulators use the same output-index layout as id fields.
			outRdrVals[idxId] = outVal;
		}

		/* apply closures */
		for (i_ = (closures.getClosures()).iterator(); i_.hasNext();) {
			c = (CFClosure) i_.next();
			for (j = (c.getClosureSpecs()).iterator(); j.hasNext();) {
				spec = (CFClosureSpec) j.next();
				// Matching relies on equals, so a Long value does not match an Integer equivalent;
				// the debug output lists the classes to show such mismatches. Specs run in order
				// on the updated value, so a primary value that appears in a later spec's
				// equivalents is replaced again.
				if ((spec.getEquivValues()).contains(outRdrVals[c.getField()]) ) {
					outRdrVals[c.getField()] = spec.getPrimaryvalue();
				} else {
					if (isDebugEnabled) {
						logcat.debug("value " + outRdrVals[c.getField()] + "/" + outRdrVals[c.getField()].getClass().getName() + " not in equivs:");
						for(k = spec.getEquivValues().iterator(); k.hasNext();) {
							logcat.debug("equiv class = "+k.next().getClass().getName());
						}
					}
				}
			} 
		} //foreach Closure

		return(outRdrVals);
	}  //doTheClosuresThing

	@Override
	protected void doTheBucketThing(int seBoxIPAsInt, Date timeStamp,
			Object[] rdrVals, SimpleBucketID rdrId) {
		EnhancedBucket bucket = null;
		boolean oldBucket = true;
		// Lookup, insertion and merging are done under the lock, so two threads with the same key
		// cannot both create a bucket, and no record is merged into a bucket already taken for a
		// checkpoint. A new bucket is seeded from this record and is not merged again.
		synchronized (bucketCollectionAccessLock) {
			bucket = (EnhancedBucket) buckets.get(rdrId);
			if (bucket == null) {
				//We are creating a new bucket from the record and adding it to the map under the lock.
				oldBucket = false;
				// The first record seeds the new bucket, and only later records go through
				// addRDRData.
				bucket = new EnhancedBucket(seBoxIPAsInt, timeStamp, rdrVals,this);		
				buckets.put(rdrId, bucket);
				if(newAggMode) {
					Object[] idFieldValues = rdrId.getVals();
					Set<Object> idSet = null;
					// Only the id-field positions are recorded; the source IP slot at position
					// numOfIdFields is not.
					for(int idField = 0; idField < this.numOfIdFields; idField++) {
						idSet = this.uniqueIdFiledValsMap.get(idField);
						if(idSet == null) {
							idSet = new HashSet<Object>();
							this.uniqueIdFiledValsMap.put(idField, idSet);
						}
						idSet.add(idFieldValues[idField]);
					}
				}				
			}
			if (oldBucket) {
				bucket.addRDRData(timeStamp, rdrVals);
			} 
		}
	}

	@Override
	public void yooHoo() { /* do nothing, this agg doesn't use a yooHoo */ };

	/**
	 * Drains one source's bucket list with poll. Buckets are grouped by a key made of a top-by
	 * index plus the non-top id values, each group keeps up to top buckets by that counter, and
	 * the kept buckets are added to the shared set s. The list must not be empty, because the
	 * first polled bucket is read before the loop.
	 */
	private Set<EnhancedBucket> getSCETopBuckets(	Set<EnhancedBucket>s, LinkedList<IBucket> bkts, Integer recordSource){
		HashMap<PQID,ApproximateFrequencyCounter> topPQs = new HashMap<PQID,ApproximateFrequencyCounter>();
		int pqidSize = numOfIdFields - topIdsList.size() + 1;
		Object[] pqidValues = new Object[pqidSize];
		Object[] pqidValuesWithCounter = null;
		ApproximateFrequencyCounter topPQ = null;
		EnhancedBucket bucket = (EnhancedBucket)bkts.poll();
		if (bucket.getRecordSource() != -111) {
			sourceSceIp = Util.ipLongToString(bucket.getRecordSource());
		}

		logcat.debug("getTopBuckets for " + aggID + "for IP"+sourceSceIp +": starting");
		while (bucket != null) {
			/* the key for this bucket in the PQ list consists of the values of the ID fields except those in</id> plus the ID of one topby field  */
			Object[] rdrVals = bucket.getValues();
			// Slot 0 is left for the top-by index, which is set separately for each ranking below.
			for (int i=1; i<pqidSize; i++){
				pqidValues[i] = rdrVals[pqidIndices[i]];
			}
			for (int topBy : topByList) {
				int topIdx = topBy;
				pqidValuesWithCounter = new Object[pqidSize];
				// A fresh array is built for each key so that stored keys do not share the
				// pqidValues buffer, which is rewritten for every bucket.
				System.arraycopy(pqidValues, 0, pqidValuesWithCounter, 0, pqidValues.length); 
				pqidValuesWithCounter[0] = topIdx;
				PQID pqid = new PQID(pqidValuesWithCounter);        	
				if (isDebugEnabled) logcat.debug("doTheBucketThing " + aggID + ": pqid=" + pqid.hashCode());        		
				topPQ = topPQs.get(pqid);
				if (topPQ == null)
				{
					if (isDebugEnabled) logcat.debug("doTheBucketThing " +aggID + ": creating priority Q " + pqid);
					topPQ = new ApproximateFrequencyCounter(top);
					topPQs.put(pqid, topPQ);
				} 
				// The counter at output index topIdx must be a Long, or the cast fails.
				topPQ.updateFrequencyForKey(bucket, (Long)bucket.getValue(topIdx));
			}
			bucket = (EnhancedBucket)bkts.poll();
		}

		for (PQID topPQKey : topPQs.keySet()) {
			topPQ = topPQs.get(topPQKey);
			// Slot 0 of the key holds the top-by output index that this ranking counted.
			Integer counterIdx = (Integer) topPQKey.getIdValue(0);
			Integer rankIdx = rankFields.get(counterIdx);
			if (rankIdx != null) {
				int i = 0;
				Collection<EnhancedBucket> buckets = (Collection<EnhancedBucket>) (Collection) topPQ.getSortedEntries().values();

				int size = buckets.size();			

				for (EnhancedBucket bkt : buckets) {
					// Ranks count down in iteration order. Example: with 3 entries, the buckets
					// get 2, 1 and 0.
					bkt.updateValue(rankIdx, size-(i+1));
					i = i + 1;
					s.add(bkt);
				}
			} else {
				s.addAll((Collection<? extends EnhancedBucket>) (Collection) topPQ.getSortedEntries().values());
			}
		}
		logcat.debug("getTopBuckets for " + aggID + "for IP"+sourceSceIp +": ending");
		return s;
	}

	/**
	 * Partitions the drained list by record source so that each source is ranked on its own, then
	 * merges all winners into one set; when buckets are not split by source, every bucket falls
	 * under the -111 sentinel and is ranked together. Each partition holds at least one bucket, as
	 * getSCETopBuckets requires.
	 */
	private Set<EnhancedBucket> getTopBuckets(LinkedList<IBucket> bkts) {
		Set<EnhancedBucket>s = new HashSet<EnhancedBucket>();
		HashMap<Integer,LinkedList> noOfSceWithBuckets = new HashMap<Integer,LinkedList>();
		EnhancedBucket bucket = (EnhancedBucket)bkts.poll();

		while(bucket != null) {			
			if (noOfSceWithBuckets != null) {
				if (noOfSceWithBuckets.containsKey(bucket.getRecordSource())) {
					LinkedList<EnhancedBucket> bucketsListPerSce = noOfSceWithBuckets.get(bucket.getRecordSource());
					bucketsListPerSce.add(bucket);
					noOfSceWithBuckets.put(bucket.getRecordSource(), bucketsListPerSce);
				} else {
					LinkedList<EnhancedBucket> bucketsListPerSce = new LinkedList<EnhancedBucket>();
					bucketsListPerSce.add(bucket);
					noOfSceWithBuckets.put(bucket.getRecordSource(), bucketsListPerSce);
				}
			}
			bucket = (EnhancedBucket)bkts.poll();
		}
		Iterator<Integer> iter = noOfSceWithBuckets.keySet().iterator();
		while(iter.hasNext()) {			
			Integer recordSource = iter.next();		
			s = getSCETopBuckets( s,  noOfSceWithBuckets.get(recordSource), recordSource);
		}
		return  s;
	}

	/* clear the live collection (the map) */
	private void reset() {
		// Callers hold bucketCollectionAccessLock; clearing the distinct-id sets as well makes
		// them cover one period only.
		buckets.clear();
		this.uniqueIdFiledValsMap.clear();
	}  //reset

	/* Aggregates may elect to do a checkpoint*/
	@Override
	public void checkpointAllBuckets() {
		// The snapshot and clear happen under the lock, so records that arrive during the slower
		// emission start new buckets for the next period; the snapshot is then processed outside
		// the lock.
		if(newAggMode) {
			computeTopsAndCheckPoint();
		} else {
			LinkedList oldBuckets = null;
			synchronized (bucketCollectionAccessLock) {
				oldBuckets = new LinkedList(buckets.values());
				reset();
			}
			checkPointTopBuckets(oldBuckets);
		}
	}

	private void computeTopsAndCheckPoint() {

		Map<SimpleBucketID, IBucket> oldBkts = null;
		Map<Integer,Set<Object>> oldUniqueIdFiledValsMap = null;
		// The HashMap copy constructor copies only the map, so the bucket objects are shared with
		// the snapshot, but after the reset the live map no longer refers to them.
		synchronized (bucketCollectionAccessLock) {
			oldBkts = new HashMap<SimpleBucketID, IBucket>(buckets);
			oldUniqueIdFiledValsMap = new HashMap<Integer,Set<Object>>(this.uniqueIdFiledValsMap);
			reset();
		}
		Map<SimpleBucketID, IBucket> intermediateBuckets = new HashMap<SimpleBucketID, IBucket>();
		List<Set<Integer>> totalSetListWithTopId = new ArrayList<Set<Integer>>();
		List<Set<Integer>> totalSetListNoTopId = new ArrayList<Set<Integer>>();
		for(Set<Integer> totalSet : this.totalsSetsList) {
			for(Integer topId : this.topIdsList) {
				if(totalSet.contains(topId)) {
					totalSetListWithTopId.add(totalSet);
					break;
				}
				totalSetListNoTopId.add(totalSet);
			}
		}

	}

	/**
	 * Chooses which buckets to emit and then follows one of two paths. The video outtag feeds them
	 * to chained aggregators. Any other outtag logs QoE statistics, filters empty QoE buckets,
	 * stamps and post-transforms each bucket, then sends it to the sink and flushes once.
	 */
	private void checkPointTopBuckets(LinkedList oldBuckets) {
		Date date = new Date();
		logcat.info(aggID + ": checkpointing start on " + date.toString());
		ArrayList skipList = null;
		StringBuilder logstats = null;

		int all_buckets_size = oldBuckets.size();
		Set<EnhancedBucket> bkts;

		synchronized(oldBuckets) {
			// With no top-by fields or an unlimited top, every bucket is emitted and none is
			// ranked.
			if (topByList.size() == 0 || top == Integer.MAX_VALUE) {
				if (logcat.isInfoEnabled()) logcat.info(aggID + ": checkpointing all buckets. Top = " + top + ", topByList Size = " + topByList.size());
				bkts = new HashSet<EnhancedBucket>();
				bkts.addAll(oldBuckets);
			} else {
				bkts = getTopBuckets(oldBuckets);		
			}
		}
		// For the video outtag, nothing is sent to this aggregator's sink; each aggregator
		// registered under the same outtag receives every selected bucket and is then checkpointed
		// straight away.
		if (outtag == VIDEO_TAG_ID){
			List<IAggregator> aggsToProcess = null;
			aggsToProcess = RAGAdapter.rebktaggregators.get(outtag);
			if(aggsToProcess != null) {				
				long processedForVideo;
				long skippedForVideo;
				synchronized (bucketCollectionAccessLock) {
					// The counters are read under the lock, and afterwards only the amounts read
					// are subtracted, so records counted while the stats are written carry over.
					// Example: 100 read and 5 more arriving meanwhile leaves the counter at 5.
					processedForVideo = rdrProcessedForVideo;
					skippedForVideo = rdrSkippedForVideo;
				}
				logcat.info("No. Of RDR's Processed for Video features : "+processedForVideo);
				logcat.info("No. Of RDR's Skipped for Video features : "+skippedForVideo);

				logstats = new StringBuilder();
				logstats.append((new Date()).toString());
				logstats.append("- No. Of RDR's Processed for Video features : ");
				logstats.append(processedForVideo);
				logstats.append("\n");				
				logstats.append((new Date()).toString());
				logstats.append("- No. Of RDR's Skipped for Video features : ");
				logstats.append(skippedForVideo);
				logstats.append("\n");
				try {
					RAGAdapter.videoStats.write(logstats.toString().getBytes());
				} catch (IOException e) {
					logcat.error("ERROR while writing the qoe stats...");
				}

				synchronized (bucketCollectionAccessLock) {
					rdrProcessedForVideo -= processedForVideo;
					rdrSkippedForVideo -= skippedForVideo;
				}

				for(IAggregator aggregator : aggsToProcess) {					
					for (EnhancedBucket bkt : bkts) {	    				
						aggregator.processBucket(bkt);	    					
					}
					oldBuckets = null;
					aggregator.checkpointAllBuckets();				
				}
			}
		} else {
			oldBuckets = null;
			if (logcat.isInfoEnabled()) {
				logcat.info(aggID + ": checkpointing " + bkts.size() + " top buckets out of " + all_buckets_size);
				// Per source IP string, holds running totals as "valid-invalid", for example
				// "10-2".
				HashMap <String, String> validInvalidVideoCounts = new HashMap <String, String>();

				if (isVideoQoeEnabled && this.outtag == VIDEO_QOE_TAG_ID ) {
					for (EnhancedBucket bkt : bkts) {

						if (bkt.getRecordSource() != -111) {
							sourceSceIp = Util.ipLongToString(bkt.getRecordSource());						    		
						}

						if (validInvalidVideoCounts != null) {
							if (validInvalidVideoCounts.containsKey(sourceSceIp)) {
								// Example: a stored "10-2" plus a bucket with 3 valid and 1
								// skipped video becomes "13-3".
								String [] count = validInvalidVideoCounts.get(sourceSceIp).split("-");
								long validCount = Long.parseLong(count[0]) + bkt.qoeVideoCount;
								long inValidCount = Long.parseLong(count[1]) + bkt.qoeSkipVideoCount;
								String value = validCount +"-"+inValidCount;
								validInvalidVideoCounts.put(sourceSceIp, value);
							} else {
								long validCount = bkt.qoeVideoCount;
								long inValidCount =  bkt.qoeSkipVideoCount;
								String value = validCount +"-"+inValidCount ;
								validInvalidVideoCounts.put(sourceSceIp, value);
							}	    				
						}
						// Each bucket's counts are zeroed once they have been added to the
						// per-source totals.
						bkt.qoeVideoCount = 0;
						bkt.qoeSkipVideoCount = 0;
					} 
					Iterator <String> iter =  validInvalidVideoCounts.keySet().iterator();
					while(iter.hasNext()) {			
						sourceSceIp = iter.next();
						String value = validInvalidVideoCounts.get(sourceSceIp);
						String [] count = value.split("-");
						logcat.info("Total No. Of Video's taken for QoE Calculation across all Service and Package from source SCE IP "+sourceSceIp+" : "+count[0]);
						logcat.info("Total No. Of Video's discarded for QoE Calculation across all Service and Package from source SCE IP "+sourceSceIp+" : "+count[1]);
						logstats = new StringBuilder();
						logstats.append((new Date()).toString());
						logstats.append("- Total No. Of Video's taken for QoE Calculation across all Service and Package from source SCE IP ");	    	
						logstats.append(sourceSceIp);
						logstats.append(" : ");
						logstats.append(count[0]);
						logstats.append("\n");
						logstats.append((new Date()).toString());
						logstats.append("- Total No. Of Video's discarded for QoE Calculation across all Service and Package from source SCE IP ");	    	
						logstats.append(sourceSceIp);
						logstats.append(" : ");
						logstats.append(count[1]);   	
						logstats.append("\n");
						try {
							RAGAdapter.videoStats.write(logstats.toString().getBytes());
						} catch (IOException e) {
							logcat.error("ERROR while writing the qoe stats...");
						}
					} 
				}	    	
			}

			for (EnhancedBucket bkt : bkts) {	    	  	    	
				if (outtag == VIDEO_QOE_TAG_ID ) {

					if (bkt.getRecordSource() != -111) {
						sourceSceIp = Util.ipLongToString(bkt.getRecordSource());	
					} 

					// QoE buckets with a zero video count or a zero weighted rate are logged and
					// not emitted; the values must be a Long and a Double respectively.
					qoeDbSkipVideoCount = (Long) bkt.getValue(qoeVideoCountIndex);
					qoeDbSkipRate =  (Double) bkt.getValue(weightedQoeRateIndex);
					if (qoeDbSkipVideoCount == 0 || qoeDbSkipRate == 0.0) {
						// The messages treat id field 1 as the service and id field 0 as the
						// package, which requires at least two id fields.
						logcat.info("Record Discarded for the Service : "+bkt.getValue(this.idFieldIndices[1])+" and Package : "+bkt.getValue(this.idFieldIndices[0])+" from Source SCE IP :"+sourceSceIp+" since it doesn't contain any valid videos");

						logstats = new StringBuilder();
						logstats.append((new Date()).toString());
						logstats.append("- Record Discarded for the Service : ");
						logstats.append(bkt.getValue(this.idFieldIndices[1]));
						logstats.append(" and Package : ");
						logstats.append(bkt.getValue(this.idFieldIndices[0]));
						logstats.append(" from Source SCE IP :"); 
						logstats.append(sourceSceIp);
						logstats.append(" since it doesn't contain any valid videos ");   	
						logstats.append("\n");
						try {
							RAGAdapter.videoStats.write(logstats.toString().getBytes());
						} catch (IOException e) {
							logcat.error("ERROR while writing the qoe stats...");
						}
						continue;
					} 
				}    			    		
				// Reason code 5 and the checkpoint start time are stamped on every emitted bucket,
				// so all buckets from one run share the same last timestamp.
				bkt.updateCheckpointReasonAndTime((short)5);
				bkt.setLastTimeStamp(date);

				ITransform transform = null;
				Object val = null;
				Object transformed = null;

				// Post-transforms rewrite the bucket's output values just before emission; null
				// entries from failed loading are skipped.
				for (Integer idx : posttransformByOutId.keySet()) {
					transform = posttransformByOutId.get(idx);
					val = bkt.getValue(idx);
					if (transform != null) {
						transformed = transform.getTransformed(val);
						if (isDebugEnabled) logcat.debug("checkpointAllBuckets - value " + val + " of index " + idx + " postransformed to " + transformed);
						bkt.updateValue(idx, transformed);
					}
				}

				// The list depends only on configuration, so it is the same for every bucket; it
				// is attached only when non-empty.
				skipList = getSkipIndicesList();
				if(skipList.size() > 0) {
					bkt.setSkipIndicesList(skipList);			
				}			

				sink.processBucket(outtag, bkt);
				if(this.outtag == VIDEO_QOE_TAG_ID) {
					if (bkt.getRecordSource() != -111) {
						sourceSceIp = Util.ipLongToString(bkt.getRecordSource());	
					} 

					logcat.info("No. Of Video's discarded for QoE Calculation in Service : "+bkt.getValue(this.idFieldIndices[1])+" Package : "+bkt.getValue(this.idFieldIndices[0])+" from Source SCE IP :"+sourceSceIp+" due to 0 Actual Video Duration : "+bkt.numOfZeroDurationVideos);    	
					// The skip-percent count is derived by subtraction. Example: 7 videos dropped
					// for zero duration or skip, of which 2 were for zero duration, gives 5.
					logcat.info("No. Of Video's discarded for QoE Calculation in Service : "+bkt.getValue(this.idFieldIndices[1])+" Package : "+bkt.getValue(this.idFieldIndices[0])+" from Source SCE IP :"+sourceSceIp+" due to Skip Percent : "+(bkt.numOfZeroDurationAndSkipVideos - bkt.numOfZeroDurationVideos));    				
					logcat.info("No. Of Video's discarded for QoE Calculation in Service : "+bkt.getValue(this.idFieldIndices[1])+" Package : "+bkt.getValue(this.idFieldIndices[0])+" from Source SCE IP :"+sourceSceIp+" due to UnMapped Resolution Or Deviation Percent : "+bkt.numOfInvalidReslnOrDevtnPercntVideos);    				

					logstats = new StringBuilder();
					logstats.append((new Date()).toString());
					logstats.append("- No. Of Video's discarded for QoE Calculation in Service : ");
					logstats.append(bkt.getValue(this.idFieldIndices[1]));
					logstats.append(" Package : ");
					logstats.append(bkt.getValue(this.idFieldIndices[0]));
					logstats.append(" from Source SCE IP :");
					logstats.append(sourceSceIp);
					logstats.append(" due to zero Actual Video Duration : ");
					logstats.append(bkt.numOfZeroDurationVideos);   	
					logstats.append("\n");   
					logstats.append((new Date()).toString());
					logstats.append("- No. Of Video's discarded for QoE Calculation in Service : ");
					logstats.append(bkt.getValue(this.idFieldIndices[1]));
					logstats.append(" Package : ");
					logstats.append(bkt.getValue(this.idFieldIndices[0]));
					logstats.append(" from Source SCE IP :");
					logstats.append(sourceSceIp);
					logstats.append(" due to Skip Percent : ");
					logstats.append(bkt.numOfZeroDurationAndSkipVideos - bkt.numOfZeroDurationVideos);	
					logstats.append("\n");
					logstats.append((new Date()).toString());
					logstats.append("- No. Of Video's discarded for QoE Calculation in Service : ");
					logstats.append(bkt.getValue(this.idFieldIndices[1]));
					logstats.append(" Package : ");
					logstats.append(bkt.getValue(this.idFieldIndices[0]));
					logstats.append(" from Source SCE IP :");
					logstats.append(sourceSceIp);
					logstats.append(" due to UnMapped Resolution Or Deviation Percent : ");
					logstats.append(bkt.numOfInvalidReslnOrDevtnPercntVideos);   
					logstats.append("\n");    			    				    				
					try {
						RAGAdapter.videoStats.write(logstats.toString().getBytes());
					} catch (IOException e) {
						logcat.error("ERROR while writing the qoe stats...");
					}
				}
			}
			// A single flush after all buckets have been handed to the sink.
			sink.flushOutput(outtag);
			logcat.info(aggID + ": done checkpointing all buckets due to request");
		}
	} //checkPointTopBuckets

	/**
	 * Returns the output indices flagged as skip, in ascending order. Example: flags false, true,
	 * false, true give [1, 3].
	 */
	public ArrayList getSkipIndicesList(){
		ArrayList skipIndicesList = new ArrayList();
		for (int j=0;j<=skipFieldsInIndices.length-1;j++){
			if (skipFieldsInIndices[j]){
				skipIndicesList.add(j);
			}		
		}	
		return skipIndicesList;
	}
	
	/**
	 * Returns the internal array itself, so changes made by callers alter this aggregator's
	 * configuration.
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
}  //PeriodicTopperAggregator
