/*
 * Mutable record of one host, filled through setters with no checks. The counters start at 0 and
 * skipNode at false, so a node never filled in reads as an unskipped host with no VMs.
 */
package com.ca.arcflash.ha.vmwaremanager;

/**
 * One ESX host as the browse calls see it. dataCenter holds the datacenter's managed object id
 * (such as "datacenter-2"); dcDisplayName holds its name. Empty names are the literal "".
 */
public class ESXNode {
	private String esxName;
	private String esxMoID;
	/**
	 * Example prints dcDisplayName, not this id.
	 */
	private String dataCenter;
	private String dcDisplayName;
	/**
	 * Example calls isEmpty() on this with no null check to leave out the cluster part, so a host
	 * outside any cluster needs "" here rather than null.
	 */
	private String clusterName;
	private String connectionState;
	/**
	 * The four counters are set independently; nothing here keeps iWindows plus iNonWindows equal
	 * to iTotalVMCount.
	 */
	private int iTotalVMCount;
	private int iWindows;
	private int iNonWindows;
	private int iNoncompatableHW;
	private boolean skipNode;

	public String getEsxName() {
		return esxName;
	}

	public void setEsxName(String esxName) {
		this.esxName = esxName;
	}

	public String getEsxMoID() {
		return esxMoID;
	}

	public void setEsxMoID(String esxMoID) {
		this.esxMoID = esxMoID;
	}

	public String getDataCenter() {
		return dataCenter;
	}

	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	public String getDcDisplayName() {
		return dcDisplayName;
	}

	public void setDcDisplayName(String dcDisplayName) {
		this.dcDisplayName = dcDisplayName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}

	public int getiTotalVMCount() {
		return iTotalVMCount;
	}

	public void setiTotalVMCount(int iTotalVMCount) {
		this.iTotalVMCount = iTotalVMCount;
	}

	public int getiWindows() {
		return iWindows;
	}

	public void setiWindows(int iWindows) {
		this.iWindows = iWindows;
	}

	public int getiNonWindows() {
		return iNonWindows;
	}

	public void setiNonWindows(int iNonWindows) {
		this.iNonWindows = iNonWindows;
	}

	public int getiNoncompatableHW() {
		return iNoncompatableHW;
	}

	public void setiNoncompatableHW(int iNoncompatableHW) {
		this.iNoncompatableHW = iNoncompatableHW;
	}

	public boolean isSkipNode() {
		return skipNode;
	}

	public void setSkipNode(boolean skipNode) {
		this.skipNode = skipNode;
	}
}
