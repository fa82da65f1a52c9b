// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfGuestNicInfo extends DynamicData {
	protected List<GuestNicInfo> guestNicInfo;

	public List<GuestNicInfo> getGuestNicInfo() {
		if (guestNicInfo == null) {
			guestNicInfo = new ArrayList<GuestNicInfo>();
		}
		return guestNicInfo;
	}
}
