package com.cisco.scmscm.netflow.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;
import com.cisco.scmscm.netflow.mng.clu.cmdl.mbean.MBean;
import com.cisco.scmscm.netflow.mng.clu.cmdl.nfrate.NFrate;

import devicestub.NetFlowExporter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The NetFlow collector with its CSV adapter, on the shipped configuration: flows exported as
 * NetFlow v9 and as IPFIX become lines of the CSV file of their flow type. The collector's
 * utilities read its NetFlow server.
 */
public class CSVAdapterTest {
	private static final String CSV = "com.cisco.scmscm.netflow.adapters.CSVAdapter";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void flowsGoToTheFileOfTheirTypeAndDataWithoutTemplateIsNotDecoded() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "nf.conf", CSV);
		try {
			collector.start();
			// a v9 data flowset of template 300, whose template is never sent
			byte[] d = NetFlowExporter.datagram("IPV4_SRC_ADDR=10.9.9.9 IN_PKTS=9", false, 300, 1);
			int templateLength = (d[22] & 0xff) << 8 | (d[23] & 0xff);
			byte[] orphan = new byte[d.length - templateLength];
			System.arraycopy(d, 0, orphan, 0, 20);
			System.arraycopy(d, 20 + templateLength, orphan, 20, orphan.length - 20);
			try (DatagramSocket s = new DatagramSocket()) {
				s.send(new DatagramPacket(orphan, orphan.length, InetAddress.getLoopbackAddress(), collector.port));
			}
			// a Usage flow (it has the fields 278 and 279) in v9, a flow of no listed type in IPFIX
			NetFlowExporter.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.2 L4_SRC_PORT=1234 L4_DST_PORT=80 IN_PKTS=3 IN_BYTES=1500"
					+ " CONNECTION_COUNT_NEW=1 CONNECTION_SUM_DURATION_SECONDS=5\n")), false);
			NetFlowExporter.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"IPV4_SRC_ADDR=10.0.0.3 IPV4_DST_ADDR=10.0.0.4 L4_DST_PORT=443 IN_PKTS=7 IN_BYTES=700\n")), true);
			long now = System.currentTimeMillis() / 1000;
			ObjectName adapter = collector.awaitAdapter(CSV);
			while (!Long.valueOf(2).equals(collector.agent().getAttribute(adapter, "savedNFs"))) {
				Thread.sleep(100);
			}
			collector.agent().invoke(adapter, "stop", null, null);

			File csvdir = new File(collector.home, "cm/nf-adapters/CSVAdapter/csvfiles");
			String usage = read(new File(csvdir, "Usage/1.csv"));
			assertTrue(usage, usage.matches("\\d+,10.0.0.1,10.0.0.2,,1234,80,1500,3,,,,,1,5\n\\s*"));
			// one line each: the flow without template (of no listed type either) is not there
			String global = read(new File(csvdir, "GlobalUsage/1.csv"));
			assertTrue(global, global.matches("\\d+,,,,,10.0.0.3,10.0.0.4,,443,700,7,,,,\n\\s*"));
			// the rows start with the export time of their datagram, v9 and IPFIX alike
			assertEquals(now, Long.parseLong(usage.substring(0, usage.indexOf(','))), 60);
			assertEquals(now, Long.parseLong(global.substring(0, global.indexOf(','))), 60);

			// started again, the adapter writes the next flow into the next file of its type
			collector.agent().invoke(adapter, "start", null, null);
			NetFlowExporter.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"IPV4_SRC_ADDR=10.0.0.5 IPV4_DST_ADDR=10.0.0.6 L4_SRC_PORT=99 L4_DST_PORT=25 IN_PKTS=1 IN_BYTES=60"
					+ " CONNECTION_COUNT_NEW=2 CONNECTION_SUM_DURATION_SECONDS=4\n")), false);
			while (!Long.valueOf(3).equals(collector.agent().getAttribute(adapter, "savedNFs"))) {
				Thread.sleep(100);
			}
			collector.agent().invoke(adapter, "stop", null, null);
			String next = read(new File(csvdir, "Usage/2.csv"));
			assertTrue(next, next.matches("\\d+,10.0.0.5,10.0.0.6,,99,25,60,1,,,,,2,4\n\\s*"));
		} finally {
			collector.close();
		}
	}

	/** Without its optional conf file the adapter takes its defaults and still writes the flows. */
	@Test(timeout = 120000)
	public void withoutItsConfFileTheAdapterStillWritesTheFlows() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "nf.conf", CSV);
		Files.delete(collector.config().resolve("nf-csvadapter.conf"));
		try {
			collector.start();
			NetFlowExporter.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.2 L4_SRC_PORT=1234 L4_DST_PORT=80 IN_PKTS=3 IN_BYTES=1500"
					+ " CONNECTION_COUNT_NEW=1 CONNECTION_SUM_DURATION_SECONDS=5\n")), false);
			ObjectName adapter = collector.awaitAdapter(CSV);
			while (!Long.valueOf(1).equals(collector.agent().getAttribute(adapter, "savedNFs"))) {
				Thread.sleep(100);
			}
			collector.agent().invoke(adapter, "stop", null, null);
			String usage = read(new File(collector.home, "cm/nf-adapters/CSVAdapter/csvfiles/Usage/1.csv"));
			assertTrue(usage, usage.matches("\\d+,10.0.0.1,10.0.0.2,,1234,80,1500,3,,,,,1,5\n\\s*"));
		} finally {
			collector.close();
		}
	}

	/** The utilities nfrate and mbean, run as their commands run them, on the collector's NetFlow server. */
	@Test(timeout = 120000)
	public void nfrateAndMbeanPrintTheRateAndTheFlowsReceived() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "nf.conf");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			collector.start();
			NetFlowExporter.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"IPV4_SRC_ADDR=10.0.0.1 IN_PKTS=1\nIPV4_SRC_ADDR=10.0.0.2 IN_PKTS=2\nIPV4_SRC_ADDR=10.0.0.3 IN_PKTS=3\n")), false);
			// a second device
			byte[] d = NetFlowExporter.datagram("IPV4_SRC_ADDR=10.0.0.4 IN_PKTS=4", false, 256, 1);
			try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
				s.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), collector.port));
			}
			// the count and the rate are taken every 5 s; the rate stays above 0 for one period
			ObjectName server = new ObjectName("CM:name=NetFlowServer");
			Float rate;
			while (!Long.valueOf(4).equals(collector.agent().getAttribute(server, "totalNumberOfNFsReceived"))
					|| (rate = (Float) collector.agent().getAttribute(server, "totalNFRate")) <= 0) {
				Thread.sleep(100);
			}
			String[] ip = { "java.lang.String" };
			assertEquals(3L, collector.agent().invoke(server, "getClientNumberOfNFsReceived", new Object[] { "127.0.0.1" }, ip));
			assertEquals(1L, collector.agent().invoke(server, "getClientNumberOfNFsReceived", new Object[] { "127.0.0.2" }, ip));
			String at = "--connection=127.0.0.1:" + collector.jmxPort;
			System.setOut(new PrintStream(out, true));
			assertEquals(0, new NFrate().run(new String[] { at }));
			assertEquals(0, new MBean().run(new String[] { at, "--domain=CM", "--mbean=NetFlowServer", "--getattr=totalNumberOfNFsReceived" }));
			assertEquals(rate + "\n4\n", out.toString());
		} finally {
			System.setOut(stdout);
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
