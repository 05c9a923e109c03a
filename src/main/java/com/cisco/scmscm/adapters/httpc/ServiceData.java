/*
 * Holds the settings entered for one service: name, type, create and cancel URLs, and optional up
 * and down bandwidths. The bandwidth setters also raise a flag, and the getters return null until
 * their setter has been called. PolicyServerClient uses those flags to decide whether to send UPBW
 * and DOWNBW.
 */
package com.cisco.scmscm.adapters.httpc;

/*
 * This class represents the data that administrator enters for each service
 * name, type should be one of : classifier, session, session_turbo
 */
public class ServiceData
{
    private String name;
    private String createUrl;
    private String CancelUrl;
    private String type;
    private String upBw;
    private String downBw;
    /**
     * Tell "never set" apart from "set": a setter called with null still counts as set.
     */
    private boolean upBwSetFlag = false;
    private boolean downBwSetFlag = false;
  
    /**
     * type stays null until setType is called, and PolicyServerClient calls methods on getType(),
     * so setType must run before the object is used there.
     */
    ServiceData(String name) {
        this.name = name;
    }
    
    public void setType(String type){
        this.type = type;
    }
    
    public void setCreateUrl(String str){
        this.createUrl = str;
    }
    
    public void setCacelUrl(String str) {
        this.CancelUrl = str;
    }
    
    public void setUpBw(String str) {
        this.upBwSetFlag = true;
        this.upBw = str;
    }
    
    public void setDownBw(String str) {
        this.downBwSetFlag = true;
        this.downBw = str;
    }
    

    public String getName() {
        return this.name;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getCreateUrl(){
        return this.createUrl;
    }
    
    public String getCancelUrl(){
        return this.CancelUrl;
    }
    
    /**
     * Null unless setUpBw has been called.
     */
    public String getUpBw(){
        if(isUpBwSet()) {
            return this.upBw;
        }
        return null;
    }
    
    public String getDownBw() {
        if(isDownBwSet()) {
            return this.downBw;
        }
        return null;
    }
    
    public boolean isUpBwSet(){
        return this.upBwSetFlag;
    }
    
    public boolean isDownBwSet() {
        return this.downBwSetFlag;
    }
    
    /**
     * An unset bandwidth is shown as "not set" instead of its stored value.
     */
    public String toString() {
        String upStr = (this.upBwSetFlag) ? this.upBw : "not set";
        String downStr = (this.downBwSetFlag) ? this.downBw : "not set";
        return  new StringBuffer("name: ").append(this.name).append(" type ").append(this.type).append(" create url: ").append(this.createUrl).append( " cancle url: ").append(this.CancelUrl).append(" up BW: ").append(upStr).append(" down BW: ").append(downStr).toString();
    }
}
