// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class ManagedByInfo extends DynamicData {
	protected String extensionKey;

	public String getExtensionKey() {
		return extensionKey;
	}

	public void setExtensionKey(String value) {
		this.extensionKey = value;
	}
}
