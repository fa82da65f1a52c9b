// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostFileSystemMountInfo extends DynamicData {
	protected HostMountInfo mountInfo;
	protected String vStorageSupport;
	protected HostFileSystemVolume volume;

	public HostMountInfo getMountInfo() {
		return mountInfo;
	}

	public void setMountInfo(HostMountInfo value) {
		this.mountInfo = value;
	}

	public String getVStorageSupport() {
		return vStorageSupport;
	}

	public void setVStorageSupport(String value) {
		this.vStorageSupport = value;
	}

	public HostFileSystemVolume getVolume() {
		return volume;
	}

	public void setVolume(HostFileSystemVolume value) {
		this.volume = value;
	}
}
