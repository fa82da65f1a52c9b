package com.ca.arcflash.ha.vmwaremanager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects the facade, as a calling program does, to a stand-in server of its own, freshly loaded
 * from a test inventory: each call takes a new port, so no test sees another's changes.
 */
final class StandIn {
	static final String VC = "src/test/resources/vcenter-small.xml";
	static final String MIXED = "src/test/resources/vcenter-mixed.xml";
	static final String WIN = "win1";
	static final String WIN_UUID = "50000000-0000-0000-0000-000000000101";
	static final String LIN = "lin1";
	static final String LIN_UUID = "50000000-0000-0000-0000-000000000102";
	/**
	 * Ports start at 19100; the counter is atomic, so no two servers get the same port.
	 */
	private static final AtomicInteger PORT = new AtomicInteger(19100);

	static int nextPort() {
		return PORT.getAndIncrement();
	}

	static CAVMwareVirtualInfrastructureManager connect(String inventory, String user, String password) throws Exception {
		// Must be set before init, which starts the server that reads it.
		System.setProperty("vim25.standin.inventory", inventory);
		CAVMwareVirtualInfrastructureManager mgr = new CAVMwareVirtualInfrastructureManager();
		// init's result is not checked here; the tests find a failed connect through their own
		// asserts.
		mgr.init("127.0.0.1", user, password, "https", true, nextPort());
		return mgr;
	}

	static CAVMwareVirtualInfrastructureManager vcenter() throws Exception {
		return connect(VC, "admin", "vc-pass");
	}

	static ESXNode node(CAVMwareVirtualInfrastructureManager mgr, String name) throws Exception {
		return mgr.getESXNodeByName(name);
	}
}
