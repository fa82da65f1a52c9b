/*
 * Describes one datastore of an ESX host (name, type, device, capacity, free size and
 * accessibility) as a plain mutable bean with no logic or checks.
 */
package com.ca.arcflash.ha.vmwaremanagerIntf;

public class ESXDatastore {
	private String name;
	private String type;
	private String device;
	private long capacity;
	private long freeSize;
	/**
	 * Starts false, so an entry not explicitly marked reads as inaccessible; the field and its
	 * accessors keep the spelling accessiable.
	 */
	private boolean accessiable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(long freeSize) {
		this.freeSize = freeSize;
	}

	public boolean isAccessiable() {
		return accessiable;
	}

	public void setAccessiable(boolean accessiable) {
		this.accessiable = accessiable;
	}
}
