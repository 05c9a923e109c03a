package com.cisco.scmscm.netflow.server;

import com.cisco.nm.decap.nfc.Packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a java.util.ArrayList class containing NF objects that implements
 * the Externalizable interface, which allows the saving and restoring of
 * ArrayListOfNFS data to streams.
 */

public class ArrayListOfNFS extends ArrayList<Packet> implements
		java.io.Externalizable {

	/**
	 * Marker value put in stream to indicate version 1, which carries no
	 * timestamp.
	 */
	private static final long ALOR_COOKIE = 0xa1b2c3d4L;

	/**
	 * Marker value put in stream to indicate version 2. This version contains
	 * the timestamp of the first NF.
	 */
	private static final long ALOR_COOKIE_TS = 0xa1b2c3d5L;

	/**
	 * The timestamp of the first NetFlow in the list.
	 */
	private long firstNFTimeStamp = 0L;

	public ArrayListOfNFS() {
	}

	public ArrayListOfNFS(Collection<Packet> c) {
		super(c);
	}

	public ArrayListOfNFS(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Externalize the ArrayListOfNFS.
	 */
	public synchronized void writeExternal(java.io.ObjectOutput s)
			throws IOException {
		// The layout is always written in the version 2 form: cookie, first timestamp, element
		// count, then each packet in list order.
		s.writeLong(ALOR_COOKIE_TS);
		int numElements = size();

		/*
		 * Write the timestamp of the first NF in the list, if it's available.
		 */
		if (numElements > 0) {
			// The timestamp comes from element 0 in list order. An empty list writes 0 so that the
			// field is always present.
			s.writeLong(get(0).getTimestamp());
		} else {
			s.writeLong(0L);
		}

		s.writeInt(numElements);
		for (int i = 0; i < numElements; i++) {
			s.writeObject(get(i));
		}
	}

	/**
	 * Internalize the ArrayListOfNFS.
	 */

	public synchronized void readExternal(java.io.ObjectInput s)
			throws IOException, ClassNotFoundException {
		long cookie = s.readLong();

		// Only the two known cookies are accepted. Anything else is rejected before more of the
		// stream is read.
		if ((cookie != ALOR_COOKIE) && (cookie != ALOR_COOKIE_TS)) {
			throw new IOException("bad cookie " + cookie);

		}

		if (cookie == ALOR_COOKIE_TS) {
			firstNFTimeStamp = s.readLong();
		} else {
			firstNFTimeStamp = 0L;
		}

		int numElements = s.readInt();
		ensureCapacity(numElements);
		for (int i = 0; i < numElements; i++) {
			Packet packet = (Packet) s.readObject();

			// Packets go to positions 0 to n-1, so any elements already in the list end up after
			// the ones read here.
			add(i, packet);
		}
	}

	/**
	 * Gets the timestamp of the first NetFlow in the object.
	 * 
	 * @return The timestamp of the first NetFlow; zero if the stream carried
	 *         no timestamp.
	 */

	public long getFirstNFTimeStamp() {

		return firstNFTimeStamp;
	}

	/**
	 * Reads the timestamp of the first netflow packet from the ObjectInput
	 * without de-serializing the whole list.
	 * 
	 * @param s
	 *            The ObjectInput to read.
	 * @return The timestamp of the first netflow packet in the ObjectInput
	 *         stream, or 0 if the stream carries no timestamp.
	 */

	public static synchronized long findTimeStampFromObjectInput(
			java.io.ObjectInput s) throws IOException {
		long result;

		// Reads and consumes the cookie and, for version 2, the timestamp. The stream is left just
		// past them.
		long cookie = s.readLong();

		if ((cookie != ALOR_COOKIE) && (cookie != ALOR_COOKIE_TS)) {
			throw new IOException("bad cookie " + cookie);

		}

		/* Only the version 2 format carries the timestamp. */
		if (cookie == ALOR_COOKIE_TS) {
			result = s.readLong();
		} else {
			result = 0L;
		}

		return result;
	}

}
