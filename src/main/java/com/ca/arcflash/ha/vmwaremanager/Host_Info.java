/*
 * Carries a host's CPU count, memory size and available memory size as mutable values, with no
 * checks on what the setters store.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class Host_Info {
	private int cpuCount;
	private long memorySize;
	/**
	 * Set separately from memorySize; nothing here keeps it at or below that value.
	 */
	private long availableMemorySize;

	public int getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}

	public long getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(long memorySize) {
		this.memorySize = memorySize;
	}

	public long getAvailableMemorySize() {
		return availableMemorySize;
	}

	public void setAvailableMemorySize(long availableMemorySize) {
		this.availableMemorySize = availableMemorySize;
	}
}
