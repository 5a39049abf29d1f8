// Stand-in for the maker's commons-utils library: JSON helpers.
package fr.belmerix.gind.commons.utils.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {

	/** True when the text parses as a JSON object or array. */
	public static boolean isJSONValid(String text) {
		if (text == null) {
			return false;
		}
		try {
			new JSONObject(text);
			return true;
		} catch (Exception e) {
			try {
				new JSONArray(text);
				return true;
			} catch (Exception e2) {
				return false;
			}
		}
	}
}
