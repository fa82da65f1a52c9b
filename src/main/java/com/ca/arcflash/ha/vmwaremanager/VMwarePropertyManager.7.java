package com.ca.arcflash.ha.vmwaremanager;
import com.vmware.vim25.AlreadyExistsFaultMsg;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileInfo;
import com.vmware.vim25.GuestListFileInfo;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Guest file operations, host network setup, disk info and ESX version lookup on top of the
 * inherited host connection. Every guest file method first looks up a session id in _mapVMSess.
 */
public class VMwarePropertyManager extends VMwareHostConnection 
{
	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);
	private static int DISK_THIN_PROVISIONED = 0x01;
	private static int DISK_THICK_PROVISIONED = 0x02;

	// guest session: credentials and target VM
	protected class VMWareVM
	{
		public NamePasswordAuthentication _auth = null;
		public ManagedObjectReference _vmMor = null;
		public long _pid = 0L;
		public String _lastError = null;

		public VMWareVM()
		{
		}
	}

	protected String _EsxUrl = null;
	protected ManagedObjectReference _fileManager = null;
	/**
	 * Static, so sessions are shared by every instance. Access is guarded by locking the map
	 * itself, but only the lookup is locked: the VMWareVM found is used after the lock is
	 * released.
	 */
	protected static Map<Integer, VMWareVM> _mapVMSess = new HashMap<>();
	protected String _lastError = null;

	public int downloadFileFromGuest(int iVMSess, String filePathInVM, String localFilePath)
	{
		// Return codes: 0 on success, -1 when the session id is unknown, -11 when getGuestManagers
		// fails, -31 on an exception, and a negative value from downloadFileData when the data
		// transfer fails.
		int rc = 0;
		// Cleared on each call, so it reflects only the latest operation on this instance.
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			// A missing session is reported in this object's _lastError. Failures after the lookup
			// go to the session's own _lastError instead.
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			log.debug("file from guest to host. ["+filePathInVM+"] >> ["+localFilePath+"]");

			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				String fileDownloadUrl = null; 
				try 
				{
					FileTransferInformation fileTransferInformation = null;
					fileTransferInformation = _service.initiateFileTransferFromGuest(_fileManager, vm._vmMor, vm._auth, filePathInVM);
					URL tempUrlObject = new URL(_EsxUrl);
					// Any '*' in the returned transfer URL is replaced with the host of _EsxUrl.
					// The star is escaped because replaceAll takes a regex.
					fileDownloadUrl = fileTransferInformation.getUrl().replaceAll("\\*", tempUrlObject.getHost());
					rc = downloadFileData(fileDownloadUrl, localFilePath);
					if( rc < 0 )
					{
						vm._lastError = "failed to download file data";
						log.error(vm._lastError);
					}
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		return rc;
	}

	public int deleteFileInGuest(int iVMSess, String filePath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
		}
		else
		{
			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				try 
				{
					_service.deleteFileInGuest(_fileManager, vm._vmMor, vm._auth, filePath);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		log.debug("delete file : ["+filePath+"] rc="+rc);
		return rc;
	}

	// check if a file exists
	// if it is a directory, return false
	public boolean fileExistInGuest(int iVMSess, String filePath)
	{
		boolean rc = false;
		_lastError = "";
		VMWareVM vm = null;
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			_lastError = "Can't find the VM session (id="+iVMSess+")";
		}
		else
		{
			if( getGuestManagers() )
			{
				String pathName = "";
				String fileName = "";
				// A backslash separator is tried before a slash. With no separator both parts stay
				// empty, so the listing gets an empty path and an empty pattern.
				int idx = filePath.lastIndexOf('\\');
				if( -1 == idx )
				{
					idx = filePath.lastIndexOf('/');
				}
				if( -1 != idx )
				{
					pathName = filePath.substring(0,idx);
					fileName = filePath.substring(idx+1);
				}
				// The file name is passed as the pattern, and only the first returned entry
				// decides the result.
				File_Info[] fileArray = listFileInGuest(iVMSess, pathName, fileName);
				if( (null != fileArray) && (fileArray.length > 0)
					&& fileArray[0].isFile() )
				{
					rc = true;
				}
			}
		}
		log.debug("file ["+filePath+"] exists ? "+rc);
		return rc;
	}

	// list the files in a directory with wildcard in name.
	public File_Info[] listFileInGuest(int iVMSess, String filePath, String pattern)
	{
		// Stays null when the session is missing or getGuestManagers fails.
		File_Info[] arrayFile = null;
		_lastError = "";
		VMWareVM vm = null;
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			_lastError = "Can't find the VM session (id="+iVMSess+")";
		}
		else
		{
			if( getGuestManagers() )
			{
				// Index 0 and a count of Integer.MAX_VALUE ask for every match in one call, so no
				// paging is done.
				int nMax = 0x7FFFFFFF;
				GuestListFileInfo guestFileListInfo = null;
				try 
				{
					guestFileListInfo = _service.listFilesInGuest(_fileManager, vm._vmMor, vm._auth, filePath, 0, nMax, pattern);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					// Returns null on a failed listing. A directory holding only "." and ".."
					// yields an empty array, so callers can tell the two apart.
					return arrayFile;
				}

				List<GuestFileInfo> fileList = guestFileListInfo.getFiles();
				int fileCount = fileList.size();
				
				// remove the directory . and ..
				int i;
				for(i=0; i < fileCount; i++)
				{
					GuestFileInfo gfi = fileList.get(i);
					String pathName = gfi.getPath();
					if( pathName.equalsIgnoreCase(".") 
						|| pathName.equalsIgnoreCase("..") )
					{
						// Removing from the list returned by getFiles changes that list in place.
						// Decrementing i keeps the loop on the element that moved into this slot,
						// and fileCount shrinks to match.
						fileList.remove(i);
						i--;
						fileCount--;
					}
				}

				arrayFile = new File_Info[fileCount];
				
				for(i=0; i < fileCount; i++)
				{
					GuestFileInfo gfi = fileList.get(i);
					arrayFile[i] = new File_Info();
					arrayFile[i].setFileInfo(gfi);
				}
			}
		}
		return arrayFile;
	}

	public int createDirectoryInGuest(int iVMSess, String directoryPath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				try 
				{
					// The true flag also creates missing parent directories.
					_service.makeDirectoryInGuest(_fileManager, vm._vmMor, vm._auth, directoryPath, true);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		log.debug("create directory ["+directoryPath+"] rc="+rc);
		return rc;
	}

	public int deleteDirectoryInGuest(int iVMSess, String directoryPath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				try 
				{
					// The true flag deletes the directory's contents as well.
					_service.deleteDirectoryInGuest(_fileManager, vm._vmMor, vm._auth, directoryPath, true);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		log.debug("delete directory ["+directoryPath+"] rc="+rc);
		return rc;
	}

	// check if a directory exists
	// if it is a file, return false
	public boolean directoryExistInGuest(int iVMSess, String directoryPath)
	{
		boolean rc = false;
		_lastError = "";
		VMWareVM vm = null;
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			if( getGuestManagers() )
			{
				String parentName = "";
				String pathName = "";
				int idx = directoryPath.lastIndexOf('\\');
				if( -1 == idx )
				{
					idx = directoryPath.lastIndexOf('/');
				}
				if( -1 != idx )
				{
					parentName = directoryPath.substring(0,idx);
					pathName = directoryPath.substring(idx+1);
				}
				// Same split as in fileExistInGuest: the last path element becomes the pattern in
				// its parent, and here the first entry must not be a file.
				File_Info[] fileArray = listFileInGuest(iVMSess, parentName, pathName);
				if( (null != fileArray) && (fileArray.length > 0)
					&& !fileArray[0].isFile() )
				{
					rc = true;
				}
			}
		}
		log.debug("directory ["+directoryPath+"] exist:"+rc);
		return rc;
	}

    /**
     * Synchronized on this instance, so network creation and removal through the same object never
     * overlap.
     */
    public synchronized VMNetworkConfigInfo createHostNetwork(String esxServerName, String virtualSwitchName) 
    {        
        // The device name is set only after both the switch and the port group are added, so an
        // unset name in the result means creation failed.
        VMNetworkConfigInfo vmNetworkConfigInfo = new VMNetworkConfigInfo();
        try 
        {
           ManagedObjectReference rootFolder = getRootFolder();
            ArrayList<ManagedObjectReference>dcmors = (ArrayList<ManagedObjectReference>)getDecendentMoRefs(rootFolder,
                    "Datacenter");        
            ManagedObjectReference dcmor = null;
            // This only logs. With no datacenters the loops below do nothing, and the method
            // returns the default result.
            if (dcmors.size() <= 0) {
                log.error("There is no datacenter for the given VC/ESX server\n");
            }
            
            for (int dcIndex = 0; dcIndex < dcmors.size(); dcIndex++) 
            {
                dcmor = dcmors.get(dcIndex);  
                List<ManagedObjectReference> computResMors = (List<ManagedObjectReference>) getDynamicProperty(
                    (ManagedObjectReference)getDynamicProperty(dcmor, "hostFolder"),"childEntity");
                
                for (ManagedObjectReference computeResMor : computResMors) 
                {
                    List<ManagedObjectReference> hostMors = (List<ManagedObjectReference>) getDynamicProperty(
                        computeResMor, "host");
                    for (ManagedObjectReference hostMor : hostMors) 
                    {
                        String hostname = (String) getDynamicProperty(hostMor, "name");                        
                        log.warn("Found host: " + hostname);
                        
                        if (hostname != null) 
                        {
                            if (hostname.equalsIgnoreCase(esxServerName)) 
                            {
                                try 
                                {
                                    HostConfigManager configMgr = (HostConfigManager) getDynamicProperty(hostMor, "configManager");
                                    ManagedObjectReference nwSystem = configMgr.getNetworkSystem();
                                    
                                    HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
                                    spec.setNumPorts(120);
                                    
                                    _service.addVirtualSwitch(nwSystem, virtualSwitchName, spec);
                                    log.debug(" : Successful creating vSwitch: "+ virtualSwitchName);
                                    HostPortGroupSpec portgrp = new HostPortGroupSpec();
                                    // The port group takes the same name as the switch, so
                                    // removeHostNetwork can remove both with the one name.
                                    portgrp.setName(virtualSwitchName);
                                    portgrp.setVswitchName(virtualSwitchName);
                                    portgrp.setPolicy(new HostNetworkPolicy());
                                    _service.addPortGroup(nwSystem, portgrp);
                                    log.debug(" : Successful creating pg: "+ virtualSwitchName);
                                    
                                    vmNetworkConfigInfo.setDeviceName(virtualSwitchName);                                    
                                    // This break leaves only the host loop. Remaining compute
                                    // resources and datacenters are still scanned, and a host with
                                    // the same name in another datacenter would be tried again.
                                    break; 
                                }                                
                                catch (AlreadyExistsFaultMsg ex) 
                                {
                                    log.error(" : Failed : Switch already exists  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (HostConfigFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed : Configuration failures.  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (ResourceInUseFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (RuntimeFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }
                                catch (SOAPFaultException sfe) 
                                {
                                    log.error("Error communicating with server. ", sfe);
                                    break;  
                                }
                                catch (Exception ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }                             
                            }                               
                        }                                    
                    }
                }             
            }
        } 
        catch (Exception e) 
        {            
            log.error(e.getMessage()==null?e:e.getMessage());
        } 
        return vmNetworkConfigInfo;
    }
    
    public synchronized boolean removeHostNetwork(String esxServerName, String virtualSwitchName) 
    {
        boolean ret = false;
        try 
        {            
            ManagedObjectReference rootFolder = getRootFolder();
            ArrayList<ManagedObjectReference>dcmors = (ArrayList<ManagedObjectReference>)getDecendentMoRefs(rootFolder,
                    "Datacenter");        
            ManagedObjectReference dcmor = null;
            if (dcmors.size() <= 0) {
                log.error("There is no datacenter for the given VC/ESX server\n");
            }
            
            for (int dcIndex = 0; dcIndex < dcmors.size(); dcIndex++) 
            {
                dcmor = dcmors.get(dcIndex);  
                List<ManagedObjectReference> computResMors = (List<ManagedObjectReference>) getDynamicProperty(
                        (ManagedObjectReference)getDynamicProperty(dcmor, "hostFolder"),"childEntity");
                
                for (ManagedObjectReference computeResMor : computResMors) 
                {
                    List<ManagedObjectReference> hostMors = (List<ManagedObjectReference>) getDynamicProperty(
                        computeResMor, "host");
                    for (ManagedObjectReference hostMor : hostMors) 
                    {
                        String hostname = (String) getDynamicProperty(hostMor, "name");                        
                        log.warn("Found host: " + hostname);
                        
                        if (hostname != null) 
                        {
                            if (hostname.equalsIgnoreCase(esxServerName)) 
                            {
                                try 
                                {
                                    HostConfigManager configMgr = (HostConfigManager) getDynamicProperty(hostMor, "configManager");
                                    ManagedObjectReference nwSystem = configMgr.getNetworkSystem();
                                    
                                    // The port group lives on the switch created with it, so it is
                                    // removed first. If this call throws, the switch is left in
                                    // place and ret stays false.
                                    _service.removePortGroup(nwSystem, virtualSwitchName);
                                    log.debug(" Successful remove port group: "+ virtualSwitchName);
                                    
                                    _service.removeVirtualSwitch(nwSystem, virtualSwitchName);
                                    log.debug(" : Successful creating virtual switch: "+ virtualSwitchName);    
                                    ret = true;
                                    break;                                     
                                }                                
                                catch (AlreadyExistsFaultMsg ex) 
                                {
                                    log.error(" : Failed : Switch already exists  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (HostConfigFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed : Configuration failures.  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (ResourceInUseFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (RuntimeFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }
                                catch (SOAPFaultException sfe) 
                                {
                                    log.error("Error communicating with server. ", sfe);
                                    break;  
                                }
                                catch (Exception ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }                                
                            }                           
                        }
                    }
                }
            }
        } 
        catch (Exception e) 
        {            
            log.error(e.getMessage()==null?e:e.getMessage());
        } 
        
        return ret;
    }
    
    public static List<Disk_Info> getVMDiskInfo(VirtualMachineConfigInfo vmConfigInfo) {
        // Stays null when the config, its hardware or its device list is null. A VM with no
        // qualifying disks gets an empty list, not null.
        List<Disk_Info> result = null;
        if ( (vmConfigInfo == null) || 
        ((vmConfigInfo.getHardware() == null)|| 
        (vmConfigInfo.getHardware().getDevice() == null)) ) {
            log.debug("no disk info");
        } else {      
            ArrayList<Disk_Info> diskInfoList = new ArrayList<Disk_Info>();
            List<VirtualDevice> virtualDevices = vmConfigInfo.getHardware().getDevice();      
            for (VirtualDevice virtualDevice : virtualDevices) {                
                if ((virtualDevice instanceof VirtualDisk) && 
                (virtualDevice.getBacking() != null) && 
                (virtualDevice.getBacking() != null)){                
                    VirtualDisk virtualDisk = (VirtualDisk)virtualDevice;
                    VirtualDeviceBackingInfo backingInfo = virtualDisk.getBacking();
                    if (
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskFlatVer1BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskFlatVer2BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskSparseVer1BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskSparseVer2BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskSeSparseBackingInfo")) != -1)) {
                        // Of the backing types the outer test admits, only FlatVer2 produces a
                        // Disk_Info. Disks with any other backing are left out of the result.
                        if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {                             
                            Disk_Info diskInfo = new Disk_Info();
                            VirtualDiskFlatVer2BackingInfo diskBackingInfo = (VirtualDiskFlatVer2BackingInfo)backingInfo;
                            diskInfo.setdiskURL(diskBackingInfo.getFileName());
                            diskInfo.setUUID(diskBackingInfo.getUuid());
                            diskInfo.setDiskDeviceKey(virtualDisk.getKey());
                            // The change ID is always left empty here.
                            diskInfo.setchangeID(""); 
                            diskInfo.setDiskMode(diskBackingInfo.getDiskMode());             
                            diskInfo.setDiskUnitNumber(virtualDisk.getUnitNumber());  
                            diskInfo.setSizeinKB(virtualDisk.getCapacityInKB());             
                            if (
                            (diskBackingInfo.isThinProvisioned() != null) && 
                            diskBackingInfo.isThinProvisioned()) {                                   
                                // DiskType uses the DISK_* flags and is set apart from the
                                // provisioning code below.
                                diskInfo.setDiskType(DISK_THIN_PROVISIONED);
                                // Provisioning codes: 1 is thin, 2 is eagerly zeroed thick, 0 is
                                // lazily zeroed thick. isThinProvision and isEagerLyScrub test
                                // these as bits 1 and 2, so any new code must keep that bit
                                // layout.
                                diskInfo.setDiskProvisioning(1);     
                            } else {
                                diskInfo.setDiskType(DISK_THICK_PROVISIONED);
                                if (
                                (diskBackingInfo.isEagerlyScrub() != null) && 
                                diskBackingInfo.isEagerlyScrub()){                        
                                    diskInfo.setDiskProvisioning(2);                       
                                } else {
                                    diskInfo.setDiskProvisioning(0);                        
                                }    
                            }                         
                            diskInfoList.add(diskInfo);
                        }                    
                    }
                }
            }  
            result = diskInfoList;
        }
        
        return result;
    }
    
    /**
     * Is Thin Provision Disk
     * @param diskInfo
     * @return
     */
    public static boolean isThinProvision(Disk_Info diskInfo) 
    {
        boolean result = false;
        if ((diskInfo != null) &&
        ((diskInfo.getDiskProvisioning() & 1) == 1)) {                    
            result = true;
        }
        
        return result;
    }
    
    /**
     * Is Eagerlyzero Disk
     * @param diskInfo
     * @return
     */
    public static boolean isEagerLyScrub(Disk_Info diskInfo) 
    {
        boolean result = false;
        if ((diskInfo != null) && 
        ((diskInfo.getDiskProvisioning() & 2) == 2)) {                     
            result = true;
        }
        
        return result;
    }
	
	/**
	 * Get all the ESX servers belonging to given Datastore (with its mor value)
	 * 
	 * @param datastoreMor 	the MOR of the given Datastore
	 * @return 		The list of all the ESX servers belonging to given Datastore
	 */
	public synchronized List<String> getESXHostsByDatastoreMoRef(
			ManagedObjectReference datastoreMor
	) throws Exception 
	{
		// Null for a null MOR or a datastore with no host mounts. Otherwise it holds one name per
		// mount, in mount order.
		List<String> result = null;
		if (datastoreMor == null) {
			log.error("null datastoreMor");
		} else {
			List<DatastoreHostMount> datastoreHostMounts = (List<DatastoreHostMount>) getDynamicProperty(
					datastoreMor, "host");
			if ((datastoreHostMounts != null)      
			&& (!datastoreHostMounts.isEmpty())) {
				result = new ArrayList<String>();
				// Get the host objects of the datastore
				for (DatastoreHostMount datastoreHostMount : datastoreHostMounts) {
					ManagedObjectReference hostMor = datastoreHostMount.getKey();
					String name = (String) getDynamicProperty(hostMor, "name");
					result.add(name);
				}
			} else {
				log.error("Cannot find properties of this datastore");
			}
		}
		
		return result;
	}
	
	/**
	 * Get the esx version by vmx config file path
	 * 
	 * @param vmxPath 	the path of vmx config file
	 * @return 			the esx version
	 */
	public int getESXVersionByVmxPath(String vmxPath)
    {
        // Stays 0 on every failure path: empty path, no datacenter, VM not found, no version
        // string, or a non-numeric part making parseInt throw into the catch below.
        int result = 0;
		
		if(vmxPath != null && !vmxPath.isEmpty())
		{
			log.debug("vmxPath = " + vmxPath);
		}
		else
		{
			_lastError = "vmxPath is empty";
        	log.error(_lastError);
        	return result;
		}
		
        try 
        {            
            ManagedObjectReference rootFolder = getRootFolder();
            ArrayList<ManagedObjectReference>dcMors = (ArrayList<ManagedObjectReference>)getDecendentMoRefs(rootFolder, "Datacenter");              
            if (dcMors.size() <= 0) 
            {
            	_lastError = "There is no datacenter for the given VC/ESX server";
                log.error(_lastError);
                return result;
            }
			else
			{
				// get vm mor by vmxPath in each datacenter
				ManagedObjectReference vmMor = null;
				ManagedObjectReference datacenterMor = null;
				for (ManagedObjectReference dcMor : dcMors) 
				{
					// A datacenter whose search throws is treated like one where the VM was not
					// found, and the search moves on to the next datacenter.
					try
					{
						vmMor = this._service.findByDatastorePath(
							this._serviceContent.getSearchIndex(), 
							dcMor, 
							vmxPath);
						if(vmMor != null)
						{
							// find the datacenter
							datacenterMor = dcMor;
							// datacenterMor is set only together with a non-null vmMor, so the
							// host folder lookup below always uses the datacenter that held the
							// VM.
							break;
						}
					}
					catch(Exception e)
					{
						log.debug("VM is not in this Datacenter. dcMor = " + dcMor.getValue());
					}
				}
				if(vmMor == null)
				{
					_lastError = "Cannot get find the vm in all the Datacenters by vmxPath = " + vmxPath;
		        	log.error(_lastError);
		        	return result;
				}
				
				String esxVersion = null;
				VM_Info vmInfo = getVMInfo(vmMor);
				if(vmInfo != null)
				{
					ManagedObjectReference hfmor = 
						getHostFolder(datacenterMor);
					ManagedObjectReference hostmor = getHost(hfmor, vmInfo.getvmEsxHost());
					esxVersion = getESXHostVersion(hostmor);
				}
				
				log.info("ESX version = " + esxVersion);
				if(esxVersion != null && !esxVersion.isEmpty())
				{
					// split by .
					int idx = esxVersion.indexOf('.');
					if(-1 != idx)
					{
						String strMajor = esxVersion.substring(0, idx);
						String strMinor = esxVersion.substring(idx+1);
						idx = strMinor.indexOf('.');
						if(-1 != idx)
						{
							strMinor = strMinor.substring(0, idx);
						}
						int nMajor = Integer.parseInt(strMajor);
						int nMinor = Integer.parseInt(strMinor);
						// Packs major into the high 16 bits and minor into the low 16, so "6.5.0"
						// gives (6 << 16) | 5 = 393221 and callers can compare versions as plain
						// ints. Any patch part after the second dot is dropped.
						result = (nMajor << 16) | nMinor;
					}
					else // no minor version
					{
						int nMajor = Integer.parseInt(esxVersion);
						// A version with no dot keeps minor at 0, so "7" gives 7 << 16 = 458752.
						result = (nMajor << 16);
					}
				}
				else
				{
					_lastError = "Cannot get the esx version by vmxPath = " + vmxPath;
                	log.error(_lastError);
                	return result;
				}
			}
        }
        catch (Exception e) 
        {
        	_lastError = "Failed to get the esx version by vmxPath"; 
        	log.error(_lastError, e);
        	_lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
        }
        return result;
    }
}
