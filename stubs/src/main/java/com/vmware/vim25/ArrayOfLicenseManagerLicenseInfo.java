// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfLicenseManagerLicenseInfo extends DynamicData {
	protected List<LicenseManagerLicenseInfo> licenseManagerLicenseInfo;

	public List<LicenseManagerLicenseInfo> getLicenseManagerLicenseInfo() {
		if (licenseManagerLicenseInfo == null) {
			licenseManagerLicenseInfo = new ArrayList<LicenseManagerLicenseInfo>();
		}
		return licenseManagerLicenseInfo;
	}
}
