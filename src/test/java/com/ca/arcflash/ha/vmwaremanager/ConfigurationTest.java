/*
 * Checks that a VM configuration captured at a snapshot can be read back without a connection and
 * used to build new VMs. saveSession ties the tests together. It snapshots win1 on a fresh server
 * from StandIn and writes the configuration file into a new temp folder. Later tests read that
 * file offline or pass it to createVMwareVM. Each test opens and closes its own manager, so no
 * state is shared between tests, and the last test pins down how each offline reader reports a
 * session folder that does not exist.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.ca.arcflash.ha.vmwaremanagerIntf.BootDevice;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVMDetails;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualDisk;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;

/**
 * A VM's saved configuration: saving it (J7), reading it offline (J8) and creating a VM from it
 * (J9); creating VMs from a specification and appliance VMs (J10). The files are named as on
 * Windows, "<session folder>\VMSnapshotConfigInfo.vsci".
 */
public class ConfigurationTest {
	/**
	 * W and WU always travel together: most manager calls find win1 by its name plus its instance
	 * UUID.
	 */
	private static final String W = StandIn.WIN, WU = StandIn.WIN_UUID;

	/** Saves win1's configuration at a snapshot and returns the session folder. */
	static String saveSession(CAVMwareVirtualInfrastructureManager mgr) throws Exception {
		// Only the temp directory exists; nothing here creates the session subfolder, and the path
		// mixes '/' with the '\\' added below, yet the assertTrue on getSnapshotConfigInfo still
		// expects success.
		String session = Files.createTempDirectory("config") + "/session";
		// The snapshot comes first because getSnapshotConfigInfo takes its id and saves the
		// configuration as of that snapshot.
		String snap = mgr.createSnapshot(W, WU, "backup", "for the configuration");
		assertTrue(mgr.getSnapshotConfigInfo(W, WU, snap, session + "\\VMSnapshotConfigInfo.vsci"));
		return session;
	}

	@Test
	public void savesAndReadsBackAConfiguration() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		String session = saveSession(mgr);
		// Closing before the reads shows that the session file stands alone: the manager below
		// never calls init.
		mgr.close();

		CAVMwareVirtualInfrastructureManager offline = new CAVMwareVirtualInfrastructureManager();
		VMConfigInfo config = offline.getVMConfigInfoFromSession(session);
		assertEquals(W, config.getName());
		assertEquals(2, config.getNumCPU());
		assertEquals(4096, config.getMemoryMB());
		assertEquals(2, config.getVmDiskInfoList().size());
		assertEquals(1, config.getVmNetworkConfigInfoList().size());
		assertEquals("vmx-14", offline.getSourceVMVersionFromSession(session));
		assertTrue(offline.getGuestOSIsUefiFromSerializedFile(session + "\\VMSnapshotConfigInfo.vsci"));
		// getVMNetworkConfigInfo fills the caller's list and returns a status: 0 here, and -2 for
		// a missing folder in aMissingSessionIsReported.
		ArrayList<VMNetworkConfigInfo> nets = new ArrayList<VMNetworkConfigInfo>();
		assertEquals(0, offline.getVMNetworkConfigInfo(session, nets));
		assertEquals("VM Network", nets.get(0).getDeviceName());
	}

	@Test
	public void createsAVmFromASavedConfiguration() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		String file = saveSession(mgr) + "\\VMSnapshotConfigInfo.vsci";
		// Set before createVMwareVM, these override the saved 2 CPUs and 4096 MB: the new VM comes
		// back with 4 sockets and 8192 MB; the middle argument is not checked.
		mgr.setVMCpuMemory(4, 2, 8192);
		// With a new name, the copy gets its own instance UUID, stays powered off and recreates
		// both saved disks, as the asserts below check.
		VM_Info vm = mgr.createVMwareVM(file, null, "esx1.test", "datacenter-2", "", "ds1", null, null, false, "win1-restored",
				true, false, false);
		assertEquals("win1-restored", vm.getVMName());
		assertEquals(4, vm.getCpuSocketCount());
		assertEquals(8192, vm.getMemoryMB());
		assertFalse(vm.isPowerState());
		assertFalse(WU.equals(vm.getVMvmInstanceUUID()));
		assertEquals(2, mgr.getCurrentDiskUrls("win1-restored", vm.getVMvmInstanceUUID()).size());

		// Repeating the same name does not throw or return null: the VM_Info carries an error
		// string containing "already exists".
		VM_Info again = mgr.createVMwareVM(file, null, "esx1.test", "datacenter-2", "", "ds1", null, null, false, "win1-restored",
				true, false, false);
		assertTrue(again.getErrorString(), again.getErrorString().contains("already exists"));
		// A configuration file that does not exist gives null instead.
		assertNull(mgr.createVMwareVM(file + ".missing", null, "esx1.test", "datacenter-2", "", "ds1", null, null, false, null,
				false, false, false));

		// With the ninth argument true and no new name, the result carries win1's own name and
		// instance UUID.
		VM_Info same = mgr.createVMwareVM(file, null, "esx1.test", "datacenter-2", "", "ds1", null, null, true, null, false, true,
				false);
		assertEquals(W, same.getVMName());
		assertEquals(WU, same.getVMvmInstanceUUID());
		mgr.close();
	}

	@Test
	public void createsVmsFromASpecificationAndAppliances() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		CAVirtualDisk disk = new CAVirtualDisk();
		// 2 << 20 is 2,097,152 KB, a 2 GB disk.
		disk.setSizeInKB(2 << 20);
		disk.setDatastoreName("ds1");
		disk.setControllerType("SCSI");
		CAVirtualNICCard nic = new CAVirtualNICCard();
		nic.setadapterType("vmxnet3");
		nic.setNetworkName("VM Network");
		// The CAVMDetails UUID is what getVMInfo needs to read the new VM back; 2048 MB and one
		// NIC are read back unchanged.
		CAVMDetails created = mgr.createVMwareVM("new1", 2048, 2, "rhel7_64Guest", null, "ds1", "esx1.test", "datacenter-2",
				new ArrayList<CAVirtualDisk>(Arrays.asList(disk)), new ArrayList<CAVirtualNICCard>(Arrays.asList(nic)), null, true,
				BootDevice.DISK, null, 0);
		VM_Info info = mgr.getVMInfo("new1", created.getUuid());
		assertEquals(2048, info.getMemoryMB());
		assertTrue(info.isUEFI());
		assertEquals(1, info.getNetworkAdapters().size());

		// The appliance is named APPLIANCE_VM_NAME + "_" + the source VM name, and isVMnameUsed
		// answers 1 for that name, the code VmTest gets for a name in use.
		String appliance = mgr.createApplianceVM(StandIn.node(mgr, "esx1.test"), "win1");
		assertTrue(appliance, appliance.startsWith("moref=vm-"));
		assertEquals(1, mgr.isVMnameUsed(CAVMwareVirtualInfrastructureManager.APPLIANCE_VM_NAME + "_win1"));
		// Creating new1 a second time, here with null disk and NIC lists, returns null rather than
		// throwing.
		assertNull(mgr.createVMwareVM("new1", 2048, 2, "rhel7_64Guest", null, "ds1", "esx1.test", "datacenter-2", null, null,
				null, false, null, null, 0));
		mgr.close();
	}

	@Test
	public void aMissingSessionIsReported() throws Exception {
		CAVMwareVirtualInfrastructureManager offline = new CAVMwareVirtualInfrastructureManager();
		// The folder under the new temp directory is never created.
		String missing = Files.createTempDirectory("config") + "/none";
		// Each offline reader reports the missing session its own way: -2 for the network list, an
		// empty string for the version and, below, an exception with a fixed message for the whole
		// configuration.
		assertEquals(-2, offline.getVMNetworkConfigInfo(missing, new ArrayList<VMNetworkConfigInfo>()));
		assertEquals("", offline.getSourceVMVersionFromSession(missing));
		try {
			offline.getVMConfigInfoFromSession(missing);
			fail("read a configuration that does not exist");
		} catch (Exception e) {
			assertEquals("Cannot load VirtualMachineConfigInfo", e.getMessage());
		}
	}
}
