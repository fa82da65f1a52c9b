// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualMachineFileInfo extends DynamicData {
	protected String vmPathName;
	protected String snapshotDirectory;

	public String getVmPathName() {
		return vmPathName;
	}

	public void setVmPathName(String value) {
		this.vmPathName = value;
	}

	public String getSnapshotDirectory() {
		return snapshotDirectory;
	}

	public void setSnapshotDirectory(String value) {
		this.snapshotDirectory = value;
	}
}
