/*
 * Holds a closure's type name, a primary value and a set of equivalent values, and turns raw
 * values into Integer, String, Long or Double according to the type. Equivalent values are
 * converted as they are added. The primary value is converted on its first read and cached.
 * setType must come before addEquivValue or getPrimaryvalue, since both call type.equalsIgnoreCase
 * and a null type throws NullPointerException.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.HashSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFClosureSpec {
	String type = null;
	Object primaryvalue;
	Object cachedPrimaryValue = null;
	/**
	 * Holds converted values compared by equals, so Integer 1 and Long 1 count as different
	 * entries.
	 */
	HashSet equivValues = new HashSet();
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	 /**
	  * Converts by calling toString and parsing, so "42" with type "int" becomes Integer 42, and
	  * non-numeric text throws NumberFormatException. Adding an equal converted value twice keeps
	  * one entry.
	  */
	 public void addEquivValue(CFEquivValue equiv) {
		 Object v; 
         if ( type.equalsIgnoreCase("int") )
             v = Integer.valueOf(equiv.getVal().toString());
         else if ( type.equalsIgnoreCase("string") )
             v = equiv.getVal().toString();
         else if ( type.equalsIgnoreCase("long") )
             v = Long.valueOf(equiv.getVal().toString());
         else if ( type.equalsIgnoreCase("double") )
             v = Double.valueOf(equiv.getVal().toString());
         else {
        	 // unknown type: keep the raw value
        	 v = equiv.getVal();
         }
         equivValues.add(v);

     }



	

    /**
     * The first call converts and caches the value. Later calls return the cached object even if
     * setPrimaryvalue or setType changed it meanwhile, because nothing resets the cache. For an
     * unknown type with a null raw value, the cache stays null and the check runs again on every
     * call.
     */
    public Object getPrimaryvalue() {
    	if (cachedPrimaryValue==null ) {
    		if ( type.equalsIgnoreCase("int") )
    			cachedPrimaryValue = Integer.valueOf(primaryvalue.toString());
    		else if ( type.equalsIgnoreCase("string") )
    			cachedPrimaryValue = primaryvalue.toString();
    		else if ( type.equalsIgnoreCase("long") )
    			cachedPrimaryValue = Long.valueOf(primaryvalue.toString());
    		else if ( type.equalsIgnoreCase("double") )
    			cachedPrimaryValue = Double.valueOf(primaryvalue.toString());
    		else {
    			// unknown type: keep the raw value
    			cachedPrimaryValue = primaryvalue;
    		}
    	}
        
        return cachedPrimaryValue;
    }

    public void setPrimaryvalue(Object primaryValue) {
        this.primaryvalue = primaryValue;
    }
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
	public HashSet getEquivValues() {
		return equivValues;
	}
}
