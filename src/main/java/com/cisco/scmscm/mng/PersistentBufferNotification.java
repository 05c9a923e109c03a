/*
 * Turns persistent buffer events into JMX notifications whose type string is picked from TYPES.
 * The first constructor maps a raw event code to an index with translateTypeToStatus and uses the
 * DC_CATEGORIZER source. The second constructor takes the index and source directly.
 * getNotificationInfo advertises all seven type strings.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.common.MBeanNames;

import javax.management.MBeanNotificationInfo;

public class PersistentBufferNotification extends CMNotification
{
    /**
     * These constants are indexes into TYPES, so their values and the order of TYPES must stay in
     * step.
     */
    public static final int PERSISTENT_BUFFER_UNKNOWN        = 0;
    public static final int PERSISTENT_BUFFER_ERROR          = 1;
    public static final int PERSISTENT_BUFFER_FILE_NOT_FOUND = 2;
    public static final int PERSISTENT_BUFFER_IO_ERROR       = 3;
    public static final int PERSISTENT_BUFFER_DISK_FULL      = 4;
    public static final int PERSISTENT_BUFFER_WARNING        = 5;
    public static final int PERSISTENT_BUFFER_NOTE           = 6;

    public static final String TYPES[] = {
        "scmscm.persistentbuffer.unknown",
        "scmscm.persistentbuffer.error",
        "scmscm.persistentbuffer.fileNotFound",
        "scmscm.persistentbuffer.ioError",
        "scmscm.persistentbuffer.diskFull",
        "scmscm.persistentbuffer.warning",
        "scmscm.persistentbuffer.note",
    };

    public PersistentBufferNotification(int scmscmEventType, String message)
    {
        super(scmscmEventType, TYPES[translateTypeToStatus(scmscmEventType)], MBeanNames.DC_CATEGORIZER, message);
    }
    
    /**
     * type is used directly as an index into TYPES, so it must lie between 0 and 6; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public PersistentBufferNotification(int status, int type, Object mbean, String message)
    {
        super(status, TYPES[type], mbean, message);
    }
    
    public static MBeanNotificationInfo getNotificationInfo()
    {
        return new MBeanNotificationInfo(TYPES, "com.cisco.scmscm.mng.PersistentBufferNotification", "A notification for PersistentBufferMBean events");
    }

    // Maps persistent buffer event codes to an index into TYPES
    public static int translateTypeToStatus(int level)
    {
        // Example: code 4003 returns 4, selecting scmscm.persistentbuffer.diskFull. Any unlisted
        // code, such as 4004, returns 0 and selects the unknown type.
        switch (level)
        {
            case 4000:
                return PERSISTENT_BUFFER_ERROR;
                
            case 4001:
                return PERSISTENT_BUFFER_FILE_NOT_FOUND;
                
            case 4002:
                return PERSISTENT_BUFFER_IO_ERROR;
                
            case 4003:
                return PERSISTENT_BUFFER_DISK_FULL;
                    
            case 4100:
                return PERSISTENT_BUFFER_WARNING;
                
            case 4200:
                return PERSISTENT_BUFFER_NOTE;
                
            default:
                return PERSISTENT_BUFFER_UNKNOWN;
        }
    }
}
