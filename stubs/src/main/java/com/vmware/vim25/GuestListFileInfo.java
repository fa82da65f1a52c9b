// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class GuestListFileInfo extends DynamicData {
	protected List<GuestFileInfo> files;

	public List<GuestFileInfo> getFiles() {
		if (files == null) {
			files = new ArrayList<GuestFileInfo>();
		}
		return files;
	}
}
