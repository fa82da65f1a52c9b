// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class GuestFileAttributes extends DynamicData {
	protected XMLGregorianCalendar accessTime;
	protected XMLGregorianCalendar modificationTime;
	protected String symlinkTarget;

	public XMLGregorianCalendar getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(XMLGregorianCalendar value) {
		this.accessTime = value;
	}

	public XMLGregorianCalendar getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(XMLGregorianCalendar value) {
		this.modificationTime = value;
	}

	public String getSymlinkTarget() {
		return symlinkTarget;
	}

	public void setSymlinkTarget(String value) {
		this.symlinkTarget = value;
	}
}
