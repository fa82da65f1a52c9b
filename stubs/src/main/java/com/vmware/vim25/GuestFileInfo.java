// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class GuestFileInfo extends DynamicData {
	protected GuestFileAttributes attributes;
	protected String path;
	protected long size;
	protected String type;

	public GuestFileAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(GuestFileAttributes value) {
		this.attributes = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long value) {
		this.size = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}
}
