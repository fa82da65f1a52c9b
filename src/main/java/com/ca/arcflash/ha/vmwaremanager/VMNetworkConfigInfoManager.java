/*
 * Turns a VM's virtual hardware list into VMNetworkConfigInfo entries, one per supported Ethernet
 * adapter, and stores them as XML through JAXB in the folder of a given path.
 * saveVMNetworkConfigInfo extracts the entries and fills in portgroup and switch names by matching
 * portgroup keys against the host networks from the property manager. It then writes the file.
 * loadVMNetworkConfigInfo reads that file and extracts fresh entries when the file gives nothing.
 * Both resolve the file location through getPath, and the static find methods do first-match
 * linear searches over a list.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

/**
 * Extracts VM network interface information, saves it to and loads it from an XML file,
 * and looks up entries in the resulting list.
 */
public class VMNetworkConfigInfoManager {

    private static Logger log = Logger.getLogger(VMNetworkConfigInfoManager.class);
    
    /**
     * Source of the host network list. It stays null when the protected constructor is used;
     * saveVMNetworkConfigInfo then logs an error and returns 0 without writing a file.
     */
    private VMwarePropertyManager vmPropManager = null;
    
    /**
     * Fixed file name that getPath appends, so loadFile and saveFile always address the same file
     * for the same input path.
     */
    private static final String VMNetworkConfigInfo_FILE = "VMNetworkConfigInfo.xml";

    /**
     * Leaves vmPropManager null, so extraction, loading and the find methods work but saving never
     * enriches or writes anything.
     */
    protected VMNetworkConfigInfoManager() {
        
    }
    
    public VMNetworkConfigInfoManager(VMwarePropertyManager vmPropManager) {
        this.vmPropManager = vmPropManager;
    }

    /**
     * Builds "<directory>\fileName" from either a directory or a file path. A directory gets a
     * trailing backslash if it lacks one; for a file path everything up to and including the last
     * backslash is kept. Returns null for a null or empty path, and for a path that is not a
     * directory and holds no backslash.
     */
    public static String getFullPath(String path, String fileName) {
        String result = null;
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            // isDirectory asks the file system, so the same string resolves differently depending
            // on whether it exists as a folder. For example, an existing folder C:\vm\snap becomes
            // C:\vm\snap\ before the name is appended.
            if (file.isDirectory()) {
                result = path;
                if (!result.endsWith("\\")) {
                    result += "\\";
                }
            } else {
                // Only a backslash counts as a separator here. C:\vm\snap.vmx keeps C:\vm\, while
                // a non-directory path with only forward slashes yields null.
                int pos = path.lastIndexOf('\\');
                if (pos != -1) {
                    result = path.substring(0, pos + 1);
                }
            }
            
            // A path that gives no folder gives null, not "null" + fileName.
            if (result != null) {
                result += fileName;
            }
        }

        return result;
    }
    
    /**
     * Same folder resolution as getFullPath, fixed to VMNetworkConfigInfo_FILE. For example,
     * D:\data\vm1.vmx gives D:\data\VMNetworkConfigInfo.xml.
     */
    protected String getPath(String path) {
        String result = null;
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.isDirectory()) {
                result = path;
                if (!result.endsWith("\\")) {
                    result += "\\";
                }
            } else {
                int pos = path.lastIndexOf('\\');
                if (pos != -1) {
                    result = path.substring(0, pos + 1);
                }
            }
            
            if (result != null) {
                result += VMNetworkConfigInfo_FILE;
            }
        }

        return result;
    }

    /**
     * Returns null when the path gives no folder, when reading throws, or when the file holds no
     * list. loadVMNetworkConfigInfo treats null like an empty list and falls back to extraction.
     */
    protected List<VMNetworkConfigInfo> loadFile(String filePath) {
        List<VMNetworkConfigInfo> result = null;

        String vmNetworkConfigPath = getPath(filePath);
        if (vmNetworkConfigPath != null && !vmNetworkConfigPath.isEmpty()) {
            VMNetworkConfigInfoXML xml = null;
            try {
                // JAXB.unmarshal takes the string as a file path or URI. Any exception, such as a
                // missing or malformed file, is logged and returned as null instead of
                // propagating.
                xml = JAXB.unmarshal(vmNetworkConfigPath, VMNetworkConfigInfoXML.class);
            } catch (Exception e) {
                log.error("Failed to load VM Network Config Info from " + vmNetworkConfigPath + e.getMessage());
                return result;
            }

            if (xml != null) {
                result = xml.getVmNetworkConfigInfoList();
            }
        } else {
            log.error(String.format("Invalid path (%s)", filePath));
        }

        return result;
    }

    /**
     * Wraps the list in VMNetworkConfigInfoXML and marshals it to the resolved path. Returns true
     * only when marshalling completes; an unresolvable path or any exception gives false, which
     * the caller maps to -2.
     */
    protected boolean saveFile(String filePath, List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
        boolean result = false;

        String vmNetworkConfigPath = getPath(filePath);
        if (vmNetworkConfigPath != null && !vmNetworkConfigPath.isEmpty()) {
            VMNetworkConfigInfoXML xml = new VMNetworkConfigInfoXML();
            xml.setVmNetworkConfigInfoList(vmNetworkConfigInfoList);

            try {
                JAXB.marshal(xml, vmNetworkConfigPath);
                
                result = true;
                log.debug(String.format("VMNetworkConfigInfo saved into %s", vmNetworkConfigPath));

            } catch (Exception e) {
                result = false;
                log.error("Exception occured while serializing into VMNetworkConfigInfo.xml"
                        + e.getLocalizedMessage());
            }
        } else {
            log.error(String.format("Invalid path (%s)", filePath));
        }
 
        return result;

    }

    /**
     * Walks the full device list once, in device order. Never returns null: a null config,
     * hardware or device list gives an empty list.
     */
    protected List<VMNetworkConfigInfo> extractVMNetworkConfigInfos(VirtualMachineConfigInfo vmConfigInfo) {
        log.debug(String.format("begin"));
        
        ArrayList<VMNetworkConfigInfo> arrayVMNetworkConfigInfo = new ArrayList<VMNetworkConfigInfo>();
        if (vmConfigInfo == null || vmConfigInfo.getHardware() == null || vmConfigInfo.getHardware().getDevice() == null) {
            log.debug("No network devices in VirtualMachineConfigInfo.");
            return arrayVMNetworkConfigInfo;
        }

        List<VirtualDevice> listVirtualDevice = vmConfigInfo.getHardware().getDevice();
        for (int i = 0; i < listVirtualDevice.size(); i++) {

            // Ignore non-network devices.
            if (!(listVirtualDevice.get(i) instanceof VirtualEthernetCard)) {
                continue;
            }

            VirtualEthernetCard virtualEthernetCard = (VirtualEthernetCard) listVirtualDevice.get(i);
            // The check is on the exact runtime class name. A VirtualEthernetCard of any class
            // other than these six is skipped even though it passed the instanceof test.
            String deviceType = virtualEthernetCard.getClass().getSimpleName();
            if (!(deviceType.equals("VirtualE1000") ||
                  deviceType.equals("VirtualE1000E") ||
                  deviceType.equals("VirtualPCNet32") ||
                  deviceType.equals("VirtualVmxnet2") ||
                  deviceType.equals("VirtualVmxnet3") ||
                  deviceType.equals("VirtualSriov"))) {
                continue;
            }

            // The entry is created before the device-info and backing checks, and a failed check
            // just drops it, so only fully checked cards reach the list.
            VMNetworkConfigInfo vmNetworkConfigInfo = new VMNetworkConfigInfo();

            vmNetworkConfigInfo.setDeviceType(deviceType);

            if (virtualEthernetCard.getDeviceInfo() == null) {
                // i indexes the whole device list, not only Ethernet cards, so the logged index is
                // the card's position among all devices.
                log.error("getVMNetworkConfigInfo: No device info for VirtualEthernetCard " + deviceType
                        + " device index = " + i);

                continue;
            }

            vmNetworkConfigInfo.setLabel(virtualEthernetCard.getDeviceInfo().getLabel());

            if (virtualEthernetCard.getBacking() == null) {
                log.error("getVMNetworkConfigInfo: No backing info for "
                          + virtualEthernetCard.getDeviceInfo().getSummary());
                continue;
            }

            // There is backing info.
            vmNetworkConfigInfo.setBackingInfoType(virtualEthernetCard.getBacking().getClass().getSimpleName());
            // Standard network backing records a device name. Distributed port backing records
            // switch UUID and portgroup key, which saveVMNetworkConfigInfo later matches against
            // host networks. Any other backing keeps only type and label but is still added.
            if (virtualEthernetCard.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                VirtualEthernetCardNetworkBackingInfo vecnBackInfo = (VirtualEthernetCardNetworkBackingInfo) virtualEthernetCard
                        .getBacking();
                vmNetworkConfigInfo.setDeviceName(vecnBackInfo.getDeviceName());
            } else if (virtualEthernetCard.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                VirtualEthernetCardDistributedVirtualPortBackingInfo vecnBackInfo = (VirtualEthernetCardDistributedVirtualPortBackingInfo) virtualEthernetCard
                        .getBacking();
                vmNetworkConfigInfo.setSwitchUUID(vecnBackInfo.getPort().getSwitchUuid());
                vmNetworkConfigInfo.setPortgroupKey(vecnBackInfo.getPort().getPortgroupKey());
            } else {
                log.debug("getVMNetworkConfigInfo: Unknown BackingInfo "
                          + virtualEthernetCard.getBacking().getClass().getName());
            }

            arrayVMNetworkConfigInfo.add(vmNetworkConfigInfo);
        }

        log.debug(String.format("finish. count = %d", arrayVMNetworkConfigInfo.size()));
        return arrayVMNetworkConfigInfo;
    }

    /**
     * Collect VM network information, complete the info with host's network information and save into file.
     * @param filePath, file path where VM network information is saved.
     * @param vmConfigInfo, VMware API VirtualMachineConfigInfo object. 
     * @return
     *       0, successful.
     *      -1, no host networks found.
     *      -2, unable to write to file.
     */
    public int saveVMNetworkConfigInfo(
            String filePath, 
            VirtualMachineConfigInfo vmConfigInfo ) {

        log.debug(String.format("filePath = %s", filePath));
        // Stays 0 when the VM has no supported cards or no property manager is set. In both cases
        // nothing is written, so 0 alone does not prove a file exists.
        int result = 0;
        List<VMNetworkConfigInfo> vmNetList = extractVMNetworkConfigInfos(vmConfigInfo);
        if (vmNetList != null && !vmNetList.isEmpty()) {
            if (vmPropManager == null) {
                log.error("No vmPropManager is set, cannot get host networks");
            } else {
                // Host entries supply the portgroup and switch names that the VM's own
                // configuration does not carry.
                List<VMNetworkConfigInfo> hostNetList = vmPropManager.enumerateHostNetworks(null);
                if (hostNetList != null && !hostNetList.isEmpty()) {
                    for (int i = 0; i < vmNetList.size(); i++) {
                        // Only entries with a portgroup key are enriched, and extraction sets that
                        // key only for distributed port backing; standard-backed entries are
                        // written unchanged.
                        if (vmNetList.get(i).getPortgroupKey() != null && !vmNetList.get(i).getPortgroupKey().isEmpty()) {
                            for (int j = 0; j < hostNetList.size(); j++) {
                                // Every host entry with the same key is applied in turn, so with
                                // duplicate keys the last match's names win. For example, VM key
                                // pg-1 with switch UUID A against host pg-1 with UUID B logs a
                                // warning but still copies the host's names.
                                if (vmNetList.get(i).getPortgroupKey().equals(hostNetList.get(j).getPortgroupKey())) {
                                    if (!vmNetList.get(i).getSwitchUUID().equals(hostNetList.get(j).getSwitchUUID())) {
                                        log.warn(String
                                                .format("vSwitch mismatch found: From snapshot: PortgroupKey = %s, SwitchUUID = %s; From mob: PortgroupName = %s, SwitchUUID = %s, SwitchName =%s",
                                                        vmNetList.get(i).getPortgroupKey(), 
                                                        vmNetList.get(i).getSwitchUUID(), 
                                                        hostNetList.get(j).getPortgroupName(), 
                                                        hostNetList.get(j).getSwitchUUID(), 
                                                        hostNetList.get(j).getSwitchName()));
                                    }

                                    vmNetList.get(i).setPortgroupName(hostNetList.get(j).getPortgroupName());
                                    vmNetList.get(i).setSwitchName(hostNetList.get(j).getSwitchName());
                                }
                            }
                        }
                    }

                    // write to file
                    boolean bSaved = saveFile(filePath, vmNetList);
                    log.debug(bSaved ? "file saved." : "failed to save file");

                    // -2 means entries were built but the write failed. When the host list is null
                    // or empty, -1 is returned and nothing is written.
                    if (!bSaved) {
                        result = -2;
                    }
                } else {
                    log.error("No host's network config found");
                    result = -1;
                }
            }
        } else {
            log.error("No VM's network config found");
        }

        log.debug(String.format("finish. result = %d", result));
        return result;
    }
    
    /**
     * load network information from file, or extract it from VMware API VirtualMachineConfigInfo object.
     * @param filePath
     * @param vmConfigInfo
     * @return vmNetworkConfigInfoList
     */
    public List<VMNetworkConfigInfo> loadVMNetworkConfigInfo(
            String filePath,
            VirtualMachineConfigInfo vmConfigInfo) {
        // A file with at least one entry wins over the live config. Otherwise extraction runs, so
        // the result is never null, though it can be empty.
        List<VMNetworkConfigInfo> result = loadFile(filePath);
        if (result == null || result.isEmpty()) {
            result = extractVMNetworkConfigInfos(vmConfigInfo);
        }

        return result;
    }
    
    /**
     * find from vmNetworkConfigInfoList based on portgroupName and switchName
     * @param portgroupName
     * @param switchName
     * @param vmNetworkConfigInfoList
     * @return
     */
    public static VMNetworkConfigInfo findByName(
            String portgroupName, 
            String switchName,
            List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
        // Both names must be non-empty or null is returned. Extraction itself sets neither name,
        // so only entries enriched by saveVMNetworkConfigInfo can match here.
        VMNetworkConfigInfo result = null;
        if (vmNetworkConfigInfoList != null && 
            portgroupName != null && !portgroupName.isEmpty() &&
            switchName != null && !switchName.isEmpty() ) {
            // Returns the first entry whose portgroup name and switch name both match; later
            // duplicates are never reached.
            for (int i=0; i<vmNetworkConfigInfoList.size(); i++) {
                if (portgroupName.equals(vmNetworkConfigInfoList.get(i).getPortgroupName()) &&
                    switchName.equals(vmNetworkConfigInfoList.get(i).getSwitchName()) ) {
                    result = vmNetworkConfigInfoList.get(i);
                    break;
                }
            }
        }

        return result;
    }
    
    /**
     * find from vmNetworkConfigInfoList based on portgroupKey and switchUUID
     * @param portgroupKey
     * @param switchUUID
     * @param vmNetworkConfigInfoList
     * @return
     */
    public static VMNetworkConfigInfo findById(
            String portgroupKey, 
            String switchUUID,
            List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
        // Both keys must be non-empty. Extraction sets this pair only for distributed port
        // backing, so standard-backed entries can only be found by label or device name.
        VMNetworkConfigInfo result = null;
        if (vmNetworkConfigInfoList != null && 
            portgroupKey != null && !portgroupKey.isEmpty() &&
            switchUUID != null && !switchUUID.isEmpty() ) {
            for (int i=0; i<vmNetworkConfigInfoList.size(); i++) {
                if (portgroupKey.equals(vmNetworkConfigInfoList.get(i).getPortgroupKey()) &&
                    switchUUID.equals(vmNetworkConfigInfoList.get(i).getSwitchUUID()) ) {
                    result = vmNetworkConfigInfoList.get(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * find from vmNetworkConfigInfoList based on label
     * @param label
     * @param vmNetworkConfigInfoList
     * @return
     */
    public static VMNetworkConfigInfo findByLabel(
            String label,
            List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
        // Extraction sets a label for every entry it keeps, taken from the card's device info, so
        // this works for both backing types. The first equal label wins.
        VMNetworkConfigInfo result = null;
        if (vmNetworkConfigInfoList != null && 
            label != null && !label.isEmpty() ) {
            for (int i=0; i<vmNetworkConfigInfoList.size(); i++) {
                if (label.equals(vmNetworkConfigInfoList.get(i).getLabel()) ) {
                    result = vmNetworkConfigInfoList.get(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * find from vmNetworkConfigInfoList based on deviceName
     * @param deviceName
     * @param vmNetworkConfigInfoList
     * @return
     */
    public static VMNetworkConfigInfo findByDeviceName(
            String deviceName,
            List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
        // Extraction sets a device name only for standard network backing, so distributed-port
        // entries never match here. The first equal name wins.
        VMNetworkConfigInfo result = null;
        if (vmNetworkConfigInfoList != null && 
            deviceName != null && !deviceName.isEmpty() ) {
            for (int i=0; i<vmNetworkConfigInfoList.size(); i++) {
                if (deviceName.equals(vmNetworkConfigInfoList.get(i).getDeviceName()) ) {
                    result = vmNetworkConfigInfoList.get(i);
                    break;
                }
            }
        }

        return result;
    }
}
