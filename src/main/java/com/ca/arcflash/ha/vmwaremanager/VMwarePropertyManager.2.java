package com.ca.arcflash.ha.vmwaremanager;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReason;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualMachineConfigOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * All public methods synchronize on this instance, so a long task wait blocks every other call
 * made through the same manager.
 */
public class VMwarePropertyManager extends VMwareHostConnection {

	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);
	

	/**
	 * Get multiple contents recursively.
	 * This method also deals with PropertySpec and SelectionSpec management.
	 * @param collector property collector, or null to use the default one.
	 * @param root starting point, or null to use the root folder.
	 * @param typeinfo valid types and props to fetch.
	 * @param recurse recurse or not.
	 * @return ObjectContent[] array with object and related props.
	 * @throws Exception
	 */
	public synchronized ObjectContent[] getContentsRecursively(ManagedObjectReference collector, ManagedObjectReference root,
			                                                   String[][] typeinfo, boolean recurse)
	throws Exception
	{
		// Missing type info yields null rather than an empty array, so callers must check for
		// null.
		if (typeinfo == null || typeinfo.length == 0) {
			//no type info is passed in
			return null;
		}
		ManagedObjectReference usecoll = collector;
		if(usecoll == null)
			usecoll = _serviceContent.getPropertyCollector();
		ManagedObjectReference useroot = root;
		if(useroot == null)
			useroot = _serviceContent.getRootFolder();
		
		SelectionSpec[] selectionSpecs = null;
		// Without recursion the object spec has no select set, so only the root object itself is
		// examined. Setting skip to false is what lets the root's own properties be returned.
		if(recurse) {
			//add the full traversal spec array in case
			//you want to recurse through an inventory
			//path.
			selectionSpecs = buildFullTraversal();
		}
		
		PropertySpec[] propspecary = buildPropertySpecArray(typeinfo);
		
		ObjectSpec myObjSpec = new ObjectSpec();
		myObjSpec.setObj(useroot);
		myObjSpec.setSkip(false);
		if (selectionSpecs != null)
			myObjSpec.getSelectSet().addAll(Arrays.asList(selectionSpecs));
		
		List<ObjectSpec> oSpecArr = new ArrayList<ObjectSpec>();
		oSpecArr.add(myObjSpec);
		
		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getPropSet().addAll(Arrays.asList(propspecary));
		spec.getObjectSet().addAll(oSpecArr);
		
		List<PropertyFilterSpec> propertyFilterSpecs = new ArrayList<PropertyFilterSpec>();
		propertyFilterSpecs.add(spec);
		
		List<ObjectContent> retoc = _service.retrieveProperties(usecoll, propertyFilterSpecs);
		ObjectContent[] retoc1 = retoc.toArray(new ObjectContent[retoc.size()]);
		return retoc1;
	}
   
	/**
	 * This method creates a SelectionSpec[] to traverse the entire
	 * inventory tree starting at a Folder
	 *
	 * @return The SelectionSpec[].
	 */
	public synchronized SelectionSpec[] buildFullTraversal() {
		// Recurse through all ResourcePools
		TraversalSpec rpToRp = new TraversalSpec();
		rpToRp.setType("ResourcePool");
		rpToRp.setName("rpToRp");
		rpToRp.setPath("resourcePool");
		rpToRp.setSkip(Boolean.FALSE);
		SelectionSpec genericSpec1 = new SelectionSpec();
		SelectionSpec genericSpec2 = new SelectionSpec();
		genericSpec1.setName("rpToRp");
		genericSpec2.setName("rpToVm");
		List<SelectionSpec> sspecarrvf1 = new ArrayList<SelectionSpec>();
		sspecarrvf1.add(genericSpec1);
		sspecarrvf1.add(genericSpec2);
		rpToRp.getSelectSet().addAll(sspecarrvf1);
		// Traversal through ResourcePool branch
		TraversalSpec rpToVm = new TraversalSpec();
		rpToVm.setType("ResourcePool");
		rpToVm.setPath("vm");
		rpToVm.setName("rpToVm");
		rpToVm.setSkip(Boolean.FALSE);
		// Traversal from ComputeResource to its ResourcePools

		TraversalSpec crToRp = new TraversalSpec();
		crToRp.setType("ComputeResource");
		crToRp.setPath("resourcePool");
		crToRp.setSkip(Boolean.FALSE);
		crToRp.setName("crToRp");
		List<SelectionSpec> sspecarrvf3 = new ArrayList<SelectionSpec>();
		sspecarrvf3.add(genericSpec1);
		sspecarrvf3.add(genericSpec2);
		crToRp.getSelectSet().addAll(sspecarrvf3);
		// Traversal from ComputeResource to its hosts
		TraversalSpec crToH = new TraversalSpec();
		crToH.setType("ComputeResource");
		crToH.setPath("host");
		crToH.setSkip(Boolean.FALSE);
		crToH.setName("crToH");
		// Traversal through hostFolder branch
		TraversalSpec dcToHf = new TraversalSpec();
		dcToHf.setType("Datacenter");
		dcToHf.setPath("hostFolder");
		dcToHf.setSkip(Boolean.FALSE);
		dcToHf.setName("dcToHf");
		SelectionSpec genericSpec3 = new SelectionSpec();
		genericSpec3.setName("visitFolders");
		List<SelectionSpec> sspecarrvf4 = new ArrayList<SelectionSpec>();
		sspecarrvf4.add(genericSpec3);
		dcToHf.getSelectSet().addAll(sspecarrvf4);
		// Traversal through vmFolder branch
		TraversalSpec dcToVmf = new TraversalSpec();
		dcToVmf.setType("Datacenter");
		dcToVmf.setPath("vmFolder");
		dcToVmf.setSkip(Boolean.FALSE);
		dcToVmf.setName("dcToVmf");
		List<SelectionSpec> sspecarrvf5 = new ArrayList<SelectionSpec>();
		sspecarrvf5.add(genericSpec3);
		dcToVmf.getSelectSet().addAll(sspecarrvf5);
		//Traversal through HostSystem branch

		TraversalSpec HToVm = new TraversalSpec();
		HToVm.setType("HostSystem");
		HToVm.setPath("vm");
		HToVm.setSkip(Boolean.FALSE);
		HToVm.setName("HToVm");
		List<SelectionSpec> sspecarrvf6 = new ArrayList<SelectionSpec>();
		sspecarrvf6.add(genericSpec3);
		// This list is added to dcToVmf, so HToVm itself carries no select set; HToVm is still
		// reached by name from visitFolders.
		dcToVmf.getSelectSet().addAll(sspecarrvf6);

		// Recurse through all Folders
		TraversalSpec visitFolders = new TraversalSpec();
		visitFolders.setType("Folder");
		visitFolders.setPath("childEntity");
		visitFolders.setSkip(Boolean.FALSE);
		visitFolders.setName("visitFolders");
		SelectionSpec genericSpec4 = new SelectionSpec();
		SelectionSpec genericSpec5 = new SelectionSpec();
		SelectionSpec genericSpec6 = new SelectionSpec();
		SelectionSpec genericSpec7 = new SelectionSpec();
		SelectionSpec genericSpec8 = new SelectionSpec();
		genericSpec4.setName("dcToHf");
		genericSpec5.setName("dcToVmf");
		genericSpec6.setName("crToH");
		genericSpec7.setName("crToRp");
		genericSpec8.setName("HToVm");
		List<SelectionSpec> sspecarrvf7 = new ArrayList<SelectionSpec>();
		sspecarrvf7.add(genericSpec2);
		sspecarrvf7.add(genericSpec3);
		sspecarrvf7.add(genericSpec4);
		sspecarrvf7.add(genericSpec5);
		sspecarrvf7.add(genericSpec6);
		sspecarrvf7.add(genericSpec7);
		sspecarrvf7.add(genericSpec8);
		visitFolders.getSelectSet().addAll(sspecarrvf7);


		// Each SelectionSpec that holds only a name refers to a TraversalSpec of that exact name
		// in the same filter. Every named spec must therefore be in this array, and renaming one
		// means renaming every reference to it. visitFolders lists itself through genericSpec3,
		// which is what makes the folder walk recursive.
		return new SelectionSpec[] { visitFolders, dcToVmf, dcToHf, crToH,
				crToRp, rpToRp , HToVm, rpToVm };
	}
  
	/**
	 * This method returns a PropertySpec[] based on the passed in
	 * input property map.
	 *
	 * @param typeinfo
	 * @return PropertySpec[]
	 */
	
	public synchronized PropertySpec[] buildPropertySpecArray( String[][] typeinfo) {
		// Eliminate the duplicates by collecting properties in a map based on prop types.
		HashMap<String, Set<String>> tInfo = new HashMap<String, Set<String>>();
		for (int ti = 0; ti < typeinfo.length; ti++) {
			// Column 0 of each row is the type name and the rest are property paths. A row of
			// length 0 throws ArrayIndexOutOfBoundsException here. Rows of the same type merge
			// into one set, so duplicate types and duplicate paths collapse.
			Set<String> props = tInfo.get(typeinfo[ti][0]);

			if (props == null) {
				props = new HashSet<String>();
				tInfo.put( typeinfo[ti][0], props);
			}
			boolean typeSkipped = false;
			for (int pi = 0; pi < typeinfo[ti].length; pi++) {
				String prop = typeinfo[ti][pi];

				if (typeSkipped)
					props.add(prop);
				else
					typeSkipped = true;
			}
		}

		// Create PropertySpecs
		ArrayList<PropertySpec> pSpecs = new ArrayList<PropertySpec>();
		Iterator<String> ki = tInfo.keySet().iterator();
		while (ki.hasNext()) {
			String type = (String) ki.next();
			PropertySpec pSpec = new PropertySpec();
			Set<String> props = tInfo.get(type);
			pSpec.setType(type);
			// A type given with no property names fetches all of its properties. If the same type
			// appears in another row with names, the set is non-empty and only those names are
			// fetched.
			pSpec.setAll(props.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
			int index = 0;
			@SuppressWarnings("unchecked")
			ArrayList<String> PropSet = new ArrayList<String>();
			Iterator<String> pi = props.iterator();
			while (pi.hasNext()) {
				String prop = (String) pi.next();
				// index stays 0, so each name is inserted at the front. Path order follows neither
				// the input nor the set's order and should not be relied on.
				PropSet.add(index,prop);
			}
			pSpec.getPathSet().addAll(PropSet);
			pSpecs.add(pSpec);
		}
		return (PropertySpec[]) pSpecs.toArray(new PropertySpec[0]);
	}
	
	/**
	 * Returns the first descendant of the given type, or null if there is none.
	 */
	
	public synchronized ManagedObjectReference getFirstDecendentMoRef(ManagedObjectReference root, String type)
	throws Exception
	{
		ArrayList<ManagedObjectReference> moreflist = getDecendentMoRefs(root, type);
		ManagedObjectReference mor = null;
		// Null when no descendant of the type exists. Otherwise this is the first entry in the
		// order getDecendentMoRefs returns.
		if(moreflist.size() > 0)
			mor = moreflist.get(0);
		return mor;
	}
	
	
	/**
	 * Given a list of properties for a managed object, wait for values to appear
	 * in one of more then one attribute (endWaitProps).  For example, when waiting
	 * for a task to complete the info.state will first be queued then either running
	 * then either success or error.  However it passes through both running and queued.
	 * So you can watch both info.state and info.error to make sure you don't miss either
	 * state.
	 * 
	 * @param objmor
	 * @param filterProps Properties list to filter
	 * @param endWaitProps Properties list to check for expected values
	 * 						these be properties of a property in the filter properties list
	 * @param expectedVals values for properties to end the wait
	 * @return the last values of the filter properties
	 */
	
	public synchronized Object[] waitForTaskValues(ManagedObjectReference objmor,  String[] filterProps,
			String[] endWaitProps, Object expectedVals[][])
	throws Exception
	{
	
	// version string is initially empty
	String version = "";
	// endVals is sized to endWaitProps and filterVals to filterProps, so each value slot lines up
	// with the property name at the same index.
	Object[] endVals = new Object[endWaitProps.length];
	Object[] filterVals = new Object[filterProps.length];

	PropertyFilterSpec spec = new PropertyFilterSpec();
	spec.getObjectSet().add(new ObjectSpec());
	((ObjectSpec) spec.getObjectSet().get(0)).setObj(objmor);
	spec.getPropSet().add(new PropertySpec());
	((PropertySpec) spec.getPropSet().get(0)).getPathSet().addAll(Arrays
			.asList(filterProps));
	((PropertySpec) spec.getPropSet().get(0)).setType(objmor.getType());
	((ObjectSpec) spec.getObjectSet().get(0)).setSkip(Boolean.FALSE);
	
	// The filter is created with partial updates on, so the change sets carry only the properties
	// that changed.
	ManagedObjectReference filterSpecRef = _service.createFilter(
			_serviceContent.getPropertyCollector(), spec, true); 

	boolean reached = false;
	UpdateSet updateset = null;
	List<PropertyFilterUpdate> filtupary = null;
	PropertyFilterUpdate filtup = null;
	List<ObjectUpdate> objupary = null;
	ObjectUpdate objup = null;
	List<PropertyChange> propchgary = null;
	PropertyChange propchg = null;
	while (!reached) {
		boolean retry = true;
		  while (retry) {
			  try {
				  updateset = _service.waitForUpdates(_serviceContent.getPropertyCollector(), version); 
				  retry = false;
			  } catch (Exception e) {
				  // only a SOAP fault other than a socket timeout ends the wait; anything else is retried
				  if (e instanceof SOAPFaultException) {
					  SOAPFaultException fault = (SOAPFaultException)e;
					  String faultString = null;
					  if (fault.getFault() != null) {
						  faultString = fault.getFault().getFaultString();
					  }
					  if (faultString != null && faultString.indexOf("java.net.SocketTimeoutException") != -1) {
						  log.debug("Retrying2........");
						  retry = true;
					  } else {
						  throw e;
					  }
				  }
			  }
		  }
		version = updateset.getVersion();
		if (updateset == null || updateset.getFilterSet() == null) {
			continue;
		}
		filtupary = updateset.getFilterSet();
		filtup = null;
		for (int fi = 0; fi < filtupary.size(); fi++) {
			filtup = (PropertyFilterUpdate) filtupary.get(fi);
			objupary = filtup.getObjectSet();
			objup = null;
			propchgary = null;
			for (int oi = 0; oi < objupary.size(); oi++) {
				objup = (ObjectUpdate) objupary.get(oi);
				if (objup.getKind() == ObjectUpdateKind.MODIFY
						|| objup.getKind() == ObjectUpdateKind.ENTER
						|| objup.getKind() == ObjectUpdateKind.LEAVE) {

					propchgary = objup.getChangeSet();
					for (int ci = 0; ci < propchgary.size(); ci++) {
						propchg = propchgary.get(ci);
			
						updateValues(endWaitProps, propchg, endVals);
						updateValues(filterProps, propchg, filterVals);
						
					}

				}
			}
		}
						

			Object expctdval = null;
			// The wait ends once endVals[i] equals any entry of expectedVals[i]. expectedVals
			// needs at least endWaitProps.length rows, and an expected value that never arrives
			// keeps the loop waiting.
			for (int chgi = 0; chgi < endVals.length && !reached; chgi++) {
				
				for (int vali = 0; vali < expectedVals[chgi].length && !reached; vali++) {
					expctdval = expectedVals[chgi][vali];
					
					
					reached = expctdval.equals(endVals[chgi]) || reached;
				}
			}
		}  // End of while wait loop
		_service.destroyPropertyFilter(filterSpecRef);
		return filterVals;
	}
	
	/**
	 * Get the ConfigTarget from the specified ComputeResource and Host MoRefs
	 * @param computeResMor
	 * @param hostMor
	 * @return
	 * @throws Exception
	 */

	public synchronized ConfigTarget getConfigTargetForHost(ManagedObjectReference computeResMor,
			ManagedObjectReference hostMor)
			throws Exception {

		ManagedObjectReference envBrowseMor = (ManagedObjectReference)
			getMoRefProp(computeResMor, "environmentBrowser");

		ConfigTarget configTarget = _service.queryConfigTarget(envBrowseMor, hostMor);

		// A null answer is turned into an exception, so callers never receive a null ConfigTarget.
		if (configTarget == null) {
			throw new Exception(
					"No ConfigTarget found in the ComputeResource");
		}
		return configTarget;

	}
	

	public synchronized VirtualMachineConfigOption getVirtualMachineConfigOptionForHost(ManagedObjectReference computeResMor, ManagedObjectReference hostMor)
			throws Exception {

		ManagedObjectReference envBrowseMor = (ManagedObjectReference)
			getMoRefProp(computeResMor, "environmentBrowser");

		VirtualMachineConfigOption cfgOpt = _service.queryConfigOption(envBrowseMor, null, hostMor);

		// A null answer is turned into an exception, so callers never receive a null option.
		if (cfgOpt == null) {
			throw new Exception(
					"No VirtualMachineConfigOption found in the ComputeResource");
		}
		return cfgOpt;

	}

	
	public synchronized String GetCTKFileName(String vmDiskFilename )
	{
		// "[ds] vm/disk.vmdk" becomes "[ds] vm/disk-ctk.vmdk". The last dot anywhere in the path
		// is used, and a name with no dot throws StringIndexOutOfBoundsException.
		String  ctkFileName = vmDiskFilename.substring(0,vmDiskFilename.lastIndexOf(".")) + "-ctk.vmdk";
		return ctkFileName;
	}
	
	/**
	 * Return the specified host
	 * @param hostFolderMor
	 * @param hostname
	 * @return
	 * @throws Exception
	 */
	public synchronized ManagedObjectReference getHost(ManagedObjectReference hostFolderMor,
													   String hostname)
	throws Exception
	{
		ManagedObjectReference hostmor = null;
		// A null hostname returns null without querying the server.
		if(hostname!= null)
		{
			hostmor = getDecendentMoRef(hostFolderMor, "HostSystem", hostname);
		}

		return hostmor;
	}

	public synchronized ArrayList<ManagedObjectReference> getHosts(ManagedObjectReference hostFolderMor)
			throws Exception
		{
			ArrayList<ManagedObjectReference> hostmor = null;
			hostmor = getDecendentMoRefs(hostFolderMor, "HostSystem");

			return hostmor;
		}

	/**
	 * getHostFolder
	 * @param dcmor
	 * @return
	 * @throws Exception
	 */
	
	public synchronized ManagedObjectReference getHostFolder(ManagedObjectReference dcmor)
	throws Exception
	{
		ManagedObjectReference hfmor = (ManagedObjectReference)
			getMoRefProp(dcmor, "hostFolder");
		return hfmor;
	}
	
	/**
	 * Get the list of default devices of the host's config option
	 * @param computeResMor
	 * @param hostMor
	 * @return the default devices, or null if they cannot be read
	 */
	
	public synchronized List<VirtualDevice> getDefaultDevices(ManagedObjectReference computeResMor,
			 ManagedObjectReference hostMor)
	{
		List<VirtualDevice> defaultDevs = null;
		
		// Every failure, including a missing environment browser, is logged at debug level and
		// reported as a null return. Callers cannot tell "no devices" apart from "query failed".
		try {
			ManagedObjectReference envBrowseMor = (ManagedObjectReference)
				getMoRefProp(computeResMor, "environmentBrowser");
		

			VirtualMachineConfigOption cfgOpt = _service.queryConfigOption(envBrowseMor, null, hostMor);
			if (cfgOpt == null) {
				log.error("No VirtualHardwareInfo found in the ComputeResource");
			} else {
				defaultDevs = cfgOpt.getDefaultDevice();

				if (defaultDevs == null) {
					log.error("No Datastore found in the ComputeResource");
				}
			}
		} 
		catch (Exception e) {
			log.debug("getProp:"+e.getMessage()); 
		}
		return defaultDevs;
		
	}


	/**
	 * get the task information to find out if the task succeeded or not
	 * 
	 * @param taskmor
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean getTaskInfo(ManagedObjectReference taskmor
	) throws Exception {

		String errString = getTaskError(taskmor, false, "");
		// Any result other than exactly "Success" is logged and reported as false.
		if (errString != null) {
			if (errString.contentEquals("Success")) {
				return true; 
			} else {

				LogSingleton.getInstance().printErrorLog(errString);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * get the task information to find out if the task succeeded or not
	 * 
	 * @param taskmor
	 * @return
	 * @throws Exception
	 */
	public synchronized int getTaskInfoEx(ManagedObjectReference taskmor, boolean handleTaskInProgress, String operationMessage
	) throws Exception {

		
		// Returns 0 on success, 1 only when handleTaskInProgress is set and another task blocks
		// the object, and 2 for any other outcome. The blocked case is not written to the error
		// log.
		String errString =getTaskError(taskmor, handleTaskInProgress, operationMessage);
		if (errString != null) {
			if (errString.contentEquals("Success")) {
				return 0; 
			} else {
				if (handleTaskInProgress && errString.contentEquals("TaskInProgress")) {
					return 1;
				} else {
					LogSingleton.getInstance().printErrorLog(errString);
				}

				
				return 2;
			}
		} else {
			return 2;
		}
	}
	
	
	private static int WAIT_TASK_FINISH_MAX_TIMEOUT = 900;
	private static int WAIT_TASK_FINISH_SLEEP_INTERVAL = 5;
	
	public synchronized boolean waitTaskFinish(ManagedObjectReference taskmor) throws Exception
	{
		int timeToWait=WAIT_TASK_FINISH_MAX_TIMEOUT;
		boolean ifRunningTasksExist = false;
		do
		{			
			// The sleep comes before the first check, so even an idle entity costs one interval.
			// With 900 s and 5 s steps there are at most 180 checks, and the object lock is held
			// for the whole wait.
			Thread.sleep(WAIT_TASK_FINISH_SLEEP_INTERVAL * 1000);
			timeToWait -= WAIT_TASK_FINISH_SLEEP_INTERVAL;
			ifRunningTasksExist=ifRunningTasksExist(taskmor);
			if (ifRunningTasksExist == false) {
				log.info("No running tasks exists.");
				return true;
			}
		}while(ifRunningTasksExist == true && timeToWait>0);
		
		log.warn("Running tasks still exist after wait " + WAIT_TASK_FINISH_MAX_TIMEOUT + " seconds.");
		return false;
	}
	
	/**
	 * check if the task is still running 
	 * @param taskmor
	 * @return
	 */
	private boolean ifRunningTasksExist(ManagedObjectReference taskmor) throws Exception {
		TaskInfo taskInfo = (TaskInfo)getDynamicProperty(taskmor, "info");
		// A task without info counts as "nothing running", which ends waitTaskFinish with true.
		if (taskInfo == null) {
			return false;
		}
		ManagedObjectReference taskBindedEntity = taskInfo.getEntity();
		@SuppressWarnings("unchecked")
		List<ManagedObjectReference> recentTasksMor = (List<ManagedObjectReference>) getDynamicProperty(taskBindedEntity, "recentTask");
		if (recentTasksMor != null) {
			for(ManagedObjectReference mor : recentTasksMor) {
				TaskInfo recentTaskInfo = null;
				try {
					recentTaskInfo = (TaskInfo) getDynamicProperty(mor, "info");
				} catch (Exception e) {
					continue;
				}
				if (recentTaskInfo != null) {
					if(recentTaskInfo.getState().equals(TaskInfoState.RUNNING)){
						log.info("Task running now: " + recentTaskInfo.getName() + " for " + recentTaskInfo.getEntityName() + ", progress " + recentTaskInfo.getProgress() + "%");
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * get the task error information 
	 * @param taskMor TaskMor
	 * @param handleTaskInProgress : flag show if "TaskInProgress" need handle
	 * @return String : error string or "Success"
	 * @throws Exception
	 */
	
	public synchronized String getTaskError(ManagedObjectReference taskMor, boolean handleTaskInProgress,
			String operationMessage) throws Exception
	{
		String error = null;
		Object[] res = waitForValues(taskMor, new String[] {"info.state", "info.error" }, new String[] {"state"}, new Object[][] { new Object[] 
		              { TaskInfoState.SUCCESS, TaskInfoState.ERROR } });
		// res[0] is taken as the value of info.state, the first filter property.
		if (res[0].equals(TaskInfoState.SUCCESS))
		{
			error = "Success";
		}
		else 
		{
			TaskInfo tinfo = (TaskInfo) getDynamicProperty(taskMor, "info");
			LocalizedMethodFault fault = tinfo.getError();
			
			if (fault != null) {
				logRecentTaskwhenfailed(tinfo, fault);
				
				log.error("Fault " + fault.getFault().getClass().toString() + " " + fault.getFault().getFaultMessage() +
										fault.getFault().getFaultCause());
				log.error("Message "+ fault.getLocalizedMessage());
				error = fault.getLocalizedMessage();
				
				// Only a TaskInProgress fault is rewritten, so callers can tell "another task
				// holds the object" apart from a real failure. Failing to describe the blocking
				// task is only logged and does not change the result.
				if (handleTaskInProgress && fault.getFault() instanceof TaskInProgress) {
					error = "TaskInProgress";
					ManagedObjectReference taskMorRun = ((TaskInProgress)fault.getFault()).getTask();
					try {
						TaskInfo taskInfo = (TaskInfo)getDynamicProperty(taskMorRun, "info");
						TaskInfoState taskState = taskInfo.getState();
						if (taskState !=null && taskState.equals(TaskInfoState.RUNNING)) {
							log.info("Running task: " + taskInfo.getName() + " " + taskInfo.getEntityName());
							String msg = "";
							TaskReason reason = taskInfo.getReason();
							if (reason instanceof TaskReasonUser) {
								msg = VMwareMgrMessages.getResource("WaitForUserTaskInProgress", 
										taskInfo.getName(), taskInfo.getEntityName(), ((TaskReasonUser)reason).getUserName(), operationMessage);
							} else {
								msg = VMwareMgrMessages.getResource("WaitForTaskInProgress", 
										taskInfo.getName(), taskInfo.getEntityName(), operationMessage);
							}
							LogSingleton.getInstance().printInfoLog(msg); 
						}
					} catch (Exception e) {
						log.warn("Failed to get task info from " + taskMorRun.getType() + " " + taskMorRun.getValue());
					}
					
				}
			}
			// This turns a fault with no localized message, or an error state without a fault,
			// into "Failure". The method returns "Success", "TaskInProgress" (only when
			// handleTaskInProgress is set), a fault message or "Failure", and never null.
			if (error == null) {
				error = "Failure";	
				}
		}
		return error;
	}
	
	/**
	 * get the task  information object
	 * @param taskMor TaskMor
	 * @return TaskInfo
	 * @throws Exception
	 */
	public synchronized TaskInfo getTaskInfoObject(ManagedObjectReference taskMor) throws Exception{
		// This blocks until the task reaches SUCCESS or ERROR and then reads info again, so the
		// returned object reflects the finished state.
		waitForValues(taskMor, new String[] {"info.state", "info.error" }, new String[] {"state"}, new Object[][] { new Object[] 
		             { TaskInfoState.SUCCESS, TaskInfoState.ERROR } });
		TaskInfo tinfo = (TaskInfo) getDynamicProperty(taskMor, "info");
		return tinfo;
	}

	private void logRecentTaskwhenfailed(TaskInfo taskInfo, LocalizedMethodFault fault) {

		try {
			MethodFault faultObject = fault.getFault();
			
			// Only a TaskInProgress fault triggers this logging. Any error while reading tasks is
			// caught here so that the caller's failure reporting still runs.
			if (faultObject instanceof TaskInProgress) {
				// get the pending task
				ManagedObjectReference taskMorRun = ((TaskInProgress)faultObject).getTask();
				printTaskLog(taskMorRun);
				log.info(" successfully get in progress task ");
					
				// get the recent task
				ManagedObjectReference taskBindedEntity = taskInfo.getEntity();
				@SuppressWarnings("unchecked")
				List<ManagedObjectReference> recentTasksMor = (List<ManagedObjectReference>) getDynamicProperty(taskBindedEntity, "recentTask");
				if (recentTasksMor != null) {
					for(ManagedObjectReference taskMor : recentTasksMor) {
						printTaskLog(taskMor);
					}
				}
				log.info(" successfully get all recent task ");
					
			}
		}catch (Exception e) {
			log.error("failed get recent task list");
		}
	}


}
