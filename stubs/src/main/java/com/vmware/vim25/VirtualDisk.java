// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {
	protected long capacityInKB;
	protected VirtualDiskVFlashCacheConfigInfo vFlashCacheConfigInfo;

	public long getCapacityInKB() {
		return capacityInKB;
	}

	public void setCapacityInKB(long value) {
		this.capacityInKB = value;
	}

	public VirtualDiskVFlashCacheConfigInfo getVFlashCacheConfigInfo() {
		return vFlashCacheConfigInfo;
	}

	public void setVFlashCacheConfigInfo(VirtualDiskVFlashCacheConfigInfo value) {
		this.vFlashCacheConfigInfo = value;
	}
}
