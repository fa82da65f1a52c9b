// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.io.Serializable;

public class ManagedObjectReference implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String type;
	protected String value;

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
