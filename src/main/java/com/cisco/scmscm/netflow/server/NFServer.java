package com.cisco.scmscm.netflow.server;

import com.cisco.nm.decap.nfc.NDETransportProtocols;
import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventType;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.CollectorComponentType;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.netflow.adapters.NFRateTimerTask;
import com.cisco.scmscm.queue.PriorityQueue;

import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The NetFlow server component of the Data Collector. It listens for NetFlow
 * data on a UDP port and keeps per-client statistics and the overall NetFlow
 * rate.
 */

public class NFServer extends CollectorComponent {

	/**
	 * This constant identifies the NetFlow server software version and is built
	 * using the VersionString infrastructure.
	 */
	public final String NF_SERVER_VERSION = VersionStrings
			.getString("VERSION.RDR_SERVER");

	/**
	 * The maximum number of connections the NetFlow server can accept by
	 * default.
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = 10;

	/**
	 * Upper bound for the maximum number of connections.
	 */
	public static final int MAXIMUM_MAX_CONNECTIONS = 256;

	/**
	 * The currently allowed maximum number of connections.
	 */
	private int maxConnections;

	/**
	 * Whether multiple concurrent clients are allowed.
	 */
	private boolean allowMulti;

	/**
	 * By default, multiple concurrent clients are not allowed.
	 */
	public static final boolean DEFAULT_ALLOW_MULTI = false;

	/**
	 * This is the default network port monitored by this NetFlow server.
	 */
	public static final int DEFAULT_NF_PORT = 2055;

	/**
	 * Highest valid port number.
	 */
	public static final int MAX_PORT = 65535;

	/**
	 * Lowest port the server may listen on.
	 */
	public static final int MIN_PORT = 1024;

	/**
	 * Default client timeout.
	 */
	public static final int DEFAULT_NF_TIMEOUT = 60;

	/**
	 * Minimum allowed client timeout.
	 */
	public static final int MIN_TIMEOUT = 1;

	/**
	 * Maximum allowed client timeout.
	 */
	public static final int MAX_TIMEOUT = 6000;

	/**
	 * Default value of the packet buffer limit.
	 */
	public static final int PACKET_BUFFER_LIMIT = 2000;

	/**
	 * The packet buffer limit, read from the configuration file.
	 */
	public int packet_buffer_limit;

	/**
	 * Modify this constant to specify a different protocol
	 */
	public static final String PROTOCOL_NAME = "udp";

	/**
	 * Per-client traffic statistics, keyed by the client's IP address.
	 */
	public Hashtable<String, NFClientResults> serverStatistics;

	private ThreadGroup threadGroup;
	private Hashtable services;
	private Vector connections;

	/**
	 * Flag to terminate the NetFlow listener service itself.
	 */
	volatile boolean stop = false;

	/**
	 * The filename for the configuration file to load data from.
	 */
	private String configFileName;

	/**
	 * Port on which the NetFlow server listens for new connections.
	 */
	private int nfPort;

	/**
	 * Timeout for client connections.
	 */
	private int nfTimeout;

	/**
	 * Number of NetFlow received by this server in the current update interval.
	 */
	private long numNF;

	/**
	 * NetFlow average rate of received NetFlow per second
	 */
	private float nfRate;

	/**
	 * The peak NetFlow rate for this NetFlow server instance.
	 */
	private float peakNFRate;

	/**
	 * A reference to the ManagerAdapter object.
	 */
	private ManagerAdapter managerAdapter;

	private PriorityQueue priorityQueue;

	/**
	 * The total number of clients known to this instance of the NetFlow
	 * server.
	 */
	private int totalClents;

	/**
	 * The start time the current NetFlow statistics are relative to.
	 */
	private long startTime;

	/**
	 * Number of NetFlow received in the current update interval.
	 */
	private int receivedNF;

	/**
	 * Interval, in milliseconds, at which the NetFlow rate is recalculated.
	 */
	private final int MAX_RATE_INTERVAL = 5000;

	/**
	 * The timer that drives the interval-based statistics while running.
	 */
	private Timer rateTimer;

	DatagramChannel dc;
	Selector selector;

	private String protocolName;

	int fileCount = 1;

	/**
	 * The NDE transport protocol index for PROTOCOL_NAME.
	 */
	private int protocolID;

	/**
	 * Creates a stopped NetFlow server and registers it in the
	 * ComponentRepository.
	 */

	public NFServer() throws IOException {

		super(CollectorComponentType.NF_SERVER);

		// Starting out stopped lets init apply the port and lets startServer proceed, since both
		// refuse to act while running.
		stop = true;
		threadGroup = new ThreadGroup(NFServer.class.getName());
		maxConnections = DEFAULT_MAX_CONNECTIONS;
		allowMulti = DEFAULT_ALLOW_MULTI;
		managerAdapter = ComponentRepository.managerAdapter;
		services = new Hashtable<Integer, NFListener>();
		serverStatistics = new Hashtable<String, NFClientResults>();
		connections = new Vector<>(maxConnections);
		numNF = 0;
		nfRate = 0.0f;
		peakNFRate = 0.0f;
		nfTimeout = DEFAULT_NF_TIMEOUT;
		// Registers this instance globally as soon as it is constructed, before it is configured
		// or started.
		ComponentRepository.nfServer = this;
	}

	/**
	 * Get the name of configuration file for this data collector.
	 * 
	 * @return The name of the configuration file for this data collector.
	 */

	public String getConfigFileName() {
		return configFileName;
	}

	/**
	 * Set the name of the configuration file used for this data collector.
	 * 
	 * @param name
	 *            The name of the config file for this data collector.
	 */

	public void setConfigFileName(String name) {
		configFileName = name;
	}

	/**
	 * Start the component by running it.
	 */

	public void startComponent() {
		run();
	}

	/**
	 * Initializes and starts the NetFlow server.
	 */
	public void run() {
		super.startInit();

		logcat.info("Starting server " + "[Ver " + NF_SERVER_VERSION + "]");
		init(getConfigFileName());
		super.endInit();
	}

	/**
	 * Initializes the NetFlow Server with parameters set in the System
	 * Configuration.
	 */
	private void init(String confFilename) {

		System.gc();

		logcat.info("Initializing server configuration from " + confFilename);
		ConfFile confFile = null;
		try {
			confFile = new ConfFile(confFilename);
			confFile.readConfFile();
		} catch (IOException ioe) {
			logcat
					.warn("WARNING: Could not find NetFlow server configuration.");
		}

		// Retrieve configurable values.
		setNFPort(confFile
				.getIntParam("server", "port", DEFAULT_NF_PORT));

		/**
		 * Look up the NDETransportProtocols index for the protocol name.
		 */
		protocolID = NDETransportProtocols.instance().nameToIndex(PROTOCOL_NAME);

		// setAllowMulti has no running-state check, so this value is applied even while the server
		// is running.
		setAllowMulti(confFile.getBooleanParam("server", "allow_multi",
				DEFAULT_ALLOW_MULTI));

		// packet_buffer_limit from cfg file, set to 2000 by default
		packet_buffer_limit = confFile.getIntParam("buffer",
				"packet_buffer_limit", PACKET_BUFFER_LIMIT);

		// Start server
		int trials = 0;
		// There are at most four attempts, with a one second sleep after each failure, the last
		// one included. An interrupt only cuts a sleep short and does not end the loop.
		while (!startServer()) {
			logcat.info("NetFlow port " + nfPort + " busy, retrying.");
			trials++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			} // Sleep 1 second
			if (trials > 3) {
				logcat
						.fatal("Fatal error starting NetFlow service on port "
								+ nfPort);
				break;
			}
		}
	} // end init()

	// -----------------------------------------
	// Configuration Accessors and Setters.
	// -----------------------------------------

	/**
	 * Sets the port on which the NetFlow server listens for new connections.
	 * Must be an integer from 1024 to 65535.
	 */

	public void setNFPort(int port) {
		// The port is ignored while the server is running. An out-of-range value is also ignored,
		// which leaves the previous port in place.
		if (!stop)
			return;
		if (port < MIN_PORT || port > MAX_PORT)
			return;
		nfPort = port;
	}

	/**
	 * Return the port on which the NetFlow server listens.
	 * 
	 * @return The current service port.
	 */

	public int getNFPort() {
		return nfPort;
	}

	/**
	 * Return the NetFlow client timeout limit.
	 * 
	 * @return The amount of time clients can go before timing out.
	 */

	public int getTimeout() {
		return nfTimeout;
	}

	/**
	 * Set the amount of time after which NetFlow clients will time out.
	 * 
	 * @param time
	 *            The amount of time after which clients will be terminated.
	 */

	public void setTimeout(int time) {
		// Same rules as setNFPort: no change while running, and out-of-range values leave the old
		// timeout.
		if (!stop)
			return;
		if (time < MIN_TIMEOUT || time > MAX_TIMEOUT)
			return;
		nfTimeout = time;
	}

	/**
	 * Set whether to allow multiple connections to the NetFlow server.
	 */
	public void setAllowMulti(boolean allow) {
		allowMulti = allow;
	}

	/**
	 * Get the current number of clients.
	 * 
	 * @return The current number of clients.
	 */

	public int getNumberClients() {
		return totalClents;
	}

	/**
	 * Report the current service status.
	 * 
	 * @return The current state of the NetFlow server
	 */
	public synchronized String getServerState() {
		// Listeners are keyed by port, so the state is "Up" only if one is registered under the
		// current nfPort.
		Integer key = new Integer(nfPort);

		if (services.get(key) != null)
			return "Up";
		return "Down";
	}

	/**
	 * Get NetFlow server version.
	 * 
	 * @return The NetFlow server version string.
	 */
	public String getNFServerVersion() {
		return NF_SERVER_VERSION;
	}

	/**
	 * Get total number of NetFlows received
	 * 
	 * @return Number of NetFlows received
	 */
	public long getTotalNumberOfNFsReceived() {
		return numNF;
	}

	/**
	 * Get average total NetFlow rate.
	 * 
	 * @return NetFlow average rate in NetFlows per second.
	 */

	public float getTotalNFRate() {
		return nfRate;
	}

	/**
	 * Get peak average NetFlow rate.
	 * 
	 * @return Peak average NetFlow rate (NetFlows per second).
	 */

	public float getPeakNFRate() {
		return peakNFRate;
	}

	/**
	 * Terminate the NetFlow server.
	 */
	public synchronized boolean terminate() {

		logcat.info("Terminating NF Server");
		stop = true;
		removeAllServices();

		return true;

	}

	/**
	 * Stop the NetFlow server.
	 */
	public synchronized boolean stopServer() {

		logcat.info("Stopping NetFlow Server");
		CMEvent event = new CMEvent(1101,
				CMEventType.WARNING, this);
		event.setMessage("Data Collector: NetFlow Server has been stopped.");
		fireNotification(event);
		UserLog.warn("Data Collector: NetFlow Server has been stopped.");

		stop = true;
		removeAllServices();

		return true;
	}

	/**
	 * Shutdown sequence.
	 */
	private synchronized void removeAllServices() {
		if (rateTimer != null) {
			rateTimer.cancel();
			rateTimer = null;
		}
		Integer theKey;
		NFListener theObject;
		// Ports are collected first and removed afterwards, because removeService changes services
		// while its key set is being iterated.
		Vector ports = new Vector();
		Iterator keys = services.keySet().iterator();
		while (keys.hasNext()) {
			theKey = (Integer) keys.next();
			theObject = (NFListener) services.get(theKey);
			ports.add(theKey);
		}
		for (int i = 0; i < ports.size(); i++) {
			removeService(((Integer) ports.elementAt(i)).intValue());
		}
	}

	/**
	 * Remove the service on a port, stopping its listener.
	 * 
	 * @param port
	 *            this is the port on which we are rejecting connections.
	 */
	private synchronized void removeService(int port) {
		Integer key = new Integer(port);
		NFListener listener = (NFListener) services.get(key);

		if (listener == null)
			return;

		// The listener is asked to stop before it is removed from the map.
		listener.stopRequest();
		services.remove(key);
		logcat.debug("Removing NetFlow service on port " + port);

		listener = null;
	}

	/**
	 * Add a service listening on port to the NetFlow service listener.
	 * 
	 * @param port
	 *            The port to listen for connections on.
	 * @param listener
	 *            The object to start listening on.
	 */
	private synchronized void addService(int port, NFListener listener)
			throws IOException {
		Integer key = new Integer(port);

		// A duplicate port raises IllegalArgumentException. That is not an IOException, so it
		// passes through startServer's catch block.
		if (services.get(key) != null) {
			throw new IllegalArgumentException("Port " + port
					+ " already in use.");
		}
		services.put(key, listener);

		if (logcat.isDebugEnabled())
			logcat.debug("Accepting NetFlow connections on port " + port);
	}

	/**
	 * Start the NetFlow server.
	 * 
	 * @return true if the server was started.
	 */
	public synchronized boolean startServer() {

		CMEvent event;

		if (!stop) { // Return if already started
			logcat.warn("NetFlow Server not currently stopped.");
			return false;
		}

		logcat.info("Starting NetFlow Server");

		try {
			// If the listener constructor throws, nothing has been registered yet and stop stays
			// true.
			NFListener listen = new NFListener(this, threadGroup, getNFPort());

			addService(getNFPort(), listen);
			listen.start();
			// stop is cleared only after the listener is registered and started, so the setters
			// keep accepting changes until this point.
			stop = false;

			event = new CMEvent(1102,
					CMEventType.NOTE, this);
			event.setMessage("Data Collector: NetFlow Server has been started.");
			fireNotification(event);
			UserLog.info("Data Collector: NetFlow Server has been started.");
			// Each successful start creates and schedules a new timer.
			startRateTimer();
		} catch (IOException e) {

			logcat.error("Error starting NetFlow service on port " + nfPort, e);
			stop = true;

			// Send admin alert
			event = new CMEvent(1001,
					CMEventType.ERROR, this);
			event.setMessage("Error starting Data Collector NetFlow Server.");
			fireNotification(event);
			UserLog
					.error("Data Collector: Error starting Data Collector NetFlow Server.");
		}

		// stop is false only when the listener started, so this returns true on success.
		return !stop; // Inverted logic indicates success
	}

	/**
	 * Get the current number of NetFlows received from a client.
	 * 
	 * @param client
	 *            The client IP address.
	 * 
	 * @return The current number of NetFlows received from the client, or 0
	 *         if the client is unknown.
	 */

	public synchronized long getClientCount(String client) {

		String ipDecString;

		// Returns the client's count, and 0 for an unknown client.
		for (Iterator<String> keys = serverStatistics.keySet().iterator(); keys
				.hasNext();) {

			ipDecString = keys.next();

			if (ipDecString.equals(client)) {

				NFClientResults clientResults = serverStatistics.get(ipDecString);
				updateCurrentPackatStats(clientResults);
				return clientResults.getCurrentNumberNFsReceived();
			}
		}
		return 0;

	}

	/**
	 * Update the per-client stats--Exposed as a method so that sub-components
	 * that handle the actual I/O may invoke this as needed.
	 * 
	 * @param results
	 *            The NFClientResults summary to hold data.
	 * @param receivedNF
	 *            Number of NetFlows received by the client.
	 * @param startTime
	 *            The start time the received NetFlows are relative to.
	 */

	public void updatePackatStats(NFClientResults results, int receivedNF,
			long startTime) {

		// These overwrite the server-wide startTime and receivedNF, which count for all clients;
		// a client's own count is the one its listener adds up in results.
		this.startTime = startTime;
		this.receivedNF = receivedNF;

		results.setMsecTimeElapsed(System.currentTimeMillis() - this.startTime);
		results.setCurrentNumberNFsReceived(results.getNumberNFsReceived());

		if (logcat.isDebugEnabled())
			logcat.debug(new StringBuilder().append("Received ").append(receivedNF).append(" NetFlows in sec, ").append("rate = ").append(nfRate).append(" NFs/sec").toString());
	}

	/**
	 * Updates the current (interval) -based statistics for the total packet
	 * counts received.
	 * 
	 * @param results
	 *            The NFClientResults used to hold the results.
	 */

	public void updateCurrentPackatStats(NFClientResults results) {

		results.setMsecTimeElapsed(System.currentTimeMillis() - startTime);
		results.setCurrentNumberNFsReceived(results.getNumberNFsReceived());

		if (logcat.isDebugEnabled())
			logcat.debug(new StringBuilder().append("Received  ").append(receivedNF).append(" NetFlow in sec").append("rate = ").append(nfRate).append(" NFs/sec").toString());
	}

	/**
	 * Update the statistics of all clients and sum them into the server
	 * statistics.
	 */

	private synchronized void updateNFServerStatistics() {

		String ipDecString;
		long currentNumNF = 0;

		int clientCount = 0;

		for (Iterator<String> keys = serverStatistics.keySet().iterator(); keys
				.hasNext();) {

			ipDecString = keys.next();
			NFClientResults clientResults = serverStatistics
					.get(ipDecString);

			// Each client counts its own NetFlows, so the sum is what all clients sent.
			updateCurrentPackatStats(clientResults);
			currentNumNF += clientResults.getCurrentNumberNFsReceived();

			clientCount++;
		}

		/**
		 * NetFlow totals are the sum over all current clients.
		 */
		this.totalClents = clientCount;
		// numNF is replaced on each timer tick, not accumulated, so it only holds the latest sum.
		numNF = currentNumNF;

	}

	/**
	 * Get the current client sessions.
	 */

	public synchronized StringBuilder getClientSessions() {

		StringBuilder clients = new StringBuilder();
		String ipDecString;
		boolean first = true;

		/**
		 * Add the cumulative rate header once, then each client IP.
		 */

		for (Iterator<String> keys = serverStatistics.keySet().iterator(); keys
				.hasNext();) {

			// The header is written only when at least one client exists, so an empty map yields
			// an empty builder. After the header come the rate, tabs, then each IP followed by a
			// tab.
			if (first) {
				clients.append("Cumulative NetFlow Rate:\t");
				clients.append("Client IP address:\n");
				clients.append(nfRate);
				clients.append("\t\t\t\t");
				first = false;
			}

			ipDecString = keys.next();

			NFClientResults clientResults = serverStatistics.get(ipDecString);

			// Listing the sessions also refreshes each client's current statistics.
			this.updateCurrentPackatStats(clientResults);
			clients.append(ipDecString);
			clients.append("\t");

		}

		return clients;

	}

	/**
	 * List the available adapters.
	 * 
	 * @return Vector
	 */
	public Vector getAdapters() {
		return managerAdapter.getAvailableAdapters();
	}

	/**
	 * Reset counters for this NetFlow server instance.
	 */

	public synchronized void resetCounters() {

		for (Iterator<String> keys = serverStatistics.keySet().iterator(); keys
				.hasNext();) {

			String ipDecString = keys.next();
			NFClientResults clientResults = serverStatistics.get(ipDecString);

			// Only the per-client counts and nfRate are zeroed. numNF and peakNFRate keep their
			// values.
			clientResults.setCurrentNumberNFsReceived(0);
			clientResults.setNumberNFsReceived(0);
		}

		nfRate = 0.0f;
	}

	/**
	 * Reset the NetFlow server. Stops, sets params, and starts the server
	 * again.
	 */
	public synchronized boolean resetServer() {
		// A running server is stopped first, so init below can start it again.
		if (!stop) { // Stop server first if not already stopped
			logcat.warn("NetFlow Server not currently stopped.");
			stopServer();
		}

		logcat.info("Restarting NetFlow server");

		// New maps replace the old ones, which discards all previous listeners and client
		// statistics.
		threadGroup = new ThreadGroup(NFServer.class.getName());
		services = new Hashtable<Integer, NFListener>();
		serverStatistics = new Hashtable<String, NFClientResults>();
		init(getConfigFileName());
		// Runs after init, so it zeroes nfRate and the freshly created, empty statistics.
		resetCounters();

		CMEvent event = new CMEvent(1103,
				CMEventType.WARNING, this);
		String theMesg;

		// stop reflects whether the startServer attempts made inside init succeeded.
		if (stop)
			theMesg = "Data Collector/NetFlow Server failed to reset.";
		else
			theMesg = "Data Collector/NetFlow Server has been reset.";

		event.setMessage(theMesg);
		fireNotification(event);
		UserLog.warn(theMesg);

		return !stop; // Inverted logic indicates success
	}

	/**
	 * Start the timer that periodically updates the interval-based metrics.
	 */
	private void startRateTimer() {
		try {

			/**
			 * This is the custom TimerTask used to support the interval-based
			 * timer for the NetFlow server statistics.
			 */
			TimerTask calcRateTask = new NFRateTimerTask() {
				// Recomputes all statistics before numNF is read, so the rate is based on a fresh
				// sum.
				protected long getNumProcessedNFs() {
					updateNFServerStatistics();
					return numNF;
				}

				protected void setRate(float rate) {

					// Rounds to two decimals. For example, 12.345 becomes 1234.5, which rounds to
					// 1235 and gives 12.35.
					nfRate = Math.round(rate * 100) / 100.0f;
					if (nfRate > peakNFRate) {
						peakNFRate = nfRate;
					}
					// A zero rate drops every client entry, so clients that went idle vanish from
					// the statistics and the session list.
					if (nfRate == 0) {
						synchronized (NFServer.this) {
							serverStatistics.clear();
						}
					}
				}
			};

			// The timer is a daemon timer, so it does not keep the JVM alive. It first fires after
			// 5000 ms and then every 5000 ms.
			rateTimer = new Timer(true);
			rateTimer.schedule(calcRateTask, MAX_RATE_INTERVAL,
					MAX_RATE_INTERVAL);

		} catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}

} // end NFServer
