// Stand-in for the maker's commons-utils library: date formatting.
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocalDateTimeHelper {

	public static String isoString(LocalDateTime date) {
		return date.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}
}
