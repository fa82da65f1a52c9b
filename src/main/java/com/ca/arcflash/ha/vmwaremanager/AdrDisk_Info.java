/*
 * Holds the description of one snapshot disk and has no logic: each field starts at null or 0 and
 * changes only through its setter, and nothing checks one field against another.
 */
package com.ca.arcflash.ha.vmwaremanager;

/**
 * One disk of a snapshot; diskUnitNumber holds the device label, by which the disks are sorted.
 */
public class AdrDisk_Info {
	/**
	 * This is a String, so any ordering by it is textual: under String.compareTo, "10" comes
	 * before "9".
	 */
	private String diskUnitNumber;
	private String diskType;
	private String diskURL;
	private String diskSummary;
	private int diskControllerId;
	private int diskPosition;
	private long diskSize;

	public String getDiskUnitNumber() {
		return diskUnitNumber;
	}

	public void setDiskUnitNumber(String diskUnitNumber) {
		this.diskUnitNumber = diskUnitNumber;
	}

	/**
	 * The getters and setters for type and URL spell the field name in lower case after get or
	 * set, unlike the others.
	 */
	public String getdiskType() {
		return diskType;
	}

	public void setdiskType(String diskType) {
		this.diskType = diskType;
	}

	public String getdiskURL() {
		return diskURL;
	}

	public void setdiskURL(String diskURL) {
		this.diskURL = diskURL;
	}

	public String getDiskSummary() {
		return diskSummary;
	}

	public void setDiskSummary(String diskSummary) {
		this.diskSummary = diskSummary;
	}

	public int getDiskControllerId() {
		return diskControllerId;
	}

	public void setDiskControllerId(int diskControllerId) {
		this.diskControllerId = diskControllerId;
	}

	public int getDiskPosition() {
		return diskPosition;
	}

	public void setDiskPosition(int diskPosition) {
		this.diskPosition = diskPosition;
	}

	public long getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(long diskSize) {
		this.diskSize = diskSize;
	}
}
