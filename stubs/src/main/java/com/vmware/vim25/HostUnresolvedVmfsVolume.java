// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostUnresolvedVmfsVolume extends DynamicData {
	protected List<HostUnresolvedVmfsExtent> extent;
	protected String vmfsLabel;

	public List<HostUnresolvedVmfsExtent> getExtent() {
		if (extent == null) {
			extent = new ArrayList<HostUnresolvedVmfsExtent>();
		}
		return extent;
	}

	public String getVmfsLabel() {
		return vmfsLabel;
	}

	public void setVmfsLabel(String value) {
		this.vmfsLabel = value;
	}
}
