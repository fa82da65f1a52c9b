/*
 * Wraps a vSphere web-service session and offers helpers built on the `_service` port and
 * `_serviceContent` inherited from VMwareHostConnection. The helpers read managed-object
 * properties, walk the inventory, wait for tasks to finish, and run file and process operations
 * inside guest VMs. Most reads go through getObjectProperties and getDynamicProperty, and the
 * inventory lookups for datacenters, hosts, VMs, disks and networks are built on
 * getContentsRecursively and the full traversal spec. Three static structures are shared by all
 * instances: a per-credential pool of managers with reference counts, a bounded cache of VM
 * references keyed by instance UUID, and a map of guest sessions keyed by integer id. Guest work
 * must follow a fixed order: openVM allocates a session id, loginVM binds a VM and credentials to
 * it, and only then do the process and file calls accept that id.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyFilterUpdate;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.xml.ws.soap.SOAPFaultException;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskReasonAlarm;
import com.vmware.vim25.TaskReasonSchedule;
import com.vmware.vim25.TaskReasonSystem;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;
import com.vmware.vim25.ArrayOfOptionValue;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.DistributedVirtualSwitchHostMember;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.Tag;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestOperationsFaultFaultMsg;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.TaskInProgressFaultMsg;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;
import javax.xml.datatype.DatatypeFactory;
import com.vmware.vim25.AlreadyExistsFaultMsg;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileInfo;
import com.vmware.vim25.GuestListFileInfo;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.ResourceInUseFaultMsg;

/**
 * Every public instance method is synchronized, so calls on one instance run one at a time, and a
 * long task wait blocks every other call made through the same manager.
 */
public class VMwarePropertyManager extends VMwareHostConnection {
	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);
	/**
	 * Set by both factory methods to the URL passed in, before the connection is made, and
	 * returned unchanged by getServiceURL.
	 */
	private String serviceURL = null;
	/**
	 * Codes written by the getVMDiskInfo methods through Disk_Info.setDiskType. They are a
	 * separate scheme from the DISK_PROVISIONING_* codes below, so a thin disk gets diskType 1 and
	 * provisioning 1, while a thick eager disk gets diskType 2 and provisioning 2.
	 */
	private static int DISK_THIN_PROVISIONED =1;
	private static int DISK_THICK_PROVISIONED =2;
	/**
	 * waitTaskFinish's budget in seconds. It sleeps WAIT_TASK_FINISH_SLEEP_INTERVAL seconds before
	 * each check, so 900 / 5 allows at most 180 checks.
	 */
	private static int WAIT_TASK_FINISH_MAX_TIMEOUT = 900;
	private static int WAIT_TASK_FINISH_SLEEP_INTERVAL = 5;
	
	/**
	 * Provisioning codes read back as bit flags by isThinProvision (bit value 1) and
	 * isEagerLyScrub (bit value 2). THICK_LAZY is 0, so it sets neither bit and both tests return
	 * false for it.
	 */
	public static final int DISK_PROVISIONING_THIN =1;
	public static final int DISK_PROVISIONING_THICK_LAZY =0;
	public static final int DISK_PROVISIONING_THICK_EAGER =2;
	
	/**
	 * Mutable pair used by the connection pool. `first` is a shared manager and `second` is the
	 * number of callers currently holding it, which GetVMwarePropertyManager increments and
	 * disconnect decrements.
	 */
	private static class Pair<T1, T2>
	{
		public T1 first;
		public T2 second;
		
		public Pair(T1 o1, T2 o2)
		{
			first = o1;
			second = o2;
		}
	}
	
	/**
	 * Connection pool keyed by getConnectionKey, mapping each key to the managers opened with
	 * those credentials and their reference counts. Every read and write in this class happens
	 * inside synchronized(GlobalVmwareRefs), and empty lists are removed rather than kept.
	 */
	private static Map<String, List<Pair<VMwarePropertyManager, Integer>>> GlobalVmwareRefs = new HashMap<String, List<Pair<VMwarePropertyManager, Integer>>>();
	
	// Maximum number of shared connections per key, read from the registry; 0 disables sharing
	private static int getVmwareConnPerKey()
	{
		// Reads the limit from the registry value VmwareConnPerKey. An unopenable key, a missing
		// value, a non-numeric value (the parseInt exception lands in the catch) or a negative
		// number all give 1, so only an explicit 0 reaches the unpooled path in
		// GetVMwarePropertyManager.
		RegUtils registry = new RegUtils();
		int handle = 0;
		
		try
		{
			handle = registry.openKey(RegUtils.REGISTRY_ROOTKEY);
			
			if (0 == handle)
			{
				return 1;
			}
			
			String value = registry.getValue(handle, "VmwareConnPerKey");

			if (null == value)
			{
				return 1;
			}
			
			int ret = Integer.parseInt(value);
			
			if (ret < 0)
			{
				ret = 1;
			}
			
			return ret;
		}
		catch (Exception e)
		{
			return 1;
		}
		finally
		{
			// The key is closed only if it was opened. Close errors are swallowed so they cannot
			// replace the value already chosen by the try or catch block.
			if (0 != handle)
			{
				try
				{
					registry.closeKey(handle);
				}
				catch (Exception e)
				{}
			}
		}
	}
	
	/**
	 * Hands out a connected manager for the URL and credentials. With a limit N > 0, once N
	 * managers exist for the key, the one with the lowest reference count is reused and its count
	 * incremented; otherwise a new one is connected and appended with count 1. Example with N = 2:
	 * the first two callers get new managers with counts 1 and 1, and the third gets the first
	 * manager, making its count 2, because ties keep the earlier entry.
	 */
	public static VMwarePropertyManager GetVMwarePropertyManager(String urlstr, String un, 
			String pw, boolean ignoreCert) throws Exception {
		int maxiConnPerKey = getVmwareConnPerKey();
		
		if (0 == maxiConnPerKey)
		{
			//if we didn't limit the # of connections per key, reuse the old codes
			return GetVMwarePropertyManager2(urlstr, un, pw, ignoreCert);
		}
		else
		{
			//we need to check if we can reuse the old VMwarePropertyManager
			String key = getConnectionKey(urlstr, un, pw);
		
			// The whole check-then-create sequence, including makeConnection, runs under the pool
			// lock. Two callers cannot both decide the list is short and both append, but every
			// caller of any key waits while a connection is being made.
			synchronized (GlobalVmwareRefs)
			{
				List<Pair<VMwarePropertyManager, Integer>> list = GlobalVmwareRefs.get(key);

				if (null != list && list.size() >= maxiConnPerKey)
				{
					Pair<VMwarePropertyManager, Integer> minPair = null;
					int minRef = 0;
					
					// minRef == 0 marks "no candidate yet". Pooled counts start at 1 and entries
					// are removed when they fall to 0, so a real count is never 0 here.
					for (Pair<VMwarePropertyManager, Integer> pair : list)
					{
						if (null != pair && null != pair.first &&
							(0 == minRef || minRef > pair.second))
						{
							minRef = pair.second;
							minPair = pair;
						}
					}
					
					if (null != minPair)
					{
						minPair.second++;
						
						return minPair.first;
					}
					//else we just fallthrough and create a new connection.
					else
					{
						// Reached only when every entry has a null manager. The whole list is
						// dropped and a new manager starts a fresh list below.
						GlobalVmwareRefs.remove(key);
					}
				}
				
				//we can create a new connection
				VMwarePropertyManager manager = new VMwarePropertyManager();
				
				manager.serviceURL = urlstr;
				// If makeConnection throws, the exception leaves before list.add, so a manager
				// that failed to connect never enters the pool.
				manager.makeConnection(urlstr, un, pw, ignoreCert);
				
				Pair<VMwarePropertyManager, Integer> pair = new Pair<VMwarePropertyManager, Integer>(manager, 1);

				// The list is fetched again because the branch above may have removed it, and a
				// null list here must be replaced by a new one that is put into the map.
				list = GlobalVmwareRefs.get(key);
				
				if (null == list)
				{
					list = new ArrayList<VMwarePropertyManager.Pair<VMwarePropertyManager,Integer>>();
					GlobalVmwareRefs.put(key, list);
				}
				
				list.add(pair);
	
				return manager;
			}
		}
	}
	
	/**
	 * Creates a fresh, unpooled manager on every call. A later disconnect finds no pool entry for
	 * it and closes the session directly.
	 */
	public static VMwarePropertyManager GetVMwarePropertyManager2(String urlstr, String un, 
			String pw, boolean ignoreCert) throws Exception {
		VMwarePropertyManager manager = new VMwarePropertyManager();
		manager.serviceURL = urlstr;
		manager.makeConnection(urlstr, un, pw, ignoreCert);
		return manager;
	}
	
	/**
	 * Reconnects this manager under its own lock. If that fails, the manager is removed from the
	 * pool so later GetVMwarePropertyManager calls no longer hand it out, and the original
	 * exception is rethrown. The pool lock is taken only after the instance lock is released, so
	 * this method never holds both.
	 */
	public VMwareHostConnection connect() throws Exception
	{
		Exception intenalException = null;
		VMwareHostConnection conn = null;
		// The key is rebuilt from the stored URL and credentials. It must equal the key used when
		// the manager was pooled, otherwise the pool entry cannot be found and removed.
		String key = getConnectionKey(_urlString, _userName, _password);

		synchronized(this)
		{		
			try
			{
				conn = connectInternal();
			}
			catch (Exception e)
			{
				//keep the exception
				intenalException = e;
			}
		}
		
		if (null != intenalException)
		{
			synchronized (GlobalVmwareRefs)
			{
				//the connection is failed and we must remove it from the global refs if it's limited
				//the following codes must be under lock of GlobalVmwareRef
				List<Pair<VMwarePropertyManager, Integer>> list = GlobalVmwareRefs.get(key);
				
				if (null != list)
				{
					Pair<VMwarePropertyManager, Integer> refPair = null;
					
					for (Pair<VMwarePropertyManager, Integer> pair : list)
					{
						if (null != pair && pair.first == this)
						{
							refPair = pair;
							break;
						}
					}
					
					if (null != refPair)
					{
						list.remove(refPair);
						
						if (0 == list.size())
						{
							GlobalVmwareRefs.remove(key);
						}
					}
				}				
			}
			
			throw intenalException;
		}
		
		return conn;
	}
	
	/**
	 * Releases one reference. Only when a pooled manager's count reaches 0 is the underlying
	 * session closed and the entry removed. For example, a count of 2 becomes 1 and the method
	 * returns with the session still open; the next call takes it to 0, closes it and removes the
	 * list if it is now empty.
	 */
	@Override
	public void disconnect() throws Exception
	{
		//if pooling enabled, we must check it here
		String key = getConnectionKey(_urlString, _userName, _password);
		
		synchronized (GlobalVmwareRefs)
		{
			List<Pair<VMwarePropertyManager, Integer>> list = GlobalVmwareRefs.get(key);
			
			if (null != list)
			{
				boolean findThis = false;
				Pair<VMwarePropertyManager, Integer> refPair = null;
				
				for (Pair<VMwarePropertyManager, Integer> pair : list)
				{
					if (null != pair && pair.first == this)
					{
						findThis = true;
						pair.second--;
						if (0 >= pair.second)
						{
							refPair = pair;
							// For a pooled manager the real close happens under the pool lock, not
							// the instance lock, so no other caller can be handed this manager
							// while it is closing.
							super.disconnect();
							break;
						}
					}
				}
				
				if (null != refPair)
				{
					list.remove(refPair);
					
					if (0 == list.size())
					{
						GlobalVmwareRefs.remove(key);
					}
				}
				
				// Finding the entry, even with a count still above zero, means the pool owns the
				// session. Falling through would close a connection other callers still hold.
				if (findThis)
				{
					//if we found our instance in the GlobalVmwareRefs, then we must return; 
					//Otherwise, we still need call super.disconnect();
					return;
				}
			}
		}

		// Only managers absent from the pool reach this point, for example those made by
		// GetVMwarePropertyManager2 or by connectToESX.
		synchronized (this)
		{
			super.disconnect();
		}
	}
	
	protected static String getConnectionKey(String urlstr, String un, 
			String pw)
	{
		return String.format("%s:%s:%s", (null != urlstr ? urlstr.toLowerCase() : null), un, pw);
	}

	/**
	 * Returns null when no service content is loaded or when reading the about info fails; the
	 * error is logged rather than thrown.
	 */
	public synchronized String getVIAPIVersion() {
		String viAPIVersion = null;
		try {
			if (_serviceContent != null) {
				viAPIVersion = _serviceContent.getAbout().getApiVersion();
			}
		}
		catch (Exception e) {
			log.error("getVIAPIVersion:" + e.getMessage());
		}
		return viAPIVersion;
	}

	/**
	 * Without service content the result stays errorFault. Otherwise any full product name
	 * containing "ESX" is classed as a host, and everything else as virtualCenter.
	 */
	public synchronized VMwareServerType getVmwareServerType() throws Exception {
		String serverType = null;
		VMwareServerType retVal = VMwareServerType.errorFault;
		if(_serviceContent != null){
			retVal = VMwareServerType.virtualCenter;
			serverType = _serviceContent.getAbout().getFullName();
			if(serverType.indexOf("ESX")>=0){
				retVal = VMwareServerType.esxServer;
			}
		}
		return retVal;
	}
	public synchronized String GetESXServerVersion() {
		String ESXServerVersion = null;
		try {
			if (_serviceContent != null) {
				ESXServerVersion = _serviceContent.getAbout().getVersion();
			}
		}
		catch (Exception e) {
			log.error("GetESXServerVersion"+e.getMessage());
		}
		return ESXServerVersion;
	}
	public synchronized String GetESXServerBuild()  {
		String ESXServerBuild = null;
		try {
			if (_serviceContent != null) {
				ESXServerBuild = _serviceContent.getAbout().getBuild();
			}
		}
		catch (Exception e) {
			log.error("ESXServerBuild"+e.getMessage());
		}
		return ESXServerBuild;
	}
	/**
	 * Reads the host's summary and returns config.product.version. A null host reference returns
	 * null without a server call.
	 */
	public String getESXHostVersion(ManagedObjectReference hostMor) throws Exception {
		if (hostMor == null) {
			return null;
		}
		HostListSummary Summary = (HostListSummary)getDynamicProperty(hostMor, "summary");
		String Version = Summary.getConfig().getProduct().getVersion();
		return Version;
	}

	/**
	 * Parses the text before the first dot as the major number and the text between the first and
	 * last dot as the minor number. The result is true for 5.5 or later: "6.0.0" gives major 6, so
	 * true; "5.1.0" gives 5 and 1, so false. A missing version or any parse error is logged and
	 * gives false.
	 */
	public boolean isSATASupported(ManagedObjectReference hostMor) {
		 try{
			String esxVersion = getESXHostVersion(hostMor);
			if(esxVersion.isEmpty()){
				log.error("ESX platform verions is empty.");
				return false;
			}
			int major = Integer.parseInt(esxVersion.substring(0, esxVersion.indexOf(".")));
			int minor = Integer.parseInt(esxVersion.substring(esxVersion.indexOf(".")+1, esxVersion.lastIndexOf(".")));
			if(major > 5 || ((major == 5) && (minor >= 5))){
				return true;
			}
			else{
				return false;
			}
		}catch(Exception e){
			log.error(e.getMessage());
		}
		return false;
	}

	//Retrieve the value of a property; the properties are specified in String[],
	//the order of value of property is same as that of property
	public synchronized List<ObjectContent> getObjectProperties(
			ManagedObjectReference collector, ManagedObjectReference morefObj,
			String[] properties) throws Exception {

		// A null object reference returns null without contacting the server.
		if (morefObj == null) {
			return null;
		}
		ManagedObjectReference userCollector = collector;

		// A null collector means the session's default property collector.
		if (userCollector == null)
			userCollector = _serviceContent.getPropertyCollector();

		ArrayList<PropertySpec> propertySpec = new ArrayList<PropertySpec>();
		// Builds one PropertySpec per requested path with all=false, so only the named paths are
		// fetched, and uses the object's own type as the spec type.
		for (int i = 0; i < properties.length; ++i) {
			PropertySpec propSpec = new PropertySpec();
			propSpec.setAll(Boolean.FALSE);
			propSpec.getPathSet().add(properties[i]);
			propSpec.setType(morefObj.getType());
			propertySpec.add(propSpec);
		}

		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(morefObj);
		oSpec.setSkip(Boolean.FALSE);

		PropertyFilterSpec filterSpec = new PropertyFilterSpec();
		filterSpec.getPropSet().addAll(propertySpec);
		filterSpec.getObjectSet().add(oSpec);

		// The filter names a single object, so callers read the first ObjectContent of the result.
		List<ObjectContent> results = _service.retrieveProperties(userCollector,
				Arrays.asList(filterSpec));

		return results;
	}

	/**
	 * Uses getMethod, so only public methods are found, including inherited ones. A null
	 * paramTypes means a no-argument method. A missing method is logged and returns false instead
	 * of throwing.
	 */
	boolean methodExists(Object obj, String methodName, Class[] paramTypes) {
		boolean exists = false;
		try {
			//Get the method object
			Method method = obj.getClass().getMethod(methodName, paramTypes);
			if (method != null)
				exists = true;
		} catch (Exception e) {
			log.error("methodExists"+e.getMessage());
		}
		return exists;
	}

	//Get the value of one property
	public synchronized Object getDynamicProperty(ManagedObjectReference mor, String propertyName)
			throws Exception {

		List<ObjectContent> objContent = null;
		try {
			// Any retrieval error is swallowed, so a failed call and an absent property both give
			// null to the caller.
			objContent = getObjectProperties(null, mor, new String[] { propertyName });
		} catch (Exception e) {

		}
		Object propertyValue = null;
		if (objContent != null) {
			// Only the first object and its first property are read, which matches the single-path
			// request made above.
			List<DynamicProperty> dynamicProperty = objContent.get(0).getPropSet();

			if (dynamicProperty != null
					&& dynamicProperty.size() > 0) {
				Object dynamicPropertyVal = dynamicProperty.get(0).getVal();
				String dynamicPropertyName = dynamicPropertyVal.getClass()
						.getName();
				// SOAP array wrappers named ArrayOfX are unwrapped by calling their getX() method
				// through reflection. For example, ArrayOfManagedObjectReference becomes the List
				// returned by getManagedObjectReference(), which is why callers cast results to
				// List.
				int index = dynamicPropertyName.indexOf("ArrayOf");
				if (index != -1) {
					String methodName = dynamicPropertyName.substring(index + "ArrayOf".length(),
									dynamicPropertyName.length());
					if (methodExists(dynamicPropertyVal, "get" + methodName, null))
						methodName = "get" + methodName;
					else
						//deal with things like ArrayOfStructuredCustomizations
						methodName = "get_" + methodName.toLowerCase();
					Method getMorMethod = dynamicPropertyVal.getClass().getDeclaredMethod(methodName, (Class<?>[])null);
					propertyValue = getMorMethod.invoke(dynamicPropertyVal, (Object[])null);
				}
				else 
					if (dynamicPropertyVal.getClass().isArray()) {
						propertyValue = dynamicPropertyVal;
				}
				else {
					propertyValue = dynamicPropertyVal;
				}
			}
		}
		return propertyValue;
	}

	/**
	 * A null reference throws, while an absent property or an array value returns null. Any other
	 * value is cast to a reference, so a List produced by an ArrayOf wrapper makes the cast throw.
	 */
	public synchronized ManagedObjectReference getMoRefProp(ManagedObjectReference objMor, String propName)
			throws Exception {		
		if (objMor == null) {
			log.debug("getMoRefProp: objMor is null");
			throw new Exception("objMor is null");		
		}
		Object props = getDynamicProperty(objMor, propName);
		ManagedObjectReference propmor = null;
		if (props != null && !props.getClass().isArray())
			propmor = (ManagedObjectReference) props;
		return propmor;
	}
	/**
	 * These service-content getters read fields fetched at connect time and make no server call.
	 */
	public synchronized ManagedObjectReference getEventManager() {
		return _serviceContent.getEventManager();
	}
	public synchronized ManagedObjectReference getTaskManager() {
		return _serviceContent.getTaskManager();
	}
	public synchronized ManagedObjectReference getAlarmManager() {
		return _serviceContent.getAlarmManager();
	}
	public synchronized ManagedObjectReference getFileManager() {
		return _serviceContent.getFileManager();	
	}
	public synchronized ManagedObjectReference getPropertyCollector() {
		return _serviceContent.getPropertyCollector();		
	}
	
	public synchronized ManagedObjectReference getSearchIndex() {
		return _serviceContent.getSearchIndex();		
	}
	
	/**
	 * Matches a change to a watched path by substring (lastIndexOf >= 0), so the change
	 * "info.state" fills the slots for both "state" and "info.state". A REMOVE operation stores ""
	 * rather than null, so a removed value still differs from "not yet seen".
	 */
	protected void updateValues(String[] props, PropertyChange propChange,
			Object[] vals) {

		for (int findi = 0; findi < props.length; findi++) {
			if (propChange.getName().lastIndexOf(props[findi]) >= 0) {
				if (propChange.getOp() != PropertyChangeOp.REMOVE) {
					vals[findi] = propChange.getVal();
				} else {
					vals[findi] = "";
				}
			}
		}
	}
	/**
	 * Casts the property to String. An unreadable property or a non-string value (the
	 * ClassCastException is caught too) gives null, logged only at debug level.
	 */
	public synchronized String getProp(ManagedObjectReference obj, String property) 
	{
		String propertyVal = null;
		try {
			propertyVal = (String)getDynamicProperty(obj, property);				
		} 
		catch (Exception e) {
			log.debug("getProp:" + e.getMessage());
		}		
		return propertyVal;
	}
	/**
	 * Finds the VM's datacenter by climbing `parent` links. If the VM chain has none, it climbs
	 * from the VM's first datastore instead. It then builds a path of names from the datacenter up
	 * to, but not including, the root folder. Example: root, then folder "Prod", then datacenter
	 * "DC1" gives "DC1/" and then "Prod/DC1/", with a trailing slash. Any failure returns null.
	 */
	public synchronized String GetDCInventoryPath(ManagedObjectReference vmMor) {
		String dcInventoryPath = ""; 
		ManagedObjectReference DatacenterMoref = null;
		ManagedObjectReference nextmor = null; ManagedObjectReference tempmor = null;

		try 
		{
			tempmor = vmMor;

			// The loop ends either at the first Datacenter ancestor or at the root, whose parent
			// is null.
			while ((nextmor = getMoRefProp(tempmor, "parent")) != null)
			{
				tempmor = nextmor;
				if (nextmor.getType().equalsIgnoreCase("Datacenter"))
				{
					DatacenterMoref = nextmor;
					break;
				}
			}

			if (DatacenterMoref == null)
			{
				ManagedObjectReference[] datastores = null;
				// The datastore route is the fallback for VMs whose own parent chain has no
				// datacenter; only the first datastore is used.
				List<ManagedObjectReference> dsList = (List<ManagedObjectReference>) getDynamicProperty(vmMor, "datastore");
				datastores = dsList.toArray(new ManagedObjectReference[dsList.size()]);
				if (datastores != null) 
				{
					// Here the datastore's own parent is fetched first, and the type test starts
					// one level above it.
					nextmor = getMoRefProp(datastores[0], "parent");
					if(nextmor != null){
						while ((nextmor = getMoRefProp(nextmor, "parent")) != null)
						{
							tempmor = nextmor;
							if (nextmor.getType().equalsIgnoreCase("Datacenter"))
							{
								DatacenterMoref = nextmor;
								break;
							}
						}
					}
				}
				if(DatacenterMoref == null){
					throw new Exception("Error in Datacenter Name:DatacenterMoref is null.\n");
				}
			}
			tempmor = DatacenterMoref;

			// Prepend the name of every object from the datacenter up to, but excluding, the root
			while (true) 
			{
				// The root folder has no parent, so the loop stops before adding the root's name
				// to the path.
				nextmor = getMoRefProp(tempmor, "parent");
				if (nextmor == null) {
					break;
				}
				String tempmorName = getProp(tempmor, "name");
				if (tempmorName != null)
				{
					dcInventoryPath = tempmorName + "/" + dcInventoryPath;
				}
				tempmor = nextmor;
			}
		} 
		catch (Exception e) 
		{
			log.debug("Returning null from GetDCInventoryPath");
			dcInventoryPath = null;
		}
		return dcInventoryPath;

	}

	/**
	 * Runs the same two-route datacenter search as GetDCInventoryPath but returns the datacenter
	 * reference itself. Any failure, including not finding one, returns null.
	 */
	public synchronized ManagedObjectReference GetDCMoref(ManagedObjectReference vmMor) {
		ManagedObjectReference DatacenterMoref = null;
		ManagedObjectReference nextmor = null; ManagedObjectReference tempmor = null;

		try {
			tempmor = vmMor;
			while ((nextmor = getMoRefProp(tempmor, "parent")) != null){
				tempmor = nextmor;
				if (nextmor.getType().equalsIgnoreCase("Datacenter")) {
					DatacenterMoref = nextmor;
					break;
				}
			}
			if (DatacenterMoref == null ) {
				List<ManagedObjectReference> datastores = (List<ManagedObjectReference>) getDynamicProperty(vmMor, "datastore");
				if (datastores != null) {							
					nextmor = getMoRefProp(datastores.get(0), "parent");
					if(nextmor != null){
						while ((nextmor = getMoRefProp(nextmor, "parent")) != null) {
							tempmor = nextmor;
							if (nextmor.getType().equalsIgnoreCase("Datacenter")) {
								DatacenterMoref = nextmor;
								break;
							}
						}
					}
				}
				if(DatacenterMoref == null) {
					throw new Exception("Error in Datacenter Name:DatacenterMoref is null.\n");
				} 						
			}									
		} 
		catch (Exception e){
			log.debug("Returning null from GetDCMoref");
			DatacenterMoref = null;
		}
		return DatacenterMoref;
	}

	/**
	 * Starts at the VM's grandparent, logs each ancestor's type, and falls back to the datastore
	 * chain like the methods above. It returns the datacenter reference's value, not its name
	 * property, and any failure gives null. It is not synchronized, but every server call it makes
	 * goes through synchronized methods.
	 */
	String GetDCNamefromVMMoref(ManagedObjectReference vmMor) 
	{
		String dcName = null; ManagedObjectReference nextmor = null;  
		try
		{
			ManagedObjectReference FolderVM = null;
			ManagedObjectReference DatacenterMoref = null;
			FolderVM = getMoRefProp(vmMor, "parent");
			if (FolderVM != null)
			{
				DatacenterMoref = getMoRefProp(FolderVM, "parent");
			}

			while (DatacenterMoref != null)
			{
				String morefType = DatacenterMoref.getType();
				if (morefType != null)
				{
					log.info(String.format("GetDCNamefromVMMoref: parent type is %s.", morefType));
					if (morefType.equalsIgnoreCase("Datacenter"))
						break;
				}
				else
				{
					log.error("GetDCNamefromVMMoref: parent's type is null.");
				}
				DatacenterMoref = getMoRefProp(DatacenterMoref, "parent");

			}

			if (DatacenterMoref == null)
			{
				List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)getDynamicProperty(vmMor, "datastore");
				if (datastores != null) 
				{
					nextmor = getMoRefProp(datastores.get(0), "parent");
					if(nextmor != null){
						while ((nextmor = getMoRefProp(nextmor, "parent")) != null) 
						{
							if (nextmor.getType().equalsIgnoreCase("Datacenter"))
							{
								DatacenterMoref = nextmor;
								break;
							}
						}
					}
				}
				if(DatacenterMoref == null){
					throw new Exception("Error in Datacenter Name:DatacenterMoref is null.\n");
				}
			}

			// This is the reference value, the same value find_vmnameUnderDataCenter compares when
			// it looks a datacenter up by name.
			dcName = DatacenterMoref.getValue();
		}
		catch (Exception e)
		{
			dcName = null;
		}
		return dcName;
	}

	/**
	 * Fetches the name of every object of the type under the root using the full traversal,
	 * decodes each name with VM_Info.decodeName, and returns the first exact match. An empty or
	 * null name, no results, or no match all return null.
	 */
	public synchronized ManagedObjectReference getDecendentMoRef(
			ManagedObjectReference root, String type, String name)
			throws Exception {

		if (name == null || name.length() == 0) {
			return null;
		}

		String[][] typeinfo = { { type, "name" }, };

		ObjectContent oc[] = getContentsRecursively(null, root, typeinfo, true);
		if (oc == null || oc.length == 0) {
			return null;
		}
		ManagedObjectReference mor = null;
		List<DynamicProperty> propary = null;
		String propval = null;
		boolean found = false;
		// The loop stops as soon as a match is found, so `mor` still holds the matching object
		// when the loop exits.
		for (int oci = 0; oci < oc.length && !found; oci++){
			mor = oc[oci].getObj();
			propary = oc[oci].getPropSet();
			propval = null;
			
			// A null type accepts every returned object; otherwise objects of other types are
			// skipped.
			if (type == null || type.equals(mor.getType())) {
				if(propary.size() > 0){
					propval = (String) propary.get(0).getVal();
			    	if (null != propval) {
			    		propval = VM_Info.decodeName(propval);
			    	}
				}
				found = (propval != null && name.equals(propval));
			}
		}
		if (!found) {
			mor = null;
		}
		return mor;
	}
	
	/**
	 * Same search as the overload above, with an option to compare the decoded name without regard
	 * to case.
	 */
	public synchronized ManagedObjectReference getDecendentMoRef(
			ManagedObjectReference root, String type, String name, boolean ignoreCase)
			throws Exception {

		if (name == null || name.length() == 0) {
			return null;
		}

		String[][] typeinfo = { { type, "name" } };

		ObjectContent oc[] = getContentsRecursively(null, root, typeinfo, true);
		if (oc == null || oc.length == 0) {
			return null;
		}
		ManagedObjectReference mor = null;
		List<DynamicProperty> propary = null;
		String propval = null;
		boolean found = false;
		for (int oci = 0; oci < oc.length && !found; oci++){
			mor = oc[oci].getObj();
			propary = oc[oci].getPropSet();
			propval = null;
			
			if (type == null || type.equals(mor.getType())) {
				if(propary.size() > 0){
					propval = (String) propary.get(0).getVal();
			    	if (null != propval) {
			    		propval = VM_Info.decodeName(propval);
			    	}
				}
				if (ignoreCase)
					found = (propval != null && name.equalsIgnoreCase(propval));
				else
					found = (propval != null && name.equals(propval));
					
			}
		}
		if (!found) {
			mor = null;
		}
		return mor;
	}
	
	
	/**
	 * Returns every object of the type found by a full traversal from the root (the root folder
	 * when null). The result is an empty list, never null, when nothing matches.
	 */
	public synchronized ArrayList<ManagedObjectReference> getDecendentMoRefs(
			ManagedObjectReference root, String type) throws Exception {
		String[][] typeinfo = { { type, "name" } };

		ObjectContent oc[] = getContentsRecursively(null, root, typeinfo, true);
		ArrayList<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
		
		if (oc == null || oc.length == 0) {
			return refs;
		}
		
		for (int oci = 0; oci < oc.length; ++oci) {
			refs.add(oc[oci].getObj());
		}
		return refs;
	}
	
	/**
	 * With recurse false no selection specs are sent, so only the root object itself is examined;
	 * the result is at most that one object, and only if its type matches.
	 */
	public synchronized ArrayList<ManagedObjectReference> getDecendentMoRefs(
			ManagedObjectReference root, String type, boolean recurse) throws Exception {
		String[][] typeinfo = { { type, "name" } };

		ObjectContent oc[] = getContentsRecursively(null, root, typeinfo, recurse);
		ArrayList<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
		
		if (oc == null || oc.length == 0) {
			return refs;
		}
		
		for (int oci = 0; oci < oc.length; ++oci) {
			refs.add(oc[oci].getObj());
		}
		return refs;
	}

	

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
		// Without type info there is nothing to fetch, and the result is null rather than an empty
		// array.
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
		// Without recursion the filter covers the root object alone.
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
		
		// The server returns one ObjectContent per visited object that matches a requested type,
		// and the list is copied into an array for callers.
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
		// These specs carry only a name and point back to TraversalSpecs of that name. This lets a
		// traversal recurse, for example rpToRp selecting itself to descend nested resource pools.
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

		// Every spec that is referenced by name must be in the returned set, or the server cannot
		// resolve the references. visitFolders comes first because the root of a search is
		// normally a folder.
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
		// Groups the paths by type. The first element of each row is the type and the rest are
		// paths. Example: {{"VirtualMachine","name"},{"VirtualMachine","name","config"}} becomes
		// one spec for VirtualMachine with {name, config}, with the duplicate removed by the set.
		for (int ti = 0; ti < typeinfo.length; ti++) {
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
			String type = ki.next();
			PropertySpec pSpec = new PropertySpec();
			Set<String> props = tInfo.get(type);
			pSpec.setType(type);
			// A type given with no paths, such as {{"HostSystem"}}, gets all=true, so every
			// property of that type is fetched.
			pSpec.setAll(props.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
			int index = 0;
			@SuppressWarnings("unchecked")
			ArrayList<String> PropSet = new ArrayList<String>();
			Iterator<String> pi = props.iterator();
			while (pi.hasNext()) {
				String prop = pi.next();
				// `index` stays 0, so each path is inserted at the front and the list comes out in
				// reverse of the set's iteration order. HashSet order is unspecified either way.
				PropSet.add(index,prop);
			}
			pSpec.getPathSet().addAll(PropSet);
			pSpecs.add(pSpec);
		}
		return pSpecs.toArray(new PropertySpec[0]);
	}
	
	/**
	 * Returns the first descendant of the given type, or null if there is none.
	 */
	
	public synchronized ManagedObjectReference getFirstDecendentMoRef(ManagedObjectReference root, String type)
	throws Exception
	{
		// Runs a full recursive search and takes whichever match the server listed first; the
		// order is not defined here.
		ArrayList<ManagedObjectReference> moreflist = getDecendentMoRefs(root, type);
		ManagedObjectReference mor = null;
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
	// endVals and filterVals hold the latest value seen for each watched path, by position. Both
	// start as null, so no expected value matches before the first update arrives.
	Object[] endVals = new Object[endWaitProps.length];
	Object[] filterVals = new Object[filterProps.length];

	PropertyFilterSpec spec = new PropertyFilterSpec();
	spec.getObjectSet().add(new ObjectSpec());
	spec.getObjectSet().get(0).setObj(objmor);
	spec.getPropSet().add(new PropertySpec());
	spec.getPropSet().get(0).getPathSet().addAll(Arrays
			.asList(filterProps));
	spec.getPropSet().get(0).setType(objmor.getType());
	spec.getObjectSet().get(0).setSkip(Boolean.FALSE);
	
	// The filter lives on the server. The finally block below destroys it on every exit path, so
	// repeated waits do not leave filters behind.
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
	try {
	while (!reached) {
		boolean retry = true;
		  while (retry) {
			  try {
				  // waitForUpdates blocks until something changes after `version`. The empty
				  // initial version returns the current state, so a task that has already finished
				  // ends the wait at once.
				  updateset = _service.waitForUpdates(_serviceContent.getPropertyCollector(), version); 
				  retry = false;
			  } catch (Exception e) {
				  // only a SOAP fault reporting a socket timeout is retried; anything else ends the wait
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
				  } else {
					  throw e;
				  }
			  }
		  }
		// Saving the version makes the next poll return only changes after this update set.
		version = updateset.getVersion();
		if (updateset == null || updateset.getFilterSet() == null) {
			continue;
		}
		filtupary = updateset.getFilterSet();
		filtup = null;
		for (int fi = 0; fi < filtupary.size(); fi++) {
			filtup = filtupary.get(fi);
			objupary = filtup.getObjectSet();
			objup = null;
			propchgary = null;
			for (int oi = 0; oi < objupary.size(); oi++) {
				objup = objupary.get(oi);
				// Creation (ENTER), change (MODIFY) and removal (LEAVE) updates all carry property
				// changes, and each one is recorded.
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
			// The wait ends when any end-wait path equals any of its expected values. Example:
			// endWaitProps {"state"} with {{SUCCESS, ERROR}}; a change "info.state" = RUNNING
			// matches neither, while SUCCESS sets reached.
			for (int chgi = 0; chgi < endVals.length && !reached; chgi++) {
				
				for (int vali = 0; vali < expectedVals[chgi].length && !reached; vali++) {
					expctdval = expectedVals[chgi][vali];
					
					
					reached = expctdval.equals(endVals[chgi]) || reached;
				}
			}
		}  // End of while wait loop
	} finally {
		_service.destroyPropertyFilter(filterSpecRef);
	}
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

		// The compute resource's environment browser answers questions about what a given host
		// supports.
		ManagedObjectReference envBrowseMor = getMoRefProp(computeResMor, "environmentBrowser");

		ConfigTarget configTarget = _service.queryConfigTarget(envBrowseMor, hostMor);

		// A null answer becomes an exception, so callers never receive a null target.
		if (configTarget == null) {
			throw new Exception(
					"No ConfigTarget found in the ComputeResource");
		}
		return configTarget;

	}
	

	/**
	 * Asks the environment browser for the host's VM configuration options. A null key requests
	 * the default option set. A null answer is raised as an exception.
	 */
	public synchronized VirtualMachineConfigOption getVirtualMachineConfigOptionForHost(ManagedObjectReference computeResMor, ManagedObjectReference hostMor)
			throws Exception {

		ManagedObjectReference envBrowseMor = getMoRefProp(computeResMor, "environmentBrowser");

		VirtualMachineConfigOption cfgOpt = _service.queryConfigOption(envBrowseMor, null, hostMor);

		if (cfgOpt == null) {
			throw new Exception(
					"No VirtualMachineConfigOption found in the ComputeResource");
		}
		return cfgOpt;

	}

	
	/**
	 * Replaces the extension after the last dot with "-ctk.vmdk". Example: "[ds1] vm1/vm1.vmdk"
	 * gives "[ds1] vm1/vm1-ctk.vmdk". A name with no dot makes substring throw.
	 */
	public synchronized String GetCTKFileName(String vmDiskFilename )
	{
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
		// A null host name returns null without a search. Otherwise the host must match exactly
		// after its name is decoded.
		if(hostname!= null)
		{
			hostmor = getDecendentMoRef(hostFolderMor, "HostSystem", hostname);
		}

		return hostmor;
	}

	/**
	 * Returns every HostSystem below the folder, found recursively; the list is empty, not null,
	 * when there are none.
	 */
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
		// Returns the datacenter's hostFolder reference, or null when it cannot be read.
		ManagedObjectReference hfmor = getMoRefProp(dcmor, "hostFolder");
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
		
		try {
			// Every failure, including a missing environment browser, is logged at debug level and
			// yields null instead of an exception.
			ManagedObjectReference envBrowseMor = getMoRefProp(computeResMor, "environmentBrowser");
		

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

		// Blocks until the task finishes. The text "Success" gives true; any other error text is
		// written to the product log and gives false.
		String errString = getTaskError(taskmor, false, "");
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

		
		// Result codes: 0 for success; 1 when handleTaskInProgress is set and the task failed
		// because another task held the object, a case that is not written to the error log; 2 for
		// every other failure.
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
	
	
	
	/**
	 * Polls the task's entity for running tasks every WAIT_TASK_FINISH_SLEEP_INTERVAL seconds. It
	 * returns true as soon as none are running and false once the 900-second budget is used up.
	 * Because it sleeps before the first check, the call takes at least 5 seconds even when
	 * nothing is running.
	 */
	public synchronized boolean waitTaskFinish(ManagedObjectReference taskmor) throws Exception
	{
		int timeToWait=WAIT_TASK_FINISH_MAX_TIMEOUT;
		boolean ifRunningTasksExist = false;
		do
		{			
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
		// A task whose info cannot be read counts as "nothing running".
		TaskInfo taskInfo = (TaskInfo)getDynamicProperty(taskmor, "info");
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
					// A recent task whose info cannot be read is skipped rather than failing the
					// whole check.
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
		// Blocks until info.state reaches SUCCESS or ERROR. res[0] holds the last info.state
		// value, because filterProps lists "info.state" first.
		Object[] res = waitForValues(taskMor, new String[] {"info.state", "info.error" }, new String[] {"state"}, new Object[][] { new Object[] 
		              { TaskInfoState.SUCCESS, TaskInfoState.ERROR } });
		if (res[0].equals(TaskInfoState.SUCCESS))
		{
			error = "Success";
		}
		else 
		{
			// The error is read from a fresh copy of the task info, because the wait only recorded
			// the state.
			TaskInfo tinfo = (TaskInfo) getDynamicProperty(taskMor, "info");
			LocalizedMethodFault fault = tinfo.getError();
			
			if (fault != null) {
				logRecentTaskwhenfailed(tinfo, fault);
				
				log.error("Fault " + fault.getFault().getClass().toString() + " " + fault.getFault().getFaultMessage() +
										fault.getFault().getFaultCause());
				log.error("Message "+ fault.getLocalizedMessage());
				error = fault.getLocalizedMessage();
				
				// When the caller asks for it, a TaskInProgress fault is reported as
				// "TaskInProgress". If the blocking task is still running, a localized message
				// naming it is logged; a user-started task also names the user.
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
			// An ERROR state with no fault attached, or a fault without a message, becomes
			// "Failure", so a failed task never reports null.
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
		// Waits exactly like getTaskError, then returns the full info, so the result always
		// describes a finished task.
		waitForValues(taskMor, new String[] {"info.state", "info.error" }, new String[] {"state"}, new Object[][] { new Object[] 
		             { TaskInfoState.SUCCESS, TaskInfoState.ERROR } });
		TaskInfo tinfo = (TaskInfo) getDynamicProperty(taskMor, "info");
		return tinfo;
	}

	/**
	 * Acts only on TaskInProgress faults. It logs the task that blocked the operation and then
	 * every recent task on the failed task's entity. Any error while collecting this is logged and
	 * swallowed, so diagnostics never change the caller's result.
	 */
	private void logRecentTaskwhenfailed(TaskInfo taskInfo, LocalizedMethodFault fault) {

		try {
			MethodFault faultObject = fault.getFault();
			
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

	
	/**
	 * Writes a task's state, timing, chain keys, locked objects, reason, error and description to
	 * the log. A task whose info cannot be read produces a single error line and nothing more.
	 */
	private void printTaskLog(ManagedObjectReference taskMor)
	{
		ManagedObjectReference recentTask = taskMor; 
		TaskInfo recentTaskInfo = null;
		try
		{
			recentTaskInfo = (TaskInfo)getDynamicProperty(recentTask, "info");
		}
		catch(Exception e)
		{
			log.error("\n\r  a recent task, but cannot get it task info: "+ recentTask.getType() + " " + recentTask.getValue());
			return;
		}
		
		TaskInfoState taskState = recentTaskInfo.getState();
		if( taskState != null)
		{
			if(taskState.equals(TaskInfoState.RUNNING))
			{
 				log.error("\n\r a running task now: "+ recentTaskInfo.getName() + " " + recentTaskInfo.getEntityName() +" "+ recentTaskInfo.getDescriptionId() +" "+recentTaskInfo.getProgress() );
			}
			else
			{
				log.error("\n\r  a recent task: "+ recentTaskInfo.getName() + " " + recentTaskInfo.getKey() +" "+ recentTaskInfo.getDescriptionId() +" "+taskState.value() );
			}
		}		
		
		log.info("-----------detail task info-------------------");
		log.error("time log: " + recentTaskInfo.getQueueTime() + " "+ recentTaskInfo.getStartTime() +" "+ recentTaskInfo.getCompleteTime());

		log.error("task chain: " + recentTaskInfo.getKey() + " "+ recentTaskInfo.getParentTaskKey() +" "+recentTaskInfo.getRootTaskKey()+ " "+recentTaskInfo.getEventChainId());
		
		if(recentTaskInfo.getLocked()!= null)
		{
			String lockedObj = "";
			for(ManagedObjectReference mor:recentTaskInfo.getLocked())
			{
				lockedObj += "  " + mor.getType() + " " + mor.getValue();
			}
			if(!lockedObj.isEmpty())
				log.error("running task locked obj: "+ lockedObj);
		}
				
		if(recentTaskInfo.getReason() != null)
		{
			String reasonMsg = "task caused by: ";
			TaskReason reason = recentTaskInfo.getReason();
			// The reason checks are independent ifs rather than else-ifs. A reason object has one
			// concrete type, so at most one of them adds text.
			if(reason instanceof TaskReasonAlarm )
			{
				reasonMsg += "alarm task " + ((TaskReasonAlarm)reason).getAlarmName() + " " + ((TaskReasonAlarm)reason).getEntityName();
			}
			if(reason instanceof TaskReasonSchedule )
			{
				reasonMsg += "scheduled task " + ((TaskReasonSchedule)reason).getName();
			}
			if(reason instanceof TaskReasonSystem )
			{
				reasonMsg += "system task ";
			}
			if(reason instanceof TaskReasonUser )
			{
				reasonMsg += "user task " + ((TaskReasonUser)reason).getUserName();
			}
			log.error(reasonMsg);			
		}

		if(recentTaskInfo.getError() != null)
		{
			log.error("eror task info: " + recentTaskInfo.getError().getLocalizedMessage());
		}
		
		if(recentTaskInfo.getDescription() != null)
		{
			log.error(" task phase info: " + recentTaskInfo.getDescription().getKey() + " " + recentTaskInfo.getDescription().getMessage());
		}	
		
		log.error("other info: " + recentTaskInfo.getChangeTag() + " " + recentTaskInfo.isCancelable() + " " + recentTaskInfo.isCancelled());
		log.error("------------end-------------------");
		
	}

	/**
	 * Same wait algorithm as waitForTaskValues, but without retrying socket timeouts: any fault
	 * from waitForUpdates propagates once the filter has been destroyed. An empty update set
	 * leaves `version` unchanged and polls again. The returned array holds the last value seen for
	 * each filter path, by position.
	 */
	public synchronized Object[] waitForValues(ManagedObjectReference objmor,
			String[] filterProps, String[] endWaitProps, Object[][] expectedVals)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, 
			InvalidCollectorVersionFaultMsg
	{
		// version string is initially empty
		String version = "";
		Object[] endVals = new Object[endWaitProps.length];
		Object[] filterVals = new Object[filterProps.length];

		PropertyFilterSpec spec = new PropertyFilterSpec();
		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(objmor);
		oSpec.setSkip(Boolean.FALSE);
		spec.getObjectSet().add(oSpec);

		PropertySpec pSpec = new PropertySpec();
		pSpec.getPathSet().addAll(Arrays.asList(filterProps));
		// Get the type of the property spec from the objmor (managed objected
		// reference)
		pSpec.setType(objmor.getType());

		// Create and add property filter specification
		spec.getPropSet().add(pSpec);
		ManagedObjectReference filterSpecRef =
			_service.createFilter(_serviceContent.getPropertyCollector(), spec, true);

		boolean reached = false;

		UpdateSet updateset = null;
		List<PropertyFilterUpdate> filtupary = null;
		List<ObjectUpdate> objupary = null;
		List<PropertyChange> propchgary = null;
		try {
		while(!reached)
		{
			// do wait	
			updateset = _service.waitForUpdates(_serviceContent.getPropertyCollector(), version);
			if (updateset == null || updateset.getFilterSet() == null)
			{//continue looping
				continue;
			}
			version = updateset.getVersion();
			filtupary = updateset.getFilterSet();

			for (PropertyFilterUpdate filtup : filtupary)
			{
				objupary = filtup.getObjectSet();
				for(ObjectUpdate objup : objupary)
				{
					if(objup.getKind() == ObjectUpdateKind.MODIFY || 
							objup.getKind() == ObjectUpdateKind.ENTER ||
							objup.getKind() == ObjectUpdateKind.LEAVE)
					{//record changes
						propchgary = objup.getChangeSet();
						for (PropertyChange propchg : propchgary)
						{//record intermediate state, and end states
							// Uses the (props, vals, change) overload; its matching rule is the
							// same as the other updateValues.
							updateValues(endWaitProps, endVals, propchg);
							updateValues(filterProps, filterVals, propchg);
						}
					}
				}
			}
			
			//check if all end props met their expected conditions in any order
			Object expctdval = null;
			// Each end-wait path has its own row of accepted values, indexed in parallel with
			// endWaitProps.
			for(int chgi=0; chgi<endVals.length && !reached; chgi++)
			{
				for(int vali=0; vali<expectedVals[chgi].length && !reached; vali++)
				{
					expctdval = expectedVals[chgi][vali];
					reached = expctdval.equals(endVals[chgi]) || reached;
				}
			}
		}
		} finally {
			// Destroy the filter when we are done, or when the wait fails.
			_service.destroyPropertyFilter(filterSpecRef);
		}
		return filterVals;
	}
	
	/*
	 * Update the property value to prop array.
	 */
	public synchronized void updateValues(String[] props, Object[] vals, PropertyChange propchg)
	{
		// A change fills every slot whose path appears anywhere in the change name. Example: prop
		// "state" matches the change "info.state". A REMOVE operation stores "".
		for (int findi = 0; findi < props.length; findi++)
		{
			if (propchg.getName().lastIndexOf(props[findi]) >= 0)
			{
				if (propchg.getOp() == PropertyChangeOp.REMOVE)
				{
					vals[findi] = "";
				} else
				{
					vals[findi] = propchg.getVal();
				}
			}
		}
	}	
	
	/**
	 * Returns the backing file names of the VM's disks, ordered by device key. Only devices whose
	 * backing class name contains one of the listed disk backing names are kept, and the
	 * raw-disk-mapping version 1 backing is accepted here. The result is null when the device list
	 * cannot be read.
	 */
	public synchronized ArrayList<String> getVMDiskUrls(ManagedObjectReference VMMoref)
	{
		VirtualDevice[] vDevs=null;
		List<VirtualDevice> livd=null;
		Disk_Info dskInfo = null;
		int j = 0;
		try
		{
			livd = (List<VirtualDevice>)getDynamicProperty(VMMoref, "config.hardware.device");
		} 
		catch (Exception e)
		{
				e.printStackTrace();
		}
		if(livd != null)
			vDevs = livd.toArray(new VirtualDevice[livd.size()]);
		if( vDevs == null)
		{
			log.debug("Unable to get Virtual devices. Virtual Machine got created. " +
					"VM is to be deleted.");
			return null;
		}
		ArrayList<Disk_Info> vmDisks = null;
		if(vDevs.length >0)
			vmDisks =  new ArrayList<Disk_Info>();
		ArrayList<String> vmDiskURLs = null;
		for(int i=0; i< vDevs.length; i++)
		{
			if (vDevs[i] .getBacking() != null && 
				((vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer1BackingInfo")!= -1) || 
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer1BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskRawDiskMappingVer1BackingInfo") != -1)))
			{
				dskInfo = new Disk_Info();
				// Every backing accepted by the name test is handled as a file backing, which is
				// where the file name comes from.
				VirtualDeviceFileBackingInfo vBackInfo = (VirtualDeviceFileBackingInfo)vDevs[i].getBacking();
				dskInfo.setdiskURL(vBackInfo.getFileName());
				dskInfo.setDiskDeviceKey(vDevs[i].getKey());
				dskInfo.setchangeID("");
				dskInfo.setDiskUnitNumber(vDevs[i].getUnitNumber());
				vmDisks.add(dskInfo);
			}
		}
		
		//Ordering the list by DeviceKeys of Disks
		bubblesrt(vmDisks);
		
		// collect the disk URLs in the sorted order
		if(vmDisks != null)
		{
			vmDiskURLs  = new ArrayList<String>();
			for(j=0; j < vmDisks.size(); j++)
			{
				vmDiskURLs.add(j, vmDisks.get(j).getdiskURL());
			}
		}
		return vmDiskURLs;
	}
	
	/**
	 * Static synchronized locks the class, not an instance. Sorts in place by ascending device key
	 * and swaps only when strictly greater, so disks with equal keys keep their original order.
	 */
	public static synchronized void bubblesrt(ArrayList<Disk_Info> list)
	{
		Disk_Info temp;
		if(list.size() > 1)
		{
			for (int x=0; x<list.size(); x++)
			{
				for (int i=0; i < (list.size() - x - 1); i++)
				{
					if (list.get(i).getDiskDeviceKey() > list.get(i+1).getDiskDeviceKey())
					{
						temp = list.get(i);
						list.set(i, list.get(i+1));
						list.set(i+1, temp);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a Disk_Info for each disk with a flat, sparse or SE-sparse backing, in device-list
	 * order without sorting. It records file name, uuid, key, unit number, thin or thick type and
	 * controller key, and classifies the controller. The result is null when the device list
	 * cannot be read.
	 */
	public synchronized ArrayList<Disk_Info> getVMDiskInfo(ManagedObjectReference VMMoref)
	{
		VirtualDevice[] vDevs=null;
		List<VirtualDevice> lvd=null;
		Disk_Info dskInfo = null;
		
		try
		{
			lvd = (List<VirtualDevice>)getDynamicProperty(VMMoref, "config.hardware.device");
			if(lvd!=null)
			{
			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);
			}
		} 
		catch (Exception e)
			{
				e.printStackTrace();
			}
		if( vDevs == null)
		{
			log.debug("Unable to get Virtual devices. Virtual Machine got created. " +
				"VM is to be deleted.");
			return null;
		}

		ArrayList<Disk_Info> vmDiskURLs = null;
		if(vDevs.length >0)
			vmDiskURLs = new ArrayList<Disk_Info>();
		for(int i=0; i< vDevs.length; i++)
		{
			if (vDevs[i] .getBacking() != null && 
				((vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer1BackingInfo")!= -1) || 
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskFlatVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer1BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSparseVer2BackingInfo")!= -1) ||
				 (vDevs[i].getBacking().getClass().getCanonicalName().indexOf("VirtualDiskSeSparseBackingInfo")!= -1)))
			{
				dskInfo = new Disk_Info();
				// determine the controller type of the disk
				VirtualDisk vDisk = (VirtualDisk)vDevs[i];
				int ControllerKey = vDisk.getControllerKey();
				// The disk's controller is the device whose key equals the disk's controller key.
				// Its label decides the bus: "SCSI" marks neither IDE nor SATA, "SATA" marks SATA,
				// and any other label marks IDE. If no such device exists, the flags are left at
				// their defaults.
				for(int j=0; j< vDevs.length; j++)
				{
					if(vDevs[j] != null && vDevs[j].getKey() == ControllerKey)
					{
						if(vDevs[j].getDeviceInfo().getLabel().contains("SCSI"))
						{
							dskInfo.setIDEDisk(false);
							dskInfo.setSATADisk(false);
						}
						else if(vDevs[j].getDeviceInfo().getLabel().contains("SATA"))
						{	
							dskInfo.setIDEDisk(false);
							dskInfo.setSATADisk(true);
						}
						else
						{
							dskInfo.setIDEDisk(true);
							dskInfo.setSATADisk(false);
						}	
						break;
					}
				}

				// Every accepted backing is a file backing; the uuid is read from a flat version 2
				// or SE sparse backing, and the thin flag from a flat version 2 backing only.
				VirtualDeviceFileBackingInfo vBackInfo = (VirtualDeviceFileBackingInfo)vDevs[i].getBacking();
				dskInfo.setdiskURL(vBackInfo.getFileName());
				if(vBackInfo instanceof VirtualDiskFlatVer2BackingInfo)
					dskInfo.setUUID(((VirtualDiskFlatVer2BackingInfo)vBackInfo).getUuid());
				else if(vBackInfo instanceof VirtualDiskSeSparseBackingInfo)
					dskInfo.setUUID(((VirtualDiskSeSparseBackingInfo)vBackInfo).getUuid());
				dskInfo.setDiskDeviceKey(vDevs[i].getKey());
				dskInfo.setchangeID("");
				dskInfo.setDiskUnitNumber(vDevs[i].getUnitNumber());
				if(vBackInfo instanceof VirtualDiskFlatVer2BackingInfo && ((VirtualDiskFlatVer2BackingInfo)vBackInfo).isThinProvisioned())
					dskInfo.setDiskType(DISK_THIN_PROVISIONED);
				else
					dskInfo.setDiskType(DISK_THICK_PROVISIONED);
				
				if(vDevs[i].getControllerKey() != null)
				{
					dskInfo.setControllerKey(vDevs[i].getControllerKey());
				}
				vmDiskURLs.add(dskInfo);
				
			}
		}
		return vmDiskURLs;
	}

	public synchronized ManagedObjectReference getRootFolder()
	{
		ManagedObjectReference rootFolder = _serviceContent.getRootFolder();
		return rootFolder;
	}
	
	/**
	 * Looks through every datacenter's datastores for one whose summary name equals the given
	 * name, ignoring case, and returns that datacenter's reference value. A null datacenter entry
	 * ends the search with null. Errors and not finding the datastore are logged and give null.
	 */
	public synchronized String GetDatacenterNameEx(String DatastoreName)
	{
		try
		{
		ManagedObjectReference dcmor = null;
		ManagedObjectReference RootFolder = _serviceContent.getRootFolder();
		ArrayList<ManagedObjectReference> dcmors = getDecendentMoRefs(RootFolder, "Datacenter"); 
		{
			if(dcmors == null)
				return null;
			for(int dcIndex=0;dcIndex<dcmors.size();dcIndex++)
			{
				dcmor = dcmors.get(dcIndex);
				
				if (dcmor != null) 
				{
					// Get the datastores of the datacenter
					List<ManagedObjectReference> datastores = (List<ManagedObjectReference>)getDynamicProperty(dcmor, "datastore");
					
					if(datastores != null && datastores.size() != 0)
					{
						for(int i=0;i<datastores.size();i++)
						{
						DatastoreSummary dsSummary = 
							(DatastoreSummary) getDynamicProperty(datastores.get(i), "summary");
						if(dsSummary.getName().equalsIgnoreCase(DatastoreName))						
						{
							return dcmor.getValue();							
						}
					}
				}
				}
				else
				{
					log.error("Datacenter Not Found for DataStore"+DatastoreName);
					return null;
				}
			}
		}
		}
		catch (Exception e)
		{
			log.error("Datacenter Not Found for DataStore"+DatastoreName);
		}
		log.error("Datacenter Not Found for Datastore "+DatastoreName);
		log.error("Check if the datastore "+DatastoreName+" exists.");
		return null;
	}
	
	/**
	 * Finds the compute resource under the host folder whose host list contains a host with the
	 * same name, ignoring case. Both loops are ended by pushing their indices past the list sizes,
	 * so the first match is kept. The result is null when there is none.
	 */
	public synchronized  ManagedObjectReference getCRMor(ManagedObjectReference hostmor, ManagedObjectReference hfmor)
												throws Exception
	{
		ArrayList<ManagedObjectReference> crmors = getDecendentMoRefs(hfmor,
				"ComputeResource");
		ManagedObjectReference crmor = null;
		String hostName = (String)getDynamicProperty(hostmor, "name");
		for(int i=0; i<crmors.size(); i++)
		{
			List<ManagedObjectReference> hrmors = (List<ManagedObjectReference>)getDynamicProperty(crmors.get(i), "host");
			//check if host name is match here
			if(hrmors != null && hrmors.size() > 0)
			{
				for(int j=0; j< hrmors.size(); j++)
				{
				String hname = (String)getDynamicProperty(hrmors.get(j), "name");
				if(hname.equalsIgnoreCase(hostName))
				{
					crmor = crmors.get(i);
					i = crmors.size() + 1;
					j = hrmors.size() + 1;
				}
				}
			}
		}
		return crmor;
	}

	/**
	 * Finds the VM by name from the root folder and asks the server to mount the tools installer
	 * on it. Returns 0 on success and 1 on any failure, including a VM that was not found.
	 */
	public synchronized int mountToolsInstaller(String vmname)
	{
		int retVal = 0;
		try
		{
			
			ManagedObjectReference vmMor = getDecendentMoRef(null,
				"VirtualMachine", vmname);
	      _service.mountToolsInstaller(vmMor);
		}
		catch (Exception e)
		{
			retVal = 1;
			log.error("Exception in mount Tools installer" + e.getMessage());
		}
      return retVal;
	}
	
	/**
	 * A UUID takes precedence, and the name is searched only when the UUID is null. Errors from
	 * the UUID route propagate to the caller, while errors from the name route are logged and give
	 * null.
	 */
	public synchronized ManagedObjectReference findVMInstUuid_vmname(String vmUUID, String vmnameInConfigFile) throws RuntimeFaultFaultMsg, RemoteException, Exception
	{
		ManagedObjectReference vmMor = null;
		
		if(vmUUID != null)
		{
			vmMor = findUniqueVMByInstUuid_vmname(vmUUID, vmnameInConfigFile);
			
		}
		else if (vmnameInConfigFile != null)
		{
			try
			{
				vmMor = getDecendentMoRef(null, 
						"VirtualMachine",
						vmnameInConfigFile);
			}
			catch(Exception e)
			{
				log.error("unable to get the VM. config=["+vmnameInConfigFile+"]. exception:[" + e.getMessage()+"]");
				vmMor = null;
			}
		}
		
		return vmMor;
	}
	
	// searches for a VM by name under the given datacenter
	public synchronized ManagedObjectReference find_vmnameUnderDataCenter(String vmName, String dcName) throws RuntimeFaultFaultMsg, RemoteException, Exception
	{
		ManagedObjectReference vmMor = null;		
		try
		{
			// get all the datacenters and pick the one with the given name
			ArrayList<ManagedObjectReference> dcMors = getDecendentMoRefs(null, "Datacenter");
			if (dcMors == null)
			{
				log.error("No datacenters found.");
				throw new Exception("No datacenters found");
			}
			
			ManagedObjectReference dcmor = null;
			for (int i = 0; i < dcMors.size(); i++)
			{
				// The datacenter is matched on its reference value, the value GetDatacenterNameEx
				// and GetDCNamefromVMMoref return.
				if(dcMors.get(i).getValue().contentEquals(dcName))
				{
					dcmor = dcMors.get(i);
					break;
				}
			}
			if (dcmor == null)
			{
				log.error("createVMwareVM Failed : Datacenter " + dcName + " not found.");
				throw new Exception("find_vmnameUnderDataCenter Failed. Datacenter name not found");
			}

			// The encoded name only appears in the log line below. The lookup passes the raw name
			// and compares it, ignoring case, with the decoded server names.
			String vm = VM_Info.encodeName(vmName);
			vmMor = getDecendentMoRef(dcmor, "VirtualMachine", vmName, true);
			
			if(null == vmMor)
			{
				log.error("Failed to the VM. name=["+vmName + "], EncodedName=[" + vm +  "] from dataCenter: " + dcName);
			}		
		}
		catch(Exception e)
		{
			log.error("unable to get the VM. name=["+vmName+"]. under dataCenter=[" + dcName + "] exception:[" + e.getMessage()+"]");
			vmMor = null;
		}
		
		return vmMor;
	}
	
	/**
	 * Cache from VM instance UUID to VM reference, shared by all managers. cachedVmIds records use
	 * order with the oldest at the head, so eviction drops the least recently used entry. Both
	 * collections are changed only inside synchronized(cachedVmMors).
	 */
	private static Map<String, ManagedObjectReference> cachedVmMors = new Hashtable<String, ManagedObjectReference>();
	private static Queue<String> cachedVmIds = new LinkedList<String>();
	/**
	 * Cap on cached UUIDs. When it is reached, AddVmMorToCache evicts the queue head before adding
	 * a new one.
	 */
	private static int maxVmMorCacheSize = 512;
	
	/**
	 * A hit is checked by reading the cached VM's config.instanceUuid through the calling manager.
	 * If it still matches, ignoring case, the UUID moves to the queue tail and the reference is
	 * returned. If the VM is gone or its UUID changed, the entry is dropped and null sends the
	 * caller to a server search. The check makes a server call while the cache lock is held.
	 */
	private static ManagedObjectReference getVmMorFromCache(String vmUUID, VMwarePropertyManager vmwarePropertyManager)
	{
		synchronized (cachedVmMors)
		{
			if(cachedVmMors.containsKey(vmUUID))
			{
				ManagedObjectReference mor = cachedVmMors.get(vmUUID);
				String morUUID = null;
				if(mor != null)
				{
					try
					{
						morUUID = (String)vmwarePropertyManager.getDynamicProperty(mor, "config.instanceUuid");
					}
					catch(Exception e) {}
				}
				
				if(morUUID != null && morUUID.equalsIgnoreCase(vmUUID))
				{
					cachedVmIds.remove(vmUUID);
					cachedVmIds.offer(vmUUID);
					return mor;
				}
				else
				{
					cachedVmMors.remove(vmUUID);
					cachedVmIds.remove(vmUUID);
				}
			}	
			return null;
		}
	}
	
	/**
	 * Evicts the oldest UUID when the cache is full, then records the new one as the most recent.
	 */
	private static void AddVmMorToCache(String vmUUID, ManagedObjectReference vmMor)
	{
		synchronized (cachedVmMors)
		{
			if(cachedVmIds.size() >= maxVmMorCacheSize)
			{
				String id = cachedVmIds.poll();
				cachedVmMors.remove(id);
			}
			
			cachedVmIds.offer(vmUUID);
			cachedVmMors.put(vmUUID,vmMor);
		}
	}

	
	/**
	 * Tries the cache first, then SearchIndex.findAllByUuid with vmSearch and instanceUuid both
	 * true. Servers that reject that call with a "Missing non-optional field" fault are asked
	 * again through findByUuid. The first non-null reference found is cached and returned. The
	 * config-file name is used only in log messages.
	 */
	public synchronized ManagedObjectReference findUniqueVMByInstUuid_vmname(String vmUUID, String vmnameInConfigFile) throws com.vmware.vim25.RuntimeFaultFaultMsg, java.rmi.RemoteException, Exception
	{
		if(vmUUID == null && vmnameInConfigFile == null)
			return null;

		ManagedObjectReference vmMor = getVmMorFromCache(vmUUID,this);
		if (vmMor != null)
			return vmMor;

		List<ManagedObjectReference> VM = null;

		try
		{
			VM = _service.findAllByUuid(_serviceContent.getSearchIndex(), null, vmUUID, true, true);
		}
		catch(Exception e)
		{
			// When findAllByUuid is rejected with a missing-field fault, fall back on findByUuid.
			if(e instanceof javax.xml.ws.soap.SOAPFaultException)
			{
				javax.xml.ws.soap.SOAPFaultException fault = (javax.xml.ws.soap.SOAPFaultException)e;
				if(fault.getLocalizedMessage().contains("Missing non-optional field"))
				{
					ManagedObjectReference VM1=null;
					VM1 = _service.findByUuid(_serviceContent.getSearchIndex(), null, vmUUID, true, true);

					if(VM1 == null)
					{
						log.error("VM with UUID can not be found");
						if(vmUUID != null)
							log.error("Unable to  find VM with UUID " + vmUUID);
						if(vmnameInConfigFile != null)
							log.error("Unable to find VM with name " + vmnameInConfigFile);
								
						return null;
					}
					else
					{
						AddVmMorToCache(vmUUID,VM1);
						return VM1;
					}
				}
				else
				{
					throw e; //rethrow to caller
				}

			}
			else
				throw e; //rethrow to caller

		}

		if(VM == null)
		{
			log.error("VM with UUID can not be found");
			if(vmUUID != null)
				log.error("Unable to find VM with UUID " + vmUUID);
			if(vmnameInConfigFile != null)
				log.error("Unable to find VM with name " + vmnameInConfigFile);
				
			return null;
		}

		int vmSize = VM.size();
		for (int i=0; i < vmSize; i++)
		{
			ManagedObjectReference VM1 = VM.get(i);
			if(VM1 != null)
			{
				AddVmMorToCache(vmUUID,VM1);
				return VM1;
			}
		}
		return null;

	}

	/**
	 * Finds the hardware version of a VM, looked up by UUID or, when no UUID is given, by name.
	 * 
	 * @param vmUUID
	 * @param vmnameInConfigFile
	 * @return the VM's config.version, or null if the VM can't be found.
	 * @throws Exception
	 */
	public synchronized String findVMVersion(String vmUUID, String vmnameInConfigFile) throws Exception
	{		
		ManagedObjectReference vmMor = null;
		String vmVersion = null;
		// get the VM moref
		if (vmUUID != null)
		{
			vmMor = findUniqueVMByInstUuid_vmname(vmUUID, vmnameInConfigFile);
		}
		else
		{
			try
			{
				// With no UUID, the VM is found by exact decoded name from the root folder. A
				// lookup error is logged and gives null.
				vmMor = getDecendentMoRef(null, "VirtualMachine", vmnameInConfigFile);	
			}
			catch (Exception e)
			{
				log.error("unable to get the VMMor" + e.getMessage());
			}
			
		}

		if( vmMor != null )
		{
			// get the VM version from the VM moref
			vmVersion = getProp(vmMor, "config.version");
		}

		return vmVersion;
	}

	public static String generateUrl(String protocol, String hostName, long viPort)
	{
		String  url =null;
		String hostNamewithPort = hostName;

		if (viPort != 0)
			hostNamewithPort = hostName + ":" + Long.toString(viPort);
		else
			hostNamewithPort = hostName;

		url = protocol + "://" + hostNamewithPort  + "/sdk";

		return url;
	}

	public synchronized String getServiceURL()
	{
		return serviceURL;
	}

	/**
	 * Returns "moref=" followed by the reference value, or null for a null reference.
	 */
	public synchronized String getMorefID(ManagedObjectReference VMMoref)
	{
		String moref = null;
		if(VMMoref != null)
		{
			moref = "moref=";
			moref += VMMoref.getValue();
		}
		return moref;
	}

	/**
	 * Maps runtime.powerState onto the local enum. A null reference, or a state outside poweredOn,
	 * poweredOff and suspended, stays errorFault.
	 */
	public synchronized powerState getVMPowerState(ManagedObjectReference VMMoref) throws Exception
	{
		powerState state = powerState.errorFault;
		if(VMMoref != null){
			VirtualMachinePowerState pState = (VirtualMachinePowerState)getDynamicProperty(VMMoref, "runtime.powerState");
			if(pState.value().equalsIgnoreCase("poweredOn"))
				state = powerState.poweredOn;
			else if(pState.value().equalsIgnoreCase("poweredOff"))
				state = powerState.poweredOff;
			else if(pState.value().equalsIgnoreCase("suspended"))
				state = powerState.suspended;
		}
		return state;
	}

	/**
	 * Collects the descriptionId of each recent task that is running or queued. Tasks whose info
	 * cannot be read are skipped, and a null reference gives an empty list.
	 */
	public synchronized List<String> getVMQueuedTasks(ManagedObjectReference VMMoref) throws Exception
	{
		List<String> tasks = new ArrayList<String>();
		if(VMMoref != null){
			List<ManagedObjectReference> recentTasksMor = (List<ManagedObjectReference>)getDynamicProperty(VMMoref, "recentTask");
			if(recentTasksMor != null)
			{
				for(ManagedObjectReference mor : recentTasksMor)
				{
					com.vmware.vim25.TaskInfo task = null;
					try
					{
						task = (com.vmware.vim25.TaskInfo)getDynamicProperty(mor, "info");
					} 
					catch (Exception e)
					{
						// tasks whose info can't be read are skipped
					}
					if (task != null)
					{
						com.vmware.vim25.TaskInfoState taskState = task.getState();
						if (taskState != null)
						{
							if (taskState.equals(com.vmware.vim25.TaskInfoState.RUNNING) ||
									taskState.equals(com.vmware.vim25.TaskInfoState.QUEUED))
								tasks.add(task.getDescriptionId());
						}
					}
				}
			}
		}
		return tasks;
	}

	/**
	 * Example: "ds1" gives "[ds1]"; null or empty input gives null.
	 */
	public synchronized String getDataStoreinBracket(String datStoreName)
	{
		String volumeName = null;

		if(datStoreName != null && datStoreName.length() > 0)
			volumeName = "[" + datStoreName + "]";

		return volumeName;
	}

	public synchronized ManagedObjectReference getVMFolder(ManagedObjectReference dcmor) throws Exception
	{
		ManagedObjectReference hfmor = getMoRefProp(dcmor, "vmFolder");
		return hfmor;
	}

	/**
	 * Searches depth-first through childEntity links, ignoring case. An entity whose childEntity
	 * property reads as non-null is treated as a folder and searched recursively; anything else is
	 * compared by name, and the first match at any depth ends the search. VMs have no childEntity,
	 * so getDynamicProperty's null routes them to the name comparison.
	 */
	public synchronized ManagedObjectReference getVMMorf(ManagedObjectReference vmFolder, String vmName) throws Exception
	{
		if (null == vmFolder || null == vmName || vmName.isEmpty())
			return null;
		
		@SuppressWarnings("unchecked")
		List<ManagedObjectReference> vmNames = (List<ManagedObjectReference>) getDynamicProperty(vmFolder, "childEntity");
		if (null == vmNames)
		{
			return null;
		}
		
		ManagedObjectReference vmMor = null;
		
		for (ManagedObjectReference vmNameMof : vmNames)
		{
			if (null != getDynamicProperty(vmNameMof, "childEntity"))
			{
				vmMor = getVMMorf(vmNameMof, vmName);
				if (null == vmMor)
				{
					continue;
				}
			}
			else
			{
				String vmTempName=(String)getDynamicProperty(vmNameMof, "name");
				if (!vmTempName.equalsIgnoreCase(vmName))
				{
					continue;
				}
			
				vmMor = vmNameMof;
			}
			break;
		}
		
		return vmMor;
	}

	public synchronized String getVMHardwareVersion(ManagedObjectReference vmMor) throws Exception
	{
		return getProp(vmMor, "config.version");
	}

	/**
	 * Returns the capacity in KB of the device with the given key, as reported in the VM's current
	 * configuration.
	 */
	public synchronized long getVMDiskCapacityInKB(ManagedObjectReference vmMor,int DiskDeviceKey) throws Exception
	{

		List<VirtualDevice> lvd = null;
		VirtualDevice [] vDevs = new VirtualDevice[0];

		lvd = (List<VirtualDevice>) getDynamicProperty(vmMor, "config.hardware.device");
		if(lvd != null)
			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);

		// Devices are matched by key; a matching device with a backing is cast to VirtualDisk. No
		// match, or no device list, gives 0.
		for(VirtualDevice vdevice : vDevs)
		{
			if(vdevice.getBacking() != null)
			{
				if(vdevice.getKey() == DiskDeviceKey)
				{
					VirtualDisk vDisk = (VirtualDisk)vdevice;
					return vDisk.getCapacityInKB();
				}
			}
		}
		return 0;
	}

	/**
	 * Resolves the disk's backing datastore and returns that datastore's summary.type, for example
	 * "NFS"; null when either step yields nothing.
	 */
	public synchronized String GetDatastoreTypeFromvDisk(VirtualDisk vDisk)
	{
		ManagedObjectReference datastoreMoref = getDatastoreMorefFromvDisk(vDisk);
		String datastoreType = GetDatastoreTypeFromMoref(datastoreMoref);
		return datastoreType;
	}

	/**
	 * Compares the disk's datastore type with "NFS", ignoring case; an unknown type counts as not
	 * NFS.
	 */
	public synchronized boolean IsDiskBackedbyNFS(ManagedObjectReference vmMor,int DiskDeviceKey) throws Exception
	{
		String datastoreType = GetDiskDatasoreTypeFromDeviceKey(vmMor, DiskDeviceKey);
		if (datastoreType != null && datastoreType.compareToIgnoreCase("NFS") == 0)
			return true;
		else
			return false;
	}

	public synchronized String GetDiskDatasoreTypeFromDeviceKey(ManagedObjectReference vmMor,int DiskDeviceKey) throws Exception
	{

		List<VirtualDevice> lvd = null;
		VirtualDevice [] vDevs = new VirtualDevice[0];

		lvd = (List<VirtualDevice>) getDynamicProperty(vmMor, "config.hardware.device");
		if(lvd != null)
			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);

		// Same key matching as getVMDiskCapacityInKB; no match, or no device list, gives null.
		for(VirtualDevice vdevice : vDevs)
		{
			if(vdevice.getBacking() != null)
			{
				if(vdevice.getKey() == DiskDeviceKey)
				{
					VirtualDisk vDisk = (VirtualDisk)vdevice;
					ManagedObjectReference datastoreMoref = getDatastoreMorefFromvDisk(vDisk);
					String datastoreType = GetDatastoreTypeFromMoref(datastoreMoref);
					return datastoreType;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the reference is null or the summary cannot be read, since getProp
	 * swallows errors.
	 */
	public synchronized String GetDatastoreTypeFromMoref(ManagedObjectReference dsMoref)
	{
		return getProp(dsMoref, "summary.type");
	}

	/**
	 * The disk's backing must be a file backing, which is the backing type that names a datastore.
	 */
	public synchronized ManagedObjectReference getDatastoreMorefFromvDisk(VirtualDisk vDisk)
	{
		VirtualDeviceFileBackingInfo vDeviceBackingInfo = (VirtualDeviceFileBackingInfo)vDisk.getBacking();
		if(vDeviceBackingInfo.getDatastore() != null)
			return vDeviceBackingInfo.getDatastore();
		return null;
	}

	/**
	 * Wraps each host CPUID entry in an ADD spec, keeping the list order. The result comes from
	 * Arrays.asList, a fixed-size view, so callers can set elements but not add or remove them. A
	 * null list gives null.
	 */
	public synchronized List<VirtualMachineCpuIdInfoSpec> getCPUFeatureMask(List<HostCpuIdInfo> list)
	{
		int index = 0;
		List<VirtualMachineCpuIdInfoSpec> vmCIISpec2 = null;
		try {
			if (list == null)
				return null;

			int CPUIISpecLen = list.size();
			VirtualMachineCpuIdInfoSpec vmCIISpec[] = new VirtualMachineCpuIdInfoSpec[CPUIISpecLen];
			for(HostCpuIdInfo hInfo : list)
			{
				vmCIISpec[index] = new VirtualMachineCpuIdInfoSpec();
				vmCIISpec[index].setOperation(com.vmware.vim25.ArrayUpdateOperation.ADD);
				vmCIISpec[index].setInfo(hInfo);
				index++;
			}

			if (vmCIISpec != null)
			{
				vmCIISpec2 = Arrays.asList(vmCIISpec);
			}
		} catch (Exception e) {
			log.error("Returning NULL from getCPUFeatureMask with " + e.getMessage()); 
			return null;
		}
		return vmCIISpec2;
	}
	
	/**
	 * Uses the same value for the vmx path and the snapshot directory, so snapshots are placed
	 * beside the configuration; for example "[ds1]" for both.
	 */
	public synchronized VirtualMachineFileInfo getVMFiles(String datastoreVolume)
	{
		if(datastoreVolume == null)
			return null;

		VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
		vmfi.setVmPathName(datastoreVolume);
		vmfi.setSnapshotDirectory(datastoreVolume);
		return vmfi;
	}

	/**
	 * Note the argument order: the name comes first here but second in findVMInstUuid_vmname. A VM
	 * that cannot be found raises an exception rather than returning null.
	 */
	public synchronized VirtualMachineConfigInfo getVMConfigInfo(String vmname, String uuid) throws Exception
	{
		ManagedObjectReference vmMor = findVMInstUuid_vmname(uuid, vmname);

		if (vmMor == null)
		{
			log.error("Error: Unable to get VM moref for VM " +vmname);
			throw new Exception("Unable to get VM  moref for VM.");
		}

		return getVMConfigInfo(vmMor);
	}

	public synchronized VirtualMachineConfigInfo getVMConfigInfo(ManagedObjectReference moref) throws Exception
	{
		if(moref != null){
			return (VirtualMachineConfigInfo)getDynamicProperty(moref, "config");
		}
		return null;
	}

	/**
	 * Keeps the text after the last dot. Example: "com.vmware.vim25.VirtualDisk" gives
	 * "VirtualDisk", and a name without dots is returned unchanged.
	 */
	public synchronized String getDeviceType(String deviceClassType)
	{
		String devType = null;
		int lastDotIndex = -1;

		if (deviceClassType.contains("."))
		{
			lastDotIndex = deviceClassType.lastIndexOf(".");
			devType = deviceClassType.substring(lastDotIndex+1);
		}
		else
		{
			devType = deviceClassType;
		}

		return devType;
	}

	// From a DatastoreVolumePath, e.g., "[dataStore1] testVM/ testvm.vmdk",
	// return the datastore name, e.g., dataStore1
	public synchronized String getDataStoreFromPath(String vmPath)
	{
		// Takes the text between the first '[' and the last ']'. Example: "[ds1] vm1/vm1.vmdk"
		// gives "ds1". A path without brackets makes substring throw.
		int beginIndex = vmPath.indexOf('[');
		int endIndex = vmPath.lastIndexOf(']');
		return vmPath.substring(beginIndex+1, endIndex);
	}

	// Format of vmPath: [datastore1] testVM/testVM_1.vmdk
	// Search in diskList and get corresponding datastore name from datastoreList
	public synchronized String getDataStoreFromMatchingPath(String vmPath, String[] diskList, String[] datastoreList)
	{
		// diskList and datastoreList are parallel arrays. The first disk path equal to vmPath,
		// ignoring case, selects the datastore at the same index.
		for(int i = 0; i < diskList.length; i++)
		{
			if(diskList[i].equalsIgnoreCase(vmPath))
			{
				return datastoreList[i];
			}
		}

		return null;
	}

	/**
	 * Fetches either a short property set (name and instance UUID) or the full one, depending on
	 * getAll, and copies the results into a VM_Info. Missing strings become "". The result is null
	 * when the server returns nothing for the VM.
	 */
	public synchronized VM_Info getVMBasicInfo(ManagedObjectReference vmMor,boolean getAll)throws Exception
	{
		VM_Info vminf = new VM_Info();
		List<DynamicProperty> vmPropSet;
		List<ObjectContent> objContents = null;
		List<ObjectContent> objCObjectContents = null;

		String vmxPath = null;
		String vmName = null;
		String vmUUID = null;
		String vmHostName = null;
		VirtualMachinePowerState powerState = null;
		String vmInstanceUUID=null;
		String vmEsxHost = null;
		String vmGuestOS = null; 
		ManagedObjectReference hostMor ; 
		List<DynamicProperty> vmPropSet1;
		String vmHostIP = null;

		if(getAll)
			objContents= getObjectProperties(null,vmMor,new String[]{"config.name","config.instanceUuid","config.guestFullName","config.uuid","config.files.vmPathName","guest.hostName","guest.ipAddress","runtime.powerState","runtime.host"});
		else
			objContents= getObjectProperties(null,vmMor,new String[]{"name","config.instanceUuid"});

		if (objContents != null && objContents.size() > 0)
		{
			ObjectContent objContent = objContents.get(0);
			vmPropSet =objContent.getPropSet();

			if (vmPropSet != null && vmPropSet.size() > 0)
			{
				for (int i = 0 ; i < vmPropSet.size();i++)
				{		
					// Names are matched by case-sensitive substring and tested in order. Of the
					// paths requested, only "name" and "config.name" contain "name" in lowercase,
					// so "guest.hostName" and "config.guestFullName" fall through to their own
					// branches.
					if(vmPropSet.get(i).getName().contains("name"))
					{
						vmName = (String)vmPropSet.get(i).getVal();
					}
					else if(vmPropSet.get(i).getName().contains("config.instanceUuid"))
					{
						vmInstanceUUID = (String)vmPropSet.get(i).getVal();
					}

					else if(getAll)
					{
						if(vmPropSet.get(i).getName().contains("guest.hostName"))
						{
							vmHostName = (String)vmPropSet.get(i).getVal();
						}
						else if(vmPropSet.get(i).getName().contains("guest.ipAddress"))
						{
							vmHostIP = (String)vmPropSet.get(i).getVal();
						}

						else if(vmPropSet.get(i).getName().contains("config.uuid"))
						{
							vmUUID = (String)vmPropSet.get(i).getVal();
						}
						else if(vmPropSet.get(i).getName().contains("config.guestFullName"))
						{
							vmGuestOS= (String)vmPropSet.get(i).getVal();
						}
						else if(vmPropSet.get(i).getName().contains("config.files.vmPathName"))
						{
							vmxPath = (String)vmPropSet.get(i).getVal();
						}

						else if(vmPropSet.get(i).getName().contains("runtime.powerState"))
						{
							powerState = (VirtualMachinePowerState)vmPropSet.get(i).getVal();
						}
						else if(vmPropSet.get(i).getName().contains("runtime.host"))
						{
							hostMor = (ManagedObjectReference)vmPropSet.get(i).getVal();
							if(hostMor != null)
							{
								// The host's display name needs a second request because
								// runtime.host is only a reference.
								objCObjectContents = getObjectProperties(null,hostMor,new String[]{"name"});
								if(objCObjectContents != null && objCObjectContents.size() > 0)
								{
									vmPropSet1 = objCObjectContents.get(0).getPropSet();
									if(vmPropSet1 != null && vmPropSet1.get(0).getName().contains("name"))
									{
										vmEsxHost = (String)vmPropSet1.get(0).getVal();      	   
									}
								}

							}
						}
					}
				}
				if(vmName != null)
					vminf.setVMName(vmName);
				else
					vminf.setVMName("");

				if(vmInstanceUUID != null)
					vminf.setvmInstanceUUID(vmInstanceUUID);
				else
					vminf.setvmInstanceUUID("");

				if(getAll)
				{
					if(vmHostName != null)
						vminf.setVMHostName(vmHostName);
					else
						vminf.setVMHostName("");

					if(vmGuestOS != null)
						vminf.setvmGuestOS(vmGuestOS);
					else
						vminf.setvmGuestOS("");

					if(vmEsxHost != null)
						vminf.setvmEsxHost(vmEsxHost);
					else
						vminf.setvmEsxHost("");

					// Only poweredOn counts as on; suspended, poweredOff and an unknown state all
					// store false.
					if(powerState != null && powerState.value().equalsIgnoreCase("poweredOn"))
						vminf.setPowerState(true);
					else
						vminf.setPowerState(false);

					if(vmHostIP != null)
						vminf.setVMIP(vmHostIP);
					else
						vminf.setVMIP("");

					if(vmxPath != null)
						vminf.setVMVMX(vmxPath);
					else
						vminf.setVMVMX("");

					if(vmUUID != null)
						vminf.setVMUUID(vmUUID);
					else
						vminf.setVMUUID("");
				}

			}
			else
			{
				log.error("Returning null vminfo");
				return null;
			}
		}
		else
		{
			log.error("Returning null vminfo");
			return null;
		}
		return vminf;
	}

	/**
	 * Reads the VM's main properties in one request and fills a VM_Info with names, UUIDs, guest
	 * data, host, cluster, resource pool, firmware, memory, CPU count and NIC details. Missing
	 * strings become "", and the result is null when the server returns no properties.
	 */
	public synchronized VM_Info getVMInfo(ManagedObjectReference vmMor)
			throws Exception {
		VM_Info vminf = new VM_Info();
		String vmxPath = null;
		String vmName = null;
		String vmUUID = null;
		String vmHostName = null;
		VirtualMachinePowerState powerState = null;
		String vmInstanceUUID = null;
		String vmEsxHost = null;
		String vmCluster = null;
		String vmGuestOS = null;
		String vmGuestOS_Real = null;
		String vmHostIP = null;
		String vmResourcePool = null;
		String firmware = null;
		int memoryMB = 0;
		int numCPU = 0;
		List<CAVirtualNICCard> networkAdapters = null;

		List<ObjectContent> objContents = getObjectProperties(
				null,
				vmMor,
				new String[] { "resourcePool", "config.name",
						"config.instanceUuid", "config.guestFullName",
						"config.uuid","config.extraConfig",
						"config.files.vmPathName", "guest.hostName",
						"guest.ipAddress", "runtime.powerState",
						"runtime.host", "config.hardware.memoryMB",
						"config.hardware", "guest.guestFullName",
						"config.hardware.numCPU" });
		if (objContents != null && objContents.size() > 0) {
			ObjectContent objContent = objContents.get(0);
			List<DynamicProperty> vmPropSet = objContent.getPropSet();
			if (vmPropSet == null || vmPropSet.size() <= 0) {
				log.error("Returning null vminfo");
				return null;
			}

			for (int i = 0; i < vmPropSet.size(); i++) {
				if (vmPropSet.get(i).getName().contains("guest.hostName")) {
					vmHostName = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName().contains("resourcePool")) {
					// The resource pool is stored as its reference value, not its name.
					ManagedObjectReference resPool = (ManagedObjectReference) vmPropSet
							.get(i).getVal();
					vmResourcePool = resPool.getValue();
				} else if (vmPropSet.get(i).getName().contains("guest.ipAddress")) {
					vmHostIP = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName().contains("config.name")) {
					vmName = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.instanceUuid")) {
					vmInstanceUUID = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName().contains("config.uuid")) {
					vmUUID = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.extraConfig")) {
					
					Object obj = vmPropSet.get(i).getVal();
					// Finds the extraConfig entry whose key is "firmware"; a value of "efi" later
					// sets the UEFI flag.
					if(obj != null && obj instanceof ArrayOfOptionValue)
					{
						ArrayOfOptionValue optionValues = (ArrayOfOptionValue)obj;
						Iterator<OptionValue> optionIter = optionValues.getOptionValue().iterator();
						while(optionIter.hasNext())
						{
							OptionValue optionValue = optionIter.next();
							if(optionValue.getKey().equals("firmware"))
							{
								firmware = optionValue.getValue().toString();
								break;
							}
						}
					}
				} else if (vmPropSet.get(i).getName()
						.contains("config.guestFullName")) {
					vmGuestOS = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("guest.guestFullName")) {
					vmGuestOS_Real = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.files.vmPathName")) {
					vmxPath = (String) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("runtime.powerState")) {
					powerState = (VirtualMachinePowerState) vmPropSet.get(i)
							.getVal();
				} else if (vmPropSet.get(i).getName().contains("runtime.host")) {
					ManagedObjectReference hostMor = (ManagedObjectReference) vmPropSet
							.get(i).getVal();
					if (hostMor != null) {
						// get the esx host name
						List<ObjectContent> objCObjectContents = getObjectProperties(
								null, hostMor, new String[] { "name" });
						if (objCObjectContents != null
								&& objCObjectContents.size() > 0) {
							List<DynamicProperty> vmPropSet1 = objCObjectContents
									.get(0).getPropSet();
							if (vmPropSet1 != null
									&& vmPropSet1.get(0).getName()
											.contains("name")) {
								vmEsxHost = (String) vmPropSet1.get(0).getVal();
							}
						}

						// get the cluster name of the esx host
						ManagedObjectReference clusterMor = (ManagedObjectReference) getDynamicProperty(
								hostMor, "parent");
						if (clusterMor != null
								&& clusterMor.getType() != null) {
							if (clusterMor.getType().contains(
									"ClusterComputeResource")) {
								vmCluster = (String) getDynamicProperty(
										clusterMor, "name");
							}
							log.debug("vm host parent type: "
									+ clusterMor.getType());
						}
						
					}
				} else if (vmPropSet.get(i).getName()
						.contains("config.hardware.memoryMB")) {
					// memoryMB and numCPU are tested before "config.hardware" because a substring
					// match on "config.hardware" would also catch these two paths.
					memoryMB = (Integer) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.hardware.numCPU")) {
					numCPU =  (Integer) vmPropSet.get(i).getVal();
				} else if (vmPropSet.get(i).getName()
						.contains("config.hardware")) {
					VirtualHardware obj = (VirtualHardware) vmPropSet.get(i)
							.getVal();
					if(obj != null)
					{
						networkAdapters = new ArrayList<CAVirtualNICCard>();
						// Only VirtualEthernetCard devices become NIC entries. The network name is
						// set only for device-name backings, so distributed-port backings leave it
						// unset.
						for (VirtualDevice vd : obj.getDevice())
						{
							if(vd instanceof VirtualEthernetCard)
							{
							  CAVirtualNICCard card = new CAVirtualNICCard();
							  card.setMacAddress(((VirtualEthernetCard)vd).getMacAddress());
							  VirtualDeviceBackingInfo backingInfo = ((VirtualEthernetCard)vd).getBacking();
							  if(backingInfo instanceof VirtualDeviceDeviceBackingInfo)
								  card.setNetworkName(((VirtualDeviceDeviceBackingInfo)backingInfo).getDeviceName());
							  networkAdapters.add(card);
							}
						}
					}
				}
			}
			// Update your VM_Info with the properties fetched from host
			if (vmName != null) {
				vminf.setVMName(vmName);
			} else {
				vminf.setVMName("");
			}
			if (vmResourcePool != null) {
				vminf.setVMresPool(vmResourcePool);
			} else {
				vminf.setVMresPool("");
			}
			if (vmHostName != null) {
				vminf.setVMHostName(vmHostName);
			} else {
				vminf.setVMHostName("");
			}
			if (vmInstanceUUID != null) {
				vminf.setvmInstanceUUID(vmInstanceUUID);
			} else {
				vminf.setvmInstanceUUID("");
			}

			// Use the real OS name as queried by the guest instead of reported
			// in config
			if (vmGuestOS_Real != null && !vmGuestOS_Real.isEmpty()) {
				vmGuestOS = vmGuestOS_Real;
			}
			if (vmGuestOS != null) {
				vminf.setvmGuestOS(vmGuestOS);
			} else {
				vminf.setvmGuestOS("");
			}
			if (vmEsxHost != null) {
				vminf.setvmEsxHost(vmEsxHost);
			} else {
				vminf.setvmEsxHost("");
			}
			if (vmCluster != null) {
				vminf.setVmCluster(vmCluster);
			} else {
				vminf.setVmCluster("");
			}

			if (powerState != null
					&& powerState.value().equalsIgnoreCase("poweredOn")) {
				vminf.setPowerState(true);
			} else {
				vminf.setPowerState(false);
			}
			if (vmHostIP != null) {
				vminf.setVMIP(vmHostIP);
			} else {
				vminf.setVMIP("");
			}
			if (vmxPath != null) {
				vminf.setVMVMX(vmxPath);
			} else {
				vminf.setVMVMX("");
			}
			if (vmUUID != null) {
				vminf.setVMUUID(vmUUID);
			} else {
				vminf.setVMUUID("");
			}
			
			if(firmware != null && firmware.equals("efi"))
			{
				vminf.setUEFI(true);
			}else{
				vminf.setUEFI(false);
			}
			
			vminf.setMemoryMB(memoryMB);
			vminf.setCpuSocketCount(numCPU);
			vminf.setNetworkAdapters(networkAdapters);
			vminf.setVmMoRef(vmMor.getValue());
			return vminf;
		}
		log.error("Returning null vminfo");
		return null;
	}

	/**
	 * Get the labels of the virtual network adapters of a VM.
	 * @param VMMoref of a VM
	 * @return the labels of the VM's virtual ethernet cards
	 * @throws Exception if the virtual devices or network adapters cannot be read
	 */
	public synchronized List<String> getVirtualNicLabels(ManagedObjectReference VMMoref) throws Exception {
		VirtualDevice[] vDevs = null;
		List<VirtualDevice> lvd = null;
		// The exception thrown inside this try is caught by the catch just below it, so a null
		// device list reaches the length check after the catch and is reported there.
		try {
			lvd = (List<VirtualDevice>) getDynamicProperty(
					VMMoref, "config.hardware.device");
			if (lvd == null) {
				log.debug("Failed to get virtual nic labels.");
				throw new Exception("Failed to get virtual devices.");
			}

			vDevs = lvd.toArray(new VirtualDevice[lvd.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (vDevs == null || vDevs.length == 0) {
			log.debug("Failed to get virtual nic labels.");
			throw new Exception("Failed to get virtual devices.");
		}
		List<String> nicLabels = new ArrayList<String>();
		try {
			// Cards without device info are skipped, so the label list can be shorter than the
			// number of cards.
			for (VirtualDevice vDev : vDevs) {
				if (vDev instanceof VirtualEthernetCard) {
					VirtualEthernetCard tmp = (VirtualEthernetCard) vDev;
					Description desc = tmp.getDeviceInfo();
					if (desc != null) {
						nicLabels.add(desc.getLabel());
					}
				}
			}
			return nicLabels;
		} catch (Exception e) {
			throw new Exception("Failed to get network adapter.");
		}
	}

	/**
	 * Get VMTools Info from a VM.
	 * @param vmMor of a VM
	 * @return 0 - not intalled or not running
	 * 		   1 - out of date
	 * 		   2 - installed and running (up to date)
	 */
	public synchronized int getVMToolsInfo(ManagedObjectReference vmMor)
			throws Exception {
		List<ObjectContent> objContents = getObjectProperties(
				null,
				vmMor,
				new String[] { "guest.toolsStatus" });
		int retValue = 0;
		VirtualMachineToolsStatus toolStatus = null;
		
		if (objContents != null && objContents.size() > 0) {
			ObjectContent objContent = objContents.get(0);
			List<DynamicProperty> vmPropSet = objContent.getPropSet();
			if (vmPropSet != null && vmPropSet.size() > 0) {
				for (int i = 0; i < vmPropSet.size(); i++) {
					if (vmPropSet.get(i).getName().contains("guest.toolsStatus")) {
						toolStatus = (VirtualMachineToolsStatus) vmPropSet.get(i).getVal();
					}
				}
			}
		}
		// A missing status keeps 0, the same value as not installed.
		if (toolStatus != null) {
			if(toolStatus.value().equalsIgnoreCase("toolsOk")){
				retValue = 2;
			}
			else if(toolStatus.value().equalsIgnoreCase("toolsOld")) {
				retValue = 1;
			} else retValue = 0;
		}
		return retValue;
	}	
	
	/**
	 * 
	 * @param esxServerName
	 * @param arrayListvDSSwitchInfo
	 * @return 0 - Success
	 *         -2 esxServerName is null or empty
	 *         -3 invalid parameter for ArrayListvDSSwitchInfo
	 *         -210 unknown internal error
	 */
	public synchronized int enumeratevDSSwitchInfo(String esxServerName, ArrayList<vDSSwitchInfo> arrayListvDSSwitchInfo)
	{
		int nResult = -1;
		
		if (esxServerName == null || esxServerName.isEmpty()) 
		{
			log.error("ESX Server is not valid or null");
			return -2;
		}
		
		if (arrayListvDSSwitchInfo == null) 
		{
			log.error("enumeratevDSSwitchInfo: null ArrayList.");
			return -3;
		}

		try 
		{
			ManagedObjectReference rootFolder = getRootFolder();
			// The datacenter search runs from the root folder. An empty result throws, and the
			// catch turns that into -210.
			ArrayList<ManagedObjectReference> dcmors = this.getDecendentMoRefs(rootFolder, "Datacenter");
	
			if (dcmors.size() <= 0) 
			{
				throw new Exception("There is no datacenter for the given VC/ESX server\n");
			}
	
			for (int dcIndex=0; dcIndex<dcmors.size(); ++dcIndex)
			{
				boolean dcEnumStop = false;
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				ManagedObjectReference networfolder = (ManagedObjectReference) this.getDynamicProperty(dcmor,"networkFolder");
				// Only the direct children of the datacenter's network folder are examined, so
				// switches in subfolders are not seen.
				List<ManagedObjectReference> networkmors = (List<ManagedObjectReference>) this.getDynamicProperty(networfolder, "childEntity");
			
				for (ManagedObjectReference networkmor:networkmors)
				{
					if (networkmor.getType().equals("VmwareDistributedVirtualSwitch"))
					{		
						String vDSSwitchName = (String) this.getDynamicProperty(networkmor, "name");
						String vDSSwitchUUID = (String) this.getDynamicProperty(networkmor, "uuid");
						List<DistributedVirtualSwitchHostMember> dvsHosts = (List<DistributedVirtualSwitchHostMember>) this.getDynamicProperty(networkmor, "config.host");
						
						for (DistributedVirtualSwitchHostMember dvsHost : dvsHosts)
						{
							// Each host member of the switch is resolved to its name and compared
							// exactly, including case.
							String hostname = (String) this.getDynamicProperty(dvsHost.getConfig().getHost(), "name");
							
							if (hostname.equals(esxServerName))
							{
								//found our target here, stop after this datacenter
								vDSSwitchInfo vds = new vDSSwitchInfo();
								vds.setvDSSwitchName(vDSSwitchName);
								vds.setvDSSwitchUUID(vDSSwitchUUID);

								arrayListvDSSwitchInfo.add(vds);
								dcEnumStop = true;
							}
						}
					}
				}	
				
				// Every matching switch in the first datacenter with a match is added, and the
				// search stops after that datacenter.
				if (dcEnumStop)
				{
					break;
				}
			}
			
			nResult = 0;
		} 
		catch (Exception e) 
		{
			nResult = -210;
			log.error( e.getMessage() == null ? e : e.getMessage() );
		}

		return nResult;
	}	
	
	/**
	 * 
	 * @param vDSSwitchName
	 * @param arrayListvDSPortGroupInfo
	 * @return 0 - Success
	 *         -2 input vDSSwitchName is null or empty
	 *         -3 invalid input parameter arrayListvDSPortGroupInfo
	 *         -210 unknown internal error
	 */
	public synchronized int enumeratevDSPortGroupInfo(String vDSSwitchName, ArrayList<vDSPortGroupInfo> arrayListvDSPortGroupInfo)
	{
		int nResult = -1;
		
		//input parameter check
		
		if (vDSSwitchName == null || vDSSwitchName.isEmpty()) 
		{
			log.error("vDSSwitch is not valid or null");
			return -2;
		}
		
		if (arrayListvDSPortGroupInfo == null) 
		{
			log.error("enumeratevDSPortGroupInfo: null ArrayList.");
			return -3;
		}

		//start to process
		try 
		{
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = getDecendentMoRefs(rootFolder, "Datacenter");
	
			if (dcmors.size() <= 0) 
			{
				throw new Exception("There is no datacenter for the given VC/ESX server\n");
			}
			
			//enumerate the vDSSwitch
			int vDSPortGroupCnt = 0;
			
			for (int dcIndex=0; dcIndex<dcmors.size(); ++dcIndex)
			{
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				ManagedObjectReference networfolder = (ManagedObjectReference) this.getDynamicProperty(dcmor,"networkFolder");
				List<ManagedObjectReference> networkmors = (List<ManagedObjectReference>) this.getDynamicProperty(networfolder, "childEntity");
			
				for (ManagedObjectReference networkmor:networkmors)
				{
					String vDSSwitch = (String) this.getDynamicProperty(networkmor, "name");
					
					// The switch name must match exactly. Once the named switch has been handled,
					// its datacenter's other networks are not examined.
					if (networkmor.getType().equals("VmwareDistributedVirtualSwitch") && vDSSwitch.equals(vDSSwitchName))
					{		
						//found our target here
						//now enumerate the porgroup under our vDSSwitch
						List<ManagedObjectReference> DistributedVirtualPortgroups = (List<ManagedObjectReference>) this.getDynamicProperty(networkmor,
								"portgroup");
						
						for (ManagedObjectReference DistributedVirtualPortgroup: DistributedVirtualPortgroups)
						{
							//filter uplink portgroup
							List<Tag> tags = (List<Tag>) this.getDynamicProperty(DistributedVirtualPortgroup, "tag");
							
							// A port group is returned only when its tag list is empty.
							if (tags.size() <= 0)
							{
								vDSPortGroupInfo portGroup = new vDSPortGroupInfo();
								portGroup.setvDSPortGroupKey((String) this.getDynamicProperty(DistributedVirtualPortgroup, "key"));
								portGroup.setvDSPortGroupName((String) this.getDynamicProperty(DistributedVirtualPortgroup, "name"));
								arrayListvDSPortGroupInfo.add(portGroup);
								++vDSPortGroupCnt;
							}
						}
						
						break;
					}
				}	
				
				//stop after the first datacenter that yields port groups
				if (vDSPortGroupCnt > 0)
				{
					break;
				}
			}
			
			nResult = 0;
		} 
		catch (Exception e) 
		{
			nResult = -210;
			log.error( e.getMessage() == null ? e : e.getMessage() );
		}

		return nResult;		
	}
	
	/**
	 * Same walk as enumeratevDSSwitchInfo, but it collects standard networks of type "Network"
	 * that the named host can reach. Host names are compared exactly, and the search stops after
	 * the first datacenter with a match. Return codes are the same: 0, -2, -3 or -210.
	 */
	public synchronized int enumerateStandardNetworkInfo(String esxServerName,
			ArrayList<StandardNetworkInfo> arrayListStandardNetworkInfo) {
		int nResult = -1;

		if (esxServerName == null || esxServerName.isEmpty()) {
			log.error("ESX Server is not valid or null");
			return -2;
		}

		if (arrayListStandardNetworkInfo == null) {
			log.error("enumerateStandardNetworkInfo: null ArrayList.");
			return -3;
		}

		try {
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = this
					.getDecendentMoRefs(rootFolder, "Datacenter");

			if (dcmors.size() <= 0) {
				throw new Exception(
						"There is no datacenter for the given VC/ESX server\n");
			}

			for (int dcIndex = 0; dcIndex < dcmors.size(); ++dcIndex) {
				boolean dcEnumStop = false;
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				ManagedObjectReference networfolder = (ManagedObjectReference) this
						.getDynamicProperty(dcmor, "networkFolder");
				List<ManagedObjectReference> networkmors = (List<ManagedObjectReference>) this
						.getDynamicProperty(networfolder, "childEntity");

				for (ManagedObjectReference networkmor : networkmors) {
					if (networkmor.getType().equals("Network")) {
						String networkName = (String) this.getDynamicProperty(
								networkmor, "name");
						List<ManagedObjectReference> dvsHosts = (List<ManagedObjectReference>) this
								.getDynamicProperty(networkmor, "host");

						for (ManagedObjectReference dvsHost : dvsHosts) {
							String hostname = (String) this.getDynamicProperty(
									dvsHost, "name");

							if (hostname.equals(esxServerName)) {
								// found our target here, stop after this datacenter
								StandardNetworkInfo network = new StandardNetworkInfo();
								network.setNetworkName(networkName);

								arrayListStandardNetworkInfo.add(network);
								dcEnumStop = true;
							}
						}
					}
				}

				if (dcEnumStop) {
					break;
				}
			}

			nResult = 0;
		} catch (Exception e) {
			nResult = -210;
			log.error(e.getMessage() == null ? e : e.getMessage());
		}

		return nResult;
	}
	

	/**
	 * Get the vFlash resource free space.
	 * 
	 * @param hostMor
	 *            of a host
	 * @return :free space
	 */
	public synchronized long getHostVFlashResourceCapacity(
			ManagedObjectReference hostMor) {
		long vFlashResourceFreeSpace = 0;
		try {
					
			if (hostMor != null) {
				// Returns 0 for a null host, a host without vFlash runtime info, or any error.
				HostRuntimeInfo hostRuntimeInfo = (HostRuntimeInfo) getDynamicProperty(
						hostMor, "runtime");
				if (hostRuntimeInfo != null
						&& hostRuntimeInfo.getVFlashResourceRuntimeInfo() != null) {
					vFlashResourceFreeSpace = hostRuntimeInfo
							.getVFlashResourceRuntimeInfo().getFreeForVmCache();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage() == null ? e : e.getMessage());
		}

		return vFlashResourceFreeSpace;
	}
	
	/**
	 * Lists networks from each datacenter's `network` property, which covers every network in the
	 * datacenter rather than only the network folder's direct children. A null or empty host name
	 * accepts every network; otherwise a network must list a host with that name, ignoring case.
	 * Standard networks fill the device name, port groups fill port group and switch details, and
	 * other types are skipped. An error ends the walk, and whatever was collected so far is
	 * returned.
	 */
	public List<VMNetworkConfigInfo> enumerateHostNetworks(String esxHost) {
		log.debug(String.format("begin"));
		ArrayList<VMNetworkConfigInfo> vmNetworkConfigInfoList = new ArrayList<VMNetworkConfigInfo>();
		try {
			ManagedObjectReference rootFolder = getRootFolder();
			ArrayList<ManagedObjectReference> dcmors = this
					.getDecendentMoRefs(rootFolder, "Datacenter");

			if (dcmors.size() <= 0) {
				log.error("There is no datacenter for the given VC/ESX server\n");
			}

			for (int dcIndex = 0; dcIndex < dcmors.size(); ++dcIndex) {
				ManagedObjectReference dcmor = dcmors.get(dcIndex);
				List<ManagedObjectReference> networkMors = (List<ManagedObjectReference>) this
						.getDynamicProperty(dcmor, "network");

				for (ManagedObjectReference networkmor : networkMors) {
					boolean hostMatched = false;
					if (esxHost == null || esxHost.isEmpty()) {
						hostMatched = true;
					} else {
						List<ManagedObjectReference> dvsHosts = (List<ManagedObjectReference>) this
								.getDynamicProperty(networkmor, "host");

						for (ManagedObjectReference dvsHost : dvsHosts) {
							String hostname = (String) this
									.getDynamicProperty(dvsHost, "name");
							if (hostname != null
									&& hostname.equalsIgnoreCase(esxHost)) {
								hostMatched = true;
								break;
							}
						}
					}

					if (!hostMatched) {
						continue;
					}

					String type = networkmor.getType();
					if (type.equals("Network")) {
						VMNetworkConfigInfo temp = new VMNetworkConfigInfo();
						temp.setDeviceName((String) this.getDynamicProperty(
								networkmor, "name"));
						vmNetworkConfigInfoList.add(temp);
					} else if (type.equals("DistributedVirtualPortgroup")) {
						VMNetworkConfigInfo temp = new VMNetworkConfigInfo();
						temp.setPortgroupName((String) this
								.getDynamicProperty(networkmor, "name"));
						temp.setPortgroupKey((String) this.getDynamicProperty(
								networkmor, "key"));

						DVPortgroupConfigInfo pgConfigInfo = (DVPortgroupConfigInfo) this
								.getDynamicProperty(networkmor, "config");
						ManagedObjectReference dVirtualSwitch = pgConfigInfo
								.getDistributedVirtualSwitch();
						temp.setSwitchName((String) this.getDynamicProperty(
								dVirtualSwitch, "name"));
						temp.setSwitchUUID((String) this.getDynamicProperty(
								dVirtualSwitch, "uuid"));

						vmNetworkConfigInfoList.add(temp);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage() == null ? e : e.getMessage());
		}
		log.debug(String.format("finish. count = %d",
				vmNetworkConfigInfoList.size()));
		return vmNetworkConfigInfoList;
	}


	/**
	 * State of one guest session: the guest credentials, the VM, the id of the last process
	 * started, and the last error for this session.
	 */
	protected class VMWareVM {
		public NamePasswordAuthentication _auth = null;
		public ManagedObjectReference _vmMor = null;
		public long _pid = 0;
		public String _lastError = null;
		
		public VMWareVM() {
		}
	};

	/**
	 * Set by connectToESX. The file-transfer methods take its host to replace the '*' placeholder
	 * in transfer URLs, so connectToESX must run before uploads or downloads.
	 */
	protected String _EsxUrl = null;
	protected String _vmName = null;	// VMware is tracking VM during session. Only one VM per session is tracked
	/**
	 * Id returned by the most recent openVM on this instance.
	 */
	protected int _vmSess = 0;
	/**
	 * The guest operations manager and its file and process managers, fetched once by
	 * getGuestManagers and reused afterwards.
	 */
	protected ManagedObjectReference _guestOpManger = null;
	protected ManagedObjectReference _fileManager = null;
	ManagedObjectReference _processManager = null;
	/**
	 * Guest sessions shared across all instances, keyed by the id from openVM and filled by
	 * loginVM. Every access is inside synchronized(_mapVMSess).
	 */
	protected static Map<Integer, VMWareVM> _mapVMSess = new HashMap<Integer, VMWareVM>();
	/**
	 * Next session id. It is read and incremented under the _mapVMSess lock so concurrent openVM
	 * calls never share an id.
	 */
	protected static int _iVMSessNext = 0x70000000;
	/**
	 * Error text for failures that have no session to record against, such as an unknown session
	 * id; per-session errors go to VMWareVM._lastError.
	 */
	protected String _lastError = null;

	/**
	 * Any error while reading the power state is logged and treated as off.
	 */
	protected boolean isVMPowerOn(ManagedObjectReference vmMor) {
		boolean bPowerOn = false;
		try {
			VirtualMachinePowerState powerState = (VirtualMachinePowerState) this.getDynamicProperty(vmMor, "runtime.powerState");
			if (powerState.equals(VirtualMachinePowerState.POWERED_ON)) {
				bPowerOn = true;
			}
		} 
		catch (Exception e) {
			String strError = "Exception:";
			strError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(strError);
		}

		return bPowerOn;
	}

	// wait until the guest is ready for guest operations
	protected String waitVMOperation(ManagedObjectReference vmMor, boolean useInteractiveSession) {
		// Blocks until the guest reports it is ready for guest operations: the interactive flag
		// when useInteractiveSession is set, the normal flag otherwise. Returns "" on success or
		// the fault text; loginVM does not check it.
		String strError = "";
		String[] opts;
		String[] opt;
		if (useInteractiveSession) {
			opts = new String[] {"guest.interactiveGuestOperationsReady"};
			opt = new String[] {"guest.interactiveGuestOperationsReady"};
		}
		else {
			opts = new String[] {"guest.guestOperationsReady"};
			opt = new String[] {"guest.guestOperationsReady"};
		}

		WaitForValues waitForValues = new WaitForValues(this);
		try {
			waitForValues.wait(vmMor, opts, opt, new Object[][]{new Object[]{Boolean.TRUE}});
		} catch(InvalidPropertyFaultMsg e) {
			strError = "Invalid property fault message:";
			strError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(strError);
		} catch(RuntimeFaultFaultMsg e) {
			strError = "Runtime fault message:";
			strError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(strError);
		} catch(InvalidCollectorVersionFaultMsg e) {
			strError = "Invalid collector version message:";
			strError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(strError);
		} 
		
		return strError;
	}

	/**
	 * Fetches and caches the guest operations manager and its file and process managers, stopping
	 * at the first missing one. A manager already cached is not fetched again, so a later failure
	 * never clears an earlier success. Returns false when any of them is missing; error text goes
	 * to _lastError.
	 */
	protected boolean getGuestManagers() {
		boolean rc = true;
		
		//guestOperationsManager: Type GuestOperationsManager SingleReference
		if(null == _guestOpManger) {
			_guestOpManger = _serviceContent.getGuestOperationsManager();
			if(null == _guestOpManger) {
				log.debug("failed to get guest operation manager!");
				rc = false;
				return rc;
			}
		}

		if(null == _fileManager) {
			try {
				_fileManager = (ManagedObjectReference)(getDynamicProperty(_guestOpManger, "fileManager"));
			}
			catch(Exception e) {
				_lastError = "Exception when Failed to get file manager:";
				_lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
				log.error(_lastError);
				rc = false;
			}

			if(null == _fileManager) {
				log.debug("failed to get guest file manager!");
				rc = false;
				return rc;
			}
		}

		if(null == _processManager) {
			try {
				_processManager = (ManagedObjectReference)(getDynamicProperty(this._guestOpManger, "processManager"));
			}
			catch(Exception e) {
				_lastError = "Exception when Failed to get process manager:";
				_lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
				log.error(_lastError);
				rc = false;
			}

			if(null == _processManager) {
				log.debug("failed to get process file manager!");
				rc = false;
			}
		}

		return rc;
	}

	// return last error message
	public String getLastError() {
		return _lastError;
	}

	/**
	 * Returns null for an unknown session, and also for a known session with no recorded error.
	 */
	public String getVMLastError(int iVMSess){
		VMWareVM vm = null;
		synchronized(_mapVMSess) {
			vm = _mapVMSess.get(iVMSess);
		}
		if(null != vm) {
			return  vm._lastError;
		}

		return null;
	}

	/*
	 * API : wait until the process started in the guest has exited
	 * input:
	 * 		iVMSess	:	VM session
	 * 
	 * return:
	 * 		0		success.. vm process has return
	 * 		<0		failed; a negative number means the process query failed but does not indicate whether the process returned
	 */
	public int waitForProcessToExit(int iVMSess) {
		// Polls the session's last pid once per second until the guest reports an end time. Return
		// codes: -1 unknown session, -11 guest operations fault, -21 invalid state, -31 runtime
		// fault, -41 task in progress, -51 interrupted sleep.
		int rc = 0;
		this._lastError = "";
		
		List<Long> pidsList = new ArrayList<Long>();
		VMWareVM vm = null;

		synchronized(_mapVMSess) {
			vm = _mapVMSess.get(iVMSess);
		}
		if(null != vm) {
			pidsList.add(vm._pid);
			List<GuestProcessInfo> procInfo = null;

			while(this.getGuestManagers()) {
				try {
					// Listing with a one-element pid list returns information for only that
					// process.
					procInfo = _service.listProcessesInGuest(_processManager, vm._vmMor, vm._auth, pidsList);
				} 
				catch (GuestOperationsFaultFaultMsg e) {
					vm._lastError = "Guest operation fault fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					rc = -11;
					break;
				} 
				catch (InvalidStateFaultMsg e) {
					vm._lastError = "Invalid state fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					rc = -21;
					break;
				} 
				catch (RuntimeFaultFaultMsg e) {
					vm._lastError = "Runtime fault fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					rc = -31;
					break;
				} 
				catch (TaskInProgressFaultMsg e) {
					vm._lastError = "Task in Progress fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					rc = -41;
					break;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					vm._lastError = "Interrupted Exception: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					rc = -51;					
				}

				if(null != procInfo.get(0).getEndTime()) {
					// A null end time means the process is still running
					break;
				}
			}
		}
		else {
			_lastError ="Can't find the VM session (id=" + iVMSess + ")";
			log.error(_lastError);
			rc = -1; 
		}

		return rc;
	}
	
	/*
	 * API : check process's state
	 * input:
	 * 		iVMSess	:	VM session
	 * 
	 * return:
	 * 		false	:	VM process is going on
	 * 		true	:	VM process has return code or it encounter error
	 */
	public boolean isProcessExit( int iVMSess) {
		// Returns true when the process has an end time and also on any failure or unknown
		// session. The session's last error tells the two apart. It returns false only after a
		// successful query shows the process still running.
		boolean rc = true;	// rc stands for 'returned from process run'
		this._lastError = "";
		
		List<Long> pidsList = new ArrayList<Long>();
		VMWareVM vm = null;

		synchronized(_mapVMSess) {
			vm = _mapVMSess.get(iVMSess);
		}
		if(null != vm) {
			pidsList.add(vm._pid);
			List<GuestProcessInfo> procInfo = null;
			if(this.getGuestManagers()) {
				try {
					procInfo = _service.listProcessesInGuest(_processManager, vm._vmMor, vm._auth, pidsList);
				} 
				catch (GuestOperationsFaultFaultMsg e) {
					vm._lastError = "Guest Operations fault fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					return rc;
				} 
				catch (InvalidStateFaultMsg e) {
					vm._lastError = "Invalid state fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					return rc;
				} 
				catch (RuntimeFaultFaultMsg e) {
					vm._lastError = "Runtime fault fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					return rc;
				} 
				catch (TaskInProgressFaultMsg e) {
					vm._lastError = "Task in Progress fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					return rc;
				}

				if(null == procInfo.get(0).getEndTime()) {
					// A null end time means the process is still running
					rc = false;
				}
			}
		}
		else {
			_lastError ="Can't find the VM session (id=" + iVMSess + ")";
			log.error(_lastError);
			rc = true; 
		}

		return rc;
	}
	
	// get the processes running in the guest
	/*
	 * input:
	 * 		iVMSess				:	VM session
	 * 
	 * return:
	 * 		the array of processes in the guest
	 * 		null	:	encountered error. the last error message can be retrieved.
	 */
	public GuestProcessInfo[] listProcessInGuest(int iVMSess) {
		// A null pid list asks for every process in the guest. The result is null for an unknown
		// session, when no processes are returned, or on a fault, which is recorded on the
		// session.
		GuestProcessInfo[] processArray = null;
		
		this._lastError = "";
		VMWareVM vm = null;

		synchronized(_mapVMSess) {
			vm = _mapVMSess.get(iVMSess);
		}
		if(null == vm) {
			_lastError ="Can't find the VM session (id=" + iVMSess + ")";
			log.error(_lastError);
		}
		else {
			if(this.getGuestManagers()) {
				try {
					List<GuestProcessInfo> processList = _service.listProcessesInGuest(_processManager, vm._vmMor, vm._auth, null);
					int processCount = processList.size();
					if(processCount <= 0) {
						vm._lastError = "No process is found!";
						log.error(vm._lastError);
					}
					else
					{
						processArray = new GuestProcessInfo[processCount]; 
						for(int i=0; i<processCount; i++) {
							processArray[i] = processList.get(i);
						}
					}
				} 
				catch (GuestOperationsFaultFaultMsg e) {
					vm._lastError = "Guest Operations fault fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
				} 
				catch (InvalidStateFaultMsg e) {
					vm._lastError = "Invalid state fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
				} 
				catch (RuntimeFaultFaultMsg e) {
					vm._lastError = "Runtime fault fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
				} 
				catch (TaskInProgressFaultMsg e) {
					vm._lastError = "Task in Progress fault message: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
				}
			}
		}

		return processArray;
	}

	// return:
	// true		successfully
	//	false	failed; see getLastError() for last error message
	public boolean connectToESX(String hostName, int port, String hostUser, String hostPassword) {
		boolean bLogin = false;
		_lastError = "";

		String strProtocal = "https";
		String strHost = hostName.toLowerCase();
		if(strHost.startsWith("https")) {
			hostName = hostName.substring(8);
		}
		else if(strHost.startsWith("http")) {
			strProtocal = "http";
			hostName = hostName.substring(7);
		}
		int idx = hostName.indexOf(':');
		if(-1 != idx) {
			// url include port
			String strPort = hostName.substring(idx+1);
			hostName = hostName.substring(0, idx);
			idx = strPort.indexOf('/');
			if(-1 != idx) {
				strPort = strPort.substring(0, idx);
			}
			port = Integer.parseInt(strPort);
		} 
		_EsxUrl = generateUrl(strProtocal, hostName, port);
		try {
			int rc = makeConnection(_EsxUrl, hostUser, hostPassword, true);
			log.debug("made connection. rc=" + rc + " url=" + _EsxUrl);
			bLogin = true;
		} catch (Exception e) {
			_lastError = "Exception: ";
			_lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(_lastError);
		}

		return bLogin;
	}

	// function to get the version of the ESX host running the VM
	/*
	 * Input:
	 * 		vmName			:	VM's name
	 * Output:
	 * 		NONE
	 * Return:
	 * 		(major << 16) | minor	:	ESX version, i.e. 0x40001 for ESX 4.1
	 * 		0						:	error
	 */
	@Deprecated
	public int getVMEsxVersion(String vmName) {
		// Deprecated lookup that scans every ESX node's VM list for a name match, ignoring case,
		// and encodes that host's version as (major << 16) | minor. Example: "5.5.0" gives 0x50005
		// and "6" gives 0x60000. Returns 0 when the VM is not found or listing fails.
		int nVersion = 0;
		String strVersion = "";

		Vim25BrowseManager vbm = new Vim25BrowseManager();
		vbm.init(this);
		try {
			ArrayList<ESXNode> esxList = vbm.getESXNodeList();

			for(int j = 0; j<esxList.size()&& strVersion.length() <= 0; j++) {
				ESXNode node = esxList.get(j);
				ArrayList<VM_Info> vmList = vbm.getVMNames(node, true);
				if(null != vmList) {
					for(int i = 0; i < vmList.size(); i++) {
						VM_Info vmi=vmList.get(i);
						if(vmi.getVMName().equalsIgnoreCase(vmName)) {
							strVersion = vbm.getESXHostVersion(node);
							log.debug("VMX: " + vmi.getVMVMX() + " UUID: " + vmi.getVMvmInstanceUUID() + " Pool: " + vmi.getVMresPool());
							break;
						}
					}	
				}
			}
		} 
		catch(Exception e) {
			_lastError = "Failed to get ESX node list: ";
			_lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(_lastError);
			return nVersion;	//error
		}

		log.debug("ESX version: " + strVersion);
		if(null == strVersion || strVersion.length() <= 0) {
			// VM not found or no version reported
			return nVersion;
		}
		int idx = strVersion.indexOf('.');
		if(-1 != idx) {
			// get ESX version with dot. i.e. 3.5
			String strMajor = strVersion.substring(0, idx);
			String strMinor = strVersion.substring(idx+1);

			idx = strMinor.indexOf('.');
			if(-1 != idx) {
				// NOTE the minor my include multiple dots
				strMinor = strMinor.substring(0, idx);
			}
			int nMajor = Integer.parseInt(strMajor);
			int nMinor = Integer.parseInt(strMinor);
			nVersion = (nMajor << 16) | nMinor;
		}
		else {
			// get version w/o dot. i.e. 5
			int nMajor = Integer.parseInt(strVersion);
			nVersion = (nMajor << 16);
		}

		return nVersion;
	}

	/* API	:	open virtual machine
	 * Input:
	 * 		vmName				:	VM's name
	 * Return:
	 * 		ID of opened vm
	 */
	public int openVM(String vmName) {
		// Only records the name and allocates an id; no server call is made and no session entry
		// exists until loginVM stores one under this id.
		_vmName = vmName;
		synchronized(_mapVMSess) {
			_vmSess = _iVMSessNext++;
		}
		log.debug("open vm. Session: " + _vmSess + " VM:[" + vmName + "]");

		return _vmSess;
	}

	/* API	:	Login to guest
	 * 		vmUser				:	User ID to log into the guest
	 * 		vmPassword			:	corresponding password
	 * Return:
	 * 		0 on success, <0 on failure
	 */
	public int loginVM(String vmName, int vmSess, String vmUser, String vmPassword, boolean onInteractiveSession) {
		// Finds the VM by name, requires it to be powered on, waits for guest-operation readiness,
		// and stores the credentials under vmSess. A null vmName falls back to the name saved by
		// openVM. The credentials are not checked here, so a wrong password surfaces on the first
		// guest call. Codes: -11 VM not found, -21 not powered on, -31 exception.
		int rc = 0;

		try {
			this._lastError = "";
			if(null == vmName && null != _vmName) {
				vmName = _vmName;
				log.debug("Login saved VM : " + _vmName);
			}
			
			log.debug("Login into VM : " + vmName);

			ManagedObjectReference _vmMor = findVMInstUuid_vmname(null, vmName);
			if(null == _vmMor) {
				_lastError = "Failed to find VM by vm name.vm:[" + vmName + "]";
				log.error(_lastError);
				rc = -11;
			}
			else {
				if(!isVMPowerOn(_vmMor)) {
					_lastError = "Need to be powered on. VM:[" + vmName + "]";
					log.error(_lastError);
					rc = -21;
				}
				else {
					log.debug("wait for VM : [" + vmName + "] @interactive session? " + onInteractiveSession);
					boolean useInteractiveSession = onInteractiveSession;
					this.waitVMOperation(_vmMor, useInteractiveSession);
					VMWareVM vmObj = new VMWareVM();
					vmObj._auth = new NamePasswordAuthentication();
					vmObj._auth.setUsername(vmUser);
					vmObj._auth.setPassword(vmPassword);
					vmObj._auth.setInteractiveSession(onInteractiveSession);	// set interactive session or not
					vmObj._vmMor = _vmMor;

					if( (vmUser.length() <= 0) || ((vmPassword.length() <= 0)) ) {
						log.error("user name or/and password is empty!");
					}

					synchronized(_mapVMSess) {
						_mapVMSess.put(vmSess, vmObj);
					}
				}
			}
		} 
		catch (Exception e) {
			_lastError = "Exception: ";
			_lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
			log.error(_lastError);
			rc = -31;
		}

		return rc;
	}

	/* API	:	run process in guest
	 * input:
	 * 		exeName			:	path to executable
	 * 		exeParam		:	executable parameters
	 * 		
	 * return:
	 * 		0		success; the process id is kept in the VM session
	 * 		<0		failed
	 */
	public int runProcessInGuest(int iVMSess, String exeName, String exeParam, boolean onInteractiveSession) {
		// Starts the program with the session's credentials and stores the returned pid in the
		// session, replacing any earlier one. waitForProcessToExit and isProcessExit then track
		// that pid. The interactive flag passed here is only logged; the flag set by loginVM is
		// the one used.
		int rc = 0;		// success.. no process id
		this._lastError = "";
		
		VMWareVM vm = null;

		synchronized(_mapVMSess) {
			vm = _mapVMSess.get(iVMSess);
		}
		if(null == vm) {
			_lastError ="Can't find the VM session (id=" + iVMSess + ")";
			log.error(_lastError);
			rc = -1; 
		}
		else {
			if(!this.getGuestManagers()) {
				rc = -11; 
			}
			else {
				try {
					//This is to create objects for any type of program to run within the virtual machine.
					GuestProgramSpec spec = new GuestProgramSpec();
					spec.setProgramPath(exeName);	// location of program
					spec.setArguments(exeParam);
					vm._pid = _service.startProgramInGuest(_processManager, vm._vmMor, vm._auth, spec);
					log.debug("run process in guest: " + exeName + " pid:" + vm._pid + " @interactive session: " + onInteractiveSession);
				} 
				catch (Exception e) {
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
					log.error(vm._lastError);
					rc = -11;
				}
			}
		}

		return rc;
	}

	/* send the content of a local file to the given transfer URL with HTTP PUT
	 * Input:
	 * 		urlString	:	file transfer URL
	 * 		fileName	:	File path stored at the local machine.
	 * 		fileSize	:	size of the file in bytes
	 */
	protected int uploadFileData(String urlString, String fileName, long fileSize) throws IOException {
		// Sends the local file with HTTP PUT in 100 KB chunks. Returns 0 on HTTP 200 and -31 on
		// any other status. I/O errors propagate as IOException.
		int rc = 0;		// success
		this._lastError = "";
		
		HttpURLConnection conn = null;
		URL urlSt = new URL(urlString);
		conn = (HttpURLConnection)urlSt.openConnection();
		conn.setDoInput(true); 
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestMethod("PUT");
		// The length is fixed before sending, so the body is streamed rather than buffered, and
		// the file must not change size between file.length() and the read loop.
		conn.setFixedLengthStreamingMode(fileSize);
		try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(fileName)) {
			byte[] buf = new byte[100*1024];
			int len = 0;
			while((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		// The status is read only after the body has been fully written and the streams closed.
		int returnErrorCode = conn.getResponseCode();
		conn.disconnect();
		if(HttpURLConnection.HTTP_OK != returnErrorCode) {
			this._lastError = "Faild to upload file. " + conn.getResponseMessage();
			log.error(_lastError);
			rc = -31;
		}

		return rc;
	}

	/* API	:	upload the file stored in the host to the virtual machine
	 * Input:
	 * 		iVMSess			:	Valid session ID of the VM
	 * 		localFilePath	:	File path stored at the local machine.
	 * 		filePathInVM	:	Destination file path in the VM to store 
	 * 		overwrite		:	Whether to overwrite the file existing in the VM system
	 */
	public int uploadFileToGuest(int iVMSess, String localFilePath,	String filePathInVM, boolean overwrite) {
		// Uploads a local file to the guest in three steps: check the local file, ask the server
		// for a transfer URL of the exact size, then PUT the bytes there. The access and
		// modification times are set to now. Codes: -1 unknown session, -11 managers unavailable
		// or file missing, -12 path is a directory, -31 upload failed, -41 exception.
		int rc = 0;		// success
		this._lastError = "";
		
		VMWareVM vm = null;
		synchronized(_mapVMSess) {
			vm = _mapVMSess.get(iVMSess);
		}
		if(null == vm) {
			_lastError ="Can't find the VM session (id=" + iVMSess + ")";
			log.error(_lastError);
			rc = -1; 
		}
		else if(!this.getGuestManagers()) {
			rc = -11; 
		}
		else {
			log.debug("file from host to guest. [" + localFilePath + "] >> [" + filePathInVM +"]" + " Overwrite:" + overwrite);

			try {
				GuestFileAttributes guestFileAttributes = null;
				guestFileAttributes = new GuestWindowsFileAttributes();
				guestFileAttributes.setAccessTime(DatatypeFactory
						.newInstance()
						.newXMLGregorianCalendar(
								new GregorianCalendar()));

				guestFileAttributes.setModificationTime(DatatypeFactory
						.newInstance()
						.newXMLGregorianCalendar(
								new GregorianCalendar()));

				File file = new File(localFilePath);
				if(!file.exists()) {
					rc = -11;
					vm._lastError = "Faild to open file. [" + localFilePath + "]";
					log.error(vm._lastError);
				}
				else if(file.isDirectory()) {
					vm._lastError = "Faild to open file. It is a directory.";
					log.error(vm._lastError);
					rc = -12;
				}
				else {
					long fileSize = file.length();
					String fileUploadUrl = _service.initiateFileTransferToGuest(_fileManager, vm._vmMor, 
							vm._auth, filePathInVM, guestFileAttributes, fileSize, overwrite);
					// the transfer URL may hold '*' in place of the host name
					URL tempUrlObject = new URL(_EsxUrl);
					// The '*' placeholder in the returned URL is replaced with the host of
					// _EsxUrl. If connectToESX was never called, _EsxUrl is null, building the URL
					// throws, and the call returns -41.
					fileUploadUrl = fileUploadUrl.replaceAll("\\*", tempUrlObject.getHost());

					rc = uploadFileData(fileUploadUrl, localFilePath, fileSize);
					if(rc < 0) {
						rc = -31;
						vm._lastError = "failed to upload file content.";
						log.error(vm._lastError);
					}
				}

			} 
			catch (Exception e) {
				vm._lastError = "Exception: ";
				vm._lastError += (e.getMessage() == null ? e.toString() : e.getMessage());
				log.error(vm._lastError);
				rc = -41;
			}
		}
		
		return rc;
	}

	/**
	 * Streams the GET response into the local file in 100 KB chunks, overwriting it. For HTTP
	 * error statuses, getInputStream throws IOException before any bytes are written.
	 */
	protected int downloadFileData(String urlString, String fileName) throws IOException {
		int rc = 0;
		this._lastError = "";
		
		HttpURLConnection conn = null;
		URL urlSt = new URL(urlString);
		conn = (HttpURLConnection)urlSt.openConnection();
		conn.setDoInput(true); 
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestMethod("GET");

		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(fileName)) {
			byte[] buf = new byte[100*1024];
			int len = 0;
			while((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}

		int returnErrorCode = conn.getResponseCode();
		conn.disconnect();
		if(HttpURLConnection.HTTP_OK != returnErrorCode) {
			this._lastError = "Faild to download file. " + conn.getResponseMessage();
			log.error(_lastError);
			rc = -31;
		}

		return rc;
	}


	/**
	 * Asks the server for a transfer URL for the guest file and downloads it to the local path.
	 * Codes: -1 unknown session, -11 managers unavailable, -31 download failure or exception.
	 */
	public int downloadFileFromGuest(int iVMSess, String filePathInVM, String localFilePath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			log.debug("file from guest to host. ["+filePathInVM+"] >> ["+localFilePath+"]");

			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				String fileDownloadUrl = null; 
				try 
				{
					FileTransferInformation fileTransferInformation = null;
					fileTransferInformation = _service.initiateFileTransferFromGuest(_fileManager, vm._vmMor, vm._auth, filePathInVM);
					URL tempUrlObject = new URL(_EsxUrl);
					fileDownloadUrl = fileTransferInformation.getUrl().replaceAll("\\*", tempUrlObject.getHost());
					rc = downloadFileData(fileDownloadUrl, localFilePath);
					if( rc < 0 )
					{
						vm._lastError = "failed to download file data";
						log.error(vm._lastError);
					}
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		return rc;
	}

	/**
	 * Deletes one guest file with the session's credentials. Codes: -1 unknown session, -11
	 * managers unavailable, -31 failure.
	 */
	public int deleteFileInGuest(int iVMSess, String filePath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
		}
		else
		{
			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				try 
				{
					_service.deleteFileInGuest(_fileManager, vm._vmMor, vm._auth, filePath);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		log.debug("delete file : ["+filePath+"] rc="+rc);
		return rc;
	}

	// check if a file exists
	// if it is a directory, return false
	public boolean fileExistInGuest(int iVMSess, String filePath)
	{
		// Splits the path at the last backslash, or at the last slash if there is none. It then
		// lists the parent folder using the file name as the pattern. Example: "C:\temp\a.txt"
		// lists "C:\temp" with pattern "a.txt", and the result is true only when the first entry
		// is a file. A path with no separator leaves both parts empty.
		boolean rc = false;
		_lastError = "";
		VMWareVM vm = null;
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			_lastError = "Can't find the VM session (id="+iVMSess+")";
		}
		else
		{
			if( getGuestManagers() )
			{
				String pathName = "";
				String fileName = "";
				int idx = filePath.lastIndexOf('\\');
				if( -1 == idx )
				{
					idx = filePath.lastIndexOf('/');
				}
				if( -1 != idx )
				{
					pathName = filePath.substring(0,idx);
					fileName = filePath.substring(idx+1);
				}
				File_Info[] fileArray = listFileInGuest(iVMSess, pathName, fileName);
				if( (null != fileArray) && (fileArray.length > 0)
					&& fileArray[0].isFile() )
				{
					rc = true;
				}
			}
		}
		log.debug("file ["+filePath+"] exists ? "+rc);
		return rc;
	}

	// list the files in a directory with wildcard in name.
	public File_Info[] listFileInGuest(int iVMSess, String filePath, String pattern)
	{
		// Index 0 with a maximum of 0x7FFFFFFF asks for every matching entry. The result is null
		// for an unknown session, unavailable managers, or a failed listing.
		File_Info[] arrayFile = null;
		_lastError = "";
		VMWareVM vm = null;
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			_lastError = "Can't find the VM session (id="+iVMSess+")";
		}
		else
		{
			if( getGuestManagers() )
			{
				int nMax = 0x7FFFFFFF;
				GuestListFileInfo guestFileListInfo = null;
				try 
				{
					guestFileListInfo = _service.listFilesInGuest(_fileManager, vm._vmMor, vm._auth, filePath, 0, nMax, pattern);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					return arrayFile;
				}

				List<GuestFileInfo> fileList = guestFileListInfo.getFiles();
				int fileCount = fileList.size();
				
				// remove the directory . and ..
				int i;
				// The "." and ".." entries are removed in place. After each removal, i and
				// fileCount step back so the element shifted into slot i is still checked.
				for(i=0; i < fileCount; i++)
				{
					GuestFileInfo gfi = fileList.get(i);
					String pathName = gfi.getPath();
					if( pathName.equalsIgnoreCase(".") 
						|| pathName.equalsIgnoreCase("..") )
					{
						fileList.remove(i);
						i--;
						fileCount--;
					}
				}

				arrayFile = new File_Info[fileCount];
				
				for(i=0; i < fileCount; i++)
				{
					GuestFileInfo gfi = fileList.get(i);
					arrayFile[i] = new File_Info();
					arrayFile[i].setFileInfo(gfi);
				}
			}
		}
		return arrayFile;
	}

	/**
	 * Creates the directory with createParentDirectories set, so missing parents are made too.
	 * Codes: -1 unknown session, -11 managers unavailable, -31 failure.
	 */
	public int createDirectoryInGuest(int iVMSess, String directoryPath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				try 
				{
					_service.makeDirectoryInGuest(_fileManager, vm._vmMor, vm._auth, directoryPath, true);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		log.debug("create directory ["+directoryPath+"] rc="+rc);
		return rc;
	}

	/**
	 * Deletes recursively, so contents go with the directory. Codes: -1 unknown session, -11
	 * managers unavailable, -31 failure.
	 */
	public int deleteDirectoryInGuest(int iVMSess, String directoryPath)
	{
		int rc = 0;
		_lastError = "";
		VMWareVM vm = null;
		
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			rc = -1;
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			if( ! getGuestManagers() )
			{
				rc = -11;
			}
			else
			{
				try 
				{
					_service.deleteDirectoryInGuest(_fileManager, vm._vmMor, vm._auth, directoryPath, true);
				} 
				catch (Exception e)
				{
					vm._lastError = "Exception: ";
					vm._lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
					log.error(vm._lastError);
					rc = -31;
				}
			}
		}
		log.debug("delete directory ["+directoryPath+"] rc="+rc);
		return rc;
	}

	// check if a directory exists
	// if it is a file, return false
	public boolean directoryExistInGuest(int iVMSess, String directoryPath)
	{
		// Mirrors fileExistInGuest: it lists the parent with the last path component as the
		// pattern, and is true when the first entry is not a file.
		boolean rc = false;
		_lastError = "";
		VMWareVM vm = null;
		//get the session
		synchronized(_mapVMSess)
		{
			vm = _mapVMSess.get(iVMSess);
		}
		if( null == vm )
		{
			_lastError = "Can't find the VM session (id="+iVMSess+")";
			log.error(_lastError);
		}
		else
		{
			if( getGuestManagers() )
			{
				String parentName = "";
				String pathName = "";
				int idx = directoryPath.lastIndexOf('\\');
				if( -1 == idx )
				{
					idx = directoryPath.lastIndexOf('/');
				}
				if( -1 != idx )
				{
					parentName = directoryPath.substring(0,idx);
					pathName = directoryPath.substring(idx+1);
				}
				File_Info[] fileArray = listFileInGuest(iVMSess, parentName, pathName);
				if( (null != fileArray) && (fileArray.length > 0)
					&& !fileArray[0].isFile() )
				{
					rc = true;
				}
			}
		}
		log.debug("directory ["+directoryPath+"] exist:"+rc);
		return rc;
	}

    /**
     * Finds hosts by name, ignoring case, among the hosts of each direct child of every
     * datacenter's host folder. On a match it adds a standard vSwitch with 120 ports and then a
     * port group of the same name with a default policy. The device name is set only when both
     * steps succeed; any fault is logged, leaves the name unset, and stops this compute resource's
     * host loop.
     */
    public synchronized VMNetworkConfigInfo createHostNetwork(String esxServerName, String virtualSwitchName) 
    {        
        VMNetworkConfigInfo vmNetworkConfigInfo = new VMNetworkConfigInfo();
        try 
        {
           ManagedObjectReference rootFolder = getRootFolder();
            ArrayList<ManagedObjectReference>dcmors = getDecendentMoRefs(rootFolder,
                    "Datacenter");        
            ManagedObjectReference dcmor = null;
            if (dcmors.size() <= 0) {
                log.error("There is no datacenter for the given VC/ESX server\n");
            }
            
            for (int dcIndex = 0; dcIndex < dcmors.size(); dcIndex++) 
            {
                dcmor = dcmors.get(dcIndex);  
                List<ManagedObjectReference> computResMors = (List<ManagedObjectReference>) getDynamicProperty(
                    (ManagedObjectReference)getDynamicProperty(dcmor, "hostFolder"),"childEntity");
                
                for (ManagedObjectReference computeResMor : computResMors) 
                {
                    List<ManagedObjectReference> hostMors = (List<ManagedObjectReference>) getDynamicProperty(
                        computeResMor, "host");
                    for (ManagedObjectReference hostMor : hostMors) 
                    {
                        String hostname = (String) getDynamicProperty(hostMor, "name");                        
                        log.warn("Found host: " + hostname);
                        
                        if (hostname != null) 
                        {
                            if (hostname.equalsIgnoreCase(esxServerName)) 
                            {
                                try 
                                {
                                    HostConfigManager configMgr = (HostConfigManager) getDynamicProperty(hostMor, "configManager");
                                    ManagedObjectReference nwSystem = configMgr.getNetworkSystem();
                                    
                                    HostVirtualSwitchSpec spec = new HostVirtualSwitchSpec();
                                    spec.setNumPorts(120);
                                    
                                    _service.addVirtualSwitch(nwSystem, virtualSwitchName, spec);
                                    log.debug(" : Successful creating vSwitch: "+ virtualSwitchName);
                                    HostPortGroupSpec portgrp = new HostPortGroupSpec();
                                    portgrp.setName(virtualSwitchName);
                                    portgrp.setVswitchName(virtualSwitchName);
                                    portgrp.setPolicy(new HostNetworkPolicy());
                                    _service.addPortGroup(nwSystem, portgrp);
                                    log.debug(" : Successful creating pg: "+ virtualSwitchName);
                                    
                                    vmNetworkConfigInfo.setDeviceName(virtualSwitchName);                                    
                                    // This break exits only the host loop, so the remaining
                                    // compute resources and datacenters are still visited.
                                    break; 
                                }                                
                                catch (AlreadyExistsFaultMsg ex) 
                                {
                                    log.error(" : Failed : Switch already exists  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (HostConfigFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed : Configuration failures.  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (ResourceInUseFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (RuntimeFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }
                                catch (SOAPFaultException sfe) 
                                {
                                    log.error("Error communicating with server. ", sfe);
                                    break;  
                                }
                                catch (Exception ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }                             
                            }                               
                        }                                    
                    }
                }             
            }
        } 
        catch (Exception e) 
        {            
            log.error(e.getMessage()==null?e:e.getMessage());
        } 
        return vmNetworkConfigInfo;
    }
    
    /**
     * Uses the same host search as createHostNetwork. It removes the port group first and then the
     * virtual switch of the same name. Returns true only when both removals succeed; faults are
     * logged and return false.
     */
    public synchronized boolean removeHostNetwork(String esxServerName, String virtualSwitchName) 
    {
        boolean ret = false;
        try 
        {            
            ManagedObjectReference rootFolder = getRootFolder();
            ArrayList<ManagedObjectReference>dcmors = getDecendentMoRefs(rootFolder,
                    "Datacenter");        
            ManagedObjectReference dcmor = null;
            if (dcmors.size() <= 0) {
                log.error("There is no datacenter for the given VC/ESX server\n");
            }
            
            for (int dcIndex = 0; dcIndex < dcmors.size(); dcIndex++) 
            {
                dcmor = dcmors.get(dcIndex);  
                List<ManagedObjectReference> computResMors = (List<ManagedObjectReference>) getDynamicProperty(
                        (ManagedObjectReference)getDynamicProperty(dcmor, "hostFolder"),"childEntity");
                
                for (ManagedObjectReference computeResMor : computResMors) 
                {
                    List<ManagedObjectReference> hostMors = (List<ManagedObjectReference>) getDynamicProperty(
                        computeResMor, "host");
                    for (ManagedObjectReference hostMor : hostMors) 
                    {
                        String hostname = (String) getDynamicProperty(hostMor, "name");                        
                        log.warn("Found host: " + hostname);
                        
                        if (hostname != null) 
                        {
                            if (hostname.equalsIgnoreCase(esxServerName)) 
                            {
                                try 
                                {
                                    HostConfigManager configMgr = (HostConfigManager) getDynamicProperty(hostMor, "configManager");
                                    ManagedObjectReference nwSystem = configMgr.getNetworkSystem();
                                    
                                    _service.removePortGroup(nwSystem, virtualSwitchName);
                                    log.debug(" Successful remove port group: "+ virtualSwitchName);
                                    
                                    _service.removeVirtualSwitch(nwSystem, virtualSwitchName);
                                    log.debug(" : Successful creating virtual switch: "+ virtualSwitchName);    
                                    ret = true;
                                    break;                                     
                                }                                
                                catch (AlreadyExistsFaultMsg ex) 
                                {
                                    log.error(" : Failed : Switch already exists  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (HostConfigFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed : Configuration failures.  Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (ResourceInUseFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                } 
                                catch (RuntimeFaultFaultMsg ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }
                                catch (SOAPFaultException sfe) 
                                {
                                    log.error("Error communicating with server. ", sfe);
                                    break;  
                                }
                                catch (Exception ex) 
                                {
                                    log.error(" : Failed adding switch: " + virtualSwitchName + " Reason : " + ex.getMessage());
                                    break;      
                                }                                
                            }                           
                        }
                    }
                }
            }
        } 
        catch (Exception e) 
        {            
            log.error(e.getMessage()==null?e:e.getMessage());
        } 
        
        return ret;
    }
    
    /**
     * Builds a Disk_Info for each flat version 2 disk in the configuration; other disk backings
     * pass the class-name test but produce no entry. Thin disks get provisioning 1. Other disks
     * get 2 when eagerly scrubbed and 0 otherwise; a null flag counts as false. Returns null when
     * the configuration has no hardware or device list.
     */
    public static List<Disk_Info> getVMDiskInfo(VirtualMachineConfigInfo vmConfigInfo) {
        List<Disk_Info> result = null;
        if ( (vmConfigInfo == null) || 
        ((vmConfigInfo.getHardware() == null)|| 
        (vmConfigInfo.getHardware().getDevice() == null)) ) {
            log.debug("no disk info");
        } else {      
            ArrayList<Disk_Info> diskInfoList = new ArrayList<Disk_Info>();
            List<VirtualDevice> virtualDevices = vmConfigInfo.getHardware().getDevice();      
            for (VirtualDevice virtualDevice : virtualDevices) {                
                if ((virtualDevice instanceof VirtualDisk) && 
                (virtualDevice.getBacking() != null)){                
                    VirtualDisk virtualDisk = (VirtualDisk)virtualDevice;
                    VirtualDeviceBackingInfo backingInfo = virtualDisk.getBacking();
                    if (
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskFlatVer1BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskFlatVer2BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskSparseVer1BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskSparseVer2BackingInfo")) != -1)||
                    ((backingInfo.getClass().getCanonicalName().indexOf(
                    "VirtualDiskSeSparseBackingInfo")) != -1)) {
                        if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {                             
                            Disk_Info diskInfo = new Disk_Info();
                            VirtualDiskFlatVer2BackingInfo diskBackingInfo = (VirtualDiskFlatVer2BackingInfo)backingInfo;
                            diskInfo.setdiskURL(diskBackingInfo.getFileName());
                            diskInfo.setUUID(diskBackingInfo.getUuid());
                            diskInfo.setDiskDeviceKey(virtualDisk.getKey());
                            diskInfo.setchangeID(""); 
                            diskInfo.setDiskMode(diskBackingInfo.getDiskMode());             
                            diskInfo.setDiskUnitNumber(virtualDisk.getUnitNumber());  
                            diskInfo.setSizeinKB(virtualDisk.getCapacityInKB());             
                            if (
                            (diskBackingInfo.isThinProvisioned() != null) && 
                            diskBackingInfo.isThinProvisioned()) {                                   
                                diskInfo.setDiskType(DISK_THIN_PROVISIONED);
                                diskInfo.setDiskProvisioning(DISK_PROVISIONING_THIN);     
                            } else {
                                diskInfo.setDiskType(DISK_THICK_PROVISIONED);
                                if (
                                (diskBackingInfo.isEagerlyScrub() != null) && 
                                diskBackingInfo.isEagerlyScrub()){                        
                                    diskInfo.setDiskProvisioning(DISK_PROVISIONING_THICK_EAGER);                       
                                } else {
                                    diskInfo.setDiskProvisioning(DISK_PROVISIONING_THICK_LAZY);                        
                                }    
                            }                         
                            diskInfoList.add(diskInfo);
                        }                    
                    }
                }
            }  
            result = diskInfoList;
        }
        
        return result;
    }
    
    /**
     * Is Thin Provision Disk
     * @param diskInfo
     * @return
     */
    public static boolean isThinProvision(Disk_Info diskInfo) 
    {
        // Tests the thin bit, so only DISK_PROVISIONING_THIN (1) returns true; lazy (0) and eager
        // (2) return false, and so does a null input.
        boolean result = false;
        if ((diskInfo != null) &&
        ((diskInfo.getDiskProvisioning() & 1) == 1)) {                    
            result = true;
        }
        
        return result;
    }
    
    /**
     * Is Eagerlyzero Disk
     * @param diskInfo
     * @return
     */
    public static boolean isEagerLyScrub(Disk_Info diskInfo) 
    {
        // Tests the eager bit, so only DISK_PROVISIONING_THICK_EAGER (2) returns true.
        boolean result = false;
        if ((diskInfo != null) && 
        ((diskInfo.getDiskProvisioning() & 2) == 2)) {                     
            result = true;
        }
        
        return result;
    }
	
	/**
	 * Get all the ESX servers belonging to given Datastore (with its mor value)
	 * 
	 * @param datastoreMor 	the MOR of the given Datastore
	 * @return 		The list of all the ESX servers belonging to given Datastore
	 */
	public synchronized List<String> getESXHostsByDatastoreMoRef(
			ManagedObjectReference datastoreMor
	) throws Exception 
	{
		List<String> result = null;
		if (datastoreMor == null) {
			log.error("null datastoreMor");
		} else {
			// Each mount entry's key is the host reference; names are returned in mount order. The
			// result is null when the datastore has no mounts or the reference is null.
			List<DatastoreHostMount> datastoreHostMounts = (List<DatastoreHostMount>) getDynamicProperty(
					datastoreMor, "host");
			if ((datastoreHostMounts != null)      
			&& (!datastoreHostMounts.isEmpty())) {
				result = new ArrayList<String>();
				// Get the host objects of the datastore
				for (DatastoreHostMount datastoreHostMount : datastoreHostMounts) {
					ManagedObjectReference hostMor = datastoreHostMount.getKey();
					String name = (String) getDynamicProperty(hostMor, "name");
					result.add(name);
				}
			} else {
				log.error("Cannot find properties of this datastore");
			}
		}
		
		return result;
	}
	
	/**
	 * Get the esx version by vmx config file path
	 * 
	 * @param vmxPath 	the path of vmx config file
	 * @return 			the esx version
	 */
	public int getESXVersionByVmxPath(String vmxPath)
    {
        // Finds the VM by its vmx path with SearchIndex.findByDatastorePath in each datacenter,
        // then looks up its host in that datacenter's host folder and encodes the host version as
        // (major << 16) | minor. Example: "6.7.0" gives 0x60007. Returns 0 with _lastError set
        // when anything fails.
        int result = 0;
		
		if(vmxPath != null && !vmxPath.isEmpty())
		{
			log.debug("vmxPath = " + vmxPath);
		}
		else
		{
			_lastError = "vmxPath is empty";
        	log.error(_lastError);
        	return result;
		}
		
        try 
        {            
            ManagedObjectReference rootFolder = getRootFolder();
            ArrayList<ManagedObjectReference>dcMors = getDecendentMoRefs(rootFolder, "Datacenter");              
            if (dcMors.size() <= 0) 
            {
            	_lastError = "There is no datacenter for the given VC/ESX server";
                log.error(_lastError);
                return result;
            }
			else
			{
				// get vm mor by vmxPath in each datacenter
				ManagedObjectReference vmMor = null;
				ManagedObjectReference datacenterMor = null;
				for (ManagedObjectReference dcMor : dcMors) 
				{
					try
					{
						vmMor = this._service.findByDatastorePath(
							this._serviceContent.getSearchIndex(), 
							dcMor, 
							vmxPath);
						// The first datacenter that knows the path wins, and its host folder is
						// used for the host lookup.
						if(vmMor != null)
						{
							// find the datacenter
							datacenterMor = dcMor;
							break;
						}
					}
					catch(Exception e)
					{
						log.debug("VM is not in this Datacenter. dcMor = " + dcMor.getValue());
					}
				}
				if(vmMor == null)
				{
					_lastError = "Cannot get find the vm in all the Datacenters by vmxPath = " + vmxPath;
		        	log.error(_lastError);
		        	return result;
				}
				
				String esxVersion = null;
				VM_Info vmInfo = getVMInfo(vmMor);
				if(vmInfo != null)
				{
					ManagedObjectReference hfmor = 
						getHostFolder(datacenterMor);
					// The host is matched on the name reported in VM_Info's ESX host field; a host
					// that is not found leads to a null version and the error branch below.
					ManagedObjectReference hostmor = getHost(hfmor, vmInfo.getvmEsxHost());
					esxVersion = getESXHostVersion(hostmor);
				}
				
				log.info("ESX version = " + esxVersion);
				if(esxVersion != null && !esxVersion.isEmpty())
				{
					// split by .
					int idx = esxVersion.indexOf('.');
					if(-1 != idx)
					{
						String strMajor = esxVersion.substring(0, idx);
						String strMinor = esxVersion.substring(idx+1);
						idx = strMinor.indexOf('.');
						if(-1 != idx)
						{
							strMinor = strMinor.substring(0, idx);
						}
						int nMajor = Integer.parseInt(strMajor);
						int nMinor = Integer.parseInt(strMinor);
						result = (nMajor << 16) | nMinor;
					}
					else // no minor version
					{
						int nMajor = Integer.parseInt(esxVersion);
						result = (nMajor << 16);
					}
				}
				else
				{
					_lastError = "Cannot get the esx version by vmxPath = " + vmxPath;
                	log.error(_lastError);
                	return result;
				}
			}
        }
        catch (Exception e) 
        {
        	_lastError = "Failed to get the esx version by vmxPath"; 
        	log.error(_lastError, e);
        	_lastError += (e.getMessage()==null) ? e.toString() : e.getMessage();
        }
        return result;
    }
}
