/*
 * Keeps the aggregations parsed under the rebuckets element in document order, since the digester
 * calls addAggregation once for each one as it ends; another CFRebuckets can be merged in
 * afterwards.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFRebuckets {

	List<CFAggregation> rebuckets = new ArrayList<CFAggregation>();


	/**
	 * Gets called by digester
	 * @param aggregation
	 */
	public void addAggregation(CFAggregation aggregation) {
		rebuckets.add(aggregation);
	}
	
	/**
	 * Adds all aggregations from aggregations to this list
	 * @param aggregations
	 */
	public void addAggregations(CFRebuckets aggregations) {
		// A null source is ignored; otherwise its entries are appended by reference, in its order,
		// after the existing ones, so merging a list of 3 into a list of 2 gives 5 with no
		// de-duplication.
		if (null == aggregations)
			return;
		Iterator<CFAggregation> itAggrs =
			aggregations.getAggregationsIterator();
		while (itAggrs.hasNext()) {
			rebuckets.add(itAggrs.next());
		}
	}
	
	public List<CFAggregation> getAggregations() {
		return rebuckets;
	}

	public Iterator<CFAggregation> getAggregationsIterator() {
		return rebuckets.iterator();
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}


	
}
