package com.ca.arcflash.ha.vmwaremanagerIntf;

/**
 * Result of creating a VM: its instance uuid.
 */
public class CAVMDetails {
	/**
	 * Null until the creating call sets it.
	 */
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
