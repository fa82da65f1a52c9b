// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostPortGroupSpec extends DynamicData {
	protected String name;
	protected HostNetworkPolicy policy;
	protected String vswitchName;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public HostNetworkPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(HostNetworkPolicy value) {
		this.policy = value;
	}

	public String getVswitchName() {
		return vswitchName;
	}

	public void setVswitchName(String value) {
		this.vswitchName = value;
	}
}
