/*
 * Holds one VM's identity, placement, hardware, state, license flags and network details as plain
 * fields whose setters take any value without checks. initialize returns an instance to the state
 * of a newly constructed one so it can be filled again. The two static helpers convert inventory
 * names between URL-encoded form and plain text, both using UTF-8.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualNICCard;

/**
 * One VM as the property and browse calls see it.
 */
public class VM_Info {
	private String VMName;
	private String VMUUID;
	private String VMHostName;
	private String VMIP;
	private String VMVMX;
	private String VMresPool;
	private String vmCluster;
	private String vmMoRef;
	private String vmVersion;
	private String errorString;
	private String vmInstanceUUID;
	private String vmEsxHost;
	private String vmGuestOS;
	private boolean powerState;
	private int connectionState;
	private int cpuSocketCount;
	private int memoryMB;
	private long messageCode;
	private boolean essentialLicense;
	private boolean managedByVCloud;
	private boolean UEFI;
	private boolean VCM;
	private boolean IVM;
	private List<String> ipAddresses;
	private List<CAVirtualNICCard> networkAdapters;

	public String getVMName() {
		return VMName;
	}

	public void setVMName(String VMName) {
		this.VMName = VMName;
	}

	public String getVMUUID() {
		return VMUUID;
	}

	public void setVMUUID(String VMUUID) {
		this.VMUUID = VMUUID;
	}

	public String getVMHostName() {
		return VMHostName;
	}

	public void setVMHostName(String VMHostName) {
		this.VMHostName = VMHostName;
	}

	public String getVMIP() {
		return VMIP;
	}

	public void setVMIP(String VMIP) {
		this.VMIP = VMIP;
	}

	public String getVMVMX() {
		return VMVMX;
	}

	public void setVMVMX(String VMVMX) {
		this.VMVMX = VMVMX;
	}

	public String getVMresPool() {
		return VMresPool;
	}

	public void setVMresPool(String VMresPool) {
		this.VMresPool = VMresPool;
	}

	public String getVmCluster() {
		return vmCluster;
	}

	public void setVmCluster(String vmCluster) {
		this.vmCluster = vmCluster;
	}

	public String getVmMoRef() {
		return vmMoRef;
	}

	public void setVmMoRef(String vmMoRef) {
		this.vmMoRef = vmMoRef;
	}

	public String getVmVersion() {
		return vmVersion;
	}

	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getVMvmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setvmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	public String getvmEsxHost() {
		return vmEsxHost;
	}

	public void setvmEsxHost(String vmEsxHost) {
		this.vmEsxHost = vmEsxHost;
	}

	public String getvmGuestOS() {
		return vmGuestOS;
	}

	public void setvmGuestOS(String vmGuestOS) {
		this.vmGuestOS = vmGuestOS;
	}

	public boolean isPowerState() {
		return powerState;
	}

	public void setPowerState(boolean powerState) {
		this.powerState = powerState;
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	public int getCpuSocketCount() {
		return cpuSocketCount;
	}

	public void setCpuSocketCount(int cpuSocketCount) {
		this.cpuSocketCount = cpuSocketCount;
	}

	public int getMemoryMB() {
		return memoryMB;
	}

	public void setMemoryMB(int memoryMB) {
		this.memoryMB = memoryMB;
	}

	public long getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(long messageCode) {
		this.messageCode = messageCode;
	}

	public boolean isEssentialLicense() {
		return essentialLicense;
	}

	public void setEssentialLicense(boolean essentialLicense) {
		this.essentialLicense = essentialLicense;
	}

	public boolean isManagedByVCloud() {
		return managedByVCloud;
	}

	public void setManagedByVCloud(boolean managedByVCloud) {
		this.managedByVCloud = managedByVCloud;
	}

	public boolean isUEFI() {
		return UEFI;
	}

	public void setUEFI(boolean UEFI) {
		this.UEFI = UEFI;
	}

	public boolean isVCM() {
		return VCM;
	}

	public void setVCM(boolean VCM) {
		this.VCM = VCM;
	}

	public boolean isIVM() {
		return IVM;
	}

	public void setIVM(boolean IVM) {
		this.IVM = IVM;
	}

	public List<String> getIpAddresses() {
		return ipAddresses;
	}

	/**
	 * The setter stores the caller's list itself, not a copy, so changes made to that list later
	 * show through getIpAddresses.
	 */
	public void setIpAddresses(List<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	public List<CAVirtualNICCard> getNetworkAdapters() {
		return networkAdapters;
	}

	/**
	 * As with the address list, the caller's reference is kept and null is stored as given.
	 */
	public void setNetworkAdapters(List<CAVirtualNICCard> networkAdapters) {
		this.networkAdapters = networkAdapters;
	}

	/**
	 * Resets every field to its empty default.
	 */
	public void initialize() {
		// Reference fields go back to null, not to empty strings or lists, so code that reads
		// ipAddresses or networkAdapters after a reset must handle null.
		VMName = null;
		VMUUID = null;
		VMHostName = null;
		VMIP = null;
		VMVMX = null;
		VMresPool = null;
		vmCluster = null;
		vmMoRef = null;
		vmVersion = null;
		errorString = null;
		vmInstanceUUID = null;
		vmEsxHost = null;
		vmGuestOS = null;
		// Primitives go back to Java's field defaults, false and 0, which are the same values a
		// new instance starts with, so a reset object cannot be told apart from a fresh one.
		powerState = false;
		connectionState = 0;
		cpuSocketCount = 0;
		memoryMB = 0;
		messageCode = 0;
		essentialLicense = false;
		managedByVCloud = false;
		UEFI = false;
		VCM = false;
		IVM = false;
		ipAddresses = null;
		networkAdapters = null;
	}

	/**
	 * Inventory names arrive URL-encoded; "a%20b" decodes to "a b".
	 */
	public static String decodeName(String name) {
		try {
			// URLDecoder also turns '+' into a space, so "a+b" decodes to "a b". A '%' that is not
			// followed by two hex digits, as in "50%", throws IllegalArgumentException, which this
			// method does not catch.
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform must support UTF-8, so this branch only wraps the checked
			// exception that the decode signature requires.
			throw new RuntimeException("URL does not support UTF-8");
		}
	}

	public static String encodeName(String name) {
		// URLEncoder writes a space as '+' and '/' as "%2F", so "a b/c" becomes "a+b%2Fc".
		// decodeName(encodeName(s)) gives back s for any non-null s.
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("URL does not support UTF-8");
		}
	}
}
