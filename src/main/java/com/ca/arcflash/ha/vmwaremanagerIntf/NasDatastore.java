/*
 * Carries the settings for one NAS mount as a mutable bean: each setter stores its argument
 * unchanged and checks nothing, so nulls and any int codes pass straight through to whatever reads
 * them.
 */
package com.ca.arcflash.ha.vmwaremanagerIntf;

/**
 * A NAS datastore to mount: type 1 is a CIFS share, any other NFS; accessMode 0 is read-only,
 * any other read-write.
 */
public class NasDatastore {
	private String dataStoreName;
	private String remoteHost;
	private String remotePath;
	private String username;
	private String password;
	/**
	 * Left unset, this stays 0, so a new object describes an NFS share.
	 */
	private int type;
	/**
	 * Left unset, this stays 0, so a new object asks for read-only access.
	 */
	private int accessMode;

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}
}
