// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostListSummary extends DynamicData {
	protected HostListSummaryConfigSummary config;

	public HostListSummaryConfigSummary getConfig() {
		return config;
	}

	public void setConfig(HostListSummaryConfigSummary value) {
		this.config = value;
	}
}
