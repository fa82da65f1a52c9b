package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.BootDevice;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVMDetails;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualCDRom;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualDisk;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineBootOptionsBootableCdromDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDiskDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableEthernetDevice;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Creates VMs with CreateVM_Task, in the VM folder of a datacenter (given by its moref value), on a
 * host of it and a pool of the host's compute resource (the root pool when none is named or the
 * named one is not there), and lists a VM's snapshots through SnapshotManager.
 * <p>
 * createVMwareVM(VirtualMachineConfigInfo, ...) recreates a VM from a saved configuration, with what
 * the setters gave before: the controllers (SCSI, SATA; IDE ones are the host's own), disks, CD/DVD
 * drives (as empty client devices) and network adapters of the configuration on their controllers
 * and unit numbers, its guest, hardware version (lowered to the host's newest when that is older),
 * firmware, CPU feature mask and boot order. Other devices and the extraConfig are left to the
 * server. Every disk is a new empty disk of the saved size: on its original datastore when
 * recoverToOriginal is set, else on the datastore that datastoreList gives for its file in diskList
 * (when useDatastoreList is set), else on dataStore, else on its original one; the configuration
 * file goes to dataStore (its original datastore when recoverToOriginal is set or dataStore is
 * empty). A disk is thin, eagerly or lazily zeroed thick as the disk list of setVMDiskInfoList says
 * for its file (else as it was saved), but thin on an NFS datastore without hardware acceleration.
 * Each network adapter is connected to the network that the list of setVMNetworkConfigInfoList
 * gives for its label (else the one saved beside the configuration, setVMNetworkConfigInfoList_
 * FromSession): a distributed port group found by key and switch uuid, or by port group and switch
 * name, or a standard network by name. setVMConfigInfo's CPUs, cores per socket and memory replace
 * the saved ones where they are above 0. The VM is named vmNewName when useVmNewName is set and
 * vmNewName is not empty, else as it was; keepIdentity keeps its BIOS and instance uuids and its
 * adapters' MAC addresses, otherwise the server gives new ones. The result carries the new VM, or
 * no VM and the error text; it is never null.
 * <p>
 * That method also sets CAVMwareVirtualInfrastructureManager.vmCreateMessageCodes: 0 when the VM
 * is as saved; when it was created, the sum of VMCREATE_NETWORK_NOT_FOUND (1: an adapter whose
 * network the host does not have was left out), VMCREATE_DISK_THIN (2: a thick disk was made thin
 * for its datastore) and VMCREATE_VERSION_LOWERED (4: the hardware version was lowered for the
 * host); when it was not, VMCREATE_INVALID_CONFIG (-1: no configuration or no connection),
 * VMCREATE_TARGET_NOT_FOUND (-2: the datacenter, the host or its compute resource was not found),
 * VMCREATE_DATASTORE_NOT_AVAILABLE (-3: a datastore is not mounted writable on the host),
 * VMCREATE_NAME_IN_USE (-4: the folder already has an entity of that name) or VMCREATE_FAILED (-5:
 * the server refused for another reason, or the call failed).
 * <p>
 * The other createVMwareVM methods and createAppVMwareVM create a new VM from parameters: its
 * memory, CPUs, guest, hardware version (the host's newest when null), the datastore of its files,
 * new disks (on their datastore, else the VM's, on a controller of their type, SCSI when none is
 * given), network adapters (as ReconfigVM.addVirtualNic adds them), UEFI firmware, a CD/DVD drive
 * and the device to boot from first. An appliance VM (createAppVMwareVM, or isAppliance) is marked
 * with the extraConfig entry "HBBU_Appliance" = vmType, which keeps it out of the VM lists. They
 * return the new VM's instance uuid, or null when it was not created (the error is logged).
 */
public class VMcreate {
	private static Logger log = Logger.getLogger(VMcreate.class);

	/**
	 * The positive codes are bits ORed together: 3 means an adapter was left out and a disk was
	 * made thin. The negative codes are failures and replace any bits.
	 */
	public static final long VMCREATE_SUCCESS = 0;
	public static final long VMCREATE_NETWORK_NOT_FOUND = 1;
	public static final long VMCREATE_DISK_THIN = 2;
	public static final long VMCREATE_VERSION_LOWERED = 4;
	public static final long VMCREATE_INVALID_CONFIG = -1;
	public static final long VMCREATE_TARGET_NOT_FOUND = -2;
	public static final long VMCREATE_DATASTORE_NOT_AVAILABLE = -3;
	public static final long VMCREATE_NAME_IN_USE = -4;
	public static final long VMCREATE_FAILED = -5;

	/** The extraConfig key that marks an appliance VM. */
	private static final String APPLIANCE_KEY = "HBBU_Appliance";

	/**
	 * The parameter-based creation and findVM replace this with the manager they are given, and
	 * later calls of the configuration-based creation then use that one.
	 */
	private VMwarePropertyManager vmPropManager = null;
	private ArrayList<VMNetworkConfigInfo> vmNetworkConfigInfoList = null;
	private ArrayList<VMMRHostFileSystemMountInfo> hostFileSystemMountInfo = null;
	private List<VMNetworkConfigInfo> vmNetworkConfigInfoListFromSession = null;
	private String esxHost = null;
	private ArrayList<Disk_Info> vmDiskInfoList = null;
	private VMConfigInfo vmConfigInfo = null;

	/** Where a new VM goes: the datacenter's VM folder, the host, its compute resource and a pool. */
	private static class Target {
		ManagedObjectReference vmFolder;
		ManagedObjectReference host;
		ManagedObjectReference computeResource;
		ManagedObjectReference pool;
	}

	/** The failure of the configuration-based creation: its code and text. */
	private static class CreateFailure extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Always one of the negative VMCREATE_ codes; warning bits never travel in it.
		 */
		final long code;

		CreateFailure(long code, String message) {
			super(message);
			this.code = code;
		}
	}

	public void VMCreateInit(VMwarePropertyManager vmpropManager) {
		vmPropManager = vmpropManager;
	}

	public void setVMNetworkConfigInfoList(ArrayList<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
		this.vmNetworkConfigInfoList = vmNetworkConfigInfoList;
	}

	public void setHostFileSystemMountInfo(ArrayList<VMMRHostFileSystemMountInfo> hostFileSystemMountInfo) {
		this.hostFileSystemMountInfo = hostFileSystemMountInfo;
	}

	public void setVMNetworkConfigInfoList_FromSession(List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
		this.vmNetworkConfigInfoListFromSession = vmNetworkConfigInfoList;
	}

	public void setEsxHost(String esxHost) {
		this.esxHost = esxHost;
	}

	public void setVMDiskInfoList(ArrayList<Disk_Info> vmDiskInfoList) {
		this.vmDiskInfoList = vmDiskInfoList;
	}

	public void setVMConfigInfo(VMConfigInfo vmConfigInfo) {
		this.vmConfigInfo = vmConfigInfo;
	}

	// ---- a VM from a saved configuration ----

	public CreateVM_Details createVMwareVM(VirtualMachineConfigInfo cfg, String esxDC, String resourcePool, String dataStore,
			String[] diskList, String[] datastoreList, Boolean keepIdentity, String esxHost, String vmNewName,
			Boolean useVmNewName, Boolean recoverToOriginal, Boolean useDatastoreList) {
		CreateVM_Details details = new CreateVM_Details();
		// An array, so that helpers can OR warning bits into it; a failure overwrites it, dropping
		// the warnings gathered so far.
		long[] codes = { VMCREATE_SUCCESS };
		try {
			// A null Boolean counts as false. A null esxHost takes the one given to setEsxHost,
			// and vmNewName is used only with useVmNewName and a non-empty name.
			details.setMoref(createFromConfig(cfg, esxDC, resourcePool, dataStore, diskList, datastoreList,
					Boolean.TRUE.equals(keepIdentity), esxHost == null ? this.esxHost : esxHost,
					Boolean.TRUE.equals(useVmNewName) && vmNewName != null && !vmNewName.isEmpty() ? vmNewName : null,
					Boolean.TRUE.equals(recoverToOriginal), Boolean.TRUE.equals(useDatastoreList), codes));
		} catch (CreateFailure e) {
			log.error("Error: VM not created (message code " + e.code + "): " + e.getMessage());
			codes[0] = e.code;
			details.setErrorString(e.getMessage());
		} catch (Exception e) {
			log.error("Error: failed to create the VM from its configuration", e);
			codes[0] = VMCREATE_FAILED;
			details.setErrorString(e.getMessage());
		}
		// Set on every call, whether it succeeded or not, so it always describes the latest call.
		CAVMwareVirtualInfrastructureManager.vmCreateMessageCodes = codes[0];
		return details;
	}

	/** The new VM; codes[0] collects the warning codes. Throws CreateFailure when it was not created. */
	private ManagedObjectReference createFromConfig(VirtualMachineConfigInfo cfg, String esxDC, String resourcePool,
			String dataStore, String[] diskList, String[] datastoreList, boolean keepIdentity, String hostName,
			String newName, boolean toOriginal, boolean useDatastoreList, long[] codes) throws Exception {
		// Checked first, because everything below reads the hardware and files of the
		// configuration.
		if (vmPropManager == null || cfg == null || cfg.getHardware() == null || cfg.getFiles() == null) {
			throw new CreateFailure(VMCREATE_INVALID_CONFIG, "no VM configuration to create the VM from");
		}
		Target target = findTarget(esxDC, hostName, resourcePool);
		if (target == null) {
			throw new CreateFailure(VMCREATE_TARGET_NOT_FOUND, "host " + hostName + " not found in datacenter " + esxDC);
		}
		String name = newName != null ? newName : cfg.getName();
		// The configuration file's datastore. Its own path gives it when going back to the
		// original or when no datastore is given.
		String vmDatastore = toOriginal || dataStore == null || dataStore.isEmpty()
				? vmPropManager.getDataStoreFromPath(cfg.getFiles().getVmPathName()) : dataStore;
		// The check runs before any call to the host, so an unwritable datastore fails with
		// VMCREATE_DATASTORE_NOT_AVAILABLE before anything is asked.
		checkDatastore(vmDatastore, hostName);
		VirtualMachineConfigOption option = vmPropManager.getVirtualMachineConfigOptionForHost(target.computeResource, target.host);

		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setName(name);
		spec.setGuestId(cfg.getGuestId());
		spec.setVersion(cfg.getVersion());
		// A saved "vmx-19" on a host whose newest is "vmx-14" becomes "vmx-14" with bit 4 set. A
		// host version that cannot be read (0) never lowers the version.
		if (versionNumber(cfg.getVersion()) > versionNumber(option.getVersion()) && versionNumber(option.getVersion()) > 0) {
			log.warn("Hardware version " + cfg.getVersion() + " of VM " + name + " lowered to " + option.getVersion()
					+ " for host " + hostName);
			spec.setVersion(option.getVersion());
			codes[0] |= VMCREATE_VERSION_LOWERED;
		}
		spec.setFiles(vmPropManager.getVMFiles(vmPropManager.getDataStoreinBracket(vmDatastore)));
		// Without keepIdentity both uuids stay unset, and the server generates new ones.
		if (keepIdentity) {
			spec.setUuid(cfg.getUuid());
			spec.setInstanceUuid(cfg.getInstanceUuid());
		}
		spec.setNumCPUs(cfg.getHardware().getNumCPU());
		spec.setNumCoresPerSocket(cfg.getHardware().getNumCoresPerSocket());
		// The saved memory is an int, widened to the spec's long.
		spec.setMemoryMB((long) cfg.getHardware().getMemoryMB());
		if (vmConfigInfo != null) {
			if (vmConfigInfo.getNumCPU() > 0) {
				spec.setNumCPUs(vmConfigInfo.getNumCPU());
			}
			if (vmConfigInfo.getNumCoresPerSocket() > 0) {
				spec.setNumCoresPerSocket(vmConfigInfo.getNumCoresPerSocket());
			}
			if (vmConfigInfo.getMemoryMB() > 0) {
				spec.setMemoryMB(vmConfigInfo.getMemoryMB());
			}
		}
		spec.setFirmware(cfg.getFirmware());
		// The saved firmware field wins; otherwise the first "firmware" extraConfig entry with a
		// value gives it, and later ones are ignored.
		for (OptionValue o : cfg.getExtraConfig()) {
			if (spec.getFirmware() == null && "firmware".equals(o.getKey()) && o.getValue() != null) {
				spec.setFirmware(o.getValue().toString());
			}
		}
		if (!cfg.getCpuFeatureMask().isEmpty()) {
			spec.getCpuFeatureMask().addAll(vmPropManager.getCPUFeatureMask(cfg.getCpuFeatureMask()));
		}

		// Starts from the host's default devices. keys maps each saved device key to the key of
		// the device made for it.
		List<VirtualDevice> devices = defaultDevices(target);
		Map<Integer, Integer> keys = new HashMap<Integer, Integer>();
		// Controllers come first, so that the disk pass below can find their new keys in keys.
		for (VirtualDevice saved : cfg.getHardware().getDevice()) {
			// A saved controller matching a default device by class and key is not added again;
			// disks on it keep its key through isDefaultKey.
			if ((saved instanceof VirtualSCSIController || saved instanceof VirtualSATAController) && !isDefault(devices, saved)) {
				VirtualController controller = (VirtualController) newInstance(saved);
				// The bus number is kept so that the disks on the new controller sit at the same
				// bus and unit positions as before.
				controller.setBusNumber(((VirtualController) saved).getBusNumber());
				if (saved instanceof VirtualSCSIController) {
					((VirtualSCSIController) controller).setSharedBus(((VirtualSCSIController) saved).getSharedBus());
				}
				add(spec, devices, keys, saved, controller, null);
			}
		}
		ConfigTarget configTarget = null;
		for (VirtualDevice saved : cfg.getHardware().getDevice()) {
			if (saved instanceof VirtualDisk || saved instanceof VirtualCdrom) {
				// The new key of a recreated controller, the same key for a host default
				// controller (such as IDE), else null, and the device is skipped.
				Integer controllerKey = saved.getControllerKey() == null ? null
						: keys.containsKey(saved.getControllerKey()) ? keys.get(saved.getControllerKey())
								: isDefaultKey(devices, saved.getControllerKey()) ? saved.getControllerKey() : null;
				if (controllerKey == null) {
					log.warn("Device " + label(saved) + " of VM " + name + " is on controller " + saved.getControllerKey()
							+ ", which is not recreated; it is left out");
					continue;
				}
				// Disks are new, empty files (created with a CREATE file operation); CD/DVD drives
				// come back empty, not connected.
				VirtualDevice device = saved instanceof VirtualDisk
						? newDisk((VirtualDisk) saved, diskDatastore((VirtualDisk) saved, dataStore, diskList, datastoreList,
								toOriginal, useDatastoreList, hostName), codes)
						: newCdrom();
				device.setControllerKey(controllerKey);
				device.setUnitNumber(saved.getUnitNumber());
				add(spec, devices, keys, saved, device, saved instanceof VirtualDisk ? VirtualDeviceConfigSpecFileOperation.CREATE : null);
			} else if (saved instanceof VirtualEthernetCard) {
				// Fetched once, and only when the configuration has a network adapter.
				if (configTarget == null) {
					configTarget = vmPropManager.getConfigTargetForHost(target.computeResource, target.host);
				}
				VirtualEthernetCard savedNic = (VirtualEthernetCard) saved;
				String label = label(saved);
				// The list from setVMNetworkConfigInfoList wins; the one saved with the
				// configuration is the fallback for labels not in it.
				VMNetworkConfigInfo network = VMNetworkConfigInfoManager.findByLabel(label, vmNetworkConfigInfoList);
				if (network == null) {
					network = VMNetworkConfigInfoManager.findByLabel(label, vmNetworkConfigInfoListFromSession);
				}
				VirtualDeviceBackingInfo backing = networkBacking(configTarget, network);
				if (backing == null) {
					log.warn("The network of " + label + " of VM " + name + " is not on host " + hostName + "; the adapter is left out");
					codes[0] |= VMCREATE_NETWORK_NOT_FOUND;
					continue;
				}
				VirtualEthernetCard nic = (VirtualEthernetCard) newInstance(saved);
				nic.setBacking(backing);
				// A saved adapter without connect info is connected at power on; otherwise it
				// keeps its saved setting.
				nic.setConnectable(ReconfigVM.connectInfo(saved.getConnectable() == null || saved.getConnectable().isStartConnected()));
				// The MAC is kept only with keepIdentity and a saved MAC; otherwise the server
				// generates one.
				if (keepIdentity && savedNic.getMacAddress() != null) {
					nic.setAddressType("manual");
					nic.setMacAddress(savedNic.getMacAddress());
				} else {
					nic.setAddressType("generated");
				}
				nic.setControllerKey(saved.getControllerKey());
				nic.setUnitNumber(saved.getUnitNumber());
				add(spec, devices, keys, saved, nic, null);
			}
		}
		if (cfg.getBootOptions() != null && !cfg.getBootOptions().getBootOrder().isEmpty()) {
			VirtualMachineBootOptions bootOptions = new VirtualMachineBootOptions();
			for (VirtualMachineBootOptionsBootableDevice saved : cfg.getBootOptions().getBootOrder()) {
				// Only disks and adapters that were recreated keep their place in the boot order,
				// under their new keys; others are dropped.
				if (saved instanceof VirtualMachineBootOptionsBootableDiskDevice
						&& keys.containsKey(((VirtualMachineBootOptionsBootableDiskDevice) saved).getDeviceKey())) {
					VirtualMachineBootOptionsBootableDiskDevice disk = new VirtualMachineBootOptionsBootableDiskDevice();
					disk.setDeviceKey(keys.get(((VirtualMachineBootOptionsBootableDiskDevice) saved).getDeviceKey()));
					bootOptions.getBootOrder().add(disk);
				} else if (saved instanceof VirtualMachineBootOptionsBootableEthernetDevice
						&& keys.containsKey(((VirtualMachineBootOptionsBootableEthernetDevice) saved).getDeviceKey())) {
					VirtualMachineBootOptionsBootableEthernetDevice nic = new VirtualMachineBootOptionsBootableEthernetDevice();
					nic.setDeviceKey(keys.get(((VirtualMachineBootOptionsBootableEthernetDevice) saved).getDeviceKey()));
					bootOptions.getBootOrder().add(nic);
				} else if (saved instanceof VirtualMachineBootOptionsBootableCdromDevice) {
					// A CD/DVD boot entry names no device, so it is carried over as is.
					bootOptions.getBootOrder().add(new VirtualMachineBootOptionsBootableCdromDevice());
				}
			}
			spec.setBootOptions(bootOptions);
		}

		TaskInfo info = runCreateTask(target, spec);
		if (info.getState() != TaskInfoState.SUCCESS) {
			String error = info.getError() == null ? "Failure" : info.getError().getLocalizedMessage();
			// A DuplicateName fault means the folder already holds that name (-4); any other
			// failure is -5.
			throw new CreateFailure(info.getError() != null && info.getError().getFault() instanceof DuplicateName
					? VMCREATE_NAME_IN_USE : VMCREATE_FAILED, error);
		}
		return (ManagedObjectReference) info.getResult();
	}

	/** The datastore of a new disk in place of the saved one (see the class comment); checked against the host's mounts. */
	private String diskDatastore(VirtualDisk saved, String dataStore, String[] diskList, String[] datastoreList, boolean toOriginal,
			boolean useDatastoreList, String hostName) throws CreateFailure {
		// Only a file-backed disk has a file name; without one the datastore must come from
		// dataStore.
		String file = saved.getBacking() instanceof VirtualDeviceFileBackingInfo
				? ((VirtualDeviceFileBackingInfo) saved.getBacking()).getFileName() : null;
		String datastore = null;
		// When going back to the original, the list and dataStore are skipped and only the disk's
		// own path counts.
		if (!toOriginal) {
			if (useDatastoreList && file != null && diskList != null && datastoreList != null) {
				datastore = vmPropManager.getDataStoreFromMatchingPath(file, diskList, datastoreList);
			}
			if ((datastore == null || datastore.isEmpty()) && dataStore != null && !dataStore.isEmpty()) {
				datastore = dataStore;
			}
		}
		// The last choice is the disk's original datastore, taken from its file path.
		if ((datastore == null || datastore.isEmpty()) && file != null) {
			datastore = vmPropManager.getDataStoreFromPath(file);
		}
		// A disk without any datastore stops the whole creation with -1.
		if (datastore == null || datastore.isEmpty()) {
			throw new CreateFailure(VMCREATE_INVALID_CONFIG, "no datastore for disk " + label(saved));
		}
		// Every disk's datastore is checked, so one that is not writable fails the whole creation
		// with -3.
		checkDatastore(datastore, hostName);
		return datastore;
	}

	/**
	 * A new empty disk of the saved one's size and mode in the datastore, provisioned as the disk
	 * list says for the saved file (else as it was), but thin where the datastore takes only thin disks.
	 */
	private VirtualDisk newDisk(VirtualDisk saved, String datastore, long[] codes) {
		String file = saved.getBacking() instanceof VirtualDeviceFileBackingInfo
				? ((VirtualDeviceFileBackingInfo) saved.getBacking()).getFileName() : null;
		VirtualDiskFlatVer2BackingInfo savedFlat = saved.getBacking() instanceof VirtualDiskFlatVer2BackingInfo
				? (VirtualDiskFlatVer2BackingInfo) saved.getBacking() : null;
		Disk_Info provisioning = null;
		if (vmDiskInfoList != null && file != null) {
			for (Disk_Info info : vmDiskInfoList) {
				// Matches the file name ignoring case; the first matching entry wins.
				if (file.equalsIgnoreCase(info.getdiskURL())) {
					provisioning = info;
					break;
				}
			}
		}
		// Derived from the saved backing: thin first, then eagerly scrubbed, else lazy thick. A
		// backing that is not flat version 2 gives lazy thick.
		if (provisioning == null) {
			provisioning = new Disk_Info();
			provisioning.setDiskProvisioning(savedFlat == null ? VMwarePropertyManager.DISK_PROVISIONING_THICK_LAZY
					: Boolean.TRUE.equals(savedFlat.isThinProvisioned()) ? VMwarePropertyManager.DISK_PROVISIONING_THIN
							: Boolean.TRUE.equals(savedFlat.isEagerlyScrub()) ? VMwarePropertyManager.DISK_PROVISIONING_THICK_EAGER
									: VMwarePropertyManager.DISK_PROVISIONING_THICK_LAZY);
		}
		boolean thin = VMwarePropertyManager.isThinProvision(provisioning);
		boolean eager = VMwarePropertyManager.isEagerLyScrub(provisioning);
		// Eager zeroing is cleared too, since a thin disk is never eagerly zeroed; bit 2 records
		// the change.
		if (!thin && thinOnly(datastore)) {
			log.warn("Disk " + file + " is made thin: datastore " + datastore + " takes only thin disks");
			thin = true;
			eager = false;
			codes[0] |= VMCREATE_DISK_THIN;
		}
		VirtualDisk disk = newDisk(datastore, saved.getCapacityInKB(), thin, eager);
		// Replaces the "persistent" mode newDisk sets, so the saved mode (for example independent)
		// is kept.
		if (savedFlat != null && savedFlat.getDiskMode() != null) {
			((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).setDiskMode(savedFlat.getDiskMode());
		}
		return disk;
	}

	/** An empty CD/DVD drive, a client device not connected at power on. */
	private static VirtualCdrom newCdrom() {
		VirtualCdrom cdrom = new VirtualCdrom();
		cdrom.setBacking(ReconfigVM.cdromBacking(null));
		cdrom.setConnectable(ReconfigVM.connectInfo(false));
		return cdrom;
	}

	/** Adds a device in place of a saved one: a new key, which later devices and the boot order name for the saved key. */
	private static void add(VirtualMachineConfigSpec spec, List<VirtualDevice> devices, Map<Integer, Integer> keys,
			VirtualDevice saved, VirtualDevice device, VirtualDeviceConfigSpecFileOperation fileOperation) {
		// The saved key maps to the new one, so that disks on a controller and boot entries can
		// name the new key.
		device.setKey(ReconfigVM.newKey(devices));
		keys.put(saved.getKey(), device.getKey());
		ReconfigVM.addDevice(spec, devices, device, fileOperation);
	}

	/** A new device of the saved device's own class (the same adapter or controller type). */
	private static VirtualDevice newInstance(VirtualDevice saved) throws Exception {
		// Needs a no-argument constructor on the device's class.
		return saved.getClass().getDeclaredConstructor().newInstance();
	}

	/** Whether the host's default devices have a device of the saved one's class and key. */
	private static boolean isDefault(List<VirtualDevice> defaults, VirtualDevice saved) {
		for (VirtualDevice device : defaults) {
			// The class must match exactly; a subclass of the saved class does not count.
			if (device.getKey() == saved.getKey() && device.getClass() == saved.getClass()) {
				return true;
			}
		}
		return false;
	}

	/** Whether key is the key of one of the host's default devices (a positive key: not one of the new devices). */
	private static boolean isDefaultKey(List<VirtualDevice> devices, int key) {
		for (VirtualDevice device : devices) {
			if (device.getKey() == key && key > 0) {
				return true;
			}
		}
		return false;
	}

	private static String label(VirtualDevice device) {
		return device.getDeviceInfo() == null ? String.valueOf(device.getKey()) : device.getDeviceInfo().getLabel();
	}

	/** 14 for "vmx-14"; 0 when there is no such number. */
	private static int versionNumber(String version) {
		try {
			// "vmx-14" gives 14. Without a '-' the whole text is parsed ("14" gives 14); "vmx-" or
			// null give 0.
			return version == null ? 0 : Integer.parseInt(version.substring(version.indexOf('-') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The backing of the network that the entry names, on the host: a distributed port group by its
	 * key and switch uuid, or by its name and switch name, or a standard network (or a port group
	 * "<port group> (<switch>)") by its name. Null when the host does not have it.
	 */
	private static VirtualDeviceBackingInfo networkBacking(ConfigTarget configTarget, VMNetworkConfigInfo network) {
		if (network == null) {
			return null;
		}
		// Both key and switch uuid must be set; uplink port groups are never chosen.
		if (network.getPortgroupKey() != null && network.getSwitchUUID() != null) {
			for (DistributedVirtualPortgroupInfo pg : configTarget.getDistributedVirtualPortgroup()) {
				if (!pg.isUplinkPortgroup() && network.getPortgroupKey().equals(pg.getPortgroupKey())
						&& network.getSwitchUUID().equals(pg.getSwitchUuid())) {
					return ReconfigVM.distributedBacking(pg.getSwitchUuid(), pg.getPortgroupKey());
				}
			}
		}
		VirtualDeviceBackingInfo backing = null;
		if (network.getPortgroupName() != null && network.getSwitchName() != null) {
			// For example, port group "PG1" on switch "DS1" is looked up as "PG1 (DS1)".
			backing = ReconfigVM.networkBacking(configTarget, String.format("%s (%s)", network.getPortgroupName(), network.getSwitchName()));
		}
		// The device name is the last choice, tried only when the name formed above finds nothing.
		if (backing == null && network.getDeviceName() != null) {
			backing = ReconfigVM.networkBacking(configTarget, network.getDeviceName());
		}
		return backing;
	}

	/** The host's mount of the datastore; null when it has none or its mounts were not given. */
	private VMMRHostFileSystemMountInfo findMount(String datastore) {
		if (hostFileSystemMountInfo != null) {
			for (VMMRHostFileSystemMountInfo mount : hostFileSystemMountInfo) {
				// Names are compared exactly and case-sensitively; mounts without a volume are
				// passed over.
				if (mount.getVolume() != null && datastore.equals(mount.getVolume().getName())) {
					return mount;
				}
			}
		}
		return null;
	}

	/** Throws when the host's mounts were given and the datastore is not among them, mounted and writable. */
	private void checkDatastore(String datastore, String hostName) throws CreateFailure {
		// Without mount information there is nothing to check against, and every datastore is
		// accepted.
		if (hostFileSystemMountInfo == null || hostFileSystemMountInfo.isEmpty()) {
			return;
		}
		VMMRHostFileSystemMountInfo mount = findMount(datastore);
		// The access mode must be exactly "readWrite"; a read-only or unmounted datastore fails.
		if (mount == null || mount.getMountInfo() == null || !mount.getMountInfo().isMounted()
				|| !"readWrite".equals(mount.getMountInfo().getAccessMode())) {
			throw new CreateFailure(VMCREATE_DATASTORE_NOT_AVAILABLE, "datastore " + datastore + " is not mounted writable on host " + hostName);
		}
	}

	/** Whether the datastore takes only thin disks: NFS without hardware acceleration. */
	private boolean thinOnly(String datastore) {
		VMMRHostFileSystemMountInfo mount = findMount(datastore);
		// findMount only returns mounts with a volume. "NFS" or "nfs41" both match the prefix, and
		// only the exact text "vStorageSupported" lifts the limit.
		return mount != null && mount.getVolume().getType() != null && mount.getVolume().getType().toUpperCase().startsWith("NFS")
				&& !"vStorageSupported".equals(mount.getvStorageSupport());
	}

	// ---- a VM from parameters ----

	public CAVMDetails createVMwareVM(VMwarePropertyManager mgr, String vmName, long memoryMB, int cpuCount, String guestID,
			String vmVersion, String datastoreOfVM, String esxHost, String dcName, ArrayList<CAVirtualDisk> arcVirtualDisks,
			ArrayList<CAVirtualNICCard> arcvirtualNics, String resourcePool, Boolean isUEFI) throws Exception {
		// No boot device and no CD/DVD drive; marked as an ordinary, non-appliance VM.
		return createVMwareVM(mgr, vmName, memoryMB, cpuCount, guestID, vmVersion, datastoreOfVM, esxHost, dcName, arcVirtualDisks,
				arcvirtualNics, resourcePool, isUEFI, null, null, false, CAVMwareVirtualInfrastructureManager.NON_APPLIANCE_VM);
	}

	/** An appliance VM (vmType APPLIANCE_VM or STANDALONE_APPLIANCE_VM); disks, adapters and pool may be null. */
	public CAVMDetails createAppVMwareVM(VMwarePropertyManager mgr, String vmName, long memoryMB, int cpuCount, String guestID,
			String vmVersion, String datastoreOfVM, String esxHost, String dcName, ArrayList<CAVirtualDisk> arcVirtualDisks,
			ArrayList<CAVirtualNICCard> arcvirtualNics, String resourcePool, Boolean isUEFI, int vmType) throws Exception {
		return createVMwareVM(mgr, vmName, memoryMB, cpuCount, guestID, vmVersion, datastoreOfVM, esxHost, dcName, arcVirtualDisks,
				arcvirtualNics, resourcePool, isUEFI, null, null, true, vmType);
	}

	/**
	 * A new VM; isAppliance marks it as an appliance VM of type vmType (createAppVMwareVM does the
	 * same). The datacenter is the moref value dcName, or the one of datastoreOfVM when none is given.
	 */
	public CAVMDetails createVMwareVM(VMwarePropertyManager mgr, String vmName, long memoryMB, int cpuCount, String guestID,
			String vmVersion, String datastoreOfVM, String esxHost, String dcName, ArrayList<CAVirtualDisk> arcVirtualDisks,
			ArrayList<CAVirtualNICCard> arcvirtualNics, String resourcePool, Boolean isUEFI, BootDevice bootDevice,
			CAVirtualCDRom cdRom, boolean isAppliance, int vmType) throws Exception {
		// The manager stays in place after this call and is used by later calls on this object.
		vmPropManager = mgr;
		if (vmName == null || vmName.isEmpty() || datastoreOfVM == null || datastoreOfVM.isEmpty()) {
			log.error("Error: no name or no datastore for the new VM");
			return null;
		}
		String datacenter = dcName == null || dcName.isEmpty() ? vmPropManager.GetDatacenterNameEx(datastoreOfVM) : dcName;
		Target target = findTarget(datacenter, esxHost, resourcePool);
		if (target == null) {
			return null;
		}
		VirtualMachineConfigOption option = vmPropManager.getVirtualMachineConfigOptionForHost(target.computeResource, target.host);
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setName(vmName);
		spec.setGuestId(guestID);
		// Null leaves the choice to the server, which gives the host's newest version.
		spec.setVersion(vmVersion == null || vmVersion.isEmpty() ? null : vmVersion);
		spec.setNumCPUs(cpuCount);
		spec.setMemoryMB(memoryMB);
		spec.setFiles(vmPropManager.getVMFiles(vmPropManager.getDataStoreinBracket(datastoreOfVM)));
		if (Boolean.TRUE.equals(isUEFI)) {
			spec.setFirmware("efi");
		}
		if (isAppliance) {
			OptionValue marker = new OptionValue();
			marker.setKey(APPLIANCE_KEY);
			marker.setValue(String.valueOf(vmType));
			spec.getExtraConfig().add(marker);
		}

		List<VirtualDevice> devices = defaultDevices(target);
		ReconfigVM placer = new ReconfigVM();
		placer.VMreconfigInit(vmPropManager);
		List<VirtualDevice> disks = new ArrayList<VirtualDevice>();
		if (arcVirtualDisks != null) {
			for (CAVirtualDisk arcDisk : arcVirtualDisks) {
				// placeDevice asks the VM for the SCSI controller type when it has no SCSI
				// controller; the new VM gets the guest's recommended one here instead.
				if ((arcDisk.getControllerType() == null || arcDisk.getControllerType().equalsIgnoreCase("SCSI"))
						&& !hasSCSIController(devices)) {
					// Added only once: after it, hasSCSIController is true, and later SCSI disks
					// share this controller on bus 0.
					VirtualSCSIController controller = ReconfigVM.newSCSIController(ReconfigVM.recommendedSCSIController(option, guestID));
					controller.setSharedBus(VirtualSCSISharing.NO_SHARING);
					controller.setBusNumber(0);
					controller.setKey(ReconfigVM.newKey(devices));
					ReconfigVM.addDevice(spec, devices, controller, null);
				}
				// A disk without its own datastore goes with the VM's files.
				String datastore = arcDisk.getDatastoreName() == null || arcDisk.getDatastoreName().isEmpty() ? datastoreOfVM
						: arcDisk.getDatastoreName();
				Disk_Info provisioning = new Disk_Info();
				provisioning.setDiskProvisioning(arcDisk.getDiskProvisioning());
				VirtualDisk disk = newDisk(datastore, arcDisk.getSizeInKB(), VMwarePropertyManager.isThinProvision(provisioning),
						VMwarePropertyManager.isEagerLyScrub(provisioning));
				// A disk that cannot be placed ends the creation before any task runs, so nothing
				// is created on the server.
				if (!placer.placeDevice(null, devices, spec, arcDisk.getControllerType(), disk)) {
					return null;
				}
				// Kept in order, so the first disk given is the disk bootOptions boots from.
				ReconfigVM.addDevice(spec, devices, disk, VirtualDeviceConfigSpecFileOperation.CREATE);
				disks.add(disk);
			}
		}
		List<VirtualDevice> nics = new ArrayList<VirtualDevice>();
		if (arcvirtualNics != null && !arcvirtualNics.isEmpty()) {
			// Fetched once, and only when there are adapters.
			ConfigTarget configTarget = vmPropManager.getConfigTargetForHost(target.computeResource, target.host);
			for (CAVirtualNICCard arcNic : arcvirtualNics) {
				VirtualEthernetCard nic = ReconfigVM.newNic(arcNic.getadapterType());
				if (nic == null) {
					log.error("Error: unknown network adapter type " + arcNic.getadapterType());
					return null;
				}
				// A distributed backing is built from the given uuid and key without asking the
				// host; only a standard network can come back null.
				VirtualDeviceBackingInfo backing = arcNic.isVDSFlag()
						? ReconfigVM.distributedBacking(arcNic.getvdsSwitchuuid(), arcNic.getvdsPortgroupKey())
						: ReconfigVM.standardBacking(configTarget, arcNic.getNetworkName());
				if (backing == null) {
					log.error("Error: host " + esxHost + " has no network " + arcNic.getNetworkName());
					return null;
				}
				nic.setBacking(backing);
				// Every new adapter is connected at power on.
				nic.setConnectable(ReconfigVM.connectInfo(true));
				// "manual" in any case with a MAC keeps that MAC; anything else gets a generated
				// one, even when a MAC is given.
				if ("manual".equalsIgnoreCase(arcNic.getAddressType()) && arcNic.getMacAddress() != null) {
					nic.setAddressType("manual");
					nic.setMacAddress(arcNic.getMacAddress());
				} else {
					nic.setAddressType("generated");
				}
				nic.setKey(ReconfigVM.newKey(devices));
				ReconfigVM.addDevice(spec, devices, nic, null);
				nics.add(nic);
			}
		}
		VirtualDevice cdrom = null;
		if (cdRom != null) {
			// The drive is connected at power on only when an ISO path is given; otherwise it is
			// an empty drive.
			boolean hasIso = cdRom.getIsoPath() != null && !cdRom.getIsoPath().isEmpty();
			cdrom = new VirtualCdrom();
			cdrom.setBacking(ReconfigVM.cdromBacking(cdRom.getIsoPath()));
			cdrom.setConnectable(ReconfigVM.connectInfo(hasIso));
			// The CD/DVD drive always goes on an IDE controller.
			if (!placer.placeDevice(null, devices, spec, "IDE", cdrom)) {
				return null;
			}
			ReconfigVM.addDevice(spec, devices, cdrom, null);
		}
		if (bootDevice != null) {
			spec.setBootOptions(bootOptions(bootDevice, cdrom, disks, nics));
			// Asking to boot from a kind of device the VM does not get ends the creation with
			// null.
			if (spec.getBootOptions() == null) {
				log.error("Error: VM " + vmName + " gets no " + bootDevice + " to boot from");
				return null;
			}
		}

		TaskInfo info = runCreateTask(target, spec);
		// runCreateTask has already logged the error.
		if (info.getState() != TaskInfoState.SUCCESS) {
			return null;
		}
		CAVMDetails details = new CAVMDetails();
		// The instance uuid is read from the new VM, because the task result only gives its
		// reference.
		details.setUuid(vmPropManager.getProp((ManagedObjectReference) info.getResult(), "config.instanceUuid"));
		return details;
	}

	/** Boots from bootDevice first (the CD/DVD drive, the first disk or the first adapter), then the others; null without it. */
	private static VirtualMachineBootOptions bootOptions(BootDevice bootDevice, VirtualDevice cdrom, List<VirtualDevice> disks,
			List<VirtualDevice> nics) {
		VirtualMachineBootOptionsBootableDevice cdromBoot = cdrom == null ? null : new VirtualMachineBootOptionsBootableCdromDevice();
		VirtualMachineBootOptionsBootableDiskDevice diskBoot = null;
		if (!disks.isEmpty()) {
			diskBoot = new VirtualMachineBootOptionsBootableDiskDevice();
			diskBoot.setDeviceKey(disks.get(0).getKey());
		}
		VirtualMachineBootOptionsBootableEthernetDevice nicBoot = null;
		if (!nics.isEmpty()) {
			nicBoot = new VirtualMachineBootOptionsBootableEthernetDevice();
			nicBoot.setDeviceKey(nics.get(0).getKey());
		}
		// Any other BootDevice value, or no device of the asked kind, gives null.
		VirtualMachineBootOptionsBootableDevice first = bootDevice == BootDevice.CDROM ? cdromBoot
				: bootDevice == BootDevice.DISK ? diskBoot : bootDevice == BootDevice.NETWORK ? nicBoot : null;
		if (first == null) {
			return null;
		}
		VirtualMachineBootOptions options = new VirtualMachineBootOptions();
		options.getBootOrder().add(first);
		// The rest follow in the order CD/DVD, disk, adapter. NETWORK with a CD/DVD drive and a
		// disk gives adapter, CD/DVD, disk.
		for (VirtualMachineBootOptionsBootableDevice other : new VirtualMachineBootOptionsBootableDevice[] { cdromBoot, diskBoot, nicBoot }) {
			if (other != null && other != first) {
				options.getBootOrder().add(other);
			}
		}
		return options;
	}

	private static boolean hasSCSIController(List<VirtualDevice> devices) {
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualSCSIController) {
				return true;
			}
		}
		return false;
	}

	// ---- shared by both kinds of creation ----

	/**
	 * The datacenter with that moref value, its host of that name, the host's compute resource and
	 * the pool with the moref value resourcePool below it (its root pool when resourcePool is null or
	 * empty, or not found). Null when the datacenter, the host or the compute resource is not found.
	 */
	private Target findTarget(String datacenter, String hostName, String resourcePool) throws Exception {
		ManagedObjectReference dcmor = null;
		// The datacenter is matched by moref value, not by name.
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if (dcMors != null && datacenter != null) {
			for (ManagedObjectReference mor : dcMors) {
				if (mor.getValue().contentEquals(datacenter)) {
					dcmor = mor;
					break;
				}
			}
		}
		if (dcmor == null) {
			log.error("Error: datacenter " + datacenter + " not found");
			return null;
		}
		Target target = new Target();
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		target.host = vmPropManager.getHost(hfmor, hostName);
		if (target.host == null) {
			log.error("Error: host " + hostName + " not found in datacenter " + datacenter);
			return null;
		}
		target.computeResource = vmPropManager.getCRMor(target.host, hfmor);
		if (target.computeResource == null) {
			log.error("Error: no compute resource found for host " + hostName);
			return null;
		}
		// The compute resource's root pool; a named pool is searched only below it.
		target.pool = vmPropManager.getMoRefProp(target.computeResource, "resourcePool");
		if (resourcePool != null && !resourcePool.isEmpty()) {
			ManagedObjectReference found = null;
			ArrayList<ManagedObjectReference> pools = vmPropManager.getDecendentMoRefs(target.pool, "ResourcePool");
			if (pools != null) {
				for (ManagedObjectReference pool : pools) {
					// Matched by exact moref value, not by pool name.
					if (pool.getValue().contentEquals(resourcePool)) {
						found = pool;
						break;
					}
				}
			}
			if (found != null) {
				target.pool = found;
			} else {
				log.warn("Resource pool " + resourcePool + " not found on host " + hostName + "; the root pool is used");
			}
		}
		target.vmFolder = vmPropManager.getVMFolder(dcmor);
		return target;
	}

	/** The host's default devices (the devices a new VM has without asking), as the list new keys are chosen against. */
	private List<VirtualDevice> defaultDevices(Target target) {
		List<VirtualDevice> defaults = vmPropManager.getDefaultDevices(target.computeResource, target.host);
		// A copy, so that devices added while building the spec never reach the list the manager
		// returned.
		return defaults == null ? new ArrayList<VirtualDevice>() : new ArrayList<VirtualDevice>(defaults);
	}

	/** A new disk file of that size in the datastore (the server names it after the VM, in its folder). */
	private VirtualDisk newDisk(String datastore, long sizeInKB, boolean thin, boolean eager) {
		VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
		backing.setFileName(vmPropManager.getDataStoreinBracket(datastore));
		backing.setDiskMode("persistent");
		backing.setThinProvisioned(thin);
		backing.setEagerlyScrub(eager);
		VirtualDisk disk = new VirtualDisk();
		disk.setBacking(backing);
		disk.setCapacityInKB(sizeInKB);
		return disk;
	}

	/** Runs CreateVM_Task and waits for it: its info, with the new VM as result or the error. */
	private TaskInfo runCreateTask(Target target, VirtualMachineConfigSpec spec) throws Exception {
		// The VM goes into the datacenter's VM folder, in the chosen pool, on the chosen host.
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().createVMTask(target.vmFolder, spec, target.pool, target.host);
		TaskInfo info = vmPropManager.getTaskInfoObject(taskMor);
		if (info.getState() == TaskInfoState.SUCCESS) {
			log.debug("Created VM " + spec.getName() + ": " + ((ManagedObjectReference) info.getResult()).getValue());
		} else {
			log.error("Error: failed to create VM " + spec.getName() + ": "
					+ (info.getError() == null ? "Failure" : info.getError().getLocalizedMessage()));
		}
		return info;
	}

	// ---- snapshots ----

	/** The VM's snapshots, moref value to name; null without snapshots. */
	public Map<String, String> listVMSnapshots(VMwarePropertyManager mgr, String vmname, String vmUUID) throws Exception {
		ManagedObjectReference vmMor = findVM(mgr, vmname, vmUUID);
		// Null also when the VM is not found.
		return vmMor == null ? null : snapshotManager(mgr).getVMSnapshotList(vmMor);
	}

	/** The VM's snapshots, description to name; null without snapshots. */
	public Map<String, String> listVMSnapshotswithGUID(VMwarePropertyManager mgr, String vmname, String vmUUID) throws Exception {
		ManagedObjectReference vmMor = findVM(mgr, vmname, vmUUID);
		return vmMor == null ? null : snapshotManager(mgr).getVMSnapshotListwithGUID(vmMor);
	}

	public Map<String, String> listVMSnapshotsByMoref(VMwarePropertyManager mgr, String vmname, ManagedObjectReference vmMor)
			throws Exception {
		if (vmMor == null) {
			log.error("Error: no VM reference for VM " + vmname);
			return null;
		}
		return snapshotManager(mgr).getVMSnapshotList(vmMor);
	}

	/** The moref value of the parent of the snapshot with moref value snapshotName; null for a root snapshot. */
	public String getParentSnapshot(VMwarePropertyManager mgr, String vmname, String vmUUID, String snapshotName) throws Exception {
		ManagedObjectReference vmMor = findVM(mgr, vmname, vmUUID);
		return vmMor == null ? null : snapshotManager(mgr).getParentSnapshot(vmMor, snapshotName);
	}

	private ManagedObjectReference findVM(VMwarePropertyManager mgr, String vmname, String vmUuid) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);
		if (vmMor == null) {
			log.error("Error: unable to find VM " + vmname + " with instance uuid " + vmUuid);
		}
		return vmMor;
	}

	private static SnapshotManager snapshotManager(VMwarePropertyManager mgr) throws Exception {
		// A new SnapshotManager for each call, bound to the given manager.
		SnapshotManager snapshotManager = new SnapshotManager();
		snapshotManager.snapshotManagerInit(mgr);
		return snapshotManager;
	}
}
