/*
 * Builds the database rows for one aggregation period from a SubStatsCollection and passes them to
 * a TAAdapter for insertion. The rows are top-subscriber rows, cumulative-distribution rows and
 * one total-subscriber row. insertCumulToDb walks every package listed for the period, first for
 * the internal all-services index and then for each other service. Each pass sorts subscribers by
 * one metric at a time, emits tops rows, and optionally emits cumulative rows. The static settings
 * come from loadCumulativeConfig and must be loaded first. The per-instance allServiceSubsMap
 * carries state between passes, so the all-services pass has to run before the per-service passes.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.common.ConfFile;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CumulDistReport {

	private static final Logger logcat = Logger
			.getLogger(CumulDistReport.class);
	
	/**
	 * Fallback values used by loadCumulativeConfig when a key is absent from the "cumulative"
	 * section.
	 */
	private static final boolean DEFAULT_ENABLED = true;

	private static final boolean DEFAULT_GENERATE_PER_SERVICE = false;
	private static final int DEFAULT_SCALE_POINTS = 100;
	private static final boolean DEFAULT_SCALE_TYPE_LOGARITHMIC = true;
	
	/**
	 * Shared by every instance and set only by loadCumulativeConfig; before that call they hold
	 * Java defaults (false, 0, null).
	 */
	protected static boolean cumulativeEnabled;
	protected static Vector<String> activateForPeriods; 
	private static boolean generatePerService;
	protected static int scalePoints;
	protected static boolean scaleTypeLogarithmic;
	
	private static boolean isEnabled() {
		return cumulativeEnabled;
	}
	
	/**
	 * Reads all five cumulative settings from the "cumulative" section of the configuration and
	 * replaces the shared static values, so it must run before any instance calls insertCumulToDb.
	 */
	protected static void loadCumulativeConfig(ConfFile confFile) {
		cumulativeEnabled = confFile.getBooleanParam(
				"cumulative", "active", DEFAULT_ENABLED);
		scalePoints = confFile
				.getIntParam("cumulative", "scale_points", 
					DEFAULT_SCALE_POINTS);
		scaleTypeLogarithmic = confFile.getBooleanParam(
				"cumulative", "scale_type_logarithmic",
				DEFAULT_SCALE_TYPE_LOGARITHMIC);
		// Holds period indices as strings; isEnabledForAggPeriod matches them against
		// String.valueOf of the period index.
		activateForPeriods = confFile.getPropertyList("cumulative", "activate_for_periods");
		generatePerService = confFile
				.getBooleanParam("cumulative", "generate_per_service",
						DEFAULT_GENERATE_PER_SERVICE);
	}

	/**
	 * Index into the TAAdapter per-period tables used below: numTopEntriesArr, inserters,
	 * cumulInserters, aggLengths and packageListMap.
	 */
	private int aggPeriodId;
	private int aggPeriodLength;
	
	/**
	 * Only cumulative rows carry this value; tops and total rows are built with a record source of
	 * 0.
	 */
	private int recordSource;
	
	private Timestamp timestamp;
	
	/**
	 * Keyed by subscriber name. It records which service/package/metric rows the all-services pass
	 * has already queued for that subscriber, so later per-service passes of the same instance
	 * skip them.
	 */
	private Map<String, HashMap<SvcMetric, SvcMetric>> allServiceSubsMap;
	
	/**
	 * Value key for allServiceSubsMap; two instances are equal when service, package and metric
	 * all match, and the map stores each key as its own value, so it behaves as a set.
	 */
	static class SvcMetric {
		private int svc;
		private int pkg;
		private int metric;
		
		SvcMetric(int svc, int pkg, int metric) {
			this.svc = svc;
			this.pkg = pkg;
			this.metric = metric;
		}

		/**
		 * Combines the same three fields that equals compares, which keeps equal keys in the same
		 * hash bucket.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + metric;
			result = prime * result + svc;
			result = prime * result + pkg;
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
			SvcMetric other = (SvcMetric) obj;
			if (metric != other.metric)
				return false;
			if (svc != other.svc)
				return false;
			if (pkg != other.pkg)
				return false;
			return true;
		}
	}
	
	/**
	 * Each instance covers one period and timestamp, and it starts with an empty dedup map, so
	 * duplicate suppression never spans two reports.
	 */
	public CumulDistReport(int recordSource, Timestamp timestamp, int aggPeriodId,
			int aggPeriodLength) {
		this.recordSource = recordSource;
		this.timestamp = timestamp;
		this.aggPeriodId = aggPeriodId;
		this.aggPeriodLength = aggPeriodLength;
		allServiceSubsMap = new HashMap<String, HashMap<SvcMetric, SvcMetric>>();
		
	}

	/**
	 * Decides whether cumulative rows are wanted, then makes two passes over the period's
	 * packages. The first pass uses the all-services index and also fills allServiceSubsMap. The
	 * second pass covers each concrete service, and there the earlier entries suppress repeated
	 * tops rows.
	 */
	public void insertCumulToDb(SubStatsCollection allStats,TAAdapter taadapter) {
		boolean processCumul = false;
		int pkgId = 0;
		List<Integer> recvdPackList = null;
		/* peak aggregation */
		if (TAAdapter.aggEnabled && aggPeriodId == TAAdapter.peakAggrIndex) {
			processCumul = isEnabled() && TAAdapter.peakCumulativeEnabled;
		} 
		else {
			processCumul = isEnabled() && isEnabledForAggPeriod(aggPeriodId);
		}
		// The period needs an entry in packageListMap, because its size is read in the next line.
		recvdPackList =  TAAdapter.packageListMap.get(aggPeriodId);
		logcat.debug( " aggPeriodId : "+aggPeriodId+",  recvdPackList "+recvdPackList.size());
		for(int packageId=0; packageId < recvdPackList.size(); packageId++)
		{   
			pkgId = recvdPackList.get(packageId).intValue(); 
			insertCumulForAllMetricsAndService(allStats, taadapter,
					TAAdapter.internalAllServicesIndex, processCumul,pkgId);
		}
		// Per-service cumulative rows also require generate_per_service; tops rows for each
		// service are still produced when it is off.
		processCumul = processCumul && generatePerService;
		for(int packageId=0; packageId < recvdPackList.size(); packageId++)
		{
			// The all-services index was already handled by the first pass, so it is skipped here.
			for (int serviceId = 0; serviceId < TAAdapter.numServices; serviceId++) {
				if (serviceId != TAAdapter.internalAllServicesIndex) {
					pkgId = recvdPackList.get(packageId).intValue();
					insertCumulForAllMetricsAndService(allStats, taadapter,
							serviceId, processCumul,pkgId);
				}
			}	 
		}
	}
	
	/**
	 * Runs the tops and cumulative steps for five metric ids at one service/package, then queues
	 * the total-subscriber row. Top count comes from the period's numTopEntriesArr entry.
	 */
	private void insertCumulForAllMetricsAndService(SubStatsCollection allStats, TAAdapter taadapter, int serviceId,
			boolean processCumul, int packageId) {
		int numTopEntries = TAAdapter.numTopEntriesArr[aggPeriodId];
		insertCumulForMetricAndService(allStats, taadapter, 0, serviceId, packageId, processCumul, numTopEntries);
		insertCumulForMetricAndService(allStats, taadapter, 1, serviceId, packageId, processCumul, numTopEntries);
		insertCumulForMetricAndService(allStats, taadapter, 3, serviceId, packageId, processCumul, numTopEntries);

		// Metrics 2 and 4 always get tops rows only, whatever processCumul says.
		insertCumulForMetricAndService(allStats, taadapter, 2, serviceId, packageId, false, numTopEntries);
		
		insertCumulForMetricAndService(allStats, taadapter, 4, serviceId, packageId, false, numTopEntries);
		// Adds the single total-subscriber row for this service/package combination.
		LinkedList<Object[]> toBeInsertedTops = insertAllSubsToDB(allStats, serviceId, packageId);
		// With a null adapter the rows are still built but nothing is inserted.
		if (taadapter!=null)
		{   		
			taadapter.execInsertion(toBeInsertedTops,
					TAAdapter.inserters[aggPeriodId],
					aggPeriodId,
					toBeInsertedTops.size());		
		}
	}

	/**
	 * Builds one tops-table row whose subscriber name is TAAdapter.nameOfTotalSub, whose metric is
	 * 5 and whose value is the number of known subscribers.
	 */
	private LinkedList<Object[]> insertAllSubsToDB(SubStatsCollection allStats, int serviceId, int packageId) {
		LinkedList<Object[]> toBeInsertedTops = new LinkedList<Object[]>();
		
		Integer recSource = new Integer(0);
		Integer aggLength;
		// The peak period takes its length from peakAggLength instead of the aggLengths table.
		if (aggPeriodId != TAAdapter.peakAggrIndex) {
			aggLength = new Integer(TAAdapter.aggLengths[aggPeriodId]);
		} else {
			aggLength = new Integer(TAAdapter.peakAggLength);
		}

		Object valSvc = null;
		Object valPkg = null;
		// Internal all-services and all-packages indices are swapped for the ids written to the
		// database; other ids pass through unchanged.
		if (serviceId == TAAdapter.internalAllServicesIndex) {
			valSvc = new Integer(TAAdapter.allServicesIndex);
		} else {
			valSvc = new Integer(serviceId);
		}
		if (packageId == TAAdapter.internalAllPackagesIndex) {
            valPkg = new Integer(TAAdapter.allPackagesIndex);
        } else {
            valPkg = new Integer(packageId);
        }
		long consumption = allStats.getNumKnownSubs();
		Object valMtr = 5;
		Object[] vals = TAAdapter.createTopsRowObjArray(recSource, timestamp,
				aggPeriodId, aggLength, TAAdapter.nameOfTotalSub, consumption, valSvc, valMtr,valPkg);
		toBeInsertedTops.add(vals);
		
		return toBeInsertedTops;
	}

	/**
	 * Orders subscribers ascending by one metric's value for the given period, service and
	 * package.
	 */
	private Comparator<SubsRec> createSubsRecComparator(final int periodId, final int serviceId,
			final int packageId, final int metricId) {
		Comparator<SubsRec> comparator = new Comparator<SubsRec>() {
			public int compare(SubsRec o1, SubsRec o2) {
				long o1Stats = o1.getStats(periodId, serviceId, packageId, metricId);
				long o2Stats = o2.getStats(periodId, serviceId, packageId, metricId);
				// Compares rather than subtracting, so a large long difference cannot wrap or be
				// truncated to an int of the wrong sign.
				return ((o1Stats < o2Stats) ? -1
						: ((o1Stats == o2Stats) ? 0 : 1));
			}
		};
		return comparator;
	}
	
	/**
	 * Copies the records into a new list so sorting leaves the collection's own order untouched;
	 * ties keep their original order because Collections.sort is stable.
	 */
	private List<SubsRec> getSortedSubsList(SubStatsCollection allStats,
			Comparator<SubsRec> comparator) {
		List<SubsRec> sortedList = new ArrayList<SubsRec>(allStats
				.getAllRecords());
		Collections.sort(sortedList, comparator);
		return sortedList;
	}

	private List<SubsRec> getSortedSubsList(SubStatsCollection allStats,
			int periodId, 
			int serviceId,
			int packageId,
			int metricId) {
		return getSortedSubsList(allStats, createSubsRecComparator(periodId,
				serviceId, packageId, metricId));
	}

	/**
	 * Produces cumulative-distribution rows by summing consumption from the heaviest subscriber
	 * downward. It returns an empty list when the total usage from allSubsRec is zero or less.
	 */
	private LinkedList<Object[]> insertCumulForMetric(SubStatsCollection allStats,
			int metricId,int serviceId,int packageId, List<SubsRec> sortedSubsList) {
		LinkedList<Object[]> toBeInserted = null;
		toBeInserted = new LinkedList<Object[]>();
		long totalUsage = allStats.allSubsRec.getStats(aggPeriodId,
				serviceId, packageId, metricId);
		int totalNumOfSubs = allStats.getNumKnownSubs();
		logcat.info("cumulative data for " + totalNumOfSubs
				+ " subscribers; usage=" + totalUsage + "; aggPeriodId="
				+ aggPeriodId + "; serviceId=" + serviceId + "; metricId="
				+ metricId);

		if (totalUsage > 0) {
			int subsIdx = 0;
			int totalSubscribers = allStats.getNumKnownSubs();
			long totalConsumption = 
					allStats.getAllSubsConsumption(aggPeriodId, serviceId, 
							packageId, metricId);
			long subsConsumption = 0;
			long cumulativeConsumption = 0;
			// Baseline row with zero subscribers and zero cumulative consumption, written before
			// any subscriber is added.
			insertRecord(toBeInserted,serviceId, metricId, cumulativeConsumption, subsIdx, totalSubscribers, totalConsumption, 
					subsConsumption,packageId);
			
			// The stepper decides which subscriber counts get a row, so the number of rows can be
			// smaller than the subscriber count.
			CumulDistReportStepper stepper = new CumulDistReportStepper(totalNumOfSubs);
			
			for (subsIdx=1; subsIdx<=totalNumOfSubs; ++subsIdx) {
				// Walks the ascending list from the end and reads indices totalNumOfSubs-1 down to
				// 0, so the list must hold at least getNumKnownSubs records. Example: values
				// [1,2,3,10] give cumulative sums 10, 13, 15, 16 at subsIdx 1 to 4.
				SubsRec subsRec = sortedSubsList.get(totalNumOfSubs-subsIdx);
				subsConsumption = 
						subsRec.getStats( aggPeriodId, serviceId, packageId, metricId);
				cumulativeConsumption += 
						(subsConsumption );
				
				if (stepper.isReportingStep(subsIdx)){
					insertRecord(toBeInserted,serviceId, metricId, cumulativeConsumption, subsIdx, totalSubscribers, 
							totalConsumption, subsConsumption,packageId);
				}
			}
			logcat.info("cumulative report data: " + toBeInserted.size() + " records to be inserted");
		} else {logcat.info("zero usage, skipping");}
		
		return toBeInserted;
	}
	
	/**
	 * Builds tops rows for the highest consumers of one metric, but only when DatumLocator accepts
	 * the period/service/metric combination; otherwise it returns an empty list.
	 */
	private LinkedList<Object[]> insertTopsToDB(SubStatsCollection allStats, int metricId, int serviceId,
			int packageId, List<SubsRec> sortedSubsList, int numTopEntries) {
		LinkedList<Object[]> toBeInsertedTops = new LinkedList<Object[]>();
		
		HashMap<SvcMetric, SvcMetric> mapSvcMetric = null;
		SvcMetric svcMetric = null;
		Integer recSource = new Integer(0);
		Integer aggLength;
		if (aggPeriodId != TAAdapter.peakAggrIndex) {
			aggLength = new Integer(TAAdapter.aggLengths[aggPeriodId]);
		} else {
			aggLength = new Integer(TAAdapter.peakAggLength);
		}
		if (DatumLocator.isLocatorForTops (aggPeriodId, serviceId, metricId))
		{
			Object valSvc = null;
			Object valPkg = null;
			if (serviceId == TAAdapter.internalAllServicesIndex) {
				valSvc = new Integer(TAAdapter.allServicesIndex);
			} else {
				valSvc = new Integer(serviceId);
			}
			if (packageId == TAAdapter.internalAllPackagesIndex) {
	            valPkg = new Integer(TAAdapter.allPackagesIndex);
	        } else {
	            valPkg = new Integer(packageId);
	        }

            int sortListSizeMaxIdx = sortedSubsList.size()-1;
	        SubsRec sub =null;
			String subsName = null;
			int subsIdx = -1;
	        
            // Takes entries from the end of the ascending list. With numTopEntries 10 and three
            // records, indices 2, 1 and 0 are read, then the index becomes -1, which logs and
            // stops. Skipped entries still use up a slot.
            for (int i=0;i<numTopEntries;i++) { 
                subsIdx = sortListSizeMaxIdx-i;
                if(subsIdx >=0) {
                    sub = sortedSubsList.get(subsIdx);
                } else {
                    if (logcat.isInfoEnabled()) {            
                        logcat.info("insertTopsToDB: Top subs for agg period " + aggPeriodId + " less than configured val: "
                                + numTopEntries);
                    }
                    break;
                }
                
                if (sub!=null)
                {
                    subsName = sub.getSubsName();
                    Object valMtr = new Integer(metricId);
                    long consumption = allStats.getConsumption(subsName, aggPeriodId, serviceId, packageId, metricId);
                    // In a per-service pass, a subscriber whose row for this
                    // service/package/metric was already queued by the all-services pass is
                    // skipped.
                    if (serviceId != TAAdapter.internalAllServicesIndex)
                    {
                        mapSvcMetric = allServiceSubsMap.get(subsName);           
                        if (mapSvcMetric != null)
                        {
                            svcMetric = new SvcMetric(serviceId, packageId, metricId);
                            if (mapSvcMetric.get(svcMetric) != null) continue;
                        }
                    }
                    // Zero-consumption subscribers produce no tops row.
                    if (consumption==0L) continue; 
                    
                    Object[] vals = TAAdapter.createTopsRowObjArray(recSource, timestamp,
                            aggPeriodId, aggLength, subsName, consumption, valSvc, valMtr, valPkg);
                    toBeInsertedTops.add(vals);
                    // In the all-services pass, each top subscriber also gets rows for every
                    // concrete service in each package of the period. These rows are recorded in
                    // allServiceSubsMap so the later per-service passes do not repeat them.
                    if (serviceId == TAAdapter.internalAllServicesIndex)
                    {
                        Integer valSvcInner = null;
                        Integer valPkgInner = null;
                        for(int pkgId=0; pkgId < TAAdapter.packageListMap.get(aggPeriodId).size(); pkgId++)
                        {
                            for (int svc = 0; svc < TAAdapter.numServices; svc++) 
                            {
                                if (svc != TAAdapter.internalAllServicesIndex) 
                                {
                                    int pkg = TAAdapter.packageListMap.get(aggPeriodId).get(pkgId).intValue();
                                    valSvcInner = new Integer(svc);
                                    if (pkg == TAAdapter.internalAllPackagesIndex) 
                                    {
                                        valPkgInner = new Integer(TAAdapter.allPackagesIndex);
                                    } 
                                    else 
                                    {
                                        valPkgInner = new Integer(pkg);
                                    }
                                    consumption = allStats.getConsumption(subsName, aggPeriodId, svc, pkg, metricId);
                                    if (consumption==0L) continue;
                                    // The subscriber's set is created on first use.
                                    mapSvcMetric = allServiceSubsMap.get(subsName);
                                    if (mapSvcMetric== null)
                                    {
                                        mapSvcMetric = new HashMap<SvcMetric, SvcMetric>();
                                        allServiceSubsMap.put(subsName, mapSvcMetric);
                                    }
                                    svcMetric = new SvcMetric(svc, pkg, metricId);
                                    // Adds the row only the first time this service/package/metric
                                    // is seen for the subscriber, across all metrics and packages
                                    // of this instance.
                                    if (mapSvcMetric.get(svcMetric) == null)
                                    {
                                        mapSvcMetric.put(svcMetric,svcMetric);
                                        vals = TAAdapter.createTopsRowObjArray(recSource, timestamp,
                                                    aggPeriodId, aggLength, subsName, consumption, valSvcInner, valMtr, valPkgInner);
                                        toBeInsertedTops.add(vals);
                                    }
                                }
                            }
                        }
                    } // svc is ALL
                }
            }
	    }
		return toBeInsertedTops;
	}
	
	/**
	 * Sorts the subscribers once for this metric/service/package and reuses that order for both
	 * the tops rows and the cumulative rows. Tops rows go through inserters and cumulative rows
	 * through cumulInserters.
	 */
	private void insertCumulForMetricAndService(SubStatsCollection allStats,TAAdapter taadapter, int metricId,
			int svcId,int packageId, boolean processCumul, int numTopEntries) {
		List<SubsRec> sortedSubsList = getSortedSubsList(allStats,
				aggPeriodId, svcId, packageId, metricId);
		LinkedList<Object[]> toBeInsertedTops = 
				insertTopsToDB(allStats, metricId, svcId, packageId, sortedSubsList, numTopEntries);
		TAAdapter.talogcat.debug("toBeInsertedTops size : "+toBeInsertedTops.size()+" , metricId : "+metricId+", serviceId  : "+svcId+",PKG ID "+packageId+", numTopEntries : "+numTopEntries);
		if (taadapter!=null)
		{   
			taadapter.execInsertion(toBeInsertedTops,
					TAAdapter.inserters[aggPeriodId],
					aggPeriodId,
					toBeInsertedTops.size());		
		}
		if (processCumul) {
			LinkedList<Object[]> toBeInsertedUp = insertCumulForMetric(
					allStats, metricId, svcId, packageId, sortedSubsList);
			if (taadapter!=null)
			{   
				taadapter.execInsertion(toBeInsertedUp,
						TAAdapter.cumulInserters[aggPeriodId],
						aggPeriodId,
						toBeInsertedUp.size());		
			}
		}
	}

	/** insert data into sql table
	 * @param cumulativeConsumption - value of metric  
	 * @param subscribers - subs idx (i.e. number of top subscribers summed so far)
	 * @param totalSubscribers - number of all known subscribers
	 * @param totalConsumption - total consumption by all subscribers  
	 * @param lastSubsConsumption - metric value of this particular subs
	 */
	private void insertRecord(List<Object[]> toBeInserted, int serviceId, int cumulativeMetricId, 
			long cumulativeConsumption, int subscribers, int totalSubscribers, 
			long totalConsumption, long lastSubsConsumption, int packageId) {
		if (logcat.isDebugEnabled()) {
			logcat.debug("insert record: svc=" + serviceId + "; metric=" + cumulativeMetricId
					+ "; consumption=" + cumulativeConsumption + "; subs=" + subscribers);
		}
		int actualServiceId;
		// The same internal-to-database id mapping used for tops rows, applied here to service and
		// package.
		if (serviceId == TAAdapter.internalAllServicesIndex) {
			actualServiceId = TAAdapter.allServicesIndex;
		} else {
			actualServiceId = serviceId;
		}
		int actualPackageId;
        if (packageId == TAAdapter.internalAllPackagesIndex) {
            actualPackageId = TAAdapter.allPackagesIndex;
        } else {
            actualPackageId = packageId;
        }
		// The row layout is delegated to dbRowBuilder, so replacing that field changes the columns
		// without touching this method.
		Object[] dbRow = dbRowBuilder.buildDbRow(actualServiceId, cumulativeMetricId, 
				cumulativeConsumption, subscribers, totalSubscribers, totalConsumption, lastSubsConsumption, actualPackageId);
		toBeInserted.add(dbRow);

	}

	/**
	 * Builds one cumulative-table row from the values computed in insertRecord.
	 */
	interface DbRowBuilder {
		/**
		 * Returns database row 
		 * 
		 * @param serviceId
		 * @param cumulativeMetricId
		 * @param cumulativeConsumption
		 * @param subscribers
		 * @param totalSubscribers
		 * @param totalConsumption
		 * @param lastSubsConsumption
		 * @param packageId
		 * @return database row
		 */
		Object[] buildDbRow(int serviceId, int cumulativeMetricId, 
				long cumulativeConsumption, int subscribers, int totalSubscribers, 
				long totalConsumption, long lastSubsConsumption, int packageId);
	}
	
	/**
	 * Not final and not private, so code in the same package can set a different builder.
	 */
	DbRowBuilder dbRowBuilder = new TopperDbRowBuilder();
	
	/**
	 * Inner class that reads the enclosing report's period index, record source, timestamp and
	 * aggPeriodLength to fill the fixed columns of each row.
	 */
	class TopperDbRowBuilder implements DbRowBuilder {
		public Object[] buildDbRow(int serviceId, int cumulativeMetricId, 
				long cumulativeConsumption, int subscribers, int totalSubscribers, 
				long totalConsumption, long lastSubsConsumption, int packageId ) {
			return createDbRow(aggPeriodId, recordSource, timestamp, aggPeriodLength, 
					cumulativeConsumption, serviceId, cumulativeMetricId, subscribers,
					totalSubscribers, totalConsumption, lastSubsConsumption,packageId);
		}
		/**
		 * Returns database row 
		 * 
		 * @param aggPeriodIndex
		 * @param recSource
		 * @param timestamp
		 * @param aggLength
		 * @param consumption
		 * @param valSvc
		 * @param valMtr
		 * @param subscribers
		 * @param totalSubscribers
		 * @param totalConsumption
		 * @param lastSubsConsumption
		 * @param packageId
		 * @return database row
		 */
		private Object[] createDbRow(int aggPeriodIndex, Integer recSource,
				Timestamp timestamp, Integer aggLength, long consumption, 
				Object valSvc, Object valMtr, int subscribers,
				int totalSubscribers, long totalConsumption,
				long lastSubsConsumption, int packageId) {

			// The array length comes from the period's cumulative inserter and needs at least 11
			// columns for the assignments that follow; any extra columns stay null.
			Object[] vals = (Object[]) Array.newInstance(Object.class, TAAdapter.cumulInserters[aggPeriodIndex].getNumColumns());
			vals[0] = recSource;
			vals[1] = valMtr;
			vals[2] = valSvc;
			vals[3] = timestamp;
			vals[4] = aggLength;
			vals[5] = subscribers;
			vals[6] = consumption;
			vals[7] = totalSubscribers;
			vals[8] = totalConsumption;
			vals[9] = lastSubsConsumption;
			vals[10] = packageId;

			return vals;
		}
	}
	/**
	 * Matches the period index as decimal text, so period 2 is enabled only by an entry exactly
	 * equal to "2".
	 */
	private boolean isEnabledForAggPeriod(int aggPeriodIndex){
		return activateForPeriods.contains(String.valueOf(aggPeriodIndex));		
	}
}
