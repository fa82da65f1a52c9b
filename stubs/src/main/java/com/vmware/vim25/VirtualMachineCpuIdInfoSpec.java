// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class VirtualMachineCpuIdInfoSpec extends DynamicData {
	protected HostCpuIdInfo info;
	protected ArrayUpdateOperation operation;

	public HostCpuIdInfo getInfo() {
		return info;
	}

	public void setInfo(HostCpuIdInfo value) {
		this.info = value;
	}

	public ArrayUpdateOperation getOperation() {
		return operation;
	}

	public void setOperation(ArrayUpdateOperation value) {
		this.operation = value;
	}
}
