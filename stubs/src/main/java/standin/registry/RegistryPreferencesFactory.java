// Stand-in for the Windows registry that RegUtils uses through the JDK's Windows preferences
// class, so that RegUtils runs here; keys and values are kept in memory. This factory is chosen
// with -Djava.util.prefs.PreferencesFactory=standin.registry.RegistryPreferencesFactory.
package standin.registry;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Hands out the one root whose class carries the registry calls of RegUtils.
 */
public class RegistryPreferencesFactory implements PreferencesFactory {
	private static final Preferences ROOT = new RegistryPreferences();

	public RegistryPreferencesFactory() {
	}

	@Override
	public Preferences systemRoot() {
		return ROOT;
	}

	@Override
	public Preferences userRoot() {
		// The user root is the system root here, unlike the JDK's Windows factory, which keeps
		// them apart.
		return ROOT;
	}
}
