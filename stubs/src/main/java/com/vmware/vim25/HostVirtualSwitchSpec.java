// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostVirtualSwitchSpec extends DynamicData {
	protected int numPorts;

	public int getNumPorts() {
		return numPorts;
	}

	public void setNumPorts(int value) {
		this.numPorts = value;
	}
}
