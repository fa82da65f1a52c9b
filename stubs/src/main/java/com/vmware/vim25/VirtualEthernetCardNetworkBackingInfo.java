// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualEthernetCardNetworkBackingInfo extends VirtualDeviceDeviceBackingInfo {
	protected ManagedObjectReference network;

	public ManagedObjectReference getNetwork() {
		return network;
	}

	public void setNetwork(ManagedObjectReference value) {
		this.network = value;
	}
}
