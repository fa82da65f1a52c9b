package com.ca.arcflash.ha.vmwaremanager;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager 
{

	private VMwarePropertyManager vmPropManager = null;
	/**
	 * vmdataStore and vmFolder are static, so every instance shares them; totalVMSize only writes
	 * them while it holds the lock on its own vmPropManager.
	 */
	private static String vmdataStore = null;
	private static String vmFolder = null;
	private static Logger log = Logger.getLogger(FileManager.class);

	private static class VMStateUtil
	{
		// 0 connected, 1 disconnected, 2 orphaned, 3 inaccessible, 4 invalid or unknown
		public static int convertVMState2Int(String state) 
		{
			state =	state.toLowerCase();
			int intSate = 4;
			switch(state)
			{
			case "connected":
				intSate = 0;
				break;
			case "disconnected":
				intSate = 1;
				break;
			case "orphaned":
				intSate = 2;
				break;
			case "inaccessible":
				intSate = 3;
				break;
			case "invalid":
				intSate = 4;
				break;
			default:
				intSate = 4;
				break;
			}
			return intSate;
		}
	}


	/**
	 * Returns true only if a resource pool whose managed object id equals resPoolRef lies under
	 * the root pool of the compute resource that owns the host. Missing inputs return false, while
	 * lookup failures throw.
	 */
	public boolean checkresPool(ESXNode host, String resPoolRef) throws Exception
	{
		boolean bFound = false;
		if(host == null)
		{
			log.error("esxNode is null");
			return false;
		}
		String esxName = host.getEsxName();
		if (esxName == null)
		{
			log.error("esxhost is null");
			return false;
		}
		String dcName = host.getDataCenter();
		if (dcName == null)
		{
			log.error("datacenter is null");
			return false;
		}
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null)
		{
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}
		for(int i = 0; i < dcMors.size(); i++)
		{
			// Data centers are matched by managed object id, not by display name.
			if (dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}
		if(dcmor == null)
		{
			log.error("Datacenter " + dcName + " not found.");
			throw new Exception("Datacenter name not found");
		}
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, esxName);

		// If the named host is not under the host folder, the first HostSystem in the data center
		// is used instead.
		if(hostmor == null) 
		{
			hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, "HostSystem");
		}

		ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
		if(crmor == null)
		{
			log.error("Virtual Machine Creation Failed: Computer Resource not found.");
			throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
		}  

		ManagedObjectReference resourcePool = null;
		// Checked only after the data center and compute resource lookups, so those can still
		// throw when resPoolRef is null.
		if(resPoolRef == null)
			return false;


		resourcePool = vmPropManager.getMoRefProp(crmor, "resourcePool");
		if(resourcePool != null)
		{
			ArrayList<ManagedObjectReference> resPools = vmPropManager.getDecendentMoRefs(resourcePool, "ResourcePool");
			if(resPools!=null)
			{
				for(int index = 0; index<resPools.size();index++)
				{
					ManagedObjectReference resIndxPool = resPools.get(index);
					String trgtPool = resIndxPool.getValue();

					if(trgtPool.contentEquals(resPoolRef))
					{
						bFound = true;
						break;
					}
				}
			}
		}
		return bFound;
	}

	/**
	 * Returns the total size in bytes of the files in the VM's folder on the named datastore.
	 * Throws if the VM does not use that datastore or the search fails.
	 */
	public long totalVMSize(String vmName, String vmUUID, String vmDStore) throws Exception
	{
		// Serializes use of the shared property manager and the static fields below for callers
		// that go through the same vmPropManager instance.
		synchronized(vmPropManager)
		{
			long bRet = 0;
			ManagedObjectReference dsMor = null;

			ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
			List<ManagedObjectReference> datastores = 
					(List<ManagedObjectReference>)vmPropManager.getDynamicProperty(vmMor, "datastore");

			for(int i = 0; i<datastores.size(); i++)
			{
				String dataStoreName = vmPropManager.getProp(datastores.get(i),"name");
				// The datastore is matched by its display name.
				if(dataStoreName.contentEquals(vmDStore))
				{
					dsMor = datastores.get(i);
					break;
				}
			}

			if(dsMor == null)
			{
				log.error("Unable to search any files in the VM folder.");
				throw new Exception("Unable to search any files in the VM folder.");
			}
			vmdataStore = vmPropManager.getDataStoreinBracket(vmDStore);


			VirtualMachineConfigInfo vmConfigInfo = 
					(VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(vmMor, "config");

			VirtualMachineFileInfo files = vmConfigInfo.getFiles();
			String vmxPath = files.getVmPathName();

			// vmPathName has the form "[datastore] folder/file.vmx"; skipping "]" and the
			// following space and cutting at the last "/" leaves the folder. Example: "[ds1]
			// myvm/myvm.vmx" gives "myvm", then "[ds1] myvm/" once the bracketed datastore is
			// prefixed. A path with no "/" after the bracket makes substring throw.
			vmFolder = vmxPath.substring(vmxPath.indexOf("]")+2,vmxPath.lastIndexOf("/"));
			vmFolder = vmdataStore + " " + vmFolder + "/";
			ManagedObjectReference DSBrowser = vmPropManager.getMoRefProp(dsMor, "browser");
			HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
			FileQueryFlags flags = new FileQueryFlags();
			flags.setFileSize(true);
			flags.setFileType(true);
			flags.setFileOwner(true);
			flags.setModification(true);
			searchSpec.setDetails(flags);
			// The datastore search runs as a task; its result can only be read after getTaskInfo
			// reports success.
			ManagedObjectReference taskmor = vmPropManager._service.searchDatastoreTask(DSBrowser, vmFolder, searchSpec);

			boolean result = vmPropManager.getTaskInfo(taskmor);
			if (!result) {
				log.error("Unable to search any files in the VM folder."); 
				throw new Exception("Unable to search any files in the VM folder.");
			}


			HostDatastoreBrowserSearchResults searchResult = 
					(HostDatastoreBrowserSearchResults) vmPropManager.getDynamicProperty(taskmor, "info.result");



			if (searchResult==null) {
				log.error("Unable to search any files in the VM folder."); 
				throw new Exception("Unable to search any files in the VM folder.");
			}
			List<FileInfo> fileInfo = searchResult.getFile();
			// Only the file entries returned by the search are summed, as a byte total from the
			// FileQueryFlags size detail; an empty folder yields 0.
			for(FileInfo fileInfo2 : fileInfo)
			{
				bRet = bRet + fileInfo2.getFileSize();
				
			}
			return bRet;
		}
	}

	/**
	 * Returns null rather than throwing when the data center is not found, unlike checkresPool.
	 */
	public ESXDNSConfig getESXDNSConfig(ESXNode host) throws Exception
	{
		if(host == null)
		{
			log.error("esxNode is null");
			return null;
		}

		if (host.getDataCenter() == null || host.getEsxName() == null)
		{
			log.error("data center or esxhost is null");
			return null;
		}
		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null)
		{
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}
		for(int i = 0; i < dcMors.size(); i++)
		{
			if (dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}
		if(dcmor == null)
		{
			log.error("Datacenter " + dcName + " not found.");
			return null;
		}
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		return getESXDnsConfig(hostmor);
	}


	/**
	 * Fills info with a VM_Info; errors are logged and leave info unchanged. cpuMap and licenseMap
	 * cache per-host lookups across calls, so each host is queried once.
	 */
	private void setVMInfo(VMwareInfrastructureEntityInfo info, HashMap<String, Integer> cpuMap, HashMap<String, Boolean> licenseMap)
	{
		if (info == null || info.getMor() == null)
		{
			return;
		}

		try
		{
			VM_Info vminf = new VM_Info();
			String vmName = null;
			
			String vmUUID = null;
			String hostName =  null;
			String hostIP = null; 
			VirtualMachineFileInfo vmFiles = null;
			VirtualMachinePowerState powerState = null;

			vmName = (String)vmPropManager.getDynamicProperty(info.getMor(), "name");
			vmUUID = (String)vmPropManager.getDynamicProperty(info.getMor(), "config.uuid");
			hostName =  (String)vmPropManager.getDynamicProperty(info.getMor(), "guest.hostName");
			hostIP = (String)vmPropManager.getDynamicProperty(info.getMor(), "guest.ipAddress");		
			vmFiles = (VirtualMachineFileInfo)vmPropManager.getDynamicProperty(info.getMor(), "config.files");

			String vmInstanceUUID = (String)vmPropManager.getDynamicProperty(info.getMor(), "config.instanceUuid");
			String vmGuestOS = (String)vmPropManager.getDynamicProperty(info.getMor(), "config.guestFullName"); 
			String vmGuestOS_Real = (String) vmPropManager.getDynamicProperty(info.getMor(), "guest.guestFullName");

			// The guest tools' OS name is preferred over the configured one when it is present.
			if (vmGuestOS_Real != null && !vmGuestOS_Real.isEmpty())
			{
				vmGuestOS = vmGuestOS_Real;
			}

			powerState = (VirtualMachinePowerState)vmPropManager.getDynamicProperty(info.getMor(), "runtime.powerState");
			ManagedObjectReference esxHost = (ManagedObjectReference)vmPropManager.getDynamicProperty(info.getMor(), "runtime.host");
			VirtualMachineConnectionState connectionState = (VirtualMachineConnectionState)vmPropManager.getDynamicProperty(info.getMor(), "runtime.connectionState");
			ManagedByInfo managedByInfo =  (ManagedByInfo)vmPropManager.getDynamicProperty(info.getMor(), "config.managedBy");

			String esxHostName = "";
			if (esxHost != null)
			{
				esxHostName = (String)vmPropManager.getDynamicProperty(esxHost, "name");
			}

			if (vmName != null)
			{
				vminf.setVMName(vmName);
			}
			else
			{
				vminf.setVMName("");
			}

	

			if(esxHostName != null && !esxHostName.isEmpty())
			{
				if (!cpuMap.containsKey(esxHostName))
				{			  
					cpuMap.put(esxHostName, getCPUSockets(esxHostName));
				}

				if (!licenseMap.containsKey(esxHostName))
				{
					licenseMap.put(esxHostName, isVMwareEssentialLicense(esxHostName));
				}


				vminf.setCpuSocketCount(cpuMap.get(esxHostName));
				vminf.setEssentialLicense(licenseMap.get(esxHostName));
			}

			if(powerState != null && powerState.value().equalsIgnoreCase("poweredOn"))
			{
				vminf.setPowerState(true);
			}
			else
			{
				vminf.setPowerState(false);
			}

			if(vminf != null && hostName != null)
			{
				vminf.setVMHostName(hostName);
			}
			else
			{
				vminf.setVMHostName("");
			}

			if(vminf != null && hostIP != null)
			{
				vminf.setVMIP(hostIP);
			}
			else
			{
				vminf.setVMIP("");
			}

			if(vmInstanceUUID != null)
			{
				vminf.setvmInstanceUUID(vmInstanceUUID);
			}
			else
			{
				vminf.setvmInstanceUUID("");
			}

			if(vmGuestOS != null)
			{
				vminf.setvmGuestOS(vmGuestOS);
			}
			else
			{
				vminf.setvmGuestOS("");
			}

			vminf.setvmEsxHost(esxHostName);

			if(vminf != null && vmFiles != null)
			{
				vminf.setVMVMX(vmFiles.getVmPathName());
			}
			else
			{
				vminf.setVMVMX("");
			}

			if(vminf != null && vmUUID != null)
			{
				vminf.setVMUUID(vmUUID);
			}
			else
			{
				vminf.setVMUUID("");
			}

			// If the connection state is unknown, the VM_Info connection state is left at its
			// default.
			if(connectionState != null && connectionState.toString() != null)
			{
				vminf.setConnectionState(VMStateUtil.convertVMState2Int(connectionState.toString()));
			}

			// A VM counts as vCloud-managed when the managing extension key contains "vCloud",
			// case-sensitive.
			if(managedByInfo != null && managedByInfo.getExtensionKey().contains("vCloud"))
			{
				vminf.setManagedByVCloud(true);
			}
			else
			{
				vminf.setManagedByVCloud(false);

			}
			info.setVmInfo(vminf);
		}
		catch (Exception e )
		{
			log.error("setVMInfo error", e);
		}

		return;
	}


	public  VMwareInfrastructureEntityInfo RemoveUselessNode(VMwareInfrastructureEntityInfo current)
	{
		VMwareInfrastructureEntityInfo root = current;

		if(current == null || current.getChildren().size() == 0 )
		{

			return current;
		}

		// Iterates over a clone because the loop adds to and removes from the parent's child list
		// while recursing.
		ArrayList<VMwareInfrastructureEntityInfo> tempList = (ArrayList<VMwareInfrastructureEntityInfo>)current.getChildren().clone();

		for (VMwareInfrastructureEntityInfo currentChild : tempList)
		{
			// When the current node is a standalone ComputeResource with a parent, each child is
			// moved up to that parent and the ComputeResource node is dropped from the parent's
			// children, so the host appears directly under it.
			if(current.getType()!=null && current.getType().equalsIgnoreCase("ComputeResource") && current.getParent()!=null )
			{
				currentChild.setParent(current.getParent());
				current.getParent().AddChildren(currentChild);
				current.getParent().getChildren().remove(current);
			}

			RemoveUselessNode(currentChild);
		}
		return root;


	}

	public VMwareInfrastructureEntityInfo FlattenClusterView(VMwareInfrastructureEntityInfo current)
	{

		VMwareInfrastructureEntityInfo root = current;

		if(current == null || current.getChildren().size() == 0)
		{
			return current;
		}

		// Iterates over clones so grandchildren can be moved while the lists are being walked.
		ArrayList<VMwareInfrastructureEntityInfo> tempList = (ArrayList<VMwareInfrastructureEntityInfo>)current.getChildren().clone();

		for( VMwareInfrastructureEntityInfo currentChild: tempList)
		{

			// Inside a cluster, each child's own children are lifted to sit directly under the
			// cluster and are reparented to it.
			if( current.getType()!=null && current.getType().equalsIgnoreCase("ClusterComputeResource")&&current.getParent()!=null && currentChild.getChildren()!=null)
			{
				ArrayList<VMwareInfrastructureEntityInfo> tempChildList= (ArrayList<VMwareInfrastructureEntityInfo>)currentChild.getChildren().clone();

				for ( VMwareInfrastructureEntityInfo grandChild: tempChildList)
				{
					current.AddChildren(grandChild);
					grandChild.setParent(current);
					currentChild.getChildren().remove(grandChild);
				}


			}

			FlattenClusterView(currentChild);
		}

		return root;
	}

	public void RemoveDuplicateVMfromCluster(VMwareInfrastructureEntityInfo root)
	{
		VMwareInfrastructureEntityInfo current = root;

		if(current == null || root.getChildren().size() == 0)
		{
			return;
		}

		// Children of a cluster are deduplicated by name; the first child seen with a name is
		// kept. Order is not kept, since HashMap.values() has no defined order.
		if(current.getType()!=null && current.getType().equalsIgnoreCase("ClusterComputeResource") )
		{

			HashMap<String, VMwareInfrastructureEntityInfo> map = new HashMap<String, VMwareInfrastructureEntityInfo>();
			for( VMwareInfrastructureEntityInfo child :  current.getChildren())
			{
				if (map.containsKey(child.getName()) == false)
					map.put(child.getName(), child);
			}
			current.getChildren().clear();
			current.getChildren().addAll(map.values());
		}

		// Recurses into every child, so the dedup applies to clusters at any depth.
		for( VMwareInfrastructureEntityInfo child :  current.getChildren())
		{
			RemoveDuplicateVMfromCluster(child);
		}

	}


	// remove disconnected hosts from the list
	// case 1: remove a host that is disconnected
	// case 2: remove a compute resource whose hosts are all disconnected
	private ArrayList<ManagedObjectReference> RemoveDisconnectedHosts(ArrayList<ManagedObjectReference> refs)
	{
		if (refs == null || refs.isEmpty())
		{
			return refs;
		}

		ArrayList<ManagedObjectReference> disconnectedNames = new ArrayList<ManagedObjectReference>();

		try
		{
			for (ManagedObjectReference singleName : refs)
			{
				if (singleName == null)
					continue;
				String type = singleName.getType();
				if ("HostSystem".equalsIgnoreCase(type))
				{
					HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo) vmPropManager.getDynamicProperty(singleName, "runtime");
					if (hostRuntimeInfo == null)
					{
						continue;
					}
					HostSystemConnectionState state = hostRuntimeInfo.getConnectionState();
					if( state == null)
						continue;

					// Matching is done on the enum's text, ignoring case.
					if (0 == state.toString().compareToIgnoreCase("DISCONNECTED"))
					{
						disconnectedNames.add( singleName);
					}
				}
				else if ("ComputeResource".equalsIgnoreCase(type))
				{
					ArrayList<ManagedObjectReference> hostRefs = (ArrayList<ManagedObjectReference>) vmPropManager.getDynamicProperty(singleName, "host");
					if (hostRefs == null|| hostRefs.isEmpty())
					{
						continue;
					}

					// Counting stops at the first host that is connected or whose runtime or state
					// cannot be read, so the compute resource is removed only when every one of
					// its hosts reads as disconnected.
					int disconnectedCount = 0;
					for (ManagedObjectReference hostRef : hostRefs)
					{
						HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo) vmPropManager.getDynamicProperty(hostRef, "runtime");

						if (hostRuntimeInfo == null)
						{
							break;
						}

						HostSystemConnectionState state = hostRuntimeInfo.getConnectionState();
						if (state == null)
							break;

						if (0 == state.toString().compareToIgnoreCase("DISCONNECTED"))
						{
							disconnectedCount++;
						}
						else
						{
							break;
						}
					}

					// A compute resource with no hosts was skipped above and is kept.
					if (disconnectedCount == hostRefs.size())
					{
						disconnectedNames.add( singleName);
					}
				}
			}

			// On an exception part way through, nothing is removed and the list comes back
			// unchanged.
			refs.removeAll(disconnectedNames);
		}
		catch (Exception e)
		{
			log.warn(e.getMessage());
			log.warn(e.getStackTrace());
		}

		return refs;
	}
}
