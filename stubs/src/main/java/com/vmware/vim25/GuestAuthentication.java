// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class GuestAuthentication extends DynamicData {
	protected boolean interactiveSession;

	public boolean isInteractiveSession() {
		return interactiveSession;
	}

	public void setInteractiveSession(boolean value) {
		this.interactiveSession = value;
	}
}
