package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One totals set: a comma-separated list of field indices, e.g. set="3,5".
 */
public class CFTotal {
	String set;

	public String getSet() {
		return set;
	}
	public void setSet(String set) {
		this.set = set;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
