// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReasonUser;

/**
 * The stand-in's whole state: its managed objects, the server's identity and credentials, and the
 * local folders that hold the datastores' files. Every access holds the inventory's lock; a change
 * calls changed(), which wakes the property collectors' waits.
 */
public class Inventory {
	/** Sub-types the property collector treats as their parent type. */
	private static final Map<String, String> SUPER = new HashMap<String, String>();
	static {
		SUPER.put("ClusterComputeResource", "ComputeResource");
		SUPER.put("VirtualApp", "ResourcePool");
		SUPER.put("VmwareDistributedVirtualSwitch", "DistributedVirtualSwitch");
		SUPER.put("DistributedVirtualPortgroup", "Network");
	}

	final Map<String, MObj> objs = new LinkedHashMap<String, MObj>();
	private final Map<String, Integer> counters = new HashMap<String, Integer>();
	final ServiceContent content = new ServiceContent();
	final AboutInfo about = new AboutInfo();
	String user;
	String password;
	final Set<String> privileges = new HashSet<String>();
	/** Folder under which each datastore keeps its files in a folder of its name. */
	Path datastoreRoot;
	/** Folder under which each VM's guest file system is a folder named after its instance uuid. */
	Path guestRoot;
	/** Counts changes; the property collectors compare it to know when to look again. */
	long version;
	int nextId = 1000;

	static ManagedObjectReference mor(String type, String id) {
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setValue(id);
		return mor;
	}

	static boolean isA(String type, String wanted) {
		for (String t = type; t != null; t = SUPER.get(t)) {
			if (t.equals(wanted)) {
				return true;
			}
		}
		return false;
	}

	static boolean has(List<ManagedObjectReference> list, MObj mo) {
		for (ManagedObjectReference m : list) {
			if (m.getValue().equals(mo.id)) {
				return true;
			}
		}
		return false;
	}

	MObj add(String type, String id) {
		MObj mo = new MObj(type, id);
		objs.put(id, mo);
		return mo;
	}

	/** A new id with the given prefix, such as "vm-1012". */
	String newId(String prefix) {
		return prefix + "-" + (nextId++);
	}

	MObj get(ManagedObjectReference mor) {
		return mor == null ? null : objs.get(mor.getValue());
	}

	MObj byId(String id) {
		return objs.get(id);
	}

	List<MObj> ofType(String type) {
		List<MObj> list = new ArrayList<MObj>();
		for (MObj mo : objs.values()) {
			if (isA(mo.type, type)) {
				list.add(mo);
			}
		}
		return list;
	}

	MObj byName(String type, String name) {
		for (MObj mo : ofType(type)) {
			if (name.equals(mo.name())) {
				return mo;
			}
		}
		return null;
	}

	void remove(MObj mo) {
		objs.remove(mo.id);
	}

	void changed() {
		version++;
		notifyAll();
	}

	int counter(String name) {
		int n = counters.getOrDefault(name, 0) + 1;
		counters.put(name, n);
		return n;
	}

	/** A deep copy of a data object, so that no caller shares the inventory's objects. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Enum) {
			return value;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException("cannot copy " + value.getClass().getName(), e);
		}
	}

	static XMLGregorianCalendar now() {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The work of a task: returns its result, or throws TaskFailure for a fault. */
	interface TaskWork {
		Object run() throws TaskFailure;
	}

	/** A task's fault: its message and the fault object the task info carries. */
	static class TaskFailure extends Exception {
		private static final long serialVersionUID = 1L;
		final MethodFault fault;

		TaskFailure(String message) {
			this(message, new MethodFault());
		}

		TaskFailure(String message, MethodFault fault) {
			super(message);
			this.fault = fault;
		}
	}

	/**
	 * Runs a task's work at once and returns the task, which ends in success with the work's result
	 * or in error with its fault. The task is added to the entity's recent tasks.
	 */
	MObj runTask(String name, String descriptionId, MObj entity, String userName, TaskWork work) {
		MObj task = add("Task", newId("task"));
		TaskInfo info = new TaskInfo();
		info.setKey(task.id);
		info.setName(name);
		info.setDescriptionId(descriptionId);
		if (entity != null) {
			info.setEntity(entity.mor());
			info.setEntityName(entity.name());
		}
		TaskReasonUser reason = new TaskReasonUser();
		reason.setUserName(userName);
		info.setReason(reason);
		info.setQueueTime(now());
		info.setStartTime(info.getQueueTime());
		info.setEventChainId(counter("event"));
		try {
			info.setResult(work.run());
			info.setState(TaskInfoState.SUCCESS);
		} catch (TaskFailure f) {
			LocalizedMethodFault error = new LocalizedMethodFault();
			error.setFault(f.fault);
			error.setLocalizedMessage(f.getMessage());
			info.setError(error);
			info.setState(TaskInfoState.ERROR);
		}
		info.setProgress(100);
		info.setCompleteTime(now());
		task.set("info", info);
		if (entity != null && objs.containsKey(entity.id) && entity.props.containsKey("recentTask")) {
			List<ManagedObjectReference> recent = entity.list("recentTask");
			recent.add(task.mor());
			while (recent.size() > 10) {
				recent.remove(0);
			}
		}
		changed();
		return task;
	}
}
