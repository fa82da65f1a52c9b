/*
 * Pairs one VM's info with a list of its snapshots, so that MapAdapter can turn each map entry
 * into one XML element.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="SnapBind")
public class SnapBind {
	
	VirtualMachineInfo vminfo;
	public VirtualMachineInfo getVminfo() {
		return vminfo;
	}
	public void setVminfo(VirtualMachineInfo vminfo) {
		this.vminfo = vminfo;
	}
	/**
	 * Each snapshot is written as a Snapshot element. The list starts empty, so getSnaps returns
	 * null only if setSnaps was given null.
	 */
	@XmlElement(required = true, name = "Snapshot")
	public List<VMSnapshotsInfo> getSnaps() {
		return snaps;
	}
	public void setSnaps(List<VMSnapshotsInfo> snaps) {
		this.snaps = snaps;
	}
	 List<VMSnapshotsInfo> snaps = new ArrayList<VMSnapshotsInfo>();

}
