package com.cisco.scmscm.adapters.topper.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Overloads ObjectOutputStream to ensure that a reading thread can 
 * tell if the stream is a period aware data. When using this constructor,
 * use a corresponding PeriodAwareObjectInputStream instance to read the stream.
 * 
 * Each constructor that takes an underlying stream calls init() to write the
 * identification information to that stream.
 * @see com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream
 */
public class PeriodAwareObjectOutputStream extends ObjectOutputStream {
	
	/**
	 * Creation period initialized to zero
	 */
	public int creationPeriodIndex = 0;
	
	/**
	 * The object being saved to disk contains a list of packages as integers
	 * by period index, this is passed to the constructor and then subsequently
	 * written to disk in init()
	 */
	public Map<Integer, List<Integer>> packageList = null;
	
	/**
	 * The identification is written during construction, so the period and map must be assigned
	 * before init() runs. Changing the fields afterwards does not alter what is already in the
	 * stream.
	 */
	public  PeriodAwareObjectOutputStream(OutputStream out, int period) throws IOException {
		super(out);
		creationPeriodIndex = period;
		init();
	}
	
	public PeriodAwareObjectOutputStream(OutputStream out, int period, Map<Integer, List<Integer>> pkgList) throws IOException {
		super(out);
		creationPeriodIndex = period;
		// pkgList may be null. writeObject then records a null, and the reader returns it from
		// getPackageList().
		packageList = pkgList;
		init();
	}
	
	/**
	 * Writes period index 0 and a null package map.
	 */
	public  PeriodAwareObjectOutputStream(OutputStream out) throws IOException {
		super(out);
		init();
	}
	
	public PeriodAwareObjectOutputStream() throws IOException, SecurityException {
		super();
	}
	
	public int getCreationPeriodIndex() {
		return creationPeriodIndex;
	}
	/**
	 * Returns the packageList(Map) of package ids by periods
	 * @return
	 */
	public Map<Integer, List<Integer>> getPackageList() {
		return packageList;
	}

	/**
	 * Private method called when instantiating an instance of this class. Writes
	 * a stream initiation magic followed by a period index and the map of packages for that period
	 */
	private void init() throws IOException {
		// Write the magic number
		writeLong(91828374L);
		
		// Write the creation period index
        writeInt(creationPeriodIndex);
        
        // Write the Map containing the list of package and their creation period to this stream
        writeObject(packageList);
		
	}

}
