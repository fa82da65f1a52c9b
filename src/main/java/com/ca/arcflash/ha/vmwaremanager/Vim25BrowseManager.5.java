package com.ca.arcflash.ha.vmwaremanager;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.ArrayOfOptionValue;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Vim25BrowseManager implements VMwareBrowseManager {
	private static Logger log = Logger.getLogger(FileManager.class);

	private VMwarePropertyManager vmPropManager = null;

	private static class VMStateUtil {
		/**
		 * @return 0: Connected - 1: Disconnected - 2: Orphaned Removed from the
		 *         vCenter but still registered on an ESX host - 3:
		 *         Inaccessible - 4: Invalid (invalid config)
		 */
		public static int convertVMState2Int(String state) {
			// The match ignores case; for example "Orphaned" gives 2. Any value not listed falls
			// back to 4, the same as "invalid". A null state throws.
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

	/**
	 * getAll should not be true if forEdge is true.
	 */

	@Override
	public ArrayList<VM_Info> BrowseVMs(ESXNode host, boolean getAll, boolean forEdge) throws Exception {
		// Make sure two callers will not run this method simultaneously
		synchronized (vmPropManager) {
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
			int totalVMCount = 0;
			int nonWindowsVM = 0;
			int windowsVM = 0;
			int hwIncompatable = 0;
			boolean isVCM = false;
			boolean isIVM = false;
			boolean isManagedByVCloud = false;
			HashMap<String, Short> cpuCountMap = new HashMap<String, Short>();
			HashMap<String, Boolean> licenseMap = new HashMap<>();

			List<CAVirtualNICCard> networkAdapters = null;

			// A missing node or ESX name returns null. A missing datacenter or compute resource
			// throws instead.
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
			if ((dcMors == null)) {
				log.error("No datacenters found.");
				throw new Exception("No datacenters found");
			}

			for (int i = 0; i < dcMors.size(); i++) {
				// The datacenter is matched against the managed object reference value, not
				// against a display name.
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
				// If the named host is not found in the host folder, the first host system in the
				// datacenter is used instead.
				hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, "HostSystem");
			}

			// VMs are collected from this compute resource, so a cluster yields the VMs of all its
			// hosts.
			ManagedObjectReference crmor = vmPropManager.getCRMor(hostmor, hfmor);

			if (crmor == null) {
				log.error("Virtual Machine Creation Failed: Computer Resource not found.");
				throw new Exception("Virtual Machine Creation Failed. Computer Resource is  not found");
			}

			PropertySpec pSpec = new PropertySpec();
			pSpec.setType("VirtualMachine");
			pSpec.setAll(false);
			// The path sets decide which properties come back. Parsing below only fills fields
			// whose paths were requested, so any field whose path is missing stays null and is
			// later stored as an empty string.
			if (!getAll) {
				// Simple information
				if (forEdge) {
					// Edge mode needs the guest host name, hardware version and power state for
					// its filtering and for the result.
					pSpec.getPathSet()
							.addAll(Arrays.asList(new String[] { "name", "config.instanceUuid", "config.guestFullName",
									"guest.hostName", "config.version", "runtime.powerState", "runtime.connectionState",
									"guest.guestFullName" }));
				} else {
					pSpec.getPathSet()
							.addAll(Arrays.asList(new String[] { "name", "config.instanceUuid", "config.guestFullName",
									"runtime.connectionState", "runtime.host", "config.extraConfig",
									"guest.guestFullName" }));
				}

			} else {
				// The full listing adds placement, files, network and hardware details.
				pSpec.getPathSet().addAll(Arrays.asList(new String[] { "resourcePool", "config.name",
						"config.instanceUuid", "config.uuid", "config.files.vmPathName", "guest.hostName",
						"guest.ipAddress", "runtime.powerState", "runtime.host", "config.guestFullName",
						"config.version", "runtime.connectionState", "config.extraConfig", "guest.net",
						"config.hardware", "guest.guestFullName" }));
			}

			// A SelectionSpec here is only a reference by name to a TraversalSpec defined below.
			// The names must match exactly.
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
			ResPool2VM_Tspec.setName("ResPool2VM");
			ResPool2VM_Tspec.setType("ResourcePool");
			ResPool2VM_Tspec.setPath("vm");
			ResPool2VM_Tspec.setSkip(false);
			ResPool2VM_Tspec.getSelectSet().addAll(Arrays.asList(new SelectionSpec[] { Rec_Spec }));

			TraversalSpec ResPool2ResPool_Tspec = new TraversalSpec();
			ResPool2ResPool_Tspec.setName("ResPool2ResPool");
			ResPool2ResPool_Tspec.setType("ResourcePool");
			ResPool2ResPool_Tspec.setPath("resourcePool");
			ResPool2ResPool_Tspec.setSkip(false);
			// A resource pool visits its child pools and their VMs, so nested pools at any depth
			// are covered.
			ResPool2ResPool_Tspec.getSelectSet()
					.addAll(Arrays.asList(new SelectionSpec[] { Rec_Spec, ResPool2ResPool_Spec, ResPool2VM_Spec }));

			TraversalSpec comResToresPool_Tpec = new TraversalSpec();
			// This spec is named "visitFolder" so that the Rec_Spec selection, which refers to
			// that name, resolves back to it and the walk can recurse.
			comResToresPool_Tpec.setName("visitFolder");
			comResToresPool_Tpec.setType("ComputeResource");
			comResToresPool_Tpec.setPath("resourcePool");
			comResToresPool_Tpec.setSkip(false);
			comResToresPool_Tpec.getSelectSet()
					.addAll(Arrays.asList(new SelectionSpec[] { Rec_Spec, ResPool2ResPool_Tspec, ResPool2VM_Tspec }));

			ObjectSpec oSpec = new ObjectSpec();
			// The compute resource is only the starting point of the traversal. Skip keeps its own
			// properties out of the result; only the VMs reached through it are returned.
			oSpec.setSkip(true);
			oSpec.setObj(crmor);
			oSpec.getSelectSet().addAll(Arrays.asList(new TraversalSpec[] { comResToresPool_Tpec }));

			PropertyFilterSpec pfSpec = new PropertyFilterSpec();
			pfSpec.getPropSet().addAll(Arrays.asList(new PropertySpec[] { pSpec }));
			pfSpec.getObjectSet().addAll(Arrays.asList(new ObjectSpec[] { oSpec }));

			List<ObjectContent> objContents = vmPropManager._service.retrieveProperties(vmPropManager.getPropertyCollector(),
					Arrays.asList(new PropertyFilterSpec[] { pfSpec }));
			// A null reply from the server makes the method return null and leaves the host
			// counters unchanged. An empty reply gives an empty list and zero counts.
			if (objContents != null) {
				result = new ArrayList<VM_Info>();
				totalVMCount = objContents.size();
				for (int j = 0; j < objContents.size(); j++) {
					boolean isSkipHBBU_AppVM = false;
					String vmGuestOS_Real = null;
					List<DynamicProperty> vmPropSet = objContents.get(j).getPropSet();
					if (vmPropSet != null && vmPropSet.size() > 0) {
						List<String> ipAddresses = new LinkedList<>();
						for (int i = 0; i < vmPropSet.size(); i++) {
							// Properties are matched by substring and the first matching branch
							// wins, so the order of these checks decides which branch a path lands
							// in. Keep longer or more specific paths in mind when adding new ones.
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
									isManagedByVCloud = managedByInfo.getExtensionKey().contains("vCloud");
								}
							}

							else if (vmPropSet.get(i).getName().contains("runtime.host")) {
								ManagedObjectReference hostMor = (ManagedObjectReference) vmPropSet.get(i).getVal();
								if (hostMor != null) {
									List<ObjectContent> objCObjectContents = vmPropManager.getObjectProperties(null, hostMor,
											new String[] { "name" });
									if (objCObjectContents != null && objCObjectContents.size() > 0) {
										List<DynamicProperty> vmPropSet1 = objCObjectContents.get(0).getPropSet();
										if (vmPropSet1 != null && vmPropSet1.get(0).getName().contains("name")) {
											vmEsxHost = (String) vmPropSet1.get(0).getVal();

											if (vmEsxHost != null) {
												if (!cpuCountMap.containsKey(vmEsxHost)) {
													// Socket counts and license checks are cached per
													// ESX host name, so each host is queried only once
													// per call, however many VMs it runs.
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
								// Only the first recognised key in the extra config takes effect,
								// because the scan stops at the first match.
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
								// Once a VM is marked as the backup appliance, the remaining
								// properties of that VM are not read.
								break;
							}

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
									// Resource pool names are fetched one VM at a time, which
									// means an extra server call for each VM.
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
									// Only Ethernet cards are kept. The network name is set only
									// when the backing is device-based, so other backings leave it
									// unset.
									VirtualHardware obj = (VirtualHardware) vmPropSet.get(i).getVal();
									if (obj != null) {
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
										// IP addresses from every guest NIC are merged into one
										// list for the VM.
										for (GuestNicInfo info : nicInfos.getGuestNicInfo()) {
											if (info.getIpAddress() != null) {
												ipAddresses.addAll(info.getIpAddress());
											}
										}
									}
								}
							}

						}

						// Skipped appliance VMs are subtracted from the total, so the host's total
						// VM count excludes them.
						if (isSkipHBBU_AppVM) {
							totalVMCount--;
							continue;
						}

						// The OS name reported by the guest is preferred over the configured one
						// when it is present and non-empty.
						if (vmGuestOS_Real != null && !vmGuestOS_Real.isEmpty()) {
							vmGuestOS = vmGuestOS_Real;
						}
						// A VM is reported only when its instance UUID, name and guest OS are all
						// known.
						if (vmInstanceUUID != null && vmName != null && vmGuestOS != null) {
							vminf = new VM_Info();
							vminf.setVMName(vmName);
							vminf.setvmInstanceUUID(vmInstanceUUID);
							vminf.setvmGuestOS(vmGuestOS);
							vminf.setVCM(isVCM);
							vminf.setIVM(isIVM);
							vminf.setManagedByVCloud(isManagedByVCloud);

							// A VM with no known host gets an empty host name and no socket count
							// or license value.
							if (vmEsxHost != null) {
								vminf.setvmEsxHost(vmEsxHost);
								vminf.setCpuSocketCount(cpuCountMap.get(vmEsxHost));
								vminf.setEssentialLicense(licenseMap.get(vmEsxHost));
							} else {
								vminf.setvmEsxHost("");
							}

							if (powerState != null) {
								// Any power state other than "poweredOn", including suspended, is
								// reported as off.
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

							// These values live outside the per-VM loop. They are cleared here so
							// the next VM does not inherit them. This only happens when a VM_Info
							// was built.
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

							// In edge mode a VM is listed only if its guest OS contains
							// "Microsoft", its hardware version is non-empty and not "vmx-04", and
							// its connection state is known and not orphaned.
							if (forEdge && (vminf.getvmGuestOS()).contains("Microsoft") && (vminf.getVmVersion().length() > 0)
									&& (vminf.getVmVersion().contentEquals("vmx-04") == false)) {
								if (vmConnectionState != null
										&& !vmConnectionState.value().equalsIgnoreCase("orphaned")) {
									vminf.setConnectionState(VMStateUtil.convertVMState2Int(vmConnectionState.value()));
									result.add(vminf);
									windowsVM++;
								}
							}

							// Outside edge mode every VM with a known, non-orphaned connection
							// state is listed. Only Windows guests add to the Windows count.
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

							// This counter is raised for every built VM whose guest OS lacks
							// "Microsoft", whether or not it was added to the result.
							if (!vminf.getvmGuestOS().contains("Microsoft")) {
								nonWindowsVM++;
							}

							// This counts vmx-04 VMs even though the edge filter above keeps them
							// out of the result.
							if ((forEdge) && ((vminf.getVmVersion()).contains("vmx-04"))) {
								hwIncompatable++;
							}
							vminf.setIpAddresses(ipAddresses);
						}
					}
				}

				// The counters are written back to the host node as a side effect of browsing.
				host.setiNoncompatableHW(hwIncompatable);
				host.setiNonWindows(nonWindowsVM);
				host.setiTotalVMCount(totalVMCount);
				host.setiWindows(windowsVM);
			} else {
				log.error("Returning null vminfo");
			}
			return result;
		}
	}
}
