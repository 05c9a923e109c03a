/*
 * Builds top-subscriber rows and cumulative consumption-versus-subscribers rows for one
 * aggregation period, and writes them to database tables through DbInserter objects. The
 * constructor parses the table configuration and fills two inserter arrays indexed by aggregation
 * period, one for top-subscriber tables and one for cumulative tables, with the last slot used for
 * peak tables. Callers set the period, period length, record source and timestamp, then call
 * insertCumulForAllMetricsAndService. That call sorts subscribers by one metric, writes the top N
 * rows, and may also write cumulative-curve rows. Settings come from static fields filled by
 * loadCumulativeConfig. The static allServiceSubsMap is shared by all instances and replaced by
 * each constructor, and it keeps per-service breakdown rows from being written twice.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.RdrsConfParser;
import com.cisco.scmscm.db.DbInserter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/***
 * report of consumption vs. number of users.
 * called "cumulative" because the input source data are the ordered
 * subscribers of a given metric in the generated period.
 */
public class CumulDistReport {
	private static final Logger logcat = Logger.getLogger(CumulDistReport.class);

	// aggregation-period indices for which the cumulative report is activated
	protected static Vector<String> activateForPeriods;

	/**
	 * cumulative reports are enabled
	 * default value is enabled
	 *
	 */
	protected static boolean cumulativeEnabled;

	/**
	 * number of scale points of the cumulative report
	 */
	protected static int scalePoints;

	/**
	 * whether we should scale the x axis logarithmically
	 */
	protected static boolean scaleTypeLogarithmic;

	/**
	 * whether we should generate a report per-service
	 */
	private static boolean generatePerService;

	// --------------------------------------------------------
	// default values of the configuration properties
	//

	private static final boolean DEFAULT_ENABLED = true;
	/**
	 * Used by loadCumulativeConfig whenever the "cumulative" section lacks the matching key.
	 */
	private static final int DEFAULT_SCALE_POINTS = 100;
	private static final boolean DEFAULT_SCALE_TYPE_LOGARITHMIC = true;
	private static final boolean DEFAULT_GENERATE_PER_SERVICE = false;

	// identifier of this report object
	private int objectId;

	// the aggregation period to which this report's results refer to
	private int aggPeriodId;

	// the duration of one aggregation block represented by the aggPeriodId
	private int aggPeriodLength;

	// the source record of this report
	private int recordSource;

	/**
	 * Written into every top and cumulative row at the time the row is built, so setTimestamp must
	 * run before any insert call.
	 */
	private Timestamp timestamp;

	/**
	 * Builds cumulative rows. The constructor installs a TopperDbRowBuilder, and insertRecord
	 * calls it only after mapping internal "all" indices to the values stored in the table.
	 */
	DbRowBuilder dbRowBuilder;

	/**
	 * Turns one point of the cumulative curve, plus its service, package and IP-type key, into a
	 * column array for a cumulative table.
	 */
	interface DbRowBuilder {
		Object[] buildDbRow(int serviceId, int cumulativeMetricId, long cumulativeConsumption, int subscribers,
				int totalSubscribers, long totalConsumption, long lastSubsConsumption, int packageId, int ipType);
	}

	/**
	 * Inner, non-static class that reads the enclosing report's aggPeriodId, recordSource,
	 * timestamp and aggPeriodLength each time a row is built, so setter changes apply to later
	 * rows.
	 */
	class TopperDbRowBuilder implements DbRowBuilder {
		@Override
		public Object[] buildDbRow(int serviceId, int cumulativeMetricId, long cumulativeConsumption,
				int subscribers, int totalSubscribers, long totalConsumption, long lastSubsConsumption, int packageId,
				int ipType) {
			// Period, source, timestamp and length come from the outer report's fields rather than
			// from the arguments; recordSource and aggPeriodLength are autoboxed into the Integer
			// parameters.
			return createDbRow(aggPeriodId, recordSource, timestamp, aggPeriodLength, cumulativeConsumption,
					serviceId, cumulativeMetricId, subscribers, totalSubscribers, totalConsumption, lastSubsConsumption,
					packageId, ipType);
		}

		/**
		 * The array is sized by the cumulative inserter for this period. That slot must be
		 * non-null, and its table needs at least twelve columns, or the writes below throw.
		 */
		private Object[] createDbRow(final int aggPeriodIndex, Integer recSource, Timestamp timestamp,
				Integer aggLength, long consumption, Object valSvc, Object valMtr, int subscribers,
				int totalSubscribers, long totalConsumption, long lastSubsConsumption, int packageId, int ipType) {
			// Equivalent to new Object[n], where n is the column count of the cumulative table for
			// this period.
			Object vals[] = (Object[]) Array.newInstance(Object.class, cumulInserters[aggPeriodIndex].getNumColumns());

			vals[0] = recSource; // columnSource
			vals[1] = valMtr; // columnMetric
			vals[2] = valSvc; // columnService
			vals[3] = timestamp; // columnTimestamp
			vals[4] = aggLength; // columnPeriod
			vals[5] = subscribers; // columnSubscribers
			vals[6] = consumption; // columnConsumption
			// Columns 7 to 11 hold the totals, the consumption of the last subscriber counted, and
			// the already-mapped package and IP type.
			vals[7] = totalSubscribers;
			vals[8] = totalConsumption;
			vals[9] = lastSubsConsumption;
			vals[10] = packageId;
			vals[11] = ipType;

			return vals;
		}
	}

	// DB inserters indexed by aggregation period; the last slot may hold the peak-data inserter
	protected DbInserter[] cumulInserters;
	/**
	 * Top-subscriber (non-cumulative) inserters by aggregation period, with peak data in the last
	 * slot; slots with no configured table stay null.
	 */
	protected DbInserter[] inserters;
	/**
	 * Parsed application and template configuration; it also supplies the connection info that
	 * createDbInserter gives each DbInserter.
	 */
	private RdrsConfParser tablesConf;

	/**
	 * loads the parameters of this report type from the configuration
	 *
	 * @param confFile the configuration to read from
	 */
	protected static void loadCumulativeConfig(ConfFile confFile) {
		// All keys are read from the "cumulative" section, and the defaults above apply when a key
		// is absent.
		cumulativeEnabled = confFile.getBooleanParam("cumulative", "active", DEFAULT_ENABLED);
		scalePoints = confFile.getIntParam("cumulative", "scale_points", DEFAULT_SCALE_POINTS);
		scaleTypeLogarithmic = confFile.getBooleanParam("cumulative", "scale_type_logarithmic",
				DEFAULT_SCALE_TYPE_LOGARITHMIC);
		// No default is given; isEnabledForAggPeriod calls contains on this list, so
		// loadCumulativeConfig must run before it.
		activateForPeriods = confFile.getPropertyList("cumulative", "activate_for_periods");
		generatePerService = confFile.getBooleanParam("cumulative", "generate_per_service", DEFAULT_GENERATE_PER_SERVICE);
	}

	/**
	 * Maps a subscriber name to the breakdown keys already written for it. It is static, and each
	 * constructor replaces it, so creating a report forgets what earlier reports wrote.
	 */
	public static Map<String, HashMap<SvcMetric, SvcMetric>> allServiceSubsMap;

	/**
	 * Order matters: the row builder and map are set up first, then initDB reads TAAdapter's
	 * static paths and sizes, which must already be set.
	 */
	public CumulDistReport() {
		dbRowBuilder = new TopperDbRowBuilder();
		allServiceSubsMap = new HashMap<String, HashMap<SvcMetric, SvcMetric>>();

		initDB();
	}

	/**
	 *
	 * @return the identifier of this report object
	 */
	public int getObjectId() {
		return objectId;
	}

	/**
	 * sets the identifier of this report object
	 *
	 * @param objectId the new identifier
	 */
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	private void initDB() {
		// Both arrays have one slot per period. A period whose table is missing keeps a null slot,
		// and an insert for that period then throws NullPointerException.
		inserters = new DbInserter[TAAdapter.numPeriods];
		cumulInserters = new DbInserter[TAAdapter.numPeriods];

		String templateDir = TAAdapter.configDir + File.separator + TAAdapter.dbTemplateDir;

		logcat.debug("init - creating dbtables conf parser");
		tablesConf = new RdrsConfParser();

		// Parse failures are only logged; the loop below still walks whatever tables the parser
		// holds.
		try {
			logcat.debug("init - calling init from template on teblesConf");
			tablesConf.initFromAppConf(TAAdapter.configDir + File.separator + TAAdapter.appConfDir,
					TAAdapter.appConfFile, TAAdapter.appDtdFile);
			tablesConf.initFromTemplate(templateDir, TAAdapter.dbTemplateFile);
		} catch (Exception e1) {
			logcat.error("TAAdapter  init () - got Exception at initDB() ", e1);
		}

		logcat.debug("init - associating tags with table configs");

		// create array of dbinserters. each inserter is for a different table.

		Iterator iter = tablesConf.getTablesIterator();

		while (iter.hasNext()) {
			DBTable spec = (DBTable) iter.next();

			// An aggperiod of -1 marks a table not tied to any aggregation period, so no inserter
			// is opened for it.
			boolean isNotAggTable = (spec.getAggperiod() == -1);
			if (isNotAggTable) {
				logcat.debug("init - skipping dbInserter for table " + spec.getDbtabname()
						+ " - aggperiod=-1 indicates non-agg table");
				continue;
			}

			try {
				logcat.debug("init - creating dbInserter for table " + spec.getDbtabname());
				String jarLocationDir = TAAdapter.configDir + File.separator + TAAdapter.dbTemplateDir;
				// The inserter is opened before its slot is chosen; one that fits no slot is
				// closed below.
				DbInserter inserter = createDbInserter(spec, jarLocationDir);

				// The presence of the "cumulative" option, not its value, sends the inserter to
				// cumulInserters.
				boolean isCumulative = spec.getOptions().containsKey("cumulative");

				int insIdx = -1;
				insIdx = spec.getAggperiod();

				if (isCumulative) {
					// cumulative tables have an aggperiod and might also have an aggperiod -2

					if ((insIdx == -2) && (TAAdapter.peakAggrIndex > -1)) {
						// With numPeriods of 5, the peak table goes to slot 4, and that index is
						// published in TAAdapter.peakCumulDbInserterIndex.
						insIdx = cumulInserters.length - 1; // use last element in array for peak data
						TAAdapter.peakCumulDbInserterIndex = insIdx;
					}

					// Any other aggperiod is used directly as an array index; one not below
					// TAAdapter.numPeriods, or a peak table without peak hours, is closed.
					if (insIdx > -2 && insIdx < cumulInserters.length) {
						cumulInserters[insIdx] = inserter;
					} else {
						// No slot will hold this inserter, so it is closed here.
						inserter.close();
					}

				} else {
					// non-cumulative tables have an aggperiod and might also have an aggperiod -2

					if ((insIdx == -2) && (TAAdapter.peakAggrIndex > -1)) {
						insIdx = inserters.length - 1; // use last element in array for peak data
						// Same peak mapping as the cumulative branch, published in
						// TAAdapter.peakDbInserterIndex.
						TAAdapter.peakDbInserterIndex = insIdx;
					}

					if (insIdx > -2 && insIdx < inserters.length) {
						inserters[insIdx] = inserter;
					} else {
						// Out-of-range or unmapped peak tables are closed so nothing keeps them
						// open.
						inserter.close();
					}
				}
			} catch (Exception e) {
				// A failure affects only this table; the remaining tables are still processed.
				logcat.error("init - got Exception, not dealing with table  " + spec.getDbtabname(), e);
			}

		} // while
	}

	/**
	 * create a new database inserter, and reattempt to do so on failures until
	 * TAAdapter.connectionTimeout expires. if TAAdapter.connectionTimeout
	 * is 0, there are no reattempts upon failures.
	 *
	 * @param spec - DBTable describing the database insertion
	 * @param jarLocationDir - String location where we load db drivers from
	 * @return new DbInserter
	 *
	 * @throws SQLException - if the inserter cannot be created
	 * @throws IOException - if the inserter cannot be created
	 * @throws InterruptedException - if thread was interrupted while sleeping
	 * @throws Exception - if failure to build DbInserter does not satisfy conditions to be retried
	 */
	private DbInserter createDbInserter(DBTable spec, String jarLocationDir)
			throws SQLException, IOException, InterruptedException, Exception {
		DbInserter inserter;

		// The timeout is in seconds. For example, with a 60 s timeout and a 10 s wait, failures
		// are retried only while less than 50 s have passed, so no sleep runs past the deadline.
		if (TAAdapter.connectionTimeout != 0L) {
			long whenToStopMillis = System.currentTimeMillis() + 1000 * TAAdapter.connectionTimeout;

			while (true) {
				try {
					inserter = new DbInserter(spec, tablesConf.getDbInfo(), TAAdapter.dbOperationsTimeout,
							jarLocationDir, 0, 0, 0, TAAdapter.blockingConnects);
					logcat.debug("created inserter for " + spec.getDbtabname());
					break;
				} catch (Exception e) {
					// Retries only if one more wait still ends before the deadline; otherwise the
					// last exception is passed to the caller.
					if (System.currentTimeMillis() < (whenToStopMillis - 1000 * TAAdapter.connectionWaitPeriod)) {
						logcat.debug("caught exception in DB connection - continuing looping on " + spec.getDbtabname(), e);
						// An interrupt during this sleep propagates as InterruptedException and
						// ends the attempts.
						Thread.sleep(1000 * TAAdapter.connectionWaitPeriod);
						continue;
					} else {
						throw e;
					}
				}
			}
		} else {
			// A zero timeout means a single attempt, and any failure propagates at once.
			inserter = new DbInserter(spec, tablesConf.getDbInfo(), TAAdapter.dbOperationsTimeout,
					jarLocationDir, 0, 0, 0, TAAdapter.blockingConnects);
		}

		return inserter;
	}

	/**
	 *
	 * @param allStats
	 * @param taadapter
	 * @param serviceId
	 * @param processCumul
	 * @param packageId
	 * @param ipType
	 * @param metricId
	 * @return true on success, false if an exception occurred
	 */
	protected boolean insertCumulForAllMetricsAndService(SubStatsCollection allStats, TAAdapter taadapter,
			int serviceId, boolean processCumul, int packageId, int ipType, final int metricId) {
		// aggPeriodId must already be set, since it indexes the per-period top-entry counts.
		int numTopEntries = TAAdapter.numTopEntriesArr[aggPeriodId];

		try {
			// process the given metric of this service
			insertCumulForMetricAndService(allStats, taadapter, metricId, serviceId, packageId, ipType, processCumul,
					numTopEntries);

			// for metric 2 also insert the total-subscribers row
			if (metricId == 2) {
				// Only metric 2 gets this extra row; it records the known-subscriber count under
				// metric 5.
				LinkedList<Object[]> toBeInsertedTops = insertAllSubsToDB(allStats, serviceId, packageId, ipType);
				// The total row goes to the top-subscriber table of this period, not to the
				// cumulative table.
				insertToppersToDb(inserters[aggPeriodId], toBeInsertedTops, toBeInsertedTops.size());
			}

			return true;
		} catch (Exception e) {
			// Any failure is printed and reported as false. Rows already committed by earlier
			// inserts in this call are not rolled back here.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lays out one top-subscriber row. Its size comes from the top-subscriber table of the given
	 * period, which needs at least nine columns.
	 */
	Object[] createTopsRowObjArray(Integer recSource, Timestamp timestamp, int aggPeriodIndex, Integer aggLength,
			String sub, long consumption, Object valSvc, Object valMtr, Object valPkg, Object valIpType) {
		Object vals[] = (Object[]) Array.newInstance(Object.class, inserters[aggPeriodIndex].getNumColumns());

		vals[0] = recSource; // columnSource
		vals[1] = valMtr; // columnMetric
		vals[2] = valSvc; // columnService
		vals[3] = timestamp; // columnTimestamp
		vals[4] = aggLength; // columnPeriod
		vals[5] = sub; // columnSubscriber
		vals[6] = consumption; // columnConsumption
		vals[7] = valPkg; // columnPackage
		vals[8] = valIpType; // columnIpType

		return vals;
	}

	/**
	 * create a single row containing the number of subscribers (SUBS)
	 * with data in this aggPeriod and service.
	 *
	 * @param allStats
	 * @param service
	 * @param packageId
	 * @param ipType
	 * @return the rows to be inserted
	 */
	private LinkedList<Object[]> insertAllSubsToDB(SubStatsCollection allStats, int service, int packageId, int ipType) {
		// Returns a one-row list holding the total-subscriber row for this service, package and IP
		// type.
		LinkedList<Object[]> toBeInsertedTops = new LinkedList<Object[]>();

		Integer recSource = new Integer(0);
		Integer aggLength = null;

		// calculate aggregation length
		if (aggPeriodId != TAAdapter.peakAggrIndex) {
			aggLength = new Integer(TAAdapter.aggLengths[aggPeriodId]);
		} else {
			aggLength = new Integer(TAAdapter.peakAggLength);
		}

		Object valSvc = null;
		Object valPkg = null;
		Object valIpType = null;

		// Internal "all" indices are translated into the values stored in the table.
		if (service == TAAdapter.internalAllServicesIndex) {
			valSvc = new Integer(TAAdapter.allServicesIndex);
		} else {
			valSvc = new Integer(service);
		}

		if (packageId == TAAdapter.internalAllPackagesIndex) {
			valPkg = new Integer(TAAdapter.allPackagesIndex);
		} else {
			valPkg = new Integer(packageId);
		}

		// ipType is a position in TAAdapter.ipTypes. The "all" case is the position of
		// internalAllIpTypesIndex; any other position stores that list element.
		if (ipType == TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)) {
			valIpType = new Integer(TAAdapter.allIpTypesIndex);
		} else {
			valIpType = (Object) TAAdapter.ipTypes.get(ipType);
		}

		// The subscriber count is widened to long so it fits the consumption column.
		long consumption = (long) allStats.getNumKnownSubs();
		// Metric 5 is fixed for this row, whatever metric the caller processed.
		Object valMtr = 5;
		Object vals[] = createTopsRowObjArray(recSource, timestamp, aggPeriodId, aggLength, TAAdapter.nameOfTotalSub,
				consumption, valSvc, valMtr, valPkg, valIpType);
		toBeInsertedTops.add(vals);

		return toBeInsertedTops;
	}

	/**
	 * Orders subscriber names ascending by their statistic for one period, service, package, IP
	 * type and metric.
	 */
	private Comparator<String> createSubsRecComparator(final SubStatsCollection allStats, final int periodId,
			final int serviceId, final int packageId, final int ipType, final int metricId) {
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				long o1Stats = allStats.getSubsRec(o1).getStats(periodId, serviceId, packageId, ipType, metricId);
				long o2Stats = allStats.getSubsRec(o2).getStats(periodId, serviceId, packageId, ipType, metricId);
				// Compares with < and == instead of subtracting, so two far-apart long values
				// cannot overflow into a wrong sign.
				return (o1Stats < o2Stats) ? -1 : (o1Stats == o2Stats) ? 0 : 1;
			}
		};

		return comparator;
	}

	/**
	 * Extracts a list of subscribers sorted by the given comparator.
	 *
	 * @param allStats
	 * @param comparator
	 * @return the sorted subscriber names
	 */
	private List<String> getSortedSubsList(SubStatsCollection allStats, Comparator<String> comparator) {
		// A copy is sorted, so the collection's own name list is not reordered.
		List<String> subscNames = new ArrayList<String>(allStats.getAllSubsNames());

		// Collections.sort is stable, so subscribers with equal consumption keep their original
		// relative order.
		Collections.sort(subscNames, comparator);

		return subscNames;
	}

	/**
	 * Convenience overload that sorts by the statistic of one key.
	 */
	private List<String> getSortedSubsList(SubStatsCollection allStats, int periodId, int serviceId, int packageId,
			int ipType, final int metricId) {
		Comparator<String> comparator = createSubsRecComparator(allStats, periodId, serviceId, packageId, ipType,
				metricId);

		return getSortedSubsList(allStats, comparator);
	}

	/**
	 * Builds the cumulative curve. It walks subscribers from highest to lowest consumption, keeps
	 * a running sum, and emits rows at the points the stepper selects. The curve is preceded by a
	 * starting point with zero subscribers and zero consumption.
	 */
	private LinkedList<Object[]> insertCumulForMetric(final SubStatsCollection allStats, final int metricId, int serviceId,
			int packageId, int ipType, final List<String> subscribersSortedList) {
		LinkedList<Object[]> toBeInserted = null;

		toBeInserted = new LinkedList<Object[]>();

		long cumulativeConsumption;

		// If the all-subscribers total is zero or less, an empty list is returned and nothing is
		// written.
		long totalUsage = allStats.allSubsRec.getStats(aggPeriodId, serviceId, packageId, ipType, metricId);
		int totalNumOfSubs = allStats.getNumKnownSubs();

		if (totalUsage > 0) {
			cumulativeConsumption = 0;

			int subsIdx = 0;
			// The loop indexes the sorted list with getNumKnownSubs, so that count must not exceed
			// the number of names returned by getAllSubsNames.
			int totalSubscribers = allStats.getNumKnownSubs();
			long totalConsumption = allStats.getAllSubsConsumption(aggPeriodId, serviceId, packageId, ipType, metricId);
			long subsConsumption = 0;

			// we create one record way before the others, which isn't part of the stepping
			insertRecord(toBeInserted, serviceId, metricId, cumulativeConsumption, subsIdx, totalSubscribers,
					totalConsumption, subsConsumption, packageId, ipType);

			// Given the subscriber count, the stepper decides at which counts a curve point is
			// written.
			CumulDistReportStepper stepper = new CumulDistReportStepper(totalNumOfSubs);

			for (subsIdx = 1; subsIdx <= totalNumOfSubs; ++subsIdx) {
				// The list is ascending, so the first step reads the last name. For example, names
				// [c,b,a] with consumption 20, 30, 50 give running sums 50, 80 and 100 at
				// subscriber counts 1, 2 and 3.
				SubsRec subsRec = allStats.getSubsRec(subscribersSortedList.get(totalNumOfSubs - subsIdx));

				subsConsumption = subsRec.getStats(aggPeriodId, serviceId, packageId, ipType, metricId);
				// The current subscriber's own value becomes the lastSubsConsumption column of any
				// row written at this step.
				cumulativeConsumption += subsConsumption;

				if (stepper.isReportingStep(subsIdx)) {
					insertRecord(toBeInserted, serviceId, metricId, cumulativeConsumption, subsIdx, totalSubscribers,
							totalConsumption, subsConsumption, packageId, ipType);
				}
			}

			// The count includes the zero-subscriber starting row.
			logcat.info("cumulative report data: " + toBeInserted.size() + " records to be inserted");
		} else {
			logcat.info("zero usage, skipping");
		}

		return toBeInserted;
	}

	/**
	 * Writes one row for each of the heaviest subscribers, up to numTopEntries. For the
	 * all-services, all-packages, all-IP-types query, each top subscriber is also expanded into
	 * per-service rows.
	 */
	private LinkedList<Object[]> insertTopsToDB(SubStatsCollection allStats, int metricId, int service, int packageId,
			int ipType, final List<String> totTraffic, int numTopEntries) {
		LinkedList<Object[]> toBeInsertedTops = new LinkedList<Object[]>();

		HashMap<SvcMetric, SvcMetric> mapSvcMetric = null;
		SvcMetric svcMetric = null;

		Integer recSource = new Integer(0);
		Integer aggLength = null;

		// calculate aggregation length
		if (aggPeriodId != TAAdapter.peakAggrIndex) {
			aggLength = new Integer(TAAdapter.aggLengths[aggPeriodId]);
		} else {
			aggLength = new Integer(TAAdapter.peakAggLength);
		}

		Object valSvc = null;
		Object valPkg = null;
		Object valIpType = null;
		int sortListSizeMaxIdx = totTraffic.size() - 1;
		String subsName = null;
		int subsIdx = -1;

		Integer valSvcInner = null;
		Integer valPkgInner = null;
		Integer valIpTypeInner = null;

		if (service == TAAdapter.internalAllServicesIndex) {
			valSvc = new Integer(TAAdapter.allServicesIndex);
		} else {
			valSvc = new Integer(service);
		}

		if (packageId == TAAdapter.internalAllPackagesIndex) {
			valPkg = new Integer(TAAdapter.allPackagesIndex);
		} else {
			valPkg = new Integer(packageId);
		}

		if (ipType == TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)) {
			valIpType = new Integer(TAAdapter.allIpTypesIndex);
		} else {
			valIpType = new Integer(TAAdapter.ipTypes.get(ipType));
		}

		// For example, with numTopEntries 10 and 4 names, indices 3 down to 0 are read, then i=4
		// gives -1, which logs and leaves the loop.
		for (int i = 0; i < numTopEntries; ++i) {
			subsIdx = sortListSizeMaxIdx - i;

			if (subsIdx >= 0) {
				subsName = totTraffic.get(subsIdx);

				Object valMtr = new Integer(metricId);
				long consumption = allStats.getConsumption(subsName, aggPeriodId, service, packageId, ipType,
						metricId);

				// A zero-consumption subscriber gets no row but still uses up one of the
				// numTopEntries places.
				if (consumption != 0) {
					// If a breakdown row with exactly this key was already written for this
					// subscriber, the top row is skipped as well.
					mapSvcMetric = allServiceSubsMap.get(subsName);

					if (mapSvcMetric != null) {
						svcMetric = new SvcMetric(service, packageId, ipType, aggPeriodId, metricId);

						if (null != mapSvcMetric.get(svcMetric)) {
							continue;
						}
					}

					Object vals[] = createTopsRowObjArray(recSource, timestamp, aggPeriodId, aggLength, subsName,
							consumption, valSvc, valMtr, valPkg, valIpType);
					toBeInsertedTops.add(vals);

					// The breakdown happens only when all three dimensions are at their internal
					// "all" index.
					if ((service == TAAdapter.internalAllServicesIndex)
							&& (packageId == TAAdapter.internalAllPackagesIndex)
							&& (ipType == TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex))) {
						// Iterates the package ids listed for this aggregation period.
						for (int pkg : TAAdapter.packageListMap.get(aggPeriodId)) {
							for (int ipTypeValue = 0; ipTypeValue < TAAdapter.ipTypes.size(); ++ipTypeValue) {
								for (int svc = 0; svc < TAAdapter.numServices; ++svc) {
									// Four branches depending on which levels are aggregated. Both
									// levels skips every "all" index; IP only skips the all-IP and
									// all-services indices; package only skips the all-package and
									// all-services indices; neither skips only all-services.
									if (TAAdapter.aggIpTypeLevel && TAAdapter.aggPackageLevel) {
										if ((pkg == TAAdapter.internalAllPackagesIndex)
												|| (ipTypeValue == TAAdapter.ipTypes
														.indexOf(TAAdapter.internalAllIpTypesIndex))
												|| (svc == TAAdapter.internalAllServicesIndex)) {
											continue;
										}

										if (svc == TAAdapter.internalAllServicesIndex) {
											valSvcInner = new Integer(TAAdapter.allServicesIndex);
										} else {
											valSvcInner = new Integer(svc);
										}

										if (pkg == TAAdapter.internalAllPackagesIndex) {
											valPkgInner = new Integer(TAAdapter.allPackagesIndex);
										} else {
											valPkgInner = new Integer(pkg);
										}

										if (ipTypeValue == TAAdapter.ipTypes
												.indexOf(TAAdapter.internalAllIpTypesIndex)) {
											valIpTypeInner = new Integer(TAAdapter.allIpTypesIndex);
										} else {
											valIpTypeInner = new Integer(TAAdapter.ipTypes.get(ipTypeValue));
										}

										consumption = allStats.getConsumption(subsName, aggPeriodId, svc, pkg,
												ipTypeValue, metricId);

										if (consumption != 0) {
											// The subscriber's key map is created on first use, so
											// later lookups in this and later calls find it.
											mapSvcMetric = allServiceSubsMap.get(subsName);

											if (mapSvcMetric == null) {
												mapSvcMetric = new HashMap<SvcMetric, SvcMetric>();
												allServiceSubsMap.put(subsName, mapSvcMetric);
											}

											svcMetric = new SvcMetric(svc, pkg, ipTypeValue, aggPeriodId, metricId);

											// The key covers service, package, IP type, period and
											// metric, so each breakdown row is written once per
											// subscriber until a new report replaces the map.
											if (null == mapSvcMetric.get(svcMetric)) {
												mapSvcMetric.put(svcMetric, svcMetric);

												vals = createTopsRowObjArray(recSource, timestamp, aggPeriodId,
														aggLength, subsName, consumption, valSvcInner, valMtr, valPkgInner,
														valIpTypeInner);
												toBeInsertedTops.add(vals);
											}
										}
									} else if (TAAdapter.aggIpTypeLevel) {
										if ((ipTypeValue == TAAdapter.ipTypes
												.indexOf(TAAdapter.internalAllIpTypesIndex))
												|| (svc == TAAdapter.internalAllServicesIndex)) {
											continue;
										}

										if (svc == TAAdapter.internalAllServicesIndex) {
											valSvcInner = new Integer(TAAdapter.allServicesIndex);
										} else {
											valSvcInner = new Integer(svc);
										}

										if (pkg == TAAdapter.internalAllPackagesIndex) {
											valPkgInner = new Integer(TAAdapter.allPackagesIndex);
										} else {
											valPkgInner = new Integer(pkg);
										}

										if (ipTypeValue == TAAdapter.ipTypes
												.indexOf(TAAdapter.internalAllIpTypesIndex)) {
											valIpTypeInner = new Integer(TAAdapter.allIpTypesIndex);
										} else {
											valIpTypeInner = new Integer(TAAdapter.ipTypes.get(ipTypeValue));
										}

										consumption = allStats.getConsumption(subsName, aggPeriodId, svc, pkg,
												ipTypeValue, metricId);

										if (consumption != 0) {
											mapSvcMetric = allServiceSubsMap.get(subsName);

											if (mapSvcMetric == null) {
												mapSvcMetric = new HashMap<SvcMetric, SvcMetric>();
												allServiceSubsMap.put(subsName, mapSvcMetric);
											}

											svcMetric = new SvcMetric(svc, pkg, ipTypeValue, aggPeriodId, metricId);

											if (null == mapSvcMetric.get(svcMetric)) {
												mapSvcMetric.put(svcMetric, svcMetric);

												vals = createTopsRowObjArray(recSource, timestamp, aggPeriodId,
														aggLength, subsName, consumption, valSvcInner, valMtr, valPkgInner,
														valIpTypeInner);
												toBeInsertedTops.add(vals);
											}
										}
									} else if (TAAdapter.aggPackageLevel) {
										if ((pkg == TAAdapter.internalAllPackagesIndex)
												|| (svc == TAAdapter.internalAllServicesIndex)) {
											continue;
										}

										if (svc == TAAdapter.internalAllServicesIndex) {
											valSvcInner = new Integer(TAAdapter.allServicesIndex);
										} else {
											valSvcInner = new Integer(svc);
										}

										if (pkg == TAAdapter.internalAllPackagesIndex) {
											valPkgInner = new Integer(TAAdapter.allPackagesIndex);
										} else {
											valPkgInner = new Integer(pkg);
										}

										if (ipTypeValue == TAAdapter.ipTypes
												.indexOf(TAAdapter.internalAllIpTypesIndex)) {
											valIpTypeInner = new Integer(TAAdapter.allIpTypesIndex);
										} else {
											valIpTypeInner = new Integer(TAAdapter.ipTypes.get(ipTypeValue));
										}

										consumption = allStats.getConsumption(subsName, aggPeriodId, svc, pkg,
												ipTypeValue, metricId);

										if (consumption != 0) {
											mapSvcMetric = allServiceSubsMap.get(subsName);

											if (mapSvcMetric == null) {
												mapSvcMetric = new HashMap<SvcMetric, SvcMetric>();
												allServiceSubsMap.put(subsName, mapSvcMetric);
											}

											svcMetric = new SvcMetric(svc, pkg, ipTypeValue, aggPeriodId, metricId);

											if (null == mapSvcMetric.get(svcMetric)) {
												mapSvcMetric.put(svcMetric, svcMetric);

												vals = createTopsRowObjArray(recSource, timestamp, aggPeriodId,
														aggLength, subsName, consumption, valSvcInner, valMtr, valPkgInner,
														valIpTypeInner);
												toBeInsertedTops.add(vals);
											}
										}
									} else {
										if (svc == TAAdapter.internalAllServicesIndex) {
											continue;
										}

										if (svc == TAAdapter.internalAllServicesIndex) {
											valSvcInner = new Integer(TAAdapter.allServicesIndex);
										} else {
											valSvcInner = new Integer(svc);
										}

										if (pkg == TAAdapter.internalAllPackagesIndex) {
											valPkgInner = new Integer(TAAdapter.allPackagesIndex);
										} else {
											valPkgInner = new Integer(pkg);
										}

										if (ipTypeValue == TAAdapter.ipTypes
												.indexOf(TAAdapter.internalAllIpTypesIndex)) {
											valIpTypeInner = new Integer(TAAdapter.allIpTypesIndex);
										} else {
											valIpTypeInner = new Integer(TAAdapter.ipTypes.get(ipTypeValue));
										}

										consumption = allStats.getConsumption(subsName, aggPeriodId, svc, pkg,
												ipTypeValue, metricId);

										if (consumption != 0) {
											mapSvcMetric = allServiceSubsMap.get(subsName);

											if (mapSvcMetric == null) {
												mapSvcMetric = new HashMap<SvcMetric, SvcMetric>();
												allServiceSubsMap.put(subsName, mapSvcMetric);
											}

											svcMetric = new SvcMetric(svc, pkg, ipTypeValue, aggPeriodId, metricId);

											if (null == mapSvcMetric.get(svcMetric)) {
												mapSvcMetric.put(svcMetric, svcMetric);

												vals = createTopsRowObjArray(recSource, timestamp, aggPeriodId,
														aggLength, subsName, consumption, valSvcInner, valMtr, valPkgInner,
														valIpTypeInner);
												toBeInsertedTops.add(vals);
											}
										}
									}
								}
							}
						}
					} // if all services, all packages and all ip types
				} // if (consumption != 0)
			} else { // if (subsIdx >= 0)
				// Fewer subscribers than configured; the remaining top places stay empty.
				if (logcat.isInfoEnabled()) {
					logcat.info("insertTopsToDB: Top subs for agg period " + aggPeriodId + " less than configured val: "
							+ numTopEntries);
				}

				break; // for (int i = 0; i < numTopEntries; ++i)
			}
		}

		return toBeInsertedTops;
	}

	// inserts the top subscribers of the metric and, if requested, its cumulative distribution
	private void insertCumulForMetricAndService(SubStatsCollection allStats, TAAdapter taadapter, int metricId,
			int service, int packageId, int ipType, boolean cumulativeRequested, int numTopEntries) {
		// The list is sorted once and shared by the top rows and the cumulative curve.
		List<String> subscribersSortedList = getSortedSubsList(allStats, aggPeriodId, service, packageId, ipType,
				metricId);

		LinkedList<Object[]> toBeInsertedTops = insertTopsToDB(allStats, metricId, service, packageId, ipType,
				subscribersSortedList, numTopEntries);
		// Top rows always go to the top-subscriber table of this period, whatever the value of
		// cumulativeRequested.
		insertToppersToDb(inserters[aggPeriodId], toBeInsertedTops, toBeInsertedTops.size());

		// Metrics 2 and 4 never get cumulative rows, even when requested.
		if ((cumulativeRequested) && ((metricId != 2) && (metricId != 4))) {
			LinkedList<Object[]> toBeInsertedUp = insertCumulForMetric(allStats, metricId, service, packageId, ipType,
					subscribersSortedList);
			// Requires a cumulative table configured for this period, otherwise the slot is null.
			insertToppersToDb(cumulInserters[aggPeriodId], toBeInsertedUp, toBeInsertedUp.size());
		}
	}

	/**
	 * Maps internal "all" indices to stored values, then asks dbRowBuilder for the row and appends
	 * it.
	 */
	private void insertRecord(final List<Object[]> toBeInserted, int serviceId, final int cumulativeMetricId,
			final long cumulativeConsumption, final int subscribers, final int totalSubscribers,
			final long totalConsumption, final long lastSubsConsumption, final int packageId, final int ipType) {

		if (logcat.isDebugEnabled()) {
			logcat.debug("insert record: svc=" + serviceId + "; metric=" + cumulativeMetricId + "; consumption="
					+ cumulativeConsumption + "; subs=" + subscribers);
		}

		int actualServiceId = (serviceId == TAAdapter.internalAllServicesIndex) ? TAAdapter.allServicesIndex : serviceId;

		int actualPackageId = (packageId == TAAdapter.internalAllPackagesIndex) ? TAAdapter.allPackagesIndex : packageId;

		int actualIpType;

		// Same position-to-value rule for IP types as in insertAllSubsToDB.
		if (ipType == TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)) {
			actualIpType = TAAdapter.allIpTypesIndex;
		} else {
			actualIpType = TAAdapter.ipTypes.get(ipType);
		}

		Object[] dbRow = dbRowBuilder.buildDbRow(actualServiceId, cumulativeMetricId, cumulativeConsumption,
				subscribers, totalSubscribers, totalConsumption, lastSubsConsumption, actualPackageId, actualIpType);
		toBeInserted.add(dbRow);
	}

	/**
	 * validates whether the cumulative report is configured to be generated
	 * for the requested aggPeriodIndex.
	 *
	 * @param aggPeriodIndex the aggregation period to validate
	 * @return true if the aggPeriodIndex is in the activated periods, otherwise false.
	 */
	public static boolean isEnabledForAggPeriod(final int aggPeriodIndex) {
		// Periods are kept as strings, so period 2 matches only the configured entry "2".
		return activateForPeriods.contains(String.valueOf(aggPeriodIndex));
	}

	/**
	 * validates cumulative reports are configured to be generated.
	 * @return true if cumulative reports are enabled, otherwise false.
	 */
	public static boolean isEnabled() {
		return cumulativeEnabled;
	}

	/**
	 * Key for one breakdown row: equals and hashCode both cover all five fields, so two keys match
	 * only when every field is equal.
	 */
	static class SvcMetric {
		private int svc;
		private int pkg;
		private int ipType;
		private int metric;
		private int aggPeriodId;

		SvcMetric(int svc, int pkg, int ipType, int aggPeriodId, int metric) {
			this.svc = svc;
			this.pkg = pkg;
			this.metric = metric;
			this.ipType = ipType;
			this.aggPeriodId = aggPeriodId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + metric;
			result = prime * result + svc;
			result = prime * result + pkg;
			result = prime * result + ipType;
			result = prime * result + aggPeriodId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison, so a subclass instance never equals a SvcMetric.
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
			if (aggPeriodId != other.aggPeriodId)
				return false;
			return true;
		}
	}

	/**
	 * Must be set before inserting; it indexes the inserter arrays and the per-period
	 * configuration arrays.
	 */
	public void setAggPeriodId(int aggPeriodId) {
		this.aggPeriodId = aggPeriodId;
	}

	public void setAggPeriodLength(int aggPeriodLength) {
		this.aggPeriodLength = aggPeriodLength;
	}

	public void setRecordSource(int recordSource) {
		this.recordSource = recordSource;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Inserts up to entriesToInsert rows from the list; callers pass the list size, so the whole
	 * list is sent.
	 */
	private void insertToppersToDb(DbInserter inserter, LinkedList<Object[]> toBeInserted, int entriesToInsert) {
		Iterator<Object[]> itToBeInserted = toBeInserted.iterator();

		int rowCount = 0;
		Object[] row = null;

		while ((itToBeInserted.hasNext()) && (rowCount < entriesToInsert)) {
			row = itToBeInserted.next();
			try {
				++rowCount;
				inserter.insert(row);
			} catch (SQLException e) {
				logcat.error(
						"insertTopsToDB - failed: i=" + rowCount + " mtr=" + row[1] + " svc=" + row[2]
								+ " timestamp=" + row[3] + " aggLength=" + row[4] + " sub=" + row[5]
								+ " consumption=" + row[6],
						e);
			}

			try {
				// execute after every configured number of records
				// or after all records inserted
				if (((!itToBeInserted.hasNext()) || (rowCount >= entriesToInsert))
						|| ((rowCount % TAAdapter.batchSize) == 0)) {
					inserter.executeBatch();
				}

				// execute after every configured number of (batches * batch-size)
				if (((!itToBeInserted.hasNext()) || (rowCount >= entriesToInsert))
						|| ((rowCount % (TAAdapter.batchSize * TAAdapter.transSize)) == 0)) {
					inserter.commitBatch();
				}
			} catch (SQLException e) {
				// Execute or commit failures are logged, and the loop continues with the next row.
				logcat.error("insertTopsToDB - executeBatch/commit failed ", e);
			}
		} // while

		// row stays null only when no row was read: an empty list, or a limit of zero.
		if (row == null) {
			logcat.info("insertTopsToDB - no rows inserted");
		} else {
			// Index 4 is the period-length column in both the top and the cumulative row layouts.
			logcat.info("insertTopsToDB - finished to insert to the DB async for aggLength=" + row[4]);
		}

	}

	/**
	 * Read from the "generate_per_service" key by loadCumulativeConfig.
	 */
	public static boolean isGeneratePerService() {
		return generatePerService;
	}
}
