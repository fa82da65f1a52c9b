// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Only a setter here; the library Tag also has getKey.
 */
public class Tag extends DynamicData {
	protected String key;

	public void setKey(String value) {
		this.key = value;
	}
}
