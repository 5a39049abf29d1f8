// Stand-in for the maker's commons-utils library: the clock of a collaboration and knowledge space.
// No use case here runs on a simulated clock, so every collaboration reads the machine's clock.
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDateTime;

public class UseCaseClock {

	public static LocalDateTime localDateTime(String collaborationName, String knowledgeSpaceName) {
		return LocalDateTime.now();
	}
}
