package com.ca.arcflash.ha.vmwaremanager;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReason;
import com.vmware.vim25.TaskReasonAlarm;
import com.vmware.vim25.TaskReasonSchedule;
import com.vmware.vim25.TaskReasonSystem;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

public class VMwarePropertyManager extends VMwareHostConnection
{
	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);
	private static int DISK_THIN_PROVISIONED = 1;
	private static int DISK_THICK_PROVISIONED = 2;
	
	private void printTaskLog(ManagedObjectReference taskMor)
	{
		ManagedObjectReference recentTask = taskMor; 
		TaskInfo recentTaskInfo = null;
		try
		{
			recentTaskInfo = (TaskInfo)getDynamicProperty(recentTask, "info");
		}
		catch(Exception e)
		{
			// If the task info cannot be read, only the task reference is logged.
			log.error("\n\r  a recent task, but cannot get it task info: "+ recentTask.getType() + " " + recentTask.getValue());
			return;
		}
		
		TaskInfoState taskState = recentTaskInfo.getState();
		if( taskState != null)
		{
			if(taskState.equals(TaskInfoState.RUNNING))
			{
 				log.error("\n\r a running task now: "+ recentTaskInfo.getName() + " " + recentTaskInfo.getEntityName() +" "+ recentTaskInfo.getDescriptionId() +" "+recentTaskInfo.getProgress() );
			}
			else
			{
				log.error("\n\r  a recent task: "+ recentTaskInfo.getName() + " " + recentTaskInfo.getKey() +" "+ recentTaskInfo.getDescriptionId() +" "+taskState.value() );
			}
		}		
		
		log.info("-----------detail task info-------------------");
		log.error("time log: " + recentTaskInfo.getQueueTime() + " "+ recentTaskInfo.getStartTime() +" "+ recentTaskInfo.getCompleteTime());

		log.error("task chain: " + recentTaskInfo.getKey() + " "+ recentTaskInfo.getParentTaskKey() +" "+recentTaskInfo.getRootTaskKey()+ " "+recentTaskInfo.getEventChainId());
		
		if(recentTaskInfo.getLocked()!= null)
		{
			String lockedObj = "";
			for(ManagedObjectReference mor:recentTaskInfo.getLocked())
			{
				lockedObj += "  " + mor.getType() + " " + mor.getValue();
			}
			if(!lockedObj.isEmpty())
				log.error("running task locked obj: "+ lockedObj);
		}
				
		if(recentTaskInfo.getReason() != null)
		{
			String reasonMsg = "task caused by: ";
			TaskReason reason = recentTaskInfo.getReason();
			// At most one reason subclass applies, so the separate checks add one description at
			// most.
			if(reason instanceof TaskReasonAlarm )
			{
				reasonMsg += "alarm task " + ((TaskReasonAlarm)reason).getAlarmName() + " " + ((TaskReasonAlarm)reason).getEntityName();
			}
			if(reason instanceof TaskReasonSchedule )
			{
				reasonMsg += "scheduled task " + ((TaskReasonSchedule)reason).getName();
			}
			if(reason instanceof TaskReasonSystem )
			{
				reasonMsg += "system task ";
			}
			if(reason instanceof TaskReasonUser )
			{
				reasonMsg += "user task " + ((TaskReasonUser)reason).getUserName();
			}
			log.error(reasonMsg);			
		}

		if(recentTaskInfo.getError() != null)
		{
			log.error("eror task info: " + recentTaskInfo.getError().getLocalizedMessage());
		}
		
		if(recentTaskInfo.getDescription() != null)
		{
			log.error(" task phase info: " + recentTaskInfo.getDescription().getKey() + " " + recentTaskInfo.getDescription().getMessage());
		}	
		
		log.error("other info: " + recentTaskInfo.getChangeTag() + " " + recentTaskInfo.isCancelable() + " " + recentTaskInfo.isCancelled());
		log.error("------------end-------------------");
		
	}

	/**
	 * Blocks until one property in endWaitProps equals one of its expected values, then returns
	 * the last seen values of filterProps. expectedVals needs a row for each end property, and its
	 * elements must be non-null because equals is called on them.
	 */
	public synchronized Object[] waitForValues(ManagedObjectReference objmor,
			String[] filterProps, String[] endWaitProps, Object[][] expectedVals)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, 
			InvalidCollectorVersionFaultMsg
	{
		// version string is initially empty
		String version = "";
		Object[] endVals = new Object[endWaitProps.length];
		Object[] filterVals = new Object[filterProps.length];

		PropertyFilterSpec spec = new PropertyFilterSpec();
		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(objmor);
		oSpec.setSkip(Boolean.FALSE);
		spec.getObjectSet().add(oSpec);

		PropertySpec pSpec = new PropertySpec();
		pSpec.getPathSet().addAll(Arrays.asList(filterProps));
		// Get the type of the property spec from the objmor (managed objected
		// reference)
		pSpec.setType(objmor.getType());

		// Create and add property filter specification
		spec.getPropSet().add(pSpec);
		ManagedObjectReference filterSpecRef =
			_service.createFilter(_serviceContent.getPropertyCollector(), spec, true);

		boolean reached = false;

		UpdateSet updateset = null;
		List<PropertyFilterUpdate> filtupary = null;
		List<ObjectUpdate> objupary = null;
		List<PropertyChange> propchgary = null;
		while(!reached)
		{
			// do wait	
			updateset = _service.waitForUpdates(_serviceContent.getPropertyCollector(), version);
			// An update set with no filter updates leaves the version unchanged, so the next wait
			// resumes from the same point.
			if (updateset == null || updateset.getFilterSet() == null)
			{//continue looping
				continue;
			}
			version = updateset.getVersion();
			filtupary = updateset.getFilterSet();

			for (PropertyFilterUpdate filtup : filtupary)
			{
				objupary = filtup.getObjectSet();
				for(ObjectUpdate objup : objupary)
				{
					// Any object update kind is recorded. This includes the initial ENTER that
					// carries the current values.
					if(objup.getKind() == ObjectUpdateKind.MODIFY || 
							objup.getKind() == ObjectUpdateKind.ENTER ||
							objup.getKind() == ObjectUpdateKind.LEAVE)
					{//record changes
						propchgary = objup.getChangeSet();
						for (PropertyChange propchg : propchgary)
						{//record intermediate state, and end states
							updateValues(endWaitProps, endVals, propchg);
							updateValues(filterProps, filterVals, propchg);
						}
					}
				}
			}
			
			//check if all end props met their expected conditions in any order
			Object expctdval = null;
			for(int chgi=0; chgi<endVals.length && !reached; chgi++)
			{
				for(int vali=0; vali<expectedVals[chgi].length && !reached; vali++)
				{
					expctdval = expectedVals[chgi][vali];
					// The wait ends as soon as any single end property matches any of its
					// candidates. Other end properties do not need to match.
					reached = expctdval.equals(endVals[chgi]) || reached;
				}
			}
		}
		// Destroy the filter when we are done.
		_service.destroyPropertyFilter(filterSpecRef);
		return filterVals;
	}
	
	/*
	 * Update the property value to prop array.
	 */
	public synchronized void updateValues(String[] props, Object[] vals, PropertyChange propchg)
	{
		for (int findi = 0; findi < props.length; findi++)
		{
			// Matching is by substring, not equality. The property "info" also matches a change
			// named "info.state". One change can fill every slot whose name it contains.
			if (propchg.getName().lastIndexOf(props[findi]) >= 0)
			{
				// A removed property is stored as an empty string, not null. This keeps "not yet
				// reported" (null) distinct from "removed".
				if (propchg.getOp() == PropertyChangeOp.REMOVE)
				{
					vals[findi] = "";
				} else
				{
					vals[findi] = propchg.getVal();
				}
			}
		}
	}	
	
	public synchronized ArrayList<String> getVMDiskUrls(ManagedObjectReference VMMoref)
	{
		VirtualDevice[] vDevs=null;
		List<VirtualDevice> livd=null;
		Disk_Info dskInfo = null;
		int j = 0;
		try
		{
			livd = (List<VirtualDevice>)getDynamicProperty(VMMoref, "config.hardware.device");
		} 
		catch (Exception e)
		{
				e.printStackTrace();
		}
		if(livd != null)
			vDevs = livd.toArray(new VirtualDevice[livd.size()]);
		if( vDevs == null)
		{
			log.debug("Unable to get Virtual devices. Virtual Machine got created. " +
					"VM is to be deleted.");
			// Null means the device list could not be read. Callers must tell this apart from a
			// list of zero disks.
			return null;
		}
		ArrayList<Disk_Info> vmDisks = null;
		if(vDevs.length >0)
			vmDisks =  new ArrayList<Disk_Info>();
		ArrayList<String> vmDiskURLs = null;
		for(int i=0; i< vDevs.length; i++)
		{
			// Disk backings are recognised by a substring of the class name. This list includes
			// raw device mappings, unlike the one in getVMDiskInfo.
			if (vDevs[i] .getBacking() != null && 
				((vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer1BackingInfo")!= -1) || 
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer1BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskRawDiskMappingVer1BackingInfo") != -1)))
			{
				dskInfo = new Disk_Info();
				// Every accepted backing is read through the common file-backing type, so only the
				// file name is taken.
				VirtualDeviceFileBackingInfo vBackInfo = (VirtualDeviceFileBackingInfo)vDevs[i].getBacking();
				dskInfo.setdiskURL(vBackInfo.getFileName());
				dskInfo.setDiskDeviceKey(vDevs[i].getKey());
				dskInfo.setchangeID("");
				dskInfo.setDiskUnitNumber(vDevs[i].getUnitNumber());
				vmDisks.add(dskInfo);
			}
		}
		
		//Ordering the list by DeviceKeys of Disks
		bubblesrt(vmDisks);
		
		// collect the disk URLs in the sorted order
		if(vmDisks != null)
		{
			vmDiskURLs  = new ArrayList<String>();
			for(j=0; j < vmDisks.size(); j++)
			{
				vmDiskURLs.add(j, vmDisks.get(j).getdiskURL());
			}
		}
		return vmDiskURLs;
	}
	
	/**
	 * Sorts ascending by device key, in place. Only strictly greater keys are swapped, so entries
	 * with equal keys keep their order. For example, keys 2001, 2000, 2002 become 2000, 2001,
	 * 2002.
	 */
	public static synchronized void bubblesrt(ArrayList<Disk_Info> list)
	{
		Disk_Info temp;
		if(list.size() > 1)
		{
			for (int x=0; x<list.size(); x++)
			{
				for (int i=0; i < (list.size() - x - 1); i++)
				{
					if (list.get(i).getDiskDeviceKey() > list.get(i+1).getDiskDeviceKey())
					{
						temp = list.get(i);
						list.set(i, list.get(i+1));
						list.set(i+1, temp);
					}
				}
			}
		}
	}
	
	public synchronized ArrayList<Disk_Info> getVMDiskInfo(ManagedObjectReference VMMoref)
	{
		VirtualDevice[] vDevs=null;
		List<VirtualDevice> lvd=null;
		Disk_Info dskInfo = null;
		
		try
		{
			lvd = (List<VirtualDevice>)getDynamicProperty(VMMoref, "config.hardware.device");
			if(lvd!=null)
			{
			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);
			}
		} 
		catch (Exception e)
			{
				e.printStackTrace();
			}
		if( vDevs == null)
		{
			log.debug("Unable to get Virtual devices. Virtual Machine got created. " +
				"VM is to be deleted.");
			return null;
		}

		ArrayList<Disk_Info> vmDiskURLs = null;
		if(vDevs.length >0)
			vmDiskURLs = new ArrayList<Disk_Info>();
		for(int i=0; i< vDevs.length; i++)
		{
			if (vDevs[i] .getBacking() != null && 
				((vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer1BackingInfo")!= -1) || 
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer1BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo")!= -1)))
			{
				dskInfo = new Disk_Info();
				// determine the controller type of the disk
				VirtualDisk vDisk = (VirtualDisk)vDevs[i];
				int ControllerKey = vDisk.getControllerKey();
				for(int j=0; j< vDevs.length; j++)
				{
					if(vDevs[j] != null && vDevs[j].getKey() == ControllerKey)
					{
						// The controller type comes from its label. "SCSI" means neither IDE nor
						// SATA, "SATA" means SATA, and any other label is treated as IDE. If no
						// device has the disk's controller key, the flags keep their defaults.
						if(vDevs[j].getDeviceInfo().getLabel().contains("SCSI"))
						{
							dskInfo.setIDEDisk(false);
							dskInfo.setSATADisk(false);
						}
						else if(vDevs[j].getDeviceInfo().getLabel().contains("SATA"))
						{	
							dskInfo.setIDEDisk(false);
							dskInfo.setSATADisk(true);
						}
						else
						{
							dskInfo.setIDEDisk(true);
							dskInfo.setSATADisk(false);
						}	
						break;
					}
				}

				VirtualDiskFlatVer2BackingInfo vBackInfo = (VirtualDiskFlatVer2BackingInfo)vDevs[i].getBacking();
				dskInfo.setdiskURL(vBackInfo.getFileName());
				dskInfo.setUUID(vBackInfo.getUuid());
				dskInfo.setDiskDeviceKey(vDevs[i].getKey());
				dskInfo.setchangeID("");
				dskInfo.setDiskUnitNumber(vDevs[i].getUnitNumber());
				// Thin disks are stored as 1 and all others as 2, using the constants above.
				if(vBackInfo.isThinProvisioned())
					dskInfo.setDiskType(DISK_THIN_PROVISIONED);
				else
					dskInfo.setDiskType(DISK_THICK_PROVISIONED);
				
				if(vDevs[i].getControllerKey() != null)
				{
					dskInfo.setControllerKey(vDevs[i].getControllerKey());
				}
				vmDiskURLs.add(dskInfo);
				
			}
		}
		return vmDiskURLs;
	}


	public synchronized ManagedObjectReference getRootFolder()
	{
		ManagedObjectReference rootFolder = _serviceContent.getRootFolder();
		return rootFolder;
	}
	
	public synchronized String GetDatacenterNameEx(String DatastoreName)
	{
		try
		{
		ManagedObjectReference dcmor = null;
		ManagedObjectReference RootFolder = _serviceContent.getRootFolder();
		ArrayList<ManagedObjectReference> dcmors = getDecendentMoRefs(RootFolder, "Datacenter"); 
		{
			if(dcmors == null)
				return null;
			for(int dcIndex=0;dcIndex<dcmors.size();dcIndex++)
			{
				dcmor = dcmors.get(dcIndex);
				
				if (dcmor != null) 
				{
					// Get the datastores of the datacenter
					List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)getDynamicProperty(dcmor, "datastore");
					
					if(datastores != null && datastores.size() != 0)
					{
						for(int i=0;i<datastores.size();i++)
						{
						DatastoreSummary dsSummary = 
							(DatastoreSummary) getDynamicProperty(datastores.get(i), "summary");
						// Datastore names are compared case-insensitively, and the first
						// datacenter holding a match wins.
						if(dsSummary.getName().equalsIgnoreCase(DatastoreName))						
						{
							// This returns the datacenter's managed object id, not its display
							// name.
							return dcmor.getValue();							
						}
					}
				}
				}
				else
				{
					log.error("Datacenter Not Found for DataStore"+DatastoreName);
					return null;
				}
			}
		}
		}
		catch (Exception e)
		{
			log.error("Datacenter Not Found for DataStore"+DatastoreName);
		}
		log.error("Datacenter Not Found for Datastore "+DatastoreName);
		log.error("Check if the datastore "+DatastoreName+" exists.");
		return null;
	}
	
	public synchronized  ManagedObjectReference getCRMor(ManagedObjectReference hostmor, ManagedObjectReference hfmor)
												throws Exception
	{
		ArrayList<ManagedObjectReference> crmors = getDecendentMoRefs(hfmor,
				"ComputeResource");
		ManagedObjectReference crmor = null;
		String hostName = (String)getDynamicProperty(hostmor, "name");
		for(int i=0; i<crmors.size(); i++)
		{
			List<ManagedObjectReference> hrmors = (List<ManagedObjectReference>)getDynamicProperty(crmors.get(i), "host");
			//check if host name is match here
			if(hrmors != null && hrmors.size() > 0)
			{
				for(int j=0; j< hrmors.size(); j++)
				{
				String hname = (String)getDynamicProperty(hrmors.get(j), "name");
				// Host names are compared case-insensitively. The first compute resource
				// containing the host is returned, and null is returned when none does.
				if(hname.equalsIgnoreCase(hostName))
				{
					crmor = crmors.get(i);
					// Pushing both indices past their bounds ends both loops after the first
					// match.
					i = crmors.size() + 1;
					j = hrmors.size() + 1;
				}
				}
			}
		}
		return crmor;
	}

	public synchronized int mountToolsInstaller(String vmname)
	{
		// Returns 0 on success and 1 when the VM lookup or the mount call throws.
		int retVal = 0;
		try
		{
			
			ManagedObjectReference vmMor = getDecendentMoRef(null,
				"VirtualMachine", vmname);
	      _service.mountToolsInstaller(vmMor);
		}
		catch (Exception e)
		{
			retVal = 1;
			log.error("Exception in mount Tools installer" + e.getMessage());
		}
      return retVal;
	}
	
	public synchronized ManagedObjectReference findVMInstUuid_vmname(String vmUUID, String vmnameInConfigFile) throws RuntimeFaultFaultMsg, RemoteException, Exception
	{
		ManagedObjectReference vmMor = null;
		
		// A UUID takes precedence. The name is used only when no UUID is given, and a failed name
		// lookup gives null.
		if(vmUUID != null)
		{
			vmMor = findUniqueVMByInstUuid_vmname(vmUUID, vmnameInConfigFile);
			
		}
		else if (vmnameInConfigFile != null)
		{
			try
			{
				vmMor = getDecendentMoRef(null, 
						"VirtualMachine",
						vmnameInConfigFile);
			}
			catch(Exception e)
			{
				log.error("unable to get the VM. config=["+vmnameInConfigFile+"]. exception:[" + e.getMessage()+"]");
				vmMor = null;
			}
		}
		
		return vmMor;
	}
	
	// searches for a VM by name under the given datacenter
	public synchronized ManagedObjectReference find_vmnameUnderDataCenter(String vmName, String dcName) throws RuntimeFaultFaultMsg, RemoteException, Exception
	{
		ManagedObjectReference vmMor = null;		
		try
		{
			// get all the datacenters and pick the one with the given name
			ArrayList<ManagedObjectReference> dcMors = getDecendentMoRefs(null, "Datacenter");
			if (dcMors == null)
			{
				log.error("No datacenters found.");
				throw new Exception("No datacenters found");
			}
			
			ManagedObjectReference dcmor = null;
			for (int i = 0; i < dcMors.size(); i++)
			{
				// The datacenter is picked by exact, case-sensitive match on its managed object
				// id.
				if(dcMors.get(i).getValue().contentEquals(dcName))
				{
					dcmor = dcMors.get(i);
					break;
				}
			}
			if (dcmor == null)
			{
				log.error("createVMwareVM Failed : Datacenter " + dcName + " not found.");
				throw new Exception("find_vmnameUnderDataCenter Failed. Datacenter name not found");
			}

			// The encoded name is used only in the log message. The search uses the raw VM name.
			String vm = VM_Info.encodeName(vmName);
			vmMor = getDecendentMoRef(dcmor, "VirtualMachine", vmName, true);
			
			if(null == vmMor)
			{
				log.error("Failed to the VM. name=["+vmName + "], EncodedName=[" + vm +  "] from dataCenter: " + dcName);
			}		
		}
		catch(Exception e)
		{
			log.error("unable to get the VM. name=["+vmName+"]. under dataCenter=[" + dcName + "] exception:[" + e.getMessage()+"]");
			vmMor = null;
		}
		
		return vmMor;
	}
	
	/**
	 * This cache maps instance UUID to VM reference, shared by all instances. It is bounded to
	 * maxVmMorCacheSize entries and evicts the least recently used entry first. The map and the
	 * queue must always be changed together while holding the lock on cachedVmMors.
	 */
	private static Map<String, ManagedObjectReference> cachedVmMors = new Hashtable<String, ManagedObjectReference>();
	private static Queue<String> cachedVmIds = new LinkedList<String>();
	private static int maxVmMorCacheSize = 512;
	
	private static ManagedObjectReference getVmMorFromCache(String vmUUID, VMwarePropertyManager vmwarePropertyManager)
	{
		synchronized (cachedVmMors)
		{
			// A cached reference is trusted only after a live read of config.instanceUuid still
			// equals the key, ignoring case. Otherwise the stale entry is dropped and null is
			// returned.
			if(cachedVmMors.containsKey(vmUUID))
			{
				ManagedObjectReference mor = cachedVmMors.get(vmUUID);
				String morUUID = null;
				if(mor != null)
				{
					try
					{
						morUUID = (String)vmwarePropertyManager.getDynamicProperty(mor, "config.instanceUuid");
					}
					catch(Exception e) {}
				}
				
				if(morUUID != null && morUUID.equalsIgnoreCase(vmUUID))
				{
					// Moving the id to the tail of the queue marks it as most recently used.
					cachedVmIds.remove(vmUUID);
					cachedVmIds.offer(vmUUID);
					return mor;
				}
				else
				{
					cachedVmMors.remove(vmUUID);
					cachedVmIds.remove(vmUUID);
				}
			}	
			return null;
		}
	}
	
	private static void AddVmMorToCache(String vmUUID, ManagedObjectReference vmMor)
	{
		synchronized (cachedVmMors)
		{
			// At most one entry is evicted per add, namely the head of the queue, which is the
			// least recently used id.
			if(cachedVmIds.size() >= maxVmMorCacheSize)
			{
				String id = cachedVmIds.poll();
				cachedVmMors.remove(id);
			}
			
			// Nothing here checks whether the id is already present, so each UUID should be added
			// only after a cache miss.
			cachedVmIds.offer(vmUUID);
			cachedVmMors.put(vmUUID,vmMor);
		}
	}
}
