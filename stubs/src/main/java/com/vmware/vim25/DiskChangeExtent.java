// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class DiskChangeExtent extends DynamicData {
	protected long start;
	protected long length;

	public long getStart() {
		return start;
	}

	public void setStart(long value) {
		this.start = value;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long value) {
		this.length = value;
	}
}
