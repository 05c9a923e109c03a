package com.cisco.scmscm.adapters.custom;

import static org.junit.Assert.assertEquals;

import com.cisco.scmscm.CollectorProcess;

import cpastub.CpaServer;
import devicestub.RdrSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The URL-filtering client of the custom adapter in the running collector, on the shipped
 * configuration with [cpa] active: the categorization server stand-in (on the client's port 9020)
 * gives each host its category, and the device stand-in keeps the cache entries pushed to it.
 */
public class CPAClientTest {
	private static final String ADAPTER = "com.cisco.scmscm.adapters.custom.CustomAdapter";
	private static final String CACHE_HANDLER = "insertToHTTPContentFilteringCacheHandler";
	/** Fields: party, host, path, query, cache key, request time high and low 32 bits. */
	private static final String URL_QUERY = "3000000001|string:sub1|string:%s|string:/index.html|string:|string:%s|uint32:0|uint32:1000\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void categoriesOfTwoHostsArePushedToTheDeviceCache() throws Exception {
		File table = tmp.newFile();
		Files.write(table.toPath(), "www.example.com 5\nnews.example.org 300\n".getBytes());
		File device = tmp.newFolder();
		CpaServer server = new CpaServer(9020, table);
		CollectorProcess collector = new CollectorProcess(tmp.newFolder(), "cm.conf", ADAPTER);
		Path kept = device.toPath().resolve("127.0.0.1.txt");
		List<String> entries;
		try {
			edit(collector.config().resolve("customadapter.conf"), "(\\[cpa\\][^\\[]*active=)false", "$1true");
			edit(collector.config().resolve("cm.conf"), "(java_options=.*)", "$1 -Ddevicestub.dir=" + device);
			collector.start();
			RdrSender.send("127.0.0.1", collector.port, new BufferedReader(new StringReader(
					String.format(URL_QUERY, "www.example.com", "key1") + String.format(URL_QUERY, "News.Example.org", "key2"))));
			do {
				Thread.sleep(100);
				entries = !Files.exists(kept) ? List.of() : Files.readAllLines(kept).stream()
						.filter(run -> run.startsWith(CACHE_HANDLER)).sorted().collect(Collectors.toList());
			} while (entries.size() < 2);
		} finally {
			collector.close();
			server.close();
		}
		// the host is asked for in lower case; ppc 0 of the records
		assertEquals(Arrays.asList(CACHE_HANDLER + " 0 [key1, 5]", CACHE_HANDLER + " 0 [key2, 300]"), entries);
	}

	private static void edit(Path file, String regex, String replacement) throws Exception {
		Files.write(file, new String(Files.readAllBytes(file)).replaceFirst(regex, replacement).getBytes());
	}
}
