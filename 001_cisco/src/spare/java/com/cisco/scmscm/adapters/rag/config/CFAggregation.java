/*
 * Plain bean holding the settings of one aggregation element. The digester in Configuration
 * creates one for each aggregation under aggregations or rebuckets. It copies the element's
 * attributes through the scalar setters, then attaches the nested bucketident, closures,
 * accumulators and monitors beans through their setters as each child element ends.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFAggregation {


	/**
	 * Sentinel for top: the field starts at -1 and only setTop changes it, so -1 means no top
	 * attribute was given.
	 */
	public static final int UNINITIALISED = -1;


	String id;
	long intag;
	long outtag;
	String sinkid;
	/**
	 * Stays null unless a period attribute or a setPeriod call supplies one.
	 */
	String period = null;
	int top = UNINITIALISED;
	String topid;
	String topby;

	/**
	 * Child beans start null and are filled only when the matching nested element is parsed, so an
	 * aggregation with no monitors element returns null from getMonitors.
	 */
	CFBucketIdent bucketIdent;
	CFReBucketIdent reBucketIdent;
	CFClosures closures;
	CFAccumulators accumulators;
	CFMonitors monitors;

	public CFAccumulators getAccumulators() {
		return accumulators;
	}
	public void setAccumulators(CFAccumulators accumulators) {
		this.accumulators = accumulators;
	}
	public CFBucketIdent getBucketIdent() {
		return bucketIdent;
	}
	public void setBucketIdent(CFBucketIdent bucketIdent) {
		this.bucketIdent = bucketIdent;
	}

	public CFReBucketIdent getReBucketIdent() {
		return reBucketIdent;
	}
	public void setReBucketIdent(CFReBucketIdent reBucketIdent) {
		this.reBucketIdent = reBucketIdent;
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

	@Override
	public String toString() {
		// Reflection lists every field one per line, and child beans appear through their own
		// toString; main in Configuration prints the whole tree this way.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}


}
