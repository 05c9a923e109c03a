/*
 * Holds one aggregation's settings as a plain mutable bean: its id, input and output tags, target
 * sink id, an optional period, top-N settings, a flag, and five nested configuration objects. Each
 * setter stores the value as given, with no checks, and each getter returns it. toString prints
 * the instance fields one per line by reflection.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@SuppressWarnings( { "all" })
public class CFAggregation {
	// Sentinel for an unset top count, so -1 can be told apart from a configured value such as 0.
	public static final int UNINITIALISED = -1;
	String id;
	long intag;
	long outtag;
	String sinkid;
	// Stays null until setPeriod is called, so callers of getPeriod must handle null.
	String period = null;          // why defaults are null ?
	int top = UNINITIALISED;       // why defaults are uninitialized ?
	String topid;
	String topby;

	// Defaults to false when no setter call is made.
	boolean sce_ip_agg;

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
	// Returns UNINITIALISED (-1) until setTop has been called.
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
	public boolean isSce_ip_agg() {
		return sce_ip_agg;
	}
	public void setSce_ip_agg(boolean sce_ip_agg) {
		this.sce_ip_agg = sce_ip_agg;
	}
	@Override
	public String toString(){
	    // Nested configuration objects appear through their own toString results.
	    return ToStringBuilder.reflectionToString(this,ToStringStyle.MULTI_LINE_STYLE);
	}
}
