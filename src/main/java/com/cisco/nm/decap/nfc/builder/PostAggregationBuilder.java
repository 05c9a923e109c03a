package com.cisco.nm.decap.nfc.builder;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.aggbuf.AggBufferEntry;
import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * Interface for builders that calculate or derive a final value
 * from previously aggregated values.
 * 
 *
 */
public interface PostAggregationBuilder extends Builder {
    
    /**
     * Get a list of key names required by the post-aggregation builder.
     * @return The list of key names.
     */
    public String [] getRequiredKeys ();
    
    /**
     * Get a list of value names required by the post-aggregation builder.
     * @return The list of value names.
     */
    public String [] getRequiredValues ();

    /**
     * Calculate the final value.  The value/agg supplied as arguments
     * provide the values needed to compute the final value.  The
     * final value is normally stored in the input value parameter,
     * but it does not have to be.
     * 
     * @param currentValue  The field that contains the value.
     * @param agg   The AggBufferEntry that holds the counters.
     * @param aggregator    The aggregator.  This is accessed for interval
     *                      duration so that time-based averages can be calculated.
     * @return  The final value.  Normally, the input value parameter supplied is returned.
     */
    public AggField finalValue (AggField currentValue, AggBufferEntry agg, Aggregator aggregator);

}
