// Stand-in for the maker's storage service (a document store server): a store per address, in memory, that keeps
// each document put in its collection.
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.Storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageClient implements Storage {

	private static final Map<String, StorageClient> STORES = new ConcurrentHashMap<String, StorageClient>();

	private final Map<String, List<Object>> collections = new ConcurrentHashMap<String, List<Object>>();

	public static Storage createClient(String address) {
		return STORES.computeIfAbsent(address, a -> new StorageClient());
	}

	@Override
	public GJaxbPutResponse put(GJaxbPut parameters) {
		getCollection(parameters.getCollection()).add(parameters.getAny());
		GJaxbPutResponse res = new GJaxbPutResponse();
		res.setId(UUID.randomUUID().toString());
		return res;
	}

	/** The documents put in the collection, in their order. */
	public List<Object> getCollection(String collection) {
		return collections.computeIfAbsent(collection, c -> new CopyOnWriteArrayList<Object>());
	}
}
