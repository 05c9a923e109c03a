/*
 * Keeps an aggregation's monitors in one ordered list. Separate addMonitor overloads accept max,
 * change and timeout monitors and store them side by side.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFMonitors {
	private ArrayList monitors = new ArrayList();

	public void addMonitor(CFMaxMonitor monitor) {
		monitors.add(monitor);
	}
	
	public void addMonitor(CFChangeMonitor monitor) {
		monitors.add(monitor);
	}
	public void addMonitor(CFTimeoutMonitor monitor) {
		monitors.add(monitor);
	}
	
	/**
	 * Returns the live list of mixed element types, so readers must test each element's class
	 * before casting.
	 */
	public ArrayList getMonitors() {
		return monitors;
	}

	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
