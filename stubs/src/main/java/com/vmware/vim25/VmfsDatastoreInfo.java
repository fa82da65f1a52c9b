// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
	protected String name;
	protected HostVmfsVolume vmfs;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public HostVmfsVolume getVmfs() {
		return vmfs;
	}

	public void setVmfs(HostVmfsVolume value) {
		this.vmfs = value;
	}
}
