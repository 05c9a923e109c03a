/*
 * Stands in for the outside management framework: the list of hosts allowed to connect to the
 * agent.
 */
package com.pcube.management.framework.agent;

public interface ACLProvider {
    public boolean isAllowed(String remoteHost, int port);

    public String getName();

    public int getNumberOfACLEntries();

    public String getACLEntry(int index);

    public String[] getACLEntries();

    public void addACLEntry(String ipAddress);

    public void removeACLEntry(int index);

    public void removeACLEntry(String name);
}
