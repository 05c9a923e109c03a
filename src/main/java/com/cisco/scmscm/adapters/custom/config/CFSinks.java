/*
 * Collects sink configs in document order as Digester calls addSink for each sink element.
 */
package com.cisco.scmscm.adapters.custom.config;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

 public class CFSinks {
	ArrayList sinks = new ArrayList();
	
	public CFSinks() {
	}
	
	public void addSink(CFSink entry) {
		sinks.add(entry);
	}
	
	/**
	 * Appends another collection's entries; a null argument adds nothing.
	 */
	public void addSinks(CFSinks sinks) {
		if (sinks == null)
			return;
		
		Iterator itSinks = sinks.getSinksIterator();
		while (itSinks.hasNext())
			this.sinks.add(itSinks.next());
	}
	
	public ArrayList getSinks() {
		return sinks;
	}
	
	public Iterator getSinksIterator() {
		return sinks.iterator();
	}

	public String toString() {
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

 }
