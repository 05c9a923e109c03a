/*
 * Holds the settings of one aggregation as plain mutable state: an id, in and out tags, a sink id,
 * an optional period and top settings, plus the bucket identification, closures, accumulators and
 * monitors it is built from. Each member only reads or writes one field, with no checks. A caller
 * therefore sees exactly what was last set, or else the field's initial value. toString dumps
 * every field reflectively in multi-line form.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFAggregation {
	
	/**
	 * Marks an int setting that was never set, so a real value such as 0 can be told apart from
	 * "no value".
	 */
	public static final int UNINITIALISED = -1;
	
	public CFAccumulators getAccumulators() {
		return accumulators;
	}


	public void setAccumulators(CFAccumulators accumulators) {
		this.accumulators = accumulators;
	}


	String id;
	long intag;
	long outtag;
	String sinkid;
	/**
	 * Stays null unless setPeriod is called, so readers must handle a missing period.
	 */
	String period = null;
	/**
	 * Starts at UNINITIALISED (-1); setTop stores any int without range checks.
	 */
	int top = UNINITIALISED;
	String topid;
	String topby;
	CFBucketIdent bucketIdent;
	CFClosures closures;
	CFAccumulators accumulators;
	CFMonitors monitors;

	
	public CFBucketIdent getBucketIdent() {
		return bucketIdent;
	}


	public void setBucketIdent(CFBucketIdent bucketIdent) {
		this.bucketIdent = bucketIdent;
	}


	public CFClosures getClosures() {
		return closures;
	}


	public void setClosures(CFClosures closures) {
		this.closures = closures;
	}


	public CFMonitors getMonitors() {
		return monitors;
	}


	public void setMonitors(CFMonitors monitors) {
		this.monitors = monitors;
	}


	public long getOuttag() {
		return outtag;
	}


	public void setOuttag(long outtag) {
		this.outtag = outtag;
	}


	public long getIntag() {
		return intag;
	}


	public void setIntag(long intag) {
		this.intag = intag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSinkid() {
		return sinkid;
	}

	public void setSinkid(String sinkid) {
		this.sinkid = sinkid;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}


	public int getTop() {
		return top;
	}


	public void setTop(int top) {
		this.top = top;
	}


	public String getTopid() {
		return topid;
	}


	public void setTopid(String topid) {
		this.topid = topid;
	}


	public String getTopby() {
		return topby;
	}


	public void setTopby(String topby) {
		this.topby = topby;
	}


	/**
	 * Nested config objects are printed through their own toString, so the output nests.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
	}

}
