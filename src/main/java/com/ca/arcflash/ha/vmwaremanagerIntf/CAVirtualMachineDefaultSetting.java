/*
 * Holds the defaults getVMDefaultSetting returns for a guest OS on a host (guest OS id, network
 * adapter type, SCSI controller and highest supported VM version), all as unparsed strings with no
 * checks.
 */
package com.ca.arcflash.ha.vmwaremanagerIntf;

public class CAVirtualMachineDefaultSetting {
	private String guestOsID;
	private String networkAdapterType;
	private String scsiController;
	/**
	 * Kept as text, so callers compare or parse versions themselves.
	 */
	private String supportedMaxVMVersion;

	public String getGuestOsID() {
		return guestOsID;
	}

	public void setGuestOsID(String guestOsID) {
		this.guestOsID = guestOsID;
	}

	public String getNetworkAdapterType() {
		return networkAdapterType;
	}

	public void setNetworkAdapterType(String networkAdapterType) {
		this.networkAdapterType = networkAdapterType;
	}

	public String getScsiController() {
		return scsiController;
	}

	public void setScsiController(String scsiController) {
		this.scsiController = scsiController;
	}

	public String getSupportedMaxVMVersion() {
		return supportedMaxVMVersion;
	}

	public void setSupportedMaxVMVersion(String supportedMaxVMVersion) {
		this.supportedMaxVMVersion = supportedMaxVMVersion;
	}
}
