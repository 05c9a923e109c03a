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

	private Hashtable confTable;
	private String confFilename;
	final String DELIMITED_COMMA = ",";

	public ConfFile(String confFilename) throws IOException,
			FileNotFoundException {

		this.confFilename = confFilename;
		confTable = new Hashtable();

	}

	public void readConfFile() throws IOException,
			FileNotFoundException {

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(confFilename)));

		try {
		String line = br.readLine();
		while (true) {

			while ((line != null)
					&& (line.trim().startsWith("#") && line.trim().length() == 0))
				line = br.readLine();

			// break to outter loop when line is null
			if (line == null)
				break;

			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {

				String section = line.substring(1, line.length() - 1);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((line = br.readLine()) != null
						&& !line.trim().startsWith("[")) {
					baos.write((line + "\r\n").getBytes());
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(baos
						.toByteArray());
				Properties p = new Properties();
				p.load(new InputStreamReader(bais));
				confTable.put(section, p);

			} else {
				// loop back and get the next line
				line = br.readLine();
			}

			// break to outter loop when line is null
			if (line == null)
				break;
		}

		} finally {
			br.close();
		}
	}

	public void writeConfFile() throws IOException,
			FileNotFoundException {

		DataOutputStream dos = new DataOutputStream(new FileOutputStream(
				confFilename));
		try {
		Iterator it = confTable.keySet().iterator();
		while (it.hasNext()) {
			String section = (String) (it.next());
			Properties p = (Properties) (confTable.get(section));
			dos.writeBytes("[" + section + "]\n");
			p.store(dos, null); // null for no heading comments
		}
		dos.flush();
		} finally {
			dos.close();
		}
	}

	public Properties getSection(String section) {
		return (Properties) (confTable.get(section));
	}

	public void addSection(String section) {
		confTable.put(section, new Properties());
	}

	public Enumeration<String> getSectionEnumeration() {

		return confTable.keys();

	}

	public Set getSectionSet(String section) {

		Properties p = getSection(section);
		return (p == null) ? null : p.keySet();

	}

	public Vector<String> getPropertyList(String section, String property) {

		Vector propertyList = new Vector();

		Properties p = getSection(section);
		if (p != null) {
			String list = p.getProperty(property);
			if (list != null) {
				String[] tokens = list.split(DELIMITED_COMMA);
				for (String str : tokens) {
					if (!str.trim().equals("")) {
						propertyList.add(str.trim());
					}
				}
			}
		}

		return propertyList;
	}

	public void setPropertyList(String section, String property,
			Vector propertyList) {

		Properties p = getSection(section);

		if (p != null && propertyList != null) {

			String list = propertyList.isEmpty() ? ""
					: (String) (propertyList.firstElement());
			for (int i = 1; i < propertyList.size(); i++) {
				list += (DELIMITED_COMMA + ((String) (propertyList.elementAt(i))));
			}

			p.setProperty(property, list);
		}
	}

	public String getProperty(String section, String property) {

		Properties p = getSection(section);
		return (p == null) ? null : p.getProperty(property);
	}

	public void setProperty(String section, String property, String value) {
		Properties p = this.getSection(section);
		if (p == null) {
			this.addSection(section);
			p = this.getSection(section);
		}
		p.setProperty(property, value);

	}

	/**
	 * Returns the String value of the parameter specified by the key param in
	 * the specified section.
	 * 
	 * @param section
	 *            Name of section from which parameter is returned.
	 * @param key
	 *            Name of parameter.
	 * @param defaultValue
	 *            Default value of parameter if not found in the configuration
	 *            file.
	 * @return String value of key if found in Section or default value.
	 */
	public String getStringParam(String section, String key, String defaultValue) {
		Properties p = this.getSection(section);

		if (p != null && p.containsKey(key)) {
			return p.getProperty(key).trim();
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns the int value of the parameter specified by the key param in the
	 * specified section.
	 * 
	 * @param section
	 *            Name of section from which parameter is returned.
	 * @param key
	 *            Name of integer parameter.
	 * @param defaultValue
	 *            Default value of parameter if not found in the configuration
	 *            file.
	 * @return int value of key if found in Section or default value.
	 */
	public int getIntParam(String section, String key, int defaultValue) {
		int ival = defaultValue;
		String str;
		Properties p = this.getSection(section);
		try {
			if (p != null && p.containsKey(key)) {
				str = p.getProperty(key);
				ival = Integer.parseInt(str);
			} else {
				return defaultValue;
			}
		} catch (NumberFormatException nfe) {
			System.out
					.println("Warning: Bad value in conf file, [" + section
							+ "] " + key + " is not a number.");
			ival = defaultValue;
		}

		return ival;

	}

	/**
	 * Returns the long value of the parameter specified by the key param in the
	 * specified section.
	 * 
	 * @param section
	 *            Name of section from which parameter is returned.
	 * @param key
	 *            Name of long parameter.
	 * @param defaultValue
	 *            Default value of parameter if not found in the configuration
	 *            file.
	 * @return long value of key if found in Section or default value.
	 */
	public long getLongParam(String section, String key, long defaultValue) {
		long lval = defaultValue;
		String str;
		Properties p = this.getSection(section);
		try {
			if (p != null && p.containsKey(key)) {
				str = p.getProperty(key);
				lval = Long.parseLong(str);
			} else {
				return defaultValue;
			}
		} catch (NumberFormatException nfe) {
			System.out
					.println("Warning: Bad value in conf file, [" + section
							+ "] " + key + " is not a number.");
			lval = defaultValue;
		}

		return lval;

	}

	/**
	 * Returns the float value of the parameter specified by the key param in
	 * the specified section.
	 * 
	 * @param section
	 *            Name of section from which parameter is returned.
	 * @param key
	 *            Name of float parameter.
	 * @param defaultValue
	 *            Default value of parameter if not found in the configuration
	 *            file.
	 * @return float value of key if found in Section or default value.
	 */
	public float getFloatParam(String section, String key, float defaultValue) {
		float fval = defaultValue;
		String str;
		Properties p = this.getSection(section);
		try {
			if (p != null && p.containsKey(key)) {
				str = p.getProperty(key);
				fval = Float.parseFloat(str);
			} else {
				return defaultValue;
			}
		} catch (NumberFormatException nfe) {
			System.out
					.println("Warning: Bad value in conf file, [" + section
							+ "] " + key + " is not a number.");
			fval = defaultValue;
		}

		return fval;

	}

	/**
	 * Returns the boolean value of the parameter specified by the key param in
	 * the specified section. If the parameter is found, it is true only when
	 * its value is TRUE (case-insensitive), otherwise false.
	 * 
	 * @param section
	 *            Name of section from which parameter is returned.
	 * @param key
	 *            Name of boolean parameter.
	 * @param defaultValue
	 *            Default value of parameter if not found in the configuration
	 *            file.
	 * @return boolean for key if found in Section or default value.
	 */
	public boolean getBooleanParam(String section, String key,
			boolean defaultValue) {
		String str;
		Properties p = this.getSection(section);
		if (p != null && p.containsKey(key)) {
			str = p.getProperty(key);
			return str.compareToIgnoreCase("TRUE") == 0;
		} else {
			return defaultValue;
		}
	}

	public boolean hasKey(String section, String key) {

		Properties p = this.getSection(section);
		return (p == null) ? false : p.containsKey(key);
	}

	public boolean addDefault(String section, String key, String defaultValue) {

		Properties p = this.getSection(section);
		if (p != null && !p.containsKey(key)) {
			p.put(key, defaultValue);
			System.out.println("Warning: using " + section
					+ " default value for " + key + " = " + defaultValue);
			return true;
		}

		return false;
	}
}
