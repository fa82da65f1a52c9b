// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualDeviceRemoteDeviceBackingInfo extends VirtualDeviceBackingInfo {
	protected String deviceName;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String value) {
		this.deviceName = value;
	}
}
