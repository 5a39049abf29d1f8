/*
 * Builds a Neo4J SOAP proxy and points its request context's endpoint address at the given
 * address, overriding the generated default.
 */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.neo4j.Neo4J;
import fr.belmerix.gind.neo4j.Neo4JService;

import jakarta.xml.ws.BindingProvider;

public class Neo4JClient {

	public static Neo4J createClient(String address) {
		Neo4J client = new Neo4JService().getNeo4JSOAPEndpoint();
		((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return client;
	}
}
