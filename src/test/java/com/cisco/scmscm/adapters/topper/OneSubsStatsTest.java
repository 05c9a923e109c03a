/*
 * Unit tests for OneSubsStats, a per-subscriber counter store, run against static TAAdapter
 * settings that setUp rebuilds before each test: two periods, 32 services plus a trailing
 * all-services slot at index 32, one ip-type slot and one package list per period. Most tests feed
 * counters through the private addData helper, which writes each sample both to one service and to
 * the all-services slot. They then read the counters back with getConsumption, by period, service,
 * package, ip type and metric index, or as the separator-joined text of asStringOnePeriod. Random
 * helpers build single records or heap-sized lists, and a byte-array round trip covers
 * serialization through the period-aware object streams.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

public class OneSubsStatsTest extends TestCase {
    private static final boolean SKIP_WEEK_SIMULATION = true;

    @Override
    protected void setUp() throws Exception {
        // setUp runs before every test and these TAAdapter fields are static, so each test starts
        // from the same configuration whatever an earlier test changed.
        TAAdapter.numPeriods = 2;
        TAAdapter.numServices = 32;
        // The all-services slot takes the value before the increment, 32, so real services occupy
        // indexes 0 to 31 and the slot comes last; numServices then counts all 33 slots.
        TAAdapter.internalAllServicesIndex = TAAdapter.numServices;
        TAAdapter.numServices++;
        // In asStringOnePeriod output ';' separates the metrics of one service and ',' separates
        // services, which is the layout the expected strings in the tests below are written in.
        TAAdapter.csvMetricSep = ';';
        TAAdapter.csvServiceSep = ',';
        // The rest of the state readConf would set: the period lengths, one ip-type slot (the tests
        // pass internalAllIpTypesIndex as its position, so it is 0) and each period's package list.
        TAAdapter.aggLengths = Common.DFLT_AGG_LENGTHS;
        TAAdapter.internalAllIpTypesIndex = 0;
        TAAdapter.ipTypes = new ArrayList<Integer>(Arrays.asList(TAAdapter.internalAllIpTypesIndex));
        TAAdapter.numOfIpTypes = 1;
        TAAdapter.packageListMap = new HashMap<Integer, List<Integer>>();
        for (int prdIndex = 0; prdIndex < TAAdapter.numPeriods; prdIndex++) {
            // Each period's list holds only the all-packages index, matching the package index
            // that the addData helper passes.
            TAAdapter.packageListMap.put(prdIndex,
                    new ArrayList<Integer>(Arrays.asList(TAAdapter.internalAllPackagesIndex)));
        }

        System.out.println("TAAdapter.numServices=" + TAAdapter.numServices);
    }

    @Override
    protected void tearDown() throws Exception {
        // print # of events
        System.out.println("intToLongExpansionEvents=" + CompactSubsStats.intToLongExpansionEvents);
        System.out.println("arraySizeExpansionEvents=" + CompactSubsStats.arraySizeExpansionEvents);
    }

    public void testAddData() {
        OneSubsStats oneSubsStats = new OneSubsStats();
        // Service 5 gets volUp 1 and volDown 2, so the combined metric (index 2) of the
        // all-services slot in the last period is 1 + 2 = 3.
        addData(oneSubsStats, 5, 1, 2, 3, 4);
        System.out.println(oneSubsStats.asStringOnePeriod(1));

        // check total
        long totalVol = oneSubsStats.getConsumption(TAAdapter.numPeriods - 1,
                TAAdapter.internalAllServicesIndex,
                TAAdapter.internalAllPackagesIndex,
                TAAdapter.internalAllIpTypesIndex,
                2);
        assertTrue(totalVol == 3);
    }

    public void testAggPeriodTransition() {
        // The list is sized from the JVM's maximum heap, so this test's run time and memory grow
        // with the heap setting.
        ArrayList<OneSubsStats> subsList = createMaxStats();
        OneSubsStats firstSubsStats = subsList.get(0);

        // display data
        System.out.println(firstSubsStats.asStringOnePeriod(0));
        System.out.println(firstSubsStats.asStringOnePeriod(1));

        /*
         * zero out hourly consumption of all subs
         */
        System.out.println("resetting the hourly period...");
        for (OneSubsStats oneSubsStats : subsList) {
            // Only period 0 is cleared; period 1 keeps its totals, which the next two asserts
            // check.
            oneSubsStats.zeroConsumption(0);
        }

        // display data
        System.out.println(firstSubsStats.asStringOnePeriod(0));
        System.out.println(firstSubsStats.asStringOnePeriod(1));

        // check total of hourly of all services
        long hourlyVolume = firstSubsStats.getConsumption(0,
                TAAdapter.internalAllServicesIndex,
                TAAdapter.internalAllPackagesIndex,
                TAAdapter.internalAllIpTypesIndex,
                2);
        assertTrue(hourlyVolume == 0);

        // verify there's still data for deily
        long dailyVolume = firstSubsStats.getConsumption(1,
                TAAdapter.internalAllServicesIndex,
                TAAdapter.internalAllPackagesIndex,
                TAAdapter.internalAllIpTypesIndex,
                2);
        assertTrue("dailyVolume=" + dailyVolume, dailyVolume != 0);

        // now add some new data
        System.out.println("adding new hourly data...");
        for (OneSubsStats oneSubsStats : subsList) {
            // With maxActiveSvcs 2, random(1) is always 0, so each record gets one sample on one
            // randomly chosen service.
            addRandomData(oneSubsStats, 2);
        }

        // display data
        System.out.println(firstSubsStats.asStringOnePeriod(0));
        System.out.println(firstSubsStats.asStringOnePeriod(1));

        // make sure there are hourly and daily differ now
        long nextHourlyVolume = firstSubsStats.getConsumption(0,
                TAAdapter.internalAllServicesIndex,
                TAAdapter.internalAllPackagesIndex,
                TAAdapter.internalAllIpTypesIndex,
                2);
        long nextDailyVolume = firstSubsStats.getConsumption(1,
                TAAdapter.internalAllServicesIndex,
                TAAdapter.internalAllPackagesIndex,
                TAAdapter.internalAllIpTypesIndex,
                2);
        assertTrue("nextHourlyVolume=" + nextHourlyVolume, nextHourlyVolume != 0);
        // The daily period still holds the earlier data as well as the new sample, so its total
        // differs from the freshly restarted hourly total.
        assertTrue("nextDailyVolume=" + nextDailyVolume, nextDailyVolume != nextHourlyVolume);

        /*
         * add consumption to metrics
         */

        // zero out hourly consumption
        firstSubsStats.zeroConsumption(0);
        int svc = 17;
        int packageId = 2;
        int packageIndex = 1;
        int ipTypeIndex = 0;
        // Arguments follow the metric order volUp 1, volDown 2, combined 3, sessions 4, seconds 5,
        // then package index 1 and ip-type index 0; the combined metric read back for that service
        // and package is therefore 3.
        firstSubsStats.addData(svc, 1, 2, 3, 4, 5, packageIndex, ipTypeIndex);

        // display data
        System.out.println(firstSubsStats.asStringOnePeriod(0));
        System.out.println(firstSubsStats.asStringOnePeriod(1));

        long anotherHourlyVolume = firstSubsStats.getConsumption(0, svc, packageIndex,
                ipTypeIndex, Common.METRIC_VOL_COMBINED);
        assertEquals(3, anotherHourlyVolume);
    }

    public void testAllServicesCounter() {
        // For every period and metrics 0 to 4, the counters of the real services 0 to 31 are
        // summed and compared with the all-services total, which addData keeps in step with each
        // sample.
        OneSubsStats oneSubsStats = createRandomSubsStats();

        // display data
        System.out.println(oneSubsStats.asStringOnePeriod(0));

        // check total for each metric of all services
        for (int mtr = 0; mtr < 5; mtr++) {
            // check each period
            for (int prdIndex = 0; prdIndex < TAAdapter.numPeriods; prdIndex++) {
                // check each IP Type
                for (int ipType : TAAdapter.ipTypes) {
                    // check each package id
                    long value = 0;
                    for (int pkgId = 0; pkgId < (TAAdapter.numOfPackages-1); pkgId++) {
                        // sum up all consumption of all services
                        for (int svc = 0; svc < (TAAdapter.numServices-1); svc++) {
                            long consumption = oneSubsStats.getConsumption(prdIndex, svc, pkgId, ipType, mtr);
                            value += consumption;
                        }

                        // now compare to the (All Services)
                        long consumption = oneSubsStats.getConsumption(prdIndex,
                                TAAdapter.internalAllServicesIndex,
                                TAAdapter.internalAllPackagesIndex,
                                TAAdapter.internalAllIpTypesIndex, mtr);
                        assertEquals(value, consumption);
                    }
                }
            }
        }
    }

    public void testAsStringOnePeriod() {
        OneSubsStats oneSubsStats = new OneSubsStats();

        // add some data
        addData(oneSubsStats, 0, 2, 3, 5, 6);
        addData(oneSubsStats, 1, 16, 15, 13, 12);

        // check all services of period 0
        String asStringOnePeriod0 = oneSubsStats.asStringOnePeriod(0);
        // Service 0 gets 2;3;5;6 and service 1 gets 16;15;13;12 (volUp, volDown, sessions,
        // seconds; combined is not printed), so the leading all-services group is 2+16, 3+15,
        // 5+13, 6+12 = 18 each, followed by one group for each of the 32 services.
        assertEquals(
                "18;18;18;18,2;3;5;6,16;15;13;12,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0",
                asStringOnePeriod0);

        // check all services of period 1
        String asStringOnePeriod1 = oneSubsStats.asStringOnePeriod(1);
        // addData writes each sample into every period, so period 1 prints the same text as period
        // 0.
        assertEquals(
                "18;18;18;18,2;3;5;6,16;15;13;12,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0",
                asStringOnePeriod1);

        // add some more data again
        addRandomData(oneSubsStats, 10);
    }

    public void testGetConsumption() {
        OneSubsStats oneSubsStats = new OneSubsStats();
        int svc1 = 17;
        int svc2 = 27;

        // add some data
        addData(oneSubsStats, svc1, 2, 3, 5, 6);
        addData(oneSubsStats, svc1, 2, 3, 5, 6);
        addData(oneSubsStats, svc1, 2, 3, 5, 6);
        addData(oneSubsStats, svc2, 16, 15, 13, 12);
        addData(oneSubsStats, svc2, 16, 15, 13, 12);
        addData(oneSubsStats, svc2, 16, 15, 13, 12);

        // Each service gets three identical samples: svc1 combined is (2+3)*3 = 15 and its seconds
        // (metric 4) are 6*3 = 18; svc2 sessions (metric 3) are 13*3 = 39.
        assertEquals(15, oneSubsStats.getConsumption(0, svc1, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex, 2));
        assertEquals(18, oneSubsStats.getConsumption(1, svc1, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex, 4));
        assertEquals(39, oneSubsStats.getConsumption(1, svc2, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex, 3));
    }

    public void testLong() {
        OneSubsStats oneSubsStats = createRandomSubsStats();

        // add some data
        addData(oneSubsStats, 5, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Short.MAX_VALUE, Short.MAX_VALUE);
        // Period 0 combined includes 2 * Integer.MAX_VALUE plus the random data, beyond int range,
        // so the counter has to be held as a long to pass.
        long vol = oneSubsStats.getConsumption(0, TAAdapter.internalAllServicesIndex, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex, 2);
        assertTrue("vol=" + vol, vol > Integer.MAX_VALUE);

        // another test, volume only
        OneSubsStats oneSubsStats2 = new OneSubsStats();
        addData(oneSubsStats2, 5, 36507221999L, 66571993057L, Short.MAX_VALUE, Short.MAX_VALUE);
        long volUp2 = oneSubsStats2.getConsumption(0, TAAdapter.internalAllServicesIndex, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex, 2);
        // The expected total is 36507221999 + 66571993057 = 103079215056, each input already above
        // int range.
        assertTrue("volUp=" + volUp2, volUp2 == (36507221999L + 66571993057L));

    }

    public void testMaxServices() {
        OneSubsStats oneSubsStats = new OneSubsStats();
        // fill all services with consumption
        for (int svc = 0; svc < (TAAdapter.numServices-1); svc++) {
            // Service svc gets val = svc + 1, so its combined volume is val*2 + val*7 = 9*val.
            int val = svc + 1;
            addData(oneSubsStats, svc, val * 2, val * 7, val * 17, val * 31);
        }

        // display data
        System.out.println(oneSubsStats.asStringOnePeriod(1));

        // check total
        long actualTotal = oneSubsStats.getConsumption(TAAdapter.numPeriods - 1,
                TAAdapter.internalAllServicesIndex, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex,
                2);
        // The sum of 9*val for val 1 to 32 is 9 * 32 * 33 / 2 = 4752, written with numServices 33
        // as 9 * (33 - 1) * 33 / 2.
        int expectedTotal = 9 * (TAAdapter.numServices - 1) * TAAdapter.numServices /2;
        assertEquals(expectedTotal, actualTotal);
    }

    public void testMemoryUsage() {
        // Passes when the estimated number of records fits in the heap without an
        // OutOfMemoryError.
        createMaxStats();
    }

    public void testOneSubsStats() {
        // create the object
        OneSubsStats oneSubsStats = new OneSubsStats(); // no consumption in any period, service, etc...

        // check total
        long totalVol = oneSubsStats.getConsumption(TAAdapter.numPeriods - 1,
                TAAdapter.internalAllServicesIndex,
                TAAdapter.internalAllPackagesIndex,
                TAAdapter.internalAllIpTypesIndex,
                2);
        // A new record reads 0 for the all-services combined total before any data is added.
        assertTrue(totalVol == 0);
    }

    public void testReadWriteExternal() throws Exception {
        // Only period 1 is written out for display and compared after the round trip.
        int prdIndex = 1;

        // create the object
        OneSubsStats subsStatsToWrite = createRandomSubsStats();

        // print the object
        System.out.println(subsStatsToWrite.asStringOnePeriod(prdIndex));

        // Serialize to a byte array
        byte[] byteArray = toByteArray(subsStatsToWrite);

        // Deserialize from a byte array
        OneSubsStats subsStatsToRead = fromByteArray(byteArray);

        // check each IP Type
        for (int ipType : TAAdapter.ipTypes) {
            // print object to make sure it contains the same data
            System.out.println(subsStatsToRead.asStringOnePeriod(prdIndex));

            // check each package id
            for (int pkgId = 0; pkgId < (TAAdapter.numOfPackages-1); pkgId++) {
                // The loop includes the all-services slot at index 32 alongside services 0 to 31.
                for (int svc = 0; svc < TAAdapter.numServices; svc++) {
                    // check each metric
                    for (int mtr = 0; mtr < 5; mtr++) {
                        long consumption1 = subsStatsToWrite.getConsumption(prdIndex, svc, pkgId, ipType, mtr);
                        long consumption2 = subsStatsToRead.getConsumption(prdIndex, svc, pkgId, ipType, mtr);
                        assertEquals("comparing period " + prdIndex +
                                    ", service " + svc + ", metric " + mtr + ", " 
                                    + consumption1 + " == " + consumption2 + " ?"
                                , consumption1, consumption2);
                    }
                }
            }
        }

        // now check the "All services" counter
        // check each metric
        for (int mtr = 0; mtr < 5; mtr++) {
            // The totals across all services, packages and ip types must also survive
            // serialization for each metric.
            long consumption1 = subsStatsToWrite.getConsumption(prdIndex, TAAdapter.internalAllServicesIndex,
                    TAAdapter.internalAllPackagesIndex,
                    TAAdapter.internalAllIpTypesIndex, mtr);
            long consumption2 = subsStatsToRead.getConsumption(prdIndex, TAAdapter.internalAllServicesIndex,
                    TAAdapter.internalAllPackagesIndex,
                    TAAdapter.internalAllIpTypesIndex, mtr);
            assertEquals("comparing period " + prdIndex +
                    ", service " + TAAdapter.internalAllServicesIndex + ", metric " + mtr + ", " 
                    + consumption1 + " == " + consumption2 + " ?"
                , consumption1, consumption2);
        }
    }

    public void testWeekSimulation() {
    }

    public void testZeroConsumption() {
        OneSubsStats oneSubsStats = createRandomSubsStats();
        assertNotSame("0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0", oneSubsStats.asStringOnePeriod(0));
        oneSubsStats.zeroConsumption(0);
        // Period 0 becomes 33 zero groups: the all-services slot first, then services 0 to 31.
        assertEquals("0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0", oneSubsStats.asStringOnePeriod(0));

        assertNotSame("0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0", oneSubsStats.asStringOnePeriod(1));
        // Period 1 was untouched by zeroing period 0 and is only cleared now.
        oneSubsStats.zeroConsumption(1);
        assertEquals("0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0,0;0;0;0", oneSubsStats.asStringOnePeriod(1));
    }

    /** A subscriber seen in more packages than num_packages counts gets a slot for each. */
    public void testMorePackagesThanConfigured() {
        // These static settings are changed for this test alone and put back in the finally block
        // so later tests see the setUp configuration.
        boolean aggPackageLevel = TAAdapter.aggPackageLevel;
        int numOfPackages = TAAdapter.numOfPackages;
        int avgPkgs = TAAdapter.avgPkgs;
        TAAdapter.aggPackageLevel = true;
        TAAdapter.numOfPackages = 1;
        TAAdapter.avgPkgs = 1;
        try {
            OneSubsStats oneSubsStats = new OneSubsStats();
            // the first package fills the memory bank to its max size
            for (int pkg = 7; pkg <= 8; pkg++) {
                for (int svc = 0; svc < TAAdapter.numServices; svc++) {
                    // volDown is set to the package number, so reading metric 1 (volDown) of
                    // service 5 in period 1 returns 8 for package 8 and 7 for package 7, showing
                    // both packages kept separate counters although numOfPackages is 1.
                    oneSubsStats.addData(svc, 1, pkg, 3, 4, 5, pkg, 0);
                }
            }
            assertEquals(8, oneSubsStats.getConsumption(1, 5, 8, 0, 1));
            assertEquals(7, oneSubsStats.getConsumption(1, 5, 7, 0, 1));
        } finally {
            TAAdapter.aggPackageLevel = aggPackageLevel;
            TAAdapter.numOfPackages = numOfPackages;
            TAAdapter.avgPkgs = avgPkgs;
        }
    }

    private void addData(OneSubsStats oneSubsStats, int svc, long volUp, long volDown,
                            long sessions, long seconds) {
        // Each sample goes to its service and to the all-services slot, so the slot always equals
        // the sum over the services filled through this helper.
        long volCombined = volUp + volDown;
        oneSubsStats.addData(svc, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex);
        oneSubsStats.addData(TAAdapter.internalAllServicesIndex, volUp, volDown, volCombined, sessions, seconds, TAAdapter.internalAllPackagesIndex, TAAdapter.internalAllIpTypesIndex);
    }

    private void addRandomData(OneSubsStats oneSubsStats, int maxActiveSvcs) {
        // choose the active number of services in this random addition
        // which cannot exceed (max number of services-1) to avoid (numServices-1)==(numServices),
        // which is taken as an indication for the "all svcs" counter
        long activeSvcs = random(maxActiveSvcs-1) + 1;
        for(int i=0; i < activeSvcs; i++) {
            // decide which service
            int svc = (int) random(TAAdapter.numServices-1);
            addRandomDataToService(oneSubsStats, svc);
        }
    }

    private void addRandomDataToService(OneSubsStats oneSubsStats, int svc) {
        // make sure val is at least 0xFFFF
        final long baseMetricValue = 286331L;

        // randomly add traffic to metrics of this service
        long volUp = random(baseMetricValue * 200);
        // Each value is drawn from zero up to just below its bound: volUp below 57266200, volDown
        // below 114532400, sessions below 286331 and seconds below 5726620.
        long volDown = random(baseMetricValue * 400);
        long sessions = random(baseMetricValue);
        long seconds = random(baseMetricValue * 20);

        // add some data
        addData(oneSubsStats, svc, volUp, volDown, sessions, seconds);
    }

    private ArrayList<OneSubsStats> createMaxStats() {
        // how many subscribers can we stash in memory?
        int numOfRecords = getEstimatedMaxSubs();

        // create that many records
        ArrayList<OneSubsStats> subsList = createSubsList(numOfRecords);

        // randomize them with data
        fillSubsListWithRandomData(subsList, 10, true);

        return subsList;
    }

    private OneSubsStats createRandomSubsStats() {
        // create the object
        OneSubsStats oneSubsStats = new OneSubsStats();

        // fill with random data
        addRandomData(oneSubsStats, 10);

        return oneSubsStats;
    }

    private ArrayList<OneSubsStats> createSubsList(int numSubs) {
        System.out.println("creating " + numSubs + " records");
        // Records start empty; filling them is a separate pass so the creation and filling
        // progress can be printed apart.
        ArrayList<OneSubsStats> subsList = new ArrayList<OneSubsStats>();
        for (int idx = 0; idx < numSubs; idx++) {
            printProgress(idx, numSubs);

            // create that big list of records
            subsList.add(new OneSubsStats());
        }

        return subsList;
    }

    private void fillSubsListWithRandomData(ArrayList<OneSubsStats> subsList, int maxActiveSvcs, boolean randomizeServiceId) {
        int size = subsList.size();
        System.out.println("filling " + size + " records with random data");
        for (int idx = 0; idx < size; idx++) {
            // print progress
            printProgress(idx, size);

            // get the next record
            OneSubsStats oneSubsStats = subsList.get(idx);

            // randomize it
            if (randomizeServiceId) {
                addRandomData(oneSubsStats, maxActiveSvcs);
            } else {
                // Without randomized services every record gets exactly one sample on service 9.
                addRandomDataToService(oneSubsStats, 9);
            }
        }
    }

    private OneSubsStats fromByteArray(byte[] byteArray) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        PeriodAwareObjectInputStream ois = new PeriodAwareObjectInputStream(bais);
        ois.close();
        // Reads back the one object that toByteArray wrote.
        return (OneSubsStats) ois.readObject();
    }

    private int getEstimatedMaxSubs() {
        // estimated bytes needed per subscriber (about 475 with the package and ip-type stats)
        final int memBytesPerSubs = 600;

        // max heap size in bytes
        long maxMemory = Runtime.getRuntime().maxMemory();

        // so how many subscribers can we stash in memory?
        long numOfRecordsLong = maxMemory / memBytesPerSubs;
        // Records are estimated at 600 bytes each. For example, a 256 MiB heap gives 268435456 /
        // 600 = 447392 records.
        int numOfRecords = (int) numOfRecordsLong;
        final int megaBytes = 1024 * 1024;
        // The value printed is the maximum heap size, not the currently free amount.
        System.out.println("free memory is " + maxMemory / megaBytes + "m");

        return numOfRecords;
    }

    private void printProgress(int idx, int max) {
        // max must be at least 10, since otherwise max / 10 is 0 and the modulo throws
        // ArithmeticException; for 447392 records an index is printed every 44739 steps plus the
        // last one.
        if((idx % (max / 10)) == 0 || ((idx+1) == max)) {
            System.out.print(idx + "...");
        }
        if((idx+1) == max) {
            System.out.println ("done.");
        }
    }

    private long random(long number) {
        // Math.random() is in [0, 1), so the truncated result lies in 0 to number-1 for positive
        // number, and is 0 when number is 0.
        return (long) (Math.random() * number);
    }

    /**
     * Serialize a OneSubsStats object to a byte array.
     *
     * @param subsStatsToWrite OneSubsStats object to be serialized
     * @return a byte array
     * @throws IOException in case of I/O error
     */
    private byte[] toByteArray(OneSubsStats subsStatsToWrite) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is given 0 and the package list map that setUp built for each period.
        PeriodAwareObjectOutputStream paoos = new PeriodAwareObjectOutputStream(baos, 0, TAAdapter.packageListMap);
        paoos.writeObject(subsStatsToWrite);
        // Closing before toByteArray pushes any buffered object data into baos.
        paoos.close();
        return baos.toByteArray();
    }

    private void zeroSubsListConsumption(ArrayList<OneSubsStats> allStats, int prdIndex) {
        // Clears one period in every record of the list, the bulk form of zeroConsumption.
        System.out.println("resetting period " + prdIndex + " in " + allStats.size() + " records ");
        for (OneSubsStats oneSubsStats : allStats) {
            oneSubsStats.zeroConsumption(prdIndex);
        }
    }
}
