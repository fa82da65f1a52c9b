// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualMachineUsageOnDatastore extends DynamicData {
	protected long committed;
	protected ManagedObjectReference datastore;

	public long getCommitted() {
		return committed;
	}

	public void setCommitted(long value) {
		this.committed = value;
	}

	public ManagedObjectReference getDatastore() {
		return datastore;
	}

	public void setDatastore(ManagedObjectReference value) {
		this.datastore = value;
	}
}
