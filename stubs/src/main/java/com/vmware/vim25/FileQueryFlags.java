// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class FileQueryFlags extends DynamicData {
	protected Boolean fileOwner;
	protected boolean fileSize;
	protected boolean fileType;
	protected boolean modification;

	public Boolean getFileOwner() {
		return fileOwner;
	}

	public void setFileOwner(Boolean value) {
		this.fileOwner = value;
	}

	public boolean isFileSize() {
		return fileSize;
	}

	public void setFileSize(boolean value) {
		this.fileSize = value;
	}

	public boolean isFileType() {
		return fileType;
	}

	public void setFileType(boolean value) {
		this.fileType = value;
	}

	public boolean isModification() {
		return modification;
	}

	public void setModification(boolean value) {
		this.modification = value;
	}
}
