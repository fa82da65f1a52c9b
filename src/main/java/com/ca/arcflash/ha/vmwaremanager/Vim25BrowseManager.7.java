package com.ca.arcflash.ha.vmwaremanager;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualMachineDefaultSetting;
import com.vmware.vim25.GuestOsDescriptor;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager
{
        private VMwarePropertyManager vmPropManager = null;
        private static Logger log = Logger.getLogger(FileManager.class);

    /**
     * Fills current with its children and returns the new root only when the walk began at the
     * inventory root folder. cupMap and licenseMap are handed to setVMInfo for each VM added.
     */
    @Override
    public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current,
            boolean recursive, HashMap<String , Integer> cupMap, HashMap<String , Boolean> licenseMap) throws Exception
    {
        VMwareInfrastructureEntityInfo rootEntity = null;

        try
        {
            ArrayList<ManagedObjectReference> childRefs = null;
            ArrayList<ManagedObjectReference> otherRefs = null;
            if (current != null && current.getMor() != null)
            {
                // A datacenter's children are taken from its hostFolder, not from the datacenter
                // itself. This way the tree shows only the host hierarchy, not VM, datastore or
                // network folders.
                if (current.getMor().getType().equalsIgnoreCase("Datacenter"))
                {
                    ManagedObjectReference hostFolderMor = vmPropManager.getMoRefProp(current.getMor(), "hostFolder");
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(hostFolderMor, "childEntity");
                    // Hosts that are not connected are filtered out before any child node is
                    // built. This means later property reads such as name and config are not
                    // issued against hosts that cannot answer.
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
                    // A host's VMs are read from the root resource pool of its parent compute
                    // resource. For a cluster, that pool holds the VMs of every host in the
                    // cluster, not just this host.
                    ManagedObjectReference parentMor = vmPropManager.getMoRefProp(current.getMor(), "parent");
                    ManagedObjectReference resPoolMor = vmPropManager.getMoRefProp(parentMor, "resourcePool");
                    
                    // The VM list is the base list that nested pools and vApps are appended to. If
                    // "vm" comes back null while "resourcePool" or "virtualApp" is not null, the
                    // add below throws, and the outer catch then ends the walk for this node.
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "vm");
                    
                    otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "resourcePool");
                    if(otherRefs != null)
                    for(ManagedObjectReference mor:otherRefs)
                    {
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
                    childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "vm");
                    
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
                // With no current node, or a node without a managed object reference, the walk
                // starts at the inventory root folder. Only this path sets rootEntity, so callers
                // that pass a real subtree node always get null back. The results are attached to
                // the node they passed in.
                if (current == null)
                {
                    current = new VMwareInfrastructureEntityInfo();
                }
                current.setMor(vmPropManager.getRootFolder());
                rootEntity = current;
                childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(),
                        "childEntity");
            }

            // A node type that matches no branch leaves childRefs null and ends the walk at that
            // node.
            if (childRefs == null)
                return rootEntity;

            for (ManagedObjectReference mor : childRefs)
            {
                VMwareInfrastructureEntityInfo temp = new VMwareInfrastructureEntityInfo();
                // Each child costs one property round trip for its name, plus more for VMs, so a
                // full recursive walk is roughly linear in inventory size in remote calls.
                temp.setName(VM_Info.decodeName((String)vmPropManager.getDynamicProperty(mor, "name")));
                temp.setType(mor.getType());
                temp.setMor(mor);
                temp.setParent(current);

                // Should not return the HBBU appliance VM.
                if(temp.getType().equalsIgnoreCase("VirtualMachine"))
                {
                    // A VM is left out of the tree when its extraConfig contains the
                    // HBBU_Appliance key. Only the key is checked; its value is ignored.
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
                        setVMInfo(temp, cupMap, licenseMap);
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
                // Recursion starts only after all direct children are attached. Each child then
                // expands its own subtree in full before the next sibling is visited.
                for (VMwareInfrastructureEntityInfo temp : current.getChildren())
                    getVmwareTreeRootEntity(temp, recursive, cupMap, licenseMap);
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
        return rootEntity;
    }
    
    /**
     * True only when every bit set in bit is also set in bitmap. A mask with several bits needs
     * all of them; a bit value of 0 always yields true.
     */
    private static boolean hasBit(long bitmap, long bit) {
        return ((bitmap & bit)==bit);
    }

    /**
     * Same walk as the overload above, but morType is a bit mask of VMwareMorType values that
     * limits which containers are expanded and which child kinds are collected.
     */
    public VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current,
            boolean recursive, HashMap<String , Integer> cupMap, HashMap<String , Boolean> licenseMap,
            long morType) throws Exception
    {
        VMwareInfrastructureEntityInfo rootEntity = null;

        try
        {
            ArrayList<ManagedObjectReference> childRefs = null;
            ArrayList<ManagedObjectReference> otherRefs = null;
            if (current != null && current.getMor() != null)
            {
                // Each container branch runs only if its bit is set in morType. A node whose bit
                // is clear falls through with childRefs still null and so gets no children. The
                // resourcePool/virtualApp branch has no bit of its own; it is filtered only by the
                // VM, RESOURCE_POOL and VIRTUAL_APP bits.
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
                    
                    if(hasBit(morType, VMwareMorType.VIRTUAL_MACHINE.getValue()))
                        childRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "vm");
                    
                    if(hasBit(morType, VMwareMorType.RESOURCE_POOL.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "resourcePool");
                        // When the VM bit is off or the "vm" property came back null, childRefs is
                        // still null here and the resource pool list is cloned in its place. The
                        // clone keeps the later adds from writing into the list returned by the
                        // property manager. If otherRefs is also null, clone() throws, and the
                        // outer catch swallows it, so the node is left without children.
                        if(childRefs == null)
                            childRefs = (ArrayList)otherRefs.clone();
                        else if(otherRefs != null)
                            for(ManagedObjectReference mor:otherRefs)
                            {
                                childRefs.add(mor);
                            }
                    }
                    if(hasBit(morType, VMwareMorType.VIRTUAL_APP.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(resPoolMor, "virtualApp");
                        // Same null-seeding rule as for resource pools. Here childRefs can be null
                        // only if neither the VM list nor the resource pool list was fetched or
                        // found.
                        if(childRefs == null)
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
                        // Same seeding as on the host branch, but for a resource pool or vApp
                        // node. The VM list, if requested, always comes first in childRefs.
                        if(childRefs == null)
                            childRefs = (ArrayList)otherRefs.clone();
                        else if(otherRefs != null)
                            for(ManagedObjectReference mor:otherRefs)
                            {
                                childRefs.add(mor);
                            }
                    }
                    
                    if(hasBit(morType, VMwareMorType.VIRTUAL_APP.getValue())) {
                        otherRefs = (ArrayList<ManagedObjectReference>)vmPropManager.getDynamicProperty(current.getMor(), "virtualApp");
                        if(childRefs == null)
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

                // Unlike the overload without a type filter, this walk does not skip HBBU
                // appliance VMs. Every VirtualMachine child is filled in and added.
                if(temp.getType().equalsIgnoreCase("VirtualMachine"))
                {
                    setVMInfo(temp, cupMap, licenseMap);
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
                    getVmwareTreeRootEntity(temp, recursive, cupMap, licenseMap, morType);
                }
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage());
        }
        return rootEntity;
    }

        /**
         * Maps a connection state name, in any letter case, to 0 through 3. Any other name,
         * including "invalid", maps to 4. A null state throws NullPointerException.
         */
        private static class VMStateUtil {
                public static int convertVMState2Int(String state) {
                        state = state.toLowerCase();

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

        public int getCPUSockets(String host) throws Exception {
                short cpuCount = 0;
                // On a vCenter, the host is matched by name across all HostSystems,
                // case-insensitively, and the first match wins. A standalone host has only itself,
                // so the first HostSystem is taken and the host argument is ignored.
                if (vmPropManager.getVmwareServerType() == VMwareServerType.virtualCenter) {
                        ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
                                        "HostSystem");
                        for (ManagedObjectReference obj : dcMors) {
                                String hostName = (String) vmPropManager.getDynamicProperty(obj, "name");
                                if (host.equalsIgnoreCase(hostName)) {
                                        // numCpuPkgs is unboxed from a Short. A null value here
                                        // throws NullPointerException rather than returning 0.
                                        cpuCount = (Short) vmPropManager.getDynamicProperty(obj,
                                                        "summary.hardware.numCpuPkgs");
                                        return cpuCount;
                                }
                        }
                } else {
                        ArrayList<ManagedObjectReference> dcMors = vmPropManager.getDecendentMoRefs(null,
                                        "HostSystem");
                        if (dcMors.size() > 0) {
                                cpuCount = (Short) vmPropManager.getDynamicProperty(dcMors.get(0),
                                                "summary.hardware.numCpuPkgs");
                                return cpuCount;
                        }
                }
                log.info("can't find CPU socket for ESX:" + host);
                // A return of 0 means no matching host was found, or no host exists at all.
                return 0;
        }

        public boolean isVMwareEssentialLicense(String esxHost) {
                try {
                        String[] licenseTypes = null;
                        List<String> result = new LinkedList<String>();

                        // On a vCenter, licenses are filtered to those assigned to an entity whose
                        // display name exactly equals esxHost, with case counting. A standalone
                        // host's licenses are all taken without any filter.
                        if (vmPropManager.getVmwareServerType() == VMwareServerType.virtualCenter) {
                                ManagedObjectReference licMgr = vmPropManager._serviceContent.getLicenseManager();
                                ManagedObjectReference LicenseAssignmentManager = vmPropManager.getMoRefProp(licMgr,
                                                "licenseAssignmentManager");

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

                        // Only the first collected license is checked. When a host has several,
                        // the result depends on the order the server returns them in.
                        String license = licenseTypes[0];
                        boolean isEssential = license.toLowerCase().contains("essentials");
                        return isEssential;
                } catch (Exception e) {
                        // Any failure, including a null license list from the server, is reported
                        // as not Essentials.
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
                // A missing datacenter list throws. Every other failed lookup in this chain logs
                // and returns null.
                if (dcMors == null) {
                        log.error("No datacenters found.");
                        throw new Exception("No datacenters found");
                }

                for (int i = 0; i < dcMors.size(); i++) {
                        // The datacenter is matched against the managed object reference value,
                        // not the display name. getDataCenter() must therefore hold that reference
                        // ID.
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

                VirtualMachineConfigOption vmConfigOption = vmPropManager.getVirtualMachineConfigOptionForHost(crmor,
                                hostmor);

                CAVirtualMachineDefaultSetting vmDefaultSetting = null;
                for (GuestOsDescriptor vmConfig : vmConfigOption.getGuestOSDescriptor()) {
                        // Matches on exact ID, exact full name, or guestOS containing the full
                        // name, and the first descriptor in server order wins. A short full name
                        // that appears inside a longer guestOS string can therefore match before
                        // the exact descriptor does. A null guestOS throws on the contains check.
                        if (vmConfig.getId().equals(guestOS) || vmConfig.getFullName().equals(guestOS)
                                        || guestOS.contains(vmConfig.getFullName())) {
                                vmDefaultSetting = new CAVirtualMachineDefaultSetting();
                                vmDefaultSetting.setNetworkAdapterType(vmConfig.getRecommendedEthernetCard());
                                vmDefaultSetting.setScsiController(vmConfig.getRecommendedSCSIController());
                                vmDefaultSetting.setGuestOsID(vmConfig.getId());
                                // The version recorded here belongs to the whole config option
                                // returned for this host, not to the matched guest descriptor.
                                vmDefaultSetting.setSupportedMaxVMVersion(vmConfigOption.getVersion());
                                break;
                        }

                }

                // Null when no descriptor matches the guest OS.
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
                // The compute resource is looked up only to confirm the host belongs to one. The
                // result after that is built from the host reference alone.
                ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);
                if (crmor == null) {
                        log.error("No Compute Resource Found On Specified Host");
                        return null;
                }

                // Calls the overload that takes the host's managed object reference, not this
                // ESXNode version.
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
                // Polls up to 10 more times, 10 seconds apart, while the host-level lookup returns
                // null, so a datastore that never appears blocks this call for about 100 seconds
                // before null is returned. The pre-increment means the first call is not counted:
                // 1 initial attempt plus 10 retries gives 11 lookups in all.
                while (dsConfig == null && ++iRetryCount <= 10) {
                        Thread.sleep(10000);
                        dsConfig = getDataStoreDetails(hostmor, dataStoreName);
                }

                return dsConfig;
        }

}
