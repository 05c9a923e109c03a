/*
 * Base event holding a numeric event code, a severity level, an optional component type, a message
 * and a result. Both constructors start the result as the event source and the message as "none",
 * and the constructor without a level uses NOTE. Setters let a sender adjust these before the
 * event is delivered.
 */
package com.cisco.scmscm.common;

import java.util.EventObject;

public class CMEvent extends EventObject {
    private Object result;
    private String message;
    private CMEventType level;
    /**
     * Stays null until setComponentType is called.
     */
    private CollectorComponentType component = null;
    private int eventType;

    public CMEvent(int eventType, CMEventType level, Object source) {
        super(source);
        this.eventType = eventType;
        this.level = level;
        this.result = source;
        this.message = "none";
    }

    public CMEvent(int eventType, Object source) {
        super(source);
        this.eventType = eventType;
        this.level = CMEventType.NOTE;
        this.result = source;
        this.message = "none";
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object res) {
        result = res;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String mess) {
        message = mess;
    }

    public CMEventType getLevel() {
        return level;
    }

    /**
     * Throws NullPointerException if the level was set to null.
     */
    public String getLevelString() {
        return level.toString();
    }

    public void setLevel(CMEventType level) {
        this.level = level;
    }

    /* This method is true if its level is CMEventType.ERROR.
    */

    public boolean errorOccured() {
        // Identity comparison works because the CMEventType constructor is private, so the three
        // shared constants are the only instances.
        return level == CMEventType.ERROR;
    }

    public CollectorComponentType getComponentType() {
        return component;
    }

    public void setComponentType(CollectorComponentType component) {
        this.component = component;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int type) {
        eventType = type;
    }

}
