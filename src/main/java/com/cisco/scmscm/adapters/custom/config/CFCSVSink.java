/*
 * Holds the attributes of one csvsink element, which Configuration's Digester rules copy into
 * these setters before passing the object to CFSinks.addSink.
 */
package com.cisco.scmscm.adapters.custom.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFCSVSink extends CFSink {
  String dirname;				
  String filenameformat;			
  /**
   * A primitive int, so it stays 0 when the element has no maxlines attribute.
   */
  int maxlines;				
						
  public String getDirname() {				
  		return this.dirname;			
  }	
  public void setDirname(String dirname){				
  		this.dirname =  dirname ;			
  }	
  public String getFilenameformat() {				
  		return this.filenameformat;			
  }	
  public void setFilenameformat(String filenameformat){				
  		this.filenameformat =  filenameformat ;			
  }	
  public int getMaxlines() {				
  		return this.maxlines;				
  }					
  public void setMaxlines(int maxlines){		
  		this.maxlines = maxlines;			
  }					

  public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
