/*
 * Builds JMX notifications for collector events with the DC_COLLECTOR source.
 * translateTypeToStatus sends every event code to index 0, so each notification gets the single
 * type in TYPES.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.common.MBeanNames;

import javax.management.MBeanNotificationInfo;

public class CollectorNotification extends CMNotification
{
    public static final int        COLLECTOR_UNKNOWN           = 0;

    public static final String TYPES[] = {
        "scmscm.collector.unknown",
    };

    public CollectorNotification(int scmscmEventType, String message)
    {
        // The raw event code is passed on as the first argument, while the mapped index only picks
        // the type string.
        super(scmscmEventType, TYPES[translateTypeToStatus(scmscmEventType)], MBeanNames.DC_COLLECTOR, message);
    }

    public static MBeanNotificationInfo getNotificationInfo()
    {
        return new MBeanNotificationInfo(TYPES, "com.cisco.scmscm.mng.CollectorNotification", "A notification for CollectorMBean events");
    }

    public static int translateTypeToStatus(int level)
    {
        switch (level)
        {
            default:
                return COLLECTOR_UNKNOWN;
        }
    }
}
