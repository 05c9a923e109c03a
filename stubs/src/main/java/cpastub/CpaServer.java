/*
 * Stand-in for the URL-categorization server that the custom adapter's URL-filtering client
 * (com.cisco.scmscm.adapters.custom.urlfilter.CpaAdapter) asks over UDP. It is not part of the
 * program: it decodes each request with the protocol's own encoding (CpaEncrypt), looks the host up
 * in a category table, and answers in the form the client parses (CpaProtocol.decodeResponse).
 */
package cpastub;

import com.cisco.scmscm.adapters.custom.urlfilter.CpaEncrypt;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A categorization server on a loopback UDP port. A request (little-endian sequence number,
 * timestamp, command, length of the plain data, 64 licence bytes, then host '\0' path '\0'
 * encrypted) gets sequence number, timestamp and command back, the data size 8, and status 0 with
 * the host's category encrypted (first two bytes, little endian), or status 1 for a host not in the
 * table. The table is a text file of {@code host category} lines. Each request and its answer is
 * printed.
 * <p>
 * Usage: {@code java cpastub.CpaServer <port> <table file>}
 */
public class CpaServer {
	private static final int LICENSE_END = 16 + 64;
	private static final int DATA_SIZE = 8;

	private final Map<String, Integer> categories = new HashMap<String, Integer>();
	private final DatagramSocket socket;

	public CpaServer(int port, File table) throws IOException {
		for (String line : Files.readAllLines(table.toPath())) {
			String[] hostCategory = line.trim().split("\\s+");
			if (hostCategory.length == 2) {
				categories.put(hostCategory[0], Integer.valueOf(hostCategory[1]));
			}
		}
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		new Thread(this::serve, "cpa-server").start();
	}

	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(request);
				byte[] answer = answer(ByteBuffer.wrap(buffer, 0, request.getLength()).order(ByteOrder.LITTLE_ENDIAN));
				socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private byte[] answer(ByteBuffer request) {
		int sequence = request.getInt(), timestamp = request.getInt(), command = request.getInt(), plainLength = request.getInt();
		char[] cipher = new char[(plainLength + 7) / 8 * 8];
		char[] plain = new char[cipher.length];
		request.position(LICENSE_END);
		for (int i = 0; i < cipher.length; i++) {
			cipher[i] = (char) (request.get() & 0xff);
		}
		CpaEncrypt.getInstance().decrypt(cipher, cipher.length, plain);
		String[] hostPath = new String(plain, 0, plainLength).split("\0", -1);
		Integer category = categories.get(hostPath[0]);
		System.out.println(hostPath[0] + hostPath[1] + " -> " + (category == null ? "not in the table" : category));

		ByteBuffer answer = ByteBuffer.allocate(20 + DATA_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		answer.putInt(sequence).putInt(timestamp).putInt(command).putInt(DATA_SIZE).putInt(category == null ? 1 : 0);
		if (category != null) {
			char[] categoryCipher = new char[DATA_SIZE];
			CpaEncrypt.getInstance().encrypt(new char[] { (char) (category & 0xff), (char) (category >> 8 & 0xff), 0, 0, 0, 0, 0, 0 },
					DATA_SIZE, categoryCipher);
			for (char c : categoryCipher) {
				answer.put((byte) c);
			}
		}
		return answer.array();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: CpaServer <port> <table file>");
			System.exit(2);
		}
		new CpaServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("URL-categorization server listening on 127.0.0.1:" + args[0]);
	}
}
