/*
 * Holds one REMOVE clause's text; QueryStructure skips it when null.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Remove {

	private String remove = null;

	public Remove() {

	}

	public String getRemove() {
		return remove;
	}

	public void setRemove(String remove) {
		this.remove = remove;
	}
}
