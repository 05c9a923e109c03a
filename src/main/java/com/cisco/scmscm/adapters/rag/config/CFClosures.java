/*
 * Keeps an aggregation's closures in an ordered raw list, filled through addClosure and returned
 * live by getClosures.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFClosures {
	ArrayList closures = new ArrayList();

    public void addClosure(CFClosure c) {
		this.closures.add(c);
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
	public ArrayList getClosures() {
		return closures;
	}

}
