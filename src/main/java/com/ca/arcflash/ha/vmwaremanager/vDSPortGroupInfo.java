/*
 * Holds a distributed port group's name and key; it is the element type of the list passed to
 * enumeratevDSPortGroupInfo.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class vDSPortGroupInfo {
	private String vDSPortGroupName;
	private String vDSPortGroupKey;

	public String getvDSPortGroupName() {
		return vDSPortGroupName;
	}

	public void setvDSPortGroupName(String vDSPortGroupName) {
		this.vDSPortGroupName = vDSPortGroupName;
	}

	public String getvDSPortGroupKey() {
		return vDSPortGroupKey;
	}

	public void setvDSPortGroupKey(String vDSPortGroupKey) {
		this.vDSPortGroupKey = vDSPortGroupKey;
	}
}
