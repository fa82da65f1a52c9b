/*
 * Wraps a vSphere connection held in vmPropManager to create, revert and remove virtual machine
 * snapshots, and to read what a snapshot holds: its disks, configuration, backup manifest,
 * description and parent. One of the two snapshotManagerInit overloads must run before anything
 * else, because every other method goes through vmPropManager; snapshotManagerEnd disconnects it.
 * Most public methods first resolve the VM by UUID and name, then read the VM's "snapshot"
 * property and walk the snapshot tree recursively from its root list, matching nodes by display
 * name, by reference value or by description. Task-based operations start a vSphere task and judge
 * its outcome through the property manager. Two fields carry state between calls: moref, written
 * by revertToCurSnapGetDiskUrls, and parentSnapshot, written during the parent lookup.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SnapshotManager {
	/**
	 * Null until revertToCurSnapGetDiskUrls succeeds; it then holds "moref=" followed by the VM's
	 * reference value, for example "moref=vm-42", and getMoref returns it unchanged.
	 */
	private String moref = null;
	/**
	 * Set only by snapshotManagerInit; every other method dereferences it, so calling them before
	 * initialization fails with a NullPointerException.
	 */
	private VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(SnapshotManager.class);
	/**
	 * Accumulator for the parent lookup. getParentSnapshot resets it at its start.
	 */
	private String parentSnapshot = null;
	
	public String getMoref() {
		return moref;
	}

	public String createSnapshot(String vmname, String optVmUUID, String snapshotName, String description) throws Exception{
		String snapShotUrl = null;
		// The VM is looked up by UUID and name together; a null result stops the call with an
		// exception before any task is started.
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
		
		if (vmMor == null) {
			log.error("Error: unable to get Vm  mor for VM. SnapShot failed for Virtual Machine " + vmname);
			throw new Exception("unable to get Vm  mor for VM.");	
		}
		String msg = VMwareMgrMessages.getResource("OperationCreateSnapshot");
		
		log.info("Try to create snapshot for " + vmname);
		// The last two arguments follow the vSphere CreateSnapshot order: no memory image is
		// taken, and the guest file system is quiesced.
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().createSnapshotTask(vmMor, snapshotName, description, false, true);
		int result = vmPropManager.getTaskInfoEx(taskMor, true, msg);
		// Only one retry is made. If the second attempt also gives 1, result is still not 0, so
		// the method logs an error and returns null.
		if (result == 1)	//timeout
		{
			// Result 1 means this task failed with TaskInProgress, so it created nothing: the task
			// that holds the VM must be finished before the same snapshot is requested again.
			vmPropManager.waitTaskFinish(taskMor);
			//try again.
			log.info("Retry to create snapshot for " + vmname);
			// Logging the resume message is best effort. Any exception from the resource lookup or
			// the logger is swallowed so that it cannot prevent the retry.
			try{
				String actMsg = VMwareMgrMessages.getResource("ResumeOperationExecution", msg);
				LogSingleton.getInstance().printInfoLog(actMsg);
			}catch(Exception e)
			{}
			
			taskMor = vmPropManager.getServiceInstance().createSnapshotTask(vmMor, snapshotName, description, false, true);
			// The retry passes an empty message, unlike the first attempt, which passes the
			// localized operation text.
			result = vmPropManager.getTaskInfoEx(taskMor, false, "");
		}
		if (result == 0) {
			// Waits for the task to finish before reading info.result, so that the new snapshot's
			// reference is available.
			vmPropManager.waitTaskFinish(taskMor);
			log.debug("SnapShot for " + vmname + " created successfuly");
			
			
			// For a finished CreateSnapshot task, info.result is the new snapshot's reference. Its
			// value, such as "snapshot-17", is what callers receive and later hand to the ID-based
			// lookups in this class.
			ManagedObjectReference vmSnapMoref = vmPropManager.getMoRefProp(taskMor, "info.result");
			
			if (vmSnapMoref == null){
				throw new Exception("unable to get Vm SnapShot mor. SnapShot got created.");
			} else {
				snapShotUrl = vmSnapMoref.getValue();
			}
		}
		else
		{
			// A failed creation is not thrown here; the caller only sees a null return.
			log.error("Error: SnapShot failed for Virtual Machine "+ vmname);
		}
		return snapShotUrl;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//createNativeSnapshot
	//Take a snapshot of the VM with snapshotName
	//optVmUUID: UUID of the VM to get the snapshot
	//snapshotName: Name of the Snapshot
	//description: Description for the new Snapshot
	//quiesce: Whether the guest file system should be quiesced
	//////////////////////////////////////////////////////////////////////////////////
	public snaperrorInfo createNativeSnapshot(String vmname, String optVmUUID, String snapshotName, String description, boolean quiesce) throws Exception{
		// Same VM resolution as createSnapshot; here the caller's quiesce flag replaces the fixed
		// true, while the memory image is still off.
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
		snaperrorInfo errorInfo = new snaperrorInfo();
		if (vmMor == null) {
			log.error("Error: unable to get Vm  mor for VM. SnapShot failed for Virtual Machine " + vmname);
			throw new Exception("unable to get Vm  mor for VM.");	
		}
		log.debug("Taking snapshot for Virtual Machine: "+vmname+", quiesce: "+ (quiesce ? 1 : 0));
		
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().createSnapshotTask(vmMor, snapshotName, description, false, quiesce);
		// The outcome is classified purely from the text returned by getTaskError. The checks
		// below run in this order, so a text containing "Success" is code 0 whatever else it says.
		String result = vmPropManager.getTaskError(taskMor, false, "");
		// Worked mapping: "Success" gives code 0 with the URL filled in, "The operation timed out"
		// gives 2, "The disk is corrupted" gives 3, and any other text, such as "Access denied",
		// gives 1.
		if ( result.contains("Success")) {
			
			log.debug("SnapShot for " + vmname + " created successfuly");
						
			ManagedObjectReference vmSnapMoref = vmPropManager.getMoRefProp(taskMor, "info.result");
			
			// The snapshot already exists at this point, yet this path throws instead of returning
			// an error code, so the caller gets no reference to it.
			if (vmSnapMoref == null){
				throw new Exception("unable to get Vm SnapShot mor. SnapShot got created.");
			} else {
				String snapShotUrl = vmSnapMoref.getValue();
				
				errorInfo.setErrorCode(0);
				errorInfo.setErrorString(result);
				errorInfo.setSnapURL(snapShotUrl);				
			}
		}
		//Note: the error codes depend on the message text, so they may not be reliable
		else if (result.contains("timed out") || result.contains("Operation timed out"))
		{
			errorInfo.setErrorCode(2);
			errorInfo.setErrorString(result);
			// Every failure code stores an empty URL rather than null, and the raw task text is
			// kept in the error string for callers to inspect.
			errorInfo.setSnapURL("");
		}
		else if (result.contains("corrupted") || result.contains("not a supported format"))
		{
			errorInfo.setErrorCode(3);
			errorInfo.setErrorString(result);
			errorInfo.setSnapURL("");
		}
		else
		{
			log.error("Error: SnapShot failed for Virtual Machine "+ vmname);
			errorInfo.setErrorCode(1);
			errorInfo.setErrorString(result);
			errorInfo.setSnapURL("");
		}
		
		return errorInfo;
	}
	

	/**
	 * Reverts the VM to its current snapshot, then resolves the VM again and returns its disk
	 * URLs. The moref field is updated only when all of these steps succeed.
	 */
	public ArrayList <String> revertToCurSnapGetDiskUrls(String vmname, String optVmUUID) throws Exception{
		boolean result;
		ArrayList<String> VMDiskURL = null;
		ManagedObjectReference vmMor; 
		

		// The revert runs before this method's own VM lookup; revertToCurrentSnapshot resolves the
		// VM itself and throws if it is missing.
		result = revertToCurrentSnapshot(vmname, optVmUUID);
		// A failed revert is thrown with the same text as a missing VM, so the message alone does
		// not tell the two cases apart.
		if (!result){
			log.error("Error: Failed to Revert to the snapshotMor for VM"+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");	
		}
		
		vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
			
		if (vmMor == null) {
			log.error("Error: SnapShot failed for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");			
		} 
		
		// The disk URLs are read after the revert has reported its outcome.
		VMDiskURL = vmPropManager.getVMDiskUrls(vmMor);
		
		moref = "moref=";
		moref += vmMor.getValue();
		
		return VMDiskURL;
		
	}


	public  boolean revertToCurrentSnapshot(String vmname, String optVmUUID) throws Exception{
		
		ManagedObjectReference vmMor; 
		
		vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
			
		if (vmMor == null) {
			log.error("Error: SnapShot failed for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");			
		} 
		
		// In vSphere RevertToCurrentSnapshot order, the null is the target host and true is
		// suppressPowerOn, so the revert does not power the VM on.
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().revertToCurrentSnapshotTask(vmMor, null, true);
		// Unlike revertSnapshot, there is no waitTaskFinish after a successful result; the caller
		// gets whatever getTaskInfo reports.
		boolean result = vmPropManager.getTaskInfo(taskMor);
		if ( !result) {
			
			log.error("Error: Revert to latest snapshot failed for Virtual Machine "+ vmname);

		}
		return result;
	}
	
	
	/**
	 * Reads the VM's "snapshot" property and takes the first property of the first object
	 * returned. It returns null when no object comes back or the property set is empty, which is
	 * how a VM without snapshots looks. The error is logged only in the first of those cases.
	 */
	private VirtualMachineSnapshotInfo getSnapshotInfo(ManagedObjectReference vmmor) throws Exception{
		VirtualMachineSnapshotInfo snapInfo = null;
		List<ObjectContent> snaps =	vmPropManager.getObjectProperties(null, vmmor, new String [] {"snapshot"});
			
		if ((snaps != null) && (snaps.size() > 0))	{
			ObjectContent snapobj = snaps.get(0);
			List<DynamicProperty> snapary = snapobj.getPropSet();
			if ((snapary != null) && (snapary.size() > 0)) {
				snapInfo = (VirtualMachineSnapshotInfo) snapary.get(0).getVal();
			}
		} else {
			log.error("No Snapshots found for VirtualMachine : ");
		}	
		
		return snapInfo;
	}
	
	/**
	 * Depth-first search by display name. Each node is compared first, then its subtree, and the
	 * loop stops once snapmor is set, so earlier siblings' subtrees win. For example, with roots
	 * [A with child "x", "x"], the child under A is returned. A null findName never matches, so
	 * the whole tree is walked and null is returned.
	 */
	private ManagedObjectReference traverseSnapshotInTree(VirtualMachineSnapshotTree[] snapshotTree,String findName) {
		ManagedObjectReference snapmor = null;
		if (snapshotTree == null) {
			return snapmor;
		}
		for (int i = 0;(i < snapshotTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapshotTree[i];
				log.debug("Snapshot Name is : " + node.getName());
				if (findName != null && node.getName().equals(findName)) {
					snapmor = node.getSnapshot();
					
				} else {
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					// A leaf's empty child list becomes an empty array, so the recursive call
					// returns null at once.
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapmor = traverseSnapshotInTree(childTree1, findName);
				}
			}
		return snapmor;
	}
	
	/**
	 * Resolves a display name to a snapshot reference, or null when the VM has no snapshot info or
	 * no node has that name. removeSnapshotByName uses it to find one match per pass.
	 */
	private ManagedObjectReference getSnapshotReference(ManagedObjectReference vmmor, String snapName) throws Exception{
		VirtualMachineSnapshotInfo snapInfo = getSnapshotInfo(vmmor);
		ManagedObjectReference snapmor = null;
		
		if (snapInfo != null){
			List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
			VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
			snapmor = traverseSnapshotInTree(snapTree1, snapName);
		} else {
			log.error("No Snapshot named : " + snapName + " found: ");
		}
		return snapmor;
	}
	
	/**
	 * Same walk as the name search, but it compares the snapshot's reference value, for example
	 * "snapshot-17". Every ID-based lookup in this class goes through here.
	 */
	private ManagedObjectReference traverseSnapshotIDInTree(VirtualMachineSnapshotTree[] snapshotTree,String findName) {
		ManagedObjectReference snapmor = null;
		if (snapshotTree == null) {
			return snapmor;
		}
		for (int i = 0;(i < snapshotTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapshotTree[i];
				log.debug("Snapshot Name is : " + node.getName());
				if (findName != null && node.getSnapshot().getValue().equals(findName)) {
					snapmor = node.getSnapshot();
					
				} else {
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapmor = traverseSnapshotIDInTree(childTree1, findName);
				}
			}
		return snapmor;
	}
	
	/**
	 * Finds the node whose reference value is findName and records its nearest ancestor in
	 * parentSnapshot. A match at the top level of the list it is given returns the reference
	 * without recording anything, which leaves the parent to the caller one level up. It returns
	 * null when findName is not in this subtree.
	 */
	private ManagedObjectReference traverseSnapshotIDInTreeForParent(VirtualMachineSnapshotTree[] snapshotTree,String findName) {
		ManagedObjectReference snapmor = null;
		if (snapshotTree == null) {
			return snapmor;
		}
		for (int i = 0;(i < snapshotTree.length); i++) {
				VirtualMachineSnapshotTree node = snapshotTree[i];
				if (node.getSnapshot().getValue().equals(findName)) {
					return node.getSnapshot();
					
				} else {
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapmor = traverseSnapshotIDInTreeForParent(childTree1, findName);
					// The parentSnapshot == null test keeps only the innermost ancestor. The level
					// directly above the match sets it first while unwinding, and outer levels
					// then see it already set. Trace for tree A→B→C looking for C: C matches and
					// returns, the level holding B sets parentSnapshot to B's reference, and A's
					// level leaves it unchanged.
					if (snapmor != null && parentSnapshot == null){
						parentSnapshot = node.getSnapshot().getValue();
						return snapmor;
					}
				}
			}
		return null;
	}

	/**
	 * Public entry for ID lookup: it reads the VM's snapshot tree and returns the node whose
	 * reference value equals snapID. It returns null when there are no snapshots or no match.
	 */
	public  ManagedObjectReference getSnapshotReferencefromID(ManagedObjectReference vmmor, String snapID) throws Exception{
		VirtualMachineSnapshotInfo snapInfo = getSnapshotInfo(vmmor);
		ManagedObjectReference snapmor = null;
		
		if (snapInfo != null){
			List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
			VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
			snapmor = traverseSnapshotIDInTree(snapTree1, snapID);
		} else {
			log.error("No Snapshot with ID : " + snapID + " found: ");
		}
		return snapmor;
	}
	
	/**
	 * Returns the backup manifest of the node whose reference value matches. If a matching node
	 * has no manifest, the result stays null and the walk goes on to later siblings.
	 */
	private String traverseSnapshotIDInTreeForManifest(VirtualMachineSnapshotTree[] snapshotTree,String findName) {
		String manifestFile = null;
		if (snapshotTree == null) {
			return manifestFile;
		}
		for (int i = 0;(i < snapshotTree.length) && (manifestFile == null); i++) {
				VirtualMachineSnapshotTree node = snapshotTree[i];
				log.debug("Snapshot Name is : " + node.getName());
				if (findName != null && node.getSnapshot().getValue().equals(findName)) {
					manifestFile = node.getBackupManifest();
					
				} else {
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					manifestFile = traverseSnapshotIDInTreeForManifest(childTree1, findName);
				}
		}
		return manifestFile;
	}

	/**
	 * Null means the VM has no snapshots, the ID was not found, or the matching snapshot carries
	 * no manifest.
	 */
	public  String getSnapshotManifestFile(ManagedObjectReference vmmor, String snapID) throws Exception{
		VirtualMachineSnapshotInfo snapInfo = getSnapshotInfo(vmmor);
		String manifestFile = null;
		
		if (snapInfo != null){
			List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
			VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
			manifestFile = traverseSnapshotIDInTreeForManifest(snapTree1, snapID);
		} else {
			log.error("No Snapshot with ID : " + snapID + " found: ");
		}
		return manifestFile;
	}

	/**
	 * Returns the configuration seen through the snapshot object found by ID. It throws if the VM
	 * is missing and returns null if the snapshot is missing.
	 */
	public VirtualMachineConfigInfo getSnapshotConfigInfo(String vmname, String uuid, String snapID) throws Exception{
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(uuid, vmname);
		
		if (vmMor == null) {
			log.error("Error: Unable to get VM moref for VM " + vmname);
			throw new Exception("Unable to get VM  moref for VM.");	
		}
		
		ManagedObjectReference snapMor = getSnapshotReferencefromID(vmMor, snapID);
		VirtualMachineConfigInfo snapConfigInfo = null;
		
		if (snapMor != null){
			snapConfigInfo = vmPropManager.getVMConfigInfo(snapMor);
		} else{
			log.error("No Snapshot with ID : " + snapID + " found: ");
		}
		
		return snapConfigInfo;	
	}


	/**
	 * Lists the file names of the disk devices in the snapshot's configuration, in device-list
	 * order. It throws when the snapshot ID does not resolve.
	 */
	public ArrayList<String> getSnapshotDisks(ManagedObjectReference vmmor, String snapID) throws Exception {
		
		ManagedObjectReference snapmor = getSnapshotReferencefromID(vmmor, snapID);
		List<VirtualDevice> deviceList=null;
		
		ArrayList<String> diskURL = new ArrayList<String>();
				
		if (snapmor == null){
			log.error("Error: Failed to query snapmore for "+ snapID );
			throw new Exception("unable to get snapshot mor for VM.");
		}
		
		// For a VirtualMachineSnapshot, the config property is the VM configuration as it was when
		// the snapshot was taken, so these disks are the snapshot's, not the running VM's.
		VirtualMachineConfigInfo vmConfig = (VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(snapmor, "config");
		
		deviceList=vmConfig.getHardware().getDevice();
				
		for(int i=0;i<vmConfig.getHardware().getDevice().size();i++)
		{
			// The disk test uses the backing's class name. getClass().toString() gives, for
			// example, "class com.vmware.vim25.VirtualDiskFlatVer2BackingInfo", which contains
			// "VirtualDisk". Devices without a backing are skipped.
			if((deviceList.get(i).getBacking()!=null)&&(deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")))
			{
				VirtualDeviceFileBackingInfo vBackInfo = (VirtualDeviceFileBackingInfo)deviceList.get(i).getBacking();
				diskURL.add(vBackInfo.getFileName());
			}
		}
		
		return diskURL;
	}

	/**
	 * Maps each disk file name in the snapshot's configuration to its device key. If the same file
	 * name appears twice, the later device's key overwrites the earlier one.
	 */
	public Map<String, Integer> getSnapshotDisksDevicID(ManagedObjectReference vmmor, String snapID) throws Exception
	{
			
		ManagedObjectReference snapmor = getSnapshotReferencefromID(vmmor, snapID);
		List<VirtualDevice> deviceList=null;
		
		Map<String, Integer> diskDetail = new HashMap<String, Integer>();
				
		if (snapmor == null){
			log.error("Error: Failed to query snapmore for "+ snapID );
			throw new Exception("unable to get snapshot mor for VM.");	
		}
		
		VirtualMachineConfigInfo vmConfig = (VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(snapmor, "config");
		
		deviceList=vmConfig.getHardware().getDevice();
				
		for(int i=0;i<vmConfig.getHardware().getDevice().size();i++)
		{
			if((deviceList.get(i).getBacking()!=null)&&(deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")))
			{
				VirtualDeviceFileBackingInfo vBackInfo = (VirtualDeviceFileBackingInfo)deviceList.get(i).getBacking();
				diskDetail.put(vBackInfo.getFileName(), deviceList.get(i).getKey());
			}
		}
		
		return diskDetail;
	}
	
	/**
	 * Builds one Disk_Info per disk device in the snapshot's configuration, in device-list order.
	 * Each entry carries the device key, controller type, capacity, unit number, datastore type
	 * and backing-specific fields. It throws when the snapshot ID does not resolve.
	 */
	public ArrayList<Disk_Info> getSnapshotDisksInfo(String vmName, String vmUUID, String snapID) throws Exception {
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		ManagedObjectReference snapmor = getSnapshotReferencefromID(vmMor, snapID);
		List<VirtualDevice> deviceList=null;
		ArrayList<Disk_Info> diskInf = null;
		Disk_Info dInf = new Disk_Info();
		
		int diskLength =0;
				
		if (snapmor == null){
			log.error("Error: Failed to query snapmore for "+ snapID );
			throw new Exception("unable to get snapshot mor for VM.");	
		}
		
		VirtualMachineConfigInfo vmConfig = (VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(snapmor, "config");
		
		deviceList=vmConfig.getHardware().getDevice();
				
		for(int i=0;i<vmConfig.getHardware().getDevice().size();i++)
		{
			if((deviceList.get(i).getBacking()!=null)&&(deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")))
			{
				diskLength++;
			}
		}
		
		diskInf = new ArrayList<Disk_Info>();
		
		for(int i=0;i<vmConfig.getHardware().getDevice().size();i++)
		{
			if((deviceList.get(i).getBacking()!=null)&&(deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")))
			{
				// A fresh Disk_Info is created for each disk, so entries in the returned list
				// never share state.
				dInf = new Disk_Info();
				dInf.setDiskDeviceKey(deviceList.get(i).getKey());
				VirtualDisk vDisk = (VirtualDisk)deviceList.get(i);
				int ControllerKey=	vDisk.getControllerKey();
				// Finds the disk's controller by matching a device key to the disk's
				// controllerKey. The first match decides the type, and the break ends the scan.
				for(int j=0;j<vmConfig.getHardware().getDevice().size();j++)
				{
					if((deviceList.get(j)==null))
					{}
					else
					{
						if(deviceList.get(j).getKey()==ControllerKey)
						{
							// Label test, for example: "SCSI controller 0" clears both flags,
							// "SATA controller 0" sets SATA, and any other label, such as "IDE 1",
							// is treated as IDE. If no controller key matches, both flags keep
							// their Disk_Info defaults.
							if(deviceList.get(j).getDeviceInfo().getLabel().contains("SCSI"))
							{dInf.setIDEDisk(false);dInf.setSATADisk(false);
							}
							else
							{
								if(deviceList.get(j).getDeviceInfo().getLabel().contains("SATA"))
								{dInf.setIDEDisk(false);dInf.setSATADisk(true);
								}
								else {dInf.setIDEDisk(true);dInf.setSATADisk(false);}
							}
							break;
						}
					}
				}
				dInf.setSizeinKB(vDisk.getCapacityInKB());
				dInf.setDiskUnitNumber(deviceList.get(i).getUnitNumber());
				
				// A null datastore type is stored as an empty string, so the field is never null.
				String datastoreType = vmPropManager.GetDatastoreTypeFromvDisk(vDisk);
				if (datastoreType != null)
				{
					dInf.setDatastoreType(datastoreType);
				}
				else 
				{
					dInf.setDatastoreType("");
				}								
				
				// The backing is dispatched by canonical class name: raw disk mapping first, then
				// SE sparse, and any other disk backing is read as flat version 2. Only the raw
				// mapping branch records a compatibility mode; the other two store an empty
				// string.
				if((deviceList.get(i).getBacking().getClass().getCanonicalName().indexOf("VirtualDiskRawDiskMappingVer1BackingInfo")) != -1){
					VirtualDiskRawDiskMappingVer1BackingInfo vBackInfo = (VirtualDiskRawDiskMappingVer1BackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());
					//The change ID may be missing; use an empty string then
					if(vBackInfo.getChangeId() != null){
						dInf.setchangeID(vBackInfo.getChangeId());
					}else{
						dInf.setchangeID("");
					}
					dInf.setUUID(vBackInfo.getUuid());
					dInf.setDiskMode(vBackInfo.getDiskMode());
					dInf.setDiskCompMode(vBackInfo.getCompatibilityMode());				
				}else if((deviceList.get(i).getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo")) != -1){
					VirtualDiskSeSparseBackingInfo vBackInfo = (VirtualDiskSeSparseBackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());
					//The change ID may be missing; use an empty string then
					if(vBackInfo.getChangeId() != null){
						dInf.setchangeID(vBackInfo.getChangeId());
					}else{
						dInf.setchangeID("");
					}
					dInf.setUUID(vBackInfo.getUuid());
					dInf.setDiskMode(vBackInfo.getDiskMode());
					dInf.setDiskCompMode("");
				}
				else
				{
					VirtualDiskFlatVer2BackingInfo vBackInfo = (VirtualDiskFlatVer2BackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());
					dInf.setDiskDeviceKey(deviceList.get(i).getKey());
					// In the flat branch the change ID is copied as is, so a missing one stays
					// null here, unlike the two branches above.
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
	
	/**
	 * Builds the disk list used for ADR, with controller summary and type, size, label, controller
	 * key, unit position and file name. The result is sorted by disk label.
	 */
	public ArrayList<AdrDisk_Info> getSnapshotADRDisksInfo(String vmName, String vmUUID, String snapID) throws Exception {
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		ManagedObjectReference snapmor = null;
		// A null or empty snapID reads the VM's own configuration instead of a snapshot's, so the
		// result then describes the VM's current disks.
		if(snapID == null || snapID.isEmpty())
		{
			snapmor = vmMor;
		}else{
			snapmor = getSnapshotReferencefromID(vmMor, snapID);
		}
		List<VirtualDevice> deviceList=null;
		ArrayList<AdrDisk_Info> diskInf = null;
		AdrDisk_Info dInf = new AdrDisk_Info();
		
		int diskLength =0;
				
		if (snapmor == null){
			log.error("Error: Failed to query snapmore for "+ snapID );
			throw new Exception("unable to get snapshot mor for VM.");	
		}
		
		VirtualMachineConfigInfo vmConfig = (VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(snapmor, "config");
		
		deviceList=vmConfig.getHardware().getDevice();
				
		for(int i=0;i<vmConfig.getHardware().getDevice().size();i++)
		{
			if((deviceList.get(i).getBacking()!=null)&&(deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")))
			{
				diskLength++;
			}
		}
		
		diskInf = new ArrayList<AdrDisk_Info>();
		
		for(int i=0;i<vmConfig.getHardware().getDevice().size();i++)
		{
			if((deviceList.get(i).getBacking()!=null)&&(deviceList.get(i).getBacking().getClass().toString().contains("VirtualDisk")))
			{
				dInf = new AdrDisk_Info();
				VirtualDisk vDisk = (VirtualDisk)deviceList.get(i);
				int ControllerKey=	vDisk.getControllerKey();
				for(int j=0;j<vmConfig.getHardware().getDevice().size();j++)
				{
					if((deviceList.get(j)==null))
					{}
					else
					{
						if(deviceList.get(j).getKey()==ControllerKey)
						{
							// The controller's device summary is stored with each disk before its
							// type is decided.
							dInf.setDiskSummary(deviceList.get(j).getDeviceInfo().getSummary());
							if(deviceList.get(j).getDeviceInfo().getLabel().contains("SCSI"))
							{
								dInf.setdiskType("SCSI");
							}
							else
							{
								if(deviceList.get(j).getDeviceInfo().getLabel().contains("SATA"))
								{
									dInf.setdiskType("SATA");
								}
								else 
								{
									dInf.setdiskType("IDE");
								}
							}
							break;
						}
					}
				}
				dInf.setDiskSize(vDisk.getCapacityInKB());
				// The disk's label, for example "Hard disk 1", is stored as the unit number, and
				// the sort below orders by it.
				dInf.setDiskUnitNumber(vDisk.getDeviceInfo().getLabel());
				dInf.setDiskControllerId(vDisk.getControllerKey());
				// The position is the disk's unit number on its controller, and the controller ID
				// is the controller's device key.
				dInf.setDiskPosition(vDisk.getUnitNumber());
								
				if((deviceList.get(i).getBacking().getClass().getCanonicalName().indexOf("VirtualDiskRawDiskMappingVer1BackingInfo")) != -1){
					VirtualDiskRawDiskMappingVer1BackingInfo vBackInfo = (VirtualDiskRawDiskMappingVer1BackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());				
				}else if((deviceList.get(i).getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo")) != -1){
					VirtualDiskSeSparseBackingInfo vBackInfo = (VirtualDiskSeSparseBackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());					
				}
				else
				{
					VirtualDiskFlatVer2BackingInfo vBackInfo = (VirtualDiskFlatVer2BackingInfo)deviceList.get(i).getBacking();
					dInf.setdiskURL(vBackInfo.getFileName());					
				}
				diskInf.add(dInf);
			}
		}
		
		// The sort compares labels as case-insensitive strings, not as numbers. "Hard disk 1"
		// sorts before "Hard disk 2", but "Hard disk 10" also sorts before "Hard disk 2".
		Collections.sort(diskInf,new Comparator<AdrDisk_Info>() {
			public int compare(AdrDisk_Info p1,AdrDisk_Info p2){
				return p1.getDiskUnitNumber().compareToIgnoreCase(p2.getDiskUnitNumber());
			}
		});
		return diskInf;
	}
	
	/**
	 * snapshotName is matched against snapshot reference values through
	 * getSnapshotReferencefromID, not against display names. The method returns false when no
	 * snapshot matches, throws when the revert task fails, and returns true after waiting for a
	 * successful task.
	 */
	public boolean revertSnapshot(String vmname, String optVmUUID, String snapshotName) throws Exception{
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
		
		if (vmMor == null) {
			log.error("Error: SnapShot failed for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");			
		}
		
		ManagedObjectReference snapmor = getSnapshotReferencefromID(vmMor, snapshotName);
		
		if (snapmor != null){
			// In vSphere RevertToSnapshot order, the null is the target host and false is
			// suppressPowerOn.
			ManagedObjectReference taskMor = vmPropManager.getServiceInstance().revertToSnapshotTask(snapmor, null, false);
			boolean result = vmPropManager.getTaskInfo(taskMor);
			if (result)	{
				vmPropManager.waitTaskFinish(taskMor);
				return true;	
			} else {
				log.error("Error: Virtual Machine "+ vmname +" SnapShot failed");
				throw new Exception("Revert Snapshot Operation Failed.");
			}			
		}
		else
		{
			return false;
		}
	
		
	}

	/**
	 * snapshotUrl is a snapshot reference value. The removal passes removeChildren false, so only
	 * that snapshot is removed and its children stay. It returns false when the value is not found
	 * and throws when the task fails.
	 */
	public boolean removeSnapshot(String vmname, String optVmUUID, String snapshotUrl) throws Exception{
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
			
		if (vmMor == null) {
			log.error("Error: Failed to remove ssnap shot for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");			
		}
		
		ManagedObjectReference snapmor = getSnapshotReferencefromID(vmMor, snapshotUrl);
			
			if (snapmor != null){
				ManagedObjectReference taskMor = vmPropManager.getServiceInstance().removeSnapshotTask(snapmor, false, null);
				boolean result = vmPropManager.getTaskInfo(taskMor);
				if (result){
					vmPropManager.waitTaskFinish(taskMor);
					return true;	
				} else {
					log.error("Error: Virtual Machine "+ vmname +" SnapShot failed");
					throw new Exception("Remove Snapshot operation failed.");
				}			
			} else {
				return false;
			}		
	}

	//////////////////////////////////////////////////////////////////////////////////
	//removeSnapshotAsync
	//Remove the snapshot without waiting for the task to finish afterwards.
	//////////////////////////////////////////////////////////////////////////////////
	public boolean removeSnapshotAsync(String vmname, String optVmUUID, String snapshotUrl) throws Exception{
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
			
		if (vmMor == null) {
			log.error("Error: Failed to remove ssnap shot for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");			
		}
		
		ManagedObjectReference snapmor = getSnapshotReferencefromID(vmMor, snapshotUrl);
			
			if (snapmor != null){
				ManagedObjectReference taskMor = vmPropManager.getServiceInstance().removeSnapshotTask(snapmor, false, false);
				// The result is whatever getTaskInfo reports; no waitTaskFinish call follows, so
				// the removal may still be running when this returns.
				boolean result = vmPropManager.getTaskInfo(taskMor);

				return result;
			} else {
				return false;
			}	
	}


	/**
	 * Removes every snapshot whose display name is snapshotName, one per pass.
	 */
	public boolean removeSnapshotByName(String vmname, String optVmUUID, String snapshotName) throws Exception {
		
		ManagedObjectReference snapmor=null;
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
		if (vmMor == null) {
			log.error("Error: Failed to remove ssnap shot for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");			
		}
		
		// result can only be returned as true, because any failed removal throws.
		boolean result=true,ret;
		do
		{
			// Each pass re-reads the whole tree, so after one removal the next snapshot with the
			// same name is found. For example, two snapshots named "daily" give two removals, and
			// the third lookup returns null to end the loop.
			snapmor = getSnapshotReference(vmMor, snapshotName);
			if (snapmor != null){
				ManagedObjectReference taskMor = vmPropManager.getServiceInstance().removeSnapshotTask(snapmor, false, null);
				ret = vmPropManager.getTaskInfo(taskMor);
				if ( !ret) {
					result=false;
					log.error("Error: Virtual Machine "+ vmname +" SnapShot failed");
					throw new Exception("Remove Snapshot operation failed.");
				}
				// The wait before the next pass ensures the tree read in the next iteration
				// reflects the finished removal.
				vmPropManager.waitTaskFinish(taskMor);
			}
		}while(snapmor != null);
		
		return result;		
	}


	/**
	 * Builds the property manager from connection details. Unlike the other overload, it leaves
	 * parentSnapshot as it is.
	 */
	public void snapshotManagerInit(String url, String userName, String password, boolean ignoreCert)throws Exception{
		vmPropManager = VMwarePropertyManager.GetVMwarePropertyManager(url, userName, password, ignoreCert);		
	}
	
	/**
	 * Reuses an existing property manager and clears parentSnapshot. snapshotManagerEnd would
	 * disconnect this shared manager as well.
	 */
	public void snapshotManagerInit(VMwarePropertyManager vmpropManager) throws Exception{
		vmPropManager = vmpropManager;
		parentSnapshot = null;
	}


	/**
	 * Disconnecting is skipped when no manager was ever set, so calling this before initialization
	 * is harmless.
	 */
	public void snapshotManagerEnd() throws Exception {
		if (vmPropManager != null)
			vmPropManager.disconnect();	
	}

	
	/**
	 * An unresolved VM gives false with an error log rather than an exception, unlike most lookups
	 * in this class.
	 */
	public boolean hasSnapshot(String vmname, String optVmUUID) throws Exception{
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		if (vmMor == null){
			log.error("vmMor is NULL. Unable to find VM with vmname " + vmname + " and UUID" + optVmUUID);
			return false;
		}

		return hasSnapshot(vmMor);
	}
	
	
	public boolean hasSnapshot(ManagedObjectReference vmMor) throws Exception{
		if (vmMor == null){
			log.error("vmMor is NULL");
			return false;
		}
		
		VirtualMachineSnapshotInfo vmSnapshotInfo = null;
		// A null snapshot property is read as "no snapshots"; any non-null value counts as having
		// at least one.
		vmSnapshotInfo = (VirtualMachineSnapshotInfo) vmPropManager.getDynamicProperty(vmMor, "snapshot");
			
		if (vmSnapshotInfo==null)
			return false;
		
		return true;

	}
	
	
	/**
	 * Returns every snapshot in the tree as reference value → display name, for example
	 * {snapshot-1=a, snapshot-2=b} for root "a" with child "b". Keys are ordered as strings, so
	 * "snapshot-10" sorts before "snapshot-2". It returns null when the VM has no snapshot
	 * property.
	 */
	public SortedMap<String, String> getVMSnapshotList(ManagedObjectReference vmMor) throws Exception {
		
		List<ObjectContent> objSnaps = vmPropManager.getObjectProperties(null, vmMor, new String[]{"snapshot"});
		VirtualMachineSnapshotInfo snapInfo = null;
		SortedMap<String, String> snapList = null;
		if (objSnaps!=null && objSnaps.size()>0){
			ObjectContent snap = objSnaps.get(0);
			List<DynamicProperty> snapary = snap.getPropSet();
			if (snapary!=null && snapary.size() > 0) {
				snapInfo = (VirtualMachineSnapshotInfo) snapary.get(0).getVal();
				List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
				VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
				snapList = traverseSnapshotInTree(snapTree1,null, true);
			}
		}
		return snapList;
	}
	
	
	/**
	 * Same as getVMSnapshotList, but keyed by snapshot description. Snapshots with equal
	 * descriptions collapse into one entry, and the one merged last wins.
	 */
	public SortedMap<String, String> getVMSnapshotListwithGUID(ManagedObjectReference vmMor) throws Exception {
		
		List<ObjectContent> objSnaps = vmPropManager.getObjectProperties(null, vmMor, new String[]{"snapshot"});
		VirtualMachineSnapshotInfo snapInfo = null;
		SortedMap<String, String> snapList = null;
		if (objSnaps!=null && objSnaps.size()>0){
			ObjectContent snap = objSnaps.get(0);
			List<DynamicProperty> snapary = snap.getPropSet();
			if (snapary!=null && snapary.size() > 0) {
				snapInfo = (VirtualMachineSnapshotInfo) snapary.get(0).getVal();
				List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
				VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
				snapList = traverseSnapshotInTreewithGUID(snapTree1,null, true);
			}
		}
		return snapList;
	}
	


	/**
	 * Collects name entries for this level and all levels below it. Callers pass a null findName,
	 * so the loop never stops early and every node is visited.
	 */
	private SortedMap<String, String> traverseSnapshotInTree(VirtualMachineSnapshotTree[] snapTree, String findName, boolean print) {
		ManagedObjectReference snapmor = null;
		SortedMap<String, String> snapList = new TreeMap<String, String>();
		SortedMap<String, String> snapListChild = null;
		
		// A null tree gives null, but an empty one gives an empty map, which is how leaves end the
		// recursion.
		if (snapTree == null) {
			return null;
		}
			
		for (int i = 0;(i < snapTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapTree[i];
				if (print) {
					snapList.put(node.getSnapshot().getValue(), node.getName());			
				}
				if (findName != null && node.getName().equals(findName)) {					
					snapmor = node.getSnapshot();					
				} else {
					snapListChild = new TreeMap<String, String>();
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapListChild = traverseSnapshotInTree(childTree1, findName, print);					
				}
				// Children's entries are merged after their parent's, so a duplicate key from a
				// subtree overwrites the parent's value.
				if (snapListChild!= null && snapListChild.size() > 0) {
					snapList.putAll(snapListChild);
				}	
			}
		
		return snapList;
	}

	/**
	 * Mirrors the name-keyed traversal above, with node descriptions as keys.
	 */
	private SortedMap<String, String> traverseSnapshotInTreewithGUID(VirtualMachineSnapshotTree[] snapTree, String findName, boolean print) {
		ManagedObjectReference snapmor = null;
		SortedMap<String, String> snapList = new TreeMap<String, String>();
		SortedMap<String, String> snapListChild = null;
		
		if (snapTree == null) {
			return null;
		}
			
		for (int i = 0;(i < snapTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapTree[i];
				if (print) {
					// With print true, the description is the key, so each description must be
					// non-null for the TreeMap to accept it.
					snapList.put(node.getDescription(), node.getName());			
				}
				if (findName != null && node.getName().equals(findName)) {					
					snapmor = node.getSnapshot();					
				} else {
					snapListChild = new TreeMap<String, String>();
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapListChild = traverseSnapshotInTreewithGUID(childTree1, findName, print);					
				}
				if (snapListChild!= null && snapListChild.size() > 0) {
					snapList.putAll(snapListChild);
				}	
			}
		
		return snapList;
	}

	/**
	 * Returns the description of the snapshot whose reference value is snapMoref. It returns null
	 * when the VM has no snapshots or no node matches.
	 */
	public String getVMSnapshotDescription(ManagedObjectReference vmMor, String snapMoref) throws Exception{
		
		List<ObjectContent> objSnaps = vmPropManager.getObjectProperties(null, vmMor, new String[]{"snapshot"});
		VirtualMachineSnapshotInfo snapInfo = null;
		String snapDescr = null;
		if (objSnaps != null && objSnaps.size()>0) {
			ObjectContent snap = objSnaps.get(0);
			List<DynamicProperty> snapary = snap.getPropSet();
			if (snapary!=null && snapary.size() > 0) {
				snapInfo = (VirtualMachineSnapshotInfo) snapary.get(0).getVal();
				List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
				VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
				snapDescr = traverseSnapshotForDescr(snapTree1,snapMoref);
			}
		}
		return snapDescr;
	}
	
	
	/**
	 * Exact, case-sensitive match on the reference value. A value found in a subtree replaces
	 * snapDescr, and the loop stops once a node at this level matches.
	 */
	private String traverseSnapshotForDescr(VirtualMachineSnapshotTree[] snapTree, String findName) {
		
		ManagedObjectReference snapmor = null;
		String snapDescr = null;
		String snapDescrChild = null;
		
		if (snapTree == null) {
			return null;
		}
		
		for (int i = 0;(i < snapTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapTree[i];					
				if (findName != null && node.getSnapshot().getValue().equals(findName)) {								
					snapmor = node.getSnapshot();
					snapDescr = node.getDescription();
				} else {						
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapDescrChild = traverseSnapshotForDescr(childTree1, findName);					
				}
				if (snapDescrChild!= null) {
					snapDescr = snapDescrChild;
				}	
			}
		return snapDescr;
	}


	/**
	 * The reverse lookup: it returns the reference value of the snapshot whose description matches
	 * snapDescr, ignoring case.
	 */
	public String getVMSnapURLFromDescription(ManagedObjectReference vmMor, String snapDescr) throws Exception{
		
		List<ObjectContent> objSnaps = vmPropManager.getObjectProperties(null, vmMor, new String[]{"snapshot"});
		VirtualMachineSnapshotInfo snapInfo = null;
		String snapMoref = null;
		if (objSnaps != null && objSnaps.size()>0) {
			ObjectContent snap = objSnaps.get(0);
			List<DynamicProperty> snapary = snap.getPropSet();
			if (snapary!=null && snapary.size() > 0) {
				snapInfo = (VirtualMachineSnapshotInfo) snapary.get(0).getVal();
				List<VirtualMachineSnapshotTree> snapTree = snapInfo.getRootSnapshotList();
				VirtualMachineSnapshotTree[] snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
				snapMoref = traverseSnapshotForURL(snapTree1,snapDescr);
			}
		}
		return snapMoref;
	}
	
	
	/**
	 * The description match ignores case, so "Daily" finds a node described as "daily". Only the
	 * first match in walk order is kept, because the loop ends once snapmor is set.
	 */
	private String traverseSnapshotForURL(VirtualMachineSnapshotTree[] snapTree, String findName) {
		
		ManagedObjectReference snapmor = null;
		String snapMoref = null;
		String snapMorefChild = null;
		
		if (snapTree == null) {
			return null;
		}
		
		for (int i = 0;(i < snapTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapTree[i];					
				if (findName != null && node.getDescription().equalsIgnoreCase(findName)) {								
					snapmor = node.getSnapshot();
					snapMoref = node.getSnapshot().getValue();
				} else {						
					List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
					VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
					snapMorefChild = traverseSnapshotForURL(childTree1, findName);					
				}
				if (snapMorefChild!= null) {
					snapMoref = snapMorefChild;
				}	
			}
		return snapMoref;
	}	

	/**
	 * Returns the parent reference of the snapshot findName across all root trees. Because snapmor
	 * is never set, every root is visited.
	 */
	private String traverseSnapshotForParent(VirtualMachineSnapshotTree[] snapTree, String findName) {
		
		ManagedObjectReference snapmor = null;
		String snapMoref = null;
		ManagedObjectReference snapMorefChild = null;
		
		if (snapTree == null) {
			return null;
		}
		
		for (int i = 0;(i < snapTree.length) && (snapmor == null); i++) {
				VirtualMachineSnapshotTree node = snapTree[i];
				// A root that matches has no parent, so the result is null straight away.
				if (node.getSnapshot().getValue().equalsIgnoreCase(findName))
					return null;
				
				List<VirtualMachineSnapshotTree> childTree = node.getChildSnapshotList();
				VirtualMachineSnapshotTree[] childTree1 = childTree.toArray(new VirtualMachineSnapshotTree[childTree.size()]);
				// Each root's children are searched with the parent-recording helper. When the
				// match is a direct child of this root, the helper leaves parentSnapshot unset and
				// this root fills it in.
				snapMorefChild = traverseSnapshotIDInTreeForParent(childTree1, findName);					

				if (snapMorefChild!= null ){
					if (parentSnapshot==null)
						parentSnapshot = node.getSnapshot().getValue();					
				}
			}
		// The result is the shared field, so it is correct only after getParentSnapshot has
		// cleared it.
		return parentSnapshot;
	}

	/**
	 * Starts removal of every snapshot of the VM and returns getTaskInfo's verdict, with no wait
	 * for the task to finish.
	 */
	public boolean removeAllSnapshots(String vmname, String vmUuid) throws Exception {

		ManagedObjectReference vmMor = null;
		vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);
		
		if (vmMor == null) {
			log.error("Error: unable to get Vm  mor for VM. SnapShot failed for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");	
		} 
		ManagedObjectReference taskMor = vmPropManager.getServiceInstance().removeAllSnapshotsTask(vmMor, null);
		boolean result = vmPropManager.getTaskInfo(taskMor);
		return result;
		
	}

	/**
	 * Returns the reference value of the VM's current snapshot, or null when the VM has no
	 * snapshots or none is marked current.
	 */
	public String getCurrentSnapshot(String vmname, String optVmUUID) throws Exception {
		
		ManagedObjectReference vmMor  = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname );
		
		if (vmMor == null)
		{
			log.error("Error: unable to get Vm  mor for VM. SnapShot failed for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");	
	
		}
		VirtualMachineSnapshotInfo snapInfo = getSnapshotInfo(vmMor);
		if (snapInfo != null){
			ManagedObjectReference snapmor = snapInfo.getCurrentSnapshot();
			if (snapmor != null){
				return snapmor.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Same as getCurrentSnapshot but takes an already resolved VM reference; vmname is used only
	 * in the error log.
	 */
	public String getCurrentSnapshotByMoref(String vmname, ManagedObjectReference vmMor) throws Exception {

		if (vmMor == null)
		{
			log.error("Error: unable to get Vm  mor for VM. SnapShot failed for Virtual Machine "+ vmname);
			throw new Exception("unable to get Vm  mor for VM.");	
	
		}
		VirtualMachineSnapshotInfo snapInfo = getSnapshotInfo(vmMor);
		if (snapInfo != null){
			ManagedObjectReference snapmor = snapInfo.getCurrentSnapshot();
			if (snapmor != null){
				return snapmor.getValue();
			}
		}
		return null;
	}
	
	
	/**
	 * snapshotName is a reference value, not a display name. The answer comes from
	 * traverseSnapshotForParent, with parentSnapshot reset to null first.
	 */
	public String getParentSnapshot(ManagedObjectReference vmMor, String snapshotName) throws Exception{
		
		parentSnapshot = null;
		List<ObjectContent> objSnaps = vmPropManager.getObjectProperties(null, vmMor, new String[]{"snapshot"});
		VirtualMachineSnapshotInfo snapInfo = null;
		String snapMoref = null;
		List<VirtualMachineSnapshotTree> snapTree = null;
		VirtualMachineSnapshotTree[] snapTree1 = null;
		if (objSnaps!=null && objSnaps.size()>0){
			ObjectContent snap = objSnaps.get(0);
			List<DynamicProperty> snapary = snap.getPropSet();
			if (snapary!=null && snapary.size() > 0) {
				snapInfo = (VirtualMachineSnapshotInfo) snapary.get(0).getVal();
				snapTree = snapInfo.getRootSnapshotList();
				snapTree1 = snapTree.toArray(new VirtualMachineSnapshotTree[snapTree.size()]);
			}
		}
		// snapTree1 stays null when the VM has no snapshot property, so null is returned without
		// walking anything.
		if (snapTree1 != null){
			return traverseSnapshotForParent(snapTree1,snapshotName);
		}
		return null;
	}
	
}
