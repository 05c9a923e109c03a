/*
 * Tracks export sequence numbers per flow source and per listening port, turning each packet
 * header the Interpreter has parsed into running counts of packets, records received, records
 * missed and records recovered. update() builds a SourceKey from the packet and its header, then
 * looks up or creates that source's SourceInfo, which holds the expected next sequence and the
 * boot time. It classifies the packet's sequence as in order, a gap, a late arrival, a wrap or an
 * exporter restart, and adds the results to both the source's Counts and the port's Counts.
 * current() takes a deep-copy snapshot, and getMissed() subtracts two snapshots for one device.
 * The singleton's two maps and its two reusable lookup keys are shared state, accessed through the
 * synchronized update() and current().
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains whatever sequence number stuff we get from the Interpreter, and
 *  can update it when we get more stuff from the Interpreter.
 */
public class SequenceInfo {
    
    // a class statistics are gathered for
    public static class SourceKey {
        /**
         * Leaves every field at its default and hashCode at 0; init() must run before the key is
         * hashed or compared, because the hash is only computed there.
         */
        public SourceKey() {
            // don't bother to initialize here, if it's a key this will hashcode first
        }
        
        /**
         * Copy constructor used to freeze the reusable lookup key before it goes into a map, since
         * the scratch key is re-initialised on every update() call.
         */
        public SourceKey(SourceKey it) {
            init(it.deviceAddress, it.sourceID, it.ndeVersion, it.routerAggregation, it.portNumber, it.protocol, it.streamId);
        }
        
        /**
         * Sets all seven identifying fields and recomputes the cached hash; re-initialising a key
         * that is already stored in a map would leave that entry in the wrong bucket.
         */
        public final void init(InetAddress deviceAddress, int sourceID, int ndeVersion, int routerAggregation, int portNumber, 
                               int protocol, int streamId) {
            this.deviceAddress = deviceAddress;
            this.sourceID = sourceID;
            this.ndeVersion = ndeVersion;
            this.routerAggregation = routerAggregation;
            this.portNumber = portNumber;
            this.protocol = protocol;
            this.streamId = streamId;

            calculateHashCode();
        }
        
        /**
         * Folds the six ints and then the address hash with the usual multiplier of 31, in that
         * order, letting int overflow wrap; e.g. streamId 0 and protocol 1 give 1 after the first
         * step. deviceAddress must be non-null here.
         */
        private void calculateHashCode() {
            // The equals() method has a huge number of comparisons in it, so the hashCode() needs to
            //   differentiate between lots of items in the hash map.

            hashCode = streamId;
            hashCode = (hashCode * 31) + protocol;
            hashCode = (hashCode * 31) + portNumber;
            hashCode = (hashCode * 31) + routerAggregation;
            hashCode = (hashCode * 31) + ndeVersion;
            hashCode = (hashCode * 31) + sourceID;
            hashCode = (hashCode * 31) + deviceAddress.hashCode();            
        }
                                
        public final InetAddress getDeviceAddress() { return deviceAddress; }
        public final int         getSourceID() { return sourceID; }
        public final int         getNDEVersion() { return ndeVersion; }
        public final int         getRouterAggregation() { return routerAggregation; }
        public final int         getPortNumber() { return portNumber; }
        public final int         getProtocol() { return protocol; }
        
        public final String      getPortProtocolString() { return String.valueOf(portNumber) + "/" + NDETransportProtocols.instance().indexToName(protocol); }
        
        public final int         getStreamId() { return streamId; }
                
        @Override
        public final int hashCode() {
            // Returns the value cached by the last init() instead of recomputing it on every map
            // lookup.
            return hashCode;
        }
        
        @Override
        public final boolean equals(Object o) {
            SourceKey it = (SourceKey) o;
            // All seven fields must match; the address is compared with InetAddress.equals and the
            // rest by value.
            return      deviceAddress.equals(it.deviceAddress) &&
                        sourceID == it.sourceID &&
                        ndeVersion == it.ndeVersion &&
                        routerAggregation == it.routerAggregation && 
                        portNumber == it.portNumber && 
                        protocol == it.protocol &&
                        streamId == it.streamId;
        }
        
        @Override
        public final String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("device=");
            buf.append(deviceAddress.getHostAddress());
            buf.append(", port=");
            buf.append(getPortProtocolString());
            buf.append(", streamid=");
            buf.append(getStreamId());
            buf.append(", sourceid=0x");
            buf.append(Integer.toHexString(sourceID));
            buf.append(", version=");
            buf.append(ndeVersion);
            // The aggregation is printed only for version 8 keys, but for every version it still
            // takes part in equality and the hash.
            if (ndeVersion == 8) {
                buf.append(", agg=");
                buf.append(routerAggregation);
            }
            return buf.toString();
        }
        
        // don't make these final since we reuse SourceKey objects
        private InetAddress     deviceAddress;
        private int             sourceID, ndeVersion, routerAggregation, portNumber, protocol;
        private int             streamId;
        private int             hashCode = 0;
    }
        
    /**
     * Running totals of records received, missed and recovered, and of packets, kept both per
     * source and per port.
     */
    public static class Counts {
        public Counts() {
            received = 0;
            missed = 0;
            recovered = 0;
            packets = 0;
        }
        
        public Counts(Counts it) {
            received = it.received;
            missed = it.missed;
            recovered = it.recovered;
            packets = it.packets;
        }

        public final void addReceived(long received) {
            this.received += received;
            // A negative total means the long overflowed or a negative amount was added; the total
            // then restarts at 0 instead of staying negative.
            if (this.received < 0) {
                if (isDebugEnabled_)
                    logger_.debug("sequenceinfo.localwrap.received");
                // yeah, yeah, so we lose a few flows
                this.received = 0;
            }
        }
        
        public final void addMissed(long missed) {
            this.missed += missed;            
            if (this.missed < 0) {
                if (isDebugEnabled_)
                    logger_.debug("sequenceinfo.localwrap.missed");
                // yeah, yeah, so we lose a few flows
                this.missed = 0;
            }
        }
        
        public final void addRecovered(long recovered) {
            this.recovered += recovered;            
            if (this.recovered < 0) {
                if (isDebugEnabled_)
                    logger_.debug("trace", "recovered count wrapped");
                // yeah, yeah, so we lose a few flows
                this.recovered = 0;
            }
        }
        
        public final void incrementPackets() {
            packets++;
            if (packets < 0) {
                if (isDebugEnabled_)
                    logger_.debug("trace", "packet count wrapped");
                // yeah, yeah, so we lose a few flows
                packets = 0;
            }
        }
        
        public final long getReceived() { return received; }
        public final long getMissed() { return missed; }
        public final long getRecovered() { return recovered; }
        public final long getPackets() { return packets; }
        
        /**
         * Examples:
         * <pre>
         * received=42, missed=0, recovered=0, packets=1
         * received=39029, missed=29, recovered=7, packets=12312
         * </pre>         */
        @Override
        public final String toString() {
            return "received=" + received + ", missed=" + missed + ", recovered=" + recovered + ", packets=" + packets;
        }

        private long received;
        private long missed;
        private long recovered;
        private long packets;
    }

    /**
     * Per-source state: the next sequence number expected, the exporter's boot time in epoch
     * seconds, and that source's own Counts.
     */
    public static class SourceInfo {
        public SourceInfo(long sequence, long sysUptimeUTC) {
            this.sequence = sequence;
            // Keeps only the low 32 bits, so the expected value lives in the same unsigned 32-bit
            // range as header sequence numbers.
            this.sequence &= 0x0ffffffffL;
            
            this.sysUptimeUTC = sysUptimeUTC;
        }
        
        public SourceInfo(SourceInfo it) {
            sequence = it.sequence;
            sysUptimeUTC = it.sysUptimeUTC;
            counts = new Counts(it.counts);
        }
        
        public final void addSequence(long count) { 
            sequence += count;
            // Wraps past 0xffffffff back to 0; e.g. an expected 0xfffffffe plus a count of 5
            // becomes 3.
            sequence &= 0x0ffffffffL;
        }
        
        public final void setSequence(long sequence) {
            this.sequence = sequence; 
            this.sequence &= 0x0ffffffffL;
        }
        public final long getSequence() { return sequence; }
        
        public final void setSysUptimeUTC(long sysUptimeUTC) { this.sysUptimeUTC = sysUptimeUTC; }
        public final long getSysUptimeUTC() { return sysUptimeUTC; }
        
        /**
         * update() relies on this reference to add to the counts in place.
         */
        public final Counts getCounts() { return counts; } // give them an actual reference, not a copy
        
        /**
         * Summary of SourceInfo
         *
         * This is basically the information in the Counts object
         *
         * @return Information in Counts object

         * Examples:
         * <pre>
         * received=42, missed=0, recovered=0, packets=1
         * received=39029, missed=29, recovered=7, packets=12312
         * </pre>
         */
        @Override
        public final String toString() {
            return counts.toString();
        }
        
        private long sequence;   // expected received value        
        private long sysUptimeUTC; // utc epoch secs
        private Counts counts = new Counts();
    }
    
    /**
     * Identifies a listener by local port number and protocol index; update() reuses one mutable
     * instance for lookups and stores copies of it.
     */
    public static class PortKey {
        
        public PortKey() {
        }
        
        public PortKey(PortKey it) {
            number = it.number;
            protocol = it.protocol;
        }
        
        public final void    setNumber(int number) { this.number = number; }
        public final int     getNumber() { return number; }
        
        public final void    setProtocol(int protocol) { this.protocol = protocol; }
        public final int     getProtocol() { return protocol; }        
        
        @Override
        public final boolean equals(Object o) {
            PortKey it = (PortKey) o;
            return number == it.number && protocol == it.protocol;
        }
        
        @Override
        public final int hashCode() {
            // Packs the protocol index into the upper bits; e.g. protocol 1 and port 2055 give
            // 65536 + 2055 = 67591. Values that still collide are told apart by equals().
            return (protocol << 16) + number;
        }
        
        @Override
        public final String toString() {
            return number + "/" + NDETransportProtocols.instance().indexToName(protocol);
        }
        
        private int number;
        private int protocol;
    }
        
    //
    // Since we will receive lots & lots of packets in case there are many streams,
    //   object allocation can become a problem -- massive GC. So we reuse the
    //   key objects (PortKey and SourceKey) for lookups.
    //    
    
    public static SequenceInfo instance() {
        // The unsynchronized test skips the lock once the instance exists, and the second test
        // inside the lock stops two threads that both saw null from each creating one.
        if (instance_ == null) {
            synchronized (SequenceInfo.class) {
                if (instance_ == null)	{						
                      instance_ = new SequenceInfo();
                }
            }
        }        
        return instance_;
    }

    private SequenceInfo() {
        // SourceKey to SourceInfo, and PortKey to Counts.
        sourceToSourceInfoMap_ = new HashMap();
        portToCountsMap_ = new HashMap();
        
        // Scratch keys that update() re-initialises for each packet, so a lookup allocates no new
        // key objects.
        portKey_ = new PortKey();
        sourceKey_ = new SourceKey();
    }
    
    /**
     * a copy constructor
     */
    private SequenceInfo(SequenceInfo it) {
        // Deep copies, so later updates on the live instance leave the snapshot unchanged.
        sourceToSourceInfoMap_ = it.sourceKeyToSourceInfoMapCopy();
        portToCountsMap_ = it.portKeyToCountsMapCopy();
        
        // A snapshot has no scratch keys; update() needs them, so only the singleton from
        // instance() is updated.
        portKey_ = null;
        sourceKey_ = null;
    }
    
    /**
     * Synchronized like update(), so the copy never sees a half-applied packet.
     */
    public synchronized SequenceInfo current() {        
        return new SequenceInfo(this);
    }
    
    // updates the per-source and per-port counts from the interpreter's current packet
    public synchronized void update(Interpreter interp) {
        // get a ref so we don't get a new one for every invocation of the method
        Interpreter.PacketHeader hdr = interp.packetHeader();
        // A missing source id or aggregation type becomes 0, so headers without them share that
        // key component with headers that carry a real 0.
        sourceKey_.init(interp.packet().getDeviceAddress(), (hdr.hasSourceInfo() ? hdr.sourceInfo() : 0), 
                interp.getNDEVersion(), (interp.hasRouterAggType() ? interp.getRouterAggType() : 0),
                 interp.packet().getLocalPort(), interp.packet().getProtocol(), interp.packet().getStreamId());
                        
        // count is both what the received totals grow by and how far the expected sequence
        // advances.
        long count = hdr.count();
        // With no sequence in the header, the expected value below is never touched; only the
        // packet and received counts grow.
        long sequence = (hdr.hasSequence() ? hdr.sequence() : 0);   // yes, 0
        // Exporter boot time in epoch seconds: e.g. a timestamp of 1000000 s and an uptime of
        // 3600000 ms give 1000000 - 3600 = 996400. Packets from the same boot give nearly the same
        // value, and integer division can shift it by one.
        long sysUptimeUTC = hdr.timestampUTCSecs() - hdr.sysUptimeMillis()/1000;
        
        long missed = 0, recovered = 0;
        
        if (isDebugEnabled_) logger_.debug("sequenceinfo.packet", new Object[] {
            sourceKey_, count+"", sequence+"", sysUptimeUTC + ""
        });
            
        // get its seq number map
        SourceInfo sourceInfo = (SourceInfo) sourceToSourceInfoMap_.get(sourceKey_);
        // First packet from a source: the expected next sequence is sequence + count (e.g. 100 + 5
        // = 105), or 0 without sequence numbers, and nothing is counted as missed or recovered.
        if (sourceInfo == null) {
            logger_.info("sequenceinfo.newsource", sourceKey_);            
            long nextExpectedSequence = (hdr.hasSequence() ? sequence + count : 0);
            sourceInfo = new SourceInfo(nextExpectedSequence, sysUptimeUTC);
            // The scratch key is copied before insertion because the next call re-initialises it.
            sourceToSourceInfoMap_.put(new SourceKey(sourceKey_), sourceInfo);
        }
        else {
            long utcDifference = 0;
            // Without uptime in the header the difference stays 0, so restart detection is off for
            // that packet.
            if (hdr.hasSysUptimeMillis()) {
                utcDifference = Math.abs(sysUptimeUTC - sourceInfo.getSysUptimeUTC());
            }
            if (hdr.hasSequence()) {
                // A boot time that moved by more than one second is treated as an exporter
                // restart: the expected sequence and the boot time are reset and no loss is
                // counted.
                if (utcDifference > 1) {
                    if (isDebugEnabled_) logger_.debug("sequenceinfo.restartdetected", sourceKey_);
                    sourceInfo.setSequence(sequence + count);
                    sourceInfo.setSysUptimeUTC(sysUptimeUTC);
                }
                else if (sourceInfo.getSequence() == sequence) {
                    // nothing lost
                    sourceInfo.addSequence(count);
                }
                else if (sourceInfo.getSequence() < sequence) {
                    // missed something or a wrap
                    
                    // If the incoming sequence number is sufficiently larger, then it is a wrap.
                    
                    long wrappedSequenceRecoveringRange = 0xffffffffL - hdr.sequenceRecoveringRange();
                    // A gap of at least 0xffffffff minus the recovering range means a packet from
                    // just before the counter wrapped; e.g. expected 5, incoming 0xfffffff0 and
                    // range 100 give a difference of 0xffffffeb, at least 0xffffff9b, so its count
                    // is recovered and the expected value stays 5.
                    long difference = sequence - sourceInfo.getSequence();
                                        
                    if (difference >= wrappedSequenceRecoveringRange) {
                        // some recovery work here only
                        recovered = count;
                        if (isDebugEnabled_) logger_.debug("sequenceinfo.wrap.recovered", new Object[] { recovered + "", sourceKey_ });
                    }
                    else {
                        // loss usually not recoverable
                        missed = difference;
                        // Ordinary gap: e.g. expected 100 and incoming 110 with count 5 count 10
                        // as missed and move the expected value to 115.
                        sourceInfo.setSequence(sequence + count);
                        if (isDebugEnabled_) logger_.debug("sequenceinfo.dropped", new Object[] { missed + "", sourceKey_ });
                    }
                            
                }
                else {
                    // The incoming sequence is behind the expected one; within the recovering
                    // range it is a late, reordered packet whose count is recovered without moving
                    // the expected value, e.g. expected 200, incoming 150 and range 100 give a
                    // difference of 50.
                    long difference = sourceInfo.getSequence() - sequence;
                    if (difference <= hdr.sequenceRecoveringRange()) {
                        // some recovery work here only
                        recovered = count;
                        if (isDebugEnabled_) logger_.debug("sequenceinfo.recovered", new Object[] { recovered + "", sourceKey_ });
                    }
                    else {
                        // Too far behind to be reordered, so it is treated as the exporter's
                        // counter wrapping; e.g. expected 0xfffffff0, incoming 3 and count 2
                        // resynchronise to 5 with nothing missed.
                        sourceInfo.setSequence(sequence + count);
                        if (isDebugEnabled_) logger_.debug("sequenceinfo.wrap", sourceKey_);
                    }
                }
            }
        }

        // Port totals use the reusable PortKey the same way; a new port gets a fresh Counts stored
        // under a copy of the key.
        portKey_.setNumber(interp.packet().getLocalPort());
        portKey_.setProtocol(interp.packet().getProtocol());
        Counts portCounts = (Counts) portToCountsMap_.get(portKey_);
        if (portCounts == null) {
            if (isDebugEnabled_) logger_.debug("sequenceinfo.port", portKey_);
            portCounts = new Counts();
            portToCountsMap_.put(new PortKey(portKey_), portCounts);
        }
        
            // Every packet adds to packets and received for both its source and its port, even
            // when it was classified as a restart, wrap or recovery.
            sourceInfo.getCounts().incrementPackets();
            portCounts.incrementPackets();
            
            sourceInfo.getCounts().addReceived(count);
            portCounts.addReceived(count);
        
        // missed and recovered stay 0 unless the sequence checks above set them, so these totals
        // grow only on gaps and late packets.
        if (missed > 0) {
            sourceInfo.getCounts().addMissed(missed);
            portCounts.addMissed(missed);
        }
        if (recovered > 0) {
            sourceInfo.getCounts().addRecovered(recovered);
            portCounts.addRecovered(recovered);
        }
        
        if (isDebugEnabled_) logger_.debug("sequenceinfo.stats", new Object[] {
            portKey_, portCounts, sourceKey_, sourceInfo });            
    }
            
    /**
     * Returns the live map, not a copy; on the singleton it changes under update(), so current()
     * gives a snapshot that stays fixed.
     */
    public Map getPortKeyToCountsMap() {
        return portToCountsMap_;
    }
    
    public Map getSourceKeyToSourceInfoMap() {
        return sourceToSourceInfoMap_;
    }
    
    /**
     * Records missed for one device between two snapshots: the sum of missed over that device's
     * sources in ending minus the same sum in starting, e.g. 30 - 10 = 20. Sources match by
     * address only, so every port, stream and source id of the device counts. Returns 0 when the
     * name does not resolve and -1 when the running total would go negative.
     */
    public static long getMissed(String deviceName, SequenceInfo starting, SequenceInfo ending) {
        long missed = 0;
        
        Set devices = null;
        if (devices == null) {
            try {
                // InetAddress.getByName takes a literal address or a host name; a failed lookup is
                // logged and leaves devices null.
                InetAddress deviceAddr = InetAddress.getByName(deviceName);
                devices = new HashSet();
                devices.add(deviceAddr);
            } catch (UnknownHostException ex) {
                logger_.warn("sequenceinfo.getmissed.baddevicename", deviceName);
            }
        }
		
        if (devices != null) {
            try {
                // for ending sequence numbers ...
                Iterator iter = ending.sourceToSourceInfoMap_.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();

                    SourceKey key = (SourceKey) entry.getKey();
                    if (devices.contains(key.getDeviceAddress())) {
                        SourceInfo value = (SourceInfo) entry.getValue();
                        missed += value.getCounts().getMissed();
                        if (missed < 0) throw new IllegalStateException();
                    }
                }

                // for starting sequence numbers ...
                iter = starting.sourceToSourceInfoMap_.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();

                    SourceKey key = (SourceKey) entry.getKey();
                    if (devices.contains(key.getDeviceAddress())) {
                        SourceInfo value = (SourceInfo) entry.getValue();
                        missed -= value.getCounts().getMissed();
                        // A starting snapshot with more misses than the ending one, for example
                        // snapshots passed in reverse order, ends here with the result -1.
                        if (missed < 0) throw new IllegalStateException();
                    }
                }                           
            }
            catch (IllegalStateException ex) { 
                missed = -1;
            } 
        }
            
        return missed;
    }

    /**
     * Copies each PortKey and its Counts, so the snapshot shares no mutable objects with the live
     * maps.
     */
    private Map portKeyToCountsMapCopy() {
        HashMap deepCopy = new HashMap();

        Iterator iter = portToCountsMap_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            PortKey portKeyCopy = new PortKey((PortKey) entry.getKey());
            Counts countsCopy = new Counts((Counts) entry.getValue());

            deepCopy.put(portKeyCopy, countsCopy);
        }

        return deepCopy;
    }
    
    /**
     * The same deep copy for sources; each SourceInfo copy also gets its own Counts.
     */
    private Map sourceKeyToSourceInfoMapCopy() {
        HashMap deepCopy = new HashMap();

        Iterator iter = sourceToSourceInfoMap_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            SourceKey sourceKeyCopy = new SourceKey((SourceKey) entry.getKey());
            SourceInfo sourceInfoCopy = new SourceInfo((SourceInfo) entry.getValue());

            deepCopy.put(sourceKeyCopy, sourceInfoCopy);
        }

        return deepCopy;
    }

    /**
     * Created on first use by instance(); every update() on the singleton lands in this one
     * object.
     */
    private static SequenceInfo instance_ = null;
    
    private final Map sourceToSourceInfoMap_;
    private final Map portToCountsMap_;
    
    private final PortKey portKey_;
    private final SourceKey sourceKey_;
    
    private final static NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(SequenceInfo.class);
    /**
     * Read once when the class loads, so a later change of log level does not switch these debug
     * messages on or off.
     */
    private final static boolean isDebugEnabled_ = logger_.isDebugEnabled();
}
