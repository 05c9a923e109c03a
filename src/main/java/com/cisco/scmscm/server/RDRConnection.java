/*
 * Serves one accepted client socket on its own thread, handing the socket's streams to an
 * RDRProcessor that reads RDRs until it stops or the stream fails. When reading ends, run passes
 * the connection's results to the server and then tells the server the connection is over. Other
 * threads can stop the processor, snapshot or clear its counters, or close the socket, each
 * through a synchronized method.
 */
package com.cisco.scmscm.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Handle a single connection.
 */
class RDRConnection extends java.lang.Thread {

    private final static int SO_TIMEOUT = 600000;   /* timeout = 10 minutes*/
    private final static int SO_BUFFERSIZE = 40960; /* bytes */

    private Socket client;  // Client socket
    public String  clientAddress; // Client IP address
    public String  localAddress; // Local IP address
    public int     clientPort; // Client port number
    public int     localPort; // Local port number
    RDRProcessor	processor;
    RDRServer 	server;  /* Master server */
    RDRClientResults results;

    volatile boolean stop;

    protected static Logger logcat;

    public RDRConnection(RDRServer server, Socket client, RDRClientResults results) {
	super("Server.Connection:" + 
	      client.getInetAddress().getHostAddress() +
	      ":" + client.getPort());

	// The logger field is static, so each new connection reassigns the same shared field.
	logcat = Logger.getLogger(this.getClass().getName());

	this.client = client;
	clientAddress = client.getInetAddress().getHostAddress();
	clientPort = client.getPort();

	localAddress = client.getLocalAddress().getHostAddress();
	localPort = client.getLocalPort();

	this.server = server;
	this.results = results;
	processor = new RDRProcessor(server, client);

	stop = false;
    }


    public void run() {

    	InputStream	nis;
    	OutputStream	nos;

    	setName("rdrconn/" + clientAddress + "/" + clientPort);

	try {
	    nis = client.getInputStream();
	    nos = client.getOutputStream();

        // Blocks until the processor's read loop ends: on a timeout, end of stream, I/O error or
        // bad length header, or at the next loop check after breakConnection sets its stop flag.
        processor.getRdrFromStream(nis, nos, results);
    	
	}
	catch (IOException e) {
	    logcat.debug("Exception",e);
	}

	// This is also reached after an IOException from opening the streams is logged, so the server
	// still gets the results and the end-of-connection notice.
	server.setNumberReceived(results);
	server.endOfConnection(this);    
	
    }

    public synchronized void processCurrentResults(RDRClientResults results) {
	processor.processCurrentResults(results);
    }

    public synchronized void clearCurrentResults(RDRClientResults results) {
	processor.clearCurrentResults(results);
    }


    public synchronized void endRDRConnection() {

	try {
	
	    if(client != null) {

		logcat.debug("Closing the client connection linger = " + 
			     client.getSoLinger());
		// With linger off, close returns without waiting on unsent data. Setting client to null
		// makes any later call skip the close.
		client.setSoLinger(false, 0);
		client.setSoTimeout(1);
		client.close();
		client = null;
		stop = true;
	    }
	} catch (IOException ioe) {
	    logcat.error("Error closing the client connection.");
	}
    }

    public synchronized void breakConnection() {

	processor.stop();
    }


}
