// Stand-in for the maker's commons-utils library: a checked exception carried as an unchecked one.
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException(Exception cause) {
		super(cause);
	}
}
