package com.ca.arcflash.ha.vmwaremanager;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Every public instance method is synchronized, so calls on one instance run one at a time.
 */
public class VMwarePropertyManager extends VMwareHostConnection
{

	private static Logger	log=Logger.getLogger(VMwarePropertyManager.class);

	private String	serviceURL = null;

	
	public synchronized ManagedObjectReference findUniqueVMByInstUuid_vmname(String vmUUID, String vmnameInConfigFile) throws com.vmware.vim25.RuntimeFaultFaultMsg, java.rmi.RemoteException, Exception
	{
		if(vmUUID == null && vmnameInConfigFile == null)
			return null;

		ManagedObjectReference vmMor = getVmMorFromCache(vmUUID,this);
		if (vmMor != null)
			return vmMor;

		List<ManagedObjectReference> VM = null;

		try
		{
			// A null datacenter searches the whole inventory; the two true flags ask for virtual
			// machines matched by instance UUID. Only the UUID is used for the lookup; the name is
			// used just in log messages.
			VM = _service.findAllByUuid(_serviceContent.getSearchIndex(), null, vmUUID, true, true);
		}
		catch(Exception e)
		{
			// When findAllByUuid is rejected with a missing-field fault, fall back on findByUuid.
			if(e instanceof javax.xml.ws.soap.SOAPFaultException)
			{
				javax.xml.ws.soap.SOAPFaultException fault = (javax.xml.ws.soap.SOAPFaultException)e;
				// Only this fault falls back on findByUuid, which returns a single reference; any
				// other fault goes back to the caller.
				if(fault.getLocalizedMessage().contains("Missing non-optional field"))
				{
					ManagedObjectReference VM1=null;
					VM1 = _service.findByUuid(_serviceContent.getSearchIndex(), null, vmUUID, true, true);

					if(VM1 == null)
					{
						log.error("VM with UUID can not be found");
						if(vmUUID != null)
							log.error("Unable to  find VM with UUID " + vmUUID);
						if(vmnameInConfigFile != null)
							log.error("Unable to find VM with name " + vmnameInConfigFile);
								
						return null;
					}
					else
					{
						// Found references are cached under the UUID, so the next lookup skips the
						// server.
						AddVmMorToCache(vmUUID,VM1);
						return VM1;
					}
				}
				else
				{
					throw e; //rethrow to caller
				}

			}
			else
				throw e; //rethrow to caller

		}

		if(VM == null)
		{
			log.error("VM with UUID can not be found");
			if(vmUUID != null)
				log.error("Unable to find VM with UUID " + vmUUID);
			if(vmnameInConfigFile != null)
				log.error("Unable to find VM with name " + vmnameInConfigFile);
				
			return null;
		}

		int vmSize = VM.size();
		// The first non-null match is cached and returned; any further matches are ignored.
		for (int i=0; i < vmSize; i++)
		{
			ManagedObjectReference VM1 = (ManagedObjectReference)VM.get(i);
			if(VM1 != null)
			{
				AddVmMorToCache(vmUUID,VM1);
				return VM1;
			}
		}
		return null;

	}

	/**
	 * Finds the hardware version of a VM, looked up by UUID or, when no UUID is given, by name.
	 * 
	 * @param vmUUID
	 * @param vmnameInConfigFile
	 * @return the VM's config.version, or null if the VM can't be found.
	 * @throws Exception
	 */
	public synchronized String findVMVersion(String vmUUID, String vmnameInConfigFile) throws Exception
	{		
		ManagedObjectReference vmMor = null;
		String vmVersion = null;
		// get the VM moref
		if (vmUUID != null)
		{
			vmMor = findUniqueVMByInstUuid_vmname(vmUUID, vmnameInConfigFile);
		}
		else
		{
			try
			{
				// A failed lookup by name is logged and the method returns null.
				vmMor = getDecendentMoRef(null, "VirtualMachine", vmnameInConfigFile);	
			}
			catch (Exception e)
			{
				log.error("unable to get the VMMor" + e.getMessage());
			}
			
		}

		if( vmMor != null )
		{
			// get the VM version from the VM moref
			vmVersion = (String)getProp(vmMor, "config.version");
		}

		return vmVersion;
	}


	public static String generateUrl(String protocol, String hostName, long viPort)
	{
		String  url =null;
		String hostNamewithPort = hostName;

		if (viPort != 0)
			hostNamewithPort = hostName + ":" + Long.toString(viPort);
		else
			hostNamewithPort = hostName;

		url = protocol + "://" + hostNamewithPort  + "/sdk";

		return url;
	}

	public synchronized String getServiceURL()
	{
		return serviceURL;
	}

	public synchronized String getMorefID(ManagedObjectReference VMMoref)
	{
		String moref = null;
		if(VMMoref != null)
		{
			// A moref value of "vm-42" gives "moref=vm-42"; a null reference gives null.
			moref = "moref=";
			moref += VMMoref.getValue();
		}
		return moref;
	}

	public synchronized powerState getVMPowerState(ManagedObjectReference VMMoref) throws Exception
	{
		// errorFault is returned for a null reference or any state other than the three checked
		// below.
		powerState state = powerState.errorFault;
		if(VMMoref != null){
			VirtualMachinePowerState pState = (VirtualMachinePowerState)getDynamicProperty(VMMoref, "runtime.powerState");
			if(pState.value().equalsIgnoreCase("poweredOn"))
				state = powerState.poweredOn;
			else if(pState.value().equalsIgnoreCase("poweredOff"))
				state = powerState.poweredOff;
			else if(pState.value().equalsIgnoreCase("suspended"))
				state = powerState.suspended;
		}
		return state;
	}

	public synchronized List<String> getVMQueuedTasks(ManagedObjectReference VMMoref) throws Exception
	{
		List<String> tasks = new ArrayList<String>();
		if(VMMoref != null){
			List<ManagedObjectReference> recentTasksMor = (List<ManagedObjectReference>)getDynamicProperty(VMMoref, "recentTask");
			if(recentTasksMor != null)
			{
				for(ManagedObjectReference mor : recentTasksMor)
				{
					com.vmware.vim25.TaskInfo task = null;
					try
					{
						task = (com.vmware.vim25.TaskInfo)getDynamicProperty(mor, "info");
					} 
					catch (Exception e)
					{
						// tasks whose info can't be read are skipped
					}
					if (task != null)
					{
						com.vmware.vim25.TaskInfoState taskState = task.getState();
						if (taskState != null)
						{
							// Only running or queued tasks are listed, by description id; a null
							// reference gives an empty list.
							if (taskState.equals(com.vmware.vim25.TaskInfoState.RUNNING) ||
									taskState.equals(com.vmware.vim25.TaskInfoState.QUEUED))
								tasks.add(task.getDescriptionId());
						}
					}
				}
			}
		}
		return tasks;
	}

	public synchronized String getDataStoreinBracket(String datStoreName)
	{
		String volumeName = null;

		// "ds1" gives "[ds1]"; null or empty gives null.
		if(datStoreName != null && datStoreName.length() > 0)
			volumeName = "[" + datStoreName + "]";

		return volumeName;
	}

	public synchronized ManagedObjectReference getVMFolder(ManagedObjectReference dcmor) throws Exception
	{
		ManagedObjectReference hfmor = getMoRefProp(dcmor, "vmFolder");
		return hfmor;
	}

	public synchronized ManagedObjectReference getVMMorf(ManagedObjectReference vmFolder, String vmName) throws Exception
	{
		if (null == vmFolder || null == vmName || vmName.isEmpty())
			return null;
		
		@SuppressWarnings("unchecked")
		List<ManagedObjectReference> vmNames = (List<ManagedObjectReference>) getDynamicProperty(vmFolder, "childEntity");
		if (null == vmNames)
		{
			return null;
		}
		
		ManagedObjectReference vmMor = null;
		
		for (ManagedObjectReference vmNameMof : vmNames)
		{
			// An entity that has a childEntity property is treated as a folder and searched
			// depth-first; the first case-insensitive name match anywhere ends the search.
			if (null != getDynamicProperty(vmNameMof, "childEntity"))
			{
				vmMor = getVMMorf(vmNameMof, vmName);
				if (null == vmMor)
				{
					continue;
				}
			}
			else
			{
				String vmTempName=(String)getDynamicProperty(vmNameMof, "name");
				if (!vmTempName.equalsIgnoreCase(vmName))
				{
					continue;
				}
			
				vmMor = vmNameMof;
			}
			break;
		}
		
		return vmMor;
	}

	public synchronized String getVMHardwareVersion(ManagedObjectReference vmMor) throws Exception
	{
		return (String)getProp(vmMor, "config.version");
	}

	public synchronized long getVMDiskCapacityInKB(ManagedObjectReference vmMor,int DiskDeviceKey) throws Exception
	{

		List<VirtualDevice> lvd = null;
		VirtualDevice [] vDevs = null;

		lvd = (List<VirtualDevice>) getDynamicProperty(vmMor, "config.hardware.device");
		if(lvd != null)
			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);

		// Devices are matched by key; a matching device with a backing is cast to VirtualDisk. No
		// match gives 0.
		for(VirtualDevice vdevice : vDevs)
		{
			if(vdevice.getBacking() != null)
			{
				if(vdevice.getKey() == DiskDeviceKey)
				{
					VirtualDisk vDisk = (VirtualDisk)vdevice;
					return vDisk.getCapacityInKB();
				}
			}
		}
		return 0;
	}

	public synchronized String GetDatastoreTypeFromvDisk(VirtualDisk vDisk)
	{
		ManagedObjectReference datastoreMoref = getDatastoreMorefFromvDisk(vDisk);
		String datastoreType = GetDatastoreTypeFromMoref(datastoreMoref);
		return datastoreType;
	}

	public synchronized boolean IsDiskBackedbyNFS(ManagedObjectReference vmMor,int DiskDeviceKey) throws Exception
	{
		String datastoreType = GetDiskDatasoreTypeFromDeviceKey(vmMor, DiskDeviceKey);
		// The type is compared with "NFS" ignoring case; a null type gives false.
		if (datastoreType != null && datastoreType.compareToIgnoreCase("NFS") == 0)
			return true;
		else
			return false;
	}

	public synchronized String GetDiskDatasoreTypeFromDeviceKey(ManagedObjectReference vmMor,int DiskDeviceKey) throws Exception
	{

		List<VirtualDevice> lvd = null;
		VirtualDevice [] vDevs = null;

		lvd = (List<VirtualDevice>) getDynamicProperty(vmMor, "config.hardware.device");
		if(lvd != null)
			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);

		// Same key matching as getVMDiskCapacityInKB; no match gives null.
		for(VirtualDevice vdevice : vDevs)
		{
			if(vdevice.getBacking() != null)
			{
				if(vdevice.getKey() == DiskDeviceKey)
				{
					VirtualDisk vDisk = (VirtualDisk)vdevice;
					ManagedObjectReference datastoreMoref = getDatastoreMorefFromvDisk(vDisk);
					String datastoreType = GetDatastoreTypeFromMoref(datastoreMoref);
					return datastoreType;
				}
			}
		}
		return null;
	}

	public synchronized String GetDatastoreTypeFromMoref(ManagedObjectReference dsMoref)
	{
		return getProp(dsMoref, "summary.type");
	}

	public synchronized ManagedObjectReference getDatastoreMorefFromvDisk(VirtualDisk vDisk)
	{
		// The backing is cast to a file backing, and its datastore may be null.
		VirtualDeviceFileBackingInfo vDeviceBackingInfo = (VirtualDeviceFileBackingInfo)vDisk.getBacking();
		if(vDeviceBackingInfo.getDatastore() != null)
			return vDeviceBackingInfo.getDatastore();
		return null;
	}

	public synchronized List<VirtualMachineCpuIdInfoSpec> getCPUFeatureMask(List<HostCpuIdInfo> list)
	{
		int index = 0;
		List<VirtualMachineCpuIdInfoSpec> vmCIISpec2 = null;
		try {
			if (list == null)
				return null;

			int CPUIISpecLen = list.size();
			VirtualMachineCpuIdInfoSpec vmCIISpec[] = new VirtualMachineCpuIdInfoSpec[CPUIISpecLen];
			// Each host CPUID entry becomes an ADD operation, in the same order. A null list gives
			// null; an empty list gives an empty list.
			for(HostCpuIdInfo hInfo : list)
			{
				vmCIISpec[index] = new VirtualMachineCpuIdInfoSpec();
				vmCIISpec[index].setOperation(com.vmware.vim25.ArrayUpdateOperation.ADD);
				vmCIISpec[index].setInfo(hInfo);
				index++;
			}

			if (vmCIISpec != null)
			{
				// Arrays.asList returns a fixed-size list backed by the array, so callers cannot
				// add or remove entries.
				vmCIISpec2 = Arrays.asList(vmCIISpec);
			}
		} catch (Exception e) {
			log.error("Returning NULL from getCPUFeatureMask with " + e.getMessage()); 
			return null;
		}
		return vmCIISpec2;
	}
	
	public synchronized VirtualMachineFileInfo getVMFiles(String datastoreVolume)
	{
		if(datastoreVolume == null)
			return null;

		VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
		vmfi.setVmPathName(datastoreVolume);
		// The same datastore path serves as both the VM path and the snapshot directory.
		vmfi.setSnapshotDirectory(datastoreVolume);
		return vmfi;
	}

	public synchronized VirtualMachineConfigInfo getVMConfigInfo(String vmname, String uuid) throws Exception
	{
		// The arguments are passed as (uuid, vmname). Unlike the moref overload, a VM that can't
		// be found throws instead of returning null.
		ManagedObjectReference vmMor = findVMInstUuid_vmname(uuid, vmname);

		if (vmMor == null)
		{
			log.error("Error: Unable to get VM moref for VM " +vmname);
			throw new Exception("Unable to get VM  moref for VM.");
		}

		return getVMConfigInfo(vmMor);
	}

	public synchronized VirtualMachineConfigInfo getVMConfigInfo(ManagedObjectReference moref) throws Exception
	{
		if(moref != null){
			return (VirtualMachineConfigInfo)getDynamicProperty(moref, "config");
		}
		return null;
	}


	public synchronized String getDeviceType(String deviceClassType)
	{
		String devType = null;
		int lastDotIndex = -1;

		// "com.vmware.vim25.VirtualDisk" gives "VirtualDisk"; a name without a dot is returned
		// unchanged.
		if (deviceClassType.contains("."))
		{
			lastDotIndex = deviceClassType.lastIndexOf(".");
			devType = deviceClassType.substring(lastDotIndex+1);
		}
		else
		{
			devType = deviceClassType;
		}

		return devType;
	}

	// From a DatastoreVolumePath, e.g., "[dataStore1] testVM/ testvm.vmdk",
	// return the datastore name, e.g., dataStore1
	public synchronized String getDataStoreFromPath(String vmPath)
	{
		// The first '[' and the last ']' bound the name; a path without ']' throws
		// StringIndexOutOfBoundsException.
		int beginIndex = vmPath.indexOf('[');
		int endIndex = vmPath.lastIndexOf(']');
		return vmPath.substring(beginIndex+1, endIndex);
	}

	// Format of vmPath: [datastore1] testVM/testVM_1.vmdk
	// Search in diskList and get corresponding datastore name from datastoreList
	public synchronized String getDataStoreFromMatchingPath(String vmPath, String[] diskList, String[] datastoreList)
	{
		// The two arrays are parallel: the datastore for diskList[i] is datastoreList[i]. Matching
		// ignores case and the first match wins.
		for(int i = 0; i < diskList.length; i++)
		{
			if(diskList[i].equalsIgnoreCase(vmPath))
			{
				return datastoreList[i];
			}
		}

		return null;
	}


	public synchronized VM_Info getVMBasicInfo(ManagedObjectReference vmMor,boolean getAll)throws Exception
	{
		VM_Info vminf = new VM_Info();
		List<DynamicProperty> vmPropSet;
		List<ObjectContent> objContents = null;
		List<ObjectContent> objCObjectContents = null;

		String vmxPath = null;
		String vmName = null;
		String vmUUID = null;
		String vmHostName = null;
		VirtualMachinePowerState powerState = null;
		String vmInstanceUUID=null;
		String vmEsxHost = null;
		String vmGuestOS = null; 
		ManagedObjectReference hostMor ; 
		List<DynamicProperty> vmPropSet1;
		String vmHostIP = null;

		// With getAll false, only the name and instance UUID are fetched, and only those two
		// fields are set on the result.
		if(getAll)
			objContents= getObjectProperties(null,vmMor,new String[]{"config.name","config.instanceUuid","config.guestFullName","config.uuid","config.files.vmPathName","guest.hostName","guest.ipAddress","runtime.powerState","runtime.host"});
		else
			objContents= getObjectProperties(null,vmMor,new String[]{"name","config.instanceUuid"});

		if (objContents != null && objContents.size() > 0)
		{
			ObjectContent objContent = (ObjectContent)objContents.get(0);
			vmPropSet =objContent.getPropSet();

			if (vmPropSet != null && vmPropSet.size() > 0)
			{
				for (int i = 0 ; i < vmPropSet.size();i++)
				{		
					// Property names are matched by substring and the first branch that matches
					// takes the value, so the order of these tests decides where each value lands.
					if(((DynamicProperty)vmPropSet.get(i)).getName().contains("name"))
					{
						vmName = (String)vmPropSet.get(i).getVal();
					}
					else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("config.instanceUuid"))
					{
						vmInstanceUUID = (String)vmPropSet.get(i).getVal();
					}

					else if(getAll)
					{
						if(((DynamicProperty)vmPropSet.get(i)).getName().contains("guest.hostName"))
						{
							vmHostName = (String)vmPropSet.get(i).getVal();
						}
						else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("guest.ipAddress"))
						{
							vmHostIP = (String)vmPropSet.get(i).getVal();
						}

						else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("config.uuid"))
						{
							vmUUID = (String)vmPropSet.get(i).getVal();
						}
						else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("config.guestFullName"))
						{
							vmGuestOS= (String)vmPropSet.get(i).getVal();
						}
						else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("config.files.vmPathName"))
						{
							vmxPath = (String)vmPropSet.get(i).getVal();
						}

						else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("runtime.powerState"))
						{
							powerState = (VirtualMachinePowerState)vmPropSet.get(i).getVal();
						}
						else if(((DynamicProperty)vmPropSet.get(i)).getName().contains("runtime.host"))
						{
							hostMor = (ManagedObjectReference)vmPropSet.get(i).getVal();
							if(hostMor != null)
							{
								objCObjectContents = getObjectProperties(null,hostMor,new String[]{"name"});
								if(objCObjectContents != null && objCObjectContents.size() > 0)
								{
									vmPropSet1 = objCObjectContents.get(0).getPropSet();
									// Only the first property of the host is read for its name.
									if(vmPropSet1 != null && ((DynamicProperty)vmPropSet1.get(0)).getName().contains("name"))
									{
										vmEsxHost = (String)vmPropSet1.get(0).getVal();      	   
									}
								}

							}
						}
					}
				}
				// Values that were not returned are stored as empty strings, not null.
				if(vmName != null)
					vminf.setVMName(vmName);
				else
					vminf.setVMName("");

				if(vmInstanceUUID != null)
					vminf.setvmInstanceUUID(vmInstanceUUID);
				else
					vminf.setvmInstanceUUID("");

				if(getAll)
				{
					if(vmHostName != null)
						vminf.setVMHostName(vmHostName);
					else
						vminf.setVMHostName("");

					if(vmGuestOS != null)
						vminf.setvmGuestOS(vmGuestOS);
					else
						vminf.setvmGuestOS("");

					if(vmEsxHost != null)
						vminf.setvmEsxHost(vmEsxHost);
					else
						vminf.setvmEsxHost("");

					// Only poweredOn counts as on; suspended and poweredOff both give false.
					if(powerState != null && powerState.value().equalsIgnoreCase("poweredOn"))
						vminf.setPowerState(true);
					else
						vminf.setPowerState(false);

					if(vmHostIP != null)
						vminf.setVMIP(vmHostIP);
					else
						vminf.setVMIP("");

					if(vmxPath != null)
						vminf.setVMVMX(vmxPath);
					else
						vminf.setVMVMX("");

					if(vmUUID != null)
						vminf.setVMUUID(vmUUID);
					else
						vminf.setVMUUID("");
				}

			}
			else
			{
				// An object with no properties, or no object at all, gives null rather than a
				// partly filled VM_Info.
				log.error("Returning null vminfo");
				return null;
			}
		}
		else
		{
			log.error("Returning null vminfo");
			return null;
		}
		return vminf;
	}

}
