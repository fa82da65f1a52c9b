/*
 * Holds one standard network's name; the setter stores any value, null included, without checks.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class StandardNetworkInfo {
	private String networkName;

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}
}
