package com.cisco.scmscm.adapters.topper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// This class contains the Usage statistics for all Subscribers
public class SubStatsCollection implements Serializable {
	// This is a collection holding, per each subscriber, her usage
	// statistics.
	// Each entry maps a subscriber-id to its SubsRec.
	// Subscriber-ids are added only if they consumed something.

	// Special case:
	// - One SubsRec named ALL, to hold cumulative usage statistics for ALL
	// subscribers (unless one of the subscribers is named exactly as this...).
	private static final long serialVersionUID = -4025942081353741892L;
	protected Map<SubsRec, SubsRec> subsMap = new HashMap<SubsRec, SubsRec>();
	/**
	 * Kept outside subsMap, so it is never dumped to CSV and never counted in getNumKnownSubs.
	 */
	protected SubsRec allSubsRec = new SubsRec("][,,][ALLSUBS", true);

	protected boolean updateSubscriber(String subsName, int svc, long volUp, long volDown, long volCombined,
			long sessions, long seconds, int pkg) {

		// This is the subscribers' record -- where we hold this subs' stats
		SubsRec subsRec = new SubsRec(subsName);

		// Find subsRec in the collection
		subsRec = subsMap.get(subsRec);
		// The lookup key above has no stats because equals and hashCode use only the name. A full
		// record is built only on a miss.
		if (subsRec == null) {
			// First time we see the subscriber -- need new SubsRec
			subsRec = new SubsRec(subsName, true);
			// Key and value are the same object, so iterating keySet reaches the same records as
			// values().
			subsMap.put(subsRec, subsRec); // in map: key=val=subsRec
		}
		// Each call adds to the given service and to the all-services row for pkg. With
		// package-level aggregation it also adds both to the all-packages row, giving four adds
		// per record.
		subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, pkg);
		
		// Update "ALL" service statistics in the subscriber's record
		subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp,
				volDown, volCombined, sessions, seconds, pkg);

		//Now update "ALL" Packages stats
		//First update stats for "service" across all packages
		if(TAAdapter.aggPackageLevel){
			subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, 
					TAAdapter.internalAllPackagesIndex);
			
			// Update "ALL" service statistics in the subscriber's record
			subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, 
					sessions, seconds, TAAdapter.internalAllPackagesIndex);
		}

		// update TOTAL subscriber statistics
		allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, pkg);
		allSubsRec.addStats(TAAdapter.internalAllServicesIndex,
				volUp, volDown, volCombined, sessions, seconds, pkg);
		
		if(TAAdapter.aggPackageLevel){
			// update the *special* global ALL subscriber statistics (this service, all packages)
			allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex);
			// update the *special* global ALL subscriber statistics (all
			// Services, all packages)
			allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex);
		}

		return true;
	}

	public long getConsumption(String subs, int prdIndex, int svc, int pkg, int mtr) {

		long consump = 0;

		SubsRec sRec = null;
		// The total name is checked first, so a real subscriber with that exact name cannot be
		// queried here.
		if (subs.compareTo(TAAdapter.nameOfTotalSub) == 0) {
			// TOTAL subscriber name
			consump = this.getAllSubsConsumption(prdIndex, svc, pkg, mtr);
		} else {
			sRec = subsMap.get(new SubsRec(subs));
			// An unknown subscriber yields 0 rather than an error.
			if (sRec != null) {
				consump = sRec.getStats(prdIndex, svc, pkg, mtr);
			}
		}

		return consump;
	}

	public long getAllSubsConsumption(int prdIndex, int svc, int pkg, int mtr) {
		return allSubsRec.getStats(prdIndex, svc, pkg, mtr);
	}

	// Zero all Subscribers Stats:
	protected void zeroStatsForPeriod(int prdIndex) {
		// First "zero" data for all subscribers...
		Iterator<SubsRec> subsIt = subsMap.keySet().iterator();
		while (subsIt.hasNext()) {
			SubsRec sr = subsIt.next();
			sr.zeroStats(prdIndex);
		}
		// And "zero" all subscribers grand total as well...
		allSubsRec.zeroStats(prdIndex);
	}

	// This is called to dump all stats, for all subscribers, in CSV format
	protected void dumpToCSVFile(long curTimeMill) {

		long startTime = System.currentTimeMillis();
		String saveTo = TAAdapter.csvDirName; //csvDirName includes the path also
		String fileName = TAAdapter.csvFilenameFormatter
				.format(new Date(curTimeMill));

		// First create that directory where it's going to be saved;
		if ((new File(saveTo)).mkdir())
			TAAdapter.talogcat.info("dumpToCSVFile - created directory "
					+ saveTo);

		BufferedOutputStream csvOut = null;
		try {
			// A 256 KiB buffer cuts down file writes for large subscriber counts.
			csvOut = new BufferedOutputStream(new FileOutputStream(new File(
					saveTo, fileName)), 256 * 1024);
			if (TAAdapter.writeCSVHeaders) {
				csvOut.write(("# Generated at " + curTimeMill + "("
						+ (new Date(curTimeMill)).toString() + ")\n")
						.getBytes());
				csvOut.write(("# subName," + SubsRec.statsStringHeader + "\n")
						.getBytes());
			}
			Iterator<SubsRec> subsIt = subsMap.keySet().iterator();
			byte[] comma = ",".getBytes();
			byte[] nl = "\n".getBytes();
			while (subsIt.hasNext()) {
				SubsRec subs = subsIt.next();
				// getBytes uses the platform default charset.
				csvOut.write(subs.getSubsName().getBytes());
				csvOut.write(comma);
				// Only the aggIndexWithCSV period is written, one row per subscriber.
				csvOut.write(subs.asStringOnePeriod(
						TAAdapter.aggIndexWithCSV).getBytes());
				csvOut.write(nl);
			}
			csvOut.flush();
			csvOut.close();
		} catch (FileNotFoundException e) {
			TAAdapter.talogcat.error("dumpToCSVFile(): caught FileNotFoundException", e);
		} catch (IOException e) {
			TAAdapter.talogcat.error("dumpToCSVFile(): caught IOException", e);
		} finally {
			if (csvOut != null) {
				try {
					csvOut.close();
				} catch (IOException e) {
					TAAdapter.talogcat.error("dumpToCSVFile(): caught IOException on close", e);
				}
			}
		}

		TAAdapter.talogcat.debug("dumpToCSVFile: xxx Bench - dumping took "
						+ ((System.currentTimeMillis() - startTime) / 1000)
						+ " seconds");
	}

	public int getNumKnownSubs() {
		return subsMap.size();
	}

	public Collection<SubsRec> getAllRecords() {
		// Returns the map's live values view, not a copy.
		return subsMap.values();
	}
}
