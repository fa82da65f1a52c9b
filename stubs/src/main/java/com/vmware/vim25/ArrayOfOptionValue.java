// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfOptionValue extends DynamicData {
	protected List<OptionValue> optionValue;

	public List<OptionValue> getOptionValue() {
		if (optionValue == null) {
			optionValue = new ArrayList<OptionValue>();
		}
		return optionValue;
	}
}
