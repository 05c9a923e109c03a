/*
 * Loads an INI-style text file into named sections, each held as a java.util.Properties, and
 * writes them back. readConfFile cuts the file at lines starting with "[" and hands each section's
 * body to Properties.load, so comments, escapes and key=value syntax inside a section follow
 * Properties rules. The constructor reads nothing, so readConfFile must run before the getters see
 * any data. The other methods look a section up by its exact name in the shared table and then
 * read or change that Properties object, falling back to a caller's default, null or an empty
 * result when the section or key is absent.
 */
package com.cisco.scmscm.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class ConfFile {
        /**
         * Maps each section name (String) to its Properties. A later section with the same name
         * replaces an earlier one, and nothing clears the table, so calling readConfFile again
         * replaces the sections present in the file and keeps the rest.
         */
        private Hashtable confTable;
        private String confFilename;
        /**
         * Separator for list values in getPropertyList and setPropertyList.
         */
        final String DELIMITED_COMMA = ",";

        public ConfFile(String confFilename) throws IOException,
                FileNotFoundException {
                this.confFilename = confFilename;
                this.confTable = new Hashtable();
        }

        /**
         * Lines before the first header are skipped, and a header counts only if its trimmed text
         * also ends with "]". For example, "[a]", "x=1", "[b", "y=2", "[c]", "z=3" gives a={x=1}
         * and c={z=3}: "[b" ends section a but is not a header, so it and y=2 are skipped until
         * "[c]".
         */
        public void readConfFile() throws IOException, FileNotFoundException {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(confFilename)));

                try {
                String line = br.readLine();

                while (line != null) {
                        if (line != null) {
                                if (line.trim().startsWith("#")
                                        && line.trim().length() == 0) {
                                        line = br.readLine();
                                        continue;
                                }
                        }
                        if (line != null) {
                                line = line.trim();
                                if (line.startsWith("[") && line.endsWith("]")) {
                                        // Only the outer line was trimmed, so spaces inside the
                                        // brackets stay: "[ net ]" gives the section " net ".
                                        String section = line
                                                .substring(1, line.length() - 1);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                        // On break, line already holds the next header, so the
                                        // outer loop handles it without another readLine. At end
                                        // of file line becomes null and the outer loop stops.
                                        while ((line = br.readLine()) != null) {
                                                if (line.trim().startsWith("[")) {
                                                        break;
                                                }
                                                // The bytes use the platform default encoding, the
                                                // same one the reader decoded with, so Properties
                                                // gets the text back unchanged.
                                                baos.write((line + "\r\n").getBytes());
                                        }

                                        ByteArrayInputStream bais = new ByteArrayInputStream(baos
                                                .toByteArray());
                                        Properties p = new Properties();
                                        // Properties.load drops lines starting with # or ! and
                                        // accepts =, : or whitespace between key and value.
                                        p.load(new InputStreamReader(bais));
                                        confTable.put(section, p);
                                } else
                                        line = br.readLine();
                        }
                }
                } finally {
                        br.close();
                }
        }

        /**
         * Truncates and rewrites the whole file from memory. Sections are written in Hashtable key
         * order, not in the order they were read.
         */
        public void writeConfFile() throws IOException, FileNotFoundException {
                DataOutputStream dos = new DataOutputStream(new FileOutputStream(
                        confFilename));
                try {
                Iterator it = confTable.keySet().iterator();

                while (it.hasNext()) {
                        String section = (String) it.next();
                        Properties p = (Properties) confTable.get(section);

                        dos.writeBytes("[" + section + "]\n");
                        // store writes a timestamp comment line and then the escaped key=value
                        // lines. On the next read that comment line falls inside the section body,
                        // and Properties.load discards it.
                        p.store(dos, null);
                }
                dos.flush();
                } finally {
                        dos.close();
                }
        }

        /**
         * Returns the live Properties object, or null for an unknown name. Changes made to it are
         * what writeConfFile saves.
         */
        public Properties getSection(String section) {
                return (Properties) confTable.get(section);
        }

        /**
         * Replaces any existing section of that name with an empty one, dropping its keys.
         */
        public void addSection(String section) {
                confTable.put(section, new Properties());
        }

        public Enumeration<String> getSectionEnumeration() {
                return confTable.keys();
        }

        /**
         * Returns the section's key view, which is backed by the Properties, so removing a key
         * from it removes that key from the section.
         */
        public Set getSectionSet(String section) {
                Properties p = getSection(section);

                return p == null ? null : p.keySet();
        }

        /**
         * Never returns null: a missing section or key gives an empty vector. Tokens keep their
         * spaces and only blank ones are dropped, so "a, ,b " gives "a" and "b ".
         */
        public Vector<String> getPropertyList(String section, String property) {
                Vector propertyList = new Vector();
                Properties p = getSection(section);

                if (p != null) {
                        String list = p.getProperty(property);

                        if (list != null) {
                                String[] tokens = list.split(DELIMITED_COMMA);

                                for (String str : tokens) {
                                        if (!str.trim().equals(""))
                                                propertyList.add(str);
                                }
                        }
                }

                return propertyList;
        }

        /**
         * Joins without spaces: ["a","b"] is stored as "a,b". A missing section makes this a
         * no-op, unlike setProperty. An empty vector is stored as an empty value.
         */
        public void setPropertyList(String section, String property, Vector
                propertyList) {
                Properties p = getSection(section);

                if (p != null && propertyList != null) {
                        String list = propertyList.isEmpty() ? ""
                                : (String) propertyList.firstElement();

                        // Element 0 already seeds the string, so the loop appends from index 1. An
                        // element that is not a String throws ClassCastException.
                        for (int i = 1; i < propertyList.size(); i++) {
                                list += DELIMITED_COMMA +
                                        (String) propertyList.elementAt(i);
                        }

                        p.setProperty(property, list);
                }
        }

        public String getProperty(String section, String property) {
                Properties p = getSection(section);

                return p == null ? null : p.getProperty(property);
        }

        /**
         * Unlike setPropertyList, this creates the section when it is missing, so the value is
         * always stored. Properties rejects a null value with NullPointerException.
         */
        public void setProperty(String section, String property, String
                value) {
                Properties p = getSection(section);

                if (p == null) {
                        addSection(section);
                        p = getSection(section);
                }
                p.setProperty(property, value);
        }

        public String getStringParam(String section, String key, String
                defaultValue) {
                Properties p = getSection(section);

                if (p != null) {
                        if (p.containsKey(key)) {
                                // Only this getter trims, so a stored "x " is returned as "x".
                                return p.getProperty(key).trim();
                        }
                }

                return defaultValue;
        }

        public int getIntParam(String section, String key, int defaultValue) {
                Properties p = getSection(section);

                try {
                        if (p != null) {
                                if (p.containsKey(key)) {
                                        // Integer.parseInt rejects "5 " and "3000000000" (beyond
                                        // int range). Both go to the catch, which prints the
                                        // warning and returns the default.
                                        return Integer.parseInt(p.getProperty(key));
                                }
                        }

                        return defaultValue;
                } catch (NumberFormatException e) {
                        System.out.println(
                                "Warning: Bad value in conf file, [" +
                                        section + "] " + key +
                                        " is not a number.");

                        return defaultValue;
                }
        }

        public long getLongParam(String section, String key, long defaultValue) {
                Properties p = getSection(section);

                try {
                        if (p != null) {
                                if (p.containsKey(key)) {
                                        // Same rule as getIntParam: surrounding spaces or a value
                                        // outside the long range fall back to the default.
                                        return Long.parseLong(p.getProperty(key));
                                }
                        }

                        return defaultValue;
                } catch (NumberFormatException e) {
                        System.out.println(
                                "Warning: Bad value in conf file, [" +
                                        section + "] " + key +
                                        " is not a number.");

                        return defaultValue;
                }
        }

        public float getFloatParam(String section, String key, float
                defaultValue) {
                Properties p = getSection(section);

                try {
                        if (p != null) {
                                if (p.containsKey(key)) {
                                        // Float.parseFloat ignores surrounding whitespace, so "
                                        // 2.5 " parses here even though the int and long getters
                                        // would reject it.
                                        return Float.parseFloat(p.getProperty(key));
                                }
                        }

                        return defaultValue;
                } catch (NumberFormatException e) {
                        System.out.println(
                                "Warning: Bad value in conf file, [" +
                                        section + "] " + key +
                                        " is not a number.");

                        return defaultValue;
                }
        }

        public boolean getBooleanParam(String section, String key, boolean
                defaultValue) {
                Properties p = getSection(section);

                if (p != null) {
                        if (p.containsKey(key)) {
                                String str = p.getProperty(key);

                                // A present value other than "true" in any case, such as "yes" or
                                // "1", gives false rather than the default.
                                return str.compareToIgnoreCase("TRUE") == 0;
                        }
                }

                return defaultValue;
        }

        public boolean hasKey(String section, String key) {
                Properties p = getSection(section);

                return p == null ? false : p.containsKey(key);
        }

        /**
         * Fills a key only when the section already exists and lacks it. Returns true only when it
         * added the value.
         */
        public boolean addDefault(String section, String key, String
                defaultValue) {
                Properties p = getSection(section);

                if (p != null) {
                        if (!p.containsKey(key)) {
                                p.put(key, defaultValue);
                                System.out.println("Warning: using " + section +
                                        " default value for " + key + " = " +
                                        defaultValue);

                                return true;
                        }
                }

                return false;
        }
}
