// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDiskDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableEthernetDevice;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSerialPort;

/**
 * Applies a VirtualMachineConfigSpec to a VM's configuration: ReconfigVM_Task's work, and the way
 * to build a new VM's configuration (apply the spec to a VirtualMachineConfigInfo that has the
 * VM's name and files, store it as the VM's "config", then link the VM).
 *
 * Device changes add, remove and edit devices. A new device gets a key of its own (a negative or
 * taken key is a placeholder, which later devices of the spec may name as their controller), a
 * label, and a free unit number on its controller when it has none; network adapters go on the
 * PCI bus (key 100) and serial ports on the super I/O controller (key 400), which the inventory
 * does not list as devices. A disk added with file operation "create" gets a new file (one named
 * "[datastore]" only gets "<vm>/<vm>[_n].vmdk" there); "destroy" on removal deletes the file. Like a
 * real server it refuses a controller key that does not exist, a unit number already taken, a
 * missing disk or ISO file, a device key to remove or edit that does not exist, a network or port
 * group that does not exist, and a CPU count that is no multiple of the cores per socket. Every
 * change is checked before any file is created or deleted. One instance serves one spec.
 */
class ConfigOps {
	/** The PCI bus and the super I/O controller: controllers every VM has without listing them. */
	static final int PCI = 100;
	static final int SIO = 400;
	private static final Pattern CAPACITY = Pattern.compile("# capacity (\\d+) KB");

	private final Inventory inv;
	/** Disk files to write (path to text) and to delete, once every change has been checked. */
	private final Map<String, String> creates = new LinkedHashMap<String, String>();
	private final List<String> deletes = new ArrayList<String>();
	/** Placeholder keys of the spec's new devices and the keys they got. */
	private final Map<Integer, Integer> keys = new HashMap<Integer, Integer>();

	ConfigOps(Inventory inv) {
		this.inv = inv;
	}

	/** ReconfigVM_Task: the spec is applied to a copy of the VM's config, which replaces it once all of it is valid. */
	Object reconfigure(MObj vm, VirtualMachineConfigSpec spec) throws Inventory.TaskFailure {
		VirtualMachineConfigInfo c = Inventory.copy(VmOps.config(vm));
		String oldUuid = c.getInstanceUuid();
		apply(c, spec);
		vm.set("config", c);
		if (oldUuid != null && !oldUuid.equals(c.getInstanceUuid())) {
			try {
				Path guest = inv.guestRoot.resolve(oldUuid);
				if (java.nio.file.Files.exists(guest)) {
					java.nio.file.Files.move(guest, inv.guestRoot.resolve(c.getInstanceUuid()));
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot move the guest folder of " + vm.name(), e);
			}
		}
		link(vm);
		return null;
	}

	/**
	 * Applies the spec's settings and device changes to config. A change a real server refuses
	 * throws TaskFailure; config may then be half changed (apply it to a copy), but no file has
	 * been touched.
	 */
	void apply(VirtualMachineConfigInfo config, VirtualMachineConfigSpec spec) throws Inventory.TaskFailure {
		if (config.getHardware() == null) {
			config.setHardware(new VirtualHardware());
		}
		VirtualHardware hw = config.getHardware();
		if (spec.getNumCPUs() != null) {
			int cores = hw.getNumCoresPerSocket() == null ? 1 : hw.getNumCoresPerSocket();
			if (spec.getNumCPUs() < 1 || spec.getNumCPUs() % cores != 0) {
				throw new Inventory.TaskFailure("Invalid number of virtual CPUs " + spec.getNumCPUs()
						+ ": it must be a multiple of the " + cores + " cores per socket.");
			}
			hw.setNumCPU(spec.getNumCPUs());
		}
		if (spec.getMemoryMB() != null) {
			// Only a size below 1 MB is refused here, unlike vSphere, which also refuses a memory
			// size that is not a multiple of 4 MB.
			if (spec.getMemoryMB() < 1) {
				throw new Inventory.TaskFailure("Invalid memory size " + spec.getMemoryMB() + " MB.");
			}
			hw.setMemoryMB(spec.getMemoryMB().intValue());
		}
		if (spec.getInstanceUuid() != null) {
			config.setInstanceUuid(spec.getInstanceUuid());
		}
		for (OptionValue o : spec.getExtraConfig()) {
			config.getExtraConfig().removeIf(x -> x.getKey().equals(o.getKey()));
			if (o.getValue() != null && !o.getValue().toString().isEmpty()) {
				config.getExtraConfig().add(o);
			}
		}
		int i = 0;
		for (VirtualDeviceConfigSpec ds : spec.getDeviceChange()) {
			device(config, ds, i++);
		}
		if (spec.getChangeTrackingEnabled() != null) {
			config.setChangeTrackingEnabled(spec.getChangeTrackingEnabled());
		}
		if (!Boolean.TRUE.equals(config.getChangeTrackingEnabled())) {
			for (VirtualDevice d : hw.getDevice()) {
				if (d.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
					((VirtualDiskFlatVer2BackingInfo) d.getBacking()).setChangeId(null);
				}
			}
		}
		if (spec.getBootOptions() != null) {
			bootOptions(hw, spec.getBootOptions());
			config.setBootOptions(spec.getBootOptions());
		}
		for (Map.Entry<String, String> create : creates.entrySet()) {
			Files.writeQuietly(inv, create.getKey(), create.getValue());
		}
		for (String delete : deletes) {
			Files.deleteQuietly(inv, delete);
		}
	}

	private static Inventory.TaskFailure invalid(int i, String why) {
		return new Inventory.TaskFailure("Invalid configuration for device '" + i + "': " + why);
	}

	private static VirtualDevice find(VirtualHardware hw, int key) {
		for (VirtualDevice d : hw.getDevice()) {
			if (d.getKey() == key) {
				return d;
			}
		}
		return null;
	}

	private void device(VirtualMachineConfigInfo config, VirtualDeviceConfigSpec ds, int i) throws Inventory.TaskFailure {
		VirtualHardware hw = config.getHardware();
		VirtualDevice d = ds.getDevice();
		if (d == null || ds.getOperation() == null) {
			throw invalid(i, "no device or operation.");
		}
		if (ds.getOperation() == VirtualDeviceConfigSpecOperation.REMOVE) {
			VirtualDevice old = find(hw, d.getKey());
			if (old == null) {
				throw invalid(i, "the device " + d.getKey() + " does not exist.");
			}
			hw.getDevice().remove(old);
			if (ds.getFileOperation() == VirtualDeviceConfigSpecFileOperation.DESTROY
					&& old.getBacking() instanceof VirtualDeviceFileBackingInfo) {
				String file = ((VirtualDeviceFileBackingInfo) old.getBacking()).getFileName();
				Files.local(inv, file);
				deletes.add(file);
			}
			return;
		}
		VirtualDevice old = null;
		if (ds.getOperation() == VirtualDeviceConfigSpecOperation.EDIT) {
			old = find(hw, d.getKey());
			if (old == null) {
				throw invalid(i, "the device " + d.getKey() + " does not exist.");
			}
			d.setDeviceInfo(old.getDeviceInfo());
		} else {
			int key = d.getKey() > 0 && find(hw, d.getKey()) == null ? d.getKey() : newKey(hw, d);
			keys.put(d.getKey(), key);
			d.setKey(key);
		}
		if (d.getControllerKey() != null && keys.containsKey(d.getControllerKey())) {
			d.setControllerKey(keys.get(d.getControllerKey()));
		}
		place(hw, d, i);
		if (d.getDeviceInfo() == null) {
			d.setDeviceInfo(new Description());
			d.getDeviceInfo().setLabel(label(hw, d));
			d.getDeviceInfo().setSummary(d.getDeviceInfo().getLabel());
		}
		backing(config, d, old, ds.getFileOperation(), i);
		if (old != null) {
			hw.getDevice().set(hw.getDevice().indexOf(old), d);
		} else {
			hw.getDevice().add(d);
		}
	}

	/** A key for a new device, in the range of its kind (SCSI controllers 1000 + bus, disks 2000, ...). */
	private static int newKey(VirtualHardware hw, VirtualDevice d) {
		int key = d instanceof VirtualSCSIController ? 1000 + ((VirtualController) d).getBusNumber()
				: d instanceof VirtualSATAController ? 15000 + ((VirtualController) d).getBusNumber()
						: d instanceof VirtualIDEController ? 200 + ((VirtualController) d).getBusNumber()
								: d instanceof VirtualDisk ? 2000 : d instanceof VirtualCdrom ? 3000
										: d instanceof VirtualEthernetCard ? 4000 : d instanceof VirtualSerialPort ? 9000 : 10000;
		while (find(hw, key) != null) {
			key++;
		}
		return key;
	}

	/** Checks the device's controller and unit number; gives it the first free unit when it has none. */
	private static void place(VirtualHardware hw, VirtualDevice d, int i) throws Inventory.TaskFailure {
		if (d.getControllerKey() == null) {
			if (d instanceof VirtualEthernetCard) {
				d.setControllerKey(PCI);
			} else if (d instanceof VirtualSerialPort) {
				d.setControllerKey(SIO);
			} else {
				return;
			}
		}
		int ck = d.getControllerKey();
		VirtualDevice controller = find(hw, ck);
		if (ck != PCI && ck != SIO && !(controller instanceof VirtualController)) {
			throw invalid(i, "the controller " + ck + " does not exist.");
		}
		if (d.getUnitNumber() == null) {
			int unit = ck == PCI ? 7 : 0;
			while (taken(hw, d, ck, unit) || (controller instanceof VirtualSCSIController && unit == 7)) {
				unit++;
			}
			d.setUnitNumber(unit);
		} else if (taken(hw, d, ck, d.getUnitNumber())) {
			throw invalid(i, "the unit number " + d.getUnitNumber() + " of controller " + ck + " is already in use.");
		}
	}

	private static boolean taken(VirtualHardware hw, VirtualDevice d, int controllerKey, int unit) {
		for (VirtualDevice other : hw.getDevice()) {
			if (other.getKey() != d.getKey() && other.getControllerKey() != null && other.getControllerKey() == controllerKey
					&& other.getUnitNumber() != null && other.getUnitNumber() == unit) {
				return true;
			}
		}
		return false;
	}

	private static String label(VirtualHardware hw, VirtualDevice d) {
		if (d instanceof VirtualController) {
			String kind = d instanceof VirtualSCSIController ? "SCSI controller "
					: d instanceof VirtualSATAController ? "SATA controller " : d instanceof VirtualIDEController ? "IDE " : "Controller ";
			return kind + ((VirtualController) d).getBusNumber();
		}
		String kind = d instanceof VirtualDisk ? "Hard disk " : d instanceof VirtualEthernetCard ? "Network adapter "
				: d instanceof VirtualCdrom ? "CD/DVD drive " : d instanceof VirtualSerialPort ? "Serial port " : "Device ";
		for (int n = 1;; n++) {
			boolean used = false;
			for (VirtualDevice other : hw.getDevice()) {
				used |= other.getDeviceInfo() != null && (kind + n).equals(other.getDeviceInfo().getLabel());
			}
			if (!used) {
				return kind + n;
			}
		}
	}

	/** Checks and completes the device's backing: its files, its network, its summary. */
	private void backing(VirtualMachineConfigInfo config, VirtualDevice d, VirtualDevice old,
			VirtualDeviceConfigSpecFileOperation fileOperation, int i) throws Inventory.TaskFailure {
		if (d instanceof VirtualEthernetCard) {
			network(d, i);
			VirtualEthernetCard nic = (VirtualEthernetCard) d;
			if (nic.getMacAddress() == null || !"manual".equals(nic.getAddressType())) {
				if (nic.getMacAddress() == null || "generated".equals(nic.getAddressType())) {
					int n = inv.counter("mac");
					// The counter fills the last three bytes from 00:00:00 upward, unlike vCenter,
					// whose generated addresses keep the fourth byte between 0x80 and 0xBF.
					nic.setMacAddress(String.format("00:50:56:%02x:%02x:%02x", n / 65536 % 256, n / 256 % 256, n % 256));
				}
				nic.setAddressType("assigned");
			}
			return;
		}
		if (!(d.getBacking() instanceof VirtualDeviceFileBackingInfo)) {
			if (d.getBacking() != null) {
				d.getDeviceInfo().setSummary(d.getDeviceInfo().getLabel());
			}
			return;
		}
		VirtualDeviceFileBackingInfo b = (VirtualDeviceFileBackingInfo) d.getBacking();
		String before = old != null && old.getBacking() instanceof VirtualDeviceFileBackingInfo
				? ((VirtualDeviceFileBackingInfo) old.getBacking()).getFileName() : null;
		if (d instanceof VirtualDisk && fileOperation == VirtualDeviceConfigSpecFileOperation.CREATE) {
			String name = b.getFileName() == null ? "" : b.getFileName().trim();
			if (name.startsWith("[") && name.endsWith("]")) {
				String vm = config.getName();
				String file = name + " " + vm + "/" + vm + ".vmdk";
				for (int n = 1; exists(file); n++) {
					file = name + " " + vm + "/" + vm + "_" + n + ".vmdk";
				}
				b.setFileName(file);
			} else if (exists(name)) {
				throw invalid(i, "the file " + name + " already exists.");
			}
			// Only a text descriptor with the capacity is written, unlike vSphere, which also
			// creates the disk's "-flat.vmdk" extent; "destroy" on removal likewise deletes only
			// this one file.
			creates.put(b.getFileName(), "# Disk DescriptorFile\nversion=1\ncreateType=\"vmfs\"\n# capacity "
					+ ((VirtualDisk) d).getCapacityInKB() + " KB\n");
		} else if ((d instanceof VirtualDisk || d instanceof VirtualCdrom) && !b.getFileName().equals(before)) {
			if (!exists(b.getFileName())) {
				throw invalid(i, "the file " + b.getFileName() + " was not found.");
			}
			if (d instanceof VirtualDisk) {
				Matcher m = CAPACITY.matcher(read(b.getFileName()));
				if (m.find()) {
					((VirtualDisk) d).setCapacityInKB(Long.parseLong(m.group(1)));
				}
			}
		} else {
			Files.local(inv, b.getFileName());
		}
		String ds = b.getFileName().substring(1, b.getFileName().indexOf(']'));
		b.setDatastore(inv.byName("Datastore", ds).mor());
		if (b instanceof VirtualDiskFlatVer2BackingInfo) {
			VirtualDiskFlatVer2BackingInfo flat = (VirtualDiskFlatVer2BackingInfo) b;
			if (flat.getUuid() == null) {
				flat.setUuid("6000C29" + String.format("%025x", inv.counter("disk")).substring(0, 25));
			}
			if (flat.getDiskMode() == null) {
				flat.setDiskMode("persistent");
			}
			if (flat.isThinProvisioned() == null) {
				flat.setThinProvisioned(false);
			}
		}
		d.getDeviceInfo().setSummary(d instanceof VirtualDisk ? String.format("%,d KB", ((VirtualDisk) d).getCapacityInKB())
				: b.getFileName());
	}

	/** Whether a datastore file exists or is to be created by this spec; an invalid path is refused. */
	private boolean exists(String dsPath) throws Inventory.TaskFailure {
		return creates.containsKey(dsPath) || java.nio.file.Files.exists(Files.local(inv, dsPath));
	}

	private String read(String dsPath) throws Inventory.TaskFailure {
		try {
			return new String(java.nio.file.Files.readAllBytes(Files.local(inv, dsPath)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Checks a network adapter's backing against the inventory and completes it. */
	private void network(VirtualDevice d, int i) throws Inventory.TaskFailure {
		MObj net = null;
		if (d.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
			VirtualEthernetCardNetworkBackingInfo b = (VirtualEthernetCardNetworkBackingInfo) d.getBacking();
			net = b.getNetwork() != null ? inv.get(b.getNetwork())
					: b.getDeviceName() != null ? inv.byName("Network", b.getDeviceName()) : null;
			if (net == null || !net.type.equals("Network")) {
				throw invalid(i, "the network " + b.getDeviceName() + " does not exist.");
			}
			b.setNetwork(net.mor());
			b.setDeviceName(net.name());
		} else if (d.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
			DistributedVirtualSwitchPortConnection port = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) d.getBacking()).getPort();
			net = port == null ? null : portgroup(port.getSwitchUuid(), port.getPortgroupKey());
			if (net == null) {
				throw invalid(i, "the distributed port group " + (port == null ? null : port.getPortgroupKey()) + " does not exist.");
			}
		} else {
			throw invalid(i, "the network adapter has no network backing.");
		}
		d.getDeviceInfo().setSummary(net.name());
	}

	private MObj portgroup(String switchUuid, String key) {
		for (MObj pg : inv.ofType("DistributedVirtualPortgroup")) {
			MObj dvs = inv.get(((DVPortgroupConfigInfo) pg.get("config")).getDistributedVirtualSwitch());
			if (pg.get("key").equals(key) && dvs != null && dvs.get("uuid").equals(switchUuid)) {
				return pg;
			}
		}
		return null;
	}

	/** Gives the boot devices the keys of the spec's new devices, and refuses keys of no device. */
	private void bootOptions(VirtualHardware hw, VirtualMachineBootOptions options) throws Inventory.TaskFailure {
		for (VirtualMachineBootOptionsBootableDevice b : options.getBootOrder()) {
			if (b instanceof VirtualMachineBootOptionsBootableDiskDevice) {
				VirtualMachineBootOptionsBootableDiskDevice disk = (VirtualMachineBootOptionsBootableDiskDevice) b;
				disk.setDeviceKey(keys.getOrDefault(disk.getDeviceKey(), disk.getDeviceKey()));
				if (!(find(hw, disk.getDeviceKey()) instanceof VirtualDisk)) {
					throw new Inventory.TaskFailure("Invalid boot order: no disk has the key " + disk.getDeviceKey() + ".");
				}
			} else if (b instanceof VirtualMachineBootOptionsBootableEthernetDevice) {
				VirtualMachineBootOptionsBootableEthernetDevice nic = (VirtualMachineBootOptionsBootableEthernetDevice) b;
				nic.setDeviceKey(keys.getOrDefault(nic.getDeviceKey(), nic.getDeviceKey()));
				if (!(find(hw, nic.getDeviceKey()) instanceof VirtualEthernetCard)) {
					throw new Inventory.TaskFailure("Invalid boot order: no network adapter has the key " + nic.getDeviceKey() + ".");
				}
			}
		}
	}

	/**
	 * Brings the VM's "datastore" and "network" lists, its "storage.perDatastoreUsage" and the "vm"
	 * lists of its datastores and networks in line with its config: the datastores of its
	 * configuration file and of its devices' files, the networks of its adapters.
	 */
	void link(MObj vm) {
		VirtualMachineConfigInfo c = VmOps.config(vm);
		List<MObj> datastores = new ArrayList<MObj>();
		List<String> files = new ArrayList<String>();
		if (c.getFiles() != null && c.getFiles().getVmPathName() != null) {
			files.add(c.getFiles().getVmPathName());
		}
		List<MObj> networks = new ArrayList<MObj>();
		for (VirtualDevice d : c.getHardware().getDevice()) {
			if (d.getBacking() instanceof VirtualDeviceFileBackingInfo) {
				files.add(((VirtualDeviceFileBackingInfo) d.getBacking()).getFileName());
			} else if (d.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
				add(networks, inv.get(((VirtualEthernetCardNetworkBackingInfo) d.getBacking()).getNetwork()));
			} else if (d.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
				DistributedVirtualSwitchPortConnection port = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) d.getBacking()).getPort();
				add(networks, portgroup(port.getSwitchUuid(), port.getPortgroupKey()));
			}
		}
		for (String f : files) {
			if (f != null && f.startsWith("[") && f.indexOf(']') > 0) {
				add(datastores, inv.byName("Datastore", f.substring(1, f.indexOf(']'))));
			}
		}
		relink(vm, "datastore", datastores);
		relink(vm, "network", networks);
		List<VirtualMachineUsageOnDatastore> usage = vm.list("storage.perDatastoreUsage");
		usage.clear();
		for (MObj ds : datastores) {
			VirtualMachineUsageOnDatastore u = new VirtualMachineUsageOnDatastore();
			u.setDatastore(ds.mor());
			long committed = 0;
			for (VirtualDevice d : c.getHardware().getDevice()) {
				if (d instanceof VirtualDisk && d.getBacking() instanceof VirtualDeviceFileBackingInfo
						&& ((VirtualDeviceFileBackingInfo) d.getBacking()).getDatastore() != null
						&& ds.id.equals(((VirtualDeviceFileBackingInfo) d.getBacking()).getDatastore().getValue())) {
					committed += ((VirtualDisk) d).getCapacityInKB() * 1024;
				}
			}
			u.setCommitted(committed);
			usage.add(u);
		}
	}

	private static void add(List<MObj> list, MObj mo) {
		if (mo != null && !list.contains(mo)) {
			list.add(mo);
		}
	}

	/** Makes the VM's list prop name exactly these objects, and their "vm" lists name the VM. */
	private void relink(MObj vm, String prop, List<MObj> now) {
		for (ManagedObjectReference ref : vm.<ManagedObjectReference>list(prop)) {
			MObj o = inv.get(ref);
			if (o != null && !now.contains(o)) {
				o.<ManagedObjectReference>list("vm").removeIf(m -> m.getValue().equals(vm.id));
			}
		}
		vm.list(prop).clear();
		for (MObj o : now) {
			vm.<ManagedObjectReference>list(prop).add(o.mor());
			if (!Inventory.has(o.list("vm"), vm)) {
				o.<ManagedObjectReference>list("vm").add(vm.mor());
			}
		}
	}

	/**
	 * ConsolidateVMDisks_Task: a VM with no snapshot left whose disks still use delta files gets
	 * its base files back; the delta files are deleted.
	 */
	Object consolidate(MObj vm) {
		if (vm.get("snapshot") == null) {
			for (VirtualDevice d : VmOps.config(vm).getHardware().getDevice()) {
				if (d instanceof VirtualDisk && d.getBacking() instanceof VirtualDeviceFileBackingInfo) {
					VirtualDeviceFileBackingInfo b = (VirtualDeviceFileBackingInfo) d.getBacking();
					String base = Files.baseDisk(b.getFileName());
					if (!base.equals(b.getFileName())) {
						// The delta file is only deleted and the disk pointed back at its base,
						// unlike vSphere, whose consolidation first writes the delta's data into
						// the parent disk.
						Files.deleteQuietly(inv, b.getFileName());
						b.setFileName(base);
					}
				}
			}
		}
		return null;
	}
}
