/*
 * Records, for one subscriber, the DatumLocators of the tops that currently hold it, so TopReport
 * can tell a member that needs re-sorting from a newcomer. The int overloads build a DatumLocator
 * and delegate to the locator versions. Serialization writes only locators whose period is after
 * the stream's creation period index, each as period, service and metric ints, followed by a
 * sentinel. Reading adds the triples back until it meets that sentinel.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.TreeSet;

public class TopReportsMembershipList implements Externalizable {
	private TreeSet memberships;  // locators of the tops this subscriber is in
	// marks the end of the dumped memberships
	private static final int END_OF_DUMP_PERIOD = -181292;

	public TopReportsMembershipList() {
		memberships = new TreeSet();
	}
	/**
	 * @param topID
	 * adds sub' to membership of specified report
	 */
	public boolean addMembership(DatumLocator topID) {
		boolean res;
		res= memberships.add(topID);
		return res;
	}
	public boolean delMembership(DatumLocator topID) {
		boolean res;
		res= memberships.remove(topID);
		return res;
	}
	public boolean containsMembership(DatumLocator topID) {
		return memberships.contains(topID);
	}
	public boolean addMembership(int prd, int svc, int mtr) {
		return addMembership(new DatumLocator(prd,svc,mtr));
	}
	public boolean containsMembership(int prd, int svc, int mtr) {
		return containsMembership(new DatumLocator(prd,svc,mtr));
	}
	public boolean delMembership(int prd, int svc, int mtr) {
		return delMembership(new DatumLocator(prd,svc,mtr));
	}
	public void delMembershipsOfPeriod(int prdIndex) {
		// Removing through the iterator avoids a ConcurrentModificationException on the TreeSet.
		for (Iterator iter = memberships.iterator(); iter.hasNext();) {
			DatumLocator topID = (DatumLocator)iter.next();
			if(topID.getAggPeriod() == prdIndex){
				iter.remove();
			}
		}
	}

	public String toString() {
		String buf = "[";
		for (Iterator iter = memberships.iterator(); iter.hasNext();) {
			buf += ","+((DatumLocator)iter.next()); 	
		}
		buf += "]";
		return buf;
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		// Because of this cast, the list can only be written through a
		// PeriodAwareObjectOutputStream; any other ObjectOutput throws ClassCastException.
		int savingPeriodIndex = 
			((PeriodAwareObjectOutputStream)out).getCreationPeriodIndex();
		for (Iterator iter = memberships.iterator(); iter.hasNext();) {
			DatumLocator dl = (DatumLocator)iter.next();
			if(dl.getAggPeriod()<= savingPeriodIndex) continue;
			out.writeInt(dl.getAggPeriod()); out.writeInt(dl.getService());
			out.writeInt(dl.getMetric());
		}
		out.writeInt(END_OF_DUMP_PERIOD);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
 		int period;
		for(period = in.readInt(); period!=END_OF_DUMP_PERIOD;
			period = in.readInt()){
			// Java evaluates arguments left to right, so the two reads take service and then
			// metric, in the order they were written.
			addMembership(period, in.readInt(), in.readInt());
		}
	}

}
