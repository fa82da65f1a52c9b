// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ToolsUnavailableFaultMsg;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualMachineToolsStatus;

/**
 * The work of the virtual machine tasks: power, destroy, rename, relocate and snapshots. A VM keeps
 * its guest's identity in properties starting with "#" (never served): "#hostName", "#ip",
 * "#tools" (the tools status while it runs).
 */
class VmOps {
	enum Op {
		POWER_ON, POWER_OFF, RESET, SUSPEND, DESTROY, RENAME, RELOCATE, CREATE_SNAPSHOT, REVERT_CURRENT, REVERT,
		REMOVE_SNAPSHOT, REMOVE_ALL_SNAPSHOTS, REBOOT_GUEST, SHUTDOWN_GUEST, STANDBY_GUEST
	}

	private final Inventory inv;

	VmOps(Inventory inv) {
		this.inv = inv;
	}

	static VirtualMachineConfigInfo config(MObj vm) {
		return (VirtualMachineConfigInfo) vm.get("config");
	}

	static VirtualMachinePowerState power(MObj vm) {
		return (VirtualMachinePowerState) vm.get("runtime.powerState");
	}

	static boolean isOn(MObj vm) {
		return power(vm) == VirtualMachinePowerState.POWERED_ON;
	}

	static List<ManagedObjectReference> findByUuid(Inventory inv, ManagedObjectReference datacenter, String uuid,
			boolean vmSearch, boolean instanceUuid) {
		List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
		// With vmSearch false this stub returns an empty list, whereas vCenter's FindAllByUuid
		// then searches hosts by UUID instead of virtual machines.
		if (!vmSearch || uuid == null) {
			return result;
		}
		for (MObj vm : inv.ofType("VirtualMachine")) {
			VirtualMachineConfigInfo c = config(vm);
			String u = instanceUuid ? c.getInstanceUuid() : c.getUuid();
			if (uuid.equalsIgnoreCase(u) && (datacenter == null || datacenter.getValue().equals(vm.get("#datacenter")))) {
				result.add(vm.mor());
			}
		}
		return result;
	}

	/**
	 * Sets the power state and what the guest shows while it runs or not; the guest heartbeat is
	 * green while the tools run, gray otherwise.
	 */
	void setPower(MObj vm, VirtualMachinePowerState state) {
		vm.set("runtime.powerState", state);
		boolean running = state == VirtualMachinePowerState.POWERED_ON && vm.get("#tools") != null;
		vm.set("guest.toolsStatus", running ? vm.get("#tools")
				: vm.get("#tools") == null ? VirtualMachineToolsStatus.TOOLS_NOT_INSTALLED
						: VirtualMachineToolsStatus.TOOLS_NOT_RUNNING);
		vm.set("guest.hostName", running ? vm.get("#hostName") : null);
		vm.set("guest.ipAddress", running ? vm.get("#ip") : null);
		vm.set("guest.guestFullName", running ? config(vm).getGuestFullName() : null);
		List<GuestNicInfo> net = new ArrayList<GuestNicInfo>();
		if (running && vm.get("#ip") != null) {
			GuestNicInfo nic = new GuestNicInfo();
			nic.getIpAddress().add((String) vm.get("#ip"));
			net.add(nic);
		}
		vm.set("guest.net", net);
		vm.set("guest.guestOperationsReady", running);
		vm.set("guest.interactiveGuestOperationsReady", running);
		vm.set("guestHeartbeatStatus", running ? ManagedEntityStatus.GREEN : ManagedEntityStatus.GRAY);
	}

	MObj task(String name, Op op, MObj target, Object arg, String user) {
		String descriptionId = target.type.equals("VirtualMachineSnapshot") ? "vm.Snapshot." : "VirtualMachine.";
		descriptionId += Character.toLowerCase(name.charAt(0)) + name.substring(1).replace("_Task", "");
		MObj entity = target.type.equals("VirtualMachineSnapshot") ? inv.byId((String) target.get("#vm")) : target;
		return inv.runTask(name, descriptionId, entity, user, () -> run(op, target, arg));
	}

	private static Inventory.TaskFailure invalidPower(MObj vm) {
		return new Inventory.TaskFailure("The attempted operation cannot be performed in the current state ("
				+ power(vm).value() + ").");
	}

	private Object run(Op op, MObj vm, Object arg) throws Inventory.TaskFailure {
		switch (op) {
		case POWER_ON:
			if (isOn(vm)) {
				throw invalidPower(vm);
			}
			setPower(vm, VirtualMachinePowerState.POWERED_ON);
			return null;
		case POWER_OFF:
			if (power(vm) == VirtualMachinePowerState.POWERED_OFF) {
				throw invalidPower(vm);
			}
			setPower(vm, VirtualMachinePowerState.POWERED_OFF);
			return null;
		case RESET:
		case SUSPEND:
			if (!isOn(vm)) {
				throw invalidPower(vm);
			}
			setPower(vm, op == Op.RESET ? VirtualMachinePowerState.POWERED_ON : VirtualMachinePowerState.SUSPENDED);
			return null;
		case DESTROY:
			if (isOn(vm)) {
				throw invalidPower(vm);
			}
			destroy(vm);
			return null;
		case RENAME:
			rename(vm, (String) arg);
			return null;
		case RELOCATE:
			// Only the spec's resource pool is applied here; its host, datastore and disk
			// placement are ignored, while vCenter's RelocateVM_Task also moves the machine to
			// another host or its files to another datastore.
			VirtualMachineRelocateSpec spec = (VirtualMachineRelocateSpec) arg;
			if (spec.getPool() != null) {
				MObj pool = inv.get(spec.getPool());
				if (pool == null) {
					throw new Inventory.TaskFailure("The object has already been deleted or has not been completely created");
				}
				moveToPool(inv, vm, pool);
			}
			return null;
		case CREATE_SNAPSHOT:
			Object[] a = (Object[]) arg;
			return createSnapshot(vm, (String) a[0], (String) a[1], (Boolean) a[2]);
		case REVERT_CURRENT:
			VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
			if (info == null || info.getCurrentSnapshot() == null) {
				throw new Inventory.TaskFailure("The virtual machine does not have a current snapshot.");
			}
			revert(inv.get(info.getCurrentSnapshot()));
			return null;
		case REVERT:
			revert(vm);
			return null;
		case REMOVE_SNAPSHOT:
			removeSnapshot(vm, (Boolean) arg);
			return null;
		case REMOVE_ALL_SNAPSHOTS:
			VirtualMachineSnapshotInfo all = (VirtualMachineSnapshotInfo) vm.get("snapshot");
			if (all != null) {
				for (VirtualMachineSnapshotTree t : new ArrayList<VirtualMachineSnapshotTree>(all.getRootSnapshotList())) {
					removeSnapshot(inv.get(t.getSnapshot()), true);
				}
			}
			return null;
		default:
			throw new IllegalArgumentException(op.toString());
		}
	}

	void guestPower(MObj vm, Op op) throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg {
		if (!isOn(vm)) {
			throw new InvalidStateFaultMsg("The operation is not allowed in the current state.");
		}
		if (vm.get("#tools") == null) {
			throw new ToolsUnavailableFaultMsg("Cannot complete operation because VMware Tools is not running in this virtual machine.");
		}
		// The power state changes at once in this stub, whereas vCenter's ShutdownGuest returns as
		// soon as the request reaches the guest, and the machine powers off later, when the guest
		// finishes shutting down.
		setPower(vm, op == Op.SHUTDOWN_GUEST ? VirtualMachinePowerState.POWERED_OFF
				: op == Op.STANDBY_GUEST ? VirtualMachinePowerState.SUSPENDED : VirtualMachinePowerState.POWERED_ON);
		inv.changed();
	}

	/** Removes a managed entity from every list that names it. */
	static void unlink(Inventory inv, MObj mo) {
		for (MObj other : inv.objs.values()) {
			for (Object v : other.props.values()) {
				if (v instanceof List) {
					((List<?>) v).removeIf(x -> x instanceof ManagedObjectReference
							&& mo.id.equals(((ManagedObjectReference) x).getValue()));
				}
			}
		}
	}

	private void destroy(MObj vm) {
		VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
		if (info != null) {
			for (VirtualMachineSnapshotTree t : info.getRootSnapshotList()) {
				removeTree(t);
			}
		}
		unlink(inv, vm);
		inv.remove(vm);
		String vmx = config(vm).getFiles().getVmPathName();
		if (vmx != null) {
			Files.deleteQuietly(inv, Files.folderOf(vmx));
		}
	}

	private void removeTree(VirtualMachineSnapshotTree t) {
		for (VirtualMachineSnapshotTree c : t.getChildSnapshotList()) {
			removeTree(c);
		}
		inv.objs.remove(t.getSnapshot().getValue());
	}

	private void rename(MObj vm, String newName) throws Inventory.TaskFailure {
		MObj parent = inv.get((ManagedObjectReference) vm.get("parent"));
		if (parent != null) {
			for (ManagedObjectReference sibling : parent.<ManagedObjectReference>list("childEntity")) {
				MObj s = inv.get(sibling);
				if (s != null && s != vm && newName.equals(s.name())) {
					throw new Inventory.TaskFailure("The name '" + newName + "' already exists.");
				}
			}
		}
		vm.set("name", newName);
		if (vm.type.equals("VirtualMachine")) {
			config(vm).setName(newName);
		}
	}

	static void moveToPool(Inventory inv, MObj vm, MObj pool) {
		MObj old = inv.get((ManagedObjectReference) vm.get("resourcePool"));
		if (old != null) {
			old.<ManagedObjectReference>list("vm").removeIf(m -> m.getValue().equals(vm.id));
		}
		pool.<ManagedObjectReference>list("vm").add(vm.mor());
		vm.set("resourcePool", pool.mor());
	}

	// ---- snapshots ----

	private static List<VirtualDisk> disks(VirtualMachineConfigInfo c) {
		List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
		for (VirtualDevice d : c.getHardware().getDevice()) {
			if (d instanceof VirtualDisk) {
				disks.add((VirtualDisk) d);
			}
		}
		return disks;
	}

	/** Points each disk at a new delta file on top of its current one. */
	private void newDeltas(MObj vm) {
		int n = vm.list("#deltas").size() + 1;
		vm.list("#deltas").add(n);
		for (VirtualDisk d : disks(config(vm))) {
			VirtualDeviceFileBackingInfo b = (VirtualDeviceFileBackingInfo) d.getBacking();
			String base = Files.baseDisk(b.getFileName());
			b.setFileName(base.substring(0, base.length() - ".vmdk".length()) + String.format("-%06d.vmdk", n));
			Files.writeQuietly(inv, b.getFileName(), "# delta disk of " + base + "\n");
		}
	}

	/** Points each disk back at its base file, once no snapshot is left. */
	private void baseDisks(MObj vm) {
		for (VirtualDisk d : disks(config(vm))) {
			VirtualDeviceFileBackingInfo b = (VirtualDeviceFileBackingInfo) d.getBacking();
			b.setFileName(Files.baseDisk(b.getFileName()));
		}
	}

	ManagedObjectReference createSnapshot(MObj vm, String name, String description, boolean quiesce) {
		MObj snap = inv.add("VirtualMachineSnapshot", inv.newId("snapshot"));
		snap.set("#vm", vm.id).set("name", name);
		VirtualMachineConfigInfo c = config(vm);
		if (Boolean.TRUE.equals(c.getChangeTrackingEnabled())) {
			for (VirtualDisk d : disks(c)) {
				if (d.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
					VirtualDiskFlatVer2BackingInfo b = (VirtualDiskFlatVer2BackingInfo) d.getBacking();
					b.setChangeId(b.getUuid() + "/" + inv.counter("changeId"));
				}
			}
		}
		snap.set("config", Inventory.copy(c));
		VirtualMachineSnapshotTree node = new VirtualMachineSnapshotTree();
		node.setSnapshot(snap.mor());
		node.setVm(vm.mor());
		node.setName(name);
		node.setDescription(description);
		node.setCreateTime(Inventory.now());
		node.setState(power(vm));
		if (quiesce && isOn(vm) && vm.get("#tools") != null && c.getGuestId() != null
				&& c.getGuestId().startsWith("win")) {
			String manifest = Files.folderOf(c.getFiles().getVmPathName()) + "/vss-manifest-" + snap.id + ".zip";
			Files.writeQuietly(inv, manifest, "backup manifest of " + name + "\n");
			node.setBackupManifest(manifest);
		}
		VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
		if (info == null) {
			info = new VirtualMachineSnapshotInfo();
			vm.set("snapshot", info);
		}
		VirtualMachineSnapshotTree current = info.getCurrentSnapshot() == null ? null
				: find(info.getRootSnapshotList(), info.getCurrentSnapshot().getValue());
		(current == null ? info.getRootSnapshotList() : current.getChildSnapshotList()).add(node);
		info.setCurrentSnapshot(snap.mor());
		newDeltas(vm);
		return snap.mor();
	}

	static VirtualMachineSnapshotTree find(List<VirtualMachineSnapshotTree> list, String id) {
		for (VirtualMachineSnapshotTree t : list) {
			if (t.getSnapshot().getValue().equals(id)) {
				return t;
			}
			VirtualMachineSnapshotTree found = find(t.getChildSnapshotList(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<VirtualMachineSnapshotTree> parentList(List<VirtualMachineSnapshotTree> list, String id) {
		for (VirtualMachineSnapshotTree t : list) {
			if (t.getSnapshot().getValue().equals(id)) {
				return list;
			}
			List<VirtualMachineSnapshotTree> found = parentList(t.getChildSnapshotList(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private VirtualMachineSnapshotTree parentOf(VirtualMachineSnapshotInfo info, String id) {
		List<VirtualMachineSnapshotTree> siblings = parentList(info.getRootSnapshotList(), id);
		for (MObj mo : inv.ofType("VirtualMachineSnapshot")) {
			VirtualMachineSnapshotTree t = find(info.getRootSnapshotList(), mo.id);
			if (t != null && t.getChildSnapshotList() == siblings) {
				return t;
			}
		}
		return null;
	}

	private void revert(MObj snap) {
		MObj vm = inv.byId((String) snap.get("#vm"));
		VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
		VirtualMachineSnapshotTree node = find(info.getRootSnapshotList(), snap.id);
		VirtualMachineConfigInfo c = Inventory.copy(config(snap));
		c.setName(config(vm).getName());
		vm.set("config", c);
		info.setCurrentSnapshot(snap.mor());
		setPower(vm, node.getState() == VirtualMachinePowerState.POWERED_ON ? VirtualMachinePowerState.POWERED_OFF
				: node.getState());
		newDeltas(vm);
	}

	private void removeSnapshot(MObj snap, boolean removeChildren) {
		MObj vm = inv.byId((String) snap.get("#vm"));
		VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.get("snapshot");
		VirtualMachineSnapshotTree node = find(info.getRootSnapshotList(), snap.id);
		VirtualMachineSnapshotTree parent = parentOf(info, snap.id);
		List<VirtualMachineSnapshotTree> siblings = parentList(info.getRootSnapshotList(), snap.id);
		siblings.remove(node);
		if (removeChildren) {
			removeTree(node);
		} else {
			inv.objs.remove(snap.id);
			siblings.addAll(node.getChildSnapshotList());
		}
		if (info.getCurrentSnapshot() != null && find(info.getRootSnapshotList(), info.getCurrentSnapshot().getValue()) == null) {
			info.setCurrentSnapshot(parent == null ? null : parent.getSnapshot());
		}
		if (info.getRootSnapshotList().isEmpty()) {
			vm.set("snapshot", null);
			baseDisks(vm);
		}
	}
}
