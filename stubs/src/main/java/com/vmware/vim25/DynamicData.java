// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.io.Serializable;

/**
 * Base of every data object. The project reads a Java-serialized VirtualMachineConfigInfo, so
 * data objects are Serializable.
 */
public class DynamicData implements Serializable {
	private static final long serialVersionUID = 1L;
}
