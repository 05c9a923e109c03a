/*
 * Collects an aggregation's accumulator fields in an ordered raw list, filled through addField and
 * read back through getFields.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFAccumulators {
	ArrayList fields = new ArrayList();

    public void addField(CFField field) {
		this.fields.add(field);
	}
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
	/**
	 * Returns the live list, so changes made through it show up here.
	 */
	public ArrayList getFields() {
		return fields;
	}

}
