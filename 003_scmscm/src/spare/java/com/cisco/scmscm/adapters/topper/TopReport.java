/*
 * Keeps a bounded list of the subscribers with the highest consumption for one period, service and
 * metric, reading consumption live from TAAdapter.allStats, and writes that list as database rows.
 * checkSubscriber adds, replaces or re-sorts entries as a subscriber's consumption changes. It
 * keeps the subscriber's TopReportsMembershipList in step through this report's DatumLocator, so
 * later checks of a listed subscriber only re-sort. topList stays sorted ascending, so index 0 is
 * the eviction candidate and readers walk down from numEntries - 1. The comparator, locator and
 * row buffer are transient and are rebuilt on deserialization.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The TopReport holds the top-N consumers for aggregation attributes specified
 * by its PeriodIndex, Service and Metric. The report is "virtual" in the sense
 * that it doesn't hold all the subscribers in a giant list and just chooses the
 * top-N. Instead, the Report recieves various types subscriber updates and
 * modifies its top-N list accordingly. This is much more memory-efficient, and
 * much faster when only one or two subscribers are updated (e.g. during
 * running); it only sorts the top-N list, not the whole subscriber list.
 */
public class TopReport implements Serializable {
    /**
     * Slots 0 to numEntries - 1 hold subscriber names in ascending consumption order; the slots
     * above numEntries are null.
     */
    private String[] topList;
    int prd, svc, mtr;
    private int numEntries;
    private transient Comparator consumptionCompare;
    private transient DatumLocator locator;
    /**
     * Row buffer reused by insertTopToDB: columns 0, 1, 2 and 4 are fixed by initDbVals, and
     * columns 3, 5 and 6 are overwritten for each row.
     */
    private transient Object[] vals;
    /**
     * Class object for Object, shared by all reports and filled on first use by initDbVals.
     */
    static Class objectClass;

    public TopReport(int periodIndex, int service, int metric) {
        prd = periodIndex;
        svc = service;
        mtr = metric;
        // Must come after the assignments above, since initDbVals reads prd, svc and mtr.
        initDbVals();
        // Orders by current consumption, ascending. Values are read at compare time, so the order
        // goes stale whenever a consumption changes, which is why every change is followed by
        // reSort.
        consumptionCompare = new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return Long.compare(TAAdapter.allStats.getConsumption((String) obj1,
                                                                      prd,
                                                                      svc,
                                                                      mtr), TAAdapter.allStats.getConsumption((String) obj2,
                                                                                                              prd,
                                                                                                              svc,
                                                                                                              mtr));
            }
        };
        locator = new DatumLocator(periodIndex, service, metric);
        topList = new String[TAAdapter.numTopEntries];
        clearReport();
    }

    private void initDbVals() {
        Class c = objectClass;
        if (c == null) {
            try {
                c = Class.forName("java.lang.Object");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            objectClass = c;
        }
        // Sized to the column count of this period's inserter, so the row layout must match that
        // inserter.
        vals = (Object[]) Array.newInstance(c, TAAdapter.inserters[prd].getNumColumns());
        // Type,Metric,service
        vals[0] = new Integer(0);
        vals[1] = new Integer(mtr);
        // The internal all-services index is written to the row as allServicesIndex.
        if (svc == TAAdapter.internalAllServicesIndex)
            vals[2] = new Integer(TAAdapter.allServicesIndex);
        else
          vals[2] = new Integer(svc);
        // Extra info time,period,sub,consumption
        vals[4] = new Integer(TAAdapter.aggLengths[prd]);
    }

    public void clearReport() {
        // Only the used slots need clearing, since the slots above numEntries are already null.
        for (int i = 0; i < numEntries; i++) {
            topList[i] = null;
        }
        numEntries = 0;
    }

    public String toString() {
        String res = "[TopReport of " + locator + ": ";
        // Walks from the highest consumer down; the closing bracket follows place 0, or is added
        // below when the list is empty.
        for (int place = numEntries - 1; place >= 0; place--) {
            res +=
                    topList[place] + " " + TAAdapter.allStats.getConsumption(topList[place], prd, svc, mtr);
            if (place > 0)
                res += ",";
            else
                res += "]";
        }
        if (numEntries == 0)
            res += "]";
        return res;
    }

    public int getNumEntries() {
        return numEntries;
    }

    public String getSubInPlace(int place) {
        return topList[place];
    }

    public long getConsumptionInPlace(int place) {
        return TAAdapter.allStats.getConsumption(topList[place], prd, svc, mtr);
    }

    public void checkSubscriber(String subsName) {
        // A subscriber already in this report only needs its place recomputed.
        if (TAAdapter.allStats.getTopsMemberships(subsName).containsMembership(locator))
            reSort();
        else {
            long consumption =
                TAAdapter.allStats.getConsumption(subsName, prd, svc, mtr);
            // While the list has room, any subscriber is taken whatever its consumption.
            if (numEntries < TAAdapter.numTopEntries) {
                topList[numEntries++] = subsName;
                TAAdapter.allStats.getTopsMemberships(subsName).addMembership(locator);
                reSort();
            } else {
                long currentLowConsumption =
                    TAAdapter.allStats.getConsumption(topList[0], prd, svc, mtr);
                // Strictly greater only, so a tie with the lowest entry leaves the list unchanged.
                // Example with three slots holding a=5, b=8, c=12: d=10 replaces a, and reSort
                // gives b, d, c; d=5 is ignored.
                if (currentLowConsumption < consumption) {
                    // Evict the lowest entry and take its place
                    TAAdapter.allStats.getTopsMemberships(topList[0]).delMembership(prd,
                                                                                    svc,
                                                                                    mtr);
                    // The evicted subscriber's membership was dropped just above, so a later check
                    // of it goes through the insertion path again.
                    topList[0] = subsName;
                    TAAdapter.allStats.getTopsMemberships(subsName).addMembership(locator);
                    reSort();
                }
            }
        }
    }

    private void reSort() {
        Arrays.sort(topList, 0, numEntries, consumptionCompare);
    }

    public long getConsumptionOfTotal() {
        return TAAdapter.allStats.getAllSubsConsumption(prd, svc, mtr);
    }

    /**
     * prd, svc, mtr, numEntries and topList come back through defaultReadObject, and the transient
     * helpers are rebuilt from them.
     */
    private void readObject(ObjectInputStream stream) throws IOException,
                                                             ClassNotFoundException {
        stream.defaultReadObject();
        consumptionCompare = new Comparator() {
            public int compare(Object obj1, Object obj2) {
                return Long.compare(TAAdapter.allStats.getConsumption((String) obj1,
                                                                      prd,
                                                                      svc,
                                                                      mtr), TAAdapter.allStats.getConsumption((String) obj2,
                                                                                                              prd,
                                                                                                              svc,
                                                                                                              mtr));
            }
        };
        locator = new DatumLocator(prd, svc, mtr);
        initDbVals();
    }

    public void insertTopToDB(long currentTimeMillis) {
        // Every row written by one call shares this timestamp.
        vals[3] = new Timestamp(currentTimeMillis);
        try {
            // Rows go from highest to lowest consumption, then the total row. The batch is
            // executed and committed once, at the end.
            for (int place = getNumEntries() - 1; place >= 0; place--) {
                vals[5] = getSubInPlace(place);
                vals[6] = new Long(getConsumptionInPlace(place));
                TAAdapter.inserters[prd].insert(vals);
            }
            // Finally, insert the total over all subscribers.
            vals[5] = TAAdapter.nameOfTotalSub;
            vals[6] = new Long(getConsumptionOfTotal());
            TAAdapter.inserters[prd].insert(vals);
            TAAdapter.inserters[prd].executeBatch();
            TAAdapter.inserters[prd].commitBatch();
        } catch (SQLException e) {
            TAAdapter.talogcat.error("insertTopToDB(): caught SQLException",
                                     e);
        }
    }
}
