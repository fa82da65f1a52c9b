// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec extends DynamicData {
	protected List<SelectionSpec> selectSet;
	protected ManagedObjectReference obj;
	protected Boolean skip;

	public List<SelectionSpec> getSelectSet() {
		if (selectSet == null) {
			selectSet = new ArrayList<SelectionSpec>();
		}
		return selectSet;
	}

	public ManagedObjectReference getObj() {
		return obj;
	}

	public void setObj(ManagedObjectReference value) {
		this.obj = value;
	}

	public Boolean getSkip() {
		return skip;
	}

	public void setSkip(Boolean value) {
		this.skip = value;
	}
}
