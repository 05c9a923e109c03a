/*
 * Builds, for one aggregation period, two kinds of database rows from per-subscriber usage held in
 * a SubStatsCollection: top-N subscriber rows and cumulative distribution rows. insertCumulToDb
 * walks every package of the period and every IP type position, first for the all-services index
 * and then for each other service. For each combination five metric codes are processed; each one
 * sorts the subscribers by that usage and hands the rows to TAAdapter.execInsertion. Settings live
 * in static fields that loadCumulativeConfig fills and every instance shares, so they must be
 * loaded before insertCumulToDb runs. allServiceSubsMap carries state across calls on one
 * instance: the all-services pass records the per-service rows it has already emitted for top
 * subscribers, and the later per-service passes skip those.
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

/**
 * This is a "complete" implementation of what we need. <p>
 * 
 * It is intented for direct dump into a database, i.e. it takes on responsibility
 * of writing things out to a relational database, as its backend. <p>
 * 
 * However, it requires that its client first creates a SubstatsCollection object, 
 * i.e. the report users have to first gather the data and accumulate the data volumes 
 * for each subscriber. <p>
 * 
 * This implementation assumes that all subscribers in the provided SubstatsCollection 
 * are relevant for the report. 
 * 
 */

public class CumulDistReport {
    // The default parameters below apply unless otherwise specified in the 
    // configuration file
    private static final boolean     DEFAULT_ENABLED              = true;
    /**
     * Fallbacks passed to ConfFile when a key is absent from the "cumulative" section.
     */
    private static final boolean     DEFAULT_GENERATE_PER_SERVICE = false;
    private static final int         DEFAULT_SCALE_POINTS         = 100;
    private static final boolean     DEFAULT_SCALE_TYPE_LOGARITHMIC = true; 
    
    // static parameters for cumulative reports
    //
    private static boolean           generatePerService; 
    /**
     * Key for allServiceSubsMap naming one (service, package, IP type position, metric)
     * combination. It is stored as both key and value, so each inner map works as a set. equals
     * and hashCode both cover all four fields, so two keys match only when every field matches.
     */
    static class SvcMetric {
    	private int svc;
        private int pkg;
    	private int ipType;
    	private int metric;
    	
    	SvcMetric(int svc, int pkg, int ipType, int metric){
    		this.svc = svc;
    		this.pkg = pkg;
    		this.metric = metric;
    		this.ipType = ipType;
    	}
		/**
		 * Folds metric, svc, pkg and ipType with the usual prime 31, keeping equal keys on equal
		 * hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + metric;
			result = prime * result + svc;
			result = prime * result + pkg;
			result = prime * result + ipType;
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
			if (ipType != other.ipType)
				return false;
			return true;
		}
    }
    
	private static final Logger      logcat                    = Logger.getLogger(CumulDistReport.class);

	// Static parameters for cumulative reports
	//
	protected static Vector<String>  activateForPeriods;
	/**
	 * Set by loadCumulativeConfig; it stays false until that method runs, so no cumulative rows
	 * are produced before configuration is loaded.
	 */
	protected static boolean         cumulativeEnabled;
	protected static int             scalePoints;

	private static boolean isEnabled() {
		return cumulativeEnabled;
	}

	protected static boolean scaleTypeLogarithmic; 
	/**
	 * Reads every cumulative setting from the "cumulative" section, falling back to the defaults
	 * above. activate_for_periods has no default, so isEnabledForAggPeriod depends on what
	 * getPropertyList returns when that key is missing.
	 */
	protected static void loadCumulativeConfig(ConfFile confFile) {
		cumulativeEnabled = confFile.getBooleanParam("cumulative", "active", DEFAULT_ENABLED);
		scalePoints = confFile.getIntParam("cumulative","scale_points", DEFAULT_SCALE_POINTS);
		scaleTypeLogarithmic = confFile.getBooleanParam("cumulative", "scale_type_logarithmic", DEFAULT_SCALE_TYPE_LOGARITHMIC); 
		activateForPeriods = confFile.getPropertyList("cumulative", "activate_for_periods");
		generatePerService = confFile.getBooleanParam("cumulative","generate_per_service", DEFAULT_GENERATE_PER_SERVICE);
	}

	// Dependency when building the db row for each reported cumulative data point.
    interface DbRowBuilder {
    	/**
    	 * Returns the column values for one cumulative row. Service, package and IP type arrive
    	 * already mapped to their reported values by insertRecord.
    	 */
    	Object[] buildDbRow(int tikaServiceCode,
				int metricCode,
				long cumulativeTicks,
				int numSubscribers, 
				int totalSubscribers,
				long totalCumulative, 
				long lastSubscriberTicks,
                int packageId,
                int ipType);
    }
    /**
     * Package-visible, so another builder can be swapped in; insertRecord routes every cumulative
     * row through it.
     */
    DbRowBuilder dbRowBuilder = new TopperDbRowBuilder(); 
    
    /**
     * A default implementation of the DbRowBuilder 
     * interface. Nothing too smart is done, but is needed
     * for the normal operation of the class.  
     */
    class TopperDbRowBuilder implements DbRowBuilder {
    	/**
    	 * Inner (non-static) class, so it reads the enclosing report's aggPeriodId, recordSource,
    	 * timestamp and aggPeriodLength and adds them to the values it is passed.
    	 */
    	public Object[] buildDbRow(int tikaServiceCode,
				int metricCode,
				long cumulativeTicks,
				int numSubscribers, 
				int totalSubscribers,
				long totalCumulative, 
				long lastSubscriberTicks,
                int packageId,
                int ipType) {
    		
    		return createDbRow(aggPeriodId, 
    				recordSource,
    				timestamp, 
    				aggPeriodLength,
    				cumulativeTicks, 
    				tikaServiceCode, 
    				metricCode, 
				    numSubscribers,
				    totalSubscribers, 
				    totalCumulative,
				    lastSubscriberTicks,
                    packageId, 
                    ipType); 
    	}
    	/**
    	 * The row layout must match the column order of TAAdapter.cumulInserters for this period.
    	 */
    	private Object[] createDbRow(int aggPeriodIndex,Integer recSource,
    			Timestamp timestamp, Integer aggLength, long consumption, 
    			Object valSvc, Object valMtr, int subscribers,
    			int totalSubscribers, long totalConsumption, long lastSubsConsumption, int packageId,
                int ipType) {
    		// The array length comes from the period's cumulative inserter; indices 0 to 11 are
    		// written below, so that inserter must report at least 12 columns or an
    		// ArrayIndexOutOfBoundsException follows.
    		Object[] vals = (Object[])Array.newInstance(Object.class, TAAdapter.cumulInserters[aggPeriodIndex].getNumColumns());
    		vals[0]=recSource;
    		vals[1]=valMtr; //metric
    		vals[2]=valSvc; //service
    		vals[3]=timestamp;
    		vals[4]=aggLength;
    		vals[5]=Integer.valueOf(subscribers);
    		vals[6]=Long.valueOf(consumption);
    		vals[7]=Integer.valueOf(totalSubscribers);
    		vals[8]=Long.valueOf(totalConsumption);
    		vals[9]=Long.valueOf(lastSubsConsumption);
    		vals[10]=Integer.valueOf(packageId);
    		vals[11]= Integer.valueOf(ipType);
    		return vals;
    	}
    }

    /*
     * non static part.
     */
    
    private int recordSource;
    private Timestamp timestamp;
    private int aggPeriodId;
    private int aggPeriodLength;
    /**
     * Keyed by subscriber name; it only grows during the life of this report and is read and
     * written solely by insertTopsToDB.
     */
    private Map<String, HashMap<SvcMetric,SvcMetric>> allServiceSubsMap;

    /**
     * One instance covers one aggregation period. Its fields are fixed here, and the deduplication
     * map starts empty.
     */
    public CumulDistReport(int recordSource, Timestamp timestamp, int aggPeriodId, int aggPeriodLength) {
        this.recordSource = recordSource;
        this.timestamp = timestamp;
        this.aggPeriodId = aggPeriodId;
        this.aggPeriodLength = aggPeriodLength;
        this.allServiceSubsMap = new HashMap<>();
    }

    /**
     * This is the method which external users of 
     * this class should invoke (probably, it 
     * does not need to be made public). <p>
     * 
     * It should be invoked for each of the scheduled
     * aggregate periods in the system. <p>
     * 
     */
    
    public void insertCumulToDb(SubStatsCollection allStats, TAAdapter taadapter) {
       
        // processCumul controls only whether cumulative rows are written; top-N rows and the
        // total-subscriber row are produced either way.
        boolean processCumul = false;
        List<Integer> recvdPackList = null;
        
        // The peak period is switched on by its own TAAdapter flag rather than by the
        // activate_for_periods list. Both branches also need cumulativeEnabled.
        if(TAAdapter.aggEnabled  && aggPeriodId == TAAdapter.peakAggrIndex)
                processCumul = isEnabled() && TAAdapter.peakCumulativeEnabled;
        else
            processCumul = isEnabled() && isEnabledForAggPeriod(aggPeriodId);
            
            // Runs whatever processCumul turned out to be. The period must have an entry in
            // packageListMap, or size() below throws a NullPointerException.
            recvdPackList = TAAdapter.packageListMap.get(aggPeriodId);
            logcat.debug(" aggPeriodId : "+aggPeriodId+",  recvdPackList "+recvdPackList.size()); 
            
            for(int pkgId : recvdPackList){
            // ipTypeValue is a position in TAAdapter.ipTypes, not an IP type value; it is turned
            // into a value only when a row is built.
            for(int ipTypeValue =0;ipTypeValue<TAAdapter.ipTypes.size();ipTypeValue++){
                    // The all-services pass for every package and IP type runs before any
                    // per-service pass, so allServiceSubsMap is filled before the per-service top
                    // lists consult it.
                    insertCumulForAllMetricsAndService(allStats, taadapter, TAAdapter.internalAllServicesIndex, processCumul, pkgId, ipTypeValue);
            }
            }
        
            // Per-service cumulative rows also need generate_per_service. Per-service top rows are
            // still written when it is false.
            processCumul = processCumul && generatePerService;
            
            for(int pkgId : recvdPackList){
            for(int ipTypeValue =0;ipTypeValue<TAAdapter.ipTypes.size();ipTypeValue++){
                // The all-services index is skipped here because the loop above already covered
                // it.
                for (int serviceId = 0; serviceId < TAAdapter.numServices; serviceId++) 
                    if(serviceId == TAAdapter.internalAllServicesIndex) continue;
                    else
                        insertCumulForAllMetricsAndService(allStats, taadapter,serviceId, processCumul, pkgId, ipTypeValue);
                }
            }
    }

   
    /**
     * Handles one service, package and IP type combination. Metric codes 0, 1 and 3 get top rows
     * and, when processCumul is set, cumulative rows. Codes 2 and 4 always get top rows only. The
     * run ends with one total-subscriber row.
     */
    private void insertCumulForAllMetricsAndService(SubStatsCollection allStats, TAAdapter taadapter, int serviceId,boolean processCumul,int packageId,int ipType) {
        // The top-N limit depends only on the aggregation period.
        int numTopEntries = TAAdapter.numTopEntriesArr[aggPeriodId];
        
        insertCumulForMetricAndService(allStats, taadapter, 0, serviceId, packageId, ipType, processCumul,numTopEntries);
        insertCumulForMetricAndService(allStats, taadapter, 1, serviceId, packageId, ipType, processCumul,numTopEntries);
        insertCumulForMetricAndService(allStats, taadapter, 3, serviceId, packageId, ipType, processCumul,numTopEntries);
        insertCumulForMetricAndService(allStats, taadapter, 2, serviceId, packageId, ipType,false,numTopEntries);
        insertCumulForMetricAndService(allStats, taadapter, 4, serviceId, packageId, ipType,false,numTopEntries);
        LinkedList<Object[]> toBeInsertedTops = insertAllSubsToDB(allStats, serviceId, packageId, ipType);
        // With a null adapter the rows are built but never written.
        if (taadapter != null)
            taadapter.execInsertion(toBeInsertedTops, TAAdapter.inserters[aggPeriodId], aggPeriodId, toBeInsertedTops.size());
    }
    
    /**
     * Returns a list holding exactly one row. It is written to the tops inserter and carries the
     * count of known subscribers in the consumption column.
     */
    private LinkedList<Object[]> insertAllSubsToDB(SubStatsCollection allStats, int serviceId ,int packageId , int ipType) {
        LinkedList<Object[]> toBeInsertedTops = new LinkedList<Object[]>();
        Object[] vals;
        Integer aggLength;
        // Rows built here and in insertTopsToDB use record source 0, not the instance's
        // recordSource field.
        Integer recSource = new Integer(0);
        // The peak period has its own length; every other period looks up its length by index.
        if (aggPeriodId != TAAdapter.peakAggrIndex)
            aggLength = new Integer(TAAdapter.aggLengths[aggPeriodId]);
        else
            aggLength = new Integer(TAAdapter.peakAggLength);
        
        // The three mappings below turn the internal "all" indices into the values reported in the
        // table. Any other service or package id passes through unchanged, and an IP type position
        // becomes the value stored at that position.
        Object valSvc = null, valPkg = null, valIpType = null;
        if (serviceId == TAAdapter.internalAllServicesIndex) {
            valSvc = new Integer(TAAdapter.allServicesIndex);
        } else
            valSvc = new Integer(serviceId);
        
        if(packageId == TAAdapter.internalAllPackagesIndex) {
            valPkg = new Integer(TAAdapter.allPackagesIndex);
        }else
            valPkg = new Integer(packageId);
        
        if(ipType == (TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex))) {
            valIpType = new Integer (TAAdapter.allIpTypesIndex);
        }else {
            valIpType = TAAdapter.ipTypes.get(ipType);
        }
        
        // add a custom entry to top tables to indicate total number of subscribers
        long consumption = allStats.getNumKnownSubs();
        // Fixed metric code 5 marks this row as distinct from the five per-metric top lists.
        Object valMtr = 5;  
        // TAAdapter.nameOfTotalSub goes in the subscriber-name column, so the row sits alongside
        // real subscribers in the tops table.
        vals = TAAdapter.createTopsRowObjArray(recSource, timestamp, aggPeriodId, aggLength, TAAdapter.nameOfTotalSub, consumption, valSvc, valMtr, valPkg, valIpType);
        toBeInsertedTops.add(vals);
        return toBeInsertedTops;
    }

    /**
     * Used to sort the records by their consumption for the given
     * period, service, package, IP type and metric.
     * 
     */
    
    private Comparator<SubsRec> createSubsRecComparator(final int periodId, final int serviceId,final int packageId,final int ipType,final int metricId) {
        // Orders records by ascending usage for one exact combination. The callers read from the
        // end of the list to get the largest consumers first.
        Comparator<SubsRec> comparator = new Comparator<SubsRec>() {
            @Override
            public int compare(SubsRec o1, SubsRec o2) {
                long o1Stats = o1.getStats(periodId, serviceId,packageId,ipType,metricId);
                long o2Stats = o2.getStats(periodId, serviceId,packageId,ipType,metricId);
                // Compares the longs directly rather than subtracting them, because a long
                // difference cast to int could overflow and flip the sign.
                return (o1Stats < o2Stats ? -1 : (o1Stats == o2Stats ? 0 : 1));
            }
        };
        return comparator;
    }
    
    /**
     * Invoked when sorting the subscriber vector by consumption
     */
    
    private List<SubsRec> getSortedSubsList(SubStatsCollection allStats, Comparator<SubsRec> comparator) {
        // Sorts a new ArrayList so the collection's own record list keeps its order.
        // Collections.sort is stable, so subscribers with equal usage keep their relative order.
        List<SubsRec> sortedList = new ArrayList<SubsRec>(allStats.getAllRecords());
        Collections.sort(sortedList, comparator);
        return sortedList;
    }
    
    private List<SubsRec> getSortedSubsList(SubStatsCollection allStats, int periodId, int serviceId, int packageId, int ipType, int metricId) {
        return getSortedSubsList(allStats, createSubsRecComparator(periodId, serviceId,packageId,ipType,metricId));
    }
    

    /*
     * Main work method. 
     */
    
    private LinkedList<Object[]> insertCumulForMetric(SubStatsCollection allStats, int metricId, int serviceId,int packageId,int ipType, List<SubsRec> sortedSubsList) {

    	// find total amount of data
    	//
        LinkedList<Object[]> toBeInserted  = null;
            toBeInserted = new LinkedList<Object[]>();
        
        // totalUsage only decides whether any rows are produced. The totalConsumption column
        // reported in each row comes from getAllSubsConsumption instead.
        long totalUsage = allStats.allSubsRec.getStats(aggPeriodId, serviceId, packageId, ipType, metricId);
		int totalNumOfSubs = allStats.getNumKnownSubs();
		logcat.info("cumulative data for " + totalNumOfSubs + " subscribers; usage=" + totalUsage 
				+ "; aggPeriodId=" + aggPeriodId + "; serviceId=" + serviceId + "; metricId=" + metricId);

		// don't bother with report, if no data
		//
		if (totalUsage > 0) {
			
			// Starts at 0 so the first row records zero subscribers with zero cumulative
			// consumption.
			int subsIdx = 0; 
			// initial value for list of subscribers (includes zero-consumption subscribers)
			int totalSubscribers = allStats.getNumKnownSubs();
			// initial value for sum of traffic consumptions (includes "zero" subscribers).
			long totalConsumption = allStats.getAllSubsConsumption(aggPeriodId, serviceId, packageId, ipType, metricId);
			// ditto: but for just the current (as we are looping through the subs) subscriber's consumption
			long subsConsumption = 0;
			// the cumulative consumption, as it is built up.
			long cumulativeConsumption = 0;

			// insert zero row: we do this to better match the "real" distribution, if it's possible,
			// given the uncertainties in the distribution shape (especially if distribution is steep).
			// Another exception: if 100% of total traffic is consumed by "zero-consumption" subscribers.
			// We generate this as the first row in any list (distribution).
			insertRecord(toBeInserted, serviceId, metricId, cumulativeConsumption, subsIdx, totalSubscribers, totalConsumption, subsConsumption, packageId, ipType);
			
			// mark points where we should stuff out results to the DB
			CumulDistReportStepper stepper = new CumulDistReportStepper(totalNumOfSubs);

	        // work down the list, stuffing stuff into the DB at the predetermined reporting points
	        //
	        for(subsIdx = 1; subsIdx<=totalNumOfSubs;subsIdx++){
	        	// Walks from the heaviest consumer down. For example, with sorted usages [1, 5,
	        	// 10], subsIdx 1, 2 and 3 read indices 2, 1 and 0, giving cumulative values 10, 15
	        	// and 16. The list must hold at least getNumKnownSubs() records, or get() throws
	        	// an IndexOutOfBoundsException.
	        	SubsRec subsRec = sortedSubsList.get(totalNumOfSubs - subsIdx);
	        	subsConsumption = subsRec.getStats(aggPeriodId, serviceId,packageId,ipType,metricId);
		        cumulativeConsumption += subsConsumption;	        		
                // Consumption accumulates for every subscriber, but a row is written only where
                // the stepper marks subsIdx as a reporting point, so each row carries the running
                // total up to that subscriber.
                if (stepper.isReportingStep(subsIdx)) {
                	insertRecord(toBeInserted, serviceId, metricId, cumulativeConsumption, 
                			subsIdx, totalSubscribers, totalConsumption, subsConsumption, packageId, ipType);
                }
			}
    		// A count of 1 means no step after the zero row was marked for reporting.
    		logcat.info("cumulative report data: " + toBeInserted.size() + " records to be inserted");
		}
		else {
			// The returned list is empty, so execInsertion is called with zero rows.
			logcat.info("zero usage, skipping");
		}
		return toBeInserted;
    }

   /*
    * Builds the top-subscriber rows for the given metric, service, package and IP type.
    */
    private LinkedList<Object[]> insertTopsToDB(SubStatsCollection allStats, int metricId, int serviceId,int packageId,int ipType, List<SubsRec> sortedSubsList, int numTopEntries) {
        
        LinkedList<Object[]> toBeInsertedTops = new LinkedList<Object[]>();
        Object valSvc, valMtr, valPkg, valIpType;
        Object[] vals;
        HashMap<SvcMetric,SvcMetric> mapSvcMetric = null;
        SvcMetric svcMetric = null;
        Integer aggLength;
        Integer recSource = new Integer(0);
        // Same period-length rule as insertAllSubsToDB.
        if (aggPeriodId != TAAdapter.peakAggrIndex)
            aggLength = new Integer(TAAdapter.aggLengths[aggPeriodId]);
        else
            aggLength = new Integer(TAAdapter.peakAggLength);
        
        // isLocatorForTops returns true for every input, so this block always runs.
        if (DatumLocator.isLocatorForTops(aggPeriodId, serviceId, metricId)) {
            valSvc = null;
            valPkg = null;
            valIpType = null;
            
            if (serviceId == TAAdapter.internalAllServicesIndex) {
                valSvc = new Integer(TAAdapter.allServicesIndex);
            } else
                valSvc = new Integer(serviceId);
            
            if(packageId == TAAdapter.internalAllPackagesIndex) {
                valPkg = new Integer(TAAdapter.allPackagesIndex);
            }else
                valPkg = new Integer(packageId);
            
            if(ipType == (TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex))) {
                valIpType = new Integer (TAAdapter.allIpTypesIndex);
            }else {
                valIpType = new Integer (TAAdapter.ipTypes.get(ipType));
            }
            
            // Counts down from the largest consumer. With 3 records and numTopEntries 5, i = 0, 1,
            // 2 read indices 2, 1, 0, and at i = 3 the index is -1, so the loop logs and stops.
            int sortListSizeMaxIdx = sortedSubsList.size() - 1;
            SubsRec sub = null;
            String subsName=null;
            int subsIdx = -1;
            long consumption;
            for (int i = 0; i < numTopEntries; i++) {
                subsIdx = sortListSizeMaxIdx - i;
                if (subsIdx >= 0){
                    sub = sortedSubsList.get(subsIdx);
                }
                else {
                    if(logcat.isInfoEnabled()) logcat.info("insertTopsToDB: Top subs for agg period " + aggPeriodId + " less than configured val: " + numTopEntries);
                    break;
                }
                // Any skip below still uses up one of the numTopEntries slots, so fewer than
                // numTopEntries rows can be produced even when enough subscribers exist.
                if (sub == null) continue;
                subsName = sub.getSubsName();
                valMtr = new Integer(metricId);
                // The consumption value is looked up again by subscriber name for this exact
                // combination rather than taken from the sorted record.
                consumption = allStats.getConsumption(subsName, aggPeriodId,serviceId,packageId,ipType,metricId);
                // In per-service passes, a subscriber whose row for this key was already emitted
                // by the all-services expansion is skipped, which avoids a duplicate row.
                if(serviceId != TAAdapter.internalAllServicesIndex) {
                    if((mapSvcMetric = allServiceSubsMap.get(subsName))!= null ) {
                   svcMetric = new SvcMetric(serviceId,packageId,ipType,metricId);
                    if(mapSvcMetric.get(svcMetric) != null) continue;
                    }
                }
                
                // Subscribers with zero usage are left out even when they rank within the top N.
                if(consumption !=0) {
                vals = TAAdapter.createTopsRowObjArray(recSource, timestamp, aggPeriodId, aggLength, subsName, consumption, valSvc, valMtr, valPkg, valIpType);
                toBeInsertedTops.add(vals);
                
                // Only the all-services, all-packages, all-IP-types list expands each top
                // subscriber into per-service rows for every IP type position, always under the
                // all-packages id.
                if(serviceId == TAAdapter.internalAllServicesIndex && ( packageId == TAAdapter.internalAllPackagesIndex) && (ipType ==(TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)))){
                     Integer valSvcInner = null, valIpTypeInner=null , valPkgInner=null;
                     // pkg is fixed to the all-packages index, so the expanded rows and their keys
                     // always use that id, and the per-service skip above can match only in passes
                     // for that package.
                     int pkg = TAAdapter.internalAllPackagesIndex;
                     
                for(int ipTypeValue =0;ipTypeValue<TAAdapter.ipTypes.size();ipTypeValue++){
                    for (int svc = 0; svc < TAAdapter.numServices; svc++) {
                        if(svc == TAAdapter.internalAllServicesIndex)
                            continue;
                        valSvcInner= new Integer(svc);
                        if(pkg == TAAdapter.internalAllPackagesIndex) {
                            valPkgInner = new Integer (TAAdapter.allPackagesIndex);
                            
                        }else
                            valPkgInner = new Integer (pkg);
                        
                        if(ipTypeValue ==(TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex))) {
                            valIpTypeInner = new Integer (TAAdapter.allIpTypesIndex);
                        }else
                            valIpTypeInner = new Integer (TAAdapter.ipTypes.get(ipTypeValue));
                        
                        
                        // valMtr still holds metricId from the outer loop.
                        consumption = allStats.getConsumption(subsName, aggPeriodId, svc, pkg, ipTypeValue, metricId);
                        if(consumption != 0) {
                        mapSvcMetric = allServiceSubsMap.get(subsName);
                        if (mapSvcMetric == null) {
                            mapSvcMetric = new HashMap<SvcMetric,SvcMetric>();
                            allServiceSubsMap.put(subsName, mapSvcMetric);
                        }
                        // The key is recorded before the row is added, so a subscriber gets at
                        // most one expanded row per key for the life of this report.
                        svcMetric = new SvcMetric(svc,pkg,ipTypeValue,metricId);
                        if(mapSvcMetric.get(svcMetric) != null) 
                            continue;
                        else 
                            mapSvcMetric.put(svcMetric, svcMetric);
                        
                        vals = TAAdapter.createTopsRowObjArray(recSource, timestamp,
                                            aggPeriodId, aggLength, subsName, consumption,
                                valSvcInner, valMtr, valPkgInner, valIpTypeInner);
                                    toBeInsertedTops.add(vals);
                        }
                        }
                    }
                }
        }
    }
        }
        return toBeInsertedTops;
    }

    /**
     * Sorts once per combination and shares the same ordering between the top-N and cumulative
     * builders. Top rows go to the regular inserter, and cumulative rows go to the cumulative
     * inserter.
     */
    private void insertCumulForMetricAndService(SubStatsCollection allStats, TAAdapter taadapter, int metricId, int serviceId,int packageId,int ipType, boolean processCumul,int numTopEntries) {
    	// get the list we'll work on
    	//
        List<SubsRec> sortedSubsList = getSortedSubsList(allStats, aggPeriodId, serviceId,packageId,ipType,metricId);

        //For Topn processing
        LinkedList<Object[]> toBeInsertedTops = insertTopsToDB(allStats, metricId, serviceId, packageId, ipType, sortedSubsList,numTopEntries);
        TAAdapter.talogcat.debug("toBeInsertedTops size : "+toBeInsertedTops.size()+" , metricId : "+metricId+", serviceId  : "+serviceId+",PKG ID "+packageId+", numTopEntries : "+numTopEntries);
        if (taadapter != null)
            taadapter.execInsertion(toBeInsertedTops, TAAdapter.inserters[aggPeriodId], aggPeriodId, toBeInsertedTops.size());

    	// The tops are written before the cumulative rows for the same metric.
    	if (processCumul) {
            LinkedList<Object[]> toBeInsertedUp = insertCumulForMetric(allStats, metricId, serviceId,packageId,ipType, sortedSubsList);
            if (taadapter != null)
                taadapter.execInsertion(toBeInsertedUp, TAAdapter.cumulInserters[aggPeriodId], aggPeriodId, toBeInsertedUp.size());
    	}
    }

    /**
     * Now we need to insert a single row to the database. For this,
     * we delegate to the dbRowBuilder object. 
     */
    
    private void insertRecord(List<Object[]> toBeInserted, int serviceId, int cumulativeMetricId, long cumulativeTicks, int numSubscribers, int totalSubscribers, 
            long totalCumulative, long lastSubscriberTicks, int packageId, int ipType){
        if (logcat.isDebugEnabled()) logcat.debug("insert record: svc=" + serviceId + "; metric=" + cumulativeMetricId + "; consumption=" + cumulativeTicks + "; subs=" + numSubscribers);
        int actualServiceId;
        if (serviceId == TAAdapter.internalAllServicesIndex) {
            actualServiceId = TAAdapter.allServicesIndex;
        } else
            actualServiceId = serviceId;
        
        int actualPackageId;
        if(packageId == TAAdapter.internalAllPackagesIndex) {
            actualPackageId = TAAdapter.allPackagesIndex;
        }else
            actualPackageId = packageId;
        
        int actualIpType;
        // indexOf gives the position of the all-IP-types entry in ipTypes, so the comparison is
        // against a position, matching how ipType is passed in.
        if(ipType == (TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex))) {
            actualIpType = TAAdapter.allIpTypesIndex;
        }else {
            actualIpType = TAAdapter.ipTypes.get(ipType);
        }
        
        // The row list owns the array that the builder returns; nothing else keeps a reference to
        // it.
        Object[] dbRow = dbRowBuilder.buildDbRow(
                actualServiceId, cumulativeMetricId, cumulativeTicks, numSubscribers, 
                totalSubscribers, totalCumulative, lastSubscriberTicks, actualPackageId,actualIpType);
        			toBeInserted.add(dbRow);
    }

    /**
     * Membership is checked on the string form of the index: period 2 is enabled only if the
     * configured list contains "2".
     */
    private boolean isEnabledForAggPeriod(int aggPeriodIndex) {
		return (activateForPeriods.contains(String.valueOf(aggPeriodIndex)));
	}
}
