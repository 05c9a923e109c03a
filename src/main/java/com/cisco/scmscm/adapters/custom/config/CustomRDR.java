/*
 * Holds one rdr element: its attributes set name, tag, sinkId and classId, with tag converted to a
 * Long by Digester.
 */
package com.cisco.scmscm.adapters.custom.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CustomRDR {

	String name;
	Long tag;
	String sinkId;
	String classId;
	CutomRDRFields rdrFields;
	
	public CutomRDRFields getRDRFields() {
		return rdrFields;
	}
	
	/**
	 * Called by Digester when the nested fields element closes; a second fields element replaces
	 * the first.
	 */
	public void setRDRFields(CutomRDRFields fields) {
		this.rdrFields = fields;
	}
	
	public Long getTag() {
		return tag;
	}

	public void setTag(Long rdrtag) {
		this.tag = rdrtag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
  public void setClassId(String entry) {
  	classId = entry;
  }
  public String getClassId() {
    return classId;
  }
	
  /**
   * Sets the sink id for this rdr.
   * 
   * @param sinkid
   *          id of the sink that receives this rdr's output
   */
  public void setSinkId(String sinkid) {
    sinkId = sinkid;
  }

  public String getSinkId() {
    return sinkId;
  }

	public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

}
