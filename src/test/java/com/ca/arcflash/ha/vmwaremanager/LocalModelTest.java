/*
 * Checks two helpers that need no server: the XML round trip, through RegUtils.marshal and
 * unmarshal, of a map from VMs to sorted snapshot sets, and RegUtils' key and value calls, which
 * all go through the int handle from createKey until closeKey.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The local XML model of VMs and their snapshots, and the registry helpers (J25).
 */
public class LocalModelTest {
	@Test
	public void snapshotModelSurvivesAnXmlRoundTrip() throws Exception {
		VirtualMachineInfo vm = new VirtualMachineInfo();
		vm.setVmName("win1");
		vm.setVmInstanceUUID(StandIn.WIN_UUID);
		// snapshot-2 goes in first, yet snapshot-1 reads back as first, so the set keeps
		// VMSnapshotsInfo's own order, not insertion order.
		SortedSet<VMSnapshotsInfo> snaps = new TreeSet<VMSnapshotsInfo>();
		for (String id : new String[] { "snapshot-2", "snapshot-1" }) {
			VMSnapshotsInfo s = new VMSnapshotsInfo();
			s.setSnapshotId(id);
			s.setSnapshotName("name of " + id);
			snaps.add(s);
		}
		SnapshotsWrapper wrapper = new SnapshotsWrapper();
		// The VirtualMachineInfo is the map key, so get(vm) after the round trip finds the set
		// only if an equal key comes back.
		wrapper.getSnaps().put(vm, snaps);

		SnapshotsWrapper back = RegUtils.unmarshal(RegUtils.marshal(wrapper), SnapshotsWrapper.class);
		SortedSet<VMSnapshotsInfo> read = back.getSnaps().get(vm);
		assertEquals(2, read.size());
		assertEquals("snapshot-1", read.first().getSnapshotId());
		assertEquals("name of snapshot-2", read.last().getSnapshotName());
		// Blank XML unmarshals to null instead of throwing.
		assertNull(RegUtils.unmarshal(" ", SnapshotsWrapper.class));
	}

	@Test
	public void keepsRegistryValues() throws Exception {
		RegUtils reg = new RegUtils();
		int handle = reg.createKey(RegUtils.REGISTRY_AFBACKUPDLL + "model-test");
		reg.setValue(handle, "value", "1");
		assertEquals("1", reg.getValue(handle, "value"));
		reg.deleteValue(handle, "value");
		assertNull(reg.getValue(handle, "value"));
		reg.closeKey(handle);
		// openKey on a key that does not exist returns 0 rather than a handle.
		assertEquals(0, reg.openKey(RegUtils.REGISTRY_AFBACKUPDLL + "no-such-key"));
	}
}
