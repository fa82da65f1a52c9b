// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualSCSIController extends VirtualController {
	protected VirtualSCSISharing sharedBus;

	public VirtualSCSISharing getSharedBus() {
		return sharedBus;
	}

	public void setSharedBus(VirtualSCSISharing value) {
		this.sharedBus = value;
	}
}
