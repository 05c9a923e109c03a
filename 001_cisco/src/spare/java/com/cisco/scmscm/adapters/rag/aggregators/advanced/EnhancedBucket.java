/*
 * Aggregates RDR field values into one bucket, treating each configured field according to its
 * kind. The constructor seeds the values from the first RDR and addRDRData folds in each later
 * RDR. getValues returns a copy scaled by units, with the skipped indices removed. Both the
 * constructor and addRDRData walk the aggregator's field arrays in order and hand intermediate
 * results (end time, video duration, deviation, rank) from one kind to the next through local
 * variables. The configured field order therefore decides which earlier values a later kind can
 * see. QoE ranks come from a static table that is filled from the video QoE rate file and shared
 * by every bucket.
 */
package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import com.cisco.scmscm.adapters.rag.IAggregator;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFChangeMonitor;
import com.cisco.scmscm.adapters.rag.config.CFField.Kind;
import com.cisco.scmscm.adapters.rag.config.CFMaxMonitor;
import com.cisco.scmscm.adapters.rag.config.CFTimeoutMonitor;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.util.CachedInteger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/*
 *  {@link EnhancedBucket} accumulates the values of the CF fields of the RDRs added to it, according to the kind
 * of each field, including the video QoE fields.
 */
public class EnhancedBucket implements Comparable<EnhancedBucket>, IBucket {

	/**
	 * Created only when the constructor meets a uniq_count field with unique counting enabled, so
	 * it stays null otherwise; its size is the distinct count reported for that field.
	 */
	private Set<Integer> dcountHS = null;	// HashSet used for distinct count

	/**
	 * Epoch milliseconds of the most recent RDR, set by the constructor, addRDRData and
	 * setLastTimeStamp.
	 */
	private long lastTimeStamp;

	private IAggregator iAgg = null;

	/**
	 * This is the first RDR's own array, not a copy, so every accumulated value written here also
	 * changes the array the caller passed in.
	 */
	private Object[] allValues;		// Bucket's aggregated/accumulated values for all non group by CF fields - most are just "count"
	
	
	/**
	 * Null means getReAggValues returns the values unchanged; otherwise it holds the positions to
	 * drop from the output.
	 */
	private ArrayList allskippedindex;
	
/*for qoe*/
	private static boolean isVideoQoeFileRead=false;
	
	/**
	 * Static and rebuilt by readQoePropertyFile. Keys are a section name, the key part and a
	 * running index; values are the rank property text, expected as "min,max,rank".
	 */
	private static TreeMap<String, String> pixelsToDeviationsRankMap = null;
	
	/** Part of the keys under which the ranks are stored when reading the QoE rate file */
	private String rankKey = "Type";
	
	/**
	 * Counts only re_qoe_rate values other than 0 and 9999; qoe_count fields copy whatever this
	 * count is when their turn in the field loop comes.
	 */
	private long qoeReBktVideoCount=0; // number of videos with a valid QoE rate in this bucket
	
	//rules for BAD qoe
	public long numOfZeroDurationVideos=0;
	
	public long numOfZeroDurationAndSkipVideos=0;
	
	public long numOfInvalidReslnOrDevtnPercntVideos=0;
	
	@Override
	public int compareTo(EnhancedBucket anotherEnhancedBucket) {
		// Orders buckets by identity hash, not by any aggregated value, so two distinct buckets
		// with colliding hashes compare as equal.
		int thisVal = this.hashCode();
		int anotherVal = anotherEnhancedBucket.hashCode();
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}
    
	/**
	 * Each branch below writes a starting value for one accumulated field. Later kinds read locals
	 * set by earlier ones. For example, min_start_time needs max_end_time first, and
	 * playback_deviation needs both of those plus video_duration.
	 */
	public EnhancedBucket(Date firstRdrTime, Object[] initialRdrVals, IAggregator iAgg) {
		this.lastTimeStamp = firstRdrTime.getTime();
		this.iAgg = iAgg;
		this.allValues = initialRdrVals;

		long streaming_flow_duration = 0;
		long actual_video_duration = 0;
		long deviation_percentage = 0;
		long resolution = 0;
		long rank = 0;
		long current_end_time = 0;
		long current_start_time = 0;
		long accumulatedBitRate = 0;
		long skip_pcnt=0;
		
		
		// Initialize the accumulated fields from the first RDR according to the Kind of each field
		for (int i = 0; i < iAgg.getAccumulatedFieldsIndices().length; i++) {
			if (RAGAdapter.raglogcat.isDebugEnabled())
				RAGAdapter.raglogcat.debug("First RDR : xx field "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" has value "+initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);
			if(iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.qoe_count) {
				// qoeReBktVideoCount is 0 here unless a re_qoe_rate field earlier in this loop
				// already counted a valid rate.
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = qoeReBktVideoCount;				
			} else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.count)
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
			else if ( iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.uniq_count) {
				if (iAgg.isDisableUniqueCount()) {
					// With unique counting disabled the field is a constant 1, and dcountHS is
					// never created.
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				} else {
					// A new set is made for each uniq_count field, so when there are several such
					// fields only the last one's set is kept.
					dcountHS = new HashSet<Integer>();
					int ci = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).intValue();
					// CachedInteger supplies the boxed value; the set then gives the distinct
					// count, which is 1 for the first RDR.
					Integer I1 = CachedInteger.getInstance().getCachedInteger(ci);
					this.dcountHS.add(I1);
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = (long) this.dcountHS.size();
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.max_end_time) {
				
				// Example: an end time of 100 seconds is stored as 100000 milliseconds.
				current_end_time = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()*1000;/*to convert end sec to msec*/
				allValues[iAgg.getAccumulatedFieldsIndices()[i]]= current_end_time;
				}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.min_start_time) {
				
				// The start time is the end time minus this field's value. With an end of 100000
				// and a value of 30000, the start is 70000. If no max_end_time field came first,
				// current_end_time is still 0.
				current_start_time = (current_end_time-((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue());
				allValues[iAgg.getAccumulatedFieldsIndices()[i]]= current_start_time;
			}
			/*For Video QoE*/
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.video_duration){
				actual_video_duration = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = actual_video_duration;				
			}	
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.accum_video_dur){
				// rank is nonzero here only if a re_qoe_rate or qoe_rate field earlier in the loop
				// produced one, so the duration counts only for videos that have a rate.
				if(rank!=0) {
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = ((Number) (initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue();
				}
				else {
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] =0L;
				}
			}
			
			else if(iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.playback_deviation) {
			
				if(actual_video_duration != 0)
				{
				// Example: an end of 100000 and a start of 70000 give a streaming duration of
				// 30000 ms. The division below turns it into 30 s, compared against a video
				// duration of 25 s: (30-25)*100/25 = 20 percent.
				streaming_flow_duration =  current_end_time-current_start_time;
				
				deviation_percentage =(streaming_flow_duration/1000-(actual_video_duration))*100/(actual_video_duration);
				
				}
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = deviation_percentage;
			}
			else if(iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.video_skip_pcnt) {
				if(actual_video_duration != 0)
				{
					// This reuses streaming_flow_duration, which is set only by a
					// playback_deviation field earlier in the loop. With 30 s streamed and 25 s of
					// video it gives 30*100/25 = 120.
					skip_pcnt = ((streaming_flow_duration/1000)*100)/(actual_video_duration);
					
				}
				
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = skip_pcnt;
			}
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.re_video_duration){
				
				// Only sets the local duration and counts zero durations. No value is written, so
				// the slot keeps the first RDR's own value.
				actual_video_duration = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				if(actual_video_duration == 0) {
				numOfZeroDurationVideos++;
				}
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.resolution){
				resolution = ((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = resolution;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.non_zero_count){
				// Starts the count at 1 or 0, depending on whether the first RDR's value is
				// nonzero.
				if(((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue() != 0) {
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L ;
				}
				else {
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 0L;
				}
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.avg_encoding_rate){
				accumulatedBitRate = ((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = accumulatedBitRate;
				
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.qoe_rate) {
				// The static flag means the file is read once for all buckets, and only when the
				// first qoe_rate field is seen in a constructor. It is set only when the read
				// returns without an exception.
				if (!isVideoQoeFileRead) {
					try {
						readQoePropertyFile();
						isVideoQoeFileRead = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A lookup happens only when the video duration is known and skip_pcnt lies within
				// the adapter's deviation bounds; otherwise rank stays 0. A lookup that finds no
				// matching range returns 9999.
				if(actual_video_duration != 0 && skip_pcnt <= RAGAdapter.MAXIMUM_DEVIATION_PERCENTAGE && skip_pcnt >= RAGAdapter.MINIMUM_DEVIATION_PERCENTAGE)
				rank = fetchRankFromQoeMap(Long.toString(resolution) + "," + Long.toString(deviation_percentage));
					
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = rank;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.re_qoe_rate) {
				/*0 and 9999 are not valid QoE rates*/
				if((((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue()!= 0) && (((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue() != 9999))
				{
					qoeReBktVideoCount++;
					PeriodicTopperAggregator.qoeVideoCount++;
					// The rate is weighted by the video duration so that weighted_qoe_rate can
					// divide it back out. A rate of 4 with 25 s gives 100.
					rank = ((Number) (initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue() * (actual_video_duration);
				}else {
					PeriodicTopperAggregator.qoeSkipVideoCount++;
				}
				// Values of 0 and 9999 are each counted separately into the bad-QoE counters, as
				// well as into the shared skip count above.
				if((((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue())==0) {
					numOfZeroDurationAndSkipVideos++;
				}
				if((((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue())==9999) {
					numOfInvalidReslnOrDevtnPercntVideos++;
				}
				
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = rank;
			}
			
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.weighted_qoe_rate) {
				if( (actual_video_duration != 0)) {
				// Reverses the weighting: 100 / 25 gives back 4. A zero duration gives 0 and
				// avoids division by zero.
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = (rank)/(actual_video_duration);
				}
				else {
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 0L;
				}
			}
			
				else
			
			allValues[iAgg.getAccumulatedFieldsIndices()[i]] = ((Number)(initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue();
			if (RAGAdapter.raglogcat.isDebugEnabled())
				RAGAdapter.raglogcat.debug("xx field new value "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" ACCUMULATOR has value "+allValues[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);
		}
	}

	/**
	 * Compare two instances of {@link EnhancedBucket} using the field numbered by fieldIdx (form CF).
	 * @param bkt1 {@link EnhancedBucket} instance 1
	 * @param bkt2 {@link EnhancedBucket} instance 2
	 * @param fieldIdx field index.
	 * 
	 * @return the comparison as 1: bucket1 > bucket2,  0: bucket1 == bucket2, -1: bucket1 &lt; bucket2
	 */
	public static int compare(EnhancedBucket bkt1, EnhancedBucket bkt2, int fieldIdx) {
		// Both slots must hold Long objects, because casting an Object to long needs a Long; an
		// Integer here raises ClassCastException.
		long bkt1Value = (long) bkt1.allValues[fieldIdx];
		long bkt2Value = (long) bkt2.allValues[fieldIdx];
				// The same bucket, or equal values, compare as 0 before the ordering tests run.
				if (bkt1 == bkt2 || bkt1Value == bkt2Value) return 0;
				if (bkt1Value > bkt2Value) return 1;
				return -1;
	}
	
	/**
	 * Turns a boxed Integer or Long into a long; any other type fails the cast.
	 */
	protected long bit_rates(Object obj) {
		
		long Value=0;
		if(obj instanceof Integer) {
		Value = ((Integer)obj).intValue();
		}
		else {
			Value =(long) obj ;
		}
		
		return Value;
		
	}

	/**
	 * Get a copy of all the aggregated values for the bucket
	 * @return Object array representing the values for all the fields in order. Counter fields have their aggregated values,
	 * but other fields just have their current value (not useful).
	 * 
	 */
	@Override
	@SuppressWarnings("deprecation")
	public synchronized Object[] getValues() {
		// Works on a copy, so scaling by units does not change the stored accumulators, except for
		// bit_rate, which is written back below.
		Object[] result = (Object[]) Array.newInstance(Object.class, allValues.length);
		System.arraycopy(allValues, 0, result, 0, allValues.length);
		for (int i = 0; i < iAgg.getNumOfAccumulatedFields(); i++) {
			if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.uniq_count) {
				// Implement with HashSet size
				if (iAgg.isDisableUniqueCount()) {
					result[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				} else {
					// Returns the set size as an Integer rather than a Long, unlike the other
					// kinds.
					result[iAgg.getAccumulatedFieldsIndices()[i]] = this.dcountHS.size();
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.rank) {
				// rank values are returned unchanged
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.bit_rate) {
				
				// Reads the fixed positions 6 and 7 of the values array as downstream bytes and
				// duration in seconds, whatever fields the aggregator has configured.
				long accumulated_downstream = bit_rates(result[6]);
				long accumulated_duration_sec = bit_rates(result[7]);
				long newVal;
				if (accumulated_duration_sec != 0) {			
					// Bytes times 8, divided by seconds, gives bits per second. For example, 1000
					// bytes over 4 s gives 2000. A zero duration yields 0.
					newVal = (accumulated_downstream*8) / (accumulated_duration_sec);
				} else {
					newVal=0;
				}
				result[iAgg.getAccumulatedFieldsIndices()[i]] = newVal;
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = newVal; 
			}
			
			else {
				// Every other kind is divided by its configured unit using integer division. For
				// example, 2500 with a unit of 1000 gives 2.
				long newVal = (long)((long)allValues[iAgg.getAccumulatedFieldsIndices()[i]]/iAgg.getAccumulatedFieldsUnits()[i]);
				result[iAgg.getAccumulatedFieldsIndices()[i]] = newVal;
			}
		}
		
		Object[] finalresult  =getReAggValues(result);
		return finalresult;
	}
	
	/**
	 * Builds an array without the skipped positions and keeps the remaining values in order.
	 * Entries must be distinct Integer indices inside result, because the output length is
	 * result.length minus the list size.
	 */
	public Object[] getReAggValues(Object[] result) {
		if (allskippedindex != null) {
		Object[] Skippedvalues = (Object[]) Array.newInstance(Object.class, result.length-allskippedindex.size());
		int k=0;
		for (int i = 0; i < result.length; i++) {
			// contains autoboxes i to Integer, so entries stored as another numeric type would
			// never match.
			if(!allskippedindex.contains(i)){
				Skippedvalues[k++]=result[i];
		}

			
		}
		return Skippedvalues;
		}
		else return result;
	}
	
	/**
	 * The list is kept by reference; later changes by the caller affect what getReAggValues drops.
	 */
	public void setSkipIndicesList(ArrayList skipindexes) {
		this.allskippedindex = skipindexes;
	}


	/** Add an RDR's data to this bucket
	 * @param timeStamp RDR's timestamp
	 * @param rdrVals Object array for ALL values of the RDR, not just the ones involved in the Consolidation Factors
	 */
	@Override
	@SuppressWarnings("deprecation")
	public synchronized void addRDRData(Date timeStamp, Object[] rdrVals) {
		// All locals below start fresh for each RDR. Values pass from one kind to a later one only
		// within this call, in the aggregator's field order.
		this.lastTimeStamp = timeStamp.getTime();
	
		long compVal = 0;
		 long longest_millisec_duration = 0;
		 long current_millisec_duration = 0;
		 long current_start_time = 0;
		 long min_start_time = 0;
		 long current_end_time = 0;
		 long max_end_time = 0;
		 long streaming_flow_duration = 0;
		 long actual_video_duration = 0;
		 long deviation_percentage = 0;
		 long resolution = 0;
		 long count = 1;
		 long accumulatedVideoDuration = 0;
		 long accumulatedVideoDurationandVideoQoE = 0;
		 boolean isVideoAccumReqd= false;
		long accumulatedBitRate = 0;
		 long skip_pcnt=0;
		 int ci;
		 Integer I1;
		for (int i = 0; i < iAgg.getAccumulatedFieldsIndices().length; i++) {
			if (RAGAdapter.raglogcat.isDebugEnabled())
				RAGAdapter.raglogcat.debug("xx field "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" has value "+rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);

			// Loads the current accumulated value, which must be a Long. Kinds without a branch
			// below, such as rank or bit_rate, store it back unchanged.
			compVal = (long) allValues[iAgg.getAccumulatedFieldsIndices()[i]];

			if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.sum)
				compVal = compVal + ((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue();
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.uniq_count) {
				if (iAgg.isDisableUniqueCount()) {
					compVal = 1;
				} else {
					ci = ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).intValue();
					I1 = CachedInteger.getInstance().getCachedInteger(ci);
					this.dcountHS.add(I1);
					// Re-adding a value already in the set leaves the count unchanged.
					compVal = this.dcountHS.size();
				}
			}
			else if(iAgg.getAccumulatedFieldsKinds()[i] == Kind.qoe_count)
				compVal = qoeReBktVideoCount;
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.count) {
				compVal = compVal + 1;
				// Stored in count so that an avg_encoding_rate field later in this call can divide
				// by it.
				count = compVal;
			}
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.max_end_time) {
				max_end_time = compVal;
				current_end_time = ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()*1000/* to convert end sec to msec*/;
				// Keeps the latest end time in milliseconds. The local max_end_time holds the
				// bucket's maximum for playback_deviation.
				if (current_end_time >= compVal) {
					max_end_time = current_end_time;
					compVal = current_end_time;
				}
			}

			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.min_start_time) {
				min_start_time = compVal;
				// The start is computed from this RDR's end time, as in the constructor, and the
				// earliest start is kept.
				current_start_time = current_end_time-((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				if (current_start_time <= compVal) {
					min_start_time = current_start_time;
					compVal = current_start_time;
				}
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.max_flow_dur) {
				current_millisec_duration = ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				// longest_millisec_duration is set only when this RDR reaches a new maximum flow
				// duration; otherwise it stays 0.
				if (current_millisec_duration >= compVal) {
					longest_millisec_duration = current_millisec_duration;
					compVal = current_millisec_duration;
				}
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.resolution) {
				resolution = compVal;
				// Resolution follows the flow with the longest duration. With a stored maximum of
				// 5000, a new 6000 sets longest to 6000, which equals current, so resolution is
				// replaced. A new 4000 leaves longest at 0, so resolution is kept. If no
				// max_flow_dur field ran before this one, both are 0 and resolution is replaced on
				// every RDR.
				if (current_millisec_duration == longest_millisec_duration) {
					compVal = ((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue();
					resolution = compVal;
				}
				
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.non_zero_count) {
				if(((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue() != 0) {
				compVal = compVal + 1;
				}
				// Also feeds count, so avg_encoding_rate divides by whichever of count or
				// non_zero_count ran last.
				count = compVal;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.re_video_duration){
				
				// Sets the duration used to weight re_qoe_rate, but leaves the stored value as it
				// was.
				actual_video_duration = ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				if(actual_video_duration == 0) {
				numOfZeroDurationVideos++;
				}
				
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.accum_encoding_rate){
				compVal = compVal + ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				
				accumulatedBitRate = compVal;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.avg_encoding_rate){
				if(count != 0) {
				// Integer average per counted RDR: 3000 accumulated over 3 gives 1000.
				compVal = accumulatedBitRate/count;
				}
				else 
					compVal =0;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.qoe_rate) {
				// The rank is recomputed each time from this call's resolution and deviation.
				// Unlike the constructor, this path never loads the QoE file.
				if(actual_video_duration != 0 && skip_pcnt <= RAGAdapter.MAXIMUM_DEVIATION_PERCENTAGE && skip_pcnt >= RAGAdapter.MINIMUM_DEVIATION_PERCENTAGE)
					compVal = fetchRankFromQoeMap(Long.toString(resolution) + "," + Long.toString(deviation_percentage));
				else
					compVal = 0;
				
			}
			
			/*the video duration is kept from the first RDR that has one*/
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.video_duration){
				// The first nonzero video duration is kept, and later RDRs cannot change it.
				if(compVal == 0) {
				compVal = ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				}
				actual_video_duration = compVal;
			}
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.accum_video_dur){
				// Adds this RDR's duration only when a re_qoe_rate field earlier in this call had
				// a valid rate. The flag is then cleared so the duration is added at most once.
				if(isVideoAccumReqd == true) {
				compVal = compVal + ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				isVideoAccumReqd=false;
				}
				accumulatedVideoDuration = compVal;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.playback_deviation) {
				
				// Uses the bucket-wide bounds from max_end_time and min_start_time, so the
				// deviation covers the whole span of streaming seen so far.
				streaming_flow_duration =  max_end_time-min_start_time;
			
				if(actual_video_duration != 0)
				{
				
				deviation_percentage =(streaming_flow_duration/1000-(actual_video_duration))*100/(actual_video_duration);
				
				}
				compVal = deviation_percentage;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] ==  Kind.video_skip_pcnt) {
				if(actual_video_duration != 0)
				{
					skip_pcnt = ((streaming_flow_duration/1000)*100)/(actual_video_duration);
					
				}
				
				compVal = skip_pcnt;
			}
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.re_qoe_rate) {
				if((((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue()!= 0) && (((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue() !=9999)) {
				// Adds this RDR's rate weighted by its video duration to the running weighted sum.
				compVal = compVal + ((Number) (rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue() * (actual_video_duration);  
				isVideoAccumReqd=true;
				qoeReBktVideoCount++;
				PeriodicTopperAggregator.qoeVideoCount++;
				}
				
				else {
					PeriodicTopperAggregator.qoeSkipVideoCount++;
				}
				if((((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue())==0) {
					numOfZeroDurationAndSkipVideos++;
				}
				if((((Number)(rdrVals[iAgg.getAccumulatedFieldsIndices()[i]])).longValue())==9999) {
					numOfInvalidReslnOrDevtnPercntVideos++;
				}
				
				
				accumulatedVideoDurationandVideoQoE = compVal;
			}
			
		
			
			else if (iAgg.getAccumulatedFieldsKinds()[i] == Kind.weighted_qoe_rate) {
				if(accumulatedVideoDuration != 0) {
				// Weighted average over the accumulated video durations. For example, 4*25 plus
				// 2*50 is 200, and 200 over 75 s gives 2 using integer division.
				compVal = (accumulatedVideoDurationandVideoQoE)/(accumulatedVideoDuration);
				}
				else {
					compVal = 0;
				}
			}
			
			if (RAGAdapter.raglogcat.isDebugEnabled())
				RAGAdapter.raglogcat.debug("xx field new value "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" ACCUMULATOR has value "+compVal+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);
			allValues[iAgg.getAccumulatedFieldsIndices()[i]] = compVal;
		}
	}

	/**
	 * Get the aggregated value for a field by field Index
	 *
	 * @param idx index of  the field for which value is required
	 *
	 * @return the aggregated value for the field
	 */
	public synchronized Object getValue(int idx) {
			// Returns the raw accumulator without unit scaling, unlike getValues.
			return allValues[idx];
	}

	/**
	 * Update the aggregated value for a field by field Index
	 *
	 * @param idx index of  the field that needs to be updated
	 * @param rdrVal value to be updated
	 */
	public synchronized void updateValue(int idx, Object rdrVal) {
		// Overwrites the accumulator directly. addRDRData later casts it to long, so the value
		// should be a Long.
		allValues[idx] = rdrVal;
	}

	/**
	 * Set the lastTimeStamp
	 *
     * @param date - last timestamp to be set.
	 */
	public synchronized void setLastTimeStamp(Date date) {
		lastTimeStamp = date.getTime();
	}
	
	///////// The methods below only satisfy IBucket and return placeholder values
	@Override
	public int getBucketSize() {
		// Placeholder values such as -111 are not meaningful sizes or times for callers.
		return -111;
	}


	@Override
	public short getCheckpointReason() {
		return -111;
	}


	@Override
	public long getCheckpointTime() {
		return -111;
	}


	@Override
	public long getCreationTime() {
		return -111;
	}

	@Override
	public long getFirstTimeStamp() {
		return -111;
	}


	@Override
	public long getLastTimeStamp() {
		return lastTimeStamp;
	}


	@Override
	public int getRecordSource() {
		return -111;
	}


	/**
	 * Because all three monitor checks return false, callers never see a monitor trigger from this
	 * bucket.
	 */
	@Override
	public boolean someChangeMonitorTriggered(Object[] rdrVals, CFChangeMonitor[] changeMons) {
		return false;
	}


	@Override
	public boolean someMaxMonitorTriggered(CFMaxMonitor[] maxMons) {
		return false;
	}


	@Override
	public boolean someTimeoutMonitorTriggered(long now, CFTimeoutMonitor[] timeoutMons) {
		return false;
	}


	@Override
	public void updateCheckpointReasonAndTime(short reason) {
	}
	
	/**
	 * Each call replaces the static map, and failures are only logged, which can leave the map
	 * partly filled.
	 */
	private void readQoePropertyFile() throws IOException {
		
		
		ConfFile confFile = null;
		boolean haveConfFile = false;

		Iterator<Object> ranksIt = null;

		String rankValue = null;
		Properties ranks = null;
		Enumeration sections = null;
		String ranksKey = null;
		String section = null;

		pixelsToDeviationsRankMap = new TreeMap<String, String>();
		try {
			confFile = new ConfFile(RAGAdapter.videoQoeRateFileName);

			confFile.readConfFile();
			haveConfFile = true;

			if (haveConfFile) {
				// Store the ranks of each section under section + rankKey + running index
				sections = confFile.getSectionEnumeration();
				while (sections.hasMoreElements()) {
					// The index restarts at 0 for each section, so the entries are numbered per
					// section.
					int i=0;
					section = (String) sections.nextElement();
					ranks = confFile.getSection(section);
					if (ranks != null) {
						ranksIt = ranks.keySet().iterator();
						while (ranksIt.hasNext()) {
							// The iterated key is used only to count entries. For the i-th key,
							// the property read is rankKey plus i, so a section with N keys stores
							// N entries, and the value is null where that property is missing.
							ranksKey = (String) ranksIt.next();
								rankValue = ranks.getProperty(rankKey+""+i);
								pixelsToDeviationsRankMap.put(section+rankKey+""+i, rankValue);
							i++;	}

						}

					}
                                }
			
		} catch (Exception e) {
			RAGAdapter.raglogcat.error("init(): caught Exception", e);
		}
	}
	
	/**
	 * Takes a key of the form "resolution,deviation" and returns the rank from the first entry
	 * whose inclusive min..max range holds the deviation. It returns 9999 when no entry matches.
	 */
	public  long fetchRankFromQoeMap(String key) {
		String pixelAndDeviationPer = key;
		String[] pixelAndDeviationPerArray = null;
		String value = null;
		String[] valueArray = null;
		long rank = 9999;
		// This local key part differs from the field used when the map is filled, so lookups only
		// match sections whose stored keys take this form.
		String rankKey = "pixelType";
		String pixel = null;
		String deviationPercentageStr = null;
		Integer deviationPercentage = 0;
		String maxDevPer = null;
		String minDevPer = null;
		int i=0;
		
		if (pixelAndDeviationPer != null) {
		
			pixelAndDeviationPerArray = pixelAndDeviationPer.split(",");
			pixel = pixelAndDeviationPerArray[0];
			deviationPercentageStr = pixelAndDeviationPerArray[1];
			// The deviation part must parse as an int; a minus sign is allowed, so "720,-5" is
			// accepted.
			deviationPercentage = Integer.parseInt(deviationPercentageStr);
			
			while(true) {
			
			value = pixelsToDeviationsRankMap.get(pixel+rankKey+""+i);
			// Probing stops at the first missing index, or at one stored with a null value.
			if(value == null) {
				break;
			}
			valueArray = value.split(",");
			 minDevPer = valueArray[0];
			 maxDevPer = valueArray[1];
			// Example: with an entry "0,10,5" and a deviation of 7, the rank is 5; a deviation of
			// 11 moves on to the next index.
			if(deviationPercentage >= Integer.parseInt(minDevPer) && deviationPercentage <= Integer.parseInt(maxDevPer)) {
			rank = Long.valueOf(valueArray[2]);
			break;
			}
		
			i++;}
			
		}
		return rank;
		}
	


}
