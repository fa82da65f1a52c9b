// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec extends DynamicData {
	protected List<String> pathSet;
	protected Boolean all;
	protected String type;

	public List<String> getPathSet() {
		if (pathSet == null) {
			pathSet = new ArrayList<String>();
		}
		return pathSet;
	}

	public Boolean getAll() {
		return all;
	}

	public void setAll(Boolean value) {
		this.all = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}
}
