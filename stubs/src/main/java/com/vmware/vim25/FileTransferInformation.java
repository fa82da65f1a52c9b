// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class FileTransferInformation extends DynamicData {
	protected String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}
}
