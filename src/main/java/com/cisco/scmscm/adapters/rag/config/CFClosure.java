package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * In RDR field number field, each closure spec replaces its equivalent values by its primary
 * value; the specs are kept in insertion order and getClosureSpecs returns the live list.
 */
public class CFClosure {
	int field;
	ArrayList closureSpecs = new ArrayList();

	public int getField() {
		return field;
	}
	public void setField(int field) {
		this.field = field;
	}
	public void addClosureSpec(CFClosureSpec spec) {
		this.closureSpecs.add(spec);
	}
	public ArrayList getClosureSpecs() {
		return closureSpecs;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
