/*
 * Cuts a MEID string to a prefix whose length is copied from RAGAdapter.meid_length when the
 * shared instance is first built. Later changes to that setting are not seen.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MEIDToDeviceType implements ITransform {
	protected static MEIDToDeviceType inst = null;
	protected Logger logcat;
	private int meid_length;

	private MEIDToDeviceType() throws IOException {
		logcat = Logger.getLogger(getClass().getName());
		init();
	}


	private void init() throws IOException{
	
			meid_length = RAGAdapter.meid_length;
	
	}


	public static MEIDToDeviceType getTransform() throws IOException {
		if (inst == null)
			inst = new MEIDToDeviceType();
		return inst;
	}

	@Override
	public Object getTransformed(Object value) {
		final String STR_TOTAL_ID = "(total)";
		String strMEIDValue = (String) value;
		String deviceType = STR_TOTAL_ID;
		String eightdigits = null;
		if ((strMEIDValue != null)
				&& !(strMEIDValue.equalsIgnoreCase(STR_TOTAL_ID))) {
			// extract the type allocation code
			deviceType = strMEIDValue;
			// With meid_length 8, "12345678901234" gives "12345678". A shorter value gives "0",
			// and null or "(total)" come back as "(total)".
			if(deviceType.length() >= this.meid_length){
				eightdigits = deviceType.substring(0,meid_length);
				return eightdigits;
			} else { deviceType = "0";
			}
		}
		return deviceType;
	}
	
	
}
