/*
 * Holds one CREATE clause's text; QueryStructure skips it when null.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Create {
	
	String create = null;
	
	public Create() {
		
	}

	public String getCreate() {
		return create;
	}

	public void setCreate(String create) {
		this.create = create;
	}
	
	

}
