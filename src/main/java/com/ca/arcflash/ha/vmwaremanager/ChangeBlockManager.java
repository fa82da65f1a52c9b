package com.ca.arcflash.ha.vmwaremanager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;

import org.apache.log4j.Logger;

/**
 * Reads, through changed block tracking (QueryChangedDiskAreas), which areas of a VM's virtual disk
 * are allocated, or were written since a change id, as of one of the VM's snapshots, and turns them
 * into a map of chunks.
 * <p>
 * The disk is the one with the given device key in the snapshot's configuration; its capacity is
 * the one recorded there. The areas are asked for from offset 0, and again from the end of each
 * answer (the server answers in pieces) until the capacity is covered. Change id "*" asks for every
 * allocated area.
 * <p>
 * A chunk is chunkSize sectors of sectorSize bytes: chunk i covers the bytes from
 * i * chunkSize * sectorSize up to (i + 1) * chunkSize * sectorSize, the last chunk ending at the
 * capacity. A chunk is set when any byte of it lies in an area the server reported.
 * <p>
 * The map file holds one bit per chunk and nothing else: ceil(chunks / 8) bytes, no header. Chunk i
 * is bit i % 8 of byte i / 8, counting from the least significant bit (value 1 &lt;&lt; (i % 8));
 * 1 means allocated (or changed). The bits past the last chunk are 0. An existing file is replaced,
 * and no file is written when the query fails.
 * <p>
 * Failures are logged and give null (getUsedDiskBlocks) or -1 (getUsedDiskBlocksL).
 */
public class ChangeBlockManager {
	/**
	 * A query resets and then refills chunkMap, so calls on one instance must not overlap.
	 */
	private static Logger log = Logger.getLogger(ChangeBlockManager.class);
	private VMwarePropertyManager vmPropManager = null;
	private String filePath = null;
	private Integer chunkSize = null;
	private Integer sectorSize = null;
	private boolean writeFile = false;
	/** The map of the last query, one bit per chunk, as the file holds it. */
	private byte[] chunkMap = null;

	/**
	 * Sets the connection and the map's geometry. When writeFile is true, getUsedDiskBlocks writes
	 * the map to filePath.
	 */
	public void ChangBlockManagerInit(VMwarePropertyManager vmPropManager, String filePath, Integer chunkSize,
			Integer sectorSize, boolean writeFile) {
		this.vmPropManager = vmPropManager;
		this.filePath = filePath;
		this.chunkSize = chunkSize;
		this.sectorSize = sectorSize;
		this.writeFile = writeFile;
	}

	/**
	 * Maps the areas of the disk diskDeviceKey, as of the snapshot snapshotId (a reference value),
	 * allocated (diskChangeId "*") or written since diskChangeId, and writes the map to the file when
	 * the manager was initialised so. Returns null on failure.
	 */
	public Disk_Sector_Info getUsedDiskBlocks(String vmUUID, String vmName, String snapshotId, String diskChangeId,
			Integer diskDeviceKey) {
		try {
			// This is checked before querying, so no server work is done when the map has nowhere
			// to go.
			if (writeFile && filePath == null) {
				log.error("Error: no file given for the block map of disk " + diskDeviceKey + " of VM " + vmName);
				return null;
			}
			Disk_Sector_Info info = queryDiskMap(vmUUID, vmName, snapshotId, diskChangeId, null, diskDeviceKey);
			if (info == null)
				return null;
			if (writeFile) {
				// FileOutputStream truncates an existing file. It is opened only after a
				// successful query, so a failed query leaves the old file as it was.
				OutputStream out = new FileOutputStream(filePath);
				try {
					out.write(chunkMap);
				} finally {
					out.close();
				}
				log.info("Block map of disk " + diskDeviceKey + " of VM " + vmName + " written to " + filePath + ": "
						+ info.getUsedChunks() + " of " + info.getTotalChunks() + " chunks set");
			}
			return info;
		} catch (Exception e) {
			log.error("Error: failed to get the used blocks of disk " + diskDeviceKey + " of VM " + vmName + ": "
					+ e.toString());
			return null;
		}
	}

	/**
	 * The bytes of the allocated chunks of the disk diskDeviceKey, whose file must be diskURL, as of
	 * the snapshot snapshotId (the last chunk counts only up to the capacity). Writes no file.
	 * Returns -1 on failure.
	 */
	public long getUsedDiskBlocksL(String vmUUID, String vmName, String snapshotId, String diskURL,
			Integer diskDeviceKey) {
		try {
			if (diskURL == null) {
				log.error("Error: no disk file given for disk " + diskDeviceKey + " of VM " + vmName);
				return -1;
			}
			// "*" asks for every allocated area, so the count does not depend on any earlier
			// change id.
			Disk_Sector_Info info = queryDiskMap(vmUUID, vmName, snapshotId, "*", diskURL, diskDeviceKey);
			if (info == null)
				return -1;
			return info.getUsedBytes();
		} catch (Exception e) {
			log.error("Error: failed to get the used blocks of disk " + diskURL + " of VM " + vmName + ": "
					+ e.toString());
			return -1;
		}
	}

	/**
	 * Queries the disk's areas and builds chunkMap. When diskURL is not null the disk's file in the
	 * snapshot must be that file. Returns null, having logged why, when the VM, the snapshot or the
	 * disk is not found or the arguments are unusable.
	 */
	private Disk_Sector_Info queryDiskMap(String vmUUID, String vmName, String snapshotId, String changeId,
			String diskURL, Integer diskDeviceKey) throws Exception {
		// Cleared first, so a failed query never leaves the previous disk's map behind for a later
		// write.
		chunkMap = null;
		if (vmPropManager == null) {
			log.error("Error: ChangeBlockManager is not initialised");
			return null;
		}
		// A zero size would make chunkBytes 0 and divide by zero below.
		if (chunkSize == null || sectorSize == null || chunkSize <= 0 || sectorSize <= 0) {
			log.error("Error: invalid chunk size " + chunkSize + " or sector size " + sectorSize);
			return null;
		}
		if (snapshotId == null || changeId == null || diskDeviceKey == null) {
			log.error("Error: snapshot " + snapshotId + ", change id " + changeId + " and device key " + diskDeviceKey
					+ " are all required");
			return null;
		}

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return null;
		}
		SnapshotManager snapshotManager = new SnapshotManager();
		snapshotManager.snapshotManagerInit(vmPropManager);
		ManagedObjectReference snapMor = snapshotManager.getSnapshotReferencefromID(vmMor, snapshotId);
		if (snapMor == null) {
			log.error("Error: no snapshot " + snapshotId + " found for VM " + vmName);
			return null;
		}

		// The disk as the snapshot has it: its file and capacity at the time of the snapshot.
		VirtualMachineConfigInfo snapConfig = vmPropManager.getVMConfigInfo(snapMor);
		VirtualDisk vDisk = null;
		if (snapConfig != null && snapConfig.getHardware() != null) {
			for (VirtualDevice device : snapConfig.getHardware().getDevice()) {
				// Only a VirtualDisk counts, and if several devices match, the last one wins.
				if (device.getKey() == diskDeviceKey.intValue() && device instanceof VirtualDisk)
					vDisk = (VirtualDisk) device;
			}
		}
		if (vDisk == null) {
			log.error("Error: snapshot " + snapshotId + " of VM " + vmName + " has no disk with device key "
					+ diskDeviceKey);
			return null;
		}
		// The snapshot's disk must be the file the caller named, so the count belongs to that
		// file.
		if (diskURL != null) {
			String fileName = vDisk.getBacking() instanceof VirtualDeviceFileBackingInfo
					? ((VirtualDeviceFileBackingInfo) vDisk.getBacking()).getFileName() : null;
			if (!diskURL.equals(fileName)) {
				log.error("Error: disk " + diskDeviceKey + " of snapshot " + snapshotId + " is " + fileName + ", not "
						+ diskURL);
				return null;
			}
		}

		// The capacity is in bytes. For example, 10485760 KB gives 10737418240.
		long capacity = vDisk.getCapacityInKB() * 1024;
		long chunkBytes = (long) chunkSize * sectorSize;
		// This rounds up. With chunkSize 128 and sectorSize 512, chunkBytes is 65536, and
		// 10737418240 bytes give 163840 chunks and a 20480-byte map. A capacity of 100000 gives 2
		// chunks.
		long totalChunks = (capacity + chunkBytes - 1) / chunkBytes;
		// The map is a byte array indexed by int, so it cannot exceed Integer.MAX_VALUE bytes.
		if ((totalChunks + 7) / 8 > Integer.MAX_VALUE) {
			log.error("Error: the map of " + totalChunks + " chunks is too large; chunk size " + chunkSize);
			return null;
		}
		// A new array is all zeros, so unreported chunks and the padding bits past the last chunk
		// stay 0.
		byte[] map = new byte[(int) ((totalChunks + 7) / 8)];

		long offset = 0;
		int calls = 0;
		// A zero capacity sends no query and yields an empty map.
		while (offset < capacity) {
			DiskChangeInfo changes = vmPropManager.getServiceInstance().queryChangedDiskAreas(vmMor, snapMor,
					diskDeviceKey, offset, changeId);
			calls++;
			List<DiskChangeExtent> areas = changes.getChangedArea();
			for (DiskChangeExtent area : areas) {
				// A zero-length area marks nothing. Skipping it also keeps start + length - 1 from
				// falling before start.
				if (area.getLength() <= 0)
					continue;
				// An area that straddles a boundary sets both chunks. For example, start 65000
				// with length 1000 sets chunks 0 and 1.
				long first = area.getStart() / chunkBytes;
				// Clamped so that an area running past the capacity cannot index past the map.
				long last = Math.min((area.getStart() + area.getLength() - 1) / chunkBytes, totalChunks - 1);
				// This sets bit i % 8 of byte i / 8, counting from the least significant bit, as
				// the file format requires.
				for (long i = first; i <= last; i++)
					map[(int) (i >> 3)] |= (byte) (1 << (i & 7));
			}
			// The next query starts where the server's answer ended, not at the end of its last
			// area, because the answer may also cover unchanged space.
			long next = changes.getStartOffset() + changes.getLength();
			// An answer that covers nothing would make the loop ask the same again forever.
			if (next <= offset) {
				log.error("Error: QueryChangedDiskAreas answered no progress at offset " + offset + " of disk "
						+ diskDeviceKey + " of VM " + vmName);
				return null;
			}
			offset = next;
		}

		long usedChunks = 0;
		for (byte b : map)
			usedChunks += Integer.bitCount(b & 0xff);
		long usedBytes = usedChunks * chunkBytes;
		// When the last chunk is set, the part past the capacity is removed. For example, with
		// capacity 100000 and both 65536-byte chunks set, 131072 - 31072 gives 100000.
		if (totalChunks > 0 && (map[(int) ((totalChunks - 1) >> 3)] & (1 << ((totalChunks - 1) & 7))) != 0)
			usedBytes -= totalChunks * chunkBytes - capacity;

		log.debug("Disk " + diskDeviceKey + " of VM " + vmName + ", snapshot " + snapshotId + ", change id " + changeId
				+ ": " + calls + " queries, " + usedChunks + " of " + totalChunks + " chunks set");
		Disk_Sector_Info info = new Disk_Sector_Info();
		info.setDiskCapacity(capacity);
		info.setTotalChunks(totalChunks);
		info.setUsedChunks(usedChunks);
		info.setUsedBytes(usedBytes);
		// Assigned only here, on success.
		chunkMap = map;
		return info;
	}
}
