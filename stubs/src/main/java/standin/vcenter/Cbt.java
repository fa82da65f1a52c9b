// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;

/**
 * Changed block tracking of the VMs' disks. The stand-in writes no disk data, so what a disk holds
 * is what the inventory declares on its disk element (see InventoryLoader): the areas it has
 * allocated, and the areas written since one older change id (one the disk had before the
 * inventory was loaded). A VM keeps them in its private property "#cbt", by device key.
 * <p>
 * QueryChangedDiskAreas answers from them: change id "*" gives the allocated areas (the whole disk
 * when none are declared), the declared older id gives the declared written areas, and any change
 * id the disk had since the load, up to the snapshot's own, gives none. The stand-in keeps no list
 * of the ids it issued: it knows an id of its own by its form, the disk's uuid, "/" and a counter
 * (VmOps and the loader make them so), taking one whose counter lies between the disk's id at the
 * load and its id in the snapshot. Each answer covers at most MAX_ANSWER bytes from the start
 * offset, so the caller asks again from the end of the last answer.
 */
class Cbt {
	/** The most one answer covers: 4 GB. */
	static final long MAX_ANSWER = 4L << 30;
	private static final long SECTOR = 512;

	/** One disk's declared areas; each area is {start, length} in bytes, sorted and not overlapping. */
	static class Disk {
		/** Null when none are declared: the whole disk is allocated. */
		List<long[]> allocated;
		String changedSince;
		List<long[]> changed = new ArrayList<long[]>();
		/** The change id the disk had when the inventory was loaded. */
		String loadChangeId;
	}

	/**
	 * Records the declared areas of a disk the loader has just built: allocated and changed are
	 * lists of "start+length" (see InventoryLoader), changedSince the older change id that changed
	 * counts from. Each attribute may be null.
	 */
	static void declare(MObj vm, VirtualDisk disk, String allocated, String changedSince, String changed) {
		long capacity = disk.getCapacityInKB() * 1024;
		Disk d = new Disk();
		d.allocated = allocated == null ? null : extents(allocated, capacity);
		if ((changedSince == null) != (changed == null)) {
			throw new IllegalArgumentException("disk " + disk.getKey() + ": changed and changedSince go together");
		}
		if (changedSince != null) {
			d.changedSince = changedSince;
			d.changed = extents(changed, capacity);
		}
		if (disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
			d.loadChangeId = ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getChangeId();
		}
		disks(vm).put(disk.getKey(), d);
	}

	@SuppressWarnings("unchecked")
	private static Map<Integer, Disk> disks(MObj vm) {
		Object m = vm.get("#cbt");
		if (m == null) {
			m = new HashMap<Integer, Disk>();
			vm.set("#cbt", m);
		}
		return (Map<Integer, Disk>) m;
	}

	/** A size: a number of bytes, or of KB, MB, GB or TB with the suffix K, M, G or T. */
	private static long size(String s) {
		s = s.trim().toUpperCase();
		int shift = s.endsWith("K") ? 10 : s.endsWith("M") ? 20 : s.endsWith("G") ? 30 : s.endsWith("T") ? 40 : 0;
		return Long.parseLong(shift == 0 ? s : s.substring(0, s.length() - 1).trim()) << shift;
	}

	/** Parses "start+length,..."; the areas must be whole sectors inside the disk. Sorted and merged. */
	static List<long[]> extents(String text, long capacity) {
		List<long[]> list = new ArrayList<long[]>();
		for (String part : text.split(",")) {
			if (part.trim().isEmpty()) {
				continue;
			}
			String[] p = part.split("\\+");
			if (p.length != 2) {
				throw new IllegalArgumentException("extent \"" + part + "\" is not start+length");
			}
			long start = size(p[0]);
			long length = size(p[1]);
			if (start < 0 || length <= 0 || start % SECTOR != 0 || length % SECTOR != 0 || start + length > capacity) {
				throw new IllegalArgumentException("extent \"" + part + "\" is not whole sectors inside the disk");
			}
			list.add(new long[] { start, length });
		}
		list.sort((a, b) -> Long.compare(a[0], b[0]));
		List<long[]> merged = new ArrayList<long[]>();
		for (long[] e : list) {
			long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (last != null && e[0] <= last[0] + last[1]) {
				last[1] = Math.max(last[1], e[0] + e[1] - last[0]);
			} else {
				merged.add(new long[] { e[0], e[1] });
			}
		}
		return merged;
	}

	/** The counter of a change id of the disk whose uuid is given, or -1 when the id has another form. */
	private static long counter(String changeId, String uuid) {
		if (changeId == null || uuid == null || !changeId.startsWith(uuid + "/")) {
			return -1;
		}
		try {
			return Long.parseLong(changeId.substring(uuid.length() + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** QueryChangedDiskAreas of vm's disk deviceKey as of snapshot snap. */
	static DiskChangeInfo query(MObj vm, MObj snap, int deviceKey, long startOffset, String changeId)
			throws FileFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		if (!vm.type.equals("VirtualMachine")) {
			throw new RuntimeFaultFaultMsg("The method is not supported on " + vm.type + ":" + vm.id);
		}
		if (snap == null || !snap.type.equals("VirtualMachineSnapshot") || !vm.id.equals(snap.get("#vm"))) {
			throw new NotFoundFaultMsg("The snapshot " + (snap == null ? "null" : snap.id)
					+ " is not a snapshot of the virtual machine " + vm.id + ".");
		}
		VirtualDisk disk = null;
		for (VirtualDevice d : VmOps.config(snap).getHardware().getDevice()) {
			if (d.getKey() == deviceKey && d instanceof VirtualDisk) {
				disk = (VirtualDisk) d;
			}
		}
		if (disk == null) {
			throw new NotFoundFaultMsg("The snapshot " + snap.id + " has no virtual disk with device key " + deviceKey + ".");
		}
		String snapChangeId = disk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo
				? ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getChangeId() : null;
		if (!Boolean.TRUE.equals(VmOps.config(vm).getChangeTrackingEnabled()) || snapChangeId == null) {
			throw new FileFaultFaultMsg("Change tracking is not active on the disk " + deviceKey + " of "
					+ vm.name() + " in the snapshot " + snap.id + ".");
		}
		long capacity = disk.getCapacityInKB() * 1024;
		if (startOffset < 0 || startOffset >= capacity || startOffset % SECTOR != 0) {
			throw new RuntimeFaultFaultMsg("A specified parameter was not correct: startOffset " + startOffset);
		}
		if (changeId == null) {
			throw new RuntimeFaultFaultMsg("A specified parameter was not correct: changeId");
		}
		Disk d = disks(vm).get(deviceKey);
		List<long[]> areas;
		if (changeId.equals("*")) {
			areas = d == null || d.allocated == null ? List.of(new long[] { 0, capacity }) : d.allocated;
		} else if (d != null && changeId.equals(d.changedSince)) {
			areas = d.changed;
		} else {
			String uuid = ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getUuid();
			long n = counter(changeId, uuid);
			long first = d == null ? 0 : Math.max(0, counter(d.loadChangeId, uuid));
			if (n < first || n > counter(snapChangeId, uuid)) {
				throw new FileFaultFaultMsg("The change id " + changeId + " is not one of the disk " + deviceKey
						+ " of " + vm.name() + " up to the snapshot " + snap.id + ".");
			}
			areas = new ArrayList<long[]>();
		}
		DiskChangeInfo info = new DiskChangeInfo();
		info.setStartOffset(startOffset);
		info.setLength(Math.min(MAX_ANSWER, capacity - startOffset));
		long end = startOffset + info.getLength();
		for (long[] a : areas) {
			long from = Math.max(a[0], startOffset);
			long to = Math.min(a[0] + a[1], end);
			if (from < to) {
				DiskChangeExtent x = new DiskChangeExtent();
				x.setStart(from);
				x.setLength(to - from);
				info.getChangedArea().add(x);
			}
		}
		return info;
	}
}
