// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class NasDatastoreInfo extends DatastoreInfo {
	protected HostNasVolume nas;

	public HostNasVolume getNas() {
		return nas;
	}

	public void setNas(HostNasVolume value) {
		this.nas = value;
	}
}
