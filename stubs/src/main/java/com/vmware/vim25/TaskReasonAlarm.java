// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class TaskReasonAlarm extends TaskReason {
	protected String alarmName;
	protected String entityName;

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String value) {
		this.alarmName = value;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String value) {
		this.entityName = value;
	}
}
