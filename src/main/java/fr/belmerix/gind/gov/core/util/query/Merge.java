/*
 * Holds one MERGE clause's text; QueryStructure skips it when null.
 */
package fr.belmerix.gind.gov.core.util.query;

public class Merge {
	
	private String merge = null;
	
	public Merge() {
		
	}

	public String getMerge() {
		return merge;
	}

	public void setMerge(String merge) {
		this.merge = merge;
	}
	
	
	
}
