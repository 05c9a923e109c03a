/*
 * Replays UDP payloads from a pcap capture file to a UDP destination. The constructor reads the
 * 24-byte global header, takes the byte order from its magic number, sizes one reusable record
 * buffer from the header's maximum length field, and connects a datagram channel to the forwarding
 * address. start() then reads each record header and its bytes into that buffer. The nested
 * EthernetPacket, Ipv4Packet and UdpPacket constructors peel the headers off as slices over the
 * same buffer, so a parsed packet is valid only until the next record is read. Packets whose UDP
 * destination port and IPv4 source match are sent one at a time, with a pause between sends. main
 * turns command-line options into constructor arguments.
 */
package com.cisco.nm.decap.nfc.pcap;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;

public class PcapForwarder {


    private final FileChannel fileChannel;
    private final DatagramChannel fwdChannel;
    private final int pcapDstPort;
    /**
     * Not final because start() fills it from the first packet with the wanted destination port
     * when no source address was given.
     */
    private InetAddress pcapSrcAddr;
    private final ByteBuffer globalHeader = ByteBuffer.allocate(PCAP_GLOBAL_HEADER_LEN);
    private final ByteBuffer pcapPacketHeader = ByteBuffer.allocate(PCAP_PACKET_HEADER_LEN);
    /**
     * Holds one record at a time and is cleared and refilled for each one; the header and data
     * slices built by the packet classes share its content.
     */
    private final ByteBuffer packetData;

    public PcapForwarder(String fileName, int pcapDstPort, InetAddress pcapSrcAddr,
            int fwdPort, InetAddress fwdAddr)
        throws Exception {

        // initialize file access to pcap file
        try {
            fileChannel = new FileInputStream(fileName).getChannel();

            // A single read must fill all 24 header bytes; a shorter result is treated as a
            // malformed file.
            int nread = fileChannel.read(globalHeader);
            if (nread != globalHeader.capacity()) {
                throw new Exception("bad pcap file: insufficient data for pcap global header");
            }

            // determine byte order from magic number in global header
            long magic = (long)globalHeader.getInt(0) & 0xFFFFFFFFL;
            ByteOrder byteOrder;
            // The magic is read in the buffer's default big-endian order, so a file written
            // little-endian shows up as 0xD4C3B2A1, and that case selects LITTLE_ENDIAN.
            if (magic == 0xA1B2C3D4L) { // big endian
                byteOrder = ByteOrder.BIG_ENDIAN;
            } else if (magic == 0xD4C3B2A1L){ // little endian
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            } else {
                throw new Exception("bad pcap file: invalid magic number=0x"+ Long.toString(magic, 16));
            }
            // Setting the order here makes the later getInt calls, on the global header and on
            // every record header, decode fields in the file's own byte order.
            globalHeader.order(byteOrder);
            pcapPacketHeader.order(byteOrder);

            // get the maximum packet length from the global header
            int maxPacketDataLen = globalHeader.getInt(16);
            // Offset 16 of the global header is the maximum captured length per record, so this
            // buffer is sized to hold any single record's data.
            packetData = ByteBuffer.allocate(maxPacketDataLen);

        } catch (IOException ex) {
            throw new Exception("can't access file="+fileName+": "+ex, ex);
        }

        this.pcapDstPort = pcapDstPort;
        this.pcapSrcAddr = pcapSrcAddr;

        // initialize forwarding
        try {
            fwdChannel = DatagramChannel.open();
            // Connecting fixes the destination, so write() in start() can send each payload
            // without an address.
            fwdChannel.connect(new InetSocketAddress(fwdAddr, fwdPort));

        } catch (Exception ex) {
            throw new Exception("can't create forwarding socket: "+ex, ex);
        }
    }

    /**
     * Thrown when a record can't be parsed as Ethernet, IPv4 and UDP; start() logs the record and
     * skips it instead of stopping.
     */
    public static class ProtocolException extends Exception {
        public ProtocolException(String msg) {
            super(msg);
        }
    }

    /**
     * Runs until end of file and logs how many records matched out of all records read. Each
     * record is one 16-byte header followed by its captured bytes.
     */
    public void start() throws Exception {

        int packetCount = 0;
        int matchedPacketCount = 0;

        // read packets from pcap file
        while (true) {

            // read next pcap packet header
            pcapPacketHeader.clear();
            // -1 means end of file with nothing read; any other count short of 16 means a partial
            // header, which is an error.
            int nread = fileChannel.read(pcapPacketHeader);
            if (nread == -1) { // end of file
                System.out.println("all done, forwarded "+matchedPacketCount+" out of "+packetCount+" packets");
                break;
            }
            if (nread != pcapPacketHeader.capacity()) {
                throw new Exception("bad pcap file: insufficient data for pcap packet header");
            }
            packetCount++;

            // get packet length
            int includedLen = pcapPacketHeader.getInt(8);
            // Offset 8 is the number of bytes captured in the file and offset 12 the packet's
            // original length on the wire; they differ when the capture cut the packet short.
            int actualLen = pcapPacketHeader.getInt(12);
            if (includedLen != actualLen) {
                System.out.println("ignoring packet "+packetCount+": truncated in pcap data");
                // Skips the record's captured bytes, so the next header read starts at the
                // following record.
                fileChannel.position(fileChannel.position() + includedLen);
                continue;
            }

            // read pcap packet data
            packetData.clear();
            // The limit makes the read take exactly this record's bytes, leaving the file
            // positioned at the next record header.
            packetData.limit(includedLen);
            nread = fileChannel.read(packetData);
            if (nread != includedLen) {
                throw new Exception("bad pcap file: insufficient packet data, expected="+includedLen+", actual="+nread);
            }

            // strip headers
            try {
                // flip sets position to 0 and limit to the bytes just read, so parsing sees only
                // this record and not leftovers from a longer earlier one.
                packetData.flip();
                UdpPacket p = new UdpPacket(packetData);
                if (p.getDstPort() == pcapDstPort) {
                    if (pcapSrcAddr == null) {
                        // Once set here, the source stays fixed for the rest of the file, so only
                        // packets from the first matching sender are forwarded.
                        pcapSrcAddr = p.getSrcAddress();
                        System.out.println("target source address default="+pcapSrcAddr.getHostAddress());
                    }
                    if (pcapSrcAddr.equals(p.getSrcAddress())) {
                        matchedPacketCount++;

                        // forward packet
                        System.out.println("forwarding packet, length="+p.getData().limit());
                        // Sends the payload from the slice's position to its limit as one
                        // datagram. Reading the limit for the log line first doesn't move the
                        // position.
                        fwdChannel.write(p.getData());

                        Thread.sleep(500); // throttle
                    }
                }

            } catch (ProtocolException ex) {
                System.out.println("ignoring packet "+packetCount+": "+ex);
            }
        }
    }

    // classes to parse L2-4 headers

    private static int PCAP_GLOBAL_HEADER_LEN = 24;
    private static int PCAP_PACKET_HEADER_LEN = 16;

    /**
     * An Ethernet header is 6 destination bytes, 6 source bytes, then the 2-byte EtherType at
     * offset 12.
     */
    private static int ETHERNET_HEADER_LEN = 14;
    private static int ETHERTYPE_OFFSET = 12;
    private static int ETHERTYPE_IP = 0x0800;

    /**
     * Offsets within the IPv4 header; the source and destination addresses are 4 bytes each.
     */
    private static int IPV4_VERSION_AND_HEADER_LEN_OFFSET = 0;
    private static int IPV4_PROTOCOL_OFFSET = 9;
    private static int IPV4_SRC_ADDRESS_OFFSET = 12;
    private static int IPV4_DST_ADDRESS_OFFSET = 16;
    private static int IP_VERSION_4 = 4;
    private static int IP_PROTOCOL_UDP = 17;

    /**
     * A UDP header is 8 bytes: source port at 0, destination port at 2, length at 4, checksum at
     * 6.
     */
    private static int UDP_HEADER_LEN = 8;
    private static int UDP_HEADER_DST_PORT_OFFSET = 2;
    private static int UDP_HEADER_DATA_LEN_OFFSET = 4;

    /**
     * Splits a record into a 14-byte header view and a data view that starts right after it,
     * without copying. Subclasses parse the data view further.
     */
    public static class EthernetPacket {

        protected final ByteBuffer ethernetHeader;
        protected final ByteBuffer ethernetData;

        public EthernetPacket(ByteBuffer bytes) throws ProtocolException {

            try {
                // parse ethernet header
                bytes.position(0);
                // If the buffer holds fewer than 14 bytes, either the limit or the position call
                // throws IllegalArgumentException, which is turned into a ProtocolException.
                ethernetHeader = bytes.slice();
                ethernetHeader.limit(ETHERNET_HEADER_LEN);
                bytes.position(ETHERNET_HEADER_LEN);
                ethernetData = bytes.slice();

            } catch (IllegalArgumentException ex) {
                throw new ProtocolException("insufficient data length="+bytes.limit());
            }
        }

        // getters

        public int getEtherType() {
            // The mask reads the 16-bit field as unsigned, so 0x0800 compares as 2048 and not as a
            // sign-extended value.
            return (int)ethernetHeader.getShort(ETHERTYPE_OFFSET) & 0xFFFF;
        }
    }

    public static class Ipv4Packet extends EthernetPacket {

        protected final ByteBuffer ipHeader;
        protected final ByteBuffer ipData;

        public Ipv4Packet(ByteBuffer bytes)
            throws ProtocolException {

            super(bytes);

            if (getEtherType() != ETHERTYPE_IP) {
                throw new ProtocolException("not an IP packet, type=0x"+Integer.toString(getEtherType(), 16));
            }

            try {
                // parse IP v4 header
                ethernetData.position(0);
                ipHeader = ethernetData.slice();
                // The first header byte packs the version in its high nibble and the header length
                // in its low nibble. For example, 0x45 gives version 4 and 5 words.
                int ipVersion = ipHeader.get(IPV4_VERSION_AND_HEADER_LEN_OFFSET) >> 4 & 0x0F;
                if (ipVersion != IP_VERSION_4) {
                    throw new ProtocolException("unsupported IP version="+ipVersion);
                }
                // The header length is counted in 4-byte words, so 5 gives 20 bytes and the
                // options, if any, stay inside ipHeader.
                int ipHeaderLen = (ipHeader.get(IPV4_VERSION_AND_HEADER_LEN_OFFSET) & 0x0F) * 4;
                ipHeader.limit(ipHeaderLen);
                // If the header length runs past the available data, this throws
                // IllegalArgumentException, which is reported as insufficient data.
                ethernetData.position(ipHeaderLen);
                ipData = ethernetData.slice();

            } catch (IllegalArgumentException ex) {
                throw new ProtocolException("insufficient data length="+ethernetData.limit());
            }
        }

        // getters

        public int getIpProtocol() {
            // Offset 9 holds the protocol number; 17 is UDP.
            return (int)ipHeader.get(IPV4_PROTOCOL_OFFSET) & 0xFF;
        }

        public InetAddress getSrcAddress() {
            return getHeaderAddress(IPV4_SRC_ADDRESS_OFFSET);
        }

        public InetAddress getDstAddress() {
            return getHeaderAddress(IPV4_DST_ADDRESS_OFFSET);
        }

        /**
         * Moves ipHeader's position as a side effect. The other getters use absolute offsets, so
         * this doesn't affect them. getByAddress rejects only wrong lengths, and the array here is
         * always 4 bytes.
         */
        private InetAddress getHeaderAddress(int offset) {
            byte[] addrBytes = new byte[4];
            ipHeader.position(offset);
            ipHeader.get(addrBytes);
            try {
                return InetAddress.getByAddress(addrBytes);
            } catch (UnknownHostException ex) {
                // should not happen
                throw new RuntimeException("unexpected error: "+ex, ex);
            }
        }
    }

    /**
     * Checks that the IP protocol is UDP, then splits the IP data into an 8-byte header and a
     * payload bounded by the UDP length field.
     */
    public static class UdpPacket extends Ipv4Packet {

        protected final ByteBuffer udpHeader;
        protected final ByteBuffer udpData;

        public UdpPacket(ByteBuffer bytes)
            throws ProtocolException {

            super(bytes);

            if (getIpProtocol() != IP_PROTOCOL_UDP) {
                throw new ProtocolException("unsupported IP protocol="+getIpProtocol());
            }

            // parse UDP header
            if (ipData.limit() < UDP_HEADER_LEN) {
                throw new ProtocolException("insufficient data length="+ipData.limit());
            }
            ipData.position(0);
            udpHeader = ipData.slice();
            udpHeader.limit(UDP_HEADER_LEN);
            ipData.position(UDP_HEADER_LEN);
            udpData = ipData.slice();
            // The UDP length field includes the 8-byte header, e.g. a field of 108 means 100 data
            // bytes. Bytes after the UDP payload, such as Ethernet padding, are left out of the
            // data.
            int udpDataLen = ((int)udpHeader.getShort(UDP_HEADER_DATA_LEN_OFFSET) & 0xFFFF) - UDP_HEADER_LEN;
            if (udpDataLen < 0 || udpData.limit() < udpDataLen) {
                throw new ProtocolException("udp data length mismatch");
            }
            udpData.limit(udpDataLen);
        }

        // getters

        public int getDstPort() {
            // The destination port is read as an unsigned 16-bit value at offset 2, giving 1 to
            // 65535 for real ports.
            return (int)udpHeader.getShort(UDP_HEADER_DST_PORT_OFFSET) & 0xFFFF;
        }

        /**
         * Returns the shared slice itself, not a copy, so a channel write advances its position to
         * the limit.
         */
        public ByteBuffer getData() {
            return udpData;
        }
    }

    // main program

    private static void usageAndExit() {
        // Printed for any missing, unknown or invalid option, and the process then exits with
        // status 0.
        System.out.println("usage: java PcapForwarder "
            +"-file filename "
            +"-pcapdstport port "
            +"[ -pcapsrcaddr addr ] "
            +"-fwdport port "
            +"-fwdaddr addr"
        );
        System.exit(0);
    }

    public static void main(String args[]) {

        String fileName = null;
        int pcapDstPort = -1;
        InetAddress pcapSrcAddr = null;
        int fwdPort = -1;
        InetAddress fwdAddr = null;

        // parse cmdline args
        for (int i=0; i < args.length; i++) {
            // Each option consumes itself and the value after it: the i++ here plus the loop's i++
            // step through the arguments two at a time.
            String arg = args[i++];
            // An option given as the last argument has no value, so it is rejected.
            if (i >= args.length) usageAndExit();
            if (arg.equals("-file")) {
                fileName = args[i];
            } else if (arg.equals("-pcapdstport")) {
                try {
                    pcapDstPort = Integer.parseInt(args[i]);
                    if (pcapDstPort < 1 || pcapDstPort > 65535) usageAndExit();
                } catch (NumberFormatException ex) {usageAndExit();}
            } else if (arg.equals("-pcapsrcaddr")) {
                try {
                    pcapSrcAddr = InetAddress.getByName(args[i]);
                } catch (Exception ex) {usageAndExit();}
            } else if (arg.equals("-fwdport")) {
                try {
                    fwdPort = Integer.parseInt(args[i]);
                    if (fwdPort < 1 || fwdPort > 65535) usageAndExit();
                } catch (NumberFormatException ex) {usageAndExit();}
            } else if (arg.equals("-fwdaddr")) {
               try {
                    fwdAddr = InetAddress.getByName(args[i]);
                } catch (Exception ex) {usageAndExit();}
            } else {
                usageAndExit();
            }
        }
        // -pcapsrcaddr is the only option allowed to be left out; without it, start() picks the
        // source from the first packet to the target port.
        if (fileName == null || pcapDstPort < 0 || fwdPort < 0 || fwdAddr == null) {
            usageAndExit();
        }

        // start forwarding
        try {
            new PcapForwarder(fileName, pcapDstPort, pcapSrcAddr, fwdPort, fwdAddr).start();
        } catch (Exception ex) {
            System.out.println("error: "+ex);
            // Stack traces are printed only for unchecked exceptions; checked failures already
            // carry a descriptive message.
            if (ex instanceof RuntimeException) ex.printStackTrace(System.out);
            System.exit(1);
        }

        System.exit(0);
    }
}
