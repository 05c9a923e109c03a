package com.cisco.scmscm.server;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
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
import java.util.Vector;

/**
 * A server that listens for incoming RDR connections and passes the received RDRs to a handler.
 *
 */
public class RDRServer extends CollectorComponent {

    /**
     * Current version of the RDR server.
     */
    public final String RDR_SERVER_VERSION = VersionStrings.getString("VERSION.RDR_SERVER");

    /**
     * Default maximum number of connections.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = 10;

    /**
     * Maximum possible maximum number of connections.
     */
    public static final int MAXIMUM_MAX_CONNECTIONS = 256;

    /**
     * Default for allowing multiple connections from the same address.
     */
    public static final boolean DEFAULT_ALLOW_MULTI = false;

    /**
     * Default RDR server port.
     */
    public static final int DEFAULT_RDR_PORT = 33000;

    /**
     * Maximum possible RDR server port.
     */
    public static final int MAX_PORT = 65535;

    /**
     * Minimum possible RDR server port.
     */
    public static final int MIN_PORT = 1024;

    /**
     * Default RDR connection timeout (in seconds).
     */
    public static final int DEFAULT_RDR_TIMEOUT = 60;

    /**
     * Minimum possible RDR connection timeout (in seconds).
     */
    public static final int MIN_TIMEOUT = 1;

    /**
     * Maximum possible RDR connection timeout (in seconds).
     */
    public static final int MAX_TIMEOUT = 6000; // 100 minutes

    /**
     * ThreadGroup for all listeners of this server.
     */
    private ThreadGroup threadGroup;

    /**
     * Keep track of the server ports on which we are listening for incoming connections.
     *
     * <p>Key: Integer port number on which the server is listening (<b>server-side</b>)
     * Value: RDRListener that listens for connections on the key port
     */
    private Hashtable services;

    /**
     * Keep track of current connections coming in to the server.
     *
     * <p>Elements: RDRConnection
     */
    private Vector connections;

    /**
     * Keep track of the total number of RDRs coming from each SE.
     *
     * <p>Key: String containing IP of SE server
     * Value: RDRClientResults
     */
    private Hashtable serverStatistics;

    /**
     * Maximum number of connections allowed at any one time.
     */
    private int maxConnections;

    /**
     * Are we allowing multiple connections from the same source address?
     */
    private boolean allowMulti;

    /**
     * Ask that the server stop.
     */
    volatile boolean stop = false;

    /**
     * Name of the configuration file for the server.
     */
    private String configFileName;

    /**
     * Port which the RDRserver always listens to.
     */
    private int rdrPort;

    /**
     * Timeout value for the RDRServer.
     */
    private int rdrTimeout;

    /**
     * total number of RDRs received by the RDRServer
     */
    private long numRDR;

    /**
     * total number of bad RDRs received by the RDRServer
     */
    private long badRDR;

    /**
     * total rdr rate for the RDRServer
     */
    private float rdrRate;

    /**
     * peak rdr rate for the RDRServer
     */
    private float peakRdrRate;

    /**
     * start time for the RDR connection
     */
    private long startTime;

    /**
     * stop time for the RDR connection
     */
    private long stopTime;

    /**
     * start time of each open RDR connection
     *
     * <p>Key: RDRConnection
     * Value: Long start time in milliseconds
     */
    private Hashtable connectionStartTimes = new Hashtable();


    /**
     * Handler for every received RDR. It is never null once the constructor returns.
     */
    private RdrHandler rdrHandler;

    /**
     * Creates a new Server that passes received RDRs to the given handler.
     *
     * @param handler handler for received RDRs; if null, RDRs are categorized
     * @throws IOException declared for callers
     */

    public RDRServer(RdrHandler handler) throws IOException {

        super(CollectorComponentType.RDR_SERVER);

        // Starts in the stopped state because startServer only proceeds while stop is true, and
        // setRdrPort and setTimeout only accept values while it is true, so init can apply the
        // configuration before the first start.
        stop = true;
        threadGroup = new ThreadGroup(RDRServer.class.getName());
        maxConnections = DEFAULT_MAX_CONNECTIONS;
        allowMulti = false; // default is to only allow one connection per source IP address
        services = new Hashtable();
        serverStatistics = new Hashtable();
        connections = new Vector(maxConnections);
        numRDR = 0;
        badRDR = 0;
        rdrRate = 0;
        peakRdrRate = 0;


        if (handler == null)
        {
            // This default handler resolves ComponentRepository.categorizer on each RDR, not once
            // at construction.
            handler = new RdrHandler()
            {
                public void handle(EncodedRDR rdr)
                {
                    doCategorize(rdr);
                }
            };
        }

        // The handler is never null after construction, so handleRDR needs no null check.
        this.rdrHandler = handler;
        // register with the ComponentRepository right away so it is set before init() runs
        ComponentRepository.rdrServer = this;



    }

    /**
     * Creates a new Server that categorizes received RDRs.
     *
     * @throws IOException declared for callers
     */

    public RDRServer() throws IOException
    {
        this(null);

    }

    public void run()
    {
        super.startInit();
        logcat.debug("Starting server [Ver " + RDR_SERVER_VERSION + "]");
        // Configuration is read and the server started inside startInit/endInit. The repository
        // entry was already set by the constructor.
        init(getConfigFileName());
        // NOTE: we set the component repository in the constructor
        super.endInit();

    }


    public synchronized boolean terminate()
    {
        // Unlike stopServer, this fires no event and writes no user log.
        logcat.info("Terminating RDR Server");
        stop = true;
        closeAllConnections();
        removeAllServices();
        return true;
    }

    /**
     * Stop the server, closing active connections.
     */
    public synchronized boolean stopServer() {
        logcat.info("Stopping RDR Server");

        CMEvent event
                = new CMEvent(1101,
                CMEventType.WARNING,
                this);

        event.setMessage("Data Collector: RDR Server has been stopped.");
        fireNotification(event);
        UserLog.warn("Data Collector: RDR Server has been stopped.");


        stop = true;
        closeAllConnections();
        removeAllServices();
        return true;
    }

    /**
     * Start the server, listening for incoming connections.
     */
    public synchronized boolean startServer() {
        // Refuses to start when already running. A false return here is indistinguishable from a
        // failed start, so init would retry and eventually log a fatal error.
        if (!stop) {
            logcat.warn("RDR Server not currently stopped.");
            return false;
        }
        logcat.info("Starting RDR Server");
        try {
            // Only IOException is caught below. A port already present in services makes
            // addService throw IllegalArgumentException out of this method, with stop still true.
            addService(rdrPort);

            // The stop flag is cleared only after the listener has started, so a failed start
            // leaves the server stopped.
            stop = false;

            CMEvent event
                    = new CMEvent(1102,
                    CMEventType.NOTE,
                    this);

            event.setMessage("Data Collector: RDR Server has been started.");
            fireNotification(event);
            UserLog.info("Data Collector: RDR Server has been started.");

        } catch (IOException e)
        {

            logcat.error("Error starting RDR service on port " + rdrPort, e);

            stop = true;


            CMEvent event
                    = new CMEvent(1001,
                    CMEventType.ERROR,
                    this);

            event.setMessage("Error starting Data Collector RDR Server.");
            fireNotification(event);
            UserLog.error("Data Collector: Error starting Data Collector RDR Server.");


        }
        return !stop;
    }

    /**
     * Reset the server, closing active connections and restarting.
     */
    public synchronized boolean resetServer() {
        // A running server is stopped first. This closes its connections and listeners before the
        // state below is replaced.
        if (!stop) {
            logcat.warn("RDR Server not currently stopped.");
            stopServer();
        }
        logcat.info("Restarting RDR server");

        // clear some state
        threadGroup = new ThreadGroup(RDRServer.class.getName());
        // Replacing serverStatistics discards the per-address history, including counts from
        // closed connections.
        services = new Hashtable();
        serverStatistics = new Hashtable();
        // This sets the default before init, so a missing or out-of-range "connections" value
        // falls back to DEFAULT_MAX_CONNECTIONS instead of the previous setting. The Vector size
        // is only an initial capacity.
        setMaxConnections(DEFAULT_MAX_CONNECTIONS);
        connections = new Vector(maxConnections);

        // now reset the server
        init(getConfigFileName());

        // Counters are cleared after init, so anything recorded by connections accepted while init
        // ran is discarded as well.
        resetCounters();

        CMEvent event
                = new CMEvent(1103,
                CMEventType.WARNING,
                this);
        String theMesg;
        // The stop flag is still true here only if every start attempt in init failed.
        if (stop) //then we had a failure
            theMesg = "Data Collector/RDR Server failed to reset.";
        else
            theMesg = "Data Collector/RDR Server has been reset.";
        event.setMessage(theMesg);
        fireNotification(event);
        UserLog.warn(theMesg);
        return !stop;
    }

    public synchronized void resetCounters() {

        // clear the history since the last resetCounters()
        clearRDRServerStatistics();
    }

    /**
     * Initialize the server, reading the configuration file, and starting the server.
     *
     * @param confFilename name of the configuration file
     */
    private void init(String confFilename) {
        System.gc();

        logcat.info("Initializing server configuration from " + confFilename);

        // now read in the configuration file
        ConfFile confFile = null;

        try {
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();

        } catch (IOException ioe) {
            // only log a warning, does not mean we cannot use defaults
            logcat.warn("WARNING: Could not find Rdr server configuration.");

        }

        // read in the rdr port for the server and save it
        setRdrPort(confFile.getIntParam("server", "port", DEFAULT_RDR_PORT));
        // These setters run while the server is stopped, so they take effect. An out-of-range or
        // rejected value is silently dropped and the previous value stays in place.
        setTimeout(confFile.getIntParam("server", "timeout", DEFAULT_RDR_TIMEOUT));
        // A value outside 1..MAXIMUM_MAX_CONNECTIONS is ignored by setMaxConnections, keeping
        // whatever was set before.
        setMaxConnections(confFile.getIntParam("server", "connections", DEFAULT_MAX_CONNECTIONS));
        setAllowMulti(confFile.getBooleanParam("server", "allow_multi", DEFAULT_ALLOW_MULTI));

        // Retry count for startServer. The counter rises after each failure and the loop breaks
        // once it exceeds 3. That allows at most 4 start attempts and about 4 seconds of sleeping,
        // including one sleep after the last failure.
        int trials = 0;

        // start the server
        while (!startServer()) {

            logcat.info("RDR port " + rdrPort + " busy, retrying.");

            trials = trials + 1;

            // wait before the next attempt
            try {
                // Each failed attempt has already fired an error event and a user log entry, so a
                // busy port produces up to 4 of each.
                Thread.sleep(1000);

            } catch (InterruptedException ie) {
                // ignore
            }

            // Breaking out leaves stop true, which resetServer reads as a failed reset.
            if (trials > 3)
            {
                logcat.fatal("Fatal error starting RDR service on port " + rdrPort);
                break;
            }

        }


    }

    /**
     * Add a service that will listen for incoming connections on a port.
     *
     * @param port port number to add to the list of active services
     */
    private synchronized void addService(int port) throws IOException {
        Integer key = new Integer(port);
        // A port that is already registered is rejected rather than getting its listener replaced.
        if (services.get(key) != null) {
            throw new IllegalArgumentException("Port " + port + " already in use.");
        }

        RDRListener listener = new RDRListener(
                this, threadGroup, port, rdrTimeout);
        // The listener is registered before it starts, so removeService can find and stop it once
        // it is running.
        services.put(key, listener);
        logcat.debug("Accepting RDR connections on port " + port);
        listener.start();
    }

    /**
     * Remove a service from the RDRServer.
     *
     * @param port the port to shutdown
     */
    private synchronized void removeService(int port) {
        Integer key = new Integer(port);
        RDRListener listener = (RDRListener) services.get(key);
        if (listener == null) {
            return;
        }
        // The listener is asked to stop before its entry is removed. Once removed, the listener is
        // no longer reachable through services.
        listener.stopRequest();
        services.remove(key);
        logcat.debug("Removing RDRservice on port " + port);
        listener = null;
    }

    /**
     * Remove all services from the RDRServer.
     */
    private synchronized void removeAllServices() {
        // The ports are copied first because removeService removes entries from services, and
        // Hashtable's key iterator is fail-fast. Removing while iterating would throw
        // ConcurrentModificationException.
        Vector ports = new Vector();
        Iterator keys = services.keySet().iterator();
        while (keys.hasNext()) {
            Integer port = (Integer) keys.next();
            RDRListener listener = (RDRListener) services.get(port);
            ports.add(port);
        }
        for (int i = 0; i < ports.size(); i++) {
            removeService((Integer) ports.elementAt(i));
        }
    }

    /**
     * Stop listening (= closing the port) but do NOT reset the connections.
     *
     * @param port the port to shutdown
     */
    private synchronized void stopService(int port) {
        // Unlike removeService, the entry stays in services. getServerState still reports "Up",
        // and addService on the same port would throw.
        Integer key = new Integer(port);
        RDRListener listener = (RDRListener) services.get(key);
        if (listener == null) {
            return;
        }
        listener.stopRequest();
        logcat.debug("Stopping RDRservice on port " + port);
        listener.reset();
    }

    /**
     * Add a new connection to the RDRserver.
     *
     * @param clientSocket socket on which to communicate with the client
     */
    public synchronized void addConnection(Socket clientSocket) {
        // if multiple connections are not allowed, let's make sure there isn't one
        // from this source IP address already
        if (!allowMulti) {
            // The duplicate check runs before the capacity check. A replaced connection from the
            // same address is therefore ended first, and its slot no longer counts against
            // maxConnections.
            checkForSingleConnection(clientSocket);
        }

        // Past the limit, the client gets a one-line plain-text refusal before its socket is
        // closed. No statistics entry or event is created for it.
        if (connections.size() >= maxConnections) {
            try {

                // server is busy, reject the connection
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream());
                out.print("Connection refused: server is busy.\n");
                out.flush();
                clientSocket.close();

                logcat.warn("Connection refused to "
                        + clientSocket.getInetAddress().getHostAddress()
                        + ":" + clientSocket.getPort()
                        + ": over max connections.");

            } catch (IOException e) {
                logcat.error(e);
            }
        } else {

            // allow connection
            String hashKey = clientSocket.getInetAddress().getHostAddress();

            RDRClientResults results = null;

            // Statistics are keyed by host address only. Every connection from one address,
            // including reconnections, shares a single RDRClientResults entry.
            if (!serverStatistics.containsKey(hashKey)) {
                results = new RDRClientResults(hashKey);
                serverStatistics.put(hashKey, results);

                logcat.debug("Adding " + hashKey + " to list of clients.");

            } else {
                results = (RDRClientResults) serverStatistics.get(hashKey);
            }

            RDRConnection rdrConnection = new RDRConnection(this, clientSocket, results);

            results.incNumberTimesConnected(1);  // increment

            // The connection is listed before its thread starts, so endOfConnection called from
            // that thread finds it in connections.
            connections.add(rdrConnection);

            logcat.info("Connection from "
                    + clientSocket.getInetAddress().getHostAddress()
                    + ":" + clientSocket.getPort()
                    + " on port " + clientSocket.getLocalPort()
                    + " opened.");


            CMEvent event
                    = new CMEvent(1201,
                    CMEventType.NOTE,
                    this);

            event.setMessage("RDR Server: Connection from "
                    + clientSocket.getInetAddress().getHostAddress()
                    + ":" + clientSocket.getPort()
                    + " opened.");

            event.setResult(results);

            fireNotification(event);

            UserLog.info("RDR Server: Connection from "
                    + rdrConnection.clientAddress
                    + ":" + rdrConnection.clientPort + " opened.");

            startTime = System.currentTimeMillis();
            connectionStartTimes.put(rdrConnection, new Long(startTime));
            // The thread starts last, after the statistics entry, the list entry and the opened
            // notification are all in place.
            rdrConnection.start();
        }
    }

    /**
     * Check for the truly rare case of multiple connections from the same source IP address.
     *
     * @param clientSocket socket on which to communicate with the client
     */
    private synchronized void checkForSingleConnection(Socket clientSocket) {
        // a quick check for another connection from the same SE.  Normally this shouldn't
        // be possible.
        String clientAddress = clientSocket.getInetAddress().getHostAddress();

        // local connections are exempt from the duplicate connection check
        if (clientAddress.equalsIgnoreCase("127.0.0.1") ||
                clientAddress.equalsIgnoreCase("localhost")) {
            return;
        }

        // Matching connections are collected and ended after the loop because endOfConnection
        // removes them from connections. The Vector iterator is fail-fast, so removing during the
        // loop would throw.
        Vector connectionsToRemove = new Vector();
        Iterator it = connections.iterator();
        while (it.hasNext()) {
            RDRConnection rdrConnection = (RDRConnection) it.next();
            if (rdrConnection.clientAddress.equalsIgnoreCase(clientAddress)) {
                String mesg = "RDR Server: Got duplicate connection from "
                        + clientAddress + ", closing the old one";
                logcat.warn(mesg);
                UserLog.warn(mesg);

                CMEvent event
                        = new CMEvent(1100,
                        CMEventType.WARNING,
                        this);

                event.setMessage(mesg);

                fireNotification(event);
                connectionsToRemove.add(rdrConnection);
                // The connection is broken first. endOfConnection then removes it from the list
                // and fires the closed event.
                rdrConnection.breakConnection();
            }
        }
        for (int i = 0; i < connectionsToRemove.size(); i++) {
            RDRConnection rdrConnection = (RDRConnection) connectionsToRemove.elementAt(i);
            endOfConnection(rdrConnection);
        }

    }

    /**
     * End an RDRConnection gracefully removing it from all lists.
     *
     * @param rdrConnection the RDRConnection to shutdown
     */
    public synchronized void endOfConnection(RDRConnection rdrConnection) {
        // A null connection, or one whose stop flag is already set, is ignored. Repeated calls for
        // the same connection therefore do nothing after the first.
        if ((rdrConnection == null) || rdrConnection.stop) {
            return;
        }
        rdrConnection.endRDRConnection();

        connections.remove(rdrConnection);

        stopTime = System.currentTimeMillis();
        Long connStart = (Long) connectionStartTimes.remove(rdrConnection);
        long connStartTime = (connStart != null) ? connStart.longValue() : startTime;

        String hashKey = rdrConnection.clientAddress;

        RDRClientResults results = null;

        // The entry may be missing if serverStatistics was replaced after the connection opened.
        // It is recreated so the closed event always carries a results object.
        if (!serverStatistics.containsKey(hashKey)) {
            results = new RDRClientResults(hashKey);
            serverStatistics.put(hashKey, results);

            logcat.debug("Adding " + hashKey + " to list of clients.");

        } else {
            results = (RDRClientResults) serverStatistics.get(hashKey);
        }

        logcat.info("Connection from "
                + rdrConnection.clientAddress
                + ":" + rdrConnection.clientPort
                + " closed on " + rdrConnection.localPort + " after " + (stopTime - connStartTime) / 1000 + " sec.");


        // The same event id as the opened event; the WARNING type distinguishes the close.
        CMEvent event
                = new CMEvent(1201,
                CMEventType.WARNING,
                this);

        event.setMessage("RDR Server: Connection from "
                + rdrConnection.clientAddress
                + ":" + rdrConnection.clientPort
                + " closed.");

        event.setResult(results);

        fireNotification(event);
        UserLog.info("RDR Server: Connection from "
                + rdrConnection.clientAddress
                + ":" + rdrConnection.clientPort + " closed.");

        rdrConnection = null;
    }

    /**
     * Close all current connections.
     */
    public synchronized void closeAllConnections() {
        Vector listConnections = new Vector();
        Iterator conns = connections.iterator();
        while (conns.hasNext()) {
            RDRConnection c = (RDRConnection) conns.next();
            listConnections.add(c);
            // Every connection is broken before any is ended. endOfConnection removes entries from
            // connections, so it cannot run inside this loop.
            c.breakConnection();
        }
        for (int i = 0; i < listConnections.size(); i++) {
            endOfConnection((RDRConnection) listConnections.elementAt(i));
        }
    }

    /**
     * Close the first connection originating from a specific IP address.
     *
     * @param connIP IP address of the collection device
     */
    public synchronized void dropSEConnection(String connIP) {
        // Only the first connection from the address is dropped, even when allowMulti has allowed
        // several. The match uses exact equals, unlike the case-insensitive check in
        // checkForSingleConnection.
        RDRConnection toDrop = null;
        Iterator conns = connections.iterator();
        while (conns.hasNext()) {
            RDRConnection c = (RDRConnection) conns.next();
            if (c.clientAddress.equals(connIP)) {
                toDrop = c;
                break;
            }

        }
        if (toDrop == null) {
            logcat.error("Got request to close connection from "
                    + connIP + " which does not exist");
            return;
        }
        logcat.info("Dropping connection from IP " + connIP);
        toDrop.breakConnection();
        endOfConnection(toDrop);
    }

    /**
     * Update the server statistics.
     */
    private synchronized void updateRDRServerStatistics() {
        Vector listConnections = new Vector();
        Iterator conns = connections.iterator();
        long currentNumRdr = 0;
        long currentBadRdr = 0;
        float currentRdrRate = 0;
        float currentPeakRdrRate = 0;

        // update the results for open connections
        while (conns.hasNext()) {
            RDRConnection c = (RDRConnection) conns.next();
            listConnections.add(c);
            c.processCurrentResults(c.results);
            // The totals combine the current counts of open connections with the cumulative counts
            // kept per address in serverStatistics.
            currentNumRdr += c.results.getCurrentNumberRdrsReceived();
            currentBadRdr += c.results.getCurrentNumberBadRdrsReceived();
            // The rate and peak come only from open connections and are summed across them. For
            // example, two open connections with peaks of 100 and 50 report a peak of 150.
            currentRdrRate += c.results.getRdrRate();
            currentPeakRdrRate += c.results.getPeakRdrRate();
        }

        // now the results from closed connections
        Iterator keys = serverStatistics.keySet().iterator();

        while (keys.hasNext()) {
            String ip = (String) keys.next();
            RDRClientResults clientResults = (RDRClientResults) serverStatistics.get(ip);
            currentNumRdr += clientResults.getNumberRdrsReceived();
            currentBadRdr += clientResults.getNumberBadRdrsReceived();
        }

        // These values overwrite any set through setNumberReceived.
        numRDR = currentNumRdr;
        badRDR = currentBadRdr;
        rdrRate = currentRdrRate;
        peakRdrRate = currentPeakRdrRate;
    }

    /**
     * Clear the server statistics
     */
    private synchronized void clearRDRServerStatistics() {
        Vector listConnections = new Vector();
        Iterator conns = connections.iterator();

        // clear the results for open connections
        while (conns.hasNext()) {
            RDRConnection c = (RDRConnection) conns.next();
            listConnections.add(c);
            c.clearCurrentResults(c.results);
            c.results.setCurrentNumberRdrsReceived(0);
            c.results.setCurrentNumberBadRdrsReceived(0);
            c.results.setRdrRate(0);
            c.results.setPeakRdrRate(0);
        }

        // clear the results from closed connections
        Iterator keys = serverStatistics.keySet().iterator();

        while (keys.hasNext()) {
            String ip = (String) keys.next();
            RDRClientResults clientResults = (RDRClientResults) serverStatistics.get(ip);
            clientResults.setNumberRdrsReceived(0);
            clientResults.setNumberBadRdrsReceived(0);
            // Clearing the closed-connection history also resets the per-address connection count,
            // which addConnection increments.
            clientResults.setNumberTimesConnected(0);
        }

        numRDR = 0;
        badRDR = 0;
        rdrRate = 0;
        peakRdrRate = 0;
    }


    /**
     * Display the current status of the server.
     *
     * @param out print writer on which to write status information
     */
    public synchronized void displayStatus(PrintWriter out) {
        RDRListener listener;

        out.print("\n---CURRENT SERVER STATUS---\n");
        Iterator keys = services.keySet().iterator();
        while (keys.hasNext()) {
            Integer port = (Integer) keys.next();
            listener = (RDRListener) services.get(port);
            out.print("SERVICE: rdr service listening to " + port + "\n");
        }
        Iterator conns = connections.iterator();
        while (conns.hasNext()) {
            RDRConnection c = (RDRConnection) conns.next();
            out.print("CONNECTION: " + c.clientAddress
                    + ":" + c.clientPort + " on port " + c.localPort
                    + " for service " + "\n");
        }
        out.print("Current connections: " + connections.size() + "\n");
        out.print("Max connections: " + maxConnections + "\n");


        // Totals are recomputed on each call, so the printed numbers include connections that are
        // still open.
        updateRDRServerStatistics();  // update our numbers with any open connections
        out.print("Total number of received RDRs = " + numRDR + "\n");
        out.print("Number of bad RDRs = " + badRDR + "\n");
        out.print("Total RDR rate = " + rdrRate + "\n");
        out.print("Peak RDR rate = " + peakRdrRate + "\n");
        // Prints the Vector returned by getClientInfo using its default string form.
        out.print("List of SE box IP = " + getClientInfo());

        out.print("\n");
        out.flush();
    }

    /**
     * Categorize the EncodedRDR.
     *
     * @param rdr the EncodedRDR to categorize
     */
    public void doCategorize(EncodedRDR rdr) {
        // The categorizer is read from the repository at call time. This method holds no lock on
        // the server.
        ComponentRepository.categorizer.categorize(rdr);
    }

    /**
     * Handle a new EncodedRDR
     *
     * @param rdr the EncodedRDR to categorize
     */
    public void handleRDR(EncodedRDR rdr) {
        rdrHandler.handle(rdr);
    }

    /**
     * Return the version of this RdrServer.
     *
     * @return version string
     */
    public String getRdrServerVersion() {
        return RDR_SERVER_VERSION;
    }

    /**
     * Return the number of collection devices that are currently connected.
     * @return integer number of collection devices connected
     */
    public int getNumberClients() {
        return connections.size();
    }

    /**
     * Set the cumulative server counters from the given results.
     *
     * @param r RDRClientResults that has incoming values
     */
    public void setNumberReceived(RDRClientResults r) {
        // A null argument is ignored. The values set here last only until the next call to
        // updateRDRServerStatistics overwrites them.
        if (r == null) {
            return;
        }
        numRDR = r.getNumberRdrsReceived();
        badRDR = r.getNumberBadRdrsReceived();
        rdrRate = r.getRdrRate();
        peakRdrRate = r.getPeakRdrRate();
        logcat.info("Cumulative results = " + numRDR
                + " RDRs, " + badRDR + " bad RDRs"
                + ", rate = " + rdrRate
                + " peak = " + peakRdrRate);
    }

    /**
     * Return a list of Vectors of <String>IP Address, <Integer>Port,
     * the current RDR Rate and the peak RDR Rate
     * of currently-connected open Rdr connections.
     *
     * @return list of collection device connection settings
     */
    public synchronized Vector getConnections() {

        Vector listOfConnections = new Vector();
        RDRConnection c = null;
        Iterator conns = connections.iterator();

        while (conns.hasNext()) {
            c = (RDRConnection) conns.next();

            Vector portAndIP = new Vector();

            portAndIP.add(c.clientAddress);
            portAndIP.add(new Integer(c.clientPort));
            RDRClientResults clientResults = (RDRClientResults) serverStatistics.get(c.clientAddress);
            c.processCurrentResults(clientResults);
            portAndIP.add(new Float(clientResults.getRdrRate()));
            portAndIP.add(new Float(clientResults.getPeakRdrRate()));
            listOfConnections.add(portAndIP);
        }
        return listOfConnections;
    }


    public synchronized ConnectionInfo[] getConnectionInfoArray()
    {
        // The initial capacity matches MAXIMUM_MAX_CONNECTIONS, so the list never grows.
        Vector listOfConnections = new Vector(256);
        RDRConnection c = null;
        Iterator conns = connections.iterator();

        while (conns.hasNext())
        {
            c = (RDRConnection) conns.next();

            RDRClientResults clientResults = (RDRClientResults) serverStatistics.get(c.clientAddress);
            c.processCurrentResults(clientResults);

            ConnectionInfo results = new ConnectionInfo(c.clientAddress,
                    c.clientPort,
                    clientResults.getRdrRate(),
                    clientResults.getPeakRdrRate());

            listOfConnections.add(results);

        }
        // Passing a zero-length array makes toArray allocate an array of exactly the right size.
        // With no connections, the result is an empty array, not null.
        return (ConnectionInfo[]) listOfConnections.toArray(new ConnectionInfo[0]);
    }

    /**
     * Return a list of Vectors of <String>IP Address, <Long>total Rdrs, <Long>bad Rdrs
     * and <Long>number of Connections.
     *
     * @return list of collection device connection statistics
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
            RDRClientResults clientResults = (RDRClientResults) serverStatistics.get(ip);

            currentNumRdr = clientResults.getNumberRdrsReceived();
            currentBadRdr = clientResults.getNumberBadRdrsReceived();
            numberTimesConnected = clientResults.getNumberTimesConnected();

            // For each address, the counts still being measured on its open connections are added
            // to the totals recorded from closed ones.
            Iterator conns = connections.iterator();
            while (conns.hasNext()) {
                RDRConnection c = (RDRConnection) conns.next();
                if (c.clientAddress.equals(ip)) {
                    c.processCurrentResults(clientResults);
                    currentNumRdr += clientResults.getCurrentNumberRdrsReceived();
                    currentBadRdr += clientResults.getCurrentNumberBadRdrsReceived();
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


    public synchronized ClientInfo[] getClientInfoArray()
    {
        Vector listOfClientResults = new Vector(256);
        Iterator keys = serverStatistics.keySet().iterator();
        while (keys.hasNext()) {
            long currentNumRdr = 0;
            long currentBadRdr = 0;
            long numberTimesConnected = 0;

            String ip = (String) keys.next();
            RDRClientResults clientResults = (RDRClientResults) serverStatistics.get(ip);

            currentNumRdr = clientResults.getNumberRdrsReceived();
            currentBadRdr = clientResults.getNumberBadRdrsReceived();
            numberTimesConnected = clientResults.getNumberTimesConnected();

            Iterator conns = connections.iterator();
            while (conns.hasNext()) {
                RDRConnection c = (RDRConnection) conns.next();
                if (c.clientAddress.equals(ip)) {
                    c.processCurrentResults(clientResults);
                    currentNumRdr += clientResults.getCurrentNumberRdrsReceived();
                    currentBadRdr += clientResults.getCurrentNumberBadRdrsReceived();
                }

            }

            ClientInfo result = new ClientInfo(ip,currentNumRdr,currentBadRdr,numberTimesConnected);

            listOfClientResults.add(result);
        }


        return (ClientInfo[]) listOfClientResults.toArray(new ClientInfo[0]);
    }


    /**
     * Return the total number of RDRs received by the server since it was last reset.
     *
     * @return long number of total RDRs received
     */
    public long getTotalNumberOfRDRsReceived() {

        // This method and the three getters after it all recompute the totals, which overwrite any
        // values set through setNumberReceived.
        updateRDRServerStatistics();  // gets any info that is currently being measured
        return numRDR;
    }

    /**
     * Return the total number of bad RDRs received by the server since it was last reset.
     *
     * @return long number of bad RDRs received
     */
    public long getTotalNumberOfBadRDRsReceived() {

        updateRDRServerStatistics();  // gets any info that is currently being measured
        return badRDR;
    }

    /**
     * Return the rate at which the server is receiving RDRs.
     *
     * @return float average rate of RDRs per second
     */
    public float getTotalRdrRate() {
        updateRDRServerStatistics();  // gets any info that is currently being measured
        return rdrRate;
    }

    /**
     * Return the peak rate at which the server has received RDRs.
     *
     * @return float peak rate of RDRs per second
     */
    public float getPeakRdrRate() {

        updateRDRServerStatistics();  // gets any info that is currently being measured
        return peakRdrRate;
    }

    /**
     * Set whether we should allow multiple connections from the same address.
     *
     * @param allow whether to allow multiple connections from the same address
     */
    public void setAllowMulti(boolean allow) {
        allowMulti = allow;
    }

    /**
     * Set the maximum number of connections allowed.
     *
     * <p>Number of connections must be >0.
     *
     * @param max maximum number of connections allowed
     */
    public void setMaxConnections(int max) {
        // make sure we have something sane
        if (!(max < 1 || max > MAXIMUM_MAX_CONNECTIONS)) {
            maxConnections = max;
        }
    }

    /**
     * Get the current maximum number of connections allowed.
     *
     * @return current maximum number of connections allowed
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Get the name of the configuration file associated with this RDRserver.
     *
     * @return name of the configuration file.
     */
    public String getConfigFileName() {
        return configFileName;
    }

    /**
     * Set the name of the configuration file.
     *
     * @param name of the configuration file
     */
    public void setConfigFileName(String name) {
        configFileName = name;
    }

    /**
     * Return the port on which the server is to listen for incoming connections.
     *
     * @return port
     */
    public int getRdrPort() {
        return rdrPort;
    }

    /**
     * Set the listen port for the RDR server.
     *
     * @param port port on which to listen for incoming connections
     */
    public void setRdrPort(int port) {
        // need to make sure the server is stopped in order to set the listen port
        if (!stop) {
            // The port changes only while the server is stopped. It takes effect on the next
            // startServer.
            return;
        }
        // Accepted ports are MIN_PORT..MAX_PORT, that is 1024..65535.
        if (port < MIN_PORT || port > MAX_PORT) {
            // we should never get here but this check is just to be safe
            return;
        }
        rdrPort = port;
    }

    /**
     * Return the RDR server timeout.
     * @return current timeout in seconds.
     */
    public int getTimeout() {
        return rdrTimeout;
    }

    /**
     * Set the timeout for the RDR server.
     *
     * @param time timeout in seconds
     */
    public void setTimeout(int time) {
        // need to make sure the server is stopped in order to set the timeout
        if (!stop) {
            // The timeout is passed to each listener when it is created, so it changes only while
            // the server is stopped.
            return;
        }
        // Accepted timeouts are 1..6000 seconds.
        if (time < MIN_TIMEOUT || time > MAX_TIMEOUT) {
            // we should never get here but this check is just to be safe
            return;
        }
        rdrTimeout = time;
    }

    public synchronized String getServerState() {
        String result = "Down";
        Integer key = new Integer(rdrPort);
        // "Up" means a listener entry exists for the current rdrPort. stopService keeps that
        // entry, so a stopped service still reports "Up".
        if (services.get(key) != null) {
            result = "Up";
        } else {
            result = "Down";
        }

        return result;
    }


    /**
     * Return whether request to stop this RdrServer has been received.
     *
     * @return true if the server is currently stopped, false otherwise.
     */
    public synchronized boolean isServerStopped()
    {

        // Also true for a server that has been constructed but not yet started.
        return stop;
    }

}
