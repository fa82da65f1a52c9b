// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Unlike the library class, it has no id, quiesced or replaySupported property, so code reading
 * them does not compile against this stub.
 */
public class VirtualMachineSnapshotTree extends DynamicData {
	protected String backupManifest;
	protected List<VirtualMachineSnapshotTree> childSnapshotList;
	protected String description;
	protected String name;
	protected ManagedObjectReference snapshot;
	protected ManagedObjectReference vm;
	protected XMLGregorianCalendar createTime;
	protected VirtualMachinePowerState state;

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

	public ManagedObjectReference getVm() {
		return vm;
	}

	public void setVm(ManagedObjectReference value) {
		this.vm = value;
	}

	public XMLGregorianCalendar getCreateTime() {
		return createTime;
	}

	public void setCreateTime(XMLGregorianCalendar value) {
		this.createTime = value;
	}

	public VirtualMachinePowerState getState() {
		return state;
	}

	public void setState(VirtualMachinePowerState value) {
		this.state = value;
	}
}
