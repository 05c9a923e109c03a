/*
 * Stand-in for the bandwidth-on-demand policy server that
 * com.cisco.scmscm.adapters.httpc.PolicyServerClient calls over HTTP.
 * It is not part of the program: it serves the four paths the client's URLs name, keeps the
 * sessions and classifiers it is asked to add, deletes them on cancel, and answers in the
 * reply form the client parses (STATUS= and, for a new session, its id).
 */
package policystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A policy server on a loopback port. Interface 1 requests (SERVERIP=, sessionuid=) get
 * {@code STATUS=SUCCESS|FAILURE} and {@code SESSIONUID=}; interface 2 requests (DESTIP=, SSID=)
 * get {@code STATUS=success|failure} and {@code SSID=}. Each request and its answer is printed.
 * <p>
 * Usage: {@code java policystub.PolicyServer <port>}
 */
public class PolicyServer {
	/** Session id to the parameters it was created with. */
	public final Map<String, Map<String, String>> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	/** The parameters of each classifier added. */
	public final List<Map<String, String>> classifiers = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server;
	private int lastId;

	public PolicyServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/bod/createSession.do", exchange -> {
			Map<String, String> query = query(exchange);
			String id = String.valueOf(++lastId);
			sessions.put(id, query);
			reply(exchange, query, true, id);
		});
		server.createContext("/bod/deleteSession.do", exchange -> {
			Map<String, String> query = query(exchange);
			String id = query.containsKey("SSID") ? query.get("SSID") : query.get("sessionuid");
			reply(exchange, query, id != null && sessions.remove(id) != null, null);
		});
		server.createContext("/bod/addTrafficClassifier.do", exchange -> {
			Map<String, String> query = query(exchange);
			classifiers.add(query);
			reply(exchange, query, true, null);
		});
		server.createContext("/bod/deleteTrafficClassifier.do", exchange -> {
			Map<String, String> query = query(exchange);
			reply(exchange, query, classifiers.remove(query), null);
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String text = exchange.getRequestURI().getQuery();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		return query;
	}

	private static void reply(HttpExchange exchange, Map<String, String> query, boolean success, String sessionId) throws IOException {
		boolean second = query.containsKey("DESTIP") || query.containsKey("SSID");
		String status = success ? "SUCCESS" : "FAILURE";
		String body = "<body>\r\nSTATUS=" + (second ? status.toLowerCase() : status) + "\r\n"
				+ (success && sessionId != null ? (second ? "SSID=" : "SESSIONUID=") + sessionId + "\r\n" : "") + "</body>\r\n";
		System.out.println(exchange.getRequestURI().getPath() + " " + query + " -> " + body.replaceAll("\\s+", " ").trim());
		byte[] bytes = body.getBytes("US-ASCII");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: PolicyServer <port>");
			System.exit(2);
		}
		System.out.println("policy server listening on 127.0.0.1:" + new PolicyServer(Integer.parseInt(args[0])).getPort());
	}
}
