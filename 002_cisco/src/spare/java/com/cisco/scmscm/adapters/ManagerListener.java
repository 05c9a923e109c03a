package com.cisco.scmscm.adapters;

import com.cisco.scmscm.ComponentRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * ManagerListener creates a server socket for the incoming 
 * connections from the adapters.
 */

public class ManagerListener extends Thread {

	/**
	 * Maximum number of connections the manager can handle.
	 */
	public static final int SERVER_MAX_CONNECTIONS = 50;

	/**
	 * Server socket.
	 */
	ServerSocket serverSocket;

	/**
	 * Port number of the manager adapter.
	 */
	int port;

	/**
	 * Socket read timeout in milliseconds for accepted client connections.
	 */
	int timeOut;

	/**
	 * Flag for stopping the manger listener.
	 */
	volatile boolean stop = false;

	/**
	 * reference to the (singleton) manager adapter.
	 */
	ManagerAdapter managerAdapter;

	/**
	 * Time after which the manager listener thread
	 * will stop itself after receiving a stop command. 
	 */
	private static final int SERVER_TIMEOUT = 1000;

	/**
	 * Logging mechanism.
	 */
	protected static Logger logcat;

	/**
	 * Constructs a new Manager listener with given parameters.
	 * @param port port number
	 * @param timeOut time out for the socket
	 * @param connections number of connection allowed to the socket
	 * @throws IOException an I/O Exception
	 */
	public ManagerListener(int port, int timeOut, int connections)
	throws IOException {

		if (connections < 2 || connections > SERVER_MAX_CONNECTIONS) {
			connections = SERVER_MAX_CONNECTIONS;
		}
		serverSocket = new ServerSocket(port, connections);

		/*
		 * This object implements a server socket, which waits for connections
		 * and may throw an IOException
		 */
		this.port = port;
		this.timeOut = timeOut*1000;

		serverSocket.setSoTimeout(SERVER_TIMEOUT);

		this.managerAdapter = ComponentRepository.managerAdapter;
                logcat = Logger.getLogger(getClass().getName());
	}
	
	/**
	 * Stops the connections to the adapter.
	 */
	public void stopRequest() {

		this.stop = true;
		this.interrupt();

		if (this.serverSocket != null) {
			try {
				this.serverSocket.close();
				this.serverSocket = null;
				logcat.warn("Adapter Server Socket " + this.port
						+ " connection closed.");
			} catch (IOException ioe) {
			}
		} else {
		    logcat.warn("Adapter Server Socket " + this.port
					+ " connection already closed.");
		}
		try {
			sleep(SERVER_TIMEOUT);
		} catch (InterruptedException ie) {
		}
	}

	public void reset() {
		try {
			this.stop = false;

			serverSocket = new ServerSocket(this.port, SERVER_MAX_CONNECTIONS);
			serverSocket.setSoTimeout(this.timeOut);
		} catch (IOException ioe) {
			logcat.error("Could not reset Adapter Server Socket on port "
					+ this.port + ".");
			stop = true;
		}

	}

	public void run() {
		setName("mngr lsnr/" + port);
		logcat.debug("Running Manager listener");
		while (!this.stop) {
			try {
				ServerSocket server = this.serverSocket;
				if (server == null) {
					continue;
				}
				Socket client = server.accept();
				client.setSoTimeout(this.timeOut);
				client.setSoLinger(false, 0);
				managerAdapter.addConnection(client);
			} catch (InterruptedIOException ie) {
			} catch (SocketException se) {
				logcat.error("Adapter Socket connection closed.");
			} catch (IOException ioe) {
				logcat.debug("IO Error in Adapter Server.");
			}
		}
	}


	protected void finalize() throws Throwable {

		super.finalize();
	}
}
