// Stand-in for the maker's storage service contract.
package fr.belmerix.gind.storage;

public interface Storage {

	GJaxbPutResponse put(GJaxbPut parameters) throws Exception;
}
