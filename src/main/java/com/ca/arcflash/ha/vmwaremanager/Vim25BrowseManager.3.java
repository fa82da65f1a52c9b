package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Browses VMware inventory: looks up VMs, resource pools and VM details
 * on an ESX host.
 */
public class Vim25BrowseManager implements VMwareBrowseManager {
	
	private VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(FileManager.class);
	
	/* (non-Javadoc)
	 * @see com.ca.arcflash.ha.vmwaremanager.VMwareBrowseManager#getVMNames(com.ca.arcflash.ha.vmwaremanager.ESXNode, boolean)
	 */
	@Override
	public ArrayList<VM_Info> getVMNames(ESXNode host,boolean getAll) throws Exception {
		
		ArrayList<VM_Info> result = null;
		ManagedObjectReference dcmor = null,hfmor = null,hostmor = null,crmor = null,
				resourcePool = null;
		ArrayList<ManagedObjectReference> dcMors = null;

		if(host == null){
			log.error("esxNode is null");
			return null;
		}
		
		String esxName  = host.getEsxName();
		
		if(esxName == null){
			log.error("esxhost is null");
			return null;
		}
		
		String dcName =  host.getDataCenter();
		
		if(dcName == null){
			log.error("datacenter is null");
			return null;
		}
		
		// A null from the lookup is treated as an error, while an empty list falls through to the
		// "not found" check below.
		dcMors = this.vmPropManager.getDecendentMoRefs(null, "Datacenter");
		int i = 0;
		if(dcMors == null){
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}
		for( i=0; i<dcMors.size(); i++ ) {
			
			// Datacenters are matched by the value of their managed object reference, not their
			// display name, and the first match wins.
			if( dcMors.get(i).getValue().contentEquals(dcName) ) {
				
				dcmor = dcMors.get(i);
				
				break;
			}
		}
		
		if(dcmor == null){
			
			log.error("createVMwareVM Failed : Datacenter " + dcName + " not found.");
			
			throw new Exception("createVMwareVM Failed. Datacenter name not found");
		}
		
		hfmor = this.vmPropManager.getHostFolder(dcmor);
			
		hostmor = this.vmPropManager.getHost(hfmor, esxName);
		// When the named host is not found under the host folder, the first HostSystem in the
		// datacenter is used instead.
		if(hostmor == null){
			hostmor = this.vmPropManager.getFirstDecendentMoRef (dcmor,"HostSystem");
		}
		crmor = this.vmPropManager.getCRMor(hostmor,hfmor);
		if(crmor == null){
			log.error("Virtual Machine Creation Failed: Computer Resource not found.");
			
			throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
		}
		resourcePool = this.vmPropManager.getMoRefProp(crmor, "resourcePool");
		
		
		if(resourcePool != null){
			// VMs are gathered from every resource pool below the compute resource's root pool; a
			// VM listed by more than one pool is added once per pool.
			ArrayList<ManagedObjectReference>resPools = vmPropManager.getDecendentMoRefs(resourcePool, "ResourcePool");
			if (resPools != null){
				result = new ArrayList<VM_Info>();
				for(int index = 0; index<resPools.size(); index++){
					VM_Info vminf;
					ManagedObjectReference resPool = resPools.get(index);
					List<ManagedObjectReference> vmmors = (List<ManagedObjectReference>) vmPropManager.getDynamicProperty(resPool, "vm");
					if (vmmors != null && vmmors.size() != 0) {
		                for(int k=0;k<vmmors.size();k++){
		                	// getAll is passed through unchanged to the per-VM lookup.
		                	vminf= vmPropManager.getVMBasicInfo(vmmors.get(k),getAll);
		                				
		                	result.add(vminf);
		                }
		            }
				}
			}
			
		}
		// An empty VM list is returned as null, so callers see null both for "nothing found" and
		// for the early returns on bad input.
		if( result != null && result.size()>0)
		    return result;
		else
			return null;
		}
	@Override
	public ArrayList<ResPool_Info> getresPools(ESXNode host) throws Exception {
		ArrayList<String> result = null;
		String resPoolName = null;
		ManagedObjectReference dcmor = null,hfmor = null,hostmor = null,crmor = null,
				resourcePool = null;
		ArrayList<ManagedObjectReference> dcMors = null;
		ResPool_Info poolValue = null;
		ArrayList<ResPool_Info> poolList = null;
		if(host == null){
			log.error("esxNode is null");
			return null;
		}
		
		String esxName  = host.getEsxName();
		
		if(esxName == null){
			log.error("esxhost is null");
			return null;
		}
		
		String dcName =  host.getDataCenter();
		
		if(dcName == null){
			log.error("datacenter is null");
			return null;
		}
		
		dcMors = this.vmPropManager.getDecendentMoRefs(null, "Datacenter");
		int i = 0;
		if(dcMors == null){
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}
		for( i=0; i<dcMors.size(); i++ ) {
			
			// Datacenters are matched by the value of their managed object reference, not their
			// display name, and the first match wins.
			if( dcMors.get(i).getValue().contentEquals(dcName) ) {
				
				dcmor = dcMors.get(i);
				
				break;
			}
		}
		
		if(dcmor == null){
			
			log.error("Datacenter " + dcName + " not found.");
			
			throw new Exception("Datacenter name not found");
		}
		
		hfmor = this.vmPropManager.getHostFolder(dcmor);
			
		hostmor = this.vmPropManager.getHost(hfmor, esxName);
		// When the named host is not found under the host folder, the first HostSystem in the
		// datacenter is used instead.
		if(hostmor == null){
			hostmor = this.vmPropManager.getFirstDecendentMoRef (dcmor,"HostSystem");
		}
		crmor = this.vmPropManager.getCRMor(hostmor,hfmor);
		if(crmor == null){
			log.error("Virtual Machine Creation Failed: Computer Resource not found.");
			
			throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
		}
		resourcePool = this.vmPropManager.getMoRefProp(crmor, "resourcePool");
		
		
		if(resourcePool != null){
			ArrayList<ManagedObjectReference>resPools = vmPropManager.getDecendentMoRefs(resourcePool, "ResourcePool");
			if (resPools != null){
				result = new ArrayList<String>();
				poolList = new ArrayList<ResPool_Info>();
				for(int index = 0; index<resPools.size(); index++){
					ManagedObjectReference resPool = resPools.get(index);
					ManagedObjectReference resPool1 =null;
					ManagedObjectReference resPool2 = null;
					poolValue = new ResPool_Info();
					// The name, owner and parent are read live from the server for each pool.
					resPoolName = (String) vmPropManager.getDynamicProperty(resPool, "name");
					resPool1 = (ManagedObjectReference) vmPropManager.getDynamicProperty(resPool, "owner");
					resPool2 = (ManagedObjectReference) vmPropManager.getDynamicProperty(resPool, "parent");
					// A pool whose owner and parent have the same value is a top pool under the
					// compute resource; it is recorded as its own parent.
					if(resPool1.getValue().contentEquals(resPool2.getValue())){
						poolValue.setparentPoolMoref(resPool.getValue());
						poolValue.setpoolMoref(resPool.getValue());
						poolValue.setpoolName(resPoolName);
						
					}else{
						poolValue.setparentPoolMoref(resPool2.getValue());
						poolValue.setpoolMoref(resPool.getValue());
						poolValue.setpoolName(resPoolName);
						
					}
					poolList.add(poolValue);
					result.add(resPoolName);
					
		            
				}
			}
			
		}
		// An empty pool list is returned as null, the same as when no pools were found.
		if( poolList != null && poolList.size()>0)
		    return poolList;
		else
		 return null;
	}
	
	public ArrayList<VM_Info> getnonVCMVMNames(ESXNode host) throws Exception {
		
		ArrayList<VM_Info> result = null;
		
		ManagedObjectReference dcmor = null,vmfmor = null;
			
		ArrayList<ManagedObjectReference> dcMors = null;
		
		if(host == null){
			
			log.error("esxNode is null");
			
			return null;
		}
		
		if(host.getDataCenter() == null || host.getEsxName() == null){
			
			log.error("data center or esxhost is null");
			return null;
		}
		String dcName =  host.getDataCenter();
		
		dcMors = this.vmPropManager.getDecendentMoRefs(null, "Datacenter");
		
		int i = 0;
		
		if(dcMors == null){
			
			log.error("No datacenters found.");
			
			throw new Exception("No datacenters found");
		}
		
		for( i=0; i<dcMors.size(); i++ ) {
			
			// Datacenters are matched by the value of their managed object reference, not their
			// display name, and the first match wins.
			if( dcMors.get(i).getValue().contentEquals(dcName) ) {
				
				dcmor = dcMors.get(i);
				
				break;
			}
		}
		
		if(dcmor == null){
			
			log.error("Datacenter " + dcName + " not found.");
			
			// Unlike getVMNames and getresPools, an unknown datacenter returns null here instead
			// of throwing.
			return null;
		}
		vmfmor = this.vmPropManager.getVMFolder(dcmor);
		result=getnonVCMVMDetails(vmfmor,host.getEsxName());
		
		return result;
	}
	
	/**
	 * Collects the VMs under the given folder, descending into sub-folders,
	 * that run on the given ESX host.
	 */
	private ArrayList<VM_Info> getVMDetails(ManagedObjectReference vmfmor,String esxHost){
		ArrayList<VM_Info> result = null;
		ArrayList<VM_Info> res = null;

		short cpuCount = 0;

		boolean isEssentialLicense = false;
		try{
			List<ManagedObjectReference> vmmors = (List<ManagedObjectReference>) vmPropManager
					.getDynamicProperty(vmfmor, "childEntity");
			if(vmmors == null){
				return null;
			}
			if (esxHost != null) {
				// Socket count and license are read once per call here and copied onto every
				// matching VM; each recursive call for a sub-folder reads them again.
				cpuCount = (short) getCPUSockets(esxHost);
				isEssentialLicense = isVMwareEssentialLicense(esxHost);
			}
			if (vmmors.size() != 0) {
				result = new ArrayList<VM_Info>();
				for (int i = 0; i < vmmors.size(); i++) {
					// A child that itself has "childEntity" is treated as a folder and walked
					// recursively; anything else is treated as a VM.
					if (vmPropManager.getDynamicProperty(vmmors.get(i), "childEntity") != null) {
						res = null;
						res = getVMDetails(vmmors.get(i), esxHost);
						if (res != null) {
							result.addAll(res);
						}
					}else{
						VM_Info vminf = new VM_Info();
						ManagedObjectReference hostMor = (ManagedObjectReference) vmPropManager.getDynamicProperty(vmmors.get(i), "runtime.host");
						String esxSrver = (String) vmPropManager.getDynamicProperty(hostMor, "name");
						if(esxSrver != null){
							// Host names are compared ignoring case; a VM whose host has no name
							// is skipped.
							if(esxSrver.equalsIgnoreCase(esxHost)){
								
								VirtualMachineFileInfo vmFiles = null;
								String vmName = (String) vmPropManager.getDynamicProperty(vmmors.get(i), "name");
								String vmUUID = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
										"config.uuid");
								String hostName = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
										"guest.hostName");
								String hostIP = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
										"guest.ipAddress");
								vmFiles = (VirtualMachineFileInfo) vmPropManager.getDynamicProperty(vmmors.get(i),
										"config.files");
								String vmInstanceUUID = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
										"config.instanceUuid");
								
								String vmEsxHost = esxHost;
								
								String vmGuestOS = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
										"config.guestFullName");
								ManagedByInfo managedByInfo = (ManagedByInfo) vmPropManager.getDynamicProperty(vmmors.get(i),
										"config.managedBy");
								VirtualMachinePowerState powerState = (VirtualMachinePowerState) vmPropManager.getDynamicProperty(vmmors.get(i),
										"runtime.powerState");
								if(vmName!=null){
									vminf.setVMName(vmName);
								}else{
									// Missing string properties are stored as empty strings, so
									// callers get no nulls in these fields.
									vminf.setVMName("");
								}
								// Only the "poweredOn" state counts as on; a missing state counts
								// as off.
								if(powerState!=null && powerState.value().equalsIgnoreCase("poweredOn")){
									vminf.setPowerState(true);
								}else{
									vminf.setPowerState(false);
								}
								if(vminf!=null && hostName !=null){
									vminf.setVMHostName(hostName);
								}else{
									vminf.setVMHostName("");
								}
								if(vminf!=null && hostIP !=null){
									vminf.setVMIP(hostIP);
								}else{
									vminf.setVMIP("");
								}
								if (vmInstanceUUID != null) {
									vminf.setvmInstanceUUID(vmInstanceUUID);
								} else {
									vminf.setvmInstanceUUID("");
								}
								if (vmGuestOS != null) {
									vminf.setvmGuestOS(vmGuestOS);
								} else {
									vminf.setvmGuestOS("");
								}
								if (vmEsxHost != null) {
									vminf.setvmEsxHost(vmEsxHost);
									vminf.setCpuSocketCount(cpuCount);
									vminf.setEssentialLicense(isEssentialLicense);
								} else {
									vminf.setvmEsxHost("");
								}
								if(vminf!=null && vmFiles!=null){
									vminf.setVMVMX(vmFiles.getVmPathName());
								}else{
									vminf.setVMVMX("");
								}
								if(vminf!=null && vmUUID!=null){
									vminf.setVMUUID(vmUUID);
								}else{
									vminf.setVMUUID("");
								}
								
								// A VM counts as managed by vCloud when the extension key of its
								// managing extension contains "vCloud", case-sensitive.
								if(managedByInfo != null && managedByInfo.getExtensionKey().contains("vCloud"))
								{
									vminf.setManagedByVCloud(true);
								}
								else
								{
									vminf.setManagedByVCloud(false);
								}
								
								if(vminf!=null){
									result.add(vminf);
								}
							}
						}
						
					}

				}
			}
		}catch(Exception e){
			// Any exception ends the walk and only its message is logged; the VMs gathered before
			// the failure are still returned.
			log.error(e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Collects the VMs under the given folder that run on the given ESX host
	 * and have no "VCM" key in their extra configuration.
	 */
	private ArrayList<VM_Info> getnonVCMVMDetails(ManagedObjectReference vmfmor,String esxHost){
		ArrayList<VM_Info> result = null;
		ArrayList<VM_Info> res = null;
		
		try{
			List<ManagedObjectReference> vmmors = (List<ManagedObjectReference>) vmPropManager
					.getDynamicProperty(vmfmor, "childEntity");
			
			if(vmmors == null){
				return null;
			}
			if (vmmors.size() != 0) {
				result = new ArrayList<VM_Info>();
				for (int i = 0; i < vmmors.size(); i++) {
					if (vmPropManager.getDynamicProperty(vmmors.get(i), "childEntity") != null) {
						res = null;
						// Sub-folders are walked with getVMDetails, not this method, so VMs nested
						// below the top folder are returned without the "VCM" extra-config filter.
						res = getVMDetails(vmmors.get(i), esxHost);
						if (res != null) {
							result.addAll(res);
						}
					}else{
						VM_Info vminf = new VM_Info();
						ManagedObjectReference hostMor = (ManagedObjectReference) vmPropManager.getDynamicProperty(vmmors.get(i), "runtime.host");
						String esxSrver = (String) vmPropManager.getDynamicProperty(hostMor, "name");
						if(esxSrver != null){
							// Host names are compared ignoring case; a VM whose host has no name
							// is skipped.
							if(esxSrver.equalsIgnoreCase(esxHost)){
								boolean bFound = false;
								List<OptionValue> optionValues = (List<OptionValue>) vmPropManager.getDynamicProperty(vmmors.get(i), "config.extraConfig");
								for(int j = 0; j < optionValues.size(); j++)
								{
									// An exact, case-sensitive match on the key "VCM" marks the VM
									// as excluded; the first hit ends the scan.
									if(optionValues.get(j).getKey().contentEquals("VCM"))
									{
										bFound = true;
										break;
									}
								}
								if(!bFound)
								{
									VirtualMachineFileInfo vmFiles = null;
									String vmName = (String) vmPropManager.getDynamicProperty(vmmors.get(i), "name");
									String vmUUID = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
											"config.uuid");
									String hostName = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
											"guest.hostName");
									String hostIP = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
											"guest.ipAddress");
									vmFiles = (VirtualMachineFileInfo) vmPropManager.getDynamicProperty(vmmors.get(i),
											"config.files");
									String vmInstanceUUID = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
											"config.instanceUuid");
									
									String vmEsxHost = esxHost;
									
									String vmGuestOS = (String) vmPropManager.getDynamicProperty(vmmors.get(i),
											"config.guestFullName");
									VirtualMachinePowerState powerState = (VirtualMachinePowerState) vmPropManager.getDynamicProperty(vmmors.get(i),
											"runtime.powerState");
									if(vmName!=null){
										vminf.setVMName(vmName);
									}else{
										vminf.setVMName("");
									}
									if(powerState!=null && powerState.value().equalsIgnoreCase("poweredOn")){
										vminf.setPowerState(true);
									}else{
										vminf.setPowerState(false);
									}
									if(vminf!=null && hostName !=null){
										vminf.setVMHostName(hostName);
									}else{
										vminf.setVMHostName("");
									}
									if(vminf!=null && hostIP !=null){
										vminf.setVMIP(hostIP);
									}else{
										vminf.setVMIP("");
									}
									if (vmInstanceUUID != null) {
										vminf.setvmInstanceUUID(vmInstanceUUID);
									} else {
										vminf.setvmInstanceUUID("");
									}
									if (vmGuestOS != null) {
										vminf.setvmGuestOS(vmGuestOS);
									} else {
										vminf.setvmGuestOS("");
									}
									if (vmEsxHost != null) {
										vminf.setvmEsxHost(vmEsxHost);
										// Unlike getVMDetails, socket count and license are looked
										// up again for every matching VM.
										vminf.setCpuSocketCount(getCPUSockets(vmEsxHost));
										vminf.setEssentialLicense(isVMwareEssentialLicense(vmEsxHost));
									} else {
										vminf.setvmEsxHost("");
									}
									if(vminf!=null && vmFiles!=null){
										vminf.setVMVMX(vmFiles.getVmPathName());
									}else{
										vminf.setVMVMX("");
									}
									if(vminf!=null && vmUUID!=null){
										vminf.setVMUUID(vmUUID);
									}else{
										vminf.setVMUUID("");
									}
									if(vminf!=null){
										result.add(vminf);
									}
								}
							}
						}
					}

				}
			}
		}catch(Exception e){
			// Any exception ends the walk and only its message is logged; the VMs gathered before
			// the failure are still returned.
			log.error(e.getMessage());
		}
		
		return result;
	}
		
}
