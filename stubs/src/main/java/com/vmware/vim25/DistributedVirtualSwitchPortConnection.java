// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DistributedVirtualSwitchPortConnection extends DynamicData {
	protected String switchUuid;
	protected String portgroupKey;

	public String getSwitchUuid() {
		return switchUuid;
	}

	public void setSwitchUuid(String value) {
		this.switchUuid = value;
	}

	public String getPortgroupKey() {
		return portgroupKey;
	}

	public void setPortgroupKey(String value) {
		this.portgroupKey = value;
	}
}
