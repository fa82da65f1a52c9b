// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Unlike the vim25 TaskInfo, this stub has no task property, so the reference to the task itself
 * can't be read back from a TaskInfo here.
 */
public class TaskInfo extends DynamicData {
	protected String changeTag;
	protected XMLGregorianCalendar completeTime;
	protected LocalizableMessage description;
	protected String descriptionId;
	protected ManagedObjectReference entity;
	protected String entityName;
	protected LocalizedMethodFault error;
	protected Integer eventChainId;
	protected String key;
	protected List<ManagedObjectReference> locked;
	protected String name;
	protected Integer parentTaskKey;
	protected Integer progress;
	protected XMLGregorianCalendar queueTime;
	protected TaskReason reason;
	protected String rootTaskKey;
	protected XMLGregorianCalendar startTime;
	protected TaskInfoState state;
	protected boolean cancelable;
	protected boolean cancelled;
	protected Object result;

	public String getChangeTag() {
		return changeTag;
	}

	public void setChangeTag(String value) {
		this.changeTag = value;
	}

	public XMLGregorianCalendar getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(XMLGregorianCalendar value) {
		this.completeTime = value;
	}

	public LocalizableMessage getDescription() {
		return description;
	}

	public void setDescription(LocalizableMessage value) {
		this.description = value;
	}

	public String getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(String value) {
		this.descriptionId = value;
	}

	public ManagedObjectReference getEntity() {
		return entity;
	}

	public void setEntity(ManagedObjectReference value) {
		this.entity = value;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String value) {
		this.entityName = value;
	}

	public LocalizedMethodFault getError() {
		return error;
	}

	public void setError(LocalizedMethodFault value) {
		this.error = value;
	}

	public Integer getEventChainId() {
		return eventChainId;
	}

	public void setEventChainId(Integer value) {
		this.eventChainId = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public List<ManagedObjectReference> getLocked() {
		if (locked == null) {
			locked = new ArrayList<ManagedObjectReference>();
		}
		return locked;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public Integer getParentTaskKey() {
		return parentTaskKey;
	}

	public void setParentTaskKey(Integer value) {
		this.parentTaskKey = value;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer value) {
		this.progress = value;
	}

	public XMLGregorianCalendar getQueueTime() {
		return queueTime;
	}

	public void setQueueTime(XMLGregorianCalendar value) {
		this.queueTime = value;
	}

	public TaskReason getReason() {
		return reason;
	}

	public void setReason(TaskReason value) {
		this.reason = value;
	}

	public String getRootTaskKey() {
		return rootTaskKey;
	}

	public void setRootTaskKey(String value) {
		this.rootTaskKey = value;
	}

	public XMLGregorianCalendar getStartTime() {
		return startTime;
	}

	public void setStartTime(XMLGregorianCalendar value) {
		this.startTime = value;
	}

	public TaskInfoState getState() {
		return state;
	}

	public void setState(TaskInfoState value) {
		this.state = value;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean value) {
		this.cancelable = value;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean value) {
		this.cancelled = value;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object value) {
		this.result = value;
	}
}
