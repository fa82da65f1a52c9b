// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class Description extends DynamicData {
	protected String label;
	protected String summary;

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String value) {
		this.summary = value;
	}
}
