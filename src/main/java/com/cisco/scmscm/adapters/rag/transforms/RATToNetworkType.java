/*
 * Maps numeric type codes to network type names read from a comma-separated file when the shared
 * instance is first built. getTransformed passes "(total)" and "Others" through unchanged. Other
 * codes are looked up in the table, and unlisted codes up to 255 become "Reserved".
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class RATToNetworkType implements ITransform{
	protected static RATToNetworkType inst = null;
	private HashMap <Integer,String>coreRATType = null;
	protected Logger logcat;
	
	private RATToNetworkType() throws IOException {
		logcat = Logger.getLogger(getClass().getName());
		init();
	}
	private void init() throws IOException{
		FileReader fr = null;
		BufferedReader br = null;

			coreRATType = new  HashMap <Integer,String>();
			try {
				fr = new FileReader(RAGAdapter.networkTypeFileName);
				br = new BufferedReader(fr);
				
				String rat;
				StringTokenizer st;
				while ((rat=br.readLine())!=null)
				{
					st=new StringTokenizer(rat,",");
					// Each line needs an integer, a comma and a name; for example, "3,X" stores 3
					// -> X, and a repeated code keeps its last name. A blank line or a non-integer
					// code throws a runtime exception out of the constructor, because only I/O
					// errors are caught below.
					coreRATType.put(Integer.parseInt(st.nextToken()),st.nextToken());
				}
			} catch (FileNotFoundException e) {
				logcat.error("init - couldn't find "+RAGAdapter.networkTypeFileName);
				e.printStackTrace();
			} catch (IOException e) {
				logcat.error("init - read problem with file "+RAGAdapter.networkTypeFileName);
				e.printStackTrace();
			} finally {
				if(br!=null)		
					br.close();
				if(fr!=null)		
					fr.close();
			}
	}
	
	public static RATToNetworkType getTransform() throws IOException {
			if (inst == null)
				inst = new RATToNetworkType();
		return inst;
	}
	
	@Override
	public Object getTransformed(Object value) {
		final String STR_RESERVED = "Reserved";
		final String STR_TOTAL_ID = "(total)";
		String strRATType = (String)value;
		String networkType ;

		networkType= STR_TOTAL_ID;
		if((strRATType != null)&& 
				!(strRATType.equalsIgnoreCase(STR_TOTAL_ID)))  
		{
			
			if (strRATType.equalsIgnoreCase("Others")){
				networkType =  "Others";
			}
			else {
				
			int ratType = Integer.parseInt(strRATType);
			//try to obtain the network type
			networkType = coreRATType.get(ratType);
			// For example, an unlisted "200" gives "Reserved", but an unlisted "300" gives null.
			// Text that is neither numeric nor "Others" throws NumberFormatException.
			if(networkType == null && ratType <=255)
				networkType = STR_RESERVED;
			}
		}
		return networkType; 
		  }
	
}
