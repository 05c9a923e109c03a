package com.cisco.scmscm.adapters.custom.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Built from a generalsink element, and the base of the csvsink and dbsink settings: the sink id,
 * the ISink class to load and whether it is created at all; active stays false when never set.
 */
public class CFSink {
  String id;
  String classname;
  boolean active;

  public String getId() {
    return this.id;
  }
  public void setId(String id) {
    this.id = id;
  }
  public String getClassname() {
    return this.classname;
  }
  public void setClassname(String classname) {
    this.classname = classname;
  }
  public boolean isActive() {
    return this.active;
  }
  public void setActive(boolean active) {
    this.active = active;
  }

  public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
