package com.cisco.nm.decap.nfc.aggbuf;

import com.cisco.nm.decap.nfc.SequenceInfo;

/**
 * Gives each device an unordered HashAggBuffer, made on the device's first flow.
 */
public class DeviceToHashAggBufferMap extends DeviceToAggBufferMap {

    public DeviceToHashAggBufferMap() {
        super();
    }

    private DeviceToHashAggBufferMap(DeviceToAggBufferMap parent, SequenceInfo endingSequenceInfo) {
        super(parent, endingSequenceInfo);
    }

    public AggBuffer getAggBuffer(String device) {
        AggBuffer aggBuf = get(device);
        if (aggBuf == null) {
            aggBuf = new HashAggBuffer();
            put(device, aggBuf);
        }
        return aggBuf;
    }

    /**
     * Returns the buffers gathered so far, ended at the current sequence, and starts this map
     * over empty from that sequence. The flow counts are private to the base class and carry on.
     */
    public DeviceToAggBufferMap flush() {
        SequenceInfo current = SequenceInfo.instance().current();
        DeviceToAggBufferMap snapshot = new DeviceToHashAggBufferMap(this, current);
        clear();
        startingSequenceInfo_ = current;
        return snapshot;
    }
}
