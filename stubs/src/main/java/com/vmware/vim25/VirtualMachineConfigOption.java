// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the library's description, hardwareOptions and capabilities properties; code using them
 * won't compile here.
 */
public class VirtualMachineConfigOption extends DynamicData {
	protected List<VirtualDevice> defaultDevice;
	protected List<GuestOsDescriptor> guestOSDescriptor;
	protected String version;

	public List<VirtualDevice> getDefaultDevice() {
		if (defaultDevice == null) {
			defaultDevice = new ArrayList<VirtualDevice>();
		}
		return defaultDevice;
	}

	public List<GuestOsDescriptor> getGuestOSDescriptor() {
		if (guestOSDescriptor == null) {
			guestOSDescriptor = new ArrayList<GuestOsDescriptor>();
		}
		return guestOSDescriptor;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}
}
