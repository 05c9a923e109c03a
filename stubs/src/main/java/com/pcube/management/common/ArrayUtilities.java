/*
 * Stands in for the outside management framework: array helpers.
 */
package com.pcube.management.common;

import org.apache.commons.lang.StringUtils;

public class ArrayUtilities {

    /** Joins the strings with the separator; null for a null array. */
    public static String stringArrayToString(String[] strings, String separator) {
        return StringUtils.join(strings, separator);
    }
}
