/*
 * Keeps the totals of a bucket identification in an ordered raw list, filled through addTotal and
 * returned live by getTotals.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFTotals {
	ArrayList totals = new ArrayList();

    public void addTotal(CFTotal c) {
		this.totals.add(c);
	}
	public ArrayList getTotals() {
		return totals;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }

}
