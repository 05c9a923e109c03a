/*
 * Holds the attributes of one field element, copied in by Digester through the setter whose name
 * matches each attribute, then added to CutomRDRFields.addField. All values stay as raw strings
 * except outindex, which Digester converts to an Integer.
 */
package com.cisco.scmscm.adapters.custom.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFField {
  String classid;
  /**
   * Kept as text, unlike outindex, so no number conversion is done on it here.
   */
  String rdrindex;
  Integer outindex;		//index in the array of where to put it.
  String name;
  String type;
  String regex;
  String expr;
  String constant; 		//if this is an attribute, the value of the attribute.


  public String getRdrindex() {				
  		return this.rdrindex;			
  }	
  public void setRdrindex(String rdrindex){				
  		this.rdrindex =  rdrindex ;			
  }	

  public Integer getOutindex() {				
  		return this.outindex;			
  }	
  public void setOutindex(Integer outindex){				
  		this.outindex =  outindex ;			
  }	
	
  public void setName(String name) {
    this.name = name;			
  }
  
  public String getName() {
    return this.name;			
  }

  public void setConstant(String constant) {
    this.constant = constant;			
  }
  
  public String getConstant() {
    return this.constant;			
  }

  /**
   * The property name comes from the method, so the attribute is expr, whatever the parameter is
   * called.
   */
  public void setExpr(String expressionn) {
    this.expr = expressionn;			
  }
  
  public String getExpr() {
    return this.expr;			
  }
  
   public void setType(String type) {
    this.type = type;			
  }
  
  public String getType() {
    return this.type;			
  }
  
  public void setRegex(String regex) {
    this.regex = regex;
  }
  
  public String getRegex() {
    return this.regex;			
  }
  
  	/**
  	 * Bound to the lowercase attribute classid, unlike classId on an rdr element.
  	 */
  	public void setClassid(String s) {
  		this.classid =  s ;			
  }	
  
 	public String getClassid() {				
  		return this.classid ;			
  }	
  
	public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
