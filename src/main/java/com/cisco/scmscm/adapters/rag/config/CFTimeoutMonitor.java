/*
 * A monitor holding a single limit in seconds, maxsec, stored as a long that stays 0 until set.
 * CFMonitors accepts it through its own addMonitor overload.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFTimeoutMonitor extends CFMonitor {
	long maxsec;

	public long getMaxsec() {
		return maxsec;
	}

	public void setMaxsec(long maxsec) {
		this.maxsec = maxsec;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
