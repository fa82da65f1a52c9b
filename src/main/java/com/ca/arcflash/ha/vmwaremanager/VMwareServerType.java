/*
 * Names the server kinds virtualCenter and esxServer, plus errorFault.
 */
package com.ca.arcflash.ha.vmwaremanager;

public enum VMwareServerType {
	errorFault, virtualCenter, esxServer
}
