package com.cisco.nm.decap.nfc.examples;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.InterpreterFactory;
import com.cisco.nm.decap.nfc.NDETransportProtocols;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.TemplateManager;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A multi-threaded example application showing one way to implement high-
 * performance flow parsing and output writing.  Some example builders are
 * used to dynamically extract field values from flows, and the utilization
 * of a StringBuilder object is investigated for maximum speed.
 */
public class log
{
  /** Port number to listen on. */
  protected int port = -1;

  /** Max packet length allocated. */
  protected int maxPacketLen = 2000;

  /** Selector. */
  private Selector selector;

  /** Datagram channel. */
  private DatagramChannel dc;

  /** Packet processor. */
  private final PacketProcessor[] packetProcessors = new PacketProcessor[8];

  /** Packet queue. */
  private final ArrayBlockingQueue<Packet> queue =
    new ArrayBlockingQueue<Packet>(packetProcessors.length*2);

  /** Pool of packets. */
  private final ArrayBlockingQueue<Packet> pool =
    new ArrayBlockingQueue<Packet>(packetProcessors.length*2);

  /** Output file. */
  private final OutputFile outputFile;

  /** Builders. */
  private final Builder[] builders;

  /** UDP packet counter. */
  private volatile long packetCount = 0;

  /**
   * Main function.
   * @param args command line arguments
   */
  public static void main(final String[] args)
  {
    try
    {
      log instance = new log(args);
      instance.processPackets();
    }
    catch(Exception ex)
    {
      System.err.println("error: " + ex);
    }
  }

  /**
   * Print usage info and exit.
   */
  protected void usageAndExit()
  {
    System.out.println("usage: java "
      + getClass().getName()
      + " -port port -file file -builders b1,b2,... [-maxpacketlen len] [-rcvbuf size]");
    System.exit(1);
  }

  /**
   * Constructor.
   * @param args command line arguments
   * @throws IOException
   * @throws ConfigurationException
   */
  public log(final String[] args) throws IOException, ConfigurationException
  {
    // -1 leaves the socket's default receive buffer size in place.
    int rcvBuf = -1;
    String[] builderNames = null;
    OutputFile of = null;
    try
    {
      for(int i = 0; i < args.length; i++)
      {
        if(args[i].equals("-port"))
        {
          try
          {
            i++;
            // A non-numeric port leaves port at -1, which the check below turns into the usage
            // message.
            port = Integer.parseInt(args[i]);
          }
          catch(NumberFormatException ignored) {}
        }
        else if(args[i].equals("-maxpacketlen"))
        {
          try
          {
            i++;
            maxPacketLen = Integer.parseInt(args[i]);
          }
          catch(NumberFormatException ignored) {}
        }
        else if(args[i].equals("-rcvbuf"))
        {
          try
          {
            i++;
            rcvBuf = Integer.parseInt(args[i]);
          }
          catch(NumberFormatException ignored)
          {
            // rcvBuf stays -1, so the default buffer size is kept.
            System.out.println("Invalid socket receive buffer size: " + args[i]);
          }
        }
        else if(args[i].equals("-builders"))
        {
          i++;
          builderNames = args[i].split(",");
        }
        else if(args[i].equals("-file"))
        {
          // create default output file.  you may want to override with your
          // own implementation of the OutputFile interface.
          of = new OutputFileDefault(args[++i]);
        }
      }
    }
    catch(ArrayIndexOutOfBoundsException ignored)
    {
      // Reached when a flag is the last argument and has no value.
      usageAndExit();
    }

    if(port <= 0 || maxPacketLen <= 0 || builderNames == null || builderNames.length == 0 || of == null)
      usageAndExit();

    outputFile = of;

    // configure logging.  if you are not interested in receiving trace
    // messages, disable logging by commenting out the following
    // three statements.
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    NFCLogger.getLogger(TemplateManager.class).setLevel(Level.DEBUG);

    // initializes default builder configuration
    Configuration.getInstance();

    // set up specified builders
    builders = new Builder[builderNames.length];
    for(int i = 0; i < builderNames.length; i++)
    {
      // Key builders are searched first, so a name found in both maps resolves to the key builder.
      builders[i] = Configuration.getInstance().getKeyBuilderMap().get(builderNames[i]);
      if(builders[i] == null)
      {
        builders[i] = Configuration.getInstance().getValueBuilderMap().get(builderNames[i]);
        if(builders[i] == null)
          throw new IllegalArgumentException("builder not found: " + builderNames[i]);
      }
    }

    try
    {
      selector = Selector.open();
      dc = DatagramChannel.open();
      dc.configureBlocking(false);
      if(rcvBuf > 0)
      {
        dc.socket().setReceiveBufferSize(rcvBuf);
        // The OS may adjust the requested size, so a mismatch only warns.
        if(dc.socket().getReceiveBufferSize() != rcvBuf)
          System.out.println("Warning, socket receive buffer size specified=" + rcvBuf + ", actual=" + dc.socket().getReceiveBufferSize());
      }
      dc.socket().bind(new InetSocketAddress(port));
      // Registration needs the non-blocking mode set above; NIO refuses to register a blocking
      // channel.
      dc.register(selector, SelectionKey.OP_READ);

      Runtime.getRuntime().addShutdownHook(new Thread()
        {
          @Override
          public void run()
          {
            try { dc.close(); }
            catch(IOException ignored) {}
            if(outputFile instanceof OutputFileDefault)
            {
              try { ((OutputFileDefault)outputFile).flush(); }
              catch(IOException ignored) {}
            }
          }
        }
      );

      // preallocate pool of packets
      while(pool.remainingCapacity() > 0)
        pool.offer(new Packet(maxPacketLen));

      // create packet processors
      for(int i = 0; i < packetProcessors.length; i++)
      {
        // Every processor exists before StatsWriter starts, so its loop never meets a null entry.
        packetProcessors[i] = new PacketProcessor("PacketProcessor[" + i + "]");
        packetProcessors[i].start();
      }

      // start statistics writer thread
      new StatsWriter(System.out).start();
    }
    catch(ClosedSelectorException ignored) {}
  }

  /**
   * Process packets.
   * @throws IOException
   * @throws InterruptedException
   */
  public void processPackets() throws IOException, InterruptedException
  {
    // UDP transport protocol index and name.  uses UDP because this code
    // listens for packets on UDP connection.
    String protocolName = "udp";
    int protocol = NDETransportProtocols.instance().nameToIndex(protocolName);

    System.out.println("Listening for packets on port " + port + "...\n");
    while(true)
    {
      // blocks until area available in pool
      Packet packet = pool.take();
      // The packet is reused from the pool, so earlier content must be cleared before receiving.
      packet.clear();
      // blocks until there is packet data available
      selector.select();
      Iterator iter = selector.selectedKeys().iterator();
      while(iter.hasNext())
      {
        iter.next();
        // The selector never removes selected keys itself; leaving the key would report it again
        // on the next select.
        iter.remove();
        ByteBuffer buffer = packet.getBuffer();
        // The channel is non-blocking, so receive returns null when no datagram is ready. Bytes
        // beyond the buffer's remaining space are discarded, so datagrams longer than maxPacketLen
        // are cut short.
        InetSocketAddress addr = (InetSocketAddress)dc.receive(buffer);
        if(addr != null)
        {
          if(buffer.position() > 0)
          {
            packetCount++;
            // Flip so the interpreter reads from offset 0 up to the received length.
            buffer.flip();
            packet.setTimestamp(System.currentTimeMillis());
            packet.setDeviceAddrAndLocalPort(
              addr.getAddress(), dc.socket().getLocalPort());
            packet.setProtocol(protocol);
            packet.setProtocolName(protocolName);

            // block until there is space in packet queue
            queue.put(packet);
            packet = null;
          }
        }
      }
      // nothing was queued, so the packet goes back to the pool
      if(packet != null)
        pool.put(packet);
    }
  }

  /**
   * Decodes packets and writes to output file.
   */
  private class PacketProcessor extends Thread
  {
    /**
     * Interpreter factory, one per packet processor.
     */
    private final InterpreterFactory interpreterFactory;

    /** Value holders. */
    private final AggField[] holders = new AggField[builders.length];

    /** Char buffers for building field representation. */
    private final char[][] buffers = new char[builders.length][];

    /** Field separator. */
    private final char separator = '|';

    /** Flow counter. */
    private long flowCount = 0;

    /**
     * Constructor.
     * @param name thread name
     * @throws ConfigurationException
     */
    public PacketProcessor(final String name) throws ConfigurationException
    {
      setDaemon(true);
      setName(name);
      // Each thread has its own interpreter factory, so decoding state is not shared between
      // processors.
      interpreterFactory = InterpreterFactory.newInterpreterFactory();
      // set up value holders and buffer references
      for(int i = 0; i < builders.length; i++)
      {
        // The builders are shared by all processors, but each thread writes values into its own
        // holders and char buffers.
        holders[i] = builders[i].holderValue();
        buffers[i] = holders[i].getWriteBuffer();
      }
    }

    /**
     * Main body, loop takes packets from queue, interprets and returns them
     * to packet pool.
     */
    @Override
    public void run()
    {
      // One 1 MB builder is reused for every packet; setLength(0) keeps its capacity, so it is not
      // reallocated per packet.
      StringBuilder sb = new StringBuilder(1024*1024);
      while(true)
      {
        Packet packet = null;
        try
        {
          // block until there is packet available
          packet = queue.take();
          // interpret packet and write data
          decode(packet, sb);
        }
        catch(InterruptedException ex)
        {
          // An interrupt ends the whole process, not just this thread.
          System.out.println("packet processor interrupted, exiting");
          System.exit(1);
        }
        catch(Exception ex)
        {
          System.out.println("error: " + ex);
          ex.printStackTrace();
        }
        finally
        {
          // if anything has been written to the buffer, write this to the record
          if(sb.length() > 0)
          {
            try
            {
              // Runs in finally, so flows decoded before an exception are still written. There is
              // one write per packet, so the record count counts packets with output, not flows.
              outputFile.write(sb);
            }
            catch(IOException ex)
            {
              System.out.println("error: " + ex);
            }
            // clear the buffer for the next packet
            sb.setLength(0);
          }
          // release packet back to pool
          if(packet != null)
          {
            try
            {
              // The packet always goes back to the pool; otherwise the receive loop would
              // eventually block on an empty pool.
              pool.put(packet);
            }
            catch(Throwable ex)
            {
              System.out.println("packet pool put interrupted, exiting");
              System.exit(1);
            }
          }
        }
      }
    }

    /**
     * Processes a data flowset.
     * @param flowSet a data flowset
     * @throws Exception
     */
    protected void processDataFlowSet(final Interpreter.FlowSet flowSet, final StringBuilder sb)
      throws Exception
    {
      Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();
      // have we got a template from the template flowset yet?
      if(flowIter.getTemplate() == null)
        System.out.println("no template for flowset");
      else
      {
        // iterate over the flows
        while(flowIter.hasNext())
        {
          Interpreter.DataFlow flow = flowIter.next();
          // extract field values (builders write data into their own buffers)
          for(int i = 0; i < builders.length; i++)
            builders[i].getValue(flow, holders[i]);
          // write to buffer
          for(int i = 0; i < holders.length; i++)
          {
            // Each flow becomes one line of builder values separated by '|'.
            if(i > 0)
              sb.append(separator);
            holders[i].append(sb, buffers[i]);
          }
          sb.append('\n');
          // increment flow counter
          flowCount++;
        }
      }
    }

    /**
     * Interprets packet and extracts data.
     * @param packet packet to interpret
     * @throws Exception
     */
    protected void decode(final Packet packet, final StringBuilder sb)
      throws Exception
    {
      try
      {
        Interpreter interp = interpreterFactory.getInterpreter(packet);

        Interpreter.FlowSetIterator iter = interp.flowSetIterator();
        while(iter.hasNext())
        {
          Interpreter.FlowSet flowSet = iter.next();
          switch(flowSet.type())
          {
            case 0: // data
              processDataFlowSet(flowSet, sb);
              break;
            case 1: // template
              TemplateManager.instance().updateDataTemplates(flowSet.templateFlowIterator());
              break;
            default:
              // Only data and template flowsets are handled; option templates and option data are
              // just reported.
              System.out.println("[unrecognized set,id=" + flowSet.id() + "]");
              break;
          }
        }
      }
      catch(Exception ex)
      {
        System.out.println(getName() + ": error: " + ex);
        ex.printStackTrace(System.out);
        System.out.println();
        // Rethrown after logging with the thread name; run logs it again and moves on to the next
        // packet.
        throw ex;
      }
    }

    /**
     * Returns number of flows processed by this thread.
     * @return number of flows processed by this thread
     */
    public long getFlowCount()
    {
      return flowCount;
    }
  }

  /**
   * Writes simple statistics periodically to a PrintStream.
   */
  public class StatsWriter extends Thread
  {
    /** Where the stats are written. */
    private final PrintStream out;

    /** Statistics output frequency. */
    private final long pollMillis = 2000;

    /** Last UDP packet count. */
    private long lastPackets = 0;

    /**
     * Constructor.
     * @param out Where the stats are written.
     */
    public StatsWriter(final PrintStream out)
    {
      setDaemon(true);
      this.out = out;
    }

    /**
     * Main processing block.  Processes statistics.
     */
    @Override
    public void run()
    {
      while(true)
      {
        try
        {
          sleep(pollMillis);
          long count = 0;
          for(PacketProcessor pp : packetProcessors)
            count += pp.getFlowCount();
          // packetCount is read once, so the total and the difference printed use the same value.
          long packets = packetCount;
          long diff = packets - lastPackets;
          lastPackets = packets;
          // Packets per second over the poll interval; 5000 packets in 2000 ms gives 2500.
          long pps = diff * 1000 / pollMillis;
          out.println("stats: processed " +
            "flows=" + count + ", received packets=" + packets +
            ", latest=" + diff + ", pps=" + pps);
        }
        catch(InterruptedException ignored) {}
      }
    }
  }

  /**
   * Interface that defines how the output file works.
   */
  public interface OutputFile
  {
    /**
     * Writes data to the file.
     * @param sb data to write
     * @throws IOException
     */
    void write(StringBuilder sb) throws IOException;

    /**
     * Returns number of record written.
     * @return number of record write
     */
    long getRecordCount();
  }

  /**
   * Default implementation of OutputFile.
   */
  public static class OutputFileDefault implements OutputFile
  {
    /** Record counter. */
    private long recordCount = 0;

    /** File writer. */
    private final FileWriter fileWriter;

    /** Buffered writer. */
    private final Writer bufferedWriter;

    /** File buffer size, in chars, used by buffered writer. */
    private final int bufferSize = 1024*1024;

    /**
     * Constructor.
     * @param fileName File name.
     * @throws IOException
     */
    public OutputFileDefault(final String fileName) throws IOException
    {
      this.fileWriter = new FileWriter(fileName);
      // The buffer holds 1024*1024 chars, so most appends do not touch the file.
      this.bufferedWriter = new BufferedWriter(fileWriter, bufferSize);
      // start the file flusher thread
      new Thread()
      {
        {
          setDaemon(true);
        }
        @Override
        public void run()
        {
          while(true)
          {
            try
            {
              sleep(5000);
              // Flushes every 5 seconds, so buffered records reach the file even when few packets
              // arrive.
              flush();
            }
            catch(InterruptedException ignored) {}
            catch(IOException ex)
            {
              System.out.println("flush error: " + ex);
            }
          }
        }
      }.start();
    }

    /**
     * Writes data to the file.
     * @param sb data to write
     * @throws IOException
     */
    public void write(StringBuilder sb) throws IOException
    {
      synchronized(fileWriter)
      {
        bufferedWriter.append(sb, 0, sb.length());
        recordCount++;
      }
    }

    /**
     * Returns number of record written.
     * @return number of record write
     */
    public long getRecordCount()
    {
      return recordCount;
    }

    /**
     * Flush the output file.
     * @throws IOException
     */
    public void flush() throws IOException
    {
      // access to FileWriter is synchronized so that only one thread is writing
      // at a time.
      synchronized(fileWriter)
      {
        bufferedWriter.flush();
      }
    }
  }
}
