/*
 * Categorizer notification whose JMX type string is one of TYPES, chosen either by translating a
 * categorizer event code or by a direct index, with the categorizer bean name as its source in the
 * code-based constructor.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.common.MBeanNames;

import javax.management.MBeanNotificationInfo;

public class CategorizerNotification extends CMNotification {

    public static final int CATEGORIZER_UNKNOWN = 0;
    public static final int CATEGORIZER_ERROR = 1;
    public static final int CATEGORIZER_WARNING = 2;
    public static final int CATEGORIZER_NOTE = 3;
    public static final int CATEGORIZER_BAD_TAG = 4;

    /**
     * Order matches the CATEGORIZER_ constants, which serve as indexes, so index 4 selects the
     * badTag type.
     */
    public static final String[] TYPES = {
        "scmscm.categorizer.unknown",
        "scmscm.categorizer.error",
        "scmscm.categorizer.warning",
        "scmscm.categorizer.note",
        "scmscm.categorizer.badTag"
    };

    public CategorizerNotification(int scmscmEventType, String message) {

        super(scmscmEventType,
              TYPES[translateTypeToStatus(scmscmEventType)],
              MBeanNames.DC_CATEGORIZER,
              message);
    }

    public CategorizerNotification(int status, int type, Object mbean,
            String message) {

        // Here type indexes TYPES directly and must lie from 0 to 4, while status is stored
        // unchanged as the event type.
        super(status, TYPES[type], mbean, message);
    }

    public static MBeanNotificationInfo getNotificationInfo() {

        return new MBeanNotificationInfo(
                TYPES,
                CategorizerNotification.class.getName(),
                "A notification for CategorizerMBean events"
                );
    }

    // Maps categorizer event codes to notification status indexes
    public static int translateTypeToStatus(int level) {

        // For example 2201 returns CATEGORIZER_BAD_TAG (4), selecting TYPES[4], while any unlisted
        // code such as 0 maps to CATEGORIZER_UNKNOWN, so the code-based constructor always gets an
        // index inside TYPES.
        switch (level) {

        case 2000:

            return CATEGORIZER_ERROR;

        case 2100:
            
            return CATEGORIZER_WARNING;

        case 2200:

            return CATEGORIZER_NOTE;

        case 2201:

            return CATEGORIZER_BAD_TAG;

        default:

            return CATEGORIZER_UNKNOWN;
        }
    }

}
