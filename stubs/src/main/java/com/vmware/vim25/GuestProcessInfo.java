// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The library class also has an owner property for the process's user, which this stub does not
 * carry.
 */
public class GuestProcessInfo extends DynamicData {
	protected XMLGregorianCalendar endTime;
	protected long pid;
	protected String name;
	protected String cmdLine;
	protected XMLGregorianCalendar startTime;
	protected Integer exitCode;

	public XMLGregorianCalendar getEndTime() {
		return endTime;
	}

	public void setEndTime(XMLGregorianCalendar value) {
		this.endTime = value;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long value) {
		this.pid = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getCmdLine() {
		return cmdLine;
	}

	public void setCmdLine(String value) {
		this.cmdLine = value;
	}

	public XMLGregorianCalendar getStartTime() {
		return startTime;
	}

	public void setStartTime(XMLGregorianCalendar value) {
		this.startTime = value;
	}

	public Integer getExitCode() {
		return exitCode;
	}

	public void setExitCode(Integer value) {
		this.exitCode = value;
	}
}
