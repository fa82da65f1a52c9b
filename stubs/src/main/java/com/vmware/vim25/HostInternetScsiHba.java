// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {
	protected String iScsiName;

	public String getIScsiName() {
		return iScsiName;
	}

	public void setIScsiName(String value) {
		this.iScsiName = value;
	}
}
