package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.BootDevice;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualCDRom;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualDisk;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualE1000E;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineBootOptionsBootableCdromDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDiskDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableEthernetDevice;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineNetworkInfo;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSerialPortFileBackingInfo;
import com.vmware.vim25.VirtualVmxnet2;
import com.vmware.vim25.VirtualVmxnet3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reconfigures a VM with ReconfigVM_Task (ConsolidateVMDisks_Task for consolidateVMSnapshot):
 * change tracking, disk UUIDs, the instance uuid, disks, network adapters, CPUs, memory, the CD/DVD
 * drive, the boot order, a serial port and extraConfig parameters. The methods that take a
 * VMwarePropertyManager work through it and keep it; the others use the one VMreconfigInit gave.
 * A VM is found by instance uuid, or by name when no uuid is given.
 *
 * Results: a String result is "Success" (the text getTaskError gives for a task that succeeded)
 * when the server has made the change, and null when nothing was changed: the VM, the device or
 * the network was not found, or the server refused the change (its error is logged). The boolean
 * results are true and false in the same cases, enableChangeTracking(String, String) gives 1 and
 * 0, reconfigureVMDisks the VM's disk files afterwards or null, addVirtualDisk the new disk's
 * Disk_Info or null. removeVirtualNic throws instead of returning null, because the facade's
 * removeAllVirtualNics repeats it until the VM has no adapter left and ignores its result.
 */
public class ReconfigVM {
	private static Logger log = Logger.getLogger(ReconfigVM.class);
	/**
	 * Must equal the text getTaskError gives for a task that succeeded.
	 */
	private static final String SUCCESS = "Success";
	/**
	 * Every method that takes a manager replaces this field. Methods without one use whichever
	 * manager was set last.
	 */
	private VMwarePropertyManager vmPropManager = null;

	public void VMreconfigInit(VMwarePropertyManager vmpropManager) {
		vmPropManager = vmpropManager;
	}

	// ---- change tracking, disk UUIDs, instance uuid, consolidation ----

	/**
	 * Turns change block tracking on: 1 when the VM was reconfigured, 0 otherwise.
	 */
	public int enableChangeTracking(String vmname, String vmUuid) throws Exception {
		ManagedObjectReference vmMor = findVM(vmname, vmUuid);
		if (vmMor == null) {
			return 0;
		}
		return enableChangeTracking(vmMor) ? 1 : 0;
	}

	public boolean enableChangeTracking(ManagedObjectReference vmMor) throws Exception {
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setChangeTrackingEnabled(true);
		return reconfigure(vmMor, spec, "enable change tracking") != null;
	}

	public boolean disableChangeTracking(String vmname, String vmUuid) throws Exception {
		ManagedObjectReference vmMor = findVM(vmname, vmUuid);
		if (vmMor == null) {
			return false;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setChangeTrackingEnabled(false);
		return reconfigure(vmMor, spec, "disable change tracking") != null;
	}

	/**
	 * Sets disk.EnableUUID = TRUE, so that the guest sees its disks' UUIDs.
	 */
	public boolean enableDiskUUIDForVM(String vmname, String vmUuid) throws Exception {
		ManagedObjectReference vmMor = findVM(vmname, vmUuid);
		if (vmMor == null) {
			return false;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.getExtraConfig().add(option("disk.EnableUUID", "TRUE"));
		return reconfigure(vmMor, spec, "enable disk UUID") != null;
	}

	/**
	 * Gives the VM found by its current instance uuid (and name) the new instance uuid.
	 */
	public boolean setInstanceUUID(String vmName, String currInstanceUUID, String newInstUUID) throws Exception {
		// currInstanceUUID finds the VM; the name only helps when no uuid is given.
		ManagedObjectReference vmMor = findVM(vmName, currInstanceUUID);
		if (vmMor == null) {
			return false;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setInstanceUuid(newInstUUID);
		return reconfigure(vmMor, spec, "set instance uuid " + newInstUUID) != null;
	}

	/**
	 * Consolidates the disks of the VM with that instance uuid.
	 */
	public boolean consolidateVMSnapshot(String vmInstanceUuid) throws Exception {
		// Found by instance uuid alone, with no name.
		ManagedObjectReference vmMor = findVM(null, vmInstanceUuid);
		if (vmMor == null) {
			return false;
		}
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().consolidateVMDisksTask(vmMor);
		return SUCCESS.equals(waitTask(taskMor, "consolidate disks of VM " + vmInstanceUuid));
	}

	// ---- disks ----

	/**
	 * Makes the VM's disks, in device key order, use the given files: a disk whose file differs is
	 * pointed at its new file, files beyond the VM's disks are attached as new disks on the
	 * controller type of its last disk, and disks beyond the list are detached (their files stay).
	 * Returns the VM's disk files afterwards, or null.
	 */
	public ArrayList<String> reconfigureVMDisks(VMwarePropertyManager mgr, String vmname, String vmUUID, String esxHost,
			ArrayList<String> diskURL) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, vmUUID);
		if (vmMor == null || diskURL == null) {
			return null;
		}
		List<VirtualDevice> devices = getDevices(vmMor);
		List<VirtualDisk> disks = getDisks(devices);
		// The controller type comes from the VM's last disk in key order. A VM with no disk gives
		// null, and placeDevice then uses SCSI.
		String controllerType = disks.isEmpty() ? null : controllerType(findDevice(devices, disks.get(disks.size() - 1).getControllerKey()));
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		for (int i = 0; i < diskURL.size(); i++) {
			if (i < disks.size()) {
				VirtualDisk disk = disks.get(i);
				VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();
				if (!diskURL.get(i).equals(backing.getFileName())) {
					// The disk object from the device list is edited in place and sent back with
					// its own key. The datastore is cleared so that it cannot contradict the new
					// file name.
					backing.setFileName(diskURL.get(i));
					backing.setDatastore(null);
					spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.EDIT, null, disk));
				}
			} else {
				// Each new disk is placed before the next one. addDevice puts it in devices, so
				// the following disk gets another unit and a lower key.
				VirtualDisk disk = existingDisk(diskURL.get(i), "persistent");
				if (!placeDevice(vmMor, devices, spec, controllerType, disk)) {
					return null;
				}
				addDevice(spec, devices, disk, null);
			}
		}
		// These removals carry no file operation, so the detached disks' files stay.
		for (int i = diskURL.size(); i < disks.size(); i++) {
			spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.REMOVE, null, disks.get(i)));
		}
		// When every file already matches, the server is not called. The current files are still
		// returned.
		if (!spec.getDeviceChange().isEmpty() && reconfigure(vmMor, spec, "set the disks of VM " + vmname) == null) {
			return null;
		}
		return vmPropManager.getVMDiskUrls(vmMor);
	}

	/**
	 * Creates a new disk file in the disk's datastore (the one of the VM's configuration file when
	 * none is given) and adds it on a controller of the disk's type. Returns its Disk_Info, or null.
	 */
	public Disk_Info addVirtualDisk(VMwarePropertyManager mgr, String vmName, String uuid, String esxHost,
			CAVirtualDisk arcVirtualDisk) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmName, uuid);
		if (vmMor == null) {
			return null;
		}
		List<VirtualDevice> devices = getDevices(vmMor);
		// The new disk is recognised afterwards as the one whose key is not among these.
		List<Integer> oldKeys = new ArrayList<Integer>();
		for (VirtualDisk d : getDisks(devices)) {
			oldKeys.add(d.getKey());
		}
		String datastore = arcVirtualDisk.getDatastoreName();
		if (datastore == null || datastore.isEmpty()) {
			// Without a datastore name, the disk goes to the datastore of the VM's configuration
			// file.
			datastore = vmPropManager.getDataStoreFromPath(vmPropManager.getProp(vmMor, "config.files.vmPathName"));
		}
		// This Disk_Info only carries the provisioning to isThinProvision and isEagerLyScrub.
		Disk_Info provisioning = new Disk_Info();
		provisioning.setDiskProvisioning(arcVirtualDisk.getDiskProvisioning());
		VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
		// Only the datastore is named: the server names the file after the VM, in its folder.
		backing.setFileName(vmPropManager.getDataStoreinBracket(datastore));
		backing.setDiskMode("persistent");
		backing.setThinProvisioned(VMwarePropertyManager.isThinProvision(provisioning));
		backing.setEagerlyScrub(VMwarePropertyManager.isEagerLyScrub(provisioning));
		VirtualDisk disk = new VirtualDisk();
		disk.setBacking(backing);
		disk.setCapacityInKB(arcVirtualDisk.getSizeInKB());
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		if (!placeDevice(vmMor, devices, spec, arcVirtualDisk.getControllerType(), disk)) {
			return null;
		}
		addDevice(spec, devices, disk, VirtualDeviceConfigSpecFileOperation.CREATE);
		if (reconfigure(vmMor, spec, "add a disk of " + arcVirtualDisk.getSizeInKB() + " KB to VM " + vmName) == null) {
			return null;
		}
		ArrayList<Disk_Info> diskInfos = vmPropManager.getVMDiskInfo(vmMor);
		if (diskInfos != null) {
			for (Disk_Info info : diskInfos) {
				if (!oldKeys.contains(info.getDiskDeviceKey())) {
					// Size and provisioning are set from the request, not read back from the
					// server.
					info.setSizeinKB(arcVirtualDisk.getSizeInKB());
					info.setDiskProvisioning(arcVirtualDisk.getDiskProvisioning());
					return info;
				}
			}
		}
		log.error("Error: the new disk of VM " + vmName + " was not found");
		return null;
	}

	/**
	 * Removes the disk that uses the file diskURL and deletes the file.
	 */
	public String removeVirtualDisk(VMwarePropertyManager mgr, String vmname, String uuid, String diskURL) throws Exception {
		vmPropManager = mgr;
		return removeDisk(vmname, uuid, diskURL, VirtualDeviceConfigSpecFileOperation.DESTROY);
	}

	/**
	 * Removes the disk that uses the file diskURL; the file stays.
	 */
	public String detachVirtualDisk(VMwarePropertyManager mgr, String vmname, String uuid, String diskURL) throws Exception {
		vmPropManager = mgr;
		return removeDisk(vmname, uuid, diskURL, null);
	}

	/**
	 * Removes a disk of another VM that attachVirtualDiskToAppliance had attached to the appliance;
	 * the file stays. Null when the appliance does not have that disk.
	 */
	public String detachVirtualDiskFromAppliance(VMwarePropertyManager mgr, String vmname, String uuid, String diskURL)
			throws Exception {
		vmPropManager = mgr;
		return removeDisk(vmname, uuid, diskURL, null);
	}

	/**
	 * Adds the existing disk file diskURL on a controller of the given type ("SCSI", "IDE" or
	 * "SATA"), adding a SCSI or SATA controller when the VM has no free one.
	 */
	public String attachVirtualDisk(VMwarePropertyManager mgr, String vmname, String uuid, String diskURL,
			String controllerType, String esxHost) throws Exception {
		vmPropManager = mgr;
		return attachDisk(vmname, uuid, diskURL, controllerType, "persistent");
	}

	/**
	 * Adds another VM's disk file diskURL to the appliance on a controller of type diskType, as
	 * attachVirtualDisk does, but in independent non-persistent mode: what the appliance writes
	 * is discarded and the file stays as it was.
	 */
	public String attachVirtualDiskToAppliance(VMwarePropertyManager mgr, String vmname, String uuid, String diskURL,
			String esxHost, String diskType) throws Exception {
		vmPropManager = mgr;
		return attachDisk(vmname, uuid, diskURL, diskType, "independent_nonpersistent");
	}

	private String removeDisk(String vmname, String uuid, String diskURL, VirtualDeviceConfigSpecFileOperation fileOperation)
			throws Exception {
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return null;
		}
		VirtualDisk disk = findDisk(getDevices(vmMor), diskURL);
		if (disk == null) {
			log.error("Error: VM " + vmname + " has no disk " + diskURL);
			return null;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.REMOVE, fileOperation, disk));
		// A null fileOperation only detaches the disk. DESTROY also deletes its file.
		return reconfigure(vmMor, spec, (fileOperation == null ? "detach disk " : "remove disk ") + diskURL + " of VM " + vmname);
	}

	private String attachDisk(String vmname, String uuid, String diskURL, String controllerType, String diskMode)
			throws Exception {
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return null;
		}
		List<VirtualDevice> devices = getDevices(vmMor);
		VirtualDisk disk = existingDisk(diskURL, diskMode);
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		if (!placeDevice(vmMor, devices, spec, controllerType, disk)) {
			return null;
		}
		addDevice(spec, devices, disk, null);
		return reconfigure(vmMor, spec, "attach disk " + diskURL + " to VM " + vmname);
	}

	/** A disk for an existing file; the server reads its capacity from the file. */
	private static VirtualDisk existingDisk(String diskURL, String diskMode) {
		VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
		backing.setFileName(diskURL);
		backing.setDiskMode(diskMode);
		VirtualDisk disk = new VirtualDisk();
		disk.setBacking(backing);
		return disk;
	}

	// ---- network adapters ----

	/**
	 * Connects the adapter labelled nicLabel to the network NWName: a standard network of the VM's
	 * host, or a distributed port group named "<port group> (<switch>)".
	 */
	public String reconfigureVMNics(VMwarePropertyManager mgr, String vmname, String vmUUID, String esxHost, String nicLabel,
			String NWName) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, vmUUID);
		if (vmMor == null) {
			return null;
		}
		VirtualEthernetCard nic = findNic(getDevices(vmMor), nicLabel);
		if (nic == null) {
			log.error("Error: VM " + vmname + " has no network adapter " + nicLabel);
			return null;
		}
		// Port groups are matched first. A standard network is used only when no port group has
		// that formatted name.
		VirtualDeviceBackingInfo backing = networkBacking(getConfigTarget(vmMor), NWName);
		if (backing == null) {
			log.error("Error: the host of VM " + vmname + " has no network " + NWName);
			return null;
		}
		nic.setBacking(backing);
		// The adapter is connected now and also at every power on.
		nic.setConnectable(connectInfo(true));
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.EDIT, null, nic));
		return reconfigure(vmMor, spec, "connect " + nicLabel + " of VM " + vmname + " to " + NWName);
	}

	/**
	 * Adds a network adapter of the card's type (E1000, E1000E, Flexible, VMXNET2 or VMXNET3): on
	 * the distributed port group the card names when its VDS flag is set, else on the standard
	 * network of its network name. A "manual" address type keeps the card's MAC address; otherwise
	 * the server generates one.
	 */
	public String addVirtualNic(VMwarePropertyManager mgr, String vmname, String uuid, String esxHost,
			CAVirtualNICCard arcvirtualNic) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return null;
		}
		VirtualEthernetCard nic = newNic(arcvirtualNic.getadapterType());
		if (nic == null) {
			log.error("Error: unknown network adapter type " + arcvirtualNic.getadapterType());
			return null;
		}
		VirtualDeviceBackingInfo backing = null;
		if (arcvirtualNic.isVDSFlag()) {
			backing = distributedBacking(arcvirtualNic.getvdsSwitchuuid(), arcvirtualNic.getvdsPortgroupKey());
		} else {
			backing = standardBacking(getConfigTarget(vmMor), arcvirtualNic.getNetworkName());
		}
		if (backing == null) {
			// The logged name is the standard network name, even when the card asked for a
			// distributed port group.
			log.error("Error: the host of VM " + vmname + " has no network " + arcvirtualNic.getNetworkName());
			return null;
		}
		nic.setBacking(backing);
		nic.setConnectable(connectInfo(true));
		// "manual" is honoured only with a MAC address. Without one, the server generates the
		// address.
		if ("manual".equalsIgnoreCase(arcvirtualNic.getAddressType()) && arcvirtualNic.getMacAddress() != null) {
			nic.setAddressType("manual");
			nic.setMacAddress(arcvirtualNic.getMacAddress());
		} else {
			nic.setAddressType("generated");
		}
		List<VirtualDevice> devices = getDevices(vmMor);
		// Network adapters and serial ports are not put on a controller; they only need a new
		// negative key.
		nic.setKey(newKey(devices));
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		addDevice(spec, devices, nic, null);
		return reconfigure(vmMor, spec, "add a network adapter on " + arcvirtualNic.getNetworkName() + " to VM " + vmname);
	}

	/**
	 * Removes the adapter labelled nicLabel. Throws when it cannot: the VM or the adapter is not
	 * found, or the server refuses.
	 */
	public String removeVirtualNic(VMwarePropertyManager mgr, String vmname, String uuid, String esxHost, String nicLabel)
			throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			throw new Exception("unable to get Vm  mor for VM " + vmname);
		}
		VirtualEthernetCard nic = findNic(getDevices(vmMor), nicLabel);
		if (nic == null) {
			log.error("Error: VM " + vmname + " has no network adapter " + nicLabel);
			throw new Exception("VM " + vmname + " has no network adapter " + nicLabel);
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.REMOVE, null, nic));
		// runReconfigTask is used instead of reconfigure so that the server's error text reaches
		// the exception.
		String result = runReconfigTask(vmMor, spec, "remove " + nicLabel + " of VM " + vmname);
		if (!SUCCESS.equals(result)) {
			throw new Exception("Cannot remove " + nicLabel + " of VM " + vmname + ": " + result);
		}
		return result;
	}

	/**
	 * Removes every adapter on the network networkName (a distributed port group as "<port group>
	 * (<switch>)"). Null when the VM has none there.
	 */
	public String removeVirtualNicByNetworkName(VMwarePropertyManager mgr, String vmname, String uuid, String esxHost,
			String networkName) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return null;
		}
		ConfigTarget target = getConfigTarget(vmMor);
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		for (VirtualDevice device : getDevices(vmMor)) {
			// A null networkName matches no adapter. All matching adapters are removed in one
			// task.
			if (device instanceof VirtualEthernetCard && networkName != null && networkName.equals(networkName(target, device))) {
				spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.REMOVE, null, device));
			}
		}
		if (spec.getDeviceChange().isEmpty()) {
			log.error("Error: VM " + vmname + " has no network adapter on " + networkName);
			return null;
		}
		return reconfigure(vmMor, spec, "remove the network adapters on " + networkName + " of VM " + vmname);
	}

	/**
	 * Matching is case-insensitive. A null or unknown type gives null.
	 */
	static VirtualEthernetCard newNic(String adapterType) {
		if (adapterType == null) {
			return null;
		} else if (adapterType.equalsIgnoreCase("E1000")) {
			return new VirtualE1000();
		} else if (adapterType.equalsIgnoreCase("E1000E")) {
			return new VirtualE1000E();
		} else if (adapterType.equalsIgnoreCase("Flexible")) {
			return new VirtualPCNet32();
		} else if (adapterType.equalsIgnoreCase("VMXNET2")) {
			return new VirtualVmxnet2();
		} else if (adapterType.equalsIgnoreCase("VMXNET3")) {
			return new VirtualVmxnet3();
		}
		return null;
	}

	private ConfigTarget getConfigTarget(ManagedObjectReference vmMor) throws Exception {
		ManagedObjectReference hostMor = vmPropManager.getMoRefProp(vmMor, "runtime.host");
		// The host's parent is its compute resource, which is asked for the config target of this
		// host.
		ManagedObjectReference crMor = vmPropManager.getMoRefProp(hostMor, "parent");
		return vmPropManager.getConfigTargetForHost(crMor, hostMor);
	}

	/** The backing for the host's standard network of that name, or null. */
	static VirtualDeviceBackingInfo standardBacking(ConfigTarget target, String networkName) {
		for (VirtualMachineNetworkInfo info : target.getNetwork()) {
			// The network name is compared case-sensitively. Entries without a network are
			// skipped, and a null name matches nothing.
			if (info.getNetwork() != null && info.getNetwork().getName().equals(networkName)) {
				VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
				backing.setDeviceName(networkName);
				backing.setNetwork(info.getNetwork().getNetwork());
				return backing;
			}
		}
		return null;
	}

	/**
	 * The switch and port group are not checked against the host here; the server decides when the
	 * spec is applied.
	 */
	static VirtualDeviceBackingInfo distributedBacking(String switchUuid, String portgroupKey) {
		if (switchUuid == null || portgroupKey == null) {
			return null;
		}
		DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
		port.setSwitchUuid(switchUuid);
		port.setPortgroupKey(portgroupKey);
		VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
		backing.setPort(port);
		return backing;
	}

	/** The backing for a port group "<port group> (<switch>)" or else a standard network; or null. */
	static VirtualDeviceBackingInfo networkBacking(ConfigTarget target, String networkName) {
		for (DistributedVirtualPortgroupInfo pg : target.getDistributedVirtualPortgroup()) {
			// Uplink port groups are skipped. Port group "VM Network" on switch "dvs1" matches the
			// name "VM Network (dvs1)".
			if (!pg.isUplinkPortgroup() && String.format("%s (%s)", pg.getPortgroupName(), pg.getSwitchName()).equals(networkName)) {
				return distributedBacking(pg.getSwitchUuid(), pg.getPortgroupKey());
			}
		}
		return standardBacking(target, networkName);
	}

	/** The name of an adapter's network, a distributed port group as "<port group> (<switch>)". */
	private String networkName(ConfigTarget target, VirtualDevice nic) {
		// Backings of other kinds, and port groups the host does not list, give null.
		if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
			return ((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).getDeviceName();
		}
		if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
			DistributedVirtualSwitchPortConnection port = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking()).getPort();
			for (DistributedVirtualPortgroupInfo pg : target.getDistributedVirtualPortgroup()) {
				if (pg.getPortgroupKey().equals(port.getPortgroupKey()) && pg.getSwitchUuid().equals(port.getSwitchUuid())) {
					return String.format("%s (%s)", pg.getPortgroupName(), pg.getSwitchName());
				}
			}
		}
		return null;
	}

	// ---- CPUs, memory, CD/DVD drive, boot order, serial port, extraConfig ----

	public String reconfigVMCPU(VMwarePropertyManager mgr, String vmname, String uuid, int cpuCount) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return null;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setNumCPUs(cpuCount);
		return reconfigure(vmMor, spec, "set " + cpuCount + " CPUs for VM " + vmname);
	}

	public String reconfigVMMem(VMwarePropertyManager mgr, String vmname, String uuid, long memMB) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return null;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setMemoryMB(memMB);
		return reconfigure(vmMor, spec, "set " + memMB + " MB of memory for VM " + vmname);
	}

	/**
	 * Gives the VM's CD/DVD drive the ISO image of cdRom, connected at power on, or, without one,
	 * makes it an empty client device. A VM without a drive gets one on an IDE controller.
	 */
	public String reconfigVMCDRom(VMwarePropertyManager mgr, String vmName, String vmUUID, CAVirtualCDRom cdRom)
			throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmName, vmUUID);
		if (vmMor == null) {
			return null;
		}
		String iso = cdRom == null ? null : cdRom.getIsoPath();
		boolean hasIso = iso != null && !iso.isEmpty();
		VirtualDeviceBackingInfo backing = cdromBacking(iso);
		List<VirtualDevice> devices = getDevices(vmMor);
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		// Only the first CD/DVD drive is changed.
		VirtualDevice cdrom = findDeviceOfType(devices, "VirtualCdrom");
		if (cdrom != null) {
			cdrom.setBacking(backing);
			// Connected only when an ISO is given; the empty client device is left disconnected.
			cdrom.setConnectable(connectInfo(hasIso));
			spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.EDIT, null, cdrom));
		} else {
			cdrom = new VirtualCdrom();
			cdrom.setBacking(backing);
			cdrom.setConnectable(connectInfo(hasIso));
			// IDE controllers are never added, so this fails when both units of every IDE
			// controller are taken.
			if (!placeDevice(vmMor, devices, spec, "IDE", cdrom)) {
				return null;
			}
			addDevice(spec, devices, cdrom, null);
		}
		return reconfigure(vmMor, spec, "set the CD/DVD drive of VM " + vmName + " to " + (hasIso ? iso : "a client device"));
	}

	/** The ISO image iso for a CD/DVD drive or, when iso is null or empty, an empty client device. */
	static VirtualDeviceBackingInfo cdromBacking(String iso) {
		if (iso != null && !iso.isEmpty()) {
			VirtualCdromIsoBackingInfo isoBacking = new VirtualCdromIsoBackingInfo();
			isoBacking.setFileName(iso);
			return isoBacking;
		}
		VirtualCdromRemotePassthroughBackingInfo clientBacking = new VirtualCdromRemotePassthroughBackingInfo();
		// An empty device name means no particular client device.
		clientBacking.setDeviceName("");
		return clientBacking;
	}

	/**
	 * Makes the VM boot from bootDevice first (its CD/DVD drive, first disk or first network
	 * adapter), then from the others of these that it has. False when it lacks that device.
	 */
	public boolean reconfigVMBootOrder(VMwarePropertyManager mgr, String vmname, String vmUuid, BootDevice bootDevice)
			throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, vmUuid);
		if (vmMor == null) {
			return false;
		}
		List<VirtualDevice> devices = getDevices(vmMor);
		VirtualMachineBootOptionsBootableDevice cdrom = null;
		if (findDeviceOfType(devices, "VirtualCdrom") != null) {
			cdrom = new VirtualMachineBootOptionsBootableCdromDevice();
		}
		VirtualMachineBootOptionsBootableDiskDevice disk = null;
		List<VirtualDisk> disks = getDisks(devices);
		if (!disks.isEmpty()) {
			disk = new VirtualMachineBootOptionsBootableDiskDevice();
			// The first disk in key order.
			disk.setDeviceKey(disks.get(0).getKey());
		}
		VirtualMachineBootOptionsBootableEthernetDevice nic = null;
		for (VirtualDevice device : devices) {
			// The adapter with the lowest key.
			if (device instanceof VirtualEthernetCard && (nic == null || device.getKey() < nic.getDeviceKey())) {
				nic = new VirtualMachineBootOptionsBootableEthernetDevice();
				nic.setDeviceKey(device.getKey());
			}
		}
		VirtualMachineBootOptionsBootableDevice first = bootDevice == BootDevice.CDROM ? cdrom
				: bootDevice == BootDevice.DISK ? disk : bootDevice == BootDevice.NETWORK ? nic : null;
		if (first == null) {
			log.error("Error: VM " + vmname + " has no " + bootDevice + " to boot from");
			return false;
		}
		VirtualMachineBootOptions options = new VirtualMachineBootOptions();
		options.getBootOrder().add(first);
		// After the first device, the others follow in the order CD/DVD, disk, network. DISK with
		// all three gives disk, CD/DVD, network.
		for (VirtualMachineBootOptionsBootableDevice other : new VirtualMachineBootOptionsBootableDevice[] { cdrom, disk, nic }) {
			if (other != null && other != first) {
				options.getBootOrder().add(other);
			}
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setBootOptions(options);
		return reconfigure(vmMor, spec, "boot VM " + vmname + " from " + bootDevice + " first") != null;
	}

	/**
	 * Adds a serial port that writes to the file "[datastoreName] fileName".
	 */
	public boolean addSerialPort(VMwarePropertyManager mgr, String vmname, String uuid, String esxHost,
			String datastoreName, String fileName) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, uuid);
		if (vmMor == null) {
			return false;
		}
		VirtualSerialPortFileBackingInfo backing = new VirtualSerialPortFileBackingInfo();
		// The file name is the bracketed datastore, a space, then fileName.
		backing.setFileName(vmPropManager.getDataStoreinBracket(datastoreName) + " " + fileName);
		VirtualSerialPort port = new VirtualSerialPort();
		port.setBacking(backing);
		port.setConnectable(connectInfo(true));
		List<VirtualDevice> devices = getDevices(vmMor);
		port.setKey(newKey(devices));
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		addDevice(spec, devices, port, null);
		return reconfigure(vmMor, spec, "add a serial port to " + backing.getFileName() + " to VM " + vmname) != null;
	}

	/**
	 * Adds the parameters to the VM's extraConfig; a parameter it has already gets the new value.
	 */
	public boolean addConfigurationParameter(VMwarePropertyManager mgr, String vmname, String vmUuid, String esxHost,
			Map<String, String> parameters) throws Exception {
		vmPropManager = mgr;
		ManagedObjectReference vmMor = findVM(vmname, vmUuid);
		if (vmMor == null || parameters == null) {
			return false;
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			// Keys already in the VM's extraConfig are overwritten by these values. An empty map
			// still sends a reconfigure with no change.
			spec.getExtraConfig().add(option(parameter.getKey(), parameter.getValue()));
		}
		return reconfigure(vmMor, spec, "add configuration parameters " + parameters.keySet() + " to VM " + vmname) != null;
	}

	// ---- helpers ----

	private ManagedObjectReference findVM(String vmname, String vmUuid) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);
		if (vmMor == null) {
			log.error("Error: unable to find VM " + vmname + " with instance uuid " + vmUuid);
		}
		return vmMor;
	}

	/** Waits for the task: "Success", or the server's error text. */
	private String waitTask(ManagedObjectReference taskMor, String what) throws Exception {
		String result = vmPropManager.getTaskError(taskMor, false, "");
		if (SUCCESS.equals(result)) {
			log.debug("Done: " + what);
		} else {
			log.error("Error: failed to " + what + ": " + result);
		}
		return result;
	}

	private String runReconfigTask(ManagedObjectReference vmMor, VirtualMachineConfigSpec spec, String what) throws Exception {
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().reconfigVMTask(vmMor, spec);
		return waitTask(taskMor, what);
	}

	/** Reconfigures the VM: "Success", or null when the server refused. */
	private String reconfigure(ManagedObjectReference vmMor, VirtualMachineConfigSpec spec, String what) throws Exception {
		String result = runReconfigTask(vmMor, spec, what);
		// Any text other than "Success" is the server's error, already logged by waitTask, and
		// becomes null.
		return SUCCESS.equals(result) ? result : null;
	}

	@SuppressWarnings("unchecked")
	private List<VirtualDevice> getDevices(ManagedObjectReference vmMor) throws Exception {
		List<VirtualDevice> devices = (List<VirtualDevice>) vmPropManager.getDynamicProperty(vmMor, "config.hardware.device");
		// Copied so that addDevice can append new devices without touching the fetched property
		// value. A missing device list gives an empty list.
		return devices == null ? new ArrayList<VirtualDevice>() : new ArrayList<VirtualDevice>(devices);
	}

	/** The VM's disks in device key order. */
	private static List<VirtualDisk> getDisks(List<VirtualDevice> devices) {
		List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
		for (VirtualDevice device : devices) {
			// Disks without a file backing are left out. This is why callers can cast the backing
			// to VirtualDeviceFileBackingInfo.
			if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDeviceFileBackingInfo) {
				int i = 0;
				// Insertion by key, so disks come out in ascending key order whatever the device
				// list order is. A disk whose key equals an earlier one goes after it.
				while (i < disks.size() && disks.get(i).getKey() < device.getKey()) {
					i++;
				}
				disks.add(i, (VirtualDisk) device);
			}
		}
		return disks;
	}

	private static VirtualDisk findDisk(List<VirtualDevice> devices, String diskURL) {
		for (VirtualDisk disk : getDisks(devices)) {
			// Exact, case-sensitive match on the full file name, including the bracketed
			// datastore.
			if (((VirtualDeviceFileBackingInfo) disk.getBacking()).getFileName().equals(diskURL)) {
				return disk;
			}
		}
		return null;
	}

	private static VirtualEthernetCard findNic(List<VirtualDevice> devices, String label) {
		for (VirtualDevice device : devices) {
			// A null label matches no adapter. The first adapter with that label wins.
			if (device instanceof VirtualEthernetCard && device.getDeviceInfo() != null && label != null
					&& label.equals(device.getDeviceInfo().getLabel())) {
				return (VirtualEthernetCard) device;
			}
		}
		return null;
	}

	private static VirtualDevice findDevice(List<VirtualDevice> devices, Integer key) {
		for (VirtualDevice device : devices) {
			// A null key matches no device.
			if (key != null && device.getKey() == key) {
				return device;
			}
		}
		return null;
	}

	/** The first device whose type name (VMwarePropertyManager.getDeviceType) is deviceType. */
	private VirtualDevice findDeviceOfType(List<VirtualDevice> devices, String deviceType) {
		for (VirtualDevice device : devices) {
			if (vmPropManager.getDeviceType(device.getClass().getName()).equals(deviceType)) {
				return device;
			}
		}
		return null;
	}

	/** "SCSI", "IDE" or "SATA" for a controller, else null. */
	private static String controllerType(VirtualDevice device) {
		// Subclasses such as LSI Logic, BusLogic and paravirtual controllers all count as SCSI.
		if (device instanceof VirtualSCSIController) {
			return "SCSI";
		} else if (device instanceof VirtualIDEController) {
			return "IDE";
		} else if (device instanceof VirtualSATAController) {
			return "SATA";
		}
		return null;
	}

	/** A key for a new device: negative, below every key in use, as the server expects. */
	static int newKey(List<VirtualDevice> devices) {
		// The result is always at most -1 and below every non-positive key in devices. Keys 1000,
		// -1 and -5 give -6 in either order.
		int key = -1;
		for (VirtualDevice device : devices) {
			if (device.getKey() <= key) {
				key = device.getKey() - 1;
			}
		}
		return key;
	}

	static void addDevice(VirtualMachineConfigSpec spec, List<VirtualDevice> devices, VirtualDevice device,
			VirtualDeviceConfigSpecFileOperation fileOperation) {
		spec.getDeviceChange().add(deviceSpec(VirtualDeviceConfigSpecOperation.ADD, fileOperation, device));
		// Appending to devices is what lets a later newKey or unitTaken in the same spec see this
		// device. Without it, two new devices would get the same key or unit.
		devices.add(device);
	}

	static VirtualDeviceConfigSpec deviceSpec(VirtualDeviceConfigSpecOperation operation,
			VirtualDeviceConfigSpecFileOperation fileOperation, VirtualDevice device) {
		VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
		deviceSpec.setOperation(operation);
		deviceSpec.setFileOperation(fileOperation);
		deviceSpec.setDevice(device);
		return deviceSpec;
	}

	static VirtualDeviceConnectInfo connectInfo(boolean connected) {
		VirtualDeviceConnectInfo info = new VirtualDeviceConnectInfo();
		// Sets both the power-on state and the current state.
		info.setStartConnected(connected);
		info.setConnected(connected);
		return info;
	}

	private static OptionValue option(String key, String value) {
		OptionValue option = new OptionValue();
		option.setKey(key);
		option.setValue(value);
		return option;
	}

	/**
	 * Gives the device a new key and puts it on a controller of the given type ("SCSI", "IDE" or
	 * "SATA"; SCSI when null): the first such controller of the VM with a free unit number, or
	 * else a new SCSI or SATA controller that is added to spec. False when there is no room.
	 */
	boolean placeDevice(ManagedObjectReference vmMor, List<VirtualDevice> devices, VirtualMachineConfigSpec spec,
			String controllerType, VirtualDevice device) throws Exception {
		String type = controllerType == null ? "SCSI" : controllerType.toUpperCase();
		// Units tried per controller: 2 for IDE, 30 for SATA, 16 for SCSI. Any other type name,
		// such as "NVME", is refused.
		int units = type.equals("IDE") ? 2 : type.equals("SATA") ? 30 : type.equals("SCSI") ? 16 : 0;
		if (units == 0) {
			log.error("Error: unknown controller type " + controllerType);
			return false;
		}
		// This key stands when an existing controller has room. When a controller has to be added,
		// the key is replaced below.
		device.setKey(newKey(devices));
		List<Integer> buses = new ArrayList<Integer>();
		VirtualDevice last = null;
		for (VirtualDevice controller : devices) {
			// controllerType is null for devices that are not controllers, so only controllers of
			// the wanted type are scanned, in device list order.
			if (!type.equals(controllerType(controller))) {
				continue;
			}
			buses.add(((VirtualController) controller).getBusNumber());
			last = controller;
			for (int unit = 0; unit < units; unit++) {
				// unit 7 of a SCSI bus is the controller's own
				if (!(type.equals("SCSI") && unit == 7) && !unitTaken(devices, controller.getKey(), unit)) {
					device.setControllerKey(controller.getKey());
					device.setUnitNumber(unit);
					return true;
				}
			}
		}
		// IDE controllers are never added. SCSI and SATA get a new controller only while the VM
		// has fewer than 4 of that type.
		if (type.equals("IDE") || buses.size() >= 4) {
			log.error("Error: no free unit on the " + type + " controllers");
			return false;
		}
		VirtualController controller = null;
		if (type.equals("SATA")) {
			controller = new VirtualSATAController();
		} else {
			// A new SCSI controller is the same kind as the VM's last SCSI controller. When the VM
			// has none, it is the kind the host recommends for the guest OS.
			VirtualSCSIController scsiController = newSCSIController(last != null
					? vmPropManager.getDeviceType(last.getClass().getName()) : recommendedSCSIController(vmMor));
			scsiController.setSharedBus(VirtualSCSISharing.NO_SHARING);
			controller = scsiController;
		}
		// Takes the lowest bus number not in use. Buses 0 and 2 in use give bus 1.
		int bus = 0;
		while (buses.contains(bus)) {
			bus++;
		}
		controller.setBusNumber(bus);
		controller.setKey(newKey(devices));
		addDevice(spec, devices, controller, null);
		// The device needs a fresh key here. The one set earlier equals the new controller's key,
		// because the controller took newKey before the device was in devices.
		device.setKey(newKey(devices));
		device.setControllerKey(controller.getKey());
		// The new controller is empty, so unit 0 is free.
		device.setUnitNumber(0);
		return true;
	}

	private static boolean unitTaken(List<VirtualDevice> devices, int controllerKey, int unit) {
		for (VirtualDevice device : devices) {
			if (device.getControllerKey() != null && device.getControllerKey() == controllerKey
					&& device.getUnitNumber() != null && device.getUnitNumber() == unit) {
				return true;
			}
		}
		return false;
	}

	/** The SCSI controller the host recommends for the VM's guest OS, as the config option names it. */
	private String recommendedSCSIController(ManagedObjectReference vmMor) throws Exception {
		ManagedObjectReference hostMor = vmPropManager.getMoRefProp(vmMor, "runtime.host");
		ManagedObjectReference crMor = vmPropManager.getMoRefProp(hostMor, "parent");
		VirtualMachineConfigOption option = vmPropManager.getVirtualMachineConfigOptionForHost(crMor, hostMor);
		return recommendedSCSIController(option, vmPropManager.getProp(vmMor, "config.guestId"));
	}

	/** The SCSI controller the config option recommends for the guest OS guestId, lsilogic when it has none. */
	static String recommendedSCSIController(VirtualMachineConfigOption option, String guestId) {
		for (GuestOsDescriptor guest : option.getGuestOSDescriptor()) {
			// A guest id the host does not list gives lsilogic.
			if (guest.getId().equals(guestId)) {
				return guest.getRecommendedSCSIController();
			}
		}
		return "lsilogic";
	}

	/** A SCSI controller by its config option name (pvscsi, lsilogicsas, buslogic, lsilogic) or device type. */
	static VirtualSCSIController newSCSIController(String type) {
		// Config option names are matched case-insensitively, device type names exactly. Anything
		// else gives an LSI Logic controller.
		if (type.equalsIgnoreCase("pvscsi") || type.equals("ParaVirtualSCSIController")) {
			return new ParaVirtualSCSIController();
		} else if (type.equalsIgnoreCase("lsilogicsas") || type.equals("VirtualLsiLogicSASController")) {
			return new VirtualLsiLogicSASController();
		} else if (type.equalsIgnoreCase("buslogic") || type.equals("VirtualBusLogicController")) {
			return new VirtualBusLogicController();
		}
		return new VirtualLsiLogicController();
	}
}
