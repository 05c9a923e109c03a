package com.cisco.scmscm.mng;

import com.pcube.management.common.MBeanNames;

import javax.management.MBeanNotificationInfo;

/**
 * A notification for priority queue events.
 */
public class PriorityQueueNotification extends CMNotification {

    /**
     * An unknown Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_UNKNOWN = 0;
    /**
     * An error Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_ERROR = 1;
    /**
     * A full queue Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_FULL = 2;
    /**
     * An out of memory Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_OUT_OF_MEMORY = 3;
    /**
     * A warning Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_WARNING = 4;
    /**
     * A warning level Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_WARNING_LEVEL = 5;
    /**
     * An informational note Message Queue Manager notification type
     */
    public static final int PRIORITY_QUEUE_NOTE = 6;

    /**
     * The array order must match the constant values 0 to 6, because the constants are used as
     * indexes. For example, TYPES[PRIORITY_QUEUE_FULL] is "scmscm.priorityqueue.full". The same
     * array is advertised by getNotificationInfo.
     */
    public static final String TYPES[] = {
            "scmscm.priorityqueue.unknown", "scmscm.priorityqueue.error",
            "scmscm.priorityqueue.full", "scmscm.priorityqueue.outOfMemory",
            "scmscm.priorityqueue.warning", "scmscm.priorityqueue.warningLevel",
            "scmscm.priorityqueue.note" };

    /**
     * The raw event code is kept as the status, and only the type string is derived from it. For
     * example, 3001 maps to index 2, "scmscm.priorityqueue.full", while an unlisted code gives
     * "scmscm.priorityqueue.unknown".
     */
    public PriorityQueueNotification(int scmscmEventType, String message) {
        super(scmscmEventType, TYPES[translateTypeToStatus(scmscmEventType)],
                MBeanNames.DC_PRIORITY_QUEUE, message);
    }

    /**
     * Here type indexes TYPES directly, so it must be 0 to 6; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public PriorityQueueNotification(int status, int type, Object mbean, String message) {
        super(status, TYPES[type], mbean, message);
    }

    public static MBeanNotificationInfo getNotificationInfo() {
        return new MBeanNotificationInfo(TYPES,
                "com.cisco.scmscm.mng.PriorityQueueNotification",
                "A notification for PriorityQueueMBean events");
    }

    /**
     * Maps a priority queue event type code to an index into
     * <code>TYPES</code>.
     */
    public static int translateTypeToStatus(int level) {
        // Never throws: any code not listed falls back to PRIORITY_QUEUE_UNKNOWN, so the result is
        // always a valid TYPES index.
        switch (level) {
        case 3000:
            return PriorityQueueNotification.PRIORITY_QUEUE_ERROR;
        case 3001:
            return PriorityQueueNotification.PRIORITY_QUEUE_FULL;
        case 3002:
            return PriorityQueueNotification.PRIORITY_QUEUE_OUT_OF_MEMORY;
        case 3100:
            return PriorityQueueNotification.PRIORITY_QUEUE_WARNING;
        case 3101:
            return PriorityQueueNotification.PRIORITY_QUEUE_WARNING_LEVEL;
        case 3200:
            return PriorityQueueNotification.PRIORITY_QUEUE_NOTE;
        default:
            return PriorityQueueNotification.PRIORITY_QUEUE_UNKNOWN;
        }

    }
}
