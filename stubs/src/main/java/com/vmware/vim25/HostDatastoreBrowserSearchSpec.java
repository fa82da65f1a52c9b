// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostDatastoreBrowserSearchSpec extends DynamicData {
	protected FileQueryFlags details;

	public FileQueryFlags getDetails() {
		return details;
	}

	public void setDetails(FileQueryFlags value) {
		this.details = value;
	}
}
