/*
 * Serializable snapshot of four tag counters, set once in the constructor and only read
 * afterwards. Nothing checks that the counts are non-negative or that they add up to any total.
 */
package com.cisco.scmscm.common;

import java.io.Serializable;

public class CategorizerInfo implements Serializable {
    private long rdrTagsAccepted;
    private long rdrTagsRejected;
    private long rdrTagsUnknown;
    private long rdrTagsUnassigned;

    /**
     * Arguments follow field order: accepted, rejected, unknown, unassigned.
     */
    public CategorizerInfo(long rdrTagsAccepted, long rdrTagsRejected,
                           long rdrTagsUnknown, long rdrTagsUnassigned) {
        this.rdrTagsAccepted = rdrTagsAccepted;
        this.rdrTagsRejected = rdrTagsRejected;
        this.rdrTagsUnknown = rdrTagsUnknown;
        this.rdrTagsUnassigned = rdrTagsUnassigned;
    }

    public long getRdrTagsAccepted() {
        return rdrTagsAccepted;
    }

    public long getRdrTagsRejected() {
        return rdrTagsRejected;
    }

    public long getRdrTagsUnknown() {
        return rdrTagsUnknown;
    }

    public long getRdrTagsUnassigned() {
        return rdrTagsUnassigned;
    }

}
