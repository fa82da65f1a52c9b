// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostScsiDisk extends ScsiLun {
	/**
	 * In the library these three fields are inherited from ScsiLun, not declared here.
	 */
	protected String canonicalName;
	protected String key;
	protected String vendor;

	public String getCanonicalName() {
		return canonicalName;
	}

	public void setCanonicalName(String value) {
		this.canonicalName = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String value) {
		this.vendor = value;
	}
}
