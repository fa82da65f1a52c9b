// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class NetworkSummary extends DynamicData {
	protected ManagedObjectReference network;
	protected String name;

	public ManagedObjectReference getNetwork() {
		return network;
	}

	public void setNetwork(ManagedObjectReference value) {
		this.network = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
