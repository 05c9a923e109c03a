/*
 * Maps a user-agent string to a numeric device id using two files: a properties file whose keys
 * name devices and whose values are regex fragments, and a comma-separated id file giving each
 * device name its id. The constructor loads both into maps. getDeviceId tries each pattern against
 * the user agent and returns the id stored for the first matching key, falling back to the Others
 * id when nothing matches or the matched key has no id.
 */
package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.util.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class UserAgentDeviceMapping {
	private static final String COMMENT_CHAR = "#";
	private static final String DELIMITER = ",";
	private static final String OTHER_DEVICE_KEY = "Others";
	private static int MAX_COLUMN = 4;
	private Logger logcat;
	/**
	 * A HashMap, so the order getDeviceId tries patterns in is unspecified and, when several
	 * match, the chosen device is not fixed.
	 */
	private Map<String, Pattern> devicePatternListMap = null;
	private Map<String, Integer> deviceMap = null;
	private String devicePatternFile;
	private String deviceIdFile;

	public UserAgentDeviceMapping (Logger logcat, String devicePatternFile,String deviceIdFile) throws IOException {
		this.logcat = logcat;
		this.devicePatternFile = devicePatternFile;
		this.deviceIdFile = deviceIdFile;
		init();
	}

	private void init() throws IOException {
		boolean haveConfFile = false;
	
		String[] columns = null;
		Integer deviceId = null;
		String deviceType = null;
		String patternKey = null;
		String devicePattern = null;
		Pattern compiledDevicePattern = null;
		try(FileReader deviceIdReader = new FileReader(deviceIdFile);
				BufferedReader reader = new BufferedReader(deviceIdReader))
		{
			Properties patterns = Util.getFileContentAsProperty(devicePatternFile);
			haveConfFile = true;
			deviceMap = new HashMap<>();
			devicePatternListMap = new HashMap<>();
	
			if (haveConfFile) {
				// get patterns to identify devices
				if (patterns != null) {
					for (Object key : patterns.keySet()) {
						patternKey = (String) key;
						// Wrapping the fragment in a start-anchored lookahead makes find() succeed
						// when the fragment occurs anywhere in the user agent.
						devicePattern = "^(?=.*?(?:"
								+ patterns.getProperty(patternKey) + "))";
						compiledDevicePattern = Pattern.compile(devicePattern,
								Pattern.CASE_INSENSITIVE);
						devicePatternListMap.put(patternKey,
								compiledDevicePattern);
					}
				}		 
		
	
				String deviceConfigLine;
				while ((deviceConfigLine = reader.readLine()) != null) {
					// skip empty lines and comments
					if (!(deviceConfigLine.trim().isEmpty())
							&& !(deviceConfigLine.startsWith(COMMENT_CHAR))) {
	
						// Only rows with exactly four columns are used: column 0 is the id, column
						// 1 the device name matched against pattern keys. Example: 7,Phone,x,y
						// maps Phone to 7. split drops trailing empty fields, so 7,Phone,, has two
						// columns and is skipped.
						columns = deviceConfigLine.split(DELIMITER);
						if (columns != null && columns.length == MAX_COLUMN) {
							deviceId = Integer.valueOf(columns[0]);
							deviceType = columns[1];
							
							// A repeated device name keeps the id from its last row.
							deviceMap.put(deviceType, deviceId);
						}
	
					}
				}
			}
		}
		catch (Exception e) {
			// If either file cannot be read or an id row is invalid, loading fails.
			logcat.error("init() UserAgent: caught Exception", e);
			throw new IOException("init() UserAgent: failed to load device mapping", e);
	
		}
		

		logcat.info("Device Pattern Map Contents : " + devicePatternListMap);
		logcat.info("Device Map Contents : " + deviceMap);
	
	}

	public Integer getDeviceId(String userAgent) {
	
		Iterator<String> it = null;
		Integer deviceId ;
		String key = null;
		Pattern pattern = null;
		deviceId = null;
		if (userAgent != null) 
		{	
			it = devicePatternListMap.keySet().iterator();
		
			while (it.hasNext()) 
			{
				// get pattern
				key = it.next();
				pattern = devicePatternListMap.get(key);
				// find pattern in user-agent
				if(pattern.matcher(userAgent).find())
				{ // get device id from the pattern
					deviceId = deviceMap.get(key);
					break;
				}
			}		
		}
		
		return (null != deviceId) ? deviceId : getOtherDeviceID();
	}
	public Map<String, Integer> getDeviceMap(){
		return deviceMap;
	}

	/**
	 * Requires an Others row in the id file; without it, unboxing null throws
	 * NullPointerException.
	 */
	public int getOtherDeviceID()
	{
		return deviceMap.get(OTHER_DEVICE_KEY);
	}

}
