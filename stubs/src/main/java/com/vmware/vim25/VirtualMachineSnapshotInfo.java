// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineSnapshotInfo extends DynamicData {
	protected ManagedObjectReference currentSnapshot;
	protected List<VirtualMachineSnapshotTree> rootSnapshotList;

	public ManagedObjectReference getCurrentSnapshot() {
		return currentSnapshot;
	}

	public void setCurrentSnapshot(ManagedObjectReference value) {
		this.currentSnapshot = value;
	}

	public List<VirtualMachineSnapshotTree> getRootSnapshotList() {
		if (rootSnapshotList == null) {
			rootSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
		}
		return rootSnapshotList;
	}
}
