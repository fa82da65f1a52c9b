/*
 * Finds managed objects in a vSphere inventory through the shared VMwarePropertyManager and turns
 * their properties into the program's own host, datastore, VM, network, storage and tree objects.
 * It also runs a few host-side operations: HBA rescans, VMFS resignature, NFS/CIFS mounts,
 * datastore removal and change-tracking file deletion. Most methods that take an ESXNode first
 * match its data center string against the value of each Datacenter reference, then take that
 * datacenter's host folder and look up the host by name before handing off to a method that works
 * on the host reference. All server state sits in the property manager given to init; BrowseVMs,
 * deleteOneCTKfile and totalVMSize lock on that object, and totalVMSize also writes the
 * vmdataStore and vmFolder fields. The tree methods build VMwareInfrastructureEntityInfo nodes
 * depth first, and separate passes can then reshape that tree.
 */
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
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.DistributedVirtualPortgroupInfo;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.HostRuntimeInfo;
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
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineUsageOnDatastore;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.ArrayOfOptionValue;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConnectionState;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostSystemConnectionState;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualMachineDefaultSetting;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.HostConfigInfo;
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
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ScsiLun;
import com.ca.arcflash.ha.vmwaremanagerIntf.NasDatastore;
import com.vmware.vim25.HostMountMode;
import com.vmware.vim25.HostNasVolumeSpec;

/**
 * Browses ESX hosts and their datastores through the VMware property manager,
 * and resolves host versions, builds, DNS settings and VMFS details. It also
 * looks up VMs, resource pools and VM details on an ESX host.
 */
public class Vim25BrowseManager implements VMwareBrowseManager {
    /*
     * VMWare property manager object. We use this object to get all the properies that we
     * need from the VMWare API.
     */
	private VMwarePropertyManager vmPropManager = null;
	/**
	 * Bracketed datastore prefix that totalVMSize sets and then uses to build its search folder
	 * path; no other method here reads or writes it.
	 */
	private String vmdataStore = null;
	/**
	 * Datastore-path folder of the VM that totalVMSize searches, in the form "[ds] folder/";
	 * written and read only inside totalVMSize, under the lock on vmPropManager.
	 */
	private String vmFolder = null;
	/**
	 * The logger is keyed to FileManager's class, so this class's messages appear under that
	 * logger's category rather than one named for this class.
	 */
	private static Logger log = Logger.getLogger(FileManager.class);
	/**
	 * Same text as the extra-config key that checkifIVMvm and BrowseVMs test for; those methods
	 * compare against the literal "UDP_IVM" rather than this constant, so changing one does not
	 * change the other.
	 */
	public static final String IVM_UDP_NOTE = "UDP_IVM";

	/*
	 * Returns a new browse manager bound to the given property manager, or null if none is given
	 */
	public static Vim25BrowseManager getVim25BrowseMgrObj(VMwarePropertyManager vmPropManager)
	{
		// A null property manager gives a null result, not an unbound instance, so callers must
		// check before use.
		if(vmPropManager == null) return null;
		Vim25BrowseManager vim25BrowseMgr = new Vim25BrowseManager();
		// init must run before any other call, because every method dereferences vmPropManager
		// without a null check.
		vim25BrowseMgr.init(vmPropManager);
		return vim25BrowseMgr;
	}

	/**
	 * Rebinds the instance to another property manager; the locks in BrowseVMs, deleteOneCTKfile
	 * and totalVMSize are taken on whichever object is bound at call time.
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
		// Stays null when the inventory has no datacenters, so an empty inventory gives null
		// rather than an empty list.
		ArrayList<ESXNode> result = null;

		ManagedObjectReference rootFolder = vmPropManager.getRootFolder();
		// Collects every Datacenter below the root folder; the per-datacenter host walk below runs
		// once for each one.
		ArrayList<ManagedObjectReference> dcmors = vmPropManager.getDecendentMoRefs(rootFolder, "Datacenter");

		if (dcmors == null) {
			log.error("DC more is null");
			return null;
 		}

		// The list is created only when at least one datacenter exists; the loop below adds to it
		// unguarded, which is safe because it does not run when the size is zero.
		if (dcmors.size() > 0)
			result = new ArrayList<ESXNode>();

		for (int dcIndex = 0; dcIndex < dcmors.size();dcIndex++) {
			ArrayList<ESXNode> esxNode = null;
			// A datacenter with no hosts returns null from getESXNodeListPerDC and adds nothing,
			// so datacenters without hosts leave no trace in the result.
			esxNode = getESXNodeListPerDC(dcmors.get(dcIndex));

			if(esxNode != null)
				result.addAll(esxNode);
		}
		return result;
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null);
	//the other parameters will be ignored
	@Override
    public ArrayList<String> getESXHostDataStoreList(ESXNode host) throws Exception {

    	// The ESXNode overloads below share this shape: input checks, datacenter match,
    	// host-folder lookup by name, then delegation to the overload that takes a host reference.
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

    	// A null root asks for Datacenter references anywhere in the inventory; the match below
    	// compares the node's data center string with each reference's value (its managed-object
    	// id, such as "datacenter-2"), not the display name.
    	ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
    	if(dcMors == null) {
    		log.error("No datacenters found.");
    		// A missing datacenter list is an exception, while a data center that does not match
    		// any reference only logs and returns null, so callers see two different failure
    		// forms.
    		throw new Exception("No datacenters found");
    	}

    	for (int i = 0; i < dcMors.size(); ++i) {
            // contentEquals is case sensitive and the first match wins, so the ESXNode must carry
            // the exact managed-object id.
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
    	// getHost may return null for an unknown host name; that null is passed on, and the
    	// reference overload turns it into a null result.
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

		// Same datacenter and host lookup as getESXHostDataStoreList; only the final delegation
		// differs.
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
		if(dcMors == null) {
            log.error("No datacenters found.");
            throw new Exception("No datacenters found");
		}

		for (int i = 0; i < dcMors.size(); ++i) {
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

		// Delegates to the reference overload, which returns ESXDatastore objects with size and
		// type details instead of bare names.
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

		// The host reference goes to getESXHostVersion unchecked, so a host name that does not
		// resolve reaches the property manager as null.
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

		// Delegates to the reference overload, which returns null for a null host but reads the
		// build through the host summary otherwise.
		return getESXHostBuild(hostmor);
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null)
	//the other parameters will be ignored
	@Override
	public int getDataStoreBlockSize(ESXNode host, String dataStoreName) throws Exception
	{

		if(host == null) {
			log.error("esxNode is null");
			// This int-returning method reports bad input as 0, the same value it returns for a
			// non-VMFS or unmatched datastore, so 0 cannot tell the cases apart.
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

		// The block size comes from getDataStoreBSize, which matches the datastore by exact,
		// case-sensitive name.
		return getDataStoreBSize(hostmor, dataStoreName);
	}

	//We must to specified the esxNode, like: new ESXNode(ESXNode.VC, null, host.getDataCenter(), host.getEsxName(), null)
	//the other parameters will be ignored
	public int getDataStoreVMFSVersion(ESXNode host, String dataStoreName) throws Exception
	{

		if(host == null) {
			log.error("esxNode is null");
			// As with the block size, 0 stands for bad input, a missing datacenter, a non-VMFS
			// datastore or no name match.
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

		// Returns the VMFS major version, for example 5 for a VMFS-5 volume, or 0 as described
		// above.
		return getDataStoreVMFS(hostmor, dataStoreName);
	}

    public ArrayList<String> getESXHostDataStoreList(ManagedObjectReference hostMor)
					throws Exception {
		// A null host gives null; otherwise the host's "datastore" list is read, which the code
		// below assumes is never null since it calls size() directly.
		if(hostMor == null)
			return null;
		ArrayList<String> result = null;

		List<ManagedObjectReference> datastores
			= (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor,"datastore");

		// An empty datastore list also gives null rather than an empty list, so callers treat null
		// as "no datastores".
		if (datastores.size() != 0) {
            result = new ArrayList<String>();
            for (int i = 0; i< datastores.size(); ++i)
			{
                // One property round trip per datastore to read its name; a datastore whose name
                // comes back null is left out, so the result can be shorter than the host's list.
                String dsName =
						(String) vmPropManager.getDynamicProperty(datastores.get(i),"name");
                if (dsName != null)
					result.add(dsName);
            }
        }

		return result;
	}

	public ArrayList<ESXDatastore> getESXHostDataStoreListWithDetail(ManagedObjectReference hostMor) throws Exception
	{
		// Same null-in, null-out rule as the name-only overload.
		if(hostMor == null)
		return null;
		ArrayList<ESXDatastore> result = null;

		List<ManagedObjectReference> datastores
		= (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor,"datastore");

		if (datastores.size() != 0) {
		result = new ArrayList<ESXDatastore>();
		for (int i = 0; i< datastores.size(); ++i)
		{
			ManagedObjectReference dataStore = datastores.get(i);
			// The summary is fetched before the name; a datastore is listed only when both the
			// summary and the name are present.
			DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
			if (dsSummary != null) {
				String dsName = (String) vmPropManager.getDynamicProperty(datastores.get(i),"name");

				if (dsName != null) {

					ESXDatastore ds = new ESXDatastore();
					ds.setName(dsName);
					// Accessibility, capacity, free space and type all come from the one summary
					// object, so they describe the same snapshot.
					ds.setAccessiable(dsSummary.isAccessible());
					ds.setCapacity(dsSummary.getCapacity());
					ds.setFreeSize(dsSummary.getFreeSpace());
					ds.setType(dsSummary.getType());
					// The "device" field holds the datastore's managed-object id (such as
					// "datastore-11"), not a disk or LUN name.
					ds.setDevice(dataStore.getValue());

					result.add(ds);
				}
			}
		}
		}

		return result;
	}

	public String getESXHostVersion(ManagedObjectReference hostMor) throws Exception {
		// No null check here, unlike the other reference overloads; the reference goes straight to
		// the property manager.
		return vmPropManager.getESXHostVersion(hostMor);
	}

	public String getESXHostBuild(ManagedObjectReference hostMor) throws Exception {
		if(hostMor == null)
			return null;

		// The host's "summary" is read as a HostListSummary and the build string is taken from
		// summary.config.product.build; a summary without config or product data would throw on
		// the chained getters.
		HostListSummary Summary =(HostListSummary)vmPropManager.getDynamicProperty(hostMor,"summary");
		String Build = Summary.getConfig().getProduct().getBuild();

		return Build;
	}

	public ESXDNSConfig getESXDnsConfig(ManagedObjectReference hostMor) throws Exception
	{
		// The result object is created before the null check, but a null host still returns null,
		// not an empty config.
		ESXDNSConfig config = new ESXDNSConfig();
		if(hostMor == null)
			return null;

		// Walks host configManager, then its network system, then that system's dnsConfig; a
		// missing link at any step logs and returns null.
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

		// Only the host name and domain name are copied; DNS server addresses and search domains
		// in HostDnsConfig are not carried over.
		config.setHostName(dnsConfig.getHostName());
		config.setDomainName(dnsConfig.getDomainName());

		return config;
	}

	public int getDataStoreBSize(ManagedObjectReference hostMor, String datastoreName) throws Exception
	{
		int blockSize = 0;
		if(hostMor == null)
			return 0;

		// The host's datastore list is scanned in order, reading each name, until one equals
		// datastoreName exactly.
		List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor, "datastore");
		if (datastores.size() != 0) {
			for (int i = 0; i< datastores.size(); ++i)
			{
				String dsName = (String) vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if (dsName != null && dsName.contentEquals(datastoreName)) {

					DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
					// The type test ignores case, so "VMFS" and "vmfs" both pass; only then is
					// "info" cast to VmfsDatastoreInfo, which holds the block size in MB.
					if(dsSummary.getType().equalsIgnoreCase("VMFS")) {
						VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i),"info");

						if(dsInfo != null)
							blockSize = dsInfo.getVmfs().getBlockSizeMb();
					}
					else
						blockSize = 0;

					// The loop ends at the first name match, whatever its type, so a matching
					// non-VMFS datastore returns 0 even if another VMFS one has the same name.
					break;
				}
			}
		}

		// Stays 0 when no datastore matches or when the VMFS info is null.
		return blockSize;
	}

	public int getDataStoreVMFS(ManagedObjectReference hostMor, String datastoreName) throws Exception
	{
		int vmfsVersion = 0;
		if(hostMor == null)
			return 0;

		// Same name scan as getDataStoreBSize; only the field read from the VMFS volume differs.
		List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor, "datastore");
		if (datastores.size() != 0) {
			for (int i = 0; i< datastores.size(); ++i)
			{
				String dsName = (String) vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if (dsName != null && dsName.contentEquals(datastoreName)) {

					DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
					if(dsSummary.getType().equalsIgnoreCase("VMFS")) {
						VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i),"info");

						if(dsInfo != null)
							vmfsVersion = dsInfo.getVmfs().getMajorVersion();
					}
					else
						vmfsVersion = 0;
					// Stops at the first name match, so later datastores with the same name are
					// never examined.
					break;
				}
			}
		}

		return vmfsVersion;
	}

	
	
	

	/**
	 * Builds one card per device in the VM's hardware list whose class name matches a known NIC
	 * type. Only a card on a standard network gets a network name.
	 */
	public CAVirtualNICCard[] getNicObjects(String vmName ) throws  Exception
	{
		// A null root searches the whole inventory for a VirtualMachine with this name; the code
		// uses the reference without a null check, so an unknown name fails when "config" is read.
		ManagedObjectReference _virtualMachine = vmPropManager.getDecendentMoRef(null,"VirtualMachine", vmName);
		VirtualMachineConfigInfo vmConfigInfo = (VirtualMachineConfigInfo)vmPropManager.getDynamicProperty(_virtualMachine, "config");
		int nicCount=0;
		// One device list serves both passes, so the count and the fill below see the same devices
		// in the same order.
		List<VirtualDevice> deviceList = vmConfigInfo.getHardware().getDevice();
		// First pass sizes the array: a device counts when it has a backing and its runtime class
		// name contains any of the six NIC class names; the || chain counts it once even when
		// several names match.
		for(int i=0; i<vmConfigInfo.getHardware().getDevice().size(); i++)
		{
			if((deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualE1000")) ||
				(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualE1000E")) ||
				(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualPCNet32")) ||
				(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualVmxnet2")) ||
				(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualVmxnet3")) ||
				(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualSriov"))
			  )
				nicCount++;
		}
		// The array length equals the count, so the fill below must take the same devices; n
		// starts at -1 and is pre-incremented, so the first card lands at index 0.
		CAVirtualNICCard nics[] = new CAVirtualNICCard[nicCount];
		int n = -1;
		// Reused across branches and reassigned per card; it is read only right after it is set,
		// so a value never leaks from one card to the next.
		VirtualEthernetCardNetworkBackingInfo virtualethBckInfo = null;
		for(int i=0; i<vmConfigInfo.getHardware().getDevice().size(); i++)
		{
			// endsWith keeps "VirtualE1000E" cards out of this branch.
			if(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().endsWith("VirtualE1000"))
			{
				// Each branch copies the adapter label and address type; the adapter type strings
				// are this program's names, with PCNet32 reported as "Flexible" further down.
				nics[++n] = new CAVirtualNICCard();
				nics[n].setadapterType("E1000");
				nics[n].setLabel(deviceList.get(i).getDeviceInfo().getLabel());
				VirtualE1000 nic = (VirtualE1000) deviceList.get(i);
				nics[n].setAddressType(nic.getAddressType());
				// The network name is set only for standard-network backing; a card on a
				// distributed port group has another backing class and is left without a network
				// name.
				if(deviceList.get(i).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
					virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)deviceList.get(i).getBacking();
					nics[n].setNetworkName(virtualethBckInfo.getDeviceName());
				}
			}
			else if(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualE1000E"))
			{
				// Reached for "VirtualE1000E" cards because the first branch uses endsWith, which
				// the E suffix defeats.
				nics[++n] = new CAVirtualNICCard();
				nics[n].setadapterType("E1000E");
				nics[n].setLabel(deviceList.get(i).getDeviceInfo().getLabel());
				VirtualE1000E nic = (VirtualE1000E) deviceList.get(i);
				nics[n].setAddressType(nic.getAddressType());
				if(deviceList.get(i).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
					virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)deviceList.get(i).getBacking();
					nics[n].setNetworkName(virtualethBckInfo.getDeviceName());
				}
			}
			else if(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualPCNet32"))
			{
				// PCNet32 cards are reported with the adapter type "Flexible", not the class name.
				nics[++n] = new CAVirtualNICCard();
				nics[n].setadapterType("Flexible");
				nics[n].setLabel(deviceList.get(i).getDeviceInfo().getLabel());
				VirtualPCNet32 nic = (VirtualPCNet32) deviceList.get(i);
				nics[n].setAddressType(nic.getAddressType());
				if(deviceList.get(i).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
					virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)deviceList.get(i).getBacking();
					nics[n].setNetworkName(virtualethBckInfo.getDeviceName());
				}
			}
			else if(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualVmxnet2"))
			{
				// VMXNET2 cards are cast to VirtualVmxnet2 to read the address type.
				nics[++n] = new CAVirtualNICCard();
				nics[n].setadapterType("VMXNET2");
				nics[n].setLabel(deviceList.get(i).getDeviceInfo().getLabel());
				VirtualVmxnet2 nic = (VirtualVmxnet2) deviceList.get(i);
				nics[n].setAddressType(nic.getAddressType());
				if(deviceList.get(i).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
					virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)deviceList.get(i).getBacking();
					nics[n].setNetworkName(virtualethBckInfo.getDeviceName());
				}
			}
			else if(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualVmxnet3"))
			{
				// VMXNET3 cards are cast to VirtualVmxnet3 to read the address type.
				nics[++n] = new CAVirtualNICCard();
				nics[n].setadapterType("VMXNET3");
				nics[n].setLabel(deviceList.get(i).getDeviceInfo().getLabel());
				VirtualVmxnet3 nic = (VirtualVmxnet3) deviceList.get(i);
				nics[n].setAddressType(nic.getAddressType());
				if(deviceList.get(i).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
					virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)deviceList.get(i).getBacking();
					nics[n].setNetworkName(virtualethBckInfo.getDeviceName());
				}
			}
			else if(deviceList.get(i).getBacking() != null && deviceList.get(i).getClass().toString().contains("VirtualSriov"))
			{
				// The match is on the substring "VirtualSriov", and the device is cast to
				// VirtualSriovEthernetCard to read the address type.
				nics[++n] = new CAVirtualNICCard();
				nics[n].setadapterType("SRIOV");
				nics[n].setLabel(deviceList.get(i).getDeviceInfo().getLabel());
				VirtualSriovEthernetCard nic = (VirtualSriovEthernetCard) deviceList.get(i);
				nics[n].setAddressType(nic.getAddressType());
				if(deviceList.get(i).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
					virtualethBckInfo = (VirtualEthernetCardNetworkBackingInfo)deviceList.get(i).getBacking();
					nics[n].setNetworkName(virtualethBckInfo.getDeviceName());
				}
			}
		}
		
		// A VM with no matching NICs returns an array of length 0, never null.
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
		// An empty data center string is treated like a missing one here, unlike most lookups in
		// this class, which only test for null.
		if (host.getDataCenter() == null || host.getDataCenter().isEmpty()) 
		{
			log.error("Data center is null");
			return null;
		}
		boolean isCluster = false;
		
		// Cluster mode is chosen purely from a non-empty cluster name on the node; no server call
		// decides it.
		if (host.getClusterName() != null && !host.getClusterName().isEmpty())
			isCluster = true;

		String dcName = host.getDataCenter();
		ManagedObjectReference dcmor = null; 
		ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,"Datacenter");
		// Unlike the other datacenter lookups, a missing datacenter list returns null here instead
		// of throwing.
		if (dcMors == null)
		{
    			log.error("No datacenters found." );
    			return null;
		}
		for(int i = 0; i < dcMors.size(); i++)
		{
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
			
			// The cluster is found by display name below the datacenter's host folder.
			crmor = vmPropManager.getDecendentMoRef(hfmor,"ClusterComputeResource", host.getClusterName());
			// With no ESX name, every host in the cluster is examined and the result is the
			// networks common to all of them; with a name, only that host's networks are returned.
			if (esxName == null || esxName.isEmpty())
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
			// getCRMor is called even when the host was not found; that case still ends with the
			// null return just below, since hmors stays null.
			crmor = vmPropManager.getCRMor(hostmor, hfmor);
			
		}
		
		if(hmors == null)
		{
    		log.error("Host System not found");
    		return null;
		}
		
		for (ManagedObjectReference hostmor: hmors )
		{
			// Each host's config target is asked in the context of its compute resource, and its
			// networks are turned into VirtualNetworkInfo entries.
			ConfigTarget configTarget = vmPropManager.getConfigTargetForHost(crmor, hostmor);
			List<VirtualMachineNetworkInfo> networks = configTarget.getNetwork();
			ArrayList<VirtualNetworkInfo> tempList = new ArrayList<VirtualNetworkInfo>();

			if (networks != null)
			{
				for (VirtualMachineNetworkInfo network: networks)
				{	
					// Standard networks use the display name, the network's managed-object id and
					// the flag false.
					tempList.add(new VirtualNetworkInfo(network.getName(),network.getNetwork().getNetwork().getValue(), false));
				}
			}
			List<DistributedVirtualPortgroupInfo> vdsGroups = configTarget.getDistributedVirtualPortgroup();
			if (vdsGroups != null)
			{
				for (DistributedVirtualPortgroupInfo vds: vdsGroups)
				{
					if (!vds.isUplinkPortgroup()) // We dont need uplink portgroups
					{
						// Distributed port groups are shown as "portgroup (switch)" and keyed by
						// port group key with the flag true; for example port group "pg1" on
						// switch "sw1" gives "pg1 (sw1)".
						tempList.add(new VirtualNetworkInfo(String.format("%s (%s)",vds.getPortgroupName(),vds.getSwitchName()), vds.getPortgroupKey(), true));
					}
				}
			}
			// The first host's list seeds the result and each later host narrows it with
			// retainAll, which keeps entries equal, by VirtualNetworkInfo.equals, to one in that
			// host's list; hosts with {a,b,c} and {b,c,d} give {b,c}.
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
		// Null when no host was found; otherwise the shared list, possibly empty if the hosts
		// share no network.
		return networkInfos;	
	}

	
	public ArrayList<String> getOsSupportedVirtualNetworkAdapterMap(ESXNode host) throws Exception {
				
		// Created before the null checks, yet bad input still returns null rather than this empty
		// list.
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
		 
		// isESXCluster returns true at once for a non-empty cluster name and otherwise asks the
		// server whether the host's parent is a cluster.
		boolean isCluster = isESXCluster(host);
		// A host that is not in a cluster must be named, since its config option is looked up by
		// host.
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
    			// This method throws when no datacenters exist, unlike getVirtualNetworkList,
    			// which returns null in that case.
    			throw new Exception("No datacenters found");
		}
		for(int i = 0; i < dcMors.size(); i++)
		{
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
			// With no cluster name, the cluster is reached through the named host's "parent",
			// which holds for a host that isCluster found to belong to a cluster.
			if(clusterName != null)
				clusterHostMor = vmPropManager.getDecendentMoRef(hfmor,"ClusterComputeResource", host.getClusterName());
			else
			{
			ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,host.getEsxName());
			clusterHostMor = (ManagedObjectReference) vmPropManager.getDynamicProperty(hostmor, "parent");
			
			}
			
			if(host.getEsxName() != null && !host.getEsxName().isEmpty())
			{
				// A named host in a cluster reports only its own guest OS and adapter list,
				// without intersecting with other hosts.
				ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,host.getEsxName());
    			VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(clusterHostMor, hostmor);
    			List<GuestOsDescriptor> osDescriptorList = vmConfigOption.getGuestOSDescriptor();
    			
    			for(GuestOsDescriptor osDescriptor: osDescriptorList)
    			{
    				// Each entry is "fullName+card1,card2": the loop adds a comma after every card
    				// but the last, so a guest with cards e1000 and vmxnet3 gives
    				// "Name+e1000,vmxnet3", and one with no cards gives "Name+".
    				String os_adapter = osDescriptor.getFullName()+"+";
    				for(int i=0; i<osDescriptor.getSupportedEthernetCard().size(); i++)
    				{
    					if( i == osDescriptor.getSupportedEthernetCard().size()-1)
    						os_adapter = os_adapter + osDescriptor.getSupportedEthernetCard().get(i);
    					else
    						os_adapter = os_adapter + osDescriptor.getSupportedEthernetCard().get(i)+",";
    				}

					os_adapterList.add(os_adapter);
    			}
			}
			else
			{
				// With no host name, every host in the cluster builds its own list, and the result
				// keeps only entries that appear for all hosts.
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
	    						os_adapter = os_adapter + osDescriptor.getSupportedEthernetCard().get(j);
	    					else
	    						os_adapter = os_adapter + osDescriptor.getSupportedEthernetCard().get(j)+",";
	    					
	    				}
		    				temp_os_adapterList.add(os_adapter);
	    				
	    					// The first host's entries seed the result while they are built; the
	    					// retainAll right after then compares that host with itself, so
	    					// nothing is dropped until the second host.
	    					if(i == 0)
	    					{	os_adapterList.add(os_adapter);
	    					}
	    					
	    			}
					// For hosts after the first, retainAll drops any OS-and-card string this host
					// does not produce exactly, so a guest whose card list differs on one host
					// leaves the result.
					os_adapterList.retainAll(temp_os_adapterList);	

				}
			}
		}
		else
		{
			ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,host.getEsxName());
			// For a standalone host, its parent compute resource is used as the context for the
			// config-option query.
			ManagedObjectReference hmor = (ManagedObjectReference) vmPropManager.getDynamicProperty(hostmor, "parent");
			VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(hmor, hostmor);
			List<GuestOsDescriptor> osDescriptorList = vmConfigOption.getGuestOSDescriptor();
			
			for(GuestOsDescriptor osDescriptor: osDescriptorList)
			{
				String os_adapter = osDescriptor.getFullName()+"+";
				for(int i=0; i<osDescriptor.getSupportedEthernetCard().size(); i++)
				{
					if(i == osDescriptor.getSupportedEthernetCard().size()-1 )
						os_adapter = os_adapter + osDescriptor.getSupportedEthernetCard().get(i);
					else
					{
						os_adapter = os_adapter + osDescriptor.getSupportedEthernetCard().get(i)+",";
					}
				}
				os_adapterList.add(os_adapter);
			}
		}
		
		// May be empty, for example when cluster hosts share no identical OS-and-card string.
		return os_adapterList;
	}

	public ArrayList<ESXNode> getESXNodeListPerDC(
			ManagedObjectReference dcMoRef) throws Exception {

		ArrayList<ESXNode> result = null;
		ManagedObjectReference clusterMor = null;
		// Cluster names already seen in this datacenter; it lives for the whole walk, so it can
		// mark the second and later hosts of each cluster.
		ArrayList<String> clusterList = new ArrayList<String>();
		boolean isCluster = false;
		ArrayList<ManagedObjectReference> hostmors = vmPropManager.getDecendentMoRefs(dcMoRef, "HostSystem");
		if(hostmors != null && hostmors.size()>0)
		{
			result = new ArrayList<ESXNode>();
			for(int i = 0; i < hostmors.size(); i++)
			{
				boolean skip = false;
				// The cluster flag is reset for every host so a standalone host after a cluster
				// host is not labelled as clustered.
				isCluster = false;
				String clusterName = null;
				ManagedObjectReference hostMor = null;
				hostMor = hostmors.get(i);
				// A host's parent is its compute resource; its type tells a cluster host from a
				// standalone one.
				clusterMor = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostMor,"parent");
				if(clusterMor != null && clusterMor.getType() != null)
				{
					// contains also accepts any other type name that includes
					// "ClusterComputeResource"; a plain "ComputeResource" parent is treated as
					// standalone.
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
					// The data center field is set to the datacenter's managed-object id, matching
					// what the other lookups expect, while the display name goes in its own field.
					String dcName = dcMoRef.getValue();
					String dcDisplayName = vmPropManager.getProp(dcMoRef,"name");                        

					// The runtime's connection state is copied as its string form; a null runtime
					// would throw when the state is read.
					HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo)vmPropManager.getDynamicProperty(hostMor,"runtime");
					// With dcName coming from a live reference, this test passes for every host,
					// so a host with a null name is still added.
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
							esxNode.setClusterName("");
						}
						if(skip)
							esxNode.setSkipNode(true);
						else 
							esxNode.setSkipNode(false);

						clusterName = null;
						skip = false;
						result.add(esxNode);
					}   
				}
			}
		}
		// Null when the datacenter has no hosts.
		return result;
	}
	
	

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
		
		// The datacenter lookup here throws on both a missing list and an unknown name, so this
		// method reports no datacenter as an exception, not null.
		dcMors = this.vmPropManager.getDecendentMoRefs(null, "Datacenter");
		int i = 0;
		if(dcMors == null){
			log.error("No datacenters found.");
			throw new Exception("No datacenters found");
		}
		for( i=0; i<dcMors.size(); i++ ) {
			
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
			
		// When the host name is not found, the first HostSystem in the datacenter is used instead,
		// so VMs can come from a host other than the one named.
		hostmor = this.vmPropManager.getHost(hfmor, esxName);
		if(hostmor == null){
			hostmor = this.vmPropManager.getFirstDecendentMoRef (dcmor,"HostSystem");
		}
		// The host's compute resource owns the root resource pool whose pools are walked next.
		crmor = this.vmPropManager.getCRMor(hostmor,hfmor);
		if(crmor == null){
			log.error("Virtual Machine Creation Failed: Computer Resource not found.");
			
			throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
		}
		resourcePool = this.vmPropManager.getMoRefProp(crmor, "resourcePool");
		
		
		if(resourcePool != null){
			// Every ResourcePool below the root pool is visited and each pool's own "vm" list is
			// read, so a VM appears under the pool that directly holds it.
			ArrayList<ManagedObjectReference>resPools = vmPropManager.getDecendentMoRefs(resourcePool, "ResourcePool");
			if (resPools != null){
				result = new ArrayList<VM_Info>();
				for(int index = 0; index<resPools.size(); index++){
					VM_Info vminf;
					ManagedObjectReference resPool = resPools.get(index);
					List<ManagedObjectReference> vmmors = (List<ManagedObjectReference>) vmPropManager.getDynamicProperty(resPool, "vm");
					if (vmmors != null && vmmors.size() != 0) {
		                for(int k=0;k<vmmors.size();k++){
		                	// Basic info per VM comes from the property manager, with getAll
		                	// passed through to choose how much it reads.
		                	vminf= vmPropManager.getVMBasicInfo(vmmors.get(k),getAll);
		                				
		                	result.add(vminf);
		                }
		            }
				}
			}
			
		}
		// An empty result is turned into null, so callers see null both for "no VMs" and for a
		// missing resource pool.
		if( result != null && result.size()>0)
		    return result;
		else
			return null;
		}
	@Override
	public ArrayList<ResPool_Info> getresPools(ESXNode host) throws Exception {
		// The name list is filled along with the pool list, but only the pool list is returned.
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
			
			if( dcMors.get(i).getValue().contentEquals(dcName) ) {
				
				dcmor = dcMors.get(i);
				
				break;
			}
		}
		
		if(dcmor == null){
			
			log.error("Datacenter " + dcName + " not found.");
			
			// Like getVMNames, an unknown datacenter throws here rather than returning null.
			throw new Exception("Datacenter name not found");
		}
		
		hfmor = this.vmPropManager.getHostFolder(dcmor);
			
		hostmor = this.vmPropManager.getHost(hfmor, esxName);
		if(hostmor == null){
			// Same fallback to the first HostSystem when the named host is missing.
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
					ManagedObjectReference poolOwner =null;
					ManagedObjectReference poolParent = null;
					poolValue = new ResPool_Info();
					// Three property calls per pool: name, owner (the compute resource) and
					// parent.
					resPoolName = (String) vmPropManager.getDynamicProperty(resPool, "name");
					poolOwner = (ManagedObjectReference) vmPropManager.getDynamicProperty(resPool, "owner");
					poolParent = (ManagedObjectReference) vmPropManager.getDynamicProperty(resPool, "parent");
					// When owner and parent are the same object, the pool sits directly under the
					// compute resource (the root pool) and is recorded as its own parent; for pool
					// "resgroup-1" owned by and parented to "domain-c7", both morefs are
					// "resgroup-1".
					if(poolOwner.getValue().contentEquals(poolParent.getValue())){
						poolValue.setparentPoolMoref(resPool.getValue());
						poolValue.setpoolMoref(resPool.getValue());
						poolValue.setpoolName(resPoolName);
						
					}else{
						// A nested pool records its parent pool's managed-object id.
						poolValue.setparentPoolMoref(poolParent.getValue());
						poolValue.setpoolMoref(resPool.getValue());
						poolValue.setpoolName(resPoolName);
						
					}
					poolList.add(poolValue);
					result.add(resPoolName);
					
		            
				}
			}
			
		}
		// An empty list is turned into null, matching getVMNames.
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
			
			if( dcMors.get(i).getValue().contentEquals(dcName) ) {
				
				dcmor = dcMors.get(i);
				
				break;
			}
		}
		
		if(dcmor == null){
			
			log.error("Datacenter " + dcName + " not found.");
			
			return null;
		}
		// Walks the datacenter's VM folder, not its host folder, so VMs are found by folder layout
		// and then filtered by host name.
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
			// The folder's children can be VMs or sub-folders; a null list means the reference has
			// no "childEntity" property, which ends the recursion.
			List<ManagedObjectReference> vmmors = (List<ManagedObjectReference>) vmPropManager
					.getDynamicProperty(vmfmor, "childEntity");
			if(vmmors == null){
				return null;
			}
			// Socket count and licence type are looked up once per folder level for the given host
			// and reused for every VM found at that level.
			if (esxHost != null) {
				cpuCount = (short) getCPUSockets(esxHost);
				isEssentialLicense = isVMwareEssentialLicense(esxHost);
			}
			if (vmmors.size() != 0) {
				result = new ArrayList<VM_Info>();
				for (int i = 0; i < vmmors.size(); i++) {
					// Any child that has a non-null "childEntity" is treated as a folder and
					// walked recursively; other children are treated as VMs.
					if (vmPropManager.getDynamicProperty(vmmors.get(i), "childEntity") != null) {
						res = getVMDetails(vmmors.get(i), esxHost);
						if (res != null) {
							result.addAll(res);
						}
					}else{
						VM_Info vminf = new VM_Info();
						// The VM's runtime host is resolved to its name and compared with esxHost
						// ignoring case; VMs on other hosts are skipped.
						ManagedObjectReference hostMor = (ManagedObjectReference) vmPropManager.getDynamicProperty(vmmors.get(i), "runtime.host");
						String esxSrver = (String) vmPropManager.getDynamicProperty(hostMor, "name");
						if(esxSrver != null){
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
									vminf.setVMName("");
								}
								// Only the "poweredOn" state counts as powered on; suspended and
								// powered off both give false.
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
								
								// A VM counts as vCloud-managed when its managedBy extension key
								// contains "vCloud".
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
						// Sub-folders are walked with this method too, so the "VCM" extra-config
						// filter holds for VMs nested below the top folder.
						res = getnonVCMVMDetails(vmmors.get(i), esxHost);
						if (res != null) {
							result.addAll(res);
						}
					}else{
						VM_Info vminf = new VM_Info();
						ManagedObjectReference hostMor = (ManagedObjectReference) vmPropManager.getDynamicProperty(vmmors.get(i), "runtime.host");
						String esxSrver = (String) vmPropManager.getDynamicProperty(hostMor, "name");
						if(esxSrver != null){
							if(esxSrver.equalsIgnoreCase(esxHost)){
								boolean bFound = false;
								// VMs whose extra configuration has a key exactly equal to "VCM"
								// are left out; a null option list counts as no such key.
								List<OptionValue> optionValues = (List<OptionValue>) vmPropManager.getDynamicProperty(vmmors.get(i), "config.extraConfig");
								for(int j = 0; optionValues != null && j < optionValues.size(); j++)
								{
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
										// Unlike getVMDetails, the socket count and licence type
										// are fetched again for every VM, each a separate round of
										// server calls.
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
			log.error(e.getMessage());
		}
		
		return result;
	}
		

    
    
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
        if(host.getClusterName() != null && !host.getClusterName().isEmpty()){
            isCluster = true;
        }
        
        // Without a cluster name, a host name is required, and an empty one is refused here,
        // unlike in several other methods.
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
            // hostmor first holds the cluster reference and is then replaced by a host within it
            // when a host name is given.
            hostmor = vmPropManager.getDecendentMoRef(hfmor, "ClusterComputeResource", host.getClusterName());
            Short minCPU = 0;
            Long totalMemSize  = 0L;
            long availableMemory = 0L;
            Long maxAvailableMemory = 0L;
            
            boolean isFirst = true;
            if(host.getEsxName() != null && !host.getEsxName().isEmpty()){
                hostmor = vmPropManager.getDecendentMoRef(hostmor, "HostSystem", host.getEsxName());
                // Values are cast to boxed types and unboxed in arithmetic, so a null property
                // would throw.
                minCPU = (Short)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.numCpuThreads");
                totalMemSize = (Long)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.memorySize");
                consumedMemory = (Integer)vmPropManager.getDynamicProperty(hostmor, "summary.quickStats.overallMemoryUsage");
                // Memory usage is reported in MB and converted to bytes before the subtraction; a
                // 64 GiB host (68719476736 bytes) using 16384 MB has 68719476736 - 17179869184 =
                // 51539607552 bytes available.
                maxAvailableMemory = totalMemSize - consumedMemory * 1024L*1024L;
            }else{
                // With no host name, the cluster's hosts are combined: the smallest CPU thread
                // count and the memory figures of the host with the most available memory.
                hostmors = vmPropManager.getDecendentMoRefs(hostmor, "HostSystem");

                // use the smallest CPU count and the host with the most available memory
                for(int i = 0; i < hostmors.size(); i++){
                    Short tempCPU =(Short)vmPropManager.getDynamicProperty(hostmors.get(i), "summary.hardware.numCpuThreads"); 
                    Long tempMenSize = (Long)vmPropManager.getDynamicProperty(hostmors.get(i), "summary.hardware.memorySize");
                    consumedMemory = (Integer)vmPropManager.getDynamicProperty(hostmors.get(i), "summary.quickStats.overallMemoryUsage");
                    availableMemory = tempMenSize -  consumedMemory * 1024L*1024L;
                    
                    // The first host seeds all three values; for hosts A (8 threads, 32 GiB total,
                    // 10 GiB free) and B (16 threads, 64 GiB total, 20 GiB free), the result is 8
                    // threads, 64 GiB total and 20 GiB available.
                    if(isFirst){
                        isFirst = false;
                        minCPU = tempCPU;
                        totalMemSize = tempMenSize;                        
                        maxAvailableMemory = availableMemory;
                        continue;
                    }
                    
                    if(tempCPU < minCPU){
                        minCPU = tempCPU;
                    }
                    
                    // Total memory follows the host with the most available memory, so it is not
                    // the cluster total nor the largest host.
                    if(availableMemory > maxAvailableMemory) {
                        totalMemSize = tempMenSize;
                        maxAvailableMemory = availableMemory;
                    }
                }
            }
            
            info.setCpuCount(minCPU);
            info.setMemorySize(totalMemSize);
            info.setAvailableMemorySize(maxAvailableMemory);           
        }else{// ESX
            hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
            
            // A standalone host reports its own thread count, memory size and available memory
            // computed the same way.
            Short cpuCount = (Short)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.numCpuThreads");
            info.setCpuCount(cpuCount);       
            
            Long memSize = (Long)vmPropManager.getDynamicProperty(hostmor, "summary.hardware.memorySize");   
            
            consumedMemory = (Integer)vmPropManager.getDynamicProperty(hostmor, "summary.quickStats.overallMemoryUsage");
            
            info.setMemorySize(memSize);  
            info.setAvailableMemorySize(memSize - consumedMemory * 1024L*1024L);
        }

        return info;
    }
	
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
        
        // Returned as Boolean and unboxed on return, so a null property would throw.
        Boolean inMaintainence = (Boolean)vmPropManager.getDynamicProperty(hostmor, "runtime.inMaintenanceMode");
        
        return inMaintainence;
	}
	
    @Override
    public VMwareStorage[] getVMwareStorages(ESXNode host, 
            String[] storageNames) throws Exception {
        
        // Serves both as the empty result and as the toArray template.
        VMwareStorage[] EMPTY = new VMwareStorage[0];
        
        ManagedObjectReference[] datastores = getESXHostDataStoreMorfs(host);
        
        if(datastores == null){
            return EMPTY;
        }
        
        List<VMwareStorage> storages = new ArrayList<VMwareStorage>();
        
        // With names given, each requested name scans every datastore, so the output follows the
        // order of storageNames and repeats if a name is listed twice.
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
                        // In this branch "other" is everything used: total minus free; 500 GB
                        // total with 200 GB free gives 300 GB other.
                        storage.setOtherSize(totalSize - freeSize);
                        storage.setAccessible(accessible);
                        
                        storages.add(storage);
                    }
                }
            }            
        }else {
            // Without names, every datastore is listed; other is 0 and the used space goes to the
            // cold-standby size instead, so 500 GB total with 200 GB free gives 300 GB cold
            // standby.
            for(ManagedObjectReference datastore : datastores){
                String name = (String)vmPropManager.getDynamicProperty(datastore, "name");            
                Long totalSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.capacity");
                Long freeSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.freeSpace");
                Boolean accessible = (Boolean)vmPropManager.getDynamicProperty(datastore, "summary.accessible");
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
        
        // Datastores come from the cluster when the node names one, else from the host.
        ManagedObjectReference[] datastoresMor = getESXHostDataStoreMorfs(host);
        if(datastoresMor == null || datastoresMor.length == 0){
            return EMPTY;
        }
        
        // The VM is found by instance UUID and name together.
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(vmuuid, vmname);
 
        @SuppressWarnings("unchecked")
        List<VirtualMachineUsageOnDatastore> dataStoresPerVM = (List<VirtualMachineUsageOnDatastore>)
                vmPropManager.getDynamicProperty(vmmor, "storage.perDatastoreUsage");
        
        if(dataStoresPerVM == null ||dataStoresPerVM.size() == 0){
            return EMPTY;
        }
        
        List<VMwareStorage> storages = new ArrayList<VMwareStorage>();
        // Each datastore the VM uses is matched by name against the host's or cluster's
        // datastores; a datastore the host cannot see is left out.
        for(VirtualMachineUsageOnDatastore dataStorePerVM : dataStoresPerVM){
            ManagedObjectReference storeTmpObj = dataStorePerVM.getDatastore();
            String storeNameTmp = (String) vmPropManager.getDynamicProperty(storeTmpObj, "name");
            
            for(ManagedObjectReference datastore : datastoresMor){
                String name = (String)vmPropManager.getDynamicProperty(datastore, "name");
                if(name.equals(storeNameTmp)){
                    Long totalSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.capacity");
                    Long freeSize = (Long)vmPropManager.getDynamicProperty(datastore, "summary.freeSpace");
                    Boolean accessible = (Boolean)vmPropManager.getDynamicProperty(datastore, "summary.accessible");
   
                    // The VM's share is the total size of files in its folder on this datastore,
                    // found by a datastore search in totalVMSize.
                    Long vmCommitedSize = totalVMSize(vmname, vmuuid, storeNameTmp);
                    // Other is what remains after free space and the VM's files, kept at 0 or
                    // more; 1000 GB total, 400 free and 700 for the VM gives -100, stored as 0.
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
        
        // No VM match is an exception here rather than a null or false return.
        if (vmmor == null) {
            throw new Exception("unable to get Vm  mor for VM.");
        }

        // VM related entries
        ArrayList<String> vmDiskURLs = vmPropManager.getVMDiskUrls(vmmor);
        if (vmDiskURLs == null) {
            log.error("vmDiskURLs is null");
            return;
        }

        // One CTK delete per disk URL; a failed delete returns false from deleteOneCTKfile and
        // does not stop the loop.
        for (String vmDiskURL : vmDiskURLs) {
            deleteOneCTKfile(vmDiskURL);
        }
	}

	public boolean deleteOneCTKfile(String vmDiskURL) throws Exception {
		// Locks on the shared property manager so this delete task and its status polling do not
		// interleave with other calls that lock the same object.
		synchronized(vmPropManager)
		{
			 boolean result = false;
		            // The URL is split at its last '/': "[ds1] vm1/vm1.vmdk" gives path "[ds1]
		            // vm1" and file "vm1.vmdk"; a URL with no '/' makes substring throw.
		            String datastorePath = vmDiskURL.substring(0, vmDiskURL.lastIndexOf("/"));
		            String diskFilename = vmDiskURL.substring(vmDiskURL.lastIndexOf("/")+1);
		            String ctkFileName = vmPropManager.GetCTKFileName(diskFilename);
		            
		            log.debug("Attempting to delete " + ctkFileName);
		            
		            // The file is removed through a datastore delete task on the path joined back
		            // with '/'; the datacenter argument is null.
		            ManagedObjectReference taskmor =  vmPropManager._service.deleteDatastoreFileTask(vmPropManager.getFileManager(), datastorePath + "/" + ctkFileName, null);
		            if (taskmor == null) {
		                log.error("taskmor is null");
		                return result;
		            }
		            
		            // The boolean from getTaskInfo decides success and the log line written.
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

	private ManagedObjectReference[] getESXHostDataStoreMorfs(ESXNode host) throws Exception {
        // Bad input gives an empty array, so callers can loop without null checks; only a missing
        // datacenter list throws.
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
        
        // A host name is required only when no cluster is given.
        if(isCluster == false){// get host information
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
        // For a cluster, its "datastore" property is read, giving every datastore the cluster has,
        // not one host's view.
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

        // A null datastore property would throw here, since the list is converted without a null
        // check.
        return datastores.toArray(new ManagedObjectReference[datastores.size()]);
    }

	private long getVirtualMachineUsageOnDatastore(ManagedObjectReference vmmor, String storage) throws Exception {

        @SuppressWarnings("unchecked")
        List<VirtualMachineUsageOnDatastore> dataStores = (List<VirtualMachineUsageOnDatastore>)
                vmPropManager.getDynamicProperty(vmmor, "storage.perDatastoreUsage");

        // A VM with no per-datastore usage entries gives 0.
        if(dataStores == null||dataStores.size() == 0){
            return 0;
        }
        long size = 0;
        
        // Committed bytes of every usage entry whose datastore name equals storage exactly are
        // added together.
        for(VirtualMachineUsageOnDatastore dataStore : dataStores){
            ManagedObjectReference storeTmpObj = dataStore.getDatastore();
            String storeTmp = (String) vmPropManager.getDynamicProperty(storeTmpObj, "name");
            if(storage.equals(storeTmp)){
                size += dataStore.getCommitted();
            }
        }
        return size;
	}

	public boolean checkifVCMvm(String vmname, String optUUID) throws Exception{
	    boolean bFound = false;
	    
        // The VM reference and its extra-config list are used without null checks, so an unknown
        // VM or a VM with no extra config throws.
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(optUUID, vmname);
 
        @SuppressWarnings("unchecked")
        List<OptionValue> optionValues = (List<OptionValue>)vmPropManager.getDynamicProperty(vmmor, "config.extraConfig");
        for(int j=0; j < optionValues.size(); j++) {
            // The key must equal "VCM" exactly; values are not looked at.
            if(optionValues.get(j).getKey().contentEquals("VCM"))
            {
                bFound=true;
                break;
            }
        }
        return bFound;
	}
	
    public boolean checkifIVMvm(String vmname, String optUUID)throws Exception{
        boolean bFound = false;
        
        ManagedObjectReference vmmor = vmPropManager.findUniqueVMByInstUuid_vmname(optUUID, vmname);
 
        @SuppressWarnings("unchecked")
        List<OptionValue> optionValues = (List<OptionValue>)vmPropManager.getDynamicProperty(vmmor, "config.extraConfig");
        for(int j=0; j < optionValues.size(); j++) {
            // Same test as checkifVCMvm with the key "UDP_IVM".
            if(optionValues.get(j).getKey().contentEquals("UDP_IVM"))
            {
                bFound=true;
                break;
            }
        }
        return bFound;
    }   

	private static class VMStateUtil {
		/**
		 * @return 0: Connected - 1: Disconnected - 2: Orphaned Removed from the
		 *         vCenter but still registered on an ESX host - 3:
		 *         Inaccessible - 4: Invalid (invalid config)
		 */
		public static int convertVMState2Int(String state) {
			// Lower-casing lets the API's state strings, such as "connected" or "Orphaned", match
			// the cases; a null state throws here.
			state = state.toLowerCase();
			// Unknown strings fall through to 4, the same code as "invalid"; for example
			// "orphaned" maps to 2 and "unknown" to 4.
			int intSate = 4;
			switch (state) {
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
	 * getAll should not be true if forEdge is true.
	 */

	@Override
	public ArrayList<VM_Info> BrowseVMs(ESXNode host, boolean getAll, boolean forEdge) throws Exception {
		// Make sure two callers will not run this method simultaneously
		synchronized (vmPropManager) {
			// These holders are shared by every VM in the loop and cleared only after a record is
			// built, so values read for a VM that yields no record stay set for the next one.
			ArrayList<VM_Info> result = null;
			VM_Info vminf = null;
			String vmName = null;
			String vmInstanceUUID = null;
			String vmxPath = null;
			String vmUUID = null;
			String vmHostName = null;
			VirtualMachinePowerState powerState = null;
			String vmEsxHost = null;
			String vmGuestOS = null;
			String vmHostIP = null;
			String vmResPool = null;
			String vmVersion = null;
			VirtualMachineConnectionState vmConnectionState = null;
			// The four counters are written back into the caller's ESXNode at the end, as a side
			// effect of the call.
			int totalVMCount = 0;
			int nonWindowsVM = 0;
			int windowsVM = 0;
			int hwIncompatable = 0;
			boolean isVCM = false;
			boolean isIVM = false;
			boolean isManagedByVCloud = false;
			// Caches keyed by host name for this call, so socket count and licence type are
			// fetched once per host rather than once per VM.
			HashMap<String, Short> cpuCountMap = new HashMap<String, Short>();
			HashMap<String, Boolean> licenseMap = new HashMap<>();

			List<CAVirtualNICCard> networkAdapters = null;

			if (host == null) {
				log.error("esxNode is null");
				return null;
			}

			String esxName = host.getEsxName();
			if (esxName == null) {
				log.error("esxhost is null");
				return null;
			}
			String dcName = host.getDataCenter();
			ManagedObjectReference dcmor = null;
			ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
			// Both a missing datacenter list and an unknown datacenter throw here.
			if ((dcMors == null)) {
				log.error("No datacenters found.");
				throw new Exception("No datacenters found");
			}

			for (int i = 0; i < dcMors.size(); i++) {
				if (dcMors.get(i).getValue().contentEquals(dcName)) {
					dcmor = dcMors.get(i);
					break;
				}
			}

			if ((dcmor == null)) {
				log.error("createVMwareVM Failed : Datacenter " + dcName + " not found.");
				throw new Exception("createVMwareVM Failed. Datacenter name not found");
			}
			ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
			ManagedObjectReference hostmor = null;
			hostmor = vmPropManager.getHost(hfmor, esxName);

			if (hostmor == null) {
				// When the named host is not found, the first HostSystem in the datacenter stands
				// in for it.
				hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, "HostSystem");
			}

			ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);

			if (crmor == null) {
				log.error("Virtual Machine Creation Failed: Computer Resource not found.");
				throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
			}

			// One property spec for VirtualMachine objects; which paths are fetched depends on the
			// mode: edge mode, simple mode or getAll.
			PropertySpec pSpec = new PropertySpec();
			pSpec.setType("VirtualMachine");
			pSpec.setAll(false);
			if (!getAll) {
				// Simple information
				if (forEdge) {
					// Edge mode reads guest host name and hardware version but not the runtime
					// host, so these records get no ESX host, socket count or licence.
					pSpec.getPathSet()
							.addAll(Arrays.asList(new String[] { "name", "config.instanceUuid", "config.guestFullName",
									"guest.hostName", "config.version", "runtime.powerState", "runtime.connectionState",
									"guest.guestFullName", "config.managedBy" }));
				} else {
					// Simple mode reads the runtime host and extra config but not power state, so
					// power state stays false for these records.
					pSpec.getPathSet()
							.addAll(Arrays.asList(new String[] { "name", "config.instanceUuid", "config.guestFullName",
									"runtime.connectionState", "runtime.host", "config.extraConfig",
									"guest.guestFullName", "config.managedBy" }));
				}

			} else {
				// getAll uses "config.name" instead of "name"; it still reaches vmName because the
				// name test below uses contains.
				pSpec.getPathSet().addAll(Arrays.asList(new String[] { "resourcePool", "config.name",
						"config.instanceUuid", "config.uuid", "config.files.vmPathName", "guest.hostName",
						"guest.ipAddress", "runtime.powerState", "runtime.host", "config.guestFullName",
						"config.version", "runtime.connectionState", "config.extraConfig", "guest.net",
						"config.hardware", "guest.guestFullName", "config.managedBy" }));
			}

			// These selection specs point to traversal specs by name; the names must match the
			// TraversalSpec names exactly or the collector will not recurse.
			SelectionSpec Rec_Spec = new SelectionSpec();
			Rec_Spec.setName("visitFolder");

			SelectionSpec ResPool2VM_Spec = new SelectionSpec();
			ResPool2VM_Spec.setName("ResPool2VM");

			SelectionSpec ResPool2ResPool_Spec = new SelectionSpec();
			ResPool2ResPool_Spec.setName("ResPool2ResPool");

			SelectionSpec comRes2ResPool_Spec = new SelectionSpec();
			comRes2ResPool_Spec.setName("comres2ResPool");

			// Traversal
			TraversalSpec ResPool2VM_Tspec = new TraversalSpec();
			// From a resource pool, follows "vm" to its VMs.
			ResPool2VM_Tspec.setName("ResPool2VM");
			ResPool2VM_Tspec.setType("ResourcePool");
			ResPool2VM_Tspec.setPath("vm");
			ResPool2VM_Tspec.setSkip(false);
			ResPool2VM_Tspec.getSelectSet().addAll(Arrays.asList(new SelectionSpec[] { Rec_Spec }));

			TraversalSpec ResPool2ResPool_Tspec = new TraversalSpec();
			// From a resource pool, follows "resourcePool" to child pools and through the named
			// selections reaches nested pools and their VMs, to any depth.
			ResPool2ResPool_Tspec.setName("ResPool2ResPool");
			ResPool2ResPool_Tspec.setType("ResourcePool");
			ResPool2ResPool_Tspec.setPath("resourcePool");
			ResPool2ResPool_Tspec.setSkip(false);
			ResPool2ResPool_Tspec.getSelectSet()
					.addAll(Arrays.asList(new SelectionSpec[] { Rec_Spec, ResPool2ResPool_Spec, ResPool2VM_Spec }));

			TraversalSpec comResToresPool_Tpec = new TraversalSpec();
			// The entry traversal is named "visitFolder", so the Rec_Spec reference inside the
			// pool specs loops back to it.
			comResToresPool_Tpec.setName("visitFolder");
			comResToresPool_Tpec.setType("ComputeResource");
			comResToresPool_Tpec.setPath("resourcePool");
			comResToresPool_Tpec.setSkip(false);
			comResToresPool_Tpec.getSelectSet()
					.addAll(Arrays.asList(new SelectionSpec[] { Rec_Spec, ResPool2ResPool_Tspec, ResPool2VM_Tspec }));

			ObjectSpec oSpec = new ObjectSpec();
			// skip true keeps the compute resource itself out of the results; only VirtualMachine
			// objects reached through its pools are returned.
			oSpec.setSkip(true);
			oSpec.setObj(crmor);
			oSpec.getSelectSet().addAll(Arrays.asList(new TraversalSpec[] { comResToresPool_Tpec }));

			PropertyFilterSpec pfSpec = new PropertyFilterSpec();
			pfSpec.getPropSet().addAll(Arrays.asList(new PropertySpec[] { pSpec }));
			pfSpec.getObjectSet().addAll(Arrays.asList(new ObjectSpec[] { oSpec }));

			// A single retrieveProperties call returns every matching VM with its requested
			// properties, instead of one request per VM.
			List<ObjectContent> objContents = vmPropManager._service.retrieveProperties(vmPropManager.getPropertyCollector(),
					Arrays.asList(new PropertyFilterSpec[] { pfSpec }));
			if (objContents != null) {
				result = new ArrayList<VM_Info>();
				// Starts as the number of objects returned and is reduced for each backup
				// appliance VM skipped below.
				totalVMCount = objContents.size();
				for (int j = 0; j < objContents.size(); j++) {
					boolean isSkipHBBU_AppVM = false;
					String vmGuestOS_Real = null;
					List<DynamicProperty> vmPropSet = objContents.get(j).getPropSet();
					if (vmPropSet != null && vmPropSet.size() > 0) {
						List<String> ipAddresses = new LinkedList<>();
						for (int i = 0; i < vmPropSet.size(); i++) {
							// Matching uses contains, so the order of tests matters: "name" also
							// catches "config.name", and "config.instanceUuid" is tested before
							// anything that could overlap with it.
							if (vmPropSet.get(i).getName().contains("name")) {
								vmName = (String) vmPropSet.get(i).getVal();
							} else if (vmPropSet.get(i).getName().contains("config.instanceUuid")) {
								vmInstanceUUID = (String) vmPropSet.get(i).getVal();
							} else if (vmPropSet.get(i).getName().contains("config.guestFullName")) {
								vmGuestOS = (String) vmPropSet.get(i).getVal();
							} else if (vmPropSet.get(i).getName().contains("guest.guestFullName")) {
								vmGuestOS_Real = (String) vmPropSet.get(i).getVal();
							} else if (vmPropSet.get(i).getName().contains("runtime.powerState")) {
								powerState = (VirtualMachinePowerState) vmPropSet.get(i).getVal();
							} else if (vmPropSet.get(i).getName().contains("runtime.connectionState")) {
								vmConnectionState = (VirtualMachineConnectionState) vmPropSet.get(i).getVal();
							} else if (vmPropSet.get(i).getName().contains("config.managedBy")) {
								ManagedByInfo managedByInfo = (ManagedByInfo) vmPropSet.get(i).getVal();
								if (managedByInfo != null) {
									// Only set to true or false when managedBy is present; without
									// managedBy the flag keeps its earlier value.
									isManagedByVCloud = managedByInfo.getExtensionKey().contains("vCloud");
								}
							}

							else if (vmPropSet.get(i).getName().contains("runtime.host")) {
								ManagedObjectReference hostMor = (ManagedObjectReference) vmPropSet.get(i).getVal();
								if (hostMor != null) {
									// The host reference is resolved to a name with a separate
									// request per VM, and that name keys the socket and licence
									// caches.
									List<ObjectContent> objCObjectContents = vmPropManager.getObjectProperties(null, hostMor,
											new String[] { "name" });
									if (objCObjectContents != null && objCObjectContents.size() > 0) {
										List<DynamicProperty> vmPropSet1 = objCObjectContents.get(0).getPropSet();
										if (vmPropSet1 != null && vmPropSet1.get(0).getName().contains("name")) {
											vmEsxHost = (String) vmPropSet1.get(0).getVal();

											if (vmEsxHost != null) {
												if (!cpuCountMap.containsKey(vmEsxHost)) {
													cpuCountMap.put(vmEsxHost, (short) getCPUSockets(vmEsxHost));
												}
												if (!licenseMap.containsKey(vmEsxHost)) {
													licenseMap.put(vmEsxHost, isVMwareEssentialLicense(vmEsxHost));
												}

											}

										}
									}

								}

							} else if (vmPropSet.get(i).getName().contains("config.extraConfig")) {
								// The scan stops at the first of "VCM", "UDP_IVM" or
								// "HBBU_Appliance", so a VM carrying two of these keys gets only
								// the flag for whichever key comes first.
								List<OptionValue> optionValues = ((ArrayOfOptionValue) vmPropSet.get(i).getVal()).getOptionValue();
								for (int k = 0; k < optionValues.size(); k++) {
									if (optionValues.get(k).getKey().contentEquals("VCM")) {
										isVCM = true;
										break;
									} else if (optionValues.get(k).getKey().contentEquals("UDP_IVM")) {
										isIVM = true;
										break;
									} else if (optionValues.get(k).getKey().contentEquals("HBBU_Appliance")) {
										isSkipHBBU_AppVM = true;
										break;
									}
								}
							}

							// Backup appliance VMs are left out of the list
							if (isSkipHBBU_AppVM) {
								break;
							}

							// Edge mode also picks up guest host name and hardware version from
							// the same property list.
							if (forEdge) {
								if (vmPropSet.get(i).getName().contains("guest.hostName")) {
									vmHostName = (String) vmPropSet.get(i).getVal();
								} else if (vmPropSet.get(i).getName().contains("config.version")) {
									vmVersion = (String) vmPropSet.get(i).getVal();
								}
							}

							if (getAll) {
								if (vmPropSet.get(i).getName().contains("resourcePool")) {
									ManagedObjectReference resPool = (ManagedObjectReference) vmPropSet.get(i).getVal();
									// The pool name needs one more server call per VM.
									vmResPool = (String) vmPropManager.getDynamicProperty(resPool, "name");
								} else if (vmPropSet.get(i).getName().contains("config.version")) {
									vmVersion = (String) vmPropSet.get(i).getVal();
								} else if (vmPropSet.get(i).getName().contains("guest.hostName")) {
									vmHostName = (String) vmPropSet.get(i).getVal();
								} else if (vmPropSet.get(i).getName().contains("guest.ipAddress")) {
									vmHostIP = (String) vmPropSet.get(i).getVal();
								} else if (vmPropSet.get(i).getName().contains("config.uuid")) {
									vmUUID = (String) vmPropSet.get(i).getVal();
								} else if (vmPropSet.get(i).getName().contains("config.files.vmPathName")) {
									vmxPath = (String) vmPropSet.get(i).getVal();
								} else if (vmPropSet.get(i).getName().contains("config.hardware")) {
									VirtualHardware obj = (VirtualHardware) vmPropSet.get(i).getVal();
									if (obj != null) {
										// Any VirtualEthernetCard becomes a card with its MAC
										// address; the network name is filled only for device-name
										// backing, which covers standard networks.
										networkAdapters = new ArrayList<>();
										for (VirtualDevice vd : obj.getDevice()) {
											if (vd instanceof VirtualEthernetCard) {
												CAVirtualNICCard card = new CAVirtualNICCard();
												card.setMacAddress(((VirtualEthernetCard) vd).getMacAddress());
												VirtualDeviceBackingInfo backingInfo = ((VirtualEthernetCard) vd).getBacking();
												if (backingInfo instanceof VirtualDeviceDeviceBackingInfo) {
													card.setNetworkName(((VirtualDeviceDeviceBackingInfo) backingInfo).getDeviceName());
												}
												networkAdapters.add(card);
											}
										}
									}
								} else if (vmPropSet.get(i).getName().contains("guest.net")) {
									ArrayOfGuestNicInfo nicInfos = ((ArrayOfGuestNicInfo) (vmPropSet.get(i).getVal()));
									if (nicInfos != null) {
										// IP addresses from every guest NIC are gathered in one
										// list; NICs with no address list are skipped.
										for (GuestNicInfo info : nicInfos.getGuestNicInfo()) {
											if (info.getIpAddress() != null) {
												ipAddresses.addAll(info.getIpAddress());
											}
										}
									}
								}
							}

						}

						// An appliance VM is not counted or recorded; continue skips the reset
						// below, so its other values stay in the holders.
						if (isSkipHBBU_AppVM) {
							totalVMCount--;
							continue;
						}

						// The guest's own OS name, when reported and not empty, replaces the
						// configured guest OS name.
						if (vmGuestOS_Real != null && !vmGuestOS_Real.isEmpty()) {
							vmGuestOS = vmGuestOS_Real;
						}
						// A record is built only when instance UUID, name and guest OS are all
						// known.
						if (vmInstanceUUID != null && vmName != null && vmGuestOS != null) {
							vminf = new VM_Info();
							vminf.setVMName(vmName);
							vminf.setvmInstanceUUID(vmInstanceUUID);
							vminf.setvmGuestOS(vmGuestOS);
							vminf.setVCM(isVCM);
							vminf.setIVM(isIVM);
							vminf.setManagedByVCloud(isManagedByVCloud);

							if (vmEsxHost != null) {
								vminf.setvmEsxHost(vmEsxHost);
								// Cache lookups use the host name resolved above, so each record
								// gets that host's socket count and licence flag.
								vminf.setCpuSocketCount(cpuCountMap.get(vmEsxHost));
								vminf.setEssentialLicense(licenseMap.get(vmEsxHost));
							} else {
								vminf.setvmEsxHost("");
							}

							if (powerState != null) {
								if (powerState.value().equalsIgnoreCase("poweredOn"))
									vminf.setPowerState(true);
								else
									vminf.setPowerState(false);
							} else {
								vminf.setPowerState(false);
							}

							if (forEdge) {
								if (vmHostName != null) {
									vminf.setVMHostName(vmHostName);
								} else {
									vminf.setVMHostName("");
								}
								if (vmVersion != null) {
									vminf.setVmVersion(vmVersion);
								} else {
									vminf.setVmVersion("");
								}
							}

							if (getAll) {
								if (vmVersion != null) {
									vminf.setVmVersion(vmVersion);
								} else {
									vminf.setVmVersion("");
								}

								if (vmHostName != null) {
									vminf.setVMHostName(vmHostName);
								} else {
									vminf.setVMHostName("");
								}
								if (vmResPool != null) {
									vminf.setVMresPool(vmResPool);
								} else {
									vminf.setVMresPool("");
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
								if (networkAdapters != null) {
									vminf.setNetworkAdapters(networkAdapters);
								}
							}

							// Clears the holders so the next VM starts fresh; the connection state
							// is not cleared here and is overwritten only when the next VM reports
							// one.
							vmName = null;
							vmInstanceUUID = null;
							vmxPath = null;
							vmUUID = null;
							vmHostName = null;
							powerState = null;
							vmEsxHost = null;
							vmGuestOS = null;
							vmHostIP = null;
							vmVersion = null;
							vmResPool = null;
							networkAdapters = null;
							isVCM = false;
							isIVM = false;
							isManagedByVCloud = false;

							// Edge mode keeps only guests whose OS name contains "Microsoft", with
							// a non-empty hardware version other than "vmx-04", and a known
							// connection state that is not orphaned.
							if (forEdge && (vminf.getvmGuestOS()).contains("Microsoft") && (vminf.getVmVersion().length() > 0)
									&& (vminf.getVmVersion().contentEquals("vmx-04") == false)) {
								if (vmConnectionState != null
										&& !vmConnectionState.value().equalsIgnoreCase("orphaned")) {
									vminf.setConnectionState(VMStateUtil.convertVMState2Int(vmConnectionState.value()));
									result.add(vminf);
									windowsVM++;
								}
							}

							// Non-edge mode keeps every VM that is not orphaned, and counts it as
							// Windows when its guest OS contains "Microsoft".
							if (forEdge == false) {
								if (vmConnectionState != null
										&& !vmConnectionState.value().equalsIgnoreCase("orphaned")) {
									vminf.setConnectionState(VMStateUtil.convertVMState2Int(vmConnectionState.value()));
									result.add(vminf);
									if ((vminf.getvmGuestOS()).contains("Microsoft")) {
										windowsVM++;
									}
								}
							}

							// Counted for every built record, including ones left out of the
							// result, so it can exceed the number of non-Windows VMs returned.
							if (!vminf.getvmGuestOS().contains("Microsoft")) {
								nonWindowsVM++;
							}

							// Version text containing "vmx-04" counts as incompatible hardware in
							// edge mode; such VMs were already kept out of the result above.
							if ((forEdge) && ((vminf.getVmVersion()).contains("vmx-04"))) {
								hwIncompatable++;
							}
							// Set after the record may already be in the list; it is the same
							// object, so the addresses still show up in the result.
							vminf.setIpAddresses(ipAddresses);
						}
					}
				}

				// The counters are written even when the result is empty.
				host.setiNoncompatableHW(hwIncompatable);
				host.setiNonWindows(nonWindowsVM);
				host.setiTotalVMCount(totalVMCount);
				host.setiWindows(windowsVM);
			} else {
				// With no objects returned, result stays null and the counters on the node are
				// left untouched.
				log.error("Returning null vminfo");
			}
			return result;
		}
	}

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

		if(hostmor == null) 
		{
			// Same fallback as BrowseVMs: the first host in the datacenter when the named one is
			// not found.
			hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, "HostSystem");
		}

		ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
		if(crmor == null)
		{
			log.error("Virtual Machine Creation Failed: Computer Resource not found.");
			throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
		}  

		ManagedObjectReference resourcePool = null;
		// Checked only after the datacenter and compute-resource lookups, so a null pool reference
		// can still throw from those steps.
		if(resPoolRef == null)
			return false;

		resourcePool = vmPropManager.getMoRefProp(crmor, "resourcePool");
		if(resourcePool != null)
		{
			// Compares each descendant pool's managed-object id with resPoolRef exactly; the first
			// match returns true.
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

	public long totalVMSize(String vmName, String vmUUID, String vmDStore) throws Exception
	{
		// Serializes use of the shared property manager and this object's folder fields for
		// callers that go through the same vmPropManager instance.
		synchronized(vmPropManager)
		{
			long totalSize = 0;
			ManagedObjectReference dsMor = null;

			// Looks the VM up by UUID and name, then reads the datastores it uses.
			ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
			List<ManagedObjectReference> datastores = 
					(List<ManagedObjectReference>)vmPropManager.getDynamicProperty(vmMor, "datastore");

			for(int i = 0; i<datastores.size(); i++)
			{
				String dataStoreName = vmPropManager.getProp(datastores.get(i),"name");
				// Exact name match picks the datastore whose browser is searched; no match is an
				// exception.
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

			// Takes the text after "] " up to the last '/': "[ds1] vm1/vm1.vmx" gives "vm1", and
			// the path becomes the bracketed datastore plus " vm1/"; a .vmx with no '/' in its
			// path makes substring throw.
			vmFolder = vmxPath.substring(vmxPath.indexOf("]")+2,vmxPath.lastIndexOf("/"));
			vmFolder = vmdataStore + " " + vmFolder + "/";
			ManagedObjectReference DSBrowser = vmPropManager.getMoRefProp(dsMor, "browser");
			HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
			FileQueryFlags flags = new FileQueryFlags();
			// Only the file size is summed below; the other flags add type, owner and modification
			// time to each FileInfo.
			flags.setFileSize(true);
			flags.setFileType(true);
			flags.setFileOwner(true);
			flags.setModification(true);
			searchSpec.setDetails(flags);
			// searchDatastoreTask looks only at files directly in the folder, so files in
			// sub-folders are not counted.
			ManagedObjectReference taskmor = vmPropManager._service.searchDatastoreTask(DSBrowser, vmFolder, searchSpec);

			// A failed task and a missing result are both reported with the same exception text.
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
			for(FileInfo fileInfo2 : fileInfo)
			{
				// Files of 1000, 2000 and 500 bytes give 3500; the sum covers every file the
				// search returns, not only disks.
				totalSize = totalSize + fileInfo2.getFileSize();
				
			}
			return totalSize;
		}
	}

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
		// Delegates to getESXDnsConfig, which returns null at any missing step of the
		// configManager chain.
		return getESXDnsConfig(hostmor);
	}

	private void setVMInfo(VMwareInfrastructureEntityInfo info, HashMap<String, Integer> cpuMap, HashMap<String, Boolean> licenseMap)
	{
		// A node without a reference is left without VM info and without any log line.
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
			// The guest's own OS name, when present and not empty, replaces the configured one,
			// the same rule BrowseVMs uses.
			String vmGuestOS_Real = (String) vmPropManager.getDynamicProperty(info.getMor(), "guest.guestFullName");

			if (vmGuestOS_Real != null && !vmGuestOS_Real.isEmpty())
			{
				vmGuestOS = vmGuestOS_Real;
			}

			powerState = (VirtualMachinePowerState)vmPropManager.getDynamicProperty(info.getMor(), "runtime.powerState");
			ManagedObjectReference esxHost = (ManagedObjectReference)vmPropManager.getDynamicProperty(info.getMor(), "runtime.host");
			VirtualMachineConnectionState connectionState = (VirtualMachineConnectionState)vmPropManager.getDynamicProperty(info.getMor(), "runtime.connectionState");
			ManagedByInfo managedByInfo =  (ManagedByInfo)vmPropManager.getDynamicProperty(info.getMor(), "config.managedBy");

			// Stays "" when the VM has no runtime host; it can become null if the host has no
			// name, and that null reaches setvmEsxHost.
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

	

			// The caller's maps cache socket count and licence per host name across every VM the
			// tree walk visits, so each host is queried once.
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

			// The connection state's string form is lower-cased by convertVMState2Int before
			// matching; with no state the record keeps its default connection value.
			if(connectionState != null && connectionState.toString() != null)
			{
				vminf.setConnectionState(VMStateUtil.convertVMState2Int(connectionState.toString()));
			}

			if(managedByInfo != null && managedByInfo.getExtensionKey().contains("vCloud"))
			{
				vminf.setManagedByVCloud(true);
			}
			else
			{
				vminf.setManagedByVCloud(false);

			}
			// Attached only after every property is read, so an exception partway leaves the node
			// without VM info.
			info.setVmInfo(vminf);
		}
		catch (Exception e )
		{
			// Errors are logged and swallowed, so one unreadable VM does not stop the tree walk.
			log.error("setVMInfo error", e);
		}

		return;
	}

	public  VMwareInfrastructureEntityInfo RemoveUselessNode(VMwareInfrastructureEntityInfo current)
	{
		VMwareInfrastructureEntityInfo root = current;

		// Leaves and nodes with no children are returned as they are, so a ComputeResource with no
		// hosts stays in the tree.
		if(current == null || current.getChildren().size() == 0 )
		{

			return current;
		}

		// The loop runs over a copy because the body changes child lists while the tree is being
		// walked.
		ArrayList<VMwareInfrastructureEntityInfo> tempList = (ArrayList<VMwareInfrastructureEntityInfo>)current.getChildren().clone();

		for (VMwareInfrastructureEntityInfo currentChild : tempList)
		{
			// For a standalone ComputeResource with a parent, each child is moved up to that
			// parent and the compute resource is removed from the parent; Folder, CR, host1
			// becomes Folder, host1.
			if(current.getType()!=null && current.getType().equalsIgnoreCase("ComputeResource") && current.getParent()!=null )
			{
				currentChild.setParent(current.getParent());
				current.getParent().AddChildren(currentChild);
				// Called once per child; after the first call the compute resource is already gone
				// from the parent and later calls leave the list unchanged, while the compute
				// resource keeps its own child list.
				current.getParent().getChildren().remove(current);
			}

			// Recurses into each original child, including those just moved, so nested compute
			// resources are also removed.
			RemoveUselessNode(currentChild);
		}
		return root;

	}

	public VMwareInfrastructureEntityInfo FlattenClusterView(VMwareInfrastructureEntityInfo current)
	{

		// Returns the same root it was given; the tree is changed in place.
		VMwareInfrastructureEntityInfo root = current;

		if(current == null || current.getChildren().size() == 0)
		{
			return current;
		}

		ArrayList<VMwareInfrastructureEntityInfo> tempList = (ArrayList<VMwareInfrastructureEntityInfo>)current.getChildren().clone();

		for( VMwareInfrastructureEntityInfo currentChild: tempList)
		{

			// Only a cluster node with a parent is flattened: each child's children (VMs and pools
			// under a host) become direct children of the cluster.
			if( current.getType()!=null && current.getType().equalsIgnoreCase("ClusterComputeResource")&&current.getParent()!=null && currentChild.getChildren()!=null)
			{
				ArrayList<VMwareInfrastructureEntityInfo> tempChildList= (ArrayList<VMwareInfrastructureEntityInfo>)currentChild.getChildren().clone();

				for ( VMwareInfrastructureEntityInfo grandChild: tempChildList)
				{
					// Cluster C, host h1, vm1 becomes C with children h1 and vm1, and h1 left with
					// no children.
					current.AddChildren(grandChild);
					grandChild.setParent(current);
					currentChild.getChildren().remove(grandChild);
				}

			}

			// Recurses only into the original children, now emptied, so grandchildren moved up are
			// not walked again by this call.
			FlattenClusterView(currentChild);
		}

		return root;
	}

	public void RemoveDuplicateVMfromCluster(VMwareInfrastructureEntityInfo root)
	{
		VMwareInfrastructureEntityInfo current = root;

		// A null root or one with no children ends the pass at once.
		if(current == null || root.getChildren().size() == 0)
		{
			return;
		}

		if(current.getType()!=null && current.getType().equalsIgnoreCase("ClusterComputeResource") )
		{

			// For a cluster node, children are de-duplicated by name, keeping the first seen; this
			// also applies to host nodes with the same name.
			HashMap<String, VMwareInfrastructureEntityInfo> map = new HashMap<String, VMwareInfrastructureEntityInfo>();
			for( VMwareInfrastructureEntityInfo child :  current.getChildren())
			{
				if (map.containsKey(child.getName()) == false)
					map.put(child.getName(), child);
			}
			current.getChildren().clear();
			// Children are rebuilt from the map's values, whose order HashMap does not keep, so
			// the cluster's child order can change.
			current.getChildren().addAll(map.values());
		}

		for( VMwareInfrastructureEntityInfo child :  current.getChildren())
		{
			// Recurses into every remaining child, so nested clusters are de-duplicated as well.
			RemoveDuplicateVMfromCluster(child);
		}

	}

	// remove disconnected hosts from the list
	// case 1: remove a host that is disconnected
	// case 2: remove a compute resource whose hosts are all disconnected
	private ArrayList<ManagedObjectReference> RemoveDisconnectedHosts(ArrayList<ManagedObjectReference> refs)
	{
		// Null and empty lists are returned as they are.
		if (refs == null || refs.isEmpty())
		{
			return refs;
		}

		// Matches are collected first and removed together after the scan, so the list is not
		// changed while it is being walked.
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

					// The connection state's text is compared with "DISCONNECTED" ignoring case;
					// hosts with missing runtime or state are kept.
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

					int disconnectedCount = 0;
					// Counts disconnected hosts and stops at the first host that is connected or
					// has no state, so the count equals the size only when every host is
					// disconnected.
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

					// Two hosts both disconnected give a count of 2 and remove the compute
					// resource; one connected host stops the count early and keeps it.
					if (disconnectedCount == hostRefs.size())
					{
						disconnectedNames.add( singleName);
					}
				}
			}

			// Removes from the same list it was given, which came from the property manager.
			refs.removeAll(disconnectedNames);
		}
		catch (Exception e)
		{
			log.warn(e.getMessage());
			log.warn(e.getStackTrace());
		}

		return refs;
	}

    /**
     * Fills current with its children and returns the new root only when the walk began at the
     * inventory root folder. cpuMap and licenseMap are handed to setVMInfo for each VM added.
     */
    @Override
    public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current,
            boolean recursive, HashMap<String , Integer> cpuMap, HashMap<String , Boolean> licenseMap) throws Exception
    {
        VMwareInfrastructureEntityInfo rootEntity = null;

        try
        {
            ArrayList<ManagedObjectReference> childRefs = null;
            ArrayList<ManagedObjectReference> otherRefs = null;
            if (current != null && current.getMor() != null)
            {
                // A datacenter node takes its children from the host folder, so the VM folder tree
                // is not part of this view.
                if (current.getMor().getType().equalsIgnoreCase("Datacenter"))
                {
                    ManagedObjectReference hostFolderMor = vmPropManager.getMoRefProp(current.getMor(), "hostFolder");
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostFolderMor, "childEntity");
                    childRefs = RemoveDisconnectedHosts(childRefs);
                }
                else if (current.getMor().getType().equalsIgnoreCase("folder"))
                {
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(
                            current.getMor(), "childEntity");
                    childRefs = RemoveDisconnectedHosts(childRefs);
                }
                else if (current.getMor().getType().contains("ComputeResource"))
                {
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(
                            current.getMor(), "host");
                    childRefs = RemoveDisconnectedHosts(childRefs);
                }
                else if(current.getMor().getType().equalsIgnoreCase("hostsystem"))
                {
                    // A host's children come from its parent compute resource's root pool, so in a
                    // cluster every host node gets the same VMs, pools and vApps.
                    ManagedObjectReference parentMor = vmPropManager.getMoRefProp(current.getMor(), "parent");
                    ManagedObjectReference resPoolMor = vmPropManager.getMoRefProp(parentMor, "resourcePool");
                    
                    // The VM list is the base list that nested pools and vApps are appended to; a
                    // pool with no VM list starts from an empty one.
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "vm");
                    if(childRefs == null)
                        childRefs = new ArrayList<ManagedObjectReference>();
                    
                    otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "resourcePool");
                    if(otherRefs != null)
                    for(ManagedObjectReference mor:otherRefs)
                    {
                        // Child pools are appended to the list that held the VMs, so VMs come
                        // first, then pools, then vApps.
                        childRefs.add(mor);
                    }
                    
                    otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "virtualApp");
                    if(otherRefs != null)
                    for(ManagedObjectReference mor:otherRefs)
                    {
                        childRefs.add(mor);
                    }
                }
                else if (current.getMor().getType().equalsIgnoreCase("resourcePool")||
                    current.getMor().getType().equalsIgnoreCase("virtualApp"))
                {
                    // A resource pool or vApp lists its VMs, then child pools, then child vApps,
                    // the same order as for a host.
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "vm");
                    if(childRefs == null)
                        childRefs = new ArrayList<ManagedObjectReference>();
                    
                    otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "resourcePool");
                    if(otherRefs != null)
                    for(ManagedObjectReference mor:otherRefs)
                    {
                        childRefs.add(mor);
                    }
                    
                    otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "virtualApp");
                    if(otherRefs != null)
                    for(ManagedObjectReference mor:otherRefs)
                    {
                        childRefs.add(mor);
                    }
                }
            }
            else
            {
                // Only a call that starts without a node or reference builds the root at the
                // inventory root folder; rootEntity is non-null only in that case.
                if (current == null)
                {
                    current = new VMwareInfrastructureEntityInfo();
                }
                current.setMor(vmPropManager.getRootFolder());
                rootEntity = current;
                childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(),
                        "childEntity");
            }

            // Node types not handled above get no children, and the walk ends there.
            if (childRefs == null)
                return rootEntity;

            for (ManagedObjectReference mor : childRefs)
            {
                VMwareInfrastructureEntityInfo temp = new VMwareInfrastructureEntityInfo();
                // The display name is passed through VM_Info.decodeName before it is stored, for
                // every child type.
                temp.setName(VM_Info.decodeName((String)vmPropManager.getDynamicProperty(mor, "name")));
                temp.setType(mor.getType());
                temp.setMor(mor);
                temp.setParent(current);

                // Should not return the HBBU appliance VM.
                if(temp.getType().equalsIgnoreCase("VirtualMachine"))
                {
                    // Looks for an "HBBU_Appliance" key in the VM's extra config; a VM without
                    // extra config is kept.
                    boolean isSkipHBBU_AppVM = false;

                    @SuppressWarnings("unchecked")
                    List<OptionValue> optionValues = (List<OptionValue>) vmPropManager.getDynamicProperty(temp.getMor(),
                                    "config.extraConfig");
                    if(optionValues != null)
                    {
                        for (int k = 0; k < optionValues.size(); k++)
                        {
                            if(optionValues.get(k).getKey().contentEquals("HBBU_Appliance"))
                            {
                                    isSkipHBBU_AppVM = true;
                                    break;
                            }
                        }
                    }
                    if(!isSkipHBBU_AppVM)
                    {
                        // VM info is filled before the node is attached, using the caller's
                        // caches.
                        setVMInfo(temp, cpuMap, licenseMap);
                        current.AddChildren(temp);
                    }
                }
                else
                {
                        current.AddChildren(temp);
                }
            }

            // depth first recursion
            if (recursive)
            {
                // The recursion walks every child just added, so the whole subtree is filled depth
                // first; nested calls return null, and only the outer root call returns the built
                // tree.
                for (VMwareInfrastructureEntityInfo temp : current.getChildren())
                    getVmwareTreeRootEntity(temp, recursive, cpuMap, licenseMap);
            }

        }
        catch (Exception e)
        {
            // Errors are logged and the partly built tree is kept, so a failure in one branch
            // leaves that branch short.
            log.error(e.getMessage());
        }
        return rootEntity;
    }
    
    private static boolean hasBit(long bitmap, long bit) {
        // True only when all bits of bit are set in bitmap: 0b1011 with 0b0010 is true, with
        // 0b0100 is false, and a bit value of 0 is always true.
        return ((bitmap & bit)==bit);
    }

    public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current,
            boolean recursive, HashMap<String , Integer> cpuMap, HashMap<String , Boolean> licenseMap,
            long morType) throws Exception
    {
        VMwareInfrastructureEntityInfo rootEntity = null;

        try
        {
            ArrayList<ManagedObjectReference> childRefs = null;
            ArrayList<ManagedObjectReference> otherRefs = null;
            if (current != null && current.getMor() != null)
            {
                // Each node type is expanded only when its bit is set in morType; a node whose bit
                // is clear gets no children and ends the walk there.
                if (current.getMor().getType().equalsIgnoreCase("Datacenter") && hasBit(morType, VMwareMorType.DATA_CENTER.getValue()))
                {
                    ManagedObjectReference hostFolderMor = vmPropManager.getMoRefProp(current.getMor(), "hostFolder");
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostFolderMor, "childEntity");
                    childRefs = RemoveDisconnectedHosts(childRefs);
                }
                else if (current.getMor().getType().equalsIgnoreCase("folder") && hasBit(morType, VMwareMorType.FOLDER.getValue()))
                {
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(
                            current.getMor(), "childEntity");
                    childRefs = RemoveDisconnectedHosts(childRefs);
                }
                else if (current.getMor().getType().contains("ComputeResource") && hasBit(morType, VMwareMorType.COMPUTER_RESOURCE.getValue()))
                {
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(
                            current.getMor(), "host");
                    childRefs = RemoveDisconnectedHosts(childRefs);
                }
                else if(current.getMor().getType().equalsIgnoreCase("hostsystem") && hasBit(morType, VMwareMorType.HOST_SYSTEM.getValue()))
                {
                    ManagedObjectReference parentMor = vmPropManager.getMoRefProp(current.getMor(), "parent");
                    ManagedObjectReference resPoolMor = vmPropManager.getMoRefProp(parentMor, "resourcePool");
                    
                    // Within a host, the VM, pool and vApp lists are each read only when their own
                    // bit is set.
                    if(hasBit(morType, VMwareMorType.VIRTUAL_MACHINE.getValue()))
                        childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "vm");
                    
                    if(hasBit(morType, VMwareMorType.RESOURCE_POOL.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "resourcePool");
                        // When the VM bit is off or the "vm" property came back null, childRefs is
                        // still null here and the resource pool list is cloned in its place. The
                        // clone keeps the later adds from writing into the list returned by the
                        // property manager. If otherRefs is also null, childRefs stays null for
                        // the vApp list below.
                        if(childRefs == null && otherRefs != null)
                            childRefs = (ArrayList)otherRefs.clone();
                        else if(otherRefs != null)
                            for(ManagedObjectReference mor:otherRefs)
                            {
                                childRefs.add(mor);
                            }
                    }
                    // Same merge as for pools: the first non-null list becomes childRefs through a
                    // clone, later ones are appended.
                    if(hasBit(morType, VMwareMorType.VIRTUAL_APP.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "virtualApp");
                        if(childRefs == null && otherRefs != null)
                            childRefs = (ArrayList)otherRefs.clone();
                        else if(otherRefs != null)
                            for(ManagedObjectReference mor:otherRefs)
                            {
                                childRefs.add(mor);
                            }
                    }
                }
                else if (current.getMor().getType().equalsIgnoreCase("resourcePool")||
                    current.getMor().getType().equalsIgnoreCase("virtualApp"))
                {
                    if(hasBit(morType, VMwareMorType.VIRTUAL_MACHINE.getValue()))
                        childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "vm");
                    
                    if(hasBit(morType, VMwareMorType.RESOURCE_POOL.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "resourcePool");
                        if(childRefs == null && otherRefs != null)
                            childRefs = (ArrayList)otherRefs.clone();
                        else if(otherRefs != null)
                            for(ManagedObjectReference mor:otherRefs)
                            {
                                childRefs.add(mor);
                            }
                    }
                    
                    if(hasBit(morType, VMwareMorType.VIRTUAL_APP.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "virtualApp");
                        if(childRefs == null && otherRefs != null)
                            childRefs = (ArrayList)otherRefs.clone();
                        else if(otherRefs != null)
                            for(ManagedObjectReference mor:otherRefs)
                            {
                                childRefs.add(mor);
                            }
                    }
                }
            }
            else
            {
                if (current == null)
                {
                    current = new VMwareInfrastructureEntityInfo();
                }
                current.setMor(vmPropManager.getRootFolder());
                rootEntity = current;
                childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(),
                        "childEntity");
            }

            if (childRefs == null)
                return rootEntity;

            for (ManagedObjectReference mor : childRefs)
            {
                VMwareInfrastructureEntityInfo temp = new VMwareInfrastructureEntityInfo();
                temp.setName(VM_Info.decodeName((String)vmPropManager.getDynamicProperty(mor, "name")));
                temp.setType(mor.getType());
                temp.setMor(mor);
                temp.setParent(current);

                // This overload has no appliance filter: every VM, including one marked
                // "HBBU_Appliance", gets VM info and is added.
                if(temp.getType().equalsIgnoreCase("VirtualMachine"))
                {
                    setVMInfo(temp, cpuMap, licenseMap);
                    current.AddChildren(temp);
                }
                else
                {
                    current.AddChildren(temp);
                }
            }

            // depth first recursion
            if (recursive)
            {
                for (VMwareInfrastructureEntityInfo temp : current.getChildren()) {
                    // morType is passed down so every level uses the same type mask.
                    getVmwareTreeRootEntity(temp, recursive, cpuMap, licenseMap, morType);
                }
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
        return rootEntity;
    }

        public int getCPUSockets(String host) throws Exception {
                short cpuCount = 0;
                // Against a vCenter, every host in the inventory is scanned for one whose name
                // matches ignoring case; the socket count is its numCpuPkgs.
                if (vmPropManager.getVmwareServerType() == VMwareServerType.virtualCenter) {
                        ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
                                        "HostSystem");
                        for (ManagedObjectReference obj : dcMors) {
                                String hostName = (String) vmPropManager.getDynamicProperty(obj, "name");
                                if (host.equalsIgnoreCase(hostName)) {
                                        cpuCount = (Short) vmPropManager.getDynamicProperty(obj,
                                                        "summary.hardware.numCpuPkgs");
                                        return cpuCount;
                                }
                        }
                } else {
                        // Against a standalone host, the first HostSystem is used whatever name is
                        // given, since such a connection sees one host.
                        ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
                                        "HostSystem");
                        if (dcMors.size() > 0) {
                                cpuCount = (Short) vmPropManager.getDynamicProperty(dcMors.get(0),
                                                "summary.hardware.numCpuPkgs");
                                return cpuCount;
                        }
                }
                // No match gives 0.
                log.info("can't find CPU socket for ESX:" + host);
                return 0;
        }

        public boolean isVMwareEssentialLicense(String esxHost) {
                try {
                        String[] licenseTypes = null;
                        List<String> result = new LinkedList<String>();

                        // Against a vCenter, licences assigned to entities whose display name
                        // equals esxHost exactly are gathered; against a standalone host, every
                        // licence the licence manager lists is gathered.
                        if (vmPropManager.getVmwareServerType() == VMwareServerType.virtualCenter) {
                                ManagedObjectReference licMgr = vmPropManager._serviceContent.getLicenseManager();
                                ManagedObjectReference LicenseAssignmentManager = vmPropManager.getMoRefProp(licMgr,
                                                "licenseAssignmentManager");

                                // The entity argument is null, so every assignment is returned and
                                // filtered by display name in the loop below.
                                List<LicenseAssignmentManagerLicenseAssignment> licenses = vmPropManager._service.queryAssignedLicenses(
                                                LicenseAssignmentManager, null);

                                for (LicenseAssignmentManagerLicenseAssignment assignedLicense : licenses) {
                                        if (esxHost.equals(assignedLicense.getEntityDisplayName())) {
                                                result.add(assignedLicense.getAssignedLicense().getName());
                                        }
                                }
                        } else {
                                ManagedObjectReference licenseManager = vmPropManager._serviceContent.getLicenseManager();
                                if (licenseManager == null) {
                                        return false;
                                }

                                @SuppressWarnings("unchecked")
                                List<LicenseManagerLicenseInfo> licenses = (List<LicenseManagerLicenseInfo>) vmPropManager.getDynamicProperty(
                                                licenseManager, "licenses");
                                for (LicenseManagerLicenseInfo license : licenses) {
                                        result.add(license.getName());
                                }
                        }

                        licenseTypes = result.toArray(new String[0]);
                        if (licenseTypes == null || licenseTypes.length == 0) {
                                return false;
                        }

                        // Only the first licence name is tested; "Foo Essentials Plus" gives true,
                        // and a list with "Foo Standard" first gives false whatever follows.
                        String license = licenseTypes[0];
                        boolean isEssential = license.toLowerCase().contains("essentials");
                        return isEssential;
                } catch (Exception e) {
                        // Any failure, including a missing licence list, gives false.
                        log.error("Failed to get ESX license type.", e);
                        return false;
                }
        }

        public CAVirtualMachineDefaultSetting getVirtualMachineDefaultSetting(ESXNode host, String guestOS)
                        throws Exception {
                if (host == null) {
                        log.error("esxNode is null");
                        return null;
                }

                if (host.getDataCenter() == null || host.getEsxName() == null) {
                        log.error("data center or esxhost is null");
                        return null;
                }
                String dcName = host.getDataCenter();
                ManagedObjectReference dcmor = null;
                ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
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
                        return null;
                }

                ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
                ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
                // The compute resource of the named host provides the context for the
                // config-option query.
                ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
                if (crmor == null) {
                        log.error("No Compute Resource Found On Specified Host");
                        return null;
                }

                VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(crmor,
                                hostmor);

                CAVirtualMachineDefaultSetting vmDefaultSetting = null;
                // The first descriptor whose id or full name equals guestOS, or whose full name
                // appears inside guestOS, wins; for guestOS "X (64-bit) SP1" a descriptor named "X
                // (64-bit)" matches through contains; a null guestOS throws at that step.
                for (GuestOsDescriptor vmConfig : vmConfigOption.getGuestOSDescriptor()) {
                        if (vmConfig.getId().equals(guestOS) || vmConfig.getFullName().equals(guestOS)
                                        || guestOS.contains(vmConfig.getFullName())) {
                                vmDefaultSetting = new CAVirtualMachineDefaultSetting();
                                vmDefaultSetting.setNetworkAdapterType(vmConfig.getRecommendedEthernetCard());
                                vmDefaultSetting.setScsiController(vmConfig.getRecommendedSCSIController());
                                vmDefaultSetting.setGuestOsID(vmConfig.getId());
                                // The config option's version is stored as the highest VM version
                                // the host supports.
                                vmDefaultSetting.setSupportedMaxVMVersion(vmConfigOption.getVersion());
                                break;
                        }

                }

                // Null when no descriptor matched.
                return vmDefaultSetting;
        }

        public ArrayList<VMMRHostFileSystemMountInfo> getHostFileSystemMountInfo(ESXNode host, String name)
                        throws Exception {
                if (host == null) {
                        log.error("esxNode is null");
                        return null;
                }

                if (host.getDataCenter() == null || host.getEsxName() == null) {
                        log.error("data center or esxhost is null");
                        return null;
                }
                String dcName = host.getDataCenter();
                ManagedObjectReference dcmor = null;
                ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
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
                        return null;
                }

                ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
                ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
                ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
                // A host without a compute resource gives null, even though the mount data is read
                // from the host alone.
                if (crmor == null) {
                        log.error("No Compute Resource Found On Specified Host");
                        return null;
                }

                return getHostFileSystemMountInfo(hostmor, name);
        }

        public DatastoreConfig getDataStoreDetails(ESXNode host, String dataStoreName) throws Exception {
                if (host == null) {
                        log.error("esxNode is null");
                        return null;
                }

                if (host.getDataCenter() == null || host.getEsxName() == null) {
                        log.error("data center or esxhost is null");
                        return null;
                }
                String dcName = host.getDataCenter();
                ManagedObjectReference dcmor = null;
                ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null, "Datacenter");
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
                        return null;
                }

                ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
                ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
                ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
                if (crmor == null) {
                        log.error("No Compute Resource Found On Specified Host");
                        return null;
                }

                int iRetryCount = 0;
                DatastoreConfig dsConfig = getDataStoreDetails(hostmor, dataStoreName);
                // The first read is followed by up to 10 retries, 10 seconds apart, while the
                // result is null: at most 11 reads and about 100 seconds of waiting, with the
                // thread blocked the whole time.
                while (dsConfig == null && ++iRetryCount <= 10) {
                        Thread.sleep(10000);
                        dsConfig = getDataStoreDetails(hostmor, dataStoreName);
                }

                return dsConfig;
        }

	
	
	private VMMRHostFileSystemMountInfo HostFileSystemMountInfo2VMMRHostFileSystemMountInfo(HostFileSystemMountInfo mount)
	{
		VMMRHostFileSystemMountInfo vmrMount = new VMMRHostFileSystemMountInfo();
		// The inner objects are made through the outer instance because MountInfo and Volume are
		// inner classes of VMMRHostFileSystemMountInfo.
		VMMRHostFileSystemMountInfo.MountInfo     innerMount = vmrMount.new MountInfo();
		VMMRHostFileSystemMountInfo.Volume innerVolume = vmrMount.new Volume();
		
		vmrMount.setvStorageSupport(mount.getVStorageSupport());
		HostMountInfo mountInfo = mount.getMountInfo();
		// A mount without mount info or volume keeps empty inner objects rather than nulls, since
		// both are always attached below.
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
	
	private ArrayList<VMMRHostFileSystemMountInfo> getHostFileSystemMountInfo(ManagedObjectReference hostMor, String name) throws Exception
	{
		if(hostMor == null)
			return null;
		
		boolean isGetAll = false;
		
		// A null or empty name returns every mount; a name returns at most one entry.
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
				// Matches the volume name ignoring case and stops at the first match; a mount with
				// no volume throws here in named mode.
				if (name.equalsIgnoreCase(mount.getVolume().getName()))
				{
					vmrMountInfo.add(HostFileSystemMountInfo2VMMRHostFileSystemMountInfo(mount));
					break;
				}
			}
		}
		
		// No match gives an empty list rather than null.
		return vmrMountInfo;
	}

	private DatastoreConfig getDataStoreDetails(	ManagedObjectReference hostMor,
			 										String dataStoreName) throws Exception
	{
		if(hostMor == null)
			return null;
		

		DatastoreConfig dsConfig = null;
		// Get Datastore Details
		List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostMor, "datastore");
		// A null datastore list throws on size(); an empty one returns null.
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
				// Exact name match; the first match decides the result and the loop ends after it.
				if(dsName!=null && dsName.contentEquals(dataStoreName))
				{
					DatastoreSummary dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i), "summary");
					// The datastore type is written at error level, along with the other status
					// messages in this method.
					log.error("Data store " + dataStoreName +" is of type " + dsSummary.getType());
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
								// For VMFS the datastore GUID is the VMFS volume uuid.
								dsConfig.setDsGUID(hvmfsVol.getUuid());
								
								// Partition
								List<HostScsiDiskPartition> scsidiskPart = hvmfsVol.getExtent();
								
								// CanonicalName
								if(scsidiskPart != null)
								{
									// The first extent's disk name is used as the canonical disk
									// name; an empty extent list throws.
									dsConfig.setDiskName(scsidiskPart.get(0).getDiskName());
								}
								
								HostConfigInfo configInfo = (HostConfigInfo)vmPropManager.getDynamicProperty(hostMor, "config");
							    
							    List<ScsiLun> luns =  configInfo.getStorageDevice().getScsiLun();
							    String scsiDiskKey = null; 
								// Finds the SCSI disk whose canonical name equals the extent disk,
								// taking its vendor and its key for the topology lookups.
								for (int j=0; j < luns.size(); j++)
							    {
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
									
								    // For a disk key such as "k.ScsiDisk-01", the topology device
								    // key becomes "k.PlugStoreTopology.Device-01".
								    String adapter = null; 
								    
									// The first topology path for the device gives the adapter,
									// LUN number and target number; other paths to the same device
									// are not examined.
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
										// The plug-store adapter key is rewritten to the SCSI
										// topology interface key so the matching interface can be
										// found.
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
								    				// Only iSCSI targets with the same target number are
								    				// used; other transports leave the external-storage
								    				// flag as it was.
								    				boolean isInternetScsiTargetTransport = target.get(k).getTransport().getClass().getCanonicalName().indexOf("HostInternetScsiTargetTransport")!=-1;

								    				if((isInternetScsiTargetTransport) && target.get(k).getTarget()== TargetNumber)
								    				{
								    					transport = (HostInternetScsiTargetTransport)target.get(k).getTransport();
								    					if((transport.getAddress()!=null) )
								    					{
								    						// Keeps only the host part of the first target
								    						// address, the text before its first ':', or the
								    						// whole address when it names no port.
								    						String address = transport.getAddress().get(0);
								    						dsConfig.setSrvAddress(address.indexOf(':') == -1 ? address : address.substring(0, address.indexOf(':')));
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
								    			// The search stops at the matching interface whether
								    			// or not an iSCSI target was found on it.
								    			break;
								    		}
									    }
								    	
										List<HostHostBusAdapter> hostBusAdapter = configInfo.getStorageDevice().getHostBusAdapter();
										// The same adapter key is rewritten again to find the
										// iSCSI HBA, whose iSCSI name is stored as the WWN id; a
										// non-iSCSI adapter has no such key and leaves the id
										// unset.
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
										// A disk with no topology path gives null.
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
						// Any other type gives null, so only VMFS, NFS and vvol datastores produce
						// a config.
						log.error("Data store " + dataStoreName + " is marked as internal storage.");
						return null;
					}
					break;
				}
			}
		}
		
		return dsConfig;
	}
	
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
		
		// A host that is not found leaves hostmor null and makes the chain throw before the
		// rescan.
		ManagedObjectReference storageSystem = configManager.getStorageSystem();
		
		try {
			// Rescan failures are logged and not rethrown, so callers cannot tell a failed rescan
			// from a successful one.
			vmPropManager.getServiceInstance().rescanAllHba(storageSystem);
		} catch (Exception e) {
			log.error("Exception occured while rescanning ESX  "+host.getEsxName()+". Exception is "+e.getLocalizedMessage());
		}
	}
	
	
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
		// The ESX name is checked but not used; every host under the datacenter's host folder is
		// rescanned.
		ArrayList<ManagedObjectReference> hostmor = vmPropManager.getHosts(hfmor);
		
		for (ManagedObjectReference objMor : hostmor) 
		{
			HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(objMor, "configManager");
			
			ManagedObjectReference storageSystem = configManager.getStorageSystem();
			
			try {
				// A failure on one host is logged and the loop goes on to the next.
				vmPropManager.getServiceInstance().rescanAllHba(storageSystem);
			} catch (Exception e) {
				log.error("Exception occured while rescanning ESX with reference "+objMor.getValue()+". Exception is "+e.getLocalizedMessage());
			}
		}
	}
	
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
		
		// Unresolved VMFS volumes are matched by their first extent's VMFS uuid against DSGuid
		// exactly; the first match gives the device path to resignature.
		List<HostUnresolvedVmfsVolume> unResolvedVolumes = vmPropManager.getServiceInstance().queryUnresolvedVmfsVolumes(HostDatastoreSystemRef);
		log.error("Unresolve volume size for DSGuid " + DSGuid + " is " + unResolvedVolumes.size());
		for(int j=0;j<unResolvedVolumes.size();j++)
        {
			log.error(unResolvedVolumes.get(j).getExtent().get(0).getVmfsUuid());
			if(unResolvedVolumes.get(j).getExtent().get(0).getVmfsUuid().contentEquals(DSGuid))
			{
				devicePath = unResolvedVolumes.get(j).getExtent().get(0).getDevicePath();
				break;
			}
        }
		
		
		if(devicePath!=null)
		{
			HostUnresolvedVmfsResignatureSpec resignatureSpec = new HostUnresolvedVmfsResignatureSpec();
			// Only the one matched device path goes into the resignature spec.
			resignatureSpec.getExtentDevicePath().add(devicePath);
			
			ManagedObjectReference taskmor = vmPropManager.getServiceInstance().resignatureUnresolvedVmfsVolumeTask(HostDatastoreSystemRef, resignatureSpec);
			boolean result = vmPropManager.getTaskInfo(taskmor);
			
			if(result == false) {
				log.error("renameManagedObject Failed");
				return null;
			}
			
			// The task result names the resignatured datastore, whose info supplies the returned
			// name.
			HostResignatureRescanResult resigResult = (HostResignatureRescanResult)vmPropManager.getDynamicProperty(taskmor, "info.result");
			
			ManagedObjectReference dataStore = resigResult.getResult();
			VmfsDatastoreInfo dsInfo = (VmfsDatastoreInfo)vmPropManager.getDynamicProperty(dataStore, "info");
			
			
			// Refresh the storage system of every host in the datacenter so the new datastore becomes visible
			ArrayList<ManagedObjectReference> hostsmor = vmPropManager.getHosts(hfmor);
			for (ManagedObjectReference objMor : hostsmor) 
			{
				HostConfigManager configHostManager = (HostConfigManager)vmPropManager.getDynamicProperty(objMor, "configManager");
				
				ManagedObjectReference storageSystem = configHostManager.getStorageSystem();
				
				try {
					// A failed refresh on one host is logged and does not stop the others or the
					// return.
					vmPropManager.getServiceInstance().refreshStorageSystem(storageSystem);
				} catch (Exception e) {
					log.error("Exception occured while refreshing storage system of ESX with reference "+objMor.getValue()+". Exception is "+e.getLocalizedMessage());
				}
			}
			
			// The name of the resignatured datastore.
			return dsInfo.getName();
		}
		else
		{
			log.error("Device path is null");
			return null;
		}
	}

	/**
	 * Deletes the VMFS volume state (keyed by the volume's VMFS uuid) before removing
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

		// The host's datastore list is read along with its storage and datastore systems; a null
		// datastore list throws on size().
		List<ManagedObjectReference>datastores =  (List)vmPropManager.getDynamicProperty(hostmor,"datastore");
		HostConfigManager configManager = (HostConfigManager)vmPropManager.getDynamicProperty(hostmor,"configManager");
		ManagedObjectReference HostStorageSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.storageSystem");
		ManagedObjectReference HostDatastoreSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.datastoreSystem");
		if(datastores.size() == 0){
			return isUnmounted;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				String dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if(dsName != null && dsName.contentEquals(dataStoreName)){
					// The volume state is kept under the VMFS volume's uuid, not the datastore's reference.
					String dsUUID = ((VmfsDatastoreInfo)vmPropManager.getDynamicProperty(datastores.get(i),"info")).getVmfs().getUuid();
					// A datastore whose info is not VMFS data makes the cast above throw, so only
					// VMFS datastores can go through this path.
					vmPropManager.getServiceInstance().deleteVmfsVolumeState(HostStorageSystemRef, dsUUID);
					// Removal runs right after the state deletion; if either call throws, the
					// exception goes to the caller and isUnmounted is not set.
					vmPropManager.getServiceInstance().removeDatastore(HostDatastoreSystemRef, datastores.get(i));
					isUnmounted = true;
					break;
				}
			}
		}
		return isUnmounted;
	}
	
	public String getESXMaxFreeDataStore(ManagedObjectReference hostMor) throws Exception{
		if(hostMor == null) {
			return null;
		}

		long maxDSFreeSpace = 0;
		String dsName = null;
		// A null datastore list throws on size(); an empty one returns null.
		List<ManagedObjectReference> datastores =  (List)vmPropManager.getDynamicProperty(hostMor,"datastore");
		if(datastores.size() == 0){
			return dsName;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				DatastoreSummary  dsSummary = (DatastoreSummary)vmPropManager.getDynamicProperty(datastores.get(i),"summary");
				// Picks the accessible datastore with the most free space; a strictly greater test
				// keeps the first on ties, and all-zero free space gives null; with A 10 GB, B 50
				// GB but inaccessible and C 30 GB, C wins.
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
		
		// A host name that does not resolve reaches the reference overload as null, which returns
		// null.
		return getESXMaxFreeDataStore(hostmor);
	}
	
	public boolean isESXPartofVC(ManagedObjectReference hostMor) throws Exception{
		if(hostMor == null) {
			return false;
		}

		ManagedObjectReference clusterMor;
		clusterMor = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostMor, "parent");
		// True whenever the host has a typed parent, which is the compute resource in both
		// clustered and standalone layouts.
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

	public boolean isESXCluster(ManagedObjectReference hostMor) throws Exception{
		if(hostMor == null) {
			return false;
		}

		ManagedObjectReference clusterMor;
		clusterMor = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostMor, "parent");
		if(clusterMor != null && clusterMor.getType() != null) {
			// True only when the parent's type is ClusterComputeResource, ignoring case.
			return clusterMor.getType().equalsIgnoreCase("ClusterComputeResource");
		}else{
			return false;
		}
	}	

	public boolean isESXCluster(ESXNode host) throws Exception{

		if (host == null) {
			log.error("esxNode is null");
			return false;
		}
		
		String clusterName = host.getClusterName();
		// A non-empty cluster name gives true at once, without checking the server.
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
		ManagedObjectReference hostmor = vmPropManager.getHost(hfmor, host.getEsxName());
		if(hostmor == null){
			log.error("Host " + host.getEsxName() + " not found.");
			return null;
		}
		// The NAS datastore is created through the host's datastore system.
		ManagedObjectReference HostDatastoreSystemRef = (ManagedObjectReference)vmPropManager.getDynamicProperty(hostmor,"configManager.datastoreSystem");
		
		HostNasVolumeSpec spec = new HostNasVolumeSpec();
		String type = "NFS";
		// type 1 denotes a CIFS share
		if(datastore.getType() == 1){
			type = "CIFS";
		}
		// Any type value other than 1 gives an NFS mount.
		spec.setType(type);
		spec.setRemoteHost(datastore.getRemoteHost());
		spec.setRemotePath(datastore.getRemotePath());
		spec.setUserName(datastore.getUsername());
		// The user name and password go into the mount spec as they are given.
		spec.setPassword(datastore.getPassword());

		String accessMode = HostMountMode.READ_WRITE.value();
		// access mode 0 denotes read-only
		if(datastore.getAccessMode() == 0){
			accessMode = HostMountMode.READ_ONLY.value();
		}

		spec.setAccessMode(accessMode);
		// The local path is the datastore name the new mount will carry on the host.
		spec.setLocalPath(datastore.getDataStoreName());
		
		ManagedObjectReference taskmor = vmPropManager.getServiceInstance().createNasDatastore(HostDatastoreSystemRef, spec);
		if(taskmor == null) {
			return null;
		}
		// Returns the managed-object id of the reference createNasDatastore returned, or null when
		// it returned none.
		return taskmor.getValue();
	
	}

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
					// Unlike UnmountDatastore, this removes the first datastore with the name
					// without deleting any VMFS volume state, so it does not need VMFS info.
					vmPropManager.getServiceInstance().removeDatastore(HostDatastoreSystemRef, datastores.get(i));
					result = true;
					break;
				}
			}
		}
		return result;
	}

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

		List<ManagedObjectReference>datastores =  (List)vmPropManager.getDynamicProperty(hostmor,"datastore");
		// A null datastore list throws on size(); an empty list or no name match does nothing.
		if(datastores.size() == 0){
			return;
		}else{
			for( int i = 0; i < datastores.size(); i++){
				String dsName = (String)vmPropManager.getDynamicProperty(datastores.get(i),"name");
				if(dsName != null && dsName.contentEquals(dataStoreName)){
					// Refreshes storage info only for the first datastore with this name.
					vmPropManager.getServiceInstance().refreshDatastoreStorageInfo(datastores.get(i));
					break;
				}
			}
		}
	}

	public void updateESXHostName(ESXNode host) throws Exception {

		if (host == null) {
			log.error("esxNode is null");
			return;
		}
		
		// The host is found by its managed-object id, not its name, so this works after the host
		// has been renamed.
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
		for(int i = 0; i < hostsmor.size(); i++){
			// Matches the id exactly among the hosts under the host folder.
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
		// Writes the server's current name back into the caller's node, replacing whatever name it
		// held.
		host.setEsxName(hostName);
	}
}
