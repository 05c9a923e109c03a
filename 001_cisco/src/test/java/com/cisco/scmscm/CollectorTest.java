package com.cisco.scmscm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.rdr.EncodedRDR;
import com.cisco.scmscm.server.RDRServer;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RDR collector started from its own main, on the shipped configuration in a temp home:
 * records sent by a device reach the adapter process that the queue configuration names.
 */
public class CollectorTest {
	private static final String NUR = "4042321920";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void queuedRecordsReachTheDefaultAdapterFiles() throws Exception {
		File home = tmp.newFolder();
		Path config = home.toPath().resolve("cm/config");
		Files.createDirectories(config);
		try (Stream<Path> shipped = Files.list(new File("cm/config").toPath())) {
			for (Path p : (Iterable<Path>) shipped::iterator) {
				Files.copy(p, config.resolve(p.getFileName()));
			}
		}
		int rdrPort = freePort(), adapterPort = freePort(), jmxPort = freePort();
		Path cmConf = config.resolve("cm.conf");
		Files.write(cmConf, new String(Files.readAllBytes(cmConf)).replace("port=33000", "port=" + rdrPort)
				.replace("port=33001", "port=" + adapterPort).getBytes());

		String classpath = System.getProperty("java.class.path");
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-DconfigFile=cm.conf");
		command.add("-Dcom.cisco.scmscm.home=" + home);
		command.add("-Dcom.cisco.scmscm.configPath=" + config + "/");
		command.add("-Dcom.cisco.scmscm.logPath=" + home + "/cm/logs");
		command.add("-Dcom.pcube.filemanager.defaultPath=" + config);
		command.add("-Dcom.pcube.rmiserver.port=" + jmxPort);
		command.add("-Djava.rmi.server.hostname=127.0.0.1");
		command.add(CM.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(home, "cm.out"));
		builder.environment().put("CLASSPATH", classpath);
		Process collector = builder.start();
		JMXConnector jmx = null;
		try {
			jmx = connect(jmxPort);
			MBeanServerConnection agent = jmx.getMBeanServerConnection();
			ObjectName adapter = new ObjectName("DCAdapters:name=" + "com.cisco.scmscm.adapters.DefaultAdapter");
			while (!agent.isRegistered(adapter) || !Boolean.TRUE.equals(agent.getAttribute(adapter, "processing"))) {
				Thread.sleep(100);
			}
			RdrSender.send("127.0.0.1", rdrPort, new BufferedReader(new StringReader(
					NUR + "|string:sub1|uint32:1500|float:2.5\n" + "1234|string:not-queued\n" + NUR + "|string:sub2|int8:-3|boolean:true\n")));
			while (!Long.valueOf(2).equals(agent.getAttribute(adapter, "savedRDRs"))) {
				Thread.sleep(100);
			}
			agent.invoke(adapter, "stop", null, null);

			File out = new File(home, "cm/adapters/DefaultAdapter/1.csv");
			String written = "";
			while (!written.contains("STOP PROCESS WAS CALLED")) {
				Thread.sleep(100);
				written = out.isFile() ? new String(Files.readAllBytes(out.toPath())) : "";
			}
			assertTrue(written, written.startsWith("sub1,1500,2.5,\nsub2,-3,true,\n"));
			assertFalse(written.contains("not-queued"));
		} finally {
			if (jmx != null) {
				jmx.close();
			}
			collector.destroy();
			collector.waitFor();
		}
		// the shutdown hook stopped the collector and its adapters
		String log = new String(Files.readAllBytes(new File(home, "cm/logs/cm.log").toPath()));
		assertTrue(log.contains("Data Collector stopped"));
	}

	@Test(timeout = 30000)
	public void badLengthEndsOnlyItsOwnConnection() throws Exception {
		final List<EncodedRDR> handled = new CopyOnWriteArrayList<EncodedRDR>();
		RDRServer server = new RDRServer(rdr -> handled.add(rdr));
		server.setRdrPort(freePort());
		assertTrue(server.startServer());
		try {
			try (Socket bad = new Socket("127.0.0.1", server.getRdrPort())) {
				bad.getOutputStream().write("\0x031".getBytes());
				assertEquals(-1, bad.getInputStream().read());
			}
			while (server.getTotalNumberOfBadRDRsReceived() < 1) {
				Thread.sleep(20);
			}
			RdrSender.send("127.0.0.1", server.getRdrPort(), new BufferedReader(new StringReader(NUR + "|uint32:7\n")));
			while (handled.isEmpty()) {
				Thread.sleep(20);
			}
			assertEquals(4042321920L, handled.get(0).getTag());
			assertEquals(7L, handled.get(0).parseFieldArray()[0]);
			assertEquals(1, server.getTotalNumberOfBadRDRsReceived());
		} finally {
			server.terminate();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static JMXConnector connect(int port) throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
		while (true) {
			try {
				return JMXConnectorFactory.connect(url);
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}
}
