package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.NasDatastore;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostMountMode;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager {
	private VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(FileManager.class);

	/**
	 * Deletes the VMFS volume state (keyed by the datastore's managed object ID) before removing
	 * the datastore itself, so the name is used only to find the entry. Returns true only when a
	 * datastore with exactly this name was found and both calls returned; false on any missing
	 * host, datacenter or match.
	 */
	public boolean UnmountDatastore(ESXNode host, String dataStoreName) throws Exception {
		boolean isUnmounted = false;

		if (host == null) {
			log.error("esxNode is null");
			return false;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
			log.error("data center or esxhost is null");
			return false;
		}	
			
		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;
		
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for(int i = 0; i < dcMors.size(); i++){
			// The datacenter is matched on its managed object ID (getValue), not its display name,
			// so getDataCenter must hold the ID. The match is exact and case sensitive; the first
			// hit wins.
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return false;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		if(hostmor == null) {
			return false;
		}

		DatastoreConfig config =  new DatastoreConfig();
		// Assumes the host always reports a datastore list; a null result would throw here rather
		// than return false.
		List<ManagedObjectReference>datastores =  (List)vmPropManager.getDynamicProperty(hostmor,"datastore");
		HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(hostmor,"configManager");
		ManagedObjectReference HostStorageSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.storageSystem");
		ManagedObjectReference HostDatastoreSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.datastoreSystem");
		// A host with no datastores is not an error: the method returns false without touching the
		// storage system.
		if(datastores.size() == 0){
			return isUnmounted;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				String dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i),"name");
				// Name comparison is exact and case sensitive; only the first datastore with this
				// name is handled.
				if(dsName != null && dsName.contentEquals(dataStoreName)){
					String dsUUID = datastores.get(i).getValue();
					// The volume state must be deleted before removeDatastore, because after
					// removal the datastore reference no longer belongs to the host.
					vmPropManager.getServiceInstance().deleteVmfsVolumeState(HostStorageSystemRef, dsUUID);
					vmPropManager.getServiceInstance().removeDatastore(HostDatastoreSystemRef, datastores.get(i));
					isUnmounted = true;
					break;
				}
			}
		}
		return isUnmounted;
	}
	
	/**
	 * Returns the name of the accessible datastore with the most free space, or null when the host
	 * is null, has no datastores or none has free space above zero. For example, free spaces of 10
	 * GB (inaccessible), 40 GB and 25 GB give the 40 GB one.
	 */
	public String getESXMaxFreeDataStore(ManagedObjectReference hostMor) throws Exception{
		if(hostMor == null) {
			return null;
		}

		long maxDSFreeSpace = 0;
		String dsName = null;
		List<ManagedObjectReference> datastores =  (List)vmPropManager.getDynamicProperty(hostMor,"datastore");
		if(datastores.size() == 0){
			return dsName;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				DatastoreSummary  dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i),"summary");
				// Strict greater-than keeps the first of equal maxima, and a starting value of
				// zero skips datastores reporting no free space. Inaccessible datastores are never
				// picked even if they are the largest.
				if(dsSummary.getFreeSpace() > maxDSFreeSpace && dsSummary.isAccessible()){
					dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i),"name");
					maxDSFreeSpace = dsSummary.getFreeSpace();
				}
			}
		}

		return dsName;
	}
	
	public String getESXMaxFreeDataStore(ESXNode host) throws Exception{

		if (host == null) {
			log.error("esxNode is null");
			return null;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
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

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return null;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		return getESXMaxFreeDataStore(hostmor);
	}
	
	/**
	 * Treats the host as managed by a vCenter when its parent has a type. A null parent or an
	 * untyped parent gives false.
	 */
	public boolean isESXPartofVC(ManagedObjectReference hostMor) throws Exception{
		if(hostMor == null) {
			return false;
		}

		ManagedObjectReference clusterMor;
		clusterMor = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostMor, "parent");
		if(clusterMor != null && clusterMor.getType() != null) {
			return true;
		}else{
			return false;
		}
	}	
	
	public boolean isESXPartofVC(ESXNode host) throws Exception{

		if (host == null) {
			log.error("esxNode is null");
			return false;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
			log.error("data center or esxhost is null");
			return false;
		}	
			
		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;
		
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return false;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		return isESXPartofVC(hostmor);
	}


	/**
	 * True only when the host's parent is a cluster object, compared by type name without regard
	 * to case.
	 */
	public boolean isESXCluster(ManagedObjectReference hostMor) throws Exception{
		if(hostMor == null) {
			return false;
		}

		ManagedObjectReference clusterMor;
		clusterMor = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostMor, "parent");
		if(clusterMor != null && clusterMor.getType() != null) {
			return clusterMor.getType().equalsIgnoreCase("ClusterComputeResource");
		}else{
			return false;
		}
	}	

	/**
	 * A non-empty cluster name on the node is taken as proof of clustering without asking the
	 * server, so a stale name still returns true.
	 */
	public boolean isESXCluster(ESXNode host) throws Exception{

		if (host == null) {
			log.error("esxNode is null");
			return false;
		}
		
		String clusterName = host.getClusterName();
		if(clusterName != null && !clusterName.isEmpty()){
			return true;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
			log.error("data center or esxhost is null");
			return false;
		}	
			
		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;
		
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return false;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		return isESXCluster(hostmor);
	}
	
	/**
	 * Returns the managed object ID of the task from createNasDatastore, or null on missing input,
	 * an unknown datacenter, or no task. A null datastore argument throws.
	 */
	public String createNfsDataStore(ESXNode host, NasDatastore datastore) throws Exception {

		if (host == null) {
			log.error("esxNode is null");
			return null;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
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

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return null;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		// The host lookup result is not checked here; a missing host flows into the property read
		// below.
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		ManagedObjectReference HostDatastoreSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.datastoreSystem");
		
		HostNasVolumeSpec spec = new HostNasVolumeSpec();
		String type = "NFS";
		// type 1 denotes a CIFS share
		if(datastore.getType() == 1){
			type = "CIFS";
		}
		spec.setType(type);
		spec.setRemoteHost(datastore.getRemoteHost());
		spec.setRemotePath(datastore.getRemotePath());
		spec.setUserName(datastore.getUsername());
		spec.setPassword(datastore.getPassword());

		String accessMode = HostMountMode.READ_WRITE.value();
		// access mode 0 denotes read-only
		if(datastore.getAccessMode() == 0){
			accessMode = HostMountMode.READ_ONLY.value();
		}

		spec.setAccessMode(accessMode);
		// The local path set on the spec is the datastore's display name as the host will show it.
		spec.setLocalPath(datastore.getDataStoreName());
		
		ManagedObjectReference taskmor = vmPropManager.getServiceInstance().createNasDatastore(HostDatastoreSystemRef, spec);
		if(taskmor == null) {
			return null;
		}
		return taskmor.getValue();
	
	}

	/**
	 * Like UnmountDatastore but only removes the datastore from the host, leaving any VMFS volume
	 * state in place. Returns true only when a datastore with this exact name was found.
	 */
	public boolean removeDatastore(ESXNode host, String dataStoreName) throws Exception {
		boolean result = false;

		if (host == null) {
			log.error("esxNode is null");
			return false;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
			log.error("data center or esxhost is null");
			return false;
		}	
			
		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;
		
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return false;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		if(hostmor == null) {
			return false;
		}

		DatastoreConfig config =  new DatastoreConfig();
		List<ManagedObjectReference>datastores =  (List)vmPropManager.getDynamicProperty(hostmor,"datastore");
		HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(hostmor,"configManager");
		ManagedObjectReference HostStorageSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.storageSystem");
		ManagedObjectReference HostDatastoreSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.datastoreSystem");
		if(datastores.size() == 0){
			return result;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				String dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if(dsName != null && dsName.contentEquals(dataStoreName)){
					vmPropManager.getServiceInstance().removeDatastore(HostDatastoreSystemRef, datastores.get(i));
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Asks the server to refresh storage information for the first datastore with this exact name;
	 * does nothing if the host or datastore is not found.
	 */
	public void refreshDatastore(ESXNode host, String dataStoreName) throws Exception {

		if (host == null) {
			log.error("esxNode is null");
			return;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxName() == null)){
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

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		
		if(hostmor == null) {
			return;
		}

		DatastoreConfig config =  new DatastoreConfig();
		List<ManagedObjectReference>datastores =  (List)vmPropManager.getDynamicProperty(hostmor,"datastore");
		if(datastores.size() == 0){
			return;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				String dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if(dsName != null && dsName.contentEquals(dataStoreName)){
					vmPropManager.getServiceInstance().refreshDatastoreStorageInfo(datastores.get(i));
					break;
				}
			}
		}
	}

	/**
	 * Resolves the host by its managed object ID and copies its current display name into the
	 * node, so a renamed host can be found again by name. Requires getEsxMoID, not getEsxName.
	 */
	public void updateESXHostName(ESXNode host) throws Exception {

		if (host == null) {
			log.error("esxNode is null");
			return;
		}
		
		if((host.getDataCenter() == null) || (host.getEsxMoID() == null)){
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

		for(int i = 0; i < dcMors.size(); i++){
			if(dcMors.get(i).getValue().contentEquals(dcName)){
				dcmor = dcMors.get(i);
				break;
			}
		}
		
		if(dcmor == null){
			log.error("Datacenter " + dcName + " not found.");
			return;
		}
		
		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ArrayList<ManagedObjectReference> hostsmor = vmPropManager.getHosts(hfmor);
		
		ManagedObjectReference hostmor = null;
		// The host list is assumed non-null; an empty list leads to the not-found log below.
		for(int i = 0; i < hostsmor.size(); i++){
			if(hostsmor.get(i).getValue().contentEquals(host.getEsxMoID())){
				hostmor = hostsmor.get(i);
				break;
			}
		}
		
		if(hostmor == null) {
			log.error("host " + host.getEsxMoID() + " not found.");
			return;
		}

		String hostName = (String)vmPropManager.getDynamicProperty(hostmor,"name");
		host.setEsxName(hostName);
	}
}
