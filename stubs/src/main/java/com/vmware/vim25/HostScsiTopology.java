// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostScsiTopology extends DynamicData {
	protected List<HostScsiTopologyInterface> adapter;

	public List<HostScsiTopologyInterface> getAdapter() {
		if (adapter == null) {
			adapter = new ArrayList<HostScsiTopologyInterface>();
		}
		return adapter;
	}
}
