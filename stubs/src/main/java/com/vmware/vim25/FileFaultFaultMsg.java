// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

public class FileFaultFaultMsg extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message; the vim25 class also takes the FileFault and returns it from
	 * getFaultInfo.
	 */
	public FileFaultFaultMsg(String message) {
		super(message);
	}
}
