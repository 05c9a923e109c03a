/*
 * Identifies a data set by aggregation period, service and metric. Instances sort in that order,
 * one field at a time, and equals relies on compareTo, so it expects another DatumLocator. The
 * static checks decide whether a combination is reported: any combination qualifies for tops, and
 * every metric except 2 qualifies for CSV.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.Serializable;

/**
 * Minimal class for holding the info needed to identify a unique 
 * datapoint set in the db. It's unique on aggregation period, service & metric. 
 * 
 */

public class DatumLocator implements Comparable,Serializable {
    private int aggp;
    private int svc;
    private int mtr;
    
    public DatumLocator(int aggPeriod, int service, int metric) {
        this.aggp = aggPeriod;
        this.svc = service;
        this.mtr = metric;
    }
    
    public int compareTo(Object o) {
        return this.compareTo((DatumLocator) o);
    }

    public int compareTo(DatumLocator d) {
        if (this.aggp != d.aggp)
            return this.aggp - d.aggp;
        else {
            if (this.svc != d.svc)
                return this.svc - d.svc;
            else {
                return this.mtr - d.mtr;
            }
        }
    }
    
    public boolean equals(Object o) {
        return this.compareTo((DatumLocator) o) == 0;
    }
    
    public int hashCode() {
        // Combines the same three fields that compareTo uses, so locators that are equal always
        // share a hash.
        return this.mtr + 31 * this.svc + 31 * 31 * this.aggp;
    }

    public static boolean isLocatorForTops(int prdIndex, int service, int metric) {
        return true;
    }

    public static boolean isLocatorForCSV(int prdIndex, int service, int metric) {
        return metric != 2;
    }
    
    public int getAggPeriod() {
        return this.aggp;
    }
    
    public int getService() {
        return this.svc;
    }
    
    public int getMetric() {
        return this.mtr;
    }
    
    /**
     * Renders as period/service/metric, for example "1/3/0".
     */
    public String toString() {
        return "" + aggp + "/" + svc + "/" + mtr;
    }
}
