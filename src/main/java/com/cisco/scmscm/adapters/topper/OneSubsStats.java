/*
 * Holds one subscriber's counters in a CompactSubsStats, indexed by aggregation period, service,
 * package, ip-type slot and one of five metrics (0 up, 1 down, 2 combined, 3 sessions, 4 active).
 * addData adds each new sample to every period and, while peak processing runs, to the peak period
 * as well. Reads go through getStats, which sums the detailed cells when the caller asks for the
 * all-packages or all-ip-types entry. The two stream methods move the cells of the periods after
 * the stream's creation period, and asStringOnePeriod turns one period into a CSV line using the
 * separators and package lists held in TAAdapter.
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
import java.util.Set;

/** Contains the data "vector" of one subscriber.
 */
public class OneSubsStats implements Externalizable {
	
    /**
     * Holds every counter. It is created by the no-arg constructor, which Externalizable
     * deserialization also calls, so readExternal can write into it directly.
     */
    private CompactSubsStats stats;

    public OneSubsStats() {
        initStats();
    }
	
    public void addData(int svc, long up, long down, long combined, long sessions, long active,
                             int pkg, int ipType) {
		// The same sample goes into each period, one per entry of aggLengths, so every period
		// accumulates on its own.
		for (int pde = 0; pde < TAAdapter.aggLengths.length; ++pde) {
			addStats(pde, svc, pkg,ipType, 0, up);
			addStats(pde, svc, pkg,ipType, 1, down);
			addStats(pde, svc, pkg,ipType, 2, combined);
			addStats(pde, svc, pkg,ipType, 3, sessions);
			addStats(pde, svc, pkg,ipType, 4, active);
		}
		//do the peak processing here
		if(TAAdapter.peakProcessStart
				&& TAAdapter.peakAggrIndex >= 0){
			// While peak processing is on, the sample is also added at peakAggrIndex; a negative
			// index turns this off.
			addStats(TAAdapter.peakAggrIndex, svc, pkg,ipType, 0, up);
			addStats(TAAdapter.peakAggrIndex, svc, pkg,ipType, 1, down);
			addStats(TAAdapter.peakAggrIndex, svc, pkg,ipType, 2, combined);
			addStats(TAAdapter.peakAggrIndex, svc, pkg,ipType, 3, sessions);
			addStats(TAAdapter.peakAggrIndex, svc, pkg,ipType, 4, active);
		
		}
		return;
		
	}
  
    /** The value of metric consumptionIdx for service svcIdx, package pkgIdx
     * and ip type ipTypeIdx for aggregation pdeNum */
    /* TODO: this should really be returned by a Rec object */
    public long getConsumption(int pdeNum, int svcIdx, int pkgIdx, int ipTypeIdx, int consumptionIdx) {
        return getStats(pdeNum, svcIdx, pkgIdx, ipTypeIdx, consumptionIdx);
    }
	
	@Override
	public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
		// Both stream methods cast to the period-aware stream classes, so any other ObjectInput or
		// ObjectOutput fails with ClassCastException.
		int origperIndex = ((PeriodAwareObjectInputStream)oin).creationPeriodIndex;
		Map<Integer,List<Integer>> _packageList = ((PeriodAwareObjectInputStream)oin).packageList;
		List<Integer> pkgList = null;
        // Only periods after creationPeriodIndex are read. The longs carry no keys, so the nesting
        // of period, package, ip slot, service and metric must match writeExternal exactly. Every
        // period in this range needs an entry in packageList.
        for (int i = origperIndex + 1; i < TAAdapter.numPeriods; i++) {
				pkgList = _packageList.get(i);
		
				for(int pkg : pkgList ){
				for(int j = 0; j < TAAdapter.ipTypes.size(); j++){
					for (int k = 0; k  < TAAdapter.numServices; k++) {
						for (int l = 0; l < 5; l++) {
							// Values are stored as read, with no roll-up.
							setStats(i, k, pkg, j, l, oin.readLong());
						}
					}
				 }
			}
        }
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int origperIndex = ((PeriodAwareObjectOutputStream)out).creationPeriodIndex;
		Map<Integer,List<Integer>> _packageList = ((PeriodAwareObjectOutputStream)out).packageList;
		List<Integer> pkgList = null;
        // Uses the same nesting as readExternal. Values come from getStats, so the all-packages
        // and all-ip-types cells are written as the sums it computes.
        for (int i = origperIndex + 1; i < TAAdapter.numPeriods; i++) {
				pkgList = _packageList.get(i);
		
				for(int pkg : pkgList ){
				for(int j = 0; j < TAAdapter.ipTypes.size(); j++){
					for (int k = 0; k  < TAAdapter.numServices; k++) {
						for (int l = 0; l < 5; l++) {
							out.writeLong(getStats(i, k, pkg, j, l));
						}
					}
				 }
			}
        }
	}

    public void zeroConsumption(int pdeNum) {
       stats.zeroConsumption(pdeNum);
    }

    /** Increases value at [pdeNum][svcIndex][pkgIndex][ipTypeIndex][consumptionIndex] by inc */
    private void addStats(int pdeNum, int svcIndex, int pkgIndex, int ipTypeIndex,
            int consumptionIndex, long inc) {
       stats.addStats(pdeNum, svcIndex, pkgIndex, ipTypeIndex, consumptionIndex, inc);
    }
  
    /**
     * The ip-type slot index is a position in TAAdapter.ipTypes. The all-ip-types slot is the
     * position of internalAllIpTypesIndex in that list, so with three entries and that value at
     * position 2, a query for slot 2 sums slots 0 and 1.
     */
    private long getStats(int pdeNum, int svcIndex, int pkgIndex, int ipTypeIndex,
            int consumptionIndex) {
    	long returnValue = 0L;
    	if(TAAdapter.aggPackageLevel
    			&& pkgIndex == TAAdapter.internalAllPackagesIndex){
    		if(TAAdapter.aggIpTypeLevel
    				&& ipTypeIndex == TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)){
    			// For both all-entries, this sums every package that has data, leaving out the
    			// all-packages index, over every ip slot except the all slot.
    			for(int pi : stats.getIndexDataPkg()){
    				if(pi != TAAdapter.internalAllPackagesIndex){
    					for(int ip = 0; ip < TAAdapter.ipTypes.size(); ip++){
    						if(ip != TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)){
    							returnValue += stats.getStats(pdeNum, svcIndex, pi, ip, consumptionIndex);
	    					}
    					}
    				}
    			}
    		}else{
    			// For all packages with one ip slot, this sums that slot over every package that
    			// has data except the all-packages index.
    			for(int pi : stats.getIndexDataPkg()){
    				if(pi != TAAdapter.internalAllPackagesIndex){
    					returnValue += stats.getStats(pdeNum, svcIndex, pi, ipTypeIndex, consumptionIndex);
    				}
    			}
    		}
    	} else if(TAAdapter.aggIpTypeLevel
				&& ipTypeIndex == TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)){
			// For one package and the all-ip slot, this sums that package over every other ip
			// slot.
			for(int ip = 0; ip < TAAdapter.ipTypes.size(); ip++){
				if(ip != TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)){
					returnValue += stats.getStats(pdeNum, svcIndex, pkgIndex, ip, consumptionIndex);
				}
			}
		}else{
    		returnValue = stats.getStats(pdeNum, svcIndex, pkgIndex, ipTypeIndex, consumptionIndex);
    	}
        return returnValue;
    }

    private void initStats() {
        stats = new CompactSubsStats();
        stats.initStats();
    }

    private void setStats(int pdeNum, int svcIndex, int pkgIndex, int ipTypeIndex,
            int consumptionIndex, long setValue) {
       stats.setStats(pdeNum, svcIndex, pkgIndex, ipTypeIndex, consumptionIndex, setValue);
    }
    
    /** The active service IDs for aggregation pdeNum */
    public Set<Integer> getActiveServices(int pdeNum) {
        return stats.getActiveServices(pdeNum);
    }
    
    public String asStringOnePeriod(int pdeNum) {
		// The initial capacity is only an estimate of the line's size: two characters per metric
		// of every service, package and ip type.
		StringBuilder sb = new StringBuilder(2 * TAAdapter.numServices * 5 * TAAdapter.packageListMap.get(pdeNum).size() * TAAdapter.numOfIpTypes);
		List<Integer> pkgList = null;
		// The shared package list for this period is changed in place so that the all-packages row
		// is written first. The block at the end of the method takes the entry out again.
		if(TAAdapter.aggPackageLevel
				&& !TAAdapter.packageListMap.get(pdeNum).contains(TAAdapter.internalAllPackagesIndex)){
			TAAdapter.packageListMap.get(pdeNum).add(0, TAAdapter.internalAllPackagesIndex);
		}
		pkgList = TAAdapter.packageListMap.get(pdeNum);
		for(int pkgLevel = 0; pkgLevel < pkgList.size(); pkgLevel++){		
			int pkg = pkgList.get(pkgLevel);
			if(pkgLevel  != 0){
				sb.append(TAAdapter.csvPkgSep);
			}		
			// With ip-type aggregation, slot 0 first writes the all-ip-types slot, then resets
			// ipTypeIndex to 0 and writes the real slot 0.
			for(int ipTypeIndex = 0; ipTypeIndex < TAAdapter.ipTypes.size(); ipTypeIndex++){
				if(ipTypeIndex != 0){
					sb.append(TAAdapter.csvIpTypeSep);
				}else if(TAAdapter.aggIpTypeLevel){
					// that means we have to roll up all the ip_types
					ipTypeIndex = TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex);
					//service loop -1 because we don't consider the all service index
					for(int i = 0; i < TAAdapter.numServices - 1; i++){
						// Service 0 triggers the all-services column first. With numServices 33
						// and internalAllServicesIndex 32, as the test sets them, columns come out
						// as 32, 0, 1, …, 31. The bound numServices - 1 stops before index 32.
						if(i != 0){
							sb.append(TAAdapter.csvServiceSep);
						}else{
							//as we have aggregated the all service so replace with the all service index
							i = TAAdapter.internalAllServicesIndex;
							//append its metrics, then go back to service 0
							int metricStart = sb.length();
							for (int j = 0; j < 5; j++) {
								if(DatumLocator.isLocatorForCSV(pdeNum, i, j) ){
									if(sb.length() != metricStart){
										sb.append(TAAdapter.csvMetricSep);
									}					
									sb.append(getStats(pdeNum, i, pkg, ipTypeIndex, j));
								}
							}
							sb.append(TAAdapter.csvServiceSep);
							i = 0;
						}
						int metricStart = sb.length();
						for (int j = 0; j < 5; j++) {
							if(DatumLocator.isLocatorForCSV(pdeNum, i, j) ){
								if(sb.length() != metricStart){
									sb.append(TAAdapter.csvMetricSep);
								}							
								sb.append(getStats(pdeNum, i, pkg, ipTypeIndex, j));
							}
						}
					}
					sb.append(TAAdapter.csvIpTypeSep);
					ipTypeIndex = 0;
				}			
				//service loop -1 because we don't consider the all service index
				for(int i = 0; i < TAAdapter.numServices - 1; i++){
					// Same service ordering as above, for the current ip slot: the all-services
					// column, then services 0 to numServices - 2.
					if(i != 0){
						sb.append(TAAdapter.csvServiceSep);
					}else{
						//as we have aggregated the all service so replace with the all service index
						i = TAAdapter.internalAllServicesIndex;
						//append its metrics, then go back to service 0
						int metricStart = sb.length();
						for (int j = 0; j < 5; j++) {
							if(DatumLocator.isLocatorForCSV(pdeNum, i, j) ){
								if(sb.length() != metricStart){
									sb.append(TAAdapter.csvMetricSep);
								}					
								sb.append(getStats(pdeNum, i, pkg, ipTypeIndex, j));
							}
						}
						sb.append(TAAdapter.csvServiceSep);
						i = 0;
					}
					// Only metrics selected by DatumLocator.isLocatorForCSV are written. The
					// metric separator goes before every written metric except the first.
					int metricStart = sb.length();
					for (int j = 0; j < 5; j++) {
						if(DatumLocator.isLocatorForCSV(pdeNum, i, j) ){
							if(sb.length() != metricStart){
								sb.append(TAAdapter.csvMetricSep);
							}							
							sb.append(getStats(pdeNum, i, pkg, ipTypeIndex, j));
						}
					}
				}
			}
		}	
		// Restores the period's package list to the state it had before the insertion at the top
		// of the method.
		if(TAAdapter.aggPackageLevel
				&& TAAdapter.packageListMap.get(pdeNum).contains(TAAdapter.internalAllPackagesIndex)){
			TAAdapter.packageListMap.get(pdeNum).remove(
					TAAdapter.packageListMap.get(pdeNum).indexOf(
							TAAdapter.internalAllPackagesIndex));
		}
	
        return sb.toString();
    }
}
