// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Holds only some of the public class's fields; powerState and bootTime, for example, are absent
 * here.
 */
public class HostRuntimeInfo extends DynamicData {
	protected HostSystemConnectionState connectionState;
	protected HostVFlashManagerVFlashResourceRunTimeInfo vFlashResourceRuntimeInfo;
	protected Boolean inMaintenanceMode;

	public HostSystemConnectionState getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(HostSystemConnectionState value) {
		this.connectionState = value;
	}

	public HostVFlashManagerVFlashResourceRunTimeInfo getVFlashResourceRuntimeInfo() {
		return vFlashResourceRuntimeInfo;
	}

	public void setVFlashResourceRuntimeInfo(HostVFlashManagerVFlashResourceRunTimeInfo value) {
		this.vFlashResourceRuntimeInfo = value;
	}

	public Boolean getInMaintenanceMode() {
		return inMaintenanceMode;
	}

	public void setInMaintenanceMode(Boolean value) {
		this.inMaintenanceMode = value;
	}
}
