/*
 * Runs the JDBC adapter against the configured database, checks the rows and index it creates, and
 * then runs the adapter class as a command-line tool in separate JVMs against the same tables. The
 * test drops the report tables first so the adapter must create them. It polls row counts through
 * its own connection, then closes the collector before it reads rows or runs the tool. tool
 * returns the exit code in front of the output, so checks such as startsWith("0 ") test for
 * success.
 */
package com.cisco.scmscm.adapters.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JDBC adapter in the running collector and its maintenance tool, on the MariaDB that the
 * shipped configuration names (.ci/run starts it).
 */
public class JDBCAdapterTest {
	private static final String ADAPTER = "com.cisco.scmscm.adapters.jdbc.JDBCAdapter";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void recordsBecomeRowsOfTheirTagsTableAndTheToolWorksOnThem() throws Exception {
		// The test's own connection is used to drop tables, poll counts and read back every
		// result.
		try (Connection c = CollectorProcess.shippedDatabase("dbtables.xml"); Statement s = c.createStatement()) {
			// the adapter creates the tables that are missing
			s.executeUpdate("drop table if exists RPT_NUR, RPT_QUOTA_BREACH");
			CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
			Path conf = collector.config().resolve("jdbcadapter.conf");
			// A shorter commit interval lets the count loop see rows sooner, and the connection
			// count per record type is lowered.
			Files.write(conf, new String(Files.readAllBytes(conf)).replace("commit_interval=6", "commit_interval=1")
					.replace("db_connections_per_rdr_mysql=10", "db_connections_per_rdr_mysql=2").getBytes());
			// Truncated to whole seconds in case the stored timestamp drops milliseconds, for
			// example 12345678 ms becomes 12345000.
			long before = System.currentTimeMillis() / 1000 * 1000;
			try {
				collector.start();
				RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
						"4042321920|string:sub1|uint16:7|int32:42|uint32:1500|uint32:2500|uint32:3|uint32:60\n"
						+ "4042322034|uint8:1|uint8:2|string:sub1|uint16:7|uint32:0|uint32:1000|uint16:1|uint16:2"
						+ "|uint32:10|uint32:20|uint32:30|uint32:40|uint8:1\n"
						// a record short of values fills the rest of its row with 0
						+ "4042321920|string:sub2|uint16:8\n")));
				// Waits for both NUR rows and the quota breach row, because the two tables fill
				// independently.
				while (CollectorProcess.count(s, "RPT_NUR") < 2 || CollectorProcess.count(s, "RPT_QUOTA_BREACH") < 1) {
					Thread.sleep(200);
				}
			} finally {
				collector.close();
			}
			ResultSet rs = s.executeQuery("select * from RPT_NUR order by SUBSCRIBER_ID");
			assertTrue(rs.next());
			long time = rs.getTimestamp("TIME_STAMP").getTime();
			// The stored time must fall between the start of the test and now.
			assertTrue(time >= before && time <= System.currentTimeMillis());
			assertEquals(2130706433, rs.getInt("RECORD_SOURCE")); // 127.0.0.1
			assertEquals("sub1 7 42 1500 2500 3 60", CollectorProcess.row(rs, 3));
			assertTrue(rs.next());
			// sub2 sent only its package, so every later value is 0.
			assertEquals("sub2 8 0 0 0 0 0", CollectorProcess.row(rs, 3));
			rs = s.executeQuery("select * from RPT_QUOTA_BREACH");
			assertTrue(rs.next());
			assertEquals("1 2 sub1 7 0 1000 1 2 10 20 30 40 1", CollectorProcess.row(rs, 3));
			rs = s.executeQuery("show index from RPT_QUOTA_BREACH");
			assertTrue(rs.next());
			// The adapter is expected to create this index on END_TIME.
			assertEquals("RPT_QUOTA_BREACH_I1 END_TIME", rs.getString("Key_name") + " " + rs.getString("Column_name"));

			String out = tool(collector.home, "-dbRptTablesNamesList");
			assertTrue(out, out.startsWith("0 ") && out.contains("RPT_NUR\n") && out.contains("RPT_QUOTA_BREACH\n"));
			assertTrue(tool(collector.home, "-createPeriodicDeleteProcs").startsWith("0 "));
			// the days to keep must be a number
			out = tool(collector.home, "-runPeriodicDeleteProc", "RPT_QUOTA_BREACH", "1;drop table RPT_NUR");
			// Exit code 2 signals the database error. RPT_NUR still has 2 rows below, so the text
			// after the semicolon did not run as a statement.
			assertTrue(out, out.startsWith("2 ") && out.contains("The following problem occurred during DB operation:"));
			// Keeping 0 days deletes the single quota breach row, while RPT_NUR is left as it was.
			assertTrue(tool(collector.home, "-runPeriodicDeleteProc", "RPT_QUOTA_BREACH", "0")
					.contains("Deleted rows: 1 from the table RPT_QUOTA_BREACH"));
			assertEquals(2, CollectorProcess.count(s, "RPT_NUR"));
			assertEquals(0, CollectorProcess.count(s, "RPT_QUOTA_BREACH"));
			// the statements of one text run in their order
			s.executeUpdate("drop table if exists T_ORDER");
			// The insert only succeeds if the create ran first, so one row shows that the order
			// was kept.
			out = tool(collector.home, "-executeUpdate", "create table T_ORDER (A int); insert into T_ORDER values (1)");
			assertTrue(out, out.startsWith("0 "));
			assertEquals(1, CollectorProcess.count(s, "T_ORDER"));
			// without cm.conf, which names the queue file, the tool takes the defaults of its keys
			Files.delete(collector.config().resolve("cm.conf"));
			assertTrue(tool(collector.home, "-dbRptTablesNamesList").startsWith("0 "));
		}
	}

	/** Runs the maintenance tool on the home's configuration; gives its exit code, a space, and its output less log4j's. */
	private static String tool(File home, String... args) throws Exception {
		// Five fixed slots for the JVM, class path, home property and class, followed by the
		// tool's arguments.
		String[] command = new String[args.length + 5];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "-Dcom.cisco.scmscm.home=" + home;
		command[4] = "com.cisco.scmscm.adapters.jdbc.JDBCAdapter";
		System.arraycopy(args, 0, command, 5, args.length);
		// Run in the home folder, with stderr merged so errors show up in the returned text.
		Process p = new ProcessBuilder(command).directory(home).redirectErrorStream(true).start();
		// Multiline mode removes every line that starts with log4j:, wherever it appears.
		String out = new String(p.getInputStream().readAllBytes()).replaceAll("(?m)^log4j:.*\n", "");
		// waitFor is called after the output has been read in full, so the exit code is ready.
		return p.waitFor() + " " + out;
	}
}
