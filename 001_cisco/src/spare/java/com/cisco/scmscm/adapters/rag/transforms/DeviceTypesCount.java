/*
 * Turns a user-agent string into a device ID using two configuration files read once, when the
 * shared instance is built. The constructor compiles each entry of the "device_names" section into
 * a case-insensitive regex keyed by device name. It also loads a comma-separated file that maps
 * device names to IDs. getTransformed finds a pattern that matches and returns the ID for its
 * name, or the ID for "Others" when no pattern matches. A load failure is only logged, and the
 * maps keep whatever was built before it.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.common.ConfFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DeviceTypesCount implements ITransform {
	protected static DeviceTypesCount deviceCount = null;
	protected static Logger logcat;
	Map<String, String> mobilePatternDeviceMapping = null;
	/**
	 * Maps device name to compiled pattern. A match yields an ID only if the same name appears in
	 * the name column of the ID file.
	 */
	Map<String, Pattern> patternMapping = new HashMap<String, Pattern>();
	Map<String, String> deviceMap = new HashMap<String, String>();
	int MAX_COLUMN = 4;
	private static final String OTHER_DEVICE_KEY = "Others";
	final String STR_TOTAL_ID = "(total)";

	
	public static DeviceTypesCount getTransform() throws IOException {
		if (deviceCount == null)
			deviceCount = new DeviceTypesCount();
		return deviceCount;
	}

	
	private DeviceTypesCount() throws IOException {
		logcat = Logger.getLogger(getClass().getName());
			init();
	}
	
	private void init() throws IOException {
		ConfFile confFile = null;
		boolean haveConfFile = false;
		FileReader fr = null;
		BufferedReader br = null;
		String[] st = null;
		// Read the mobile device identification patterns
		// from configuration
		Iterator patternIt = null;
		String deviceId = null;
		String  deviceType = null;
		String patternKey = null;
		String devicePattern = null;
		Pattern compiledDevicePattern = null;
		Properties patterns= null;

		mobilePatternDeviceMapping = new HashMap<String, String>();
      	try {
      		confFile = new ConfFile(RAGAdapter.devicePatternFileName);
      		confFile.readConfFile();
      		haveConfFile = true;
      		// The maps are replaced only after the pattern file has been read. If reading it
      		// throws, the empty maps from the field declarations stay, and every classified agent
      		// then yields null.
      		deviceMap = new HashMap<String, String>();
      		patternMapping = new HashMap<String, Pattern>();
      		
      			if (haveConfFile) {
      				// Create Pre-compiled patterns
					patterns = confFile.getSection("device_names");
					if (patterns !=null) {
						patternIt = patterns.keySet().iterator();
						while (patternIt.hasNext()) {
							patternKey = (String) patternIt.next();
							//Format the pattern as a lookahead pattern so that it matches the device type
							//anywhere in the user agent; the first pattern found to match wins.
			          		devicePattern ="^(?=.*?(?:" + patterns.getProperty(patternKey) + "))";
							// Example: the property value "iphone|ipad" becomes
							// "^(?=.*?(?:iphone|ipad))". Because of the lookahead and
							// CASE_INSENSITIVE, find() matches it anywhere in "Mozilla/5.0
							// (iPhone; ...)".
							compiledDevicePattern = Pattern.compile(devicePattern, Pattern.CASE_INSENSITIVE);
							patternMapping.put(patternKey, compiledDevicePattern);
	      				}
					}
	      			// Read the device name to deviceId mapping
	          		fr=new FileReader(RAGAdapter.deviceIDFileName);
	          		br=new BufferedReader(fr);
	          		String device;
	          		while ((device=br.readLine())!=null)
	          		{
	          			if(!(device.trim()).equals("")){
	          				st = device.split(",");
	          				// Only lines with exactly four fields count. For example,
	          				// "7,Android,x,y" stores Android -> 7, and a later line with the same
	          				// name replaces that ID.
	          				if (st!=null && st.length == MAX_COLUMN) {
	          					deviceId = st[0];
	          					deviceType= st[1];
	          					deviceMap.put(deviceType, deviceId);		
	          				}
	          			}
	          		}
		      		
      			} 
      	  } catch (Exception e)
		   {
		   	logcat.error("init(): caught Exception",e);	
		   }finally {
		    if (br != null) {
		            try {
		                br.close();
		          } catch (IOException e) {
		        	logcat.error("init(): caught Exception", e);
		        }
		    if (fr != null) {
		                    try {
		                          fr.close();
		                    } catch (IOException e) {
		                    	logcat.error("init(): caught Exception", e);
		                    }
		              }
		      }
		   }
		}
	
		
	@Override
	public Object getTransformed(Object value) {
	
		String deviceId =  "(total)";
		String userAgent = null;
		Iterator it = null;
		Object key = null;
		String key1 = null;
		Pattern pattern = null;
		boolean deviceFound = false;
		
		userAgent = (String)value;
		// Null, or "(total)" in any case, skips classification and is returned as "(total)".
		if ((userAgent != null)&& 
				!(userAgent.equalsIgnoreCase(STR_TOTAL_ID)))  {
			// patternMapping is a HashMap, so patterns are tried in hash order rather than file
			// order. When several patterns match, that order picks the winner.
			it = patternMapping.keySet().iterator();
			while (it.hasNext()) {
				key = it.next();
				key1 = (String) key;
				pattern = (Pattern) patternMapping.get(key);	
				Matcher matcher = pattern.matcher(userAgent);
				boolean isMatchFound = matcher.find();
				
					if (isMatchFound) {
						deviceId = (String) deviceMap.get(key1);
						deviceFound = true;
						break;
					} 
			}
			if (!deviceFound) {
				// An agent that matches no pattern gets the ID stored under "Others", or null if
				// the ID file has no such row.
				deviceId = (String) deviceMap.get(OTHER_DEVICE_KEY);
			}
		} 
		return deviceId; 

  } 
}
