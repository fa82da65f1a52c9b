// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class FileTransferInformation extends DynamicData {
	protected String url;
	protected long size;

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long value) {
		this.size = value;
	}
}
