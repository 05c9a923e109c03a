/*
 * Maps a "fieldId-value" measurement to the ID of a configured range that holds the value. The
 * constructor loads a comma-separated file into a TreeMap from range ID to "type-min-max", so
 * ranges are scanned in ascending ID order. Before comparing, bitrate bounds are scaled by 1000
 * and duration bounds by 60. A missing or unreadable file is logged and rethrown, so construction
 * fails.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class VideoMonitoringMappingId implements ITransform {
	private Logger logcat;
	private TreeMap<Long,String> videomonitortype = null;
	protected static VideoMonitoringMappingId inst = null;
	private final int VIDEO_RESOLUTION_TYPE = 1;
	private final int VIDEO_BITRATE_TYPE = 2;
	private final int VIDEO_DURATION_TYPE = 3;
	private final int VIDEO_RESOLUTION_ID = 4;
	private final int VIDEO_BITRATE_ID = 10;
	private final int VIDEO_DURATION_ID = 12;
	
	/**
	 * The constructor is public, so callers can also build separate instances, each reloading the
	 * file, beside the shared one from getTransform.
	 */
	public VideoMonitoringMappingId() throws IOException{
		logcat = Logger.getLogger(getClass().getName());
		init();
	}
	private void init() throws IOException{
		FileReader fr = null;
		BufferedReader br = null;
		videomonitortype = new TreeMap<Long,String>();
		try{
			fr = new FileReader(RAGAdapter.videoMonitorTypeFileName);
			br = new BufferedReader(fr);
			String line ;
			while ((line = br.readLine())!=null)
			{
				if(!line.trim().equals("") && !line.trim().startsWith("#")){
					StringTokenizer st=new StringTokenizer(line,",");
					Long Video_Momitor_Id = Long.parseLong(st.nextToken());
					st.nextToken();
					// A line "5,x,2,1,3" stores 5 -> "2-1-3", and the second field is read and
					// dropped. A line with fewer than five fields throws NoSuchElementException.
					String Type_minVal_maxVal = st.nextToken()+"-"+st.nextToken()+"-"+st.nextToken();
					videomonitortype.put(Video_Momitor_Id,Type_minVal_maxVal);
					}
			}
		}catch (FileNotFoundException e) {
			logcat.error("init - couldn't find "+RAGAdapter.videoMonitorTypeFileName);
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			logcat.error("init - read problem with file "+RAGAdapter.videoMonitorTypeFileName);
			e.printStackTrace();
			throw e;
		} finally {
			if(br!=null)		
				br.close();
			if(fr!=null)		
				fr.close();
		}
	}
	
	public static VideoMonitoringMappingId getTransform() throws IOException {
		if (inst == null)
			inst = new VideoMonitoringMappingId();
		return inst;
	}

	@Override
	public Long getTransformed(Object value) {
		String fieldID_Value = (String) value;
		Long Video_Momitor_Id = null;
		int Video_type = 0;
		StringTokenizer st1=new StringTokenizer(fieldID_Value,"-");
		// An input such as "10-2500" gives field 10 and value 2500. A field other than 4, 10 or 12
		// leaves the type at 0.
		Long fieldID= Long.parseLong(st1.nextToken());
		Long Value = Long.parseLong(st1.nextToken());
		
		if (fieldID == VIDEO_RESOLUTION_ID)
			Video_type = VIDEO_RESOLUTION_TYPE;
		else if (fieldID == VIDEO_BITRATE_ID)
			Video_type = VIDEO_BITRATE_TYPE;
		else if (fieldID == VIDEO_DURATION_ID)
			Video_type = VIDEO_DURATION_TYPE;
		if (fieldID_Value != null){
			Video_Momitor_Id = lookUpfromList(Video_type,Value);
			}

		return Video_Momitor_Id;
	}
	
	public Long lookUpfromList(int type,Long res){
		Long low_bound_val=null, high_bound_val=null;
		Long video_type=null;
		Long retType = new Long(0);
		
		for (Long key: videomonitortype.keySet()) {
			String ranges = videomonitortype.get(key);
			StringTokenizer bounds = new StringTokenizer (ranges,"-");
			video_type = Long.parseLong(bounds.nextToken());
			if (video_type != type){
				continue;
				}
			// retType is set before the bounds test. So if no range of this type holds res, the
			// result is the highest ID of that type, and if the type has no range at all it stays
			// 0.
			retType = key;
			if(type == VIDEO_BITRATE_TYPE){
				low_bound_val = Long.parseLong(bounds.nextToken())*1000;
				high_bound_val = Long.parseLong(bounds.nextToken())*1000;
			}else if (type == VIDEO_DURATION_TYPE){
				low_bound_val = Long.parseLong(bounds.nextToken())*60; // minutes to seconds
				high_bound_val = Long.parseLong(bounds.nextToken())*60;
			}else if (type == VIDEO_RESOLUTION_TYPE){
				low_bound_val = Long.parseLong(bounds.nextToken());
				high_bound_val = Long.parseLong(bounds.nextToken());
			}
			// Bounds are inclusive. With ranges 1 -> "2-0-1" and 2 -> "2-1-3", the value 2500
			// fails 0..1000, fits 1000..3000 and gives 2. The value 5000 fits neither and also
			// gives 2.
			if ((res>=low_bound_val) && (res<=high_bound_val)){
				break;
				}
		}
		if (logcat.isDebugEnabled()) {
			logcat.debug("getTransformed - Video Monitor Id is " + retType
					+ " for " + res + "of type" + type);
		}
		
		return retType;
	}


}
