package com.cisco.scmscm.adapters.custom.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One metafield element of an rdr: a value that does not come from an RDR field; source names
 * where it comes from.
 */
public class CFMetaField {
  String source;

  public String getSource() {
    return this.source;
  }
  public void setSource(String source) {
    this.source = source;
  }

  public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
