/*
 * Stands in for the outside management framework: an ACL of host addresses.
 */
package com.pcube.management.framework.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An empty list allows every host; otherwise only the listed addresses may connect. */
public class DefaultACLProvider implements ACLProvider, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> entries = new ArrayList<String>();

    public synchronized boolean isAllowed(String remoteHost, int port) {
        return entries.isEmpty() || entries.contains(remoteHost);
    }

    public String getName() {
        return "Default ACL Provider";
    }

    public synchronized int getNumberOfACLEntries() {
        return entries.size();
    }

    public synchronized String getACLEntry(int index) {
        return entries.get(index);
    }

    public synchronized String[] getACLEntries() {
        return entries.toArray(new String[entries.size()]);
    }

    public synchronized void addACLEntry(String ipAddress) {
        if (!entries.contains(ipAddress)) {
            entries.add(ipAddress);
        }
    }

    public synchronized void removeACLEntry(int index) {
        entries.remove(index);
    }

    public synchronized void removeACLEntry(String name) {
        entries.remove(name);
    }
}
