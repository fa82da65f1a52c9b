// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import standin.vcenter.StandInPort;

/**
 * Hands out the web-service port. Here the port is the stand-in server of stubs/, which serves the
 * endpoint address that the caller sets on it.
 */
public class VimService {
	public VimPortType getVimPort() {
		return new StandInPort();
	}
}
