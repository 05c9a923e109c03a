package com.cisco.scmscm.adapters.topper;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Stats per period, service and package in one flat bank. Each slot is NUM_METRICS consecutive
 * cells, and a negative first cell marks a free slot. The bank starts as int and switches to long
 * once a value exceeds Integer.MAX_VALUE.
 */
public class CompactSubsStats {

    // per period: "svc:pkg" -> slot number in the memory bank (-1 when not allocated)
    private HashMap<Integer, HashMap<String, Integer>> indexData;
    private int[] intMemoryBank;
    private long[] longMemoryBank;

    private static final byte AVG_ACTIVE_SVC = 5;

    // order here is exactly Common.METRIC_* order (exactly).
    // order is inner level in the memory bank
    private static final int[] METRIC_OFFSETS = {0, 1, -1, 2, 3};
    /**
     * One less than Common.NUM_METRICS because combined volume is not stored.
     */
    private static final byte NUM_METRICS = 4;

    //# of events were array size was expanded or that it grew from int to long buffer.
    public static int arraySizeExpansionEvents = 0;
    public static int intToLongExpansionEvents = 0;

    public void setStats(int prdIndex, int svc, int pkg, int mtr, long value) {
        if (mtr==Common.METRIC_VOL_COMBINED)
            return;     // not implemented
        int indexIntoMemoryBank = getIndexIntoMemoryBank(prdIndex, svc, pkg);
        if (indexIntoMemoryBank < 0) {
            // Not allocated - check whether should allocate or assume that it's zero value
            if (value == 0)
                return;
            indexIntoMemoryBank = allocateSlotFor(prdIndex, svc, pkg);
        }
        // Widen before writing; the int bank would truncate the value.
        if (value > Integer.MAX_VALUE && longMemoryBank == null) {
            expandIntToLong();
        }
        setValueIntoMemoryBank(mtr, value, indexIntoMemoryBank);
    }

    public long getStats(int prdIndex, int svc, int pkg, int mtr) {
        int indexIntoMemoryBank = getIndexIntoMemoryBank(prdIndex, svc, pkg);
        if (indexIntoMemoryBank < 0)
            return 0; // not allocated
        if (mtr==Common.METRIC_VOL_COMBINED) {
            int upVolIndexToRead = indexIntoMemoryBank + getMetricOffset(Common.METRIC_VOL_UP);
            int downVolIndexToRead = indexIntoMemoryBank + getMetricOffset(Common.METRIC_VOL_DOWN);
            return
                getMemoryBankValueAt(upVolIndexToRead) +
                getMemoryBankValueAt(downVolIndexToRead);
        } else {
            int indexToRead = indexIntoMemoryBank + getMetricOffset(mtr);
            return getMemoryBankValueAt(indexToRead);
        }
    }

    public void addStats(int prdIndex, int svc, int pkg, int mtr, long value) {
        if (mtr==Common.METRIC_VOL_COMBINED)
            return;     // not implemented
        long current = getStats(prdIndex, svc, pkg, mtr);
        setStats(prdIndex, svc, pkg, mtr, current+value);
    }

    public void initStats() {
        initStats(AVG_ACTIVE_SVC, false);
    }

    /**
     * The period's slots are marked free and its key map is replaced.
     */
    public void zeroConsumption(int prdIndex) {
        HashMap<String, Integer> oldPeriodData = indexData.get(prdIndex);
        if (oldPeriodData != null) {
            for (Integer slot : oldPeriodData.values()) {
                if (slot.intValue() >= 0)
                    fillMemoryBank(slot.intValue()*NUM_METRICS, (slot.intValue()+1)*NUM_METRICS, -1);
            }
        }
        // Reset period by creating fresh period data
        indexData.put( prdIndex, new HashMap<String, Integer>());
    }

    //---------------------------------
    // private methods
    //---------------------------------

    private int allocateSlotFor(int prdIndex, int svc, int pkg) {
        int freeMemIdx = -1;
        for (int memIdx=0; memIdx<getMemoryBankSize(); memIdx+=NUM_METRICS) {
            // Free means negative first cell, so a stored up volume must stay non-negative or its
            // slot will be taken as free.
            if (getMemoryBankValueAt(memIdx) < 0) {
                // found free (negative value). !Must handle correctly!
                freeMemIdx = memIdx;
                break;
            }
        }
        if (freeMemIdx < 0) {
            // if not found, allocate
            freeMemIdx = exapndMemoryBank();
        }
        // index data holds the slot number, not the array offset
        indexData.get(prdIndex).put(svc + ":" + pkg, freeMemIdx / NUM_METRICS);
        // Zeroing clears the -1 markers, so unset metrics read 0 and the slot no longer looks
        // free.
        fillMemoryBank(freeMemIdx, freeMemIdx+NUM_METRICS, 0);
        return freeMemIdx;
    }

    private int exapndMemoryBank() {
        arraySizeExpansionEvents++;
        int oldSize = getMemoryBankSize();
        // Doubles the size, e.g. 80 to 160, but not beyond getMaxMemoryBankSize() unless that
        // leaves no slot, when more package ids came than the max counts.
        int newSize = Math.max(Math.min(oldSize*2, getMaxMemoryBankSize()), oldSize + NUM_METRICS);
        if (longMemoryBank!=null) {
            long[] newLongMemoryBank = new long[newSize];
            Arrays.fill(newLongMemoryBank, -1L);
            System.arraycopy(longMemoryBank, 0, newLongMemoryBank, 0, oldSize);
            longMemoryBank = newLongMemoryBank;
        } else {
            int[] newIntMemoryBank = new int[newSize];
            Arrays.fill(newIntMemoryBank, -1);
            System.arraycopy(intMemoryBank, 0, newIntMemoryBank, 0, oldSize);
            intMemoryBank = newIntMemoryBank;
        }
        // The first cell of the added region; new cells start at -1.
        return oldSize;   // the index allocated
    }

    /**
     * Widening copy; -1 free markers are kept.
     */
    private void expandIntToLong() {
        intToLongExpansionEvents++;
        int length = getMemoryBankSize();
        longMemoryBank = new long[length];
        for (int memIdx=0; memIdx<length; memIdx++) {
            longMemoryBank[memIdx] = intMemoryBank[memIdx];
        }
        intMemoryBank = null;
    }

    private void fillMemoryBank(int fromInfex, int toIndex, long val) {
        if (longMemoryBank!=null) {
            Arrays.fill(longMemoryBank, fromInfex, toIndex, val);
        } else {
            Arrays.fill(intMemoryBank, fromInfex, toIndex, (int)val);
        }
    }

    private int getIndexIntoMemoryBank(int prdIndex, int svc, int pkg) {
        // Any lookup inserts -1 for an unknown key, giving -4. The period's map must exist or this
        // throws NullPointerException.
        if ( indexData.get(prdIndex).get(svc+":"+pkg) == null )
            indexData.get(prdIndex).put(svc+":"+pkg, -1);
        int index = indexData.get(prdIndex).get(svc+":"+pkg).intValue();
        // negative when not allocated
        return index*NUM_METRICS;
    }

    private int getMaxMemoryBankSize() {
        return
            TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfPackages * NUM_METRICS;
    }

    private int getMemoryBankSize() {
        if (longMemoryBank!=null) {
            return longMemoryBank.length;
        } else {
            return intMemoryBank.length;
        }
    }

    private long getMemoryBankValueAt(int memIdx) {
        if (longMemoryBank!=null) {
            return longMemoryBank[memIdx];
        } else {
            return intMemoryBank[memIdx];
        }
    }

    private int getMetricOffset(int mtr) {
        return METRIC_OFFSETS[mtr];
    }

    /**
     * With 2 periods and 2 packages: 2 * max(5,5) * 2 * 4 = 80 cells, or 20 slots.
     */
    private void initStats(int activeSvcHint, boolean longMemHint) {
        indexData = new HashMap<Integer, HashMap<String, Integer>>();
        for (int prdIndex = 0; prdIndex < TAAdapter.aggLengths.length; prdIndex++)
            indexData.put(prdIndex, new HashMap<String, Integer>());

        // The peak period gets a fresh map, replacing any created in the loop at that index.
        if (TAAdapter.aggEnabled && TAAdapter.peakAggrIndex >= 0) { // Also consider growing the cache dynamically in case the window size grows..
            indexData.put( TAAdapter.peakAggrIndex, new HashMap<String, Integer>() );
        }

        //TODO: starting with minimal cache size although long must be accounted
        //TODO: filling int with FFFF..F, need to take signed bits into the account
        int initialSize = TAAdapter.numPeriods
            //TODO: repeated and may be mistaken. transform to the bit-shifted constants
            * Math.max(Common.NUM_METRICS,activeSvcHint)
            * TAAdapter.avgPkgs * NUM_METRICS;
        initialSize = Math.min(initialSize, getMaxMemoryBankSize());
        if (longMemHint) {
            longMemoryBank = new long[initialSize];
            Arrays.fill(longMemoryBank, -1L);
            intMemoryBank = null;
        } else {
            intMemoryBank = new int[initialSize];
            Arrays.fill(intMemoryBank, -1);
            longMemoryBank = null;
        }
    }

    private void setValueIntoMemoryBank(int mtr, long val, int indexIntoMemoryBank) {
        int metricOffset = getMetricOffset(mtr);
        int indexToUpdate = indexIntoMemoryBank + metricOffset;
        if (longMemoryBank!=null) {
            longMemoryBank[indexToUpdate] = val;
        } else {
            intMemoryBank[indexToUpdate] = (int)val;
        }
    }

}
