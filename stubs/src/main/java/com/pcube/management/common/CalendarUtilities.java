/*
 * Stands in for the outside management framework: date helpers.
 */
package com.pcube.management.common;

import java.util.Date;

public class CalendarUtilities {

    /** Whole seconds from earlier to now. */
    public static long getSecondsBetween(Date now, Date earlier) {
        return (now.getTime() - earlier.getTime()) / 1000;
    }
}
