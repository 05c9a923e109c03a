package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Flags shared by all monitors, false until set: an inactive monitor is skipped; a monitor that
 * fires warns once when warn is set, otherwise checkpoints its bucket when checkpoint is set.
 */
public class CFMonitor {
	boolean active;
	boolean warn;
	boolean checkpoint;

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isWarn() {
		return warn;
	}
	public void setWarn(boolean warn) {
		this.warn = warn;
	}
	public boolean isCheckpoint() {
		return checkpoint;
	}
	public void setCheckpoint(boolean checkpoint) {
		this.checkpoint = checkpoint;
	}
	public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE );
    }
}
