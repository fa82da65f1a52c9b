/*
 * Holds a host name and a domain name as two independent strings, both null until set; nothing
 * joins or checks them.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class ESXDNSConfig {
	private String hostName;
	private String domainName;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
