/*
 * Carries one datastore's space figures as plain mutable fields with no logic, so any relation
 * between the total, free, other and cold standby sizes holds only as the filler sets it.
 */
package com.ca.arcflash.ha.vmwaremanager;

/**
 * Space on one datastore: total and free, used by other files, and used by the cold standby VMs.
 */
public class VMwareStorage {
	private String name;
	private long totalSize;
	private long freeSize;
	private long otherSize;
	private long coldStandySize;
	/**
	 * Starts false, so an entry never given setAccessible(true) reads as not accessible.
	 */
	private boolean accessible;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}

	public long getOtherSize() {
		return otherSize;
	}

	public void setOtherSize(long otherSize) {
		this.otherSize = otherSize;
	}

	public long getColdStandySize() {
		return coldStandySize;
	}

	public void setColdStandySize(long coldStandySize) {
		this.coldStandySize = coldStandySize;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}
}
