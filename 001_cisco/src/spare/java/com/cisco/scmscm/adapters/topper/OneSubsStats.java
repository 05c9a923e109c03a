package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

/**
 * keeps track of subscriber's consumption (for a selected metrics) segmented by period, service, package and ip type.
 */
public class OneSubsStats implements Externalizable {

	private CompactSubsStats stats;

	/**
	 * Externalizable deserialization calls this public no-arg constructor, so storage already
	 * exists before readExternal fills it.
	 */
	public OneSubsStats()
	{
		initStats();
	}  

	/**
	 *  add new data to this subscriber stat record
	 * @param svc
	 * @param volUp
	 * @param volDown
	 * @param volCombined
	 * @param sessions
	 * @param seconds
	 * @param pkg
	 * @param ipType
	 */
	public void addData(int svc, long volUp, long volDown, long volCombined, long sessions, long seconds, int pkg, int ipType) {

		// Each call adds to every aggregation period. The 5 metric slots are fixed: 0=UP, 1=DOWN,
		// 2=COMBINED, 3=SESSIONS, 4=SECONDS.
		for (int prdIndex=0; prdIndex < TAAdapter.aggLengths.length; prdIndex++) {  // major loop on aggregation periods
				addStats(prdIndex,svc,pkg,ipType,0,volUp); 
				addStats(prdIndex,svc,pkg,ipType,1,volDown);
				addStats(prdIndex,svc,pkg,ipType,2,volCombined);
				addStats(prdIndex,svc,pkg,ipType,3,sessions);
				addStats(prdIndex,svc,pkg,ipType,4,seconds);
		}
		
		// The peak period is fed only while peak processing is on and a peak index is configured.
		if (TAAdapter.peakProcessStart && (TAAdapter.peakAggrIndex >= 0)) {  // add to the peak period stats as well if current minute is in the "peak period"
			addStats(TAAdapter.peakAggrIndex,svc,pkg,ipType,0,volUp); 
			addStats(TAAdapter.peakAggrIndex,svc,pkg,ipType,1,volDown);
			addStats(TAAdapter.peakAggrIndex,svc,pkg,ipType,2,volCombined);
			addStats(TAAdapter.peakAggrIndex,svc,pkg,ipType,3,sessions);
			addStats(TAAdapter.peakAggrIndex,svc,pkg,ipType,4,seconds);						
		}
	}

	public String asStringOnePeriod(int prdIndex) {
		// dump all stats of this subscriber's record for the period to a string, using the configured separators

		StringBuilder sb = new StringBuilder( 2 * TAAdapter.numServices * 5 * TAAdapter.packageListMap.get(prdIndex).size() *TAAdapter.numOfIpTypes);  
		int pkgIndex=0;
		List<Integer> recvdPackList = null;

		recvdPackList = TAAdapter.packageListMap.get(prdIndex);
		for (;pkgIndex< recvdPackList.size(); pkgIndex++) { 
			int pkgId = recvdPackList.get(pkgIndex); 

			if (pkgIndex!=0) {
				sb.append(TAAdapter.csvPkgSep); // separate packages
			}

			for (int ipType=0; ipType< TAAdapter.ipTypes.size(); ipType++) {

				if (ipType != 0) {
					sb.append(TAAdapter.csvIpTypeSep); // separate ip type
				}

				int svc=0;
				for(; svc< TAAdapter.numServices -1; svc++) {    // -1 because we don't want to output the internal service (if any)
					if (svc != 0) {
						sb.append(TAAdapter.csvServiceSep);  // put this separator only if it is not the first service in the triplet (pkgId, pkgIpType, service)
					} else {
						// output the ALL service first in this triplet pkgId, pkgIpType, service - and then append also the regular services
						svc = TAAdapter.internalAllServicesIndex;
						for(int mtr=0; mtr < 5; mtr++) {
							if (DatumLocator.isLocatorForCSV(prdIndex,svc,mtr)) {
								if (mtr != 0) {
									sb.append(TAAdapter.csvMetricSep);  // put this separator only if it is not the first metric in the grouping (service/up,service/down,etc.)
								}									
								sb.append(getStats(prdIndex, svc, pkgId, ipType, mtr));
							}
						}
						sb.append(TAAdapter.csvServiceSep);  // separate the ALL service from the first regular service
						// This resets the loop variable after it was borrowed for the ALL service,
						// so regular services still start at 0.
						svc =0;
					}

					for(int mtr=0; mtr < 5; mtr++) {
						if (DatumLocator.isLocatorForCSV(prdIndex,svc,mtr)) {
							if (mtr != 0) {
								sb.append(TAAdapter.csvMetricSep);  // put this separator only if it is not the first metric in the grouping (service/up,service/down,etc.)
							}							
							sb.append(getStats(prdIndex, svc, pkgId, ipType, mtr));
						}
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * get the consumption of this subscriber for the supplied identifiers 
	 * @param prdIndex
	 * @param svc
	 * @param pkg
	 * @param ipType
	 * @param mtr 0=UP, 1=DOWN, 2=COMBINED, 3=SESSIONS, 4=SECONDS
	 * @return
	 */
	public long getConsumption(int prdIndex, int svc, int pkg, int ipType, int mtr) {
		return getStats(prdIndex, svc, pkg, ipType, mtr);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// find the aggregation period index the backup was created at
		int savedPeriodIndex = ((PeriodAwareObjectInputStream) in).creationPeriodIndex;
		Map<Integer, List<Integer>> packageList = ((PeriodAwareObjectInputStream) in).packageList;
		
		// read periods which are *after* the saved one
		List<Integer> recvdPackList = null;
		// This loop nest must match writeExternal exactly: period, package from the stream's list,
		// ip type, all numServices including the internal one, then 5 metrics. Example: one period
		// with 3 packages, 2 ip types and 10 services reads 300 longs, which is 2400 bytes. If the
		// package lists, numPeriods, ipTypes or numServices differ from when the data was written,
		// every later value is misread. Periods up to the saved index keep what the constructor's
		// initStats left.
		for ( int prdIndex = (savedPeriodIndex+1); prdIndex < TAAdapter.numPeriods; prdIndex++ ) {
			recvdPackList = packageList.get(prdIndex);
			for (Integer packageInnerValue : recvdPackList) {
				int packageValue = packageInnerValue;
				for (int ipType = 0; ipType < TAAdapter.ipTypes.size(); ipType++) {
					for (int svcValue = 0; svcValue < TAAdapter.numServices; svcValue++) {
						for (int indicator=0; indicator < 5; indicator++) {
							setStats(prdIndex,svcValue,packageValue,ipType,indicator,in.readLong());
						}
					}
				}
			}
		}	
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {

		// find the aggregation period index the backup is created at
		int savingPeriodIndex = ((PeriodAwareObjectOutputStream) out).creationPeriodIndex;
		Map<Integer, List<Integer>> packageList = ((PeriodAwareObjectOutputStream) out).packageList;
		
		// save periods which are *after* the saving one
		List<Integer> recvdPackList = null;
		for ( int prdIndex = (savingPeriodIndex+1); prdIndex < TAAdapter.numPeriods; prdIndex++ ) {
					recvdPackList = packageList.get(prdIndex);
					for (Integer packageInnerValue : recvdPackList) {
						int packageValue = packageInnerValue;
						for (int ipType = 0; ipType < TAAdapter.ipTypes.size(); ipType++) {
							for (int svcValue = 0; svcValue < TAAdapter.numServices; svcValue++) {
								for (int indicator=0; indicator < 5; indicator++) {
									out.writeLong(getStats(prdIndex, svcValue, packageValue, ipType, indicator));
								}
							}
						}
					}
			}
	}

	/**
	 * helper method to reset all stats for the given period
	 * @param prdIndex
	 */
	public void zeroConsumption(int prdIndex) {
		stats.zeroConsumption(prdIndex);
	}
	
	private void addStats(int prdIndex, int svc, int pkg, int ipType, int mtr, long value) {
		stats.addStats(prdIndex,svc,pkg,ipType,mtr,value);
	}
	
	private long getStats(int prdIndex, int svc, int pkg, int ipType, int mtr) {
		return stats.getStats(prdIndex,svc,pkg,ipType,mtr);
	}
	
	private void initStats() {
		stats = new CompactSubsStats();
		stats.initStats();
	}
	
	private void setStats(int prdIndex, int svc, int pkg, int ipType, int mtr, long value) {
		stats.setStats(prdIndex,svc,pkg,ipType,mtr,value);
	}
}
