/*
 * Mutable pair of an enabled flag and a last-update timestamp describing sync state. The accessors
 * are final and store values exactly as given.
 */
package com.cyvolio.downloadplatforms.entity;

import com.cyvolio.downloadplatforms.util.CommonUtils;

/**
 * 同步状态信息
 */
public class SyncState {
	private boolean enabled;
	/**
	 * Stays 0 until setLastUpdateTime is called, and its unit is whatever the caller supplies.
	 */
	private long lastUpdateTime;
	private static final String TAG = CommonUtils.getLogTag(SyncState.class);

	public final boolean isEnabled() {
		return enabled;
	}

	public final long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
