/*
 * Pairs a subscriber name with a OneSubsStats holder and forwards additions, reads, zeroing and
 * per-period rendering to it; a record's identity is its name alone.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.Serializable;
import java.util.Set;

/**
 * Records and aggregates subscriber data.
 * 
 * Wraps OneSubsStats so that metadata such as the subscriber name can be kept alongside the stats.
 */
public class SubsRec implements Serializable {

	@Override
	public int hashCode() {
		// Equality and hashing use only subsName, so two records with the same name are equal
		// whatever their stats; a null name hashes to 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((subsName == null) ? 0 : subsName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubsRec other = (SubsRec) obj;
		if (subsName == null) {
			if (other.subsName != null)
				return false;
		} else if (!subsName.equals(other.subsName))
			return false;
		return true;
	}

	private OneSubsStats stats;
	private String subsName;

	String getSubsName() {
		return subsName;
	}

	/**
	 * stats exists only when initIt is true, and every stats method here delegates to it. Records
	 * built with false or with the one-argument constructor must therefore not receive addStats,
	 * getStats, zeroStats or the other delegating calls.
	 */
	public SubsRec(String theSubsName, boolean initIt) {
		subsName = theSubsName;
		if (initIt)
			stats = new OneSubsStats();
	}

	public SubsRec(String theSubsName) {
		subsName = theSubsName;
	}

	public void addStats(int svc, long volUp, long volDown, long volCombined, long sessions, long seconds, int pkg, int ipType) {
		stats.addData(svc, volUp, volDown, volCombined, sessions, seconds, pkg, ipType);
	}

	public long getStats(int prdIndex, int svc, int pkg, int ipType, int mtr) {
		return stats.getConsumption(prdIndex, svc,pkg,ipType, mtr);
	}

	public void zeroStats(int prdIndex) {
		stats.zeroConsumption(prdIndex);
	}

	public String asStringOnePeriod(int prdIndex) {
		return stats.asStringOnePeriod(prdIndex);
	}
	
	public Set<Integer> getActiveServices(int periodIndex) {
		return stats.getActiveServices(periodIndex);
	}
}
