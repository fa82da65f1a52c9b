// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDatastoreHostMount extends DynamicData {
	protected List<DatastoreHostMount> datastoreHostMount;

	public List<DatastoreHostMount> getDatastoreHostMount() {
		if (datastoreHostMount == null) {
			datastoreHostMount = new ArrayList<DatastoreHostMount>();
		}
		return datastoreHostMount;
	}
}
