// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Carries only some of the public class's fields; channelNumber, for one, is absent here.
 */
public class HostPlugStoreTopologyPath extends DynamicData {
	protected String adapter;
	protected String device;
	protected Integer lunNumber;
	protected Integer targetNumber;

	public String getAdapter() {
		return adapter;
	}

	public void setAdapter(String value) {
		this.adapter = value;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String value) {
		this.device = value;
	}

	public Integer getLunNumber() {
		return lunNumber;
	}

	public void setLunNumber(Integer value) {
		this.lunNumber = value;
	}

	public Integer getTargetNumber() {
		return targetNumber;
	}

	public void setTargetNumber(Integer value) {
		this.targetNumber = value;
	}
}
