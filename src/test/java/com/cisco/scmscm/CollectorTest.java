/*
 * Starts the collector as its own process through CollectorProcess, feeds it records with
 * RdrSender, and checks the result through the process's JMX agent, the adapter's output file and
 * the log. The manager test starts a different main class in the same kind of process, and the
 * last test runs an RDRServer inside the test JVM. Each process is closed in a finally block, and
 * the test timeouts are the only limit on the polling loops.
 */
package com.cisco.scmscm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.rdr.EncodedRDR;
import com.cisco.scmscm.server.RDRServer;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RDR collector started from its own main, on the shipped configuration in a temp home:
 * records sent by a device reach the adapter process that the queue configuration names.
 */
public class CollectorTest {
	/**
	 * Records with this tag are expected at the adapter, while the record tagged 1234 is expected
	 * to be left out of the output.
	 */
	private static final String NUR = "4042321920";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void queuedRecordsReachTheDefaultAdapterFiles() throws Exception {
		// The folder's configuration exists once this returns, because the APPEND below has no
		// CREATE option and would fail on a missing cm.conf.
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", "com.cisco.scmscm.adapters.DefaultAdapter");
		// an adapter's own JVM flags, as the upgrade tool writes them
		Files.write(collector.config().resolve("cm.conf"), "[adapter_mem]\ncom.cisco.scmscm.adapters.DefaultAdapter=-Xmx200M\n".getBytes(),
				StandardOpenOption.APPEND);
		try {
			collector.start();
			// The text form is a tag followed by type:value fields. Only the two NUR lines should
			// be saved, which is why the loop below waits for exactly 2.
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					NUR + "|string:sub1|uint32:1500|float:2.5\n" + "1234|string:not-queued\n" + NUR + "|string:sub2|int8:-3|boolean:true\n")));
			ObjectName adapter = collector.awaitAdapter("com.cisco.scmscm.adapters.DefaultAdapter");
			// getAttribute may give null or a lower count while the adapter catches up. Comparing
			// with a Long keeps polling through both.
			while (!Long.valueOf(2).equals(collector.agent().getAttribute(adapter, "savedRDRs"))) {
				Thread.sleep(100);
			}
			// Expects the adapter to run in a JVM of its own whose command line puts the appended
			// -Xmx200M between the logs path and the BaseAdapter class.
			assertTrue(ProcessHandle.allProcesses().map(p -> p.info().commandLine().orElse(""))
					.anyMatch(c -> c.contains(collector.home + "/cm/logs -Xmx200M com.cisco.scmscm.adapters.BaseAdapter")));
			// Stopping the adapter makes it finish its file. The loop below waits for the stop
			// marker rather than for the file alone, because the file can exist before it is
			// complete.
			collector.agent().invoke(adapter, "stop", null, null);

			File out = new File(collector.home, "cm/adapters/DefaultAdapter/1.csv");
			String written = "";
			while (!written.contains("STOP PROCESS WAS CALLED")) {
				Thread.sleep(100);
				written = out.isFile() ? new String(Files.readAllBytes(out.toPath())) : "";
			}
			// Each record becomes one line with its values in order, each value followed by a
			// comma, for example sub1,1500,2.5,.
			assertTrue(written, written.startsWith("sub1,1500,2.5,\nsub2,-3,true,\n"));
			assertFalse(written.contains("not-queued"));
		} finally {
			collector.close();
		}
		// the shutdown hook stopped the collector and its adapters
		String log = new String(Files.readAllBytes(new File(collector.home, "cm/logs/cm.log").toPath()));
		assertTrue(log.contains("Data Collector stopped"));
	}

	@Test(timeout = 120000)
	public void managerAloneServesItsAdaptersOnTheAgentPortOfItsHome() throws Exception {
		String csv = "com.cisco.scmscm.adapters.CSVAdapter";
		CollectorProcess manager = new CollectorProcess(tmp.newFolder(), "cm.conf", csv);
		try {
			// The given class is started as the process's main. The CSV adapter named in the
			// constructor is then expected to register on the agent.
			manager.start("com.cisco.scmscm.adapters.ManagerAdapter");
			ObjectName adapter = manager.awaitAdapter(csv);
			Object read;
			while ((read = manager.agent().getAttribute(adapter, "RDRsRead")) == null) {
				Thread.sleep(100); // the adapter's first statistics are on their way
			}
			// No records were sent, so the first statistics should report zero read.
			assertEquals(0L, ((Number) read).longValue());
		} finally {
			manager.close();
		}
	}

	@Test(timeout = 30000)
	public void badLengthEndsOnlyItsOwnConnection() throws Exception {
		// The server's handler adds from its own thread while the test thread reads, so the list
		// must be safe for concurrent use.
		final List<EncodedRDR> handled = new CopyOnWriteArrayList<EncodedRDR>();
		RDRServer server = new RDRServer(rdr -> handled.add(rdr));
		// freePort keeps this server off any port already in use.
		server.setRdrPort(CollectorProcess.freePort());
		assertTrue(server.startServer());
		try {
			try (Socket bad = new Socket("127.0.0.1", server.getRdrPort())) {
				// These bytes do not form a valid record. The server should count one bad record
				// and close this socket, and a read of -1 confirms the close.
				bad.getOutputStream().write("\0x031".getBytes());
				assertEquals(-1, bad.getInputStream().read());
			}
			while (server.getTotalNumberOfBadRDRsReceived() < 1) {
				Thread.sleep(20);
			}
			// A new connection after the dropped one must still be served.
			RdrSender.send("127.0.0.1", server.getRdrPort(), new BufferedReader(new StringReader(NUR + "|uint32:7\n")));
			while (handled.isEmpty()) {
				Thread.sleep(20);
			}
			// The tag is above the int range, so it is compared as a long.
			assertEquals(4042321920L, handled.get(0).getTag());
			assertEquals(7L, handled.get(0).parseFieldArray()[0]);
			// The good record did not raise the bad count.
			assertEquals(1, server.getTotalNumberOfBadRDRsReceived());
		} finally {
			server.terminate();
		}
	}
}
