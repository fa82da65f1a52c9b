// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostScsiTopologyTarget extends DynamicData {
	protected int target;
	protected HostTargetTransport transport;

	public int getTarget() {
		return target;
	}

	public void setTarget(int value) {
		this.target = value;
	}

	public HostTargetTransport getTransport() {
		return transport;
	}

	public void setTransport(HostTargetTransport value) {
		this.transport = value;
	}
}
