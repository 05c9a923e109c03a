/*
 * Holds the field and metafield entries of one fields element in document order, filled by
 * Digester through addField and addMetaField.
 */
package com.cisco.scmscm.adapters.custom.config;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CutomRDRFields {
	
	ArrayList fields = new ArrayList();
	ArrayList metaFields = new ArrayList();
	
	public void addField(CFField field) {
		fields.add(field);
	}
	
	public void addMetaField(CFMetaField field) {
		metaFields.add(field);
	}
	
  public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

	public ArrayList getFields() {
		return fields;
	}
	
	public ArrayList getMetaFields() {
		return metaFields;
	}

}
