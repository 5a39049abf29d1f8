// Stand-in for the maker's web-service host: the implementations published in this process, by address.
package fr.belmerix.gind.commons.utils.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalRegistry {

	private static final LocalRegistry INSTANCE = new LocalRegistry();

	private final Map<String, Object> implementations = new ConcurrentHashMap<String, Object>();

	public static LocalRegistry getInstance() {
		return INSTANCE;
	}

	public void register(String address, Object implementation) {
		implementations.put(address, implementation);
	}

	public Object getImplementation(String address) {
		return implementations.get(address);
	}

	public void unregister(String address) {
		implementations.remove(address);
	}

	public void clear() {
		implementations.clear();
	}
}
