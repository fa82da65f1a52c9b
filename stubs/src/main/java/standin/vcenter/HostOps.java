// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vim25.AlreadyExistsFaultMsg;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.DistributedVirtualSwitchHostMember;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineNetworkInfo;

/**
 * Host-side operations: the environment browser's configuration options and targets, NFS and
 * VMFS datastores, and standard switches and port groups. The host's configuration managers name
 * their host in "#host"; a network system keeps its switches in "#vswitches" and its port groups,
 * as "name/switch", in "#portgroups".
 */
class HostOps {
	/** Guest OS id, full name, recommended network adapter and SCSI controller. */
	private static final String[][] GUESTS = {
			{ "windows9Server64Guest", "Microsoft Windows Server 2016 or later (64-bit)", "vmxnet3", "lsilogicsas" },
			{ "windows9_64Guest", "Microsoft Windows 10 (64-bit)", "e1000e", "lsilogicsas" },
			{ "windows8Server64Guest", "Microsoft Windows Server 2012 (64-bit)", "e1000e", "lsilogicsas" },
			{ "rhel7_64Guest", "Red Hat Enterprise Linux 7 (64-bit)", "vmxnet3", "pvscsi" },
			{ "ubuntu64Guest", "Ubuntu Linux (64-bit)", "vmxnet3", "lsilogic" },
			{ "otherGuest64", "Other (64-bit)", "e1000", "lsilogic" },
			{ "otherGuest", "Other (32-bit)", "pcnet32", "buslogic" } };

	static MObj hostOf(Inventory inv, MObj manager) {
		return inv.byId((String) manager.get("#host"));
	}

	/** The hardware version a host runs at most: vmx-19 on 7.0, vmx-14 on 6.7, and so on. */
	static String hardwareVersion(MObj host) {
		String v = String.valueOf(host.get("#version"));
		return v.startsWith("8") ? "vmx-20" : v.startsWith("7") ? "vmx-19" : v.startsWith("6.7") ? "vmx-14"
				: v.startsWith("6.5") ? "vmx-13" : v.startsWith("6") ? "vmx-11" : v.startsWith("5.5") ? "vmx-10" : "vmx-8";
	}

	private static MObj firstHost(Inventory inv, MObj browser) {
		MObj cr = inv.byId((String) browser.get("#computeResource"));
		List<ManagedObjectReference> hosts = cr.list("host");
		return hosts.isEmpty() ? null : inv.get(hosts.get(0));
	}

	static VirtualMachineConfigOption configOption(Inventory inv, MObj browser, MObj host) {
		if (host == null) {
			host = firstHost(inv, browser);
		}
		VirtualMachineConfigOption option = new VirtualMachineConfigOption();
		option.setVersion(host == null ? "vmx-8" : hardwareVersion(host));
		for (String[] g : GUESTS) {
			GuestOsDescriptor d = new GuestOsDescriptor();
			d.setId(g[0]);
			d.setFullName(g[1]);
			d.setRecommendedEthernetCard(g[2]);
			d.setRecommendedSCSIController(g[3]);
			d.getSupportedEthernetCard().add(g[2]);
			if (!g[2].equals("e1000")) {
				d.getSupportedEthernetCard().add("e1000");
			}
			option.getGuestOSDescriptor().add(d);
		}
		option.getDefaultDevice().addAll(CreateOps.defaultDevices());
		return option;
	}

	static ConfigTarget configTarget(Inventory inv, MObj browser, MObj host) {
		if (host == null) {
			host = firstHost(inv, browser);
		}
		ConfigTarget target = new ConfigTarget();
		if (host == null) {
			return target;
		}
		for (ManagedObjectReference n : host.<ManagedObjectReference>list("network")) {
			MObj net = inv.get(n);
			if (net.type.equals("Network")) {
				VirtualMachineNetworkInfo info = new VirtualMachineNetworkInfo();
				info.setName(net.name());
				NetworkSummary summary = new NetworkSummary();
				summary.setNetwork(net.mor());
				summary.setName(net.name());
				info.setNetwork(summary);
				target.getNetwork().add(info);
			} else if (net.type.equals("DistributedVirtualPortgroup")) {
				MObj dvs = inv.get(((com.vmware.vim25.DVPortgroupConfigInfo) net.get("config")).getDistributedVirtualSwitch());
				DistributedVirtualPortgroupInfo info = new DistributedVirtualPortgroupInfo();
				info.setSwitchName(dvs.name());
				info.setSwitchUuid((String) dvs.get("uuid"));
				info.setPortgroupName(net.name());
				info.setPortgroupKey((String) net.get("key"));
				info.setUplinkPortgroup(Boolean.TRUE.equals(net.get("#uplink")));
				target.getDistributedVirtualPortgroup().add(info);
			}
		}
		return target;
	}

	// ---- datastores ----

	static MObj datacenterOf(Inventory inv, MObj host) {
		return inv.byId((String) host.get("#datacenter"));
	}

	static ManagedObjectReference createNasDatastore(Inventory inv, MObj datastoreSystem, HostNasVolumeSpec spec)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg {
		MObj host = hostOf(inv, datastoreSystem);
		if (spec.getLocalPath() == null || spec.getRemoteHost() == null || spec.getRemotePath() == null) {
			throw new HostConfigFaultFaultMsg("A specified parameter was not correct: spec");
		}
		MObj ds = inv.byName("Datastore", spec.getLocalPath());
		if (ds != null) {
			HostNasVolume nas = ((NasDatastoreInfo) ds.get("info")).getNas();
			if (!spec.getRemoteHost().equals(nas.getRemoteHost()) || !spec.getRemotePath().equals(nas.getRemotePath())
					|| isMounted(ds, host)) {
				throw new AlreadyExistsFaultMsg("The specified key, name, or identifier '" + spec.getLocalPath()
						+ "' already exists.");
			}
		} else {
			MObj dc = datacenterOf(inv, host);
			ds = InventoryLoader.datastore(inv, dc, inv.newId("datastore"), spec.getLocalPath(),
					spec.getType() == null ? "NFS" : spec.getType(), 512L << 30, 256L << 30);
			HostNasVolume nas = new HostNasVolume();
			nas.setName(spec.getLocalPath());
			nas.setType(((DatastoreSummary) ds.get("summary")).getType());
			nas.setRemoteHost(spec.getRemoteHost());
			nas.setRemotePath(spec.getRemotePath());
			NasDatastoreInfo info = new NasDatastoreInfo();
			info.setName(spec.getLocalPath());
			info.setNas(nas);
			ds.set("info", info);
		}
		InventoryLoader.mount(ds, host, "readOnly".equals(spec.getAccessMode()) ? "readOnly" : "readWrite");
		inv.changed();
		return ds.mor();
	}

	private static boolean isMounted(MObj ds, MObj host) {
		for (DatastoreHostMount m : ds.<DatastoreHostMount>list("host")) {
			if (m.getKey().getValue().equals(host.id)) {
				return true;
			}
		}
		return false;
	}

	/** Unmounts a datastore from the host; one no host mounts any more leaves the inventory. */
	static void removeDatastore(Inventory inv, MObj datastoreSystem, MObj ds) throws ResourceInUseFaultMsg,
			HostConfigFaultFaultMsg {
		MObj host = hostOf(inv, datastoreSystem);
		if (!isMounted(ds, host)) {
			throw new HostConfigFaultFaultMsg("The datastore " + ds.name() + " is not mounted on " + host.name());
		}
		for (ManagedObjectReference vm : ds.<ManagedObjectReference>list("vm")) {
			MObj v = inv.get(vm);
			if (v != null && host.id.equals(((ManagedObjectReference) v.get("runtime.host")).getValue())) {
				throw new ResourceInUseFaultMsg("The resource '" + ds.name() + "' is in use.");
			}
		}
		ds.<DatastoreHostMount>list("host").removeIf(m -> m.getKey().getValue().equals(host.id));
		host.<ManagedObjectReference>list("datastore").removeIf(m -> m.getValue().equals(ds.id));
		MObj cr = inv.get((ManagedObjectReference) host.get("parent"));
		cr.<ManagedObjectReference>list("datastore").removeIf(m -> m.getValue().equals(ds.id));
		if (ds.list("host").isEmpty()) {
			VmOps.unlink(inv, ds);
			inv.remove(ds);
		}
		inv.changed();
	}

	/** VMFS copies the host sees but has not mounted: "#unresolved" of the datastore system. */
	static List<HostUnresolvedVmfsVolume> unresolvedVolumes(Inventory inv, MObj datastoreSystem) {
		List<HostUnresolvedVmfsVolume> result = new ArrayList<HostUnresolvedVmfsVolume>();
		for (Object o : datastoreSystem.list("#unresolved")) {
			result.add(Inventory.copy((HostUnresolvedVmfsVolume) o));
		}
		return result;
	}

	/** Mounts an unresolved VMFS copy as a new datastore "snap-xxxxxxxx-<name>". */
	static HostResignatureRescanResult resignature(Inventory inv, MObj datastoreSystem,
			HostUnresolvedVmfsResignatureSpec spec) throws Inventory.TaskFailure {
		for (Object o : datastoreSystem.list("#unresolved")) {
			HostUnresolvedVmfsVolume vol = (HostUnresolvedVmfsVolume) o;
			if (!spec.getExtentDevicePath().isEmpty()
					&& vol.getExtent().get(0).getDevicePath().equals(spec.getExtentDevicePath().get(0))) {
				MObj host = hostOf(inv, datastoreSystem);
				String name = String.format("snap-%08x-%s", inv.counter("snap") * 0x1f3d5b79, vol.getVmfsLabel());
				MObj ds = InventoryLoader.datastore(inv, datacenterOf(inv, host), inv.newId("datastore"), name, "VMFS",
						100L << 30, 50L << 30);
				MObj label = inv.byName("Datastore", vol.getVmfsLabel());
				ds.set("#vendor", label.get("#vendor")).set("#lun", label.get("#lun"));
				InventoryLoader.vmfs(ds, name, java.util.UUID.randomUUID().toString(), 6, 1, vol.getExtent().get(0).getDevicePath());
				InventoryLoader.mount(ds, host, "readWrite");
				datastoreSystem.list("#unresolved").remove(o);
				HostResignatureRescanResult result = new HostResignatureRescanResult();
				result.setResult(ds.mor());
				inv.changed();
				return result;
			}
		}
		throw new Inventory.TaskFailure("No unresolved VMFS volume has the extent " + spec.getExtentDevicePath());
	}

	// ---- standard switches ----

	static void addVirtualSwitch(Inventory inv, MObj networkSystem, String name) throws AlreadyExistsFaultMsg {
		if (networkSystem.list("#vswitches").contains(name)) {
			throw new AlreadyExistsFaultMsg("The specified key, name, or identifier '" + name + "' already exists.");
		}
		networkSystem.list("#vswitches").add(name);
		inv.changed();
	}

	static void removeVirtualSwitch(Inventory inv, MObj networkSystem, String name)
			throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg {
		if (!networkSystem.list("#vswitches").contains(name)) {
			throw new HostConfigFaultFaultMsg("The object or item referred to could not be found: " + name);
		}
		for (Object pg : new ArrayList<Object>(networkSystem.list("#portgroups"))) {
			if (pg.toString().endsWith("/" + name)) {
				removePortGroup(inv, networkSystem, pg.toString().substring(0, pg.toString().lastIndexOf('/')));
			}
		}
		networkSystem.list("#vswitches").remove(name);
		inv.changed();
	}

	static void addPortGroup(Inventory inv, MObj networkSystem, String name, String vswitch)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg {
		if (!networkSystem.list("#vswitches").contains(vswitch)) {
			throw new HostConfigFaultFaultMsg("The object or item referred to could not be found: " + vswitch);
		}
		for (Object pg : networkSystem.list("#portgroups")) {
			if (pg.toString().startsWith(name + "/")) {
				throw new AlreadyExistsFaultMsg("The specified key, name, or identifier '" + name + "' already exists.");
			}
		}
		networkSystem.list("#portgroups").add(name + "/" + vswitch);
		MObj host = hostOf(inv, networkSystem);
		MObj dc = datacenterOf(inv, host);
		MObj net = inv.byName("Network", name);
		if (net == null || !net.type.equals("Network")) {
			net = InventoryLoader.network(inv, dc, inv.newId("network"), name);
		}
		net.<ManagedObjectReference>list("host").add(host.mor());
		host.<ManagedObjectReference>list("network").add(net.mor());
		inv.changed();
	}

	static void removePortGroup(Inventory inv, MObj networkSystem, String name)
			throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg {
		Object entry = null;
		for (Object pg : networkSystem.list("#portgroups")) {
			if (pg.toString().startsWith(name + "/")) {
				entry = pg;
			}
		}
		if (entry == null) {
			throw new HostConfigFaultFaultMsg("The object or item referred to could not be found: " + name);
		}
		MObj host = hostOf(inv, networkSystem);
		MObj net = inv.byName("Network", name);
		if (net != null) {
			for (ManagedObjectReference vm : net.<ManagedObjectReference>list("vm")) {
				MObj v = inv.get(vm);
				if (v != null && host.id.equals(((ManagedObjectReference) v.get("runtime.host")).getValue())) {
					throw new ResourceInUseFaultMsg("The resource '" + name + "' is in use.");
				}
			}
			net.<ManagedObjectReference>list("host").removeIf(m -> m.getValue().equals(host.id));
			host.<ManagedObjectReference>list("network").removeIf(m -> m.getValue().equals(net.id));
			if (net.list("host").isEmpty()) {
				VmOps.unlink(inv, net);
				inv.remove(net);
			}
		}
		networkSystem.list("#portgroups").remove(entry);
		inv.changed();
	}

	static DistributedVirtualSwitchHostMember member(MObj host) {
		DistributedVirtualSwitchHostMember m = new DistributedVirtualSwitchHostMember();
		com.vmware.vim25.DistributedVirtualSwitchHostMemberConfigInfo c = new com.vmware.vim25.DistributedVirtualSwitchHostMemberConfigInfo();
		c.setHost(host.mor());
		m.setConfig(c);
		return m;
	}
}
