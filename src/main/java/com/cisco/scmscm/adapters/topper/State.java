/*
 * Saves and restores the adapter's accumulated statistics across restarts through a single
 * serialized state file. loadFromCurrent snapshots TAAdapter's static settings and statistics into
 * a State. saveToFile then stamps that State with the current aggregation period and serializes it
 * through a period-aware stream, together with the package lists. On start-up, loadFromFile reads
 * the file and rejects it unless every recorded configuration value matches TAAdapter's current
 * one; it then deletes the file and copies the saved values into this instance. saveToCurrent
 * hands the statistics and package lists back to TAAdapter, and deleteSavedState discards a stale
 * file.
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

/**
 * The configuration fields act as a fingerprint that loadFromFile compares with TAAdapter, while
 * allStats and packageListMap carry the data being preserved.
 */
class State implements Serializable {

  /**
   * Changing this value makes existing state files unreadable: readObject throws, and loadFromFile
   * turns that into an IOException.
   */
  private static final long serialVersionUID = 7119298383981504066L;
  protected long creationTimeMill;
  /**
   * Set only by saveToFile, just before serialization; loadFromFile requires it to equal the
   * period index recorded by the stream itself.
   */
  protected int creationPeriodIndex;
  /**
   * loadFromCurrent always writes 11 and loadFromFile rejects any other value, so both places must
   * change together.
   */
  protected int stateFileVersion;
  protected int numServices;
  /**
   * Fixed at 5, matching the five metrics the CSV dump iterates over, and checked on load like
   * stateFileVersion.
   */
  protected int numMetrics;
  protected int numPeriods;
  protected int allServicesIndex;
  protected String timeBase;
  protected int[] aggLengths; // array of aggregation lengths in minutes
  protected SubStatsCollection allStats;
  protected int[] numTopEntriesArr;
  protected boolean peakAggEnabled;
  protected int peakAggIndex;
  protected boolean peakAggCompleted;
  protected boolean peakCumulativeEnabled;
  protected boolean aggPackageLevel;
  protected int allPackagesIndex;
  /**
   * On load this is taken from the stream's package list, not from the deserialized State.
   */
  protected Map<Integer, List<Integer>> packageListMap;
  protected int numOfPackages;
  protected List<Integer> ipTypes;
  protected int allIpTypesIndex;
  protected int numOfIpTypes;
  protected boolean aggIpTypeLevel;
  protected boolean allPkgAgg;
  protected boolean dbIsActive;
  protected int num_threads;

  /**
   * Deletes the state file, if present.
   */
  public static void deleteSavedState() {
    // Failures are only logged, never thrown, so callers cannot tell whether the file is actually
    // gone.
    File stateFileHandle = new File(TAAdapter.adapterDir, TAAdapter.stateFileName);
    if (!stateFileHandle.exists()) {
      TAAdapter.talogcat.debug("deleteSavedState(): no state file to delete");
    } else {
      if (stateFileHandle.delete()) {
        TAAdapter.talogcat.debug("deleteSavedState(): state file deleted successfully");
      } else {
        TAAdapter.talogcat.warn("deleteSavedState(): problem deleting state file");
      }
    }
  }

  /**
   * Loads State object values from current static data in TAAdapter.
   * 
   * @param curTimeMill creation time of this state
   */
  public void loadFromCurrent(long curTimeMill) {
    creationTimeMill = curTimeMill;
    // These two constants must stay in step with the checks in loadFromFile.
    stateFileVersion = 11;
    numMetrics = 5;
    numServices = TAAdapter.numServices;
    numPeriods = TAAdapter.numPeriods;
    allServicesIndex = TAAdapter.allServicesIndex;
    timeBase = TAAdapter.timeBase;
    // References are assigned, not copied, so this State shares allStats, the arrays, the lists
    // and the map with TAAdapter; whatever they hold when saveToFile runs is what gets written.
    allStats = TAAdapter.allStats;
    aggLengths = TAAdapter.aggLengths;
    numTopEntriesArr = TAAdapter.numTopEntriesArr;
    peakAggEnabled = TAAdapter.aggEnabled;
    peakAggIndex = TAAdapter.peakAggrIndex;
    peakAggCompleted = TAAdapter.peakAggCompleted;
    peakCumulativeEnabled = TAAdapter.peakCumulativeEnabled;
    aggPackageLevel = TAAdapter.aggPackageLevel;
    allPackagesIndex = TAAdapter.allPackagesIndex;
    numOfPackages = TAAdapter.numOfPackages;
    packageListMap = TAAdapter.packageListMap;
    ipTypes = TAAdapter.ipTypes;
    allIpTypesIndex = TAAdapter.allIpTypesIndex;
    numOfIpTypes = TAAdapter.numOfIpTypes;
    aggIpTypeLevel = TAAdapter.aggIpTypeLevel;
    allPkgAgg = TAAdapter.allPkgAgg;
    dbIsActive = TAAdapter.dbIsActive;
    num_threads = TAAdapter.num_threads;
  }

  /**
   * Checks for existence of the adapter activity state file. If file exists, checks all of its invariant parameters, and if all is ok, loads TAAdapter data from it. Subsequently, deletes the state file
   * to guarantee its single use.
   * 
   * @return true if state file was loaded successfully.
   * @throws IOException if the state file cannot be read, does not match the current configuration or cannot be deleted
   */
  public boolean loadFromFile() throws IOException {
    long startTime = System.currentTimeMillis();
    boolean fileLoaded = false;
    State savedState = null;
    PeriodAwareObjectInputStream in = null;
    File stateFileHandle = new File(TAAdapter.adapterDir, TAAdapter.stateFileName);
    // A missing file is the only case that returns false; every other failure throws.
    if (!stateFileHandle.exists()) {
      TAAdapter.talogcat.debug("loadFromFile(): no state file (this is ok)");
      return false;
    } else {
      FileInputStream fileIn = null;
      try {
        fileIn = new FileInputStream(stateFileHandle);
        in = new PeriodAwareObjectInputStream(fileIn);
        // Any exception here is rethrown as an IOException after the file is closed, including a
        // ClassCastException from this cast or an InvalidClassException from a changed
        // serialVersionUID.
        savedState = (State) in.readObject();
        fileLoaded = true;
      } catch (Exception e) {
        TAAdapter.talogcat.error("loadFromFile(): caught Exception", e);
        if (fileIn != null) {
          try { fileIn.close(); } catch (IOException ce) { }
        }
        throw new IOException("deserialization problem " + e);
      }
      // WARNING: this has to be done after readObject() is called!!
      if (savedState.creationPeriodIndex != in.getCreationPeriodIndex()) {
        in.close();
        throw new IOException("Could not load state file - creationPeriodIndex mismatch between stream and saved state, stream is "
        		+ in.getCreationPeriodIndex() + ", saved is " + savedState.creationPeriodIndex);
      }
      in.close();
    }
    if (!fileLoaded) {
      throw new IOException("Could not load state file");
    }
    // Each check below compares the file's configuration with TAAdapter's current settings. The
    // first mismatch throws and the file is not deleted, so it stays until deleteSavedState or a
    // successful load removes it.
    if (savedState.stateFileVersion != 11) {
      throw new IOException("Could not load state file - stateFileVersion mismatch");
    }
    if (savedState.numServices != TAAdapter.numServices) {
      throw new IOException("Could not load state file - numServices mismatch");
    }
    if (savedState.numMetrics != 5) {
      throw new IOException("Could not load state file - numMetrics mismatch");
    }
    if (savedState.numPeriods != TAAdapter.numPeriods) {
      throw new IOException("Could not load state file - numPeriods mismatch");
    }
    if (savedState.allServicesIndex != TAAdapter.allServicesIndex) {
      throw new IOException("Could not load state file - allServicesIndex mismatch");
    }
    if (!savedState.timeBase.equals(TAAdapter.timeBase)) {
      throw new IOException("Could not load state file - timeBase mismatch");
    }
    if (!Arrays.equals(savedState.numTopEntriesArr, TAAdapter.numTopEntriesArr)) {
      throw new IOException("Could not load state file - numTopEntriesArr mismatch");
    }
    // Checking the length first only yields a more specific message; Arrays.equals in the next
    // check would also fail on different lengths.
    if (savedState.aggLengths.length != TAAdapter.aggLengths.length) {
      throw new IOException("Could not load state file - size of aggLengths mismatch");
    }
    // check whether the values are equal
    if (!Arrays.equals(savedState.aggLengths, TAAdapter.aggLengths)) {
      throw new IOException("Could not load state file - aggLengths mismatch");
    }
    // peak Aggregation enabled mismatch 		
    if (savedState.peakAggEnabled != TAAdapter.aggEnabled) {
      throw new IOException("Could not load state file - peak enable mismatch");
    }
    // peak Aggregation Index mismatch 		
    if (savedState.peakAggIndex != TAAdapter.peakAggrIndex) {
      throw new IOException("Could not load state file - Peak AggIndex mismatch");
    }
    // peak Cumulative mismatch 
    if (savedState.peakCumulativeEnabled != TAAdapter.peakCumulativeEnabled) {
      throw new IOException("Could not load state file - Peak Cumulative mismatch");
    }
    // package level aggregation mismatch
    if (savedState.aggPackageLevel != TAAdapter.aggPackageLevel) {
      throw new IOException("Could not load state file - Package Level aggregation mismatch");
    }
    // all packages index mismatch
    if (savedState.allPackagesIndex != TAAdapter.allPackagesIndex) {
      throw new IOException("Could not load state file - ALl Package Index mismatch");
    }
    // Total Number of Packages mismatch 
    if (savedState.numOfPackages != TAAdapter.numOfPackages) {
      throw new IOException("Could not load state file -Total number of packages mismatch");
    }
    //Aggreagtion ip type level agg enable
    if (savedState.aggIpTypeLevel != TAAdapter.aggIpTypeLevel) {
      throw new IOException("Could not load state file -Aggreagtion ip tpye level mismacth");
    }
    //IP types agg enable
    if (!Arrays.equals(savedState.ipTypes.toArray(), TAAdapter.ipTypes.toArray())) {
      throw new IOException("Could not load state file - Ip types mismatch");
    }
    //allPkg agg enable
    if (savedState.allPkgAgg != TAAdapter.allPkgAgg) {
      throw new IOException("Could not load state file - All Aggreagtion package mismacth");
    }
    if (savedState.dbIsActive != TAAdapter.dbIsActive) {
      throw new IOException("Could not load state file -DB active mismacth");
    }
    if (savedState.num_threads != TAAdapter.num_threads) {
      throw new IOException("Could not load state file -Number of threads for agg cycles mismacth");
    }
    // Deleting before any value is copied guarantees single use: a file that passes the checks but
    // cannot be deleted is never applied.
    if (!stateFileHandle.delete()) {
      throw new IOException("Could not delete existing state file after reading it");
    }
    // This instance is overwritten only after validation and deletion, so any throw above leaves
    // its fields untouched.
    creationTimeMill = savedState.creationTimeMill;
    creationPeriodIndex = savedState.creationPeriodIndex;
    stateFileVersion = savedState.stateFileVersion;
    numServices = savedState.numServices;
    numMetrics = savedState.numMetrics;
    numPeriods = savedState.numPeriods;
    allServicesIndex = savedState.allServicesIndex;
    timeBase = savedState.timeBase;
    aggLengths = savedState.aggLengths;
    allStats = savedState.allStats;
    numTopEntriesArr = savedState.numTopEntriesArr;
    peakAggEnabled = savedState.peakAggEnabled;
    peakAggIndex = savedState.peakAggIndex;
    peakAggCompleted = savedState.peakAggCompleted;
    peakCumulativeEnabled = savedState.peakCumulativeEnabled;
    aggPackageLevel = savedState.aggPackageLevel;
    allPackagesIndex = savedState.allPackagesIndex;
    numOfPackages = savedState.numOfPackages;
    // The package lists come from what the stream read alongside the object, which is the map
    // saveToFile passed to the output stream.
    packageListMap = in.packageList;
    TAAdapter.talogcat.debug("packageListMap : " + packageListMap);

    long endTime = System.currentTimeMillis();

    // Integer division truncates, so 1999 ms of loading is logged as 1 second.
    TAAdapter.talogcat.debug("State.load(): Bench - loading took " + (endTime - startTime) / 1000 + " seconds");
    ipTypes = savedState.ipTypes;
    allIpTypesIndex = savedState.allIpTypesIndex;
    numOfIpTypes = savedState.numOfIpTypes;
    aggIpTypeLevel = savedState.aggIpTypeLevel;
    allPkgAgg = savedState.allPkgAgg;
    dbIsActive = savedState.dbIsActive;
    num_threads = savedState.num_threads;
    TAAdapter.talogcat.debug("ipTypes : " + ipTypes + "allIpTypesIndex : " + allIpTypesIndex);
    return true;
  }

  /**
   * Transfers data from this instance of State to TAAdapter's static fields.
   */
  public void saveToCurrent() {
    // Only the statistics and package lists are pushed back; the configuration fields checked in
    // loadFromFile already equal TAAdapter's values.
    TAAdapter.allStats = allStats;
    TAAdapter.packageListMap = packageListMap;

  }

  /**
   * Serializes this instance of State object's data to the state file, marking the serialized object with provided current period index.
   * 
   * @param aggPeriodIndex current period index
   * @param packageListMap package lists written along with the state
   */
  public void saveToFile(int aggPeriodIndex, Map<Integer, List<Integer>> packageListMap) {
    long startTime = System.currentTimeMillis();
    // Stored on the object before writeObject so that the object and the stream carry the same
    // period index, which loadFromFile checks.
    creationPeriodIndex = aggPeriodIndex;
    try {
      // FileOutputStream truncates any existing state file at this path.
      PeriodAwareObjectOutputStream out = new PeriodAwareObjectOutputStream(new FileOutputStream(new File(TAAdapter.adapterDir, TAAdapter.stateFileName)), aggPeriodIndex, packageListMap);
      try {
        out.writeObject(this);
      } finally {
        out.close();
      }
    } catch (FileNotFoundException e) {
      TAAdapter.talogcat.error("State.save(): caught FileNotFoundException", e);
    } catch (IOException e) {
      TAAdapter.talogcat.error("State.save(): caught IOException", e);
    }
    long endTime = System.currentTimeMillis();

    TAAdapter.talogcat.debug("State.save(): Bench - saving took " + (endTime - startTime) / 1000 + " seconds");
  }

}
