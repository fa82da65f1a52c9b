// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.List;

/**
 * The web-service port: one method for each operation the project calls.
 */
public interface VimPortType {
	ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	/**
	 * The vim25 login also declares InvalidLocaleFaultMsg, which this stub leaves out.
	 */
	UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

	void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

	ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

	UpdateSet waitForUpdates(ManagedObjectReference _this, String version)
			throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg;

	void destroyPropertyFilter(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	List<ManagedObjectReference> findAllByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter,
			String uuid, boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg;

	ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter, String uuid,
			boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg;

	/**
	 * The vim25 findByDatastorePath also declares InvalidDatastoreFaultMsg.
	 */
	ManagedObjectReference findByDatastorePath(ManagedObjectReference _this, ManagedObjectReference datacenter,
			String path) throws RuntimeFaultFaultMsg;

	List<Boolean> hasPrivilegeOnEntity(ManagedObjectReference _this, ManagedObjectReference entity, String sessionId,
			List<String> privId) throws RuntimeFaultFaultMsg;

	void logUserEvent(ManagedObjectReference _this, ManagedObjectReference entity, String msg)
			throws RuntimeFaultFaultMsg;

	List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference _this,
			String entityId) throws RuntimeFaultFaultMsg;

	VirtualMachineConfigOption queryConfigOption(ManagedObjectReference _this, String key,
			ManagedObjectReference host) throws RuntimeFaultFaultMsg;

	ConfigTarget queryConfigTarget(ManagedObjectReference _this, ManagedObjectReference host)
			throws RuntimeFaultFaultMsg;

	/**
	 * The vim25 powerOnVMTask declares further checked faults, such as InvalidStateFaultMsg,
	 * FileFaultFaultMsg and TaskInProgressFaultMsg, where this stub declares only
	 * RuntimeFaultFaultMsg.
	 */
	ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host)
			throws RuntimeFaultFaultMsg;

	/**
	 * The vim25 powerOffVMTask also declares InvalidStateFaultMsg and TaskInProgressFaultMsg.
	 */
	ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	ManagedObjectReference resetVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	ManagedObjectReference suspendVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	/**
	 * The vim25 destroyTask also declares VimFaultFaultMsg.
	 */
	ManagedObjectReference destroyTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	void rebootGuest(ManagedObjectReference _this)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg;

	void shutdownGuest(ManagedObjectReference _this)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg;

	void standbyGuest(ManagedObjectReference _this)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg;

	void mountToolsInstaller(ManagedObjectReference _this)
			throws VmConfigFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	/**
	 * The vim25 renameTask also declares DuplicateNameFaultMsg and InvalidNameFaultMsg.
	 */
	ManagedObjectReference renameTask(ManagedObjectReference _this, String newName) throws RuntimeFaultFaultMsg;

	ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
			throws RuntimeFaultFaultMsg;

	ManagedObjectReference consolidateVMDisksTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	ManagedObjectReference createVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec config,
			ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

	ManagedObjectReference relocateVMTask(ManagedObjectReference _this, VirtualMachineRelocateSpec spec,
			VirtualMachineMovePriority priority) throws RuntimeFaultFaultMsg;

	void moveIntoResourcePool(ManagedObjectReference _this, List<ManagedObjectReference> list)
			throws RuntimeFaultFaultMsg;

	ManagedObjectReference createSnapshotTask(ManagedObjectReference _this, String name, String description,
			boolean memory, boolean quiesce) throws RuntimeFaultFaultMsg;

	ManagedObjectReference revertToCurrentSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host,
			Boolean suppressPowerOn) throws RuntimeFaultFaultMsg;

	ManagedObjectReference revertToSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host,
			Boolean suppressPowerOn) throws RuntimeFaultFaultMsg;

	ManagedObjectReference removeSnapshotTask(ManagedObjectReference _this, boolean removeChildren,
			Boolean consolidate) throws RuntimeFaultFaultMsg;

	ManagedObjectReference removeAllSnapshotsTask(ManagedObjectReference _this, Boolean consolidate)
			throws RuntimeFaultFaultMsg;

	DiskChangeInfo queryChangedDiskAreas(ManagedObjectReference _this, ManagedObjectReference snapshot, int deviceKey,
			long startOffset, String changeId) throws FileFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

	ManagedObjectReference searchDatastoreTask(ManagedObjectReference _this, String datastorePath,
			HostDatastoreBrowserSearchSpec searchSpec) throws RuntimeFaultFaultMsg;

	ManagedObjectReference deleteDatastoreFileTask(ManagedObjectReference _this, String name,
			ManagedObjectReference datacenter) throws RuntimeFaultFaultMsg;

	void addVirtualSwitch(ManagedObjectReference _this, String vswitchName, HostVirtualSwitchSpec spec)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

	void removeVirtualSwitch(ManagedObjectReference _this, String vswitchName)
			throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

	void addPortGroup(ManagedObjectReference _this, HostPortGroupSpec portgrp)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	void removePortGroup(ManagedObjectReference _this, String pgName)
			throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

	ManagedObjectReference createNasDatastore(ManagedObjectReference _this, HostNasVolumeSpec spec)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
			throws ResourceInUseFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	void refreshDatastoreStorageInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	void rescanAllHba(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	void refreshStorageSystem(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

	List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolumes(ManagedObjectReference _this)
			throws RuntimeFaultFaultMsg;

	ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(ManagedObjectReference _this,
			HostUnresolvedVmfsResignatureSpec resolutionSpec) throws RuntimeFaultFaultMsg;

	void deleteVmfsVolumeState(ManagedObjectReference _this, String vmfsUuid)
			throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

	long startProgramInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			GuestProgramSpec spec) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	List<GuestProcessInfo> listProcessesInGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, List<Long> pids) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg,
			RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

	void makeDirectoryInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			String directoryPath, boolean createParentDirectories)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	void deleteDirectoryInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			String directoryPath, boolean recursive)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	void deleteFileInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			String filePath) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	GuestListFileInfo listFilesInGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, String filePath, Integer index, Integer maxResults, String matchPattern)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	String initiateFileTransferToGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, String guestFilePath, GuestFileAttributes fileAttributes, long fileSize,
			boolean overwrite) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;

	FileTransferInformation initiateFileTransferFromGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, String guestFilePath)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg;
}
