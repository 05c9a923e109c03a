/*
 * Collects the rdr definitions in document order; Digester adds each through addRDR.
 */
package com.cisco.scmscm.adapters.custom.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CustomConfig {

	List<CustomRDR> rdrs = new ArrayList<CustomRDR>();

	public void addRDR(CustomRDR entry) {
		rdrs.add(entry);
	}

	/**
	 * Appends the other config's rdrs; null is ignored.
	 */
	public void addRDRs(CustomConfig crdrs) {
		if (crdrs == null)
			return;

		Iterator<CustomRDR> itRdrs = crdrs.getRdrsIterator();
		while (itRdrs.hasNext())
			rdrs.add(itRdrs.next());
	}

	public List<CustomRDR> getRdrs() {
		return rdrs;
	}

	public Iterator<CustomRDR> getRdrsIterator() {
		return rdrs.iterator();
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.MULTI_LINE_STYLE);
	}

}
