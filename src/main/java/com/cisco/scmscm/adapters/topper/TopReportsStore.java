package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Holds the tops of every period, service and metric
 * and writes the tops of each period to the DB.
 */
public class TopReportsStore implements Serializable {

	/**
	 * Third dimension is the metric: 0 up, 1 down, 2 combined volume, 3 sessions, 4 seconds, as
	 * recalc maps them. Cells rejected by isLocatorForTops stay null, so every access checks it
	 * first.
	 */
	private TopReport[][][] allTops; // the serialized field for saving!

	public TopReportsStore()	{
		allTops = new TopReport[TAAdapter.numPeriods][TAAdapter.numServices][5];
		for(int i=0; i < TAAdapter.numPeriods; i++){	
			for(int j=0;j < TAAdapter.numServices;j++){
				for(int k=0;k < 5;k++){
					if(DatumLocator.isLocatorForTops(i,j,k))
						allTops[i][j][k]= new TopReport(i,j,k);
				}
			}
		}
	}

	protected HashSet<String> getAllTopSubs(int aggPeriodIndex)
	{

		HashSet<String> allTopSubs =new HashSet<>();
		for(int j=0;j < TAAdapter.numServices ;j++){
			for(int k=0;k < 5;k++){
				if(DatumLocator.isLocatorForTops(aggPeriodIndex,j,k) ){
					String[] subsList = allTops[aggPeriodIndex][j][k].getTopList();
					// Scans full capacity; slots past numEntries are null and skipped. A
					// subscriber in several tops is added once.
					for(int i=0;i<TAAdapter.numTopEntriesArr[aggPeriodIndex];i++){
						if(subsList[i] != null)
							allTopSubs.add(subsList[i]);
					}
				}
			}
		}
		return allTopSubs;
	}

	/**
	 * @param subsName
	 * @param svc
	 * @param dvolUp
	 * @param dvolDown
	 * @param dvolCombined
	 * @param dsessions
	 * @param dseconds
	 * 
	 * recalculate updated subs for all Tops in the case its consumption is more then consumption in some top
	 */
	public void recalc(String subsName, int svc, long dvolUp, long dvolDown,
			long dvolCombined, long dsessions, long dseconds) {
		// Only metrics whose delta is nonzero are re-checked; svc must be below numServices.
		for(int i=0;i<TAAdapter.numPeriods;i++){
			if(dvolUp != 0 && DatumLocator.isLocatorForTops(i, svc, 0) )
				allTops[i][svc][0].checkSubscriber(subsName);
			if(dvolDown != 0 && DatumLocator.isLocatorForTops(i, svc, 1))
				allTops[i][svc][1].checkSubscriber(subsName);
			if(dvolCombined != 0 && DatumLocator.isLocatorForTops(i, svc, 2))
				allTops[i][svc][2].checkSubscriber(subsName);
			if(dsessions != 0 && DatumLocator.isLocatorForTops(i, svc, 3))
				allTops[i][svc][3].checkSubscriber(subsName);
			if(dseconds != 0 && DatumLocator.isLocatorForTops(i, svc, 4))
				allTops[i][svc][4].checkSubscriber(subsName);
		}
	}
	protected void insertToDB(int aggPeriodIndex, long curTimeMill) throws SQLException {
		for(int svc=0; svc < TAAdapter.numServices;svc++){
			for(int  mtr=0; mtr < 5;mtr++){
				if(DatumLocator.isLocatorForTops(aggPeriodIndex,svc,mtr)){
					TopReport thisTop = allTops[aggPeriodIndex][svc][mtr];
					thisTop.insertTopToDB(curTimeMill);
				}
			}
		}
	}

	/**
	 * Clears all tops of the given period.
	 */
	protected void zeroTopsForPeriod(int aggPeriodIndex)
	{
		for(int svc=0; svc < TAAdapter.numServices; svc++){
			for(int mtr=0; mtr < 5; mtr++){
				if(DatumLocator.isLocatorForTops(aggPeriodIndex,svc,mtr))
					(allTops[aggPeriodIndex][svc][mtr]).clearReport();
			}
		}
	}
	/**
	 * @param stream
	 * @throws IOException
	 * serialization method to save internal state of Tops
	 * it will dump contents of Tops of the periods after savingPeriodIndex
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// No defaultWriteObject: the stream holds only one TopReport[][] per period after the
		// creation index. With 4 periods and index 1, periods 2 and 3 are written.
		int savingPeriodIndex = 
			((PeriodAwareObjectOutputStream)stream).getCreationPeriodIndex();
		for(int i=0; i < TAAdapter.numPeriods; i++){
			if(i > savingPeriodIndex) stream.writeObject(allTops[i]);
		}
	}
	/**
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * 
	 * creates empty Tops for the periods up to the saved period index
	 * and reads the Tops of the later periods from the stream
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
	ClassNotFoundException {
		// Must mirror writeObject: the same creation index decides how many objects are read, and
		// earlier periods get fresh empty reports.
		allTops = new TopReport[TAAdapter.numPeriods][TAAdapter.numServices][5];
		int savedPeriodIndex = 
			((PeriodAwareObjectInputStream)stream).getCreationPeriodIndex();
		for(int i=0; i < TAAdapter.numPeriods; i++)
			if(i <= savedPeriodIndex) {
				for(int j=0;j < TAAdapter.numServices ;j++){
					for(int k=0;k < 5;k++){
						if(DatumLocator.isLocatorForTops(i, j, k))
							allTops[i][j][k] =new TopReport(i,j,k);
					}
				}
			}else allTops[i] = (TopReport[][])stream.readObject();

	}
	TopReport[][][] getAllTops() {		
		return allTops;
	}

}
