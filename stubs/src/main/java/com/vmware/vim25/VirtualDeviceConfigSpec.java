// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualDeviceConfigSpec extends DynamicData {
	protected VirtualDeviceConfigSpecOperation operation;
	protected VirtualDeviceConfigSpecFileOperation fileOperation;
	protected VirtualDevice device;

	public VirtualDeviceConfigSpecOperation getOperation() {
		return operation;
	}

	public void setOperation(VirtualDeviceConfigSpecOperation value) {
		this.operation = value;
	}

	public VirtualDeviceConfigSpecFileOperation getFileOperation() {
		return fileOperation;
	}

	public void setFileOperation(VirtualDeviceConfigSpecFileOperation value) {
		this.fileOperation = value;
	}

	public VirtualDevice getDevice() {
		return device;
	}

	public void setDevice(VirtualDevice value) {
		this.device = value;
	}
}
