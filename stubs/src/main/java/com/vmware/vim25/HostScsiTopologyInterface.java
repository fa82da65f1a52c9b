// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostScsiTopologyInterface extends DynamicData {
	protected String key;
	protected List<HostScsiTopologyTarget> target;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public List<HostScsiTopologyTarget> getTarget() {
		if (target == null) {
			target = new ArrayList<HostScsiTopologyTarget>();
		}
		return target;
	}
}
