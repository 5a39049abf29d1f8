/*
 * Starts a governance web service. onInit requires a "neo4j-database-embedded" entry in the
 * context, loads a notification topic set from the classpath and builds and registers a
 * notification producer. It then builds the core governance implementation around that producer
 * with ordered node and edge populate interceptors, and registers it. A system service and a Neo4j
 * connector are built on top of the core object and registered as well, each under its own name.
 * stop shuts the core implementation down before the superclass stops.
 */
package fr.belmerix.gind.gov.core;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.CausalLinkModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.Code2LEdgeModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.ConformsToProductInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.FixedOntoStateMachineInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.HasModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.InducesModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.ActualityAndPotentialityModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.FunctionModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.InducedRiskResourceInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.ProductConformingGoodsInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.ProductMadeOfModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.SensorModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.StateMachineModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.StockContainsModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.service.Neo4JBasicConnectorImpl;
import fr.belmerix.gind.gov.core.service.SystemGovImpl;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreGovWebService extends SPIWebServicePrimitives {
	private static final Logger LOG = LoggerFactory.getLogger(CoreGovWebService.class.getName());

	/**
	 * These four fields stay null until onInit succeeds, so stop must check for null before using
	 * coreGov.
	 */
	private CoreGov coreGov = null;
	private SystemGov systemGov = null;
	private Neo4JBasicConnectorImpl neo4jGov = null;
	private NotificationManagerImpl producer = null;

	public CoreGovWebService() throws Exception {
		super();
	}

	public void onInit(Map<String, Object> context) {
		try {
			// Only the key's presence is checked here, not its value; a missing key fails before
			// any service is built or registered.
			if (context.get("neo4j-database-embedded") == null) {
				throw new RuntimeException("neo4j-database-embedded properties cannot be null!!!");
			}

			URL topicSetUrl = Thread.currentThread().getContextClassLoader().getResource("CoreGovTopicSet.xml");
			GJaxbTopicSetType topicSet = XMLJAXBContext.getInstance().unmarshallDocument(topicSetUrl, GJaxbTopicSetType.class);
			String storageAddress = (String) context.get("storage");
			producer = new NotificationManagerImpl(createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, getHost(), getPort(), proxyPort, "GovCoreSubscriber"), storageAddress, "GovCoreSubscriber_" + RegExpHelper.toRegexFriendlyName(getHost().replace(".", "_")), new HashMap<>(), topicSet, null, new ResourcesManager[] {});
			// The producer must exist before the core object, which takes it in its constructor.
			registerWSImplementation("GovCoreSubscriber", producer);

			// The interceptors are passed as lists in array order: eight for nodes and six for
			// edges.
			coreGov = new CoreGovImpl(context, producer,														
					Arrays.asList(new CorePopulateNodeInterceptor[] { //
							new ActualityAndPotentialityModelsPopulateInterceptor(), //
							new FunctionModelsPopulateInterceptor(), new SensorModelsPopulateInterceptor(), //
							new InducedRiskResourceInterceptor(), new StateMachineModelsPopulateInterceptor(), //
							new StockContainsModelsPopulateInterceptor(), new ProductMadeOfModelsPopulateInterceptor(), new ProductConformingGoodsInterceptor() //
					}), //
					Arrays.asList(new CorePopulateEdgeInterceptor[] { //
							new Code2LEdgeModelsPopulateInterceptor(), // 
							new HasModelsPopulateInterceptor(), // 
							new CausalLinkModelsPopulateInterceptor(), //
							new InducesModelsPopulateInterceptor(), new FixedOntoStateMachineInterceptor(), new ConformsToProductInterceptor() //
					}) //
			);

			registerWSImplementation("GovCore", coreGov);

			// The system and Neo4j services both take coreGov, so they must be created after it.
			systemGov = new SystemGovImpl(context, coreGov);
			registerWSImplementation("GovSystem", systemGov);

			neo4jGov = new Neo4JBasicConnectorImpl(coreGov);
			registerWSImplementation("GovNeo4J", neo4jGov);

		} catch (Exception e) {
			// Any failure is logged and rethrown unchecked. Services registered before the failure
			// are not unregistered here.
			LOG.error("Failed to initialize CoreGovWebService: {}", e.getMessage(), e);
			throw new UncheckedException(e);
		}
	}

	@Override
	public void stop() throws Exception {
		// The cast holds because onInit only ever assigns a CoreGovImpl. The null check covers an
		// onInit that never ran or failed before this point.
		if (coreGov != null) {
			((CoreGovImpl) coreGov).shutdown();
		}
		
		// The superclass stops only after the core shutdown has returned.
		super.stop();
	}

}
