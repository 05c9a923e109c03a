/*
 * Records, for one subscriber, which top reports currently list it, as a sorted set of
 * DatumLocator keys that TopReport reads and updates. The int overloads build a new DatumLocator
 * on each call, so lookups depend on DatumLocator's ordering, not on object identity.
 * Serialization writes only locators whose period is above the stream's creation period index, as
 * int triples ended by a sentinel, and reading adds triples until that sentinel.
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
    private TreeSet memberships;
    /**
     * Sentinel that ends the triples in writeExternal; it must not equal any real period index.
     */
    private static final int END_OF_DUMP_PERIOD = -181292;

    public TopReportsMembershipList() {
        memberships = new TreeSet();
    }

    public boolean addMembership(DatumLocator topID) {
        boolean res = memberships.add(topID);
        return res;
    }

    public boolean delMembership(DatumLocator topID) {
        boolean res = memberships.remove(topID);
        return res;
    }

    public boolean containsMembership(DatumLocator topID) {
        return memberships.contains(topID);
    }

    public boolean addMembership(int prd, int svc, int mtr) {
        return addMembership(new DatumLocator(prd, svc, mtr));
    }

    public boolean containsMembership(int prd, int svc, int mtr) {
        return containsMembership(new DatumLocator(prd, svc, mtr));
    }

    public boolean delMembership(int prd, int svc, int mtr) {
        return delMembership(new DatumLocator(prd, svc, mtr));
    }

    public void delMembershipsOfPeriod(int prdIndex) {
        DatumLocator topID;
        for (Iterator i = memberships.iterator(); i.hasNext();) {
            topID = (DatumLocator) i.next();
            if (topID.getAggPeriod() == prdIndex)
                i.remove();
        }
    }

    public String toString() {
        String buf = "[";
        for (Iterator i = memberships.iterator(); i.hasNext();) {
            buf += "," + (DatumLocator) i.next();
        }
        return buf + "]";
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Because of this cast, the list can only be written through a
        // PeriodAwareObjectOutputStream.
        int savingPeriodIndex =
            ((PeriodAwareObjectOutputStream)out).getCreationPeriodIndex();
        for (Iterator i = memberships.iterator(); i.hasNext();) {
            DatumLocator dl = (DatumLocator) i.next();
            // Periods at or below the saving index are left out, matching TopReportsStore, which
            // does not write those periods' reports either.
            if (dl.getAggPeriod() <= savingPeriodIndex)
                continue;
            out.writeInt(dl.getAggPeriod());
            out.writeInt(dl.getService());
            out.writeInt(dl.getMetric());
        }
        out.writeInt(END_OF_DUMP_PERIOD);
    }

    public void readExternal(ObjectInput in) throws IOException,
                                                     ClassNotFoundException {
        int period = in.readInt();
        while (period != END_OF_DUMP_PERIOD) {
            // Java evaluates arguments left to right, so the two reads take service and then
            // metric, in the order they were written.
            addMembership(period, in.readInt(), in.readInt());
            period = in.readInt();
        }
    }
}
