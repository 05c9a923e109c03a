package com.cisco.scmscm.adapters.topper.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.Map;

/**
 * Overloads construction of ObjectInputStream to establish
 * identification. Throws StreamCorruptedException if can't
 * verify the stream identification. When using this
 * constructor, use a corresponding PeriodAwareObjectOutputStream
 * instance to write the stream.
 * 
 * The identification information holds the creation period index
 * and the package map of the object being read from disk.
 * 
 * @see com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream
 */
public class PeriodAwareObjectInputStream extends ObjectInputStream {
	
	/**
	 * Creation period for this instance, read in verifyAndInit()
	 */
	public int creationPeriodIndex;
	
	
	 /**
     * The object being read contains a list of packages(as integers) by period
     * index, this gets initialized in verifyAndInit() 
     */
	public Map<Integer, List<Integer>> packageList = null;
	/**
	 * Reads the serialization header first, then the identification. The cookie, period index and
	 * map must follow in the same order PeriodAwareObjectOutputStream.init() writes them, or
	 * construction fails.
	 */
	public  PeriodAwareObjectInputStream(InputStream in) throws IOException, StreamCorruptedException, ClassNotFoundException {
		super(in);
		verifyAndInit();
	}
	
	public PeriodAwareObjectInputStream() throws IOException, SecurityException, ClassNotFoundException {
		super();
	}
	
	private void verifyAndInit() throws IOException, StreamCorruptedException, ClassNotFoundException {
		
		// First read a long cookie. If it doesn't match the expected value,
        // throw a StreamCorruptedException.
		long cookie = readLong();
        // This value must equal the one PeriodAwareObjectOutputStream writes. Changing either side
        // alone makes every stored stream unreadable.
        if (cookie != 91828374L) {
            throw new StreamCorruptedException("Cookie Mistmatch");
        }
        creationPeriodIndex = readInt();
        // The cast is unchecked, so any Map passes here and wrong element types only show up when
        // used. This is null when the writer used a constructor without a package map.
        packageList = (Map<Integer, List<Integer>>) readObject();
	}

	public int getCreationPeriodIndex() {
		return creationPeriodIndex;
	}
	
	/**
	 * @return: get the map containing the package time stamps at the time it was saved
	 */
	public Map<Integer, List<Integer>> getPackageList() {
		return packageList;
	}

}
