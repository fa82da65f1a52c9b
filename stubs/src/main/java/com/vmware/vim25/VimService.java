// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

/**
 * Hands out the web-service port. Here the port is the stand-in server of stubs/.
 */
public class VimService {
	public VimPortType getVimPort() {
		throw new UnsupportedOperationException("no stand-in server yet");
	}
}
