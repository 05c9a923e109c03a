/*
 * Keeps a running aggregate row for one key. The constructor seeds a value array from the first
 * record, and addRDRData folds in each later record. Both walk the aggregator's accumulated fields
 * in their configured order and pick a rule by field kind, such as sums, counts, distinct counts,
 * min/max times, video playback percentages, QoE ratings and encoding rates. Locals carry results
 * from earlier fields to later ones within a pass, so field order in the configuration matters.
 * getValues returns a scaled copy without the skipped positions, and QoE ranks come from one
 * file-loaded map shared by all buckets.
 */
package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import com.cisco.scmscm.adapters.rag.IAggregator;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFChangeMonitor;
import com.cisco.scmscm.adapters.rag.config.CFField;
import com.cisco.scmscm.adapters.rag.config.CFMaxMonitor;
import com.cisco.scmscm.adapters.rag.config.CFTimeoutMonitor;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.util.CachedInteger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;


public class EnhancedBucket implements Comparable<EnhancedBucket>,IBucket
{
	/**
	 * Last set built by the constructor; dcountSets holds one set per accumulated field i, created
	 * only for uniq_count fields when unique counting is enabled, so other slots stay null.
	 */
	private Set dcountHS = null;   //distinct count hashset
	private Set[] dcountSets = null;   //distinct count hashset per accumulated field
	private long lastTimeStamp;

	private IAggregator iAgg;
	/**
	 * The array passed to the constructor, not a copy, so seeding writes into the caller's first
	 * record; most slots hold Long, weighted_qoe_rate slots hold Double.
	 */
	private Object[] allValues;
	/**
	 * Row positions dropped from getValues output; null keeps every position.
	 */
	private ArrayList allskippedindex;
	/**
	 * Static, so the file load is attempted once for all buckets.
	 */
	private static boolean isVideoQoeFileRead = false;
	/**
	 * Keys are a section name plus "Type" plus an entry number; values are "min,max,rank" strings
	 * parsed by fetchRankFromQoeMap.
	 */
	private static TreeMap<String, String> pixelsToDeviationsRankMap = null;
	/**
	 * Used only when loading; fetchRankFromQoeMap uses its own local prefix "pixelType".
	 */
	private String rankKey = "Type";
	/**
	 * Ratings in this bucket other than 0 and 9999; a qoe_count field copies it, so one listed
	 * before re_qoe_rate sees the count without the current record.
	 */
	private long qoeReBktVideoCount = 0;
	public long numOfZeroDurationVideos = 0;
	public long numOfZeroDurationAndSkipVideos = 0;
	public long numOfInvalidReslnOrDevtnPercntVideos = 0; 
	/**
	 * Orders by hashCode(), which this class does not override, so the order is unrelated to the
	 * aggregates and distinct buckets compare equal on a hash collision.
	 */
	@Override
	public int compareTo(EnhancedBucket anotherEnhancedBucket)
	    {
	        final int BEFORE = -1;
	        final int EQUAL = 0;
	        final int AFTER = 1;
	  
	        // compare by hash code
	        int thisVal = this.hashCode();
	        int anotherVal = anotherEnhancedBucket.hashCode();
	        return (thisVal< anotherVal ? BEFORE : (thisVal==anotherVal ? EQUAL : AFTER));
	    }
	
	/**
	 * Holds -111 until the constructor stores the source address given as an int.
	 */
	protected int recordSource = -111;

	/**
	 * Fields are handled in the aggregator's order and later kinds read locals set by earlier
	 * ones: min_start_time needs max_end_time, playback_deviation needs both plus a duration,
	 * video_skip_pcnt needs playback_deviation, qoe_rate needs resolution and those percentages,
	 * weighted_qoe_rate needs a rank and duration.
	 */
	public EnhancedBucket(int seBoxIPAsInt, Date firstRdrTime, Object[] initialRdrVals, IAggregator iAgg)
	{
		super();

		this.recordSource        = seBoxIPAsInt;
		this.lastTimeStamp       = firstRdrTime.getTime();
		this.iAgg                = iAgg;

		this.allValues          = initialRdrVals;
		long streaming_flow_duration = 0;
	    long actual_video_duration = 0;
	    long deviation_percentage = 0;
	    long resolution = 0;
	    long rank = 0;
	    long current_end_time = 0;
	    long current_start_time = 0;
	    long accumulatedBitRate = 0;
	    long skip_pcnt = 0;
	    double weighted_qoe_rate = 0;

		for ( int i=0 ; i<iAgg.getAccumulatedFieldsIndices().length ; i++ )
		{
			if ( RAGAdapter.raglogcat.isDebugEnabled() )
				RAGAdapter.raglogcat.debug("First RDR : xx field "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" has value "+initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);

			// 0 here unless a re_qoe_rate field was handled earlier in this loop.
			if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.qoe_count )
			{	
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = qoeReBktVideoCount;
			}

			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.count 	) 
			{
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.uniq_count 	)
			{
				if(iAgg.isDisableUniqueCount()) {
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				} else {
					// addRDRData adds later values to dcountSets[i], so the stored figure is the
					// number of distinct values, 1 for the first record.
					dcountHS = new HashSet();	
					if (dcountSets == null)
						dcountSets = new Set[iAgg.getAccumulatedFieldsIndices().length];
					dcountSets[i] = dcountHS;
					int ci = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).intValue() ;
					Integer cachedInt = CachedInteger.getInstance().getCachedInteger(ci);
					dcountHS.add(cachedInt);
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = (long)dcountHS.size();
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.max_end_time	 ) 
			{
				// Scaled by 1000; with end 100 and a min_start_time field of 5000, end becomes
				// 100000 and start 95000.
				current_end_time = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()*1000L;
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = current_end_time;

			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.min_start_time) 
			{
				current_start_time = current_end_time - ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = current_start_time;

			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.video_duration )
			{
				actual_video_duration = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = actual_video_duration;	
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.accum_video_dur)
			{
				// Seeded only when an earlier qoe_rate or re_qoe_rate field set a nonzero rank,
				// matching addRDRData, which adds a duration only after an accepted rating.
				if(rank!=0)
				{
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				}
				else
				{
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 0L;
				}		 
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.playback_deviation)
			{
				// Span 5000 with duration 4 gives (5-4)*100/4 = 25 under integer division; a zero
				// duration leaves 0.
				if( actual_video_duration != 0 )
				{
					streaming_flow_duration = current_end_time-current_start_time;
					deviation_percentage = (((streaming_flow_duration/1000) - actual_video_duration)* 100)/actual_video_duration;
				}
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = deviation_percentage;	
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.video_skip_pcnt)
			{
				// Uses the span set by playback_deviation, 0 without it; span 5000 and duration 4
				// give 5*100/4 = 125.
				if( actual_video_duration != 0 )
				{
					skip_pcnt = ((streaming_flow_duration/1000) * 100)/actual_video_duration;
				}
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = skip_pcnt;

			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.re_video_duration )
			{
				// Also serves as the duration for later fields; zero durations are counted.
				actual_video_duration = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				if(actual_video_duration==0)
				{
					numOfZeroDurationVideos ++;
				}
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = actual_video_duration;
			
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.resolution )
			{
				resolution = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = resolution;
				
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i]== CFField.Kind.non_zero_count ) 
			{
				if(((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()!= 0)
				{
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				}
				else
				{
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 0L;
				}
		     }
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.avg_encoding_rate)
			{
				accumulatedBitRate = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = accumulatedBitRate;
				
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.qoe_rate)
			{
				// readQoePropertyFile logs and swallows its own errors, so the flag is set even
				// after a failed load and no later bucket retries.
				if(!isVideoQoeFileRead)
				{
					try 
					{
						readQoePropertyFile();
						isVideoQoeFileRead = true;
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				// Outside these bounds or with no duration, rank keeps its earlier value, 0 at
				// first.
				if((actual_video_duration!=0 )&&(skip_pcnt<=RAGAdapter.MAXIMUM_DEVIATION_PERCENTAGE)&&(skip_pcnt>=RAGAdapter.MINIMUM_DEVIATION_PERCENTAGE))
				{
					rank =fetchRankFromQoeMap(Long.toString(resolution)+","+ Long.toString(deviation_percentage));
				}
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = rank;	
				
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.re_qoe_rate)
			{
				// 0 and 9999 count as no rating (9999 is what fetchRankFromQoeMap returns when no
				// range matches) and leave rank unchanged; rating 3 with duration 40 gives rank
				// 120.
				if(((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()!=0 && ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()!=9999)
				{
					qoeReBktVideoCount=qoeReBktVideoCount+1;
					qoeVideoCount=qoeVideoCount+1;
					rank = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()* actual_video_duration;
				}
				else
				{
					qoeSkipVideoCount++;
				}
				
				if(((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()==0)
				{
					numOfZeroDurationAndSkipVideos ++;
				}
				if(((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()==9999)
				{
					numOfInvalidReslnOrDevtnPercntVideos ++;
				}
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = rank;
				
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.weighted_qoe_rate)
			{
				
				// Divides the weighted rating by the duration, giving back this record's rating:
				// 120/40 = 3.0.
				if(actual_video_duration!= 0)
				{
					weighted_qoe_rate = (double)rank/actual_video_duration;
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = weighted_qoe_rate;
				}
				else
				{
					allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 0.0;
				}
			} 
			else
			{
				// Sum and any other kind start from the record's own value.
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = ((Number)initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
			}

			if ( RAGAdapter.raglogcat.isDebugEnabled() )
				RAGAdapter.raglogcat.debug("xx field new value "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" ACCUMULATOR has value "+allValues[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i] );
		} //for
	}

	/**
	 * Reads both slots as Long, so a weighted_qoe_rate slot cannot be compared; returns 0 only for
	 * the same bucket, 1 if the first value is greater and -1 otherwise, equal values included.
	 */
	public static int compare(EnhancedBucket bkt1, EnhancedBucket bkt2, int fieldIdx)
	{
		int result = 0;

		long bkt1Value = ((Long)bkt1.allValues[fieldIdx]).longValue();
		long bkt2Value = ((Long)bkt2.allValues[fieldIdx]).longValue();

		if(bkt1==bkt2){
			result=0; 
		} 
		else if ( bkt1Value > bkt2Value)
			result=1;
		else
			result= -1;

		return result;
	}
	
	
	/**
	 * Widens an Integer; any other object is cast to Long, so another type throws
	 * ClassCastException.
	 */
	protected long bit_rates(Object obj)
	{
		long value = 0;
     if(obj instanceof java.lang.Integer)
     {
    	 value = ((Integer)obj).intValue();
     }
     else
     {
    	 value = ((Long)obj);
     }
		return value;
	}
	@Override
	public synchronized Object[] getValues()
	{
		// return a cloned array so that the map maintains the internal sum values from this bkt
		
		Object[] result= (Object[]) Array.newInstance(Object.class, allValues.length);
		System.arraycopy(allValues, 0, result, 0, allValues.length);
		for (int i=0;i < iAgg.getNumOfAccumulatedFields();i++){
			if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.uniq_count 	) {
				if(iAgg.isDisableUniqueCount()) {
					result[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				} else {
					// The set exists here because the constructor creates it whenever unique
					// counting is enabled.
					result[iAgg.getAccumulatedFieldsIndices()[i]] = dcountSets[i].size();
				}

			} else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.rank ){
				// do nothing special with the rank. just keep as is
			}
			// bit rate derived from accumulated downstream volume and duration
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.bit_rate){
				// Uses fixed row positions 6 and 7, not configured indices: 1000 at 6 and 4 at 7
				// give 2000; a zero divisor gives 0.
				long newVal=0;
        
			 	long accumulated_downstream = bit_rates(result[6]);
				long accumulated_duration_sec = bit_rates(result[7]);
				if ( accumulated_duration_sec != 0){
                     newVal = ((accumulated_downstream * 8)/accumulated_duration_sec);
				} 
				// keep the computed bit rate in the bucket as well
				result[iAgg.getAccumulatedFieldsIndices()[i]] = newVal;
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = newVal;
         }
			
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.weighted_qoe_rate){
				// Passed through unscaled, since a Double cannot take the Long unit division
				// below.
				double weightedQoe=(Double) result[iAgg.getAccumulatedFieldsIndices()[i]];
        result[iAgg.getAccumulatedFieldsIndices()[i]] = weightedQoe;
			}else{
				// Integer division of the stored value, read from allValues, by the field's unit:
				// 5000 with unit 1000 gives 5, 999 gives 0.
				long newVal=((Long)allValues[iAgg.getAccumulatedFieldsIndices()[i]])/iAgg.getAccumulatedFieldsUnits()[i];
				result[iAgg.getAccumulatedFieldsIndices()[i]] = newVal;
			}
		}
        
		Object[] finalresult=getReAggValues(result);
		return finalresult;
	}

	/**
	 * Keeps order: length 5 with skip list [1, 3] gives [r0, r2, r4]. Output length is input
	 * length minus list size, so each index must be in range and listed once; with no list the
	 * same array returns.
	 */
	public Object[] getReAggValues(Object[] result) {

		if (allskippedindex!=null)
		{
			int k=0;
			Object[] Skippedvalues = (Object[]) Array.newInstance(Object.class, result.length-allskippedindex.size());    	
			for(int i=0;i<result.length;i++)
			{
				if(!allskippedindex.contains(i))
				{      
					Skippedvalues[k++]=result[i];
				}
			}
			return Skippedvalues;
		}
		return result;
	}

	/**
	 * Keeps the list itself, so later changes to it affect every following getValues call.
	 */
	public void setSkipIndicesList(ArrayList skipindexes)
	{     

		allskippedindex=skipindexes;
	}


	/**
	 * Each field's stored value is loaded into compVal first and written back, so a kind without a
	 * branch, such as rank or bit_rate, stays unchanged.
	 */
	@Override
	public synchronized void addRDRData(Date timeStamp, Object[] rdrVals)
	{
		this.lastTimeStamp = timeStamp.getTime();

		long compVal = 0;
		long longest_millisec_duration = 0;
		long current_millisec_duration = 0;
		long current_start_time = 0;
		long min_start_time = 0;
		long current_end_time = 0;
		long max_end_time =0;
		long streaming_flow_duration = 0;
		long actual_video_duration = 0;
		long deviation_percentage = 0;
		long resolution = 0;
		// Starts at 1 so avg_encoding_rate divides by 1 when no count or non_zero_count field
		// precedes it.
		long count = 1;
		long accumulatedVideoDuration = 0;
		long accumulatedVideoDurationandVideoQoE = 0;
		boolean isVideoAccumReqd=false;
		long accumulatedBitRate=0;
		long skip_pcnt = 0;
		double weighted_qoe_rate = 0;

		for ( int i=0 ; i<iAgg.getAccumulatedFieldsIndices().length ; i++ )
		{
			if ( RAGAdapter.raglogcat.isDebugEnabled() )
				RAGAdapter.raglogcat.debug("xx field "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" has value "+rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);


			// weighted_qoe_rate slots hold a Double and would fail the Long cast.
			if(iAgg.getAccumulatedFieldsKinds()[i] != CFField.Kind.weighted_qoe_rate)
				compVal = ((Long)allValues[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();


			if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.sum 	)
			{
				compVal = compVal + ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();

			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.uniq_count 	)
			{
				if(iAgg.isDisableUniqueCount()) {
					compVal = 1L;
				} else {
					int ci = ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).intValue() ;
					Integer cachedInt = CachedInteger.getInstance().getCachedInteger(ci);
					// A repeated value leaves the size unchanged.
					dcountSets[i].add(cachedInt);
					compVal = (long)dcountSets[i].size();
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.qoe_count )
			{
				compVal = qoeReBktVideoCount;
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.count 	) 
			{
				compVal = compVal + 1;
				count = compVal;
			}

			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.max_end_time	 ) 
			{
				// max_end_time keeps the larger end, so playback_deviation measures the span of
				// the whole bucket.
				max_end_time = compVal;
				current_end_time = ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()*1000L;
				if ( current_end_time >= compVal )
				{
					max_end_time = current_end_time;
					compVal = current_end_time;
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.min_start_time ) 
			{
				min_start_time = compVal;
				// Uses current_end_time from this call, so without a preceding max_end_time field
				// the start is computed against 0.
				current_start_time = current_end_time - ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				if ( current_start_time <= compVal )
				{
					min_start_time = current_start_time;
					compVal = current_start_time;
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.max_flow_dur ) 
			{
				current_millisec_duration = ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				// longest_millisec_duration is set only when this record ties or beats the stored
				// maximum, otherwise it stays 0.
				if ( current_millisec_duration >= compVal )
				{
					longest_millisec_duration = current_millisec_duration;
					compVal = current_millisec_duration;
				} 

			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.resolution )
			{
				resolution = compVal;
				// Resolution follows the record with the longest flow; if this record's duration
				// is 0, or no max_flow_dur field precedes, both values are 0 and the new
				// resolution is taken too.
				if ( current_millisec_duration == longest_millisec_duration )
				{
					compVal = ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
					resolution = compVal;
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.non_zero_count ) 
			{
				if(((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()!= 0)
				{
					// non-zero value: add 1 to existing count
					compVal = compVal + 1;
				}
				// The last count or non_zero_count field before avg_encoding_rate sets its
				// divisor.
				count = compVal;
			} 
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.re_video_duration )
			{
				// Only sets the local duration; the stored slot keeps the first record's value.
				actual_video_duration = ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				if(actual_video_duration==0)
				{
					numOfZeroDurationVideos ++;
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.accum_encoding_rate)
			{
				compVal = compVal + ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				accumulatedBitRate = compVal;
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.avg_encoding_rate)
			{
				if(count!=0)
				{
					// Accumulated rate over the count: 3000 over 3 gives 1000.
					compVal = accumulatedBitRate/count;
				}
				else
				{
					compVal = 0;
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.qoe_rate)
			{			

				// Uses resolution, deviation and skip percentage from earlier in this call;
				// outside the bounds or with no duration the stored rank resets to 0.
				if((actual_video_duration!=0 )&&(skip_pcnt<=RAGAdapter.MAXIMUM_DEVIATION_PERCENTAGE)&&(skip_pcnt>=RAGAdapter.MINIMUM_DEVIATION_PERCENTAGE))
				{
					compVal =fetchRankFromQoeMap(Long.toString(resolution)+","+ Long.toString(deviation_percentage));
				}
				else
				{
					compVal = 0;
				}
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.video_duration )
			{
				// Keeps the first nonzero duration; later records fill it only while it is 0.
				if(compVal==0)
				{
					compVal = ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
				}
				actual_video_duration = compVal;
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.accum_video_dur)
			{			 
				// Adds a duration only right after re_qoe_rate accepted a rating, keeping the
				// weight sum and duration sum in step.
				if(isVideoAccumReqd)
				{
					compVal = compVal + ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
					isVideoAccumReqd = false;
				}
				accumulatedVideoDuration = compVal;		 
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.playback_deviation)
			{
				// Max end 100000 and min start 90000 give span 10000; with duration 8 the
				// deviation is (10-8)*100/8 = 25.
				streaming_flow_duration = max_end_time - min_start_time;
				if( actual_video_duration != 0 )
				{
					deviation_percentage = (((streaming_flow_duration/1000) - actual_video_duration)* 100)/actual_video_duration;
				}
				compVal = deviation_percentage;	
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.video_skip_pcnt)
			{
				if( actual_video_duration != 0 )
				{
					skip_pcnt = ((streaming_flow_duration/1000) * 100)/actual_video_duration;
				}
				compVal = skip_pcnt;

			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.re_qoe_rate )
			{
				if(((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()!=0 && ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()!=9999)
				{
					// Rating 4 with duration 30 adds 120 to the weighted sum.
					compVal = compVal + ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue() * actual_video_duration;
					isVideoAccumReqd = true;
					qoeReBktVideoCount=qoeReBktVideoCount+1;
					qoeVideoCount=qoeVideoCount+1;
				}
				else
				{
					qoeSkipVideoCount++;
				}
				
				if(((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()==0)
				{
					numOfZeroDurationAndSkipVideos ++;
				}
				if(((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue()==9999)
				{
					numOfInvalidReslnOrDevtnPercntVideos ++;
				}
				
				accumulatedVideoDurationandVideoQoE = compVal;
			}
			else if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.weighted_qoe_rate)
			{

				if(accumulatedVideoDuration!= 0)
				{
					// Sums 250 over 60 give 4.1666..., rounded half-even to 4.17; both sums come
					// from earlier fields in this call, otherwise the result is 0.
					weighted_qoe_rate = (double)accumulatedVideoDurationandVideoQoE/accumulatedVideoDuration;
					BigDecimal forRounding = new BigDecimal(weighted_qoe_rate);
					weighted_qoe_rate = forRounding.setScale(2, RoundingMode.HALF_EVEN).doubleValue();
				}
				else
				{
					weighted_qoe_rate = 0;
				}

			}

			if ( RAGAdapter.raglogcat.isDebugEnabled() )
			{
				RAGAdapter.raglogcat.debug("xx field new value "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" ACCUMULATOR has value "+compVal+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);
			}

			if ( iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.weighted_qoe_rate)
			{
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = weighted_qoe_rate;
			} 
			else 
			{
				allValues[iAgg.getAccumulatedFieldsIndices()[i]] = compVal;            	
			}

		} // for


	}

	/**
	 * Raw slot, without the unit scaling and skipping that getValues applies.
	 */
	public synchronized Object getValue(int idx)
	{
		return allValues[idx];
	}

	/**
	 * Replaces a slot directly; addRDRData and getValues cast most slots to Long, so another type
	 * makes them throw.
	 */
	public synchronized void updateValue(int idx, Object rdrVal)
	{
		allValues[idx] = rdrVal;
	}

	public synchronized void setLastTimeStamp(Date date)
	{
		this.lastTimeStamp = date.getTime();
	}

	/**
	 * This and the other checkpoint getters return -111; only getLastTimeStamp and getRecordSource
	 * report state.
	 */
	@Override
	public int getBucketSize()
	{
		return -111;
	}


	@Override
	public short getCheckpointReason()
	{
		return -111;
	}


	@Override
	public long getCheckpointTime()
	{
		return -111L;
	}


	@Override
	public long getCreationTime()
	{
		return -111L;
	}


	@Override
	public long getFirstTimeStamp()
	{
		return -111L;
	}


	@Override
	public long getLastTimeStamp()
	{
		return lastTimeStamp;
	}


	@Override
	public int getRecordSource()
	{
		return recordSource;
	}


	/**
	 * This and the other two monitor checks return false for any input.
	 */
	@Override
	public boolean someChangeMonitorTriggered(Object[] rdrrVals,CFChangeMonitor[] changeMons)
	{
		return false;
	}


	@Override
	public boolean someMaxMonitorTriggered(CFMaxMonitor[] maxMons)
	{
		return false;
	}


	@Override
	public boolean someTimeoutMonitorTriggered(long curTimestamp,CFTimeoutMonitor[] timeoutMons)
	{
		return false;
	}


	@Override
	public void updateCheckpointReasonAndTime(short checkpointReason)
	{
		//Do nothing ...
	}

	//////////////////////////////////////////////////////
	
	long qoeSkipVideoCount = 0;
	long qoeVideoCount=0;
	/**
	 * Replaces the shared map, then per section stores entries "Type0", "Type1" and so on, one per
	 * key in the section, under the section name plus that entry name. Only the key count is used;
	 * a missing numbered entry is stored as null. Exceptions are logged and the partial map kept,
	 * so the declared IOException never escapes.
	 */
	private void readQoePropertyFile() throws IOException
	{
		ConfFile confFile = null;
		boolean haveConfFile = false;
		Iterator ranksIt = null;
		String rankValue = null;
		Properties ranks = null;
		Enumeration sections = null;
		String ranksKey = null;
		String section = null;

		pixelsToDeviationsRankMap = new TreeMap<String,String>();

			try
			{
				confFile        = new ConfFile(RAGAdapter.videoQoeRateFileName);
				confFile.readConfFile();
				haveConfFile = true;
				if ( haveConfFile )
				{
					sections     = confFile.getSectionEnumeration();
					while(sections.hasMoreElements())
					{
						int i = 0;
						section = (String) sections.nextElement();

						ranks = confFile.getSection(section);

						if(ranks != null) 
						{
							ranksIt = ranks.keySet().iterator();

							// generate a map of given rank data for video 
							while(ranksIt.hasNext()) 
							{
								ranksKey = (String) ranksIt.next();
								rankValue = ranks.getProperty(rankKey+i);
								pixelsToDeviationsRankMap.put(section+rankKey+i,rankValue);
								i++;
							}
						}
					}
				}
			} catch(Exception e)
			{
				RAGAdapter.raglogcat.error("init(): caught Exception", e );
			}

	}


	/**
	 * Splits "resolution,deviation", then scans pixel+"pixelType"+0, 1, ... until an entry is
	 * missing, returning the rank of the first inclusive range holding the deviation, else 9999;
	 * entry "0,20,3" with deviation 15 returns 3. Since loading uses section+"Type"+i, only
	 * sections named resolution plus "pixel" match. The map must be loaded first.
	 */
	public long fetchRankFromQoeMap(String key)
	{
		String pixelAndDeviationPer = key;

		String[] pixelAndDeviationPerArray = null;
		String value = null;
		String[] valueArray = null;
		long rank = 9999;
		String rankKey = "pixelType";
		String pixel = null;
		String deviationPercentageStr = null;
		Integer deviationPercentage = 0;
		String minDevPer = null;
		String maxDevPer = null;
		int i=0;

		if(pixelAndDeviationPer!=null)
		{
			// split this string to get pixel type and deviation percentage
			pixelAndDeviationPerArray = pixelAndDeviationPer.split(",");

			pixel = pixelAndDeviationPerArray[0];
			deviationPercentageStr = pixelAndDeviationPerArray[1];

			// convert deviationPercentage string to integer
			deviationPercentage = Integer.parseInt(deviationPercentageStr);

			do
			{
				value = pixelsToDeviationsRankMap.get(pixel+rankKey+i);
				if(value!=null)
				{
					valueArray = value.split(",");
					minDevPer = valueArray[0];
					maxDevPer=valueArray[1];
					if((deviationPercentage>=Integer.parseInt(minDevPer)) && (deviationPercentage<=Integer.parseInt(maxDevPer)))
					{
						rank=Long.valueOf(valueArray[2]);
						break;
					}
				}
				else
				{
					break;
				}
				i++;
			}while(true);

		}

		return rank;
	}
} // end of EnhancedBucket class
