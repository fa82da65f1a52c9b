// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostFileSystemVolumeInfo extends DynamicData {
	protected List<HostFileSystemMountInfo> mountInfo;

	public List<HostFileSystemMountInfo> getMountInfo() {
		if (mountInfo == null) {
			mountInfo = new ArrayList<HostFileSystemMountInfo>();
		}
		return mountInfo;
	}
}
