// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Lacks some fields of the public class, such as properties, which this type does not carry.
 */
public class LicenseAssignmentManagerLicenseAssignment extends DynamicData {
	protected LicenseManagerLicenseInfo assignedLicense;
	protected String entityDisplayName;
	protected String entityId;

	public LicenseManagerLicenseInfo getAssignedLicense() {
		return assignedLicense;
	}

	public void setAssignedLicense(LicenseManagerLicenseInfo value) {
		this.assignedLicense = value;
	}

	public String getEntityDisplayName() {
		return entityDisplayName;
	}

	public void setEntityDisplayName(String value) {
		this.entityDisplayName = value;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String value) {
		this.entityId = value;
	}
}
