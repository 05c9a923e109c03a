/*
 * Turns an adapters manager event code into a JMX notification. The constructor maps the code
 * through translateTypeToStatus to an index and looks up the notification type string in TYPES. It
 * then passes the code, that type, the adapters manager MBean name and the message to
 * CMNotification. getNotificationInfo advertises the whole TYPES array, so the constants, the
 * TYPES order and the switch must stay aligned.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.common.MBeanNames;

import javax.management.MBeanNotificationInfo;

/**
 * A notification for adapters manager events.
 */
public class AdaptersManagerNotification extends CMNotification {

    /**
     * Each value is a position in TYPES, so a new constant needs a TYPES entry at exactly that
     * index.
     */
    public static final int ADAPTER_MANAGER_UNKNOWN = 0;
    public static final int ADAPTER_MANAGER_ERROR = 1;
    public static final int ADAPTER_MANAGER_FAILED = 2;
    public static final int ADAPTER_MANAGER_IO_ERROR = 3;
    public static final int ADAPTER_MANAGER_CONNECTION_CLOSED = 4;
    public static final int ADAPTER_MANAGER_EXCEPTION = 5;
    public static final int ADAPTER_MANAGER_WARNING = 6;
    public static final int ADAPTER_MANAGER_STOPPED = 7;
    public static final int ADAPTER_MANAGER_STARTED = 8;
    public static final int ADAPTER_MANAGER_NOTE = 9;
    public static final int ADAPTER_MANAGER_NO_RDRS = 10;

    /**
     * Entries are indexed by the ADAPTER_MANAGER_* constants 0 to 10.
     */
    public static final String TYPES[] = {
            "scmscm.adaptersmanager.unknown", "scmscm.adaptersmanager.error",
            "scmscm.adaptersmanager.failed", "scmscm.adaptersmanager.ioError",
            "scmscm.adaptersmanager.connectionClosed", "scmscm.adaptersmanager.exception",
            "scmscm.adaptersmanager.warning", "scmscm.adaptersmanager.stopped",
            "scmscm.adaptersmanager.started", "scmscm.adaptersmanager.note",
            "scmscm.adaptersmanager.noRdrs" };

    public AdaptersManagerNotification(int scmscmEventType, String message) {
        // The switch returns only values 0 to 10, and TYPES has eleven entries, so any int code
        // yields a valid type; for example, 5101 gives 7, "scmscm.adaptersmanager.stopped".
        super(scmscmEventType, TYPES[translateTypeToStatus(scmscmEventType)],
                MBeanNames.DC_ADAPTERS_MANAGER, message);
    }

    /**
     * All eleven type strings are listed, including unknown, so listeners can subscribe to any
     * type the constructor can produce.
     */
    public static MBeanNotificationInfo getNotificationInfo() {
        return new MBeanNotificationInfo(TYPES,
                "com.cisco.scmscm.mng.AdaptersManagerNotification",
                "A notification for AdaptersManagerMBean events");
    }

    /**
     * Maps an adapters manager event code (CMEventType) to an index into <code>TYPES</code>; any
     * code not listed maps to unknown.
     */
    public static int translateTypeToStatus(int level) {
        // Only these ten exact codes are recognised; neighbouring values such as 5004, 5098 or
        // 5103 fall to the default.
        switch (level) {
        case 5000:
            return ADAPTER_MANAGER_ERROR;
        case 5001:
            return ADAPTER_MANAGER_FAILED;
        case 5002:
            return ADAPTER_MANAGER_IO_ERROR;
        case 5003:
            return ADAPTER_MANAGER_CONNECTION_CLOSED;
        case 5099:
            return ADAPTER_MANAGER_EXCEPTION;
        case 5100:
            return ADAPTER_MANAGER_WARNING;
        case 5101:
            return ADAPTER_MANAGER_STOPPED;
        case 5102:
            return ADAPTER_MANAGER_STARTED;
        case 5200:
            return ADAPTER_MANAGER_NOTE;
        case 5201:
            return ADAPTER_MANAGER_NO_RDRS;
        default:
            return ADAPTER_MANAGER_UNKNOWN;
        }
    }
}
