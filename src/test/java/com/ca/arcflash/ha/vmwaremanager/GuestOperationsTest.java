/*
 * Drives a Windows guest through VMwarePropertyManager: connect, open a VM session, log in, then
 * create a directory, copy a file in and out, run and list a process, and remove the directory. A
 * second test checks guest credentials through CAVMwareVirtualInfrastructureManager, which reports
 * a bad password as a return code.
 */
package com.ca.arcflash.ha.vmwaremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The guest-operations job (J21) of VMwarePropertyManager against the stand-in ESX host.
 */
public class GuestOperationsTest {
	@Test
	public void runsProgramsAndMovesFilesInTheGuest() throws Exception {
		// The property is set before connecting, the same order StandIn.connect uses, and the port
		// from nextPort is a fresh one.
		System.setProperty("vim25.standin.inventory", "src/test/resources/esx-small.xml");
		VMwarePropertyManager pm = new VMwarePropertyManager();
		assertTrue(pm.connectToESX("https://127.0.0.1:" + StandIn.nextPort(), 0, "root", "esx-pass"));
		// openVM returns the session number that every later guest call takes, and loginVM is
		// called on it before any file or process call.
		int sess = pm.openVM("guest-vm");
		assertEquals(0, pm.loginVM("guest-vm", sess, "Administrator", "guest-pass", false));

		assertEquals(0, pm.createDirectoryInGuest(sess, "C:\\work"));
		Path local = Files.createTempFile("guest", ".txt");
		Files.write(local, "hello guest".getBytes("UTF-8"));
		assertEquals(0, pm.uploadFileToGuest(sess, local.toString(), "C:\\work\\a.txt", false));
		assertTrue(pm.fileExistInGuest(sess, "C:\\work\\a.txt"));
		// With null as the last argument, the listing holds only the uploaded a.txt.
		assertEquals(1, pm.listFileInGuest(sess, "C:\\work", null).length);
		Path back = Files.createTempFile("guest", ".back");
		assertEquals(0, pm.downloadFileFromGuest(sess, "C:\\work\\a.txt", back.toString()));
		assertEquals("hello guest", new String(Files.readAllBytes(back), "UTF-8"));

		// waitForProcessToExit returns 0 once the process ends, and the process list keeps the
		// program path and its arguments joined by one space.
		assertEquals(0, pm.runProcessInGuest(sess, "C:\\Windows\\System32\\cmd.exe", "/c dir", false));
		assertEquals(0, pm.waitForProcessToExit(sess));
		assertEquals("C:\\Windows\\System32\\cmd.exe /c dir", pm.listProcessInGuest(sess)[0].getCmdLine());

		// The directory is removed with a.txt still inside it.
		assertEquals(0, pm.deleteDirectoryInGuest(sess, "C:\\work"));
		assertFalse(pm.directoryExistInGuest(sess, "C:\\work"));

		pm.disconnect();
	}

	@Test
	public void validatesGuestCredentialsThroughTheFacade() throws Exception {
		CAVMwareVirtualInfrastructureManager mgr = StandIn.connect("src/test/resources/esx-small.xml", "root", "esx-pass");
		assertEquals(0, mgr.validateVMCredential("guest-vm", null, "Administrator", "guest-pass"));
		// A wrong guest password gives -31 instead of an exception; the null second argument
		// leaves the VM to be found by name.
		assertEquals(-31, mgr.validateVMCredential("guest-vm", null, "Administrator", "bad"));
		mgr.close();
	}
}
