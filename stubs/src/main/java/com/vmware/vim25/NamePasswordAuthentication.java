// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class NamePasswordAuthentication extends GuestAuthentication {
	protected String password;
	protected String username;

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String value) {
		this.username = value;
	}
}
