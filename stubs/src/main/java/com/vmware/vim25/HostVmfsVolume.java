// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only some of the public class's fields; version and vmfsUpgradable, for example, are
 * absent here.
 */
public class HostVmfsVolume extends HostFileSystemVolume {
	protected int blockSizeMb;
	protected List<HostScsiDiskPartition> extent;
	protected int majorVersion;
	protected String uuid;

	public int getBlockSizeMb() {
		return blockSizeMb;
	}

	public void setBlockSizeMb(int value) {
		this.blockSizeMb = value;
	}

	public List<HostScsiDiskPartition> getExtent() {
		if (extent == null) {
			extent = new ArrayList<HostScsiDiskPartition>();
		}
		return extent;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int value) {
		this.majorVersion = value;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}
}
