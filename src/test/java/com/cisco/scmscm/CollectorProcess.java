package com.cisco.scmscm;

import com.cisco.scmscm.config.DbInfo;
import com.cisco.scmscm.config.RdrsConfParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Test helper: a collector started from its own main (CM, or NF for nf.conf) in a child JVM, on a
 * copy of the shipped cm/config in a temp home, with free ports (the agent's in the copy's um.ini).
 * The copy's collector file keeps only the adapters named; edit other files of the copy through
 * config() before start().
 */
public class CollectorProcess implements AutoCloseable {
	public final File home;
	public final int port, adapterPort, jmxPort;
	private final String configFile;
	private Process process;
	private JMXConnector jmx;

	public CollectorProcess(File home, String configFile, String... adapters) throws IOException {
		this.home = home;
		this.configFile = configFile;
		Path config = config();
		Files.createDirectories(config);
		try (Stream<Path> shipped = Files.walk(new File("cm/config").toPath())) {
			for (Path p : (Iterable<Path>) shipped::iterator) {
				Path to = config.resolve(new File("cm/config").toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		port = freePort();
		adapterPort = freePort();
		jmxPort = freePort();
		StringBuilder conf = new StringBuilder();
		String section = "";
		for (String line : Files.readAllLines(config.resolve(configFile))) {
			if (line.startsWith("[")) {
				section = line.trim();
			} else if (section.equals("[adapter]") && line.startsWith("adapter.")) {
				String adapterClass = line.substring(line.indexOf('=') + 1).trim();
				if (!List.of(adapters).contains(adapterClass)) {
					continue;
				}
			} else if (line.startsWith("port=")) {
				line = "port=" + (section.equals("[adapter]") ? adapterPort : port);
			}
			conf.append(line).append('\n');
		}
		Files.write(config.resolve(configFile), conf.toString().getBytes());
		Files.write(config.resolve("um.ini"), ("com.pcube.rmiserver.port=" + jmxPort + "\n").getBytes());
	}

	public Path config() {
		return home.toPath().resolve("cm/config");
	}

	public void start() throws Exception {
		start(configFile.equals("cm.conf") ? "com.cisco.scmscm.CM" : "com.cisco.scmscm.netflow.NF");
	}

	public void start(String main) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-DconfigFile=" + configFile);
		command.add("-Dcom.cisco.scmscm.home=" + home);
		command.add("-Dcom.cisco.scmscm.configPath=" + config() + "/");
		command.add("-Dcom.cisco.scmscm.logPath=" + home + "/cm/logs");
		command.add("-Dcom.pcube.filemanager.defaultPath=" + config());
		command.add("-Djava.rmi.server.hostname=127.0.0.1");
		command.add(main);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(home, "collector.out"));
		builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		process = builder.start();
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
		while (jmx == null) {
			try {
				jmx = JMXConnectorFactory.connect(url);
			} catch (IOException e) {
				if (!process.isAlive()) {
					throw new IllegalStateException("the collector ended; see " + home + "/collector.out");
				}
				Thread.sleep(100);
			}
		}
	}

	public MBeanServerConnection agent() throws IOException {
		return jmx.getMBeanServerConnection();
	}

	/** The MBean of an adapter process, once that process has connected to the collector. */
	public ObjectName awaitAdapter(String adapterClass) throws Exception {
		ObjectName adapter = new ObjectName("DCAdapters:name=" + adapterClass);
		while (!agent().isRegistered(adapter)) {
			Thread.sleep(100);
		}
		return adapter;
	}

	/**
	 * Stops the collector as SIGTERM does: its shutdown hook stops the adapters; then, as bin/cm
	 * does, the adapter processes left.
	 */
	public void close() throws Exception {
		if (jmx != null) {
			jmx.close();
		}
		if (process != null) {
			List<ProcessHandle> adapters = process.descendants().collect(Collectors.toList());
			process.destroy();
			process.waitFor();
			adapters.forEach(ProcessHandle::destroy);
		}
	}

	/** A connection to the database that a shipped table file (cm/config/apps/default/<tablesFile>) names. */
	public static Connection shippedDatabase(String tablesFile) throws Exception {
		RdrsConfParser shipped = new RdrsConfParser();
		shipped.initFromAppConf("cm/config/apps/default", tablesFile, "dbtables.dtd");
		DbInfo db = shipped.getDbInfo();
		return DriverManager.getConnection(db.getUrl(), (String) db.getOptions().get("user"),
				(String) db.getOptions().get("password"));
	}

	/** The rows of a table (and where clause), 0 while the table is not created yet. */
	public static int count(Statement s, String tableAndWhere) throws Exception {
		try (ResultSet rs = s.executeQuery("select count(*) from " + tableAndWhere)) {
			rs.next();
			return rs.getInt(1);
		} catch (SQLSyntaxErrorException e) {
			return 0; // not created yet
		}
	}

	/** The current row's columns from the given one on, apart by blanks. */
	public static String row(ResultSet rs, int from) throws Exception {
		StringBuilder values = new StringBuilder();
		for (int i = from; i <= rs.getMetaData().getColumnCount(); i++) {
			values.append(i > from ? " " : "").append(rs.getString(i));
		}
		return values.toString();
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
