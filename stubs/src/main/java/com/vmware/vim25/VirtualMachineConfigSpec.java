// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineConfigSpec extends DynamicData {
	protected String instanceUuid;
	protected Integer numCPUs;
	protected Long memoryMB;
	protected Boolean changeTrackingEnabled;
	protected VirtualMachineBootOptions bootOptions;
	protected List<VirtualDeviceConfigSpec> deviceChange;
	protected List<OptionValue> extraConfig;

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String value) {
		this.instanceUuid = value;
	}

	public Integer getNumCPUs() {
		return numCPUs;
	}

	public void setNumCPUs(Integer value) {
		this.numCPUs = value;
	}

	public Long getMemoryMB() {
		return memoryMB;
	}

	public void setMemoryMB(Long value) {
		this.memoryMB = value;
	}

	public Boolean getChangeTrackingEnabled() {
		return changeTrackingEnabled;
	}

	public void setChangeTrackingEnabled(Boolean value) {
		this.changeTrackingEnabled = value;
	}

	public VirtualMachineBootOptions getBootOptions() {
		return bootOptions;
	}

	public void setBootOptions(VirtualMachineBootOptions value) {
		this.bootOptions = value;
	}

	public List<VirtualDeviceConfigSpec> getDeviceChange() {
		if (deviceChange == null) {
			deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
		}
		return deviceChange;
	}

	public List<OptionValue> getExtraConfig() {
		if (extraConfig == null) {
			extraConfig = new ArrayList<OptionValue>();
		}
		return extraConfig;
	}
}
