/*
 * Pairs a VM name with its instance uuid; equals and hashCode both cover the two fields, null-safe
 * through Objects.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.Objects;

/**
 * A VM in the snapshot list written by SnapshotsWrapper; a map key, so equal by value.
 */
public class VirtualMachineInfo {
	private String vmName;
	private String vmInstanceUUID;

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	/**
	 * The same uuid with a different name still compares unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VirtualMachineInfo)) {
			return false;
		}
		VirtualMachineInfo other = (VirtualMachineInfo) obj;
		return Objects.equals(vmName, other.vmName) && Objects.equals(vmInstanceUUID, other.vmInstanceUUID);
	}

	/**
	 * Both fields are mutable, so changing one after the object is used as a hash key leaves the
	 * entry unreachable.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(vmName, vmInstanceUUID);
	}
}
