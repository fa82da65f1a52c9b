// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostPlugStoreTopologyInfo extends DynamicData {
	protected List<HostPlugStoreTopologyPath> path;

	public List<HostPlugStoreTopologyPath> getPath() {
		if (path == null) {
			path = new ArrayList<HostPlugStoreTopologyPath>();
		}
		return path;
	}
}
