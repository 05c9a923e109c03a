/*
 * Declares what an aggregator offers: setup from a CFAggregation spec, record intake through
 * processRDR, and bucket output through yooHoo and checkpointAllBuckets, which in SimpleAggregator
 * hand buckets to the sink and drop them.
 */
package com.cisco.scmscm.adapters.rag;

import com.cisco.scmscm.adapters.rag.aggregators.advanced.EnhancedBucket;
import com.cisco.scmscm.adapters.rag.config.CFAggregation;
import com.cisco.scmscm.adapters.rag.config.CFField;

import java.util.Date;

/**
 * Interface that all aggregators should implement.
 *
 */
public interface IAggregator {
	
	public void initializeFromAggregationSpec(CFAggregation agg);
	
	public String getAggID();
	
	public void setAggID(String s);
	
	public int getNumberOfActiveBuckets();
	
	/**
	 * SimpleAggregator flushes buckets whose timeout monitors fire at the current time.
	 */
	public void yooHoo();
	
	public void checkpointAllBuckets();
	
	/**
	 * SimpleAggregator may overwrite inRdrValues in place with closure values.
	 */
	public boolean processRDR(int seBoxIP, Date aggRdrStamp, Object[] inRdrValues);
	
	public boolean processBucket(EnhancedBucket bucket);
	
	public int getNumOfAccumulatedFields();
	
	public int[] getAccumulatedFieldsIndices();

	public CFField.Kind[] getAccumulatedFieldsKinds();

	public int[] getAccumulatedFieldsUnits();

	public boolean isDisableUniqueCount();
}
