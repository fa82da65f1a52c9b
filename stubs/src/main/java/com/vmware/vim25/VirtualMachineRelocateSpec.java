// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualMachineRelocateSpec extends DynamicData {
	protected ManagedObjectReference pool;

	public ManagedObjectReference getPool() {
		return pool;
	}

	public void setPool(ManagedObjectReference value) {
		this.pool = value;
	}
}
