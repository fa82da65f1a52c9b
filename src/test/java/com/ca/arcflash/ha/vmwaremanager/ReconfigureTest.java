/*
 * Changes lin1's hardware step by step on one connection and reads each change back. Then it walks
 * the hot-add cycle: one of lin1's disks is attached to win1, and the cleanup call detaches it
 * again and consolidates.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.ca.arcflash.ha.vmwaremanagerIntf.BootDevice;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualDisk;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;

/**
 * Reconfiguring a VM's hardware (J11) and the clean-up after a hot-add backup (J12).
 */
public class ReconfigureTest {
	private static final String L = StandIn.LIN, LU = StandIn.LIN_UUID;

	@Test
	public void changesDisksNicsCpuMemoryAndBootOrder() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		CAVirtualDisk disk = new CAVirtualDisk();
		// 1 << 20 is 1,048,576 KB, a 1 GB disk.
		disk.setSizeInKB(1 << 20);
		disk.setDatastoreName("ds1");
		disk.setControllerType("SCSI");
		// The new disk is named after the VM with the next suffix, lin1_1.vmdk, which gives lin1 2
		// disks.
		Disk_Info added = mgr.addVirtualDisk(L, LU, "esx2.test", disk);
		assertEquals("[ds1] lin1/lin1_1.vmdk", added.getdiskURL());
		assertEquals(2, mgr.getCurrentDiskUrls(L, LU).size());
		// Detach and attach by URL both return "Success"; after removeVirtualDisk, the same attach
		// returns null.
		assertEquals("Success", mgr.detachVirtualDisk(L, LU, added.getdiskURL()));
		assertEquals("Success", mgr.attachVirtualDisk(L, LU, added.getdiskURL(), "SCSI", "esx2.test"));
		assertEquals("Success", mgr.removeVirtualDisk(L, LU, added.getdiskURL()));
		assertNull(mgr.attachVirtualDisk(L, LU, added.getdiskURL(), "SCSI", "esx2.test"));

		CAVirtualNICCard nic = new CAVirtualNICCard();
		nic.setadapterType("vmxnet3");
		nic.setNetworkName("pg-prod (dvs1)");
		assertEquals("Success", mgr.addNicCard(L, LU, "esx1.test", nic));
		// After the NIC is added, removeAllVirtualNics returns an empty list for lin1.
		assertEquals(0, mgr.removeAllVirtualNics(L, LU, "esx2.test").size());

		assertEquals("Success", mgr.reconfigVMCPUCount(L, LU, 2));
		assertEquals("Success", mgr.reconfigVMMemory(L, LU, 3072));
		VM_Info info = mgr.getVMInfo(L, LU);
		assertEquals(2, info.getCpuSocketCount());
		assertEquals(3072, info.getMemoryMB());
		// DISK is accepted as lin1's boot device and NETWORK is refused.
		assertTrue(mgr.reconfigBootOrder(L, LU, BootDevice.DISK));
		assertFalse(mgr.reconfigBootOrder(L, LU, BootDevice.NETWORK));
		// Setting the VCM parameter to "1" makes isvmVCM true for lin1.
		assertTrue(mgr.addConfigurationParameter(L, LU, "esx2.test", Collections.singletonMap("VCM", "1")));
		assertTrue(mgr.isvmVCM(L, LU));
		mgr.close();
	}

	@Test
	public void detachesHotAddedDisksAndConsolidates() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// lin1's first disk goes onto win1, which here acts as the appliance, taking win1 from 2
		// to 3 disks.
		String lin1Disk = mgr.getCurrentDiskUrls(L, LU).get(0);
		assertEquals("Success", mgr.attachVirtualDiskToAppliance(StandIn.WIN, StandIn.WIN_UUID, lin1Disk, "esx1.test", "SCSI"));
		assertEquals(3, mgr.getCurrentDiskUrls(StandIn.WIN, StandIn.WIN_UUID).size());
		assertTrue(mgr.cleanupHotAddedDisksAndConsolidateSnapshot("esx1.test", new ArrayList<String>(Arrays.asList("10.0.0.31")),
				new ArrayList<String>(Arrays.asList(lin1Disk)), LU));
		assertEquals(2, mgr.getCurrentDiskUrls(StandIn.WIN, StandIn.WIN_UUID).size());
		assertFalse(mgr.cleanupHotAddedDisksAndConsolidateSnapshot("esx1.test", new ArrayList<String>(Arrays.asList("10.9.9.9")),
				new ArrayList<String>(Arrays.asList(lin1Disk)), LU));
		// consolidateVMDisks finds the VM by instance UUID alone.
		assertTrue(mgr.consolidateVMDisks(LU));
		mgr.close();
	}
}
