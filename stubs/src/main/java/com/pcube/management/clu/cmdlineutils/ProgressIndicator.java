/*
 * Stands in for the outside command-line framework: the progress of a long operation.
 */
package com.pcube.management.clu.cmdlineutils;

public interface ProgressIndicator {
    /** The share done, from 0 to 1. */
    double getProgress();
}
