// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;

import com.vmware.vim25.AlreadyExistsFaultMsg;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestListFileInfo;
import com.vmware.vim25.GuestOperationsFaultFaultMsg;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInProgressFaultMsg;
import com.vmware.vim25.ToolsUnavailableFaultMsg;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VmConfigFaultFaultMsg;
import com.vmware.vim25.VmfsDatastoreInfo;

/**
 * The port that VimService hands out: it serves each call itself, in process, against the inventory
 * of the stand-in server that its endpoint address names. One port is one session.
 */
public class StandInPort implements VimPortType, BindingProvider {
	private final Map<String, Object> requestContext = new HashMap<String, Object>();
	private final Map<String, Object> responseContext = new HashMap<String, Object>();
	final Session session = new Session();

	Server server() {
		Object address = requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
		if (address == null) {
			throw new WebServiceException("no endpoint address set");
		}
		return Server.forEndpoint(address.toString());
	}

	Inventory inv() {
		return server().inv;
	}

	private void auth() {
		if (session.userSession == null) {
			throw new WebServiceException("The session is not authenticated.");
		}
	}

	static MObj obj(Inventory inv, ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
		MObj mo = inv.get(mor);
		if (mo == null) {
			throw new RuntimeFaultFaultMsg("The object has already been deleted or has not been completely created: "
					+ (mor == null ? "null" : mor.getType() + ":" + mor.getValue()));
		}
		return mo;
	}

	// ---- BindingProvider ----

	public Map<String, Object> getRequestContext() {
		return requestContext;
	}

	public Map<String, Object> getResponseContext() {
		return responseContext;
	}

	/**
	 * Returns null in this stub, unlike a JAX-WS port proxy, which returns the binding its calls
	 * go through, so code that reads handlers or other settings from the binding gets a
	 * NullPointerException here.
	 */
	public Binding getBinding() {
		return null;
	}

	/**
	 * Throws in this stub, where a JAX-WS port proxy for a SOAP endpoint returns an endpoint
	 * reference to that endpoint.
	 */
	public EndpointReference getEndpointReference() {
		throw new UnsupportedOperationException();
	}

	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
		throw new UnsupportedOperationException();
	}

	// ---- session ----

	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
		Inventory inv = inv();
		synchronized (inv) {
			return Inventory.copy(inv.content);
		}
	}

	/**
	 * Only the single user name and password stored in the inventory can log in, and locale is
	 * ignored; vCenter accepts any account it can authenticate and uses the locale for its
	 * messages.
	 */
	public UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLoginFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			if (userName == null || !userName.equals(inv.user) || password == null || !password.equals(inv.password)) {
				throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
			}
			UserSession us = new UserSession();
			us.setKey(UUID.randomUUID().toString());
			us.setUserName(userName);
			session.userSession = us;
			return Inventory.copy(us);
		}
	}

	public void logout(ManagedObjectReference _this) {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			session.userSession = null;
			session.filters.clear();
			inv.notifyAll();
		}
	}

	// ---- property collector ----

	public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return new PropertyCollector(inv, session).retrieve(specSet);
		}
	}

	/**
	 * The partialUpdates flag is dropped here, so the filter always behaves as if it were false,
	 * whichever value the caller passes.
	 */
	public ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec,
			boolean partialUpdates) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			PropertyFilterSpec copy = Inventory.copy(spec);
			new PropertyCollector(inv, session).check(copy);
			String id = "session[" + session.userSession.getKey() + "]" + inv.newId("filter");
			session.filters.put(id, new PropertyCollector.Filter(id, copy));
			return Inventory.mor("PropertyFilter", id);
		}
	}

	public void destroyPropertyFilter(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			if (session.filters.remove(_this.getValue()) == null) {
				throw new RuntimeFaultFaultMsg("The object has already been deleted: " + _this.getValue());
			}
			inv.notifyAll();
		}
	}

	/**
	 * Blocks until one of this session's filters has something to report. Version "" reports every
	 * filter's objects anew; a filter created since the last call reports its objects as entering.
	 */
	public UpdateSet waitForUpdates(ManagedObjectReference _this, String version)
			throws InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			if (version == null || version.isEmpty()) {
				for (PropertyCollector.Filter f : session.filters.values()) {
					f.seen = null;
				}
			} else if (!version.equals(String.valueOf(session.updateVersion))) {
				throw new InvalidCollectorVersionFaultMsg("Unknown version " + version);
			}
			PropertyCollector pc = new PropertyCollector(inv, session);
			while (true) {
				UpdateSet set = new UpdateSet();
				for (PropertyCollector.Filter f : new ArrayList<PropertyCollector.Filter>(session.filters.values())) {
					PropertyFilterUpdate fu;
					try {
						fu = pc.update(f);
					} catch (InvalidPropertyFaultMsg e) {
						throw new RuntimeFaultFaultMsg(e.getMessage());
					}
					if (fu != null) {
						set.getFilterSet().add(fu);
					}
				}
				if (!set.getFilterSet().isEmpty()) {
					set.setVersion(String.valueOf(++session.updateVersion));
					return set;
				}
				if (session.userSession == null) {
					throw new RuntimeFaultFaultMsg("The session is not authenticated.");
				}
				try {
					inv.wait(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeFaultFaultMsg("The request was canceled.");
				}
			}
		}
	}

	// ---- search index, authorization, events, licences ----

	public List<ManagedObjectReference> findAllByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter,
			String uuid, boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return VmOps.findByUuid(inv, datacenter, uuid, vmSearch, Boolean.TRUE.equals(instanceUuid));
		}
	}

	public ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter,
			String uuid, boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg {
		List<ManagedObjectReference> all = findAllByUuid(_this, datacenter, uuid, vmSearch, instanceUuid);
		return all.isEmpty() ? null : all.get(0);
	}

	public ManagedObjectReference findByDatastorePath(ManagedObjectReference _this, ManagedObjectReference datacenter,
			String path) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			for (MObj vm : inv.ofType("VirtualMachine")) {
				if (path.equals(VmOps.config(vm).getFiles().getVmPathName())
						&& (datacenter == null || datacenter.getValue().equals(vm.get("#datacenter")))) {
					return vm.mor();
				}
			}
			return null;
		}
	}

	/**
	 * The sessionId argument is ignored, and each answer comes from one privilege set for the
	 * whole inventory, the same for every entity and every user; vCenter checks the privileges of
	 * the given session's user on that particular entity.
	 */
	public List<Boolean> hasPrivilegeOnEntity(ManagedObjectReference _this, ManagedObjectReference entity,
			String sessionId, List<String> privId) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			obj(inv, entity);
			List<Boolean> result = new ArrayList<Boolean>();
			for (String p : privId) {
				result.add(inv.privileges.contains(p));
			}
			return result;
		}
	}

	/**
	 * Only a text line is appended to a hidden list on the manager object; vCenter posts a
	 * UserEvent that later shows up in event queries and event collectors.
	 */
	public void logUserEvent(ManagedObjectReference _this, ManagedObjectReference entity, String msg)
			throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj target = obj(inv, entity);
			obj(inv, _this).list("#events").add(target.id + ": " + msg);
			inv.changed();
		}
	}

	public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference _this,
			String entityId) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			List<LicenseAssignmentManagerLicenseAssignment> result = new ArrayList<LicenseAssignmentManagerLicenseAssignment>();
			for (Object o : obj(inv, _this).list("#assignments")) {
				LicenseAssignmentManagerLicenseAssignment a = (LicenseAssignmentManagerLicenseAssignment) o;
				if (entityId == null || entityId.equals(a.getEntityId())) {
					result.add(Inventory.copy(a));
				}
			}
			return result;
		}
	}

	// ---- environment browser ----

	public VirtualMachineConfigOption queryConfigOption(ManagedObjectReference _this, String key,
			ManagedObjectReference host) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return HostOps.configOption(inv, obj(inv, _this), host == null ? null : obj(inv, host));
		}
	}

	public ConfigTarget queryConfigTarget(ManagedObjectReference _this, ManagedObjectReference host)
			throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return HostOps.configTarget(inv, obj(inv, _this), host == null ? null : obj(inv, host));
		}
	}

	// ---- virtual machines ----

	public ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host)
			throws RuntimeFaultFaultMsg {
		return vmTask(_this, "PowerOnVM_Task", VmOps.Op.POWER_ON, null);
	}

	public ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "PowerOffVM_Task", VmOps.Op.POWER_OFF, null);
	}

	public ManagedObjectReference resetVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "ResetVM_Task", VmOps.Op.RESET, null);
	}

	public ManagedObjectReference suspendVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "SuspendVM_Task", VmOps.Op.SUSPEND, null);
	}

	public ManagedObjectReference destroyTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "Destroy_Task", VmOps.Op.DESTROY, null);
	}

	public ManagedObjectReference renameTask(ManagedObjectReference _this, String newName) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "Rename_Task", VmOps.Op.RENAME, newName);
	}

	public ManagedObjectReference reconfigVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
			throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj vm = obj(inv, _this);
			VirtualMachineConfigSpec copy = Inventory.copy(spec);
			return inv.runTask("ReconfigVM_Task", "VirtualMachine.reconfigure", vm, session.userName(),
					() -> new ConfigOps(inv).reconfigure(vm, copy)).mor();
		}
	}

	public ManagedObjectReference consolidateVMDisksTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj vm = obj(inv, _this);
			return inv.runTask("ConsolidateVMDisks_Task", "VirtualMachine.consolidateDisks", vm, session.userName(),
					() -> new ConfigOps(inv).consolidate(vm)).mor();
		}
	}

	public ManagedObjectReference createVMTask(ManagedObjectReference _this, VirtualMachineConfigSpec config,
			ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj folder = obj(inv, _this);
			MObj p = obj(inv, pool);
			MObj h = host == null ? null : obj(inv, host);
			VirtualMachineConfigSpec copy = Inventory.copy(config);
			return inv.runTask("CreateVM_Task", "Folder.createVm", folder, session.userName(),
					() -> new CreateOps(inv).create(folder, copy, p, h)).mor();
		}
	}

	public ManagedObjectReference relocateVMTask(ManagedObjectReference _this, VirtualMachineRelocateSpec spec,
			VirtualMachineMovePriority priority) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "RelocateVM_Task", VmOps.Op.RELOCATE, Inventory.copy(spec));
	}

	/**
	 * The memory flag is ignored here; vCenter writes the machine's memory into the snapshot when
	 * it is true.
	 */
	public ManagedObjectReference createSnapshotTask(ManagedObjectReference _this, String name, String description,
			boolean memory, boolean quiesce) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "CreateSnapshot_Task", VmOps.Op.CREATE_SNAPSHOT, new Object[] { name, description, quiesce });
	}

	/**
	 * The host argument is ignored in this and the next method; vCenter uses it to pick the host
	 * if the revert powers the machine on.
	 */
	public ManagedObjectReference revertToCurrentSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host,
			Boolean suppressPowerOn) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "RevertToCurrentSnapshot_Task", VmOps.Op.REVERT_CURRENT, suppressPowerOn);
	}

	public ManagedObjectReference revertToSnapshotTask(ManagedObjectReference _this, ManagedObjectReference host,
			Boolean suppressPowerOn) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "RevertToSnapshot_Task", VmOps.Op.REVERT, suppressPowerOn);
	}

	/**
	 * The consolidate argument is ignored in this and the next method; vCenter merges the affected
	 * disks after removal unless it is false.
	 */
	public ManagedObjectReference removeSnapshotTask(ManagedObjectReference _this, boolean removeChildren,
			Boolean consolidate) throws RuntimeFaultFaultMsg {
		return vmTask(_this, "RemoveSnapshot_Task", VmOps.Op.REMOVE_SNAPSHOT, removeChildren);
	}

	public ManagedObjectReference removeAllSnapshotsTask(ManagedObjectReference _this, Boolean consolidate)
			throws RuntimeFaultFaultMsg {
		return vmTask(_this, "RemoveAllSnapshots_Task", VmOps.Op.REMOVE_ALL_SNAPSHOTS, null);
	}

	public DiskChangeInfo queryChangedDiskAreas(ManagedObjectReference _this, ManagedObjectReference snapshot,
			int deviceKey, long startOffset, String changeId)
			throws FileFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return Cbt.query(obj(inv, _this), inv.get(snapshot), deviceKey, startOffset, changeId);
		}
	}

	private ManagedObjectReference vmTask(ManagedObjectReference target, String name, VmOps.Op op, Object arg)
			throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj mo = obj(inv, target);
			return new VmOps(inv).task(name, op, mo, arg, session.userName()).mor();
		}
	}

	public void rebootGuest(ManagedObjectReference _this)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg {
		guestPower(_this, VmOps.Op.REBOOT_GUEST);
	}

	public void shutdownGuest(ManagedObjectReference _this)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg {
		guestPower(_this, VmOps.Op.SHUTDOWN_GUEST);
	}

	public void standbyGuest(ManagedObjectReference _this)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg {
		guestPower(_this, VmOps.Op.STANDBY_GUEST);
	}

	private void guestPower(ManagedObjectReference target, VmOps.Op op)
			throws InvalidStateFaultMsg, ToolsUnavailableFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			new VmOps(inv).guestPower(obj(inv, target), op);
		}
	}

	/**
	 * After the power-state check nothing is mounted; vCenter attaches the VMware Tools installer
	 * image to the machine's CD drive.
	 */
	public void mountToolsInstaller(ManagedObjectReference _this)
			throws VmConfigFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj vm = obj(inv, _this);
			if (!VmOps.isOn(vm)) {
				throw new InvalidStateFaultMsg("The operation is not allowed in the current state.");
			}
		}
	}

	public void moveIntoResourcePool(ManagedObjectReference _this, List<ManagedObjectReference> list)
			throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj pool = obj(inv, _this);
			for (ManagedObjectReference m : list) {
				VmOps.moveToPool(inv, obj(inv, m), pool);
			}
			inv.changed();
		}
	}

	// ---- datastores and files ----

	public ManagedObjectReference searchDatastoreTask(ManagedObjectReference _this, String datastorePath,
			HostDatastoreBrowserSearchSpec searchSpec) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj browser = obj(inv, _this);
			return inv.runTask("SearchDatastore_Task", "host.DatastoreBrowser.search", browser, session.userName(),
					() -> Files.search(inv, datastorePath, searchSpec)).mor();
		}
	}

	public ManagedObjectReference deleteDatastoreFileTask(ManagedObjectReference _this, String name,
			ManagedObjectReference datacenter) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj fileManager = obj(inv, _this);
			return inv.runTask("DeleteDatastoreFile_Task", "FileManager.deleteFile", fileManager, session.userName(),
					() -> {
						Files.delete(inv, name);
						return null;
					}).mor();
		}
	}

	public ManagedObjectReference createNasDatastore(ManagedObjectReference _this, HostNasVolumeSpec spec)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return HostOps.createNasDatastore(inv, obj(inv, _this), spec);
		}
	}

	public void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
			throws ResourceInUseFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			HostOps.removeDatastore(inv, obj(inv, _this), obj(inv, datastore));
		}
	}

	/**
	 * This method and the next two only check that the object exists; vCenter actually refreshes
	 * the datastore, rescans the host bus adapters or refreshes the storage system.
	 */
	public void refreshDatastoreStorageInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			obj(inv, _this);
		}
	}

	public void rescanAllHba(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			obj(inv, _this);
		}
	}

	public void refreshStorageSystem(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			obj(inv, _this);
		}
	}

	public List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolumes(ManagedObjectReference _this)
			throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			return HostOps.unresolvedVolumes(inv, obj(inv, _this));
		}
	}

	public ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(ManagedObjectReference _this,
			HostUnresolvedVmfsResignatureSpec resolutionSpec) throws RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			MObj dss = obj(inv, _this);
			return inv.runTask("ResignatureUnresolvedVmfsVolume_Task", "host.DatastoreSystem.resignatureUnresolvedVmfsVolume",
					dss, session.userName(), () -> HostOps.resignature(inv, dss, resolutionSpec)).mor();
		}
	}

	public void deleteVmfsVolumeState(ManagedObjectReference _this, String vmfsUuid)
			throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			obj(inv, _this);
			for (MObj ds : inv.ofType("Datastore")) {
				if (ds.get("info") instanceof VmfsDatastoreInfo
						&& vmfsUuid.equals(((VmfsDatastoreInfo) ds.get("info")).getVmfs().getUuid())) {
					return;
				}
			}
			throw new HostConfigFaultFaultMsg("The object or item referred to could not be found: " + vmfsUuid);
		}
	}

	// ---- host networks ----

	public void addVirtualSwitch(ManagedObjectReference _this, String vswitchName, HostVirtualSwitchSpec spec)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			HostOps.addVirtualSwitch(inv, obj(inv, _this), vswitchName);
		}
	}

	public void removeVirtualSwitch(ManagedObjectReference _this, String vswitchName)
			throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			HostOps.removeVirtualSwitch(inv, obj(inv, _this), vswitchName);
		}
	}

	/**
	 * Only the port group's name and switch name are used; its VLAN id and policy, which vCenter
	 * applies, are ignored.
	 */
	public void addPortGroup(ManagedObjectReference _this, HostPortGroupSpec portgrp)
			throws AlreadyExistsFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			HostOps.addPortGroup(inv, obj(inv, _this), portgrp.getName(), portgrp.getVswitchName());
		}
	}

	public void removePortGroup(ManagedObjectReference _this, String pgName)
			throws HostConfigFaultFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
		Inventory inv = inv();
		synchronized (inv) {
			auth();
			HostOps.removePortGroup(inv, obj(inv, _this), pgName);
		}
	}

	// ---- guest operations ----

	private GuestOps guest(ManagedObjectReference vm, GuestAuthentication auth)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		auth();
		Server srv = server();
		return new GuestOps(srv, obj(srv.inv, vm), auth);
	}

	public long startProgramInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			GuestProgramSpec spec) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			return guest(vm, auth).startProgram(spec);
		}
	}

	public List<GuestProcessInfo> listProcessesInGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, List<Long> pids) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg,
			RuntimeFaultFaultMsg, TaskInProgressFaultMsg {
		synchronized (inv()) {
			return guest(vm, auth).listProcesses(pids);
		}
	}

	public void makeDirectoryInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			String directoryPath, boolean createParentDirectories)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			guest(vm, auth).makeDirectory(directoryPath, createParentDirectories);
		}
	}

	public void deleteDirectoryInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			String directoryPath, boolean recursive)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			guest(vm, auth).deleteDirectory(directoryPath, recursive);
		}
	}

	public void deleteFileInGuest(ManagedObjectReference _this, ManagedObjectReference vm, GuestAuthentication auth,
			String filePath) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			guest(vm, auth).deleteFile(filePath);
		}
	}

	public GuestListFileInfo listFilesInGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, String filePath, Integer index, Integer maxResults, String matchPattern)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			return guest(vm, auth).listFiles(filePath, index, maxResults, matchPattern);
		}
	}

	/**
	 * The file attributes and size are ignored here; vCenter applies the attributes to the new
	 * file and uses the size for the upload.
	 */
	public String initiateFileTransferToGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, String guestFilePath, GuestFileAttributes fileAttributes, long fileSize,
			boolean overwrite) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			return guest(vm, auth).transferTo(guestFilePath, overwrite);
		}
	}

	public FileTransferInformation initiateFileTransferFromGuest(ManagedObjectReference _this, ManagedObjectReference vm,
			GuestAuthentication auth, String guestFilePath)
			throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		synchronized (inv()) {
			return guest(vm, auth).transferFrom(guestFilePath);
		}
	}
}
