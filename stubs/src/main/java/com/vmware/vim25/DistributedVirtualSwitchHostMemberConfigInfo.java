// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DistributedVirtualSwitchHostMemberConfigInfo extends DynamicData {
	protected ManagedObjectReference host;

	public ManagedObjectReference getHost() {
		return host;
	}

	public void setHost(ManagedObjectReference value) {
		this.host = value;
	}
}
