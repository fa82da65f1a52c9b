// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostInternetScsiTargetTransport extends HostTargetTransport {
	protected List<String> address;

	public List<String> getAddress() {
		if (address == null) {
			address = new ArrayList<String>();
		}
		return address;
	}
}
