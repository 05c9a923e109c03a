/*
 * Holds two kinds of constants: int event codes and three severity objects. Codes are grouped by
 * component in thousands: 1000 server, 2000 categorizer, 3000 priority queue, 4000 persistent
 * buffer, 5000 adapter manager, 6000 collector. In the first five groups the hundreds digit marks
 * severity, 0 for error, 1 for warning and 2 for note. For example, 4003 sits in the 4000 error
 * band of the buffer group. The severity objects come from a private constructor, so ERROR,
 * WARNING and NOTE are the only instances and can be compared with ==.
 */
package com.cisco.scmscm.common;

public final class CMEventType {
    // Event codes, grouped by component
    public static final int RDR_SERVER_ERROR                 = 1000;
    public static final int RDR_SERVER_START_FAILED          = 1001;
    public static final int RDR_SERVER_WARNING               = 1100;
    public static final int RDR_SERVER_STOPPED               = 1101;
    public static final int RDR_SERVER_STARTED               = 1102;
    public static final int RDR_SERVER_RESET                 = 1103;
    public static final int RDR_SERVER_NOTE                  = 1200;
    public static final int RDR_SERVER_CONNECTION_CLOSED     = 1201;

    public static final int CATEGORIZER_ERROR                = 2000;
    public static final int CATEGORIZER_WARNING              = 2100;
    public static final int CATEGORIZER_NOTE                 = 2200;
    public static final int CATEGORIZER_BAD_TAG              = 2201;

    public static final int PRIORITY_QUEUE_ERROR             = 3000;
    public static final int PRIORITY_QUEUE_FULL              = 3001;
    public static final int PRIORITY_QUEUE_OUT_OF_MEMORY     = 3002;
    public static final int PRIORITY_QUEUE_WARNING           = 3100;
    public static final int PRIORITY_QUEUE_WARNING_LEVEL     = 3101;
    public static final int PRIORITY_QUEUE_NOTE              = 3200;

    public static final int PERSISTENT_BUFFER_ERROR          = 4000;
    public static final int PERSISTENT_BUFFER_FILE_NOT_FOUND = 4001;
    public static final int PERSISTENT_BUFFER_IO_ERROR       = 4002;
    public static final int PERSISTENT_BUFFER_DISK_FULL      = 4003;
    public static final int PERSISTENT_BUFFER_WARNING        = 4100;
    public static final int PERSISTENT_BUFFER_NOTE           = 4200;

    public static final int ADAPTER_MANAGER_ERROR            = 5000;
    public static final int ADAPTER_MANAGER_FAILED           = 5001;
    public static final int ADAPTER_MANAGER_IO_ERROR         = 5002;
    public static final int ADAPTER_MANAGER_CONNECTION_CLOSED= 5003;
    /**
     * Stands apart from the consecutive error codes but stays inside the 5000 to 5099 error band.
     */
    public static final int ADAPTER_MANAGER_EXCEPTION        = 5099;
    public static final int ADAPTER_MANAGER_WARNING          = 5100;
    public static final int ADAPTER_MANAGER_STOPPED          = 5101;
    public static final int ADAPTER_MANAGER_STARTED          = 5102;
    public static final int ADAPTER_MANAGER_NOTE             = 5200;
    public static final int ADAPTER_MANAGER_NO_RDRS          = 5201;

    /**
     * This group ignores the hundreds-digit severity rule: its three codes are simply consecutive.
     */
    public static final int COLLECTOR_STARTED                = 6000;
    public static final int COLLECTOR_STOPPED                = 6001;
    public static final int COLLECTOR_NOTE                   = 6002;

    public static final CMEventType ERROR   = new CMEventType("Error");
    public static final CMEventType WARNING = new CMEventType("Warning");
    public static final CMEventType NOTE    = new CMEventType("Note");

    /**
     * Display text returned by toString, unrelated to any int event code.
     */
    private String eventType;

    private CMEventType(String type) {
        eventType = type;
    }

    public String toString() {
        return eventType;
    }
}
