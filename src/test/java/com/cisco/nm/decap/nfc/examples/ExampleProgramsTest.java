/*
 * Runs example mains in child JVMs that use this JVM's java and class path, and checks what they
 * print. The filter test picks a free port, waits for "Listening", sends eight flows, and compares
 * the "[data]" lines in the order printed. The logger test runs NFCLogger's main and compares its
 * full output once the leading number of each line is removed.
 */
package com.cisco.nm.decap.nfc.examples;

import static org.junit.Assert.assertEquals;

import com.cisco.nm.decap.nfc.logging.NFCLogger;

import devicestub.NetFlowExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example programs that print what they do, each run from its main in a child JVM as README's
 * "NetFlow library example programs" runs it.
 */
public class ExampleProgramsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One flow per condition of the filter, and flows that just miss them; the last one is left out,
     * so its set's header line is the last line printed.
     */
    @Test(timeout = 30000)
    public void filterPrintsTheFlowsItsFilterKeeps() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        File out = new File(tmp.getRoot(), "filter.out");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dcom.cisco.scmscm.home=" + new File("").getAbsolutePath(),
                filter.class.getName(), "-port", String.valueOf(port)).redirectErrorStream(true).redirectOutput(out).start();
        try {
            String flows = "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.9 L4_SRC_PORT=5 L4_DST_PORT=80 SRC_TOS=1\n"
                    + "IPV4_SRC_ADDR=0.0.0.3 IPV4_DST_ADDR=10.0.0.9 L4_SRC_PORT=6 L4_DST_PORT=80 SRC_TOS=0\n"
                    + "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.9 L4_SRC_PORT=6 L4_DST_PORT=4 SRC_TOS=0\n"
                    + "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=0.0.0.5 L4_SRC_PORT=6 L4_DST_PORT=80 SRC_TOS=1\n"
                    + "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=0.0.0.5 L4_SRC_PORT=6 L4_DST_PORT=80 SRC_TOS=2\n"
                    + "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.9 L4_SRC_PORT=12 L4_DST_PORT=80 SRC_TOS=0\n"
                    + "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.9 L4_SRC_PORT=25 L4_DST_PORT=80 SRC_TOS=0\n"
                    + "IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.9 L4_SRC_PORT=13 L4_DST_PORT=80 SRC_TOS=0\n";
            // Flows are sent only after the child reports it is listening, so none are lost before
            // its socket is bound.
            while (!new String(Files.readAllBytes(out.toPath())).contains("Listening")) {
                Thread.sleep(50);
            }
            NetFlowExporter.send("127.0.0.1", port, new BufferedReader(new StringReader(flows)), false);
            List<String> printed;
            // Waits for eight "[data set" lines, one per flow sent, so every flow has been handled
            // before the lines are compared.
            while ((printed = Files.readAllLines(out.toPath())).stream().filter(l -> l.startsWith("[data set")).count() < 8) {
                Thread.sleep(100);
            }
            // Only the "[data]" lines count, in order: five of the eight flows pass the filter.
            assertEquals(Arrays.asList("[data] 0.0.0.3|10.0.0.9|6|80|0", "[data] 10.0.0.1|10.0.0.9|6|4|0",
                    "[data] 10.0.0.1|0.0.0.5|6|80|1", "[data] 10.0.0.1|10.0.0.9|12|80|0", "[data] 10.0.0.1|10.0.0.9|25|80|0"),
                    printed.stream().filter(l -> l.startsWith("[data]")).collect(Collectors.toList()));
        } finally {
            process.destroy();
            process.waitFor();
        }
    }

    /** The bundle's texts, the parameter filled in; the text that is no key is printed as given. */
    @Test(timeout = 30000)
    public void nfcLoggerPrintsTheBundlesMessages() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), NFCLogger.class.getName()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        String logger = " com.cisco.nm.decap.nfc.logging.NFCLogger  - ";
        // (?m) lets ^ match at every line start, so each line's leading number and space is
        // removed. The expected text also assumes "\n" line endings.
        assertEquals("[main] WARN" + logger + "NFCLogger test message\n"
                + "[main] ERROR" + logger + "No resource is associated with key \"This is an unlocalized test\".\n"
                + "[main] WARN" + logger + "This is an unlocalized test\n"
                + "[main] DEBUG" + logger + "NFCLogger test message with parameter local\n",
                output.replaceAll("(?m)^\\d+ ", ""));
    }
}
