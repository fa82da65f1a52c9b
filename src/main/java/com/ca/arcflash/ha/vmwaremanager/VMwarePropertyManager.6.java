package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestOperationsFaultFaultMsg;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInProgressFaultMsg;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;

/**
 * Guest operations on VMs reached through one host connection. Errors from a found session go to
 * that session's _lastError (getVMLastError); errors before a session is found go to this object's
 * _lastError (getLastError), so callers may need to check both.
 */
public class VMwarePropertyManager extends VMwareHostConnection {
	private static Logger log = Logger.getLogger(VMwarePropertyManager.class);

	/**
	 * State of one logged-in VM session: guest credentials, the VM reference, the pid of the last
	 * started program and its last error.
	 */
	protected class VMWareVM {
		public NamePasswordAuthentication _auth = null;
		public ManagedObjectReference _vmMor = null;
		public long _pid = 0;
		public String _lastError = null;
		
		public VMWareVM() {
		}
	};

	protected String _EsxUrl = null;
	protected String _vmName = null;	// VMware is tracking VM during session. Only one VM per session is tracked
	protected int _vmSess = 0;
	protected ManagedObjectReference _guestOpManger = null;
	protected ManagedObjectReference _fileManager = null;
	ManagedObjectReference _processManager = null;
	/**
	 * Shared by every instance and guarded by synchronizing on the map itself. Entries are added
	 * by loginVM and are never removed here.
	 */
	protected static Map<Integer, VMWareVM> _mapVMSess = new HashMap<Integer, VMWareVM>();
	/**
	 * Session ids come from this counter, which is shared by all instances and starts at
	 * 0x70000000.
	 */
	protected static int _iVMSessNext = 0x70000000;
	protected String _lastError = null;

	/**
	 * Any failure reading the power state, including a missing value, is logged and reported as
	 * not powered on.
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
		// An empty string means the property reached TRUE; otherwise the fault text is returned.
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
	 * Fetches and caches the guest operations, file and process managers. The file and process
	 * managers are read from the guest operations manager, so it must come first. The result is
	 * false if any manager is still missing, but managers that were already fetched stay cached.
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

			// Polls once a second. The loop ends when the process has an end time, when a fault
			// sets a negative code, or when the managers cannot be fetched; in that last case rc
			// stays 0 even though no exit was seen.
			while(this.getGuestManagers()) {
				try {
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
					// An interrupt records -51 but does not stop polling, so -51 is still returned
					// after the process ends.
					rc = -51;					
				}

				// Only one pid was queried, so the first entry is taken as that process.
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
		// True means "stop waiting": it is returned on every fault, on an unknown session and when
		// the managers cannot be fetched. False comes only from a successful query whose end time
		// is null.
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
					// An empty list gives null, the same as a fault; only the session's error text
					// tells the two apart.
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
					// The break only leaves this inner loop; the outer loop stops because
					// strVersion is no longer empty.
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
		// Only the first two numbers count. For example "4.1.0" gives (4 << 16) | 1 = 0x40001, and
		// "5" gives 0x50000. Non-numeric parts throw NumberFormatException to the caller.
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
		// Only reserves an id and remembers the name; nothing is registered until loginVM succeeds
		// with this id.
		_vmName = vmName;
		_vmSess = _iVMSessNext++;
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
		int rc = 0;

		try {
			this._lastError = "";
			// A null name falls back to the name saved by openVM.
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
					// The wait result is ignored; login goes ahead even if the guest never
					// reported ready.
					this.waitVMOperation(_vmMor, useInteractiveSession);
					VMWareVM vmObj = new VMWareVM();
					vmObj._auth = new NamePasswordAuthentication();
					vmObj._auth.setUsername(vmUser);
					vmObj._auth.setPassword(vmPassword);
					vmObj._auth.setInteractiveSession(onInteractiveSession);	// set interactive session or not
					vmObj._vmMor = _vmMor;

					// Empty credentials are only logged; the session is still registered.
					if( (vmUser.length() <= 0) || ((vmPassword.length() <= 0)) ) {
						log.error("user name or/and password is empty!");
					}

					// Registered only when the VM was found and is powered on, so later calls with
					// this id fail with "Can't find the VM session" after a -11 or -21 login.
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
					// The pid replaces any earlier one in the session, and waitForProcessToExit
					// and isProcessExit query only this pid. Interactive mode comes from the
					// credentials set at login; the flag passed here is only logged.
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
		int rc = 0;		// success
		this._lastError = "";
		
		HttpURLConnection conn = null;
		URL urlSt = new URL(urlString);
		conn = (HttpURLConnection)urlSt.openConnection();
		conn.setDoInput(true); 
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestMethod("PUT");
		// The length is fixed before sending, so the file must not change size between
		// file.length() and the read loop.
		conn.setRequestProperty("Content-Length", Long.toString(fileSize));
		OutputStream out = conn.getOutputStream();
		InputStream in = new FileInputStream(fileName);
		byte[] buf = new byte[100*1024];
		int len = 0;
		while((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		// The reply code is read only after the whole body has been written and both streams are
		// closed.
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
				// Access and modification times are set to the current local time.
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
					// Replaces every '*' with the host taken from the URL given to connectToESX,
					// so connectToESX must have succeeded first.
					fileUploadUrl = fileUploadUrl.replaceAll("\\*", tempUrlObject.getHost());

					// uploadFileData returns -31 on a non-200 reply; I/O errors from it end up in
					// the catch below as -41.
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

		// HttpURLConnection throws IOException here for an error status, before the local file is
		// opened, so no file is created in that case.
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(fileName);
		byte[] buf = new byte[100*1024];
		int len = 0;
		while((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		// The body is already saved to the file before this status check, so a file can exist even
		// when -31 is returned.
		int returnErrorCode = conn.getResponseCode();
		conn.disconnect();
		if(HttpURLConnection.HTTP_OK != returnErrorCode) {
			this._lastError = "Faild to download file. " + conn.getResponseMessage();
			log.error(_lastError);
			rc = -31;
		}

		return rc;
	}

}
