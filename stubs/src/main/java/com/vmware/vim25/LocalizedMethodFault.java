// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class LocalizedMethodFault extends DynamicData {
	protected MethodFault fault;
	protected String localizedMessage;

	public MethodFault getFault() {
		return fault;
	}

	public void setFault(MethodFault value) {
		this.fault = value;
	}

	public String getLocalizedMessage() {
		return localizedMessage;
	}

	public void setLocalizedMessage(String value) {
		this.localizedMessage = value;
	}
}
