// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vim25.UserSession;

/**
 * One client connection: its logged-in user, if any, and the property filters it created.
 */
class Session {
	UserSession userSession;
	final Map<String, PropertyCollector.Filter> filters = new LinkedHashMap<String, PropertyCollector.Filter>();
	int updateVersion;

	String userName() {
		return userSession == null ? null : userSession.getUserName();
	}
}
