package com.ca.arcflash.ha.vmwaremanager;

/**
 * The used or changed blocks of a disk, as ChangeBlockManager computed them: the disk's capacity,
 * how many chunks its map has, how many of them are set, and the bytes those set chunks cover (the
 * last chunk counts only up to the capacity). All sizes are in bytes.
 */
public class Disk_Sector_Info {
	private long diskCapacity;
	/**
	 * This is 0 when the capacity is 0.
	 */
	private long totalChunks;
	private long usedChunks;
	/**
	 * This is below usedChunks times the chunk's bytes when the last chunk is set and the capacity
	 * is not a multiple of the chunk size.
	 */
	private long usedBytes;

	public long getDiskCapacity() {
		return diskCapacity;
	}

	public void setDiskCapacity(long diskCapacity) {
		this.diskCapacity = diskCapacity;
	}

	public long getTotalChunks() {
		return totalChunks;
	}

	public void setTotalChunks(long totalChunks) {
		this.totalChunks = totalChunks;
	}

	public long getUsedChunks() {
		return usedChunks;
	}

	public void setUsedChunks(long usedChunks) {
		this.usedChunks = usedChunks;
	}

	public long getUsedBytes() {
		return usedBytes;
	}

	public void setUsedBytes(long usedBytes) {
		this.usedBytes = usedBytes;
	}
}
