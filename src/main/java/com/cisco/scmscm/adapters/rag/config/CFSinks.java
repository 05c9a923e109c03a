/*
 * Gathers sink settings into one ordered raw list. addSinks appends all entries of another
 * CFSinks, so sinks from several sources can be merged.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFSinks {
	ArrayList sinks = new ArrayList();

    public void addSink(CFSink sink) {
		sinks.add(sink);
	}
    /**
     * Null is ignored. The parameter shadows the field, so this.sinks names the list being
     * appended to.
     */
    public void addSinks(CFSinks sinks) {
		if(sinks==null)
			return;
		Iterator <CFSinks> itSinks = sinks.getSinksIterator();
		while ( itSinks.hasNext() )
			this.sinks.add(itSinks.next());
	}
	public ArrayList getSinks() {
		return sinks;
	}
	 public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }

	public Iterator getSinksIterator() {
		return sinks.iterator();
	}
}
