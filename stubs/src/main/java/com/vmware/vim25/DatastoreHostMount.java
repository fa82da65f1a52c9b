// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DatastoreHostMount extends DynamicData {
	protected ManagedObjectReference key;
	protected HostMountInfo mountInfo;

	public ManagedObjectReference getKey() {
		return key;
	}

	public void setKey(ManagedObjectReference value) {
		this.key = value;
	}

	public HostMountInfo getMountInfo() {
		return mountInfo;
	}

	public void setMountInfo(HostMountInfo value) {
		this.mountInfo = value;
	}
}
