/*
 * Base JMX notification for this component's events: it stamps each one with the next value of a
 * class-wide sequence counter and the current time, and it can carry a numeric event type.
 */
package com.cisco.scmscm.mng;

import javax.management.Notification;

public abstract class CMNotification extends Notification {

    public static final String[] STATUS_STRINGS = {
        "unknown",
        "error",
        "warning",
        "note"
    };

    /**
     * Shared by every subclass; the post-increment gives the first notification created the number
     * 0.
     */
    private static long sequenceNumber = 0;
    private int scmscmEventType = 0;

    public CMNotification(String type, Object source, String message) {

        super(type, source, sequenceNumber++,
                System.currentTimeMillis(),
                message);
    }

    CMNotification(int scmscmEventType, String type, Object source,
            String message) {

        this(type, source, message);

        this.scmscmEventType = scmscmEventType;

    }

    public int getCMEventType() {

        return scmscmEventType;
    }
}
