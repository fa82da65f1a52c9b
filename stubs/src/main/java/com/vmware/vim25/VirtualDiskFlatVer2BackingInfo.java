// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Lacks the vim25 class's parent property, so a disk's parent chain can't be walked through it.
 */
public class VirtualDiskFlatVer2BackingInfo extends VirtualDeviceFileBackingInfo {
	protected String changeId;
	protected String diskMode;
	protected String uuid;
	protected Boolean eagerlyScrub;
	protected Boolean thinProvisioned;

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

	public Boolean isEagerlyScrub() {
		return eagerlyScrub;
	}

	public void setEagerlyScrub(Boolean value) {
		this.eagerlyScrub = value;
	}

	public Boolean isThinProvisioned() {
		return thinProvisioned;
	}

	public void setThinProvisioned(Boolean value) {
		this.thinProvisioned = value;
	}
}
