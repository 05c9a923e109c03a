/*
 * Turns an RDR server event code into a JMX notification, in the same way as the adapters manager
 * notification. The constructor maps the code through translateTypeToStatus to an index into TYPES
 * and passes the code, the type string, the RDR server MBean name and the message to
 * CMNotification. The constants, the TYPES order and the switch must stay aligned.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.common.MBeanNames;

import javax.management.MBeanNotificationInfo;

/**
 * A notification for RDR server (and NetFlow server) events.
 */
public class RDRServerNotification extends CMNotification {

    /**
     * Each value is a position in TYPES; a new constant needs an entry at that index.
     */
    public static final int RDR_SERVER_UNKNOWN = 0;
    public static final int RDR_SERVER_ERROR = 1;
    public static final int RDR_SERVER_START_FAILED = 2;
    public static final int RDR_SERVER_WARNING = 3;
    public static final int RDR_SERVER_STOPPED = 4;
    public static final int RDR_SERVER_STARTED = 5;
    public static final int RDR_SERVER_RESET = 6;
    public static final int RDR_SERVER_NOTE = 7;
    public static final int RDR_SERVER_CONNECTION_CLOSED = 8;

    /**
     * Entries are indexed by the RDR_SERVER_* constants 0 to 8.
     */
    public static final String TYPES[] = {
            "scmscm.rdrserver.unknown", "scmscm.rdrserver.error",
            "scmscm.rdrserver.startFailed", "scmscm.rdrserver.warning",
            "scmscm.rdrserver.stopped", "scmscm.rdrserver.started",
            "scmscm.rdrserver.reset", "scmscm.rdrserver.note",
            "scmscm.rdrserver.connectionClosed" };

    public RDRServerNotification(int scmscmEventType, String message) {
        // Any int code yields a valid index; for example, 1103 gives 6, "scmscm.rdrserver.reset",
        // and an unlisted code gives 0.
        super(scmscmEventType, TYPES[translateTypeToStatus(scmscmEventType)],
                MBeanNames.DC_RDR_SERVER, message);
    }

    public static MBeanNotificationInfo getNotificationInfo() {
        return new MBeanNotificationInfo(TYPES,
                "com.cisco.scmscm.mng.RDRServerNotification",
                "A notification for RDRServerMBean events");
    }

    /**
     * Maps an RDR server event code (CMEventType) to an index into <code>TYPES</code>; any code
     * not listed maps to unknown.
     */
    public static int translateTypeToStatus(int level) {
        // Only these eight exact codes are recognised; values such as 1002 or 1104 map to unknown.
        switch (level) {
        case 1000:
            return RDR_SERVER_ERROR;
        case 1001:
            return RDR_SERVER_START_FAILED;
        case 1100:
            return RDR_SERVER_WARNING;
        case 1101:
            return RDR_SERVER_STOPPED;
        case 1102:
            return RDR_SERVER_STARTED;
        case 1103:
            return RDR_SERVER_RESET;
        case 1200:
            return RDR_SERVER_NOTE;
        case 1201:
            return RDR_SERVER_CONNECTION_CLOSED;
        default:
            return RDR_SERVER_UNKNOWN;
        }
    }
}
