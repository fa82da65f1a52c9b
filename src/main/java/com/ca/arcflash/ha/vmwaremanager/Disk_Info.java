/*
 * Plain value object for one virtual disk, filled through setters and read back unchanged, with no
 * checks or derived values. Strings start null, and numbers and flags start at 0 or false, so an
 * unset key reads the same as a key of 0.
 */
package com.ca.arcflash.ha.vmwaremanager;

/**
 * One virtual disk of a VM or snapshot. diskProvisioning holds the DISK_* bits of
 * VMwarePropertyManager (1 thin, 2 eagerly zeroed).
 */
public class Disk_Info {
	/**
	 * ChangeBlockManager.getUsedDiskBlocksL compares a disk file name with the snapshot's backing
	 * file by exact String equality, so this text must match the server's datastore path character
	 * for character.
	 */
	private String diskURL;
	/**
	 * Same kind of value that ChangeBlockManager.getUsedDiskBlocks takes as diskChangeId.
	 */
	private String changeID;
	private String UUID;
	private String diskMode;
	private String diskCompMode;
	private String datastoreType;
	/**
	 * ChangeBlockManager finds a disk in a snapshot's configuration by comparing this kind of key
	 * with each device's getKey().
	 */
	private int diskDeviceKey;
	private int controllerKey;
	private int diskUnitNumber;
	private int diskType;
	/**
	 * The bits combine, so test each one with a bitwise AND: a value of 3 carries both the thin
	 * bit and the eagerly zeroed bit.
	 */
	private int diskProvisioning;
	private long sizeinKB;
	private boolean IDEDisk;
	private boolean SATADisk;

	public String getdiskURL() {
		return diskURL;
	}

	public void setdiskURL(String diskURL) {
		this.diskURL = diskURL;
	}

	public String getchangeID() {
		return changeID;
	}

	public void setchangeID(String changeID) {
		this.changeID = changeID;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getDiskMode() {
		return diskMode;
	}

	public void setDiskMode(String diskMode) {
		this.diskMode = diskMode;
	}

	public String getDiskCompMode() {
		return diskCompMode;
	}

	public void setDiskCompMode(String diskCompMode) {
		this.diskCompMode = diskCompMode;
	}

	public String getDatastoreType() {
		return datastoreType;
	}

	public void setDatastoreType(String datastoreType) {
		this.datastoreType = datastoreType;
	}

	public int getDiskDeviceKey() {
		return diskDeviceKey;
	}

	public void setDiskDeviceKey(int diskDeviceKey) {
		this.diskDeviceKey = diskDeviceKey;
	}

	public int getControllerKey() {
		return controllerKey;
	}

	public void setControllerKey(int controllerKey) {
		this.controllerKey = controllerKey;
	}

	public int getDiskUnitNumber() {
		return diskUnitNumber;
	}

	public void setDiskUnitNumber(int diskUnitNumber) {
		this.diskUnitNumber = diskUnitNumber;
	}

	public int getDiskType() {
		return diskType;
	}

	public void setDiskType(int diskType) {
		this.diskType = diskType;
	}

	public int getDiskProvisioning() {
		return diskProvisioning;
	}

	public void setDiskProvisioning(int diskProvisioning) {
		this.diskProvisioning = diskProvisioning;
	}

	public long getSizeinKB() {
		return sizeinKB;
	}

	public void setSizeinKB(long sizeinKB) {
		this.sizeinKB = sizeinKB;
	}

	public boolean isIDEDisk() {
		return IDEDisk;
	}

	public void setIDEDisk(boolean IDEDisk) {
		this.IDEDisk = IDEDisk;
	}

	public boolean isSATADisk() {
		return SATADisk;
	}

	public void setSATADisk(boolean SATADisk) {
		this.SATADisk = SATADisk;
	}
}
