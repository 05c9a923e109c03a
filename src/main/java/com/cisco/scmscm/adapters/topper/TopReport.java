/*
 * Keeps a bounded list of subscriber names for one period, service and metric, sorted by ascending
 * consumption, so the lowest consumer is at index 0 and the highest is at numEntries-1.
 * checkSubscriber either admits a subscriber or re-ranks it. When it admits or evicts one, it also
 * updates that subscriber's membership list, so each subscriber knows which tops hold it.
 * Consumption is read from TAAdapter.allStats each time, so the order is only as fresh as the last
 * reSort. insertTopToDB writes the entries highest first, then a total row, through the period's
 * inserter. It reuses one row array whose fixed columns initDbVals fills.
 */
package com.cisco.scmscm.adapters.topper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;

public class TopReport implements Serializable {
	private String[] topList;
	int prd;
	int svc;
	int mtr;
	private int numEntries; 
	/**
	 * Orders names by their current consumption, ascending; it is transient, so readObject
	 * rebuilds it.
	 */
	private transient Comparator consumptionCompare;
	private transient DatumLocator locator;
	private transient Object[] vals;
	
	public TopReport(int periodIndex, int service, int metric){
		prd = periodIndex;
		svc = service;
		mtr = metric;
		// This must run after prd, svc and mtr are set, since it reads all three.
		initDbVals();
		consumptionCompare = new Comparator(){
			public int compare(Object o1, Object o2) {
				return Long.compare(TAAdapter.allStats.getConsumption((String)o1,prd,svc,mtr), 
						TAAdapter.allStats.getConsumption((String)o2,prd,svc,mtr));
			}
		};
		locator = new DatumLocator(periodIndex,service,metric);
		topList = new String[TAAdapter.numTopEntriesArr[periodIndex]];
		clearReport();
	}
	/**
	 * @return Returns the topList.
	 */
	public String[] getTopList() {
		return topList;
	}
	private void initDbVals() {
		// One reusable DB row: slots 0, 1, 2 and 4 are fixed here, while slots 3 (timestamp), 5
		// (name) and 6 (consumption) are filled on each insert in insertTopToDB.
		vals = (Object[]) Array.newInstance(Object.class,TAAdapter.inserters[prd].getNumColumns());
		vals[0]= new Integer(0);
		vals[1]= new Integer(mtr);
		// The internal all-services index is stored in the DB as TAAdapter.allServicesIndex.
		if(svc== TAAdapter.internalAllServicesIndex){
			vals[2]= new Integer(TAAdapter.allServicesIndex);
		}else{
			vals[2]= new Integer(svc);
		}
		vals[4]=new Integer(TAAdapter.aggLengths[prd]);
	}
	public void clearReport() {
		for(int place = 0; place < numEntries; place++){
			topList[place] = null;
		}
		numEntries = 0;
	}
	public String toString() {
		String res = "[TopReport of "+locator+": ";
		// Walks from the top consumer down; e.g. with topList [A, B] it builds "[TopReport of loc:
		// B n,A m]", and with no entries the closing bracket is added by the check below.
		for(int place = numEntries-1; place >= 0; place--){
			res += topList[place]+" "+
					TAAdapter.allStats.getConsumption(topList[place],prd,svc,mtr);
			if(place > 0){
				res += ",";
			}else{
				res += "]"; 
			}
		}
		if(numEntries == 0){
			res += "]";
		}
		return res;
	}
	/**
	 * @return Returns the numEntries.
	 */
	public int getNumEntries() {
		return numEntries;
	}
	/**
	 * @param place starting from 0
	 */
	public String getSubInPlace(int place) {
		return topList[place];
	}
	/**
	 * @param place starting from 0
	 * @return consumption of subsciber if is in <CODE>place</CODE> place
	 * works correctly until <CODE>place</CODE> < numEntries 
	 */
	public long getConsumptionInPlace(int place) {
			return TAAdapter.allStats.getConsumption(topList[place], prd, svc,mtr);
	}
	/**
	 * @param subsName
	 * check <CODE>subsName</CODE> to be in TOP. If it is the case - re-sort the list.
	 * and if not then check to include this <CODE>subsName</CODE> into TOP.
	 */
	public void checkSubscriber(String subsName) {
		// A subscriber that is already a member only needs re-ranking, because its consumption has
		// changed.
		if(TAAdapter.allStats.getTopsMemberships(subsName)
					.containsMembership(locator)){
			reSort();
		}else{
			long consumption = TAAdapter.allStats.getConsumption(subsName,prd,svc,mtr); 
			if(numEntries < TAAdapter.numTopEntriesArr[prd]){
				topList[numEntries++] = subsName;
				TAAdapter.allStats.getTopsMemberships(subsName)
					.addMembership(locator);
				reSort();
			}else{
				long currentLowConsumption = TAAdapter.allStats
						.getConsumption(topList[0], prd, svc,mtr);
				// Only strictly greater consumption evicts index 0, the lowest. E.g. with a full
				// top [A 5, B 8, C 12] and D at 9, A loses its membership, D takes slot 0, and
				// reSort gives [B 8, D 9, C 12]. A tie with the lowest entry leaves the list
				// unchanged.
				if(currentLowConsumption < consumption){
					TAAdapter.allStats.getTopsMemberships(topList[0])
					.delMembership(prd,svc,mtr);
					topList[0] = subsName;
					TAAdapter.allStats.getTopsMemberships(subsName)
					.addMembership(locator);
					reSort();
				}
			}
		}
	}

	private void reSort() {
		// Sorts only the filled prefix, so the null slots past numEntries are never compared.
		Arrays.sort(topList,0,numEntries, consumptionCompare);
	}
	/**
	 * @return Returns the total consumption of all subscribers or the aggregated stat of service 
	 */
	public long getConsumptionOfTotal() {
		return TAAdapter.allStats.getAllSubsConsumption(prd, svc,mtr);
	}

	
	/**
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * restores the transient fields after standard deserialization
	 */
	private void readObject(ObjectInputStream stream)
	throws IOException,ClassNotFoundException {
		stream.defaultReadObject();
		consumptionCompare = new Comparator(){
			public int compare(Object o1, Object o2) {
				return Long.compare(TAAdapter.allStats.getConsumption((String)o1,prd,svc,mtr),
						TAAdapter.allStats.getConsumption((String)o2,prd,svc,mtr));
			}
		};
		locator = new DatumLocator(prd,svc,mtr);
		// The row array depends on prd, svc and mtr, which defaultReadObject has just restored.
		initDbVals();
	}
	public void insertTopToDB(long currentTimeMillis) {
		vals[3]= new Timestamp(currentTimeMillis);

		try {
			// Inserts the highest consumer first, then a total row under TAAdapter.nameOfTotalSub.
			// The batch is executed and committed only after every row is added, and an
			// SQLException is logged, not rethrown.
			for(int place = getNumEntries()-1; place >= 0; place--){
				vals[5] = getSubInPlace(place);
				vals[6] = new Long(getConsumptionInPlace(place));
				TAAdapter.inserters[prd].insert(vals);
			}
			vals[5] = TAAdapter.nameOfTotalSub;
			vals[6] = new Long(getConsumptionOfTotal());
			TAAdapter.inserters[prd].insert(vals);
			TAAdapter.inserters[prd].executeBatch();
			TAAdapter.inserters[prd].commitBatch();
		} catch (SQLException e) {
			TAAdapter.talogcat.error("insertTopToDB(): caught SQLException",e);
		}
	}
}
