/*
 * Wraps one vCenter or ESX session behind the CAVirtualInfrastructureManager interface and turns
 * each call into work for helper objects such as VMwarePropertyManager, VMcreate, ReconfigVM,
 * SnapshotManager, VMPowerManager, FileManager and Vim25BrowseManager. init or init2 must run
 * first: they build the shared vmPropManager and set the initialized flag, which most methods
 * check before doing anything and which close clears again. Nearly every operation calls
 * vmPropManager.connect() before delegating, and VM-specific calls first resolve the VM by
 * instance UUID and name. VM configurations are written and read as XML with JAXB, with a fallback
 * to filtered Java deserialization for older binary files. Restore inputs (network, disk, CPU and
 * memory settings) are staged in instance fields by setter calls and consumed later by the
 * file-based createVMwareVM.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.BootDevice;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVMDetails;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualCDRom;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualDisk;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualMachineDefaultSetting;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.ca.arcflash.ha.vmwaremanagerIntf.ESXDatastore;
import com.ca.arcflash.ha.vmwaremanagerIntf.NasDatastore;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualSCSISharing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXB;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Each instance holds one server session and its own staged restore data, while
 * vmCreateMessageCodes is static and so shared by every instance and thread in the process.
 */
public class CAVMwareVirtualInfrastructureManager implements CAVirtualInfrastructureManager{

	/**
	 * Name prefix for helper appliance VMs: createApplianceVM appends "_" and the original VM
	 * name, createApplianceStandAloneVM appends "_" and the ESX host name, so each host or source
	 * VM gets its own appliance name.
	 */
	public static final String APPLIANCE_VM_NAME="ARCSERVE_HBBU_APPLIANCE";	
	private static final int CACHE_CLEAN_TIMEOUT = 30 * 1000;

	private static final int CACHE_CLEAN_INTERVAL = 5 * 1000;

	/**
	 * VM type codes handed through as the vmType argument of VMcreate's creation calls; this class
	 * itself passes APPLIANCE_VM from createApplianceVM and STANDALONE_APPLIANCE_VM from
	 * createApplianceStandAloneVM.
	 */
	public static final int NON_APPLIANCE_VM = 0;
	public static final int APPLIANCE_VM = 1;
	public static final int STANDALONE_APPLIANCE_VM = 2;
	public static final int NON_APPLIANCE_LINUX_VM = 3;
	
	/**
	 * Package prefixes that isSerializedConfigClass accepts when a configuration file is read with
	 * Java deserialization. Matching uses startsWith, so each trailing dot limits a match to that
	 * package and its subpackages: "java.util." admits java.util.ArrayList and also
	 * java.util.concurrent classes, but not a class named java.utilities.X.
	 */
	private static final String[] SERIALIZED_CONFIG_PACKAGES = {
		"com.vmware.vim25.",
		"java.lang.",
		"java.util.",
		"java.math.",
		"javax.xml.datatype.",
		"com.sun.org.apache.xerces.internal.jaxp.datatype.",
		"sun.util.calendar."
	};

	/**
	 * 0 until init or init2 succeeds, 1 afterwards and 0 again after close; most public methods
	 * return a sentinel value without touching the server while it is 0.
	 */
	private long initialized					= 0;
	private boolean startMonitoring				= false;
	private static Logger log 					= Logger.getLogger(CAVMwareVirtualInfrastructureManager.class);
	/**
	 * Set only by init or init2; every server call in the class goes through this object, and
	 * methods that skip the initialized check use it directly.
	 */
	private VMwarePropertyManager vmPropManager = null;
	/**
	 * Kept in a field so stopVMMonitorThread can end the monitoring that monitorVMHealth started;
	 * it stays null until monitorVMHealth runs.
	 */
	VMEventsMonitor vmMonitor					= null;
	/**
	 * Static and public: createVMwareVM(xmlFilePath, ...) resets it to 0 before creating the VM
	 * and copies it into the returned VM_Info afterwards, so any nonzero value comes from other
	 * code writing this field during that call.
	 */
	public static long vmCreateMessageCodes = 0;
	/**
	 * Server name exactly as passed to init; getServerName returns it and the VMware tree methods
	 * use it as the name of the returned root node.
	 */
	private String esxVC;
	/**
	 * Staged by setVMNetworkConfigInfo and handed to VMcreate by the file-based createVMwareVM, so
	 * the setter must be called before that method for the settings to take effect.
	 */
	private ArrayList<VMNetworkConfigInfo> vmNetWorkConfigInfoList = new ArrayList<VMNetworkConfigInfo>();
	/**
	 * Staged by setVMDiskInfo and passed to VMcreate.setVMDiskInfoList in the file-based
	 * createVMwareVM; it keeps its contents across calls until the setter replaces them.
	 */
	private ArrayList<Disk_Info> vmDiskInfoList = new ArrayList<Disk_Info>();
	/**
	 * CPU count, cores per socket and memory staged by setVMCpuMemory; the file-based
	 * createVMwareVM passes this object to VMcreate as the requested sizing for the new VM.
	 */
	private VMConfigInfo createVMConfigInfo = new VMConfigInfo();

	/**
	 * Same as init except that the property manager comes from GetVMwarePropertyManager2. Returns
	 * 1 without connecting when any string argument is null or viPort is negative, and 0 after a
	 * successful connection. A login fault becomes InvalidLoginException; any other exception
	 * escapes unchanged and leaves initialized and esxVC as they were.
	 */
	public int init2(String esxVC, String userName, String password, String protocol, boolean ignoreCert, long viPort) throws Exception{
		int nResult = 1;
		if(esxVC == null || userName == null || password == null || protocol == null || viPort < 0){
			return nResult;
		}

		// The URL is built from protocol, host and port, for example "https", "vc01" and 443 give
		// the address of the web service endpoint on that server.
		String url = VMwarePropertyManager.generateUrl(protocol, esxVC, viPort);
		try{
			this.vmPropManager = VMwarePropertyManager.GetVMwarePropertyManager2(url, userName, password, ignoreCert);
		}catch(InvalidLoginFaultMsg e){
			log.error("Error in connecting to " + esxVC);
			throw new InvalidLoginException(e.getMessage());
		}
		log.debug("Connected to "+esxVC);
		setEsxVC(esxVC);
		initialized = 1;
		nResult = 0;
		return nResult;
	}

	/**
	 * Connects with GetVMwarePropertyManager and marks the instance ready. Returns 1 without
	 * connecting when any of esxVC, userName, password or protocol is null or viPort is negative,
	 * and 0 on success; initialized is set only after the property manager has been built.
	 */
	public int init(String esxVC, String userName, String password, String protocol, boolean ignoreCert, long viPort) throws Exception{
		int nResult = 1;
		if(esxVC == null || userName == null || password == null || protocol == null || viPort < 0){
			return nResult;
		}

		String url = VMwarePropertyManager.generateUrl(protocol, esxVC, viPort);
		try{
			this.vmPropManager = VMwarePropertyManager.GetVMwarePropertyManager(url, userName, password, ignoreCert);
		}catch(InvalidLoginFaultMsg e){
			log.error("Error in connecting to " + esxVC);
			throw new InvalidLoginException(e.getMessage());
		}
		log.debug("Connected to "+esxVC);
		setEsxVC(esxVC);
		initialized = 1;
		nResult = 0;
		return nResult;
	}

	/**
	 * Does nothing when not initialized, so calling it twice is harmless. If disconnect throws,
	 * the exception propagates and initialized stays 1.
	 */
	public void close() throws Exception{
		if(initialized == 0){
			return;
		}
		vmPropManager.disconnect();
		initialized = 0;
		return;
	}

	public String getEsxVC() {
		return esxVC;
	}

	public void setEsxVC(String esxVC) {
		this.esxVC = esxVC;
	}

	/**
	 * Recreates a VM from a configuration file saved earlier by getSnapshotConfigInfo. With
	 * keepIdentity it first powers off and deletes a VM that has the same instance UUID and name,
	 * and keeps the identity only if that deletion succeeded. It then feeds VMcreate the staged
	 * network, disk and CPU/memory data, the host's mount information and the network
	 * configuration saved next to the file. Returns null for a null path, an unreadable file or a
	 * lookup failure after creation; a failed creation instead returns an initialized VM_Info
	 * carrying the error string.
	 */
	public VM_Info createVMwareVM(String xmlFilePath, String vCenter, String esxHost, String esxDC, String vmResourcePool, String dataStore, String []diskList, String[] datastoreList, Boolean keepIdentity, String vmNewName, Boolean useVmNewName, Boolean recoverToOriginal, Boolean useDatastoreList) throws Exception {

		VM_Info vmInfo = new VM_Info();
		vmCreateMessageCodes = 0;

		if (xmlFilePath == null) {
			log.error("serializedFilePath is null");
			return null;
		}
		// An empty resource pool name is turned into null before it reaches VMcreate, so "" and
		// "no pool given" are handled alike; a null argument is not accepted here.
		if (vmResourcePool.length() == 0) {
			vmResourcePool = null;
		}
		
		// deserializeObject returns null when the file is neither readable as JAXB XML nor as the
		// fallback binary format, which ends this call with null.
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(xmlFilePath);
		if (vmConfigInfo == null) {
			log.error("vmConfigInfo is null");
			return null;
		}

		// The flag is cleared at once and set back to true only after the old VM has been deleted,
		// so a missing VM or a failed deletion means a new identity is created instead.
		if (keepIdentity) {
			//try to delete the already existing VM
			VMPowerManager vmPwrMgr = new VMPowerManager();
			ManagedObjectReference vmMoref = null;
			
			keepIdentity = false;

			if (vmPwrMgr != null) {
				vmPropManager.connect();
				vmPwrMgr.VMPowerManagerInit(vmPropManager);
				String vmName = vmConfigInfo.getName();
				String vmUUID = vmConfigInfo.getInstanceUuid();
				vmMoref = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
				if (vmMoref != null) {
					//power off vm
					boolean result = vmPwrMgr.powerOffVM(vmMoref);
					if (result) {
						log.debug("VM " + vmName + " powered off successfully");
					} else {
						log.debug("VM " + vmName + " power off failed");
					}
					//delete it
					log.debug("Attempting to delete VM " + vmName);
					result = vmPwrMgr.deleteVM(vmMoref);
					if (result) {
						log.debug("VM " + vmName + " deleted successfully");
						keepIdentity = true;
					} else {
						log.debug("VM " + vmName + " deletion failed"); 
					}
				} else {
					log.debug("Not able to find VM with VMname : " + vmName + " and VM UUID : " + vmUUID);
				}
			} else {
				log.error("vmPwrMgr is null");
			}
			
			if (!keepIdentity) {
				log.debug("A new VM will be created");
			}
		}

		//create it
		VMcreate objCreateVM = new VMcreate();
		if (objCreateVM == null) {
			log.error("objCreateVM is null");
			return null;
		}
		// VMcreate must be bound to the shared property manager before its inputs are set and
		// createVMwareVM is called.
		objCreateVM.VMCreateInit(vmPropManager);
		
		objCreateVM.setVMNetworkConfigInfoList(this.vmNetWorkConfigInfoList);
		
		// A temporary ESXNode built from the target host and datacenter names is used only to
		// fetch that host's file system mount information for VMcreate.
		ESXNode vmEsxNode = new ESXNode();
		vmEsxNode.setEsxName(esxHost);
		vmEsxNode.setDataCenter(esxDC);
		objCreateVM.setHostFileSystemMountInfo(getHostFileSystemMountInfo(vmEsxNode, null));

		VMNetworkConfigInfoManager netMgr = new VMNetworkConfigInfoManager(vmPropManager);
		// Network settings stored next to the configuration file are read back here and given to
		// VMcreate separately from the list staged by setVMNetworkConfigInfo.
		objCreateVM.setVMNetworkConfigInfoList_FromSession(netMgr.loadVMNetworkConfigInfo(xmlFilePath, vmConfigInfo));

		objCreateVM.setEsxHost(esxHost);
		
		objCreateVM.setVMDiskInfoList(vmDiskInfoList);
		
		objCreateVM.setVMConfigInfo(createVMConfigInfo);

		CreateVM_Details vmDetails = objCreateVM.createVMwareVM(vmConfigInfo, esxDC, vmResourcePool, dataStore, diskList, datastoreList ,keepIdentity, esxHost, vmNewName, useVmNewName, recoverToOriginal,useDatastoreList);
		// A null moref means creation failed; the returned VM_Info is initialized and carries
		// VMcreate's error text, or an empty string when there is none, rather than null.
		if (vmDetails.getMoref() == null) {
			log.error("VMMoref is null");
			vmInfo.initialize();
			if (vmDetails.getErrorString() != null) {
				vmInfo.setErrorString(vmDetails.getErrorString());
			} else {
				vmInfo.setErrorString("");
			}
			return vmInfo;
		}
		// On success the VM details are read back from the server for the new moref, so the result
		// reflects what was actually created.
		vmInfo = vmPropManager.getVMInfo(vmDetails.getMoref());
		if (vmInfo == null) {
			log.error("vmInfo is null");
			return null;
		}
		vmInfo.setMessageCode(vmCreateMessageCodes);
		log.debug("VM Create Message code is " + vmCreateMessageCodes);
		return vmInfo;
	}
	
	/**
	 * Creates a VM from explicit sizing, disks and NICs instead of a saved configuration. Returns
	 * null when not initialized; otherwise the result comes straight from VMcreate.
	 */
	public CAVMDetails createVMwareVM(String vmName, long memoryMB, int cpuCount, String guestID, String vmVersion, String datastoreOfVM, String esxHost, String dcName, ArrayList<CAVirtualDisk> arcVirtualDisks, ArrayList<CAVirtualNICCard> arcvirtualNics, String resourcePool, Boolean isUEFI) throws Exception {
		if (initialized == 0)
			return null;

		VMcreate objCreateVM = new VMcreate();
		vmPropManager.connect();
		return objCreateVM.createVMwareVM(vmPropManager, vmName, memoryMB, cpuCount, guestID, vmVersion, datastoreOfVM, esxHost, dcName, arcVirtualDisks, arcvirtualNics, resourcePool,isUEFI);
	}

	/**
	 * Same as the explicit createVMwareVM but routed to VMcreate.createAppVMwareVM with a vmType
	 * code, such as APPLIANCE_VM or STANDALONE_APPLIANCE_VM from this class.
	 */
	public CAVMDetails createApplianceVMwareVM(String vmName, long memoryMB, int cpuCount, String guestID, String vmVersion, String datastoreOfVM, String esxHost, String dcName, ArrayList<CAVirtualDisk> arcVirtualDisks, ArrayList<CAVirtualNICCard> arcvirtualNics, String resourcePool,Boolean isUEFI, int vmType) throws Exception {
		if (initialized == 0)
			return null;

		VMcreate objCreateVM = new VMcreate();
		vmPropManager.connect();
		return objCreateVM.createAppVMwareVM(vmPropManager, vmName, memoryMB, cpuCount, guestID, vmVersion, datastoreOfVM, esxHost, dcName, arcVirtualDisks, arcvirtualNics, resourcePool, isUEFI, vmType);
	}
	
	/**
	 * Reconfigures the VM's disks to the given disk URLs through ReconfigVM and returns its list;
	 * null when not initialized.
	 */
	public ArrayList<String> reconfigureVMDisks(String vmname, String vmUUID, String esxHost, ArrayList<String> diskURL) throws Exception {
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.reconfigureVMDisks(vmPropManager, vmname, vmUUID, esxHost, diskURL);
	}

	/**
	 * Points the NIC with the given label at network NWName; returns ReconfigVM's result string,
	 * or null when not initialized.
	 */
	public String reconfigureVMNics(String vmname, String vmUUID, String esxHost, String nicLabel, String NWName) throws Exception {
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.reconfigureVMNics(vmPropManager, vmname, vmUUID, esxHost, nicLabel, NWName);
	}

	/**
	 * Takes a snapshot through SnapshotManager and returns its result string; null when not
	 * initialized. The manager is created before the check but only used after it.
	 */
	public String createSnapshot(String vmname, String uuid, String snapshotName, String description) throws Exception{
		SnapshotManager objSnapshotManger = new SnapshotManager();

		if (initialized == 0){
			return null;
		}
		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		String returnVal = objSnapshotManger.createSnapshot(vmname, uuid, snapshotName, description);
		return returnVal;
	}

	/**
	 * Like createSnapshot but with a quiesce flag, returning SnapshotManager's snaperrorInfo so
	 * callers get error details instead of a plain string.
	 */
	public snaperrorInfo createNativeSnapshot(String vmname, String uuid, String snapshotName, String description, boolean quiesce) throws Exception{
		SnapshotManager objSnapshotManger = new SnapshotManager();

		if (initialized == 0){
			return null;
		}
		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		snaperrorInfo returnVal = objSnapshotManger.createNativeSnapshot(vmname, uuid, snapshotName, description, quiesce);
		return returnVal;
	}

	/**
	 * Resolves the VM by instance UUID and name and renames it; false when not initialized or when
	 * no VM matches.
	 */
	public boolean renameVM(String vmname, String optVmUUID, String vmNewname) throws Exception{
		if (initialized == 0)
			return false;
		ManagedObjectReference vmMoref = null;
		vmPropManager.connect();
		vmMoref = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		if(vmMoref == null){
			log.error("Unable to find VM with VMname " + vmname + " and UUID " + optVmUUID);
			return false;
		}

		return renameManagedObject(vmMoref, vmNewname);
	}

	/**
	 * Starts a Rename task on any managed object and passes the task to getTaskInfo, whose boolean
	 * becomes the result; a null moref returns false without calling the server.
	 */
	private boolean renameManagedObject(ManagedObjectReference moref, String moNewname) throws Exception{
		if (moref == null) {
			log.error("moref is null");
			return false;
		}
		vmPropManager.connect();
		ManagedObjectReference taskmor = vmPropManager.getServiceInstance().renameTask(moref, moNewname);
		boolean result = vmPropManager.getTaskInfo(taskmor);
		if (!result) {
			log.error("renameManagedObject Failed");
		}
		return result;
	}

	/**
	 * Writes the VM's current configuration as "VMConfigInfo.xml.temp" in the location getFullPath
	 * derives from filePath. getSnapshotConfigInfo reads this file back on hosts older than
	 * version 5. Any exception is logged and reported as false, so the method does not throw.
	 */
	public boolean saveVMConfigInfo(String vmname, String uuid, String filePath){
		log.info(String.format("save vm config vmname = %s, uuid = %s, filePath = %s",vmname,uuid, filePath));

		boolean result = false;
		try{
			String path = null;

			path = VMNetworkConfigInfoManager.getFullPath(filePath, "VMConfigInfo.xml.temp");
			if (path == null) {
				log.error("path is null");
			} else {
				VirtualMachineConfigInfo vmConfigInfo = vmPropManager.getVMConfigInfo(vmname, uuid);
				if (vmConfigInfo == null) {
					log.error("vmConfigInfo is null");
				} else {
					result = serializeObject(vmConfigInfo, path);
					log.info(String.format("save vm config path = %s",path));
				}
			}
		}catch(Exception e){
			log.error("failed to save vmconfig info",e);
		}
		log.info(String.format("save vm config vmname = %s, uuid = %s, result = %s",vmname,uuid, result));
		return result;
	}

	/**
	 * Builds the configuration to save for a backup: devices come from the snapshot's
	 * configuration, but SCSI controllers stay as in the VM's current configuration. The merged
	 * result is written with JAXB to filePath and the network settings are saved next to it. With
	 * no snapshot ID it only writes the temporary current configuration through saveVMConfigInfo.
	 * Returns false when not initialized or when either configuration cannot be read.
	 */
	public boolean getSnapshotConfigInfo(String vmname, String uuid, String snapshotId, String filePath) throws Exception{

		SnapshotManager objSnapshotManger = new SnapshotManager();
		if(initialized == 0){
			log.error("Not Initialized");
			return false;
		}
		vmPropManager.connect();

		// An empty or null snapshot ID writes VMConfigInfo.xml.temp beside filePath instead of
		// filePath itself; the pre-5 branch below reads that temporary file in a later call.
		if (snapshotId == null || snapshotId.isEmpty()) {
			return saveVMConfigInfo(vmname, uuid, filePath);
		}
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		VirtualMachineConfigInfo snapshotConfigInfo = objSnapshotManger.getSnapshotConfigInfo(vmname, uuid, snapshotId);
		VirtualMachineConfigInfo vmConfigInfo = vmPropManager.getVMConfigInfo(vmname, uuid);
		if (snapshotConfigInfo != null && vmConfigInfo != null) {

			//take the devices from the snapshot, but keep the SCSI controllers of the current configuration
			int VMDevCount = 0;
			// For each snapshot device the inner loop finds the current device with the same key;
			// VMDevCount is that device's index in the current list so it can be replaced in
			// place.
			for (VirtualDevice vmSnapDevice : snapshotConfigInfo.getHardware().getDevice()) {
				VMDevCount = 0;
				for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {				
					if (vmSnapDevice.getKey() == virtDevice.getKey()) {
						String devClassType = vmSnapDevice.getClass().getName();
						String devType = vmPropManager.getDeviceType(devClassType);
						// Controllers of these four SCSI types keep the current settings; any
						// other matching device, such as a disk with its snapshot backing, is
						// overwritten by the snapshot version at the same index.
						if (!devType.equalsIgnoreCase("VirtualBusLogicController") && !devType.equalsIgnoreCase("VirtualLsiLogicController") && 
								!devType.equalsIgnoreCase("VirtualLsiLogicSASController") && !devType.equalsIgnoreCase("ParaVirtualSCSIController")) {
							VirtualHardware hardware = vmConfigInfo.getHardware();
							hardware.getDevice().set(VMDevCount, vmSnapDevice);
							vmConfigInfo.setHardware(hardware);
						}
						// Only the first current device with a matching key is considered;
						// snapshot devices with no match in the current list are not added.
						break;
					}

					VMDevCount++;
				}
			}

			//goes through list and get equal key and remove the duplicate
			List<VirtualDevice> list = vmConfigInfo.getHardware().getDevice(); 

			for(int a=0;a<list.size();a++)
			{
				for(int b=a+1;b<list.size();b++)
				{
					if(list.get(a).getKey() == list.get(b).getKey())
					{
						list.remove(b);
						b--;
					}
				}
			}

			// The entries are copied out first because list may be the very list getDevice()
			// returns, and clearing that would otherwise lose them before they are re-added; the
			// order is unchanged.
			List<VirtualDevice> sortedList = new ArrayList<VirtualDevice>();
			sortedList.addAll(list);

			vmConfigInfo.getHardware().getDevice().clear();
			vmConfigInfo.getHardware().getDevice().addAll(sortedList);

			//on ESX hosts older than 5.x, restore the eagerlyScrub flag from the configuration saved before the snapshot
			String path = null;

			// Version checks and the eagerlyScrub restore run inside this try, so a failure here
			// is logged and the merged configuration is still saved below.
			try {
				ESXNode esxNode = getESXNodeByVmInstanceUuid(uuid);
				String esxHostVersion = getESXHostVersion(esxNode);
				log.info(String.format("check esxHostVersion = %s",esxHostVersion));
				// Only the part before the first dot is parsed: "4.1.0" gives 4 and takes the
				// restore branch, "5.5.0" gives 5 and skips it.
				String[] versions = esxHostVersion.split("\\.");
				int majorVersion = Integer.parseInt(versions[0]);
				if (majorVersion < 5) {
					path = VMNetworkConfigInfoManager.getFullPath(filePath, "VMConfigInfo.xml.temp");
					if (path == null || path.isEmpty()) {
						path = null;
						log.error("path is null");
					} else {
						// Reads the configuration saved by saveVMConfigInfo before the snapshot
						// was taken; a null result or one without hardware leaves the merged
						// configuration untouched.
						VirtualMachineConfigInfo vmConfigInfoBeforeSnapshot = (VirtualMachineConfigInfo)deserializeObject(path);
						if (vmConfigInfoBeforeSnapshot != null && vmConfigInfoBeforeSnapshot.getHardware() != null) {
							log.info(String.format("vm config loaded from %s",filePath + ".beforeSnapshot"));
							// For each merged device, the first pre-snapshot device with the same
							// key supplies the eagerlyScrub flag when the merged device is a disk
							// with a flat version 2 backing.
							for (VirtualDevice afterSnapshotDevice : vmConfigInfo.getHardware().getDevice()) {		
								for (VirtualDevice beforeSnapshotDevice : vmConfigInfoBeforeSnapshot.getHardware().getDevice()) {			
									if (afterSnapshotDevice.getKey() == beforeSnapshotDevice.getKey()) {	
										if (afterSnapshotDevice instanceof VirtualDisk) {
											if (afterSnapshotDevice.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
												VirtualDiskFlatVer2BackingInfo afterSnapshotBacking = (VirtualDiskFlatVer2BackingInfo)afterSnapshotDevice.getBacking();
												VirtualDiskFlatVer2BackingInfo beforeSnapshotBacking = (VirtualDiskFlatVer2BackingInfo)beforeSnapshotDevice.getBacking();
												afterSnapshotBacking.setEagerlyScrub(beforeSnapshotBacking.isEagerlyScrub());
											}
										}
										break;
									} 		
								}
							}
							// The temporary file is removed only after a successful restore on
							// this pre-5 path; on newer hosts it is left in place.
							File beforeSnapshot = new File(path);
							if (beforeSnapshot != null) {
								beforeSnapshot.delete();
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(String.format("failed to get esxHostVersion of VM. vmname = %s, uuid = %s", vmname, uuid), e);
			}
			
			// The return value reports only the configuration write; the network settings are
			// saved afterwards whatever that result was.
			boolean result = serializeObject(vmConfigInfo, filePath);
			//also save the network configuration next to the config file
			VMNetworkConfigInfoManager netMgr = new VMNetworkConfigInfoManager(vmPropManager);
			netMgr.saveVMNetworkConfigInfo(filePath, vmConfigInfo);

			return result;
		} else {
			log.error("snapshotConfigInfo or vmConfigInfo is NULL.");
			return false;
		}
	}

	/**
	 * Writes obj as XML to filePath with JAXB. Any marshalling error is logged and turned into
	 * false, so callers only see a boolean.
	 */
	private boolean serializeObject(Object obj, String filePath) throws Exception {
		try {
			JAXB.marshal(obj, filePath);
		} catch (Exception e) {
			log.error("Exception occured while serializing the object. "+e.getLocalizedMessage());
			return false;
		}		
		return true;
	}

	/**
	 * Reads a VirtualMachineConfigInfo from filePath, trying JAXB XML first. A Java serialization
	 * stream is not valid UTF-8 text, so the XML parser fails with the message checked below and
	 * the file is read with ObjectInputStream instead. Any other JAXB failure returns null. Errors
	 * from the fallback read, including a rejected class, propagate to the caller.
	 */
	private Object deserializeObject(String filePath) throws Exception {
		Object object = null;
		try {
			object = JAXB.unmarshal(filePath, VirtualMachineConfigInfo.class);

		} catch (Exception e) {
			if (e.getLocalizedMessage().contains("Invalid byte 1 of 1-byte UTF-8 sequence")) {
				try (FileInputStream fis = new FileInputStream(filePath);
				ObjectInputStream ois = new ObjectInputStream(fis) {
					// Each class descriptor in the stream is checked by name before it is loaded;
					// a name outside the allowed packages stops the read with
					// InvalidClassException.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isSerializedConfigClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "class not allowed in VM configuration file");
						}
						return super.resolveClass(desc);
					}
				}) {
					// The stream and the file are closed after the read. The result is returned
					// uncast, and callers cast it to VirtualMachineConfigInfo themselves.
					object = ois.readObject();
				}
			}
		}
		return object;
	}

	/**
	 * Decides from a binary class name whether fallback deserialization may load it. Array
	 * prefixes are stripped first: "[I" leaves "I", a single letter, so primitive arrays pass;
	 * "[Ljava.lang.String;" becomes "java.lang.String" and matches "java.lang.". A plain name such
	 * as "com.vmware.vim25.VirtualDisk" is checked directly against the prefixes.
	 */
	private static boolean isSerializedConfigClass(String className) {
		String name = className;
		boolean isArray = false;
		while (name.startsWith("[")) {
			name = name.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (name.length() == 1) {
				return true;
			}
			if (name.startsWith("L") && name.endsWith(";")) {
				name = name.substring(1, name.length() - 1);
			}
		}
		// A name passes as soon as it starts with any listed prefix; otherwise the method returns
		// false.
		for (String pkg : SERIALIZED_CONFIG_PACKAGES) {
			if (name.startsWith(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the guest OS identifier stored in a saved configuration file, or null when the path
	 * is null or the file cannot be read.
	 */
	public String getGuestOSIdFromSerializedFile(String serializedFilePath) throws Exception {
		if (serializedFilePath == null) {
			log.error("serializedFilePath is null");
			return null;
		}
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(serializedFilePath);
		if (vmConfigInfo == null) {
			log.error("vmConfigInfo is null");
			return null;
		}

		return vmConfigInfo.getGuestId();
	}
	
	/**
	 * True only when the first "firmware" entry in the saved extraConfig has the value "efi"; a
	 * file without a firmware entry, or with any other value such as "bios", gives false.
	 */
	@Override
	public boolean getGuestOSIsUefiFromSerializedFile(String serializedFilePath)
			throws Exception {
		if (serializedFilePath == null) {
			log.error("serializedFilePath is null");
			return false;
		}
		
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(serializedFilePath);
		if (vmConfigInfo == null) {
			log.error("vmConfigInfo is null");
			return false;
		}
		
		List<OptionValue> optionValues = vmConfigInfo.getExtraConfig();
		for (OptionValue optionValue : optionValues) {
			if (optionValue.getKey().equals("firmware")) {
				if (optionValue.getValue().equals("efi")) {
					return true;
				} 
				else {
					return false;
				}		
			}
		}	
		return false;
	}

	/**
	 * Enables changed block tracking through ReconfigVM and returns its int result; 0 when not
	 * initialized.
	 */
	public int enableChangeTracking(String vmname, String optVmUUID) throws Exception{
		ReconfigVM objReconfigVM = new ReconfigVM();		
		if (initialized == 0)
			return 0;

		vmPropManager.connect();
		objReconfigVM.VMreconfigInit(vmPropManager);
		return objReconfigVM.enableChangeTracking(vmname, optVmUUID);
	}
	
	/**
	 * Turns on disk UUID reporting for the VM through ReconfigVM; false when not initialized.
	 */
	@Override
	public boolean enableDiskUUIDForVM(String vmname, String optVmUUID)
			throws Exception {
		ReconfigVM objReconfigVM = new ReconfigVM();		
		if (initialized == 0)
			return false;

		vmPropManager.connect();
		objReconfigVM.VMreconfigInit(vmPropManager);
		return objReconfigVM.enableDiskUUIDForVM(vmname, optVmUUID);
	}

	/**
	 * Turns changed block tracking off through ReconfigVM; false when not initialized.
	 */
	public boolean disableChangeTracking(String vmname, String optVmUUID) throws Exception{
		ReconfigVM objReconfigVM = new ReconfigVM();		
		if (initialized == 0)
			return false;

		vmPropManager.connect();
		objReconfigVM.VMreconfigInit(vmPropManager);
		return objReconfigVM.disableChangeTracking(vmname, optVmUUID);
	}

	/**
	 * Gets the used sectors of one disk at a snapshot; ChangeBlockManager is set up with an output
	 * file path and a true flag, unlike getUsedBlocksForDiskL.
	 */
	public Disk_Sector_Info getUsedDiskBlocks(String vmname, String optVmUUID, String SnapshotId, String DiskChangeId, Integer DiskDeviceKey,String filePath, Integer ChunkSize, Integer SectorSize) throws Exception{
		ChangeBlockManager objChangeBlockManager = new ChangeBlockManager();
		if (initialized == 0)
			return null;
		vmPropManager.connect();
		objChangeBlockManager.ChangBlockManagerInit(vmPropManager,filePath, ChunkSize, SectorSize,true);
		Disk_Sector_Info returnVal = objChangeBlockManager.getUsedDiskBlocks(optVmUUID, vmname, SnapshotId, DiskChangeId, DiskDeviceKey);
		return returnVal;
	}

	/**
	 * Counts used blocks for one disk instead of returning the sector map; the manager is set up
	 * with no file path and a false flag. Returns 0 when not initialized.
	 */
	public long getUsedBlocksForDiskL(String vmname, String optVmUUID, String  SnapshotId, String DiskURL, Integer DiskDeviceKey, Integer ChunkSize, Integer SectorSize) throws Exception{
		ChangeBlockManager objChangeBlockManager = new ChangeBlockManager();
		if (initialized == 0)
			return 0;

		vmPropManager.connect();
		objChangeBlockManager.ChangBlockManagerInit(vmPropManager,null,ChunkSize,SectorSize,false);

		long returnVal = objChangeBlockManager.getUsedDiskBlocksL(optVmUUID, vmname, SnapshotId, DiskURL, DiskDeviceKey);
		return returnVal;

	}

	/**
	 * Looks up the VM and asks SnapshotManager for the description of the snapshot identified by
	 * snapURL.
	 */
	public String getSnpashotDescription(String vmName, String vmUUID, String snapURL) throws Exception{
		SnapshotManager objSnapshotManger = new SnapshotManager();

		if (initialized == 0)
			return null;

		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		String returnVal = objSnapshotManger.getVMSnapshotDescription(vmMor, snapURL) ;
		return returnVal;

	}

	/**
	 * SnapshotManager is bound to the property manager before connect() here, the reverse of most
	 * methods; the result is SnapshotManager's boolean.
	 */
	public boolean revertToSnapshot(String vmname, String uuid, String snapshotUrl) throws Exception{
		if (initialized == 0)
			return false;

		SnapshotManager objSnapshotManger = new SnapshotManager();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		vmPropManager.connect() ;

		return objSnapshotManger.revertSnapshot(vmname, uuid, snapshotUrl) ;
	}

	/**
	 * A failed revert throws instead of returning false, so the method returns true or throws once
	 * initialized.
	 */
	public boolean revertToCurrentSnapshot(String vmname, String uuid) throws Exception{
		boolean retVal;

		if (initialized == 0)
			return false;

		SnapshotManager objSnapshotManger = new SnapshotManager();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		vmPropManager.connect() ;

		retVal = objSnapshotManger.revertToCurrentSnapshot(vmname, uuid);
		if(!retVal){
			throw new Exception("revert to latest snapshot failed.");
		}

		return retVal;
	}

	/**
	 * Reverts to the current snapshot and returns the disk URLs after the revert; a null list from
	 * SnapshotManager is turned into an exception.
	 */
	public ArrayList<String> revertToCurSnapGetDiskUrls(String vmname, String uuid) throws Exception{
		ArrayList<String> retVal;

		if (initialized == 0)
			return null;

		SnapshotManager objSnapshotManger = new SnapshotManager();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		vmPropManager.connect() ;

		retVal = objSnapshotManger.revertToCurSnapGetDiskUrls(vmname, uuid);
		if(retVal == null){
			throw new Exception("revert to latest snapshot failed.");
		}
		return retVal;
	}


	/**
	 * Returns the VM's current disk URLs; a missing VM throws rather than returning null.
	 */
	public ArrayList<String> getCurrentDiskUrls(String vmname, String uuid) throws Exception{
		ArrayList<String> diskUrls = null;

		if (initialized == 0)
			return null;

		vmPropManager.connect();

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(uuid, vmname);

		if (vmMor == null) {
			log.error("Error: unable to find VM morfID for vm " + vmname);
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		diskUrls = vmPropManager.getVMDiskUrls(vmMor);

		return diskUrls;
	}
	/**
	 * Same lookup as getCurrentDiskUrls but returns disk details, sorted by bubblesrt into
	 * ascending device key order.
	 */
	public ArrayList<Disk_Info> getCurrentDiskInfo(String vmname, String uuid) throws Exception{
		ArrayList<Disk_Info> diskUrls = null;

		if (initialized == 0)
			return null;

		vmPropManager.connect();

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(uuid, vmname);

		if (vmMor == null) {
			log.error("Error: unable to find VM morfID for vm " + vmname);
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		diskUrls = vmPropManager.getVMDiskInfo(vmMor);
		bubblesrt(diskUrls);
		return diskUrls;
	}

	/**
	 * Returns the moref ID string of the VM found by instance UUID and name, or throws when no VM
	 * matches.
	 */
	public String getVMMorefID(String vmname, String uuid) throws Exception{
		String morefID = null;

		if (initialized == 0)
			return null;

		vmPropManager.connect();

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(uuid, vmname);

		if (vmMor == null) {
			log.error("Error: unable to find VM morfID for vm  " + vmname);
			throw new Exception("unable to get Vm  mor for VM.");
		}

		morefID = vmPropManager.getMorefID(vmMor);
		return morefID;
	}

	/**
	 * Returns powerState.errorFault when not initialized and throws when the VM cannot be found.
	 */
	public powerState getVMPowerstate(String vmname, String uuid) throws Exception{
		if(initialized == 0) {
			return powerState.errorFault;
		}

		vmPropManager.connect();

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(uuid, vmname);
		if (vmMor == null) {
			throw new Exception("failed to locate virtual machine "+vmname+".");
		}
		return vmPropManager.getVMPowerState(vmMor);
	}

	/**
	 * Returns an empty list rather than null when not initialized, so callers can iterate without
	 * a null check.
	 */
	@Override
	public List<String> getVMQueuedTasks(String vmname, String uuid) throws Exception{
		if (initialized == 0){
			return new ArrayList<String>();
		}

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(uuid, vmname);
		if (vmMor == null) {
			throw new Exception("unable to get Vm mor.");
		}

		return vmPropManager.getVMQueuedTasks(vmMor);
	}

	/**
	 * Powers off without waiting for the task to finish.
	 */
	public void powerOffVM(String vmname, String uuid) throws Exception{
		powerOffVM(vmname, uuid, false);
	}

	/**
	 * The result is returned to the caller and also logged.
	 */
	public boolean powerOnVM(String vmname, String uuid) throws Exception{

		if (initialized == 0)
			return false;

		VMPowerManager vmPwrMgr = new VMPowerManager();
		vmPwrMgr.VMPowerManagerInit(vmPropManager);
		vmPropManager.connect();

		log.debug("Powering on the virtualmachine '"+vmname+"'");
		boolean result = vmPwrMgr.powerOnVM(vmname, uuid);
		if (result) {
			log.debug(""+vmname+" powered on successfuly");
		} else {
			log.debug("Error: "+vmname+" power-on failed");
		}
		return result;
	}

	/**
	 * waitTaskFinish is passed on to VMPowerManager; the power-off result is only logged, and no
	 * value reaches the caller.
	 */
	public void powerOffVM(String vmname, String uuid, boolean waitTaskFinish) throws Exception{
		if (initialized == 0)
			return;

		VMPowerManager objPowerManager = new VMPowerManager();
		objPowerManager.VMPowerManagerInit(vmPropManager);
		vmPropManager.connect();
		
		log.debug("Powering off the virtualmachine '"+vmname+"'");
		boolean result = objPowerManager.powerOffVM(vmname, uuid, waitTaskFinish);
		if (result) {
			log.debug("Virtual Machine " + vmname + " powered off successfuly");
		} else {
			log.debug("Error: Virtual Machine " + vmname + " powered off failed");
		}
	}

	/**
	 * Deletes the VM found by name and UUID through VMPowerManager; false when not initialized.
	 */
	public boolean deleteVM(String vmname, String uuid) throws Exception {
		if (initialized == 0)
			return false;

		VMPowerManager vmPwrMgr = new VMPowerManager();
		vmPropManager.connect();
		vmPwrMgr.VMPowerManagerInit(vmPropManager);
		log.debug("Deleting the virtualmachine '"+vmname+"'");
		boolean result = vmPwrMgr.deleteVM(vmname, uuid);
		if (result) {
			log.debug("Virtual Machine " + vmname + " deleted successfuly");
		} else {
			log.debug("Error: Virtual Machine " + vmname + " deletion failed");
		}
		return result;
	}

	/**
	 * Errors are only logged, so callers get no sign that the reboot failed.
	 */
	public void rebootVM(String vmname, String uuid) {
		if (initialized == 0){
			return;
		}

		VMPowerManager objPowerManager = new VMPowerManager();
		try{
			vmPropManager.connect();
			objPowerManager.VMPowerManagerInit(vmPropManager);
			objPowerManager.rebootVM(vmname, uuid);
		}catch(Exception e){
			log.error((e.getMessage() == null?e:e.getMessage()));
		}
	}

	/**
	 * Unlike rebootVM, the exception is logged and then rethrown to the caller.
	 */
	public void shutdownVM(String vmname, String uuid) throws Exception{
		if (initialized == 0){
			return;
		}

		VMPowerManager objPowerManager = new VMPowerManager();
		try{
			vmPropManager.connect();		
			objPowerManager.VMPowerManagerInit(vmPropManager);	
			objPowerManager.shutdownVM(vmname, uuid);	
		}catch(Exception e){
			log.error((e.getMessage() == null?e:e.getMessage()));
			throw(e);
		}
	}

	/**
	 * Mounts the VMware Tools image; errors are only logged.
	 */
	public void mountVMwareToolsImage(String vmname, String uuid) {
		if (initialized == 0){
			return;
		}

		VMPowerManager objPowerManager = new VMPowerManager();
		try{
			objPowerManager.VMPowerManagerInit(vmPropManager);
			vmPropManager.connect();
			objPowerManager.mountVMTools(vmname, uuid);	
		}catch(Exception e){
			log.error((e.getMessage() == null?e:e.getMessage()));
		}
	}

	/**
	 * Adds a NIC and, when its network name matches a distributed port group on the host, marks
	 * the NIC for that distributed switch. Switches are scanned in order and the first matching
	 * port group ends the search; its switch UUID and port group key are copied into the NIC
	 * before ReconfigVM adds it.
	 */
	public String addNicCard(String vmname, String uuid, String esxHost, CAVirtualNICCard arcvirtualNic) throws Exception{
		if (initialized == 0)
			return null;

		boolean useVDSSwitch = false;
		String vdsSwitchuuid = null;
		String vdsPortgroupKey = null;
		String nicName = arcvirtualNic.getNetworkName();
		ArrayList<vDSSwitchInfo> vDSSwitchInfoList = new ArrayList<vDSSwitchInfo>();
		enumeratevDSSwitchInfo(esxHost, vDSSwitchInfoList);
		for(int i=0; i<vDSSwitchInfoList.size() ; i++){
			ArrayList<vDSPortGroupInfo> vDSPortGroupInfoList = new ArrayList<vDSPortGroupInfo>();
			vmPropManager.connect();
			vmPropManager.enumeratevDSPortGroupInfo(vDSSwitchInfoList.get(i).getvDSSwitchName(), vDSPortGroupInfoList );	
			vdsSwitchuuid = vDSSwitchInfoList.get(i).getvDSSwitchUUID();
			for(int j=0; j<vDSPortGroupInfoList.size(); j++){
				// A distributed network is named as port group plus switch in parentheses, so
				// "Prod (dvSwitch1)" matches port group "Prod" on switch "dvSwitch1"; the
				// comparison is exact and case-sensitive.
				if(nicName.contentEquals((vDSPortGroupInfoList.get(j).getvDSPortGroupName()) + " (" + (vDSSwitchInfoList.get(i).getvDSSwitchName()) +")")){
					vdsPortgroupKey = vDSPortGroupInfoList.get(j).getvDSPortGroupKey();
					useVDSSwitch = true;
					break;
				}
			}
			if(useVDSSwitch) 
				break;
		}

		// Without a match the NIC is left as passed in and added as a standard network NIC.
		if(useVDSSwitch){
			arcvirtualNic.setVDSFlag(useVDSSwitch);
			arcvirtualNic.setvdsSwitchuuid(vdsSwitchuuid);
			arcvirtualNic.setvdsPortgroupKey(vdsPortgroupKey);
		}	
		ReconfigVM objreconfigVM = new ReconfigVM();
		return objreconfigVM.addVirtualNic(vmPropManager, vmname, uuid, esxHost, arcvirtualNic);
	}

	/**
	 * Removes the NIC with the given label; removeNicCardByNetworkName below selects by network
	 * name instead.
	 */
	public String removeNicCard(String vmname,String uuid,String esxHost, String nicLabel) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.removeVirtualNic(vmPropManager, vmname, uuid, esxHost, nicLabel);
	}

	public String removeNicCardByNetworkName(String vmname,String uuid,String esxHost, String networkName) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.removeVirtualNicByNetworkName(vmPropManager, vmname, uuid, esxHost, networkName);
	}

	/**
	 * Adds a disk described by arcVirtualDisk and returns ReconfigVM's Disk_Info; null when not
	 * initialized.
	 */
	public Disk_Info addVirtualDisk(String vmName, String uuid, String esxHost, CAVirtualDisk arcVirtualDisk) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.addVirtualDisk(vmPropManager, vmName, uuid, esxHost, arcVirtualDisk);
	}

	/**
	 * Removes the disk with the given URL from the VM; detachVirtualDisk below calls a different
	 * ReconfigVM method for the same URL.
	 */
	public String removeVirtualDisk(String vmname, String uuid, String diskURL) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.removeVirtualDisk(vmPropManager, vmname, uuid, diskURL);
	}

	public String detachVirtualDisk(String vmname, String uuid, String diskURL) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.detachVirtualDisk(vmPropManager, vmname, uuid, diskURL);
	}

	/**
	 * Appliance variant of detach, also used by cleanupHotAddedDisksAndConsolidateSnapshot to
	 * release hot-added disks.
	 */
	public String detachVirtualDiskFromAppliance(String vmname, String uuid,
			String diskURL) throws Exception {
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.detachVirtualDiskFromAppliance(vmPropManager,
				vmname, uuid, diskURL);
	}

	/**
	 * Attaches an existing disk file to the VM on the requested controller type.
	 */
	public String attachVirtualDisk(String vmname, String uuid, String diskURL, String controllerType, String esxHost) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.attachVirtualDisk(vmPropManager, vmname, uuid, diskURL, controllerType, esxHost);
	}

	/**
	 * Appliance variant of attach, taking a disk type instead of a controller type.
	 */
	public String attachVirtualDiskToAppliance(String vmname, String uuid,
			String diskURL,String esxHost, String diskType) throws Exception {
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.attachVirtualDiskToAppliance(vmPropManager, vmname, uuid, diskURL,esxHost, diskType);
	}

	/**
	 * Changes the CPU count through ReconfigVM; null when not initialized.
	 */
	public String reconfigVMCPUCount(String vmname, String uuid, int cpuCount) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.reconfigVMCPU(vmPropManager, vmname, uuid, cpuCount);
	}

	/**
	 * Changes memory in megabytes through ReconfigVM; null when not initialized.
	 */
	public String reconfigVMMemory(String vmname, String uuid, long meminMB) throws Exception{
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.reconfigVMMem(vmPropManager, vmname, uuid, meminMB);
	}

	/**
	 * Browse methods share one pattern: get the Vim25BrowseManager for the property manager,
	 * return a sentinel when none is returned, connect, then delegate. They do not check
	 * initialized.
	 */
	public ArrayList<ESXNode> getESXNodeList() throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;

		vmPropManager.connect();

		return vim25BrowseMgr.getESXNodeList();
	}

	public ArrayList<String> getESXHostDataStoreList(ESXNode host) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;

		vmPropManager.connect();

		return vim25BrowseMgr.getESXHostDataStoreList(host);
	}

	public ArrayList<ESXDatastore> getESXHostDataStoreListWithDetail(ESXNode host) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null){
			return null;
		}

		vmPropManager.connect();
		return vim25BrowseMgr.getESXHostDataStoreListWithDetail(host);
	}

	public String getESXHostVersion(ESXNode host) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null){
			return null;
		}
		vmPropManager.connect();

		return vim25BrowseMgr.getESXHostVersion(host);
	}

	public String getESXHostBuild(ESXNode host) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();

		return vim25BrowseMgr.getESXHostBuild(host);
	}

	public int getDataStoreBlockSize(ESXNode host, String dataSotreName) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null)
			return 0;
		vmPropManager.connect();

		return vim25BrowseMgr.getDataStoreBlockSize(host, dataSotreName);
	}

	public int getDataStoreVMFSVersion(ESXNode host, String dataSotreName) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null){
			return 0;
		}
		vmPropManager.connect();

		return vim25BrowseMgr.getDataStoreVMFSVersion(host, dataSotreName);
	}

	/**
	 * getAll is passed through and the third BrowseVMs argument is false; the Edge and Windows
	 * variants below pass (false, true) and (true, true).
	 */
	public ArrayList<VM_Info> getVMNames(ESXNode host, boolean getAll) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null) 
			return null;
		vmPropManager.connect();

		return vim25BrowseMgr.BrowseVMs(host, getAll,false);
	}

	public ArrayList<VM_Info> getVMNamesforEdge(ESXNode host) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();

		return vim25BrowseMgr.BrowseVMs(host,false, true);
	}

	public ArrayList<VM_Info> getWindowsVMNames(ESXNode host) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null){
			return null;
		}
		vmPropManager.connect();

		return vim25BrowseMgr.BrowseVMs(host, true,true);
	}

	/**
	 * Connects before obtaining the browse manager, the reverse of the other browse methods.
	 */
	public ArrayList<VM_Info> getnonVCMVMNames(ESXNode host) throws Exception{
		vmPropManager.connect();
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;

		return vim25BrowseMgr.getnonVCMVMNames(host);

	}

	public ArrayList<VirtualNetworkInfo> getVirtualNetworkList(ESXNode host) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);

		if (vim25BrowseMgr == null){
			return null;
		}
		vmPropManager.connect();
		return vim25BrowseMgr.getVirtualNetworkList(host);
	}
	/**
	 * Returns a fixed list of six adapter type names; the host argument is not used.
	 */
	public ArrayList<String> getVirtualNetworkAdapterList(ESXNode host) throws Exception{
		ArrayList<String> nwAdapter = new ArrayList<String>();
		nwAdapter.add("E1000");
		nwAdapter.add("Flexible");
		nwAdapter.add("VMXNET2");
		nwAdapter.add("VMXNET3");
		nwAdapter.add("E1000E");
		nwAdapter.add("SRIOV");

		return nwAdapter ;
	}
	public ArrayList<String> getOsSupportedVirtualNetworkAdapterMap(ESXNode host) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);

		if (vim25BrowseMgr == null){
			return null;
		}

		vmPropManager.connect();
		return vim25BrowseMgr.getOsSupportedVirtualNetworkAdapterMap(host);
	}

	/**
	 * Reports whether the session is to an ESX host or a vCenter; errorFault when not initialized.
	 */
	public VMwareServerType getVMwareServerType() throws Exception{
		if(initialized == 0) {
			return VMwareServerType.errorFault;
		}

		vmPropManager.connect();
		return vmPropManager.getVmwareServerType();
	}

	/**
	 * Version string of the connected server, or null when not initialized.
	 */
	public String GetESXServerVersion() throws Exception{
		if(initialized == 0) {
			return null;
		}

		vmPropManager.connect();
		return vmPropManager.GetESXServerVersion();
	}

	public String GetESXServerBuild() throws Exception{
		if(initialized == 0) {
			return null;
		}
		vmPropManager.connect();
		return vmPropManager.GetESXServerBuild();
	}

	/**
	 * Snapshot map from VMcreate for the VM; the GUID variant below asks VMcreate for a map keyed
	 * differently.
	 */
	public Map<String, String> listVMSnapShots(String vmname, String vmUUID) throws Exception{
		if(initialized == 0)
			return null;

		VMcreate objCreateVM = new VMcreate();
		vmPropManager.connect();
		return objCreateVM.listVMSnapshots(vmPropManager, vmname, vmUUID);
	}

	public Map<String, String> listVMSnapShotswithGUID(String vmname, String vmUUID) throws Exception{
		if (initialized == 0)
			return null;

		VMcreate objCreateVM = new VMcreate();
		vmPropManager.connect();
		return objCreateVM.listVMSnapshotswithGUID(vmPropManager, vmname, vmUUID);
	}

	/**
	 * Searches the whole inventory (null root) for a VM with this name. Returns 1 when found and 2
	 * when not, not a boolean.
	 */
	public int isVMnameUsed(String VmName) throws Exception{
		boolean foundVMName = false;

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.getDecendentMoRef(null, "VirtualMachine", VmName,true);

		if (vmMor != null){
			log.debug("Found VM with name "+VmName);
			foundVMName = true;
		} else {
			log.debug("VM name "+VmName+" not used so far");
		}

		if (foundVMName){
			return 1;
		}else{
			return 2;
		}
	}

	/**
	 * Returns true when not initialized, so a caller treats an unknown state as having a snapshot;
	 * a missing VM throws.
	 */
	public boolean VMHasSnapshot(String vmname, String vmUuid) throws Exception {

		if(initialized == 0)
			return true;

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);

		if (vmMor == null) {
			log.error("Error: unable to find VM with "+vmname);
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		SnapshotManager objSnapshotManger = new SnapshotManager();
		if (objSnapshotManger == null) {
			log.debug("objSnapshotManger is null");
			return true;
		}
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		if (objSnapshotManger.hasSnapshot(vmMor)) {
			log.debug("VM has atleast one snapshot. Returning true");
			return true;
		} else {
			log.debug("VM doesnt have snapshot. Returning false");
			return false;
		}
	}

	/**
	 * Fills the caller's list with distributed switches of the host and returns the property
	 * manager's result; 0 when not initialized.
	 */
	@Override
	public int enumeratevDSSwitchInfo(String esxServerName, ArrayList<vDSSwitchInfo> arrayListvDSSwitchInfo) throws Exception {
		int nResult = -1;

		if(initialized == 0) {
			return 0;	
		}
		vmPropManager.connect();
		nResult = vmPropManager.enumeratevDSSwitchInfo(esxServerName , arrayListvDSSwitchInfo);		
		return nResult;			
	}

	/**
	 * Fills the caller's list with the port groups of the named distributed switch; 0 when not
	 * initialized.
	 */
	@Override
	public int enumeratevDSPortGroupInfo(String vDSSwitchName, ArrayList<vDSPortGroupInfo> arrayListvDSPortGroupInfo) throws Exception {
		int nResult = -1;

		if(initialized == 0) {
			return 0;	
		}
		vmPropManager.connect();
		nResult = vmPropManager.enumeratevDSPortGroupInfo(vDSSwitchName,  arrayListvDSPortGroupInfo);		
		return nResult;			
	}

	/**
	 * Connection errors are ignored here and the enumeration runs anyway, since this method
	 * declares no checked exception.
	 */
	@Override
	public int enumerateStandardNetworkInfo(String esxServerName, ArrayList<StandardNetworkInfo> arrayListStandardNetworkInfo) {
		int nResult = -1;

		if(initialized == 0) {
			return 0;	
		}
		try {
			vmPropManager.connect();
		} catch (Exception e) {
		}
		nResult = vmPropManager.enumerateStandardNetworkInfo(esxServerName , arrayListStandardNetworkInfo);		
		return nResult;			
	}

	/**
	 * Decides the backup mode and enables changed block tracking. Returns 2 when a full disk
	 * backup is needed, 1 when a used-block backup is enough, and 0 when the state is unknown or
	 * enabling failed. The full disk key is created only when CBT is off and the VM has a
	 * snapshot. When CBT is already on, no reconfiguration happens.
	 */
	public int CheckAndEnableCBT(String vmname, String vmUuid) throws Exception {

		int ret = 0; // no snapshot and CBT not set

		if(initialized == 0)
			return 0;

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);

		if (vmMor == null) {
			log.error("Error: unable to find VM with "+vmname);
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		// A null property is treated like false, so tracking is enabled below.
		Boolean CBTenabled = (Boolean) vmPropManager.getDynamicProperty(vmMor, "config.changeTrackingEnabled");
		if (CBTenabled != null && CBTenabled.booleanValue() == true) {
			log.debug("CBT is aleady enabled. Returning true");

			// With CBT already on, the key is only read, never created, and the mapped value is
			// returned without reconfiguring the VM.
			int iRet = CheckForFullDiskKey(vmname, vmUuid, false);

			if (iRet == 2) {
				log.debug("Full disk backup key has been created and set.");
				ret = 2;
			} else if (iRet == 3) {
				log.debug("Full disk backup key vaule has been set. Take full disk backup.");
				ret = 2;
			} else if (iRet == 1) {
				log.debug("Full disk backup key was reset by user hence we need to take only used block backup.");
				ret = 1;
			} else {
				log.debug("Unable to determine the state of the full disk backup key.");
				ret = 0;
			}

			return ret;

		}

		// CBT is not enabled: check the full disk backup key (creating it if the VM has a snapshot),
		// then enable CBT

		SnapshotManager objSnapshotManger = new SnapshotManager();
		if (objSnapshotManger == null) {
			log.debug("objSnapshotManger is null");
			return ret;
		}
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		if (objSnapshotManger.hasSnapshot(vmMor)) {
			log.debug("VM has atleast one snapshot. Attempting to set CBT and a full disk backup will be taken.");

			// A snapshot exists, so the key is created and set when missing, which yields 2 and a
			// full disk backup.
			int iRet = CheckForFullDiskKey(vmname, vmUuid, true);

			if (iRet == 2) {
				log.debug("Full disk backup key has been created and set.");
				ret = 2;
			} else if (iRet == 3) {
				log.debug("Full disk backup key vaule has been set. Take full disk backup.");
				ret = 2;
			} else if (iRet == 1) {
				log.debug("Full disk backup key was reset by user hence we need to take only used block backup.");
				ret = 1;
			} else {
				log.debug("Unable to determine the state of the full disk backup key.");
				ret = 0;
			}			

		} else {
			log.debug("VM has no snapshot. Trying to enable CBT");
			// Without a snapshot the key is not created; an unknown result leaves ret at 0, which
			// skips enabling CBT.
			int iRet = CheckForFullDiskKey(vmname, vmUuid, false);

			if (iRet == 2) {
				log.debug("Full disk backup key has been created and set.");
				ret = 2;
			} else if (iRet == 3) {
				log.debug("Full disk backup key vaule has been set. Take full disk backup.");
				ret = 2;
			} else if (iRet == 1) {
				log.debug("Full disk backup key was reset by user hence we need to take only used block backup.");
				ret = 1;
			}
		}

		// CBT is enabled only for results 1 or 2; if the reconfiguration fails the result drops to
		// 0.
		if (ret == 2 || ret == 1) {
			ReconfigVM objReconfigVM = new ReconfigVM();
			if (objReconfigVM == null) {
				log.debug("objReconfigVM is null");
				return 0;
			}
			objReconfigVM.VMreconfigInit(vmPropManager);
			boolean result = objReconfigVM.enableChangeTracking(vmMor);
			if (result) {
				log.debug("Virtual Machine " + vmname + " reconfigured successfuly.");

			} else {
				log.error("Error: Virtual Machine " + vmname + " reconfiguration failed.");
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Classifies the VM's storage: 1 for an external NetApp datastore with a server address, 2 for
	 * an NFS datastore, 0 otherwise. Datastores are checked in the order returned and the first
	 * one that qualifies decides; the NetApp test is made before the NFS test for each datastore.
	 */
	public int checkForHWSnaphostSupport(String vmname, String vmUuid) throws Exception{
		log.info("checkForHWSnaphostSupport for VM " +vmname);
		log.info("checkForHWSnaphostSupport for VM whose instance id is " +vmUuid);
		ESXNode node = getESXNodeByVmInstanceUuid(vmUuid);
		VMwareStorage[] storageList = getVMwareStoragesPerVM(node,vmUuid,vmname);
		for (VMwareStorage DS : storageList) {
			DatastoreConfig dsConfig = getDataStoreDetails(node, DS.getName());

			if ((dsConfig.isExternalStorage && (dsConfig.getSrvAddress() != null && !dsConfig.getSrvAddress().isEmpty()) &&
					(dsConfig.getVendorName().trim().compareToIgnoreCase("NETAPP") == 0)))						
			{

				return 1; //NetApp storage with hardware snapshot support
			}

			if (dsConfig.isNFS()){
				return 2;
			} 

		}			
		return 0; //software snapshot
	}

	/**
	 * Reads the per-VM "full disk backupForFullBackup" registry value and returns 1 for a
	 * used-block backup, 2 when bCreate set the value to "1", 3 when another value is already
	 * present, and 0 on error. A missing or empty value gives 2 with bCreate and 1 without; "0"
	 * behaves the same; "1" or any other text gives 3.
	 */
	public int CheckForFullDiskKey(String vmName, String instaceUUID, boolean bCreate) {
		int iRet = 0;
		RegUtils registry = new RegUtils();
		int handle = 0;
		String fullDiskBackup = "";
		// One key per VM: the registry base path followed by the instance UUID.
		String vmKey = RegUtils.REGISTRY_AFBACKUPDLL+instaceUUID;
		try {
			handle = registry.openKey(vmKey);
			// The key is created only when it is absent and bCreate is true; otherwise a missing
			// key leaves the value empty.
			if (handle == 0 && bCreate == true) {
				handle = registry.createKey(vmKey);
			} 	
			if (handle != 0) {
				fullDiskBackup = registry.getValue(handle, "full disk backupForFullBackup");
			}
			if (fullDiskBackup == null || fullDiskBackup.length() == 0) {
				//value not set: set it and return 2 when bCreate, otherwise return 1
				if (bCreate) {
					registry.setValue(handle, "full disk backupForFullBackup", "1");
					iRet = 2;
				} else {
					iRet = 1;
				}
			} else {
				//value "0": set it and return 2 when bCreate, otherwise return 1
				//any other value: return 3
				if (fullDiskBackup.equalsIgnoreCase("0")) {
					if (bCreate) {
						registry.setValue(handle, "full disk backupForFullBackup", "1");
						iRet = 2;
					} else {
						log.error("User has reset this value. Hence we take used block backup only.");
						iRet = 1;
					}
				} else {
					log.error("We are going to take a full disk backup.");
					iRet = 3;
				}
			}
			// The handle is closed only on the normal path; when an exception is thrown, the log
			// entry is the only effect.
			if (handle != 0) {
				registry.closeKey(handle);
			}
		} catch (Exception e) {
			log.error((e.getMessage() == null?e:e.getMessage()));
		}
		return iRet;
	}

	/**
	 * Deletes the per-VM full disk value if it is present; iRet is not changed, so the method
	 * returns 0 on every path and errors are only logged.
	 */
	public int DeleteFullDiskKey(String vmName, String instaceUUID) {
		int iRet = 0;
		RegUtils registry = new RegUtils();
		int handle = 0;
		String fullDiskBackup = "";
		String vmKey = RegUtils.REGISTRY_AFBACKUPDLL+instaceUUID;
		try {
			handle = registry.openKey(vmKey);
			if (handle != 0) {
				fullDiskBackup = registry.getValue(handle, "full disk backupForFullBackup");
			}
			if (fullDiskBackup != null && fullDiskBackup.length() != 0) {
				registry.deleteValue(handle, "full disk backupForFullBackup");
			}
			if (handle != 0) {
				registry.closeKey(handle);
			}
		} catch (Exception e) {
			log.error((e.getMessage() == null?e:e.getMessage()));
		}
		return iRet;
	}

	/**
	 * Removes the snapshot identified by URL; the Async variant below calls
	 * SnapshotManager.removeSnapshotAsync and the ByName variant selects by name.
	 */
	public boolean removeSnapshot(String vmname, String vmUuid, String snapshotUrl) throws Exception{

		if(initialized == 0)
			return false;

		SnapshotManager objSnapshotManger = new SnapshotManager();
		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);

		return objSnapshotManger.removeSnapshot(vmname, vmUuid, snapshotUrl);
	}

	public boolean removeSnapshotAsync(String vmname, String vmUuid, String snapshotUrl) throws Exception{
		if(initialized == 0)
			return false;

		SnapshotManager objSnapshotManger = new SnapshotManager();
		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);

		return objSnapshotManger.removeSnapshotAsync(vmname, vmUuid, snapshotUrl);
	}

	public boolean removeSnapshotByName(String vmname, String vmUuid, String snapshotName) throws Exception{
		if(initialized == 0)
			return false;

		SnapshotManager objSnapshotManger = new SnapshotManager();
		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);

		return objSnapshotManger.removeSnapshotByName(vmname, vmUuid, snapshotName);
	}

	/**
	 * Deletes a configuration file of the VM through FileManager; false when not initialized.
	 */
	public boolean deleteVMConfig(String vmName, String vmUUID, String configFile) throws Exception{

		if(initialized == 0)
			return false;

		vmPropManager.connect();
		FileManager objFileMgr = new FileManager();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.deleteVMConfig(vmName, vmUUID, configFile);
	}

	/**
	 * Copies a remote configuration file to localFile; the overload below returns it as a stream
	 * instead.
	 */
	public boolean getVMConfig(String vmName, String vmUUID,
			String remoteFileName, String localFile) throws Exception{

		if(initialized == 0)
			return false;

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.getVMConfig(vmName, vmUUID, remoteFileName, localFile);
	}

	public InputStream getVMConfig(String vmName, String vmUUID,
			String remoteFile) throws Exception{
		if(initialized == 0)
			return null;

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.getVMConfig(vmName, vmUUID, remoteFile);
	}

	/**
	 * Names longer than 127 characters are refused before any server call; for example a
	 * 128-character name returns false.
	 */
	public boolean putVMConfig(String vmName, String vmUUID, String remoteFileName, InputStream localFile) throws Exception{

		if(initialized == 0)
			return false;

		if (remoteFileName.length() > 127) {
			log.error("File name cannot exceed 127 characters.");
			return false;
		}

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.putVMConfig(vmName, vmUUID, remoteFileName, localFile);
	}

	/**
	 * Same 127-character limit as the stream overload, with the content read from a local file
	 * path.
	 */
	public boolean putVMConfig(String vmName, String vmUUID,
			String remoteFileName, String localFile) throws Exception{

		if(initialized == 0)
			return false;

		if (remoteFileName.length() > 127) {
			log.error("File name cannot exceed 127 characters.");
			return false;
		}

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.putVMConfig(vmName, vmUUID, remoteFileName, localFile);
	}

	/**
	 * Downloads the manifest of the snapshot at snapURL to localPath; false when not initialized.
	 */
	public boolean getVMManifestFile(String vmName, String vmUUID, String snapURL, String localPath) throws Exception{
		if(initialized == 0)
			return false;

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.getVMManifestFile(vmName, vmUUID, snapURL, localPath);
	}

	/**
	 * Downloads the VM's NVRAM file to localPath and returns FileManager's result string.
	 */
	public String getVMNVRAMFile(String vmName, String vmUUID, String localPath) throws Exception{
		if(initialized == 0)
			return null;

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.getVMNVRamFile(vmName, vmUUID, localPath);
	}
	
	/**
	 * Returns the snapshot's disks sorted by device key; any error is logged and turned into null.
	 */
	public ArrayList<Disk_Info> getsnapDiskInfo(String vmName, String vmUUID,
			String snapshotURL) {
		if(initialized == 0)
			return null;
		ArrayList<Disk_Info> dskInfo = null;
		try {
			SnapshotManager objSnapMgr = new SnapshotManager();
			vmPropManager.connect();
			objSnapMgr.snapshotManagerInit(vmPropManager);
			dskInfo = objSnapMgr.getSnapshotDisksInfo(vmName, vmUUID, snapshotURL);
			bubblesrt(dskInfo);
			return dskInfo;
		} catch (Exception e) {
			log.error("Unable to get the disk info for the give snapshot.");
		}
		return null;
	}

	/**
	 * Sorts in place by ascending disk device key with a bubble sort; lists of 0 or 1 entries are
	 * left as they are. Keys [2002, 2000, 2001] become [2000, 2001, 2002] after two passes.
	 */
	public static void bubblesrt(ArrayList<Disk_Info> list)
	{
		if(list.size()>1)
		{
			for(int x=0;x<list.size();x++)
				for(int i=0;i<(list.size()-x-1);i++)
				{
					if(list.get(i).getDiskDeviceKey() > list.get(i+1).getDiskDeviceKey())
					{
						Disk_Info temp=list.get(i);
						list.set(i, list.get(i+1));
						list.set(i+1, temp);
					}
				}
		}
	}

	/**
	 * Uses findUniqueVMByInstUuid_vmname, so the result depends on that method's notion of a
	 * unique match rather than findVMInstUuid_vmname.
	 */
	@Override
	public boolean isVMExistWithUuid(String vmuuid, String vmname)
			throws Exception {
		boolean retVal = false;
		if(initialized == 0)
			return false;

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findUniqueVMByInstUuid_vmname(vmuuid, vmname);
		if(vmMor != null){
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Searches by instance UUID alone (null name) and reads the VM's "name" property; null when
	 * nothing matches.
	 */
	@Override
	public String getVMNameFromInstUUID(String instanceUUID) throws Exception {
		String vmName = null;
		if(initialized == 0)
			return null;
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findUniqueVMByInstUuid_vmname(instanceUUID, null);
		if (vmMor!=null) {
			vmName =  vmPropManager.getProp(vmMor,"name");
		}
		return vmName;
	}

	/**
	 * Returns the VM's hardware version string found by UUID and name, or null when not
	 * initialized.
	 */
	public String getVMVersion(String vmname, String vmUuid) throws Exception{
		String version = null;
		if(initialized == 0)
			return null;

		vmPropManager.connect();
		version =  vmPropManager.findVMVersion(vmUuid, vmname);
		return version;
	}

	/**
	 * No initialized or null check here; the browse manager is used directly.
	 */
	@Override
	public Host_Info getHostInfo(ESXNode host) throws Exception{
		vmPropManager.connect();
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		return vim25BrowseMgr.getPhysicalHostInfo(host);
	}

	/**
	 * Removes every NIC of the VM by repeatedly reading the NIC labels and removing each one until
	 * the label list is empty or null. Returns the last list read, which is empty when the loop
	 * ends normally.
	 */
	public List<String> removeAllVirtualNics(String vmname, String vmuuid, String esxHost) throws Exception {
		if (initialized == 0)
			return null;
		ManagedObjectReference vmMor = null;
		vmPropManager.connect();
		try{
			// Errors from the lookup are swallowed here and reported through the not-found
			// exception below.
			vmMor = vmPropManager.findVMInstUuid_vmname(vmuuid, vmname);
		}catch(Exception e){}

		if (vmMor == null) {
			log.error("Error: unable to find VM morfID for vm "+vmname);
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		List<String> labels = null;
		boolean deleteAll = false;
		while(!deleteAll){
			try{
				labels = vmPropManager.getVirtualNicLabels(vmMor);
				if(labels != null){
					if(labels.size() == 0)
						deleteAll = true;

				}else{
					deleteAll = true;
				}
			}catch(Exception e){
				// Any error while reading labels is replaced by an exception without a message.
				throw new Exception();
			}

			for(String label : labels){
				removeNicCard(vmname, vmuuid, esxHost, label);	
			}
		}

		return labels;
	}

	/**
	 * Finds the snapshot whose description equals snapDescr and returns its URL.
	 */
	@Override
	public String getTargetSnapURL(String vmName, String vmUUID,
			String snapDescr) throws Exception {
		SnapshotManager objSnapshotManger = new SnapshotManager();
		String targetURL = null;
		if (initialized == 0)
			return null;

		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		targetURL = objSnapshotManger.getVMSnapURLFromDescription(vmMor, snapDescr);
		return targetURL;
	}

	/**
	 * Returns storage details for the named datastores on the host through the browse manager.
	 */
	@Override
	public VMwareStorage[] getVMwareStorages(ESXNode host, String[] storageNames)
			throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();
		return vim25BrowseMgr.getVMwareStorages(host, storageNames);		

	}

	/**
	 * Returns the datastores that the given VM uses on the host; checkForHWSnaphostSupport
	 * iterates over this array.
	 */
	public VMwareStorage[] getVMwareStoragesPerVM(ESXNode host,
			String vmuuid, String vmname) throws Exception {

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();
		return vim25BrowseMgr.getVMwareStoragesPerVM(host, vmuuid, vmname);
	}

	/**
	 * Deletes the VM's change tracking files through the browse manager.
	 */
	@Override
	public void delCTKFileForVM(ESXNode host, String vmuuid, String vmname)
			throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return;
		vmPropManager.connect();
		vim25BrowseMgr.delCTKFileForVM(host, vmuuid, vmname);
	}

	/**
	 * Removes every snapshot of the VM through SnapshotManager; false when not initialized.
	 */
	@Override
	public boolean removeAllSnapshots(String vmname, String vmUuid)	throws Exception {
		SnapshotManager objSnapshotManger = new SnapshotManager();

		if (initialized == 0)
			return false;

		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		return objSnapshotManger.removeAllSnapshots(vmname, vmUuid);
	}

	/**
	 * Returns the current snapshot only while the VM is powered on, and null in any other power
	 * state; a missing VM throws.
	 */
	public String getCurrentSnapshot(String vmname, String optVmUUID) throws Exception {
		SnapshotManager objSnapshotManger = new SnapshotManager();
		if (initialized == 0){
			return null;
		}
		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		if(vmMor == null){
			throw new Exception("unable to get Vm  mor for VM.") ;
		}
		powerState pState = vmPropManager.getVMPowerState(vmMor);
		if (pState == powerState.poweredOn){
			return objSnapshotManger.getCurrentSnapshot(vmname, optVmUUID);
		}else{
			return null;
		}
	}
	/**
	 * Same as getCurrentSnapshot but without the power state check.
	 */
	public String getCurrentSnapshotforVCM(String vmname, String optVmUUID) throws Exception {
		SnapshotManager objSnapshotManger = new SnapshotManager();

		if (initialized == 0){
			return null;
		}

		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);

		if(vmMor == null){
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		return objSnapshotManger.getCurrentSnapshot(vmname, optVmUUID);
	}

	public static void main(String[] args) {
	}

	/**
	 * Reports whether the VM is a VCM VM according to the browse manager; false when no browse
	 * manager is returned.
	 */
	public boolean isvmVCM(String vmname, String optUUID) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return false;

		vmPropManager.connect();
		return vim25BrowseMgr.checkifVCMvm(vmname,optUUID);
	}

	/**
	 * Reports whether the VM is an IVM according to the browse manager; false when no browse
	 * manager is returned.
	 */
	public boolean isvmIVM(String vmname, String optUUID) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return false;

		vmPropManager.connect();
		return vim25BrowseMgr.checkifIVMvm(vmname,optUUID);
	}

	/**
	 * Lists the resource pools visible from the node through the browse manager.
	 */
	public ArrayList<ResPool_Info> getresPool(ESXNode node) throws Exception{
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;

		vmPropManager.connect();

		return vim25BrowseMgr.getresPools(node);
	}

	/**
	 * Asks the browse manager whether the resource pool reference exists for the node.
	 */
	public boolean checkResPool(ESXNode node, String resPoolRef)
			throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return false;

		vmPropManager.connect();

		return vim25BrowseMgr.checkresPool(node,resPoolRef);
	}

	/**
	 * True when getVMInfoByIP finds a VM for any of the addresses.
	 */
	public boolean getVMByIP(ArrayList<String> vmIPDAddress, String esxHost,
			String dcName) throws Exception {
		if(getVMInfoByIP(vmIPDAddress,esxHost,dcName) != null){
			return true;
		}
		return false;
	}

	/**
	 * Lists all VMs on the host and returns the first VM whose IP equals one of the addresses,
	 * ignoring case. The outer loop runs over the addresses, so the earliest address in the list
	 * that matches wins, not the earliest VM.
	 */
	public VM_Info getVMInfoByIP(ArrayList<String> vmIPDAddress, String esxHost, String dcName) throws Exception {
		ESXNode esxNode = new ESXNode();
		esxNode.setEsxName(esxHost);
		esxNode.setDataCenter(dcName);

		ArrayList<VM_Info> vmInf = getVMNames(esxNode,true);

		for(int j=0 ; j<vmIPDAddress.size() ; j++){
			for(int i=0 ; i<vmInf.size() ; i++ ){
				VM_Info vm_Info = vmInf.get(i);
				if(vm_Info.getVMIP().equalsIgnoreCase(vmIPDAddress.get(j))){
					return vm_Info;
				}	
			}
		}
		return null;
	}

	/**
	 * Posts a VCM-started event on the VM; the event manager is bound before connect(), and a
	 * missing VM throws.
	 */
	public void logVCMStarted(String vmName, String vmUUID) throws Exception{
		EventManager evntMgr = new EventManager();

		if (initialized == 0){
			return;
		}

		evntMgr.EventManagerInit(vmPropManager);
		vmPropManager.connect();

		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if(vmMor == null){
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		evntMgr.LogVCMStarted(vmMor, vmName);
	}
	/**
	 * Posts a VCM-cancelled event on the VM found by instance UUID and name.
	 */
	public void logVCMCancelled(String vmName, String vmUUID) throws Exception{
		EventManager evntMgr = new EventManager();

		if (initialized == 0){
			return;
		}

		evntMgr.EventManagerInit(vmPropManager);
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if(vmMor == null){
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		evntMgr.LogVCMCancelled(vmMor, vmName);
	}

	/**
	 * Posts a VCM-failed event on the VM found by instance UUID and name.
	 */
	public void logVCMFailed(String vmName, String vmUUID) throws Exception{
		EventManager evntMgr = new EventManager();

		if (initialized == 0){
			return;
		}

		evntMgr.EventManagerInit(vmPropManager);
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if(vmMor == null)
			throw new Exception("unable to get Vm  mor for VM.");

		evntMgr.LogVCMFailed(vmMor, vmName);
	}

	/**
	 * Posts a VCM-completed event on the VM found by instance UUID and name.
	 */
	public void logVCMCompleted(String vmName, String vmUUID) throws Exception{
		EventManager evntMgr = new EventManager();

		if (initialized == 0){
			return;
		}

		evntMgr.EventManagerInit(vmPropManager);
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if(vmMor == null)
			throw new Exception("unable to get Vm  mor for VM.") ;

		evntMgr.LogVCMCompleted(vmMor, vmName);
	}

	/**
	 * Posts a user event on the VM, or on the inventory root folder when both name and UUID are
	 * null; when only one of them is null the VM is still looked up with the other.
	 */
	public void logUserEvent(String vmName, String vmUUID, String evntMessage) throws Exception{
		EventManager evntMgr = new EventManager();

		if (initialized == 0){
			return;
		}

		evntMgr.EventManagerInit(vmPropManager);
		vmPropManager.connect();

		if((vmName == null && vmUUID == null)){
			ManagedObjectReference rootFldr = vmPropManager.getRootFolder();
			evntMgr.LogUserEvent(rootFldr,  evntMessage);
		}else{
			ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
			if(vmMor == null){
				throw new Exception("unable to get Vm  mor for VM.") ;
			}

			evntMgr.LogUserEvent(vmMor, evntMessage);	
		}
	}

	/**
	 * Returns the VM's details, or null when not initialized; a missing VM throws.
	 */
	@Override
	public VM_Info getVMInfo(String vmName, String vmUUID) throws Exception{
		if (initialized == 0){
			return null;
		}

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if(vmMor == null){
			throw new Exception("unable to get Vm  mor for VM.") ;
		}
		return vmPropManager.getVMInfo(vmMor);
	}

	/**
	 * Looks the VM up by name inside the given datacenter instead of by UUID; a missing VM throws
	 * with its name in the message.
	 */
	@Override
	public VM_Info getVMInfoUnderDataCenter(final String dataCenter,
			final String vmName) throws Exception {

		if (initialized == 0)
		{
			return null;
		}

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.find_vmnameUnderDataCenter(vmName, dataCenter);
		if (vmMor == null) {
			throw new Exception(
					"unable to get Vm  mor for VM: " + vmName);
		}
		log.debug(" get Vm  mor for VM: " + vmName + ", dataCenter: "
				+ dataCenter);

		return vmPropManager.getVMInfo(vmMor);
	}

	/**
	 * For a direct ESX connection the host field is replaced by the server name given to init;
	 * errors while checking the server type are only printed, and the lookup itself can still
	 * throw.
	 */
	@Override
	public VM_Info getVMInfoWithOriginal(String vmName, String vmUUID) throws Exception{
		VM_Info vmInfo = getVMInfo(vmName,vmUUID);
		try {
			if (getVMwareServerType() == VMwareServerType.esxServer) {
				vmInfo.setvmEsxHost(this.getServerName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vmInfo;
	}

	/**
	 * Returns the property manager's tools information as an int; 0 when not initialized.
	 */
	public int checkVMToolsVersion(String vmname, String vmUuid) throws Exception {
		if (initialized == 0)
			return 0;
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);
		if (vmMor == null) {
			throw new Exception("unable to get Vm  mor for VM.") ;
		}
		return vmPropManager.getVMToolsInfo(vmMor); 
	}

	/**
	 * Returns the snapshot's ADR disk details; errors are logged and give null, though the method
	 * declares Exception.
	 */
	public ArrayList<AdrDisk_Info> getADRDiskInfo(String vmName, String vmUUID,
			String snapshotURL) throws Exception{
		if(initialized == 0)
			return null;
		ArrayList<AdrDisk_Info> dskInfo = null;
		try{
			SnapshotManager objSnapMgr = new SnapshotManager();
			vmPropManager.connect();
			objSnapMgr.snapshotManagerInit(vmPropManager);
			dskInfo = objSnapMgr.getSnapshotADRDisksInfo(vmName, vmUUID, snapshotURL);
			return dskInfo;
		}catch(Exception e){
			log.error("Unable to get the disk info for the give snapshot.");
		}
		return null;
	}

	/**
	 * Asks VMcreate for the parent of the named snapshot; null when not initialized.
	 */
	public String getParentSnapshot(String vmname, String vmUUID, String snapshotName) throws Exception{
		String parentSnapshot = null ;

		if (initialized == 0)
			return null;

		VMcreate objCreateVM = new VMcreate();
		vmPropManager.connect();
		parentSnapshot = objCreateVM.getParentSnapshot(vmPropManager, vmname, vmUUID, snapshotName) ;
		return parentSnapshot ;
	}

	/**
	 * Uploads nvramFile as the VM's NVRAM file through FileManager.
	 */
	public boolean setVMNVRAMFile(String vmName, String vmUUID, String nvramFile) throws Exception{
		if(initialized == 0)
			return false;

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);
		return objFileMgr.setVMNVRamFile(vmName, vmUUID, nvramFile);
	}

	/**
	 * Starts heartbeat monitoring through a new VMEventsMonitor stored in vmMonitor; calling it
	 * again replaces the stored monitor, so stopVMMonitorThread only reaches the latest one.
	 */
	public void monitorVMHealth() throws Exception{
		if(initialized == 0)
			return;

		vmMonitor = new VMEventsMonitor();
		vmPropManager.connect();
		vmMonitor.VMEventsMonitorInit(vmPropManager);
		startMonitoring = true;
		vmMonitor.monitorVMHB();

	}

	/**
	 * Does nothing when monitoring was never started.
	 */
	public void stopVMMonitorThread() {
		if(this.vmMonitor != null)
			this.vmMonitor.terminateMonitoring();
	}

	/**
	 * Returns -1 when not initialized, otherwise LicenseManager's result for the given ESX node.
	 */
	public int CheckESXLicense(ESXNode esx) throws Exception {
		if(initialized == 0){
			return -1;
		}

		vmPropManager.connect();
		LicenseManager objLicManager = new LicenseManager();
		objLicManager.LicenseManagerInit(vmPropManager);
		return objLicManager.initialize(esx);
	}

	/**
	 * Changes the VM's instance UUID from currInstanceUUID to newInstUUID through ReconfigVM.
	 */
	public boolean setInstanceUUID(String vmName, String currInstanceUUID, String newInstUUID) throws Exception {
		if(initialized == 0)
			return false;

		ReconfigVM objreconfigVM = new ReconfigVM();
		if (objreconfigVM == null) {
			log.debug("objReconfigVM is null");
			return false;
		}

		vmPropManager.connect();
		objreconfigVM.VMreconfigInit(vmPropManager);
		return objreconfigVM.setInstanceUUID(vmName, currInstanceUUID, newInstUUID);
	}

	/**
	 * License check without a node, for a direct ESX connection; -1 when not initialized.
	 */
	public int CheckESXLicenseforESX() throws Exception {
		if(initialized == 0){
			return -1;
		}

		vmPropManager.connect();
		LicenseManager objLicManager = new LicenseManager();
		objLicManager.LicenseManagerInit(vmPropManager);
		return objLicManager.initialize_esx();
	}

	/**
	 * Reads disk details directly from the VM's live configuration, with no initialized check.
	 * Each device whose backing class name contains "VirtualDisk" becomes one entry, with fields
	 * filled per backing type: raw device mapping, SE sparse, or otherwise flat version 2.
	 */
	public ArrayList<Disk_Info> getDiskInfoForEdge(String vmName, String vmInstanceUUID) throws Exception {
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmInstanceUUID, vmName);
		if (vmMor == null) {
			log.error("Error: unable to find VM morfID for vm "+vmName);
			throw new Exception("unable to get Vm  mor for VM.") ;
		}

		VirtualMachineConfigInfo vmConfig = (VirtualMachineConfigInfo) vmPropManager.getDynamicProperty(vmMor, "config");
		List<VirtualDevice> deviceList =  vmConfig.getHardware().getDevice();

		ArrayList<Disk_Info> diskInf = new ArrayList<Disk_Info>();

		for (int i = 0; i < vmConfig.getHardware().getDevice().size(); i++) {

			// Disks are recognized by the backing class name text, so any VirtualDisk backing
			// class qualifies before the branches below pick the type.
			if(( deviceList.get(i).getBacking() != null ) && deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")){

				Disk_Info dInf = new Disk_Info();
				dInf.setDiskDeviceKey(deviceList.get(i).getKey());

				VirtualDisk vDisk = (VirtualDisk)deviceList.get(i);
				dInf.setSizeinKB (vDisk.getCapacityInKB());

				dInf.setDiskUnitNumber(deviceList.get(i).getUnitNumber());
				String datastoreType = vmPropManager.GetDatastoreTypeFromvDisk(vDisk);
				if (datastoreType != null) {
					dInf.setDatastoreType(datastoreType);
				} else {
					dInf.setDatastoreType("");   
				}

				// Raw device mappings are the only branch that records a compatibility mode; a
				// null change ID is stored as an empty string.
				if(deviceList.get(i).getBacking().getClass().getCanonicalName().indexOf("VirtualDiskRawDiskMappingVer1BackingInfo") != -1) {

					VirtualDiskRawDiskMappingVer1BackingInfo vBackInfo = (VirtualDiskRawDiskMappingVer1BackingInfo) deviceList.get(i).getBacking();

					dInf.setdiskURL(vBackInfo.getFileName());

					if(vBackInfo.getChangeId() != null){
						dInf.setchangeID(vBackInfo.getChangeId());
					}else{
						dInf.setchangeID("");
					}
					dInf.setUUID(vBackInfo.getUuid());
					dInf.setDiskMode(vBackInfo.getDiskMode());
					dInf.setDiskCompMode(vBackInfo.getCompatibilityMode());


				} else if(deviceList.get(i).getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo") != -1) {

					VirtualDiskSeSparseBackingInfo vBackInfo = (VirtualDiskSeSparseBackingInfo) deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());

					if(vBackInfo.getChangeId() != null){
						dInf.setchangeID(vBackInfo.getChangeId());
					}else{
						dInf.setchangeID("");
					}
					dInf.setUUID(vBackInfo.getUuid());
					dInf.setDiskMode(vBackInfo.getDiskMode());
					dInf.setDiskCompMode("");
				}
				else{
					// Every remaining disk is treated as a flat version 2 backing, and its change
					// ID is copied as is, including null.
					VirtualDiskFlatVer2BackingInfo  vBackInfo = (VirtualDiskFlatVer2BackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());
					dInf.setDiskDeviceKey(deviceList.get(i).getKey());
					dInf.setchangeID(vBackInfo.getChangeId());
					dInf.setUUID(vBackInfo.getUuid());
					dInf.setDiskMode(vBackInfo.getDiskMode());
					dInf.setDiskCompMode("");
				}
				diskInf.add(dInf);
			}
		}

		return diskInf;
	}

	/*************************************************************
	 * CheckifVMHasSharedSCSI()
	 * @param Machine Name - VMname/InstanveUUID
	 * @return boolean value - True / False
	 * @description check if any SCSI controller of the VM uses bus sharing
     *************************************************************/
	@Override
	public boolean CheckifVMHasSharedSCSI(String vmName, String vmUUId) throws Exception{

		boolean isSharedDevice = false;
		vmPropManager.connect();

		VirtualMachineConfigInfo vmConfigInfo = vmPropManager.getVMConfigInfo(vmName, vmUUId);
		if ( vmConfigInfo == null ) {
			log.error("vmConfigInfo is NULL.");
			return false;
		}		
		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {

			String devClassType = virtDevice.getClass().getName();
			String devType = vmPropManager.getDeviceType(devClassType);

			// Only these four SCSI controller types are examined; their type name comes from
			// getDeviceType applied to the device's class name.
			if (devType.equalsIgnoreCase("VirtualBusLogicController") || devType.equalsIgnoreCase("VirtualLsiLogicController") ||
					devType.equalsIgnoreCase("VirtualLsiLogicSASController") || devType.equalsIgnoreCase("ParaVirtualSCSIController")){

				VirtualSCSISharing sharedStatus = null;
				if (devType.equalsIgnoreCase("VirtualBusLogicController")) {
					VirtualBusLogicController Controller = (VirtualBusLogicController)virtDevice;
					sharedStatus = Controller.getSharedBus();
				} else if (devType.equalsIgnoreCase("VirtualLsiLogicController")) {
					VirtualLsiLogicController Controller = (VirtualLsiLogicController)virtDevice;
					sharedStatus = Controller.getSharedBus();
				} else if (devType.equalsIgnoreCase("VirtualLsiLogicSASController")) {
					VirtualLsiLogicSASController Controller = (VirtualLsiLogicSASController)virtDevice;
					sharedStatus = Controller.getSharedBus();
				} else if (devType.equalsIgnoreCase("ParaVirtualSCSIController")) {
					ParaVirtualSCSIController Controller = (ParaVirtualSCSIController)virtDevice;
					sharedStatus = Controller.getSharedBus();
				}
				// Any sharing mode other than "noSharing", such as virtual or physical bus
				// sharing, makes the result true and ends the scan.
				if (sharedStatus != null && !sharedStatus.value().contentEquals("noSharing")) {
					isSharedDevice = true; //Controller is using shared scsi
					break; 
				}			
			}
		}
		return isSharedDevice;
	}
	/*************************************************************
	 * CheckifVMHasIDEDisks()
	 * @param Machine Name - VMname/InstanveUUID
	 * @return boolean value - True / False
	 * @description check if any virtual disk is attached to an IDE controller
     *************************************************************/
	@Override
	public boolean CheckifVMHasIDEDisks(String vmName, String vmUUID)throws Exception{
		boolean bIDE = false;
		VirtualDisk disk = null;
		ArrayList<VirtualDevice> ideCtlr = new ArrayList<VirtualDevice>();

		vmPropManager.connect();
		VirtualMachineConfigInfo vmConfigInfo = vmPropManager.getVMConfigInfo(vmName, vmUUID);
		if ( vmConfigInfo == null ) {
			log.error("vmConfigInfo is NULL.");
			return false;
		}
		// IDE controllers are collected first so each disk's controller key can be compared
		// against them in the second pass.
		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {
			if(virtDevice instanceof VirtualIDEController) {
				ideCtlr.add(virtDevice);			
			}
		}

		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {
			// Once an IDE disk is found, the remaining devices are skipped by the !bIDE test.
			if(!bIDE && ( virtDevice.getBacking() != null ) && virtDevice.getBacking().getClass().toString().contains("VirtualDisk")){
				disk = (VirtualDisk) virtDevice;

				for (int j = 0 ;j<ideCtlr.size(); j++ ) {
					if (disk.getControllerKey() == ideCtlr.get(j).getKey() ) {
						bIDE = true;
						break;
					}
				}					
			}
		}
		return bIDE;
	}

	/**
	 * True when any disk's controller key belongs to a SATA controller. Controllers are collected
	 * first, and the scan stops at the first SATA disk.
	 */
	public boolean CheckifVMHasSATADisks(String vmName, String vmUUID) throws Exception{
		boolean bHasSATADisk = false;

		vmPropManager.connect();
		VirtualMachineConfigInfo vmConfigInfo = vmPropManager.getVMConfigInfo(vmName, vmUUID);
		if ( vmConfigInfo == null ) {
			log.error("vmConfigInfo is NULL.");
			return false;
		}

		ArrayList<VirtualDevice> sataCtlr = new ArrayList<VirtualDevice>();

		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {
			if(virtDevice instanceof VirtualSATAController) {
				sataCtlr.add(virtDevice);			
			}
		}

		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {
			if(( virtDevice.getBacking() != null ) && virtDevice.getBacking().getClass().toString().contains("VirtualDisk")){
				Integer diskControllerKey = ((VirtualDisk)virtDevice).getControllerKey();
				for (int j = 0 ;j<sataCtlr.size(); j++ ) {
					if (diskControllerKey == sataCtlr.get(j).getKey() ) {
						bHasSATADisk = true;
						break;
					}
				}					
			}
			if(true == bHasSATADisk){
				break;
			}
		}
		return bHasSATADisk;
	}

	/**
	 * Estimates whether the VM's SCSI controllers have room for its disks: each SCSI controller of
	 * the four listed types counts 15 slots, and each disk not on an IDE controller counts 2.
	 * Disks on any other controller type, such as SATA, are counted as well.
	 */
	public boolean CheckifVMHasSCSISlots(String vmName, String vmUUID) throws Exception {

		boolean slotsAvailable = false;
		boolean bIDE = false;
		int SCSIDiskCount = 0;
		int SCSICntrlrDCount = 0;
		VirtualDisk disk = null;
		ArrayList<VirtualDevice> ideCtlr = new ArrayList<VirtualDevice>();

		vmPropManager.connect();
		VirtualMachineConfigInfo vmConfigInfo = vmPropManager.getVMConfigInfo(vmName, vmUUID);
		if ( vmConfigInfo == null ) {
			log.error("vmConfigInfo is NULL.");
			return false;
		}

		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {

			String devClassType = virtDevice.getClass().getName();
			String devType = vmPropManager.getDeviceType(devClassType);

			if (devType.equalsIgnoreCase("VirtualBusLogicController") || devType.equalsIgnoreCase("VirtualLsiLogicController") ||
					devType.equalsIgnoreCase("VirtualLsiLogicSASController") || devType.equalsIgnoreCase("ParaVirtualSCSIController")){

				// Every SCSI controller adds 15 slots, so two controllers give 30.
				SCSICntrlrDCount = SCSICntrlrDCount + 15;

			}

			if(virtDevice instanceof VirtualIDEController) {
				ideCtlr.add(virtDevice);			
			}
		}	

		for (VirtualDevice virtDevice : vmConfigInfo.getHardware().getDevice()) {
			// A device counts as a disk when its backing class name contains "VirtualDisk".
			if(( virtDevice.getBacking() != null ) && virtDevice.getBacking().getClass().toString().contains("VirtualDisk")){
				// bIDE is reset for each disk so only disks on IDE controllers are left out of the
				// count.
				disk = (VirtualDisk) virtDevice;
				bIDE = false;
				for (int j = 0 ;j<ideCtlr.size(); j++ ) {
					if (disk.getControllerKey() == ideCtlr.get(j).getKey() ) {
						bIDE = true;
						break;
					}
				}
				if (!bIDE) {
					SCSIDiskCount = SCSIDiskCount + 1;
				}				
			}
		}


		// With one controller (15 slots), 7 disks need 14 and fit, while 8 disks need 16 and do
		// not.
		if(SCSIDiskCount*2 > SCSICntrlrDCount)
			slotsAvailable = false;
		else
			slotsAvailable = true;

		return slotsAvailable;
	}
	/**************************************************
	 * isESXHostSupportUEFI()
	 * @param  ESXNode
	 * @return boolean value - True / False
	 * @description check if ESX host supports UEFI
	 **************************************************/
	@Override
	public boolean isESXHostSupportUEFI(ESXNode host) throws Exception {
		String esxVersion = getESXHostVersion(host);
		if (esxVersion == null || esxVersion.isEmpty()) {
			return false;
		}
		try {
			// Only the major version is used: "6.7.0" gives 6 and true, "4.1" gives 4 and false;
			// an unparsable version is logged and gives false.
			String[] versions = esxVersion.split("\\.");
			int majorVersion = Integer.parseInt(versions[0]);
			if (majorVersion < 5) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			log.error(e);
		}
		return false;
	}
	
	/**
	 * Asks whether the named host supports SATA. Any error, including a missing datacenter list,
	 * is logged and returned as false.
	 */
	public boolean isESXHostSupportSATA(String hostName,String dcName) throws Exception{
		try
		{
			
			vmPropManager.connect();
			
			if(hostName == null || dcName == null)
			{
				log.error("data center or host name is null");
				return false;
			}
			
			ManagedObjectReference dcmor = null;
			ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
					"Datacenter");
			if (dcMors == null) {
				log.error("No datacenters found.");
				throw new Exception("No datacenters found");
			}
			for (int i = 0; i < dcMors.size(); i++) {
				// dcName is compared with the datacenter's moref value, not its display name.
				if (dcMors.get(i).getValue().contentEquals(dcName)) {
					dcmor = dcMors.get(i);
					break;
				}
			}
			
			if (dcmor == null) {
				log.error("Datacenter " + dcName + " not found.");
				return false;
			}


			ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
			ManagedObjectReference hostmor = vmPropManager.getHost(
					hfmor, hostName);
			
			
			return vmPropManager.isSATASupported(hostmor);
		}
		catch (Exception ex)
		{
			log.error(ex);
			return false;
		}
	}
	/**
	 * Returns the browse manager's maintenance mode check for the host; there is no null check on
	 * the manager here.
	 */
	@Override
	public boolean isESXinMaintainenceMode(ESXNode host) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		
		vmPropManager.connect();
		return vim25BrowseMgr.checkifHostinMaintainenceMode(host);
	}
	
	/**
	 * Returns the host's DNS configuration through the browse manager, or null when none is
	 * returned.
	 */
	@Override
	public ESXDNSConfig getESXDNSConfig(ESXNode host) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();

		return vim25BrowseMgr.getESXDNSConfig(host);
	}

	/**
	 * Loads the network settings saved with a session configuration file and appends them to the
	 * caller's list. Returns -1 for a null or empty path or a null list, -2 when the configuration
	 * cannot be read, -3 when it has no device list, and 0 on success.
	 */
	@Override
	public int getVMNetworkConfigInfo(
			String vmSnapshotConfigInfoFilePath,
			ArrayList<VMNetworkConfigInfo> arrayVMNetworkConfigInfo)
			throws Exception {

		log.debug("getVMNetworkConfigInfo: vmSnapshotConfigInfoFilePath = " + vmSnapshotConfigInfoFilePath);

		if(vmSnapshotConfigInfoFilePath == null || vmSnapshotConfigInfoFilePath.isEmpty() || arrayVMNetworkConfigInfo == null){
			log.error("getVMNetworkConfigInfo: Invalid parameters");
			return -1;
		}
		
		// A folder path gets the default file name: "D:\s1" becomes
		// "D:\s1\VMSnapshotConfigInfo.vsci", while a path already ending in that name, in any
		// letter case, is used as given.
		if(!vmSnapshotConfigInfoFilePath.toLowerCase().endsWith("vmsnapshotconfiginfo.vsci")){
			if(!vmSnapshotConfigInfoFilePath.endsWith("\\")){
				vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "\\";
			}
			vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "VMSnapshotConfigInfo.vsci";
		}
		
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(vmSnapshotConfigInfoFilePath);
		if (vmConfigInfo == null) {
			log.error("getVMNetworkConfigInfo: Cannot load VirtualMachineConfigInfo");
			return -2;
		}
		
		if(vmConfigInfo.getHardware() == null || vmConfigInfo.getHardware().getDevice() == null){
			log.error("getVMNetworkConfigInfo: No VirtualDevice list");
			return -3;
		}
		
		VMNetworkConfigInfoManager netMgr = new VMNetworkConfigInfoManager(vmPropManager);
		// Entries are appended, so existing entries in the caller's list are kept.
		arrayVMNetworkConfigInfo.addAll(netMgr.loadVMNetworkConfigInfo(vmSnapshotConfigInfoFilePath, vmConfigInfo));
		
		return 0;
	}

	/**
	 * Replaces the staged network list with the given entries; a null or empty argument leaves the
	 * staged list empty. Returns 0 in every case.
	 */
	@Override
	public int setVMNetworkConfigInfo(
			ArrayList<VMNetworkConfigInfo> arrayVMNetworkConfigInfo)
			throws Exception {
		if(vmNetWorkConfigInfoList != null){
			vmNetWorkConfigInfoList.clear();
		}else{
			vmNetWorkConfigInfoList = new ArrayList<VMNetworkConfigInfo>();
		}

		if(arrayVMNetworkConfigInfo != null && arrayVMNetworkConfigInfo.isEmpty() == false){
			vmNetWorkConfigInfoList.addAll(arrayVMNetworkConfigInfo);
		}
		
		log.debug("setVMNetworkConfigInfo: vmNetWorkConfigInfoList.size = " + vmNetWorkConfigInfoList.size());
		
		return 0;
	}
	
	/**
	 * Moves the VM into the named resource pool with a relocate task. The datacenter comes from
	 * the VM, the host falls back to the first host in that datacenter, and the pool is searched
	 * among the descendants of the compute resource's root pool by moref value.
	 */
	@Override
	public boolean updateResourcePool(String vmName, String vmUUID,
			String esxHost, String resourcePool) throws Exception {
		
		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		String dcName = vmPropManager.GetDCNamefromVMMoref(vmMor);
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
				"Datacenter");
		if (dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for (int i = 0; i < dcMors.size(); i++) {
			if (dcMors.get(i).getValue().contentEquals(dcName)) {
				dcmor = dcMors.get(i);
				break;
			}
		}
		if (dcmor == null) {
			log.error("Get data center Failed : Datacenter " + dcName + " not found.");
			throw new Exception(
					"Get datacenter failed. Datacenter name not found");
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, esxHost);
		if (hostmor == null) {
			hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, "HostSystem");
		}
		
		ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
		
		VirtualMachineRelocateSpec relocateVMSpec = new VirtualMachineRelocateSpec();
		ManagedObjectReference refPool = null;
		refPool = vmPropManager.getMoRefProp(crmor, "resourcePool");
		if (refPool!= null){
			ArrayList<ManagedObjectReference> resPools = vmPropManager.getDecendentMoRefs(refPool,"ResourcePool");
			if (resPools!= null) {
				for ( int index = 0; index < resPools.size(); index++ ) {
					ManagedObjectReference resIndxPool = resPools.get(index);
					String trgtPool = resIndxPool.getValue();
					// The match is exact and case-sensitive on the moref value; with no match,
					// refPool stays the root pool, so the VM is relocated there.
					if (trgtPool.contentEquals(resourcePool)){
						refPool = resIndxPool;
						break;
					}
				}
			}
		}
		relocateVMSpec.setPool(refPool);
		
		// The relocate spec sets only the pool; getTaskInfo's result for the task is returned.
		ManagedObjectReference taskmor = vmPropManager.getServiceInstance().relocateVMTask(vmMor, relocateVMSpec, null);
		return vmPropManager.getTaskInfo(taskmor);
	}

	/**
	 * Builds the inventory tree from the server, then prunes nodes, flattens clusters and removes
	 * duplicate VMs under clusters. For a direct ESX connection the returned root is the
	 * HostSystem node; in every case the root's parent is cleared and its name is set to the
	 * server name given to init.
	 */
	@Override
	public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(
			VMwareInfrastructureEntityInfo current, boolean recursive) throws Exception {

		log.info("VMwareInfrastructureEntityInfo: recursive =" + recursive);	
		
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		vmPropManager.connect();

		// Fresh maps are created for each call, so no state carries over between tree builds.
		current = vim25BrowseMgr.getVmwareTreeRootEntity(current, recursive,new HashMap<String, Integer>(),new HashMap<String, Boolean>());
		current = vim25BrowseMgr.RemoveUselessNode(current);
		current = vim25BrowseMgr.FlattenClusterView(current);
		vim25BrowseMgr.RemoveDuplicateVMfromCluster(current);
		
		//in esx mode, descend to the HostSystem node and use it as the root
		if (vmPropManager.getVmwareServerType() == VMwareServerType.esxServer) {
			
			
			// Follows the first child at each level until it reaches a HostSystem node or a leaf,
			// for example root, then Datacenter, then HostSystem.
			while (current != null && current.getChildren().size()>0 && (current.getType() == null || !current.getType().equalsIgnoreCase("HostSystem"))) {
				current = current.getChildren().get(0);
			} 
		}
		
		//the root is named after the connected server
		current.setParent(null);
		current.setName(getEsxVC());
		return current;
	}

	/**
	 * Same as the other getVmwareTreeRootEntity but passes morType to the browse manager to limit
	 * the object types built into the tree.
	 */
	@Override
	public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current,
			boolean recursive, long morType) throws Exception{
		log.info("VMwareInfrastructureEntityInfo: recursive =" + recursive+",morType =" + morType);	
		
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		vmPropManager.connect();

		current = vim25BrowseMgr.getVmwareTreeRootEntity(current, recursive,new HashMap<String, Integer>(),new HashMap<String, Boolean>(),morType);
		current = vim25BrowseMgr.RemoveUselessNode(current);
		current = vim25BrowseMgr.FlattenClusterView(current);
		vim25BrowseMgr.RemoveDuplicateVMfromCluster(current);


		//in esx mode, descend to the HostSystem node and use it as the root
		if (vmPropManager.getVmwareServerType() == VMwareServerType.esxServer) {
			
			
			while (current != null && current.getChildren().size() > 0 &&( current.getType() == null || !current.getType().equalsIgnoreCase("HostSystem"))) {
				current = current.getChildren().get(0);
			} 

		}
		//the root is named after the connected server
		current.setParent(null);
		current.setName(getEsxVC());
		return current;
		
	}

	/**
	 * Checks three global privileges (enable methods, disable methods, licenses) on the root
	 * folder for the current session.
	 */
	@Override
	public boolean hasSufficientPermission() throws Exception {
		
		String enableMethodPriv = "Global.EnableMethods";
		String disableMethodPriv = "Global.DisableMethods";
		String licensePriv = "Global.Licenses";
		
		List<String> privList = new ArrayList<String>();
		privList.add(enableMethodPriv);
		privList.add(disableMethodPriv);
		privList.add(licensePriv);
		
		//default always as sufficient
		try
		{
			ManagedObjectReference authManRef = vmPropManager.getAuthorizationManager();
			String sessionID = vmPropManager.getUserSession().getKey();
			List<Boolean> ret = vmPropManager.getServiceInstance().hasPrivilegeOnEntity(authManRef, 
					vmPropManager.getRootFolder(), sessionID, privList);

			// hasPrivilegeOnEntity returns one Boolean per privilege in order, so one false among
			// them makes the result false.
			return !ret.contains(false);
		}
		catch(Exception e){
			log.error(e.getMessage());
			// Any error while checking is logged and reported as sufficient permission.
			return true;
		}
	}

	/**
	 * Returns the host's CPU socket count from the browse manager; 0 when none is returned.
	 */
	@Override
	public int getESXCPUSockets(String esxHost) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
		{
			return 0;
		}
		vmPropManager.connect();
		return vim25BrowseMgr.getCPUSockets(esxHost);		
	}

	/**
	 * Moves the VM into a resource pool with moveIntoResourcePool rather than a relocate task. The
	 * datacenter and host are found as in updateResourcePool, but a pool that does not match
	 * returns false instead of falling back to the root pool.
	 */
	public boolean moveVMIntoResourcePool(String vmName, String vmUUID,
			String esxHost, String resPoolRef) throws Exception {

		vmPropManager.connect();
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		String dcName = vmPropManager.GetDCNamefromVMMoref(vmMor);
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
				"Datacenter");
		if (dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}
		for (int i = 0; i < dcMors.size(); i++) {
			if (dcMors.get(i).getValue().contentEquals(dcName)) {
				dcmor = dcMors.get(i);
				break;
			}
		}
		if (dcmor == null) {
			log.error("Get data center Failed : Datacenter " + dcName + " not found.");
			throw new Exception(
					"Get datacenter failed. Datacenter name not found");
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, esxHost);
		if (hostmor == null) {
			hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, "HostSystem");
		}
		ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
		ManagedObjectReference refPool = null;
		refPool = vmPropManager.getMoRefProp(crmor, "resourcePool");
		ManagedObjectReference targetPool = null;
		
		if (refPool!= null){
			ArrayList<ManagedObjectReference> resPools = vmPropManager.getDecendentMoRefs(refPool,"ResourcePool");
			if (resPools!= null) {
				for ( int index = 0; index < resPools.size(); index++ ) {
					ManagedObjectReference resIndxPool = resPools.get(index);
					// Here the moref value is compared ignoring case, unlike updateResourcePool.
					if (resIndxPool.getValue().equalsIgnoreCase(resPoolRef)){
						targetPool = resIndxPool;
						break;
					}
				}
			}
		}
		if (targetPool == null)
			return false;
		ArrayList<ManagedObjectReference> morList = new ArrayList<ManagedObjectReference>();
		morList.add(vmMor);
		// Returns true once the call returns without throwing; no task result is read.
		vmPropManager.getServiceInstance().moveIntoResourcePool(targetPool, morList);
		return true;
	}

	/**
	 * Like hasSufficientPermission with a caller-supplied privilege list; errors are again
	 * reported as true.
	 */
	@Override
	public boolean hasSufficientPermissionEx(List<String> privList) throws Exception {
		
		try
		{
			ManagedObjectReference authManRef = vmPropManager.getAuthorizationManager();
			String sessionID = vmPropManager.getUserSession().getKey();
			List<Boolean> ret = vmPropManager.getServiceInstance().hasPrivilegeOnEntity(authManRef, 
					vmPropManager.getRootFolder(), sessionID, privList);

			return !ret.contains(false);
		}
		catch(Exception e){
			log.error(e.getMessage());
			return true;
		}
	}
	
	/**
	 * Returns the names of licenses for the host as an array. Through vCenter it lists assignments
	 * whose entity display name equals host; on a direct ESX connection it lists every license of
	 * the license manager. Returns null when not initialized or when an ESX host has no license
	 * manager.
	 */
	@Override
	public String[] getESXLicenseType(final String host) throws Exception
	{
		if (initialized == 0) {
			return null;
		}
        vmPropManager.connect();
        
        List<String> result = new LinkedList<String>();
        
        if( vmPropManager.getVmwareServerType() == VMwareServerType.virtualCenter )
    	{
    	    // Use LicenseAssignmentManager to get the licenses assigned to the host
            final ManagedObjectReference licMgr = vmPropManager._serviceContent.getLicenseManager();
            final ManagedObjectReference LicenseAssignmentManager = 
            		vmPropManager.getMoRefProp(licMgr, "licenseAssignmentManager");
            
            final List<LicenseAssignmentManagerLicenseAssignment> licenses = 
            						vmPropManager._service.queryAssignedLicenses(LicenseAssignmentManager, null);

            for (LicenseAssignmentManagerLicenseAssignment assignedLicense : licenses) {
                // The host name must equal the display name exactly, including case.
                if (host.equals(assignedLicense.getEntityDisplayName())) {
                	result.add(assignedLicense.getAssignedLicense().getName());
                }
            }
    	}
        else
        {
        	final ManagedObjectReference licenseManager = vmPropManager._serviceContent.getLicenseManager();
            if ( licenseManager == null ) {
            	 return null;
            }

            final List<LicenseManagerLicenseInfo> licenses = (List<LicenseManagerLicenseInfo>)
            						vmPropManager.getDynamicProperty(licenseManager, "licenses");
            for (LicenseManagerLicenseInfo license : licenses) {
            	result.add(license.getName());
            }
        }
        
        // The array can be empty when no license matches.
        return result.toArray(new String[0]);
	}
	
	
	/**
	 * Sums the vFlash read cache reservations of every disk in a saved session configuration, in
	 * bytes. Returns -1 for an empty path, -2 when the file cannot be read and -3 without a device
	 * list.
	 */
	@Override
	public long getVMVFlashReadCache(String vmSnapshotConfigInfoFilePath) throws Exception {
		
		log.debug("vmSnapshotConfigInfoFilePath = " + vmSnapshotConfigInfoFilePath);

		long nResult = 0;
		
		if(vmSnapshotConfigInfoFilePath == null || vmSnapshotConfigInfoFilePath.isEmpty())
		{
			log.error("Invalid parameters");
			nResult = -1;
		}
		else
		{		
			if(!vmSnapshotConfigInfoFilePath.toLowerCase().endsWith("vmsnapshotconfiginfo.vsci"))
			{
				if(!vmSnapshotConfigInfoFilePath.endsWith("\\"))
				{
					vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "\\";
				}
				vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "VMSnapshotConfigInfo.vsci";
			}
			
			VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(vmSnapshotConfigInfoFilePath);
			if (vmConfigInfo == null) {
				log.error("Cannot load VirtualMachineConfigInfo");
				nResult = -2;
			}
			else if(vmConfigInfo.getHardware() == null || vmConfigInfo.getHardware().getDevice() == null){
				log.error("No VirtualDevice list");
				nResult = -3;
			}
			else
			{
				List<VirtualDevice> listVirtualDevice = vmConfigInfo.getHardware().getDevice();
				long vmVFlashCache = 0;
				for (int i = 0; i < listVirtualDevice.size();i++) {
					if (listVirtualDevice.get(i) instanceof VirtualDisk){
						VirtualDisk disk = (VirtualDisk) listVirtualDevice.get(i);
						if (disk.getVFlashCacheConfigInfo() != null && disk.getVFlashCacheConfigInfo().getReservationInMB() != null){
							// Shifting by 20 converts megabytes to bytes: a 100 MB reservation
							// adds 104857600.
							vmVFlashCache = vmVFlashCache + (disk.getVFlashCacheConfigInfo().getReservationInMB() << 20) ;
						}
					}
				}
				
				nResult = vmVFlashCache;
			}
		}
		log.debug("VM vFlash Read Cache = " + nResult);
		return nResult;
	}

	
	/**
	 * Returns the host's vFlash resource capacity, or -1 when not initialized, when the host name
	 * is empty, or when no datacenters are found. With esxDC it looks only in that datacenter,
	 * matched by moref value; without it, it takes the first datacenter whose host folder contains
	 * the host.
	 */
	@Override
	public long getESXVFlashResource(String esxHost, String esxDC) throws Exception{

		long nResult = -1;
			
        log.debug("esxHost = " + esxHost + "esxDC = " + esxDC);

        if (initialized == 0)
        {
        	log.error("Not initialized yet.");
        }
        else 
        {
	        vmPropManager.connect();
			if(esxHost == null || esxHost.isEmpty())
			{
				log.error("data center or host name is null");
			}
			else
			{
				ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,"Datacenter");
				if (dcMors == null) {
					log.error("No datacenters found.");
				}
				else
				{
					ManagedObjectReference hostmor = null;
					if (esxDC != null && !esxDC.isEmpty()) {
						ManagedObjectReference dcmor = null;
						for (int i = 0; i < dcMors.size(); i++) {
							if (dcMors.get(i).getValue().contentEquals(esxDC)) {
								dcmor = dcMors.get(i);
								break;
							}
						}
						if (dcmor == null) {
							log.error("Datacenter " + esxDC + " not found.");
						}
						else {
				
							ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
							hostmor = vmPropManager.getHost(hfmor, esxHost);
							nResult = vmPropManager.getHostVFlashResourceCapacity(hostmor);
						}
					}
					else {
						for (int i = 0; i < dcMors.size(); i++) {
							ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcMors.get(i));
							hostmor = vmPropManager.getHost(hfmor, esxHost);
							if(hostmor != null){
								break;
							}
						}
						nResult = vmPropManager.getHostVFlashResourceCapacity(hostmor);
					}
				}
			}
        }
        log.debug("ESX vFlash Resource = " + nResult);
		return nResult;
	}

	/**
	 * Builds a VirtualMachine moref from the ID and reads the VM's details; null for an empty ID
	 * or when not initialized.
	 */
	public VM_Info getVMInfoByMoId(String vmMoId) throws Exception{
		VM_Info vmInfo = null;
		if(vmMoId != null && !vmMoId.isEmpty()) {
			if(initialized != 0){
				vmPropManager.connect();
				ManagedObjectReference mor = new ManagedObjectReference();
				mor.setType("VirtualMachine");
				mor.setValue(vmMoId);
				vmInfo = vmPropManager.getVMInfo(mor);
			}
		}else{
			log.error(String.format("invalid vmMoId = %s", vmMoId));
		}
		return vmInfo;
	}

	/**
	 * Detaches disks that were hot-added to a proxy VM and consolidates the protected VM's
	 * snapshots. The proxy VM is found by its IP addresses across all ESX nodes. Returns true when
	 * cleanup ran or had nothing to do, and false when not initialized, when inputs are missing,
	 * when the proxy VM is not found, or on any exception.
	 */
	@Override
	public boolean cleanupHotAddedDisksAndConsolidateSnapshot(String esxHost,
			List<String> proxyVMIPList,List<String> proxyHotAddedDiskURLs,	String protectedVMInstanceUUID) throws Exception {
			boolean result = false;
			log.debug(String.format("esxHost = %s, proxyVMIPList = %d, proxyHotAddedDiskURLs = %d, protectedVMInstanceUUID = %s",
					esxHost,proxyVMIPList.size(),proxyHotAddedDiskURLs.size(),protectedVMInstanceUUID));
			try{
				for(String ip : proxyVMIPList){
					log.debug(String.format("proxyVMIPList item = %s", ip));
				}

				for (String diskUrl : proxyHotAddedDiskURLs) {					
					log.debug(String.format("proxyHotAddedDiskURLs item = %s", diskUrl));
				}
				if (initialized != 0) {
					vmPropManager.connect();
					if(proxyHotAddedDiskURLs == null || proxyHotAddedDiskURLs.isEmpty()){
						log.error("No disk url to be removed");
					}
					else if(protectedVMInstanceUUID == null || protectedVMInstanceUUID.isEmpty()){
						log.error("protected VM Instance UUID is not specified");
					}
					else	{
						
						VM_Info proxyVm = getProxyVm(proxyVMIPList);
						if (proxyVm == null) {
							log.info("proxy VM is not found.");
						}
						else {
							// When the proxy and the protected VM are the same VM, nothing is
							// detached and the call still reports success.
							if (proxyVm.getVMvmInstanceUUID().equalsIgnoreCase(protectedVMInstanceUUID)) {
								log.warn("proxy VM and the protected VM is the same VM, we should not detach the disks.");
								result = true;
							} else {
								ReconfigVM reconfigVM = new ReconfigVM();
								reconfigVM.VMreconfigInit(vmPropManager);
								boolean diskRemoved = false;
								//detach disks
								for(String diskToBeRemoved : proxyHotAddedDiskURLs){
									try {
										String ret = reconfigVM.detachVirtualDiskFromAppliance(vmPropManager, proxyVm.getVMName(), proxyVm.getVMvmInstanceUUID(), diskToBeRemoved);
										if (diskRemoved == false && ret != null) {
											diskRemoved = true;
											log.debug(String.format("successfully detachVirtualDisk diskToBeDetached = %s",diskToBeRemoved));
										}
									} catch (Exception e) {
										log.error(String.format("failed to detachVirtualDisk diskToBeDetached = %s",diskToBeRemoved), e);
									}
								}
								// Consolidation runs only after at least one detach succeeded; its
								// failure is logged but the result stays true.
								if (diskRemoved) {
									//consolidate
									if(!reconfigVM.consolidateVMSnapshot(protectedVMInstanceUUID)){
										log.error(String.format("failed to consolidate the protected VM %s", protectedVMInstanceUUID));
									}
									result = true;
								} else {
									log.info("No hotadded disks found on the VM, stop cleanup");
									result = true;
								}
							}
						} 
					}
				}
			}catch(Exception e){
				log.error("failed to cleanUp for hotadd",e);
			}
			log.info("clean up operation is done. result = " + result);
			return result;
	}

	/**
	 * Searches each ESX node in list order with getVMInfoByIP and stops at the first host holding
	 * a VM with one of the IPs; null when no node matches or the node list is unavailable.
	 */
	private VM_Info getProxyVm(List<String> proxyVMIPList) throws Exception {
		VM_Info result = null;
		ArrayList<ESXNode> esxNodeList = getESXNodeList();
		if (esxNodeList != null) {
			log.debug(String.format("Total %d esx nodes", esxNodeList.size()));
			for (ESXNode esxNode : esxNodeList) {
				result = getVMInfoByIP(new ArrayList<String>(proxyVMIPList),
						esxNode.getEsxName(),
						esxNode.getDataCenter());
				if (result != null) {
					log.debug(String.format("found the proxy VM on host = %s",esxNode.getEsxName()));
					break;
				} else {
					log.debug(String.format("Not found the proxy VM on host = %s",esxNode.getEsxName()));
				}
			}
			if (result == null) {
				log.error(String.format("Not found the proxy VM on all the hosts"));
				return result;
			} else {
				log.debug(String.format("proxy VM Name = %s",result.getVMName()));
			}
		} else {
			log.error("Cannot get the ESX node list");
		}
		return result;
	}

	/**
	 * Creates a VM with boot device and CD-ROM settings; the extra false argument is passed to
	 * VMcreate as given, and vmType selects the VM kind.
	 */
	@Override
	public CAVMDetails createVMwareVM(
			String vmName,
			long memoryMB,
			int cpuCount,
			String guestID,
			String vmVersion,
			String datastoreOfVM,
			String esxHost,
			String dcName,
			ArrayList<CAVirtualDisk> arcVirtualDisks,
			ArrayList<CAVirtualNICCard> arcvirtualNics,
			String resourcePool,
			Boolean isUEFI,
			BootDevice bootDevice,
			CAVirtualCDRom cdRom,
			int vmType)
			throws Exception {
			if (initialized == 0) {
				return null;
			}

			VMcreate objCreateVM = new VMcreate();
			vmPropManager.connect();
			return objCreateVM.createVMwareVM(vmPropManager, vmName, memoryMB, cpuCount, guestID, vmVersion, datastoreOfVM, esxHost, dcName, arcVirtualDisks, arcvirtualNics, resourcePool,isUEFI,bootDevice, cdRom,false, vmType);
	}
	
	/**
	 * Returns the default VM settings for the guest OS on the given ESX host through the browse
	 * manager.
	 */
	@Override
	public CAVirtualMachineDefaultSetting getVMDefaultSetting(ESXNode esx, String guestOs)
			throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;

		vmPropManager.connect();

		return vim25BrowseMgr.getVirtualMachineDefaultSetting(esx,guestOs);
	}
	
	/**
	 * Applies the CD-ROM settings to the VM through ReconfigVM; null when not initialized.
	 */
	@Override
	public String reconfigVMCDRom(String vmName, String vmUUID,
			CAVirtualCDRom cdRom) throws Exception {
		if (initialized == 0)
			return null;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.reconfigVMCDRom(vmPropManager, vmName, vmUUID, cdRom);
	}

	/**
	 * Creates a host network on the given virtual switch; a connection error is only logged and
	 * the call is still attempted.
	 */
	@Override
	public VMNetworkConfigInfo createHostNetwork(String esxServerName, String virtualSwitchName) throws Exception{
		VMNetworkConfigInfo nResult = null;

		if(initialized == 0) {
			return null;
		}
		try {
			vmPropManager.connect();
		} catch (Exception e) {
			log.warn("Failed to connect vm property manager.");
		}
		nResult = vmPropManager.createHostNetwork(esxServerName , virtualSwitchName);		
		return nResult;	
	}

	/**
	 * Same file handling as getVMNetworkConfigInfo, but errors throw instead of returning codes;
	 * the disk details are built by VMwarePropertyManager.getVMDiskInfo from the saved
	 * configuration.
	 */
	@Override
	public List<Disk_Info> getVMDiskInfo(String vmSnapshotConfigInfoFilePath) throws Exception {
		
		log.debug("getVMNetworkConfigInfo: vmSnapshotConfigInfoFilePath = " + vmSnapshotConfigInfoFilePath);

		List<Disk_Info> result = null;
		if(vmSnapshotConfigInfoFilePath == null || vmSnapshotConfigInfoFilePath.isEmpty())
		{
			String error = "Invalid parameters";
			log.error(error);
			throw new Exception(error);
		}
		else
		{		
			if(!vmSnapshotConfigInfoFilePath.toLowerCase().endsWith("vmsnapshotconfiginfo.vsci"))
			{
				if(!vmSnapshotConfigInfoFilePath.endsWith("\\"))
				{
					vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "\\";
				}
				vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "VMSnapshotConfigInfo.vsci";
			}
			
			VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(vmSnapshotConfigInfoFilePath);
			if (vmConfigInfo == null) {
				String error = "Cannot load VirtualMachineConfigInfo";
				log.error(error);
				throw new Exception(error);
			}
			
			if(vmConfigInfo.getHardware() == null || vmConfigInfo.getHardware().getDevice() == null){
				String error = "No VirtualDevice list in VirtualMachineConfigInfo";
				log.error(error);
				throw new Exception(error);
			}
			
			result = VMwarePropertyManager.getVMDiskInfo(vmConfigInfo);
		}
		return result;
	}
	/**
	 * Replaces the staged disk list with the given entries; null or empty input leaves it empty.
	 */
	@Override
	public void setVMDiskInfo(List<Disk_Info> diskInfoList) throws Exception {
		
		if(vmDiskInfoList != null){
			vmDiskInfoList.clear();
		}else{
			vmDiskInfoList = new ArrayList<Disk_Info>();
		}

		if(diskInfoList != null && diskInfoList.isEmpty() == false){
			vmDiskInfoList.addAll(diskInfoList);
		}
		
		log.debug("vmDiskInfoList.size = " + vmDiskInfoList.size());
	}

	/**
	 * Removes the host network on the given virtual switch; a connection error is only logged
	 * before the call.
	 */
	@Override
	public boolean removeHostNetwork(String esxServerName,
			String virtualSwitchName) throws Exception {
		if(initialized == 0) {
			return false;
		}
		try {
			vmPropManager.connect();
		} catch (Exception e) {
			log.warn("Failed to connect vm property manager.");
		}
		return vmPropManager.removeHostNetwork(esxServerName , virtualSwitchName);
	}

	/**
	 * Builds a Datastore moref from the ID and returns the hosts that mount it; null for an empty
	 * ID or when not initialized.
	 */
	@Override
	public List<String> getESXHostsByDatastoreMoRef(String datastoreMoRef) throws Exception {
		log.debug(String.format("datastoreMoRef = %s", datastoreMoRef));

		List<String> result = null;
		if (datastoreMoRef == null || datastoreMoRef.isEmpty()) {
			log.error(String.format("invalid datastoreMoRef = %s",datastoreMoRef));
		} else if (initialized != 0) {
			vmPropManager.connect();
			ManagedObjectReference mor = new ManagedObjectReference();
			mor.setType("Datastore");
			mor.setValue(datastoreMoRef);
			result = vmPropManager.getESXHostsByDatastoreMoRef(mor);
		}
		return result;
	}
	
	/**
	 * Finds the VM by instance UUID with an empty name, then builds an ESXNode for the host it
	 * runs on; null when the VM details are null or the host cannot be placed in a datacenter.
	 */
	public ESXNode getESXNodeByVmInstanceUuid(String vmInstanceUuid) throws Exception {
		ESXNode result = null;
		VM_Info vmInfo = this.getVMInfo("", vmInstanceUuid);
		if (vmInfo != null) {
			String esxHost = vmInfo.getvmEsxHost();
			result = getESXNodeByName(esxHost);
		}
		return result;
	}

	/**
	 * Scans datacenters in order and uses the moref value of the first one whose host folder
	 * contains esxHost as the node's datacenter.
	 */
	@Override
	public ESXNode getESXNodeByName(String esxHost) throws Exception {
		ESXNode result = null;

		if (esxHost != null && !esxHost.isEmpty()) {
			String dataCenter = null;
			ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,"Datacenter");
			if (dcMors != null) {
				for (int i = 0; i < dcMors.size(); i++) {
					ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcMors.get(i));
					ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, esxHost);
					if (hostmor != null) {
						dataCenter = dcMors.get(i).getValue();
						break;
					}
				}
				if (dataCenter == null || dataCenter.isEmpty()) {
					log.error(String.format("Cannot find datacenter for ESX %s", esxHost));
				} else {
					ESXNode esxNode = new ESXNode();
					esxNode.setDataCenter(dataCenter);
					esxNode.setEsxName(esxHost);
					result = esxNode;
				}
			} else {
				log.error("No datacenters found.");
			}
		} else {
			log.error("esxHost is null");
		}

		return result;
	}

	/**
	 * Reads a saved session configuration into a VMConfigInfo with name, UUIDs, guest, version,
	 * CPU, memory, disks, networks and total vFlash cache. Path handling and errors follow
	 * getVMDiskInfo.
	 */
	@Override
	public VMConfigInfo getVMConfigInfoFromSession(String vmSnapshotConfigInfoFilePath)
			throws Exception {
		
		log.debug("vmSnapshotConfigInfoFilePath = " + vmSnapshotConfigInfoFilePath);

		VMConfigInfo result = null;
		if(vmSnapshotConfigInfoFilePath == null || vmSnapshotConfigInfoFilePath.isEmpty())
		{
			String error = "Invalid parameters";
			log.error(error);
			throw new Exception(error);
		}
		else
		{		
			if(!vmSnapshotConfigInfoFilePath.toLowerCase().endsWith("vmsnapshotconfiginfo.vsci"))
			{
				if(!vmSnapshotConfigInfoFilePath.endsWith("\\"))
				{
					vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "\\";
				}
				vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "VMSnapshotConfigInfo.vsci";
			}
			
			VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo) deserializeObject(vmSnapshotConfigInfoFilePath);
			if (vmConfigInfo == null) {
				String error = "Cannot load VirtualMachineConfigInfo";
				log.error(error);
				throw new Exception(error);
			}
			
			if(vmConfigInfo.getHardware() == null || vmConfigInfo.getHardware().getDevice() == null){
				String error = "No VirtualDevice list in VirtualMachineConfigInfo";
				log.error(error);
				throw new Exception(error);
			}
			
			result = new VMConfigInfo();
			result.setName(vmConfigInfo.getName());
			result.setInstanceUuid(vmConfigInfo.getInstanceUuid());
			result.setUuid(vmConfigInfo.getUuid());			
			result.setGuestFullName(vmConfigInfo.getGuestFullName());
			result.setVersion(vmConfigInfo.getVersion());
			result.setNumCPU(vmConfigInfo.getHardware().getNumCPU());
			result.setNumCoresPerSocket(vmConfigInfo.getHardware().getNumCoresPerSocket());
			result.setMemoryMB(vmConfigInfo.getHardware().getMemoryMB());
			
			String virtualSystemType = result.getVersion();
			if (virtualSystemType != null && !virtualSystemType.isEmpty()) {
				// Limits are set per virtual hardware version: "vmx-07" gives 8 CPUs and 255 GB,
				// "vmx-09" and "vmx-10" give 64 CPUs and 1011 GB; any other version leaves both
				// limits unset.
				if (virtualSystemType.equals("vmx-04")) {
					result.setMaximumCPUs(4);
					result.setMaximumMemoryGB(64);
				} else if(virtualSystemType.equals("vmx-07")){
					result.setMaximumCPUs(8);
					result.setMaximumMemoryGB(255);
				} else if(virtualSystemType.equals("vmx-08")){
					result.setMaximumCPUs(32);
					result.setMaximumMemoryGB(1011);
				} else if(virtualSystemType.equals("vmx-09")){
					result.setMaximumCPUs(64);
					result.setMaximumMemoryGB(1011);
				}  else if(virtualSystemType.equals("vmx-10")){
					result.setMaximumCPUs(64);
					result.setMaximumMemoryGB(1011);
				}
			}
			
			result.setVmDiskInfoList(VMwarePropertyManager.getVMDiskInfo(vmConfigInfo));
			VMNetworkConfigInfoManager netMgr = new VMNetworkConfigInfoManager(vmPropManager);
			result.setVmNetworkConfigInfoList(netMgr.loadVMNetworkConfigInfo( vmSnapshotConfigInfoFilePath, vmConfigInfo));
			
			// Same byte total as getVMVFlashReadCache: each disk's reservation in MB shifted left
			// by 20.
			List<VirtualDevice> listVirtualDevice = vmConfigInfo.getHardware().getDevice();
			long vmVFlashCache = 0;
			for (int i = 0; i < listVirtualDevice.size();i++) {
				if (listVirtualDevice.get(i) instanceof VirtualDisk){
					VirtualDisk disk = (VirtualDisk) listVirtualDevice.get(i);
					if (disk.getVFlashCacheConfigInfo() != null && disk.getVFlashCacheConfigInfo().getReservationInMB()!= null ){
						vmVFlashCache = vmVFlashCache + (disk.getVFlashCacheConfigInfo().getReservationInMB() << 20) ;
					}
				}
			}
			result.setVmVFlashReadCache(vmVFlashCache);
		}
		return result;
	}

	/**
	 * Reads the hardware version from the saved configuration XML without unmarshalling it.
	 * Returns an empty string for an empty path or a missing file.
	 */
	@Override
	public String getSourceVMVersionFromSession(String vmSnapshotConfigInfoFilePath) throws Exception {
		String version = "";
		if(vmSnapshotConfigInfoFilePath == null || vmSnapshotConfigInfoFilePath.isEmpty()){
			String warning = "The configure info file path is invalid.";
			log.warn(warning);
			return version;
		}
		if(!vmSnapshotConfigInfoFilePath.toLowerCase().endsWith("vmsnapshotconfiginfo.vsci"))
		{
			if(!vmSnapshotConfigInfoFilePath.endsWith("\\"))
			{
				vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "\\";
			}
			vmSnapshotConfigInfoFilePath = vmSnapshotConfigInfoFilePath + "VMSnapshotConfigInfo.vsci";
		}

		File f = new File(vmSnapshotConfigInfoFilePath);
		if(!f.exists()){
			log.warn("Configure Info File \"" + vmSnapshotConfigInfoFilePath + "\" does not exist.");
			return version;
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no DOCTYPE, so no external entities are resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(f);
		// The factory is not namespace-aware by default, so elements are matched by their literal
		// qualified name "ns2:version"; the text of the first one is returned.
		NodeList nl = doc.getElementsByTagName("ns2:version");
		if(nl.getLength() > 0){
			version = doc.getElementsByTagName("ns2:version").item(0).getFirstChild().getNodeValue();
		}
			
		return version;
	}
	
	/**
	 * Stores CPU and memory sizing for the next file-based createVMwareVM call, recreating the
	 * holder if it is null.
	 */
	@Override
	public void setVMCpuMemory(int numCPU, int numCoresPerSocket, long memoryMB) {

		log.info(String.format("numCPU = %d, numCoresPerSocket = %d, memoryMB = %d", numCPU, numCoresPerSocket, memoryMB));	
		
		if (createVMConfigInfo == null) {
			createVMConfigInfo = new VMConfigInfo();
		}
		createVMConfigInfo.setNumCPU(numCPU);	
		createVMConfigInfo.setNumCoresPerSocket(numCoresPerSocket);
		createVMConfigInfo.setMemoryMB(memoryMB);
	}
	
	/**
	 * Returns datastore details such as NFS or external storage data; checkForHWSnaphostSupport
	 * reads these.
	 */
	@Override
	public DatastoreConfig getDataStoreDetails(ESXNode host, String dataSotreName) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();

		return vim25BrowseMgr.getDataStoreDetails(host,dataSotreName);
	}

	/**
	 * Returns the host's file system mount list; createVMwareVM passes a null name to get it for
	 * VMcreate.
	 */
	@Override
	public ArrayList<VMMRHostFileSystemMountInfo> getHostFileSystemMountInfo(ESXNode host,String name) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;
		vmPropManager.connect();

		return vim25BrowseMgr.getHostFileSystemMountInfo(host,name);	
	}
	
	/**
	 * allNodes chooses between rescanning HBAs on every ESX host and on this host only.
	 */
	@Override
	public void rescanAllHBA(ESXNode host,Boolean allNodes) throws Exception {

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return;
		vmPropManager.connect();

		if(allNodes) {
			vim25BrowseMgr.rescanHBAForAllESX(host);
		}else{
			vim25BrowseMgr.rescanAllHBA(host);
		}		
	}

	/**
	 * Adds a datastore cloned from the one with orgDSGUID and returns the browse manager's result
	 * string.
	 */
	@Override
	public String addCloneDatastore(ESXNode host, String orgDSGUID)
			throws Exception {

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null) {
			return null;
		}
		vmPropManager.connect();
		
		return vim25BrowseMgr.addCloneDataStore(host,orgDSGUID);
	}

	
	/**
	 * Unmounts the named datastore from the host through the browse manager.
	 */
	@Override
	public boolean UnmountDatastore(ESXNode host, String dataStoreName)
			throws Exception {

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null) {
			return false;
		}
		vmPropManager.connect();

		return vim25BrowseMgr.UnmountDatastore(host, dataStoreName);
	}
	
	
	/**
	 * Returns the name of the host's datastore with the most free space, used for appliance VMs.
	 */
	@Override
	public String getESXMaxFreeDataStore(ESXNode host) throws Exception{
		
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return null;

		vmPropManager.connect();
		return vim25BrowseMgr.getESXMaxFreeDataStore(host);
	}

	/**
	 * Creates a fresh appliance VM for a source VM, deleting an existing VM of the same appliance
	 * name first. It is placed on the datastore with the most free space, with 512 MB of memory, 2
	 * CPUs and guest "otherGuest64". Returns the new VM's moref ID, looked up by name and the UUID
	 * VMcreate reports.
	 */
	@Override
	public String createApplianceVM(ESXNode node, String OrigVMName) throws Exception {
		String vmMoref = null;
		String vmName = APPLIANCE_VM_NAME+"_"+ OrigVMName;

		int vmNameUsed = isVMnameUsed(vmName);
		if(vmNameUsed == 1){
			vmMoref = getVMMorefID(vmName, null);
			//clean up the VM, if it was left stale 
			deleteVM(vmName, null);
		}
		String dsName = getESXMaxFreeDataStore(node);
		CAVMDetails vmDetails = createApplianceVMwareVM(vmName,512,2,"otherGuest64",null,dsName,node.getEsxName(),node.getDataCenter(), null, null, null,false,APPLIANCE_VM);
		vmMoref = getVMMorefID(vmName, vmDetails.getUuid());

		return vmMoref;
	}

	@Override
	public String createApplianceStandAloneVM(ESXNode node) throws Exception {
		String vmMoref = null;
		String vmName = APPLIANCE_VM_NAME+"_"+ node.getEsxName();

		int vmNameUsed = isVMnameUsed(vmName);
		// Unlike createApplianceVM, an existing appliance for this host is reused and its moref ID
		// returned without recreating it.
		if(vmNameUsed == 1){
			vmMoref = getVMMorefID(vmName, null);
		} else {
			String dsName = getESXMaxFreeDataStore(node);
			CAVMDetails vmDetails = createApplianceVMwareVM(vmName,512,2,"otherGuest64",null,dsName,node.getEsxName(),node.getDataCenter(), null, null, null,false,STANDALONE_APPLIANCE_VM);
			vmMoref = getVMMorefID(vmName, vmDetails.getUuid());
		}

		return vmMoref;
	}

	/**
	 * Deletes a VM by the name given, without adding the appliance prefix; false when no VM has
	 * that name.
	 */
	@Override
	public boolean deleteApplianceVM(ESXNode node, String OrigVMName) throws Exception {
		int vmNameUsed = isVMnameUsed(OrigVMName);
		if(vmNameUsed == 1){
			return deleteVM(OrigVMName, null);
		}else{
			return false;
		}
	}

	@Override
	public String getServerName() {
		return esxVC;
	}

	/**
	 * Adds a serial port backed by a file on the given datastore through ReconfigVM; false when
	 * not initialized.
	 */
	@Override
	public boolean addSerialPort(String vmname, String uuid, String esxHost,
			String datastoreName, String fileName) throws Exception {
		if (initialized == 0)
			return false;

		ReconfigVM objreconfigVM = new ReconfigVM();

		vmPropManager.connect();
		return objreconfigVM.addSerialPort(vmPropManager, vmname, uuid, esxHost,datastoreName,fileName);
	}

	/**
	 * Adds the given key and value pairs to the VM's advanced configuration through ReconfigVM.
	 */
	@Override
	public boolean addConfigurationParameter(String vmname, String vmUuid,
			String esxHost,Map<String, String> parameters) throws Exception{

		if(initialized == 0)
			return false;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();

		return objreconfigVM.addConfigurationParameter(vmPropManager,vmname,vmUuid,esxHost,parameters);
	}

	/**
	 * Asks the browse manager whether the host belongs to a cluster.
	 */
	@Override
	public boolean checkIfESXHostIsinCluster(ESXNode host) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return false;
	
		vmPropManager.connect();
		return vim25BrowseMgr.isESXCluster(host);
	}

	/**
	 * Asks the browse manager whether the host is managed by a vCenter.
	 */
	@Override
	public boolean checkIfESXHostinVC(ESXNode host) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
			return false;
		
		vmPropManager.connect();
		return vim25BrowseMgr.isESXPartofVC(host);
	}

	/**
	 * Sets the VM's boot order to bootDevice through ReconfigVM.
	 */
	@Override
	public boolean reconfigBootOrder(String vmname, String vmUuid,
			BootDevice bootDevice) throws Exception{
		if (initialized == 0)
			return false;

		ReconfigVM objreconfigVM = new ReconfigVM();
		vmPropManager.connect();
		return objreconfigVM.reconfigVMBootOrder(vmPropManager, vmname, vmUuid, bootDevice);
	}

	/**
	 * Mounts an NFS datastore described by datastore on the host and returns the browse manager's
	 * result.
	 */
	@Override
	public String createNasDatastore(ESXNode host, NasDatastore datastore) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null){
			return null;
		}
		vmPropManager.connect();

		return vim25BrowseMgr.createNfsDataStore(host, datastore);
	}

	/**
	 * Removes the named datastore from the host; false when no browse manager is returned.
	 */
	@Override
	public boolean removeDatastore(ESXNode host,
			String datastoreName) throws Exception{

		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null)
			return false;
		vmPropManager.connect();
		return vim25BrowseMgr.removeDatastore( host,  datastoreName);
	}

	/**
	 * Refreshes the named datastore on the host through the browse manager.
	 */
	@Override
	public void refreshDatastore(ESXNode host, String datastoreName) throws Exception {
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if(vim25BrowseMgr == null)
			return ;
		vmPropManager.connect();
		vim25BrowseMgr.refreshDatastore(host, datastoreName);
	}

	/**
	 * Returns the server certificate thumbprint from the property manager; null when not
	 * initialized.
	 */
	@Override
	public String getThumbprint() throws Exception {
		if(initialized == 0)
			return null;
	
		vmPropManager.connect();
		return vmPropManager.getThumbprint();
	}

	/**
	 * The moref arrives as Object and is cast to ManagedObjectReference, so callers must pass an
	 * object from findVMInstObjectByUuidAndvmname or another moref.
	 */
	@Override
	public Map<String, String> listVMSnapShotsByMoref(String vmname, Object vmMor) throws Exception {
		if(initialized == 0)
			return null;

		VMcreate objCreateVM = new VMcreate();
		vmPropManager.connect();
		return objCreateVM.listVMSnapshotsByMoref(vmPropManager, vmname, (ManagedObjectReference)vmMor);
	}

	/**
	 * A null moref throws after connecting, matching getVMPowerstate's not-found behaviour.
	 */
	@Override
	public powerState getVMPowerstateByMoref(String vmname, Object vmMor) throws Exception {
		if(initialized == 0) {
			return powerState.errorFault;
		}

		vmPropManager.connect();
		if (vmMor == null) {
			throw new Exception("failed to locate virtual machine "+vmname+".");
		}
		return vmPropManager.getVMPowerState((ManagedObjectReference)vmMor);
	}

	/**
	 * Unlike getCurrentSnapshot, any power state other than powered on throws instead of returning
	 * null.
	 */
	@Override
	public String getCurrentSnapshotByMoref(String vmname, Object vmMor)
			throws Exception {
		SnapshotManager objSnapshotManger = new SnapshotManager();

		if (initialized == 0)
			return null;

		vmPropManager.connect();
		objSnapshotManger.snapshotManagerInit(vmPropManager);
		if (vmMor == null) {
			throw new Exception("unable to get Vm  mor for VM.") ;
		}
		powerState pState = vmPropManager.getVMPowerState((ManagedObjectReference)vmMor);
		if (pState == powerState.poweredOn)
			return objSnapshotManger.getCurrentSnapshotByMoref(vmname, (ManagedObjectReference)vmMor);
		throw new Exception("the state is null for VM.") ;
	}

	/**
	 * Returns the VM's moref typed as Object so callers outside this package can pass it back to
	 * the ByMoref methods.
	 */
	@Override
	public Object findVMInstObjectByUuidAndvmname(String vmUUID, String vmName)
			throws Exception {
		if(initialized == 0)
			return null;
		vmPropManager.connect();
		return vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
	}

	/**
	 * Opens a remote configuration file of the VM given by moref and returns it as a stream.
	 */
	@Override
	public InputStream getVMConfigByMoref(String vmName, Object vmMor,
			String remoteFile) throws Exception {
		if(initialized == 0)
			return null;

		FileManager objFileMgr = new FileManager();
		vmPropManager.connect();
		objFileMgr.FileManagerInit(vmPropManager);

		return objFileMgr.getVMConfigByMoref(vmName, (ManagedObjectReference)vmMor,remoteFile);
	}

	/**
	 * Consolidates the VM's disks through ReconfigVM; false when not initialized or when
	 * consolidation fails.
	 */
	@Override
	public boolean consolidateVMDisks(String vmInstanceUuid) throws Exception {
		boolean result = false;
		if (initialized != 0) {
			vmPropManager.connect();
			ReconfigVM reconfigVM = new ReconfigVM();
			reconfigVM.VMreconfigInit(vmPropManager);
			if(!reconfigVM.consolidateVMSnapshot(vmInstanceUuid)){
				log.error(String.format("failed to consolidate the disks of VM %s", vmInstanceUuid));
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Checks guest credentials by logging into the guest, creating a uniquely named folder under
	 * "C:\" and deleting it again. The returned value is the result of creating the folder; the
	 * login result is replaced by it. Returns -1 when not initialized.
	 */
	@Override
	public int validateVMCredential(String vmName, String vmUuid, String vmUsername, String vmPassword) throws Exception {
		log.info("vmName = " + vmName + " vmUuid = " + vmUuid);
		
		if(initialized == 0) {
			return -1;
		}
		int result = 0;
		vmPropManager.connect();
		
		int vmSess = vmPropManager.openVM(vmName);
		result = vmPropManager.loginVM(vmName, vmSess, vmUsername, vmPassword, false);
		//test whether the credentials allow creating a directory in the guest
		String tempFolder = "C:\\" + UUID.randomUUID().toString();
		result = vmPropManager.createDirectoryInGuest(vmSess, tempFolder);
		vmPropManager.deleteDirectoryInGuest(vmSess,tempFolder);
		
		return result;
	}
	
	/**
	 * Updates the ESX host name only for a direct ESX connection; other server types return at
	 * once. A missing datacenter name is filled with "ha-datacenter" before the browse manager is
	 * called.
	 */
	@Override
	public void updateESXHostName(ESXNode host) throws Exception {
		if(null ==host)
		{
			log.error("esxNode is null");
			return;
		}
		
		if(vmPropManager.getVmwareServerType()!= VMwareServerType.esxServer)
		{
			return ;
		}

		if(null == host.getDataCenter() || host.getDataCenter().isEmpty())
		{
			host.setDataCenter("ha-datacenter");
		}
		
		Vim25BrowseManager vim25BrowseMgr = Vim25BrowseManager.getVim25BrowseMgrObj(vmPropManager);
		if (vim25BrowseMgr == null)
		{
			return ;
		}
		
		vmPropManager.connect();

		vim25BrowseMgr.updateESXHostName(host);
	}
}
