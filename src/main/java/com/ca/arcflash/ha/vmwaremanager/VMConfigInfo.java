/*
 * Carries a VM's name, identifiers, guest, version, CPU, memory, flash read cache and its disk and
 * adapter lists, with no checks of its own. Of these, VMcreate reads only the CPU count, cores per
 * socket and memory, and each one replaces the saved configuration's value only when it is above
 * 0.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.List;

/**
 * The CPU, memory, disk and network settings of a VM, read from its saved configuration.
 */
public class VMConfigInfo {
	private String name;
	private String instanceUuid;
	private String uuid;
	private String guestFullName;
	private String version;
	/**
	 * 0, the field default, keeps the saved CPU count when VMcreate builds the VM; 4 over a saved
	 * 2 gives 4.
	 */
	private int numCPU;
	/**
	 * The same rule as numCPU: a value of 0 or less leaves the saved cores per socket in place.
	 */
	private int numCoresPerSocket;
	/**
	 * The value is in MB. For example, 8192 replaces a saved 4096, while 0 or a negative value
	 * keeps 4096.
	 */
	private long memoryMB;
	private int maximumCPUs;
	private int maximumMemoryGB;
	private long vmVFlashReadCache;
	private List<Disk_Info> vmDiskInfoList;
	private List<VMNetworkConfigInfo> vmNetworkConfigInfoList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String instanceUuid) {
		this.instanceUuid = instanceUuid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getGuestFullName() {
		return guestFullName;
	}

	public void setGuestFullName(String guestFullName) {
		this.guestFullName = guestFullName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getNumCPU() {
		return numCPU;
	}

	public void setNumCPU(int numCPU) {
		this.numCPU = numCPU;
	}

	public int getNumCoresPerSocket() {
		return numCoresPerSocket;
	}

	public void setNumCoresPerSocket(int numCoresPerSocket) {
		this.numCoresPerSocket = numCoresPerSocket;
	}

	public long getMemoryMB() {
		return memoryMB;
	}

	public void setMemoryMB(long memoryMB) {
		this.memoryMB = memoryMB;
	}

	public int getMaximumCPUs() {
		return maximumCPUs;
	}

	public void setMaximumCPUs(int maximumCPUs) {
		this.maximumCPUs = maximumCPUs;
	}

	public int getMaximumMemoryGB() {
		return maximumMemoryGB;
	}

	public void setMaximumMemoryGB(int maximumMemoryGB) {
		this.maximumMemoryGB = maximumMemoryGB;
	}

	public long getVmVFlashReadCache() {
		return vmVFlashReadCache;
	}

	public void setVmVFlashReadCache(long vmVFlashReadCache) {
		this.vmVFlashReadCache = vmVFlashReadCache;
	}

	public List<Disk_Info> getVmDiskInfoList() {
		return vmDiskInfoList;
	}

	/**
	 * The setter stores the caller's list itself, not a copy, so later changes to that list show
	 * through the getter; null is kept as given.
	 */
	public void setVmDiskInfoList(List<Disk_Info> vmDiskInfoList) {
		this.vmDiskInfoList = vmDiskInfoList;
	}

	public List<VMNetworkConfigInfo> getVmNetworkConfigInfoList() {
		return vmNetworkConfigInfoList;
	}

	/**
	 * As with the disk list, the setter keeps the caller's reference, and null is stored
	 * unchanged.
	 */
	public void setVmNetworkConfigInfoList(List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
		this.vmNetworkConfigInfoList = vmNetworkConfigInfoList;
	}
}
