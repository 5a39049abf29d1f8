// Stand-in for the maker's commons-utils library: network helpers.
package fr.belmerix.gind.commons.utils.net;

public class IPUtil {

	public enum TRANSPORT_PROTOCOL {
		HTTP
	}
}
