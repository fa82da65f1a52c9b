// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class UserSession extends DynamicData {
	protected String key;
	protected String userName;
	protected String fullName;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}
}
