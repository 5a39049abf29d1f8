// Stand-in for the maker's commons-utils library: JSON pretty printing.
package fr.belmerix.gind.commons.utils.json;

import org.json.JSONObject;

public class JSONPrettyPrinter {

	public static String print(String json, int indent) {
		return new JSONObject(json).toString(indent);
	}
}
