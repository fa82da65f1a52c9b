// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostScsiDiskPartition extends DynamicData {
	protected String diskName;

	public String getDiskName() {
		return diskName;
	}

	public void setDiskName(String value) {
		this.diskName = value;
	}
}
