/*
 * Event that also carries an Integer handle; the three-argument constructor leaves the level at
 * the CMEvent default of NOTE.
 */
package com.cisco.scmscm.common;

public class AdapterEvent extends CMEvent {
    private Integer handle;

    public AdapterEvent(Integer handle, int eventType, CMEventType level, Object source) {
        super(eventType, level, source);
        this.handle = handle;
    }

    public AdapterEvent(Integer handle, int eventType, Object source) {
        super(eventType, source);
        this.handle = handle;
    }

    public Integer getHandle() {
        return handle;
    }
}
