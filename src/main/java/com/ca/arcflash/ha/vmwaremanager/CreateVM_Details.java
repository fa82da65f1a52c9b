package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.ManagedObjectReference;

/**
 * Result of creating a VM: the new VM's reference, or none and the error text.
 */
public class CreateVM_Details {
	private ManagedObjectReference moref;
	private String errorString;

	/**
	 * This is null when creation failed, and errorString then carries the reason, so check it
	 * before use.
	 */
	public ManagedObjectReference getMoref() {
		return moref;
	}

	public void setMoref(ManagedObjectReference moref) {
		this.moref = moref;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
}
