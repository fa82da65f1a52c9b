// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class LocalizableMessage extends DynamicData {
	protected String key;
	protected String message;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
