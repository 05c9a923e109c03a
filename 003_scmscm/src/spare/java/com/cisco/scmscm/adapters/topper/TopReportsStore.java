/*
 * Holds every TopReport in an array indexed by period, service and metric index 0 to 4. Only the
 * combinations DatumLocator.isLocatorForTops accepts get a report; the rest stay null. recalc
 * routes a subscriber's per-metric changes to the matching reports, while insertToDB and
 * zeroTopsForPeriod act on one whole period. Custom serialization writes and restores only the
 * periods above the stream's creation period index and rebuilds the others empty.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Contains a tree of periods --> services --> metrics --> TopReports.
 * The leaves of the tree are TopReport objects. There is room for all
 * services/metrics in all periods, although not all combinations need exist.
 */
public class TopReportsStore implements Serializable {
    
    /**
     * The third dimension is fixed at five metrics, and every loop here uses the same literal 5,
     * so all of them must change together.
     */
    private TopReport [][][] allTops
            = new TopReport[TAAdapter.numPeriods][TAAdapter.numServices][5];
    
    public TopReportsStore() {
        for (int i = 0; i < TAAdapter.numPeriods; i++) {
            for (int j = 0; j < TAAdapter.numServices; j++) {
                for (int k = 0; k < 5; k++) {
                    if (DatumLocator.isLocatorForTops(i,j,k))
                        allTops[i][j][k] = new TopReport(i,j,k);
                }
            }
        }
    }
    
    /**
     * Judged by which delta guards each call, metric index 0 is volume up, 1 volume down, 2
     * combined volume, 3 sessions and 4 seconds.
     */
    public void recalc(String subsName, int svc, long dvolUp, long dvolDown,
            long dvolCombined, long dsessions, long dseconds) {
        
        for (int i = 0; i < TAAdapter.numPeriods; i++) {
            // A zero delta skips that metric; any nonzero delta, including a negative one,
            // triggers a check in each period where that report exists.
            if (dvolUp != 0 && DatumLocator.isLocatorForTops(i,svc,0))
                allTops[i][svc][0].checkSubscriber(subsName);
            if (dvolDown != 0 && DatumLocator.isLocatorForTops(i,svc,1))
                allTops[i][svc][1].checkSubscriber(subsName);
            if (dvolCombined != 0 && DatumLocator.isLocatorForTops(i,svc,2))
                allTops[i][svc][2].checkSubscriber(subsName);
            if (dsessions != 0 && DatumLocator.isLocatorForTops(i,svc,3))
                allTops[i][svc][3].checkSubscriber(subsName);
            if (dseconds != 0 && DatumLocator.isLocatorForTops(i,svc,4))
                allTops[i][svc][4].checkSubscriber(subsName);
        }
    }

    
    /**
     * Move the in-memory report for the given aggPeriodIndex into the database.
     */
    protected void insertToDB(int aggPeriodIndex, long curTimeMill)
            throws SQLException {
        for (int svc = 0; svc < TAAdapter.numServices; svc++) {
            for (int mtr = 0; mtr < 5; mtr++) {
                if (DatumLocator.isLocatorForTops(aggPeriodIndex,svc,mtr)) {
                    TopReport thisTop = allTops[aggPeriodIndex][svc][mtr];
                    // Each report executes and commits its rows as its own batch.
                    thisTop.insertTopToDB(curTimeMill);
                }
            }
        }
    }
    
    /**
    * Zeros the tops.  No other side effects other than setting the lists of top
    * users to empty.
    *
    */
    protected void zeroTopsForPeriod(int aggPeriodIndex) {
        for (int svc = 0; svc < TAAdapter.numServices; svc++) {
            for (int mtr = 0; mtr < 5; mtr++) {
                if (DatumLocator.isLocatorForTops(aggPeriodIndex,svc,mtr))
                    allTops[aggPeriodIndex][svc][mtr].clearReport();
            }
        }
    }
    
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The cast requires a PeriodAwareObjectOutputStream, and defaultWriteObject is not called,
        // so the stream holds only the period rows written below.
        int savingPeriodIndex = ((PeriodAwareObjectOutputStream)stream).getCreationPeriodIndex();
        
        for (int i = 0; i < TAAdapter.numPeriods; i++) {
            // Example: with four periods and a saving index of 1, only allTops[2] and allTops[3]
            // are written, in that order.
            if (i <= savingPeriodIndex) {
                continue;
                
            } else {
                stream.writeObject(allTops[i]);
            }
        }
    }
    
    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        // Reallocated because no default fields were written. readObject must skip exactly the
        // periods writeObject skipped, so the creation period index here has to match the one used
        // when writing.
        allTops = new TopReport[TAAdapter.numPeriods][TAAdapter.numServices][5];
        int savedPeriodIndex = ((PeriodAwareObjectInputStream)stream).getCreationPeriodIndex();
        
        for (int i = 0; i < TAAdapter.numPeriods; i++) {
            // Skipped periods get fresh empty reports. A restored row deserializes its TopReports,
            // whose readObject rebuilds their transient helpers.
            if (i <= savedPeriodIndex) {
                // not saved: start this period with empty reports
                for (int j = 0; j < TAAdapter.numServices; j++) {
                    for (int k = 0; k < 5; k++) {
                        if (DatumLocator.isLocatorForTops(i,j,k))
                            allTops[i][j][k] = new TopReport(i,j,k);
                    }
                }
                
            } else {
                // restore this period from stream.
                allTops[i] = (TopReport[][])stream.readObject();
            }
        }
    }
    
}
