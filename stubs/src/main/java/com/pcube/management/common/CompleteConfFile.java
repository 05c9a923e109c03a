/*
 * Stands in for the outside management framework: a whole ini-style configuration file
 * ([section] lines followed by key=value lines), parsed by the program's own
 * com.cisco.scmscm.common.ConfFile. The text before the first [section] line (the whole of a file
 * with no sections, such as an XML file) is written back as it was read.
 */
package com.pcube.management.common;

import com.cisco.scmscm.common.ConfFile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompleteConfFile {
    private final Map<String, java.util.Properties> sections = new LinkedHashMap<String, java.util.Properties>();
    private String head = "";

    public void readConfFile(String fileName) throws IOException {
        ConfFile file = new ConfFile(fileName);
        file.readConfFile();
        sections.clear();
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.ISO_8859_1)) {
            String name = line.trim();
            if (name.startsWith("[") && name.endsWith("]")) {
                name = name.substring(1, name.length() - 1);
                sections.put(name, file.getSection(name));
            } else if (sections.isEmpty()) {
                text.append(line).append('\n');
            }
        }
        head = text.toString();
    }

    public void writeConfFile(String fileName) throws IOException {
        OutputStream out = new FileOutputStream(fileName);
        try {
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            for (Map.Entry<String, java.util.Properties> section : sections.entrySet()) {
                out.write(("[" + section.getKey() + "]\n").getBytes(StandardCharsets.ISO_8859_1));
                ByteArrayOutputStream stored = new ByteArrayOutputStream();
                section.getValue().store(stored, null);
                String body = stored.toString("ISO-8859-1");
                // without the date comment that store writes first
                out.write(body.substring(body.indexOf('\n') + 1).getBytes(StandardCharsets.ISO_8859_1));
            }
        } finally {
            out.close();
        }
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
