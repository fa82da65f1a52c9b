// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class HostNasVolume extends HostFileSystemVolume {
	protected String remoteHost;
	protected String remotePath;

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String value) {
		this.remoteHost = value;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String value) {
		this.remotePath = value;
	}
}
