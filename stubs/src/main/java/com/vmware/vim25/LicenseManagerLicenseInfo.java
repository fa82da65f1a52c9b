// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only some of the public class's fields; total and used, for example, are absent here.
 */
public class LicenseManagerLicenseInfo extends DynamicData {
	protected String name;
	protected List<KeyAnyValue> properties;
	protected String licenseKey;
	protected String editionKey;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public List<KeyAnyValue> getProperties() {
		if (properties == null) {
			properties = new ArrayList<KeyAnyValue>();
		}
		return properties;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String value) {
		this.licenseKey = value;
	}

	public String getEditionKey() {
		return editionKey;
	}

	public void setEditionKey(String value) {
		this.editionKey = value;
	}
}
