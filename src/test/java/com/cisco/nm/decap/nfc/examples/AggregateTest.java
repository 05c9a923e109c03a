/*
 * Runs the aggregate example, sends it three NetFlow flows through NetFlowExporter, and checks the
 * first output file it writes. aggregate() picks a free port, waits for "Listening" in the child's
 * output, sends the flows, then polls the filesready folder until a listing file has at least two
 * lines; its second line is the output file's path. Both tests treat the lines after the closing
 * header tag as records of address|port|packets|bytes.
 */
package com.cisco.nm.decap.nfc.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import devicestub.NetFlowExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the aggregate example from its main in a child JVM whose working folder is a temp folder,
 * so that its c:/temp output lands there, and reads the file its files-ready file lists.
 */
public class AggregateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void sumsTheFlowsToOneDestinationIntoOneLine() throws Exception {
        List<String> output = aggregate("IPV4_DST_ADDR=10.0.0.9 L4_DST_PORT=80 IN_PKTS=3 IN_BYTES=1500\n"
                + "IPV4_DST_ADDR=10.0.0.7 L4_DST_PORT=53 IN_PKTS=1 IN_BYTES=60\n"
                + "IPV4_DST_ADDR=10.0.0.9 L4_DST_PORT=80 IN_PKTS=2 IN_BYTES=500\n");
        // If the closing tag were missing, indexOf gives -1 and the whole file would be taken as
        // records.
        List<String> records = output.subList(output.indexOf("</nfc-output-header>") + 1, output.size());
        assertEquals(new HashSet<String>(Arrays.asList("10.0.0.9|80|5|2000", "10.0.0.7|53|1|60")),
                new HashSet<String>(records));
        assertEquals(2, records.size());
    }

    /** Each flow has one packet, so the file's flows are the sum of its packet column. */
    @Test(timeout = 30000)
    public void theHeaderCountsTheFlowsOfTheFile() throws Exception {
        List<String> output = aggregate("IPV4_DST_ADDR=10.0.0.9 L4_DST_PORT=80 IN_PKTS=1 IN_BYTES=1\n"
                + "IPV4_DST_ADDR=10.0.0.7 L4_DST_PORT=53 IN_PKTS=1 IN_BYTES=1\n"
                + "IPV4_DST_ADDR=10.0.0.9 L4_DST_PORT=80 IN_PKTS=1 IN_BYTES=1\n");
        int packets = 0;
        for (String record : output.subList(output.indexOf("</nfc-output-header>") + 1, output.size())) {
            packets += Integer.parseInt(record.split("\\|")[2]);
        }
        assertTrue(output.contains("    <flows>" + packets + "</flows>"));
    }

    /** Runs aggregate with 1 s periods, sends it the flows and returns the first file it writes. */
    private List<String> aggregate(String flows) throws Exception {
        File dir = tmp.getRoot();
        int port;
        // Binding port 0 gets a free port, which is closed again so the child can bind it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        // The child uses this JVM's java and, through CLASSPATH, its class path; the config paths
        // are made absolute because the child's working folder is the temp folder.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-DNETFLOW_CONFIG=" + new File("cm/config/netflow-config.xml").getAbsolutePath(),
                "-DNETFLOW_SCHEMA=" + new File("cm/config/netflow-config.xsd").getAbsolutePath(),
                "com.cisco.nm.decap.nfc.examples.aggregate", "-port", String.valueOf(port), "-aggperiodsecs", "1")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "aggregate.out"));
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        Process process = builder.start();
        try {
            // Flows are sent only once the child reports it is listening; otherwise they could
            // arrive before its socket is bound.
            while (!new String(Files.readAllBytes(new File(dir, "aggregate.out").toPath())).contains("Listening")) {
                Thread.sleep(50);
            }
            NetFlowExporter.send("127.0.0.1", port, new BufferedReader(new StringReader(flows)), false);

            File filesReady = new File(dir, "c:/temp/filesready");
            List<String> ready;
            // ready is assigned only when the earlier checks pass, so at loop exit it holds the
            // listing's lines.
            while (filesReady.list() == null || filesReady.list().length == 0
                    || (ready = Files.readAllLines(filesReady.listFiles()[0].toPath())).size() < 2) {
                Thread.sleep(100);
            }
            return Files.readAllLines(new File(ready.get(1)).toPath());
        } finally {
            // Waiting after destroy ensures the child has ended before the temp folder is removed.
            process.destroy();
            process.waitFor();
        }
    }
}
