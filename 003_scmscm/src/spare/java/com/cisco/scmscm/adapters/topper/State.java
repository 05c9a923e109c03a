/*
 * Saves and restores the adapter's state across a shutdown. loadFromCurrent copies settings and
 * the stats collection from TAAdapter's static fields, and saveToFile serializes this object
 * through a PeriodAwareObjectOutputStream that also carries a period index and a package list map.
 * On startup, loadFromFile reads the object back and checks each setting against the current
 * TAAdapter values. It deletes the file only if every check passes, then copies the fields in.
 * saveToCurrent then hands allStats and packageListMap back to TAAdapter.
 */
package com.cisco.scmscm.adapters.topper;

import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectInputStream;
import com.cisco.scmscm.adapters.topper.io.PeriodAwareObjectOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// This class is used for Saving & Restoring internal state at shutdown time (of
// TA Adapter)
class State implements Serializable {
	/**
	 * A fixed value, so a file written by one build of this class can be read by another as long
	 * as the fields stay compatible; a mismatch makes readObject throw, which loadFromFile reports
	 * as an IOException.
	 */
	private static final long serialVersionUID = 7119298383981504066L;

	// the following are part of state we are saving to external file...
	protected long creationTimeMill;
	/**
	 * Set only in saveToFile. loadFromFile compares it with the index the stream itself carries.
	 */
	protected int creationPeriodIndex;
	protected int stateFileVersion;
	protected int numMetrics;
	protected int numServices;
	protected int allServicesIndex;
	protected int numPeriods;
	protected String timeBase;
	protected int[] aggLengths;
	protected int peakAggIndex;
	protected boolean peakAggEnabled;
	protected boolean peakCumulativeEnabled;
	protected int[] numTopEntriesArr;
	/**
	 * Serialized as part of this object, so it is written and read in the same
	 * writeObject/readObject call as the settings.
	 */
	protected SubStatsCollection allStats;
	protected boolean peakAggCompleted;
	protected boolean aggPackageLevel;
	protected int allPackagesIndex;
	protected int numOfPackages;
	/**
	 * After a load, this holds the map read by the stream, not the one serialized inside the
	 * object.
	 */
	protected Map<Integer,List<Integer>> packageListMap;
	
	// =======================================================

	public static void deleteSavedState() {
		// A missing file is only logged, and so is a failed delete (as a warning). Neither case
		// throws.
		File stateFileHandle = new File(TAAdapter.adapterDir,
				TAAdapter.stateFileName);
		if (!stateFileHandle.exists()) {
			TAAdapter.talogcat.debug("deleteSavedState(): no state file to delete");
		} else {
			if (stateFileHandle.delete())
				TAAdapter.talogcat.debug("deleteSavedState(): state file deleted successfully");
			else
				TAAdapter.talogcat.warn("deleteSavedState(): problem deleting state file");
		}
	}

	// =======================================================

	public void loadFromCurrent(long curTimeMill) {
		// Assignment copies references, so allStats, aggLengths, numTopEntriesArr and
		// packageListMap are the same objects TAAdapter holds. creationPeriodIndex is left for
		// saveToFile to set.
		this.creationTimeMill = curTimeMill;
		// These two constants must equal the literals that loadFromFile checks; if one is changed
		// without the other, every saved file is rejected.
		this.stateFileVersion = 11;
		this.numMetrics = 5;
		this.numServices = TAAdapter.numServices;
		this.numPeriods = TAAdapter.numPeriods;
		this.allServicesIndex = TAAdapter.allServicesIndex;
		this.timeBase = TAAdapter.timeBase;
		this.allStats = TAAdapter.allStats;
		this.aggLengths = TAAdapter.aggLengths;
		this.numTopEntriesArr = TAAdapter.numTopEntriesArr;
		this.peakAggEnabled = TAAdapter.aggEnabled;
		this.peakAggIndex = TAAdapter.peakAggrIndex;
		this.peakAggCompleted = TAAdapter.peakAggCompleted;
		this.peakCumulativeEnabled = TAAdapter.peakCumulativeEnabled;
		this.aggPackageLevel = TAAdapter.aggPackageLevel;
		this.allPackagesIndex = TAAdapter.allPackagesIndex;
		this.numOfPackages = TAAdapter.numOfPackages;
		this.packageListMap = TAAdapter.packageListMap;
	}

	/**
	 * Returns false when no file exists and true on success. Any other problem throws IOException,
	 * and a file rejected before the delete step is left on disk.
	 */
	public boolean loadFromFile() throws IOException {

		long startTime = System.currentTimeMillis();
		boolean fileLoaded = false;
		PeriodAwareObjectInputStream in = null;
		State s = null;
		// look for state file -- file with TA state at last shutdown
		File stateFileHandle = null;
		stateFileHandle = new File(TAAdapter.adapterDir, TAAdapter.stateFileName);
		
		// No saved state...
		if (!stateFileHandle.exists()) {
			TAAdapter.talogcat.debug("loadFromFile(): no state file (this is ok)");
			return false;
		}

		// This is a saved state...
		FileInputStream fileIn = null;
		// Any failure while opening or reading is logged, the raw file stream is closed, and the
		// failure is rethrown as an IOException, so callers only ever see IOException.
		try {
			fileIn = new FileInputStream(stateFileHandle);
			in = new PeriodAwareObjectInputStream(fileIn);
			s = (State) in.readObject();
			fileLoaded = true;
		} catch (Exception e) {
			TAAdapter.talogcat.error("loadFromFile(): caught Exception", e);
			if (fileIn != null) {
				try { fileIn.close(); } catch (IOException ce) { }
			}
			throw new IOException("deserialization problem " + e);
		}
		// creation period Index should be same as in stream
		if (s.creationPeriodIndex != in.getCreationPeriodIndex()) {
			in.close();
			// The two indexes must agree because each record's per-period data is stored only for
			// periods after the stream's index.
			throw new IOException("Could not load state file - creationPeriodIndex mismatch between stream and saved state, stream is " + 
					in.getCreationPeriodIndex() + ", saved is " + s.creationPeriodIndex);
		}
		in.close();

		if (!fileLoaded)
			throw new IOException("Could not load state file");

		// Is it of same version?
		if (s.stateFileVersion != 11)
			throw new IOException(
					"Could not load state file - stateFileVersion mismatch");
		// Is it for same number of services?
		if (s.numServices != TAAdapter.numServices)
			throw new IOException(
					"Could not load state file - numServices mismatch");
		// Fixed at 5 because the per-subscriber stats are read and written over metrics 0 to 4.
		if (s.numMetrics != 5)
			throw new IOException(
					"Could not load state file - numMetrics mismatch");
		if (s.numPeriods != TAAdapter.numPeriods)
			throw new IOException(
					"Could not load state file - numPeriods mismatch");
		if (s.allServicesIndex != TAAdapter.allServicesIndex)
			throw new IOException(
					"Could not load state file - allServicesIndex mismatch");
		if (!s.timeBase.equals(TAAdapter.timeBase))
			throw new IOException(
					"Could not load state file - timeBase mismatch");
		if (!Arrays.equals(s.numTopEntriesArr, TAAdapter.numTopEntriesArr))
			throw new IOException(
					"Could not load state file - numTopEntriesArr mismatch");
		// The length is compared first so that a change in the number of aggregation periods gets
		// its own message before the element-by-element comparison.
		if (s.aggLengths.length != TAAdapter.aggLengths.length)
			throw new IOException(
					"Could not load state file - size of aggLengths mismatch");
		if (!Arrays.equals(s.aggLengths, TAAdapter.aggLengths))
			throw new IOException(
					"Could not load state file - aggLengths mismatch");
		if (s.peakAggEnabled != TAAdapter.aggEnabled)
			throw new IOException(
					"Could not load state file - peak enable mismatch");
		if (s.peakAggIndex != TAAdapter.peakAggrIndex)
			throw new IOException(
					"Could not load state file - Peak AggIndex mismatch");
		if (s.peakCumulativeEnabled != TAAdapter.peakCumulativeEnabled)
			throw new IOException(
					"Could not load state file - Peak Cumulative mismatch");
		if (s.aggPackageLevel != TAAdapter.aggPackageLevel)
			throw new IOException(
					"Could not load state file - Package Level aggregation mismatch");
		if (s.allPackagesIndex != TAAdapter.allPackagesIndex)
			throw new IOException(
					"Could not load state file - ALl Package Index mismatch");
		if (s.numOfPackages != TAAdapter.numOfPackages)
			throw new IOException(
					"Could not load state file -Total nu,ber of packages mismatch");

		// delete the file
		if (!stateFileHandle.delete())
			throw new IOException(
					"Could not delete existing state file after reading it");

		// getting here - all is good, let's restore this info....
		this.creationTimeMill = s.creationTimeMill;
		// Fields are copied only after every check and the deletion succeed, so a rejected file
		// leaves this object unchanged.
		this.creationPeriodIndex = s.creationPeriodIndex;
		this.stateFileVersion = s.stateFileVersion;
		this.numServices = s.numServices;
		this.numMetrics = s.numMetrics;
		this.numPeriods = s.numPeriods;
		this.allServicesIndex = s.allServicesIndex;
		this.timeBase = s.timeBase;
		this.aggLengths = s.aggLengths;
		this.allStats = s.allStats;
		this.numTopEntriesArr = s.numTopEntriesArr;
		this.peakAggEnabled = s.peakAggEnabled;
		this.peakAggIndex = s.peakAggIndex;
		this.peakAggCompleted = s.peakAggCompleted;
		this.peakCumulativeEnabled = s.peakCumulativeEnabled;
		this.aggPackageLevel = s.aggPackageLevel;
		this.allPackagesIndex = s.allPackagesIndex;
		this.numOfPackages = s.numOfPackages;
		// Taken from the stream, which holds the package list map it was written with.
		this.packageListMap = in.packageList;
		
		TAAdapter.talogcat.debug("packageListMap : "+packageListMap);
		

		// Integer division truncates to whole seconds; for example, 1999 ms is logged as 1.
		TAAdapter.talogcat.debug("State.load(): Bench - loading took "
				+ (System.currentTimeMillis() - startTime) / 1000
				+ " seconds");

		return true;

	}

	/**
	 * Only these two fields are pushed back, since loadFromFile has already required the other
	 * settings to equal TAAdapter's current values.
	 */
	public void saveToCurrent() {
		// save internal state of adapter to "current"
		TAAdapter.allStats = this.allStats;
		TAAdapter.packageListMap = this.packageListMap;
	}

	/**
	 * Sets creationPeriodIndex before writing so the serialized field matches the index in the
	 * stream that loadFromFile compares it with. Any existing file is overwritten, and I/O errors
	 * are logged rather than thrown.
	 */
	public void saveToFile(int aggPeriodIndex, Map<Integer, List<Integer>> packageListMap) {

		long startTime = System.currentTimeMillis();
		this.creationPeriodIndex = aggPeriodIndex;
		try {
			PeriodAwareObjectOutputStream out = new PeriodAwareObjectOutputStream(
					new FileOutputStream(new File(TAAdapter.adapterDir,
							TAAdapter.stateFileName)), aggPeriodIndex, packageListMap);
			// The inner finally closes the stream whether writeObject succeeds or throws.
			try {
				out.writeObject(this);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			TAAdapter.talogcat.error("State.save(): caught FileNotFoundException",
					e);
		} catch (IOException e) {
			TAAdapter.talogcat.error("State.save(): caught IOException", e);
		}
		TAAdapter.talogcat.debug("State.save(): Bench - saving took "
				+ (System.currentTimeMillis() - startTime) / 1000
				+ " seconds");
	}
}
