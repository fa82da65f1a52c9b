// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostUnresolvedVmfsExtent extends DynamicData {
	protected String devicePath;
	protected String vmfsUuid;

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String value) {
		this.devicePath = value;
	}

	public String getVmfsUuid() {
		return vmfsUuid;
	}

	public void setVmfsUuid(String value) {
		this.vmfsUuid = value;
	}
}
