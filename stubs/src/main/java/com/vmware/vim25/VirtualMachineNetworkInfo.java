// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualMachineNetworkInfo extends DynamicData {
	protected String name;
	protected NetworkSummary network;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public NetworkSummary getNetwork() {
		return network;
	}

	public void setNetwork(NetworkSummary value) {
		this.network = value;
	}
}
