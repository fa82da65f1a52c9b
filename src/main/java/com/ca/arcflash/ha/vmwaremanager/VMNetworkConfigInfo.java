/*
 * Describes the network that one saved adapter was on, so VMcreate can reconnect that adapter on
 * another host. The entry is picked by label and then resolved on the host in a fixed order of
 * matches.
 */
package com.ca.arcflash.ha.vmwaremanager;

/**
 * One network adapter of a VM and its backing, written to and read from VMNetworkConfigInfo.xml.
 */
public class VMNetworkConfigInfo {
	/**
	 * VMcreate matches this against the saved adapter's device label when it chooses an entry.
	 */
	private String label;
	private String deviceType;
	private String backingInfoType;
	/**
	 * This is the last fallback: it is looked up as a plain network name when the earlier matches
	 * give nothing.
	 */
	private String deviceName;
	private String switchName;
	/**
	 * A distributed port group is tried first, only when both portgroupKey and switchUUID are set,
	 * and only among port groups that are not uplinks.
	 */
	private String switchUUID;
	/**
	 * Together with switchName, this forms the lookup name "<portgroupName> (<switchName>)", for
	 * example "VM Network (vSwitch0)".
	 */
	private String portgroupName;
	private String portgroupKey;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getBackingInfoType() {
		return backingInfoType;
	}

	public void setBackingInfoType(String backingInfoType) {
		this.backingInfoType = backingInfoType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getSwitchName() {
		return switchName;
	}

	public void setSwitchName(String switchName) {
		this.switchName = switchName;
	}

	public String getSwitchUUID() {
		return switchUUID;
	}

	public void setSwitchUUID(String switchUUID) {
		this.switchUUID = switchUUID;
	}

	public String getPortgroupName() {
		return portgroupName;
	}

	public void setPortgroupName(String portgroupName) {
		this.portgroupName = portgroupName;
	}

	public String getPortgroupKey() {
		return portgroupKey;
	}

	public void setPortgroupKey(String portgroupKey) {
		this.portgroupKey = portgroupKey;
	}
}
