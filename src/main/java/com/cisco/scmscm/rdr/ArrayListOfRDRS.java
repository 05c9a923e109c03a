package com.cisco.scmscm.rdr;

import java.io.Externalizable;
import java.io.IOException;
import java.util.Collection;

/**
 * A list of <code>EncodedRDR</code>s that can be externalized.
 */
public class ArrayListOfRDRS extends java.util.ArrayList<EncodedRDR> implements Externalizable {
    
    // the codes for AL of RDRS; the _TS code is followed by the first RDR's timestamp.
    // both codes are accepted when reading.
    private final static long ALOR_COOKIE = 2712847316L;
    private final static long ALOR_COOKIE_TS = 2712847317L; 
    private long firstRDRTimeStamp = 0; // the first RDRs timestamp
    
    /**
     * The default <code>ArrayListOfRDRS</code> constructor.
     */
    public ArrayListOfRDRS() {
    }
    
    /**
     * The <code>Collection</code> constructor
     *
     * @param  c Collection of <code>EncodedRDRS</code>
     */
    public ArrayListOfRDRS(Collection<EncodedRDR> c) {
        super(c);
    }
    
    /**
     * Creates an <code>ArrayListOfRDRS</code> instance.
     *
     * @param initialCapacity the initial capacity of the list
     */
    public ArrayListOfRDRS(int initialCapacity) {
        super(initialCapacity);
    }
    
    /**
     * Writes the cookie, the first RDR's timestamp (0 if empty), the count and the RDRs.
     * @param s java.io.ObjectOutput
     */
    public synchronized void writeExternal(java.io.ObjectOutput s) throws IOException {
        
        s.writeLong(ALOR_COOKIE_TS);
        int numElements = size();
        if (numElements > 0) {
            s.writeLong(get(0).getTimeStampAsLong());
        } else {
            s.writeLong(0);
        }
        s.writeInt(numElements);
        for (int i = 0; i < numElements; i++) {
            get(i).writeExternal(s);
        }
    }
    
    /**
     * Reads a list written with either cookie.
     * @param s java.io.ObjectInput
     */
    public synchronized void readExternal(java.io.ObjectInput s) throws IOException, ClassNotFoundException {
        long cookie = s.readLong();
        if ((cookie != ALOR_COOKIE) && (cookie != ALOR_COOKIE_TS)) {
            throw new IOException("bad cookie " + cookie);
        }
        if(cookie == ALOR_COOKIE_TS) {
            firstRDRTimeStamp = s.readLong();
        } else {
            firstRDRTimeStamp = 0;
        }
        int numElements = s.readInt();
        for (int i = 0; i < numElements; i++) {
            EncodedRDR erdr = new EncodedRDR();
            erdr.readExternal(s);
            add(i, erdr);
        }
    }
    
    public long getFirstRDRTimeStamp() {
        return firstRDRTimeStamp; 
    }
    
    public synchronized static long findTimeStampFromObjectInput(java.io.ObjectInput s) throws IOException {
        long result;
        long cookie = s.readLong();
        if ((cookie != ALOR_COOKIE) && (cookie != ALOR_COOKIE_TS)) {
            throw new IOException("bad cookie " + cookie);
        }
        if(cookie == ALOR_COOKIE_TS) {
            result = s.readLong();
        } else {
            result = 0;
        }
        return result; 
    }
}
