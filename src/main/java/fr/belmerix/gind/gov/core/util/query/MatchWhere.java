/*
 * Holds a match clause and its where condition as two separate strings, each null until its setter
 * runs.
 */
package fr.belmerix.gind.gov.core.util.query;

public class MatchWhere {

	String match = null;

	String where = null;

	public MatchWhere() {

	}

	public String getMatch() {
		return match;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

}
