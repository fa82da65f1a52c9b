// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DatastoreInfo extends DynamicData {
	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}
}
