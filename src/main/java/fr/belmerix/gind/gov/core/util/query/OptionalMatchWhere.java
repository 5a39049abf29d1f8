/*
 * Holds one OPTIONAL MATCH pattern and its WHERE condition. QueryStructure writes each part with
 * its keyword and skips whichever is null, so a WHERE can be emitted without its OPTIONAL MATCH.
 */
package fr.belmerix.gind.gov.core.util.query;

public class OptionalMatchWhere {

	String optionalMatch = null;

	String where = null;

	public OptionalMatchWhere() {

	}

	public String getOptionalMatch() {
		return optionalMatch;
	}

	public void setOptionalMatch(String optionalMatch) {
		this.optionalMatch = optionalMatch;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

}
