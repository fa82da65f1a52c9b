/*
 * Exercises one VM at a time through the manager, finding it by name plus instance UUID, with null
 * in either slot in some lookups. Tests change power state, names, snapshots and datastore files,
 * then read each result back, each on its own server from StandIn. Two tests use the mixed
 * inventory, one of them through SnapshotManager directly. The health test swaps the global log
 * writer to capture what the monitor prints, and resets it afterwards.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.vmware.vim25.ManagedObjectReference;

/**
 * One VM's jobs through the facade: identity and state (J2), power (J3), rename (J4), snapshots
 * (J5), disks (J6), change block tracking (J13), its files (J20) and events (J22).
 */
public class VmTest {
	private static final String W = StandIn.WIN, WU = StandIn.WIN_UUID, L = StandIn.LIN, LU = StandIn.LIN_UUID;

	@Test
	public void findsAVmAndReadsItsState() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// The moref value comes back prefixed with moref=, the same form createApplianceVM
		// returns.
		assertEquals("moref=vm-101", mgr.getVMMorefID(W, WU));
		assertEquals(W, mgr.getVMNameFromInstUUID(WU));
		// A null name with the UUID is enough to find the VM.
		VM_Info info = mgr.getVMInfo(null, WU);
		assertEquals("[ds1] win1/win1.vmx", info.getVMVMX());
		assertEquals("esx1.test", info.getvmEsxHost());
		assertEquals("10.0.0.31", info.getVMIP());
		assertTrue(info.isUEFI());
		assertEquals(powerState.poweredOn, mgr.getVMPowerstate(W, WU));
		assertEquals(2, mgr.checkVMToolsVersion(W, WU));
		assertEquals(0, mgr.checkVMToolsVersion(L, LU));
		assertTrue(mgr.isvmVCM(W, WU));
		// isVMnameUsed returns a code, not a boolean: 1 for a name in use and 2 for a free one.
		assertEquals(1, mgr.isVMnameUsed(L));
		assertEquals(2, mgr.isVMnameUsed("unused"));
		// win1 is found by its IP within esx1.test and datacenter-2.
		assertEquals(W, mgr.getVMInfoByIP(new ArrayList<String>(List.of("10.0.0.31")), "esx1.test", "datacenter-2").getVMName());
		mgr.close();
	}

	@Test
	public void unknownVmIsReported() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// Unknown VMs are reported unevenly: isVMExistWithUuid and powerOnVM return false, while
		// getVMPowerstate throws with the name in its message.
		assertFalse(mgr.isVMExistWithUuid("50000000-dead-0000-0000-000000000000", "ghost"));
		assertFalse(mgr.powerOnVM("ghost", null));
		try {
			mgr.getVMPowerstate("ghost", null);
			fail("an unknown VM has a power state");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("ghost"));
		}
		mgr.close();
	}

	@Test
	public void powersOnAndOffAndTheServerRefusesAPowerOnTwice() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		assertTrue(mgr.powerOnVM(L, LU));
		// A second power-on of a running VM returns false instead of throwing.
		assertFalse(mgr.powerOnVM(L, LU));
		assertEquals(powerState.poweredOn, mgr.getVMPowerstate(L, LU));
		// powerOffVM returns nothing, so the state is read back.
		mgr.powerOffVM(L, LU, true);
		assertEquals(powerState.poweredOff, mgr.getVMPowerstate(L, LU));
		assertTrue(mgr.deleteVM(L, LU));
		// isVMExistWithUuid takes the UUID first and the name second, the reverse of most calls.
		assertFalse(mgr.isVMExistWithUuid(LU, L));
		mgr.close();
	}

	@Test
	public void renamesAndRefusesANameInUse() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		assertTrue(mgr.renameVM(L, LU, "lin2"));
		assertEquals("lin2", mgr.getVMNameFromInstUUID(LU));
		// Renaming to win1, a name in use, returns false.
		assertFalse(mgr.renameVM("lin2", LU, W));
		mgr.close();
	}

	@Test
	public void takesListsRevertsAndRemovesSnapshots() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// listVMSnapShots maps snapshot id to name, and the size of 2 shows that win1 already had
		// one snapshot before s2.
		String snap = mgr.createSnapshot(W, WU, "s2", "second");
		Map<String, String> list = mgr.listVMSnapShots(W, WU);
		assertEquals("s2", list.get(snap));
		assertEquals(2, list.size());
		assertEquals(snap, mgr.getCurrentSnapshot(W, WU));
		// The snapshot is found by its description, "second", not by its name s2.
		assertEquals(snap, mgr.getTargetSnapURL(W, WU, "second"));
		assertTrue(mgr.revertToSnapshot(W, WU, snap));
		assertTrue(mgr.removeSnapshot(W, WU, snap));
		assertEquals(1, mgr.listVMSnapShots(W, WU).size());
		// After s2 is removed, one snapshot remains; removeAllSnapshots clears it, so
		// VMHasSnapshot turns false.
		assertTrue(mgr.removeAllSnapshots(W, WU));
		assertFalse(mgr.VMHasSnapshot(W, WU));
		mgr.close();
	}

	@Test
	public void listsTheDisksOfAVmAndOfASnapshot() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		ArrayList<Disk_Info> disks = mgr.getCurrentDiskInfo(W, WU);
		assertEquals(2, disks.size());
		// 2000 is the device key that readsUsedAndChangedBlocks later passes to the block reads.
		assertEquals(2000, disks.get(0).getDiskDeviceKey());
		assertTrue(disks.get(1).isSATADisk());
		assertTrue(mgr.CheckifVMHasSATADisks(W, WU));
		assertFalse(mgr.CheckifVMHasIDEDisks(W, WU));
		String snap = mgr.createSnapshot(W, WU, "s2", "second");
		// A snapshot lists as many disks as the VM, and its first disk URL ends with the delta
		// name win1-000001.vmdk.
		assertEquals(mgr.getCurrentDiskUrls(W, WU).size(), mgr.getsnapDiskInfo(W, WU, snap).size());
		assertTrue(mgr.getsnapDiskInfo(W, WU, snap).get(0).getdiskURL().endsWith("win1-000001.vmdk"));
		mgr.close();
	}

	@Test
	public void checksTheDisksOfVmsWithRawDeviceMappings() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.connect(StandIn.MIXED, "admin", "vc-pass");
		// cloud1, looked up with a null UUID, has 2 disks, the second with a UUID, and an IDE
		// disk; plain1 has none but has free SCSI slots.
		ArrayList<Disk_Info> disks = mgr.getCurrentDiskInfo("cloud1", null);
		assertEquals(2, disks.size());
		assertTrue(disks.get(1).getdiskURL().endsWith("cloud1_2.vmdk"));
		assertTrue(disks.get(1).getUUID() != null);
		assertTrue(mgr.CheckifVMHasIDEDisks("cloud1", null));
		assertFalse(mgr.CheckifVMHasIDEDisks("plain1", null));
		assertTrue(mgr.CheckifVMHasSCSISlots("plain1", null));
		mgr.close();
	}

	@Test
	public void findsEachSnapshotsParentOnOneSnapshotManager() throws Exception {
		System.setProperty("vim25.standin.inventory", StandIn.MIXED);
		SnapshotManager snapshots = new SnapshotManager();
		// SnapshotManager starts from a URL built by generateUrl on a fresh port and is closed
		// with snapshotManagerEnd.
		snapshots.snapshotManagerInit(VMwarePropertyManager.generateUrl("https", "127.0.0.1", StandIn.nextPort()), "admin",
				"vc-pass", true);
		ManagedObjectReference vm = new ManagedObjectReference();
		vm.setType("VirtualMachine");
		vm.setValue("vm-202");
		Map<String, String> ids = new HashMap<String, String>();
		// getVMSnapshotList maps id to name; the loop inverts it so ids can be looked up by name,
		// which needs snapshot names to be unique.
		for (Map.Entry<String, String> snap : snapshots.getVMSnapshotList(vm).entrySet()) {
			ids.put(snap.getValue(), snap.getKey());
		}
		// On vm-202 the chain runs s1, s2, s3, each parent being the previous snapshot; an unknown
		// id gives null.
		assertEquals(ids.get("s1"), snapshots.getParentSnapshot(vm, ids.get("s2")));
		assertEquals(ids.get("s2"), snapshots.getParentSnapshot(vm, ids.get("s3")));
		assertNull(snapshots.getParentSnapshot(vm, "snapshot-unknown"));
		snapshots.snapshotManagerEnd();
	}

	@Test
	public void readsUsedAndChangedBlocks() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// CheckAndEnableCBT returns 1 for win1, the same value enableChangeTracking returns for
		// lin1 below.
		assertEquals(1, mgr.CheckAndEnableCBT(W, WU));
		String snap = mgr.createSnapshot(W, WU, "backup", "for a backup");
		String disk = mgr.getsnapDiskInfo(W, WU, snap).get(0).getdiskURL();
		// 1536L << 20 is 1,610,612,736 bytes, 1.5 GiB used on device 2000; an unknown device key,
		// 9999, gives -1.
		assertEquals(1536L << 20, mgr.getUsedBlocksForDiskL(W, WU, snap, disk, 2000, 128, 512));
		File map = File.createTempFile("blocks", ".map");
		mgr.getUsedDiskBlocks(W, WU, snap, "backup/1", 2000, map.getPath(), 2048, 512);
		byte[] bits = Files.readAllBytes(map.toPath());
		// 4096 bits is a 512-byte file; byte 7 holds bits 56 to 63, all set, and byte 8 holds bits
		// 64 to 71, all clear.
		assertEquals(4096, bits.length * 8);
		assertEquals(0xff, bits[7] & 0xff);
		assertEquals(0, bits[8]);
		assertEquals(-1, mgr.getUsedBlocksForDiskL(W, WU, snap, disk, 9999, 128, 512));
		assertTrue(mgr.disableChangeTracking(W, WU));
		assertEquals(1, mgr.enableChangeTracking(L, LU));
		mgr.close();
	}

	@Test
	public void movesTheVmsFilesOnItsDatastore() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// The stream's bytes are stored as extra.cfg on the VM's datastore, and getVMConfig reads
		// them back.
		assertTrue(mgr.putVMConfig(W, WU, "extra.cfg", new ByteArrayInputStream("abc".getBytes("UTF-8"))));
		assertEquals("abc", new String(mgr.getVMConfig(W, WU, "extra.cfg").readAllBytes(), "UTF-8"));
		// The NVRAM file is downloaded into the given local folder, and the returned path points
		// at that copy.
		String nvram = mgr.getVMNVRAMFile(W, WU, Files.createTempDirectory("nvram").toString());
		assertTrue(new String(Files.readAllBytes(new File(nvram).toPath()), "UTF-8").startsWith("NVRAM"));
		assertTrue(mgr.deleteVMConfig(W, WU, "extra.cfg"));
		// A second delete of the same file returns false, and reading a file that does not exist
		// returns null.
		assertFalse(mgr.deleteVMConfig(W, WU, "extra.cfg"));
		assertNull(mgr.getVMConfig(W, WU, "missing.cfg"));
		mgr.close();
	}

	@Test
	public void postsEventsAndMonitorsTheVmsHealth() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		mgr.logVCMStarted(W, WU);
		// With null name and UUID, the event goes to the root folder.
		mgr.logUserEvent(null, null, "a message on the root folder");
		final List<String> infos = new ArrayList<String>();
		// The writer is swapped before monitoring starts so that the monitor's info messages land
		// in infos; printInfoLog is synchronized because the monitor runs on another thread.
		LogSingleton.getInstance().setLogWriter(new WriteLogInterface() {
			public void printErrorLog(String msg) {
			}

			public synchronized void printInfoLog(String msg) {
				infos.add(msg);
			}
		});
		mgr.monitorVMHealth();
		// The first pause lets the monitor record lin1 as poweredOff before the power-on, and the
		// six-second wait gives it time to see the change.
		Thread.sleep(1000);
		assertTrue(mgr.powerOnVM(L, LU));
		Thread.sleep(6000);
		mgr.stopVMMonitorThread();
		// Resetting the writer to null stops later tests from logging into this list.
		LogSingleton.getInstance().setLogWriter(null);
		assertTrue(infos.toString(), infos.toString().contains("lin1 (vm-102): power state changed from poweredOff to poweredOn"));
		mgr.close();
	}
}
