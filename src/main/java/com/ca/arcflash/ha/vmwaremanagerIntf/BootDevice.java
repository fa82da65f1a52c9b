package com.ca.arcflash.ha.vmwaremanagerIntf;

/**
 * The device a VM boots from first: its CD/DVD drive, its first hard disk or its first network
 * adapter.
 */
public enum BootDevice {
	/**
	 * The constant order fixes ordinal(): CDROM 0, DISK 1, NETWORK 2.
	 */
	CDROM,
	DISK,
	NETWORK
}
