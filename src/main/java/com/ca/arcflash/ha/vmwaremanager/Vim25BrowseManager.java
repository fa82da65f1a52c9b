package com.ca.arcflash.ha.vmwaremanager;
import com.ca.arcflash.ha.vmwaremanagerIntf.ESXDatastore;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Browses ESX hosts and their datastores through the VMware property manager,
 * and resolves host versions, builds, DNS settings and VMFS details.
 */
public class Vim25BrowseManager implements VMwareBrowseManager {
    /*
     * VMWare property manager object. We use this object to get all the properies that we
     * need from the VMWare API.
     */
	private VMwarePropertyManager vmPropManager = null;
	private static String vmdataStore = null;
	private static String vmFolder = null;
	/**
	 * The logger is named after FileManager, so messages from this class show up under that
	 * category.
	 */
	private static Logger log = Logger.getLogger(FileManager.class);
	public static final String IVM_UDP_NOTE = "UDP_IVM";

	/*
	 * Returns a new browse manager bound to the given property manager, or null if none is given
	 */
	public static Vim25BrowseManager getVim25BrowseMgrObj(VMwarePropertyManager vmPropManager)
	{
		// A null property manager gives no object, so every method on a returned object can rely
		// on vmPropManager being set.
		if(vmPropManager == null) return null;
		Vim25BrowseManager vim25BrowseMgr = new Vim25BrowseManager();
		vim25BrowseMgr.init(vmPropManager);
		return vim25BrowseMgr;
	}

	/**
	 * Rebinds this object to another property manager; later calls use the new one.
	 */
	public void init(VMwarePropertyManager vmPropMgr)
	{
		vmPropManager = vmPropMgr;
	}

	/*
	 * get all node list from vcenter server
	 */
	@Override
	public ArrayList<ESXNode> getESXNodeList() throws Exception {
		ArrayList<ESXNode> result = null;

		ManagedObjectReference rootFolder = vmPropManager.getRootFolder();
		ArrayList<ManagedObjectReference> dcmors = vmPropManager.getDecendentMoRefs(rootFolder, "Datacenter");

		if (dcmors == null) {
			log.error("DC more is null");
			return null;
 		}

		// With no datacenters the result stays null rather than empty; the size check also keeps
		// the loop from adding to a null list.
		if (dcmors.size() > 0)
			result = new ArrayList<ESXNode>();

		for (int dcIndex = 0; dcIndex < dcmors.size();dcIndex++) {
			ArrayList<ESXNode> esxNode = null;
			esxNode = getESXNodeListPerDC(dcmors.get(dcIndex));

			// A datacenter with no nodes is skipped, so the merged list keeps nodes in datacenter
			// order.
			if(esxNode != null)
				result.addAll(esxNode);
		}
		return result;
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null);
	//the other parameters will be ignored
	@Override
    public ArrayList<String> getESXHostDataStoreList(ESXNode host) throws Exception {

    	if(host == null) {
    		log.error("esxNode is null");
    		return null;
    	}

    	if(host.getDataCenter() == null || host.getEsxName() == null) {
    		log.error("data center or esxhost is null");

			return null;
    	}

    	String dcName = host.getDataCenter();
    	ManagedObjectReference dcmor = null;

    	// Unlike getESXNodeList, the search starts from null rather than the root folder; what a
    	// null start means is up to the property manager.
    	ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
    	if(dcMors == null) {
    		log.error("No datacenters found.");
    		// A null datacenter list throws, while a missing datacenter or a null argument only
    		// returns null.
    		throw new Exception("No datacenters found");
    	}

    	for (int i = 0; i < dcMors.size(); ++i) {
            // Datacenters are matched on the managed object reference value, not on a display
            // name, so the data center set on the node must hold that value; the first match wins.
            if(dcMors.get(i).getValue().contentEquals(dcName))
            {
            	dcmor = dcMors.get(i);
            	break;
            }
        }

    	if(dcmor == null) {
    		log.error("Datacenter " + dcName + " not found.");

			return null;
    	}

    	ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
    	ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());

        return getESXHostDataStoreList(hostmor);
    }

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null);
	//the other parameters will be ignored
	public ArrayList<ESXDatastore> getESXHostDataStoreListWithDetail(ESXNode host) throws Exception
	{

		if(host == null) {
            log.error("esxNode is null");
            return null;
		}

		if(host.getDataCenter() == null || host.getEsxName() == null) {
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

		for (int i = 0; i < dcMors.size(); ++i) {
            // Datacenters are matched on the managed object reference value, not on a display
            // name; the first match wins and the rest are not checked.
            if(dcMors.get(i).getValue().contentEquals(dcName))
            {
                dcmor = dcMors.get(i);
                break;
            }
		}

		if(dcmor == null) {
            log.error("Datacenter " + dcName + " not found.");

			return null;
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());

		return getESXHostDataStoreListWithDetail(hostmor);
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null);
	//the other parameters will be ignored
	public String getESXHostVersion(ESXNode host) throws Exception
	{

		if(host == null) {
            log.error("esxNode is null");
            return null;
		}

		if(host.getDataCenter() == null || host.getEsxName() == null) {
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

		for (int i = 0; i < dcMors.size(); ++i) {
            // Same match on the reference value as the other lookups; a node carrying a display
            // name here ends with a null result.
            if(dcMors.get(i).getValue().contentEquals(dcName))
            {
                dcmor = dcMors.get(i);
                break;
            }
		}

		if(dcmor == null) {
            log.error("Datacenter " + dcName + " not found.");

			return null;
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());

		return getESXHostVersion(hostmor);
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null);
	//the other parameters will be ignored
	public String getESXHostBuild(ESXNode host) throws Exception
	{

		if(host == null) {
            log.error("esxNode is null");
            return null;
		}

		if(host.getDataCenter() == null || host.getEsxName() == null) {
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

		for (int i = 0; i < dcMors.size(); ++i) {
            // Same match on the reference value; when no datacenter matches, the method returns
            // null rather than throwing.
            if(dcMors.get(i).getValue().contentEquals(dcName))
            {
                dcmor = dcMors.get(i);
                break;
            }
		}

		if(dcmor == null) {
            log.error("Datacenter " + dcName + " not found.");

			return null;
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());

		return getESXHostBuild(hostmor);
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null)
	//the other parameters will be ignored
	@Override
	public int getDataStoreBlockSize(ESXNode host, String dataStoreName) throws Exception
	{

		if(host == null) {
			log.error("esxNode is null");
			return 0;
		}

		if(host.getDataCenter() == null || host.getEsxName() == null) {
			log.error("data center or esxhost is null");

			return 0;
		}

		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;

		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for (int i = 0; i < dcMors.size(); ++i) {
			// Same match on the reference value; a miss returns 0, the same value as a non-VMFS
			// datastore, so callers cannot tell the two apart.
			if(dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}

		if(dcmor == null) {
			log.error("Datacenter " + dcName + " not found.");

			return 0;
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());

		return getDataStoreBSize(hostmor, dataStoreName);
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null)
	//the other parameters will be ignored
	public int getDataStoreVMFSVersion(ESXNode host, String dataStoreName) throws Exception
	{

		if(host == null) {
			log.error("esxNode is null");
			return 0;
		}

		if(host.getDataCenter() == null || host.getEsxName() == null) {
			log.error("data center or esxhost is null");

			return 0;
		}

		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null;

		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}

		for (int i = 0; i < dcMors.size(); ++i) {
			// Same match on the reference value; a miss returns 0, the same value as a non-VMFS
			// datastore or a missing one.
			if(dcMors.get(i).getValue().contentEquals(dcName))
			{
				dcmor = dcMors.get(i);
				break;
			}
		}

		if(dcmor == null) {
			log.error("Datacenter " + dcName + " not found.");

			return 0;
		}

		ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());

		return getDataStoreVMFS(hostmor, dataStoreName);
	}

    public ArrayList<String> getESXHostDataStoreList(ManagedObjectReference hostMor)
					throws Exception {
		if(hostMor == null)
			return null;
		ArrayList<String> result = null;

		List<ManagedObjectReference> datastores
			= (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor,"datastore");

		// An empty datastore list gives null, not an empty list; callers must handle both null
		// cases.
		if (datastores.size() != 0) {
            result = new ArrayList<String>();
            for (int i = 0; i< datastores.size(); ++i)
			{
                String dsName =
						(String) vmPropManager.getDynamicProperty(datastores.get(i),"name");
                // Datastores without a name are left out, so the result can be shorter than the
                // host's datastore list.
                if (dsName != null)
					result.add(dsName);
            }
        }

		return result;
	}

	public ArrayList<ESXDatastore> getESXHostDataStoreListWithDetail(ManagedObjectReference hostMor) throws Exception
	{
		if(hostMor == null)
		return null;
		ArrayList<ESXDatastore> result = null;

		List<ManagedObjectReference> datastores
		= (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor,"datastore");

		// An empty datastore list gives null rather than an empty list, the same as a null host
		// reference.
		if (datastores.size() != 0) {
		result = new ArrayList<ESXDatastore>();
		for (int i = 0; i< datastores.size(); ++i)
		{
			ManagedObjectReference dataStore = datastores.get(i);
			DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
			// A datastore is listed only when both its summary and its name are present; otherwise
			// it is skipped.
			if (dsSummary != null) {
				String dsName = (String) vmPropManager.getDynamicProperty(datastores.get(i),"name");

				if (dsName != null) {

					ESXDatastore ds = new ESXDatastore();
					ds.setName(dsName);
					ds.setAccessiable(dsSummary.isAccessible());
					ds.setCapacity(dsSummary.getCapacity());
					ds.setFreeSize(dsSummary.getFreeSpace());
					ds.setType(dsSummary.getType());
					// The device field holds the datastore's reference value, not a path or a disk
					// name.
					ds.setDevice(dataStore.getValue());

					result.add(ds);
				}
			}
		}
		}

		return result;
	}

	/**
	 * No null check here; a null host reference is passed straight to the property manager.
	 */
	public String getESXHostVersion(ManagedObjectReference hostMor) throws Exception {
		return vmPropManager.getESXHostVersion(hostMor);
	}

	public String getESXHostBuild(ManagedObjectReference hostMor) throws Exception {
		if(hostMor == null)
			return null;

		HostListSummary Summary =(HostListSummary)vmPropManager.getDynamicProperty(hostMor,"summary");
		// Build comes from the product info in the host summary; any missing link in that chain
		// throws NullPointerException.
		String Build = Summary.getConfig().getProduct().getBuild();

		return Build;
	}

	public ESXDNSConfig getESXDnsConfig(ManagedObjectReference hostMor) throws Exception
	{
		ESXDNSConfig config = new ESXDNSConfig();
		// The config object is built before the null check, but null is returned for a null host
		// or any missing step.
		if(hostMor == null)
			return null;

		HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(hostMor,"configManager");
		if(configManager == null) {
			log.error("configManager is null");
			return null;
		}

		ManagedObjectReference networkSystem = configManager.getNetworkSystem();
		if(networkSystem == null) {
			log.error("networkSystem is null");
			return null;
		}

		HostDnsConfig dnsConfig = (HostDnsConfig)vmPropManager.getDynamicProperty(networkSystem, "dnsConfig");
		if(dnsConfig == null)
		{
			log.error("dnsConfig is null");
			return null;
		}

		config.setHostName(dnsConfig.getHostName());
		config.setDomainName(dnsConfig.getDomainName());

		return config;
	}

	public int getDataStoreBSize(ManagedObjectReference hostMor, String datastoreName) throws Exception
	{
		int blockSize = 0;
		if(hostMor == null)
			return 0;

		List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor, "datastore");
		if (datastores.size() != 0) {
			for (int i = 0; i< datastores.size(); ++i)
			{
				String dsName = (String) vmPropManager.getDynamicProperty(datastores.get(i),"name");
				// Names are compared exactly and case-sensitively; only the first datastore with a
				// matching name is used.
				if (dsName != null && dsName.contentEquals(datastoreName)) {

					DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
					// Only VMFS datastores, matched without regard to case, have a block size;
					// every other type gives 0.
					if(dsSummary.getType().equalsIgnoreCase("VMFS")) {
						VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i),"info");

						// The block size is in megabytes, as the accessor name says; a missing
						// info object leaves it at 0.
						if(dsInfo != null)
							blockSize = dsInfo.getVmfs().getBlockSizeMb();
					}
					else
						blockSize = 0;

					// Stop at the first name match so that a later datastore with the same name
					// cannot overwrite the result.
					break;
				}
			}
		}

		// 0 means any of these: null host, no matching datastore, a non-VMFS type, or missing
		// info.
		return blockSize;
	}

	public int getDataStoreVMFS(ManagedObjectReference hostMor, String datastoreName) throws Exception
	{
		int vmfsVersion = 0;
		if(hostMor == null)
			return 0;

		List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor, "datastore");
		if (datastores.size() != 0) {
			for (int i = 0; i< datastores.size(); ++i)
			{
				String dsName = (String) vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if (dsName != null && dsName.contentEquals(datastoreName)) {

					DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
					// Only VMFS datastores have a version; other types give 0.
					if(dsSummary.getType().equalsIgnoreCase("VMFS")) {
						VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i),"info");

						if(dsInfo != null)
							vmfsVersion = dsInfo.getVmfs().getMajorVersion();
					}
					else
						vmfsVersion = 0;
					break;
				}
			}
		}

		// 0 means any of these: null host, no matching datastore, a non-VMFS type, or missing
		// info.
		return vmfsVersion;
	}

}
