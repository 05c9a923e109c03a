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

/**
 * a collection of subscriber IDs with their subscriber consumption details <br/>
 * subscribers are only added, never removed
 */
public class SubStatsCollection implements Serializable {

	private static final long serialVersionUID = -4025942081353741892L;

	// list of all subscribers: key = subscriber record (compared by subs name), value = subscriber record with current consumption
	protected Map<SubsRec,SubsRec> subsMap = new HashMap<SubsRec,SubsRec>();
	
	// record that keeps all the traffic consumption - it acts somehow like a special subscriber with name stored in taadapter.nameoftotalsub
	protected SubsRec allSubsRec = new SubsRec("][,,][ALLSUBS", true);

	protected boolean updateSubscriber(String subsName, int svc, long volUp, long volDown, long volCombined, long sessions, long seconds, int pkg, int ipType) {
		SubsRec subsRec = new SubsRec(subsName);
		// Records compare by name only, so a stats-less key finds the stored record that holds the
		// stats.
		subsRec = subsMap.get(subsRec);
		if (subsRec == null) { // new subscriber available - it means the data aggregation will start from only what is available in this reference batch
			subsRec = new SubsRec(subsName, true);  // instruct the subscriber constructor to init its own stats storage
			// The record is both key and value, so iterating keySet elsewhere reaches the live
			// stats.
			subsMap.put(subsRec, subsRec);
		} 

		// we add it to the service's data - always 
		subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, pkg, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
		subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, pkg, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
		// The ipType argument is a position in ipTypes, and the ALL ip-type bucket sits at the
		// position of internalAllIpTypesIndex. Skipping the per-type add when ipType already is
		// that bucket keeps the data from being counted twice. With both package and ip-type
		// levels on and a non-ALL type, one call fills 8 buckets for the subscriber and 8 for the
		// totals.
		if ((TAAdapter.aggIpTypeLevel) && (TAAdapter.ipTypes.get(ipType).intValue() != TAAdapter.internalAllIpTypesIndex)) {
			subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, pkg, ipType);
			subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, pkg, ipType);
		}

		if (TAAdapter.aggPackageLevel) {  // we add it also to the subscriber's data packageALL

			subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
			subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
			if ((TAAdapter.aggIpTypeLevel) && (TAAdapter.ipTypes.get(ipType).intValue() != TAAdapter.internalAllIpTypesIndex)) {
				subsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, ipType);
				subsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, ipType);
			}
		}
		
		// add the data to the total records
		allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, pkg, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
		allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, pkg, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
		if ((TAAdapter.aggIpTypeLevel) && (TAAdapter.ipTypes.get(ipType).intValue() != TAAdapter.internalAllIpTypesIndex) ) {
			allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, pkg, ipType);
			allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, pkg, ipType);
		}
		
		if (TAAdapter.aggPackageLevel) {
			if ((TAAdapter.aggIpTypeLevel) && (TAAdapter.ipTypes.get(ipType).intValue() != TAAdapter.internalAllIpTypesIndex)) {
				allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, ipType);
				allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, ipType);
			}
			allSubsRec.addStats(svc, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
			allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
		}
		return true;
	} 
	
	public long getConsumption(String subs, int prdIndex, int svc, int pkg, int ipType, int mtr)  {
		long consump = 0L;
		SubsRec sRec = null;
		// A null name throws a NullPointerException here. An unknown subscriber yields 0 rather
		// than an error.
		if (subs.compareTo(TAAdapter.nameOfTotalSub) ==0) {  // the request is for general consumption
			consump = getAllSubsConsumption(prdIndex,svc,pkg,ipType,mtr);
		} else {  // request is for a single subscriber consumption
			sRec = subsMap.get(new SubsRec(subs)); // get the corresponding entry in the subscriber collection
			if (sRec != null) {
				consump = sRec.getStats(prdIndex, svc, pkg, ipType, mtr);
			}
		}
		return consump;
	}
	
	public long getAllSubsConsumption(int prdIndex, int svc, int pkg, int ipType, int mtr) {
		// return the consumption for the requested multi-dimension (aka "flat aggregation")
		return allSubsRec.getStats(prdIndex, svc, pkg, ipType, mtr);
	}


	/**
	 * helper method to reset all stats for the given period
	 * @param prdIndex
	 */
	protected void zeroStatsForPeriod(int prdIndex) {
		// reset stats for the given period
		Iterator<SubsRec> subsIt = subsMap.keySet().iterator();
		while (subsIt.hasNext()) {
			subsIt.next().zeroStats(prdIndex);
		}
		allSubsRec.zeroStats(prdIndex); // clear up the general consumption record as well
	}


	protected void dumpToCSVFile(long curTimeMill) {
		// serialize the records in CSV format
		long startTime = System.currentTimeMillis();
		String header = null;
		
		String saveTo = TAAdapter.csvDirName;				
		String fileName = TAAdapter.csvFilenameFormatter.format(new Date(curTimeMill));				

		// mkdir creates only the last directory level and returns false if it already exists. A
		// missing parent surfaces as the FileNotFoundException logged below.
		if ((new File(saveTo)).mkdir()) {
			TAAdapter.talogcat.info("dumpToCSVFile - created directory "+saveTo);
		}
		
		BufferedOutputStream csvOut = null;
		try {
			csvOut = new BufferedOutputStream(new FileOutputStream(new File(saveTo, fileName)), 262144); // use a 256K buffer

			if (TAAdapter.writeCSVHeaders) {
				csvOut.write(("# Generated at "+curTimeMill+"("+new Date(curTimeMill)+")\n").getBytes());
				
				if (TAAdapter.aggIpTypeLevel == false) { 
					header = SubsRec.statsStringHeader;
				} else { 
					header = SubsRec.statsStringHeaderIpTypeEnabled;
				}
				
				// The later checks override earlier ones, so with both levels on, the combined
				// header wins.
				if (TAAdapter.aggPackageLevel) {
					header = SubsRec.statsStringHeaderPkgEnabled;
				}
				
				if ((TAAdapter.aggPackageLevel) && (TAAdapter.aggIpTypeLevel)) {
					header = SubsRec.statsStringHeaderPkgAndIpTypeEnabled;
				}				
				csvOut.write(("# subName,"+header+"\n").getBytes());
			}
			
			Iterator<SubsRec> subsIt = subsMap.keySet().iterator();
			byte[] comma = ",".getBytes();
			byte[] nl = "\n".getBytes();
			// HashMap iteration order is unspecified, so the row order can differ between dumps.
			// getBytes uses the platform default charset.
			while (subsIt.hasNext()) {
				SubsRec subs = subsIt.next();
				csvOut.write(subs.getSubsName().getBytes());
				csvOut.write(comma);
				csvOut.write(subs.asStringOnePeriod(TAAdapter.aggIndexWithCSV).getBytes());
				csvOut.write(nl);
			}
			csvOut.flush();
			csvOut.close();

		} catch (FileNotFoundException fnfe) {
			TAAdapter.talogcat.error("dumpToCSVFile(): caught FileNotFoundException", fnfe);
		} catch (IOException ioe) {
			TAAdapter.talogcat.error("dumpToCSVFile(): caught IOException", ioe);
		} finally {
			if (csvOut != null) {
				try {
					csvOut.close();
				} catch (IOException ignored) {
					// nothing more can be done with the stream here
				}
			}
		}
		
		// Integer division truncates, so dumps shorter than a second report 0.
		TAAdapter.talogcat.debug("dumpToCSVFile: xxx Bench - dumping took "+((System.currentTimeMillis()-startTime)/1000)+" seconds");
	}

	public int getNumKnownSubs() {
		return subsMap.size();
	}
	
	public Collection<SubsRec> getAllRecords() {
		// HashMap.values is a live view of the map, not a copy.
		return subsMap.values();
	}
}
