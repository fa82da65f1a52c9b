// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostUnresolvedVmfsResignatureSpec extends DynamicData {
	protected List<String> extentDevicePath;

	public List<String> getExtentDevicePath() {
		if (extentDevicePath == null) {
			extentDevicePath = new ArrayList<String>();
		}
		return extentDevicePath;
	}
}
