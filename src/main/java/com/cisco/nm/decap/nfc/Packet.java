package com.cisco.nm.decap.nfc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 *
 * A Packet is how we interface to the NFC code.  Besides a ByteBuffer, Packets
 *   include several other pieces of information which are helpful in processing
 *   them.  In particular, timestampMillis_ tells us when the packet was
 *   time-stamped.  Note that comparing Packets is not a sensible operation.
 */
public final class Packet implements Serializable {
    
    /**
     * buffer_ stays null with this constructor, and clear() and writeObject() both dereference it.
     */
    public Packet() {
        buffer_ = null;
    }
        
    public Packet(int bufferSize) { 
        buffer_ = ByteBuffer.allocate(bufferSize);
    }

    public void clear() { 
        addr_ = null;
        localPort_ = 0;
        streamId_ = 0;
        timestampMillis_ = 0;
        
        protocol_ = -1;
        protocolName_ = null;
        
        // Resets position and limit only; the old bytes stay in the backing array.
        buffer_.clear();
        
        isInitialized_ = false;
    }
    
    public void setDeviceAddrAndLocalPort(InetAddress addr, int localPort) { 
        addr_ = addr; 
        localPort_ = localPort; 
    }
    
    public void setStreamId(int streamId) { streamId_ = streamId; }
    
    public void setProtocol(int protocol) { protocol_ = protocol; }
    
    public void setProtocolName(String protocolName) {
        protocolName_ = protocolName;
    }
    
    public void setTimestamp(long millis) { timestampMillis_ = millis; }    

    
    public InetAddress getDeviceAddress() { return addr_; }
    
    public int getLocalPort() { return localPort_; }
    
    public int getStreamId() { return streamId_; }
    
    // inner protocol as from NDETransportProtocol
    public int getProtocol() { return protocol_; } 
    
    public String getProtocolName() {
        return protocolName_;
    }    

    // in ms since Jan 1, 1970
    public long getTimestamp() { return timestampMillis_; } 
    
    public ByteBuffer getBuffer() { return buffer_; }
    
    public boolean isInitialized() { return isInitialized_; }
    public void setInitialized(boolean isInitialized) { isInitialized_ = isInitialized; }
    
    /**
     * buffer_ is transient, so its bytes are written by hand after the default fields. This
     * rewinds the live buffer's position as a side effect. Only bytes 0..limit are written:
     * capacity 1500 and limit 120 give two ints and then 120 bytes.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        buffer_.position(0);
        s.writeInt(buffer_.capacity());
        s.writeInt(buffer_.limit());
        // Reads the backing array from index 0, so this relies on a heap buffer with no array
        // offset, which allocate() gives.
        s.write(buffer_.array(), 0, buffer_.limit());
    }
    
    /**
     * Transient fields are not restored: protocol_ comes back as -1 (unknown), and isInitialized_
     * comes back false.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // default deserialization
        s.defaultReadObject();
        protocol_ = -1;

        // non-serializable attributes
        int capacity = s.readInt();
        int limit = s.readInt();
        buffer_ = ByteBuffer.allocate(capacity);
        // Blocks until limit bytes arrive, or throws EOFException on a short stream.
        s.readFully(buffer_.array(), 0, limit);
        buffer_.limit(limit);
    }
    
    // device address
    private InetAddress addr_ = null;
    
    // local port number of this listener
    private int localPort_ = 0;  
    
    // streams can be distinguished by this number
    private int streamId_ = 0;
    
    // ms since Jan 1, 1970
    private long timestampMillis_ = 0;
    
    // inner protocol as from NDETransportProtocols
    private transient int protocol_ = -1;
    
    private String protocolName_ = null;
    
    // actual data
    private transient ByteBuffer buffer_;
    
    private transient boolean isInitialized_ = false;
}
