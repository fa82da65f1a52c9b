// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualController extends VirtualDevice {
	protected int busNumber;

	public int getBusNumber() {
		return busNumber;
	}

	public void setBusNumber(int value) {
		this.busNumber = value;
	}
}
