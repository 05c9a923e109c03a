package com.cisco.scmscm.rdr;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Convenience class to externalize an ArrayList of RDRs. All this
 * does is override the readExternal/writeExternal methods of ArrayList.
 */
public class ArrayListOfRDRS extends ArrayList<EncodedRDR> implements Externalizable
{
    private static final long ALOR_COOKIE = 2712847316L;
    private static final long ALOR_COOKIE_TS = 2712847317L;
    private long firstRDRTimeStamp = 0;
    public ArrayListOfRDRS()
    {
        super();
    }

    public ArrayListOfRDRS(Collection<EncodedRDR> c)
    {
        super(c);
    }

    public ArrayListOfRDRS(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
	 * @see java.io.Externalizable writeExternal
	 * @see java.io.Externalizable
	 * @exception  IOException  If an underlying write throws
	 *								  an IOException that exception is re-thrown
	 *								  to the calling method.
     */
    public synchronized void writeExternal(ObjectOutput writer) throws IOException
    {
		// write cookie so we will know if on disk file is bad
		
		writer.writeLong(ALOR_COOKIE_TS); 
		//write time stamp of first RDR
        int numElements = size();
		if (numElements > 0)
		{
			writer.writeLong(get(0).getTimeStampAsLong());
		}
		else
			writer.writeLong(0);
		// write # of elements
		writer.writeInt(numElements);
		// write each RDR
		for(int i = 0; i < numElements; i++)
        {
            EncodedRDR erdr = get(i);
            erdr.writeExternal(writer);
        }
    }

    /**
     * @see  java.io.Externalizable
     * @see java.io.Externalizable
     * @exception  IOException  If an underlying read throws
     *                                  an IOException that exception is re-thrown
     *                                  to the calling method.
     */
    public synchronized void readExternal(ObjectInput reader) throws IOException, ClassNotFoundException
    {
        // see if we have a cookie and what kind of cookie
        long cookie = reader.readLong();

        // the cookie with time stamp is followed by the first RDR's time stamp
        if ((cookie != ALOR_COOKIE) && (cookie != ALOR_COOKIE_TS))
            
        throw new IOException("bad cookie " + cookie);
        // if we have a time stamp, read it
        if (cookie == ALOR_COOKIE_TS)
            firstRDRTimeStamp = reader.readLong(); // value saved
        else
            firstRDRTimeStamp = 0; // not a known value
		int numElements = reader.readInt();
		// read each element
		for(int i = 0; i < numElements; i++)
        {
			EncodedRDR erdr = new EncodedRDR();
			erdr.readExternal(reader);
			this.add(i, erdr);
        }
    }

    public long getFirstRDRTimeStamp()
    {
        return firstRDRTimeStamp;
    }
    
    // read just the timestamp from OI, assume referenced at beginning of this class's data
    public static synchronized long findTimeStampFromObjectInput(ObjectInput reader) throws IOException
    {
    	  long cookie = reader.readLong();

          // the cookie with time stamp is followed by the first RDR's time stamp
          if ((cookie != ALOR_COOKIE) && (cookie != ALOR_COOKIE_TS))
          {
    	  
        	  throw new IOException("bad cookie " + cookie);
          }
          long returnTimeStamp = 0;
          // we have a cookie of some sort try to read the time stamp
          if (cookie == ALOR_COOKIE_TS)
        	  returnTimeStamp = reader.readLong();

    	  
    	  return returnTimeStamp;
    	
    }
}
