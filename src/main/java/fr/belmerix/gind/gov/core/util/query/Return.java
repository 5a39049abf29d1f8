/*
 * Holds the parts of a return clause as plain strings: the returned items, ordering, skip and
 * limit. Skip and limit are kept as text, not numbers, and every part starts null.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Return {

	String _return = null;

	String order_by = null;

	String skip = null;

	String limit = null;

	public Return() {

	}

	public String get_return() {
		return _return;
	}

	public void set_return(String _return) {
		this._return = _return;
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
