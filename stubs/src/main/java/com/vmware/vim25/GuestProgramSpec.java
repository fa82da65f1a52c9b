// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class GuestProgramSpec extends DynamicData {
	protected String arguments;
	protected String programPath;

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String value) {
		this.arguments = value;
	}

	public String getProgramPath() {
		return programPath;
	}

	public void setProgramPath(String value) {
		this.programPath = value;
	}
}
