package com.cisco.scmscm.netflow.server;

import com.cisco.nm.decap.nfc.NDETransportProtocols;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.queue.PriorityQueue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.log4j.Logger;

  /**
   * One listener for each port specified in configuration
   */
public class NFListener extends Thread {

  /** Port used by <code>NETFLOW SERVER IMPLEMENTATION</code> to listen for
   * incoming UDP datagrams.
   */
  int port;
  
  /** boolean flag used to track server shutdown.
   */
  volatile boolean stop = false;

  /**
   * Logger named after the runtime class of this listener.
   */
  protected static Logger logcat = null;
  
  /**
   * Selector for the datagram channel
   */
  private Selector selector;
    
  /** The datagram channel 
   */
  private DatagramChannel dc;
  
  /**
   * Object of Packet.class to hold the NF
   */
  private Packet packet;
   
  /**
   * protocol used for this NFlistener 
   */
  private static final String PROTOCOL_NAME = "udp";
  
  /**
   * Offset of the header time stamp within a received NetFlow v9 datagram
   */
  private static final int TIMESTAMP_OFFSET = 8;
  
  /**
   * reference for the Priority queue in ComponentRepository
   */
  private PriorityQueue priorityQueue;
  
  /**
   * A protocolID used for this NF transport protocol
   */
  private int protocolID;
  
  /**
   * reference for the NFServer
   */
  private NFServer server;
  
  /**
   * number of received NF in this listener 
   */
  private int receivedNF = 0;
  
  /**
   * the starting time for this listener
   */
  private long startTime;
  
  /**
   * The packet buffer limit.
   */
  private int bufferSize;
  
  /**
   * Constructor for NFListener
   * @param group is the <code>ThreadGroup</code> for this thread.
   * @param port is the NF socket being listened to.
   */
  NFListener(NFServer server, ThreadGroup group, int port) {
    super(group, "Netflow Listener:"+port);
    // logcat is static, so every new listener reassigns the logger shared by all listeners.
    this.logcat = Logger.getLogger( getClass().getName() );
    this.server = server;  
    this.port = port;
    // Every receive buffer has this size; DatagramChannel.receive silently discards the bytes of a
    // longer datagram.
    this.bufferSize = server.packet_buffer_limit;
    this.protocolID = NDETransportProtocols.instance().nameToIndex(PROTOCOL_NAME);
      try {
        logcat.info("NFServer datagram connection start");
        // Get a selector
        selector = Selector.open();
        // Get a datagram channel
        dc = DatagramChannel.open();
        // A channel must be non-blocking to be registered with a selector.
        dc.configureBlocking(false);
        logcat.info("Netflow Listening to the port " + port);
        // Binds the local address
        dc.socket().bind(new InetSocketAddress(port));
        // listening for reading event
        dc.register(selector, SelectionKey.OP_READ);
      } catch (Exception e) {
        logcat.error("Datagram connection ERROR" + e);
      }
    // Get a reference to the prority queue
    this.priorityQueue = ComponentRepository.priorityQueue;
  }

   /**
   * Stop receiving in NetflowServer.
   */
   public void stopRequest() {
     stop = true;
     // Interrupting a thread blocked in select makes select return, so the stop flag is seen at
     // once.
     interrupt();
     if(dc != null) {
       try {
         //close the datagram channel
         dc.close();
       } catch(IOException ie) {
         logcat.error("Exception  " + ie);
       }
     } else {
       logcat.warn("Server Socket " + port + " connection already closed.");
     }
  }
   
  /**
   * Closes the selector and the datagram channel and clears the stop flag.
   */
  public void reset() {
    try {
     selector.close(); 
     dc.close();
     // Hint memory management
     System.gc();
     // stop is cleared only when both closes succeed; otherwise it stays set and run exits its
     // loop.
     stop = false;
    } catch (IOException e) {
      logcat.error("Could not reset Server Socket on port "+port+'.');
      stop = true;
    }
  }   

  /**
   * Spawn the actual source listening on the port
   */
  @Override
  public void run() {
    setName("Netflow lsnr/"+port);
    // The count and start time restart each time run begins.
    startTime = System.currentTimeMillis();
    receivedNF = 0;
    // Socket and I/O errors are logged and the loop keeps running until stop is set.
    while(! stop) {
      try {
        // Wait for selected channels
        selector.select();
        NFClientResults results = null;
        Iterator iter = selector.selectedKeys().iterator();
        while(iter.hasNext()) {
          // Only the datagram channel is registered, so the key is not inspected; it must be
          // removed because the selector never clears its selected set.
          iter.next();
          // Remove the current key
          iter.remove();
          // Get the NF
          packet = new Packet(bufferSize);
          ByteBuffer buffer = packet.getBuffer();
          // Receive the data and store the address in InetSocketAddress
          InetSocketAddress addr = (InetSocketAddress) dc.receive(buffer);
          if (addr == null) {
            continue;
          }
          String hashKey = addr.getAddress().getHostAddress();
          // Statistics are keyed by sender host address, so one entry covers a host across all
          // listener ports.
          synchronized (server.serverStatistics) {
          if (!server.serverStatistics.containsKey(hashKey)) {
            results = new NFClientResults(hashKey);
            server.serverStatistics.put(hashKey, results);
            logcat.info("Adding "+hashKey+" to list of clients.");
          } else {
            results = server.serverStatistics.get(hashKey);
          }
          }
          // The header timestamp is a 4-byte int at offset 8, so at least 12 bytes are needed;
          // shorter datagrams are counted but not queued.
          if (addr != null && buffer.position() >= TIMESTAMP_OFFSET + 4) {
            // Flips this buffer.  The limit is set to the current position and then
            // the position is set to zero. 
          	buffer.flip();
            // parse it: the export time, unix seconds (at offset 4 in an IPFIX, version 10, header)
            long headTimeStamp = packet.getBuffer().getInt(packet.getBuffer().getShort(0) == 10 ? 4 : TIMESTAMP_OFFSET);
            // set the timestamp
            packet.setTimestamp(headTimeStamp);
            // set device address and port
            packet.setDeviceAddrAndLocalPort(addr.getAddress(), port);
            // set protocol id for this packet
            packet.setProtocol(protocolID);
            // set protocol name
            packet.setProtocolName(PROTOCOL_NAME);
            // add to the queue
            Iterator i = this.priorityQueue.getQueueSet().iterator();
            // The same packet is offered once for every queue name in the set.
            while(i.hasNext()) {
              this.priorityQueue.addNF(packet, i.next().toString());
            }
          }
        // Counts every selected datagram, including ones too short to queue, for the port and for
        // its client.
        receivedNF++;  
        results.incNumberNFsReceived(1);
        // set this packet to null
        packet = null;
        }
        // results belongs to the last datagram of this round and is null if no datagram was
        // received, so then nothing is updated; receivedNF is cumulative since run started, for
        // all clients of the port.
        if (results != null)
          server.updatePackatStats(results, receivedNF, startTime);
      } catch( SocketException se ) {
    	  logcat.error("Client Socket connection closed.", se);
      } catch (IOException e) {
    	logcat.error("IO Error in CM:NetFlow Server.", e);
      }
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
	  super.finalize();
  }

}
