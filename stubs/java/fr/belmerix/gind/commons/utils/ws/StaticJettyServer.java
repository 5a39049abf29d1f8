// Stand-in for the maker's web-service host: the HTTP servers that carry the endpoints, one per port
// (the JDK's HTTP server here).
package fr.belmerix.gind.commons.utils.ws;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class StaticJettyServer {

	private static final StaticJettyServer INSTANCE = new StaticJettyServer();

	private final Map<Integer, HttpServer> servers = new ConcurrentHashMap<Integer, HttpServer>();

	public static StaticJettyServer getInstance() {
		return INSTANCE;
	}

	/** The server listening on the port, started on first use. */
	public synchronized HttpServer getServer(String host, int port) throws Exception {
		HttpServer server = servers.get(port);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(host, port), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			servers.put(port, server);
		}
		return server;
	}

	/** Stops every server, at once when force is true, else after the exchanges under way. */
	public synchronized void stop(boolean force) {
		for (HttpServer server : servers.values()) {
			server.stop(force ? 0 : 2);
		}
		servers.clear();
	}
}
