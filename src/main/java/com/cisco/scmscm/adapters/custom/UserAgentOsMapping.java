/*
 * Maps an OS name string to a numeric OS id from a properties file of regex fragments and a
 * comma-separated id file, both loaded when an instance is constructed. The maps and logger are
 * static, so each construction replaces them for all callers, and the static getOsId works only
 * after one instance has loaded them. getOsId tries the patterns in the order set by OsPatternComp
 * and returns the id of the first matching key. When no pattern matches, it looks the input up
 * directly as an OS name.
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
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class UserAgentOsMapping {
	private static final String COMMENT_CHAR = "#";
	private static Logger logcat;
	/**
	 * Sorted by OsPatternComp, which fixes the order patterns are tried in getOsId.
	 */
	private static TreeMap<String, Pattern> osPatternListMap = null; 
	private static Map<String, Integer> osMap = null; 
	private static int MAX_COLUMN = 3;
	private String osPatternFile;
	private String osIdFile;
	
	public UserAgentOsMapping(Logger logcat,String osPatternFile,String osIdFile) throws IOException 
	{
		UserAgentOsMapping.logcat = logcat;
		this.osPatternFile = osPatternFile;
		this.osIdFile = osIdFile;
		init();
	}
	
	private void init() throws IOException
	{
		boolean haveConfFile = false;
		FileReader fr = null;
		BufferedReader br = null;
		String[] st = null ;
		Iterator<Object> patternIterator = null;
		Integer osId = null;
		String osType = null;
		String patternKey = null;
		String osPattern = null;
		Pattern compiledOsPattern = null;
				
		try 
		{
			Properties patterns = Util.getFileContentAsProperty(osPatternFile);
			haveConfFile = true;
			osMap = new HashMap<String, Integer>();
			osPatternListMap = new TreeMap<String, Pattern>(new OsPatternComp());
				if(haveConfFile)
				{
					//get patterns to identify OSs
					if(patterns!=null)
					{
						patternIterator = patterns.keySet().iterator();
						while (patternIterator.hasNext())
						{	
							patternKey = (String) patternIterator.next();
							// A start-anchored lookahead, so find() succeeds case-insensitively
							// when the fragment occurs anywhere in the name.
							osPattern = "^(?=.*?(?:"
									+ patterns.getProperty(patternKey) + "))";
							compiledOsPattern = Pattern.compile(osPattern,
									Pattern.CASE_INSENSITIVE);
							osPatternListMap.put(patternKey, compiledOsPattern);
						}
					}
					// get OS IDs for OSs
					fr = new FileReader(osIdFile);
					br = new BufferedReader(fr);
					String osConfigLine;
					while((osConfigLine = br.readLine()) != null)
					{
						if(!(osConfigLine.trim().equals("")) && !(osConfigLine.startsWith(COMMENT_CHAR)))
						{ //skip empty lines and comments
							st = osConfigLine.split(",");
							// Rows need exactly three columns: the id, then the OS name used as a
							// pattern key. A non-numeric id throws, and init then fails with an
							// IOException; a repeated name keeps its last id.
							if(st != null && st.length == MAX_COLUMN)
							{
								osId = Integer.valueOf(st[0]);
								osType = st[1];
								
								osMap.put(osType, osId);
							}
							
						}
					}
				}
			
		}
		catch (Exception e) 
		{
			logcat.error("init() UserAgent: caught Exception", e);
			throw new IOException("init() UserAgent: loading OS mapping failed", e);
		}
		finally
		{
			   if (br != null) 
			   {
			     try 
			     {
			    	 br.close();
			     } 
			     catch (IOException e) 
			     {
			    	 logcat.error("init() UserAgent IO: caught Exception", e);
			     }
			     if (fr != null) 
			     {
			        try 
			        {
			            fr.close();	
			            
			        }
			        catch (IOException e) 
			        {
			        	logcat.error("init() UserAgent IO: caught Exception", e);
			        }
			     }
			   }
		}
		
		logcat.info("OS Pattern Map Contents : " + osPatternListMap );
		logcat.info("OS Map Contents : " + osMap );
	}
	public static Integer getOsId(String osName)
	{
			Integer osId = null;
			Iterator<String> it = null;
			String key = null;
			Pattern pattern = null;
			// A null name skips pattern matching and ends in osMap.get(null), which returns null
			// because no null key is ever stored.
			if(osName != null) {
				it =  osPatternListMap.keySet().iterator();
				while(it.hasNext()) {
					key = it.next();
					pattern = osPatternListMap.get(key);
					if(pattern != null) {
						if(pattern.matcher(osName).find()) {
							osId = osMap.get(key);
							break;
						}
					}
				}
			}
			// With no pattern match, an input that equals a name from the id file still resolves
			// to that name's id; any other input returns null.
			return (null != osId) ? osId : osMap.get(osName);
	}
}
