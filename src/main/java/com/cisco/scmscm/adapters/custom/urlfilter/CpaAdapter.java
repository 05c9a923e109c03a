package com.cisco.scmscm.adapters.custom.urlfilter;

import com.pcube.management.common.IpAddress;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * This singleton provides the actual linkage for sending
 * and listening to the CPA protocol.
 * This network communication is done via a worker object
 *  ( {@link CpaTransactionExecutor} )
 * When requesting to send a query to the CPA, we wrap it
 * inside a {@link CpaTransactionExecutor} which is placed inside
 * a Queue. 
 * The queue is then drained sequentially while holding its lock.
 */
public class CpaAdapter implements URLFilteringAdapterInterface {

	private Category logcat = Category.getInstance(CpaAdapter.class);

	private static final int DEFAULT_SOCKET_TIMEOUT = 10;
    
	private static final int DEFAULT_PORT = 9020;

	private static final int DEFAULT_RETRIES = 3;

	private static final int RATE_METER_PERIOD_SEC = 5;

	private static CpaAdapter instance = null;

	public static synchronized CpaAdapter getInstance() {
		if (instance == null)
			instance = new CpaAdapter();
		return instance;
	}

	private InetAddress cpaServerAddress;

	private int cpaServerPort;

	private int socketTimeout;
	private int retries;

	private boolean enabled;

	private boolean status;

	private int numOfPendingQueries;

	private long numOfSuccessfulQueries;

	private long numOfFailedQueries;

	private String lastErrorDescription;

	private long lastNumOfSuccessfulQueries;

	private long lastQueryTime;

	private long lastResponseTime;

	private double queriesRate;

	private long startedTime;

	private Queue<CpaTransactionExecutor> CpaTransQ = new ConcurrentLinkedQueue<CpaTransactionExecutor>();

	private CpaAdapter() {
		cpaServerAddress = null;
		cpaServerPort = DEFAULT_PORT;

		retries = DEFAULT_RETRIES;
		socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		setEnabled(true);
		status = true;
		numOfPendingQueries = 0;
		numOfSuccessfulQueries = 0;
		numOfFailedQueries = 0;
		lastErrorDescription = "";
		lastQueryTime = 0;
		lastResponseTime = 0;
		lastNumOfSuccessfulQueries = 0;

		initQueryRateMeter();
		logcat.debug("CpaAdapter");
	}

	/**
	 * Obtains a category for a resource.
	 * 
	 * @param host
	 *            the base resource
	 * @param path
	 *            the extended resource
	 * @return category number
	 * @throws URLFilteringAdapterException
	 * @see URLFilteringAdapterInterface#getCategoryId(String, String, String,
	 *      Logger, DatagramSocket)
	 */
	public int getCategoryId(String host, String path, String query,
			Logger log, DatagramSocket socket)
			throws URLFilteringAdapterException {

		logcat = log;
		long startTime = System.currentTimeMillis();
		CpaTransaction cpaTransaction = new CpaTransaction(host, path);

		if(!isActive()){
			logcat.debug("CPA adapter is not active");					
		}
		else{			
		    CpaTransactionExecutor cpaTransactionThread = null;
		    cpaTransactionThread = new CpaTransactionExecutor(this,
			    cpaTransaction, cpaServerAddress, cpaServerPort, socketTimeout, log, socket);
		
		
		    try {
			
		    	/*
		    	 * My own sequential queueing object. 
		    	 * We first add the object to the queue of objects we need to handle.
		    	 * We then synchronize on the queue so that the 
		    	 * pending objects are served one at a time.
		    	 */
		    	CpaTransQ.add(cpaTransactionThread);
		    	numOfPendingQueries = CpaTransQ.size();
		    	
		    	synchronized(CpaTransQ) {	    		    	
		    		/*
		    		 * If poll() is null then the queue is empty.
		    		 * Thread will continue on its business 
		    		 */
		    		CpaTransactionExecutor obj =  CpaTransQ.poll();
		    		while (obj != null)  {
		    			obj.sendAndWait();
		    			obj = CpaTransQ.poll();
		    		}
		    		numOfPendingQueries = CpaTransQ.size();
		    	}
		    } finally {
			myLastTime = (System.currentTimeMillis() - startTime);
		    }
		}
		
		return cpaTransaction.getCategoryId();
	}

	private long myLastTime = 0;
	public String getLastSendWaitTime() {
	    return String.valueOf(myLastTime) + " msec";
	}
	
	/**
	 * Returns the host address of the CPA server
	 * 
	 * @return the host address of the CPA server
	 */
	public String getCpaServerAddress() {
		if (cpaServerAddress == null) {
			return null;
		}
		return cpaServerAddress.getHostAddress();
	}

	/**
	 * Returns the CPA server port
	 * 
	 * @return Returns the CPA server port
	 */
	public int getCpaServerPort() {
		return cpaServerPort;
	}

	/**
	 * Returns the description of the last error
	 * 
	 * @return the description of the last error
	 */
	public String getLastErrorDescription() {
		return lastErrorDescription;
	}

	/**
	 * Returns the lastQueryTime
	 * 
	 * @return the lastQueryTime
	 */
	public String getLastQueryTime() {
		return millisecToDateString(lastQueryTime);
	}

	/**
	 * Returns the lastResponseTime
	 * 
	 * @return the lastResponseTime
	 */
	public String getLastResponseTime() {
		return millisecToDateString(lastResponseTime);
	}

	/**
	 * Returns the number of failed queries
	 * 
	 * @return the number of failed queries
	 */
	public long getNumOfFailedQueries() {
		return numOfFailedQueries;
	}

	/**
	 * Returns the number of pending queries
	 * 
	 * @return the number of pending queries
	 */
	public int getNumOfPendingQueries() {
        return numOfPendingQueries;
    }

	/**
	 * Returns the number of successful queries
	 * 
	 * @return the number of successful queries
	 */
	public long getNumOfSuccessfulQueries() {
		return numOfSuccessfulQueries;
	}

	/**
	 * Returns the queriesRate
	 * 
	 * @return the queriesRate
	 */
	public double getQueriesRate() {
		return queriesRate;
	}

	/**
	 * Returns the retries
	 * 
	 * @return the retries
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * Returns true if default retries. else false.
	 * 
	 * @return true if default retries. else false.
	 */
	public boolean isRetriesDefault() {
		return (retries == DEFAULT_RETRIES) ? true : false;
	}

	/**
	 * Returns the startedTime as a formatted date string
	 * 
	 * @return the startedTime as a formatted date string
	 */
	public String getStartTime() {
		return millisecToDateString(startedTime);
	}

	/**
	 * Returns a string with the current status
	 * 
	 * @return a string with the current status
	 */
	public String getStatus() {
		
		if (status){
			if (isEnabled()){
				return "Ok";
			}
			return "";
		}
		return "Error";
	}

	/**
	 * @see URLFilteringAdapterInterface#initialize()
	 */
	public void initialize() throws URLFilteringAdapterException {
	}

    /**
	 * @see URLFilteringAdapterInterface#isActive()
	 */
	public boolean isActive() throws URLFilteringAdapterException {
		return isEnabled() &&  getCpaServerAddress() != null;
	}

	/**
	 * Returns true if enabled, else false.
	 * 
	 * @return true if enabled, else false.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Takes care of logging the exception while already in error status, and
	 * logging the error message to the lastErrorDescription field.
	 * 
	 * @param errorMsg
	 *            the message to write on the lastErrorDescription field.
	 * @param e
	 *            the exception to be logged on error status.
	 */
	public void logFailedQuery(String errorMsg, Exception e) {
		if (!status) {
			logcat.error(errorMsg, e);
		}
		setLastErrorDescription(errorMsg);
		numOfFailedQueries++;
	}

	/**
	 * Once successful received a query, change status and update counters.
	 */
	public void logSuccesfulQuery() {
		status = true;
		numOfSuccessfulQueries++;
	}

	/**
	 * Sets the cpaServerAddress
	 * 
	 * @param cpaServerAddress
	 *            the cpaServerAddress to set
	 * @throws UnknownHostException
	 */
	public void setCpaServerAddress(String cpaServerAddress)
			throws UnknownHostException {
		this.cpaServerAddress = InetAddress.getByAddress(new IpAddress(
				cpaServerAddress).bytesValues());
	}

	/**
	 * Sets the cpaServerPort
	 * 
	 * @param cpaServerPort
	 *            the cpaServerPort to set
	 */
	public void setCpaServerPort(int cpaServerPort) {
		this.cpaServerPort = cpaServerPort;
	}

	/**
	 * Sets this CPA as currently in use.
	 * 
	 * @param enabled
	 *            true if this is the current system.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			startedTime = System.currentTimeMillis();
		} else {
			startedTime = 0;
		}
	}

	/**
	 * 
	 * Sets the description of the last error.
	 * 
	 * A non-empty description changes the status to error.
	 * 
	 * 
	 * @param lastErrorDescription
	 *            the description of the last error
	 */
	public void setLastErrorDescription(String lastErrorDescription) {
		if (lastErrorDescription != null && lastErrorDescription.length() > 0) {
			status = false;
		}
		this.lastErrorDescription = lastErrorDescription;
	}

	/**
	 * Sets the lastQueryTime
	 * 
	 * @param lastQueryTime
	 *            the lastQueryTime to set
	 */
	public void setLastQueryTime(long lastQueryTime) {
		this.lastQueryTime = lastQueryTime;
	}

	/**
	 * Sets the lastResponseTime
	 * 
	 * @param lastResponseTime
	 *            the lastResponseTime to set
	 */
	public void setLastResponseTime(long lastResponseTime) {
		this.lastResponseTime = lastResponseTime;
	}

	/**
	 * Sets the retries number.
	 * 
	 * Valid range is 0-100.
	 * 
	 * @param retries
	 *            the retries to set
	 */
	public void setRetries(int retries) {
		if (retries < 0 || retries > 100) {
			throw new IllegalArgumentException("valid values are 0 - 100");
		}

		this.retries = retries;
	}

	/**
	 * @see URLFilteringAdapterInterface#terminate()
	 */
	public void terminate() throws URLFilteringAdapterException {
	}

	/*
	 * This is an internal timer that runs every 5 seconds and calculates the
	 * rate of queries we received for the past interval.
	 */
	private void initQueryRateMeter() {
		Timer timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				queriesRate = (((double) numOfSuccessfulQueries - lastNumOfSuccessfulQueries) / RATE_METER_PERIOD_SEC);
				lastNumOfSuccessfulQueries = numOfSuccessfulQueries;
			}
		}, (RATE_METER_PERIOD_SEC * 1000), (RATE_METER_PERIOD_SEC * 1000));
	}

	private String millisecToDateString(long millisec) {
		if (millisec == 0)
			return "";
		return MessageFormat.format("{0,date,EEE, d MMM yyyy, HH:mm:ss.SSS}",
				new Date(millisec));

	}

	/**
	 * Reset All counters
	 */
	protected void resetCounters() {
		lastErrorDescription = "";
		lastNumOfSuccessfulQueries = 0;
		lastQueryTime = 0;
		lastResponseTime = 0;
		numOfFailedQueries = 0;
		numOfPendingQueries = 0;
		numOfSuccessfulQueries = 0;
		queriesRate = 0;
	}

	protected void setSocketTimeout(int timeout) {
		socketTimeout = timeout;
	}

	protected int getSocketTimeout() {
		return socketTimeout ;		
	}
	
	protected boolean isSocketTimeOutDefault() {
		return socketTimeout == DEFAULT_SOCKET_TIMEOUT ;		
	}
}
