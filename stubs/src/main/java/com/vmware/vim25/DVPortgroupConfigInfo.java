// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DVPortgroupConfigInfo extends DynamicData {
	protected ManagedObjectReference distributedVirtualSwitch;

	public ManagedObjectReference getDistributedVirtualSwitch() {
		return distributedVirtualSwitch;
	}

	public void setDistributedVirtualSwitch(ManagedObjectReference value) {
		this.distributedVirtualSwitch = value;
	}
}
