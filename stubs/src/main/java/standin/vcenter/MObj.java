// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim25.ManagedObjectReference;

/**
 * One managed object of the stand-in's inventory: its type, its id and its properties. A property
 * name may be a dotted path ("runtime.powerState"); paths below a stored property are read from
 * its value through the vim25 getters.
 */
public class MObj {
	final String type;
	final String id;
	final Map<String, Object> props = new LinkedHashMap<String, Object>();

	MObj(String type, String id) {
		this.type = type;
		this.id = id;
	}

	ManagedObjectReference mor() {
		return Inventory.mor(type, id);
	}

	Object get(String name) {
		return props.get(name);
	}

	MObj set(String name, Object value) {
		props.put(name, value);
		return this;
	}

	/**
	 * The live list stored under name, created empty when missing.
	 */
	@SuppressWarnings("unchecked")
	<T> List<T> list(String name) {
		Object v = props.get(name);
		if (v == null) {
			v = new ArrayList<T>();
			props.put(name, v);
		}
		return (List<T>) v;
	}

	String name() {
		return (String) props.get("name");
	}
}
