// Stand-in for the maker's web-service host: the base of a service plug-in. start reads the host and port of the
// context, lets the plug-in register its implementations in onInit, then publishes each one with JAX-WS at
// http://host:port/<name>; stop unpublishes them.
package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

import jakarta.xml.ws.Endpoint;

public abstract class SPIWebServicePrimitives {

	private static final Logger LOG = LoggerFactory.getLogger(SPIWebServicePrimitives.class.getName());

	/** The mode in which a service is started alone, with its own HTTP server. */
	public static final boolean strictStandAloneMode = true;

	/** The port of a reverse proxy in front of the service, when there is one. */
	protected Integer proxyPort = null;

	private String host = "localhost";
	private int port = 0;
	private final Map<String, Object> implementations = new LinkedHashMap<String, Object>();
	private final List<Endpoint> endpoints = new ArrayList<Endpoint>();
	private final List<String> addresses = new ArrayList<String>();

	public SPIWebServicePrimitives() throws Exception {
	}

	public void onInit(Map<String, Object> context) {
	}

	public void registerWSImplementation(String name, Object implementation) {
		implementations.put(name, implementation);
	}

	public String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, Integer proxyPort, String name) {
		return protocol.name().toLowerCase() + "://" + host + ":" + (proxyPort != null ? proxyPort : port) + "/" + name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void start(Map<String, Object> context, boolean standAloneMode) throws Exception {
		if (context.get("host") != null) {
			host = context.get("host").toString();
		}
		port = Integer.parseInt(context.get("port").toString());
		onInit(context);
		HttpServer server = StaticJettyServer.getInstance().getServer(host, port);
		for (Map.Entry<String, Object> implementation : implementations.entrySet()) {
			Endpoint endpoint = Endpoint.create(implementation.getValue());
			endpoint.publish(server.createContext("/" + implementation.getKey()));
			endpoints.add(endpoint);
			String address = createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, null, implementation.getKey());
			addresses.add(address);
			LocalRegistry.getInstance().register(address, implementation.getValue());
			LOG.info("Web service published at {}", address);
		}
	}

	public void stop() throws Exception {
		for (Endpoint endpoint : endpoints) {
			endpoint.stop();
		}
		endpoints.clear();
		for (String address : addresses) {
			LocalRegistry.getInstance().unregister(address);
		}
		addresses.clear();
		implementations.clear();
	}
}
