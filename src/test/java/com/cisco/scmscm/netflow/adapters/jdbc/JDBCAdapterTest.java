/*
 * Starts the collector with the JDBC adapter against the database named by the shipped
 * nf-dbtables.xml, exports one NetFlow v9 usage flow and checks the row the adapter commits. It
 * then runs the database tool twice on CSV files of application values for one exporter and checks
 * what is left in NF_INI_VALUES. The statement opened at the start serves the drop, the polling
 * and both queries, and it outlives the collector, which is closed before any row is read.
 */
package com.cisco.scmscm.netflow.adapters.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;

import devicestub.NetFlowExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The NetFlow collector with its JDBC adapter, and the NetFlow database tool, on the MariaDB that
 * the shipped nf-dbtables.xml names.
 */
public class JDBCAdapterTest {
	/**
	 * The database tool is this same class run with command-line arguments, so tool() uses this
	 * name as the main class.
	 */
	private static final String ADAPTER = "com.cisco.scmscm.netflow.adapters.jdbc.JDBCAdapter";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void usageFlowsBecomeRowsAndTheToolLoadsNfIniValues() throws Exception {
		// The connection stays open across the collector's run, so rows can still be read after
		// the collector has been closed.
		try (Connection c = CollectorProcess.shippedDatabase("nf-dbtables.xml"); Statement s = c.createStatement()) {
			// the adapter and the tool create the tables that are missing
			s.executeUpdate("drop table if exists RPT_USAGE_NF, NF_INI_VALUES");
			CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "nf.conf", ADAPTER);
			Path conf = collector.config().resolve("nf-jdbcadapter.conf");
			// Cuts commit_interval from 6 to 1 in the copied conf so the row is committed sooner.
			// If the shipped text lacks "commit_interval=6", String.replace changes nothing.
			Files.write(conf, new String(Files.readAllBytes(conf)).replace("commit_interval=6", "commit_interval=1").getBytes());
			long sent;
			try {
				collector.start();
				// Taken just before the send; the EXPORT_TIME assertion below allows 2 s either
				// side of it.
				sent = System.currentTimeMillis() / 1000;
				NetFlowExporter.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
						"IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.2 L4_SRC_PORT=1234 L4_DST_PORT=80 IN_PKTS=3 IN_BYTES=1500"
						+ " CONNECTION_COUNT_NEW=1 CONNECTION_SUM_DURATION_SECONDS=5\n")), false);
				// Polls until at least one row is committed; if none ever comes, the test timeout
				// ends the loop.
				while (CollectorProcess.count(s, "RPT_USAGE_NF") < 1) {
					Thread.sleep(200);
				}
			} finally {
				// Runs even when the send or the polling throws, so the collector is not left
				// running.
				collector.close();
			}
			ResultSet rs = s.executeQuery("select * from RPT_USAGE_NF");
			assertTrue(rs.next());
			assertEquals(sent, rs.getLong("EXPORT_TIME"), 2);
			assertEquals(2130706433, rs.getInt("NF_IP")); // 127.0.0.1
			// the columns of usageNF.properties; a field the flow lacks gives 0
			assertEquals("10.0.0.1 10.0.0.2 0 1234 80 1500 3 0 0 0 0 1 5", CollectorProcess.row(rs, 4));

			// a new CSV for an exporter replaces its rows; a line without seven values is skipped
			File csv = new File(collector.home, "apps.csv");
			Files.write(csv.toPath(), ("appId,category,subCategory,group,p2pTechnology,tunnel,encrypted\n"
					+ "7,Web,Browsing,HTTP,no,no,no\n" + "8,P2P,File sharing,BitTorrent,yes,no,yes\n").getBytes());
			tool(collector.home, "-updateNfIni", "10.1.1.1", csv.getPath());
			Files.write(csv.toPath(), ("appId,category,subCategory,group,p2pTechnology,tunnel,encrypted\n"
					+ "9,Mail,Webmail,IMAP,no,no,yes\n" + "10,Games\n").getBytes());
			// The second file has one valid line, appId 9. "10,Games" has two values, so it is
			// skipped.
			tool(collector.home, "-updateNfIni", "10.1.1.1", csv.getPath());
			// Ordering by VALUE_TYPE fixes the row order that the string assertion depends on.
			rs = s.executeQuery("select VALUE, VALUE_TYPE, VALUE_KEY from NF_INI_VALUES where NF_IP = '10.1.1.1' order by VALUE_TYPE");
			StringBuilder values = new StringBuilder();
			while (rs.next()) {
				values.append(CollectorProcess.row(rs, 1)).append('\n');
			}
			// Six rows for appId 9, one for each column after appId; nothing from appIds 7 and 8
			// of the first file remains.
			assertEquals("9 114 Mail\n9 115 Webmail\n9 116 IMAP\n9 117 no\n9 118 no\n9 119 yes\n", values.toString());
		}
	}

	/** Runs the NetFlow database tool on the home's configuration. */
	private static void tool(File home, String... args) throws Exception {
		// Five fixed entries: the java executable, -cp, the classpath, the home property and the
		// main class; then the caller's arguments.
		String[] command = new String[args.length + 5];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "-Dcom.cisco.scmscm.home=" + home;
		command[4] = ADAPTER;
		System.arraycopy(args, 0, command, 5, args.length);
		// Merged output goes to tool.out in the home rather than to a pipe, so the child cannot
		// block on unread output before waitFor returns.
		Process p = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "tool.out")).start();
		assertEquals(0, p.waitFor());
	}
}
