// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * The library class also has uncommitted, multipleHostAccess and maintenanceMode, which this stub
 * lacks.
 */
public class DatastoreSummary extends DynamicData {
	protected long capacity;
	protected long freeSpace;
	protected String name;
	protected String type;
	protected boolean accessible;
	protected ManagedObjectReference datastore;
	protected String url;

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long value) {
		this.capacity = value;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(long value) {
		this.freeSpace = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean value) {
		this.accessible = value;
	}

	public ManagedObjectReference getDatastore() {
		return datastore;
	}

	public void setDatastore(ManagedObjectReference value) {
		this.datastore = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}
}
