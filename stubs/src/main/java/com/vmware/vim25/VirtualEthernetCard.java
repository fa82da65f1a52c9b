// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualEthernetCard extends VirtualDevice {
	protected String macAddress;
	protected String addressType;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String value) {
		this.macAddress = value;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String value) {
		this.addressType = value;
	}
}
