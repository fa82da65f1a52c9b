package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Watches every VM's guest heartbeat status and power state on a thread of its own, from
 * monitorVMHB until terminateMonitoring, and reports each change through LogSingleton and log4j.
 * It reads the properties with retrieveProperties at each poll and never creates a filter on the
 * session's property collector, whose updates the task waits of VMwarePropertyManager take.
 */
public class VMEventsMonitor {
	private VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(VMEventsMonitor.class);
	// Seconds between two reads of the inventory
	private static int MONITOR_POLL_INTERVAL = 5;
	// Seconds terminateMonitoring waits for the thread; a poll may wait for the manager's lock
	// while another thread holds it for a task wait
	private static int MONITOR_STOP_TIMEOUT = 30;
	/**
	 * The first entry is the managed object type and the rest are property paths. compare matches
	 * these exact path strings, so renaming one here needs the same change there.
	 */
	private static final String[][] VM_PROPS = { { "VirtualMachine", "name", "runtime.powerState",
			"guestHeartbeatStatus" } };

	/**
	 * The running monitoring thread; a thread whose reference is no longer here ends at its next
	 * check.
	 */
	private volatile Thread monitorThread = null;

	public void VMEventsMonitorInit(VMwarePropertyManager vmPropMgr) throws Exception {
		vmPropManager = vmPropMgr;
	}

	/**
	 * Starts the monitoring thread and returns. Does nothing before VMEventsMonitorInit or while
	 * the thread of an earlier call still runs.
	 */
	public synchronized void monitorVMHB() {
		if (vmPropManager == null) {
			log.error("monitorVMHB: VMEventsMonitorInit was not called.");
			return;
		}
		if (monitorThread != null && monitorThread.isAlive()) {
			log.warn("monitorVMHB: the VM heartbeat monitor is already running.");
			return;
		}
		monitorThread = new Thread(this::monitorLoop, "VMEventsMonitor");
		monitorThread.setDaemon(true);
		monitorThread.start();
		log.info("VM heartbeat monitor started.");
	}

	/**
	 * Stops the monitoring thread and waits for it to end. The monitor holds nothing on the server
	 * (no filter, no collector), so ending the thread releases everything it used.
	 */
	public void terminateMonitoring() {
		Thread thread;
		// Taking and clearing the reference under the lock lets monitorVMHB start a new thread at
		// once. The old one then ends at its next check, because the field no longer names it.
		synchronized (this) {
			thread = monitorThread;
			monitorThread = null;
		}
		// Stopping a monitor that never started, or that was already stopped, does nothing.
		if (thread == null) {
			return;
		}
		thread.interrupt();
		try {
			// Waits at most MONITOR_STOP_TIMEOUT seconds (30 s = 30000 ms); after that the thread
			// is left to end by itself.
			thread.join(MONITOR_STOP_TIMEOUT * 1000L);
		} catch (InterruptedException e) {
			// Keeps the caller's interrupt status set, so its own code still sees that it was
			// interrupted.
			Thread.currentThread().interrupt();
		}
		if (thread.isAlive()) {
			log.warn("VM heartbeat monitor has not ended after " + MONITOR_STOP_TIMEOUT
					+ " seconds; it ends after its current read.");
		} else {
			log.info("VM heartbeat monitor stopped.");
		}
	}

	private void monitorLoop() {
		Thread self = Thread.currentThread();
		// Last seen state per VM reference value; null until the first read succeeds
		Map<String, String[]> lastSeen = null;
		// Identity, not a flag, ends the loop: a thread whose interrupt is missed during the read
		// still stops once terminateMonitoring or a restart has replaced the reference.
		while (monitorThread == self) {
			try {
				ObjectContent[] vms = vmPropManager.getContentsRecursively(null, null, VM_PROPS, true);
				// A read can take long; checking again keeps a stopped monitor from reporting
				// changes after terminateMonitoring returned.
				if (monitorThread == self) {
					lastSeen = compare(vms, lastSeen);
				}
			} catch (Exception e) {
				// A failed read changes nothing that was seen; the next poll tries again
				if (monitorThread == self) {
					log.error("VM heartbeat monitor: reading the virtual machines failed: " + e.getMessage());
				}
			}
			try {
				Thread.sleep(MONITOR_POLL_INTERVAL * 1000L);
			} catch (InterruptedException e) {
				// An interrupt during the pause ends the loop at once instead of after the next
				// read.
				break;
			}
		}
	}

	/**
	 * Compares one read with the last one (null at the first read, which only records what it
	 * sees), reports the differences and returns the state read: per VM reference value its name,
	 * power state and heartbeat status, null where the server sent none.
	 */
	private Map<String, String[]> compare(ObjectContent[] vms, Map<String, String[]> lastSeen) {
		boolean first = lastSeen == null;
		Map<String, String[]> seen = new HashMap<String, String[]>();
		// A null result counts as an empty inventory, so after the first read every VM seen before
		// is reported as gone.
		if (vms != null) {
			for (ObjectContent oc : vms) {
				String[] state = new String[3];
				// A property the server does not send leaves its slot null, and a null shows as
				// "null" in the messages.
				for (DynamicProperty prop : oc.getPropSet()) {
					Object val = prop.getVal();
					if (prop.getName().equals("name")) {
						state[0] = (String) val;
					} else if (prop.getName().equals("runtime.powerState") && val != null) {
						state[1] = ((VirtualMachinePowerState) val).value();
					} else if (prop.getName().equals("guestHeartbeatStatus") && val != null) {
						state[2] = ((ManagedEntityStatus) val).value();
					}
				}
				// Keyed by moref value rather than name, so a renamed VM is neither "appeared" nor
				// "gone"; name changes are not reported at all.
				seen.put(oc.getObj().getValue(), state);
			}
		}

		for (Map.Entry<String, String[]> entry : seen.entrySet()) {
			String[] now = entry.getValue();
			String vmName = now[0] + " (" + entry.getKey() + ")";
			if (first) {
				log.debug("VM " + vmName + ": power state " + now[1] + ", guest heartbeat " + now[2]);
				continue;
			}
			String[] before = lastSeen.get(entry.getKey());
			if (before == null) {
				reportInfo("VM " + vmName + " appeared: power state " + now[1] + ", guest heartbeat " + now[2] + ".");
				continue;
			}
			if (!Objects.equals(before[1], now[1])) {
				reportInfo("VM " + vmName + ": power state changed from " + before[1] + " to " + now[1] + ".");
			}
			if (!Objects.equals(before[2], now[2])) {
				String msg = "VM " + vmName + ": guest heartbeat changed from " + before[2] + " to " + now[2] + ".";
				// RED and GRAY heartbeats go to the error log; every other change, for example
				// YELLOW to GREEN, is only informational.
				if (ManagedEntityStatus.RED.value().equals(now[2]) || ManagedEntityStatus.GRAY.value().equals(now[2])) {
					log.error(msg);
					LogSingleton.getInstance().printErrorLog(msg);
				} else {
					reportInfo(msg);
				}
			}
		}
		// The first read has no earlier state, so nothing can have disappeared yet.
		if (first) {
			log.info("VM heartbeat monitor: watching " + seen.size() + " virtual machines.");
			return seen;
		}
		for (Map.Entry<String, String[]> entry : lastSeen.entrySet()) {
			if (!seen.containsKey(entry.getKey())) {
				// Uses the name from the last successful read, since the VM is no longer there to
				// ask.
				String msg = "VM " + entry.getValue()[0] + " (" + entry.getKey() + ") is no longer in the inventory.";
				log.error(msg);
				LogSingleton.getInstance().printErrorLog(msg);
			}
		}
		return seen;
	}

	private void reportInfo(String msg) {
		log.info(msg);
		LogSingleton.getInstance().printInfoLog(msg);
	}
}
