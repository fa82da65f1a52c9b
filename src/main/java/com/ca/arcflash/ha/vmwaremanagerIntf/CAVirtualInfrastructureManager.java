/*
 * Declares the operations callers use against one vCenter or ESX server: browsing hosts,
 * datastores and networks, reading and changing VMs, snapshots, disks and CD drives, creating VMs
 * and datastores, and checking permissions. Hosts come in as an ESXNode or a host name, and VMs
 * mostly as a name with a uuid. Every method but getServerName, setVMCpuMemory and
 * enumerateStandardNetworkInfo declares Exception.
 */
package com.ca.arcflash.ha.vmwaremanagerIntf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ca.arcflash.ha.vmwaremanager.DatastoreConfig;
import com.ca.arcflash.ha.vmwaremanager.Disk_Info;
import com.ca.arcflash.ha.vmwaremanager.ESXDNSConfig;
import com.ca.arcflash.ha.vmwaremanager.ESXNode;
import com.ca.arcflash.ha.vmwaremanager.Host_Info;
import com.ca.arcflash.ha.vmwaremanager.StandardNetworkInfo;
import com.ca.arcflash.ha.vmwaremanager.VMConfigInfo;
import com.ca.arcflash.ha.vmwaremanager.VMMRHostFileSystemMountInfo;
import com.ca.arcflash.ha.vmwaremanager.VMNetworkConfigInfo;
import com.ca.arcflash.ha.vmwaremanager.VM_Info;
import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;
import com.ca.arcflash.ha.vmwaremanager.VMwareStorage;
import com.ca.arcflash.ha.vmwaremanager.powerState;
import com.ca.arcflash.ha.vmwaremanager.vDSPortGroupInfo;
import com.ca.arcflash.ha.vmwaremanager.vDSSwitchInfo;

/**
 * The operations a virtual infrastructure manager offers its calling programs;
 * CAVMwareVirtualInfrastructureManager implements them on a vCenter or ESX server.
 */
public interface CAVirtualInfrastructureManager {

	boolean getGuestOSIsUefiFromSerializedFile(String serializedFilePath) throws Exception;

	boolean enableDiskUUIDForVM(String vmname, String optVmUUID) throws Exception;

	List<String> getVMQueuedTasks(String vmname, String uuid) throws Exception;

	/**
	 * The caller passes in an ArrayList typed to vDSSwitchInfo, the name and uuid bean, and gets
	 * an int back separately from the list.
	 */
	int enumeratevDSSwitchInfo(String esxServerName, ArrayList<vDSSwitchInfo> arrayListvDSSwitchInfo) throws Exception;

	/**
	 * Keyed by a switch name, not a host; its list holds vDSPortGroupInfo name and key pairs.
	 */
	int enumeratevDSPortGroupInfo(String vDSSwitchName, ArrayList<vDSPortGroupInfo> arrayListvDSPortGroupInfo) throws Exception;

	/**
	 * Unlike the two vDS methods above it declares no exception, so callers are not made to catch
	 * one.
	 */
	int enumerateStandardNetworkInfo(String esxServerName, ArrayList<StandardNetworkInfo> arrayListStandardNetworkInfo);

	boolean isVMExistWithUuid(String vmuuid, String vmname) throws Exception;

	String getVMNameFromInstUUID(String instanceUUID) throws Exception;

	Host_Info getHostInfo(ESXNode host) throws Exception;

	String getTargetSnapURL(String vmName, String vmUUID, String snapDescr) throws Exception;

	/**
	 * Same signature as in VMwareBrowseManager; delCTKFileForVM below matches there too.
	 */
	VMwareStorage[] getVMwareStorages(ESXNode host, String[] storageNames) throws Exception;

	void delCTKFileForVM(ESXNode host, String vmuuid, String vmname) throws Exception;

	boolean removeAllSnapshots(String vmname, String vmUuid) throws Exception;

	VM_Info getVMInfo(String vmName, String vmUUID) throws Exception;

	/**
	 * final on an interface parameter binds nothing; it is not part of the signature, so
	 * implementations pick their own modifiers.
	 */
	VM_Info getVMInfoUnderDataCenter(final String dataCenter, final String vmName) throws Exception;

	VM_Info getVMInfoWithOriginal(String vmName, String vmUUID) throws Exception;

	boolean CheckifVMHasSharedSCSI(String vmName, String vmUUId) throws Exception;

	boolean CheckifVMHasIDEDisks(String vmName, String vmUUID)throws Exception;

	boolean isESXHostSupportUEFI(ESXNode host) throws Exception;

	boolean isESXinMaintainenceMode(ESXNode host) throws Exception;

	ESXDNSConfig getESXDNSConfig(ESXNode host) throws Exception;

	/**
	 * Takes a snapshot config file path and a caller-supplied list of VMNetworkConfigInfo, the
	 * same list type setVMNetworkConfigInfo accepts; getVMDiskInfo and setVMDiskInfo pair up the
	 * same way.
	 */
	int getVMNetworkConfigInfo( String vmSnapshotConfigInfoFilePath, ArrayList<VMNetworkConfigInfo> arrayVMNetworkConfigInfo) throws Exception;

	int setVMNetworkConfigInfo( ArrayList<VMNetworkConfigInfo> arrayVMNetworkConfigInfo) throws Exception;

	boolean updateResourcePool(String vmName, String vmUUID, String esxHost, String resourcePool) throws Exception;

	/**
	 * Unlike the VMwareBrowseManager version, these two overloads take no cpu or license maps.
	 */
	VMwareInfrastructureEntityInfo getVmwareTreeRootEntity( VMwareInfrastructureEntityInfo current, boolean recursive) throws Exception;

	/**
	 * morType takes a mask in the form VMwareMorType describes, its values ORed together: FOLDER,
	 * HOST_SYSTEM and VIRTUAL_MACHINE give 0x02 | 0x08 | 0x10 = 0x1A.
	 */
	VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current, boolean recursive, long morType) throws Exception;

	boolean hasSufficientPermission() throws Exception;

	int getESXCPUSockets(String esxHost) throws Exception;

	boolean hasSufficientPermissionEx(List<String> privList) throws Exception;

	String[] getESXLicenseType(final String host) throws Exception;

	long getVMVFlashReadCache(String vmSnapshotConfigInfoFilePath) throws Exception;

	long getESXVFlashResource(String esxHost, String esxDC) throws Exception;

	boolean cleanupHotAddedDisksAndConsolidateSnapshot(String esxHost, List<String> proxyVMIPList,List<String> proxyHotAddedDiskURLs, String protectedVMInstanceUUID) throws Exception;

	/**
	 * Disks and adapters arrive as lists of CAVirtualDisk and CAVirtualNICCard; isUEFI is a boxed
	 * Boolean and may be null, bootDevice is one of CDROM, DISK or NETWORK, and the new VM's
	 * instance uuid comes back in CAVMDetails.
	 */
	CAVMDetails createVMwareVM( String vmName, long memoryMB, int cpuCount, String guestID, String vmVersion, String datastoreOfVM, String esxHost, String dcName, ArrayList<CAVirtualDisk> arcVirtualDisks, ArrayList<CAVirtualNICCard> arcvirtualNics, String resourcePool, Boolean isUEFI, BootDevice bootDevice, CAVirtualCDRom cdRom, int vmType) throws Exception;

	CAVirtualMachineDefaultSetting getVMDefaultSetting(ESXNode esx, String guestOs) throws Exception;

	/**
	 * Takes the CAVirtualCDRom form that createVMwareVM uses, here for an existing VM, and returns
	 * a String.
	 */
	String reconfigVMCDRom(String vmName, String vmUUID, CAVirtualCDRom cdRom) throws Exception;

	VMNetworkConfigInfo createHostNetwork(String esxServerName, String virtualSwitchName) throws Exception;

	List<Disk_Info> getVMDiskInfo(String vmSnapshotConfigInfoFilePath) throws Exception;

	void setVMDiskInfo(List<Disk_Info> diskInfoList) throws Exception;

	boolean removeHostNetwork(String esxServerName, String virtualSwitchName) throws Exception;

	List<String> getESXHostsByDatastoreMoRef(String datastoreMoRef) throws Exception;

	ESXNode getESXNodeByName(String esxHost) throws Exception;

	VMConfigInfo getVMConfigInfoFromSession(String vmSnapshotConfigInfoFilePath) throws Exception;

	String getSourceVMVersionFromSession(String vmSnapshotConfigInfoFilePath) throws Exception;

	/**
	 * Declares no exception and returns nothing, so it can report failure only through unchecked
	 * exceptions.
	 */
	void setVMCpuMemory(int numCPU, int numCoresPerSocket, long memoryMB);

	DatastoreConfig getDataStoreDetails(ESXNode host, String dataSotreName) throws Exception;

	ArrayList<VMMRHostFileSystemMountInfo> getHostFileSystemMountInfo(ESXNode host,String name) throws Exception;

	/**
	 * allNodes is a boxed Boolean, so it may be null.
	 */
	void rescanAllHBA(ESXNode host,Boolean allNodes) throws Exception;

	String addCloneDatastore(ESXNode host, String orgDSGUID) throws Exception;

	boolean UnmountDatastore(ESXNode host, String dataStoreName) throws Exception;

	String getESXMaxFreeDataStore(ESXNode host) throws Exception;

	String createApplianceVM(ESXNode node, String OrigVMName) throws Exception;

	String createApplianceStandAloneVM(ESXNode node) throws Exception;

	boolean deleteApplianceVM(ESXNode node, String OrigVMName) throws Exception;

	String getServerName();

	boolean addSerialPort(String vmname, String uuid, String esxHost, String datastoreName, String fileName) throws Exception;

	boolean addConfigurationParameter(String vmname, String vmUuid, String esxHost,Map<String, String> parameters) throws Exception;

	boolean checkIfESXHostIsinCluster(ESXNode host) throws Exception;

	boolean checkIfESXHostinVC(ESXNode host) throws Exception;

	/**
	 * Takes the same BootDevice values that createVMwareVM uses, here for an existing VM.
	 */
	boolean reconfigBootOrder(String vmname, String vmUuid, BootDevice bootDevice) throws Exception;

	String createNasDatastore(ESXNode host, NasDatastore datastore) throws Exception;

	boolean removeDatastore(ESXNode host, String datastoreName) throws Exception;

	void refreshDatastore(ESXNode host, String datastoreName) throws Exception;

	/**
	 * Same signature as VMwareHostConnection.getThumbprint.
	 */
	String getThumbprint() throws Exception;

	/**
	 * The VM reference is typed Object, so callers of these ByMoref methods need no vim25 types in
	 * their own signatures.
	 */
	Map<String, String> listVMSnapShotsByMoref(String vmname, Object vmMor) throws Exception;

	powerState getVMPowerstateByMoref(String vmname, Object vmMor) throws Exception;

	String getCurrentSnapshotByMoref(String vmname, Object vmMor) throws Exception;

	/**
	 * Returns Object, the same declared type as the vmMor parameter of the ByMoref methods.
	 */
	Object findVMInstObjectByUuidAndvmname(String vmUUID, String vmName) throws Exception;

	InputStream getVMConfigByMoref(String vmName, Object vmMor, String remoteFile) throws Exception;

	boolean consolidateVMDisks(String vmInstanceUuid) throws Exception;

	int validateVMCredential(String vmName, String vmUuid, String vmUsername, String vmPassword) throws Exception;

	void updateESXHostName(ESXNode host) throws Exception;
}
