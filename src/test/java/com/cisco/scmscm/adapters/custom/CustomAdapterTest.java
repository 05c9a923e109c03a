/*
 * Runs the custom adapter in a collector process, sends NUR records filled in from a template, and
 * reads its CSV output and, in two tests, the OS report rows it writes to the database. Each test
 * edits the copied configuration before start. send waits until the adapter's Counter equals the
 * number of records, and close is what finishes the files and the report. The database tests drop
 * the report table first so only rows from this run are read back.
 */
package com.cisco.scmscm.adapters.custom;

import static org.junit.Assert.assertEquals;

import com.cisco.scmscm.CollectorProcess;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The custom adapter in the running collector, on the shipped configuration: the mapped CSV lines
 * of NUR records, and the subscriber OS report in the database that the shipped configuration
 * names (MariaDB).
 */
public class CustomAdapterTest {
	private static final String ADAPTER = "com.cisco.scmscm.adapters.custom.CustomAdapter";
	/** NUR fields 0 to 13: subscriber, package, service, upstream, downstream, sessions, seconds, 7 more */
	private static final String NUR = "4042321920|string:%s|uint16:7|int32:42|uint32:%d|uint32:%d|uint32:3|uint32:60"
			+ "|uint32:0|uint32:0|uint32:0|uint32:0|uint32:0|uint32:0|uint32:0";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void fieldsAreMappedByIndexExpressionRegexAndConstant() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		try {
			collector.start();
			// Expected totals are upstream plus downstream: 1500+2500=4000 and 10+5=15. The digit
			// column is 12 for both ids, since sub12 and a1b2 both contain the digits 1 and 2 in
			// that order.
			send(collector, String.format(NUR, "sub12", 1500, 2500) + "\n" + String.format(NUR, "a1b2", 10, 5) + "\n");
		} finally {
			collector.close();
		}
		// Read only after close so the file is complete. One file is expected because two records
		// do not reach the line limit.
		File[] csv = new File(collector.home, "cm/adapters/CustomAdapter/csvfiles").listFiles();
		assertEquals(1, csv.length);
		List<String> lines = Files.readAllLines(csv[0].toPath());
		// The first line is the header of mapped column names.
		assertEquals("SUBSCRIBER_ID,TOTAL_VOLUME,SUBSCRIBER_DIGITS,RECORD_TYPE", lines.get(0));
		// the pool maps the records in any order
		assertEquals(Arrays.asList("a1b2,15,12,NUR", "sub12,4000,12,NUR"), lines.subList(1, 3).stream().sorted().toList());
	}

	@Test(timeout = 120000)
	public void filesRotatedWithinOneSecondKeepEveryLine() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		try {
			// One line per file forces a new file for every record, and four records arrive within
			// about a second. This checks that files turned over in the same second do not replace
			// each other.
			edit(collector.config().resolve("customadapter/customadapter.xml"), "maxlines=\"1000\"", "maxlines=\"1\"");
			collector.start();
			send(collector, String.format(NUR, "s1", 1, 1) + "\n" + String.format(NUR, "s2", 1, 1) + "\n"
					+ String.format(NUR, "s3", 1, 1) + "\n" + String.format(NUR, "s4", 1, 1) + "\n");
		} finally {
			collector.close();
		}
		List<String> lines = new ArrayList<String>();
		for (File csv : new File(collector.home, "cm/adapters/CustomAdapter/csvfiles").listFiles()) {
			lines.addAll(Files.readAllLines(csv.toPath()));
		}
		// Every rotated file starts with its own header, so the headers are removed before the
		// data lines are compared.
		lines.removeIf(line -> line.startsWith("SUBSCRIBER_ID,"));
		// Each volume is 1+1=2, and the digit column is the number in the subscriber id, for
		// example s3 gives 3.
		assertEquals(Arrays.asList("s1,2,1,NUR", "s2,2,2,NUR", "s3,2,3,NUR", "s4,2,4,NUR"), lines.stream().sorted().toList());
	}

	@Test(timeout = 120000)
	public void nurOsReportCountsEachSubscribersOsBitsOnce() throws Exception {
		try (Connection c = CollectorProcess.shippedDatabase("dbtables.xml"); Statement s = c.createStatement()) {
			s.executeUpdate("drop table if exists RPT_SUBS_OS_INFO");
			CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
			// Both the report section and the JDBC sink in the XML must be switched on for the
			// report to be written.
			edit(collector.config().resolve("customadapter.conf"), "(\\[subs_os_info\\][^\\[]*active=)false", "$1true");
			edit(collector.config().resolve("customadapter/customadapter.xml"), "(JDBCSink\" active=)\"false\"", "$1\"true\"");
			try {
				collector.start();
				// field 14: the OS bits; bit 128 set marks a subscriber behind NAT
				send(collector, String.format(NUR, "sub1", 1, 1) + "|string:0x5\n" + String.format(NUR, "sub1", 1, 1) + "|string:0x3\n"
						+ String.format(NUR, "sub2", 1, 1) + "|string:0x2\n"
						+ String.format(NUR, "sub2", 1, 1) + "|string:0x80000000000000000000000000000004\n");
			} finally {
				// the adapter writes the report when it stops
				collector.close();
			}
			// Ordering by subscriber, NAT flag and OS id makes the row order fixed for the string
			// comparison.
			ResultSet rs = s.executeQuery("select SUBSCRIBER_ID, PACKAGE_ID, OS_ID, NAT_ENV, DETECTION_TYPE, RECORD_SOURCE"
					+ " from RPT_SUBS_OS_INFO order by SUBSCRIBER_ID, NAT_ENV, OS_ID");
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= 6; i++) {
					rows.append(rs.getString(i)).append(i < 6 ? " " : "\n");
				}
			}
			// OS_ID is the 1-based position of each set bit: 0x5 gives 1 and 3, and 0x3 gives 1
			// and 2, so sub1 has bit 1 only once. For sub2, 0x2 gives OS 2, and the last value
			// gives OS 3 with its high bit marking NAT.
			assertEquals("sub1 7 1 0 1 2130706433\nsub1 7 2 0 1 2130706433\nsub1 7 3 0 1 2130706433\n"
					+ "sub2 7 2 0 1 2130706433\nsub2 7 3 1 1 2130706433\n", rows.toString());
		}
	}

	@Test(timeout = 120000)
	public void nurOsReportWorksWithoutThreadPool() throws Exception {
		try (Connection c = CollectorProcess.shippedDatabase("dbtables.xml"); Statement s = c.createStatement()) {
			s.executeUpdate("drop table if exists RPT_SUBS_OS_INFO");
			CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
			// A pool of one thread runs the same report path with no parallel mapping.
			edit(collector.config().resolve("customadapter.conf"), "thread_pool_size=5", "thread_pool_size=1");
			edit(collector.config().resolve("customadapter.conf"), "(\\[subs_os_info\\][^\\[]*active=)false", "$1true");
			edit(collector.config().resolve("customadapter/customadapter.xml"), "(JDBCSink\" active=)\"false\"", "$1\"true\"");
			try {
				collector.start();
				send(collector, String.format(NUR, "sub1", 1, 1) + "|string:0x5\n");
			} finally {
				collector.close();
			}
			ResultSet rs = s.executeQuery("select SUBSCRIBER_ID, OS_ID from RPT_SUBS_OS_INFO order by OS_ID");
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getString(1)).append(" ").append(rs.getString(2)).append("\n");
			}
			// 0x5 sets bits 1 and 3, which gives two rows.
			assertEquals("sub1 1\nsub1 3\n", rows.toString());
		}
	}

	/** Sends the records and waits till the adapter has read them all. */
	private static void send(CollectorProcess collector, String records) throws Exception {
		// Records are sent before the adapter MBean is awaited. The Counter wait below still holds
		// until all of them are read.
		RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(records)));
		ObjectName adapter = collector.awaitAdapter(ADAPTER);
		// split drops the trailing empty string after the last newline, so the count equals the
		// number of records.
		Long count = Long.valueOf(records.split("\n").length);
		// Counter is compared as a Long, and null or a lower value keeps the loop polling.
		while (!count.equals(collector.agent().getAttribute(adapter, "Counter"))) {
			Thread.sleep(100);
		}
	}

	/**
	 * Only the first match is replaced. A regex that matches nothing leaves the file unchanged.
	 */
	private static void edit(Path file, String regex, String replacement) throws Exception {
		Files.write(file, new String(Files.readAllBytes(file)).replaceFirst(regex, replacement).getBytes());
	}
}
