// Stand-in for the maker's commons-utils library: constants of the suite.
package fr.belmerix.gind.commons.utils;

public class RIOConstant {

	/** The folder of the resources deployed with the interpretation rules. */
	public static String RESOURCES_FOLDER = "./target/resources";
}
