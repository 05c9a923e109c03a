/*
 * A monitor configured with a maximum value and an int field setting. It only stores and prints
 * both, and CFMonitors accepts it through its own addMonitor overload.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFMaxMonitor extends CFMonitor {
	long maxvalue;
	int field;
	public int getField() {
		return field;
	}
	public void setField(int field) {
		this.field = field;
	}
	public long getMaxvalue() {
		return maxvalue;
	}
	public void setMaxvalue(long maxvalue) {
		this.maxvalue = maxvalue;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
