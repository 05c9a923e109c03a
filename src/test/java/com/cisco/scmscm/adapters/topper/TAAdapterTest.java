package com.cisco.scmscm.adapters.topper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TA adapter in the running collector, on the MariaDB that the shipped configuration names:
 * usage records sent before and after a restart are summed per subscriber, and at the end of the
 * period the top subscribers of each metric, the cumulative distribution and the CSV file are
 * written.
 */
public class TAAdapterTest {
	private static final String ADAPTER = "com.cisco.scmscm.adapters.topper.TAAdapter";
	// NUR fields: subscriber, package, service, up volume, down volume, sessions, seconds
	private static final String NUR = "4042321920|string:";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 240000)
	public void periodEndWritesTheTopSubscribersOfTheSumsKeptOverARestart() throws Exception {
		try (Connection c = CollectorProcess.shippedDatabase("dbtables.xml"); Statement s = c.createStatement()) {
			s.executeUpdate("drop table if exists RPT_TOPS_PERIOD1, RPT_TOPS_PERIOD1_CUMULATIVE");
			// both periods (1 and 5 minutes) end first at time_base, the first whole minute that
			// leaves time for the two runs
			String timeBase = new SimpleDateFormat("H:m").format(new Date((System.currentTimeMillis() + 100000) / 60000 * 60000));

			CollectorProcess first = collector(timeBase);
			ObjectName adapter;
			try {
				first.start();
				adapter = first.awaitAdapter(ADAPTER);
				send(first, adapter, NUR + "sub1|uint16:0|int32:1|uint32:1000|uint32:2000|uint32:1|uint32:10\n"
						+ NUR + "sub2|uint16:0|int32:2|uint32:500|uint32:500|uint32:2|uint32:20\n");
			} finally {
				first.close();
			}
			// the state saved on stop, into the adapter folder of the next start
			CollectorProcess second = collector(timeBase);
			Path state = Files.createDirectories(second.home.toPath().resolve("cm/adapters/TAAdapter"));
			Files.copy(first.home.toPath().resolve("cm/adapters/TAAdapter/taadapter.sav"), state.resolve("taadapter.sav"),
					StandardCopyOption.REPLACE_EXISTING);
			try {
				second.start();
				adapter = second.awaitAdapter(ADAPTER);
				send(second, adapter, NUR + "sub1|uint16:0|int32:2|uint32:1000|uint32:1000|uint32:4|uint32:40\n"
						+ NUR + "sub3|uint16:0|int32:1|uint32:3000|uint32:3000|uint32:3|uint32:30\n");
				while (CollectorProcess.count(s, "RPT_TOPS_PERIOD1 where SERVICE_ID = 0 and METRIC_ID = 4") < 2) {
					Thread.sleep(500);
				}
			} finally {
				second.close();
			}

			// all services (0), top 2 (num_top_entries) of the combined volume (2) and of the seconds (4);
			// sub1's sums hold its records of both runs
			assertEquals("2 sub3 6000 5, 2 sub1 5000 5, 4 sub1 50 5, 4 sub3 30 5", rows(s, "select METRIC_ID, SUBSCRIBER_ID,"
					+ " CONSUMPTION, AGG_PERIOD from RPT_TOPS_PERIOD1 where SERVICE_ID = 0 and METRIC_ID in (2, 4)"
					+ " order by METRIC_ID, CONSUMPTION desc"));
			// the up volume of the heaviest 0, 1, 2 and all 3 subscribers
			assertEquals("0 0 5, 1 3000 5, 2 5000 5, 3 5500 5", rows(s, "select SUBSCRIBERS, CONSUMPTION, AGG_PERIOD from"
					+ " RPT_TOPS_PERIOD1_CUMULATIVE where SERVICE_ID = 0 and METRIC_ID = 0 order by SUBSCRIBERS"));
			// a CSV line per subscriber: its up volume, down volume, sessions and seconds in all services, then per service
			assertEquals(1, new File(second.home, "cm/adapters/TAAdapter/csvfiles").listFiles().length);
			assertEquals("[sub1,2000,3000,5,50, sub2,500,500,2,20, sub3,3000,3000,3,30]", csvLines(second));
		}
	}

	@Test(timeout = 240000)
	public void oneAggregationLengthStillWritesItsPeriodAndTheCsvFile() throws Exception {
		try (Connection c = CollectorProcess.shippedDatabase("dbtables.xml"); Statement s = c.createStatement()) {
			s.executeUpdate("drop table if exists RPT_TOPS_PERIOD0");
			// a period of one minute and no longer one, so the CSV file follows that period
			CollectorProcess collector = collector("00:00");
			Path conf = collector.config().resolve("taadapter.conf");
			Files.write(conf, new String(Files.readAllBytes(conf)).replace("agg_lengths=1,5", "agg_lengths=1").getBytes());
			try {
				collector.start();
				send(collector, collector.awaitAdapter(ADAPTER), NUR + "sub1|uint16:0|int32:1|uint32:1000|uint32:2000|uint32:1|uint32:10\n"
						+ NUR + "sub2|uint16:0|int32:2|uint32:500|uint32:500|uint32:2|uint32:20\n");
				while (CollectorProcess.count(s, "RPT_TOPS_PERIOD0 where SERVICE_ID = 0 and METRIC_ID = 2") < 2) {
					Thread.sleep(500);
				}
			} finally {
				collector.close();
			}
			assertEquals("sub1 3000 1, sub2 1000 1", rows(s, "select SUBSCRIBER_ID, CONSUMPTION, AGG_PERIOD from RPT_TOPS_PERIOD0"
					+ " where SERVICE_ID = 0 and METRIC_ID = 2 order by CONSUMPTION desc"));
			assertEquals("[sub1,1000,2000,1,10, sub2,500,500,2,20]", csvLines(collector));
		}
	}

	/** A collector with only this adapter, its periods ending first at the given time of day, 2 top entries. */
	private CollectorProcess collector(String timeBase) throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		Path conf = collector.config().resolve("taadapter.conf");
		Files.write(conf, new String(Files.readAllBytes(conf)).replace("time_base=00:00", "time_base=" + timeBase)
				.replace("num_top_entries=50,500", "num_top_entries=2,2").getBytes());
		return collector;
	}

	/** Sends the records and waits till the adapter has taken them. */
	private static void send(CollectorProcess collector, ObjectName adapter, String records) throws Exception {
		RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(records)));
		while (!Long.valueOf(2).equals(collector.agent().getAttribute(adapter, "Counter"))) {
			Thread.sleep(100);
		}
	}

	/** The sorted lines of the collector's CSV files, each cut to the subscriber and its values in all services. */
	private static String csvLines(CollectorProcess collector) throws Exception {
		TreeSet<String> lines = new TreeSet<String>();
		for (File csv : new File(collector.home, "cm/adapters/TAAdapter/csvfiles").listFiles()) {
			for (String line : Files.readAllLines(csv.toPath())) {
				if (!line.startsWith("#")) {
					lines.add(line.replaceAll("^(([^,]*,){4}[^,]*),.*", "$1"));
				}
			}
		}
		return lines.toString();
	}

	private static String rows(Statement s, String query) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				rows.append(rows.length() > 0 ? ", " : "");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					rows.append(i > 1 ? " " : "").append(rs.getString(i));
				}
			}
		}
		return rows.toString();
	}
}
