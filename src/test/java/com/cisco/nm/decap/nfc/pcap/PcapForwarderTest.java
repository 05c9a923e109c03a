package com.cisco.nm.decap.nfc.pcap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a little-endian pcap file of Ethernet/IPv4/UDP frames and replays it to a socket of the
 * test: only the payloads sent to the chosen port from the first source seen are forwarded.
 */
public class PcapForwarderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void forwardsThePayloadsSentToThePortFromOneSource() throws Exception {
        ByteBuffer file = pcap();
        frame(file, 1, 2055, "one");
        frame(file, 1, 9996, "other port");
        frame(file, 2, 2055, "other source");
        frame(file, 1, 2055, "two");
        assertEquals(Arrays.asList("one", "two"), replay(file));
    }

    /** A truncated record (captured length below the packet length) is skipped whole. */
    @Test(timeout = 30000)
    public void forwardsThePacketsAfterATruncatedRecord() throws Exception {
        ByteBuffer file = pcap();
        frame(file, 1, 2055, "one");
        int cut = file.position();
        frame(file, 1, 2055, "cut");
        file.putInt(cut + 12, file.getInt(cut + 12) + 10);            // the packet was 10 bytes longer
        frame(file, 1, 2055, "two");
        assertEquals(Arrays.asList("one", "two"), replay(file));
    }

    /** A little-endian pcap file's global header, Ethernet frames. */
    private static ByteBuffer pcap() {
        ByteBuffer file = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        return file.putInt(0xA1B2C3D4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
    }

    /** Writes the file, replays the packets to port 2055 to a socket of the test, returns the payloads. */
    private List<String> replay(ByteBuffer file) throws Exception {
        File pcap = tmp.newFile("flows.pcap");
        try (FileOutputStream out = new FileOutputStream(pcap)) {
            out.write(file.array(), 0, file.position());
        }
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new PcapForwarder(pcap.getPath(), 2055, null, socket.getLocalPort(), InetAddress.getLoopbackAddress()).start();
            socket.setSoTimeout(200);
            List<String> received = new ArrayList<String>();
            byte[] buf = new byte[100];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    received.add(new String(p.getData(), 0, p.getLength(), "US-ASCII"));
                }
            } catch (SocketTimeoutException end) {
            }
            return received;
        }
    }

    /** Appends a pcap record: an Ethernet frame with an IPv4/UDP packet from 10.0.0.src. */
    private static void frame(ByteBuffer file, int src, int dstPort, String payload) {
        byte[] data = payload.getBytes();
        int len = 14 + 20 + 8 + data.length;
        file.putInt(0).putInt(0).putInt(len).putInt(len);
        ByteBuffer frame = ByteBuffer.allocate(len);                  // network byte order
        frame.position(12);
        frame.putShort((short) 0x0800);                               // IPv4
        frame.put((byte) 0x45).put((byte) 0).putShort((short) (len - 14)).putInt(0);
        frame.put((byte) 64).put((byte) 17).putShort((short) 0);      // TTL, UDP, checksum
        frame.put(new byte[] {10, 0, 0, (byte) src}).put(new byte[] {10, 0, 0, 99});
        frame.putShort((short) 5000).putShort((short) dstPort).putShort((short) (8 + data.length)).putShort((short) 0);
        frame.put(data);
        file.put(frame.array());
    }
}
