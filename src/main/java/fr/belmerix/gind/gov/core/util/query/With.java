/*
 * Holds the parts of a with clause as strings: the carried items plus ordering, skip and limit,
 * the same optional parts Return keeps; each stays null until set.
 */
package fr.belmerix.gind.gov.core.util.query;

public class With {

	String with = null;

	String order_by = null;

	String skip = null;

	String limit = null;

	public With() {

	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getOrder_by() {
		return order_by;
	}

	public void setOrder_by(String order_by) {
		this.order_by = order_by;
	}

	public String getSkip() {
		return skip;
	}

	public void setSkip(String skip) {
		this.skip = skip;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

}
