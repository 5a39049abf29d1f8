/*
 * Runs GovCore as a stand-alone web service. start builds the context from the classpath
 * configuration, starts the service, then calls handModelsGov. handModelsGov finds the GovCore
 * implementation through the started service's host and port, so it must come after service.start.
 * main then keeps the process alive until shutdown.
 */
package fr.belmerix.gind.gov.core;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.models_gov.ModelsGovImpl;
import fr.belmerix.gind.launcher.Configuration;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the GovCore service alone, as the suite's launcher does: reads
 * conf/config.properties, starts CoreGovWebService and hands GovCore the
 * models service.
 */
public class CoreGovLauncher {
	private static final Logger LOG = LoggerFactory.getLogger(CoreGovLauncher.class.getName());

	public static CoreGovWebService start() throws Exception {
		// getResource returns null when conf/config.properties is not on the context class
		// loader's classpath.
		Map<String, Object> context = new Configuration(Thread.currentThread().getContextClassLoader().getResource("conf/config.properties")).getMapObjects();
		CoreGovWebService service = new CoreGovWebService();
		service.start(context, SPIWebServicePrimitives.strictStandAloneMode);
		handModelsGov(service);
		return service;
	}

	/** Hands the models service to the GovCore the service publishes. */
	public static void handModelsGov(CoreGovWebService service) {
		// The cast requires the object registered at that HTTP address under GovCore to be a
		// CoreGovImpl.
		CoreGovImpl coreGov = (CoreGovImpl) LocalRegistry.getInstance().getImplementation(service.createAddress(
				IPUtil.TRANSPORT_PROTOCOL.HTTP, service.getHost(), service.getPort(), null, "GovCore"));
		coreGov.setModelsGov(new ModelsGovImpl(coreGov));
	}

	public static void main(String[] args) throws Exception {
		CoreGovWebService service = start();
		// A failed stop is only logged, so JVM exit goes on.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.stop();
			} catch (Exception e) {
				LOG.warn("GovCore not stopped cleanly: {}", e.getMessage());
			}
		}));
		LOG.info("GovCore started at http://{}:{}/GovCore", service.getHost(), service.getPort());
		Thread.currentThread().join();
	}
}
