/*
 * Receives UDP datagrams on one port, decodes them as flow export packets, and appends one
 * separator-delimited text line per data flow to an output file. The constructor parses the
 * arguments and resolves builders by name from the configuration. It then binds a non-blocking
 * channel to a selector, fills a pool of reusable Packet objects, and starts eight daemon decoder
 * threads and a stats thread; processPackets must then run on the calling thread. Packets
 * circulate from the pool, to processPackets which fills them, to the queue, to a PacketProcessor
 * that decodes and writes them, and back to the pool. All decoders share one output file, which
 * serializes their writes and is flushed by a timer thread and at JVM exit.
 */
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

public class log
{
    /** user-specified packet port */
    protected int port = -1;

    /** user-specified max packet length to receive */
    protected int maxPacketLen = 2000;

    private Selector selector;
    private DatagramChannel dc;
    /**
     * Fixed at eight decoder threads; its length also sizes both queues below, giving each a
     * capacity of 16.
     */
    private final PacketProcessor[] packetProcessors = new PacketProcessor[8];
    /**
     * Filled packets waiting for a decoder; put blocks the receive loop while all 16 slots are
     * full.
     */
    private final ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<Packet>(packetProcessors.length * 2);
    /**
     * Free Packets, fully pre-filled in the constructor, so at most 16 packets are ever queued or
     * being decoded; take blocks receiving until a decoder returns one.
     */
    private final ArrayBlockingQueue<Packet> pool = new ArrayBlockingQueue<Packet>(packetProcessors.length * 2);
    private final OutputFile outputFile;
    /**
     * Builders in command-line order; each one fills one column of every output line.
     */
    private final Builder[] builders;
    /**
     * Written only by the receive thread and read by the stats thread; volatile makes each new
     * count visible to the reader.
     */
    private volatile long packetCount = 0;

    /**
     * Any exception from setup or from the receive loop is printed and main returns; the remaining
     * threads are all daemons, so they do not keep the JVM running.
     */
    public static void main(final String[] args)
    {
        try {
            final log instance = new log(args);
            instance.processPackets();
        } catch (Exception ex) {
            System.err.println("error: " + ex);
        }
    }

    protected void usageAndExit()
    {
        System.out.println("usage: java " + getClass().getName() +
                           " -port port -file file -builders b1,b2,... [-maxpacketlen len] [-rcvbuf size]");
        System.exit(1);
    }

    /**
     * Options may come in any order and unknown ones are skipped. A non-numeric port or packet
     * length is ignored, leaving the default; port starts at -1, so the check below then rejects
     * it.
     */
    public log(final String[] args)
            throws IOException, ConfigurationException
    {
        int receiveBufferSize = -1;
        String[] builderNames = null;
        OutputFile of = null;

        try {
            for (int arg = 0; arg < args.length; ++arg) {
                if (args[arg].equals("-port")) {
                    try {
                        // A missing value after the last option throws
                        // ArrayIndexOutOfBoundsException, which the outer catch turns into a usage
                        // error.
                        port = Integer.parseInt(args[++arg]);
                    } catch (NumberFormatException ex) {}
                }
                else if (args[arg].equals("-maxpacketlen")) {
                    try {
                        maxPacketLen = Integer.parseInt(args[++arg]);
                    } catch (NumberFormatException ex) {}
                }
                else if (args[arg].equals("-rcvbuf")) {
                    try {
                        receiveBufferSize = Integer.parseInt(args[++arg]);
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid socket receive buffer size: " + args[arg]);
                    }
                }
                else if (args[arg].equals("-builders")) {
                    // For example, "-builders a,b" gives two builders and so two columns per
                    // output line.
                    builderNames = args[++arg].split(",");
                }
                else if (args[arg].equals("-file")) {
                    // The file is created, and its flush thread started, as soon as this option is
                    // seen, before the other arguments are validated.
                    of = new OutputFileDefault(args[++arg]);
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            usageAndExit();
        }

        // port must be given explicitly because it starts at -1; maxPacketLen defaults to 2000,
        // but an explicit zero or negative value is rejected.
        if (port <= 0
            || maxPacketLen <= 0
            || (builderNames == null || builderNames.length == 0)
            || (of == null))
            {
                usageAndExit();
            }

        outputFile = of;

        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        NFCLogger.getLogger(TemplateManager.class).setLevel(Level.DEBUG);

        Configuration.getInstance();
        builders = new Builder[builderNames.length];

        // Each name is looked up first among key builders and then among value builders; a name
        // found in neither stops startup with an exception.
        for (int i = 0; i < builderNames.length; ++i) {
            builders[i] = (Builder) Configuration.getInstance().getKeyBuilderMap().get(builderNames[i]);
            if (builders[i] == null) {
                builders[i] = (Builder) Configuration.getInstance().getValueBuilderMap().get(builderNames[i]);
                if (builders[i] == null) {
                    throw new IllegalArgumentException("builder not found: " + builderNames[i]);
                }
            }
        }

        try {
            selector = Selector.open();
            dc = DatagramChannel.open();
            dc.configureBlocking(false);
            // The operating system may round or cap the requested size, so the actual value is
            // read back and a mismatch is only warned about.
            if (receiveBufferSize > 0) {
                dc.socket().setReceiveBufferSize(receiveBufferSize);
                if (dc.socket().getReceiveBufferSize() != receiveBufferSize) {
                    System.out.println("Warning, socket receive buffer size specified=" + receiveBufferSize
                                       + ", actual=" + dc.socket().getReceiveBufferSize());
                }
            }
            // Binds the wildcard address on the given port.
            dc.socket().bind(new InetSocketAddress(port));
            // Only read readiness is registered; processPackets blocks on this selector until a
            // datagram arrives.
            dc.register(selector, SelectionKey.OP_READ);

            // Closes the channel and flushes buffered output on JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run()
                    {
                        try { dc.close(); } catch (IOException ex) {}
                        if (outputFile instanceof OutputFileDefault) {
                            try { ((OutputFileDefault) outputFile).flush(); } catch (IOException ex) {}
                        }
                    }
                });

            // Creates one Packet per free slot, 16 in all, each sized by maxPacketLen; these are
            // the only Packets the loops ever pass around.
            while (pool.remainingCapacity() > 0) {
                pool.offer(new Packet(maxPacketLen));
            }

            // Decoders start before any packet exists on the queue and block in queue.take until
            // the receive loop feeds them.
            for (int i = 0; i < packetProcessors.length; ++i) {
                packetProcessors[i] = new PacketProcessor("PacketProcessor[" + i + "]");
                packetProcessors[i].start();
            }

            new StatsWriter(System.out).start();
        } catch (ClosedSelectorException ex) {
            return;                                  // this is ok, exit.
        }
    }

    /**
     * Runs forever on the caller's thread and ends only by exception. Each pass takes a free
     * Packet, waits on the selector, receives at most one datagram into it (only one channel is
     * registered), and hands it to a decoder.
     */
    public void processPackets()
            throws IOException, InterruptedException
    {
        final String protocolName = "udp";
        // Every packet gets the same protocol index and name, because only UDP is received.
        final int protocol = NDETransportProtocols.instance().nameToIndex(protocolName);

        System.out.println("Listening for packets on port " + port + "...\n");

        while (true) {
            // Blocks when all 16 Packets are queued or being decoded, which throttles reading from
            // the socket.
            Packet packet = pool.take();
            boolean queued = false;
            packet.clear();

            // wait for data to become available
            selector.select();

            for (Iterator iter = selector.selectedKeys().iterator(); iter.hasNext(); ) {
                iter.next();
                // The selector never clears its selected-key set on its own, so the key must be
                // removed here or it would remain selected on the next pass.
                iter.remove();

                final ByteBuffer buffer = packet.getBuffer();
                // A non-blocking receive returns null when no datagram is waiting; any part of a
                // datagram beyond the buffer's remaining space is discarded by the channel.
                final InetSocketAddress addr = (InetSocketAddress) dc.receive(buffer);
                if (addr != null && buffer.position() > 0) {
                    ++packetCount;
                    // flip sets the limit to the received length and the position to zero, so
                    // decoders read only this datagram.
                    buffer.flip();
                    packet.setTimestamp(System.currentTimeMillis());
                    packet.setDeviceAddrAndLocalPort(addr.getAddress(), dc.socket().getLocalPort());
                    packet.setProtocol(protocol);
                    packet.setProtocolName(protocolName);
                    queue.put(packet);
                    queued = true;
                }
            }
            // A wakeup that produced no datagram returns the unused Packet, so the pool does not
            // shrink.
            if (!queued) {
                pool.put(packet);
            }
        }
    }

    /**
     * Each decoder owns its interpreter factory, its holders and their write buffers, so
     * concurrent decoders never share them; only the template manager and the output file are
     * shared.
     */
    private class PacketProcessor extends Thread
    {
        private final InterpreterFactory interpreterFactory;
        private final AggField[] holders = new AggField[builders.length];
        private final char[][] buffers = new char[builders.length][];
        private final char separator = '|';
        /**
         * Counts the data flows turned into lines by this thread; StatsWriter sums it across all
         * decoders.
         */
        private long flowCount = 0;

        public PacketProcessor(final String name)
                throws ConfigurationException
        {
            setDaemon(true);
            setName(name);
            interpreterFactory = InterpreterFactory.newInterpreterFactory();
            for (int i = 0; i < builders.length; ++i) {
                holders[i] = builders[i].holderValue();
                buffers[i] = holders[i].getWriteBuffer();
            }
        }

        /**
         * sb collects the text of one packet. The finally block writes it in a single call and
         * then returns the Packet to the pool even when decoding fails partway, so lines already
         * built for that packet are still written.
         */
        public void run()
        {
            final StringBuilder sb = new StringBuilder(1024 * 1024); // 1MB reusable buffer

            while (true) {
                Packet packet = null;
                try {
                    packet = queue.take();
                    decode(packet, sb);
                } catch (InterruptedException ex) {
                    System.out.println("packet processor interrupted, exiting");
                    // An interrupt ends the whole process, not only this thread.
                    System.exit(1);
                } catch (Exception ex) {
                    System.out.println("error: " + ex);
                    ex.printStackTrace();
                } finally {
                    if (sb.length() > 0) {
                        try {
                            outputFile.write(sb);
                        } catch (IOException ex) {
                            System.out.println("error: " + ex);
                        }
                        sb.setLength(0);
                    }
                    if (packet != null) {
                        try {
                            // A Packet not returned here would permanently reduce the number of
                            // datagrams that can be in flight, so failure to return one ends the
                            // process.
                            pool.put(packet);
                        } catch (Throwable ex) {
                            System.out.println("packet pool put interrupted, exiting");
                            System.exit(1);
                        }
                    }
                }
            }
        }

        /**
         * Without a template the data records cannot be parsed, so the set is reported and
         * skipped. Otherwise each flow gives one line: for example, with builders b1 and b2 a flow
         * produces "v1|v2" followed by a newline.
         */
        protected void processDataFlowSet(final Interpreter.FlowSet flowSet, final StringBuilder sb)
                throws Exception
        {
            Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();

            if (flowIter.getTemplate() == null) {
                System.out.println("no template for flowset");
            } else {
                while (flowIter.hasNext()) {
                    Interpreter.DataFlow flow = flowIter.next();

                    for (int i = 0; i < builders.length; ++i) {
                        // Each holder is cleared before its builder fills it, so every column is
                        // built for this flow alone.
                        holders[i].unset();
                        builders[i].getValue(flow, holders[i]);
                    }

                    for (int i = 0; i < holders.length; ++i) {
                        if (i > 0) {
                            sb.append(separator);
                        }
                        holders[i].append(sb, buffers[i]);
                    }
                    sb.append('\n');

                    ++flowCount;
                }
            }
        }

        /**
         * Set type 0 carries data and type 1 templates. Templates update the shared
         * TemplateManager, so later data sets can be decoded; a data set that arrives before its
         * template is reported as having none. Errors are printed with the thread name and
         * rethrown, so run also reports them and still writes and recycles the packet.
         */
        protected void decode(final Packet pkt, final StringBuilder sb)
                throws Exception
        {
            try {
                Interpreter interp = interpreterFactory.getInterpreter(pkt);
                Interpreter.FlowSetIterator iter = interp.flowSetIterator();
                while (iter.hasNext()) {
                    Interpreter.FlowSet fset = iter.next();
                    switch (fset.type()) {
                    case 0:
                        processDataFlowSet(fset, sb);
                        break;
                    case 1:
                        TemplateManager.instance().updateDataTemplates(fset.templateFlowIterator());
                        break;
                    default:
                        System.out.println("[unrecognized set,id=" + fset.id() + "]");
                        break;
                    }
                }
            } catch (Exception ex) {
                System.out.println(getName() + ": error: " + ex);
                ex.printStackTrace(System.out);
                System.out.println();
                throw ex;
            }
        }

        public long getFlowCount()
        {
            return flowCount;
        }
    }

    /**
     * Every 2 seconds, prints total flows across all decoders, total packets, packets received in
     * the last interval, and a per-second rate; for example, 3000 new packets in 2000 ms gives pps
     * = 3000 * 1000 / 2000 = 1500.
     */
    public class StatsWriter extends Thread
    {
        private final PrintStream out;
        private final long pollMillis = 2000;
        private long lastPackets = 0;

        public StatsWriter(final PrintStream out)
        {
            setDaemon(true);
            this.out = out;
        }

        public void run()
        {
            while (true) {
                try {
                    sleep(pollMillis);
                    long count = 0;
                    // All decoders are created before this thread starts, so no array slot is null
                    // here.
                    for (PacketProcessor pp : packetProcessors) {
                        count += pp.getFlowCount();
                    }
                    long packets = packetCount;
                    long diff = packets - lastPackets;
                    lastPackets = packets;
                    long pps = (diff * 1000L) / pollMillis; // make it per sec
                    out.println("stats: processed flows=" + count + ", received packets=" + packets + ", latest=" + diff + ", pps=" + pps);
                } catch (InterruptedException ex) {}
            }
        }
    }

    /*
      Output file interface -- allows for pluggable file implementations.
    */
    public interface OutputFile
    {
        /**
         * Called concurrently from several decoder threads, each call carrying all the lines of
         * one packet.
         */
        public void write(final StringBuilder sb) throws IOException;
        public long getRecordCount();
    }

    /*
      Default output file writer, wraps given file in a writer with a 1MB
      buffer that is emptied once every 5 seconds.
     */
    public static class OutputFileDefault implements OutputFile
    {
        /**
         * Counts write calls, one per non-empty packet batch, not one per line.
         */
        private long recordCount = 0;
        private final FileWriter fileWriter;
        private final Writer bufferedWriter;
        private final int bufferSize = 1024 * 1024;

        /**
         * Output reaches the file when the 1MB buffer fills, when the flush thread runs every 5
         * seconds, or when flush is called at JVM exit. That daemon thread loops forever, printing flush errors and ignoring
         * interrupts.
         */
        public OutputFileDefault(final String fileName) throws IOException
        {
            // FileWriter created from a name replaces the contents of an existing file.
            fileWriter = new FileWriter(fileName);
            bufferedWriter = new BufferedWriter(fileWriter, bufferSize);
            (new Thread() {
                    { setDaemon(true); }
                    public void run()
                    {
                        while (true) {
                            try {
                                sleep(5000);
                                flush();
                            } catch (InterruptedException ex) {
                            } catch (IOException ex) {
                                System.out.println("flush error: " + ex);
                            }
                        }
                    }
                }).start();
        }

        public void write(final StringBuilder sb) throws IOException
        {
            // Locking on fileWriter, the same lock flush takes, keeps one packet's lines
            // contiguous when decoders write at once, and keeps a flush from running in the middle
            // of an append.
            synchronized (fileWriter) {
                bufferedWriter.append(sb, 0, sb.length());
                ++recordCount;
            }
        }

        public long getRecordCount()
        {
            return recordCount;
        }

        public void flush()
                throws IOException
        {
            synchronized (fileWriter) {
                bufferedWriter.flush();
            }
        }
    }
}
