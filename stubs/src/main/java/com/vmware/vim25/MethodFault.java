// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class MethodFault extends DynamicData {
	protected LocalizedMethodFault faultCause;
	protected List<LocalizableMessage> faultMessage;

	public LocalizedMethodFault getFaultCause() {
		return faultCause;
	}

	public void setFaultCause(LocalizedMethodFault value) {
		this.faultCause = value;
	}

	public List<LocalizableMessage> getFaultMessage() {
		if (faultMessage == null) {
			faultMessage = new ArrayList<LocalizableMessage>();
		}
		return faultMessage;
	}
}
