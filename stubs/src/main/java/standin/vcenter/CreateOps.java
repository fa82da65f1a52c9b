// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.vmware.vim25.Description;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;

/**
 * CreateVM_Task's work, and the parts of a VM that the inventory loader builds the same way: the
 * entity linked into its folder, pool, host and datacenter, the devices every VM has (its two IDE
 * controllers), and its files (the .vmx and .nvram in its datastore folder, the guest's folder).
 * <p>
 * A new VM gets the spec's name, files, guest, hardware version (the host's newest when none is
 * given), BIOS and instance uuids (new ones when the spec gives none), firmware, cores per socket
 * and CPU feature mask; the rest of the spec (CPUs, memory, devices, extraConfig, boot order) is
 * applied by ConfigOps, which creates the new disks' files. Files named only by a datastore
 * ("[ds]") go to the folder "[ds] name/", a folder path gets "name.vmx". It is powered off. Like a real server it refuses a name
 * that an entity of the folder already has (fault DuplicateName), a datastore path whose datastore
 * the inventory does not have, and a configuration file that already exists.
 */
class CreateOps {
	private final Inventory inv;

	CreateOps(Inventory inv) {
		this.inv = inv;
	}

	/**
	 * A new VM with no configuration yet, linked into the folder, the pool and the host (and the
	 * host's datacenter), with the lists every VM has.
	 */
	static MObj add(Inventory inv, String id, String name, MObj folder, MObj pool, MObj host) {
		MObj vm = inv.add("VirtualMachine", id).set("name", name).set("parent", folder.mor())
				.set("#datacenter", host.get("#datacenter"));
		folder.<ManagedObjectReference>list("childEntity").add(vm.mor());
		vm.set("resourcePool", pool.mor());
		pool.<ManagedObjectReference>list("vm").add(vm.mor());
		host.<ManagedObjectReference>list("vm").add(vm.mor());
		vm.list("datastore");
		vm.list("network");
		vm.list("recentTask");
		vm.set("snapshot", null);
		vm.set("runtime.host", host.mor());
		vm.set("runtime.connectionState", VirtualMachineConnectionState.CONNECTED);
		return vm;
	}

	/** The devices every VM has: IDE controllers 0 and 1 (keys 200 and 201). */
	static List<VirtualDevice> defaultDevices() {
		// Only the two IDE controllers are listed, unlike vSphere, whose VMs also list the PCI
		// controller (100), the PS/2 controller (300), the SIO controller (400), the video card
		// (500), a keyboard and a pointing device.
		List<VirtualDevice> devices = new ArrayList<VirtualDevice>();
		for (int bus = 0; bus < 2; bus++) {
			VirtualIDEController ide = new VirtualIDEController();
			ide.setKey(200 + bus);
			ide.setBusNumber(bus);
			Description d = new Description();
			d.setLabel("IDE " + bus);
			d.setSummary("IDE " + bus);
			ide.setDeviceInfo(d);
			devices.add(ide);
		}
		return devices;
	}

	/** Writes the VM's .vmx and .nvram files from its config and makes its guest's folder. */
	static void files(Inventory inv, MObj vm) {
		VirtualMachineConfigInfo c = VmOps.config(vm);
		String vmx = c.getFiles().getVmPathName();
		try {
			java.nio.file.Files.createDirectories(inv.guestRoot.resolve(c.getInstanceUuid()));
		} catch (IOException e) {
			throw new IllegalStateException("cannot make the guest folder of " + c.getName(), e);
		}
		Files.writeQuietly(inv, vmx, "displayName = \"" + c.getName() + "\"\nguestOS = \"" + c.getGuestId()
				+ "\"\nvirtualHW.version = \"" + c.getVersion().substring(4) + "\"\nmemSize = \""
				+ c.getHardware().getMemoryMB() + "\"\n");
		// A line of text stands for the NVRAM, which vSphere keeps as a binary file.
		Files.writeQuietly(inv, Files.folderOf(vmx) + "/" + c.getName() + ".nvram", "NVRAM " + c.getName() + "\n");
	}

	/** CreateVM_Task: the new VM in the folder, on the pool and the host (the pool's first when null). */
	Object create(MObj folder, VirtualMachineConfigSpec spec, MObj pool, MObj host) throws Inventory.TaskFailure {
		String name = spec.getName();
		if (name == null || name.isEmpty()) {
			throw new Inventory.TaskFailure("A specified parameter was not correct: spec.name");
		}
		for (ManagedObjectReference child : folder.<ManagedObjectReference>list("childEntity")) {
			MObj o = inv.get(child);
			if (o != null && name.equals(o.name())) {
				throw new Inventory.TaskFailure("The name '" + name + "' already exists.", new DuplicateName());
			}
		}
		if (spec.getFiles() == null || spec.getFiles().getVmPathName() == null) {
			throw new Inventory.TaskFailure("A specified parameter was not correct: spec.files");
		}
		String vmx = spec.getFiles().getVmPathName().trim();
		vmx = vmx.endsWith("]") ? vmx + " " + name + "/" + name + ".vmx"
				: vmx.endsWith(".vmx") ? vmx : vmx + (vmx.endsWith("/") ? "" : "/") + name + ".vmx";
		if (java.nio.file.Files.exists(Files.local(inv, vmx))) {
			throw new Inventory.TaskFailure("The file " + vmx + " already exists.");
		}
		if (host == null) {
			MObj cr = inv.get((ManagedObjectReference) pool.get("owner"));
			host = inv.get(cr.<ManagedObjectReference>list("host").get(0));
		}
		VirtualMachineConfigInfo c = new VirtualMachineConfigInfo();
		c.setName(name);
		VirtualMachineFileInfo files = new VirtualMachineFileInfo();
		files.setVmPathName(vmx);
		String snapshots = spec.getFiles().getSnapshotDirectory() == null ? null : spec.getFiles().getSnapshotDirectory().trim();
		files.setSnapshotDirectory(snapshots == null ? Files.folderOf(vmx) + "/"
				: snapshots.endsWith("]") ? snapshots + " " + name + "/" : snapshots);
		c.setFiles(files);
		c.setGuestId(spec.getGuestId() == null ? "otherGuest" : spec.getGuestId());
		c.setGuestFullName(c.getGuestId());
		MObj browser = inv.get((ManagedObjectReference) ((MObj) host.get("#computeResourceObj")).get("environmentBrowser"));
		for (GuestOsDescriptor g : HostOps.configOption(inv, browser, host).getGuestOSDescriptor()) {
			if (g.getId().equals(c.getGuestId())) {
				c.setGuestFullName(g.getFullName());
			}
		}
		c.setVersion(spec.getVersion() == null ? HostOps.hardwareVersion(host) : spec.getVersion());
		c.setUuid(spec.getUuid() == null ? UUID.randomUUID().toString() : spec.getUuid());
		c.setInstanceUuid(spec.getInstanceUuid() == null ? UUID.randomUUID().toString() : spec.getInstanceUuid());
		firmware(c, spec.getFirmware() == null ? "bios" : spec.getFirmware());
		c.setChangeTrackingEnabled(false);
		for (VirtualMachineCpuIdInfoSpec mask : spec.getCpuFeatureMask()) {
			c.getCpuFeatureMask().add(mask.getInfo());
		}
		VirtualHardware hw = new VirtualHardware();
		hw.setNumCPU(1);
		hw.setNumCoresPerSocket(spec.getNumCoresPerSocket() == null ? 1 : spec.getNumCoresPerSocket());
		hw.setMemoryMB(1024);
		hw.getDevice().addAll(defaultDevices());
		c.setHardware(hw);
		ConfigOps ops = new ConfigOps(inv);
		ops.apply(c, spec);
		MObj vm = add(inv, inv.newId("vm"), name, folder, pool, host);
		vm.set("config", c);
		ops.link(vm);
		files(inv, vm);
		new VmOps(inv).setPower(vm, VirtualMachinePowerState.POWERED_OFF);
		return vm.mor();
	}

	/** Sets the firmware, which the VM's extraConfig also shows as its vmx option "firmware". */
	static void firmware(VirtualMachineConfigInfo c, String firmware) {
		c.setFirmware(firmware);
		com.vmware.vim25.OptionValue o = new com.vmware.vim25.OptionValue();
		o.setKey("firmware");
		o.setValue(firmware);
		c.getExtraConfig().add(o);
	}
}
