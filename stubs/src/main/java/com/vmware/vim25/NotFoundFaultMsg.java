// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Keeps only a message; the library class also carries fault info via getFaultInfo().
 */
public class NotFoundFaultMsg extends Exception {
	private static final long serialVersionUID = 1L;

	public NotFoundFaultMsg(String message) {
		super(message);
	}
}
