// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.Description;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostListSummaryConfigSummary;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVFlashManagerVFlashResourceRunTimeInfo;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualE1000E;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VirtualVmxnet3;

/**
 * Reads the stand-in's inventory file. Its format is the stand-in's own; stubs/inventory.xml shows
 * every element and attribute. Sizes are in MB unless the attribute says otherwise. The datastores'
 * files and the guests' file systems are kept under a state folder, emptied at each load.
 * <p>
 * A disk element may declare what changed block tracking reports of it (see Cbt): allocated="..."
 * the areas the disk has allocated (change id "*"; without it, the whole disk), and together
 * changedSince="id" and changed="..." the areas written since the older change id id (any text;
 * the change ids the stand-in issues itself have the form "disk uuid/counter"). An area list is
 * "start+length" items separated by commas, each size in bytes or with the suffix K, M, G or T
 * (1024-based), e.g. allocated="0+1G,3G+2G"; the areas are whole 512-byte sectors inside the disk,
 * and may be given in any order and overlap.
 */
class InventoryLoader {
	private final Inventory inv = new Inventory();

	static Inventory load(Path file, Path state) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
				.getDocumentElement();
		InventoryLoader loader = new InventoryLoader();
		Files.deleteTree(state);
		loader.inv.datastoreRoot = state.resolve("datastores");
		loader.inv.guestRoot = state.resolve("guests");
		java.nio.file.Files.createDirectories(loader.inv.datastoreRoot);
		java.nio.file.Files.createDirectories(loader.inv.guestRoot);
		loader.server(root);
		return loader.inv;
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String attr(Element e, String name, String dflt) {
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	private static long mb(Element e, String name, long dflt) {
		return e.hasAttribute(name) ? Long.parseLong(e.getAttribute(name)) : dflt;
	}

	private static List<String> names(Element e, String name) {
		List<String> list = new ArrayList<String>();
		for (String s : attr(e, name, "").split(",")) {
			if (!s.trim().isEmpty()) {
				list.add(s.trim());
			}
		}
		return list;
	}

	private MObj manager(String type, String id) {
		return inv.add(type, id);
	}

	private void server(Element s) throws Exception {
		boolean esx = attr(s, "kind", "vcenter").equals("esx");
		inv.user = s.getAttribute("user");
		inv.password = s.getAttribute("password");
		inv.privileges.addAll(names(s, "privileges"));
		inv.about.setFullName(s.getAttribute("fullName"));
		inv.about.setVersion(s.getAttribute("version"));
		inv.about.setBuild(s.getAttribute("build"));
		inv.about.setApiVersion(attr(s, "apiVersion", s.getAttribute("version")));
		inv.about.setApiType(esx ? "HostAgent" : "VirtualCenter");
		MObj root = inv.add("Folder", esx ? "ha-folder-root" : "group-d1").set("name", "Datacenters").set("parent", null);
		root.list("childEntity");
		inv.content.setAbout(inv.about);
		inv.content.setRootFolder(root.mor());
		inv.content.setPropertyCollector(manager("PropertyCollector", "propertyCollector").mor());
		inv.content.setSearchIndex(manager("SearchIndex", "SearchIndex").mor());
		inv.content.setSessionManager(manager("SessionManager", "SessionManager").mor());
		inv.content.setAuthorizationManager(manager("AuthorizationManager", "AuthorizationManager").mor());
		inv.content.setEventManager(manager("EventManager", "EventManager").mor());
		inv.content.setTaskManager(manager("TaskManager", "TaskManager").mor());
		inv.content.setAlarmManager(manager("AlarmManager", "AlarmManager").mor());
		inv.content.setFileManager(manager("FileManager", "FileManager").mor());
		MObj lam = manager("LicenseAssignmentManager", "LicenseAssignmentManager");
		MObj lm = manager("LicenseManager", "LicenseManager").set("licenseAssignmentManager", lam.mor());
		inv.content.setLicenseManager(lm.mor());
		MObj gom = manager("GuestOperationsManager", "guestOperationsManager")
				.set("fileManager", manager("GuestFileManager", "guestOperationsFileManager").mor())
				.set("processManager", manager("GuestProcessManager", "guestOperationsProcessManager").mor());
		inv.content.setGuestOperationsManager(gom.mor());
		for (Element dc : children(s, "datacenter")) {
			datacenter(root, dc);
		}
		for (Element l : children(s, "license")) {
			license(lm, lam, l);
		}
		for (MObj vm : inv.ofType("VirtualMachine")) {
			new VmOps(inv).setPower(vm, VmOps.power(vm));
		}
	}

	/** A licence; it grants its features except vstorage, which the stand-in never grants. */
	private void license(MObj lm, MObj lam, Element l) {
		LicenseManagerLicenseInfo info = new LicenseManagerLicenseInfo();
		info.setName(l.getAttribute("name"));
		info.setEditionKey(attr(l, "edition", ""));
		info.setLicenseKey(attr(l, "key", "00000-00000-00000-00000-0000" + lm.list("licenses").size()));
		for (String f : names(l, "features")) {
			if (f.equals("vstorage")) {
				continue;
			}
			KeyValue kv = new KeyValue();
			kv.setKey(f);
			kv.setValue(f);
			KeyAnyValue kav = new KeyAnyValue();
			kav.setKey("feature");
			kav.setValue(kv);
			info.getProperties().add(kav);
		}
		lm.list("licenses").add(info);
		for (String entity : names(l, "assignedTo")) {
			MObj host = inv.byName("HostSystem", entity);
			LicenseAssignmentManagerLicenseAssignment a = new LicenseAssignmentManagerLicenseAssignment();
			a.setEntityId(host != null ? host.id : inv.content.getRootFolder().getValue());
			a.setEntityDisplayName(entity);
			a.setAssignedLicense(info);
			lam.list("#assignments").add(a);
		}
	}

	private MObj folder(MObj parent, String name) {
		// Every folder here draws a plain "group-" id from the shared counter. A real vCenter
		// gives the vm, host, network and datastore folders the distinct prefixes group-v,
		// group-h, group-n and group-s.
		MObj f = inv.add("Folder", inv.newId("group")).set("name", name).set("parent", parent.mor());
		f.list("childEntity");
		return f;
	}

	private void datacenter(MObj root, Element e) throws Exception {
		MObj dc = inv.add("Datacenter", e.getAttribute("id")).set("name", e.getAttribute("name")).set("parent", root.mor());
		root.<ManagedObjectReference>list("childEntity").add(dc.mor());
		dc.set("vmFolder", folder(dc, "vm").mor()).set("hostFolder", folder(dc, "host").mor())
				.set("networkFolder", folder(dc, "network").mor()).set("datastoreFolder", folder(dc, "datastore").mor());
		dc.list("datastore");
		dc.list("network");
		for (Element d : children(e, "datastore")) {
			MObj ds = datastore(inv, dc, d.getAttribute("id"), d.getAttribute("name"), attr(d, "type", "VMFS"),
					mb(d, "capacityMB", 100 * 1024) << 20, mb(d, "freeMB", 50 * 1024) << 20);
			((DatastoreSummary) ds.get("summary")).setAccessible(Boolean.parseBoolean(attr(d, "accessible", "true")));
			if (ds.get("summary") != null && ((DatastoreSummary) ds.get("summary")).getType().startsWith("NFS")) {
				HostNasVolume nas = new HostNasVolume();
				nas.setName(ds.name());
				nas.setType(((DatastoreSummary) ds.get("summary")).getType());
				nas.setRemoteHost(attr(d, "remoteHost", ""));
				nas.setRemotePath(attr(d, "remotePath", ""));
				NasDatastoreInfo info = new NasDatastoreInfo();
				info.setName(ds.name());
				info.setNas(nas);
				ds.set("info", info);
			} else {
				ds.set("#vendor", attr(d, "vendor", "VMware")).set("#lun", Integer.valueOf(attr(d, "lun", "0")))
						.set("#iscsiTarget", d.hasAttribute("iscsiTarget") ? d.getAttribute("iscsiTarget") : null);
				vmfs(ds, ds.name(), attr(d, "uuid", java.util.UUID.randomUUID().toString()),
						Integer.parseInt(attr(d, "vmfsVersion", "6")), Integer.parseInt(attr(d, "blockSizeMb", "1")),
						attr(d, "disk", "mpx.vmhba1:C0:T0:L" + dc.list("datastore").size()));
			}
		}
		for (Element n : children(e, "network")) {
			network(inv, dc, n.getAttribute("id"), n.getAttribute("name"));
		}
		for (Element d : children(e, "dvswitch")) {
			dvswitch(dc, d);
		}
		for (Element c : children(e, "cluster")) {
			computeResource(dc, c, true);
		}
		for (Element h : children(e, "host")) {
			computeResource(dc, h, false);
		}
		for (Element v : children(e, "vm")) {
			vm(dc, v);
		}
	}

	static MObj datastore(Inventory inv, MObj dc, String id, String name, String type, long capacity, long free) {
		MObj folder = inv.get((ManagedObjectReference) dc.get("datastoreFolder"));
		MObj ds = inv.add("Datastore", id).set("name", name).set("parent", folder.mor());
		DatastoreSummary s = new DatastoreSummary();
		s.setDatastore(ds.mor());
		s.setName(name);
		s.setType(type);
		s.setCapacity(capacity);
		s.setFreeSpace(free);
		s.setAccessible(true);
		// The URL is built from the managed object id for every datastore type, NFS included. On a
		// real server it carries the volume's own uuid.
		s.setUrl("ds:///vmfs/volumes/" + id + "/");
		ds.set("summary", s).set("info", null);
		ds.set("browser", inv.add("HostDatastoreBrowser", "datastoreBrowser-" + id).mor());
		ds.list("host");
		ds.list("vm");
		folder.<ManagedObjectReference>list("childEntity").add(ds.mor());
		dc.<ManagedObjectReference>list("datastore").add(ds.mor());
		try {
			java.nio.file.Files.createDirectories(inv.datastoreRoot.resolve(name));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return ds;
	}

	static void vmfs(MObj ds, String name, String uuid, int version, int blockSizeMb, String disk) {
		HostVmfsVolume vol = new HostVmfsVolume();
		vol.setName(name);
		vol.setType("VMFS");
		vol.setUuid(uuid);
		vol.setMajorVersion(version);
		vol.setBlockSizeMb(blockSizeMb);
		HostScsiDiskPartition part = new HostScsiDiskPartition();
		part.setDiskName(disk);
		vol.getExtent().add(part);
		com.vmware.vim25.VmfsDatastoreInfo info = new com.vmware.vim25.VmfsDatastoreInfo();
		info.setName(name);
		info.setVmfs(vol);
		ds.set("info", info);
	}

	/** Mounts a datastore on a host: the datastore's host list, the host's and its compute resource's datastores. */
	static void mount(MObj ds, MObj host, String accessMode) {
		DatastoreHostMount m = new DatastoreHostMount();
		m.setKey(host.mor());
		HostMountInfo mi = new HostMountInfo();
		// The mount path uses the datastore's managed object id, where a real host mounts a volume
		// under its uuid. So the path matches the summary URL built in datastore() but not the
		// uuid given to vmfs().
		mi.setPath("/vmfs/volumes/" + ds.id);
		mi.setAccessMode(accessMode);
		mi.setMounted(true);
		m.setMountInfo(mi);
		ds.<DatastoreHostMount>list("host").add(m);
		host.<ManagedObjectReference>list("datastore").add(ds.mor());
		MObj cr = (MObj) host.get("#computeResourceObj");
		if (!Inventory.has(cr.list("datastore"), ds)) {
			cr.<ManagedObjectReference>list("datastore").add(ds.mor());
		}
		HostConfigInfo config = (HostConfigInfo) host.get("config");
		HostFileSystemMountInfo fsm = new HostFileSystemMountInfo();
		fsm.setMountInfo(mi);
		// Every mount reports vStorageUnsupported here, whatever the datastore or host. A real
		// host reports hardware acceleration per mount, as supported, unsupported or unknown.
		fsm.setVStorageSupport("vStorageUnsupported");
		Object info = ds.get("info");
		fsm.setVolume(info instanceof NasDatastoreInfo ? ((NasDatastoreInfo) info).getNas()
				: ((com.vmware.vim25.VmfsDatastoreInfo) info).getVmfs());
		config.getFileSystemVolume().getMountInfo().add(fsm);
		if (info instanceof com.vmware.vim25.VmfsDatastoreInfo) {
			storage(host, ds, ((com.vmware.vim25.VmfsDatastoreInfo) info).getVmfs().getExtent().get(0).getDiskName());
		}
	}

	/**
	 * The LUN behind a VMFS datastore as the host's storage devices show it: a SCSI disk reached
	 * through the local adapter vmhba0, or through the iSCSI adapter vmhba64 when the datastore
	 * names an iSCSI target ("#iscsiTarget", address:port).
	 */
	private static void storage(MObj host, MObj ds, String disk) {
		HostStorageDeviceInfo dev = ((HostConfigInfo) host.get("config")).getStorageDevice();
		String iscsi = (String) ds.get("#iscsiTarget");
		String hba = iscsi == null ? "vmhba0" : "vmhba64";
		if (dev.getPlugStoreTopology() == null) {
			dev.setPlugStoreTopology(new com.vmware.vim25.HostPlugStoreTopologyInfo());
			dev.setScsiTopology(new com.vmware.vim25.HostScsiTopology());
		}
		com.vmware.vim25.HostScsiDisk lun = new com.vmware.vim25.HostScsiDisk();
		lun.setKey("key-vim.host.ScsiDisk-" + disk);
		lun.setCanonicalName(disk);
		lun.setVendor((String) ds.get("#vendor"));
		dev.getScsiLun().add(lun);
		int target = dev.getPlugStoreTopology().getPath().size();
		com.vmware.vim25.HostPlugStoreTopologyPath path = new com.vmware.vim25.HostPlugStoreTopologyPath();
		path.setDevice("key-vim.host.PlugStoreTopology.Device-" + disk);
		path.setAdapter("key-vim.host.PlugStoreTopology.Adapter-" + hba);
		path.setLunNumber((Integer) ds.get("#lun"));
		path.setTargetNumber(target);
		dev.getPlugStoreTopology().getPath().add(path);
		com.vmware.vim25.HostScsiTopologyInterface adapter = null;
		for (com.vmware.vim25.HostScsiTopologyInterface a : dev.getScsiTopology().getAdapter()) {
			if (a.getKey().endsWith("-" + hba)) {
				adapter = a;
			}
		}
		if (adapter == null) {
			adapter = new com.vmware.vim25.HostScsiTopologyInterface();
			adapter.setKey("key-vim.host.ScsiTopology.Interface-" + hba);
			dev.getScsiTopology().getAdapter().add(adapter);
			com.vmware.vim25.HostHostBusAdapter bus = iscsi == null ? new com.vmware.vim25.HostHostBusAdapter()
					: new com.vmware.vim25.HostInternetScsiHba();
			bus.setKey("key-vim.host." + (iscsi == null ? "ScsiHba-" : "InternetScsiHba-") + hba);
			if (iscsi != null) {
				((com.vmware.vim25.HostInternetScsiHba) bus).setIScsiName("iqn.1998-01.com.vmware:" + host.name());
			}
			dev.getHostBusAdapter().add(bus);
		}
		com.vmware.vim25.HostScsiTopologyTarget t = new com.vmware.vim25.HostScsiTopologyTarget();
		t.setTarget(target);
		if (iscsi != null) {
			com.vmware.vim25.HostInternetScsiTargetTransport transport = new com.vmware.vim25.HostInternetScsiTargetTransport();
			transport.getAddress().add(iscsi);
			t.setTransport(transport);
		} else {
			t.setTransport(new com.vmware.vim25.HostTargetTransport());
		}
		adapter.getTarget().add(t);
	}

	static MObj network(Inventory inv, MObj dc, String id, String name) {
		MObj folder = inv.get((ManagedObjectReference) dc.get("networkFolder"));
		MObj net = inv.add("Network", id).set("name", name).set("parent", folder.mor());
		net.list("host");
		net.list("vm");
		folder.<ManagedObjectReference>list("childEntity").add(net.mor());
		dc.<ManagedObjectReference>list("network").add(net.mor());
		return net;
	}

	private void dvswitch(MObj dc, Element e) {
		MObj folder = inv.get((ManagedObjectReference) dc.get("networkFolder"));
		MObj dvs = inv.add("VmwareDistributedVirtualSwitch", e.getAttribute("id")).set("name", e.getAttribute("name"))
				.set("uuid", attr(e, "uuid", java.util.UUID.randomUUID().toString())).set("parent", folder.mor());
		dvs.list("config.host");
		dvs.list("portgroup");
		folder.<ManagedObjectReference>list("childEntity").add(dvs.mor());
		for (Element p : children(e, "portgroup")) {
			MObj pg = inv.add("DistributedVirtualPortgroup", p.getAttribute("id")).set("name", p.getAttribute("name"))
					.set("key", attr(p, "key", p.getAttribute("id"))).set("parent", folder.mor());
			DVPortgroupConfigInfo c = new DVPortgroupConfigInfo();
			c.setDistributedVirtualSwitch(dvs.mor());
			pg.set("config", c).set("#uplink", Boolean.parseBoolean(attr(p, "uplink", "false")));
			pg.list("tag");
			if (Boolean.TRUE.equals(pg.get("#uplink"))) {
				com.vmware.vim25.Tag tag = new com.vmware.vim25.Tag();
				tag.setKey("SYSTEM/DVS.UPLINKPG");
				pg.list("tag").add(tag);
			}
			pg.list("host");
			pg.list("vm");
			dvs.<ManagedObjectReference>list("portgroup").add(pg.mor());
			folder.<ManagedObjectReference>list("childEntity").add(pg.mor());
			dc.<ManagedObjectReference>list("network").add(pg.mor());
		}
	}

	/** A cluster with its hosts, or a standalone host in a compute resource of its own; each has a root pool. */
	private void computeResource(MObj dc, Element e, boolean cluster) {
		MObj folder = inv.get((ManagedObjectReference) dc.get("hostFolder"));
		MObj cr = inv.add(cluster ? "ClusterComputeResource" : "ComputeResource",
				cluster ? e.getAttribute("id") : inv.newId("domain-s")).set("name", e.getAttribute("name"))
				.set("parent", folder.mor());
		cr.list("host");
		cr.list("datastore");
		cr.list("network");
		folder.<ManagedObjectReference>list("childEntity").add(cr.mor());
		MObj browser = inv.add("EnvironmentBrowser", "envbrowser-" + cr.id).set("#computeResource", cr.id);
		cr.set("environmentBrowser", browser.mor());
		MObj pool = pool(cr, cr, null, "Resources");
		cr.set("resourcePool", pool.mor());
		for (Element p : children(e, "pool")) {
			pool(cr, pool, p.getAttribute("id"), p.getAttribute("name"));
		}
		for (Element h : cluster ? children(e, "host") : java.util.Collections.singletonList(e)) {
			host(dc, cr, h);
		}
	}

	private MObj pool(MObj cr, MObj parent, String id, String name) {
		MObj pool = inv.add("ResourcePool", id == null ? inv.newId("resgroup") : id).set("name", name)
				.set("parent", parent.mor()).set("owner", cr.mor());
		pool.list("resourcePool");
		pool.list("vm");
		if (parent != cr) {
			parent.<ManagedObjectReference>list("resourcePool").add(pool.mor());
		}
		return pool;
	}

	private void host(MObj dc, MObj cr, Element e) {
		MObj host = inv.add("HostSystem", e.getAttribute("id")).set("name", e.getAttribute("name"))
				.set("parent", cr.mor()).set("#datacenter", dc.id).set("#computeResourceObj", cr)
				.set("#version", attr(e, "version", inv.about.getVersion()));
		cr.<ManagedObjectReference>list("host").add(host.mor());
		host.list("vm");
		host.list("datastore");
		host.list("network");
		HostRuntimeInfo runtime = new HostRuntimeInfo();
		runtime.setConnectionState(HostSystemConnectionState.valueOf(attr(e, "connection", "connected").toUpperCase()));
		runtime.setInMaintenanceMode(Boolean.parseBoolean(attr(e, "maintenance", "false")));
		if (e.hasAttribute("vflashFreeMB")) {
			HostVFlashManagerVFlashResourceRunTimeInfo vflash = new HostVFlashManagerVFlashResourceRunTimeInfo();
			vflash.setFreeForVmCache(mb(e, "vflashFreeMB", 0) << 20);
			runtime.setVFlashResourceRuntimeInfo(vflash);
		}
		host.set("runtime", runtime);
		com.vmware.vim25.AboutInfo product = new com.vmware.vim25.AboutInfo();
		product.setFullName("VMware ESXi " + attr(e, "version", "") + " build-" + attr(e, "build", ""));
		product.setVersion(attr(e, "version", ""));
		product.setBuild(attr(e, "build", ""));
		product.setApiVersion(attr(e, "version", ""));
		product.setApiType("HostAgent");
		HostListSummaryConfigSummary cs = new HostListSummaryConfigSummary();
		cs.setProduct(product);
		HostListSummary summary = new HostListSummary();
		summary.setConfig(cs);
		host.set("summary", summary);
		host.set("summary.hardware.numCpuPkgs", Short.valueOf(attr(e, "cpuPkgs", "2")));
		host.set("summary.hardware.numCpuThreads", Short.valueOf(attr(e, "cpuThreads", "16")));
		host.set("summary.hardware.memorySize", mb(e, "memoryMB", 65536) << 20);
		host.set("summary.quickStats.overallMemoryUsage", Integer.valueOf(attr(e, "memoryUsedMB", "4096")));
		HostConfigInfo config = new HostConfigInfo();
		config.setFileSystemVolume(new HostFileSystemVolumeInfo());
		config.setStorageDevice(new HostStorageDeviceInfo());
		host.set("config", config);
		HostConfigManager cm = new HostConfigManager();
		HostDnsConfig dns = new HostDnsConfig();
		dns.setHostName(attr(e, "dnsHost", e.getAttribute("name").split("\\.")[0]));
		dns.setDomainName(attr(e, "dnsDomain", ""));
		MObj ns = inv.add("HostNetworkSystem", "networkSystem-" + host.id).set("#host", host.id).set("dnsConfig", dns);
		MObj ss = inv.add("HostStorageSystem", "storageSystem-" + host.id).set("#host", host.id);
		MObj dss = inv.add("HostDatastoreSystem", "datastoreSystem-" + host.id).set("#host", host.id);
		cm.setNetworkSystem(ns.mor());
		cm.setStorageSystem(ss.mor());
		cm.setDatastoreSystem(dss.mor());
		host.set("configManager", cm);
		for (String name : names(e, "datastores")) {
			mount(inv.byName("Datastore", name), host, "readWrite");
		}
		for (Element sw : children(e, "vswitch")) {
			ns.list("#vswitches").add(sw.getAttribute("name"));
			for (String pg : names(sw, "portgroups")) {
				ns.list("#portgroups").add(pg + "/" + sw.getAttribute("name"));
				connect(host, inv.byName("Network", pg));
			}
		}
		for (String name : names(e, "dvportgroups")) {
			MObj pg = inv.byName("DistributedVirtualPortgroup", name);
			connect(host, pg);
			MObj dvs = inv.get(((DVPortgroupConfigInfo) pg.get("config")).getDistributedVirtualSwitch());
			boolean member = false;
			for (Object m : dvs.list("config.host")) {
				member |= ((com.vmware.vim25.DistributedVirtualSwitchHostMember) m).getConfig().getHost().getValue().equals(host.id);
			}
			if (!member) {
				dvs.list("config.host").add(HostOps.member(host));
			}
		}
		for (Element u : children(e, "unresolved")) {
			HostUnresolvedVmfsVolume vol = new HostUnresolvedVmfsVolume();
			vol.setVmfsLabel(u.getAttribute("label"));
			HostUnresolvedVmfsExtent ext = new HostUnresolvedVmfsExtent();
			ext.setDevicePath(u.getAttribute("device"));
			ext.setVmfsUuid(u.getAttribute("uuid"));
			vol.getExtent().add(ext);
			dss.list("#unresolved").add(vol);
		}
	}

	private static void connect(MObj host, MObj net) {
		net.<ManagedObjectReference>list("host").add(host.mor());
		host.<ManagedObjectReference>list("network").add(net.mor());
		MObj cr = (MObj) host.get("#computeResourceObj");
		if (!Inventory.has(cr.list("network"), net)) {
			cr.<ManagedObjectReference>list("network").add(net.mor());
		}
	}

	// ---- virtual machines ----

	private static Description description(String label, String summary) {
		Description d = new Description();
		d.setLabel(label);
		d.setSummary(summary);
		return d;
	}

	/** A new SCSI controller of the named kind (lsilogic, lsisas, pvscsi, buslogic). */
	static VirtualSCSIController scsiController(String kind, int bus) {
		VirtualSCSIController c = kind.equals("lsisas") ? new VirtualLsiLogicSASController()
				: kind.equals("pvscsi") ? new ParaVirtualSCSIController()
						: kind.equals("buslogic") ? new VirtualBusLogicController() : new VirtualLsiLogicController();
		c.setKey(1000 + bus);
		c.setBusNumber(bus);
		c.setSharedBus(VirtualSCSISharing.NO_SHARING);
		c.setDeviceInfo(description("SCSI controller " + bus, kind));
		return c;
	}

	/** A new network card of the named kind (vmxnet3, e1000, e1000e, pcnet32). */
	static VirtualEthernetCard nic(String kind) {
		return kind.equals("e1000") ? new VirtualE1000() : kind.equals("e1000e") ? new VirtualE1000E()
				: kind.equals("pcnet32") ? new VirtualPCNet32() : new VirtualVmxnet3();
	}

	private static VirtualController controller(VirtualHardware hw, int key) {
		for (VirtualDevice d : hw.getDevice()) {
			if (d.getKey() == key) {
				return (VirtualController) d;
			}
		}
		return null;
	}

	private void vm(MObj dc, Element e) throws Exception {
		String name = e.getAttribute("name");
		MObj host = inv.byId(e.getAttribute("host"));
		MObj cr = (MObj) host.get("#computeResourceObj");
		MObj pool = e.hasAttribute("pool") ? inv.byId(e.getAttribute("pool")) : inv.get((ManagedObjectReference) cr.get("resourcePool"));
		MObj vmFolder = inv.get((ManagedObjectReference) dc.get("vmFolder"));
		if (e.hasAttribute("folder")) {
			MObj parent = vmFolder;
			vmFolder = folder(parent, e.getAttribute("folder"));
			parent.<ManagedObjectReference>list("childEntity").add(vmFolder.mor());
		}
		MObj vm = CreateOps.add(inv, e.getAttribute("id"), name, vmFolder, pool, host);
		String dsName = e.getAttribute("datastore");
		VirtualMachineConfigInfo c = new VirtualMachineConfigInfo();
		c.setName(name);
		c.setUuid(attr(e, "uuid", java.util.UUID.randomUUID().toString()));
		c.setInstanceUuid(attr(e, "instanceUuid", java.util.UUID.randomUUID().toString()));
		c.setGuestId(attr(e, "guestId", "otherGuest64"));
		c.setGuestFullName(attr(e, "guestFullName", "Other (64-bit)"));
		c.setVersion(attr(e, "version", "vmx-13"));
		CreateOps.firmware(c, attr(e, "firmware", "bios"));
		c.setChangeTrackingEnabled(Boolean.parseBoolean(attr(e, "cbt", "false")));
		if (e.hasAttribute("managedBy")) {
			ManagedByInfo mb = new ManagedByInfo();
			mb.setExtensionKey(e.getAttribute("managedBy"));
			c.setManagedBy(mb);
		}
		VirtualMachineFileInfo files = new VirtualMachineFileInfo();
		files.setVmPathName("[" + dsName + "] " + name + "/" + name + ".vmx");
		c.setFiles(files);
		VirtualHardware hw = new VirtualHardware();
		hw.setNumCPU(Integer.parseInt(attr(e, "cpus", "1")));
		hw.setNumCoresPerSocket(Integer.parseInt(attr(e, "coresPerSocket", "1")));
		hw.setMemoryMB(Integer.parseInt(attr(e, "memoryMB", "1024")));
		c.setHardware(hw);
		hw.getDevice().addAll(CreateOps.defaultDevices());
		for (Element x : children(e, "extra")) {
			OptionValue o = new OptionValue();
			o.setKey(x.getAttribute("key"));
			o.setValue(x.getAttribute("value"));
			c.getExtraConfig().add(o);
		}
		int diskNo = 0;
		for (Element d : children(e, "disk")) {
			String ctl = attr(d, "controller", "scsi0");
			int bus = Integer.parseInt(ctl.substring(ctl.length() - 1));
			int ctlKey = ctl.startsWith("ide") ? 200 + bus : ctl.startsWith("sata") ? 15000 + bus : 1000 + bus;
			if (controller(hw, ctlKey) == null) {
				if (ctl.startsWith("sata")) {
					VirtualSATAController sata = new VirtualSATAController();
					sata.setKey(ctlKey);
					sata.setBusNumber(bus);
					sata.setDeviceInfo(description("SATA controller " + bus, "AHCI"));
					hw.getDevice().add(sata);
				} else {
					VirtualSCSIController scsi = scsiController(attr(e, "scsi", "lsilogic"), bus);
					if (d.hasAttribute("sharing")) {
						scsi.setSharedBus(VirtualSCSISharing.valueOf(d.getAttribute("sharing").toUpperCase()));
					}
					hw.getDevice().add(scsi);
				}
			}
			diskNo++;
			String file = attr(d, "file", "[" + dsName + "] " + name + "/" + name + (diskNo > 1 ? "_" + (diskNo - 1) : "") + ".vmdk");
			VirtualDisk disk = new VirtualDisk();
			disk.setKey(Integer.parseInt(attr(d, "key", String.valueOf(2000 + diskNo - 1))));
			disk.setControllerKey(ctlKey);
			disk.setUnitNumber(Integer.parseInt(attr(d, "unit", String.valueOf(diskNo - 1))));
			disk.setCapacityInKB(mb(d, "capacityMB", 1024) * 1024);
			disk.setDeviceInfo(description("Hard disk " + diskNo, String.format("%,d KB", disk.getCapacityInKB())));
			MObj ds = inv.byName("Datastore", file.substring(1, file.indexOf(']')));
			if (d.hasAttribute("rdm")) {
				VirtualDiskRawDiskMappingVer1BackingInfo b = new VirtualDiskRawDiskMappingVer1BackingInfo();
				b.setFileName(file);
				b.setCompatibilityMode(d.getAttribute("rdm") + "Mode");
				b.setDiskMode(attr(d, "mode", "persistent"));
				b.setUuid(java.util.UUID.randomUUID().toString());
				b.setDatastore(ds.mor());
				disk.setBacking(b);
			} else if (d.hasAttribute("sesparse")) {
				VirtualDiskSeSparseBackingInfo b = new VirtualDiskSeSparseBackingInfo();
				b.setFileName(file);
				b.setDiskMode(attr(d, "mode", "persistent"));
				b.setUuid(java.util.UUID.randomUUID().toString());
				b.setDatastore(ds.mor());
				disk.setBacking(b);
			} else {
				VirtualDiskFlatVer2BackingInfo b = new VirtualDiskFlatVer2BackingInfo();
				b.setFileName(file);
				b.setDiskMode(attr(d, "mode", "persistent"));
				b.setThinProvisioned(Boolean.parseBoolean(attr(d, "thin", "false")));
				b.setEagerlyScrub(Boolean.parseBoolean(attr(d, "eager", "false")));
				b.setUuid(attr(d, "uuid", "6000C29" + String.format("%025x", inv.counter("disk")).substring(0, 25)));
				b.setChangeId(c.getChangeTrackingEnabled() ? b.getUuid() + "/" + inv.counter("changeId") : null);
				b.setDatastore(ds.mor());
				disk.setBacking(b);
			}
			hw.getDevice().add(disk);
			Cbt.declare(vm, disk, attr(d, "allocated", null), attr(d, "changedSince", null), attr(d, "changed", null));
			Files.writeQuietly(inv, file, "# Disk DescriptorFile\nversion=1\ncreateType=\"vmfs\"\n# capacity "
					+ disk.getCapacityInKB() + " KB\n");
		}
		int nicNo = 0;
		for (Element n : children(e, "nic")) {
			nicNo++;
			VirtualEthernetCard nic = nic(attr(n, "type", "vmxnet3"));
			nic.setKey(4000 + nicNo - 1);
			nic.setControllerKey(100);
			nic.setUnitNumber(6 + nicNo);
			nic.setAddressType("assigned");
			nic.setMacAddress(attr(n, "mac", String.format("00:50:56:%02x:%02x:%02x", inv.counter("mac") / 65536 % 256,
					inv.counter("mac") / 256 % 256, inv.counter("mac") % 256)));
			MObj net = inv.byName("Network", n.getAttribute("network"));
			if (net.type.equals("DistributedVirtualPortgroup")) {
				MObj dvs = inv.get(((DVPortgroupConfigInfo) net.get("config")).getDistributedVirtualSwitch());
				VirtualEthernetCardDistributedVirtualPortBackingInfo b = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
				DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
				port.setSwitchUuid((String) dvs.get("uuid"));
				port.setPortgroupKey((String) net.get("key"));
				b.setPort(port);
				nic.setBacking(b);
			} else {
				VirtualEthernetCardNetworkBackingInfo b = new VirtualEthernetCardNetworkBackingInfo();
				b.setDeviceName(net.name());
				b.setNetwork(net.mor());
				nic.setBacking(b);
			}
			nic.setDeviceInfo(description("Network adapter " + nicNo, net.name()));
			hw.getDevice().add(nic);
		}
		vm.set("config", c);
		new ConfigOps(inv).link(vm);
		vm.set("runtime.connectionState", VirtualMachineConnectionState.valueOf(attr(e, "connection", "connected").toUpperCase()));
		vm.set("runtime.powerState", VirtualMachinePowerState.fromValue(attr(e, "power", "poweredOff")));
		vm.set("#hostName", attr(e, "hostName", name));
		vm.set("#ip", e.hasAttribute("ip") ? e.getAttribute("ip") : null);
		vm.set("#tools", e.hasAttribute("tools") ? VirtualMachineToolsStatus.fromValue(e.getAttribute("tools")) : null);
		if (e.hasAttribute("guestUser")) {
			vm.set("#guestUser", e.getAttribute("guestUser")).set("#guestPassword", attr(e, "guestPassword", ""));
		}
		CreateOps.files(inv, vm);
		VmOps ops = new VmOps(inv);
		for (Element s : children(e, "snapshot")) {
			snapshot(ops, vm, s, null);
		}
		for (Element s : children(e, "snapshot")) {
			current(vm, s);
		}
	}

	private void snapshot(VmOps ops, MObj vm, Element s, ManagedObjectReference parent) {
		VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
		if (info != null) {
			info.setCurrentSnapshot(parent);
		}
		ManagedObjectReference snap = ops.createSnapshot(vm, s.getAttribute("name"), attr(s, "description", ""),
				Boolean.parseBoolean(attr(s, "quiesce", "false")));
		s.setUserData("snapshot", snap.getValue(), null);
		for (Element c : children(s, "snapshot")) {
			snapshot(ops, vm, c, snap);
		}
	}

	/** The current snapshot: the one marked current="true", or else the last one. */
	private void current(MObj vm, Element s) {
		VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
		if (Boolean.parseBoolean(attr(s, "current", "false"))) {
			info.setCurrentSnapshot(Inventory.mor("VirtualMachineSnapshot", (String) s.getUserData("snapshot")));
			return;
		}
		for (Element c : children(s, "snapshot")) {
			current(vm, c);
		}
	}
}
