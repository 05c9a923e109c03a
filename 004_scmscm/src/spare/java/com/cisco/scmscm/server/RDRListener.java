/*
 * Accepts TCP connections on one port in a loop and hands each configured socket to RDRServer
 * through addConnection. Accept gives up every SERVER_TIMEOUT milliseconds, so the loop can
 * re-read the stop flag. stopRequest sets that flag and closes the server socket. reset opens a
 * new server socket and clears the flag.
 */
package com.cisco.scmscm.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

 /**
     * Thread which constantly listens for incoming connections on a given port.
     */
class RDRListener extends Thread {
		public static final int SERVER_MAX_CONNECTIONS = 11;

		ServerSocket			listen_socket;
		int						port;
		int						timeOut;
		int						socketBuffer;
		/**
		 * Volatile because stopRequest and reset write it from another thread while run polls it.
		 */
		volatile boolean		stop = false;
		RDRServer				server;
		private static final int SERVER_TIMEOUT = 1000;
		
		protected static Logger logcat = null;

		public RDRListener(RDRServer server, ThreadGroup tg, int port, int timeOut, int socketBuffer) throws IOException {
			super(tg, "Listener:" + port);

			logcat = Logger.getLogger(getClass().getName());
        	
			// backlog of 10 connections.
			listen_socket = new ServerSocket(port, 10);
			this.server = server;
			this.port = port;
			this.timeOut = timeOut * 1000;		// socket timeout in milliseconds
			this.socketBuffer = socketBuffer;
			
			// Server thread socket time out. 
			// When ever time out occurs, we get InterruptedIOException.
			
			listen_socket.setSoTimeout(SERVER_TIMEOUT);

		}


		public void stopRequest() {
			stop = true;
			interrupt();

			if (listen_socket != null) {
				try {
					// Closing the socket makes a blocked accept throw SocketException, so run ends
					// without waiting for the one-second timeout.
					listen_socket.close();
					listen_socket = null;
					logcat.info("Server Socket " + port + " connection closed.");
				}
				catch (IOException exc) {}
			}
			else {
				logcat.warn("Server Socket " + port + " connection already closed.");
			}
			
			
			try {
				sleep(1000);
			} catch (InterruptedException e) {
			}
		}


		public void reset() {
			try {
				System.gc();
				stop = false;
				// The backlog here is SERVER_MAX_CONNECTIONS (11), not the 10 used in the
				// constructor.
				listen_socket = new ServerSocket(port, SERVER_MAX_CONNECTIONS);
    
				listen_socket.setSoTimeout(SERVER_TIMEOUT);
			}
			catch (IOException exc) {
				logcat.error("Could not reset Server Socket on port " + port + ".");
				// A failed reopen leaves stop set, so the run loop never reaches accept on the
				// null socket.
				stop = true;
			}
		}
		
		public void run() {
			setName("rdr lsnr/" + port);

			while (!stop) {
				try {
					
					Socket socket = listen_socket.accept();
					// Read timeout for the client socket; a timeOut of 30 seconds given to the
					// constructor becomes 30000 ms here.
					socket.setSoTimeout(timeOut);
					socket.setSoLinger(false, 0);
					socket.setTcpNoDelay(true);
					socket.setReceiveBufferSize(this.socketBuffer);
					socket.setSendBufferSize(this.socketBuffer);
			
					
					server.addConnection(socket);
					
					logcat.info("Socket buffer size is:" + this.socketBuffer);
				}
				catch (InterruptedIOException iioe) {
					// Server Socket time out.
				}
				catch (SocketException se) {
					logcat.info("Client Socket connection closed.");
				}
				catch (IOException exc) {
					logcat.error("IO Error in Rdr Server.", exc);
				}
			}

		}
		
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}
