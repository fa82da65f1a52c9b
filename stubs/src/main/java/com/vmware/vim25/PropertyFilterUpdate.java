// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterUpdate extends DynamicData {
	protected List<ObjectUpdate> objectSet;
	protected ManagedObjectReference filter;

	public List<ObjectUpdate> getObjectSet() {
		if (objectSet == null) {
			objectSet = new ArrayList<ObjectUpdate>();
		}
		return objectSet;
	}

	public ManagedObjectReference getFilter() {
		return filter;
	}

	public void setFilter(ManagedObjectReference value) {
		this.filter = value;
	}
}
