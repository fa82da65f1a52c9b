// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineBootOptions extends DynamicData {
	protected List<VirtualMachineBootOptionsBootableDevice> bootOrder;

	public List<VirtualMachineBootOptionsBootableDevice> getBootOrder() {
		if (bootOrder == null) {
			bootOrder = new ArrayList<VirtualMachineBootOptionsBootableDevice>();
		}
		return bootOrder;
	}
}
