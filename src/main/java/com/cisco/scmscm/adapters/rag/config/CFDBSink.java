/*
 * Holds the settings of a database sink: a template directory and file, an application config
 * file, a DTD file and a config directory, an operations timeout and whether connects block. Each
 * member just stores or returns one field, with no checks or defaults. toString prints all fields
 * reflectively, including those declared in CFSink.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFDBSink extends CFSink {
	String dbtemplatedir;
	String dbtemplatefile;
	String appconffile;
	String appdtdfile;
	String appconfdir;
	/**
	 * Stored as given and 0 until set; no unit conversion is applied here.
	 */
	int operationstimeout;
	boolean blockingconnects;
	
	public String getAppconfdir() {
		return appconfdir;
	}
	public void setAppconfdir(String appconfdir) {
		this.appconfdir = appconfdir;
	}
	public String getAppconffile() {
		return appconffile;
	}
	public void setAppconffile(String appconffile) {
		this.appconffile = appconffile;
	}
	public String getAppdtdfile() {
		return appdtdfile;
	}
	public void setAppdtdfile(String appdtdfile) {
		this.appdtdfile = appdtdfile;
	}
	public boolean isBlockingconnects() {
		return blockingconnects;
	}
	public void setBlockingconnects(boolean blockingconnects) {
		this.blockingconnects = blockingconnects;
	}
	public String getDbtemplatedir() {
		return dbtemplatedir;
	}
	public void setDbtemplatedir(String dbemplatedir) {
		this.dbtemplatedir = dbemplatedir;
	}
	public String getDbtemplatefile() {
		return dbtemplatefile;
	}
	public void setDbtemplatefile(String dbemplatefile) {
		this.dbtemplatefile = dbemplatefile;
	}
	public int getOperationstimeout() {
		return operationstimeout;
	}
	public void setOperationstimeout(int operationstimeout) {
		this.operationstimeout = operationstimeout;
	}
	

	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
