// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostVFlashManagerVFlashResourceRunTimeInfo extends DynamicData {
	protected long freeForVmCache;

	public long getFreeForVmCache() {
		return freeForVmCache;
	}

	public void setFreeForVmCache(long value) {
		this.freeForVmCache = value;
	}
}
