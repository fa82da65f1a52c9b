// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class GuestNicInfo extends DynamicData {
	protected List<String> ipAddress;

	public List<String> getIpAddress() {
		if (ipAddress == null) {
			ipAddress = new ArrayList<String>();
		}
		return ipAddress;
	}
}
