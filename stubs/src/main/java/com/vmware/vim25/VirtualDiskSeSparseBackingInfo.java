// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualDiskSeSparseBackingInfo extends VirtualDeviceFileBackingInfo {
	protected String changeId;
	protected String diskMode;
	protected String uuid;

	public String getChangeId() {
		return changeId;
	}

	public void setChangeId(String value) {
		this.changeId = value;
	}

	public String getDiskMode() {
		return diskMode;
	}

	public void setDiskMode(String value) {
		this.diskMode = value;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}
}
