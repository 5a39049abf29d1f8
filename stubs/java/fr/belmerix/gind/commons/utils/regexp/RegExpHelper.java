// Stand-in for the maker's commons-utils library: names made usable in labels, ids and regular expressions.
package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	// the characters that GovSystem's Cypher also replaces by '_' when it compares names
	private static final String UNFRIENDLY_CHARACTERS = "/|&;$%@\"<>#()+, ";

	public static String toRegexFriendlyName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder res = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			res.append(UNFRIENDLY_CHARACTERS.indexOf(c) >= 0 ? '_' : c);
		}
		return res.toString().toLowerCase();
	}
}
