package com.cisco.scmscm.adapters;

import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV adapter in the running collector: each queued record becomes a line of the CSV file of
 * its tag, under the csvdir of the shipped configuration.
 */
public class CSVAdapterTest {
	private static final String CSV = "com.cisco.scmscm.adapters.CSVAdapter";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void recordsOfTwoTagsGoToTheirTagFolders() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", CSV);
		try {
			Path queues = collector.config().resolve("queue.conf");
			Files.write(queues, new String(Files.readAllBytes(queues))
					.replaceFirst("(\\[bill-hi\\][^\\[]*tags=4042321920)", "$1,5000").getBytes());
			Path conf = collector.config().resolve("csvadapter.conf");
			Files.write(conf, new String(Files.readAllBytes(conf))
					.replace("escapeMethod=quote", "escapeMethod=doublequote").getBytes());
			collector.start();
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"4042321920|string:sub1|uint32:1500|string:say \"hi\", bye\n" + "5000|int8:-3|boolean:true\n")));
			ObjectName adapter = collector.awaitAdapter(CSV);
			while (!Long.valueOf(2).equals(collector.agent().getAttribute(adapter, "savedRDRs"))) {
				Thread.sleep(100);
			}
			collector.agent().invoke(adapter, "stop", null, null);

			File csvdir = new File(collector.home, "cm/adapters/CSVAdapter/csvfiles");
			String nur = read(new File(csvdir, "4042321920/1.csv"));
			assertTrue(nur, nur.matches("\\d+,4042321920,sub1,1500,\"say \"\"hi\"\", bye\"\n\\s*"));
			String other = read(new File(csvdir, "5000/1.csv"));
			assertTrue(other, other.matches("\\d+,5000,-3,true\n\\s*"));
		} finally {
			collector.close();
		}
	}

	/** The file once the stopped adapter has closed it (it is written as a .tmp file till then). */
	private static String read(File csv) throws Exception {
		while (!csv.isFile()) {
			Thread.sleep(100);
		}
		return new String(Files.readAllBytes(csv.toPath()));
	}
}
