/*
 * Runs the RAG adapter in a collector process with extra aggregation XML written beside the
 * shipped files, sends NUR records, and waits on numBucketsArray until every record is in a
 * bucket. The test then forces a checkpoint and a flush over JMX, because the configured period
 * never comes due. The output is read only after close. The CSV lines are keyed by outtag and
 * subscriber, and the database rows are compared as one string.
 */
package com.cisco.scmscm.adapters.rag;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RAG adapter under the running collector, on the shipped configuration plus one more XML:
 * the shipped aggregations sum the volume per subscriber into the CSV sink (outtag 100) and into
 * the database table RPT_NUR_VOLUME (on the MariaDB that the shipped configuration names), "closed"
 * (outtag 2) also counts sub1b as sub1, and "top" (outtag 3) keeps only the subscriber with the most
 * volume.
 */
public class RAGAdapterTest {
	private static final String RAG = "com.cisco.scmscm.adapters.rag.RAGAdapter";

	// the first run of the period is far off, so only the test's checkpoint writes the buckets
	private static final String XML = "<ragadapterconf><config><aggregations>"
			+ "<aggregation id='closed' intag='4042321920' outtag='2' sinkid='csv' period='1440,01/01/2100 00:00:00'>"
			+ "<bucketident><field index='0'/></bucketident>"
			+ "<closures><closure field='0'><closurespec type='string' primaryvalue='sub1'>"
			+ "<equivvalue val='sub1b'/></closurespec></closure></closures>"
			+ "<accumulators><field index='1'/></accumulators><monitors/></aggregation>"
			+ "<aggregation id='top' intag='4042321920' outtag='3' sinkid='csv' period='1440,01/01/2100 00:00:00'"
			+ " top='1' topid='0' topby='1'>"
			+ "<bucketident><field index='0'/></bucketident><closures/>"
			+ "<accumulators><field index='1'/></accumulators><monitors/></aggregation>"
			+ "</aggregations></config></ragadapterconf>";

	// one line a file, so the checkpoint of four buckets turns the file over four times in about a second
	private static final String LINES_XML = "<ragadapterconf><config><aggregations>"
			+ "<aggregation id='lines' intag='4042321920' outtag='4' sinkid='lines' period='1440,01/01/2100 00:00:00'>"
			+ "<bucketident><field index='0'/></bucketident><closures/>"
			+ "<accumulators><field index='1'/></accumulators><monitors/></aggregation>"
			+ "</aggregations><sinks>"
			+ "<csvsink id='lines' classname='com.cisco.scmscm.adapters.rag.sinks.CSVSink' active='true'"
			+ " dirname='~/cm/adapters/RAGAdapter/lines' filenameformat=\"yyyy-MM-dd_HH-mm-ss'.csv'\""
			+ " maxlines='1' maxagesec='3600' usequotes='false'/>"
			+ "</sinks></config></ragadapterconf>";

	/**
	 * Accumulates field 1 as a video duration, which the last test sends as a signed int32.
	 */
	private static final String VIDEO_XML = "<ragadapterconf><config><aggregations>"
			+ "<aggregation id='video' intag='4042321920' outtag='5' sinkid='csv' period='1440,01/01/2100 00:00:00'>"
			+ "<bucketident><field index='0'/></bucketident><closures/>"
			+ "<accumulators><field index='1' kind='re_video_duration'/></accumulators><monitors/></aggregation>"
			+ "</aggregations></config></ragadapterconf>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void aggregatesRecordsIntoTheCsvAndDatabaseSinks() throws Exception {
		// Opened outside the try, so it is closed only once the assertions reach the end.
		Connection c = CollectorProcess.shippedDatabase("dbtables.xml");
		Statement s = c.createStatement();
		// the sink creates its table
		s.executeUpdate("drop table if exists RPT_NUR_VOLUME");
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", RAG);
		// Added beside the shipped XML, so the shipped aggregations still run alongside closed and
		// top.
		Files.write(collector.config().resolve("ragadapter/test.xml"), XML.getBytes());
		Path conf = collector.config().resolve("ragadapter.conf");
		Files.write(conf, new String(Files.readAllBytes(conf)).replace("commit_interval=6", "commit_interval=1").getBytes());
		try {
			collector.start();
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					nur("sub1", 100) + nur("sub2", 5) + nur("sub1", 200) + nur("sub1b", 1) + nur("sub3", 2))));
			ObjectName adapter = collector.awaitAdapter(RAG);
			// sub3 comes last and opens a bucket in every aggregation
			Map<String, Integer> buckets = new HashMap<String, Integer>();
			buckets.put("nur-volume", 4);
			buckets.put("nur-volume-db", 4);
			// closed has one bucket fewer, since sub1b goes into the sub1 bucket.
			buckets.put("closed", 3);
			// top still keeps a bucket for each subscriber and only outputs one.
			buckets.put("top", 4);
			// The map from invoke is compared by its entries, so every aggregation must reach its
			// count.
			while (!buckets.equals(collector.agent().invoke(adapter, "numBucketsArray", null, null))) {
				Thread.sleep(100);
			}
			// Buckets are written at the checkpoint, then the flush makes the sinks write what
			// they hold to disk.
			collector.agent().invoke(adapter, "checkpointAllBuckets", null, null);
			collector.agent().invoke(adapter, "flushAllSinks", null, null);
		} finally {
			collector.close();
		}

		Map<String, String> sums = new HashMap<String, String>();
		for (File csv : new File(collector.home, "cm/adapters/RAGAdapter/csvfiles").listFiles()) {
			for (String line : Files.readAllLines(csv.toPath())) {
				// outtag,time,record source,fields
				String[] f = line.split(",");
				// put returns the old value, so a second line for the same outtag and subscriber
				// fails the test.
				assertEquals(line, null, sums.put(f[0] + "," + f[3], f[4]));
			}
		}
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("100,sub1", "300");
		expected.put("100,sub2", "5");
		expected.put("100,sub1b", "1");
		expected.put("100,sub3", "2");
		expected.put("2,sub1", "301");
		expected.put("2,sub2", "5");
		expected.put("2,sub3", "2");
		// With top=1 ranked by field 1, only sub1 with 300 is kept.
		expected.put("3,sub1", "300");
		assertEquals(expected, sums);

		// record source, records, subscriber, sum
		ResultSet rs = s.executeQuery("select * from RPT_NUR_VOLUME order by SUBSCRIBER_ID");
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			rows.append(rs.getString(2)).append(' ').append(rs.getString(3)).append(' ')
					.append(rs.getString(4)).append(' ').append(rs.getString(5)).append(';');
		}
		c.close();
		// The second column counts records, so sub1 has 2 from its two records.
		assertEquals("-111 2 sub1 300;-111 1 sub1b 1;-111 1 sub2 5;-111 1 sub3 2;", rows.toString());
	}

	@Test(timeout = 120000)
	public void keepsEveryLineWhenTheCsvFileTurnsOverTwiceInOneSecond() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", RAG);
		// With the shipped XML removed, lines is the only aggregation, which is why the map below
		// has one entry.
		Files.delete(collector.config().resolve("ragadapter/ragadapter.xml"));
		Files.write(collector.config().resolve("ragadapter/lines.xml"), LINES_XML.getBytes());
		try {
			collector.start();
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					nur("sub1", 1) + nur("sub2", 2) + nur("sub3", 3) + nur("sub4", 4))));
			ObjectName adapter = collector.awaitAdapter(RAG);
			// Four buckets means all four subscribers have arrived.
			while (!Collections.singletonMap("lines", 4).equals(collector.agent().invoke(adapter, "numBucketsArray", null, null))) {
				Thread.sleep(100);
			}
			collector.agent().invoke(adapter, "checkpointAllBuckets", null, null);
		} finally {
			collector.close();
		}

		int lines = 0;
		// With one line per file, 4 lines in total means no file replaced another.
		for (File csv : new File(collector.home, "cm/adapters/RAGAdapter/lines").listFiles()) {
			lines += Files.readAllLines(csv.toPath()).size();
		}
		assertEquals(4, lines);
	}

	@Test(timeout = 120000)
	public void aVideoDurationSentAsInt32IsKeptInItsBucket() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", RAG);
		Files.write(collector.config().resolve("ragadapter/video.xml"), VIDEO_XML.getBytes());
		try {
			collector.start();
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					nur("sub1", 40).replace("uint32:40", "int32:40"))));
			ObjectName adapter = collector.awaitAdapter(RAG);
			// Other aggregations may have buckets as well, so only the video entry is checked.
			while (!Integer.valueOf(1).equals(((Map<?, ?>) collector.agent().invoke(adapter, "numBucketsArray", null, null)).get("video"))) {
				Thread.sleep(100);
			}
			collector.agent().invoke(adapter, "checkpointAllBuckets", null, null);
			collector.agent().invoke(adapter, "flushAllSinks", null, null);
		} finally {
			collector.close();
		}

		List<String> lines = new ArrayList<String>();
		for (File csv : new File(collector.home, "cm/adapters/RAGAdapter/csvfiles").listFiles()) {
			for (String line : Files.readAllLines(csv.toPath())) {
				// Keeps lines of outtag 5 and removes the outtag, time and record source, leaving
				// the subscriber and its sum.
				if (line.startsWith("5,")) {
					lines.add(line.replaceAll("^5,[^,]*,[^,]*,", ""));
				}
			}
		}
		assertEquals(Collections.singletonList("sub1,40"), lines);
	}

	/** A NUR record: subscriber, volume, and zeros up to the attribute indicator at field 17. */
	private static String nur(String subscriber, int volume) {
		// Field 0 is the subscriber and field 1 the volume. The loop adds 16 zeros for fields 2 to
		// 17, making 18 fields.
		StringBuilder line = new StringBuilder("4042321920|string:" + subscriber + "|uint32:" + volume);
		for (int i = 2; i <= 17; i++) {
			line.append("|uint32:0");
		}
		return line.append('\n').toString();
	}
}
