// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostConfigInfo extends DynamicData {
	protected HostFileSystemVolumeInfo fileSystemVolume;
	protected HostStorageDeviceInfo storageDevice;

	public HostFileSystemVolumeInfo getFileSystemVolume() {
		return fileSystemVolume;
	}

	public void setFileSystemVolume(HostFileSystemVolumeInfo value) {
		this.fileSystemVolume = value;
	}

	public HostStorageDeviceInfo getStorageDevice() {
		return storageDevice;
	}

	public void setStorageDevice(HostStorageDeviceInfo value) {
		this.storageDevice = value;
	}
}
