// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Only three manager references exist here, while the library's HostConfigManager holds many more,
 * such as firewallSystem.
 */
public class HostConfigManager extends DynamicData {
	protected ManagedObjectReference networkSystem;
	protected ManagedObjectReference storageSystem;
	protected ManagedObjectReference datastoreSystem;

	public ManagedObjectReference getNetworkSystem() {
		return networkSystem;
	}

	public void setNetworkSystem(ManagedObjectReference value) {
		this.networkSystem = value;
	}

	public ManagedObjectReference getStorageSystem() {
		return storageSystem;
	}

	public void setStorageSystem(ManagedObjectReference value) {
		this.storageSystem = value;
	}

	public ManagedObjectReference getDatastoreSystem() {
		return datastoreSystem;
	}

	public void setDatastoreSystem(ManagedObjectReference value) {
		this.datastoreSystem = value;
	}
}
