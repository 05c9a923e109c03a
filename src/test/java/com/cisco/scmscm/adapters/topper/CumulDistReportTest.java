package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.common.ConfFile;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

public class CumulDistReportTest extends TestCase {

	public final void testInsertCumulToDb() throws Exception {
		System.out.println("run test");
		// the records below are all of service 1, package 0 and the first ip-type slot
		for (int mtr = 0; mtr < Common.NUM_METRICS; mtr++) {
			report.insertCumulForAllMetricsAndService(allStats, null, 1, true, 0, 0, mtr);
		}
		System.out.println("done");
	}
	
	private CumulDistReport createCumulDistReport() {
        // The service layout must be set before the report is built: 32 real services, the
        // internal all-services index right after them, then the count raised to 33 to include it.
        TAAdapter.allServicesIndex = -1;
		TAAdapter.numPeriods = Common.DFLT_AGG_LENGTHS.length;
		TAAdapter.numServices = 32;
        TAAdapter.internalAllServicesIndex = TAAdapter.numServices;
        TAAdapter.numServices++;
        // The rest of the state the adapter's init sets from its configuration: the periods and
        // their top entries, one ip-type slot, and the database of the report's inserters (the
        // shipped cm/config) with their batch sizes.
        TAAdapter.aggLengths = Common.DFLT_AGG_LENGTHS;
        TAAdapter.numTopEntriesArr = Common.DFLT_TOP_ENTRIES_ARR;
        TAAdapter.nameOfTotalSub = Common.DFLT_NAME_OF_TOTAL;
        TAAdapter.ipTypes = new ArrayList<Integer>(Arrays.asList(TAAdapter.internalAllIpTypesIndex));
        TAAdapter.numOfIpTypes = 1;
        TAAdapter.configDir = "cm/config";
        TAAdapter.appConfDir = Common.DFLT_APP_CONF_DIR;
        TAAdapter.appConfFile = Common.DFLT_APP_CONF_FILE;
        TAAdapter.appDtdFile = Common.DFLT_APP_DTD_FILE;
        TAAdapter.dbTemplateDir = Common.DFLT_DB_TEMPLATE_DIR;
        TAAdapter.dbTemplateFile = Common.DFLT_DB_TEMPLATE_FILE;
        TAAdapter.batchSize = Common.DFLT_BATCH_SIZE;
        TAAdapter.transSize = Common.DFLT_TRANSACTION_SIZE;
		int recSource = 0;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		int aggPeriodIndex = 1;
		int aggLength = 24*60;
		
        CumulDistReport report = new CumulDistReport();
        report.setRecordSource(recSource);
        report.setTimestamp(timestamp);
        report.setAggPeriodId(aggPeriodIndex);
        report.setAggPeriodLength(aggLength);
        // Prints each row to standard output instead of building one, so the test output shows the
        // metric id, subscriber count and consumption for each row.
        report.dbRowBuilder = new CumulDistReport.DbRowBuilder() {
            public Object[] buildDbRow(int serviceId, int cumulativeMetricId, long cumulativeConsumption,
                                int subscribers, int totalSubscribers, long totalConsumption, long lastSubsConsumption,
                                int pkgId, int ipType) {
                System.out.println(cumulativeMetricId + "\t" + subscribers + "\t" + cumulativeConsumption );
                return null;
            }
            
        };

		return report;
	}

	/** creates this:
	 * subscribers: 1000000
	 * services: 33
	 */
    private void createDummyStats() {
		Random random = new Random();
		long avgDownVol = 5000000;
		long avgUpVol = 1000000;
		for (int i = 1; i <= 1000000; ++i) {
			double ng = random.nextGaussian();
			// The Gaussian is shifted by 4 and scaled by 5, so rnd averages 0.8 and is clamped at
			// 0 only for draws below -4.
			double rnd = Math.max(0, (ng + 4) / 5);
			long upVol = Math.round(avgUpVol * rnd * 1);
			long downVol = Math.round(avgDownVol	* rnd * 1);
			/*
			 * TODO: generate random service id and make sure subscriber has
			 * activity on that service. The call below creates activity with service 1
			 */
			updateSubs(allStats, "subscriber" + i, upVol, downVol);
		}
	}

	/** createSubsStatsForTest returns a SubStatsCollection whose
	 * updateSubscriber adds the stats to the subscriber and to allSubsRec */
    private SubStatsCollection createSubsStatsForTest() {
        SubStatsCollection res = new SubStatsCollection() {
            @Override
            protected boolean updateSubscriber(String name, int svc,
                    long up, long down, long combined,
                    long sessions, long active, int pkg, int ipType) {
                // Looks up an existing record by name, and creates, stores and lists one when none
                // exists.
                SubsRec sr = subsMap.get(name);
                if(null == sr){
                    sr = new SubsRec(name, true);
                    subsMap.put(name, sr);
                    getAllSubsNames().add(name);
                }
                // Each update is counted under its service and under the all-services index, both
                // for the subscriber and for allSubsRec.
                sr.addStats(svc, up, down, combined, sessions, active, pkg, ipType);
                sr.addStats(TAAdapter.internalAllServicesIndex, up, down, combined, sessions, active, pkg, ipType);
                allSubsRec.addStats(svc, up, down, combined, sessions, active, pkg, ipType);
                allSubsRec.addStats(TAAdapter.internalAllServicesIndex, up, down, combined, sessions, active, pkg, ipType);
                return true;
            }
        };
        return res;
    }
    
    private void updateSubs(SubStatsCollection allStats, String name, long up, long down) {
        int svcId = 1;
        int pkgId = 0;
        int ipType = 0;
        allStats.updateSubscriber(name, svcId, up, down, up + down, 0, 0, pkgId, ipType);
    }

	@Override
	protected void setUp() throws Exception {
		System.out.println("setup");
		// Configuration is loaded first. The stats are created after createCumulDistReport has set
		// the service indices that updateSubscriber reads.
		ConfFile confFile = new  ConfFile("cm/config/taadapter.conf");
        confFile.readConfFile();
        CumulDistReport.loadCumulativeConfig(confFile);
		report = createCumulDistReport();
		allStats = createSubsStatsForTest();
        createDummyStats();
	}

	private CumulDistReport report;
	private SubStatsCollection allStats;
}
