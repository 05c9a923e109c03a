/*
 * Holds the attributes of one dbsink element, set by Configuration's Digester rules through the
 * matching setters, whose names must equal the lowercase attribute names. Digester converts
 * attribute text to int or boolean for the typed fields before the object is passed to
 * CFSinks.addSink.
 */
package com.cisco.scmscm.adapters.custom.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFDBSink extends CFSink {
  /**
   * Stays 0 when the attribute is absent, as blockingconnects stays false.
   */
  int operationstimeout;
  String dbtemplatedir;
  String dbtemplatefile;
  String appconfdir;
  String appdtdfile;
  String appconffile;
  /**
   * Exposed as the boolean property blockingconnects through isBlockingconnects, so the attribute
   * text is converted to a boolean.
   */
  boolean blockingconnects;

	
  public String getAppconfdir() {				
  		return this.appconfdir;			
  }	
  public void setAppconfdir(String appconfdir){				
  		this.appconfdir =  appconfdir ;			
  }	
  public String getAppconffile() {				
  		return this.appconffile;			
  }	
  public void setAppconffile(String appconffile){				
  		this.appconffile =  appconffile ;			
  }	
  public String getAppdtdfile() {				
  		return this.appdtdfile;			
  }	
  public void setAppdtdfile(String appdtdfile){				
  		this.appdtdfile =  appdtdfile ;			
  }	
  public boolean isBlockingconnects(){				
  		return this.blockingconnects;			
  }	
  public void setBlockingconnects(boolean blockingconnects){				
  		this.blockingconnects =  blockingconnects ;			
  }	
  public String getDbtemplatedir() {				
  		return this.dbtemplatedir;			
  }	
  public void setDbtemplatedir(String dbtemplatedir){				
  		this.dbtemplatedir =  dbtemplatedir ;			
  }	
  public String getDbtemplatefile() {				
  		return this.dbtemplatefile;			
  }	
  public void setDbtemplatefile(String dbtemplatefile){				
  		this.dbtemplatefile =  dbtemplatefile ;			
  }	
  public int getOperationstimeout() {				
  		return this.operationstimeout;			
  }	
  public void setOperationstimeout(int operationstimeout){				
  		this.operationstimeout =  operationstimeout ;			
  }	

  public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
