/*
 * Declares inventory queries against one server; all but getESXNodeList and
 * getVmwareTreeRootEntity take an ESXNode for the host, and each declares Exception.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Browsing the inventory of a vCenter or ESX server: hosts, VMs, resource pools, datastores and
 * networks. Vim25BrowseManager implements it.
 */
public interface VMwareBrowseManager {
	ArrayList<ESXNode> getESXNodeList() throws Exception;

	ArrayList<String> getESXHostDataStoreList(ESXNode host) throws Exception;

	int getDataStoreBlockSize(ESXNode host, String dataStoreName) throws Exception;

	ArrayList<VirtualNetworkInfo> getVirtualNetworkList(ESXNode host) throws Exception;

	ArrayList<VM_Info> getVMNames(ESXNode host,boolean getAll) throws Exception;

	ArrayList<ResPool_Info> getresPools(ESXNode host) throws Exception;

	VMwareStorage[] getVMwareStorages(ESXNode host, String[] storageNames) throws Exception;

	VMwareStorage[] getVMwareStoragesPerVM(ESXNode host, String vmuuid, String vmname) throws Exception;

	void delCTKFileForVM(ESXNode host, String vmuuid, String vmname) throws Exception;

	ArrayList<VM_Info> BrowseVMs(ESXNode host, boolean getAll, boolean forEdge) throws Exception;

	/**
	 * Works from a given tree node, whose children list holds the next level down; recursive,
	 * cpuMap and licenseMap come from the caller, and the result is again a tree node.
	 */
	VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(VMwareInfrastructureEntityInfo current, boolean recursive, HashMap<String , Integer> cpuMap, HashMap<String , Boolean> licenseMap) throws Exception;
}
