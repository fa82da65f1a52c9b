// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps just two target lists, unlike the library's ConfigTarget, which also lists datastores,
 * CD-ROMs and other devices.
 */
public class ConfigTarget extends DynamicData {
	protected List<DistributedVirtualPortgroupInfo> distributedVirtualPortgroup;
	protected List<VirtualMachineNetworkInfo> network;

	public List<DistributedVirtualPortgroupInfo> getDistributedVirtualPortgroup() {
		if (distributedVirtualPortgroup == null) {
			distributedVirtualPortgroup = new ArrayList<DistributedVirtualPortgroupInfo>();
		}
		return distributedVirtualPortgroup;
	}

	public List<VirtualMachineNetworkInfo> getNetwork() {
		if (network == null) {
			network = new ArrayList<VirtualMachineNetworkInfo>();
		}
		return network;
	}
}
