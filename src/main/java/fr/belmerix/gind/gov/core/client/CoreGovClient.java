/*
 * Builds a GovCore SOAP proxy whose endpoint address property is set to the given address, so
 * calls go there rather than to the generated default.
 */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.CoreGov_Service;

import jakarta.xml.ws.BindingProvider;

public class CoreGovClient {

	public static CoreGov createClient(String address) {
		CoreGov client = new CoreGov_Service().getCoreGovSOAP();
		((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return client;
	}
}
