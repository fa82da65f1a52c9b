// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class FileInfo extends DynamicData {
	protected Long fileSize;
	protected String path;

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long value) {
		this.fileSize = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}
}
