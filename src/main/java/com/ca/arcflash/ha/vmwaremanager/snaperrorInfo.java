/*
 * Carries an error code, its text and a snapshot URL as a mutable bean; errorCode reads 0 until
 * set.
 */
package com.ca.arcflash.ha.vmwaremanager;

public class snaperrorInfo {
	private int errorCode;
	private String errorString;
	private String snapURL;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getSnapURL() {
		return snapURL;
	}

	public void setSnapURL(String snapURL) {
		this.snapURL = snapURL;
	}
}
