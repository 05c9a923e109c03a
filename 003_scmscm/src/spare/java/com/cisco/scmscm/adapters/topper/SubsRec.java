package com.cisco.scmscm.adapters.topper;

import java.io.Serializable;

public class SubsRec implements Serializable {
	@Override
	public int hashCode() {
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

	/**
	 * Null when built with initIt false. addStats, getStats, zeroStats and asStringOnePeriod all
	 * dereference it.
	 */
	private OneSubsStats stats; // Z: consumption stats...
	private String subsName; // Z: subs name

	String getSubsName() {
		return subsName;
	}

	/**
	 * Fixed header text. The columns actually written depend on DatumLocator.isLocatorForCSV.
	 */
	public static String statsStringHeader = "svcALLmtr0/svcALLmtr1/svcALLmtr3/svcALLmtr4"
			+ ",svc0mtr0/svc0mtr1/svc0mtr3/svc0mtr4"
			+ ",svc1mtr0/svc1mtr1/svc1mtr3/svc1mtr4"
			+ ",...,svcNmtr0/svcNmtr1/svcNmtr3/svcNmtr4"
			+ " (svcXmtrY = consumption for service X in metric Y, mtr0=UP, mtr1=DOWN, [mtr2=COMBINED], mtr3=SESSIONS, mtr4=SECONDS)";

	public SubsRec(String theSubsName, boolean initIt) {
		this.subsName = theSubsName;
		if (initIt)
			// The whole point of this is to avoid creating a stats element if
			// not needed.
			// E.g. - when searching many entries for a subscriber, only have to
			// create one (the element matching the key), not one for every
			// entry newly searched.
			this.stats = new OneSubsStats();
	}

	/**
	 * Builds a lookup-only record with no stats.
	 */
	public SubsRec(String theSubsName) {
		this.subsName = theSubsName;
	}

	public void addStats(int svc, long volUp, long volDown, long volCombined,
			long sessions, long seconds, int pkg) {

		this.stats.addData(svc, volUp, volDown, volCombined, sessions, seconds, pkg);
	}

	public long getStats(int prdIndex, int svc, int pkg, int mtr) {
		return stats.getConsumption(prdIndex, svc, pkg, mtr);
	}
	
	public void zeroStats(int prdIndex) {
		stats.zeroConsumption(prdIndex);
	}
	
	public String asStringOnePeriod(int prdIndex) {
		return stats.asStringOnePeriod(prdIndex);
	}
}
