/*
 * Sends one encoded CPA request over UDP to the configured server and blocks until a reply is
 * decoded into the transaction. It retries up to the adapter's retry count while the adapter stays
 * enabled. A single static watchdog thread serves every executor: after each send it is armed with
 * the socket's local port and timeout. Once that timeout passes it keeps sending a signature
 * datagram to that port on the local host, which wakes the blocked receive; 20 seconds after
 * arming it closes the armed socket. Failures are reported to the adapter as failed queries, and
 * on the last attempt they are thrown as URLFilteringAdapterException.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

import com.pcube.logger.userlog.UserLog;
import com.pcube.management.common.userlog.UserLogMessages;
import com.pcube.management.leg.LegUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Performs a single CPA transaction.
 *  
 */
public final class CpaTransactionExecutor {
	@Override
	public String toString()
	{
	  return super.toString();
	}
    /**
     * Replaced in the constructor by the supplied Logger, so this class-level category only
     * applies until construction finishes.
     */
    private Category logcat = Category.getInstance(CpaTransactionExecutor.class);
    
    private InetAddress cpaServerAddress;
 	private int cpaServerPort;
 	private final CpaTransaction cpaTransaction;
 	private DatagramSocket socket;
 	private CpaAdapter cpaAdapter;
 	private String errorMsg;
 	private int socketTimeout;
 
 	/**
 	 * Static, so one watchdog serves all executors; sendAndWait starts a new one whenever none
 	 * exists or the previous one has ended, which happens once the adapter is disabled.
 	 */
 	private static DatagramWatchdogThread watchdogThread = null;
 		
    public CpaTransactionExecutor(CpaAdapter cpaAdapter_,
                                  CpaTransaction cpaTransaction_,
                                  InetAddress cpaServerAddress_, 
                                  int cpaServerPort_,
                                  int socketTimeout_,
                                  Logger log,
                                  DatagramSocket sock) {

        cpaTransaction = cpaTransaction_;
        cpaServerAddress = cpaServerAddress_;
        cpaServerPort = cpaServerPort_;
        cpaAdapter = cpaAdapter_;
        socketTimeout = socketTimeout_;
        // The cast always works because log4j's Logger is a subclass of Category.
        logcat = (Category)log;
        socket = sock;
        try
        {
          // When no socket is supplied, a new one is bound to an ephemeral port. If that fails,
          // the error is only printed and socket stays null; sendAndWait then fails on the null
          // socket and reports it through its general catch as "general error: ".
          if (socket == null)
        	  socket = new DatagramSocket();
        }
        catch (SocketException e)
        {
          e.printStackTrace();
        }
    }

    /**
     * An inner class, so it reads cpaAdapter and logcat from the executor that created it, and its
     * loop lives only as long as that adapter reports enabled. It tracks one armed socket at a
     * time, and each startTimer call replaces the previous arming.
     */
    public class DatagramWatchdogThread extends Thread
    {
    	@Override
		public String toString()
		{
		  return super.toString();
		}

      public DatagramWatchdogThread()
      {
      	super("cpa-watchdog");
      }

      /**
       * Arms the timer for the socket waiting on the given local port.
       */
      public void startTimer (int timeout, long timestamp, int port_, DatagramSocket sock)
      {
        timeoutMillis = timeout;
        timestampMillis = timestamp;
        port=port_;
        mysock=sock;
        // Written last: the watchdog reads this volatile flag before the other fields, so once it
        // sees true it also sees the port, time and socket written above.
        isTimerSet = true;
      }

      public void resetTimer ()
      {
        // Cleared first so the watchdog stops sending and closing before the other fields are
        // zeroed.
        isTimerSet = false;
        timeoutMillis = 0;
        timestampMillis = 0;
        port=0;
        mysock=null;
      }

      public boolean isWatchdogPacket (DatagramPacket packet)
      {
        // A reply counts as the watchdog's only if its length matches the signature and its
        // payload converts through LegUtils.byteArrayToInt to the same value as the signature.
        if ((packet.getLength()) == WATCHDOG_MSG_SIGNATURE.length)
        {
          int packetAsInt = LegUtils.byteArrayToInt(packet.getData());
          if (packetAsInt == WATCHDOG_MSG_SIGNATURE_AS_INT)
            return true;
        }
        return false;
      }

      @Override
      public void run ()
      {
        logcat.debug("watchdog thread started");

        DatagramSocket watchdogSocket = null;
        try
        {
          watchdogSocket = new DatagramSocket();

          while (cpaAdapter.isEnabled())
          {
            if (isTimerSet)
            {
              // Check if we had a time out, and if so send dummy
              // udp msg to the waiting local socket
              if (System.currentTimeMillis() > (timestampMillis+timeoutMillis))
              {
                try
                {
                  logcat.debug("timeout expired - sending watchdog message");
                  DatagramPacket sendPacket = new DatagramPacket (
                      WATCHDOG_MSG_SIGNATURE,
                      WATCHDOG_MSG_SIGNATURE.length,
                      InetAddress.getLocalHost(),
                      port);
                  watchdogSocket.send(sendPacket);
                }
                catch (Exception ex)
                {
                  logcat.error("exception thrown when sending timeout message", ex);
                }
              }
              // This limit is measured from arming and does not depend on the socket timeout.
              // Closing a socket makes a blocked receive on it throw SocketException, which
              // sendAndWait reports as "socket error: ".
              if (System.currentTimeMillis() > (timestampMillis+20000L))
              {
                if (mysock != null)
                {
                	UserLog.info(UserLogMessages.getCategory (), "CPA Socket closed by watchdog");
                	mysock.close();
                }
              }
            }

            try
            {
              // The poll interval bounds how late the watchdog message can arrive after the
              // timeout expires.
              Thread.sleep(SLEEP_DURATION_MILLI);
            }
            catch (InterruptedException ex)
            {
              // An interrupt is only logged and the loop goes on; only disabling the adapter ends
              // the thread.
              logcat.error("watchdog timer thread was interrupted", ex);
            }
          }

          logcat.debug("CPA adapter is disabled - terminating watchdog thread");
        }
        catch (Exception ex)
        {
          logcat.error("exception in watchdog timer thread", ex);
        }
        finally
        {
          if (watchdogSocket != null)
          {
            // If a receive is still armed when the thread ends, one last signature is sent so that
            // the receive is not left blocked.
            if (isTimerSet)
            {
              try
              {
                logcat.debug("sending watchdog message before ending thread");
                DatagramPacket sendPacket = new DatagramPacket (
                    WATCHDOG_MSG_SIGNATURE,
                    WATCHDOG_MSG_SIGNATURE.length,
                    InetAddress.getLocalHost(),
                    port);
                watchdogSocket.send(sendPacket);
              }
              catch (Exception ex)
              {
                logcat.error("exception thrown when sending last timeout message", ex);
              }
            }

            watchdogSocket.close();
          }
        }
      }

      /**
       * Volatile because the sending thread writes these fields while the watchdog thread reads
       * them.
       */
      private volatile boolean isTimerSet = false;
      private volatile int timeoutMillis = 0;
      private volatile long timestampMillis = 0;
      private volatile int port = 0;
      private volatile DatagramSocket mysock = null;

      private static final int SLEEP_DURATION_MILLI = 100;
    }

    private static final byte[] WATCHDOG_MSG_SIGNATURE = {};
    /**
     * Computed once at class load; isWatchdogPacket compares against it.
     */
    private static final int WATCHDOG_MSG_SIGNATURE_AS_INT = 
        LegUtils.byteArrayToInt(WATCHDOG_MSG_SIGNATURE);
    
    public void sendAndWait() throws URLFilteringAdapterException {
        // Cleared so that an error left by an earlier call on this executor is not thrown again.
        errorMsg = null;
        try {

        	    SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        	    Date d =new Date();
        	    
            // Encoded once with the socket's local port and resent unchanged on every retry.
            byte[] requestBuffer = CpaProtocol.getInstance().encodeRequest(
                    cpaTransaction,
					socket.getLocalPort());
            
            boolean success = false;
            int retryIndex = 0;
            // Example: with getRetries() equal to 2, attempts 0, 1 and 2 are made, so three sends
            // at most. The loop also ends on success, when the adapter is disabled, or through the
            // break on the last attempt.
            while ((cpaAdapter.isEnabled()) && (!success) && (retryIndex <= cpaAdapter.getRetries())) {            	
            	if (watchdogThread == null || !watchdogThread.isAlive())
                {
                  logcat.debug("watchdog thread is not running - starting it");
                  watchdogThread = new DatagramWatchdogThread();
                  watchdogThread.start();
                }
            	
                DatagramPacket packet = new DatagramPacket(requestBuffer,
                                                           requestBuffer.length,
                                                           cpaServerAddress,
                                                           cpaServerPort);
                // Recorded before every attempt, not only the first.
                cpaAdapter.setLastQueryTime(System.currentTimeMillis());

                
                logcat.debug("sending request to CPA server");
          	    d =new Date();
                
                socket.send(packet);                               
                // Armed after the send, so the timeout counts from when the request left.
                watchdogThread.startTimer(socketTimeout, System.currentTimeMillis(), socket.getLocalPort(),socket);
                
                // A datagram longer than this buffer is truncated by receive.
                final int RESPONSE_BUF_SIZE = 1024; 
                byte[] responseBuffer = new byte[RESPONSE_BUF_SIZE];
                packet = new DatagramPacket(responseBuffer, responseBuffer.length);
                try {
               
                	
                    socket.receive(packet);
                
                    // Reset right after any receive so the watchdog does not fire, or close the
                    // socket, for a reply that has already arrived.
                    watchdogThread.resetTimer();
                   
                    if (watchdogThread.isWatchdogPacket(packet))
                    {
                      logcat.debug("Got message from DatagramWatchdogTimer");
                      // A watchdog wake-up on an earlier attempt just moves on to the next retry;
                      // only on the last attempt does it become an error.
                      if (retryIndex == cpaAdapter.getRetries())
                      {
                        errorMsg="Got message from DatagramWatchdogTimer, Please check connectivity and that the CPA Server is up";
                        break;
                      }
                    }
                    else
                    {
                      logcat.debug("After recieve");
                      d =new Date();
                      
                     
                      
                      success = true;
                      cpaAdapter.setLastResponseTime(System.currentTimeMillis());
                      logcat.debug("packet received: " + packet.getLength()
                          + " bytes");
                      

                      CpaProtocol.getInstance().decodeResponse(packet.getData(),
                                                               cpaTransaction);
                      

                      cpaAdapter.logSuccesfulQuery();                    
                    }
                } catch (SocketTimeoutException e) {
                	// Each timeout is logged as a failed query, but only the last attempt's
                	// timeout sets errorMsg.
                	logcat.debug(e.getMessage(), e);
                	// possibly report error due to maximum number of retries has been reached
                	cpaAdapter.logFailedQuery("socket timeout error: " + e.getMessage(), e);
                	if (retryIndex == cpaAdapter.getRetries())
                        handleException(e, "socket timeout error: ");
                }
                ++retryIndex;
            }
        	
        } catch (SocketException e) {
        		// Exceptions thrown outside the inner try end all retries at once; for example, a
        		// socket closed by the watchdog ends up here.
        		handleException(e, "socket error: ");
        } catch (UnknownHostException e) {
        	handleException(e, "unknown host error: ");
        } catch (IOException e) {
        	handleException(e, "I/O error: ");
        } catch (URISyntaxException e) {
        	handleException(e, "invalid URL error: ");
        } catch (Exception e) {
        	handleException(e, "general error: ");
        } finally {
        	if (socket!=null) {
        	}
        }
        
        // errorMsg is set by handleException or by the watchdog branch; either one turns the call
        // into a thrown exception.
        if (errorMsg != null) {
        	throw new URLFilteringAdapterException(errorMsg);
        }
    }

    
    
    /**
     * Handles a caught exception.
     * The caught exception is used to build an error description.
     * The description is reported to the adapter as a failed query. 
     * @param e The caught exception.
     */
    private void handleException(Exception e, String msgPrefix) {
        // Overwrites any earlier message, so only the last error reported in a call is thrown by
        // sendAndWait.
        errorMsg = msgPrefix + e.getMessage();
        cpaAdapter.logFailedQuery(errorMsg, e);
    }
}
