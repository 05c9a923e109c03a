/*
 * Stand-in for a network device that exports NetFlow v9 (or IPFIX) over UDP.
 * It is not part of the program: it reads flows from text and sends them in the export
 * format that com.cisco.nm.decap.nfc.V9Interpreter and IPFIXInterpreter decode.
 */
package devicestub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends flows read from a text file (or standard input) to a collector, one datagram a flow:
 * the packet header, a template set and a data set with the flow. One flow a line, as
 * {@code field=value} pairs separated by blanks, e.g.
 * {@code IPV4_SRC_ADDR=10.0.0.1 IPV4_DST_ADDR=10.0.0.2 L4_DST_PORT=80 IN_PKTS=3 IN_BYTES=1500}.
 * The field names are those of {@link #FIELDS}; addresses are written as literals. Each distinct
 * list of fields gets its own template id, from 256 up. Empty lines and lines starting with '#'
 * are skipped.
 * <p>
 * Usage: {@code java devicestub.NetFlowExporter [-ipfix] <host> <port> [file]}
 */
public class NetFlowExporter {

	/** The fields it can send: name, NetFlow v9 field type (= IPFIX element id), length in bytes. */
	static final Object[][] FIELDS = {
		{"IN_BYTES", 1, 4}, {"IN_PKTS", 2, 4}, {"FLOWS", 3, 4}, {"PROTOCOL", 4, 1},
		{"SRC_TOS", 5, 1}, {"TCP_FLAGS", 6, 1}, {"L4_SRC_PORT", 7, 2}, {"IPV4_SRC_ADDR", 8, 4},
		{"SRC_MASK", 9, 1}, {"INPUT_SNMP", 10, 2}, {"L4_DST_PORT", 11, 2}, {"IPV4_DST_ADDR", 12, 4},
		{"DST_MASK", 13, 1}, {"OUTPUT_SNMP", 14, 2}, {"IPV4_NEXT_HOP", 15, 4}, {"SRC_AS", 16, 2},
		{"DST_AS", 17, 2}, {"LAST_SWITCHED", 21, 4}, {"FIRST_SWITCHED", 22, 4},
		{"OUT_BYTES", 23, 4}, {"OUT_PKTS", 24, 4}, {"IPV6_SRC_ADDR", 27, 16}, {"IPV6_DST_ADDR", 28, 16},
		{"IP_DSCP", 195, 1}, {"CONNECTION_COUNT_NEW", 278, 4}, {"CONNECTION_SUM_DURATION_SECONDS", 279, 4},
		{"CONNECTION_TRANSACTION_ID", 280, 8},
	};

	private static final long START = System.currentTimeMillis();

	/**
	 * Builds one export datagram for a flow line: NetFlow v9 (header, template flowset id 0, data
	 * flowset) or IPFIX (header, template set id 2, data set). sequence is the packet count for v9
	 * and the count of data records sent before for IPFIX.
	 */
	public static byte[] datagram(String line, boolean ipfix, int templateId, int sequence) throws IOException {
		String[] pairs = line.trim().split("\\s+");
		ByteArrayOutputStream templateBytes = new ByteArrayOutputStream();
		DataOutputStream template = new DataOutputStream(templateBytes);
		ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(recordBytes);
		template.writeShort(ipfix ? 2 : 0);               // set id
		template.writeShort(8 + 4 * pairs.length);        // set length
		template.writeShort(templateId);
		template.writeShort(pairs.length);                // field count
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			Object[] field = field(pair.substring(0, eq));
			String value = pair.substring(eq + 1);
			int len = (Integer) field[2];
			template.writeShort((Integer) field[1]);
			template.writeShort(len);
			if (len == 16 || (len == 4 && value.indexOf('.') >= 0)) {
				record.write(InetAddress.getByName(value).getAddress());
			} else {
				long v = Long.parseLong(value);
				for (int i = len - 1; i >= 0; i--) {
					record.writeByte((int) (v >>> (8 * i)));
				}
			}
		}
		while (recordBytes.size() % 4 != 0) {
			record.writeByte(0);                          // padding
		}
		ByteArrayOutputStream packetBytes = new ByteArrayOutputStream();
		DataOutputStream packet = new DataOutputStream(packetBytes);
		long now = System.currentTimeMillis();
		int length = (ipfix ? 16 : 20) + templateBytes.size() + 4 + recordBytes.size();
		packet.writeShort(ipfix ? 10 : 9);                // version
		if (ipfix) {
			packet.writeShort(length);
		} else {
			packet.writeShort(2);                         // records: one template, one flow
			packet.writeInt((int) (now - START));         // system uptime, ms
		}
		packet.writeInt((int) (now / 1000));              // export time, unix seconds
		packet.writeInt(sequence);
		packet.writeInt(0);                               // source id / observation domain
		packet.write(templateBytes.toByteArray());
		packet.writeShort(templateId);                    // data set id = template id
		packet.writeShort(4 + recordBytes.size());
		packet.write(recordBytes.toByteArray());
		return packetBytes.toByteArray();
	}

	private static Object[] field(String name) throws IOException {
		for (Object[] field : FIELDS) {
			if (field[0].equals(name)) {
				return field;
			}
		}
		throw new IOException("unknown field: " + name);
	}

	/** Sends every flow read from in to host:port, one datagram a flow; returns the count sent. */
	public static int send(String host, int port, BufferedReader in, boolean ipfix) throws IOException {
		int sent = 0;
		Map<String, Integer> templateIds = new HashMap<String, Integer>();
		InetAddress address = InetAddress.getByName(host);
		try (DatagramSocket socket = new DatagramSocket()) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String fieldList = line.replaceAll("=\\S*", "");
				Integer templateId = templateIds.get(fieldList);
				if (templateId == null) {
					templateId = 256 + templateIds.size();
					templateIds.put(fieldList, templateId);
				}
				byte[] data = datagram(line, ipfix, templateId, ipfix ? sent : sent + 1);
				socket.send(new DatagramPacket(data, data.length, address, port));
				sent++;
			}
		}
		return sent;
	}

	public static void main(String[] args) throws IOException {
		boolean ipfix = args.length > 0 && args[0].equals("-ipfix");
		int a = ipfix ? 1 : 0;
		if (args.length < a + 2) {
			System.err.println("usage: NetFlowExporter [-ipfix] <host> <port> [file]");
			System.exit(2);
		}
		BufferedReader in = new BufferedReader(args.length > a + 2 ? new FileReader(args[a + 2]) : new InputStreamReader(System.in));
		System.out.println("sent " + send(args[a], Integer.parseInt(args[a + 1]), in, ipfix) + " flows");
	}
}
