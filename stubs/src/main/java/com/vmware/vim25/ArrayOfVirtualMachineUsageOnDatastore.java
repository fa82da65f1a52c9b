// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineUsageOnDatastore extends DynamicData {
	protected List<VirtualMachineUsageOnDatastore> virtualMachineUsageOnDatastore;

	public List<VirtualMachineUsageOnDatastore> getVirtualMachineUsageOnDatastore() {
		if (virtualMachineUsageOnDatastore == null) {
			virtualMachineUsageOnDatastore = new ArrayList<VirtualMachineUsageOnDatastore>();
		}
		return virtualMachineUsageOnDatastore;
	}
}
