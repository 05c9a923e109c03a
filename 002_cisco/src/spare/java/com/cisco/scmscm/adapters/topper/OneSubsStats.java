/*
 * Keeps one subscriber's consumption counters in a CompactSubsStats, keyed by period index,
 * service, package, IP type and metric 0 to 4. addData fills these metrics in the order up, down,
 * combined, sessions, seconds. addData adds each sample to every aggregation period, and also to
 * the peak period while peak processing runs. asStringOnePeriod turns one period into a CSV row.
 * writeExternal and readExternal save and restore only the periods after the stream's creation
 * period index, walking the stream's package lists. Both sides must therefore share those lists
 * and the TAAdapter counts, or the longs are misread.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

public class OneSubsStats implements Externalizable {

	private CompactSubsStats stats;
	
	/**
	 * Storage is allocated here because Externalizable builds the object through this no-arg
	 * constructor before readExternal fills it.
	 */
	public OneSubsStats() {
		initStats();
	}
	
	/*
	 * methods and properties
	 */
	
	/**
	 * add data to each allocated period
	 */
	public void addData(
			int svc,
			long volUp, long volDown, long combined, 
			long sessions, long seconds,
			int pkg, int ipType) {
		// The same five values go into every period in TAAdapter.aggLengths, so each period keeps
		// a running total of every sample.
		for (int prdIndex=0; prdIndex<TAAdapter.aggLengths.length; prdIndex++) {
			addStats(
					prdIndex, svc, pkg, ipType, 0,
					volUp
					);
			addStats(
					prdIndex, svc, pkg, ipType, 1,
					volDown
					);
			addStats(
					prdIndex, svc, pkg, ipType, 2,
					combined
					);
			addStats(
					prdIndex, svc, pkg, ipType, 3,
					sessions
					);
			addStats(
					prdIndex, svc, pkg, ipType, 4,
					seconds
					);
		}
		if (TAAdapter.peakProcessStart && TAAdapter.peakAggrIndex >= 0) {
			addStats(
					TAAdapter.peakAggrIndex, svc, pkg, ipType, 0,
					volUp
					);
			addStats(
					TAAdapter.peakAggrIndex, svc, pkg, ipType, 1,
					volDown
					);
			addStats(
					TAAdapter.peakAggrIndex, svc, pkg, ipType, 2,
					combined
					);
			addStats(
					TAAdapter.peakAggrIndex, svc, pkg, ipType, 3,
					sessions
					);
			addStats(
					TAAdapter.peakAggrIndex, svc, pkg, ipType, 4,
					seconds
					);
		}
	}
	
	/**
	 * return one period, one row of stats formated for CSV
	 */
	public String asStringOnePeriod(int prdIndex) {    	
		// Only a starting size, at two characters per value. For example, 33 services, one package
		// and two IP types give 2*33*5*1*2 = 660 characters. The builder grows past it as needed.
		StringBuilder result = new StringBuilder(2 * TAAdapter.numServices * 5 * TAAdapter.packageListMap.get(prdIndex).size() * TAAdapter.numOfIpTypes);
		int pkgId;
		List<Integer> recvdPackList = null;

		recvdPackList = TAAdapter.packageListMap.get(prdIndex);
		// The row nests packages, then IP types, then services, then metrics, using the csvPkgSep,
		// csvIpTypeSep, csvServiceSep and csvMetricSep separators from outer to inner.
		for (int pInx = 0; pInx < recvdPackList.size(); pInx++) {
			pkgId = recvdPackList.get(pInx);
			if (pInx != 0) result.append(TAAdapter.csvPkgSep);
			for (int ipType = 0; ipType < TAAdapter.ipTypes.size(); ipType++) {
				if (ipType != 0) result.append(TAAdapter.csvIpTypeSep);
				// The loop covers services 0 to numServices-2. When it reaches service 0, it first
				// writes the all-services block, adds a service separator, and resets svcId to 0
				// so service 0 follows.
				for (int svcId = 0; svcId < TAAdapter.numServices - 1; svcId++) {
					if (svcId != 0) result.append(TAAdapter.csvServiceSep);
					else {
						//special processing for allServices stats
						svcId = TAAdapter.internalAllServicesIndex;
						for (int metrInx = 0; metrInx < 5; metrInx++) {
							// isLocatorForCSV drops metric 2 (combined), so each service block
							// holds four values. Metric 0 is never dropped, so no block starts
							// with a separator.
							if (DatumLocator.isLocatorForCSV(prdIndex, svcId, metrInx)) {
								if (metrInx != 0) result.append(TAAdapter.csvMetricSep);
								result.append(getStats(
										prdIndex,
										svcId,
										pkgId,
										ipType,
										metrInx
										));
							}
						}
						result.append(TAAdapter.csvServiceSep);
						svcId = 0;
					}
					for (int metrInx = 0; metrInx < 5; metrInx++) {
						if (DatumLocator.isLocatorForCSV(prdIndex, svcId, metrInx)) {
							if (metrInx != 0) result.append(TAAdapter.csvMetricSep);
							result.append(getStats(
									prdIndex,
									svcId,
									pkgId,
									ipType,
									metrInx
									));
						}
					}
				}
			}
		}

		return result.toString();
	}
	
	/**
	 * get consumption statistics
	 * @param prdIndex -- period index
	 * @param svc -- service index
	 * @param pkg -- package ID
	 * @param ipType -- IPType index
	 * @param metIndex -- metric index
	 * @return the requested value
	 */
	public long getConsumption(int prdIndex, int svc, int pkg, int ipType, int metIndex) {
		return getStats(prdIndex, svc, pkg, ipType, metIndex);
	}
	
	/**
	 * read in from periods that has not been computed.
	 * Public due to Externalizable
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		// The casts require the PeriodAware stream types; a plain ObjectInputStream fails here
		// with ClassCastException.
		int savedPeriodIndex = ((PeriodAwareObjectInputStream) in).creationPeriodIndex;
		Map<Integer, List<Integer>> packageList = ((PeriodAwareObjectInputStream) in).packageList;
		List<Integer> recvdPackList = null;

		// Starts after the period the stream was created for. For example, with
		// creationPeriodIndex 1 and 4 periods, only periods 2 and 3 are read.
		for (int prdIndex = savedPeriodIndex + 1; prdIndex < TAAdapter.numPeriods; prdIndex++) {
			recvdPackList = packageList.get(prdIndex);
			// The nesting order is period, package, IP type, every service slot including
			// all-services, then metric. It must match writeExternal exactly, because the longs
			// carry no keys.
			for (int pkgId : recvdPackList) {
				for (int ipType = 0; ipType < TAAdapter.ipTypes.size(); ipType++) {
					for (int svcIndex = 0; svcIndex < TAAdapter.numServices; svcIndex++) {
						for (int metrIndex = 0; metrIndex < 5; metrIndex++) {
							setStats(
									prdIndex,
									svcIndex,
									pkgId,
									ipType,
									metrIndex,
									in.readLong()
									);
						}
					}
				}
			}
		}
	}

	/**
	 * write out all fields that has not been computed to a period.
	 * Public due to Externalizable
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		int savingPeriodIndex = ((PeriodAwareObjectOutputStream) out).creationPeriodIndex;
		Map<Integer, List<Integer>> packageList = ((PeriodAwareObjectOutputStream) out).packageList;
		List<Integer> recvdPackList = null;

		// The total written is the sum over the saved periods of packages × IP types × numServices
		// × 5 longs.
		for (int prdIndex = savingPeriodIndex + 1; prdIndex < TAAdapter.numPeriods; prdIndex++) {
			recvdPackList = packageList.get(prdIndex);
			for (int pkgId : recvdPackList) {
				for (int ipType = 0; ipType < TAAdapter.ipTypes.size(); ipType++) {
					for (int svcIndex = 0; svcIndex < TAAdapter.numServices; svcIndex++) {
						for (int metrIndex = 0; metrIndex < 5; metrIndex++) {
							out.writeLong(getStats(
									prdIndex,
									svcIndex,
									pkgId,
									ipType,
									metrIndex
									));
						}
					}
				}
			}
		}
	}

	/**
	 * zero out all consumption for one period
	 * @param prdIndex - period index
	 */
	public void zeroConsumption(int prdIndex) {
		// Only the given period is cleared; the other periods keep their totals.
		this.stats.zeroConsumption(prdIndex);
	}

	/*
	 * Pass-through methods to the compact stats storage
	 */

	private void addStats(int prdIndex, int svc, int pkg, int ipType, int metrIndex, long value) {
		stats.addStats(prdIndex, svc, pkg, ipType, metrIndex, value);
	}

	private long getStats(int prdIndex, int svc, int pkg, int ipType, int metrIndex) {
		return stats.getStats(prdIndex, svc, pkg, ipType, metrIndex);
	}

	private void initStats() {
		stats = new CompactSubsStats();
		stats.initStats();
	}

	private void setStats(int prdIndex, int svc, int pkg, int ipType, int metrIndex, long value) {
		stats.setStats(prdIndex, svc, pkg, ipType, metrIndex, value);
	}	
}
