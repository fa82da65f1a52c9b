/*
 * Checks through the vim25 license APIs whether licenses carry the vstorage feature.
 * LicenseManagerInit must run first; it copies the service port, the service content and a
 * reference from the shared property manager. initialize resolves the host's datacenter and then
 * queries license assignments, while initialize_esx reads the license manager's licenses property
 * directly. Both hand the licenses to an evaluator that looks for a property keyed feature whose
 * KeyValue is keyed vstorage, and map the outcome to 1 (found) or 0 (not found).
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LicenseManager 
{
	private ManagedObjectReference _svcRef;
	private VimPortType _service;
	private ServiceContent _sic;
	private VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(VMEventsMonitor.class);
	
	public void LicenseManagerInit(VMwarePropertyManager vmPropMgr  ) throws Exception {
		vmPropManager = vmPropMgr;
		_service = vmPropManager._service;
		_sic = vmPropManager._serviceContent;
		_svcRef = vmPropManager._svcRef;
	}
	
	/*
	 * initialize returns 1 if valid license found, 0 if no valid license found and -1 if there is an error
	 */
	public int initialize(ESXNode host) throws Exception { 
		// The whole lookup runs under the property manager's lock, the same lock the event-logging
		// calls take.
		synchronized (vmPropManager) {
			if (null == host) {
				log.error("esxNode is null");
				return -1;
			}

			String esxName = host.getEsxName();
			if (null == esxName) {
				log.error("esxhost is null");
				return -1;
			}

			// get the host moref
			String dcName = host.getDataCenter();
			ManagedObjectReference dcmor = null;
			// A null datacenter list throws an exception instead of returning -1, so callers must
			// handle both outcomes.
			ArrayList<ManagedObjectReference> dcMors = 
				vmPropManager.getDecendentMoRefs(null, "Datacenter");
			if (dcMors == null) {
				log.error("No datacenters found.");
				throw new Exception("No datacenters found");
			}

			// The datacenter is matched by comparing its managed object reference value, not a
			// display name, with host.getDataCenter(). The first match wins, and no match throws.
			for (int i = 0; i < dcMors.size(); i++) {
				if ((dcMors.get(i)).getValue().contentEquals(dcName)) {
					dcmor = dcMors.get(i);
					break;
				}
			}
			if (dcmor == null) {
				log.error("createVMwareVM Failed : Datacenter " + dcName
						+ " not found.");
				throw new Exception("createVMwareVM Failed. Datacenter name not found");
			}
			ManagedObjectReference hfmor = vmPropManager.getHostFolder(dcmor);
			ManagedObjectReference hostmor = vmPropManager.getHost(hfmor,
					esxName);
			if (hostmor == null) {
				hostmor = vmPropManager.getFirstDecendentMoRef(dcmor, 
										   "HostSystem");
			}

			ManagedObjectReference licMgr = _sic.getLicenseManager();
			ManagedObjectReference LicenseAssignmentManager
				= vmPropManager.getMoRefProp(licMgr, 
						"licenseAssignmentManager");
			// A null result skips evaluation and falls through to the final return of -1 after the
			// lock is released.
			List<LicenseAssignmentManagerLicenseAssignment> license
				= _service.queryAssignedLicenses(LicenseAssignmentManager, null);
			if (null != license) {
				boolean isValid = evaluateServer(license);
				if (isValid ) {
					return 1;
				}else {
					return 0;
				}
				
			}
		}
		return -1;
	}
	
	/*
	 * initialize_esx
	 * returns 1 if valid license found, 0 if no valid license found and -1 if there is an error
	 */
	public int initialize_esx() throws Exception { 
		// Unlike initialize, this takes no host and no lock. It reads the licenses property of the
		// license manager named in the service content.
		ManagedObjectReference licMgr = _sic.getLicenseManager();
		@SuppressWarnings("unchecked")
		List<LicenseManagerLicenseInfo> livd =
			(List<LicenseManagerLicenseInfo>) vmPropManager.getDynamicProperty(licMgr,"licenses");
		LicenseManagerLicenseInfo[] license = livd.toArray(new LicenseManagerLicenseInfo[livd.size()]);			
		if (null != license) {
			boolean isValid = evaluateesxServer(license);
			if (isValid ) {
				return 1;
			}else {
				return 0;
			}
			
		}
		return -1;
	}
	
	/**
	 * isValid becomes true once any assignment has a property keyed feature whose value is a
	 * KeyValue keyed vstorage, and it is never reset. The break leaves only the inner loop, so
	 * later assignments are still scanned. Example: assignments with feature→(vstorage,…) and
	 * feature→(other,…) give true. Every feature value must be a KeyValue, or the cast throws
	 * ClassCastException.
	 */
	private boolean evaluateServer(List<LicenseAssignmentManagerLicenseAssignment> license) {		
		boolean isValid = false;
		if (null != license) {
			for (int i = 0; i < license.size(); i++) {
				List<KeyAnyValue> total = license.get(i).getAssignedLicense().getProperties();
				if (null != total) {
					for (KeyAnyValue keyAnyValue : total) {				
						if (keyAnyValue.getKey().contentEquals("feature")
								&& keyAnyValue.getValue() != null) {
							KeyValue keyValue = (KeyValue) keyAnyValue
									.getValue();
							if (keyValue.getKey().contentEquals("vstorage") ) {
								isValid = true;
								break;
							}
						}
					}
				}
			}
		}
		if (isValid ) {
			log.debug("Found the license for vStorage feature.");			
		}else {
			log.debug("License check for vStorage feature failed.");
		}
		return isValid;			
	}
	
	/**
	 * Same scan as evaluateServer, but only the first license in the array is examined. The array
	 * must hold at least one entry.
	 */
	private boolean evaluateesxServer(LicenseManagerLicenseInfo[] licAssignment) {	
		boolean isValid = false;
		if (licAssignment != null) {
			List<KeyAnyValue> total = licAssignment[0].getProperties();
			if (total != null) {
				for (KeyAnyValue keyAnyValue : total) {
					if (keyAnyValue.getKey().contentEquals("feature")
							&& keyAnyValue.getValue() != null) {
						KeyValue keyValue = (KeyValue) keyAnyValue.getValue();
						if (keyValue.getKey().contentEquals("vstorage") ) {
							isValid = true;
							break;
						}
					}
				}
			}
		}
		if (isValid ) {
			log.debug("Found the license for vStorage feature.");			
		}else {
			log.debug("License check for vStorage feature failed.");
		}
		return isValid;
	}
}
