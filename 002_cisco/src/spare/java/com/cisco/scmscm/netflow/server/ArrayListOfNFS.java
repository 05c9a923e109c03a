package com.cisco.scmscm.netflow.server;

import com.cisco.nm.decap.nfc.Packet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <code>ArrayListOfNFS</code> is an <code>ArrayList</code> of netflow
 * <code>Packet</code> objects.
 * 
 * Implements <code>Externalizable</code> using <code>synchronized</code> to
 * ensure thread safety.
 */
public class ArrayListOfNFS extends ArrayList<Packet> implements Externalizable
{
  /**
   * We use a cookie
   * to ensure integrity during serialization.
   */
  private static final long ALOR_COOKIE = 2712847316L;
  
  /**
   * Marks the layout with a timestamp long after the cookie; ALOR_COOKIE marks the layout without
   * it, and readers accept both.
   */
  private static final long ALOR_COOKIE_TS = 2712847317L;

  /**
   * The first netflow time stamp of the array of netflow object.
   */
  private long firstNFTimeStamp = 0;
  
  /**
   * Default constructor (for <code>Externalizable</code>)
   */
  public ArrayListOfNFS()
  {
    super();
  }
  
  /**
   * Creates an ArrayList containing the elements of the specified collection.
   * 
   * @param c Collection<Packet> whose elements are to be added to the new ArrayList
   */
  public ArrayListOfNFS(Collection<Packet> c)
  {
    super(c);
  }
  
  /**
   * Creates an empty ArrayList with the specified initial capacity.
   * 
   * @param initialCapacity int the capacity of the ArrayList
   */
  public ArrayListOfNFS(int initialCapacity)
  {
    super(initialCapacity);
  }

  /**
   * Synchronized to ensure thread safety on write.
   * 
   * Writes this ArrayList instance of Packet() to an ObjectOutput.
   * 
   * @serialData A long cookie, a long time stamp of the first Packet (0 if empty),
   * an int with the current size of the ArrayList, followed by Packet() objects, one by one. 
   * 
   * @param s Object that implements ObjectOutputStream
   * @exception IOException Passthrough for Object Output Stream method calls
   */
  public synchronized void writeExternal(ObjectOutput s)
    throws IOException
  {
    // Always writes the timestamped layout: cookie, timestamp, element count, then the elements.
    s.writeLong(ALOR_COOKIE_TS);
    
    // Write out element count so we know how many times to read on deserialization.
    int numElements = size();
	// The header timestamp is taken from the first packet, not from firstNFTimeStamp; an empty
	// list writes 0, the same value the older layout reads as.
	if (numElements > 0)
      s.writeLong(get(0).getTimestamp());
    else
      s.writeLong(0);
    s.writeInt(numElements);

    for (int i = 0; i < numElements; i++)
    {
      s.writeObject(get(i));
    }
  }
  
  /**
   * Synchronized to ensure thread safety on read.
   * 
   * Deserializes.  Converts an ObjectInputStream back to an instance of
   * ArrayListOfNFS, reading back in elements one at a time.
   * 
   * @param s ObjectInputStream -- stream dumped from ArrayList with writeExternal
   * @exception IOException Passthrough for Object Input Stream method calls
   * @exception ClassNotFoundException Class for Packet not found during invocation of readObject()
   */
  public synchronized void readExternal(ObjectInput s)
    throws IOException, ClassNotFoundException
  {
    long cookie = s.readLong();
    // Any other leading long is rejected before anything else is read.
    if (cookie != ALOR_COOKIE && cookie != ALOR_COOKIE_TS)
      throw new IOException("bad cookie " + cookie);
    if (cookie == ALOR_COOKIE_TS)
      firstNFTimeStamp = s.readLong();
    else
      firstNFTimeStamp = 0;
    
    // Read in all elements in next area.
    int numElements = s.readInt();
    // Pre-sizing avoids repeated growth; a negative count leaves the list unchanged because the
    // loop does not run.
    ensureCapacity(numElements);

    for (int i = 0; i < numElements; i++)
    {
      Packet packet = (Packet) s.readObject();
      // Inserting at index i keeps stream order only when the list starts empty.
      add(i, packet);
    }
  }

  /**
   * @return the first netflow time stamp of the array of netflow object.
   */
  public long getFirstNFTimeStamp() {
    return firstNFTimeStamp;
  }
  
  /**
   * Reads just the cookie and timestamp, leaving the stream at the element count, so a caller can
   * learn the timestamp without reading any packets.
   */
  public static synchronized long findTimeStampFromObjectInput(ObjectInput s)
    throws IOException
  {
    long result;
    // do in-order deserialization of ObjectInput
    long cookie = s.readLong();
    if (cookie != ALOR_COOKIE && cookie != ALOR_COOKIE_TS)
      throw new IOException("bad cookie " + cookie);
    if (cookie == ALOR_COOKIE_TS)
      result = s.readLong();
    else
      result = 0;
    return result;

  }
  
}
