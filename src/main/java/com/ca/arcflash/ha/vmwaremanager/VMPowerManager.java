package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.InvalidPowerStateFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailableFaultMsg;
import com.vmware.vim25.VimFaultFaultMsg;
import com.vmware.vim25.VmConfigFaultFaultMsg;

import org.apache.log4j.Logger;

//Manager for VM power operations
public class VMPowerManager {
    
	/**
	 * Static, so the manager set by VMPowerManagerInit applies to every instance. Every method
	 * assumes it has been set first.
	 */
	private static VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(VMPowerManager.class);
	
	/**
	 * Power ON a virtual machine.
	 * @param vmname VM name
	 * @param optVmUUID vmuuid
	 * @return true if successfully power on
	 * @throws Exception
	 */
	public boolean powerOnVM(String vmname, String optVmUUID) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
        if ( vmMor == null ) {
            log.error("Unable to find VM with " + optVmUUID + " and " + vmname);
            return false;
        }
		return powerOnVM(vmMor);
	}
	
	/**
	 * Power ON a virtual machine.
	 * @param vmMor VM mor
	 * @return true if successfully power on
	 * @throws Exception
	 */
	public boolean powerOnVM(ManagedObjectReference vmMor) throws Exception {
        ManagedObjectReference taskmor =  null;
        boolean result = false;
        try {
            // Only an invalid power state is caught and gives false; every other fault propagates
            // to the caller.
            taskmor = vmPropManager.getServiceInstance().powerOnVMTask(vmMor,null);
            result = vmPropManager.getTaskInfo(taskmor);
        }  catch (InvalidPowerStateFaultMsg e) {
            log.error("Virtual Machine is in invalid power State");
        } 
		return result;
	}
	
	/**
	 * Delete virtual machine from esx host server.
	 * @param vmname VM name
	 * @param optVmUUID vmuuid
	 * @return true if successfully delete VM
	 * @throws Exception
	 */
	public boolean deleteVM(String vmname, String optVmUUID) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
	    if ( vmMor == null ) {
	        log.error("Unable to find VM with " + optVmUUID + " and " + vmname);
	        return false;
	    }
		return deleteVM(vmMor);
	}
	
	/**
	 * Delete virtual machine from esx host server.
	 * @param vmMor
	 * @return true if successfully delete VM
	 * @throws Exception
	 */
	public boolean deleteVM(ManagedObjectReference vmMor) throws Exception {
        ManagedObjectReference taskmor =  null;
        boolean result = false;
        try {
            // Destroys the VM. Runtime and VIM faults give false; other exceptions propagate.
            taskmor = vmPropManager.getServiceInstance().destroyTask(vmMor);
            result = vmPropManager.getTaskInfo(taskmor);
        }  catch (RuntimeFaultFaultMsg e) {
            log.error("Error: Virtual Machine deletion failed with "+ e.toString());
        } catch (VimFaultFaultMsg e){
            log.error("Error: Virtual Machine deletion failed with "+ e.toString());
        }
		return result;
	}
	
    /**
     * Power OFF a virtual machine.
     * @param vmname VM name
     * @param optVmUUID vmuuid
     * @return true if successfully power off
     * @throws Exception
     */
	public boolean powerOffVM(String vmname, String optVmUUID,boolean waitTaskFinish) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		if ( vmMor == null ) {
            log.error("Unable to find VM with " + optVmUUID + " and " + vmname);
            return false;
        }

		return powerOffVM(vmMor, waitTaskFinish);
	}

    /**
     * Power OFF a virtual machine.
     * @param vmMor VM mor
     * @return true if successfully power off
     * @throws Exception
     */
    public boolean powerOffVM(ManagedObjectReference vmMor) throws Exception {
        return powerOffVM(vmMor, false);
    }

	/**
	 * Power OFF a virtual machine.
	 * @param vmMor VM mor
	 * @return true if successfully power off
	 * @throws Exception
	 */
	public boolean powerOffVM(ManagedObjectReference vmMor, boolean waitTaskFinish) throws Exception {
	    ManagedObjectReference taskmor =  null;
	    boolean result = false;
	    try {
	        taskmor = vmPropManager.getServiceInstance().powerOffVMTask(vmMor);
	        // When waiting, the result comes from the final task state, SUCCESS, after any queued
	        // or running state ends. Otherwise the boolean from getTaskInfo is used.
	        if (waitTaskFinish) {
    	        TaskInfo taskInfo = vmPropManager.getTaskInfoObject(taskmor);
    	        if (taskInfo.getState() == TaskInfoState.RUNNING ||
    	            taskInfo.getState() == TaskInfoState.QUEUED) {
    	            vmPropManager.waitTaskFinish(taskmor);
    	        }
    
                taskInfo = vmPropManager.getTaskInfoObject(taskmor);
    	        result = taskInfo.getState() ==  TaskInfoState.SUCCESS;
	        } else {
	            result = vmPropManager.getTaskInfo(taskmor);
	        }
	    }  catch (InvalidPowerStateFaultMsg e) {
	        log.error("Virtual Machine is in invalid power State");
	    } 
		return result;
	}
	
	/**
	 * Reset a virtual machine.
	 * @param vmname VM name
	 * @param optVmUUID vmuuid
	 * @throws Exception
	 */
	public void resetVM(String vmname, String optVmUUID) throws Exception {
		// The outcome is only logged, so callers cannot see whether the reset failed.
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		if ( vmMor == null ) {
			log.error("Unable to find VM with " + optVmUUID + " and " + vmname);
			return;
		}
		ManagedObjectReference taskmor =  null;
		log.debug("Reseting virtualmachine '"+vmname +"'");
		taskmor = vmPropManager.getServiceInstance().resetVMTask(vmMor);
		boolean result = vmPropManager.getTaskInfo(taskmor);
        if(result){
        	log.debug("Virtual Machine "+vmname +" reset successfuly");
            
        } else {
            log.debug("Error: Virtual Machine "+vmname +" reset failed");
        }
		
	}
	
	/**
	 * Suspend a virtual machine.
	 * @param vmname VM name
	 * @param optVmUUID vmuuid
	 * @throws Exception
	 */
	public void suspendVM(String vmname, String optVmUUID) throws Exception {
		// As with resetVM, the outcome is only logged and not returned.
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		if ( vmMor == null ) {
			log.error("Unable to find VM with " + optVmUUID + " and " + vmname);
			return;
		}
		ManagedObjectReference taskmor =  null;
		log.debug("Suspending virtualmachine '"+vmname +"'");
		taskmor = vmPropManager.getServiceInstance().suspendVMTask(vmMor);
		boolean result = vmPropManager.getTaskInfo(taskmor);
        if(result){
        	log.debug("Virtual Machine "+vmname +" suspended successfuly");
            
        } else {
            log.debug("Error: Virtual Machine "+vmname +" suspend failed");
        }
		
	}
	
	 /**
	 * Reboot guest os
	 * @throws Exception
	 */
	public void rebootVM(String vmname, String optVmUUID) throws Exception {
		
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		try{
			log.debug("Rebooting the virtualmachine '"+vmname +"'");
		
			// Guest operations need VMware Tools, and an invalid state or missing Tools is only
			// logged here.
			vmPropManager.getServiceInstance().rebootGuest(vmMor);
		
			log.debug("Guest os in vm '"+ vmname +"' rebooted");
		
		} catch (InvalidStateFaultMsg e) {
			log.error(" Error : Operation cannot be performed because of the VM's current state");
		} catch (ToolsUnavailableFaultMsg e) {
			log.error("Error :VMware Tools are not running.");
		}
	}

	/**
	 * shutdown guest os, powering the VM off if VMware Tools are not running
	 * @throws Exception
	 */
	public void shutdownVM(String vmname, String optVmUUID) throws Exception {
		
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		
		try{
			log.debug("Shutting down the VM '"+vmname+"'");
		
			vmPropManager.getServiceInstance().shutdownGuest(vmMor);
			
			log.debug("Guest os in vm '"+vmname +"' shutdown");
		} catch (InvalidStateFaultMsg e) {
			log.error("Error :  Operation cannot be performed because of the VM's current state");
		} catch (ToolsUnavailableFaultMsg e) {
			log.error("Error :  VMware Tools are not running.");
			log.debug("Power off vm.");
			// Falls back to a hard power off, without waiting, when Tools are unavailable, so the
			// VM still stops.
			powerOffVM(vmMor);
		}
	}
	
	/**
	 * Put guest os in standby mode
	 * @throws Exception
	 */
	public void standbyVM(String vmname, String optVmUUID) throws Exception {
		
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(optVmUUID, vmname);
		
		try{
			log.debug("Putting the guestOs of the vm '"+vmname +"' in standby mode");
		
			vmPropManager.getServiceInstance().standbyGuest(vmMor);
		
			log.debug("GuestOs of vm '"+vmname +"' is put in standby mode");
			
		} catch (InvalidStateFaultMsg e) {
			log.error("Error : Operation cannot be performed because of the VM's current state");
		} catch (ToolsUnavailableFaultMsg e) {
			log.error("Error : VMware Tools are not running.");
		}
	}
	/**
	 * Set the property manager used for all VM operations
	 * @throws Exception
	 */
	public void VMPowerManagerInit(VMwarePropertyManager vmPropMgr) throws Exception {
		vmPropManager = vmPropMgr;
	}
	
	public void mountVMTools(String vmname, String vmUuid) throws Exception {
		// Every failure, including generic exceptions, is swallowed, so this method never reports
		// an error to the caller.
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUuid, vmname);
		try{
			vmPropManager.getServiceInstance().mountToolsInstaller(vmMor);
		} catch (VmConfigFaultFaultMsg e) {
			log.error("Error :  Operation cannot be performed with the current VM config");
		} catch (InvalidStateFaultMsg e) {
			log.error("Error :  Operation cannot be performed in the current power state of the VM");
		} catch (RuntimeFaultFaultMsg e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
