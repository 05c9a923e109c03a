package com.cisco.scmscm.adapters.custom;

import java.util.Comparator;

/**
 * This class is used to define the pattern sorting criteria: a pattern starting with "Other" is sorted after
 * the patterns that do not, the rest are compared ignoring case.
 */

public class OsPatternComp implements Comparator<String>{
	@Override
	public int compare(String o1, String o2) {
		String OTHER ="Other";
		if(o1.startsWith(OTHER) ^ o2.startsWith(OTHER)){
			// If o1 starts with "Other", the result is positive. If only o2 does, the result is -1.
			return o1.startsWith(OTHER) ? 1 : -1;
		}

		return o1.compareToIgnoreCase(o2);
	}
}
