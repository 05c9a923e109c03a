package com.cisco.scmscm.adapters.topper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Sparse statistics store. indexData maps each (period, service, package slot, IP type) cell to a
 * slot number, or -1 for none. A slot is NUM_METRICS consecutive values starting at slot *
 * NUM_METRICS. Only one bank is in use, and longMemoryBank takes precedence when non-null.
 * initStats must run before any other method.
 */
public class CompactSubsStats {

	/**
	 * Static, so they count events over all instances.
	 */
	public static int arraySizeExpansionEvents = 0;

	public static int intToLongExpansionEvents = 0;

	/**
	 * average active service per subscriber, when a subscriber spans more services that that, the
	 * memory bank will automatically expand to hold the remaining.
	 */
	private static final byte AVG_ACTIVE_SVC = 5;

	/**
	 * Indexed by Common metric, giving the position inside a slot. METRIC_VOL_COMBINED maps to -1
	 * and is never stored, which is why a slot holds 4 values rather than Common.NUM_METRICS.
	 * Index 5 is outside the table.
	 */
	private static final int[] METRIC_OFFSETS = new int[] { 0, 1, -1, 2, 3, };

	private static final byte NUM_METRICS = 4;

	private short[] indexData; /*
								 * 16 bit int array as index into the memory bank, there is no case that
								 * the dataBank will have more than 32000 element this is expandable
								 * if needed, but not planned to happen
								 */

	private int[] indexDataPkg;

	private boolean pkgExisting = false;

	private int pkgIndex = -1; /*
								 * index of the current package in indexDataPkg
								 */

	private int nextPkgPosition = -1;

	/*
	 * int array as data store bank, it might expand to store trillions if needed you will notice that
	 * this is still int not short, because short will be a waste of space, consider that there are 2
	 * metrics that one of them might be so big for maxint to cope, and consider also that the
	 * indexBank will still have 32bit, ehh, that is the fact.
	 */
	private int[] intMemoryBank; /*
								 * an attempt to automatically create long array data bank instead of
								 * int array data bank each array has only one type and coexistence is
								 * not possible, changing from int[] to long[] is by copying existing int
								 * entries into the new long array and throwing away the old array.
								 */

	private long[] longMemoryBank;

	public void addStats(final int prdIndex, final int svc, final int pkg, final int ipType, final int mtr,
			final long value) {
		// The combined volume is derived from up and down, so adding to it is ignored.
		if (mtr == Common.METRIC_VOL_COMBINED) {
			return;
		}
		// A missing cell reads as 0, so the first add simply stores value.
		long current = getStats(prdIndex, svc, pkg, ipType, mtr);
		setStats(prdIndex, svc, pkg, ipType, mtr, current + value);
	}

	public long getStats(final int prdIndex, final int svc, final int pkg, final int ipType, final int mtr) {
		// Looks up without allocating. A missing cell yields -1 * NUM_METRICS = -4, hence the < 0
		// test.
		int indexIntoMemoryBank = checkIndexIntoMemoryBank(prdIndex, svc, pkg, ipType);
		if (indexIntoMemoryBank < 0) {
			return 0L;
		} else {
			if (mtr == Common.METRIC_VOL_COMBINED) {
				final int upVolIndexToRead = indexIntoMemoryBank + getMetricOffset(Common.METRIC_VOL_UP);
				final int downVolIndexToRead = indexIntoMemoryBank + getMetricOffset(Common.METRIC_VOL_DOWN);
				return getMemoryBankValueAt(upVolIndexToRead) + getMemoryBankValueAt(downVolIndexToRead);
			} else {
				final int indexToRead = indexIntoMemoryBank + getMetricOffset(mtr);
				return getMemoryBankValueAt(indexToRead);
			}
		}
	}

	public void initStats() {
		initStats(AVG_ACTIVE_SVC, false);
	}

	/**
	 * this is opening read-write door to the data, should be checked when setting -1 to every thing
	 */
	public void setStats(final int prdIndex, final int svc, final int pkg, final int ipType, final int mtr,
			final long value) {
		if (mtr == Common.METRIC_VOL_COMBINED) {

		} else {
			// In package mode this call also registers an unknown package, may grow indexData, and
			// sets pkgIndex, which allocateSlotFor reads next.
			int indexIntoMemoryBank = getIndexIntoMemoryBank(prdIndex, svc, pkg, ipType);
			if (indexIntoMemoryBank < 0) {
				// Writing 0 to a missing cell does not allocate, keeping the store sparse.
				if (value == 0) {
					return; // setting 0 when no previous value
				}

				indexIntoMemoryBank = allocateSlotFor(prdIndex, svc, pkg, ipType);
			}

			/*
			 * since we could not predict if we might get big value, only that one value that needs long
			 * massive does not change the whole array from int to long, here we inspect the value,
			 * instead of inspecting the whole array all the time.
			 */
			if (value > Integer.MAX_VALUE) {
				// The switch to long is one-way. Values up to the limit are narrowed with an (int)
				// cast.
				if (longMemoryBank == null) {
					expandIntToLong();
				}
			}

			setValueIntoMemoryBank(mtr, value, indexIntoMemoryBank);
		}
	}

	/**
	 * Releases cells for a period. With both aggregation levels on, cells whose package is the
	 * all-packages index or whose IP type is the all-IP-types position are kept. With one level
	 * on, only that level's detail cells under the other's aggregate are released. With neither,
	 * the single aggregate cell per service is released. Releasing a released cell does nothing,
	 * so repeating a call per package has no further effect.
	 */
	public void zeroConsumption(int prdIndex) {
		for (int svc = 0; svc < TAAdapter.numServices; svc++) {
			for (int ipType = 0; ipType < TAAdapter.ipTypes.size(); ipType++) {
				for (final int pkg : TAAdapter.packageListMap.get(prdIndex)) {
					if (TAAdapter.aggIpTypeLevel && TAAdapter.aggPackageLevel) {
						if (pkg != TAAdapter.internalAllPackagesIndex
								&& ipType != TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)) {
							zeroAllMetrics(prdIndex, svc, pkg, ipType);
						}
					} else if (TAAdapter.aggIpTypeLevel) {
						if (ipType != TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex)) {
							zeroAllMetrics(prdIndex, svc, TAAdapter.internalAllPackagesIndex, ipType);
						}
					} else if (TAAdapter.aggPackageLevel) {
						if (pkg != TAAdapter.internalAllPackagesIndex) {
							zeroAllMetrics(prdIndex, svc, pkg, TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
						}
					} else {
						zeroAllMetrics(prdIndex, svc, TAAdapter.internalAllPackagesIndex,
								TAAdapter.ipTypes.indexOf(TAAdapter.internalAllIpTypesIndex));
					}
				}
			}
		}
	}

	private int allocateSlotFor(final int prdIndex, final int svc, final int pkg, final int ipType) {
		int freeMemIdx = -1;
		// First fit: a slot counts as free when its first value is negative, so stored up volumes
		// must stay non-negative or the slot is reused.
		for (int memIdx = 0; memIdx < getMemoryBankSize(); memIdx += NUM_METRICS) {
			if (getMemoryBankValueAt(memIdx) < 0) {
				freeMemIdx = memIdx;
				break; // exit for
			}
		}
		if (freeMemIdx < 0) {
			freeMemIdx = expandMemoryBank();
		}

		/**
		 * Only difference between intMemoryBank and longMemoryBank is the data type, but putting value
		 * and index will always be done the same way
		 */
		if (TAAdapter.aggPackageLevel) {
			// In package mode pkgIndex comes from the preceding getIndexIntoMemoryBank call, not
			// from pkg. E.g. freeMemIdx 12 stores slot 3; short caps slot numbers at 32767.
			indexData[getIndexDataIndex(prdIndex, svc, pkgIndex, ipType)] = (short) (freeMemIdx / NUM_METRICS);
		} else {
			indexData[getIndexDataIndex(prdIndex, svc, pkg, ipType)] = (short) (freeMemIdx / NUM_METRICS);
		}
		// Zeroing all 4 values makes unset metrics of a new cell read 0 instead of the -1 free
		// marker.
		fillMemoryBank(freeMemIdx, freeMemIdx + NUM_METRICS, 0);
		return freeMemIdx;
	}

	private int expandMemoryBank() {
		arraySizeExpansionEvents++;
		int oldSize = getMemoryBankSize();
		// newSize =the min of twice the size non bigger than max size, yet at least one slot more:
		// more packages may come than the max counts
		int newSize = Math.max(Math.min(oldSize * 2, getMaxMemoryBankSize()), oldSize + NUM_METRICS);

		if (longMemoryBank != null) {
			long[] newLongMemoryBank = new long[newSize];
			Arrays.fill(newLongMemoryBank, -1);
			System.arraycopy(longMemoryBank, 0, newLongMemoryBank, 0, oldSize);
			longMemoryBank = newLongMemoryBank;
		} else {
			int[] newIntMemoryBank = new int[newSize];
			Arrays.fill(newIntMemoryBank, -1);
			System.arraycopy(intMemoryBank, 0, newIntMemoryBank, 0, oldSize);
			intMemoryBank = newIntMemoryBank;
		}
		return oldSize;
	}

	/**
	 * converts the memory bank to a long array of exactly the same size, copying the content from the
	 * current int array and throwing the int array away
	 */
	private void expandIntToLong() {
		intToLongExpansionEvents++;
		// Same length; the -1 free markers are copied too.
		int length = getMemoryBankSize();
		longMemoryBank = new long[length];
		for (int memIdx = 0; memIdx < length; memIdx++) {
			longMemoryBank[memIdx] = intMemoryBank[memIdx];
		}
		intMemoryBank = null;
	}

	private void fillMemoryBank(int fromInfex, int toIndex, long val) {
		if (longMemoryBank != null) {
			Arrays.fill(longMemoryBank, fromInfex, toIndex, val);
		} else {
			Arrays.fill(intMemoryBank, fromInfex, toIndex, (int) val);
		}
	}

	private int getIndexDataIndex(final int prdIndex, final int svc, final int pkg, final int ipType) {
		if (TAAdapter.aggPackageLevel) {
			// Layout from outermost: package slot, period, IP type, service. With 32 services, 3
			// IP types and 2 periods, package slot 1, period 1, IP type 2, service 5 gives 192 +
			// 96 + 64 + 5 = 357. Without package level the same cell is 96 + 64 + 5 = 165.
			return (TAAdapter.numOfIpTypes * TAAdapter.numServices * prdIndex) + (TAAdapter.numServices * ipType) + svc
					+ (pkg * (TAAdapter.numServices * TAAdapter.numOfIpTypes * TAAdapter.numPeriods));
		} else {
			return (TAAdapter.numServices * ipType) + svc + (prdIndex * (TAAdapter.numServices * TAAdapter.numOfIpTypes));
		}
	}

	private int getIndexIntoMemoryBank(final int prdIndex, final int svc, final int pkg, final int ipType) {
		int index = 0;
		if (TAAdapter.aggPackageLevel) {
			getPackageIndex(pkg);
			if (pkgExisting) {
				index = indexData[getIndexDataIndex(prdIndex, svc, pkgIndex, ipType)];
				return index * NUM_METRICS;
			} else {
				if (nextPkgPosition == -1) {
					// No free position, so indexDataPkg grows by one and the package is appended.
					int[] newIndexdataPkg = new int[indexDataPkg.length + 1];
					Arrays.fill(newIndexdataPkg, -1);
					System.arraycopy(indexDataPkg, 0, newIndexdataPkg, 0, indexDataPkg.length);
					indexDataPkg = newIndexdataPkg;
					indexDataPkg[indexDataPkg.length - 1] = pkg;
					pkgIndex = indexDataPkg.length - 1;
				} else if (nextPkgPosition > -1) {
					indexDataPkg[nextPkgPosition] = pkg;
					pkgIndex = nextPkgPosition;
				}
				// if new the size of the new index data exceeded avgPkgs the index data will be expanded
				// to add length of index data single package.
				if (indexDataPkg.length > TAAdapter.avgPkgs) {
					int oldSize = indexData.length;
					int newSize = getIndexDataLengthSinglePkg();
					short[] newIndexData = new short[oldSize + newSize];
					Arrays.fill(newIndexData, (short) -1);
					System.arraycopy(indexData, 0, newIndexData, 0, oldSize);
					indexData = newIndexData;
				}

				index = indexData[getIndexDataIndex(prdIndex, svc, pkgIndex, ipType)];

				return index * NUM_METRICS;

			}
		} else {
			index = indexData[getIndexDataIndex(prdIndex, svc, pkg, ipType)];
			return index * NUM_METRICS;
		}
	}

	private int getIndexDataLengthSinglePkg() {
		return TAAdapter.numServices * TAAdapter.numOfIpTypes * TAAdapter.numPeriods;
	}

	private int checkIndexIntoMemoryBank(final int prdIndex, final int svc, final int pkg, final int ipType) {
		int index = 0;
		if (TAAdapter.aggPackageLevel) {
			getPackageIndex(pkg);
			if (pkgExisting) {
				index = indexData[getIndexDataIndex(prdIndex, svc, pkgIndex, ipType)];
				return index * NUM_METRICS;
			} else {
				// Unknown package: no slot, and nothing is registered.
				return -1 * NUM_METRICS;
			}

		} else {
			index = indexData[getIndexDataIndex(prdIndex, svc, pkg, ipType)];
			return index * NUM_METRICS;
		}
	}

	private int getMaxMemoryBankSize() {
		if (TAAdapter.aggPackageLevel) {
			// One slot for every cell. With 2 periods, 32 services and 3 IP types that is 2*32*3*4
			// = 768 values.
			return TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfPackages * TAAdapter.numOfIpTypes
					* NUM_METRICS;
		} else {
			return TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfIpTypes * NUM_METRICS;
		}
	}

	private int getMemoryBankSize() {
		if (longMemoryBank != null) {
			return longMemoryBank.length;
		} else {
			return intMemoryBank.length;
		}
	}

	private long getMemoryBankValueAt(final int memIdx) {
		if (longMemoryBank != null) {
			return longMemoryBank[memIdx];
		} else {
			return intMemoryBank[memIdx];
		}
	}

	private int getMetricOffset(final int mtr) {
		return METRIC_OFFSETS[mtr];
	}

	private void initStats(final int activeSvcHint, final boolean longMemHint) {
		if (TAAdapter.aggPackageLevel) {
			indexDataPkg = new int[TAAdapter.avgPkgs];
			indexData = new short[TAAdapter.avgPkgs * TAAdapter.numServices * TAAdapter.numOfIpTypes
					* TAAdapter.numPeriods];
			Arrays.fill(indexData, (short) -1);
			Arrays.fill(indexDataPkg, -1);

		} else {
			indexData = new short[TAAdapter.numPeriods * TAAdapter.numServices * TAAdapter.numOfIpTypes];
			Arrays.fill(indexData, (short) -1);
		}

		// E.g. 2 periods, hint 5 and 3 IP types give 2*5*3*4 = 120 values, i.e. 30 slots, all
		// marked free with -1.
		final int initialSize = TAAdapter.numPeriods * Math.max(AVG_ACTIVE_SVC, activeSvcHint)
				* TAAdapter.numOfIpTypes * NUM_METRICS;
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

	private void setValueIntoMemoryBank(final int mtr, final long value, int indexIntoMemoryBank) {
		final int metricOffset = getMetricOffset(mtr);
		final int indexToUpdate = indexIntoMemoryBank + metricOffset;
		if (longMemoryBank != null) {
			longMemoryBank[indexToUpdate] = value;
		} else {
			intMemoryBank[indexToUpdate] = (int) value;
		}
	}

	private void zeroAllMetrics(int prdIndex, int svc, final int pkg, final int ipType) {
		int indexIntoMemoryBank = checkIndexIntoMemoryBank(prdIndex, svc, pkg, ipType);
		if (indexIntoMemoryBank >= 0) {
			if (TAAdapter.aggPackageLevel) {
				// Both the index and the slot values go back to -1 so allocateSlotFor finds the
				// slot free. pkgIndex was set by checkIndexIntoMemoryBank above.
				indexData[getIndexDataIndex(prdIndex, svc, pkgIndex, ipType)] = -1;
			} else {
				indexData[getIndexDataIndex(prdIndex, svc, pkg, ipType)] = -1;
			}
			fillMemoryBank(indexIntoMemoryBank, indexIntoMemoryBank + NUM_METRICS, -1);
		}
	}

	/**
	 * sets the field pkgIndex to the index of the pkg in the package index data, or the field
	 * nextPkgPosition to the first free position if the pkg is not there.
	 *
	 * @param pkg
	 */

	private void getPackageIndex(int pkg) {
		this.pkgExisting = false;
		this.nextPkgPosition = -1;

		// Packages fill from the front and are never removed, so the first -1 ends the scan. When
		// the array is full and pkg is absent, both flags stay unset and pkgIndex keeps its old
		// value.
		for (int i = 0; i < indexDataPkg.length; i++) {
			if (indexDataPkg[i] == pkg) {
				pkgIndex = i;
				pkgExisting = true;
				return;
			}
			if (indexDataPkg[i] == -1) {
				nextPkgPosition = i;
				return;
			}
		}
	}

	public int[] getIndexDataPkg() {
		// Returns the live array, not a copy.
		return indexDataPkg;
	}

	public Set<Integer> getActiveServices(int periodIndex) {
		Set<Integer> services = new HashSet<>();
		try {
			if (TAAdapter.aggPackageLevel) {
				int numPackages = 0;
				for (int temp : indexDataPkg) {
					if (temp == -1) {
						break;
					} else {
						++numPackages;
					}
				}
				// Same block layout as getIndexDataIndex. Each IP-type block is numServices long,
				// so i % numServices is the service.
				for (int pkg = 0; pkg < numPackages; pkg++) {
					int start = (pkg * (TAAdapter.numPeriods * TAAdapter.numOfIpTypes * TAAdapter.numServices))
							+ (periodIndex * (TAAdapter.numOfIpTypes * TAAdapter.numServices));
					int end = start + (TAAdapter.numOfIpTypes * TAAdapter.numServices);
					for (int i = start; i < end; i++) {
						if (indexData[i] != -1) {
							services.add(i % TAAdapter.numServices);
						}
					}

				}
			} else {
				int start = (periodIndex * (TAAdapter.numOfIpTypes * TAAdapter.numServices));
				int end = start + TAAdapter.numOfIpTypes * TAAdapter.numServices;
				for (int i = start; i < end; i++) {
					if (indexData[i] != -1) {
						services.add(i % TAAdapter.numServices);
					}
				}
			}
		} catch (Exception e) {
			// On error, the services collected so far are returned.
			TAAdapter.talogcat.error("Exception in range calculation!", e);
		}

		return services;
	}

}
