/*
 * Keeps one vim25 session open. makeConnection points the web-service port at the sdk url, reads
 * the service content from the ServiceInstance root and logs in through its session manager. The
 * url and credentials outlive disconnect, so connectInternal can probe the session through the
 * property collector and log in again. getThumbprint opens its own HTTPS connection to that url,
 * and ignoreCert changes process-wide HTTPS defaults.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

/**
 * One logged-in session on a vCenter or ESX server: the web-service port, the service content
 * and the credentials the session was opened with.
 */
public class VMwareHostConnection {
	private static Logger log = Logger.getLogger(VMwareHostConnection.class);
	private static final String SERVICE_INSTANCE = "ServiceInstance";

	protected VimPortType _service = null;
	protected ServiceContent _serviceContent = null;
	/**
	 * Root reference whose type and value are both ServiceInstance; retrieveServiceContent needs
	 * it before any login.
	 */
	protected ManagedObjectReference _svcRef = null;
	protected String _urlString = null;
	protected String _userName = null;
	protected String _password = null;

	/**
	 * Logs in to url (proto://host[:port]/sdk). A refused login throws InvalidLoginFaultMsg
	 * unchanged; the url, user and password are kept exactly as given.
	 */
	public int makeConnection(String url, String user, String password, boolean ignoreCert) throws Exception {
		if (ignoreCert) {
			ignoreCert();
		}
		_svcRef = new ManagedObjectReference();
		_svcRef.setType(SERVICE_INSTANCE);
		_svcRef.setValue(SERVICE_INSTANCE);
		_service = new VimService().getVimPort();
		((BindingProvider) _service).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
		// The service content must come first, since the session manager passed to login is read
		// from it.
		_serviceContent = _service.retrieveServiceContent(_svcRef);
		// These fields are set before login, so a failed login still leaves _service non-null and
		// the credentials stored for a retry.
		_urlString = url;
		_userName = user;
		_password = password;
		_service.login(_serviceContent.getSessionManager(), user, password, null);
		log.debug("connected to " + url + " as " + user);
		return 0;
	}

	/**
	 * Returns this connection, logging in again with the stored credentials when the session is
	 * gone.
	 */
	protected VMwareHostConnection connectInternal() throws Exception {
		UserSession session = null;
		// With no port (never connected, or after disconnect) the probe is skipped, and any probe
		// failure also counts as an expired session.
		if (_service != null) {
			try {
				session = getUserSession();
			} catch (Exception e) {
				log.debug("session check failed: " + e.getMessage());
			}
		}
		if (session == null) {
			log.info("session expired, logging in again to " + _urlString);
			// Passes false, so no trust settings are installed again; any that an earlier call
			// installed stay in force because they are process-wide.
			makeConnection(_urlString, _userName, _password, false);
		}
		return this;
	}

	public void disconnect() throws Exception {
		// If logout throws, the two fields below are not cleared.
		if (_service != null && _serviceContent != null) {
			_service.logout(_serviceContent.getSessionManager());
		}
		_service = null;
		_serviceContent = null;
	}

	public VimPortType getServiceInstance() {
		return _service;
	}

	/**
	 * After disconnect _serviceContent is null, so this call throws NullPointerException.
	 */
	public ManagedObjectReference getAuthorizationManager() {
		return _serviceContent.getAuthorizationManager();
	}

	/**
	 * The session manager's current session; null when the session is gone.
	 */
	public UserSession getUserSession() throws Exception {
		PropertySpec propSpec = new PropertySpec();
		propSpec.setType(_serviceContent.getSessionManager().getType());
		propSpec.getPathSet().add("currentSession");
		ObjectSpec objSpec = new ObjectSpec();
		objSpec.setObj(_serviceContent.getSessionManager());
		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getPropSet().add(propSpec);
		spec.getObjectSet().add(objSpec);
		List<ObjectContent> contents = _service.retrieveProperties(_serviceContent.getPropertyCollector(),
				java.util.Collections.singletonList(spec));
		// An empty result, or a result with no property values, both read as no session.
		if (contents == null || contents.isEmpty() || contents.get(0).getPropSet().isEmpty()) {
			return null;
		}
		return (UserSession) contents.get(0).getPropSet().get(0).getVal();
	}

	/**
	 * The SHA-1 thumbprint of the server's certificate, as colon-separated hex pairs.
	 */
	public String getThumbprint() throws Exception {
		URL url = new URL(_urlString);
		// The cast needs an https url; an http url yields a plain HttpURLConnection and a
		// ClassCastException.
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		try {
			conn.connect();
			Certificate[] certs = conn.getServerCertificates();
			// The first certificate is the server's own; SHA-1 over its DER encoding gives 20
			// bytes.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(certs[0].getEncoded());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// A colon goes before every pair but the first, so 20 bytes give 20 pairs and 19
				// colons, 59 characters in all.
				if (sb.length() > 0) {
					sb.append(':');
				}
				// %02X prints a negative byte unsigned, so (byte) -85 prints AB.
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Trusts any server certificate and host name for the https connections of this process.
	 */
	private static void ignoreCert() throws Exception {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAll, new java.security.SecureRandom());
		// Both defaults apply to every HttpsURLConnection created afterwards anywhere in the
		// process, getThumbprint's included.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}
}
