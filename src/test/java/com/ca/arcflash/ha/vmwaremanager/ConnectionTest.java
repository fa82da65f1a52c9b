/*
 * Checks the lifecycle of CAVMwareVirtualInfrastructureManager: a successful init against a
 * vCenter or an ESX inventory, a refused login, and the fixed values returned when there is no
 * connection. The reads that need a connection, server type, version, build, permissions and
 * licences, all happen between StandIn's connect and close.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * Connecting, the server's identity, permissions and licences (jobs J1, J23, J24), and the calls
 * made without a connection.
 */
public class ConnectionTest {
	@Test
	public void connectsReadsIdentityAndCloses() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// The vCenter inventory reports virtualCenter; the ESX inventory below reports esxServer.
		assertEquals(VMwareServerType.virtualCenter, mgr.getVMwareServerType());
		assertEquals("7.0.3", mgr.GetESXServerVersion());
		assertEquals("19193900", mgr.GetESXServerBuild());
		assertEquals(59, mgr.getThumbprint().length());
		mgr.close();
		// After close, getVMPowerstate returns errorFault instead of throwing, the same value it
		// gives before any successful init.
		assertEquals(powerState.errorFault, mgr.getVMPowerstate(StandIn.WIN, StandIn.WIN_UUID));

		CAVMwareVirtualInfrastructureManager esx = StandIn.connect("src/test/resources/esx-small.xml", "root", "esx-pass");
		assertEquals(VMwareServerType.esxServer, esx.getVMwareServerType());
		esx.close();
	}

	@Test
	public void wrongPasswordIsAnInvalidLogin() throws Exception {
		try {
			// The refused login comes out of init as InvalidLoginException, so connect never
			// returns a manager.
			StandIn.connect(StandIn.VC, "admin", "wrong");
			fail("logged in with a wrong password");
		} catch (InvalidLoginException e) {
			assertTrue(e.getMessage().contains("incorrect user name or password"));
		}
	}

	@Test
	public void callsBeforeInitReturnNeutralValues() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = new CAVMwareVirtualInfrastructureManager();
		// A null host makes init return 1 without throwing and leaves no connection, so each call
		// below gives its no-connection value: errorFault, null, null and -1.
		assertEquals(1, mgr.init(null, "admin", "vc-pass", "https", true, 443));
		assertEquals(powerState.errorFault, mgr.getVMPowerstate(StandIn.WIN, StandIn.WIN_UUID));
		assertNull(mgr.getESXNodeList());
		assertNull(mgr.createSnapshot(StandIn.WIN, StandIn.WIN_UUID, "s", "d"));
		assertEquals(-1, mgr.CheckESXLicenseforESX());
		mgr.close();
	}

	@Test
	public void checksPermissionsOnTheRootFolder() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// The admin user holds System.View and Global.EnableMethods but not Datastore.Browse, so a
		// list containing Datastore.Browse fails; the no-argument form is also false for this
		// user.
		assertTrue(mgr.hasSufficientPermissionEx(Arrays.asList("System.View", "Global.EnableMethods")));
		assertFalse(mgr.hasSufficientPermissionEx(Arrays.asList("System.View", "Datastore.Browse")));
		assertFalse(mgr.hasSufficientPermission());
		mgr.close();
	}

	@Test
	public void readsLicencesButNeverTheVStorageFeature() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.vcenter();
		// CheckESXLicense takes an ESXNode and returns 0 for esx1, while getESXLicenseType takes a
		// host name and returns the licence names as an array.
		assertEquals(0, mgr.CheckESXLicense(StandIn.node(mgr, "esx1.test")));
		assertArrayEquals(new String[] { "vSphere Essentials" }, mgr.getESXLicenseType("esx2.test"));
		mgr.close();
	}
}
