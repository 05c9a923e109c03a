package com.cisco.nm.decap.nfc.examples;

import static org.junit.Assert.assertEquals;

import devicestub.NetFlowExporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the log example on the shipped netflow-config.xml and feeds it NetFlow v9 and IPFIX flows
 * from the exporter stand-in; more flows than decoder threads, so threads reuse their holders.
 */
public class LogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void writesTheBuilderValuesOfEachFlow() throws Exception {
        File out = new File(tmp.getRoot(), "flows.txt");
        int port = startLog(out);

        StringBuilder flows = new StringBuilder();
        Set<String> expected = new HashSet<String>();
        for (int i = 1; i <= 10; i++) {
            flows.append("IPV4_SRC_ADDR=10.0.0." + i + " L4_DST_PORT=80 IN_PKTS=" + i + " IN_BYTES=" + 100 * i + "\n");
            expected.add("10.0.0." + i + "|80|" + i + "|" + 100 * i);
        }
        NetFlowExporter.send("127.0.0.1", port, new BufferedReader(new StringReader(flows.toString())), false);
        NetFlowExporter.send("127.0.0.1", port, new BufferedReader(new StringReader(flows.toString())), true);

        List<String> lines = lines(out, 20);
        assertEquals(20, lines.size());
        assertEquals(expected, new HashSet<String>(lines));
    }

    /** Each flow brings its own template, so the decoder threads store templates at once. */
    @Test(timeout = 30000)
    public void writesEveryFlowWhenEachBringsItsOwnTemplate() throws Exception {
        File out = new File(tmp.getRoot(), "flows.txt");
        int port = startLog(out);
        String[] extra = {"PROTOCOL=17", "SRC_TOS=1", "TCP_FLAGS=2", "SRC_MASK=24", "DST_MASK=24",
                "INPUT_SNMP=1", "OUTPUT_SNMP=2", "SRC_AS=3"};
        StringBuilder flows = new StringBuilder();
        for (int i = 0; i < 256; i++) {                     // each set of extra fields once
            flows.append("IPV4_SRC_ADDR=10.0.1." + i + " L4_DST_PORT=80 IN_PKTS=1 IN_BYTES=1");
            for (int b = 0; b < extra.length; b++) {
                flows.append((i >> b & 1) == 1 ? " " + extra[b] : "");
            }
            flows.append('\n');
        }
        NetFlowExporter.send("127.0.0.1", port, new BufferedReader(new StringReader(flows.toString())), false);
        assertEquals(256, lines(out, 256).size());
    }

    /** An IPFIX template set with two template records; the data set uses the second one. */
    @Test(timeout = 30000)
    public void writesTheFlowOfTheSecondTemplateOfASet() throws Exception {
        File out = new File(tmp.getRoot(), "flows.txt");
        int port = startLog(out);
        ByteBuffer b = ByteBuffer.allocate(16 + 32 + 20);
        b.putShort((short) 10).putShort((short) b.capacity()).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(0);
        b.putShort((short) 2).putShort((short) 32);                                          // template set
        b.putShort((short) 256).putShort((short) 1).putShort((short) 8).putShort((short) 4); // IPV4_SRC_ADDR
        b.putShort((short) 257).putShort((short) 4).putShort((short) 8).putShort((short) 4)  // and L4_DST_PORT, IN_PKTS, IN_BYTES
                .putShort((short) 11).putShort((short) 2).putShort((short) 2).putShort((short) 4).putShort((short) 1).putShort((short) 4);
        b.putShort((short) 257).putShort((short) 20).put(new byte[] {10, 0, 2, 1}).putShort((short) 80).putInt(3).putInt(300);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), port));
        }
        assertEquals(Arrays.asList("10.0.2.1|80|3|300"), lines(out, 1));
    }

    /** Starts the log example on a free port, writing the builders' values into out. */
    private static int startLog(File out) throws Exception {
        System.setProperty("NETFLOW_CONFIG", "cm/config/netflow-config.xml");
        System.setProperty("NETFLOW_SCHEMA", "cm/config/netflow-config.xsd");
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        final log example = new log(new String[] {"-port", String.valueOf(port), "-file", out.getPath(),
                "-builders", "srcaddr-key,dstport-key,packet-count-value,byte-count-value"});
        Thread receiver = new Thread(() -> {
            try {
                example.processPackets();
            } catch (Exception e) {
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        return port;
    }

    /** The file's lines once it holds n, or after 12 s (the file is flushed every 5 s). */
    private static List<String> lines(File out, int n) throws Exception {
        List<String> lines;
        long end = System.currentTimeMillis() + 12000;
        while ((lines = Files.readAllLines(out.toPath())).size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return lines;
    }
}
