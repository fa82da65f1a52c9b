// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * One stand-in server per endpoint address: its inventory, loaded once from the file named by the
 * system property vim25.standin.inventory (stubs/inventory.xml by default), and its HTTP(S)
 * listener on the endpoint's loopback host and port.
 */
class Server {
	static final String INVENTORY_PROPERTY = "vim25.standin.inventory";
	private static final Map<String, Server> SERVERS = new HashMap<String, Server>();

	final Inventory inv;
	final URL endpoint;
	final HttpFront http;

	private Server(URL endpoint) throws Exception {
		this.endpoint = endpoint;
		Path file = Paths.get(System.getProperty(INVENTORY_PROPERTY, "stubs/inventory.xml"));
		Path state = Paths.get(System.getProperty("java.io.tmpdir"), "vim25-standin",
				endpoint.getHost() + "_" + port(endpoint));
		inv = InventoryLoader.load(file, state);
		http = new HttpFront(this);
	}

	static int port(URL url) {
		return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
	}

	static synchronized Server forEndpoint(String address) {
		try {
			URL url = new URL(address);
			String key = url.getProtocol() + "://" + url.getHost() + ":" + port(url);
			Server server = SERVERS.get(key);
			if (server == null) {
				server = new Server(url);
				SERVERS.put(key, server);
			}
			return server;
		} catch (Exception e) {
			throw new javax.xml.ws.WebServiceException("cannot reach " + address + ": " + e, e);
		}
	}
}
