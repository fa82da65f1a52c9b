// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only part of the library class: properties such as annotation, template and
 * changeVersion are absent, so callers reading them do not compile against this stub.
 */
public class VirtualMachineConfigInfo extends DynamicData {
	protected List<OptionValue> extraConfig;
	protected VirtualMachineFileInfo files;
	protected String guestFullName;
	protected String guestId;
	protected VirtualHardware hardware;
	protected String instanceUuid;
	protected String name;
	protected String uuid;
	protected String version;
	protected Boolean changeTrackingEnabled;
	protected String firmware;
	protected ManagedByInfo managedBy;
	protected VirtualMachineBootOptions bootOptions;
	protected List<HostCpuIdInfo> cpuFeatureMask;

	public List<OptionValue> getExtraConfig() {
		if (extraConfig == null) {
			extraConfig = new ArrayList<OptionValue>();
		}
		return extraConfig;
	}

	public VirtualMachineFileInfo getFiles() {
		return files;
	}

	public void setFiles(VirtualMachineFileInfo value) {
		this.files = value;
	}

	public String getGuestFullName() {
		return guestFullName;
	}

	public void setGuestFullName(String value) {
		this.guestFullName = value;
	}

	public String getGuestId() {
		return guestId;
	}

	public void setGuestId(String value) {
		this.guestId = value;
	}

	public VirtualHardware getHardware() {
		return hardware;
	}

	public void setHardware(VirtualHardware value) {
		this.hardware = value;
	}

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String value) {
		this.instanceUuid = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String value) {
		this.uuid = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public Boolean getChangeTrackingEnabled() {
		return changeTrackingEnabled;
	}

	public void setChangeTrackingEnabled(Boolean value) {
		this.changeTrackingEnabled = value;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String value) {
		this.firmware = value;
	}

	public ManagedByInfo getManagedBy() {
		return managedBy;
	}

	public void setManagedBy(ManagedByInfo value) {
		this.managedBy = value;
	}

	public VirtualMachineBootOptions getBootOptions() {
		return bootOptions;
	}

	public void setBootOptions(VirtualMachineBootOptions value) {
		this.bootOptions = value;
	}

	public List<HostCpuIdInfo> getCpuFeatureMask() {
		if (cpuFeatureMask == null) {
			cpuFeatureMask = new ArrayList<HostCpuIdInfo>();
		}
		return cpuFeatureMask;
	}
}
