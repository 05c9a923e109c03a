package com.cisco.scmscm.server;

import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Reads length-framed RDRs from one client, hands each to the server, and keeps good and bad
 * counts.
 */
class RDRProcessor {
	
	/**
	 * Maximum allowable length (in bytes) of an RDR report
	 */
	private static final int MAX_RDR_LENGTH = 100000;
	
	private RDRServer   rdrServer;
	private Socket      client;
	
	private byte[]		clientIP;
	
	private int 		receivedRDR;
	private int 		badRDR;
	private long    startTime;
	private long    stopTime;
	private volatile boolean stop = false;
	
	private static Logger logcat;

	public RDRProcessor(RDRServer server, Socket socket) {
		this();

		rdrServer = server;
		client = socket;
	
		// Raw address bytes: 4 for IPv4, 16 for IPv6.
		clientIP = client.getInetAddress().getAddress();
	}
	
	
	protected RDRProcessor() {
		logcat = Logger.getLogger(this.getClass().getName());
	}
	

	/**
	 * Clear and reset the currentClientResults from the RDR server
	 */
	public void clearCurrentResults(RDRClientResults results) {
		// Moves the window start to now, so the next rate is measured from this point.
		stopTime = System.currentTimeMillis();
		startTime = stopTime;
		receivedRDR = 0;
		badRDR = 0;
		results.setMsecTimeElapsed(0);
		results.setCurrentNumberRdrsReceived(0);
		results.setCurrentNumberBadRdrsReceived(0);
	}

	/**
	 * Process the RDRs encoded within an input stream and update the
	 * RDR counters for a connection object.
	 * 
	 * Process that consumes the RDRs sent to the RDR Server application
	 * Primary entry point for RDR processing
	 * @param nis inputstream
	 * @param nos outputstream
	 * @param results connection results
	 * @throws IOException
	 */
	public void getRdrFromStream(
		InputStream nis,
		OutputStream nos,
		RDRClientResults results
		) throws IOException
	{
		int len;
		DataInputStream in_stream;

		// readFully blocks until every byte arrives or throws EOFException on a short stream.
		in_stream = new DataInputStream(new BufferedInputStream(nis));

		byte[] header5bytes;
		byte[] rawData;
		startTime = System.currentTimeMillis();
		stop = false;
		receivedRDR = badRDR = 0;

		while (!stop) {
			try {
				header5bytes = new byte[5]; //5 (1 byte for RDR type, and 4 bytes for length)
				in_stream.readFully(header5bytes);

				/*
				 * now read the rest of the packet: length bytes
				 * length is in bytes 1-4 of header5bytes
                 */
				try {
					len = EncodedRDR.getLengthFromHeader(header5bytes);
				}
				catch (NumberFormatException nfe) {
					badRDR++;
					processResults(results);
					return;
				}
				
				// A length of zero, a negative length, or anything above 100000 also ends the
				// connection.
				if (len <= 0 || len > MAX_RDR_LENGTH) {
					badRDR++;
					processResults(results);
					return;
				}

				// The handler gets the full frame, header included.
				rawData = new byte[len + 5];
				System.arraycopy(header5bytes, 0, rawData, 0, header5bytes.length);
				in_stream.readFully(rawData, header5bytes.length, len);

				// Hand the RDR to the server
				rdrServer.handleRDR(new EncodedRDR(clientIP, rawData));
				
				// The count is taken only after handleRDR returns normally.
				receivedRDR++;
				continue;
			} catch (InterruptedIOException iioe) {
				logcat.warn("Client socket timed out waiting.", iioe);
				stop = true;
			} catch (EOFException io_e) {
				logcat.info("Client " + results.gethostAddress() + " has closed the socket connection");
				stop = true;
			} catch (IOException e) {
				logcat.warn("I/O error while reading from socket", e);
				stop = true;
			}
		}
		// Normal loop exit reports here, while the early returns above report for themselves.
		processResults(results);
	}

	/**
	 * Update the connection object counters
	 * @param results Client connection object
	 */
	public void processCurrentResults(RDRClientResults results) {

		stopTime = System.currentTimeMillis();
		results.setMsecTimeElapsed(stopTime - startTime);
		results.setCurrentNumberRdrsReceived(receivedRDR);
		results.setCurrentNumberBadRdrsReceived(badRDR);
		if (logcat.isDebugEnabled()) {
			logcat.debug("Received " + receivedRDR + " RDRs in "
					+ results.getTimeElapsed() + " sec, rate = "
					+ results.getRdrRate() + " RDRs/sec");
		}
	}

	/**
	 * Stop processing RDRs from the stream.
	 */
	public synchronized void stop() {

		logcat.debug("Stopping RDR processing.");
		stop = true;
	}

	/**
	 * Update the RDRClientResults for the per-connection counters
	 * @param results Client connection object
	 */
	private void processResults(RDRClientResults results) {

		stopTime = System.currentTimeMillis();
		results.setMsecTimeElapsed(stopTime - startTime);
		results.incNumberRdrsReceived(receivedRDR);
		results.incNumberBadRdrsReceived(badRDR);
		if (logcat.isDebugEnabled()) {
			logcat.debug("Received " + receivedRDR + " RDRs in "
					+ results.getTimeElapsed() + " sec, rate = "
					+ results.getRdrRate() + " RDRs/sec");
		}
	}
}
