package com.ca.arcflash.ha.vmwaremanager;

/**
 * Details of one datastore: its name, type and uuid, the disk and LUN behind a VMFS datastore,
 * and the server behind an NFS or iSCSI one. dataStoreName and isExternalStorage are read as
 * fields.
 */
public class DatastoreConfig {
	/**
	 * These fields are package-private because they are read as fields, so keep their names and
	 * access when changing them.
	 */
	String dataStoreName;
	boolean isExternalStorage;
	private String dsType;
	private String dsGUID;
	private String diskName;
	/**
	 * This starts as "" rather than null, so reading it before it is set gives "".
	 */
	private String vendorName = "";
	/**
	 * This is 0 until set, and 0 is also a valid LUN, so it does not mark a missing value.
	 */
	private int lunNumber;
	private String srvAddress;
	private String wwnID;

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public boolean isExternalStorage() {
		return isExternalStorage;
	}

	public void setExternalStorage(boolean isExternalStorage) {
		this.isExternalStorage = isExternalStorage;
	}

	public String getDsType() {
		return dsType;
	}

	public void setDsType(String dsType) {
		this.dsType = dsType;
	}

	/**
	 * Any type that contains "NFS" (NFS, NFS41) is an NFS datastore.
	 */
	public boolean isNFS() {
		// A null type is not NFS. Case is ignored, so "nfs41" matches as well.
		return dsType != null && dsType.toUpperCase().contains("NFS");
	}

	public String getDsGUID() {
		return dsGUID;
	}

	public void setDsGUID(String dsGUID) {
		this.dsGUID = dsGUID;
	}

	public String getDiskName() {
		return diskName;
	}

	public void setDiskName(String diskName) {
		this.diskName = diskName;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public int getLunNumber() {
		return lunNumber;
	}

	public void setLunNumber(int lunNumber) {
		this.lunNumber = lunNumber;
	}

	public String getSrvAddress() {
		return srvAddress;
	}

	public void setSrvAddress(String srvAddress) {
		this.srvAddress = srvAddress;
	}

	public String getWwnID() {
		return wwnID;
	}

	public void setWwnID(String wwnID) {
		this.wwnID = wwnID;
	}
}
