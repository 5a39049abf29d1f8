/*
 * Holds one delete clause as a string, null until setDelete is called.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Delete {

	String delete = null;

	public Delete() {

	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

}
