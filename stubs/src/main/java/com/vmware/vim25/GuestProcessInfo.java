// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class GuestProcessInfo extends DynamicData {
	protected XMLGregorianCalendar endTime;

	public XMLGregorianCalendar getEndTime() {
		return endTime;
	}

	public void setEndTime(XMLGregorianCalendar value) {
		this.endTime = value;
	}
}
