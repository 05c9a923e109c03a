package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Monitor that fires when the value of the int field (0 until set) changes within a bucket;
 * toString includes CFMonitor fields.
 */
public class CFChangeMonitor extends CFMonitor {
	int field;
	public int getField() {
		return field;
	}
	public void setField(int field) {
		this.field = field;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
