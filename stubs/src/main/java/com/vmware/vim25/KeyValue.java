// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class KeyValue extends DynamicData {
	protected String key;
	protected String value;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
