package com.ca.arcflash.ha.vmwaremanagerIntf;

/**
 * A new virtual disk: its size, the datastore that holds its file, its provisioning (the
 * DISK_PROVISIONING_* codes of VMwarePropertyManager: 1 thin, 0 lazily zeroed thick, 2 eagerly
 * zeroed thick) and the type of controller it goes on ("SCSI", "IDE" or "SATA").
 */
public class CAVirtualDisk {
	/**
	 * Kilobytes: 1 GB is 1024 × 1024 = 1048576 KB.
	 */
	private long sizeInKB;
	private String datastoreName;
	/**
	 * Defaults to 0, so a disk whose provisioning is never set reads as lazily zeroed thick, not
	 * thin.
	 */
	private int diskProvisioning;
	/**
	 * Null until set.
	 */
	private String controllerType;

	public long getSizeInKB() {
		return sizeInKB;
	}

	public void setSizeInKB(long sizeInKB) {
		this.sizeInKB = sizeInKB;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public int getDiskProvisioning() {
		return diskProvisioning;
	}

	public void setDiskProvisioning(int diskProvisioning) {
		this.diskProvisioning = diskProvisioning;
	}

	public String getControllerType() {
		return controllerType;
	}

	public void setControllerType(String controllerType) {
		this.controllerType = controllerType;
	}
}
