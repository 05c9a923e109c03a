/*
 * Holds database connection settings and SQL as a plain bean; RdrsConfParser's Digester fills it
 * from the db element's attributes, and Velocity templates read it through the getters.
 */
package com.cisco.scmscm.config;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Object holding general database information: driver class, url. etc 
 */
public class DbInfo {
    private String driver;    // jdbc driver class
    private String driverjarfile;
    private String url;
    private String cmdSeparator;
    /**
     * Starts as an empty map; setSql replaces the map rather than merging into it.
     */
    private HashMap sql = new HashMap(); // main sql 
    HashMap connOptions = new HashMap(); // connection options attribute
    HashMap options = new HashMap(); // options attribute
    
    public HashMap getOptions() {
		return options;
	}
	public void setOptions(HashMap options) {
		this.options = options;
	}
	/**
	 * Digester calls this for each parsed options map, so repeated option blocks accumulate and a
	 * later duplicate property overwrites an earlier one.
	 */
	public void putOptions(HashMap options) {
		this.options.putAll(options);
	}
	public String getDriver() {
        return driver;
    }
    public void setDriver(String driver) {
        this.driver = driver;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }  
    public String getCmdSeparator() {
        return cmdSeparator;
    }
    public void setCmdSeparator(String cmdSeparator) {
        this.cmdSeparator = cmdSeparator;
    }
	public String getDriverjarfile() {
		return driverjarfile;
	}
	public void setDriverjarfile(String driverjarfile) {
		this.driverjarfile = driverjarfile;
	}
	public HashMap getSql() {
		return sql;
	}
	public void setSql(HashMap sql) {
		this.sql = sql;
	}
	
	public HashMap getConnOptions() {
		return connOptions;
	}
	public void setConnOptions(HashMap connOptions) {
		this.connOptions = connOptions;
	}
    /**
     * Reflection lists every field, maps included, which the parser's debug logging relies on.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this);

    }
	
}
