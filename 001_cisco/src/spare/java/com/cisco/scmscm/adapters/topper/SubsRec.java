/*
 * Pairs a subscriber name with an optional OneSubsStats store and forwards every stats call to
 * that store. Equality and hashing use only the name, so a record built without stats can serve as
 * a lookup key for a full record in a hash map. The stats-reading and stats-writing methods need a
 * record built with initIt true.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.Serializable;

/** holds for a given subscriber all consumption statistics & traffic aggregated 
 */
public class SubsRec implements Serializable {

	/**
	 * Null unless the two-argument constructor got initIt true; addStats, getStats, zeroStats and
	 * asStringOnePeriod then throw NullPointerException.
	 */
	private OneSubsStats stats; // metrics: 0=UP, 1=DOWN, 2=COMBINED, 3=SESSIONS, 4=SECONDS

	private String subsName;

	@Override
	public int hashCode() {
		// The hash comes from the name alone, so it stays consistent with equals; a null name
		// gives 31 * 1 + 0 = 31.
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
		// An exact class match is required, so a subclass instance never equals a plain SubsRec
		// even with the same name.
		if (getClass() != obj.getClass())
			return false;
		SubsRec other = (SubsRec) obj;
		// Two records with null names count as equal.
		if (subsName == null) {
			if (other.subsName != null)
				return false;
		} else if (!subsName.equals(other.subsName))
			return false;
		return true;
	}



	String getSubsName() {
		return this.subsName;
	}

	/**
	 * dumpToCSVFile writes one of these texts into the CSV comment line, depending on the package
	 * and IP-type aggregation flags. They list metrics 0, 1, 3 and 4, but the columns actually
	 * written are chosen by DatumLocator.isLocatorForCSV.
	 */
	public static String statsStringHeader = "svcALLmtr0/svcALLmtr1/svcALLmtr3/svcALLmtr4,svc0mtr0/svc0mtr1/svc0mtr3/svc0mtr4,svc1mtr0/svc1mtr1/svc1mtr3/svc1mtr4,... (svcXmtrY = consumption for service X in metric Y, mtr0=UP, mtr1=DOWN, , mtr3=SESSIONS, mtr4=SECONDS)";
	public static String statsStringHeaderPkgEnabled = "pkgALLsvcALLmtr0/pkgALLsvcALLmtr1/pkgALLsvcALLmtr3/pkgALLsvcALLmtr4,pkgALLsvc0mtr0/pkgALLsvc0mtr1/pkgALLsvc0mtr3/pkgALLsvc0mtr4,pkgALLsvc1mtr0/pkgALLsvc1mtr1/pkgALLsvc1mtr3/pkgALLsvc1mtr4,...pkg0svcALLmtr0/pkg0svcALLmtr1/pkg0svcALLmtr3/pkg0svcALLmtr4,pkg0svc0mtr0/pkg0svc0mtr1/pkg0svc0mtr3/pkg0svc0mtr4,pkg0svc1mtr0/pkg0svc1mtr1/pkg0svc1mtr3/pkg0svc1mtr4,..................  (pkgPsvcXmtrY = consumption for Package P and  service X in metric Y, mtr0=UP, mtr1=DOWN, , mtr3=SESSIONS, mtr4=SECONDS)";
	public static String statsStringHeaderIpTypeEnabled = "ipTypeALLsvcALLmtr0/ipTypeALLsvcALLmtr1/ipTypeALLsvcALLmtr3/ipTypeALLsvcALLmtr4,ipTypeALLsvc0mtr0/ipTypeALLsvc0mtr1/ipTypeALLsvc0mtr3/ipTypeALLsvc0mtr4,ipTypeALLsvc1mtr0/ipTypeALLsvc1mtr1/ipTypeALLsvc1mtr3/ipTypeALLsvc1mtr4,...ipType0svcALLmtr0/ipType0svcALLmtr1/ipType0svcALLmtr3/ipType0svcALLmtr4,ipType0svc0mtr0/ipType0svc0mtr1/ipType0svc0mtr3/ipType0svc0mtr4,ipType0svc1mtr0/ipType0svc1mtr1/ipType0svc1mtr3/ipType0svc1mtr4,.....................(ipTypeIsvcXmtrY = consumption for IpType I and  service X in metric Y, mtr0=UP, mtr1=DOWN, , mtr3=SESSIONS, mtr4=SECONDS)";
	public static String statsStringHeaderPkgAndIpTypeEnabled = "pkgALLipTypeALLsvcALLmtr0/pkgALLipTypeALLsvcALLmtr1/pkgALLipTypeALLsvcALLmtr3/pkgALLipTypeALLsvcALLmtr4 ,pkgALLipTypeALLsvc0mtr0/pkgALLipTypeALLsvc0mtr1/pkgALLipTypeALLsvc0mtr3/pkgALLipTypeALLsvc0mtr4,pkgALLipTypeALLsvc1mtr0/pkgALLipTypeALLsvc1mtr1/pkgALLipTypeALLsvc1mtr3/pkgALLipTypeALLsvc1mtr4,...pkg0ipType0svcALLmtr0/pkg0ipType0svcALLmtr1/pkg0ipType0svcALLmtr3/pkg0ipType0svcALLmtr4,pkg0ipType0svc0mtr0/pkg0ipType0svc0mtr1/pkg0ipType0svc0mtr3/pkg0ipType0svc0mtr4,pkg0ipType0svc1mtr0/pkg0ipType0svc1mtr1/pkg0ipType0svc1mtr3/pkg0ipType0svc1mtr4,...,............... pkg0ipTypeALLsvcALLmtr0/pkg0ipTypeALLsvcALLmtr1/pkg0ipTypeALLsvcALLmtr3/pkg0ipTypeALLsvcALLmtr4,pkg0ipTypeALLsvc0mtr0/pkg0ipTypeALLsvc0mtr1/pkg0ipTypeALLsvc0mtr3/pkg0ipTypeALLsvc0mtr4,pkg0ipTypeALLsvc1mtr0/pkg0ipTypeALLsvc1mtr1/pkg0ipTypeALLsvc1mtr3/pkg0ipTypeALLsvc1mtr4,...,.................. ,pkgALLipType0svcALLmtr0/pkgALLipType0svcALLmtr1/pkgALLipType0svcALLmtr3/pkgALLipType0svcALLmtr4,pkgALLipType0svc0mtr0/pkgALLipType0svc0mtr1/pkgALLipType0svc0mtr3/pkgALLipType0svc0mtr4,pkgALLipType0svc1mtr0/pkgALLipType0svc1mtr1/pkgALLipType0svc1mtr3/pkgALLipType0svc1mtr4,..................(pkgPipTypeIsvcXmtrY = consumption for Package P and IpType I and  service X in metric Y, mtr0=UP, mtr1=DOWN, mtr3=SESSIONS, mtr4=SECONDS)";

	/**
	 * 
	 * @param theSubsName
	 * @param initIt tells the subsrec whether to initialize its own stats or not - records without stats only serve as lookup keys
	 */
	public SubsRec(String theSubsName, boolean initIt) {
		this.subsName = theSubsName;
		// With initIt false the record holds only a name.
		if (initIt) {
			stats = new OneSubsStats();
		}
	}

	/**
	 * Builds a name-only record, used for map lookups.
	 */
	public  SubsRec(String theSubsName) {
		this.subsName = theSubsName;
	}	


	/**
	 * OneSubsStats adds each value to every aggregation period, and also to the peak period while
	 * peak processing is active.
	 */
	public void addStats(int svc, long volUp, long volDown, long volCombined, long sessions, long seconds, int pkg, int ipType) {
		// ask subsStats to add the new data at package/ip type level where it belongs
		stats.addData( svc,  volUp,  volDown,  volCombined,  sessions,  seconds,  pkg,  ipType);
	}	

	/**
	 * mtr ranges from 0 to 4: up, down, combined, sessions, seconds.
	 */
	public long getStats(int prdIndex, int svc, int pkg, int ipType, int mtr) {
		return stats.getConsumption(prdIndex, svc, pkg, ipType, mtr);
	}

	public void zeroStats(int prdIndex) {
		stats.zeroConsumption(prdIndex);
	}

	/**
	 * Returns the period's values without the subscriber name; dumpToCSVFile writes the name and a
	 * comma first.
	 */
	public String asStringOnePeriod(int prdIndex) {
		return stats.asStringOnePeriod(prdIndex);
	}
}
