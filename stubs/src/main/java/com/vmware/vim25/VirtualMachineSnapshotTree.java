// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineSnapshotTree extends DynamicData {
	protected String backupManifest;
	protected List<VirtualMachineSnapshotTree> childSnapshotList;
	protected String description;
	protected String name;
	protected ManagedObjectReference snapshot;

	public String getBackupManifest() {
		return backupManifest;
	}

	public void setBackupManifest(String value) {
		this.backupManifest = value;
	}

	public List<VirtualMachineSnapshotTree> getChildSnapshotList() {
		if (childSnapshotList == null) {
			childSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
		}
		return childSnapshotList;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public ManagedObjectReference getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(ManagedObjectReference value) {
		this.snapshot = value;
	}
}
