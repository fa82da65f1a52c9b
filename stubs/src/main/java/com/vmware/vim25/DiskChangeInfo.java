// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class DiskChangeInfo extends DynamicData {
	protected long startOffset;
	protected long length;
	protected List<DiskChangeExtent> changedArea;

	public long getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(long value) {
		this.startOffset = value;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long value) {
		this.length = value;
	}

	public List<DiskChangeExtent> getChangedArea() {
		if (changedArea == null) {
			changedArea = new ArrayList<DiskChangeExtent>();
		}
		return changedArea;
	}
}
