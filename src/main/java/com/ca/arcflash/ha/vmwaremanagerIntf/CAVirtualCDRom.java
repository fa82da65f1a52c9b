package com.ca.arcflash.ha.vmwaremanagerIntf;

/**
 * A VM's CD/DVD drive: the ISO image it holds, as a datastore path "[datastore] folder/file.iso";
 * without one the drive is an empty client device.
 */
public class CAVirtualCDRom {
	/**
	 * Example: "[datastore1] iso/setup.iso"; null means no image.
	 */
	private String isoPath;

	public String getIsoPath() {
		return isoPath;
	}

	public void setIsoPath(String isoPath) {
		this.isoPath = isoPath;
	}
}
