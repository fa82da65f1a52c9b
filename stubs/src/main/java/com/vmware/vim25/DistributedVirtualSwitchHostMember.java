// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DistributedVirtualSwitchHostMember extends DynamicData {
	protected DistributedVirtualSwitchHostMemberConfigInfo config;

	public DistributedVirtualSwitchHostMemberConfigInfo getConfig() {
		return config;
	}

	public void setConfig(DistributedVirtualSwitchHostMemberConfigInfo value) {
		this.config = value;
	}
}
