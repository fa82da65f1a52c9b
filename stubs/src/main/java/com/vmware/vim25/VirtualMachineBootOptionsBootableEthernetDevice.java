// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualMachineBootOptionsBootableEthernetDevice extends VirtualMachineBootOptionsBootableDevice {
	protected int deviceKey;

	public int getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(int value) {
		this.deviceKey = value;
	}
}
