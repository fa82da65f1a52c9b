/*
 * Holds the single list that JAXB writes to and reads from the network config file; saveFile fills
 * it and loadFile reads it back.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.util.List;

public class VMNetworkConfigInfoXML {
	private List<VMNetworkConfigInfo> vmNetworkConfigInfoList;

	public List<VMNetworkConfigInfo> getVmNetworkConfigInfoList() {
		return vmNetworkConfigInfoList;
	}

	public void setVmNetworkConfigInfoList(
			List<VMNetworkConfigInfo> vmNetworkConfigInfoList) {
		this.vmNetworkConfigInfoList = vmNetworkConfigInfoList;
	}
}
