// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {
	protected DistributedVirtualSwitchPortConnection port;

	public DistributedVirtualSwitchPortConnection getPort() {
		return port;
	}

	public void setPort(DistributedVirtualSwitchPortConnection value) {
		this.port = value;
	}
}
