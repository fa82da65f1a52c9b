/*
 * Posts user events against a VM through the vim25 service's event manager. EventManagerInit must
 * run first: it copies the event manager reference and the service port from the shared property
 * manager. Each log method then calls logUserEvent while holding that property manager's lock, so
 * these calls are serialized with other code that locks the same object.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VimPortType;

public class EventManager
{
	private VMwarePropertyManager vmPropManager = null;
	private ManagedObjectReference _eventManager;
	private VimPortType _service;
	/**
	 * Product label put in front of each status message; it is looked up once per instance from
	 * the message resources.
	 */
	String prodName = VMwareMgrMessages.getResource("ConverionAgent");
	
	public void EventManagerInit(VMwarePropertyManager vmPropMgr) throws Exception {
		vmPropManager = vmPropMgr;
		_eventManager = vmPropManager.getEventManager();
		_service = vmPropManager._service;
	}
		
	/**
	 * The message reads "<prodName> Operation Started for VM <vmName>"; the Completed, Cancelled
	 * and Failed variants differ only in that verb.
	 */
	public void LogVCMStarted( ManagedObjectReference vmMoref, String vmName ) throws Exception {
		String Message = prodName + " Operation Started for VM " +  vmName;
		synchronized(vmPropManager){
			_service.logUserEvent( _eventManager, vmMoref, Message	);
		}
	}

	public void LogVCMCompleted( ManagedObjectReference vmMoref, String vmName ) throws Exception {
		String Message = prodName + " Operation Completed for VM " +  vmName;
		synchronized(vmPropManager){
			_service.logUserEvent( _eventManager, vmMoref, Message	);
		}
	}

	public void LogVCMCancelled( ManagedObjectReference vmMoref, String vmName ) throws Exception {
		String Message = prodName + " Operation Cancelled for VM " +  vmName;
		synchronized(vmPropManager){
			_service.logUserEvent( _eventManager, vmMoref, Message	);
		}
	}
	
	public void LogVCMFailed( ManagedObjectReference vmMoref, String vmName ) throws Exception {
		String Message = prodName + " Operation Failed for VM " +  vmName;
		synchronized(vmPropManager){
			_service.logUserEvent( _eventManager, vmMoref, Message	);
		}
	}
	
	/**
	 * Posts the caller's text unchanged, with no product prefix.
	 */
	public void LogUserEvent( ManagedObjectReference vmMor, String evntMessage ) throws Exception {
		synchronized(vmPropManager){
			_service.logUserEvent( _eventManager, vmMor, evntMessage );
		}
	}

}
