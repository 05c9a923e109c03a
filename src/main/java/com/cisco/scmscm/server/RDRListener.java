package com.cisco.scmscm.server;

import com.cisco.scmscm.rdr.RDR;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Server socket listener.
 */

class RDRListener extends java.lang.Thread {

    public final static int SERVER_MAX_CONNECTIONS = 11;

    private final static int SERVER_TIMEOUT = 1000;  // milliseconds

    ServerSocket  listen_socket;
    int port;
    int timeOut;

    volatile boolean stop = false;

    RDRServer server;  /* Master server */

    protected static Logger logcat;

    // RDRListener class constructor
    public RDRListener(RDRServer server, ThreadGroup listeners, 
		     int port, int timeOut) throws IOException {
	super(listeners, "Listener:" + port);

	logcat = Logger.getLogger(this.getClass().getName());

	// The backlog is 10 and accept times out every second, so run rechecks the stop flag at least
	// once a second.
	listen_socket = new ServerSocket(port, 10);
	this.server = server;
	this.port = port;
	// For example, 30 becomes 30000 ms, which is applied as each client's read timeout. A value of
	// 0 means reads wait indefinitely.
	this.timeOut = timeOut * 1000; //timeout is given in seconds > milliseconds	
	listen_socket.setSoTimeout(SERVER_TIMEOUT);
    }

    //Method to kill a thread
    public void stopRequest() {

	/* Set this even though we're about to call interrupt(), just in case
	   the thread is already inside its accept() method, and interrupt()
	   winds up doing nothing. */
	stop = true;

	/* Cause any pending accept() to be interrupted (so that the
	   listener thread can actually act on the "stop" flag we set
	   above. */
	this.interrupt(); 

	if (listen_socket != null) {
	    try {
		listen_socket.close();
		listen_socket = null;
		logcat.info("Server Socket " + port + " connection closed.");
	    }
	    catch (IOException ioe) {
	    }
	} else {
		logcat.warn("Server Socket " + port + " connection already closed.");
	}
	/* give the listener thread a chance to wakeup and act on the 
	   "stop" flag we set above. */
	try { sleep(1000); } catch (InterruptedException ie) { }
    }

    // Method to reset the server socket after a stopRequest
    public void reset() {

    	try {
    	
    		// cleanup the previous listen_socket connection
	    	System.gc();
    		
    		//create a listen_socket
	    	stop = false;
	    	listen_socket = new ServerSocket(port,SERVER_MAX_CONNECTIONS);
			listen_socket.setSoTimeout(SERVER_TIMEOUT);
	    	
    	}    	
    	catch (IOException ioe) { 
    		logcat.error("Could not reset Server Socket on port " + port + "."); 
    		// prevent another init attempt
    		stop  = true;
    	}
    	
    }
    
    public void run() {
	Socket client;

	setName("rdr lsnr/" + port);

	while (stop == false) {
	    try {
		//accept() times out periodically so the stop flag gets checked
		client = listen_socket.accept();
		
		// Each client gets the read timeout, an immediate close, Nagle off, and 4096-byte buffers.
		client.setSoTimeout(timeOut);
		client.setSoLinger(false, 0);
		client.setTcpNoDelay(true);
		client.setReceiveBufferSize(RDR.MAX_RDR_LENGTH);
		client.setSendBufferSize(RDR.MAX_RDR_LENGTH);
		
		server.addConnection(client);
	    } 
	    catch (InterruptedIOException iioe) {
		// When the accept timeout is reached keep looping
	    }
	    catch (SocketException se) { 
	    	logcat.error("Client Socket connection closed.",se); 
	    }
	    catch (IOException ioe) { 
	    	logcat.error("IO Error in Rdr Server.",ioe); 
	    }
	}
    }

    protected void finalize() throws Throwable {

    	super.finalize();
    }
}
