/*
 * Holds one SET clause's text, skipped by QueryStructure when null.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Set {

	private String set = null;

	public Set() {

	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}
}
