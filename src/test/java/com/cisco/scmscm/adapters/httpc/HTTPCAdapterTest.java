/*
 * Runs the HTTPC adapter in a collector process whose policy_server_ip points at a policy server
 * started in the test. Records then show their effect in that server's sessions map. A 1200 record
 * should create a session, the matching 1201 should remove it, and a short record should only
 * raise the drop count. The last test runs PolicyServerClient's main in its own JVM against the
 * same server. The collector is closed before the server is stopped.
 */
package com.cisco.scmscm.adapters.httpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import policystub.PolicyServer;

/**
 * The HTTPC adapter in the running collector, on the shipped configuration pointed at a policy
 * server stand-in: an add-service record creates a session, the matching cancel deletes it.
 */
public class HTTPCAdapterTest {
	private static final String ADAPTER = "com.cisco.scmscm.adapters.httpc.HTTPCAdapter";
	/** Fields 2 service index, 4 server 198.51.100.7, 5 its port, 6 subscriber 10.0.0.1, 7 its port, 8 initiating side. */
	private static final String FIELDS = "|string:sub1|uint32:0|uint32:1|uint32:0|uint32:3325256711|uint16:80|uint32:167772161|uint16:1000|uint8:0\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void addRecordCreatesASessionAndCancelDeletesIt() throws Exception {
		// Port 0 lets the server choose a free port, which getPort then supplies to the
		// configuration.
		PolicyServer policyServer = new PolicyServer(0);
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		try {
			Path conf = collector.config().resolve("httpcadapter.conf");
			// Every policy_server_ip line is rewritten so the adapter calls the local server.
			Files.write(conf, new String(Files.readAllBytes(conf))
					.replaceAll("policy_server_ip=.*", "policy_server_ip=127.0.0.1:" + policyServer.getPort()).getBytes());
			collector.start();
			ObjectName adapter = collector.awaitAdapter(ADAPTER);

			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader("1200" + FIELDS)));
			// Session creation happens on the adapter's side, so the test polls the server's map.
			while (policyServer.sessions.isEmpty()) {
				Thread.sleep(100);
			}
			Map<String, String> session = policyServer.sessions.values().iterator().next();
			// The addresses and ports come back from the record's fields. The service name and
			// bandwidths are not in the record, so they come from the adapter's configuration for
			// service index 1.
			assertEquals("{SERVICENAME=video, SUBIP=10.0.0.1, SUBPORT=1000, SERVERIP=198.51.100.7, SERVERPORT=80, UPBW=64, DOWNBW=512}",
					session.toString());

			// The same fields as the add record, so the cancel targets the session just created.
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader("1201" + FIELDS)));
			while (!policyServer.sessions.isEmpty()) {
				Thread.sleep(100);
			}
			// each record counted once
			assertEquals(2L, collector.agent().getAttribute(adapter, "numProcessedRDRs"));
		} finally {
			collector.close();
			policyServer.stop();
		}
	}

	/** A record short of fields is dropped, and the adapter goes on with the next one. */
	@Test(timeout = 120000)
	public void aShortRecordIsDroppedAndTheNextOneStillCreatesASession() throws Exception {
		PolicyServer policyServer = new PolicyServer(0);
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		try {
			Path conf = collector.config().resolve("httpcadapter.conf");
			Files.write(conf, new String(Files.readAllBytes(conf))
					.replaceAll("policy_server_ip=.*", "policy_server_ip=127.0.0.1:" + policyServer.getPort()).getBytes());
			collector.start();
			ObjectName adapter = collector.awaitAdapter(ADAPTER);

			// The first record stops after three fields, before the server and subscriber fields.
			// A session appearing proves the adapter went on to the complete second record.
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					"1200|string:sub1|uint32:0|uint32:1\n" + "1200" + FIELDS)));
			while (policyServer.sessions.isEmpty()) {
				Thread.sleep(100);
			}
			// The short record counts as one drop.
			assertEquals(1L, collector.agent().getAttribute(adapter, "numDroppedRDRs"));
		} finally {
			collector.close();
			policyServer.stop();
		}
	}

	/**
	 * PolicyServerClient's main, run as README runs it, on a copy of the configuration whose adapter
	 * port no collector holds.
	 */
	@Test(timeout = 60000)
	public void policyServerClientCreatesOneSessionAndPrintsItsId() throws Exception {
		PolicyServer policyServer = new PolicyServer(0);
		try {
			// The constructor is only used to build a home with copied configuration. Nothing is
			// started, so no process holds the adapter port.
			File home = new CollectorProcess(tmp.newFolder(), "cm.conf").home;
			// The -D properties give the client the configuration and log folders. The arguments
			// after the class name are the server address, the request path and the session
			// values.
			Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"-DconfigFile=cm.conf", "-DADAPTER=PolicyServerClient", "-Dcom.cisco.scmscm.configPath=" + home + "/cm/config/",
					"-Dcom.cisco.scmscm.logPath=" + home + "/cm/logs", PolicyServerClient.class.getName(), "127.0.0.1:" + policyServer.getPort(),
					"/bod/createSession.do?", "0", "7", "video", "167772161", "1000", "3325256711", "80", "64", "512").redirectErrorStream(true).start();
			// All output is read before waitFor, so the child cannot block on a full pipe.
			String output = new String(client.getInputStream().readAllBytes());
			assertEquals(output, 0, client.waitFor());
			assertEquals(1, policyServer.sessions.size());
			Map.Entry<String, Map<String, String>> session = policyServer.sessions.entrySet().iterator().next();
			assertEquals("{SERVICENAME=video, SUBIP=10.0.0.1, SUBPORT=1000, SERVERIP=198.51.100.7, SERVERPORT=80, UPBW=64, DOWNBW=512}",
					session.getValue().toString());
			// The leading newline lets the match succeed even when the session line is the only
			// output.
			assertTrue(output, ("\n" + output).endsWith("\nsession " + session.getKey() + "\n"));
		} finally {
			policyServer.stop();
		}
	}
}
