/*
 * Describes how buckets are identified: an ordered list of key fields, a list of meta fields and a
 * totals block. Each is filled through its add or set method and read back through the getters.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFBucketIdent {
	ArrayList fields = new ArrayList();
	ArrayList metaFields = new ArrayList();
	/**
	 * Remains null unless setTotals is called.
	 */
	CFTotals totals;

    public void addField(CFField field) {
		this.fields.add(field);
	}

	
	public void addMetaField(CFMetaField metaField) {
		this.metaFields.add(metaField);
	}

	public void setTotals(CFTotals totals) {
		this.totals = totals;
	}

	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }

	/**
	 * Both list getters return the live lists, not copies.
	 */
	public ArrayList getFields() {
		return fields;
	}

	public ArrayList getMetaFields() {
		return metaFields;
	}

	public CFTotals getTotals() {
		return totals;
	}

	
}
