/*
 * Gathers aggregations into one ordered list. addAggregations appends another collection's entries
 * in their order, so several sources can be merged into one.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFAggregations {
	List <CFAggregation> aggregations = new ArrayList<CFAggregation>();

	public void addAggregation(CFAggregation aggr) {
		aggregations.add(aggr);
	}

	/**
	 * A null argument is ignored. Duplicates are kept, and the same aggregation objects end up
	 * shared by both collections.
	 */
	public void addAggregations(CFAggregations aggrs) {
		if(aggrs==null)
			return;
		Iterator <CFAggregation> itAggrs = aggrs.getAggregationsIterator();
		while ( itAggrs.hasNext() )
			aggregations.add(itAggrs.next());
	}
	
	public List<CFAggregation> getAggregations() {
		return aggregations;
	}

	/**
	 * Iterates the live list, in insertion order.
	 */
	public Iterator <CFAggregation> getAggregationsIterator() {
		return aggregations.iterator();
	}
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
	}
}
