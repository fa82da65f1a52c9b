// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDistributedVirtualSwitchHostMember extends DynamicData {
	protected List<DistributedVirtualSwitchHostMember> distributedVirtualSwitchHostMember;

	public List<DistributedVirtualSwitchHostMember> getDistributedVirtualSwitchHostMember() {
		if (distributedVirtualSwitchHostMember == null) {
			distributedVirtualSwitchHostMember = new ArrayList<DistributedVirtualSwitchHostMember>();
		}
		return distributedVirtualSwitchHostMember;
	}
}
