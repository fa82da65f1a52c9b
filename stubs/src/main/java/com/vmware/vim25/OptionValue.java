// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class OptionValue extends DynamicData {
	protected String key;
	protected Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
