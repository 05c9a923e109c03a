package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

// This class contains, for each Subscriber, the usage statistics:
public class OneSubsStats implements Externalizable {
	// Usage statistics for this Subscriber is organized per time-bucket.
	// Each time bucket has usage statistics per package and per service.
	// The number of services is in <TAAdapter.numServices>.
	// An additional "total" service is included.
	// Each service has usage info per the following metrics:
	// Upstream volume, downstream volume, combined volume, sessions, and
	// seconds (duration).
	// Each such usage consumption is an 8-byte long int.

	// O.K. so this is the actual stats data member itself ... 
	private CompactSubsStats stats;

	//
	// Methods:
	//
	public OneSubsStats() {
		// Every instance owns a fresh CompactSubsStats, so stats is never null after construction.
		this.initStats();
	}

	// update consumption statistics for this subscriber.
	// Note that this one method updates stats in *every* period. It does
	// not discriminate between periods: Usage data is added to all periods.
	public void addData(int svc, long volUp, long volDown, long volCombined,
			long sessions, long seconds, int pkg) {
		// Every period in aggLengths gets the same values. Periods differ only in when
		// zeroConsumption clears them.
		for (int prdIndex = 0; prdIndex < TAAdapter.aggLengths.length; prdIndex++) {
			// for each described time-period...
			this.addStats(prdIndex, svc, pkg, 0, volUp);
			this.addStats(prdIndex, svc, pkg, 1, volDown);
			this.addStats(prdIndex, svc, pkg, 2, volCombined);
			this.addStats(prdIndex, svc, pkg, 3, sessions);
			this.addStats(prdIndex, svc, pkg, 4, seconds);
		}
		// when a Peak is being calculated, the peak period is updated as well
		if (TAAdapter.peakProcessStart && TAAdapter.peakAggrIndex >= 0) {
			// The peak period is updated here only while peakProcessStart is set and peakAggrIndex
			// is non-negative.
			this.addStats(TAAdapter.peakAggrIndex, svc, pkg, 0, volUp);
			this.addStats(TAAdapter.peakAggrIndex, svc, pkg, 1, volDown);
			this.addStats(TAAdapter.peakAggrIndex, svc, pkg, 2, volCombined);
			this.addStats(TAAdapter.peakAggrIndex, svc, pkg, 3, sessions);
			this.addStats(TAAdapter.peakAggrIndex, svc, pkg, 4, seconds);
		}
	}

	// dump all statistics for this one subscriber, formated for CSV file, for
	// one time period
	public String asStringOnePeriod(int prdIndex) {

		//first estimate the size of this -- for memory allocation of the string buffer.
		StringBuilder sb = new StringBuilder(2 * TAAdapter.numServices
				* 5 * TAAdapter.packageListMap.get(prdIndex).size());

		int pkgId=0;
		List<Integer> recvdPackList=null;
		recvdPackList = TAAdapter.packageListMap.get(prdIndex);
		
		// The all-services segment for every package comes first, then one csvServiceSep, then the
		// per-service segments.
		for (int packageId = 0; packageId < recvdPackList.size(); packageId++) {
			pkgId=recvdPackList.get(packageId);
			
			for (int mtr = 0; mtr < 5; mtr++) {
				if (DatumLocator.isLocatorForCSV(prdIndex,
						TAAdapter.internalAllServicesIndex, mtr)) {
					// A metric separator goes before every metric except index 0 of the first
					// package, whether or not metric 0 is written.
					if (mtr != 0 || packageId != 0)
						sb.append(TAAdapter.csvMetricSep);
					sb.append(this.getStats(prdIndex,
							TAAdapter.internalAllServicesIndex, pkgId, mtr));
				}
			}
		}

		sb.append(TAAdapter.csvServiceSep);

		for (int packageId = 0; packageId < recvdPackList.size(); packageId++) {
			pkgId=recvdPackList.get(packageId);

			for (int svc = 0; svc < TAAdapter.numServices; svc++) {
				// start with All Services (1st segment should be "All
				// Services")
				if (svc != TAAdapter.internalAllServicesIndex) {
					// do not write All Services here again
					if (svc != 0 || packageId != 0)
						// if not 1st service to this output row
						sb.append(TAAdapter.csvServiceSep);
					for (int mtr = 0; mtr < 5; mtr++) {
						if (DatumLocator.isLocatorForCSV(prdIndex, svc, mtr)) {
							if (mtr != 0)
								sb.append(TAAdapter.csvMetricSep);
							sb.append(this.getStats(prdIndex, svc, pkgId, mtr));
						}
					}
				}
			}
		}

		return sb.toString();
	} // asStringOnePeriod

	public long getConsumption(int prdIndex, int svc, int pkg, int mtr) {
		return this.getStats(prdIndex, svc, pkg, mtr);
	}

	// This is called when starting up - read state from external file, for one
	// OneSubsStat
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		//peridId at the time of file creation
		int savedPeriodIndex = ((PeriodAwareObjectInputStream) in).creationPeriodIndex;
		Map<Integer, List<Integer>> packageList = ((PeriodAwareObjectInputStream) in).packageList;
		List<Integer> recvdPackList=null;
		
		// Must mirror writeExternal exactly: periods after the saved index, packages in the
		// stream's list order, every service, then 5 metrics. Any change in order or count
		// misaligns every later long.
		for (int prdIndex = savedPeriodIndex + 1; prdIndex < TAAdapter.numPeriods; prdIndex++) {
			
			recvdPackList=packageList.get(prdIndex);

			for (int packageId =0; packageId < recvdPackList.size(); packageId++) {
				int pkgId=recvdPackList.get(packageId);

				for (int svc = 0; svc < TAAdapter.numServices; svc++) {
					for (int mtr = 0; mtr < 5; mtr++) {

							this.setStats(prdIndex, svc, pkgId, mtr, in
									.readLong());
						}
					}
				}
			}
	}

	public void writeExternal(ObjectOutput out) throws IOException {

		int savingPeriodIndex = ((PeriodAwareObjectOutputStream) out).creationPeriodIndex; 
		Map<Integer, List<Integer>> packageList = ((PeriodAwareObjectOutputStream) out).packageList;
		List<Integer> recvdPackList=null;

		// Writes only periods after savingPeriodIndex, in the same nesting order readExternal
		// expects. With 3 periods and index 0, periods 1 and 2 are written.
		for (int prdIndex = savingPeriodIndex + 1; prdIndex < TAAdapter.numPeriods; prdIndex++) {

			recvdPackList=packageList.get(prdIndex);

			// The package list comes from the stream, not from TAAdapter, so reading and writing
			// use the same lists.
			for (int packageId = 0; packageId < recvdPackList.size(); packageId++) {
				int pkgId=recvdPackList.get(packageId);

				for (int svc = 0; svc < TAAdapter.numServices; svc++) {
					for (int mtr = 0; mtr < 5; mtr++) {

							out.writeLong(this.getStats(prdIndex, svc, pkgId,
									mtr));
						}
					}
				}
			}
	}
	
	
	/**
	 * Clears only one period and leaves the other periods' totals intact.
	 */
	public void zeroConsumption(int prdIndex) {
		stats.zeroConsumption(prdIndex);
	}

	private void addStats(int prdIndex, int svc, int pkg, int mtr, long value) {
		stats.addStats(prdIndex, svc, pkg, mtr, value);
	}

	private long getStats(int prdIndex, int svc, int pkg, int mtr) {
		return stats.getStats(prdIndex, svc, pkg, mtr);
	}

	private void initStats() {
		this.stats = new CompactSubsStats();
		this.stats.initStats();
	}

	private void setStats(int prdIndex, int svc, int pkg, int mtr, long value) {
		stats.setStats(prdIndex, svc, pkg, mtr, value);
	}
}
