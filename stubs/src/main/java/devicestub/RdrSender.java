/*
 * Stand-in for a network device that sends raw data records (RDRs) over TCP.
 * It is not part of the program: it reads records from text and sends them in the
 * wire format that com.cisco.scmscm.server.RDRProcessor and rdr.EncodedRDR parse.
 */
package devicestub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends RDRs read from a text file (or standard input) to a collector.
 * One record a line: {@code <tag>|<type>:<value>|<type>:<value>...}, where type is one of
 * int8, int16, int32, uint8, uint16, uint32, float, boolean, string. Empty lines and lines
 * starting with '#' are skipped.
 * <p>
 * Usage: {@code java devicestub.RdrSender <host> <port> [file]}
 */
public class RdrSender {

	/** Builds one RDR frame from a record line. */
	public static byte[] frame(String line) throws IOException {
		String[] parts = line.split("\\|");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeByte(0);                             // source
		out.writeByte(0);                             // destination
		out.writeShort(0);                            // source port
		out.writeShort(0);                            // destination port
		out.writeInt(0);                              // flow context id
		out.writeInt((int) Long.parseLong(parts[0].trim())); // tag, unsigned 32 bits
		out.writeByte(parts.length - 1);              // number of fields
		for (int i = 1; i < parts.length; i++) {
			int colon = parts[i].indexOf(':');
			String type = parts[i].substring(0, colon).trim();
			String value = parts[i].substring(colon + 1);
			ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
			DataOutputStream field = new DataOutputStream(fieldBytes);
			int code;
			if (type.equals("int8") || type.equals("uint8")) {
				code = type.equals("int8") ? 11 : 14;
				field.writeByte(Integer.parseInt(value.trim()));
			} else if (type.equals("int16") || type.equals("uint16")) {
				code = type.equals("int16") ? 12 : 15;
				field.writeShort(Integer.parseInt(value.trim()));
			} else if (type.equals("int32") || type.equals("uint32")) {
				code = type.equals("int32") ? 13 : 16;
				field.writeInt((int) Long.parseLong(value.trim()));
			} else if (type.equals("float")) {
				code = 21;
				field.writeFloat(Float.parseFloat(value.trim()));
			} else if (type.equals("boolean")) {
				code = 31;
				field.writeByte(Boolean.parseBoolean(value.trim()) ? 1 : 0);
			} else if (type.equals("string")) {
				code = 41;
				field.writeBytes(value);
			} else {
				throw new IOException("unknown field type: " + type);
			}
			out.writeByte(code);
			out.writeInt(fieldBytes.size());
			out.write(fieldBytes.toByteArray());
		}
		byte[] rest = body.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0);                                      // priority
		frame.write(String.format("%04d", rest.length).getBytes("US-ASCII")); // length, 4 decimal digits
		frame.write(rest);
		return frame.toByteArray();
	}

	/** Sends every record read from in to host:port over one connection; returns the count sent. */
	public static int send(String host, int port, BufferedReader in) throws IOException {
		int sent = 0;
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				out.write(frame(line));
				sent++;
			}
			out.flush();
		}
		return sent;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: RdrSender <host> <port> [file]");
			System.exit(2);
		}
		BufferedReader in = new BufferedReader(args.length > 2 ? new FileReader(args[2]) : new InputStreamReader(System.in));
		System.out.println("sent " + send(args[0], Integer.parseInt(args[1]), in) + " RDRs");
	}
}
