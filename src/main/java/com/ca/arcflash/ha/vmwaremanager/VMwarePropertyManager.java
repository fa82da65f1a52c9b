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

public class VMwarePropertyManager extends VMwareHostConnection {
	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);
	private String serviceURL = null;
	private static int DISK_THIN_PROVISIONED =1;
	@SuppressWarnings("unused")
	private static int DISK_THICK_PROVISIONED =2;
	@SuppressWarnings("unused")
	private static int WAIT_TASK_FINISH_MAX_TIMEOUT = 900;
	@SuppressWarnings("unused")
	private static int WAIT_TASK_FINISH_SLEEP_INTERVAL = 5;
	
	public static final int DISK_PROVISINOING_THIN =1;
	public static final int DISK_PROVISIONING_THICK_LAZY =0;
	public static final int DISK_PROVISIONING_THICK_EAGER =2;
	
	/**
	 * Mutable holder; in the pool, second is the reference count and is changed only under the
	 * GlobalVmwareRefs lock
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
	 * Pool of shared managers keyed by getConnectionKey; each entry pairs a manager with the
	 * number of callers currently holding it
	 */
	private static Map<String, List<Pair<VMwarePropertyManager, Integer>>> GlobalVmwareRefs = new HashMap<String, List<Pair<VMwarePropertyManager, Integer>>>();
	
	// Maximum number of shared connections per key, read from the registry; 0 disables sharing
	private static int getVmwareConnPerKey()
	{
		RegUtils registry = new RegUtils();
		int handle = 0;
		
		try
		{
			handle = registry.openKey("SOFTWARE\\Arcserve\\Unified Data Protection\\Engine");
			
			// A missing key, a missing value, an unparsable number or a negative number all fall
			// back to one connection per key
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
		
			synchronized (GlobalVmwareRefs)
			{
				List<Pair<VMwarePropertyManager, Integer>> list = GlobalVmwareRefs.get(key);

				// At the cap, the new caller shares the pooled manager with the fewest references
				// instead of opening another connection; below the cap a new connection is always
				// added
				if (null != list && list.size() >= maxiConnPerKey)
				{
					Pair<VMwarePropertyManager, Integer> minPair = null;
					// minRef of 0 means no candidate yet, which works because pooled counts start
					// at 1 and entries are removed once they reach 0
					int minRef = 0;
					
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
						// Every entry in the list was unusable, so the key is dropped and a fresh
						// connection is created below
						GlobalVmwareRefs.remove(key);
					}
				}
				
				//we can create a new connection
				VMwarePropertyManager manager = new VMwarePropertyManager();
				
				manager.serviceURL = urlstr;
				// The connection is made while GlobalVmwareRefs is held, so other lookups wait for
				// it; if makeConnection throws, nothing is added to the pool
				manager.makeConnection(urlstr, un, pw, ignoreCert);
				
				Pair<VMwarePropertyManager, Integer> pair = new Pair<VMwarePropertyManager, Integer>(manager, 1);

				// Fetched again because the list may have been removed just above or may never
				// have existed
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
	
	public static VMwarePropertyManager GetVMwarePropertyManager2(String urlstr, String un, 
			String pw, boolean ignoreCert) throws Exception {
		VMwarePropertyManager manager = new VMwarePropertyManager();
		manager.serviceURL = urlstr;
		manager.makeConnection(urlstr, un, pw, ignoreCert);
		return manager;
	}
	
	public VMwareHostConnection connect() throws Exception
	{
		Exception intenalException = null;
		VMwareHostConnection conn = null;
		String key = getConnectionKey(_urlString, _userName, _password);

		// The connect runs under the instance lock, which is released before GlobalVmwareRefs is
		// taken, so the two locks are never held together here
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
			// A failed connect drops this manager from the pool whatever its reference count, so
			// later callers get a new connection instead of this broken one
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
						// Each disconnect gives back one reference; only the last holder really
						// disconnects and leaves the pool
						pair.second--;
						if (0 >= pair.second)
						{
							refPair = pair;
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
				
				if (findThis)
				{
					//if we found our instance in the GlobalVmwareRefs, then we must return; 
					//Otherwise, we still need call super.disconnect();
					return;
				}
			}
		}

		// Reached when this manager is not pooled, either because sharing is off or because it was
		// removed after a failed connect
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

	public synchronized VMwareServerType getVmwareServerType() throws Exception {
		String serverType = null;
		VMwareServerType retVal = VMwareServerType.errorFault;
		if(_serviceContent != null){
			retVal = VMwareServerType.virtualCenter;
			serverType = _serviceContent.getAbout().getFullName();
			// A full name containing "ESX" means a standalone host; anything else with service
			// content is taken as a vCenter server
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
	public String getESXHostVersion(ManagedObjectReference hostMor) throws Exception {
		if (hostMor == null) {
			return null;
		}
		HostListSummary Summary = (HostListSummary)getDynamicProperty(hostMor, "summary");
		String Version = Summary.getConfig().getProduct().getVersion();
		return Version;
	}

	public boolean isSATASupported(ManagedObjectReference hostMor) {
		 try{
			String esxVersion = getESXHostVersion(hostMor);
			if(esxVersion.isEmpty()){
				log.error("ESX platform verions is empty.");
				return false;
			}
			// Needs a version with at least two dots, e.g. "5.5.0" gives major 5 and minor 5 and
			// is supported, "5.1.0" is not, and "6.0" fails to parse and returns false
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

		if (morefObj == null) {
			return null;
		}
		ManagedObjectReference userCollector = collector;

		// Without a caller-supplied collector the service's default property collector is used
		if (userCollector == null)
			userCollector = _serviceContent.getPropertyCollector();

		ArrayList<PropertySpec> propertySpec = new ArrayList<PropertySpec>();
		// One PropertySpec per requested path, all bound to the type of morefObj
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

		List<ObjectContent> results = _service.retrieveProperties(userCollector,
				Arrays.asList(filterSpec));

		return results;
	}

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
			objContent = getObjectProperties(null, mor, new String[] { propertyName });
		} catch (Exception e) {

		}
		Object propertyValue = null;
		if (objContent != null) {
			// Only the first object and its first property are read; a failed retrieval was
			// swallowed above and gives null
			List<DynamicProperty> dynamicProperty = objContent.get(0).getPropSet();

			if (dynamicProperty != null
					&& dynamicProperty.size() > 0) {
				Object dynamicPropertyVal = dynamicProperty.get(0).getVal();
				String dynamicPropertyName = dynamicPropertyVal.getClass()
						.getName();
				// Unwraps "ArrayOf" holder types through their getter, e.g.
				// ArrayOfManagedObjectReference is read with getManagedObjectReference, falling
				// back to get_ plus the lowercased name
				int index = dynamicPropertyName.indexOf("ArrayOf");
				if (index != -1) {
					String methodName = dynamicPropertyName.substring(index + "ArrayOf".length(),
									dynamicPropertyName.length());
					if (methodExists(dynamicPropertyVal, "get" + methodName, null))
						methodName = "get" + methodName;
					else
						//deal with things like ArrayOfStructuredCustomizations
						methodName = "get_" + methodName.toLowerCase();
					// getDeclaredMethod finds only methods declared on the holder class itself,
					// not inherited ones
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

	public synchronized ManagedObjectReference getMoRefProp(ManagedObjectReference objMor, String propName)
			throws Exception {		
		if (objMor == null) {
			log.debug("getMoRefProp: objMor is null");
			// A null reference throws instead of returning null, so a parent walk stops on a null
			// parent returned earlier, never on this
			throw new Exception("objMor is null");		
		}
		Object props = getDynamicProperty(objMor, propName);
		ManagedObjectReference propmor = null;
		// A null or array value, such as a list of references, yields null rather than a reference
		if (props != null && !props.getClass().isArray())
			propmor = (ManagedObjectReference) props;
		return propmor;
	}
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
	
	protected void updateValues(String[] props, PropertyChange propChange,
			Object[] vals) {

		for (int findi = 0; findi < props.length; findi++) {
			// Matches when the property name appears anywhere in the change name, so one change
			// can update several entries
			if (propChange.getName().lastIndexOf(props[findi]) >= 0) {
				if (propChange.getOp() != PropertyChangeOp.REMOVE) {
					vals[findi] = propChange.getVal();
				} else {
					// A removed property is reported as an empty string rather than null
					vals[findi] = "";
				}
			}
		}
	}
	public synchronized String getProp(ManagedObjectReference obj, String property) 
	{
		String propertyVal = null;
		try {
			// A non-String value causes a ClassCastException, which is caught and gives null
			propertyVal = (String)getDynamicProperty(obj, property);				
		} 
		catch (Exception e) {
			log.debug("getProp:" + e.getMessage());
		}		
		return propertyVal;
	}
	public synchronized String GetDCInventoryPath(ManagedObjectReference vmMor) {
		String dcInventoryPath = ""; 
		ManagedObjectReference DatacenterMoref = null;
		ManagedObjectReference nextmor = null; ManagedObjectReference tempmor = null;

		try 
		{
			tempmor = vmMor;

			// Walks up the parent chain until a Datacenter is found or the chain ends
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
				// Fallback when the VM's own chain has no Datacenter: climb from the first
				// datastore, checking from its grandparent upward; an empty datastore list throws
				// and ends in null
				List<ManagedObjectReference> dsList = (List<ManagedObjectReference>) getDynamicProperty(vmMor, "datastore");
				datastores = dsList.toArray(new ManagedObjectReference[dsList.size()]);
				if (datastores != null) 
				{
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
			// E.g. Datacenter "DC1" in folder "Prod" under the root folder gives "Prod/DC1/", with
			// a trailing slash
			tempmor = DatacenterMoref;

			// Prepend the name of every object from the datacenter up to, but excluding, the root
			while (true) 
			{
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
			// Any failure along the way gives null, not a partial path
			log.debug("Returning null from GetDCInventoryPath");
			dcInventoryPath = null;
		}
		return dcInventoryPath;

	}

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
			// Any failure, including no Datacenter being found, returns null
			log.debug("Returning null from GetDCMoref");
			DatacenterMoref = null;
		}
		return DatacenterMoref;
	}

	String GetDCNamefromVMMoref(ManagedObjectReference vmMor) 
	{
		String dcName = null; ManagedObjectReference nextmor = null;  
		try
		{
			ManagedObjectReference FolderVM = null;
			ManagedObjectReference DatacenterMoref = null;
			// The search starts at the VM's grandparent, the parent of its VM folder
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

			// Returns the managed object id of the Datacenter, not its display name
			dcName = DatacenterMoref.getValue();
		}
		catch (Exception e)
		{
			// Every failure, including a null vmMor, returns null
			dcName = null;
		}
		return dcName;
	}

	public synchronized ManagedObjectReference getDecendentMoRef(
			ManagedObjectReference root, String type, String name)
			throws Exception {

		// A null or empty name never matches anything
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
		for (int oci = 0; oci < oc.length && !found; oci++){
			mor = oc[oci].getObj();
			propary = oc[oci].getPropSet();
			propval = null;
			
			// A null type accepts objects of any type; names are decoded with VM_Info.decodeName
			// before comparing and the first match wins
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
	
	
	public synchronized ArrayList<ManagedObjectReference> getDecendentMoRefs(
			ManagedObjectReference root, String type) throws Exception {
		String[][] typeinfo = { { type, "name" } };

		ObjectContent oc[] = getContentsRecursively(null, root, typeinfo, true);
		ArrayList<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
		
		// Never returns null; no matches give an empty list
		if (oc == null || oc.length == 0) {
			return refs;
		}
		
		for (int oci = 0; oci < oc.length; ++oci) {
			refs.add(oc[oci].getObj());
		}
		return refs;
	}
	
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
}
