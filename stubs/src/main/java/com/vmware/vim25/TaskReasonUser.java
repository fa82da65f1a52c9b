// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class TaskReasonUser extends TaskReason {
	protected String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}
}
