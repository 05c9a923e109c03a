/*
 * Base for maps from a device name to its AggBuffer. It also tracks flow counts and the range of
 * sequence info that the aggregation covers; subclasses supply the buffer lookup and flush.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import com.cisco.nm.decap.nfc.SequenceInfo;

import java.util.HashMap;

public abstract class DeviceToAggBufferMap extends HashMap<String,AggBuffer> {
    /**
     * The two counts rise together on each incrementFlowCount, and both are carried into a copy
     * made by the second constructor.
     */
    private long flowCount_ = 0;
    private long cumulativeFlowCount_ = 0;
    protected SequenceInfo startingSequenceInfo_ = null;
    protected SequenceInfo endingSequenceInfo_ = null;

    public DeviceToAggBufferMap() {
        // The range starts at the sequence that is current when the map is created; the ending
        // stays null in a map built this way.
        startingSequenceInfo_ = SequenceInfo.instance().current();
    }

    /**
     * Copies the parent's device-to-buffer entries, with the buffers themselves shared rather than
     * cloned, along with its counts and starting sequence; the range is then closed with the given
     * ending sequence.
     */
    public DeviceToAggBufferMap(DeviceToAggBufferMap parent, SequenceInfo endingSequenceInfo) {
        super(parent);

        this.flowCount_ = parent.flowCount_;
        this.cumulativeFlowCount_ = parent.cumulativeFlowCount_;
        this.startingSequenceInfo_ = parent.startingSequenceInfo_;
        this.endingSequenceInfo_ = endingSequenceInfo;
    }

    public abstract AggBuffer getAggBuffer(String device);
    public abstract DeviceToAggBufferMap flush();

    public long getFlowCount() { return flowCount_; }
    public long getCumulativeFlowCount() { return cumulativeFlowCount_; }
    public void incrementFlowCount() { this.flowCount_++; this.cumulativeFlowCount_++; }

    public SequenceInfo getStartingSequenceInfo() { return startingSequenceInfo_; }
    public SequenceInfo getEndingSequenceInfo() { return endingSequenceInfo_; }
}
