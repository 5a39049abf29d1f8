/*
 * Fills mainWebServer with the core governance web service, then runs the base initialize, which
 * requires that field to be set.
 */
package fr.belmerix.gind.gov.core.test;

import fr.belmerix.gind.gov.core.CoreGovWebService;

import org.junit.jupiter.api.BeforeAll;

public abstract class CoreGovNeo4JStatTest extends AbstractNeo4JStatTest {
	
	@BeforeAll
	public static void initialize() throws Exception {
		
		mainWebServer = new CoreGovWebService();
		
		AbstractNeo4JStatTest.initialize();

	}
	
}
