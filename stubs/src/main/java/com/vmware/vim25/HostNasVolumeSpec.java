// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Holds only some of the public vim25 class's fields; fields such as securityType are absent here,
 * so callers cannot set them.
 */
public class HostNasVolumeSpec extends DynamicData {
	protected String accessMode;
	protected String type;
	protected String remoteHost;
	protected String remotePath;
	protected String userName;
	protected String password;
	protected String localPath;

	public String getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(String value) {
		this.accessMode = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String value) {
		this.localPath = value;
	}
}
