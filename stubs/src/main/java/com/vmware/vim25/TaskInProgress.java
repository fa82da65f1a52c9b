// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class TaskInProgress extends MethodFault {
	protected ManagedObjectReference task;

	public ManagedObjectReference getTask() {
		return task;
	}

	public void setTask(ManagedObjectReference value) {
		this.task = value;
	}
}
