// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference extends DynamicData {
	protected List<ManagedObjectReference> managedObjectReference;

	public List<ManagedObjectReference> getManagedObjectReference() {
		if (managedObjectReference == null) {
			managedObjectReference = new ArrayList<ManagedObjectReference>();
		}
		return managedObjectReference;
	}
}
