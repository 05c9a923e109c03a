/*
 * Runs the command-line utilities P3stats, MBean, SCEconf and AdapterConf through CommonMain.run
 * with standard output and error captured. The first test uses bad options; the second runs
 * against a live collector started by CollectorProcess. The second feeds NUR frames over a device
 * socket and polls CMApi over JMX until the server has counted them. It then checks each utility's
 * printed text and exit status through resets, failures and state changes. captureOutput and
 * restoreOutput swap System.out and System.err around every test, and run clears both buffers
 * before each call.
 */
package com.cisco.scmscm.mng.clu.cmdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;
import com.cisco.scmscm.mng.CMApi;
import com.cisco.scmscm.mng.clu.cmdl.adapterconf.AdapterConf;
import com.cisco.scmscm.mng.clu.cmdl.mbean.MBean;
import com.cisco.scmscm.mng.clu.cmdl.p3stats.P3stats;
import com.cisco.scmscm.mng.clu.cmdl.sceconf.SCEconf;
import com.pcube.management.api.common.ProxyHandlerApiDispatcher;
import com.pcube.management.clu.cmdlineutils.CommonMain;
import com.pcube.management.framework.client.JmxSessionObject;

import devicestub.RdrSender;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line utilities run as their command runs them, through CommonMain, their parser and
 * their operation.
 */
public class UtilitiesTest {
	private static final String ADAPTER = "com.cisco.scmscm.adapters.DefaultAdapter";
	/**
	 * The categorizer's per-tag counter for the NUR tag 4042321920, which the frames below carry.
	 */
	private static final String NUR_COUNTER = "CM:Categorizer_RDRs_per_4042321920";
	private static final String RECEIVED_COUNTER = "CM:name_RDRServer_totalNumberOfRDRsReceived";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These buffers sit behind the replaced System streams; the autoflush PrintStreams pass each
	 * write straight into them.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream stdout;
	private PrintStream stderr;

	@Before
	public void captureOutput() {
		stdout = System.out;
		stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	@Test
	public void wrongOptionsPrintTheUsageAndFail() throws Exception {
		assertEquals(1, new P3stats().run(new String[] { "--show-stats", "--bogus" }));
		// The unknown option is named first, then the usage, all on standard error, and run
		// returns 1.
		assertTrue(err.toString(), err.toString().startsWith("Unknown option '--bogus'\nusage: p3stats "));
		err.reset();
		// the three modes exclude each other
		assertEquals(1, new P3stats().run(new String[] { "--show-all-stats-vars", "--reset-stats" }));
		assertTrue(err.toString(), err.toString().startsWith("Options [--show-all-stats-vars, --reset-stats] can't be given together\nusage: p3stats "));
		// Neither failure writes anything to standard output.
		assertEquals("", out.toString());
	}

	@Test(timeout = 120000)
	public void showAndControlTheRunningCollector() throws Exception {
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		try (Socket device = new Socket()) {
			collector.start();
			device.connect(new InetSocketAddress("127.0.0.1", collector.port));
			OutputStream frames = device.getOutputStream();
			for (int i = 0; i < 3; i++) {
				frames.write(RdrSender.frame("4042321920|string:sub" + i + "|uint32:1500"));
			}
			frames.flush();
			CMApi api = new CMApi(new ProxyHandlerApiDispatcher(new JmxSessionObject("127.0.0.1", collector.jmxPort)));
			// Polls until the server has counted all three frames, so the counters the utilities
			// read are complete.
			while (!Long.valueOf(3).equals(api.getRDRServerTotalNumberOfRDRsReceived())) {
				Thread.sleep(50);
			}
			collector.awaitAdapter(ADAPTER);
			String at = "--connection=127.0.0.1:" + collector.jmxPort;

			// the agent port is the collector's setting when --connection names no port
			System.setProperty("com.pcube.rmiserver.port", String.valueOf(collector.jmxPort));
			try {
				assertEquals("3\n", run(0, new MBean(), "--connection=127.0.0.1", "--domain=CM", "--mbean=RDRServer",
						"--getattr=totalNumberOfRDRsReceived"));
			} finally {
				System.clearProperty("com.pcube.rmiserver.port");
			}
			assertEquals(NUR_COUNTER + " = { count=3, rate=0.0, peak=0.0 }\n",
					run(0, new P3stats(), at, "--show-all-stats-vars", "--prefix=" + NUR_COUNTER));
			// After the reset, the NUR counter reads 0 even though three records were categorized.
			assertEquals("", run(0, new P3stats(), at, "--reset-stats"));
			assertEquals(NUR_COUNTER + " = { count=0, rate=0.0, peak=0.0 }\n",
					run(0, new P3stats(), at, "--show-all-stats-vars", "--prefix=" + NUR_COUNTER));
			// a counter read from an MBean attribute counts from the reset too
			for (int i = 0; i < 2; i++) {
				frames.write(RdrSender.frame("4042321920|string:sub" + i + "|uint32:1500"));
			}
			frames.flush();
			while (!Long.valueOf(5).equals(api.getRDRServerTotalNumberOfRDRsReceived())) {
				Thread.sleep(50);
			}
			// Five records were received in all, but only the two sent after the reset are
			// counted.
			assertEquals(RECEIVED_COUNTER + " = { count=2, rate=0.0, peak=0.0 }\n",
					run(0, new P3stats(), at, "--show-all-stats-vars", "--prefix=" + RECEIVED_COUNTER));

			// a failed read or write prints its failure and fails
			assertEquals("", run(1, new MBean(), at, "--domain=CM", "--mbean=RDRServer", "--getattr=noSuchAttribute"));
			assertTrue(err.toString(), err.toString().contains("Failed to get attribute noSuchAttribute: No attribute noSuchAttribute in RDRServerMBean\n"));
			run(1, new MBean(), at, "--domain=CM", "--mbean=NoSuchMBean", "--getattr=status");
			assertTrue(err.toString(), err.toString().contains("Failed to get attribute status: CM:name=NoSuchMBean\n"));
			// Setting the level to x fails with status 1, while 7 succeeds and is read back
			// through CMApi.
			run(1, new MBean(), at, "--domain=CM", "--mbean=Collector", "--setattr=notificationLevel", "--val=x");
			assertEquals("", run(0, new MBean(), at, "--domain=CM", "--mbean=Collector", "--setattr=notificationLevel", "--val=7"));
			assertEquals(7, api.getCollectorMessageLevel());
			// Resetting through the API zeroes the received count, from 5 to 0.
			api.resetRDRServerCounters();
			assertEquals(0L, api.getRDRServerTotalNumberOfRDRsReceived());
			// the figures line of df for the adapters folder's file system
			String diskFree = run(0, new MBean(), at, "--domain=CM", "--mbean=PersistentBuffer", "--getattr=Disk_Device_Free");
			// The pattern is a device name, four numbers, a use percentage and a mount path
			// beginning with a slash.
			assertTrue(diskFree, diskFree.matches("\\S+ +\\d+ +\\d+ +\\d+ +\\d+% +/\\S*\n"));

			assertTrue(out.toString(), run(0, new SCEconf(), at, "--op=list").contains("\n127.0.0.1 "));
			assertEquals("", run(0, new SCEconf(), at, "--op=drop", "--ip=127.0.0.1"));
			// Dropping the connection closes the device socket from the collector's side, so the
			// next read returns -1 for end of stream.
			assertEquals(-1, device.getInputStream().read());
			assertEquals("There is no active SCE Connection\n", run(0, new SCEconf(), at, "--op=list"));

			assertEquals("adapter stopped\n", run(0, new AdapterConf(), at, "--op=stop", "--adapter=" + ADAPTER));
			assertEquals(ADAPTER + "\n\n", run(0, new AdapterConf(), at, "--op=list"));
			assertEquals("adapter was activated\n", run(0, new AdapterConf(), at, "--op=start", "--adapter=" + ADAPTER));
			// CSVAdapter is disabled in this collector, so stopping it returns 1 and prints the
			// failure on standard error.
			run(1, new AdapterConf(), at, "--op=stop", "--adapter=com.cisco.scmscm.adapters.CSVAdapter");
			assertTrue(err.toString(), err.toString().contains("Operation stop failed: com.cisco.scmscm.adapters.CSVAdapter is disabled\n"));
		} finally {
			collector.close();
		}
	}

	/** Runs the utility, checks its exit status and returns what it printed. */
	private String run(int status, CommonMain utility, String... args) throws Exception {
		out.reset();
		err.reset();
		// The captured error output is the assertion message, so a wrong status shows what the
		// utility complained about.
		assertEquals(err.toString(), status, utility.run(args));
		return out.toString();
	}
}
