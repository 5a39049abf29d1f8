/*
 * Builds a SystemGov SOAP proxy whose endpoint address property is set to the given address, so
 * calls go there rather than to the generated default.
 */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.gov.system_gov.SystemGov_Service;

import jakarta.xml.ws.BindingProvider;

public class SystemGovClient {

	public static SystemGov createClient(String address) {
		SystemGov client = new SystemGov_Service().getSystemGovSOAP();
		((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return client;
	}
}
