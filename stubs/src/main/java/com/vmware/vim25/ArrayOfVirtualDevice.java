// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualDevice extends DynamicData {
	protected List<VirtualDevice> virtualDevice;

	public List<VirtualDevice> getVirtualDevice() {
		if (virtualDevice == null) {
			virtualDevice = new ArrayList<VirtualDevice>();
		}
		return virtualDevice;
	}
}
