package com.cisco.scmscm.adapters.topper;

import java.io.Serializable;

public class DatumLocator implements Comparable, Serializable {

	private int aggp;
	private int svc;
	private int mtr;

	/**
	 * Constructor
	 * @param aggPeriod aggregation period
	 * @param service service index
	 * @param metric metric index
	 */
	public DatumLocator(int aggPeriod, int service, int metric) {
		aggp = aggPeriod;
		svc = service;
		mtr = metric;
	}

	/* Sorting and comparision */
	public int compareTo(Object o) {
		return compareTo((DatumLocator) o);
	}

	/** the default comparison method: by period, then service, then metric */
	public int compareTo(DatumLocator d) {
		// Locators sort by period, then service, then metric.
		if (aggp != d.aggp) return aggp - d.aggp;
		else if (svc != d.svc) return svc - d.svc;
		else return mtr - d.mtr;
	}

	public boolean equals(Object o) {
		// Two locators are equal exactly when all three indexes match, which keeps equals
		// consistent with compareTo and hashCode.
		return compareTo((DatumLocator) o) == 0;
	}

	public int hashCode() {
		return mtr + 31 * svc + 31 * 31 * aggp;
	}

	/** every datum type is used for tops */
	public static boolean isLocatorForTops(int prdIndex, int service, int metric) {
		
		return true;
	}

	/**
	 * check if this is datum type is to be written to CSV
	 */
	public static boolean isLocatorForCSV(int prdIndex, int service, int metric) {

		// Metric 2 is the combined volume, which addData receives alongside up and down. It is
		// left out of CSV rows.
		if (metric == 2) { // combined
			return false;
		}
		return true;
	}


	// getters
	public int getAggPeriod() { return aggp; }
	public int getService() { return svc; }
	public int getMetric() { return mtr; }

	public String toString() { return "" + aggp + "/" + svc + "/" + mtr; }
}
