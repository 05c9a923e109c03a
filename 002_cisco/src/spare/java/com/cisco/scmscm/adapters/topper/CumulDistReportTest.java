/*
 * Builds a CumulDistReport over a million made-up subscribers and runs its cumulative calculation,
 * printing each row instead of storing it. setUp must run first. It loads the cumulative settings
 * from a conf file and sets TAAdapter's static period and service counts. It then fills an
 * anonymous SubStatsCollection whose updateSubscriber adds every record both to the subscriber and
 * to the shared all-subscribers record. The test method passes that collection to insertCumulToDb
 * and asserts nothing; its result can only be read from the console.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.common.ConfFile;

import java.sql.Timestamp;
import java.util.Random;

import junit.framework.TestCase;

/**
 * testing CumulDistReport
 */
public class CumulDistReportTest extends TestCase {

	//fields
	private SubStatsCollection allStats;
	private CumulDistReport report;

	/**
	 * Constructor for CumulDistReportTest.
	 */
	public CumulDistReportTest() {
		super();
	}


	/*
	 * Test methods
	 */

	/**
	 * just run the calc and see what it outputs
	 */
	public final void testInsertCumulToDb() throws Exception {
		System.out.println("run test");
		report.insertCumulToDb(allStats, null); //just test cumul stuff for now
		System.out.println("done");
	}

	/*
	 * Client-side helper methods
	 */

	private CumulDistReport createCumulDistReport() {
		// The static TAAdapter counts are set before the report is built. internalAllServicesIndex
		// becomes 32 and numServices then becomes 33, so the all-services totals sit in the last
		// slot after the 32 regular services.
		TAAdapter.allServicesIndex = -1;
		TAAdapter.numPeriods = Common.DFLT_AGG_LENGTHS.length;
		TAAdapter.numServices = 32;
		TAAdapter.internalAllServicesIndex = TAAdapter.numServices;
		TAAdapter.numServices++;
		int recSource = 0;
		Timestamp datetime = new Timestamp(System.currentTimeMillis());
		int aggPeriodIndex = 1;
		int aggLength = 1440;

		CumulDistReport report = new CumulDistReport(recSource, datetime, aggPeriodIndex, aggLength);

		// Replaces the row builder so each row is printed as metric index, below count and
		// threshold, and null is returned in place of a row.
		report.dbRowBuilder = new CumulDistReport.DbRowBuilder() {

			public Object[] buildDbRow(
					int service,
					int metrInx,
					long threshold,
					int belowCount,
					int subCount,
					long consumption,
					long cumulative,
					int packageId,
					int ipType) {
				System.out.println(""+metrInx + "\t" + belowCount + "\t" + threshold);
				return null;
			}
		};

		return report;
	}

	private void createDummyStats() {
		Random rand = new Random();
		long maxUpVol = 1000000;
		long maxDownVol = 5000000;

		// Creates subscribers "subscriber1" to "subscriber1000000", each with one record on
		// service 1.
		for (int i = 1; i <= 1000000; i++) {
			double scale = rand.nextGaussian();
			// Shifts a standard Gaussian so most scale factors fall near 0.8. For example, scale 0
			// gives sf 0.8, so up is 800000 and down is 4000000. Any scale at or below -4 clamps
			// to 0, and a scale above 1 goes past the max volumes.
			double sf = Math.max(0, (scale + 4) / 5);
			long upVol = Math.round(sf * maxUpVol);
			long downVol = Math.round(sf * maxDownVol);
			updateSubs(allStats, "subscriber" + i, upVol, downVol);
		}
	}

	private SubStatsCollection createSubsStatsForTest() {
		return new SubStatsCollection() {

			@Override
			protected boolean updateSubscriber(String subscriberId, int serviceIndex, long volUp, long volDown,
					long combined, long sessCount, long totalSecs, int packageId, int ipType) {
				// A record built from the id alone is used as the lookup key. A full record is
				// created and stored only when none exists yet.
				SubsRec subs = new SubsRec(subscriberId);
				subs = subsMap.get(subs);
				if (subs == null) {
					subs = new SubsRec(subscriberId, true);
					subsMap.put(subs, subs);
				}

				// Each call is counted four times: under the given service and under the
				// all-services slot, for both the subscriber and the shared allSubsRec.
				subs.addStats(serviceIndex, volUp, volDown, combined, sessCount, totalSecs, packageId, ipType);
				subs.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, combined, sessCount, totalSecs, packageId, ipType);
				allSubsRec.addStats(serviceIndex, volUp, volDown, combined, sessCount, totalSecs, packageId, ipType);
				allSubsRec.addStats(TAAdapter.internalAllServicesIndex, volUp, volDown, combined, sessCount, totalSecs, packageId, ipType);
				return true;
			}
		};
	}

	private void updateSubs(SubStatsCollection allStats, String subsId, long upVol, long downVol) {
		// Always service 1, with combined equal to up plus down, and zero sessions, seconds,
		// package and IP type.
		allStats.updateSubscriber(subsId, 1, upVol, downVol, upVol + downVol, 0, 0, 0, 0);
	}

	protected void setUp() throws Exception {
		System.out.println("setup");
		// The relative path is resolved against the process working directory.
		ConfFile cf = new ConfFile("cm/config/taadapter.conf");
		cf.readConfFile();
		// Cumulative settings are loaded before the report object and the stats are created.
		CumulDistReport.loadCumulativeConfig(cf);

		report = createCumulDistReport();
		allStats = createSubsStatsForTest();
		createDummyStats();
	}

}
