package com.ca.arcflash.ha.vmwaremanager;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager {
    private VMwarePropertyManager vmPropManager = null;
    
    private static Logger log = Logger.getLogger(FileManager.class);
    
    /**
     * Returns null when the node, the datacenter or a required host name is missing, or when the
     * datacenter is not found. Throws when no datacenters can be listed at all.
     */
    public Host_Info getPhysicalHostInfo(ESXNode host) throws Exception {

        if (host == null) {
            log.error("esxNode is null");
            return null;
        }

        if (host.getDataCenter() == null) {
            log.error("data center is null");
            return null;
        }
        
        boolean isCluster = false;
        // A non-empty cluster name selects the cluster path. The ESX host name is required only
        // when no cluster is given.
        if(host.getClusterName() != null && !host.getClusterName().isEmpty()){
            isCluster = true;
        }
        
        if(isCluster == false){// get host information
            if(host.getEsxName() == null|| host.getEsxName().isEmpty()){
                log.error("ESX host is null.");
               return null; 
            }
        }
        
        String dcName = host.getDataCenter();
        ArrayList<ManagedObjectReference> dcMors = null;

        ManagedObjectReference dcmor = null;

        dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");

        if (dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");            
        }

        for (int i = 0; i < dcMors.size(); i++) {
            // Datacenters are matched on the managed object reference value, not on the display
            // name, so getDataCenter() must hold that reference value.
            if (dcMors.get(i).getValue().contentEquals(dcName)) {
                dcmor = dcMors.get(i);
                break;
            }
        }
        
        if (dcmor == null) {
            log.error("Datacenter " + dcName + " not found.");
            return null;            
        }
        
        ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);

        ManagedObjectReference hostmor = null;
        ArrayList<ManagedObjectReference> hostmors = null;
        Host_Info info = new Host_Info();
        
        int consumedMemory =0;
        if(isCluster){//cluster
            hostmor = vmPropManager.getDecendentMoRef(hfmor, "ClusterComputeResource", host.getClusterName());
            Short minCPU = 0;
            Long totalMemSize  = 0L;
            long availableMemory = 0L;
            Long maxAvailableMemory = 0L;
            
            boolean isFirst = true;
            if(host.getEsxName() != null && !host.getEsxName().isEmpty()){
                // When a host name is given inside a cluster, the lookup starts from the cluster
                // reference, so only that host's figures are reported.
                hostmor = vmPropManager.getDecendentMoRef(hostmor, "HostSystem", host.getEsxName());
                minCPU = (Short)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.numCpuThreads");
                totalMemSize = (Long)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.memorySize");
                // The long suffix on 1024L makes the multiplication long, so large MB values
                // cannot overflow int before the subtraction.
                consumedMemory = (Integer)vmPropManager.getDynamicProperty(hostmor, "summary.quickStats.overallMemoryUsage");
                // Memory size is in bytes and overallMemoryUsage is in MB, so usage is scaled by
                // 1024*1024 before subtracting. For example 8 GB (8589934592 bytes) with 2048 MB
                // used leaves 6442450944 bytes available.
                maxAvailableMemory = totalMemSize - consumedMemory * 1024L*1024L;
            }else{
                // If the cluster has no hosts, the loop does not run and the reported values stay
                // at zero.
                hostmors = vmPropManager.getDecendentMoRefs(hostmor, "HostSystem");

                // use the smallest CPU count and the host with the most available memory
                for(int i = 0; i < hostmors.size(); i++){
                    Short tempCPU =(Short)vmPropManager.getDynamicProperty(hostmors.get(i), "summary.hardware.numCpuThreads"); 
                    Long tempMenSize = (Long)vmPropManager.getDynamicProperty(hostmors.get(i), "summary.hardware.memorySize");
                    consumedMemory = (Integer)vmPropManager.getDynamicProperty(hostmors.get(i), "summary.quickStats.overallMemoryUsage");
                    availableMemory = tempMenSize -  consumedMemory * 1024L*1024L;
                    
                    // The first host seeds every minimum and maximum, so the later comparisons
                    // always have a real value to compare against rather than the initial zeros.
                    if(isFirst){
                        isFirst = false;
                        minCPU = tempCPU;
                        totalMemSize = tempMenSize;                        
                        maxAvailableMemory = availableMemory;
                        continue;
                    }
                    
                    // The CPU count reported for a cluster is the smallest thread count of any
                    // host, so the value fits every host in the cluster.
                    if(tempCPU < minCPU){
                        minCPU = tempCPU;
                    }
                    
                    // Total memory is taken from the same host that has the most available memory,
                    // so the two reported memory values always describe one host.
                    if(availableMemory > maxAvailableMemory) {
                        totalMemSize = tempMenSize;
                        maxAvailableMemory = availableMemory;
                    }
                }
            }
            
            info.setCpuCount(minCPU);
            // These are bytes. The available size is total size minus current usage, taken from
            // the latest quick stats.
            info.setMemorySize(totalMemSize);
            info.setAvailableMemorySize(maxAvailableMemory);           
        }else{// ESX
            hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
            
            Short cpuCount = (Short)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.numCpuThreads");
            info.setCpuCount(cpuCount);       
            
            Long memSize = (Long)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.memorySize");   
            
            consumedMemory = (Integer)vmPropManager.getDynamicProperty(hostmor, "summary.quickStats.overallMemoryUsage");
            
            info.setMemorySize(memSize);  
            info.setAvailableMemorySize(memSize - consumedMemory * 1024L*1024L);
        }

        return info;
    }
	
	/**
	 * Returns false when the input is incomplete or the datacenter is not found. Otherwise it
	 * returns the host's runtime.inMaintenanceMode flag.
	 */
	public boolean checkifHostinMaintainenceMode(ESXNode host) throws Exception{
        boolean result = false;
        if (host == null) {
            log.error("esxNode is null");
            return result;
        }
        
        if (host.getDataCenter() == null || host.getEsxName() == null) {
            log.error("data center or esxhost is null");
            return result;            
        }
        String dcName = host.getDataCenter();
        ArrayList<ManagedObjectReference> dcMors = null;
        ManagedObjectReference dcmor = null;
        
        dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
        if (dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");            
        }
        
        for (int i = 0; i < dcMors.size(); i++) {
            if (dcMors.get(i).getValue().contentEquals(dcName)) {
                dcmor = dcMors.get(i);
                break;
            }
        }
        
        if (dcmor == null) {
            log.error("Datacenter " + dcName + " not found.");
            return result;            
        }
        
        ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
        ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
        
        Boolean inMaintainence = (Boolean)vmPropManager.getDynamicProperty(hostmor, "runtime.inMaintenanceMode");
        
        return inMaintainence;
	}
	
    @Override
    public VMwareStorage[] getVMwareStorages(ESXNode host, 
            String[] storageNames) throws Exception {
        
        VMwareStorage[] EMPTY = new VMwareStorage[0];
        
        ManagedObjectReference[] datastores = getESXHostDataStoreMorfs(host);
        
        if(datastores == null){
            return EMPTY;
        }
        
        List<VMwareStorage> storages = new ArrayList<VMwareStorage>();
        
        // With names given, only matching datastores are returned, in the order of storageNames. A
        // name listed twice produces two entries, and unknown names are skipped.
        if(storageNames != null && storageNames.length != 0){
            for(String storageName : storageNames){
                for(ManagedObjectReference datastore : datastores){
                    String name = (String)vmPropManager.getDynamicProperty(datastore, "name");
                    if(storageName.equals(name)){
                        Long totalSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.capacity");
                        Long freeSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.freeSpace");
                        Boolean accessible = (Boolean)vmPropManager.getDynamicProperty(datastore, "summary.accessible");
                        VMwareStorage storage = new VMwareStorage();
                        storage.setName(name);
                        storage.setTotalSize(totalSize);
                        storage.setFreeSize(freeSize);
                        // In this branch everything that is not free counts as other size, and the
                        // cold standby size is not set.
                        storage.setOtherSize(totalSize - freeSize);
                        storage.setAccessible(accessible);
                        
                        storages.add(storage);
                    }
                }
            }            
        }else {
            for(ManagedObjectReference datastore : datastores){
                String name = (String)vmPropManager.getDynamicProperty(datastore, "name");            
                Long totalSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.capacity");
                Long freeSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.freeSpace");
                Boolean accessible = (Boolean)vmPropManager.getDynamicProperty(datastore, "summary.accessible");
                // Without a name filter, other size is zero, so the cold standby size takes all
                // used space (capacity minus free space).
                long otherSize = 0;
                VMwareStorage storage = new VMwareStorage();
                storage.setName(name);
                storage.setTotalSize(totalSize);
                storage.setFreeSize(freeSize);
                storage.setOtherSize(otherSize);
                storage.setColdStandySize(totalSize - freeSize - otherSize);
                storage.setAccessible(accessible);
                
                storages.add(storage);
            } 
        }
        
        return storages.toArray(EMPTY);
    }

    @Override
    public VMwareStorage[] getVMwareStoragesPerVM(ESXNode host, 
            String vmuuid, String vmname) throws Exception {
        VMwareStorage[] EMPTY = new VMwareStorage[0];
        
        ManagedObjectReference[] datastoresMor = getESXHostDataStoreMorfs(host);
        if(datastoresMor == null || datastoresMor.length == 0){
            return EMPTY;
        }
        
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(vmuuid, vmname);
 
        @SuppressWarnings("unchecked")
        List<VirtualMachineUsageOnDatastore> dataStoresPerVM = (List<VirtualMachineUsageOnDatastore>)
                vmPropManager.getDynamicProperty(vmmor, "storage.perDatastoreUsage");
        
        if(dataStoresPerVM == null ||dataStoresPerVM.size() == 0){
            return EMPTY;
        }
        
        List<VMwareStorage> storages = new ArrayList<VMwareStorage>();
        for(VirtualMachineUsageOnDatastore dataStorePerVM : dataStoresPerVM){
            ManagedObjectReference storeTmpObj = dataStorePerVM.getDatastore();
            String storeNameTmp = (String) vmPropManager.getDynamicProperty(storeTmpObj, "name");
            
            for(ManagedObjectReference datastore : datastoresMor){
                String name = (String)vmPropManager.getDynamicProperty(datastore, "name");
                // Only datastores visible to the given host or cluster are reported. A datastore
                // the VM uses elsewhere is left out.
                if(name.equals(storeNameTmp)){
                    Long totalSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.capacity");
                    Long freeSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.freeSpace");
                    Boolean accessible = (Boolean)vmPropManager.getDynamicProperty(datastore, "summary.accessible");
   
                    Long vmCommitedSize = totalVMSize(vmname, vmuuid, storeNameTmp);
                    // Other size is the used space that this VM does not commit. It can go
                    // negative when free space and committed usage overlap, so it is clamped to
                    // zero below.
                    Long otherSize = totalSize - freeSize - vmCommitedSize;
                    VMwareStorage storage = new VMwareStorage();
                    storage.setName(name);
                    storage.setTotalSize(totalSize);
                    storage.setFreeSize(freeSize);
                    storage.setColdStandySize(vmCommitedSize);
                    storage.setAccessible(accessible);
                    if(otherSize > 0){
                        storage.setOtherSize(otherSize);
                    }
                    else{
                        storage.setOtherSize(0L);   
                    }
                    storages.add(storage);                    
                    // Datastore names are matched one to one, so the search stops at the first
                    // hit.
                    break;
                }
            }
        }

        return storages.toArray(new VMwareStorage[0]);      
    }

	@Override
	public void delCTKFileForVM(ESXNode host, String vmuuid, String vmname)
			throws Exception {
        // get mor for the VM
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(vmuuid, vmname);
        
        if (vmmor == null) {
            throw new Exception("unable to get Vm  mor for VM.");
        }

        // VM related entries
        ArrayList<String> vmDiskURLs = vmPropManager.getVMDiskUrls(vmmor);
        // A null disk list only logs an error. Each disk's CTK file is deleted independently, and
        // the boolean result of each deletion is not checked.
        if (vmDiskURLs == null) {
            log.error("vmDiskURLs is null");
            return;
        }

        for (String vmDiskURL : vmDiskURLs) {
            deleteOneCTKfile(vmDiskURL);
        }
	}

	/**
	 * Holds the property manager's lock so that deletions do not interleave on the shared service
	 * connection.
	 */
	public boolean deleteOneCTKfile(String vmDiskURL) throws Exception {
		synchronized(vmPropManager)
		{
			 boolean result = false;
		            // Splits the disk URL at the last slash. The CTK file is deleted from the same
		            // directory as the disk. A URL with no slash makes substring throw.
		            String datastorePath = vmDiskURL.substring(0, vmDiskURL.lastIndexOf("/"));
		            String diskFilename = vmDiskURL.substring(vmDiskURL.lastIndexOf("/")+1);
		            String ctkFileName = vmPropManager.GetCTKFileName(diskFilename);
		            
		            log.debug("Attempting to delete " + ctkFileName);
		            
		            ManagedObjectReference taskmor =  vmPropManager._service.deleteDatastoreFileTask(vmPropManager.getFileManager(), datastorePath + "/" + ctkFileName, null);
		            if (taskmor == null) {
		                log.error("taskmor is null");
		                return result;
		            }
		            
		            // Returns true only when the delete task reports success.
		            result = vmPropManager.getTaskInfo(taskmor);
		            if(result) {
		                log.debug("Deleted ctk file " + ctkFileName);
		            }
		            else {
		                log.debug("Ctk file deletion failed for " + ctkFileName);
		            }

		    return result;
		}
	}

	/**
	 * Returns an empty array for incomplete input or an unknown datacenter. It throws when no
	 * datacenters can be listed. For a cluster, it returns the cluster's datastores rather than
	 * those of a single host.
	 */
	private ManagedObjectReference[] getESXHostDataStoreMorfs(ESXNode host) throws Exception {
        ManagedObjectReference[] EMPTY = new ManagedObjectReference[0];
        
        if (host == null) {
            log.error("esxNode is null");
            return EMPTY;
        }

        if (host.getDataCenter() == null) {
            log.error("data center is null");
            return EMPTY;
        }
        
        boolean isCluster = false;
        if(host.getClusterName() != null && !host.getClusterName().isEmpty()){
            isCluster = true;
        }
        
        if(isCluster == false){// get host information
            // Unlike getPhysicalHostInfo, only a null ESX name is rejected here. An empty name
            // still goes on to the host lookup.
            if(host.getEsxName() == null){
                log.error("ESX name is null");
               return EMPTY; 
            }
        }
        
        String dcName = host.getDataCenter();
        ArrayList<ManagedObjectReference> dcMors = null;
        ManagedObjectReference dcmor = null;
        dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
        if (dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");            
        }
        for (int i = 0; i < dcMors.size(); i++) {
            if (dcMors.get(i).getValue().contentEquals(dcName)) {
                dcmor = dcMors.get(i);
                break;
            }
        }
        
        if (dcmor == null) {
            log.error("Datacenter " + dcName + " not found.");
            return EMPTY;            
        }
        
        ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
        ManagedObjectReference hostmor = null;    
        List<ManagedObjectReference> datastores = new ArrayList<ManagedObjectReference>();
        if(isCluster){
            hostmor = vmPropManager.getDecendentMoRef(hfmor, "ClusterComputeResource", host.getClusterName());
            @SuppressWarnings("unchecked")
            List<ManagedObjectReference> datastoresCluster = (List<ManagedObjectReference>)
                    vmPropManager.getDynamicProperty(hostmor, "datastore");
            datastores=datastoresCluster;
        }
        else{
           hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
           @SuppressWarnings("unchecked")
           List<ManagedObjectReference> datastoreTmp = (List<ManagedObjectReference>)
                        vmPropManager.getDynamicProperty(hostmor, "datastore");
           datastores = datastoreTmp;
        }

        return datastores.toArray(new ManagedObjectReference[datastores.size()]);
    }

	/**
	 * Adds the committed bytes of every usage entry whose datastore name matches storage. It
	 * returns 0 when the VM reports no usage.
	 */
	private long getVirtualMachineUsageOnDatastore(ManagedObjectReference vmmor, String storage) throws Exception {

        @SuppressWarnings("unchecked")
        List<VirtualMachineUsageOnDatastore> dataStores = (List<VirtualMachineUsageOnDatastore>)
                vmPropManager.getDynamicProperty(vmmor, "storage.perDatastoreUsage");

        if(dataStores == null||dataStores.size() == 0){
            return 0;
        }
        long size = 0;
        
        for(VirtualMachineUsageOnDatastore dataStore : dataStores){
            ManagedObjectReference storeTmpObj = dataStore.getDatastore();
            String storeTmp = (String) vmPropManager.getDynamicProperty(storeTmpObj, "name");
            // The comparison is called on storage, so storage must be non-null. A null name
            // reported for a datastore simply fails to match.
            if(storage.equals(storeTmp)){
                long tmp = dataStore.getCommitted();
                size += tmp;
            }
        }
        return size;
	}

	/**
	 * Returns true when the VM's extraConfig has an entry whose key is exactly "VCM". The
	 * comparison is case-sensitive.
	 */
	public boolean checkifVCMvm(String vmname, String optUUID) throws Exception{
	    boolean bFound = false;
	    
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(optUUID, vmname);
 
        @SuppressWarnings("unchecked")
        List<OptionValue> optionValues = (List<OptionValue>)vmPropManager.getDynamicProperty(vmmor, "config.extraConfig");
        for(int j=0; j < optionValues.size(); j++) {
            if(optionValues.get(j).getKey().contentEquals("VCM"))
            {
                bFound=true;
                break;
            }
        }
        return bFound;
	}
	
    /**
     * Same as checkifVCMvm, but it looks for the extraConfig key "UDP_IVM".
     */
    public boolean checkifIVMvm(String vmname, String optUUID)throws Exception{
        boolean bFound = false;
        
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(optUUID, vmname);
 
        @SuppressWarnings("unchecked")
        List<OptionValue> optionValues = (List<OptionValue>)vmPropManager.getDynamicProperty(vmmor, "config.extraConfig");
        for(int j=0; j < optionValues.size(); j++) {
            if(optionValues.get(j).getKey().contentEquals("UDP_IVM"))
            {
                bFound=true;
                break;
            }
        }
        return bFound;
    }   
}
