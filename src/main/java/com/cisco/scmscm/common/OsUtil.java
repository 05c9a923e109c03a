package com.cisco.scmscm.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Static OS utility functions.
  * */
  
public class OsUtil {
	
	private static String osName;
	private static final String UNKNOWN = "unknown";
	
	static {
		osName = (String)System.getProperties().get("os.name");
		if (osName == null)
			osName = UNKNOWN;
	}
	
	/** Queries the system and returns a string representation of the free disk
	  * space in the filesystem based at 'dirName'.
	  * Implementation is OS dependant: system commands (df) are executed to
	  * obtain filesystem status.
	  * @param dirName A String representing the filesystem to query.
	  * @returns a String containing the disk usage summary returned by the
	  * operating system, or null if no such line could be read.
	  * */
  public static String getFreeSpaceString(String dirName) throws UnknownOSException, IOException {
  	
    if (osName.equals(UNKNOWN)) {
        throw new UnknownOSException("Unable to determine OS");
    }
		else if (osName.equals("SunOS")) {
			return fspSunOS(dirName);
		}
		else if (osName.equals("Linux")) {
			return fspLinux(dirName);
		}
    else {
        throw new UnknownOSException("OS " + osName + " is not supported");
    }
    
  }
  
	  private static String fspLinux(String dirName) throws IOException {
		// Linux uses the same df invocation as SunOS.
		  	return fspSunOS(dirName);
	  }
	  
	  private static String fspSunOS(String dirName) throws IOException {
	// POSIX output keeps each file system on one line.
	String[] cmd = {"/bin/df", "-k", "-P", dirName};

	Process proc = Runtime.getRuntime().exec(cmd);
	InputStream in = proc.getInputStream();
	InputStreamReader isr = new InputStreamReader(in);
	BufferedReader br = new BufferedReader(isr);

	String result = br.readLine();

	// The first line is the df header; the second holds the usage figures.
	result = br.readLine();

	proc.destroy();

	try {
		br.close();
		isr.close();
		in.close();
	} catch (IOException ioe) {
		// Exceptions on close are ignored.
	}
	return result;
	  }
}
