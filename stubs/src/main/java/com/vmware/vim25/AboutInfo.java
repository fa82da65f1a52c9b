// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Carries only five of the library's AboutInfo properties; the real class also has name, vendor,
 * osType and more.
 */
public class AboutInfo extends DynamicData {
	protected String apiVersion;
	protected String fullName;
	protected String version;
	protected String build;
	protected String apiType;

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String value) {
		this.apiVersion = value;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String value) {
		this.fullName = value;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String value) {
		this.build = value;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String value) {
		this.apiType = value;
	}
}
