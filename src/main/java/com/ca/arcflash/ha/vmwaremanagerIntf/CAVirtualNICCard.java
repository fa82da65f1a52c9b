/*
 * Describes one adapter as a plain mutable bean; createVMwareVM takes an ArrayList of these.
 */
package com.ca.arcflash.ha.vmwaremanagerIntf;

/**
 * A VM's network adapter: its label, adapter and address type, MAC address and network; with
 * VDSFlag set, the distributed switch uuid and port group key.
 */
public class CAVirtualNICCard {
	private String label;
	private String adapterType;
	private String addressType;
	private String macAddress;
	private String networkName;
	/**
	 * Starts false, so the two vds fields below are not in play until it is set.
	 */
	private boolean VDSFlag;
	private String vdsSwitchuuid;
	private String vdsPortgroupKey;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Several accessors here keep irregular casing (getadapterType, getvdsSwitchuuid), so callers
	 * must use these exact names.
	 */
	public String getadapterType() {
		return adapterType;
	}

	public void setadapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public boolean isVDSFlag() {
		return VDSFlag;
	}

	public void setVDSFlag(boolean VDSFlag) {
		this.VDSFlag = VDSFlag;
	}

	public String getvdsSwitchuuid() {
		return vdsSwitchuuid;
	}

	public void setvdsSwitchuuid(String vdsSwitchuuid) {
		this.vdsSwitchuuid = vdsSwitchuuid;
	}

	public String getvdsPortgroupKey() {
		return vdsPortgroupKey;
	}

	public void setvdsPortgroupKey(String vdsPortgroupKey) {
		this.vdsPortgroupKey = vdsPortgroupKey;
	}
}
