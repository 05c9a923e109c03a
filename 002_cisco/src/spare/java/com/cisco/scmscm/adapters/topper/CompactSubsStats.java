package com.cisco.scmscm.adapters.topper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// In a compactly packed little container, the statistics for the ACM
// state data.

// CompactSubsStats class to manage storage of subscriber data efficiently.
// Memory bank size is adjusted according to actual need.  The structure allows
// swift access while striving for compact size and minimal space wasted.
//
// Data structure for the memory:
//
// 00, 01, 02, 03   upstream, downstream, sessions, seconds;
// 04, 05, 06, 07   for another slot
// 08, 09, 10, 11   for another slot
//
// indexData maps (package,) period, ip type and service to a slot number.
//
// The package list is handled by an ArrayList of Java API, using indexOf().  The number of packages is extended along with the indexData
// array.
//
// Currently a fixed displacement table maps to the mem offset to read from. The assumption is that the
// 'combined' value is computed from the other two and no additional counters are required.

public class CompactSubsStats
{

    // indices into memory datastructure
    //
    private int [] intMemoryBank;
    /**
     * At most one of the two banks is non-null at a time. Once a counter exceeds
     * Integer.MAX_VALUE, the int bank is replaced by the long bank for good.
     */
    private long [] longMemoryBank;
    /**
     * There is one entry per (package position,) period, IP type and service, holding a slot
     * number or -1 for none. A slot starts at slot * NUM_METRICS in the bank, and slot numbers
     * must fit in a short.
     */
    private short  [] indexData;
    /**
     * These are the registered package ids. A package's position in this list, not its id, selects
     * its block in indexData.
     */
    private List<Integer> indexDataPkg;

    // all counters in the one array (intMemoryBank or longMemoryBank) share the same number of bits
    //
    private final static byte NUM_METRICS                         = 4;                  // not counting the pseudo-metric

    //
    // If changing these, adjust displacement table below
    //

    // displacement table, mapping METRIC_* constants to offsets within a slot;
    // the combined pseudo-metric has no own counter (-1).
    // if changing the constant METRIC - definitions, change here too!
    //
    private static final int  [] METRIC_OFFSETS    = { 0,1,-1,2,3 };

    /**
     * These counters are class-wide, shared by all instances.
     */
    public static int arraySizeExpansionEvents           = 0;
    public static int intToLongExpansionEvents           = 0;

    // used to determine the initial array sizes.
    //
    private static final byte AVG_ACTIVE_SVC       = 5;

    /**
     * This leaves every array null, so initStats() must run before any other method.
     */
    public CompactSubsStats()
    {

    }

    // stats update operations
    /////////////////////////////////////////////////////////////////////////////////////

    // add statistical data; the combined pseudo-metric is ignored
    //
    public void addStats(int prdIndex, int svc, int pkg,int ipType, int mtr, long value)
    {
        if (mtr == Common.METRIC_VOL_COMBINED)

            return;

        // This is a read-modify-write. An absent slot reads as 0, and a sum of 0 on an absent slot
        // allocates nothing.
        long current = getStats(prdIndex,svc, pkg,ipType, mtr);
        setStats(prdIndex,svc, pkg,ipType, mtr, current + value);
    }

    // get a particular statistic
    //
    public long getStats(int prdIndex, int svc,int pkg, int ipType, int mtr)
    {
        long ret = 0;

        int indexIntoMemoryBank = checkIndexIntoMemoryBank(prdIndex, svc,pkg,ipType);

        // have no data so far for this subscriber?
        //
        if (indexIntoMemoryBank < 0)

            return ret;

        // The combined volume has no counter of its own and is derived: an up value of 300 and a
        // down value of 200 read as 500.
        if (mtr == Common.METRIC_VOL_COMBINED)
        {

            int upVolIndexToRead = indexIntoMemoryBank + getMetricOffset(Common.METRIC_VOL_UP);
            int downVolIndexToRead = indexIntoMemoryBank + getMetricOffset(Common.METRIC_VOL_DOWN);

            ret = getMemoryBankValueAt(upVolIndexToRead) + getMemoryBankValueAt(downVolIndexToRead);

        } else {

            int indexToRead = indexIntoMemoryBank + getMetricOffset(mtr);

            ret = getMemoryBankValueAt(indexToRead);
        }

        return ret;
    }

    // Sets up the index and memory arrays; also used to reset them.
    //
    public void initStats()
    {
        // This resets storage to the int bank and forgets all registered packages and stored
        // counters.
        initStats(AVG_ACTIVE_SVC, false);
    }

    //  Set values into the memory; the combined pseudo-metric is ignored.
    //
    public void setStats(int prdIndex, int svc, int pkg, int ipType, int mtr, long value)
    {
        if (mtr == Common.METRIC_VOL_COMBINED)

            return;

        // In package mode this registers an unknown package even when the value is 0 and nothing
        // gets stored.
        int indexIntoMemoryBank = getIndexIntoMemoryBank(prdIndex,svc,pkg,ipType);

        if (indexIntoMemoryBank < 0)
        {
            // don't add zero record entries
            //
            if (value == 0)

                return;

            indexIntoMemoryBank = allocateSlotFor(prdIndex,svc,pkg,ipType);
        }

        // got a new upper value that cannot be stored as integer?
        //
        if (value > Integer.MAX_VALUE   &&   longMemoryBank == null)

            expandIntToLong();

        // The promotion above must come before this write, since the int bank keeps only the low
        // 32 bits of a value.
        setValueIntoMemoryBank(mtr, value, indexIntoMemoryBank);
    }

    /**
     * This frees every slot of the period across all services and IP types, and across every
     * registered package or only the all-packages index. Freed slots are reused by
     * allocateSlotFor().
     */
    public void zeroConsumption(int prdIndex)
    {
        for (int svc = 0;svc < TAAdapter.numServices; svc++)

            for (int ipType = 0;ipType < TAAdapter.ipTypes.size();ipType++)
            {
                if (TAAdapter.aggPackageLevel)
                {
                    for (Integer integer : indexDataPkg)
                    {
                        int pkg = (int) integer;

                        zeroAllMetrics(prdIndex,svc,pkg,ipType);
                    }

                }           else

                    zeroAllMetrics(prdIndex,svc,TAAdapter.internalAllPackagesIndex,ipType);

            }

    }
    /////////////////////////////////////////////////////////////////////////////////////

    // finds a free slot (expanding the memory bank if needed) and registers it.
    //
    private int allocateSlotFor(int prdIndex, int svc, int pkg, int ipType)
    {
        // A slot is free when its first counter is negative; freed slots and newly grown cells
        // hold -1 there.
        int freeMemIdx = -1;

        for (int memIdx = 0; memIdx < getMemoryBankSize(); memIdx+= NUM_METRICS)

            if (getMemoryBankValueAt(memIdx) < 0)
            {

                freeMemIdx = memIdx;
                break;
            }

        // expandMemoryBank() returns the old size, which is where the first new, free slot starts.
        if (freeMemIdx < 0)

            freeMemIdx = expandMemoryBank();

        if (TAAdapter.aggPackageLevel)
        {
            // The slot number is the cell index divided by NUM_METRICS, so cell 40 is slot 10. In
            // package mode pkg must already be registered, which getIndexIntoMemoryBank() ensures.
            // The zero fill below also clears the -1 marker, so the slot counts as taken.
            indexData[ getIndexDataIndex(prdIndex, svc, indexDataPkg.indexOf(pkg), ipType) ] = (short)(freeMemIdx / NUM_METRICS);

        } else
            indexData[ getIndexDataIndex(prdIndex, svc, pkg, ipType) ] = (short)(freeMemIdx / NUM_METRICS);

        // initialise slot with starting value 0
        //
        fillMemoryBank(freeMemIdx, freeMemIdx + NUM_METRICS, 0);

        return freeMemIdx;
    }

    // Memory bank is full.  Therefore, expand:
    //
    private int expandMemoryBank()
    {
        arraySizeExpansionEvents++;

        int oldSize = getMemoryBankSize();
        // The bank doubles up to the size needed for every combination, so 120 cells become 240.
        // New cells are filled with -1 so they count as free.
        int newSize = Math.min(oldSize * 2, getMaxMemoryBankSize());

        if (longMemoryBank != null)
        {

            long [] newLongMemoryBank = new long[newSize];

            Arrays.fill(newLongMemoryBank, -1);
            System.arraycopy(longMemoryBank, 0, newLongMemoryBank, 0, oldSize);

            longMemoryBank = newLongMemoryBank;

        } else {

            int [] newIntMemoryBank = new int[newSize];

            Arrays.fill(newIntMemoryBank, -1);
            System.arraycopy(intMemoryBank, 0, newIntMemoryBank, 0, oldSize);
            intMemoryBank = newIntMemoryBank;
        }

        return oldSize;
    }

    // Promotes integer array to long array.
    //
    private void expandIntToLong()
    {

        intToLongExpansionEvents++;

        // Widening is one-way. Values, including the -1 free markers, are copied unchanged, and
        // every accessor checks the long bank first, so nulling the int bank switches storage.
        int length = getMemoryBankSize();
        longMemoryBank = new long[length];

        for (int memIdx = 0; memIdx < length; memIdx++)

            longMemoryBank[memIdx] = intMemoryBank[memIdx];

        intMemoryBank = null;
    }

    /**
     * This fills from fromInfex up to toIndex, exclusive; in the int bank the value is cast to
     * int.
     */
    private void fillMemoryBank(int fromInfex, int toIndex, long val)
    {
        if (longMemoryBank != null)

            Arrays.fill(longMemoryBank, fromInfex, toIndex, val);

        else

            Arrays.fill(intMemoryBank, fromInfex, toIndex, (int)val);
    }

    // ====================
    // Helper methods
    //


    // Returns a general index for the indexData[] array.
    //
    private int getIndexDataIndex(int prdIndex, int svc, int pkg, int ipType)
    {

        // The layout is row-major with services varying fastest. Without aggregation, with 32
        // services and 3 IP types, period 1, IP type 2 and service 5 map to 96 + 64 + 5 = 165.
        // With aggregation, each package position adds a block of numServices * numOfIpTypes *
        // numPeriods entries.
        if (TAAdapter.aggPackageLevel)

            return      (pkg * TAAdapter.numServices * TAAdapter.numOfIpTypes * TAAdapter.numPeriods)
                    + (TAAdapter.numOfIpTypes * TAAdapter.numServices * prdIndex)
                    + (TAAdapter.numServices * ipType)
                    + svc;

        else

            return (prdIndex * TAAdapter.numServices * TAAdapter.numOfIpTypes)
                    + (TAAdapter.numServices * ipType)
                    + svc;
    }

    // Maps the indices to the slot start in the memory bank; unknown packages get registered.
    // Changes to the indices dimensions must be reflected here!
    //
    private int getIndexIntoMemoryBank(int prdIndex, int svc,int pkg, int ipType)
    {

        // This returns slot * NUM_METRICS, which is -NUM_METRICS when no slot is set; callers
        // treat any negative result as absent.
        if (TAAdapter.aggPackageLevel)
        {
            if (indexDataPkg.contains(pkg))
            {
                int index = indexData[ getIndexDataIndex(prdIndex, svc, indexDataPkg.indexOf(pkg), ipType) ];
                return index * NUM_METRICS;

            } else
            {
                // The new package takes position size - 1, which is the last block.
                indexDataPkg.add(pkg);

                // grow for new packages
                if (indexDataPkg.size() > TAAdapter.avgPkgs)
                {
                    // The first avgPkgs packages fit the initial array. Each further package adds
                    // exactly one block filled with -1, so there is always a block per registered
                    // package.
                    int oldSize = indexData.length;
                    int newSize = getIndexDataLengthSinglePkg(); // one package

                    short [] newIndexData = new short[oldSize + newSize]; // grow by one package to spare memory
                    Arrays.fill(newIndexData, (short)-1);
                    System.arraycopy(indexData, 0, newIndexData, 0, oldSize);
                    indexData = newIndexData;
                }

                int index = indexData[ getIndexDataIndex(prdIndex, svc, indexDataPkg.indexOf(pkg), ipType) ];
                return (index*(NUM_METRICS));
            }

        }                                   else
        {
            short index = indexData[ getIndexDataIndex(prdIndex, svc, pkg, ipType)];
            return (index * NUM_METRICS);
        }
    }

    private int getIndexDataLengthSinglePkg()
    {
        return TAAdapter.numServices * TAAdapter.numOfIpTypes * TAAdapter.numPeriods;
    }

    // Almost like getIndexIntoMemoryBank(), but uses the indices in a non-invasive way, that is, unknown packages aren't
    // registered.
    //
    private int checkIndexIntoMemoryBank(int prdIndex, int svc, int pkg, int ipType)
    {

        // An unknown package yields -NUM_METRICS, the same as an unset slot, so reads return 0
        // without changing indexDataPkg.
        if (TAAdapter.aggPackageLevel)
        {
            if (indexDataPkg.contains(pkg))
            {
                int index = indexData[ getIndexDataIndex(prdIndex, svc, indexDataPkg.indexOf(pkg), ipType) ];
                return  (index * NUM_METRICS);

            } // if untouched, or not set yet, return an invalid index as a flag
            else
                return (-NUM_METRICS);

        } else
        {
            short index = indexData[ getIndexDataIndex(prdIndex, svc, pkg, ipType) ];
            return (index * NUM_METRICS);

        }

    }

    private int getMaxMemoryBankSize()
    {

        // This is the upper bound for expandMemoryBank(): one slot for every combination of
        // period, service, IP type and, with aggregation, package.
        if (TAAdapter.aggPackageLevel)

            return TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfPackages * TAAdapter.numOfIpTypes * NUM_METRICS;
        else
            return TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfIpTypes * NUM_METRICS;
    }

    private int getMemoryBankSize()
    {
        if (longMemoryBank != null)
        {
            return longMemoryBank.length;
        }

        return intMemoryBank.length;
    }

    private long getMemoryBankValueAt(int memIdx)
    {

        if (longMemoryBank != null)

            return longMemoryBank[memIdx];

        else

            return intMemoryBank[memIdx];
    }

    /**
     * Only Common metric ids 0 to 4 are valid; METRIC_SUBSCRIBERS is out of range and throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getMetricOffset(int mtr)
    {

        return ( METRIC_OFFSETS[mtr] );
    }

    private void initStats(int activeSvcHint, boolean longMemHint)
    {
        // set up indexdata array to refer to memory;
        // with package aggregation, room for the average number of packages

        if (TAAdapter.aggPackageLevel)
        {
            indexDataPkg = new ArrayList<>(TAAdapter.avgPkgs);

            indexData = new short[	TAAdapter.avgPkgs * TAAdapter.numServices * TAAdapter.numOfIpTypes * TAAdapter.numPeriods];
            Arrays.fill(indexData, (short)-1);

        } else
        {

            indexData = new short[	TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfIpTypes];
            Arrays.fill(indexData, (short)-1);

        }
        // Hints below AVG_ACTIVE_SVC are raised to it. For example, 2 periods, 5 services, 3 IP
        // types and 4 metrics give 120 cells, or 30 slots.
        int initialSize = TAAdapter.numPeriods * Math.max(AVG_ACTIVE_SVC, activeSvcHint) * TAAdapter.numOfIpTypes * NUM_METRICS;

        if (longMemHint)
        {
            longMemoryBank = new long[initialSize];
            Arrays.fill(longMemoryBank, (long) -1);
            intMemoryBank = null;

        } else {

            intMemoryBank = new int[initialSize];
            Arrays.fill(intMemoryBank, -1);
            longMemoryBank = null;
        }
    }

    // set helper methods; deduct an index into an memory array out of metric
    // id and the index into the memory bank.
    //
    private void setValueIntoMemoryBank(int mtr, long value, int indexIntoMemoryBank)
    {
        // Callers must filter out the combined metric, since its offset of -1 would write into the
        // last counter of the preceding slot.
        int metricOffset = getMetricOffset(mtr);
        int indexToUpdate = indexIntoMemoryBank + metricOffset;

        if (longMemoryBank != null)

            longMemoryBank[indexToUpdate] = value;

        else

            intMemoryBank[indexToUpdate] = (int)value;
    }

    // frees the slot: the index entry and all metrics of the slot are reset to -1
    //
    private void zeroAllMetrics(int prdIndex, int svc,int pkg, int ipType)
    {
        // Despite the name, this frees the slot. Clearing the index entry makes reads return 0 and
        // makes the next nonzero write allocate again, and -1 in the bank marks the cells
        // reusable.
        int indexIntoMemoryBank = checkIndexIntoMemoryBank(prdIndex, svc,pkg,ipType);

        if (indexIntoMemoryBank >= 0)
        {
            if (TAAdapter.aggPackageLevel)

                indexData[ getIndexDataIndex(prdIndex, svc, indexDataPkg.indexOf(pkg), ipType) ] = -1;
            else

                indexData[ getIndexDataIndex(prdIndex, svc, pkg, ipType) ] = -1;

            fillMemoryBank(indexIntoMemoryBank, indexIntoMemoryBank + NUM_METRICS, -1);

        }

    }

}
