/*
 * Describes one field of a record: its output position, an optional input position, a type, an
 * accumulation kind, a units factor and optional transforms. The kind is kept both as the raw
 * string and as the parsed Kind enum, and setKind updates both. The input position falls back to
 * the output position while it is unset.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFField {

	/**
	 * setKind parses its string with valueOf, so the text must match one of these names exactly,
	 * case included.
	 */
	public static enum Kind { sum, agg_period, count, uniq_count, rank, bit_rate };
	public static final int UNINITIALISED = -1;
	public static final int DFLT_UNITS_FACTOR = 1;
	
	/**
	 * Defaults to sum until setKind is called, while the string kind stays null.
	 */
	private Kind accumKind = Kind.sum;
	
	int index; // position in output
	int inindex= -1;   // position in input; falls back to index when unset
	String type;
	String kind;
	/**
	 * Starts at DFLT_UNITS_FACTOR, which is 1.
	 */
	int unitsFactor = DFLT_UNITS_FACTOR;
	String pretransform = null;
	String posttransform = null;
	/**
	 * Returns inindex, or index while inindex is still -1; with index 3 and no setInindex call,
	 * this yields 3.
	 */
	public int getInindex() {
		if (inindex == -1)
			return index;
		else
			return inindex;
	}
	public void setInindex(int inindex) {
		this.inindex = inindex;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int vindex) {
		this.index = vindex;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
	public CFField.Kind getAccumKind() {
		return this.accumKind;
	}
	public String getKind() {
		return kind;
	}
	/**
	 * Kind.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
	 * for null. The string is assigned first, so after a throw kind holds the rejected text while
	 * accumKind keeps its previous value.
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
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
