// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
	protected HostVmfsVolume vmfs;

	public HostVmfsVolume getVmfs() {
		return vmfs;
	}

	public void setVmfs(HostVmfsVolume value) {
		this.vmfs = value;
	}
}
