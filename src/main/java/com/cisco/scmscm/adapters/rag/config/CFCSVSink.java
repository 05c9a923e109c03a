/*
 * Holds the settings of a CSV sink: a target directory, a file-name format, limits on file age in
 * seconds and on line count, and whether values are quoted. Each method only stores or returns one
 * field. toString prints all fields reflectively.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFCSVSink extends CFSink {
	String filenameformat;
	String dirname;
	/**
	 * Unset int fields stay 0 and usequotes stays false, since no defaults are assigned.
	 */
	int maxagesec;
	int maxlines;
	boolean usequotes;
	
	public String getDirname() {
		return dirname;
	}
	public void setDirname(String dirname) {
		this.dirname = dirname;
	}
	public String getFilenameformat() {
		return filenameformat;
	}
	public void setFilenameformat(String filenameformat) {
		this.filenameformat = filenameformat;
	}
	public int getMaxagesec() {
		return maxagesec;
	}
	public void setMaxagesec(int maxagesec) {
		this.maxagesec = maxagesec;
	}
	public int getMaxlines() {
		return maxlines;
	}
	public void setMaxlines(int maxlines) {
		this.maxlines = maxlines;
	}
	public boolean isUsequotes() {
		return usequotes;
	}
	public void setUsequotes(boolean usequotes) {
		this.usequotes = usequotes;
	}
	
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
	
}
