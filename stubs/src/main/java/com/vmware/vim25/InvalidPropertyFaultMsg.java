// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Keeps only a message; the library class also carries fault info via getFaultInfo().
 */
public class InvalidPropertyFaultMsg extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPropertyFaultMsg(String message) {
		super(message);
	}
}
