// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TraversalSpec extends SelectionSpec {
	protected List<SelectionSpec> selectSet;
	protected String path;
	protected Boolean skip;
	protected String type;

	public List<SelectionSpec> getSelectSet() {
		if (selectSet == null) {
			selectSet = new ArrayList<SelectionSpec>();
		}
		return selectSet;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	/**
	 * Named getSkip here; the library names it isSkip.
	 */
	public Boolean getSkip() {
		return skip;
	}

	public void setSkip(Boolean value) {
		this.skip = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}
}
