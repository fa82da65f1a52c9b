/*
 * Holds a distributed switch's name and uuid; the list passed to enumeratevDSSwitchInfo holds
 * these.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class vDSSwitchInfo {
	private String vDSSwitchName;
	private String vDSSwitchUUID;

	public String getvDSSwitchName() {
		return vDSSwitchName;
	}

	public void setvDSSwitchName(String vDSSwitchName) {
		this.vDSSwitchName = vDSSwitchName;
	}

	public String getvDSSwitchUUID() {
		return vDSSwitchUUID;
	}

	public void setvDSSwitchUUID(String vDSSwitchUUID) {
		this.vDSSwitchUUID = vDSSwitchUUID;
	}
}
