// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostResignatureRescanResult extends DynamicData {
	protected ManagedObjectReference result;

	public ManagedObjectReference getResult() {
		return result;
	}

	public void setResult(ManagedObjectReference value) {
		this.result = value;
	}
}
