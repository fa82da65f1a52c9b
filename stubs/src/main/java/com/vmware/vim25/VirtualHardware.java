// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware extends DynamicData {
	protected List<VirtualDevice> device;
	protected int memoryMB;
	protected int numCPU;
	protected Integer numCoresPerSocket;

	public List<VirtualDevice> getDevice() {
		if (device == null) {
			device = new ArrayList<VirtualDevice>();
		}
		return device;
	}

	public int getMemoryMB() {
		return memoryMB;
	}

	public void setMemoryMB(int value) {
		this.memoryMB = value;
	}

	public int getNumCPU() {
		return numCPU;
	}

	public void setNumCPU(int value) {
		this.numCPU = value;
	}

	public Integer getNumCoresPerSocket() {
		return numCoresPerSocket;
	}

	public void setNumCoresPerSocket(Integer value) {
		this.numCoresPerSocket = value;
	}
}
