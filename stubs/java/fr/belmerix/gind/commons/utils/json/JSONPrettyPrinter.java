// Stand-in for the maker's commons-utils library: JSON pretty printing.
package fr.belmerix.gind.commons.utils.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONPrettyPrinter {

	public static String print(String json, int indent) {
		String trimmed = json.trim();
		return trimmed.startsWith("[") ? new JSONArray(trimmed).toString(indent) : new JSONObject(trimmed).toString(indent);
	}
}
