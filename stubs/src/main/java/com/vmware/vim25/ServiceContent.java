// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Holds only twelve of the public class's many references; viewManager, perfManager and others are
 * absent, so code needing them cannot be built against this type.
 */
public class ServiceContent extends DynamicData {
	protected AboutInfo about;
	protected ManagedObjectReference alarmManager;
	protected ManagedObjectReference eventManager;
	protected ManagedObjectReference fileManager;
	protected ManagedObjectReference guestOperationsManager;
	protected ManagedObjectReference licenseManager;
	protected ManagedObjectReference propertyCollector;
	protected ManagedObjectReference rootFolder;
	protected ManagedObjectReference searchIndex;
	protected ManagedObjectReference taskManager;
	protected ManagedObjectReference sessionManager;
	protected ManagedObjectReference authorizationManager;

	public AboutInfo getAbout() {
		return about;
	}

	public void setAbout(AboutInfo value) {
		this.about = value;
	}

	public ManagedObjectReference getAlarmManager() {
		return alarmManager;
	}

	public void setAlarmManager(ManagedObjectReference value) {
		this.alarmManager = value;
	}

	public ManagedObjectReference getEventManager() {
		return eventManager;
	}

	public void setEventManager(ManagedObjectReference value) {
		this.eventManager = value;
	}

	public ManagedObjectReference getFileManager() {
		return fileManager;
	}

	public void setFileManager(ManagedObjectReference value) {
		this.fileManager = value;
	}

	public ManagedObjectReference getGuestOperationsManager() {
		return guestOperationsManager;
	}

	public void setGuestOperationsManager(ManagedObjectReference value) {
		this.guestOperationsManager = value;
	}

	public ManagedObjectReference getLicenseManager() {
		return licenseManager;
	}

	public void setLicenseManager(ManagedObjectReference value) {
		this.licenseManager = value;
	}

	public ManagedObjectReference getPropertyCollector() {
		return propertyCollector;
	}

	public void setPropertyCollector(ManagedObjectReference value) {
		this.propertyCollector = value;
	}

	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(ManagedObjectReference value) {
		this.rootFolder = value;
	}

	public ManagedObjectReference getSearchIndex() {
		return searchIndex;
	}

	public void setSearchIndex(ManagedObjectReference value) {
		this.searchIndex = value;
	}

	public ManagedObjectReference getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(ManagedObjectReference value) {
		this.taskManager = value;
	}

	public ManagedObjectReference getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(ManagedObjectReference value) {
		this.sessionManager = value;
	}

	public ManagedObjectReference getAuthorizationManager() {
		return authorizationManager;
	}

	public void setAuthorizationManager(ManagedObjectReference value) {
		this.authorizationManager = value;
	}
}
