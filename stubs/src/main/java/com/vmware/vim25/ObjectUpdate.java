// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the missingSet list that the public class carries.
 */
public class ObjectUpdate extends DynamicData {
	protected List<PropertyChange> changeSet;
	protected ObjectUpdateKind kind;
	protected ManagedObjectReference obj;

	public List<PropertyChange> getChangeSet() {
		if (changeSet == null) {
			changeSet = new ArrayList<PropertyChange>();
		}
		return changeSet;
	}

	public ObjectUpdateKind getKind() {
		return kind;
	}

	public void setKind(ObjectUpdateKind value) {
		this.kind = value;
	}

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference value) {
		this.obj = value;
	}
}
