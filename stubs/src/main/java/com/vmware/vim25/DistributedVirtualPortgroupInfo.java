// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * The library class also carries portgroupType and a portgroup object reference, which this stub
 * does not.
 */
public class DistributedVirtualPortgroupInfo extends DynamicData {
	protected String portgroupKey;
	protected String portgroupName;
	protected String switchName;
	protected boolean uplinkPortgroup;
	protected String switchUuid;

	public String getPortgroupKey() {
		return portgroupKey;
	}

	public void setPortgroupKey(String value) {
		this.portgroupKey = value;
	}

	public String getPortgroupName() {
		return portgroupName;
	}

	public void setPortgroupName(String value) {
		this.portgroupName = value;
	}

	public String getSwitchName() {
		return switchName;
	}

	public void setSwitchName(String value) {
		this.switchName = value;
	}

	public boolean isUplinkPortgroup() {
		return uplinkPortgroup;
	}

	public void setUplinkPortgroup(boolean value) {
		this.uplinkPortgroup = value;
	}

	public String getSwitchUuid() {
		return switchUuid;
	}

	public void setSwitchUuid(String value) {
		this.switchUuid = value;
	}
}
