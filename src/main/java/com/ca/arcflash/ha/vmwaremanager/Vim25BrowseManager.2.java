package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualE1000E;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineNetworkInfo;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualSriovEthernetCard;
import com.vmware.vim25.VirtualVmxnet2;
import com.vmware.vim25.VirtualVmxnet3;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager {
	
	private VMwarePropertyManager vmPropManager = null;
	
	private static Logger log = Logger.getLogger(FileManager.class);
	

	/**
	 * Builds one card per device in the VM's hardware list whose backing class name matches a
	 * known NIC type.
	 */
	public CAVirtualNICCard[] getNicObjects(String vmName ) throws  Exception
	{
		ManagedObjectReference _virtualMachine = vmPropManager.getDecendentMoRef(null,"VirtualMachine", vmName);
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(_virtualMachine, "config");
		int nicCount=0;
		List<VirtualDevice> test = vmConfigInfo.getHardware().getDevice();
		// The first pass only counts matching devices so the result array can be sized to the
		// number of NICs found.
		for(int i=0; i<vmConfigInfo.getHardware().getDevice().size(); i++)
		{
			if((test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualE1000")) ||
				(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualE1000E")) ||
				(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualPCNet32")) ||
				(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualVmxnet2")) ||
				(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualVmxnet3")) ||
				(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualSriov"))
			  )
				nicCount++;
		}
		CAVirtualNICCard nics[] = new CAVirtualNICCard[nicCount];
		VirtualEthernetCardNetworkBackingInfo virtualethBckInfo = new VirtualEthernetCardNetworkBackingInfo();
		for(int i=0; i<vmConfigInfo.getHardware().getDevice().size(); i++)
		{
			// contains("VirtualE1000") also matches names containing "VirtualE1000E", so this
			// branch is reached first for both.
			if(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualE1000"))
			{
				nics[i].setadapterType("E1000");
				nics[i].setLabel(test.get(i).getDeviceInfo().getLabel());
				VirtualE1000 nic = new VirtualE1000();
				nic = (VirtualE1000) test.get(i);
				nics[i].setAddressType(nic.getAddressType());
				virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)test.get(i).getBacking();
				nics[i].setNetworkName(virtualethBckInfo.getDeviceName());
			}
			else if(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualE1000E"))
			{
				nics[i].setadapterType("E1000E");
				nics[i].setLabel(test.get(i).getDeviceInfo().getLabel());
				VirtualE1000E nic = new VirtualE1000E();
				nic = (VirtualE1000E) test.get(i);
				nics[i].setAddressType(nic.getAddressType());
				virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)test.get(i).getBacking();
				nics[i].setNetworkName(virtualethBckInfo.getDeviceName());
			}
			else if(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualPCNet32"))
			{
				nics[i].setadapterType("Flexible");
				nics[i].setLabel(test.get(i).getDeviceInfo().getLabel());
				VirtualPCNet32 nic = new VirtualPCNet32();
				nic = (VirtualPCNet32) test.get(i);
				nics[i].setAddressType(nic.getAddressType());
				virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)test.get(i).getBacking();
				nics[i].setNetworkName(virtualethBckInfo.getDeviceName());	
			}
			else if(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualVmxnet2"))
			{
				nics[i].setadapterType("VMXNET2");
				nics[i].setLabel(test.get(i).getDeviceInfo().getLabel());
				VirtualVmxnet2 nic = new VirtualVmxnet2();
				nic = (VirtualVmxnet2) test.get(i);
				nics[i].setAddressType(nic.getAddressType());
				virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)test.get(i).getBacking();
				nics[i].setNetworkName(virtualethBckInfo.getDeviceName());
			}
			else if(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualVmxnet3"))
			{
				nics[i].setadapterType("VMXNET3");
				nics[i].setLabel(test.get(i).getDeviceInfo().getLabel());
				VirtualVmxnet3 nic = new VirtualVmxnet3();
				nic = (VirtualVmxnet3) test.get(i);
				nics[i].setAddressType(nic.getAddressType());
				virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)test.get(i).getBacking();
				nics[i].setNetworkName(virtualethBckInfo.getDeviceName());
			}
			else if(test.get(i).getBacking() != null && test.get(i).getBacking().getClass().toString().contains("VirtualSriov"))
			{
				nics[i].setadapterType("SRIOV");
				nics[i].setLabel(test.get(i).getDeviceInfo().getLabel());
				VirtualSriovEthernetCard nic = new VirtualSriovEthernetCard();
				nic = (VirtualSriovEthernetCard) test.get(i);
				nics[i].setAddressType(nic.getAddressType());
				virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)test.get(i).getBacking();
				nics[i].setNetworkName(virtualethBckInfo.getDeviceName());
			}
		}
		
		return nics;
		
	}

	/**
	 * Get the list of virtual networks configured in esx node. Takes into account all the cluster nodes if the
	 * esx node is part of cluster.  
	 * @param host information about host whose network list needs to discovered.
	 * @return list of networks matching all of the hosts in cluster or single host list 
	 * @throws Exception
	 */
	@Override
	public ArrayList<VirtualNetworkInfo> getVirtualNetworkList(ESXNode host) throws Exception
	{	

		if (host == null)
		{
			log.error("esxNode is null");
			return null;
		}
		if (host.getDataCenter() == null || host.getDataCenter() == "") 
		{
			log.error("Data center is null");
			return null;
		}
		boolean isCluster = false;
		
		if (host.getClusterName() != null && host.getClusterName() != "")
			isCluster = true;

		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null; 
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,"Datacenter");
		if (dcMors == null)
		{
    			log.error("No datacenters found." );
    			return null;
		}
		for(int i = 0; i < dcMors.size(); i++)
		{
    		// The datacenter is matched on its MoRef value, not its display name, so callers must
    		// pass the ID that getESXNodeListPerDC stores as the data center.
    		if(dcMors.get(i).getValue().contentEquals(dcName))
    		{
    			dcmor = dcMors.get(i); 
        			break;
    		}
		}
		if(dcmor == null)
		{
    		log.error("Datacenter " + dcName +" not found.");
    		return null;
		}
		ArrayList<VirtualNetworkInfo> networkInfos = null;
		ArrayList<ManagedObjectReference> hmors = null;
		ManagedObjectReference crmor = null;
		String esxName = host.getEsxName(); 
		if (isCluster)
		{
			ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
			
			// With no ESX name, every host in the cluster is used; otherwise only the named host
			// in that cluster is used.
			crmor = vmPropManager.getDecendentMoRef(hfmor,"ClusterComputeResource", host.getClusterName());
			if (esxName == null || esxName == "")
			{
				hmors = vmPropManager.getDecendentMoRefs(crmor, "HostSystem");
			}
			else
			{
				ManagedObjectReference hostmor = vmPropManager.getDecendentMoRef(crmor, "HostSystem", esxName);
				if ( hostmor != null)
				{
					hmors = new ArrayList<ManagedObjectReference>();
					hmors.add(hostmor);
				}
			}
			
		}
		else
		{
			ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
			//Get the ESX
			ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,esxName);
			if( hostmor != null)
			{
				hmors = new ArrayList<ManagedObjectReference>();
				hmors.add(hostmor);
			}
			// The compute resource comes from the host and the host folder; its config target is
			// then read for each host below.
			crmor = vmPropManager.getCRMor(hostmor, hfmor);
			
		}
		
		// Reached when the named host is not found; callers get null rather than an empty list.
		if(hmors == null)
		{
    		log.error("Host System not found");
    		return null;
		}
		
		for (ManagedObjectReference hostmor: hmors )
		{
			ConfigTarget configTarget = vmPropManager.getConfigTargetForHost(crmor, hostmor);
			List<VirtualMachineNetworkInfo> networks = configTarget.getNetwork();
			ArrayList<VirtualNetworkInfo> tempList = new ArrayList<VirtualNetworkInfo>();

			if (networks != null)
			{
				for (VirtualMachineNetworkInfo network: networks)
				{	
					// Standard networks are keyed by the network MoRef value and carry the
					// distributed flag false.
					tempList.add(new VirtualNetworkInfo(network.getName(),network.getNetwork().getNetwork().getValue(), false));
				}
			}
			List<DistributedVirtualPortgroupInfo> vdsGroups = configTarget.getDistributedVirtualPortgroup();
			if (vdsGroups != null)
			{
				for (DistributedVirtualPortgroupInfo vds: vdsGroups)
				{
					// Uplink portgroups are left out of the list.
					if (!vds.isUplinkPortgroup()) // We dont need uplink portgroups
					{
						// Distributed portgroups are shown as "name (switch)", for example "PG-A
						// (dvSwitch1)", and are keyed by portgroup key with the distributed flag
						// set to true, unlike standard networks.
						tempList.add(new VirtualNetworkInfo(String.format("%s (%s)",vds.getPortgroupName(),vds.getSwitchName()), vds.getPortgroupKey(), true));
					}
				}
			}
			// The first host's list seeds the result, so the intersection never starts from an
			// empty list.
			if (networkInfos == null)
			{
				networkInfos = tempList;
			}
			else
			{
				//Get the list of networks that matches across multiple hosts of the cluster.
				
				networkInfos.retainAll(tempList);
			}
		}
		return networkInfos;	
	}

	
	/**
	 * Returns one "OS+adapters" string per guest OS the host or cluster supports; null on missing
	 * input or an unknown datacenter.
	 */
	public ArrayList<String> getOsSupportedVirtualNetworkAdapterMap(ESXNode host) throws Exception {
				
		ArrayList<String> os_adapterList=new ArrayList<String>();

		if (host == null)
		{
			log.error("esxNode is null");
			return null;
		}
		
		if (host.getDataCenter() == null)
		{
			log.error("data center is null");
			return null;
		}
		 
		// A non-cluster lookup needs an ESX name; a cluster lookup may omit it and then spans
		// every host in the cluster.
		boolean isCluster = isESXCluster(host);
		if(isCluster != true && host.getEsxName() == null)
		{
			log.error("ESX name is null");
			return null;
			}

		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null; 
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,"Datacenter");
		if (dcMors == null)
		{
    			log.error("No datacenters found." );
    			// Unlike the other lookup failures in this method, which return null, a missing
    			// datacenter list throws.
    			throw new Exception("No datacenters found");
		}
		for(int i = 0; i < dcMors.size(); i++)
		{
    		// Same rule as above: dcName must be the datacenter MoRef value.
    		if(dcMors.get(i).getValue().contentEquals(dcName))
    		{
    			dcmor = dcMors.get(i); 
        			break;
    		}
		}
		if(dcmor == null)
		{
    		log.error("Datacenter " + dcName +" not found.");
    		return null;
		}
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		if(isCluster)
		{
			String clusterName = host.getClusterName();
			ManagedObjectReference clusterHostMor = null;
			if(clusterName != null)
				clusterHostMor = vmPropManager.getDecendentMoRef(hfmor,"ClusterComputeResource", host.getClusterName());
			else
			{
			ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,host.getEsxName());
			// With no cluster name, the cluster is taken as the parent of the named host, so the
			// ESX name must resolve in that case.
			clusterHostMor = (ManagedObjectReference) vmPropManager.getDynamicProperty(hostmor, "parent");
			
			}
			
			if(host.getEsxName() != null && host.getEsxName() != "")
			{
				ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,host.getEsxName());
    			VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(clusterHostMor, hostmor);
    			List<GuestOsDescriptor> osDescriptorList = vmConfigOption.getGuestOSDescriptor();
    			
    			for(GuestOsDescriptor osDescriptor: osDescriptorList)
    			{
    				// Each entry reads "<OS full name>+<adapter>,<adapter>", for example "Windows
    				// 10+e1000e,vmxnet3"; an OS with no supported cards yields "<name>+".
    				String os_adapter = osDescriptor.getFullName()+"+";
    				for(int i=0; i<osDescriptor.getSupportedEthernetCard().size(); i++)
    				{
    					if( i == osDescriptor.getSupportedEthernetCard().size()-1)
    						os_adapter = os_adapter + (String) osDescriptor.getSupportedEthernetCard().get(i);
    					else
    						os_adapter = os_adapter + (String) osDescriptor.getSupportedEthernetCard().get(i)+",";
    				}

					os_adapterList.add(os_adapter);
    			}
			}
			else
			{
				ArrayList<ManagedObjectReference> hmors = vmPropManager.getDecendentMoRefs(clusterHostMor, "HostSystem");
				for(int i=0; i< hmors.size(); i++)
				{
					ArrayList<String> temp_os_adapterList=new ArrayList<String>();
				
					
					VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(clusterHostMor, hmors.get(i));
	    			List<GuestOsDescriptor> osDescriptorList = vmConfigOption.getGuestOSDescriptor();
	    			
	    			for(GuestOsDescriptor osDescriptor: osDescriptorList)
	    			{
	    				String os_adapter = osDescriptor.getFullName()+"+";
	    				for(int j=0; j<osDescriptor.getSupportedEthernetCard().size(); j++)
	    				{
	    					if(j == osDescriptor.getSupportedEthernetCard().size()-1)
	    						os_adapter = os_adapter + (String) osDescriptor.getSupportedEthernetCard().get(j);
	    					else
	    						os_adapter = os_adapter + (String) osDescriptor.getSupportedEthernetCard().get(j)+",";
	    					
	    				}
		    				temp_os_adapterList.add(os_adapter);
	    				
	    					// Only the first host seeds the combined list; later hosts can only
	    					// remove entries through the retainAll below.
	    					if(i == 0)
	    					{	os_adapterList.add(os_adapter);
	    					}
	    					
	    			}
					// After each host, keep only the OS+adapter entries that every host so far
					// reports; entries are compared as whole strings, so a host listing the same
					// adapters in a different order does not match.
					os_adapterList.retainAll(temp_os_adapterList);	

				}
			}
		}
		else
		{
			ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,host.getEsxName());
			ManagedObjectReference hmor = (ManagedObjectReference) vmPropManager.getDynamicProperty(hostmor, "parent");
			VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(hmor, hostmor);
			List<GuestOsDescriptor> osDescriptorList = vmConfigOption.getGuestOSDescriptor();
			
			for(GuestOsDescriptor osDescriptor: osDescriptorList)
			{
				String os_adapter = osDescriptor.getFullName()+"+";
				for(int i=0; i<osDescriptor.getSupportedEthernetCard().size(); i++)
				{
					if(i == osDescriptor.getSupportedEthernetCard().size()-1 )
						os_adapter = os_adapter + (String) osDescriptor.getSupportedEthernetCard().get(i);
					else
					{
						os_adapter = os_adapter + (String) osDescriptor.getSupportedEthernetCard().get(i)+",";
					}
				}
				os_adapterList.add(os_adapter);
			}
		}
		
		return os_adapterList;
	}


	/**
	 * Lists every host under the datacenter as an ESXNode. Returns null, not an empty list, when
	 * the datacenter has no hosts.
	 */
	public ArrayList<ESXNode> getESXNodeListPerDC(
			ManagedObjectReference dcMoRef) throws Exception {

		ArrayList<ESXNode> result = null;
		ManagedObjectReference clusterMor = null;
		ArrayList<String> clusterList = new ArrayList<String>();
		boolean isCluster = false;
		ArrayList<ManagedObjectReference> hostmors = vmPropManager.getDecendentMoRefs(dcMoRef, "HostSystem");
		if(hostmors != null && hostmors.size()>0)
		{
			result = new ArrayList<ESXNode>();
			for(int i = 0; i < hostmors.size(); i++)
			{
				boolean skip = false;
				isCluster = false;
				String clusterName = null;
				ManagedObjectReference hostMor = null;
				hostMor = hostmors.get(i);
				// A host's parent is a ClusterComputeResource when the host is in a cluster; any
				// other parent type leaves the node marked as non-clustered.
				clusterMor = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostMor,"parent");
				if(clusterMor != null && clusterMor.getType() != null)
				{
					if(clusterMor.getType().contains("ClusterComputeResource"))
					{
						isCluster = true;
						clusterName = (String) vmPropManager.getDynamicProperty(clusterMor, "name");

						//Retreive clusternames to skip duplicate cluster names.

						if(clusterList.size() != 0)
						{
							for(String clustName : clusterList){

								if(clustName.contentEquals(clusterName))
								{
									skip = true;
									break;
								}       
							}
							if(!skip)
							{ 
								clusterList.add(clusterName);
							}
						}
						else
						{
							clusterList.add(clusterName);

						}
					}
				} 
				else {
					log.info("Vim25BrowseManager:getESXNodeListPerDC clusterMor = " + null);
				}

				String esxName = null;
				if(hostMor != null)
				{
					esxName = (String)vmPropManager.getDynamicProperty(hostMor,"name");
					// The node stores the datacenter MoRef value as its data center and the
					// display name separately; getVirtualNetworkList matches on the former.
					String dcName = dcMoRef.getValue();
					String dcDisplayName = vmPropManager.getProp(dcMoRef,"name");                        

					HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo)vmPropManager.getDynamicProperty(hostMor,"runtime");
					if(esxName != null || dcName != null)
					{
						ESXNode esxNode = new ESXNode();
						esxNode.setEsxName(esxName);
						esxNode.setEsxMoID(hostMor.getValue());
						esxNode.setDataCenter(dcName);
						esxNode.setDcDisplayName(dcDisplayName);
						esxNode.setConnectionState(hostRuntimeInfo.getConnectionState().toString());

						if(isCluster)
							esxNode.setClusterName(clusterName);
						else
						{
							// Non-clustered hosts get an empty cluster name rather than null.
							esxNode.setClusterName("");
						}
						if(skip)
							esxNode.setSkipNode(true);
						else 
							esxNode.setSkipNode(false);

						// Reset per host so the cluster state of one host does not carry over to
						// the next.
						clusterName = null;
						skip = false;
						result.add(esxNode);
					}   
				}
			}
		}
		return result;
	}
	
	

}
