package com.cisco.scmscm.netflow.server;

/**
 * This class hold the client statistics for NF Server
 */
public class NFClientResults 
{
      
	/** 
	 * hold the IP address of Client
	 */
	private String hostAddress;
	
	/** This field is used to keep track of the client's
	 * number of times the client has connected.
	 */
	private long numberTimesConnected;
	
	/**
	 * This field is used to keep track of the number of netflow
	 * received for this client. 
	 */
	private long numberNFsReceived;
	
	/** 
	 * This field is used to store the current number of
	 * netflow received for this client, 
	 */
	private long currentNumberNFsReceived;
	
	/**
	 * The msec time elapsed for this client
	 */
	private long msecTimeElapsed;
	
	/**
	 * Default constructor for NFClientResults
	 * @param hostAddress String used to identify the client's IP address
	 */
	public NFClientResults(String hostAddress) {
	  this.hostAddress = hostAddress;
	  // currentNumberNFsReceived and msecTimeElapsed start at 0 by default.
	  this.numberTimesConnected = 0;
	  this.numberNFsReceived = 0;
	}
	
	public String getHostAddress() {
	  return hostAddress;
	}
	
	public void setHostAddress(String hostAddress) {
	  this.hostAddress = hostAddress;
	}
	
	public long getNumberTimesConnected() {
	  return numberTimesConnected;
	}
	
	public void setNumberTimesConnected(long numberTimesConnected) {
	  this.numberTimesConnected = numberTimesConnected;
	}
	
	public long getNumberNFsReceived() {
	  return this.numberNFsReceived;
	}
	
	/**
	 * Adds to the running total rather than replacing it, and keeps the latest amount as the
	 * current count; e.g. calls with 5 then 3 give total 8 and current 3.
	 */
	public synchronized void setNumberNFsReceived(long numberNFsReceived) {
	  this.numberNFsReceived += numberNFsReceived;
	  this.currentNumberNFsReceived = numberNFsReceived;
	}
	
	public long getCurrentNumberNFsReceived() {
	  return currentNumberNFsReceived;
	}
	
	public void setCurrentNumberNFsReceived(long currentNumberNFsReceived) {
	  this.currentNumberNFsReceived = currentNumberNFsReceived;
	}
	
	public long getMsecTimeElapsed() {
	  return msecTimeElapsed;
	}
	
	public void setMsecTimeElapsed(long msecTimeElapsed) {
	  this.msecTimeElapsed = msecTimeElapsed;
	}
	
	/**
	 * Synchronized so concurrent increments are not lost; the getters are not synchronized.
	 */
	public synchronized void incNumberTimesConnected(long n) {
	  this.numberTimesConnected += n;
	}
	
	/**
	 * Has the same effect as setNumberNFsReceived.
	 */
	public synchronized void incNumberNFsReceived(long r) {
	  this.numberNFsReceived += r;
      this.currentNumberNFsReceived = r;	
	  
	}
	
}
