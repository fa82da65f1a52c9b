/*
 * Takes up to four positional arguments with built-in defaults, sets log4j to print only errors,
 * then drives a single manager whose connection init opens and the finally block closes. The first
 * host returned feeds the VM listing, and the first VM listed feeds every later call, each of
 * which names the VM by its name and instance UUID together.
 */
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareVirtualInfrastructureManager;
import com.ca.arcflash.ha.vmwaremanager.ESXNode;
import com.ca.arcflash.ha.vmwaremanager.VM_Info;

/**
 * What a calling program does: connects to a server, lists its ESX hosts and a host's VMs, reads
 * one VM's information and power state, takes a snapshot, lists the snapshots and disconnects.
 * Run it against the stand-in server with: mvn -B -q compile exec:java
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Arguments are positional (server, port, user, password), so a later one cannot be given
		// without those before it.
		String server = args.length > 0 ? args[0] : "127.0.0.1";
		long port = args.length > 1 ? Long.parseLong(args[1]) : 8443;
		String user = args.length > 2 ? args[2] : "administrator@vsphere.local";
		String password = args.length > 3 ? args[3] : "Stand-in1!";

		BasicConfigurator.configure();
		// Keeps the console free of the info and debug lines that the manager classes log.
		Logger.getRootLogger().setLevel(Level.ERROR);
		CAVMwareVirtualInfrastructureManager mgr = new CAVMwareVirtualInfrastructureManager();
		// init lies outside the try, so close is reached only once init has returned without
		// throwing.
		mgr.init(server, user, password, "https", true, port);
		try {
			ESXNode first = null;
			for (ESXNode node : mgr.getESXNodeList()) {
				// Printing covers every host, but only the first is kept for the VM listing below.
				System.out.println("ESX host " + node.getEsxName() + " in " + node.getDcDisplayName()
						+ (node.getClusterName().isEmpty() ? "" : ", cluster " + node.getClusterName()));
				if (first == null) {
					first = node;
				}
			}
			VM_Info vm = null;
			for (VM_Info info : mgr.getVMNames(first, true)) {
				System.out.println("  VM " + info.getVMName() + " (" + info.getvmGuestOS() + "), powered "
						+ (info.isPowerState() ? "on" : "off"));
				if (vm == null) {
					vm = info;
				}
			}
			VM_Info details = mgr.getVMInfo(vm.getVMName(), vm.getVMvmInstanceUUID());
			System.out.println("VM " + details.getVMName() + ": " + details.getVMVMX() + " on " + details.getvmEsxHost()
					+ ", " + details.getMemoryMB() + " MB, IP " + details.getVMIP() + ", power state "
					+ mgr.getVMPowerstate(vm.getVMName(), vm.getVMvmInstanceUUID()));
			String snapshot = mgr.createSnapshot(vm.getVMName(), vm.getVMvmInstanceUUID(), "example", "taken by the example");
			System.out.println("New snapshot " + snapshot);
			for (Map.Entry<String, String> s : mgr.listVMSnapShots(vm.getVMName(), vm.getVMvmInstanceUUID()).entrySet()) {
				System.out.println("  snapshot " + s.getKey() + " " + s.getValue());
			}
		} finally {
			mgr.close();
		}
	}
}
