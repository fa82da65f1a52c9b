// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class UpdateSet extends DynamicData {
	protected List<PropertyFilterUpdate> filterSet;
	protected String version;

	public List<PropertyFilterUpdate> getFilterSet() {
		if (filterSet == null) {
			filterSet = new ArrayList<PropertyFilterUpdate>();
		}
		return filterSet;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String value) {
		this.version = value;
	}
}
