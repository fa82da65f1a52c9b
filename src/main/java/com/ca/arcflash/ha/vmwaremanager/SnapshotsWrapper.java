/*
 * Root of the snapshot XML document; it maps each VM's info to a sorted set of its snapshots. The
 * map is written and read through MapAdapter, which converts it to a SnapsList of SnapBind entries
 * and back.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.HashMap;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "VMSnapshots")
public class SnapshotsWrapper {
	
	/**
	 * Starts empty, so marshalling a new wrapper writes a Snaps element with no SnapBind children.
	 */
	private HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> snaps = 
			new HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>>(); 	
	
	@XmlElement(required = true, name = "Snaps")
	@XmlJavaTypeAdapter(MapAdapter.class)
	public HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> getSnaps() {
		return snaps;
	}
	public void setSnaps(HashMap<VirtualMachineInfo, SortedSet<VMSnapshotsInfo>> snaps) {
		this.snaps = snaps;
	}

}
