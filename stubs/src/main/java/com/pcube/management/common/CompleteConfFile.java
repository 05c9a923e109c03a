/*
 * Stands in for the outside management framework: a whole ini-style configuration file
 * ([section] lines followed by key=value lines), read and written through the program's own
 * com.cisco.scmscm.common.ConfFile.
 */
package com.pcube.management.common;

import com.cisco.scmscm.common.ConfFile;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompleteConfFile {
    private final Map<String, java.util.Properties> sections = new LinkedHashMap<String, java.util.Properties>();

    public void readConfFile(String fileName) throws IOException {
        ConfFile file = new ConfFile(fileName);
        file.readConfFile();
        sections.clear();
        for (Enumeration<String> e = file.getSectionEnumeration(); e.hasMoreElements();) {
            String section = e.nextElement();
            sections.put(section, file.getSection(section));
        }
    }

    public void writeConfFile(String fileName) throws IOException {
        ConfFile file = new ConfFile(fileName);
        for (Map.Entry<String, java.util.Properties> section : sections.entrySet()) {
            file.addSection(section.getKey());
            file.getSection(section.getKey()).putAll(section.getValue());
        }
        file.writeConfFile();
    }

    public Set<String> getSectionNames() {
        return sections.keySet();
    }

    /** The section's properties, or null when there is no such section. */
    public java.util.Properties getSection(String section) {
        return sections.get(section);
    }

    public Object getSection1(String section) {
        return sections.get(section);
    }

    public void addSection(String section, java.util.Properties properties) {
        sections.put(section, properties);
    }

    public void removeSection(String section) {
        sections.remove(section);
    }

    public String getProperty(String section, String key) {
        java.util.Properties p = sections.get(section);
        return p == null ? null : p.getProperty(key);
    }

    /** Adds the section when it is missing. */
    public void setProperty(String section, String key, String value) {
        java.util.Properties p = sections.get(section);
        if (p == null) {
            p = new java.util.Properties();
            sections.put(section, p);
        }
        p.setProperty(key, value);
    }

    public void removeProperty(String section, String key) {
        java.util.Properties p = sections.get(section);
        if (p != null) {
            p.remove(key);
        }
    }
}
