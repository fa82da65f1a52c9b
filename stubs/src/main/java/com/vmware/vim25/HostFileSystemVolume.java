// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostFileSystemVolume extends DynamicData {
	protected String name;
	protected String type;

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
}
