/*
 * Holds a list of fields, a list of metafields and one totals child. The add methods append in
 * call order and keep duplicates. The getters hand back the lists themselves, so changes made
 * through them show up here.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFReBucketIdent {

	ArrayList fields = new ArrayList(); // of CFField
	ArrayList metaFields = new ArrayList(); // of CFMetaField
	CFTotals totals;

	public void addField(CFField field) {
		fields.add(field);
	}
	
	public void addMetaField(CFMetaField metaField) {
		metaFields.add(metaField);
	}
	
	public void setTotals(CFTotals totals) {
		this.totals = totals;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public ArrayList getFields() {
		return fields;
	}
	
	public ArrayList getMetaFields() {
		return metaFields;
	}

	/**
	 * 
	 * @return Child CFTotals
	 */
	public CFTotals getTotals() {
		return totals;
	}



}
