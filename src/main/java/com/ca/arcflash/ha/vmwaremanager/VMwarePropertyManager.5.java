package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ArrayOfOptionValue;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.DistributedVirtualSwitchHostMember;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.Tag;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsStatus;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class VMwarePropertyManager extends VMwareHostConnection {

	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);

	public synchronized VM_Info getVMInfo(ManagedObjectReference vmMor)
			throws Exception {
		VM_Info vminf = new VM_Info();
		String vmxPath = null;
		String vmName = null;
		String vmUUID = null;
		String vmHostName = null;
		VirtualMachinePowerState powerState = null;
		String vmInstanceUUID = null;
		String vmEsxHost = null;
		String vmCluster = null;
		String vmGuestOS = null;
		String vmGuestOS_Real = null;
		String vmHostIP = null;
		String vmResourcePool = null;
		String firmware = null;
		int memoryMB = 0;
		int numCPU = 0;
		List<CAVirtualNICCard> networkAdapters = null;

		List<ObjectContent> objContents = getObjectProperties(
				null,
				vmMor,
				new String[] { "resourcePool", "config.name",
						"config.instanceUuid", "config.guestFullName",
						"config.uuid","config.extraConfig",
						"config.files.vmPathName", "guest.hostName",
						"guest.ipAddress", "runtime.powerState",
						"runtime.host", "config.hardware.memoryMB",
						"config.hardware", "guest.guestFullName",
						"config.hardware.numCPU" });
		if (objContents != null && objContents.size() > 0) {
			ObjectContent objContent = (ObjectContent) objContents.get(0);
			List<DynamicProperty> vmPropSet = objContent.getPropSet();
			if (vmPropSet == null || vmPropSet.size() <= 0) {
				log.error("Returning null vminfo");
				return null;
			}

			// Property names are matched with contains(), so a name that contains another must be
			// tested first: config.hardware.memoryMB and config.hardware.numCPU come before
			// config.hardware, or their Integer values would be cast to VirtualHardware. Keep that
			// order when adding branches.
			for (int i = 0; i < vmPropSet.size(); i++) {
				if (vmPropSet.get(i).getName().contains("guest.hostName")) {
					vmHostName = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName().contains("resourcePool")) {
					ManagedObjectReference resPool = (ManagedObjectReference) vmPropSet
							.get(i).getVal();
					vmResourcePool = resPool.getValue();
				} else if (vmPropSet.get(i).getName().contains("guest.ipAddress")) {
					vmHostIP = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName().contains("config.name")) {
					vmName = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.instanceUuid")) {
					vmInstanceUUID = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName().contains("config.uuid")) {
					vmUUID = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.extraConfig")) {
					
					Object obj = vmPropSet.get(i).getVal();
					if(obj != null && obj instanceof ArrayOfOptionValue)
					{
						ArrayOfOptionValue optionValues = (ArrayOfOptionValue)obj;
						Iterator optionIter = optionValues.getOptionValue().iterator();
						while(optionIter.hasNext())
						{
							OptionValue optionValue = (OptionValue) optionIter.next();
							// The first "firmware" option ends the scan; the value "efi" later
							// marks the VM as UEFI.
							if(optionValue.getKey().equals("firmware"))
							{
								firmware = optionValue.getValue().toString();
								break;
							}
						}
					}
				} else if (vmPropSet.get(i).getName()
						.contains("config.guestFullName")) {
					vmGuestOS = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("guest.guestFullName")) {
					vmGuestOS_Real = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.files.vmPathName")) {
					vmxPath = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("runtime.powerState")) {
					powerState = (VirtualMachinePowerState) vmPropSet.get(i)
							.getVal();
				} else if (vmPropSet.get(i).getName().contains("runtime.host")) {
					ManagedObjectReference hostMor = (ManagedObjectReference) vmPropSet
							.get(i).getVal();
					// Each host reference costs two more server round trips: one for the host name
					// and one for its parent.
					if (hostMor != null) {
						// get the esx host name
						List<ObjectContent> objCObjectContents = getObjectProperties(
								null, hostMor, new String[] { "name" });
						if (objCObjectContents != null
								&& objCObjectContents.size() > 0) {
							List<DynamicProperty> vmPropSet1 = objCObjectContents
									.get(0).getPropSet();
							// Only "name" was requested, so only the first property of the host is
							// read.
							if (vmPropSet1 != null
									&& vmPropSet1.get(0).getName()
											.contains("name")) {
								vmEsxHost = (String) vmPropSet1.get(0).getVal();
							}
						}

						// get the cluster name of the esx host
						ManagedObjectReference clusterMor = (ManagedObjectReference) getDynamicProperty(
								hostMor, "parent");
						// The cluster name is set only when the host's parent is a
						// ClusterComputeResource; otherwise vmCluster stays null and is stored as
						// "" below.
						if (clusterMor != null
								&& clusterMor.getType() != null) {
							if (clusterMor.getType().contains(
									"ClusterComputeResource")) {
								vmCluster = (String) getDynamicProperty(
										clusterMor, "name");
							}
							log.debug("vm host parent type: "
									+ clusterMor.getType());
						}
						
					}
				} else if (vmPropSet.get(i).getName()
						.contains("config.hardware.memoryMB")) {
					// The property is absent from the set when it is not reported, so memoryMB and
					// numCPU then stay 0.
					memoryMB = (Integer) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.hardware.numCPU")) {
					numCPU =  (Integer) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.hardware")) {
					VirtualHardware obj = (VirtualHardware) vmPropSet.get(i)
							.getVal();
					if(obj != null)
					{
						// networkAdapters stays null when config.hardware is missing or null, but
						// becomes an empty list when the hardware has no ethernet cards; callers
						// can tell the two apart.
						networkAdapters = new ArrayList<CAVirtualNICCard>();
						for (VirtualDevice vd : obj.getDevice())
						{
							if(vd instanceof VirtualEthernetCard)
							{
							  CAVirtualNICCard card = new CAVirtualNICCard();
							  card.setMacAddress(((VirtualEthernetCard)vd).getMacAddress());
							  VirtualDeviceBackingInfo backingInfo = ((VirtualEthernetCard)vd).getBacking();
							  // Only a device backing gives a network name; cards with any other
							  // backing are still added, with the name left unset.
							  if(backingInfo instanceof VirtualDeviceDeviceBackingInfo)
								  card.setNetworkName(((VirtualDeviceDeviceBackingInfo)backingInfo).getDeviceName());
							  networkAdapters.add(card);
							}
						}
					}
				}
			}
			// Update your VM_Info with the properties fetched from host
			if (vmName != null) {
				vminf.setVMName(vmName);
			} else {
				vminf.setVMName("");
			}
			if (vmResourcePool != null) {
				vminf.setVMresPool(vmResourcePool);
			} else {
				vminf.setVMresPool("");
			}
			if (vmHostName != null) {
				vminf.setVMHostName(vmHostName);
			} else {
				vminf.setVMHostName("");
			}
			if (vmInstanceUUID != null) {
				vminf.setvmInstanceUUID(vmInstanceUUID);
			} else {
				vminf.setvmInstanceUUID("");
			}

			// Use the real OS name as queried by the guest instead of reported
			// in config
			if (vmGuestOS_Real != null && !vmGuestOS_Real.isEmpty()) {
				vmGuestOS = vmGuestOS_Real;
			}
			if (vmGuestOS != null) {
				vminf.setvmGuestOS(vmGuestOS);
			} else {
				vminf.setvmGuestOS("");
			}
			if (vmEsxHost != null) {
				vminf.setvmEsxHost(vmEsxHost);
			} else {
				vminf.setvmEsxHost("");
			}
			if (vmCluster != null) {
				vminf.setVmCluster(vmCluster);
			} else {
				vminf.setVmCluster("");
			}

			// Only poweredOn counts as powered on; suspended, off or unknown all give false.
			if (powerState != null
					&& powerState.value().equalsIgnoreCase("poweredOn")) {
				vminf.setPowerState(true);
			} else {
				vminf.setPowerState(false);
			}
			if (vmHostIP != null) {
				vminf.setVMIP(vmHostIP);
			} else {
				vminf.setVMIP("");
			}
			if (vmxPath != null) {
				vminf.setVMVMX(vmxPath);
			} else {
				vminf.setVMVMX("");
			}
			if (vmUUID != null) {
				vminf.setVMUUID(vmUUID);
			} else {
				vminf.setVMUUID("");
			}
			
			if(firmware != null && firmware.equals("efi"))
			{
				vminf.setUEFI(true);
			}else{
				vminf.setUEFI(false);
			}
			
			vminf.setMemoryMB(memoryMB);
			vminf.setCpuSocketCount(numCPU);
			vminf.setNetworkAdapters(networkAdapters);
			vminf.setVmMoRef(vmMor.getValue());
			return vminf;
		}
		// Null is returned both here and when the property set is empty, never a partly filled
		// VM_Info.
		log.error("Returning null vminfo");
		return null;
	}

	/**
	 * Get the labels of the virtual network adapters of a VM.
	 * @param VMMoref of a VM
	 * @return the labels of the VM's virtual ethernet cards
	 * @throws Exception if the virtual devices or network adapters cannot be read
	 */
	public synchronized List<String> getVirtualNicLabels(ManagedObjectReference VMMoref) throws Exception {
		VirtualDevice[] vDevs = null;
		List<VirtualDevice> lvd = null;
		try {
			lvd = (List<VirtualDevice>) getDynamicProperty(
					VMMoref, "config.hardware.device");
			if (lvd == null) {
				log.debug("Failed to get virtual nic labels.");
				throw new Exception("Failed to get virtual devices.");
			}

			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (vDevs == null || vDevs.length == 0) {
			log.debug("Failed to get virtual nic labels.");
			throw new Exception("Failed to get virtual devices.");
		}
		List<String> nicLabels = new ArrayList<String>();
		try {
			// Labels follow the device order, and a card without device info adds no entry, so the
			// list can be shorter than the number of cards.
			for (VirtualDevice vDev : vDevs) {
				if (vDev instanceof VirtualEthernetCard) {
					VirtualEthernetCard tmp = (VirtualEthernetCard) vDev;
					Description desc = tmp.getDeviceInfo();
					if (desc != null) {
						nicLabels.add(desc.getLabel());
					}
				}
			}
			return nicLabels;
		} catch (Exception e) {
			throw new Exception("Failed to get network adapter.");
		}
	}

	/**
	 * Get VMTools Info from a VM.
	 * @param vmMor of a VM
	 * @return 0 - not intalled or not running
	 * 		   1 - out of date
	 * 		   2 - installed and running (up to date)
	 */
	public synchronized int getVMToolsInfo(ManagedObjectReference vmMor)
			throws Exception {
		List<ObjectContent> objContents = getObjectProperties(
				null,
				vmMor,
				new String[] { "guest.toolsStatus" });
		int retValue = 0;
		VirtualMachineToolsStatus toolStatus = null;
		
		if (objContents != null && objContents.size() > 0) {
			ObjectContent objContent = (ObjectContent) objContents.get(0);
			List<DynamicProperty> vmPropSet = objContent.getPropSet();
			if (vmPropSet != null && vmPropSet.size() > 0) {
				for (int i = 0; i < vmPropSet.size(); i++) {
					if (vmPropSet.get(i).getName().contains("guest.toolsStatus")) {
						toolStatus = (VirtualMachineToolsStatus) vmPropSet.get(i).getVal();
					}
				}
			}
		}
		// Any status other than toolsOk or toolsOld, and a missing status, gives 0.
		if (toolStatus != null) {
			if(toolStatus.value().equalsIgnoreCase("toolsOk")){
				retValue = 2;
			}
			else if(toolStatus.value().equalsIgnoreCase("toolsOld")) {
				retValue = 1;
			} else retValue = 0;
		}
		return retValue;
	}	
	
	/**
	 * 
	 * @param esxServerName
	 * @param arrayListvDSSwitchInfo
	 * @return 0 - Success
	 *         -2 esxServerName is null or empty
	 *         -3 invalid parameter for ArrayListvDSSwitchInfo
	 *         -210 unknown internal error
	 */
	public synchronized int enumeratevDSSwitchInfo(String esxServerName, ArrayList<vDSSwitchInfo> arrayListvDSSwitchInfo)
	{
		int nResult = -1;
		
		if (esxServerName == null || esxServerName.isEmpty()) 
		{
			log.error("ESX Server is not valid or null");
			return -2;
		}
		
		if (arrayListvDSSwitchInfo == null) 
		{
			log.error("enumeratevDSSwitchInfo: null ArrayList.");
			return -3;
		}

		try 
		{
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = this.getDecendentMoRefs(rootFolder, "Datacenter");
	
			// A size of zero makes the method return -210 through the catch below.
			if (dcmors.size() <= 0) 
			{
				throw new Exception("There is no datacenter for the given VC/ESX server\n");
			}
	
			for (int dcIndex=0; dcIndex<dcmors.size(); ++dcIndex)
			{
				boolean dcEnumStop = false;
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				ManagedObjectReference networfolder = (ManagedObjectReference) this.getDynamicProperty(dcmor,"networkFolder");
				List<ManagedObjectReference> networkmors = (List<ManagedObjectReference>) this.getDynamicProperty(networfolder, "childEntity");
			
				// Only direct children of the network folder are examined, and the type must equal
				// VmwareDistributedVirtualSwitch exactly.
				for (ManagedObjectReference networkmor:networkmors)
				{
					if (networkmor.getType().equals("VmwareDistributedVirtualSwitch"))
					{		
						String vDSSwitchName = (String) this.getDynamicProperty(networkmor, "name");
						String vDSSwitchUUID = (String) this.getDynamicProperty(networkmor, "uuid");
						List<DistributedVirtualSwitchHostMember> dvsHosts = (List<DistributedVirtualSwitchHostMember>) this.getDynamicProperty(networkmor, "config.host");
						
						// The host loop does not break, so a host listed twice adds the same
						// switch twice. Host names are compared case-sensitively here, unlike in
						// enumerateHostNetworks.
						for (DistributedVirtualSwitchHostMember dvsHost : dvsHosts)
						{
							String hostname = (String) this.getDynamicProperty(dvsHost.getConfig().getHost(), "name");
							
							if (hostname.equals(esxServerName))
							{
								//found our target here, stop after this datacenter
								vDSSwitchInfo vds = new vDSSwitchInfo();
								vds.setvDSSwitchName(vDSSwitchName);
								vds.setvDSSwitchUUID(vDSSwitchUUID);

								// Results are appended to the caller's list; it is never cleared.
								arrayListvDSSwitchInfo.add(vds);
								dcEnumStop = true;
							}
						}
					}
				}	
				
				// Datacenters after the first one containing the host are not searched. If no
				// datacenter matches, the method still returns 0 with nothing added.
				if (dcEnumStop)
				{
					break;
				}
			}
			
			nResult = 0;
		} 
		catch (Exception e) 
		{
			nResult = -210;
			log.error( e.getMessage() == null ? e : e.getMessage() );
		}

		return nResult;
	}	
	
	/**
	 * 
	 * @param vDSSwitchName
	 * @param arrayListvDSPortGroupInfo
	 * @return 0 - Success
	 *         -2 input vDSSwitchName is null or empty
	 *         -3 invalid input parameter arrayListvDSPortGroupInfo
	 *         -210 unknown internal error
	 */
	public synchronized int enumeratevDSPortGroupInfo(String vDSSwitchName, ArrayList<vDSPortGroupInfo> arrayListvDSPortGroupInfo)
	{
		int nResult = -1;
		
		//input parameter check
		
		if (vDSSwitchName == null || vDSSwitchName.isEmpty()) 
		{
			log.error("vDSSwitch is not valid or null");
			return -2;
		}
		
		if (arrayListvDSPortGroupInfo == null) 
		{
			log.error("enumeratevDSPortGroupInfo: null ArrayList.");
			return -3;
		}

		//start to process
		try 
		{
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = getDecendentMoRefs(rootFolder, "Datacenter");
	
			if (dcmors.size() <= 0) 
			{
				throw new Exception("There is no datacenter for the given VC/ESX server\n");
			}
			
			//enumerate the vDSSwitch
			int vDSPortGroupCnt = 0;
			
			for (int dcIndex=0; dcIndex<dcmors.size(); ++dcIndex)
			{
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				ManagedObjectReference networfolder = (ManagedObjectReference) this.getDynamicProperty(dcmor,"networkFolder");
				List<ManagedObjectReference> networkmors = (List<ManagedObjectReference>) this.getDynamicProperty(networfolder, "childEntity");
			
				for (ManagedObjectReference networkmor:networkmors)
				{
					// The name is read for every child, not only switches, so each child costs a
					// round trip.
					String vDSSwitch = (String) this.getDynamicProperty(networkmor, "name");
					
					if (networkmor.getType().equals("VmwareDistributedVirtualSwitch") && vDSSwitch.equals(vDSSwitchName))
					{		
						//found our target here
						//now enumerate the porgroup under our vDSSwitch
						List<ManagedObjectReference> DistributedVirtualPortgroups = (List<ManagedObjectReference>) this.getDynamicProperty(networkmor,
								"portgroup");
						
						for (ManagedObjectReference DistributedVirtualPortgroup: DistributedVirtualPortgroups)
						{
							//filter uplink portgroup
							List<Tag> tags = (List<Tag>) this.getDynamicProperty(DistributedVirtualPortgroup, "tag");
							
							// Port groups carrying any tag are skipped; only untagged ones are
							// listed.
							if (tags.size() <= 0)
							{
								vDSPortGroupInfo portGroup = new vDSPortGroupInfo();
								portGroup.setvDSPortGroupKey((String) this.getDynamicProperty(DistributedVirtualPortgroup, "key"));
								portGroup.setvDSPortGroupName((String) this.getDynamicProperty(DistributedVirtualPortgroup, "name"));
								arrayListvDSPortGroupInfo.add(portGroup);
								++vDSPortGroupCnt;
							}
						}
						
						// Only the first switch with this name in a datacenter is used.
						break;
					}
				}	
				
				//stop after the first datacenter that yields port groups
				if (vDSPortGroupCnt > 0)
				{
					break;
				}
			}
			
			nResult = 0;
		} 
		catch (Exception e) 
		{
			nResult = -210;
			log.error( e.getMessage() == null ? e : e.getMessage() );
		}

		return nResult;		
	}
	
	public synchronized int enumerateStandardNetworkInfo(String esxServerName,
			ArrayList<StandardNetworkInfo> arrayListStandardNetworkInfo) {
		int nResult = -1;

		if (esxServerName == null || esxServerName.isEmpty()) {
			log.error("ESX Server is not valid or null");
			return -2;
		}

		if (arrayListStandardNetworkInfo == null) {
			log.error("enumerateStandardNetworkInfo: null ArrayList.");
			return -3;
		}

		try {
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = this
					.getDecendentMoRefs(rootFolder, "Datacenter");

			if (dcmors.size() <= 0) {
				throw new Exception(
						"There is no datacenter for the given VC/ESX server\n");
			}

			for (int dcIndex = 0; dcIndex < dcmors.size(); ++dcIndex) {
				boolean dcEnumStop = false;
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				ManagedObjectReference networfolder = (ManagedObjectReference) this
						.getDynamicProperty(dcmor, "networkFolder");
				List<ManagedObjectReference> networkmors = (List<ManagedObjectReference>) this
						.getDynamicProperty(networfolder, "childEntity");

				for (ManagedObjectReference networkmor : networkmors) {
					// Only the type Network is listed here; distributed port groups do not match.
					if (networkmor.getType().equals("Network")) {
						String networkName = (String) this.getDynamicProperty(
								networkmor, "name");
						List<ManagedObjectReference> dvsHosts = (List<ManagedObjectReference>) this
								.getDynamicProperty(networkmor, "host");

						// Several matching host entries add the network several times; the
						// caller's list is appended to, not cleared.
						for (ManagedObjectReference dvsHost : dvsHosts) {
							String hostname = (String) this.getDynamicProperty(
									dvsHost, "name");

							if (hostname.equals(esxServerName)) {
								// found our target here, stop after this datacenter
								StandardNetworkInfo network = new StandardNetworkInfo();
								network.setNetworkName(networkName);

								arrayListStandardNetworkInfo.add(network);
								dcEnumStop = true;
							}
						}
					}
				}

				if (dcEnumStop) {
					break;
				}
			}

			nResult = 0;
		} catch (Exception e) {
			nResult = -210;
			log.error(e.getMessage() == null ? e : e.getMessage());
		}

		return nResult;
	}
	

	/**
	 * Get the vFlash resource free space.
	 * 
	 * @param hostMor
	 *            of a host
	 * @return :free space
	 */
	public synchronized long getHostVFlashResourceCapacity(
			ManagedObjectReference hostMor) {
		long vFlashResourceFreeSpace = 0;
		try {
					
			// A null host, a host without vFlash runtime info and a failed query all return 0, the
			// same as zero free space.
			if (hostMor != null) {
				HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo) getDynamicProperty(
						hostMor, "runtime");
				if (hostRuntimeInfo != null
						&& hostRuntimeInfo.getVFlashResourceRuntimeInfo() != null) {
					vFlashResourceFreeSpace = hostRuntimeInfo
							.getVFlashResourceRuntimeInfo().getFreeForVmCache();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage() == null ? e : e.getMessage());
		}

		return vFlashResourceFreeSpace;
	}
	
	public List<VMNetworkConfigInfo> enumerateHostNetworks(String esxHost) {
		log.debug(String.format("begin"));
		ArrayList<VMNetworkConfigInfo> vmNetworkConfigInfoList = new ArrayList<VMNetworkConfigInfo>();
		try {
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = this
					.getDecendentMoRefs(rootFolder, "Datacenter");

			// Unlike the enumerate methods above, a missing datacenter is only logged and an empty
			// list is returned.
			if (dcmors.size() <= 0) {
				log.error("There is no datacenter for the given VC/ESX server\n");
			}

			for (int dcIndex = 0; dcIndex < dcmors.size(); ++dcIndex) {
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				// The datacenter's network property is used here instead of the network folder's
				// children, so networks in nested folders are included too.
				List<ManagedObjectReference> networkMors = (List<ManagedObjectReference>) this
						.getDynamicProperty(dcmor, "network");

				for (ManagedObjectReference networkmor : networkMors) {
					boolean hostMatched = false;
					// A null or empty host name matches every network; otherwise host names are
					// compared ignoring case.
					if (esxHost == null || esxHost.isEmpty()) {
						hostMatched = true;
					} else {
						List<ManagedObjectReference> dvsHosts = (List<ManagedObjectReference>) this
								.getDynamicProperty(networkmor, "host");

						for (ManagedObjectReference dvsHost : dvsHosts) {
							String hostname = (String) this
									.getDynamicProperty(dvsHost, "name");
							if (hostname != null
									&& hostname.equalsIgnoreCase(esxHost)) {
								hostMatched = true;
								break;
							}
						}
					}

					if (!hostMatched) {
						continue;
					}

					String type = networkmor.getType();
					if (type.equals("Network")) {
						VMNetworkConfigInfo temp = new VMNetworkConfigInfo();
						temp.setDeviceName((String) this.getDynamicProperty(
								networkmor, "name"));
						vmNetworkConfigInfoList.add(temp);
					} else if (type.equals("DistributedVirtualPortgroup")) {
						VMNetworkConfigInfo temp = new VMNetworkConfigInfo();
						temp.setPortgroupName((String) this
								.getDynamicProperty(networkmor, "name"));
						temp.setPortgroupKey((String) this.getDynamicProperty(
								networkmor, "key"));

						DVPortgroupConfigInfo pgConfigInfo = (DVPortgroupConfigInfo) this
								.getDynamicProperty(networkmor, "config");
						ManagedObjectReference dVirtualSwitch = pgConfigInfo
								.getDistributedVirtualSwitch();
						temp.setSwitchName((String) this.getDynamicProperty(
								dVirtualSwitch, "name"));
						temp.setSwitchUUID((String) this.getDynamicProperty(
								dVirtualSwitch, "uuid"));

						vmNetworkConfigInfoList.add(temp);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage() == null ? e : e.getMessage());
		}
		log.debug(String.format("finish. count = %d",
				vmNetworkConfigInfoList.size()));
		return vmNetworkConfigInfoList;
	}
}
