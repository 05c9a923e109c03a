/*
 * Flattens an EncodedRDR into one Vector: slots 0 to 3 hold the tag, host IP string, FcID and ppc
 * number, and the report fields follow in order. The parse methods read those slots back by fixed
 * index, so they assume a vector built by extractVectorFieldsFromRDR.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

import com.pcube.management.framework.rdr.rdr.EncodedRDR;

import java.util.Vector;

class CommonRDRHelper {

    /**
     * These indexes must match the order of the add calls in extractVectorFieldsFromRDR.
     */
    public static final int TAG_IDX=0;
    public static final int HOST_IP_IDX=1;
    public static final int FCID_NUM_IDX=2;
    public static final int PPC_NUM_IDX=3;  
    
    public static Vector extractVectorFieldsFromRDR(EncodedRDR rdr) {
        Vector params = new Vector();
        int tag = (int)rdr.getTag();
        params.add(new Integer(tag) );        
        String host = rdr.getSeBoxIPAsString();
        params.add(host);
        int fcidNum = (int)rdr.getFcID();
        params.add(new Integer(fcidNum));
        int ppcNum = rdr.getPpcNum();
        params.add(new Integer(ppcNum));
        
        // Report fields start at index 4, after the four header slots.
        Vector fields = rdr.getReport();
        for(int i = 0; i < fields.size(); i+=1){
            params.add(fields.get(i));
        }
        
        return params;
    }
    
    /**
     * The cast throws ClassCastException if the slot holds something other than an Integer.
     */
    public static int parseFcidNum(Vector v) { 
        return ((Integer)v.get(FCID_NUM_IDX)).intValue(); 
    }
    public static String parseHostIp(Vector v) { 
        return (String)v.get(HOST_IP_IDX); 
    }
    public static int parsePpcNum(Vector v) { 
        return ((Integer)v.get(PPC_NUM_IDX)).intValue(); 
    }
    public static int parseTag(Vector v) { 
        return ((Integer)v.get(TAG_IDX)).intValue(); 
    }
}
