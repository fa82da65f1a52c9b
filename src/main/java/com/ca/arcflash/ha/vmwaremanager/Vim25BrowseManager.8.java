package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFileSystemVolumeInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostPlugStoreTopologyPath;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager
{
	private VMwarePropertyManager vmPropManager =null;
	private static Logger log = Logger.getLogger(FileManager.class);
	
	
	/**
	 * Converts one host mount into its VMMR form. The inner mount and volume objects are always
	 * attached, left empty when the source part is null.
	 */
	private VMMRHostFileSystemMountInfo HostFileSystemMountInfo2VMMRHostFileSystemMountInfo(HostFileSystemMountInfo mount)
	{
		VMMRHostFileSystemMountInfo vmrMount = new VMMRHostFileSystemMountInfo();
		VMMRHostFileSystemMountInfo.MountInfo     innerMount = vmrMount.new MountInfo();
		VMMRHostFileSystemMountInfo.Volume innerVolume = vmrMount.new Volume();
		
		vmrMount.setvStorageSupport(mount.getVStorageSupport());
		HostMountInfo mountInfo = mount.getMountInfo();
		if (null != mountInfo)
		{
			innerMount.setAccessMode(mountInfo.getAccessMode());
			innerMount.setMounted(mountInfo.isMounted());
			innerMount.setPath(mountInfo.getPath());
		}
		
		HostFileSystemVolume fsVolume = mount.getVolume();
		if (null != fsVolume)
		{
			innerVolume.setName(fsVolume.getName());
			innerVolume.setType(fsVolume.getType());
		}
		
		vmrMount.setMountInfo(innerMount);
		vmrMount.setVolume(innerVolume);
		
		return vmrMount;
	}
	
	/**
	 * Returns mount info for every volume when name is null or empty, otherwise at most the first
	 * volume whose name matches ignoring case. Returns null when hostMor, config, volume info or
	 * mount list is missing, and an empty list when nothing matches.
	 */
	private ArrayList<VMMRHostFileSystemMountInfo> getHostFileSystemMountInfo(ManagedObjectReference hostMor, String name) throws Exception
	{
		if(hostMor == null)
			return null;
		
		boolean isGetAll = false;
		
		if (null == name || name.isEmpty())
			isGetAll = true;
		
		HostConfigInfo config = (HostConfigInfo)vmPropManager.getDynamicProperty(hostMor, "config");
		
		if (null == config)
		{
			log.error("Failed to get the host config");
			return null;
		}
		
		HostFileSystemVolumeInfo fsVolumeInfo = config.getFileSystemVolume();
		if (null == fsVolumeInfo)
		{
			log.error("Failed to get HostFileSystemVolumeInfo");
			return null;
		}
		
		List<HostFileSystemMountInfo> mountInfo = fsVolumeInfo.getMountInfo();
		if (null == mountInfo)
		{
			log.error("Failed to get HostFileSystemMountInfo");
			return null;
		}
		
		ArrayList<VMMRHostFileSystemMountInfo> vmrMountInfo = new ArrayList<VMMRHostFileSystemMountInfo>();
		
		for(HostFileSystemMountInfo mount : mountInfo)
		{
			if (isGetAll)
			{
				vmrMountInfo.add(HostFileSystemMountInfo2VMMRHostFileSystemMountInfo(mount));
				continue;
			}
			else
			{
				// Unlike the conversion helper, this path does not guard against a mount with no
				// volume.
				if (name.equalsIgnoreCase(mount.getVolume().getName()))
				{
					vmrMountInfo.add(HostFileSystemMountInfo2VMMRHostFileSystemMountInfo(mount));
					break;
				}
			}
		}
		
		return vmrMountInfo;
	}

	/**
	 * Builds storage details for the datastore whose name matches exactly, case-sensitively. VMFS
	 * datastores go through disk, topology path, SCSI interface and HBA lookups, and any missing
	 * link returns null. NFS and vvol datastores get a reduced config, any other type returns
	 * null, and an unmatched name also returns null.
	 */
	private DatastoreConfig getDataStoreDetails(	ManagedObjectReference hostMor,
			 										String dataStoreName) throws Exception
	{
		if(hostMor == null)
			return null;
		

		DatastoreConfig dsConfig = null;
		// Get Datastore Details
		List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor, "datastore");
		if(datastores.size()==0)
		{
			log.error("Datastore size of ds " + dataStoreName+ " is set to null.");
			return null;
		}
		else
		{
			for(int i=0;i<datastores.size();i++)
			{
				String dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i), "name");
				if(dsName!=null && dsName.contentEquals(dataStoreName))
				{
					DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
					log.error("Data store " + dataStoreName +" is of type " + dsSummary.getType());
					// VMFS and vvol types are compared ignoring case, while NFS is matched with
					// contains, so any type containing "NFS" takes that branch.
					if(dsSummary.getType().equalsIgnoreCase("VMFS"))
					{
						VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i), "info");
						if(dsInfo!=null)
						{
							// GUID
							HostVmfsVolume hvmfsVol = dsInfo.getVmfs();
							if(hvmfsVol!=null)
							{
								dsConfig = new DatastoreConfig();
								dsConfig.setDsType(dsSummary.getType());
								dsConfig.setDataStoreName(dsSummary.getName());
								dsConfig.setDsGUID(hvmfsVol.getUuid());
								
								// Partition
								List<HostScsiDiskPartition> scsidiskPart = hvmfsVol.getExtent();
								
								// CanonicalName
								if(scsidiskPart != null)
								{
									// Only the first extent's disk name is used; a datastore
									// spanning several extents is resolved through its first disk
									// alone.
									dsConfig.setDiskName(scsidiskPart.get(0).getDiskName());
								}
								
								HostConfigInfo configInfo = (HostConfigInfo)vmPropManager.getDynamicProperty(hostMor, "config");
							    
							    List<ScsiLun> luns =  configInfo.getStorageDevice().getScsiLun();
							    String scsiDiskKey = null; 
								for (int j=0; j < luns.size(); j++)
							    {
							    	// Only LUNs whose class name contains "HostScsiDisk" are cast,
							    	// so other LUN kinds are skipped rather than failing the cast.
							    	if((luns.get(j)).getClass().getCanonicalName().indexOf("HostScsiDisk")!=-1)
							    	{
								    	HostScsiDisk scsiDisk = (HostScsiDisk) luns.get(j);
								    	
								    	if(scsiDisk.getCanonicalName().contentEquals(dsConfig.getDiskName()))
								    	{
								    		dsConfig.setVendorName(scsiDisk.getVendor());
								    		scsiDiskKey = scsiDisk.getKey();
								    		break;
								    	}
							    	}
							    }
								
								if(scsiDiskKey!=null)
								{
									// LUN Number & Target Number
									int TargetNumber = 0;
									List<HostPlugStoreTopologyPath> path = configInfo.getStorageDevice().getPlugStoreTopology().getPath();
									// Map the SCSI disk key to its plug store topology device key
									String scsiDiskKeyTopology = scsiDiskKey.replace("ScsiDisk", "PlugStoreTopology.Device");
									
								    String adapter = null; 
								    
									for (int j=0; j < path.size(); j++)
								    {
								        String scsiDisk = path.get(j).getDevice();
								        if(scsiDisk!=null && scsiDisk.contentEquals(scsiDiskKeyTopology))
								        {
											adapter = path.get(j).getAdapter();
											dsConfig.setLunNumber(path.get(j).getLunNumber());
											TargetNumber = path.get(j).getTargetNumber();
											break;
								        }
								    }
									
									if(adapter!=null)
									{
										List<HostScsiTopologyInterface> scsiTopologyIntf = configInfo.getStorageDevice().getScsiTopology().getAdapter();
										// Rewrites the adapter key into its SCSI topology
										// interface key by swapping the
										// "PlugStoreTopology.Adapter" segment; the same adapter
										// key is rewritten again below into the host bus adapter
										// key.
										String adapterScsiTopology = adapter.replace("PlugStoreTopology.Adapter", "ScsiTopology.Interface");
										
										boolean isTargetSCSIInterface = false;
								    	HostInternetScsiTargetTransport  transport=null;
								    	
								    	for (int j=0; j < scsiTopologyIntf.size(); j++)
									    {
								    		isTargetSCSIInterface = scsiTopologyIntf.get(j).getKey().contentEquals(adapterScsiTopology);
								    		if(isTargetSCSIInterface)
								    		{
								    			List<HostScsiTopologyTarget>  target =	scsiTopologyIntf.get(j).getTarget();
								    			for (int k=0; k < target.size(); k++)
								    			{
								    				boolean isInternetScsiTargetTransport = target.get(k).getTransport().getClass().getCanonicalName().indexOf("HostInternetScsiTargetTransport")!=-1;

								    				// A target counts only when its transport is iSCSI
								    				// and its target number equals the one taken from
								    				// the topology path; otherwise external storage
								    				// stays unset.
								    				if((isInternetScsiTargetTransport) && target.get(k).getTarget()== TargetNumber)
								    				{
								    					transport = (HostInternetScsiTargetTransport)target.get(k).getTransport();
								    					if((transport.getAddress()!=null) )
								    					{
								    						// Keeps only the host part of the first target
								    						// address, the text before its first ':'; with no
								    						// ':' present, indexOf gives -1 and substring
								    						// throws.
								    						dsConfig.setSrvAddress(transport.getAddress().get(0).substring(0, transport.getAddress().get(0).indexOf(':')));
								    						dsConfig.setExternalStorage(true);
								    						
								    						log.error("Data store " + dsConfig.dataStoreName +" is marked as external storage.");
								    					}
								    					else
								    					{
								    						log.error("Data store " + dsConfig.dataStoreName +" is marked as internal storage.");
								    						dsConfig.setExternalStorage(false);
								    					}
								    					break;
								    				}
								    			}
								    			// Stops after the first interface whose key matches,
								    			// whether or not one of its targets matched.
								    			break;
								    		}
									    }
								    	
										List<HostHostBusAdapter> hostBusAdapter = configInfo.getStorageDevice().getHostBusAdapter();
										// Reuses the variable for the host bus adapter key; the
										// matched adapter is cast to the iSCSI HBA type, so a key
										// match against any other HBA type throws
										// ClassCastException.
										adapterScsiTopology = adapter.replace("PlugStoreTopology.Adapter", "InternetScsiHba");
										for (int j=0; j < hostBusAdapter.size(); j++)
									    {
									    		if((hostBusAdapter.get(j)).getKey().contentEquals(adapterScsiTopology))
									    		{
									    			HostInternetScsiHba hbaDetails = (HostInternetScsiHba)hostBusAdapter.get(j);
									    			dsConfig.setWwnID(hbaDetails.getIScsiName());
									    			break;
									    		}
									    }

									}
									else
									{
										log.error("adapter is not valid for Data store " + dataStoreName);
										return null;
									}
								}
								else
								{
									log.error("scsidiskKey is not valid for Data store " + dataStoreName);
									return null;
								}
							}
							else
							{
								log.error("hvmfsVol is not valid for Data store " + dataStoreName);
								return null;
							}	
						}
						else
						{
							log.error("dsInfo is not valid for Data store " + dataStoreName);
							return null;
						}
					}
					else if(dsSummary.getType().contains("NFS"))
					{
						dsConfig = new DatastoreConfig();
						dsConfig.setDsType(dsSummary.getType());
						dsConfig.setDataStoreName(dsSummary.getName());
						dsConfig.setExternalStorage(true);
						log.error("Data store " + dataStoreName +" is marked as external storage.");
						
						NasDatastoreInfo dsInfo = (NasDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i), "info");
						if(dsInfo!=null)
						{
							HostNasVolume nasVolume = dsInfo.getNas();
							dsConfig.setSrvAddress (nasVolume.getRemoteHost());
							dsConfig.setWwnID(nasVolume.getRemotePath());
						}
					}
					else if(dsSummary.getType().equalsIgnoreCase("vvol"))
					{
						dsConfig = new DatastoreConfig();
						dsConfig.setDsType(dsSummary.getType());
						dsConfig.setDataStoreName(dsSummary.getName());
						dsConfig.setExternalStorage(false);
						log.error("Data store " + dataStoreName +" is vvol storage.");
					}
					else
					{
						log.error("Data store " + dataStoreName + " is marked as internal storage.");
						return null;
					}
					// Stops at the first datastore whose name matches, so a later datastore with
					// the same name is never examined.
					break;
				}
			}
		}
		
		return dsConfig;
	}
	
	/**
	 * Rescans all HBAs of one ESX host found by datacenter and host name. Null input or an unknown
	 * datacenter only logs and returns; a missing datacenter list throws, while rescan failures
	 * are logged and swallowed.
	 */
	public void rescanAllHBA(ESXNode host) throws Exception
	{
		if(host == null) {
			log.error("esxNode is null");
			return;
		}
		if(host.getDataCenter()==null || host.getEsxName() ==null)
		{
			log.error("data center or esxhost is null");
			return;
		}
		
		String dcName = host.getDataCenter();
		
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");
        }
		for(int i=0;i<dcMors.size();i++)
		{
			// The datacenter is matched against the managed object reference value, not a display
			// name, and the comparison is case-sensitive.
			if(dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}
		if(dcmor == null)
		{
			log.error("Datacenter " + dcName+ " not found.");
			return;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(hostmor, "configManager");
		
		ManagedObjectReference storageSystem = configManager.getStorageSystem();
		
		try {
			vmPropManager.getServiceInstance().rescanAllHba(storageSystem);
		} catch (Exception e) {
			log.error("Exception occured while rescanning ESX  "+host.getEsxName()+". Exception is "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Same datacenter lookup as rescanAllHBA, but rescans every host in the datacenter's host
	 * folder. A failure on one host is logged and the loop carries on with the rest.
	 */
	public void rescanHBAForAllESX(ESXNode host) throws Exception 
	{
		if(host == null) 
		{
			log.error("esxNode is null");
			return;
		}
		if(host.getDataCenter()==null || host.getEsxName() ==null)
		{
			log.error("data center or esxhost is null");
			return;
		}
		
		String dcName = host.getDataCenter();
		
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");
        }
		for(int i=0;i<dcMors.size();i++)
		{
			if(dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}
		if(dcmor == null)
		{
			log.error("Datacenter " + dcName+ " not found.");
			return;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ArrayList<ManagedObjectReference> hostmor = vmPropManager.getHosts(hfmor);
		
		for (ManagedObjectReference objMor : hostmor) 
		{
			HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(objMor, "configManager");
			
			ManagedObjectReference storageSystem = configManager.getStorageSystem();
			
			try {
				vmPropManager.getServiceInstance().rescanAllHba(storageSystem);
			} catch (Exception e) {
				log.error("Exception occured while rescanning ESX with reference "+objMor.getValue()+". Exception is "+e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Resignatures the unresolved VMFS volume whose first extent has the given VMFS UUID, then
	 * refreshes storage on every host in the datacenter. Returns the new datastore name, or null
	 * when inputs, the datacenter, the device path or the task fail.
	 */
	public String addCloneDataStore(	ESXNode host,
										String DSGuid) throws Exception
	{
		if(host == null)
		{
			log.error("esxNode is null");
			return null;
		}
		
		if(host.getDataCenter()==null || host.getEsxName() ==null)
		{
			log.error("data center or esxhost is null");
			return null;
		}
		
		String dcName = host.getDataCenter();
		
		ManagedObjectReference dcmor = null;
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");
        }
		for(int i=0;i<dcMors.size();i++)
		{
			if(dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}
		if(dcmor == null)
		{
			log.error("Datacenter " + dcName+ " not found.");
			return null;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(hostmor, "configManager");
		
		ManagedObjectReference HostDatastoreSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor, "configManager.datastoreSystem");
		
		String devicePath = null;
		
		List<HostUnresolvedVmfsVolume> unResolvedVolumes = vmPropManager.getServiceInstance().queryUnresolvedVmfsVolumes(HostDatastoreSystemRef);
		log.error("Unresolve volume size for DSGuid " + DSGuid + " is " + unResolvedVolumes.size());
		for(int j=0;j<unResolvedVolumes.size();j++)
        {
			// Only each volume's first extent is examined, and it is cast to the unresolved extent
			// type.
			log.error(((HostUnresolvedVmfsExtent)(unResolvedVolumes.get(j).getExtent().get(0))).getVmfsUuid());
			if(((HostUnresolvedVmfsExtent)(unResolvedVolumes.get(j).getExtent().get(0))).getVmfsUuid().contentEquals(DSGuid))
			{
				devicePath = ((HostUnresolvedVmfsExtent)(unResolvedVolumes.get(j).getExtent().get(0))).getDevicePath();
				break;
			}
        }
		
		
		if(devicePath!=null)
		{
			HostUnresolvedVmfsResignatureSpec resignatureSpec = new HostUnresolvedVmfsResignatureSpec();
			resignatureSpec.getExtentDevicePath().add(devicePath);
			
			ManagedObjectReference taskmor = vmPropManager.getServiceInstance().resignatureUnresolvedVmfsVolumeTask(HostDatastoreSystemRef, resignatureSpec);
			// Waits on the resignature task; the result is read from the task info only after it
			// reports success.
			boolean result = vmPropManager.getTaskInfo(taskmor);
			
			if(result == false) {
				log.error("renameManagedObject Failed");
				return null;
			}
			
			HostResignatureRescanResult resigResult = (HostResignatureRescanResult)vmPropManager.getDynamicProperty(taskmor, "info.result");
			
			ManagedObjectReference dataStore = resigResult.getResult();
			VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(dataStore, "info");
			
			
			// Refresh the storage system of every host in the datacenter so the new datastore becomes visible
			ArrayList<ManagedObjectReference> hostsmor = vmPropManager.getHosts(hfmor);
			for (ManagedObjectReference objMor : hostsmor) 
			{
				HostConfigManager configHostManager = (HostConfigManager)vmPropManager.getDynamicProperty(objMor, "configManager");
				
				ManagedObjectReference storageSystem = configHostManager.getStorageSystem();
				
				// A refresh failure on one host is logged and skipped, so the datastore name is
				// still returned.
				try {
					vmPropManager.getServiceInstance().refreshStorageSystem(storageSystem);
				} catch (Exception e) {
					log.error("Exception occured while refreshing storage system of ESX with reference "+objMor.getValue()+". Exception is "+e.getLocalizedMessage());
				}
			}
			
			return dsInfo.getName();
		}
		else
		{
			log.error("Device path is null");
			return null;
		}
	}
}
