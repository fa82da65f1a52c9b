/*
 * Holds one inventory tree node as a mutable bean; nodes link downward through the children list
 * and upward through parent, and nothing here keeps the two directions in step.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.ArrayList;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A node of the inventory tree: a folder, datacenter, cluster, host, pool or VM, with its children.
 */
public class VMwareInfrastructureEntityInfo {
	private String name;
	private String type;
	private ManagedObjectReference mor;
	private VMwareInfrastructureEntityInfo parent;
	private VM_Info vmInfo;
	/**
	 * Starts empty and never null; getChildren hands out this live list, so changes made through
	 * it alter the node.
	 */
	private ArrayList<VMwareInfrastructureEntityInfo> children = new ArrayList<VMwareInfrastructureEntityInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ManagedObjectReference getMor() {
		return mor;
	}

	public void setMor(ManagedObjectReference mor) {
		this.mor = mor;
	}

	public VMwareInfrastructureEntityInfo getParent() {
		return parent;
	}

	public void setParent(VMwareInfrastructureEntityInfo parent) {
		this.parent = parent;
	}

	public VM_Info getVmInfo() {
		return vmInfo;
	}

	public void setVmInfo(VM_Info vmInfo) {
		this.vmInfo = vmInfo;
	}

	public ArrayList<VMwareInfrastructureEntityInfo> getChildren() {
		return children;
	}

	/**
	 * Only appends; the child's parent stays as it was, so callers set it separately with
	 * setParent.
	 */
	public void AddChildren(VMwareInfrastructureEntityInfo child) {
		children.add(child);
	}
}
