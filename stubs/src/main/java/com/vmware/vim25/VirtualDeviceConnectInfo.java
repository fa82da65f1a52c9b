// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualDeviceConnectInfo extends DynamicData {
	protected boolean startConnected;
	protected boolean connected;

	public boolean isStartConnected() {
		return startConnected;
	}

	public void setStartConnected(boolean value) {
		this.startConnected = value;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean value) {
		this.connected = value;
	}
}
