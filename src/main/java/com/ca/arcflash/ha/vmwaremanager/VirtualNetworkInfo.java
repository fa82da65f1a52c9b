package com.ca.arcflash.ha.vmwaremanager;

/**
 * A network a VM can use: a standard network (its name and managed object id) or a distributed
 * port group ("pg (switch)" and its key). Equal by value, so the lists of several hosts can be
 * intersected.
 */
public class VirtualNetworkInfo {
	private String name;
	private String key;
	/**
	 * There are no setters, so a value stays fixed while it sits in a set or map.
	 */
	private boolean distributed;

	public VirtualNetworkInfo(String name, String key, boolean distributed) {
		this.name = name;
		this.key = key;
		this.distributed = distributed;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public boolean isDistributed() {
		return distributed;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VirtualNetworkInfo)) {
			return false;
		}
		VirtualNetworkInfo other = (VirtualNetworkInfo) obj;
		// distributed counts as well, so a standard network and a port group with the same name
		// and key are not equal.
		return distributed == other.distributed && java.util.Objects.equals(name, other.name)
				&& java.util.Objects.equals(key, other.key);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return java.util.Objects.hash(name, key, distributed);
	}
}
