package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

/**
 * Waits until a property of a managed object takes one of the expected values, through the
 * property manager's waitForValues.
 */
public class WaitForValues {
	private VMwarePropertyManager vmPropManager;

	public WaitForValues(VMwarePropertyManager vmPropManager) {
		this.vmPropManager = vmPropManager;
	}

	/**
	 * Blocks until one of endWaitProps equals one of its expectedVals and returns the last values
	 * of filterProps.
	 */
	public Object[] wait(ManagedObjectReference obj, String[] filterProps, String[] endWaitProps,
			Object[][] expectedVals) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg,
			InvalidCollectorVersionFaultMsg {
		// No timeout is added here: the call returns only when waitForValues returns or throws,
		// and its faults pass through unchanged.
		return vmPropManager.waitForValues(obj, filterProps, endWaitProps, expectedVals);
	}
}
