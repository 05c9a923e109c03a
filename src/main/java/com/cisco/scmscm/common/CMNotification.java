/*
 * JMX notification whose toString adds the message in brackets after the standard Notification
 * text.
 */
package com.cisco.scmscm.common;

import javax.management.Notification;

public class CMNotification extends Notification {
    public CMNotification(String type, Object source, long sequenceNumber, String message) {
        super(type, source, sequenceNumber, message);
    }

    public String toString() {
        return super.toString() + "[Message=" + super.getMessage() + "]";
    }
}
