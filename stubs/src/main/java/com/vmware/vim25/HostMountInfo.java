// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostMountInfo extends DynamicData {
	protected String accessMode;
	protected String path;
	protected Boolean mounted;

	public String getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(String value) {
		this.accessMode = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public Boolean isMounted() {
		return mounted;
	}

	public void setMounted(Boolean value) {
		this.mounted = value;
	}
}
