package com.cisco.scmscm.adapters;

import com.cisco.scmscm.ComponentRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 *
 * The ManagerListener accepts connections from Clients. When it
 * receives a new Client connection, it hands that connection to the
 * manager adapter.
 *
 */
public class ManagerListener extends Thread {

	public static final int SERVER_MAX_CONNECTIONS = 50;

	ServerSocket serverSocket;
	int port;
	int timeOut;

	volatile boolean stop = false;

	ManagerAdapter managerAdapter;

	private static final int SERVER_TIMEOUT = 1000;

	/** The log4j logger for the current class space */
	protected static Logger logcat;

	/**
	 * The default and only constructor for the class.
	 *
	 * @param port the TCP port number assigned to the managerAdapter
	 *             interface.
	 *
	 * @param timeOut the Manager connection timeout value assigned
	 *             to the managerAdapter interface.
	 *
	 * @param connections the number of client connections allowed to the
	 *             server.
	 *
	 * @throws IOException when an error occurs when setting up the
	 *             server socket.
	 */
	public ManagerListener(int port, int timeOut, int connections) throws IOException {
		// Any backlog outside 2 to 50 becomes 50, so 0 or 1 also gets the maximum.
		if (connections < 2 || connections > SERVER_MAX_CONNECTIONS) {
			connections = SERVER_MAX_CONNECTIONS;
		}
		serverSocket = new ServerSocket(port, connections);
		this.port = port;
		// Given in seconds, stored in milliseconds: 30 becomes 30000.
		this.timeOut = timeOut * 1000;

		// Accept waits at most one second, so run() rechecks stop every second; that timeout
		// arrives as an InterruptedIOException and is ignored.
		serverSocket.setSoTimeout(SERVER_TIMEOUT);
		// The adapter must already be in the repository when this constructor runs.
		managerAdapter = ComponentRepository.managerAdapter;

		logcat = Logger.getLogger(this.getClass().getName());
	}

	/**
	 * Stop the ManagerListener thread.
	 */
	public void stopRequest() {
		stop = true;
		this.interrupt();
		if (serverSocket != null) {
			try {
				// Closing makes a blocked accept() throw SocketException, so run() ends without
				// waiting out the timeout.
				serverSocket.close();
				serverSocket = null;
				logcat.warn("Adapter Server Socket " + port + " connection closed.");
			} catch (IOException sockerr) {
			}
		} else {
			logcat.warn("Adapter Server Socket " + port + " connection already closed.");
		}

		try {
			// Wait a second for the run() method to catch the Interrupt
			this.sleep(1000);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Reset the ManagerListener server_max_clients socket connection.
	 */
	public void reset() {
		try {
			stop = false;
			serverSocket = new ServerSocket(port, SERVER_MAX_CONNECTIONS);
			// Here the accept timeout is timeOut milliseconds, not SERVER_TIMEOUT.
			serverSocket.setSoTimeout(timeOut);
		} catch (IOException sockerr) {
			logcat.error("Could not reset Adapter Server Socket on port " + port + ".");
			// Set back so run() does not keep looping when the socket could not be opened.
			stop = true;
		}
	}

	/**
	 * <ul>
	 * <li>Listen on the Adapter socket for an incoming connection from a
	 * Client.</li>
	 * <li>Hand the new connection to the manager adapter.</li>
	 * <li>Loop until a stop is requested.</li>
	 * </ul>
	 */
	public void run() {

		this.setName("mngr lsnr/" + port);
		logcat.debug("Running Manager listener");

		Socket sock = null;
		while (!stop) {
			try {
				ServerSocket server = serverSocket;
				if (server == null) {
					continue;
				}
				sock = server.accept();
				sock.setSoTimeout(timeOut);
				sock.setSoLinger(false, 0);

				managerAdapter.addConnection(sock);
			} catch (InterruptedIOException ee) {
			} catch (SocketException sockerr) {
				logcat.info("Adapter Socket connection closed.");
			} catch (IOException err) {
				logcat.debug("IO Error in Adapter Server.");
			}
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}
}
