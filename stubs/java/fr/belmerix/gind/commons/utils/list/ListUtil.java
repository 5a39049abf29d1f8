// Stand-in for the maker's commons-utils library: list helpers.
package fr.belmerix.gind.commons.utils.list;

import java.util.LinkedHashSet;
import java.util.List;

public class ListUtil {

	/** Removes the duplicates in place, keeping the first occurrence of each and the order. */
	public static <T> List<T> deleteDuplicate(List<T> list) {
		LinkedHashSet<T> distinct = new LinkedHashSet<T>(list);
		list.clear();
		list.addAll(distinct);
		return list;
	}
}
