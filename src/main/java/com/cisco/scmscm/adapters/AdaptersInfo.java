package com.cisco.scmscm.adapters;

import java.util.Vector;

public class AdaptersInfo {
    private final Vector adapters;
    private Vector mbeanOperationInfo;
    private Vector mbeanAttributeInfo;
    private Vector mbeanNotificationInfo;
    
    /**
     * the number of adapters
     */
    int adaptersNum;
    
    AdaptersInfo(int number, Vector adapters){
        this.adapters = adapters;        
        adaptersNum = number;
        mbeanOperationInfo = new Vector();
        mbeanAttributeInfo = new Vector();
        mbeanNotificationInfo = new Vector();
        init();
    }
    
    private void init(){
        
    }
    /**
     * return integer to identify the adapter (its index in the adapters list)
     */
    public int getHandle(String name){
        return adapters.indexOf(name);
    }

    /**
     * return the adapter name for the given handle, or null if there is none
     */
    public String getAdapterName(int handle){
        try{
            return (String)adapters.elementAt(handle);
        }
        catch (Exception e){return null;}
    }
}
