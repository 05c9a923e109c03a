package com.cisco.scmscm.adapters.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.CollectorProcess;

import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DB adapter in the running collector, on the shipped configuration in a temp home: records
 * sent by a device become rows of the table of apricot/tables.conf, in the database of
 * apricot/DBInfo.conf; a collector started again on that database goes on with the same table.
 */
public class DBAdapterTest {
	private static final String ADAPTER = DBAdapter.class.getName();
	private static final String NUR = "4042321920";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void recordsBecomeRowsOfTheConfiguredTable() throws Exception {
		File home = tmp.newFolder();
		run(new CollectorProcess(home, "cm.conf", ADAPTER), NUR + "|string:sub1|uint32:1500|float:2.5\n" + NUR + "|string:sub2|int32:-3\n", 2);

		CollectorProcess again = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		Path info = again.config().resolve("apricot/DBInfo.conf");
		Files.write(info, new String(Files.readAllBytes(info)).replace("~/", home + "/").getBytes());
		run(again, NUR + "|string:sub3|uint32:7\n", 1);

		try (Connection db = DriverManager.getConnection("jdbc:h2:" + home + "/cm/database/apricot;AUTO_SERVER=TRUE", "sa", "")) {
			ResultSet rows = db.createStatement().executeQuery("select SUBSCRIBER_ID, VOLUME from apricot.dbo.NUR order by SUBSCRIBER_ID");
			for (String row : new String[] { "sub1 1500", "sub2 -3", "sub3 7" }) {
				assertTrue(rows.next());
				assertEquals(row, rows.getString(1) + " " + rows.getInt(2));
			}
			assertFalse(rows.next());
		}
	}

	/** Sends the records and stops the collector once the adapter has inserted and committed them. */
	private static void run(CollectorProcess collector, String records, long rows) throws Exception {
		try {
			collector.start();
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(records)));
			ObjectName adapter = collector.awaitAdapter(ADAPTER);
			while (!Long.valueOf(rows).equals(collector.agent().getAttribute(adapter, "Inserted_To_Table"))) {
				Thread.sleep(100);
			}
			// the table counts as created also when it was there already
			assertEquals(1L, collector.agent().getAttribute(adapter, "tablesNumber"));
			collector.agent().invoke(adapter, "doAllCommits", null, null);
		} finally {
			collector.close();
		}
	}
}
