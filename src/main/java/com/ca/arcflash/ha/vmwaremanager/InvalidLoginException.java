package com.ca.arcflash.ha.vmwaremanager;

/**
 * The server refused the user name or password.
 */
public class InvalidLoginException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the message; no cause is attached.
	 */
	public InvalidLoginException(String message) {
		super(message);
	}
}
