// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only part of the library class: properties such as annotation, changeVersion and
 * cpuAllocation are absent, so a spec cannot set them against this stub.
 */
public class VirtualMachineConfigSpec extends DynamicData {
	protected String instanceUuid;
	protected Integer numCPUs;
	protected Long memoryMB;
	protected Boolean changeTrackingEnabled;
	protected VirtualMachineBootOptions bootOptions;
	protected List<VirtualDeviceConfigSpec> deviceChange;
	protected List<OptionValue> extraConfig;
	protected String name;
	protected String version;
	protected String guestId;
	protected String uuid;
	protected VirtualMachineFileInfo files;
	protected Integer numCoresPerSocket;
	protected String firmware;
	protected List<VirtualMachineCpuIdInfoSpec> cpuFeatureMask;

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

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public String getGuestId() {
		return guestId;
	}

	public void setGuestId(String value) {
		this.guestId = value;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}

	public VirtualMachineFileInfo getFiles() {
		return files;
	}

	public void setFiles(VirtualMachineFileInfo value) {
		this.files = value;
	}

	public Integer getNumCoresPerSocket() {
		return numCoresPerSocket;
	}

	public void setNumCoresPerSocket(Integer value) {
		this.numCoresPerSocket = value;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String value) {
		this.firmware = value;
	}

	public List<VirtualMachineCpuIdInfoSpec> getCpuFeatureMask() {
		if (cpuFeatureMask == null) {
			cpuFeatureMask = new ArrayList<VirtualMachineCpuIdInfoSpec>();
		}
		return cpuFeatureMask;
	}
}
