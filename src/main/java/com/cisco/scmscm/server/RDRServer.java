/*
 * Runs a server component that accepts client sockets on one configured port, wraps each in an
 * RDRConnection, keeps cumulative and live per-client counters, and forwards each EncodedRDR given
 * to handleRDR to a pluggable RdrHandler, which defaults to the categorizer in
 * ComponentRepository. run() calls init(), which reads the configuration, starts a rate timer and
 * then calls startServer(); startServer registers an RDRListener through addService, and
 * addConnection and endOfConnection admit and retire sockets. The services, connections and
 * serverStatistics maps are shared state, and the methods that change them synchronize on this
 * object. The stop flag gates the port and timeout setters, so configuration has to be applied
 * while the server is stopped, before startServer runs.
 */
package com.cisco.scmscm.server;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.RdrRateTimerTask;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventType;
import com.cisco.scmscm.common.ClientInfo;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.CollectorComponentType;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.ConnectionInfo;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RDRServer extends CollectorComponent {

	/**
	 * Read once per instance from the version strings when the object is built, and reported in
	 * the startup log and by getRdrServerVersion.
	 */
	public final String RDR_SERVER_VERSION = VersionStrings
			.getString("VERSION.RDR_SERVER");

	/**
	 * Used at construction and on every reset, and by init when the configuration has no
	 * "connections" entry.
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = 10;

	/**
	 * Upper bound accepted by setMaxConnections, and the initial capacity of the vectors built for
	 * the array snapshots.
	 */
	public static final int MAXIMUM_MAX_CONNECTIONS = 256;

	public static final boolean DEFAULT_ALLOW_MULTI = false;

	public static final int DEFAULT_RDR_PORT = 33000;

	public static final int MAX_PORT = 65535;

	public static final int MIN_PORT = 1024;

	public static final int DEFAULT_RDR_TIMEOUT = 60;

	public static final int MIN_TIMEOUT = 1;

	public static final int MAX_TIMEOUT = 6000;

	/* msec */
	private int ratePeriodMsec;

	public static final int DFLT_RATE_PERIOD_MSEC = 5000;

	/**
	 * Thread group handed to each RDRListener; resetServer replaces it with a fresh group.
	 */
	private ThreadGroup threadGroup;

	/**
	 * Maps an Integer port to its running RDRListener; getServerState reports "Up" only while the
	 * current rdrPort has an entry here.
	 */
	private Hashtable services;

	/**
	 * Live RDRConnection objects; its size is compared against maxConnections when a new socket
	 * arrives.
	 */
	private Vector connections;

	/**
	 * Maps a client host address string to its RDRClientResults. Entries are never removed when a
	 * client disconnects, so totals include clients that have left until resetServer replaces the
	 * map.
	 */
	private Hashtable serverStatistics;

	private int maxConnections;

	private boolean allowMulti;

	/**
	 * Starts out true through the constructor and is set false only by a successful startServer;
	 * setRdrPort and setTimeout ignore changes while it is false.
	 */
	volatile boolean stop = false;

	private String configFileName;

	private int rdrPort;

	private int rdrTimeout;

	private long numRDR;

	private long badRDR;

	private float rdrRate;

	private float peakRdrRate;

	private long startTime;

	private long stopTime;

	/**
	 * Maps each RDRConnection to the Long millisecond time it was admitted, so endOfConnection can
	 * log that connection's own duration.
	 */
	private Hashtable connectionStartTimes = new Hashtable();

	private Timer rateTimer;

	private RdrHandler rdrHandler; /* who will handle the rdr */

	/**
	 * Builds the server in the stopped state with empty maps and zeroed counters; a null handler
	 * is replaced by one that sends each record to doCategorize, and the instance registers itself
	 * as ComponentRepository.rdrServer.
	 */
	public RDRServer(RdrHandler inRdrHandler) throws IOException {
		super(CollectorComponentType.RDR_SERVER);
		stop = true;
		threadGroup = new ThreadGroup(RDRServer.class.getName());
		maxConnections = DEFAULT_MAX_CONNECTIONS;
		allowMulti = DEFAULT_ALLOW_MULTI;
		services = new Hashtable();
		serverStatistics = new Hashtable();
		connections = new Vector(maxConnections);

		numRDR = 0;
		badRDR = 0;
		rdrRate = 0f;
		peakRdrRate = 0f;

		if (inRdrHandler == null) {
			/* use default handler, sends RDR to categorizer */
			inRdrHandler = new RdrHandler() {
				@Override
				public void handle(EncodedRDR rdr) {
					doCategorize(rdr);
				}
			};
		}

		rdrHandler = inRdrHandler;
		ComponentRepository.rdrServer = this;
	}

	public RDRServer() throws IOException {
		this(null);
	}

	/**
	 * Performs configuration and startup between the base class's startInit and endInit calls, so
	 * the init phase covers the port binding retries in init().
	 */
	public void run() {
		super.startInit();

		logcat.debug("Starting server [Ver " + RDR_SERVER_VERSION + "]");
		init(getConfigFileName());

		super.endInit();
	}

	/**
	 * Shuts down like stopServer but without the warning event or user log entry; connections are
	 * broken before listeners are removed.
	 */
	public synchronized boolean terminate() {
		logcat.info("Terminating RDR Server");
		stop = true;
		closeAllConnections();
		removeAllServices();

		return true;
	}

	public synchronized boolean stopServer() {
		logcat.info("Stopping RDR Server");

		// Fires event 1101 as a warning to the registered listeners before the connections are
		// torn down.
		CMEvent theEvent = new CMEvent(1101,
				CMEventType.WARNING, this);
		String theMesg = "Data Collector: RDR Server has been stopped.";
		theEvent.setMessage(theMesg);
		fireNotification(theEvent);
		UserLog.warn(theMesg);

		stop = true;
		closeAllConnections();
		removeAllServices();

		return true;
	}

	/**
	 * Refuses to run twice: while stop is false it returns false without touching the listener. On
	 * an IOException from addService, stop goes back to true and error event 1001 is fired, so the
	 * return value is true only when the listener was registered.
	 */
	public synchronized boolean startServer() {

		if (!stop) {
			logcat.warn("RDR Server not currently stopped.");
			return false;
		}

		logcat.info("Starting RDR Server");
		try {
			addService(rdrPort);
			stop = false;

			CMEvent theEvent = new CMEvent(1102,
					CMEventType.NOTE, this);
			String theMesg = "Data Collector: RDR Server has been started.";
			theEvent.setMessage(theMesg);
			fireNotification(theEvent);
			UserLog.info(theMesg);

		} catch (IOException ioe) {
			logcat.error("Error starting RDR service on port " + rdrPort, ioe);
			stop = true;

			CMEvent theEvent = new CMEvent(1001,
					CMEventType.ERROR, this);
			String theMesg = "Error starting Data Collector RDR Server.";
			theEvent.setMessage(theMesg);
			fireNotification(theEvent);
			UserLog.error("Data Collector: " + theMesg);
		}

		return !stop;
	}

	/**
	 * Reinitializes in place. If the server is running it is stopped first, then the thread group
	 * and maps are rebuilt, maxConnections is put back to its default so that a missing or invalid
	 * configured value does not carry over, the configuration is read again and the counters are
	 * cleared.
	 */
	public synchronized boolean resetServer() {

		if (!stop) { /*
					 * running: this should not happen during normal operation
					 */
			logcat.warn("RDR Server not currently stopped.");
			stopServer();
			/* assuming stopping works */
		}

		logcat.info("Restarting RDR server");
		threadGroup = new ThreadGroup(RDRServer.class.getName());
		services = new Hashtable();
		serverStatistics = new Hashtable();

		/* On reset, go back to defaults to be safe */
		setMaxConnections(DEFAULT_MAX_CONNECTIONS);

		connections = new Vector(maxConnections);

		init(getConfigFileName());
		resetCounters();

		CMEvent theEvent = new CMEvent(1103,
				CMEventType.WARNING, this);
		String theMesg;

		// stop reflects the outcome of the startServer retries inside init, so the message and the
		// return value report whether the listener came back up.
		if (stop)
			theMesg = "Data Collector/RDR Server failed to reset.";
		else
			theMesg = "Data Collector/RDR Server has been reset.";

		theEvent.setMessage(theMesg);
		fireNotification(theEvent);
		UserLog.warn(theMesg);

		return !stop; /* true if successful */
	}

	public synchronized void resetCounters() {
		clearRDRServerStatistics();
	}

	/**
	 * Reads the "server" section of the configuration file, applies each value through its
	 * range-checking setter, starts the rate timer when the period is positive, and then tries to
	 * start the listener.
	 */
	private void init(String confFilename) {
		ConfFile confFile = null;

		// Explicitly requests garbage collection before reloading, which matters on reset, when
		// the old maps have just been dropped.
		System.gc();

		logcat
				.info("Initializing server configuration from "
						+ confFilename);
		try {
			confFile = new ConfFile(confFilename);
			confFile.readConfFile();
		} catch (IOException ioe) {
			logcat.warn("WARNING: Could not find Rdr server configuration.");
		}

		// Missing keys fall back to the defaults; an out-of-range value such as port 80 is
		// silently ignored by the setter, which keeps the previous port.
		setRdrPort(confFile.getIntParam("server", "port", DEFAULT_RDR_PORT));
		setTimeout(confFile.getIntParam("server", "timeout",
				DEFAULT_RDR_TIMEOUT));
		setMaxConnections(confFile.getIntParam("server", "connections",
				DEFAULT_MAX_CONNECTIONS));

		setAllowMulti(confFile.getBooleanParam("server", "allow_multi",
				DEFAULT_ALLOW_MULTI));

		// A value of 0 or less skips the rate timer, so rdrRate is then updated only from the
		// per-connection sums.
		ratePeriodMsec = confFile.getIntParam("server", "rate_period_msec",
				DFLT_RATE_PERIOD_MSEC);

		// Called for its side effect on live connections, each of which gets
		// processCurrentResults; the returned array is discarded.
		getConnectionInfoArray();

		if (ratePeriodMsec > 0) {
			startRateTimer();
			if (logcat.isDebugEnabled())
				logcat.debug("init() - started rate timer with period "
						+ ratePeriodMsec + "msec");
		} else {
			if (logcat.isDebugEnabled())
				logcat
						.debug("init() - rate timer period is non positive, disabling rate measurement");
		}

		// start the server
		// be robust -- keep trying for a few moments
		int trials = 0;

		// Retries about once a second: attempts 1 through 3 fail and sleep, and after the fourth
		// failure trials reaches 4, which exceeds 3, so the loop gives up after four attempts and
		// roughly four seconds and logs a fatal error.
		while (!startServer()) {
			logcat.info("RDR port " + rdrPort
					+ " busy, retrying.");
			trials++;
			// try again after a second
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				;
			}
			if (trials > 3) {
				logcat.fatal("Fatal error starting RDR service on port "
						+ rdrPort);
				break;
			}
		}

	}

	/**
	 * Registers a listener before starting it, so a second call for the same port throws
	 * IllegalArgumentException. That is a runtime exception, so startServer's IOException handler
	 * does not catch it.
	 */
	private synchronized void addService(int port) throws IOException {
		Integer thePort = new Integer(port);

		if (services.get(thePort) != null) {
			throw new IllegalArgumentException("Port " + port
					+ " already in use.");
		}

		RDRListener listener = new RDRListener(this, threadGroup, port,
				rdrTimeout);

		services.put(thePort, listener);
		logcat.debug("Accepting RDR connections on port " + port);
		listener.start();
	}

	/**
	 * Asks the listener to stop and drops it from the map; an unknown port is ignored.
	 */
	private synchronized void removeService(int port) {
		Integer thePort = new Integer(port);
		RDRListener listener = (RDRListener) services.get(thePort);

		if (listener == null) {
			return;
		}

		listener.stopRequest();

		services.remove(thePort);
		logcat.debug("Removing RDRservice on port " + port);
		listener = null;
	}

	/**
	 * Copies the keys first, because removeService changes the Hashtable while its fail-fast key
	 * iterator is still in use.
	 */
	private synchronized void removeAllServices() {
		Vector ports = new Vector();
		Iterator keys = services.keySet().iterator();
		while (keys.hasNext()) {
			Integer port = (Integer) keys.next();
			RDRListener listener = (RDRListener) services.get(port);
			ports.add(port);
		}

		for (int i = 0; i < ports.size(); i++)
			removeService(((Integer) ports.elementAt(i)).intValue());
	}

	/**
	 * Stops and resets the listener on a port but leaves it registered in services.
	 */
	private synchronized void stopService(int port) {
		Integer thePort = new Integer(port);
		RDRListener listener = (RDRListener) services.get(thePort);

		if (listener == null) {
			return;
		}

		listener.stopRequest();
		logcat.debug("Stopping RDRservice on port " + port);
		listener.reset();
	}

	/**
	 * The duplicate check runs before the capacity check, so evicting an old connection from the
	 * same address frees a slot for the new one. A socket over the limit gets a one-line text
	 * reply and is closed without touching the statistics.
	 */
	public synchronized void addConnection(Socket clientSocket) {
		if (!allowMulti) {
			checkForSingleConnection(clientSocket);
		}

		if (connections.size() >= maxConnections) {
			try {
				PrintWriter out = new PrintWriter(clientSocket
						.getOutputStream());
				out.print("Connection refused: server is busy.\n");
				out.flush();
				clientSocket.close();
				logcat
						.warn("Connection refused to "
								+ clientSocket.getInetAddress().getHostAddress()
								+ ":" + clientSocket.getPort()
								+ ": over max connections.");
			} catch (IOException ioe) {
				logcat.error(ioe);
			}
		} else {
			String hashKey = clientSocket.getInetAddress().getHostAddress();
			RDRClientResults results = null;
			// A returning client reuses its existing results object, so its counters and connect
			// count keep accumulating across reconnects.
			if (!serverStatistics.containsKey(hashKey)) {
				results = new RDRClientResults(hashKey);
				serverStatistics.put(hashKey, results);
				logcat.debug("Adding " + hashKey
						+ " to list of clients.");
			} else {
				results = (RDRClientResults) serverStatistics.get(hashKey);
			}
			RDRConnection rdrConnection = new RDRConnection(this, clientSocket,
					results);
			results.incNumberTimesConnected(1);

			connections.add(rdrConnection);

			logcat.info("Connection from "
					+ clientSocket.getInetAddress().getHostAddress() + ":"
					+ clientSocket.getPort() + " on port "
					+ clientSocket.getLocalPort() + " opened.");

			CMEvent theEvent = new CMEvent(1201,
					CMEventType.NOTE, this);
			String theMesg = "RDR Server: Connection from "
					+ clientSocket.getInetAddress().getHostAddress() + ":"
					+ clientSocket.getPort() + " opened.";
			theEvent.setMessage(theMesg);
			theEvent.setResult(results);
			fireNotification(theEvent);
			UserLog.info("RDR Server: Connection from "
					+ rdrConnection.clientAddress + ":"
					+ rdrConnection.clientPort + " opened.");

			// startTime is one field shared by all connections. Each connection's own start time is
			// also kept for the duration that endOfConnection logs.
			startTime = System.currentTimeMillis();
			connectionStartTimes.put(rdrConnection, new Long(startTime));

			// The connection is registered in connections and connectionStartTimes before its
			// thread starts.
			rdrConnection.start();
		}
	}

	/**
	 * Applies only when allowMulti is false. Every existing connection whose address matches the
	 * new socket's, ignoring case, is broken and retired, and a warning event 1100 is fired for
	 * each one.
	 */
	private synchronized void checkForSingleConnection(Socket clientSocket) {
		String clientAddress = clientSocket.getInetAddress().getHostAddress();
		/* Local connections are never treated as duplicates */
		if (clientAddress.equalsIgnoreCase("127.0.0.1")
				|| clientAddress.equalsIgnoreCase("localhost"))
			return;

		Vector connectionsToRemove = new Vector();

		Iterator it = connections.iterator();
		while (it.hasNext()) {
			RDRConnection rdrConnection = (RDRConnection) it.next();
			if (rdrConnection.clientAddress.equalsIgnoreCase(clientAddress)) {
				String mesg = "RDR Server: Got duplicate connection from "
						+ clientAddress + ", closing the old one";
				logcat.warn(mesg);
				UserLog.warn(mesg);
				CMEvent event = new CMEvent(1100,
						CMEventType.WARNING, this);
				event.setMessage(mesg);
				fireNotification(event);
				/* Break the old connection from the same address */
				connectionsToRemove.add(rdrConnection);
				rdrConnection.breakConnection();
			}
		}
		/*
		 * release resources outside the loop above -- this avoids
		 * ConcurrentModificationException if the loop has to pass several
		 * objects to endOfConnection().
		 */
		for (int i = 0; i < connectionsToRemove.size(); i++) {
			RDRConnection rdrConnection = (RDRConnection) connectionsToRemove
					.elementAt(i);
			endOfConnection(rdrConnection);
		}
	}

	/**
	 * Retires a connection at most once in practice: null input and connections whose stop flag is
	 * already set are ignored. Otherwise it ends the connection, removes it from the live list,
	 * makes sure the client has a statistics entry, and logs and notifies the close.
	 */
	public synchronized void endOfConnection(RDRConnection rdrConnection) {
		if (rdrConnection == null) {
			return;
		}

		if (rdrConnection.stop) {
			return;
		}

		rdrConnection.endRDRConnection();
		connections.remove(rdrConnection);

		/* Store connection information */
		stopTime = System.currentTimeMillis();

		String hashKey = rdrConnection.clientAddress;

		RDRClientResults results = null;

		if (!serverStatistics.containsKey(hashKey)) {
			results = new RDRClientResults(hashKey);
			serverStatistics.put(hashKey, results);
			logcat.debug("Adding " + hashKey
					+ " to list of clients.");
		} else {
			results = (RDRClientResults) serverStatistics.get(hashKey);
		}

		// Removing the start time here keeps the map from growing. If no entry exists, the
		// duration falls back to the shared startTime; for example, a start of 10 000 ms and a
		// stop of 75 500 ms logs 65 sec after integer division.
		Long connStart = (Long) connectionStartTimes.remove(rdrConnection);
		logcat.info("Connection from " + rdrConnection.clientAddress + ":"
				+ rdrConnection.clientPort + " closed on "
				+ rdrConnection.localPort + " after "
				+ (stopTime - (connStart != null ? connStart.longValue() : startTime)) / 1000 + " sec.");

		// Uses the same event id 1201 as the open notification, with WARNING instead of NOTE, and
		// attaches the client's results.
		CMEvent theEvent = new CMEvent(1201,
				CMEventType.WARNING, this);
		String theMesg = "RDR Server: Connection from "
				+ rdrConnection.clientAddress + ":" + rdrConnection.clientPort
				+ " closed.";
		theEvent.setMessage(theMesg);
		theEvent.setResult(results);

		fireNotification(theEvent);
		UserLog
				.info("RDR Server: Connection from "
						+ rdrConnection.clientAddress + ":"
						+ rdrConnection.clientPort + " closed.");
		rdrConnection = null;
	}

	/**
	 * Breaks every live connection and then retires each one through endOfConnection, which
	 * removes it from connections.
	 */
	public synchronized void closeAllConnections() {
		Vector listConnections = new Vector();
		Iterator conns = connections.iterator();
		while (conns.hasNext()) {
			RDRConnection c = (RDRConnection) conns.next();
			listConnections.add(c);
			c.breakConnection();
		}

		/*
		 * release resources outside the loop above -- this avoids
		 * ConcurrentModificationException if the loop has to pass several
		 * objects to endOfConnection().
		 */
		for (int i = 0; i < listConnections.size(); i++) {
			RDRConnection rdrConnection = (RDRConnection) listConnections
					.elementAt(i);
			endOfConnection(rdrConnection);
		}
	}

	/**
	 * Drops only the first live connection whose address equals connIP exactly, which is
	 * case-sensitive, unlike the duplicate check; an unknown address is logged as an error and
	 * nothing changes.
	 */
	public synchronized void dropSEConnection(String connIP) {
		RDRConnection toDrop = null;
		Iterator conns = connections.iterator();

		// search for the conn that has the needed clientAddress.
		while (conns.hasNext()) {
			RDRConnection c = (RDRConnection) conns.next();
			if (c.clientAddress.equals(connIP)) {
				toDrop = c;
				break;
			}
		}

		// if there is no conn with this ip, log an error
		if (toDrop == null) {
			logcat.error("Got request to close connection from "
					+ connIP + " which does not exist");
			return;
		}
		logcat.info("Dropping connection from IP "
				+ connIP);
		toDrop.breakConnection();
		endOfConnection(toDrop);
	}

	/**
	 * Rebuilds the server totals from scratch. The record counts are the sum of each live
	 * connection's current counts plus every client's stored cumulative counts, while both rates
	 * are sums over live connections only. With two live connections at 40 and 60 per period,
	 * rdrRate becomes 100.
	 */
	private synchronized void updateRDRServerStatistics() {
		Vector listConnections = new Vector();
		Iterator conns = connections.iterator();
		long currentNumRdr = 0;
		long currentBadRdr = 0;
		float currentRdrRate = 0f;
		float currentPeakRdrRate = 0f;
		while (conns.hasNext()) {
			RDRConnection c = (RDRConnection) conns.next();
			listConnections.add(c);
			// Each connection is refreshed before its current counters and rates are read.
			c.processCurrentResults(c.results);
			currentNumRdr += c.results.getCurrentNumberRdrsReceived();
			currentBadRdr += c.results.getCurrentNumberBadRdrsReceived();
			currentRdrRate += c.results.getRdrRate();
			currentPeakRdrRate += c.results.getPeakRdrRate();
		}

		Iterator keys = serverStatistics.keySet().iterator();
		while (keys.hasNext()) {
			String ip = (String) keys.next();
			RDRClientResults clientResults = (RDRClientResults) serverStatistics
					.get(ip);
			currentNumRdr += clientResults.getNumberRdrsReceived();
			currentBadRdr += clientResults.getNumberBadRdrsReceived();
		}

		numRDR = currentNumRdr;
		badRDR = currentBadRdr;
		rdrRate = currentRdrRate;
		peakRdrRate = currentPeakRdrRate;
	}

	/**
	 * Zeroes the live per-connection counters and rates, and the stored counts and connect counts
	 * of every known client, then the server totals; clients stay listed with zero values.
	 */
	private synchronized void clearRDRServerStatistics() {
		Vector listConnections = new Vector();
		Iterator conns = connections.iterator();
		while (conns.hasNext()) {
			RDRConnection c = (RDRConnection) conns.next();
			listConnections.add(c);
			c
					.clearCurrentResults(c.results);/*
													 * must be called prior to
													 * the next reset!
													 */
			c.results.setCurrentNumberRdrsReceived(0);
			c.results.setCurrentNumberBadRdrsReceived(0);
			c.results.setRdrRate(0f);
			c.results.setPeakRdrRate(0f);
		}

		Iterator keys = serverStatistics.keySet().iterator();
		while (keys.hasNext()) {
			String ip = (String) keys.next();
			RDRClientResults clientResults = (RDRClientResults) serverStatistics
					.get(ip);

			clientResults.setNumberRdrsReceived(0);
			clientResults.setNumberBadRdrsReceived(0);
			clientResults.setNumberTimesConnected(0);
		}
		numRDR = 0;
		badRDR = 0;
		rdrRate = 0f;
		peakRdrRate = 0f;
	}

	/**
	 * Writes a text report of listeners, live connections and limits, then refreshes the totals
	 * before printing them, so the figures are current as of this call.
	 */
	public synchronized void displayStatus(PrintWriter out) {
		out.print("\n---CURRENT SERVER STATUS---\n");
		Iterator keys = services.keySet().iterator();
		while (keys.hasNext()) {
			Integer port = (Integer) keys.next();
			RDRListener listener = (RDRListener) services.get(port);

			out.print("SERVICE: rdr service listening to " + port + "\n");
		}

		Iterator conns = connections.iterator();
		while (conns.hasNext()) {
			RDRConnection c = (RDRConnection) conns.next();
			out.print("CONNECTION: " + c.clientAddress + ":" + c.clientPort
					+ " on port " + c.localPort + " for service "
					+ "\n");
		}

		out.print("Current connections: " + connections.size() + "\n");
		out.print("Max connections: " + maxConnections + "\n");

		updateRDRServerStatistics();

		out.print("Total number of received RDRs = " + numRDR + "\n");
		out.print("Number of bad RDRs = " + badRDR + "\n");
		out.print("Total RDR rate = " + rdrRate + "\n");
		out.print("Peak RDR rate = " + peakRdrRate + "\n");

		out.print("List of SE box IP = " + getClientInfo());

		out.print("\n");
		out.flush();
	}

	/**
	 * Target of the default RdrHandler built in the constructor.
	 */
	public void doCategorize(EncodedRDR rdr) {
		ComponentRepository.categorizer.categorize(rdr);
	}

	/**
	 * Delegates to whichever handler the constructor kept; the method holds no lock, so the
	 * handler decides its own thread safety.
	 */
	public void handleRDR(EncodedRDR rdr) {
		rdrHandler.handle(rdr);
	}

	public String getRdrServerVersion() {
		return RDR_SERVER_VERSION;
	}

	public int getNumberClients() {
		return connections.size();
	}

	/**
	 * Overwrites all four server totals with one client's figures; the next
	 * updateRDRServerStatistics call recomputes them from all clients.
	 */
	public void setNumberReceived(RDRClientResults r) {
		if (r == null)
			return;

		numRDR = r.getNumberRdrsReceived();
		badRDR = r.getNumberBadRdrsReceived();
		rdrRate = r.getRdrRate();
		peakRdrRate = r.getPeakRdrRate();

		if (logcat.isDebugEnabled())
			logcat.debug("Cumulative results = " + numRDR
					+ " RDRs, " + badRDR + " bad RDRs, rate = " + rdrRate
					+ " peak = " + peakRdrRate);
	}

	/**
	 * Returns one Vector per live connection holding the address String, the port Integer, and the
	 * rate and peak rate as Floats.
	 */
	public synchronized Vector getConnections() {
		Vector listOfConnections = new Vector();
		RDRConnection c = null;
		Iterator conns = connections.iterator();
		while (conns.hasNext()) {
			c = (RDRConnection) conns.next();
			Vector portAndIP = new Vector();
			portAndIP.add(c.clientAddress); // clientString
			portAndIP.add(new Integer(c.clientPort)); // clientPort
			RDRClientResults clientResults = (RDRClientResults) serverStatistics
					.get(c.clientAddress);

			// Refreshes into the shared per-address results object, so two connections from one
			// address update and read the same object.
			c
					.processCurrentResults(clientResults);/*
														 * must be called before
														 * retrieving other
														 * client results!
														 */

			portAndIP.add(new Float(clientResults.getRdrRate())); // clientRate
			portAndIP.add(new Float(clientResults.getPeakRdrRate())); // clientPeak
			listOfConnections.add(portAndIP);
		}
		return listOfConnections;
	}

	/**
	 * Same data as getConnections as typed ConnectionInfo objects; an empty connection list yields
	 * a zero-length array.
	 */
	public synchronized ConnectionInfo[] getConnectionInfoArray() {
		Vector listOfConnections = new Vector(MAXIMUM_MAX_CONNECTIONS);
		RDRConnection c = null;
		Iterator conns = connections.iterator();
		while (conns.hasNext()) {
			c = (RDRConnection) conns.next();
			RDRClientResults clientResults = (RDRClientResults) serverStatistics
					.get(c.clientAddress);

			c
					.processCurrentResults(clientResults);/*
														 * must be called before
														 * retrieving other
														 * client results!
														 */
			ConnectionInfo results = new ConnectionInfo(c.clientAddress,
					c.clientPort, clientResults.getRdrRate(), clientResults
							.getPeakRdrRate());
			listOfConnections.add(results);
		}
		return (ConnectionInfo[]) listOfConnections
				.toArray(new ConnectionInfo[0]);
	}

	/**
	 * For each known client address, returns a Vector of the address and three Longs: the stored
	 * received count and bad count, each plus the current counts of any live connection from that
	 * address, and the stored connect count.
	 */
	public synchronized Vector getClientInfo() {
		Vector listOfClientResults = new Vector();
		Iterator keys = serverStatistics.keySet().iterator();
		while (keys.hasNext()) {
			Vector result = new Vector();
			long currentNumRdr = 0;
			long currentBadRdr = 0;
			long numberTimesConnected = 0;
			String ip = (String) keys.next();
			RDRClientResults clientResults = (RDRClientResults) serverStatistics
					.get(ip);
			currentNumRdr = clientResults.getNumberRdrsReceived();
			currentBadRdr = clientResults.getNumberBadRdrsReceived();
			numberTimesConnected = clientResults.getNumberTimesConnected();
			Iterator conns = connections.iterator();
			while (conns.hasNext()) {
				RDRConnection c = (RDRConnection) conns.next();
				if (c.clientAddress.equals(ip)) {
					c
							.processCurrentResults(clientResults);/*
																 * must be
																 * called before
																 * retrieving
																 * other client
																 * results!
																 */
					currentNumRdr += clientResults
							.getCurrentNumberRdrsReceived();
					currentBadRdr += clientResults
							.getCurrentNumberBadRdrsReceived();
				}
			}
			result.add(ip);
			result.add(new Long(currentNumRdr));
			result.add(new Long(currentBadRdr));
			result.add(new Long(numberTimesConnected));
			listOfClientResults.add(result);
		}
		return listOfClientResults;
	}

	/**
	 * Typed counterpart of getClientInfo that builds ClientInfo objects with the same summed
	 * counts.
	 */
	public synchronized ClientInfo[] getClientInfoArray() {
		Vector listOfClientResults = new Vector(MAXIMUM_MAX_CONNECTIONS);
		Iterator keys = serverStatistics.keySet().iterator();
		while (keys.hasNext()) {
			long currentNumRdr = 0;
			long currentBadRdr = 0;
			long numberTimesConnected = 0;
			String ip = (String) keys.next();
			RDRClientResults clientResults = (RDRClientResults) serverStatistics
					.get(ip);
			currentNumRdr = clientResults.getNumberRdrsReceived();
			currentBadRdr = clientResults.getNumberBadRdrsReceived();
			numberTimesConnected = clientResults.getNumberTimesConnected();
			Iterator conns = connections.iterator();
			while (conns.hasNext()) {
				RDRConnection c = (RDRConnection) conns.next();
				if (c.clientAddress.equals(ip)) {
					c
							.processCurrentResults(clientResults);/*
																 * must be
																 * called before
																 * retrieving
																 * other client
																 * results!
																 */
					currentNumRdr += clientResults
							.getCurrentNumberRdrsReceived();
					currentBadRdr += clientResults
							.getCurrentNumberBadRdrsReceived();
				}
			}
			ClientInfo result = new ClientInfo(ip, currentNumRdr,
					currentBadRdr, numberTimesConnected);
			listOfClientResults.add(result);
		}
		return (ClientInfo[]) listOfClientResults.toArray(new ClientInfo[0]);
	}

	/**
	 * Each total getter recomputes all four totals under the lock before returning its field.
	 */
	public long getTotalNumberOfRDRsReceived() {
		updateRDRServerStatistics();
		return numRDR;
	}

	public long getTotalNumberOfBadRDRsReceived() {
		updateRDRServerStatistics();
		return badRDR;
	}

	public float getTotalRdrRate() {
		updateRDRServerStatistics();
		return rdrRate;
	}

	public float getPeakRdrRate() {
		updateRDRServerStatistics();
		return peakRdrRate;
	}

	public void setAllowMulti(boolean allow) {
		allowMulti = allow;
	}

	/**
	 * Accepts only 1 through 256; for example 0 or 300 leaves the previous limit in place. The new
	 * limit affects only later admission checks, and existing connections are not closed.
	 */
	public void setMaxConnections(int max) {
		if (max < 1)
			return;
		if (max > MAXIMUM_MAX_CONNECTIONS)
			return;
		maxConnections = max;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String name) {
		configFileName = name;
	}

	public int getRdrPort() {
		return rdrPort;
	}

	/**
	 * Ignored while the server is running and outside 1024 through 65535, so a new port takes
	 * effect only at the next startServer.
	 */
	public void setRdrPort(int port) {
		if (!stop)
			return;
		if (port < MIN_PORT)
			return;
		if (port > MAX_PORT)
			return;
		rdrPort = port;
	}

	public int getTimeout() {
		return rdrTimeout;
	}

	/**
	 * Same rules as setRdrPort, with a range of 1 to 6000; the value is handed to each new
	 * RDRListener in addService.
	 */
	public void setTimeout(int time) {
		if (!stop)
			return;
		if (time < MIN_TIMEOUT)
			return;
		if (time > MAX_TIMEOUT)
			return;
		rdrTimeout = time;
	}

	/**
	 * Checks the listener map rather than the stop flag, so "Up" means a listener is registered on
	 * the currently configured port.
	 */
	public synchronized String getServerState() {
		Integer thePort = new Integer(rdrPort);

		if (services.get(thePort) != null) {
			return "Up";
		} else {
			return "Down";
		}
	}

	public synchronized boolean isServerStopped() {
		return stop;
	}

	/**
	 * Any previous timer is cancelled so that repeated init calls do not leave several rate tasks
	 * running. The daemon timer first fires after one period and then every period, feeding the
	 * task the sum of good and bad record counts and storing the rate it computes in rdrRate.
	 */
	private void startRateTimer() {
		try {
			TimerTask calcRateTask = new RdrRateTimerTask() {
				protected long getNumProcessedRdrs() {
					return numRDR + badRDR;
				}

				protected void setRate(float rate) {
					rdrRate = rate;
				}
			};
			if (rateTimer != null)
				rateTimer.cancel();
			rateTimer = new Timer(true);

			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}
}
