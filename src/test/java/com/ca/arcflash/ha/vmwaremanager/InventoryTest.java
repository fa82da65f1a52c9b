/*
 * Reads the two-host inventory through the manager and checks shapes and values: host and VM
 * lists, host properties, datastores and networks. Most tests first call StandIn.node to turn a
 * host name into the ESXNode that later calls take. The mount and switch tests change the
 * inventory and read it back, relying on each StandIn connection getting a server of its own. One
 * test goes below the manager to Vim25BrowseManager.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.ca.arcflash.ha.vmwaremanagerIntf.NasDatastore;

/**
 * The inventory through the facade: browsing hosts and VMs (J14), host information (J15),
 * datastores (J16, J17) and host networks (J18, J19).
 */
public class InventoryTest {
	@Test
	public void browsesHostsVmsAndTheTree() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		ArrayList<ESXNode> nodes = mgr.getESXNodeList();
		// Nodes come back as esx1 in Cluster1, then esx2, which has an empty cluster name rather
		// than null.
		assertEquals(2, nodes.size());
		assertEquals("esx1.test", nodes.get(0).getEsxName());
		assertEquals("datacenter-2", nodes.get(0).getDataCenter());
		assertEquals("Cluster1", nodes.get(0).getClusterName());
		assertEquals("", nodes.get(1).getClusterName());
		// With true, getVMNames lists esx1's single VM, win1, flagged VCM; getnonVCMVMNames
		// returns one entry for esx2.
		ArrayList<VM_Info> vms = mgr.getVMNames(nodes.get(0), true);
		assertEquals(1, vms.size());
		assertEquals(StandIn.WIN, vms.get(0).getVMName());
		assertTrue(vms.get(0).isVCM());
		assertEquals(1, mgr.getnonVCMVMNames(nodes.get(1)).size());
		assertTrue(mgr.checkIfESXHostIsinCluster(nodes.get(0)));
		assertFalse(mgr.checkIfESXHostIsinCluster(nodes.get(1)));
		// The tree root is named after the server address, and its first child is the datacenter
		// DC1.
		VMwareInfrastructureEntityInfo root = mgr.getVmwareTreeRootEntity(new VMwareInfrastructureEntityInfo(), true);
		assertEquals("127.0.0.1", root.getName());
		assertEquals("DC1", root.getChildren().get(0).getName());
		mgr.close();
	}

	@Test
	public void listsTheNicsOfAVm() throws Exception {
		// This test bypasses the manager: it sets the inventory itself and builds the URL with
		// generateUrl on a fresh port.
		System.setProperty("vim25.standin.inventory", StandIn.VC);
		VMwarePropertyManager pm = VMwarePropertyManager.GetVMwarePropertyManager2(
				VMwarePropertyManager.generateUrl("https", "127.0.0.1", StandIn.nextPort()), "admin", "vc-pass", true);
		// On vcm2 the first NIC has no network name, giving null, and the second is on VM Network;
		// adapter types come back in capitals.
		CAVirtualNICCard[] nics = Vim25BrowseManager.getVim25BrowseMgrObj(pm).getNicObjects("vcm2");
		assertEquals(2, nics.length);
		assertEquals("E1000E", nics[0].getadapterType());
		assertNull(nics[0].getNetworkName());
		assertEquals("E1000", nics[1].getadapterType());
		assertEquals("VM Network", nics[1].getNetworkName());
		pm.disconnect();
	}

	@Test
	public void listsTheVCloudFlagOfEachVm() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.connect(StandIn.MIXED, "admin", "vc-pass");
		// Both values of getAll must give the same order and flags: cloud1 first and managed by
		// vCloud, the next VM not.
		for (boolean getAll : new boolean[] { false, true }) {
			ArrayList<VM_Info> vms = mgr.getVMNames(StandIn.node(mgr, "esx1.test"), getAll);
			assertEquals("cloud1", vms.get(0).getVMName());
			assertTrue(vms.get(0).isManagedByVCloud());
			assertFalse(vms.get(1).isManagedByVCloud());
		}
		mgr.close();
	}

	@Test
	public void readsHostInformation() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		ESXNode esx1 = StandIn.node(mgr, "esx1.test");
		assertEquals("6.5.0", mgr.getESXHostVersion(StandIn.node(mgr, "esx2.test")));
		assertEquals(16, mgr.getHostInfo(esx1).getCpuCount());
		// 65536L << 20 is 68,719,476,736, 64 GiB, so getMemorySize is in bytes.
		assertEquals(65536L << 20, mgr.getHostInfo(esx1).getMemorySize());
		// getESXCPUSockets takes a host name rather than a node and reports 2 sockets for the 16
		// CPUs above.
		assertEquals(2, mgr.getESXCPUSockets("esx1.test"));
		assertFalse(mgr.isESXinMaintainenceMode(esx1));
		assertEquals("esx1", mgr.getESXDNSConfig(esx1).getHostName());
		assertTrue(mgr.isESXHostSupportUEFI(esx1));
		// 1024L << 20 is 1,073,741,824 bytes, 1 GiB of vFlash resource.
		assertEquals(1024L << 20, mgr.getESXVFlashResource("esx1.test", "datacenter-2"));
		// With null as the second argument, esx1 returns 2 mount entries.
		assertEquals(2, mgr.getHostFileSystemMountInfo(esx1, null).size());
		mgr.close();
	}

	@Test
	public void readsDatastores() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		ESXNode esx1 = StandIn.node(mgr, "esx1.test");
		assertEquals(Arrays.asList("ds1", "nfs1"), mgr.getESXHostDataStoreList(esx1));
		assertEquals(1, mgr.getDataStoreBlockSize(esx1, "ds1"));
		assertEquals(6, mgr.getDataStoreVMFSVersion(esx1, "ds1"));
		// 102400L << 20 is 107,374,182,400 bytes, 100 GiB, the total size of ds1, the only entry
		// in the result.
		assertEquals(102400L << 20, mgr.getVMwareStorages(esx1, new String[] { "ds1" })[0].getTotalSize());
		DatastoreConfig ds1 = mgr.getDataStoreDetails(esx1, "ds1");
		assertEquals("naa.600a0980001", ds1.getDiskName());
		assertEquals("10.0.0.50", ds1.getSrvAddress());
		// The result is a code, not a boolean: win1 gives 1, while in the mixed inventory cloud1
		// gives 2 and plain1 gives 0.
		assertEquals(1, mgr.checkForHWSnaphostSupport(StandIn.WIN, StandIn.WIN_UUID));
		// nfs1 is the datastore on esx1 with the most free space.
		assertEquals("nfs1", mgr.getESXMaxFreeDataStore(esx1));
		// The datastore moref datastore-11 is mounted on both hosts.
		assertEquals(Arrays.asList("esx1.test", "esx2.test"), mgr.getESXHostsByDatastoreMoRef("datastore-11"));
		mgr.close();
	}

	@Test
	public void answersHardwareSnapshotSupportOnNfsAndPlainVmfs() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.connect(StandIn.MIXED, "admin", "vc-pass");
		assertEquals(2, mgr.checkForHWSnaphostSupport("cloud1", "50000000-0000-0000-0000-000000000201"));
		assertEquals(0, mgr.checkForHWSnaphostSupport("plain1", "50000000-0000-0000-0000-000000000202"));
		mgr.close();
	}

	@Test
	public void mountsClonesAndRemovesDatastores() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		ESXNode esx1 = StandIn.node(mgr, "esx1.test");
		// addCloneDatastore takes a volume id and returns the clone's name, which starts with
		// snap- and ends with the ds1 name; an unknown id returns null.
		String clone = mgr.addCloneDatastore(esx1, "5f2a1c3e-0001");
		assertTrue(clone, clone.startsWith("snap-") && clone.endsWith("-ds1"));
		// The clone is read like any other datastore and reports vendor NETAPP and LUN 3.
		DatastoreConfig cloned = mgr.getDataStoreDetails(esx1, clone);
		assertEquals("NETAPP", cloned.getVendorName());
		assertEquals(3, cloned.getLunNumber());
		assertNull(mgr.addCloneDatastore(esx1, "no-such-volume"));
		// Only name, host and path are set, so type and accessMode stay 0: an NFS mount,
		// read-only.
		NasDatastore nas = new NasDatastore();
		nas.setDataStoreName("nas2");
		nas.setRemoteHost("nfs2.test");
		nas.setRemotePath("/export");
		// createNasDatastore returns the new datastore's moref value, which starts with
		// datastore-.
		assertTrue(mgr.createNasDatastore(esx1, nas).startsWith("datastore-"));
		assertTrue(mgr.getESXHostDataStoreList(esx1).contains("nas2"));
		// The NAS datastore goes through removeDatastore, while the clone is taken off with
		// UnmountDatastore; each change is checked in the datastore list.
		assertTrue(mgr.removeDatastore(esx1, "nas2"));
		assertFalse(mgr.getESXHostDataStoreList(esx1).contains("nas2"));
		assertTrue(mgr.UnmountDatastore(esx1, clone));
		assertFalse(mgr.getESXHostDataStoreList(esx1).contains(clone));
		mgr.close();
	}

	@Test
	public void readsHostNetworks() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		ESXNode esx1 = StandIn.node(mgr, "esx1.test");
		ArrayList<VirtualNetworkInfo> nets = mgr.getVirtualNetworkList(esx1);
		// contains and the list equality below only pass if VirtualNetworkInfo compares by value;
		// port groups on a distributed switch are named "group (switch)" and carry true.
		assertTrue(nets.contains(new VirtualNetworkInfo("VM Network", "network-21", false)));
		assertTrue(nets.contains(new VirtualNetworkInfo("pg-prod (dvs1)", "dvportgroup-32", true)));
		ESXNode esx2 = StandIn.node(mgr, "esx2.test");
		// new String("") is equal to the literal "" but not the same object; with it, esx2 lists
		// only VM Network and no distributed port group.
		esx2.setClusterName(new String(""));
		assertEquals(Arrays.asList(new VirtualNetworkInfo("VM Network", "network-21", false)), mgr.getVirtualNetworkList(esx2));
		ArrayList<vDSSwitchInfo> switches = new ArrayList<vDSSwitchInfo>();
		// enumeratevDSSwitchInfo fills the caller's list and returns 0; esx1 sees dvs1.
		assertEquals(0, mgr.enumeratevDSSwitchInfo("esx1.test", switches));
		assertEquals("dvs1", switches.get(0).getvDSSwitchName());
		ArrayList<vDSPortGroupInfo> groups = new ArrayList<vDSPortGroupInfo>();
		// Port groups are looked up by switch name; dvs1 has only pg-prod, which the host network
		// list shows as "pg-prod (dvs1)".
		assertEquals(0, mgr.enumeratevDSPortGroupInfo("dvs1", groups));
		assertEquals(1, groups.size());
		assertEquals("pg-prod", groups.get(0).getvDSPortGroupName());
		mgr.close();
	}

	@Test
	public void createsAndRemovesAStandardSwitch() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		assertEquals("vSwitchTest", mgr.createHostNetwork("esx1.test", "vSwitchTest").getDeviceName());
		// Creating the same switch twice gives an object whose device name is null, not a null
		// result; removing it gives true once, then false.
		assertNull(mgr.createHostNetwork("esx1.test", "vSwitchTest").getDeviceName());
		assertTrue(mgr.removeHostNetwork("esx1.test", "vSwitchTest"));
		assertFalse(mgr.removeHostNetwork("esx1.test", "vSwitchTest"));
		mgr.close();
	}
}
