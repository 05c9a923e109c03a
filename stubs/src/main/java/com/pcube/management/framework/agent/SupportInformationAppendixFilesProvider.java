/*
 * Stands in for the outside management framework: adds files to the agent's support
 * information file.
 */
package com.pcube.management.framework.agent;

import java.util.Enumeration;

public interface SupportInformationAppendixFilesProvider {
    /** The java.io.File elements to add, or null. */
    public Enumeration getSupportInformationAppendixFiles();

    public void supportInformationFilesAdded();
}
