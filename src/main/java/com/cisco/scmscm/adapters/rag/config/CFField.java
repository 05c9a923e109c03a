/*
 * Bean for one field entry of a bucket identity or accumulator list, filled from element
 * attributes by the digester. The kind text is kept alongside its parsed enum form, which starts
 * as sum. The input index falls back to the output index when none is given.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFField {


	/**
	 * Marker in inindex meaning no separate input index was set.
	 */
	public static final int UNINITIALISED = -1;
	public static final int DFLT_UNITS_FACTOR = 1;


	public static enum Kind {
		sum, agg_period, count, uniq_count,
		rank, bit_rate, resolution, max_flow_dur, video_duration,
		accum_video_dur, rebkt_agg_period, playback_deviation,
		re_qoe_rate, weighted_qoe_rate, qoe_count, max_end_time,
		min_start_time, accum_encoding_rate, non_zero_count,
		avg_encoding_rate, qoe_rate, re_video_duration,
		video_skip_pcnt
	};


	private Kind accumKind = Kind.sum;
	private boolean skip = false;
	int index;
	int inindex = UNINITIALISED;
	String type;
	String kind;
	/**
	 * Units factor stays 1 when no unitsFactor attribute is given.
	 */
	int unitsFactor = DFLT_UNITS_FACTOR;
	String pretransform = null;
	String posttransform = null;


	/**
	 * With index 3 and no inindex attribute this returns 3; after setInindex(5) it returns 5;
	 * setting -1 again restores the fallback to index.
	 */
	public int getInindex() {
		if (inindex == UNINITIALISED) {
			return index;
		} else {
			return inindex;
		}
	}
	public void setInindex(int inindex) {
		this.inindex = inindex;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Kind getAccumKind() {
		return accumKind;
	}


	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public boolean getSkip() {
		return skip;
	}


	public String getKind() {
		return kind;
	}


	/**
	 * Kind.valueOf needs an exact constant name, so unknown or differently cased text throws
	 * IllegalArgumentException and null throws NullPointerException; this is the only place
	 * accumKind changes, so it stays sum until a kind attribute is parsed.
	 */
	public void setKind(String kind) {
		this.kind = kind;
		this.accumKind = Kind.valueOf(kind);
	}
	public int getUnitsFactor() {
		return unitsFactor;
	}
	public void setUnitsFactor(int unitsFactor) {
		this.unitsFactor = unitsFactor;
	}

	public String getPretransform() {
		return pretransform;
	}
	public void setPretransform(String pretransform) {
		this.pretransform = pretransform;
	}
	public String getPosttransform() {
		return posttransform;
	}
	public void setPosttransform(String posttransform) {
		this.posttransform = posttransform;
	}
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
