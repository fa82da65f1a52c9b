/*
 * Lists the power states poweredOn, poweredOff and suspended, plus errorFault.
 */
package com.ca.arcflash.ha.vmwaremanager;

public enum powerState {
	errorFault, poweredOn, poweredOff, suspended
}
