/*
 * Holds per-subscriber usage statistics plus a running total across all subscribers, and writes
 * one aggregation period of them to a CSV file. updateSubscriber is the write path: on a
 * subscriber's first sample it creates a record and remembers the name, then adds the sample to
 * that record and to the total record. getConsumption and getAllSubsConsumption read values back,
 * and zeroStatsForPeriod clears one period everywhere. dumpToCSVFile writes a header built from
 * TAAdapter's package, ip type and service settings, followed by one row per subscriber.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collection of SubsRec objects stored in a map, keyed by subscriber name.
 */
public class SubStatsCollection implements Serializable {

	private static final long serialVersionUID = -4025942081353741892L;

	/**
	 * Keyed by subscriber name; entries are only added, never removed, so zeroing a period keeps
	 * every known subscriber.
	 */
	protected Map<String, SubsRec> subsMap;

	/**
	 * The rec created from summing up all stats of all subscribers.
	 */
	protected SubsRec allSubsRec;
	/**
	 * Names in first-seen order, kept alongside subsMap; getAllSubsNames returns this list itself,
	 * not a copy.
	 */
	private List<String> subsNames=null;

	public SubStatsCollection() {
		subsMap = new HashMap<String, SubsRec>();
		// this rec has subsName which is invalid username!!
		allSubsRec = new SubsRec("][,,][ALLSUBS", true);
		subsNames=new ArrayList<String>();
	}

	/**
	 * Each sample is added four times: to the subscriber's own service slot and all-services slot,
	 * and to the same two slots of allSubsRec. Example: subscriber a, svc 2, volUp 10 adds 10 to
	 * a's svc 2 entry, to a's all-services entry and to both matching totals. Always returns true.
	 */
	protected boolean updateSubscriber(String subsName, int svc, long volUp,
			long volDown, long volCombined, long sessions, long seconds,int pkg,int ipType) {
		SubsRec subsRec = subsMap.get(subsName);
		if (subsRec == null) { // probably first time for this subscriber
			subsRec = new SubsRec(subsName, true);
			subsMap.put(subsName, subsRec);
			subsNames.add(subsName);
		}
		subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds,pkg,ipType);
		// add stats to all service collection as well
		subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined,
				sessions, seconds,pkg,ipType);
		// also add stats to collection of all subs' data
		allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds,pkg,ipType);
		allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown,
				volCombined, sessions, seconds,pkg,ipType);
		return true;
	}

	public long getConsumption(String subs, int prdIndex, int svc, int pkg, int ipType, int mtr) {
		long consump = 0;
		SubsRec sRec = null;
		// compareTo returns 0 exactly when the strings are equal, and that name is answered from
		// allSubsRec rather than from subsMap.
		if (subs.compareTo(TAAdapter.nameOfTotalSub) == 0) { // the "total" subscriber
			consump = getAllSubsConsumption(prdIndex, svc,pkg, ipType,mtr);
		} else { // any other subscriber
			sRec = subsMap.get(subs);
			if (sRec != null) { // we know about this subs
				consump = sRec.getStats(prdIndex, svc,pkg,ipType, mtr);
			} // else the consumption value is 0
		}
		return consump;
	}

	public long getAllSubsConsumption(int prdIndex, int svc,int pkg,int ipType, int mtr) {
		return allSubsRec.getStats(prdIndex, svc,pkg,ipType, mtr);
	}

	/**
	 * Clears one period for every subscriber and for the total, leaving all other periods and map
	 * entries in place.
	 */
	protected void zeroStatsForPeriod(int prdIndex) {
		Iterator<String> subsIt = subsMap.keySet().iterator();
		while (subsIt.hasNext()) {
			subsMap.get(subsIt.next()).zeroStats(prdIndex);
		}
		allSubsRec.zeroStats(prdIndex);
	}

	/**
	 * Writes one file per call that writes a single period's data for all subscribers.
	 * 
	 * @param curTimeMill time used for the file name and the header
	 */
	protected void dumpToCSVFile(long curTimeMill) {
		TAAdapter.talogcat.debug("dumpToCSVFile: xxx Bench - started " + System.currentTimeMillis());
		long startTime = System.currentTimeMillis();
		StringBuffer header = null;
		String IP_TYPE_ALL_DESC = "ipTypeALL";
		String PKG_ALL_DESC = "pkgALL"; 
		String SVC_ALL_DESC = "svcALL"; 
		String IP_TYPE_VALUES_DESC = "ipType";
		String PKG_VALUES_DESC = "pkg";
		String SVC_VALUES_DESC = "svc";
		String MTR_VALUES_DESC = "mtr";
		String saveTo = TAAdapter.csvDirName;
		String fileName = TAAdapter.csvFilenameFormatter.format(new Date(curTimeMill));
		// mkdir returns false both when the directory already exists and when it cannot be
		// created; in the latter case the FileOutputStream below fails and the error is logged.
		if (new File(saveTo).mkdir()) {
			TAAdapter.talogcat.info("dumpToCSVFile - created directory " + saveTo);
		}
		BufferedOutputStream csvOut = null;
		try {
			// The file name comes from formatting curTimeMill, so two dumps whose times format
			// alike write to the same file.
			csvOut = new BufferedOutputStream(
					new FileOutputStream(new File(saveTo, fileName)),
					1024 * 256);

			if (subsMap != null && subsMap.size() > 0) {
				if (TAAdapter.writeCSVHeaders) {
					csvOut.write((
							"# Generated at " + curTimeMill + "(" + (new Date(curTimeMill)) + ")\n").getBytes());
					header = new StringBuffer();
					// header is still empty here, so this writes only the label of the
					// subscriber-name column.
					csvOut.write(("# subName"+header).getBytes());
					// the "all" package and ip type entries are listed first while writing the header
					if(TAAdapter.aggPackageLevel && !(TAAdapter.packageListMap.get(TAAdapter.aggIndexWithCSV).contains(TAAdapter.internalAllPackagesIndex))){
						TAAdapter.packageListMap.get(TAAdapter.aggIndexWithCSV).add(0, TAAdapter.internalAllPackagesIndex);
					}
					if(TAAdapter.aggIpTypeLevel && !(TAAdapter.ipTypes.contains(TAAdapter.internalAllIpTypesIndex))){
						TAAdapter.ipTypes.add(0, TAAdapter.internalAllIpTypesIndex);
					}  
					// Columns run by package, then by ip type, then through the all-services
					// metrics, then service by service, each only where
					// DatumLocator.isLocatorForCSV accepts the locator. Example names:
					// pkgALLipTypeALLsvcALLmtr0, then pkg3ipType1svc0mtr2.
					for (int pkgId:TAAdapter.packageListMap.get(TAAdapter.aggIndexWithCSV)){
						for (int ipType:TAAdapter.ipTypes){
							for (int metric = 0; metric < 5; metric ++) {
								if (DatumLocator.isLocatorForCSV(TAAdapter.aggIndexWithCSV, TAAdapter.internalAllServicesIndex, metric)) {
									header = new StringBuffer();
									if (pkgId == TAAdapter.internalAllPackagesIndex)
										header.append(PKG_ALL_DESC);
									else{
										header.append(PKG_VALUES_DESC);
										header.append(pkgId);
									}
									if (ipType == TAAdapter.internalAllIpTypesIndex)
										header.append(IP_TYPE_ALL_DESC);
									else{
										header.append(IP_TYPE_VALUES_DESC);
										header.append(ipType);
									}
									header.append(SVC_ALL_DESC);
									header.append(MTR_VALUES_DESC);
									header.append(metric);
									csvOut.write(("," + header).getBytes());
								}
							}
							// Services 0 to numServices-2 are listed; with numServices 4 that is
							// svc0, svc1 and svc2.
							for (int svc = 0; svc < TAAdapter.numServices - 1; svc ++) {
								for (int mtr = 0; mtr < 5; mtr ++) {
									if (DatumLocator.isLocatorForCSV(TAAdapter.aggIndexWithCSV, svc, mtr)) {
										header = new StringBuffer();
										if (pkgId == TAAdapter.internalAllPackagesIndex)
											header.append(PKG_ALL_DESC);
										else{
											header.append(PKG_VALUES_DESC);
											header.append(pkgId);
										}
										if (ipType == TAAdapter.internalAllIpTypesIndex)
											header.append(IP_TYPE_ALL_DESC);
										else{
											header.append(IP_TYPE_VALUES_DESC);
											header.append(ipType);
										}
										header.append(SVC_VALUES_DESC);
										header.append(svc);
										header.append(MTR_VALUES_DESC);
										header.append(mtr);
										csvOut.write(("," + header).getBytes());
									}
								}
							}
						}
					}
					csvOut.write(("\n").getBytes());
					if(TAAdapter.aggPackageLevel && (TAAdapter.packageListMap.get(TAAdapter.aggIndexWithCSV).contains(TAAdapter.internalAllPackagesIndex))){
						// The Integer cast selects List.remove(Object), which removes the value;
						// remove(int) would treat the index constant as a position.
						TAAdapter.packageListMap.get(TAAdapter.aggIndexWithCSV).remove((Integer)TAAdapter.internalAllPackagesIndex);
					}
					if(TAAdapter.aggIpTypeLevel && (TAAdapter.ipTypes.contains(TAAdapter.internalAllIpTypesIndex))){
						TAAdapter.ipTypes.remove((Integer)TAAdapter.internalAllIpTypesIndex);
					}
				}

				// Rows follow the HashMap's key order, not the first-seen order of subsNames.
				Iterator<String> subsIt = subsMap.keySet().iterator();
				// inner loop generates one row for each subs
				byte[] comma = ",".getBytes();
				byte[] nl = "\n".getBytes();
				while (subsIt.hasNext()) {
					SubsRec subs = subsMap.get(subsIt.next());
					csvOut.write(subs.getSubsName().getBytes());
					csvOut.write(comma);
					// Each row holds the name, then the record's rendering of period
					// aggIndexWithCSV, the same period the header describes.
					csvOut.write(subs.asStringOnePeriod(TAAdapter.aggIndexWithCSV).getBytes());
					csvOut.write(nl);
				}
				
				csvOut.flush();
				csvOut.close();
			} else {
				// no subscriber has any data: the file is left empty
				csvOut.close();
			}
		} catch (FileNotFoundException e) {
			TAAdapter.talogcat.error("dumpToCSVFile(): caught FileNotFoundException", e);
		} catch (IOException e) {
			TAAdapter.talogcat.error("dumpToCSVFile(): caught IOException", e);
		} finally {
			// Runs on every path, including after the close calls above, so the stream is released
			// even when writing fails.
			if (csvOut != null) {
				try {
					csvOut.close();
				} catch (IOException e) {
					TAAdapter.talogcat.error("dumpToCSVFile(): caught IOException on close", e);
				}
			}
		}
		long endTime = System.currentTimeMillis();
		TAAdapter.talogcat.debug("dumpToCSVFile: xxx Bench - dumping took " + ((endTime - startTime) / 1000) + " seconds");
	}

	/** returns the number of currently known subs (aka number of tracked objects) 
	 */
	public int getNumKnownSubs() {
		return subsMap.size();
	}
	
	public Collection<SubsRec> getAllRecords() {
		// Returns the map's live values view, so it reflects subscribers added later.
		return subsMap.values();
	}
	
	public SubsRec getSubsRec(String subsName) {
		return subsMap.get(subsName);
	}

	public List<String> getAllSubsNames(){
		return this.subsNames;
	}
}
