package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.jdbc.JDBCAdapter;
import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;

import java.io.IOException;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Reduces an IMEI to a type allocation code prefix; null and "(total)" give "(total)".
 */
public class IMEIToDeviceType implements ITransform {
	protected static IMEIToDeviceType inst = null;
	protected Logger logcat;
	private HashSet<String> tacSet = null;
	private boolean lookupIMEI;
	private static final int IMEI_LENGTH = 15; 

	private IMEIToDeviceType() throws IOException {
		logcat = Logger.getLogger(getClass().getName());
		init();
	}
	private void init() throws IOException{
	
		try {
			// Set before the TAC query, so the lookup flag holds even if loading fails.
			lookupIMEI = RAGAdapter.isIMEILookup;
			tacSet = JDBCAdapter.getIMEITACData();
		} catch (IOException e) {
			logcat.debug("init - read problem with file "
					+ RAGAdapter.domainExtFileName);
			e.printStackTrace();
		} 			
		
	}
	public static IMEIToDeviceType getTransform() throws IOException {
		if (inst == null)
			inst = new IMEIToDeviceType();
		return inst;
	}

	@Override
	public Object getTransformed(Object value) {
		final String STR_TOTAL_ID = "(total)";
		String strIMEIValue = (String) value;
		String deviceType = STR_TOTAL_ID;
		if ((strIMEIValue != null)
				&& !(strIMEIValue.equalsIgnoreCase(STR_TOTAL_ID))) {
			// extract the type allocation code
			deviceType = strIMEIValue.replace("-", "");
			if(deviceType.length() < IMEI_LENGTH) {
				if (lookupIMEI) {
					//The value may hold a 6 or 8 digit code; look it up in the TAC list
					deviceType = lookUpfromList(deviceType, deviceType.length());	
				} else {
					// Needs at least 6 characters, or substring throws.
					deviceType = deviceType.substring(0,6);				
				}
			}else if (deviceType.length() >= IMEI_LENGTH){
				if (lookupIMEI) {
					//The value may hold a 6 or 8 digit code; look it up in the TAC list
					deviceType = lookUpfromList(deviceType, deviceType.length());
				} else {
					//Treat this as a full IMEI and work with the first 8 digits
					deviceType = deviceType.substring(0,8);
				}
			}
		}
		return deviceType;
	}
	
	/**
	 * Both prefixes are cut first, so every value sent here needs at least 6 characters; the
	 * 8-digit prefix is shorter when fewer characters are given. Values
	 * under 15 characters prefer the 6-digit prefix.
	 */
	private String lookUpfromList(String IMEI,int i){
		String sixdigits  = IMEI.substring(0,6);
		String eightdigits = IMEI.substring(0,Math.min(8, IMEI.length()));
		String tacValue = null;
		if (i<IMEI_LENGTH){
			
			tacValue = IMEILookup(sixdigits,eightdigits);
		}else if (i>=IMEI_LENGTH){
			//prefer the first 8 digits
			tacValue = IMEILookup(eightdigits,sixdigits);
	
		}
		return tacValue;
	}
	
	/**
	 * Returns the first candidate found in the TAC set, else the second, else the first anyway, so
	 * the result is never null.
	 */
	private String IMEILookup(String value, String value1)
	{
		boolean check = false;
		String tac = null;
		check = checkInList(value);
		if (check){
			tac = value;
		} else {
			check = checkInList(value1);
				if (check){
					tac = value1; 
				}
				else {
					tac = value;
				}
		}
		return tac;
	}
	
	private boolean checkInList(String substring) {
		// An unloaded TAC set counts as no match, so lookups fall back to the preferred prefix.
		if (this.tacSet != null) {
			if (tacSet.contains(substring))
				return true;
		}
		return false;
	}

}
