// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

/**
 * The property collector: reads property paths of managed objects, follows traversal specs from
 * the objects a filter names, and reports a session's filters' changes to waitForUpdates. Values
 * go out as copies; list values in their ArrayOfXxx holders.
 */
class PropertyCollector {
	/** Element types of stored list properties that may be empty; the others hold references. */
	private static final Map<String, Class<?>> LIST_ELEMENTS = new HashMap<String, Class<?>>();
	static {
		LIST_ELEMENTS.put("Datastore.host", com.vmware.vim25.DatastoreHostMount.class);
		LIST_ELEMENTS.put("tag", com.vmware.vim25.Tag.class);
		LIST_ELEMENTS.put("licenses", com.vmware.vim25.LicenseManagerLicenseInfo.class);
		LIST_ELEMENTS.put("config.host", com.vmware.vim25.DistributedVirtualSwitchHostMember.class);
		LIST_ELEMENTS.put("storage.perDatastoreUsage", com.vmware.vim25.VirtualMachineUsageOnDatastore.class);
		LIST_ELEMENTS.put("guest.net", com.vmware.vim25.GuestNicInfo.class);
	}

	/** A property filter of one session and what it last reported of each object. */
	static class Filter {
		final String id;
		final PropertyFilterSpec spec;
		Map<String, Map<String, byte[]>> seen;

		Filter(String id, PropertyFilterSpec spec) {
			this.id = id;
			this.spec = spec;
		}
	}

	private final Inventory inv;
	private final Session session;

	PropertyCollector(Inventory inv, Session session) {
		this.inv = inv;
		this.session = session;
	}

	/** A value and the element type it has when it is a list. */
	private static class Value {
		Object value;
		Class<?> element;
	}

	/**
	 * The value of a property path of mo; null when unset. A path that the object's type does not
	 * have is an InvalidPropertyFaultMsg.
	 */
	Value value(MObj mo, String path) throws InvalidPropertyFaultMsg {
		Value v = new Value();
		if (mo.type.equals("SessionManager") && path.equals("currentSession")) {
			v.value = session.userSession;
			return v;
		}
		if (path.startsWith("#")) {
			throw new InvalidPropertyFaultMsg("Invalid property: " + mo.type + "." + path);
		}
		if (mo.props.containsKey(path)) {
			v.value = mo.props.get(path);
			v.element = elementOf(mo, path, v.value);
			return v;
		}
		String key = null;
		for (String k : mo.props.keySet()) {
			if (path.startsWith(k + ".") && (key == null || k.length() > key.length())) {
				key = k;
			}
		}
		if (key == null) {
			throw new InvalidPropertyFaultMsg("Invalid property: " + mo.type + "." + path);
		}
		Object cur = mo.props.get(key);
		for (String seg : path.substring(key.length() + 1).split("\\.")) {
			if (cur == null) {
				v.value = null;
				return v;
			}
			Method getter = getter(cur.getClass(), seg);
			if (getter == null) {
				throw new InvalidPropertyFaultMsg("Invalid property: " + mo.type + "." + path);
			}
			try {
				cur = getter.invoke(cur);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			Type t = getter.getGenericReturnType();
			v.element = t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0]
					: null;
		}
		v.value = cur;
		return v;
	}

	private static Method getter(Class<?> cls, String name) {
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return cls.getMethod(prefix + cap);
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	private static Class<?> elementOf(MObj mo, String path, Object value) {
		if (!(value instanceof List)) {
			return null;
		}
		Class<?> c = LIST_ELEMENTS.get(mo.type + "." + path);
		if (c == null) {
			c = LIST_ELEMENTS.get(path);
		}
		return c != null ? c : ManagedObjectReference.class;
	}

	/** The value as the wire carries it: a copy, and a list in its ArrayOfXxx holder. */
	@SuppressWarnings("unchecked")
	static Object wire(Object value, Class<?> element) {
		if (!(value instanceof List)) {
			return Inventory.copy(value);
		}
		List<Object> items = Inventory.copy(new ArrayList<Object>((List<Object>) value));
		for (Class<?> c = element; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Class<?> holderClass = Class.forName("com.vmware.vim25.ArrayOf" + c.getSimpleName());
				Object holder = holderClass.getDeclaredConstructor().newInstance();
				((List<Object>) holderClass.getMethod("get" + c.getSimpleName()).invoke(holder)).addAll(items);
				return holder;
			} catch (ClassNotFoundException e) {
				// look for a holder of the super type
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return items;
	}

	/** The objects a filter spec selects: its objects and what its traversal specs reach. */
	Map<String, MObj> select(PropertyFilterSpec spec, boolean strict) throws RuntimeFaultFaultMsg {
		Map<String, MObj> result = new LinkedHashMap<String, MObj>();
		for (ObjectSpec os : spec.getObjectSet()) {
			MObj start = inv.get(os.getObj());
			if (start == null && !strict) {
				continue;
			}
			if (start == null) {
				throw new RuntimeFaultFaultMsg("The object has already been deleted or has not been completely created: "
						+ (os.getObj() == null ? "null" : os.getObj().getValue()));
			}
			Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
			collectNames(os.getSelectSet(), named);
			if (!Boolean.TRUE.equals(os.getSkip())) {
				result.put(start.id, start);
			}
			traverse(start, os.getSelectSet(), named, new HashSet<String>(), result);
		}
		return result;
	}

	private static void collectNames(List<SelectionSpec> set, Map<String, TraversalSpec> named) {
		for (SelectionSpec s : set) {
			if (s instanceof TraversalSpec) {
				TraversalSpec ts = (TraversalSpec) s;
				if (ts.getName() != null && !named.containsKey(ts.getName())) {
					named.put(ts.getName(), ts);
					collectNames(ts.getSelectSet(), named);
				}
			}
		}
	}

	private void traverse(MObj mo, List<SelectionSpec> set, Map<String, TraversalSpec> named, Set<String> visited,
			Map<String, MObj> result) {
		for (SelectionSpec s : set) {
			TraversalSpec ts = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.getName());
			if (ts == null || !Inventory.isA(mo.type, ts.getType())
					|| !visited.add(mo.id + "/" + System.identityHashCode(ts))) {
				continue;
			}
			Object target;
			try {
				target = value(mo, ts.getPath()).value;
			} catch (InvalidPropertyFaultMsg e) {
				continue;
			}
			List<?> targets = target instanceof List ? (List<?>) target : Arrays.asList(target);
			for (Object t : targets) {
				MObj next = t instanceof ManagedObjectReference ? inv.get((ManagedObjectReference) t) : null;
				if (next == null) {
					continue;
				}
				if (!Boolean.TRUE.equals(ts.getSkip())) {
					result.put(next.id, next);
				}
				traverse(next, ts.getSelectSet(), named, visited, result);
			}
		}
	}

	/** The paths of mo that a filter spec asks for, and their present values; null if none applies. */
	private Map<String, Value> values(MObj mo, PropertyFilterSpec spec) throws InvalidPropertyFaultMsg {
		Map<String, Value> values = null;
		for (PropertySpec ps : spec.getPropSet()) {
			if (!Inventory.isA(mo.type, ps.getType())) {
				continue;
			}
			if (values == null) {
				values = new LinkedHashMap<String, Value>();
			}
			List<String> paths = ps.getPathSet();
			if (Boolean.TRUE.equals(ps.getAll())) {
				paths = new ArrayList<String>();
				for (String k : mo.props.keySet()) {
					if (!k.contains(".") && !k.startsWith("#")) {
						paths.add(k);
					}
				}
			}
			for (String path : paths) {
				Value v = value(mo, path);
				if (v.value != null) {
					values.put(path, v);
				}
			}
		}
		return values;
	}

	List<ObjectContent> retrieve(List<PropertyFilterSpec> specs) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		List<ObjectContent> contents = new ArrayList<ObjectContent>();
		for (PropertyFilterSpec spec : specs) {
			for (MObj mo : select(spec, true).values()) {
				Map<String, Value> values = values(mo, spec);
				if (values == null) {
					continue;
				}
				ObjectContent oc = new ObjectContent();
				oc.setObj(mo.mor());
				for (Map.Entry<String, Value> e : values.entrySet()) {
					DynamicProperty dp = new DynamicProperty();
					dp.setName(e.getKey());
					dp.setVal(wire(e.getValue().value, e.getValue().element));
					oc.getPropSet().add(dp);
				}
				contents.add(oc);
			}
		}
		return contents;
	}

	/** Checks a new filter's spec; its first update reports every object it selects. */
	void check(PropertyFilterSpec spec) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		for (MObj mo : select(spec, true).values()) {
			values(mo, spec);
		}
	}

	/** What changed for a filter since it last reported; null when nothing did. */
	PropertyFilterUpdate update(Filter f) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		Map<String, Map<String, byte[]>> now = new LinkedHashMap<String, Map<String, byte[]>>();
		PropertyFilterUpdate fu = new PropertyFilterUpdate();
		fu.setFilter(Inventory.mor("PropertyFilter", f.id));
		for (MObj mo : select(f.spec, false).values()) {
			Map<String, Value> values = values(mo, f.spec);
			if (values == null) {
				continue;
			}
			Map<String, byte[]> bytes = new LinkedHashMap<String, byte[]>();
			for (Map.Entry<String, Value> e : values.entrySet()) {
				bytes.put(e.getKey(), serialize(e.getValue().value));
			}
			now.put(mo.type + ":" + mo.id, bytes);
			Map<String, byte[]> before = f.seen == null ? null : f.seen.get(mo.type + ":" + mo.id);
			ObjectUpdate ou = new ObjectUpdate();
			ou.setObj(mo.mor());
			ou.setKind(before == null ? ObjectUpdateKind.ENTER : ObjectUpdateKind.MODIFY);
			for (Map.Entry<String, Value> e : values.entrySet()) {
				if (before == null || !Arrays.equals(before.get(e.getKey()), bytes.get(e.getKey()))) {
					PropertyChange pc = new PropertyChange();
					pc.setName(e.getKey());
					pc.setOp(PropertyChangeOp.ASSIGN);
					// A changed path always carries its whole value here, never just the nested
					// part that changed, so every filter reports as vCenter does only for filters
					// created with partialUpdates false; with true, vCenter reports the nested
					// change alone.
					pc.setVal(wire(e.getValue().value, e.getValue().element));
					ou.getChangeSet().add(pc);
				}
			}
			if (before != null) {
				for (String path : before.keySet()) {
					if (!bytes.containsKey(path)) {
						PropertyChange pc = new PropertyChange();
						pc.setName(path);
						pc.setOp(PropertyChangeOp.REMOVE);
						ou.getChangeSet().add(pc);
					}
				}
			}
			if (before == null || !ou.getChangeSet().isEmpty()) {
				fu.getObjectSet().add(ou);
			}
		}
		if (f.seen != null) {
			for (String key : f.seen.keySet()) {
				if (!now.containsKey(key)) {
					ObjectUpdate ou = new ObjectUpdate();
					ou.setObj(Inventory.mor(key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1)));
					ou.setKind(ObjectUpdateKind.LEAVE);
					fu.getObjectSet().add(ou);
				}
			}
		}
		f.seen = now;
		return fu.getObjectSet().isEmpty() ? null : fu;
	}

	private static byte[] serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
