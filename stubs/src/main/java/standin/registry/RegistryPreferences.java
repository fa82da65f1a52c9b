// Stand-in for the Windows registry that RegUtils uses through the JDK's Windows preferences
// class, so that RegUtils runs here; keys and values are kept in memory.
package standin.registry;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;

/**
 * Root preferences node holding nothing of its own. Its class has the private static registry
 * methods that RegUtils looks up by name and signature, working on HKEY_LOCAL_MACHINE only.
 * Key and value names are case-insensitive, as in the registry.
 */
class RegistryPreferences extends AbstractPreferences {
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	private static final int ERROR_SUCCESS = 0;
	private static final int ERROR_FILE_NOT_FOUND = 2;
	private static final int ERROR_ACCESS_DENIED = 5;
	private static final int ERROR_INVALID_HANDLE = 6;
	private static final int ERROR_KEY_DELETED = 1018;

	/** One registry key; a handle keeps pointing at it, even after the key is deleted. */
	private static class Key {
		final String path;
		final Map<String, byte[]> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		boolean deleted;

		Key(String path) {
			this.path = path;
		}
	}

	// Full path (backslashes, no leading one) to key; "" is HKEY_LOCAL_MACHINE itself
	private static final Map<String, Key> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private static final Map<Integer, Key> handles = new HashMap<>();
	private static int lastHandle = 0;

	static {
		keys.put("", new Key(""));
	}

	RegistryPreferences() {
		super(null, "");
	}

	// Every method below is synchronized on the class, so the store is shared safely.

	private static synchronized int[] WindowsRegOpenKey(int hKey, byte[] subKey, int securityMask) {
		// securityMask is ignored in this stub, so a key opened only for reading can still be
		// written; the Windows registry answers such a write with ERROR_ACCESS_DENIED.
		Key parent = key(hKey);
		if (parent == null) {
			return new int[] { 0, ERROR_INVALID_HANDLE };
		}
		Key key = keys.get(path(parent, subKey));
		if (key == null) {
			return new int[] { 0, ERROR_FILE_NOT_FOUND };
		}
		return new int[] { newHandle(key), ERROR_SUCCESS };
	}

	private static synchronized int WindowsRegCloseKey(int hKey) {
		return handles.remove(hKey) == null ? ERROR_INVALID_HANDLE : ERROR_SUCCESS;
	}

	private static synchronized byte[] WindowsRegQueryValueEx(int hKey, byte[] valueName) {
		Key key = key(hKey);
		if (key == null || key.deleted) {
			return null;
		}
		byte[] value = key.values.get(name(valueName));
		return value == null ? null : value.clone();
	}

	// Opens the key, creating it and any missing parent first
	private static synchronized int[] WindowsRegCreateKeyEx(int hKey, byte[] subKey) {
		Key parent = key(hKey);
		if (parent == null) {
			return new int[] { 0, ERROR_INVALID_HANDLE };
		}
		if (parent.deleted) {
			return new int[] { 0, ERROR_KEY_DELETED };
		}
		String path = path(parent, subKey);
		String prefix = "";
		for (String part : path.split("\\\\")) {
			prefix = prefix.isEmpty() ? part : prefix + "\\" + part;
			keys.computeIfAbsent(prefix, Key::new);
		}
		return new int[] { newHandle(keys.get(path)), ERROR_SUCCESS };
	}

	private static synchronized int WindowsRegSetValueEx(int hKey, byte[] valueName, byte[] value) {
		Key key = key(hKey);
		if (key == null) {
			return ERROR_INVALID_HANDLE;
		}
		if (key.deleted) {
			return ERROR_KEY_DELETED;
		}
		key.values.put(name(valueName), value.clone());
		return ERROR_SUCCESS;
	}

	// Removes a key and its values; like the registry, refuses a key that still has subkeys
	private static synchronized int WindowsRegDeleteKey(int hKey, byte[] subKey) {
		Key parent = key(hKey);
		if (parent == null) {
			return ERROR_INVALID_HANDLE;
		}
		String path = path(parent, subKey);
		Key key = keys.get(path);
		if (key == null) {
			return ERROR_FILE_NOT_FOUND;
		}
		String children = path + "\\";
		if (path.isEmpty() || keys.keySet().stream()
				.anyMatch(p -> p.regionMatches(true, 0, children, 0, children.length()))) {
			return ERROR_ACCESS_DENIED;
		}
		keys.remove(path);
		key.deleted = true;
		return ERROR_SUCCESS;
	}

	private static synchronized int WindowsRegDeleteValue(int hKey, byte[] valueName) {
		Key key = key(hKey);
		if (key == null) {
			return ERROR_INVALID_HANDLE;
		}
		if (key.deleted) {
			return ERROR_KEY_DELETED;
		}
		return key.values.remove(name(valueName)) == null ? ERROR_FILE_NOT_FOUND : ERROR_SUCCESS;
	}

	private static Key key(int hKey) {
		// Only HKEY_LOCAL_MACHINE is a root in this stub; another predefined key, such as
		// HKEY_CURRENT_USER, gives ERROR_INVALID_HANDLE, whereas the registry opens it.
		return hKey == HKEY_LOCAL_MACHINE ? keys.get("") : handles.get(hKey);
	}

	private static int newHandle(Key key) {
		handles.put(++lastHandle, key);
		return lastHandle;
	}

	// Path of subKey below parent; empty parts (doubled or trailing backslashes) are dropped
	private static String path(Key parent, byte[] subKey) {
		StringBuilder path = new StringBuilder(parent.path);
		for (String part : name(subKey).split("\\\\")) {
			if (!part.isEmpty()) {
				path.append(path.length() == 0 ? "" : "\\").append(part);
			}
		}
		return path.toString();
	}

	// Null-terminated bytes, one byte per char, as RegUtils.stringToByteArray makes them
	private static String name(byte[] bytes) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
			name.append((char) (bytes[i] & 0xff));
		}
		return name.toString();
	}

	// The preferences API itself is not stood in: the root has no entries and no children.

	@Override
	protected void putSpi(String key, String value) {
		throw new UnsupportedOperationException("only RegUtils' registry calls are stood in");
	}

	@Override
	protected String getSpi(String key) {
		return null;
	}

	@Override
	protected void removeSpi(String key) {
	}

	@Override
	protected void removeNodeSpi() {
		throw new UnsupportedOperationException("only RegUtils' registry calls are stood in");
	}

	@Override
	protected String[] keysSpi() {
		return new String[0];
	}

	@Override
	protected String[] childrenNamesSpi() {
		return new String[0];
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		throw new UnsupportedOperationException("only RegUtils' registry calls are stood in");
	}

	@Override
	protected void syncSpi() {
	}

	@Override
	protected void flushSpi() {
	}
}
