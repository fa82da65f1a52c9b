// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostDnsConfig extends DynamicData {
	protected String domainName;
	protected String hostName;

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String value) {
		this.domainName = value;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String value) {
		this.hostName = value;
	}
}
