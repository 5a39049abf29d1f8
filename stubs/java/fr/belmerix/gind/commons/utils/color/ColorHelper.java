// Stand-in for the maker's commons-utils library: colours.
package fr.belmerix.gind.commons.utils.color;

import java.awt.Color;
import java.util.concurrent.ThreadLocalRandom;

public class ColorHelper {

	/** A random colour, mixed with white so that it stays light. */
	public static Color randomBrighterColor() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		return new Color((r.nextInt(256) + 255) / 2, (r.nextInt(256) + 255) / 2, (r.nextInt(256) + 255) / 2);
	}

	public static String formatColorToHexaString(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}
}
