/*
 * Holds one FOREACH clause's text, written by QueryStructure after its keyword or skipped when
 * null.
 */
package fr.belmerix.gind.gov.core.util.query;

public class ForEach {

	private String forEach = null;

	public ForEach() {

	}

	public String getForEach() {
		return forEach;
	}

	public void setForEach(String forEach) {
		this.forEach = forEach;
	}

}
