/*
 * Serves a SOAP service that keeps generic-model nodes and edges in a Neo4j graph, each scoped by
 * a collaboration name and a knowledge space name. The constructor reads the context map, connects
 * the driver (starting a shared embedded server when asked), prepares a constraint and fulltext
 * indexes, and hands this instance to every node and edge interceptor. Each write converts the
 * space names, calls the driver utility, then bumps a static write counter that clears the
 * optional query cache and makes per-thread node memos stale. Writes also reconcile the
 * broken-edge copies that nodes carry, queue events and history entries on a thread pool, run
 * interceptors when treatments are activated, and cascade status rules between risks, actualities,
 * objectives, receipts and stocks through further updateNode calls. Reads go through query, which
 * turns Neo4j records into generic models.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.eventtype.GJaxbAddEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbAddNodeEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbRemoveNodeEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateEdgeEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateNodeEvent;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.Code2LEdgeModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.edge.ConformsToProductInterceptor;
import fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node.StateMachineModelsPopulateInterceptor;
import fr.belmerix.gind.gov.core.util.CoreGovDriverConnectorUtil;
import fr.belmerix.gind.gov.core.util.Neo4JModelConverterHelper;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateEdgeInterceptor;
import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishUnpublishResultType;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbCircle;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.stock.StockLevels;
import fr.belmerix.gind.rio.PluginCoreMetaModel;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.timeseries.Timeseries;
import fr.belmerix.gind.timeseries.mongodb.client.TimeSeriesMongoDBClient;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.driver.AuthToken;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Config;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.driver.net.ServerAddress;
import org.neo4j.driver.net.ServerAddressResolver;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Path;
import org.neo4j.driver.types.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "core_govSOAP", serviceName = "core_gov", targetNamespace = "http://www.gind.belmerix.fr/gov/core_gov/", wsdlLocation = "wsdl/core-gov.wsdl", endpointInterface = "fr.belmerix.gind.gov.core_gov.CoreGov")
@BindingType("http://schemas.xmlsoap.org/wsdl/soap/http")
public class CoreGovImpl implements CoreGov, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Directory prefix that getNeo4JConfigFile tries first for the conf files; being a mutable
	 * static read by the constructor, it has to be set before any instance is built to have an
	 * effect.
	 */
	public static String NEO4J_CONF_PATH = "../conf/";

	private static final Logger LOG = LoggerFactory.getLogger(CoreGovImpl.class.getName());

	/**
	 * Names of the graph properties that hold the collaboration-qualified model ids of nodes and
	 * relationships; the Cypher built in findIncidentEdgeIdsAndNeighborIds and the lookup in
	 * getKnowledgeSpaceOfNode read them by these names.
	 */
	public static final String MODEL_NODE_ID_KEY = "modelNodeId";
	public static final String MODEL_EDGE_ID_KEY = "modelEdgeId";

	/**
	 * Labels: the constructor's uniqueness constraint on modelNodeId covers nodes labelled with
	 * the instance label, and historizeBulkAddNode adds it when neither default label is already
	 * in the list.
	 */
	public static String DEFAULT_INSTANCE_NODE_LABEL = "instance";
	public static String DEFAULT_CONCEPT_NODE_LABEL = "concept";

	/**
	 * Global switch checked by each notifyOn* method before queuing its task; when false, neither
	 * the broker events nor the history entries those tasks write are produced.
	 */
	public static boolean ACTIVATE_NOTIFICATION = true;

	/**
	 * Startup configuration; kept because getInterpretationCommandClient and getTimeseriesCLient
	 * read it again later to build their clients on first use.
	 */
	private Map<String, Object> context = null;
	private NotificationManagerImpl producer = null;

	/**
	 * Set only when the context has a 'storage' entry; historize writes through it, so enabling
	 * history without a storage entry makes each history write fail and be logged as a warning by
	 * the notify task.
	 */
	private Storage storageClient = null;
	private InterpretationCommand interpretationCommandClient = null;

	private String eventProducerAgentBrokerAddress = null;

	/**
	 * Not set by the constructor but through setModelsGov; publish and the background republish in
	 * tryToValidInstance call it, so it must be set before a request reaches those paths.
	 */
	private ModelsGov modelsGov = null;

	/**
	 * Read from the 'historize' context entry, false when absent; when true each notify task also
	 * stores a history entry.
	 */
	private Boolean historize = false;

	/**
	 * Interceptor lists walked by the pre and post treatment methods; the constructor sets this
	 * instance on each of them before any request can arrive.
	 */
	private List<CorePopulateNodeInterceptor> nodeInterceptors = null;
	private List<CorePopulateEdgeInterceptor> edgeInterceptors = null;

	private Driver driver = null;

	/**
	 * Static, so one embedded server is shared by all instances of the class; the constructor
	 * starts it only when none runs, and shutdown stops it and resets the field to null.
	 */
	private static Neo4JEmbeddedServer EMBEDDED_SERVER = null;

	/**
	 * Off by default; when on, query results are kept per collaboration, space and query text
	 * until the next write clears the whole map.
	 */
	public static boolean ACTIVATE_QUERIES_CACHE = false;

	/**
	 * Cache hits return the stored list object itself, so a caller that changes a returned list
	 * also changes what later hits of the same key return.
	 */
	public static Map<String, List<GJaxbGenericModel>> QUERIES_CACHE = new HashMap<String, List<GJaxbGenericModel>>();

	// bumped after every mutation, describes the graph state a query or read
	// was evaluated against
	private static final AtomicLong WRITE_COUNT = new AtomicLong();

	/**
	 * Every graph write in this class calls this right after writing: the increment is what
	 * NodeReads.dropIfWrittenSince compares against, and the cache, when on, is emptied entirely
	 * rather than per key.
	 */
	public static void invalidateQueriesCacheAfterWrite() {
		WRITE_COUNT.incrementAndGet();
		if (ACTIVATE_QUERIES_CACHE) {
			QUERIES_CACHE.clear();
		}
	}

	// memo of the node reads of the request being worked on, one per request
	// thread, dropped as soon as a write happens
	private static final ThreadLocal<NodeReads> NODE_READS = new ThreadLocal<NodeReads>();

	/**
	 * Built on first use by getTimeseriesCLient from the 'timeseries' context entry.
	 */
	private Timeseries timeseriesClient = null;

	/**
	 * Runs the notify tasks off the request thread, so a request returns before its events are
	 * sent; the pool grows as needed and shutdown stops it from accepting new tasks.
	 */
	private final ExecutorService notificationExecutorService = Executors.newCachedThreadPool();

	// type of the receipt nodes whose activation adds to the stocks
	public static final QName RECEIPT = new QName(
			"http://fr.belmerix.gind/production-model", "Receipt");

	/**
	 * Preconditions: the context must contain 'neo4j-database-embedded', since its toString is
	 * called with no null check, and the interceptor lists must be non-null. Order matters: the
	 * conf file decides whether credentials are required, and the driver must exist before the
	 * schema statements run. Any failure here aborts construction with an exception.
	 */
	public CoreGovImpl(Map<String, Object> context, NotificationManagerImpl producer, List<CorePopulateNodeInterceptor> nodeInterceptors,
			List<CorePopulateEdgeInterceptor> edgeInterceptors) throws Exception {
		this.context = context;
		this.producer = producer;
		if (context.get("storage") != null) {
			// The storage client exists only when configured; otherwise storageClient stays null.
			this.storageClient = StorageClient.createClient(context.get("storage").toString());
		}
		if (context.get("interpretation-engine") != null) {
			this.interpretationCommandClient = InterpretationConfigsManagerCommandClient
					.createClient(context.get("interpretation-engine").toString().replace("/InterpretationEngine", "/LowLevelInterpretationManager"));
		}

		// the address of the event-broker is in the context but the consumer and
		// the producer are not always started
		// so we save the address to create a client locally if we want to send
		// bpmn events
		if (context.get("event-broker") != null) {
			this.eventProducerAgentBrokerAddress = context.get("event-broker").toString();
		}

		// Each interceptor receives this instance here, before any request could run it;
		// preTreatmentBeforeAddNode sets it once more on node interceptors.
		this.nodeInterceptors = nodeInterceptors;
		for (CorePopulateNodeInterceptor i : this.nodeInterceptors) {
			i.setCoreGov(this);
		}

		this.edgeInterceptors = edgeInterceptors;
		for (CorePopulateEdgeInterceptor i : this.edgeInterceptors) {
			i.setCoreGov(this);
		}

		if (context.get("historize") != null) {
			this.historize = Boolean.parseBoolean(context.get("historize").toString());
		}

		// Start embedded server if isEmbedded
		if (EMBEDDED_SERVER == null) {
			// Only the first instance that sees the embedded flag starts the server; later
			// instances reuse the running one.
			if (Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
				EMBEDDED_SERVER = new Neo4JEmbeddedServer();
				EMBEDDED_SERVER.start();
			}
		}

		// Connect database
		String login = null;
		String pwd = null;
		// The same flag selects between the embedded and the clustering conf file; credentials are
		// demanded only when that file enables auth, and a missing login or password then aborts
		// construction.
		Properties neo4jProps = loadNeo4jProperties(Boolean.valueOf(context.get("neo4j-database-embedded").toString()));
		boolean auth_enabled = Boolean.valueOf(neo4jProps.getProperty("dbms.security.auth_enabled"));
		if (auth_enabled) {
			if (context.get("neo4j-database-login") == null) {
				throw new Exception("the property 'neo4j-database-login' cannot be null!!!");
			}
			if (context.get("neo4j-database-pwd") == null) {
				throw new Exception("the property 'neo4j-database-pwd' cannot be null!!!");
			}
			login = ((String) context.get("neo4j-database-login")).trim();
			pwd = ((String) context.get("neo4j-database-pwd")).trim();
		}

		String default_advertised_address = "bolt://" + neo4jProps.getProperty("dbms.default_listen_address")
				+ neo4jProps.getProperty("dbms.connector.bolt.listen_address");

		List<ServerAddress> clusterAddresses = null;
		if (!Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
			// cluster
			String initial_discovery_members = neo4jProps.getProperty("dbms.cluster.discovery.endpoints");
			// Each comma-separated member becomes a server address, split on ':'; a member without
			// a port gets 80, e.g. 'db1:5000,db2' yields db1:5000 and db2:80. Without the key,
			// clusterAddresses stays null and no resolver is configured.
			if (initial_discovery_members != null) {
				clusterAddresses = new ArrayList<ServerAddress>();
				String[] members = initial_discovery_members.split(",");
				for (String s : members) {
					String ip = s.split(":")[0];
					int port = 80;
					if (s.split(":").length > 1) {
						port = Integer.parseInt(s.split(":")[1]);
					}
					clusterAddresses.add(ServerAddress.of(ip, port));
				}
			}
		}
		// createDriver chooses the driver overload from which of token and config exist.
		driver = createDriver(default_advertised_address, login, pwd, clusterAddresses, context);

		LOG.info("Neo4J Driver connected on: " + default_advertised_address);

		// The constraint uses IF NOT EXISTS, so repeated starts on the same database do not fail
		// on it.
		try (Session session = driver.session()) {
			session.run("CREATE CONSTRAINT uniqueNodeModelId IF NOT EXISTS FOR (c:" + DEFAULT_INSTANCE_NODE_LABEL + ") REQUIRE c.modelNodeId IS UNIQUE").consume();

			// fulltext indexes on the names of the persons and of the goods
			session.run("DROP INDEX person_name_ft IF EXISTS").consume();
			// Each fulltext index is dropped first and then created, so the definition written
			// here replaces whatever index of that name existed before; the 'standard-folding'
			// analyzer is passed as an index option.
			session.run("CREATE FULLTEXT INDEX person_name_ft IF NOT EXISTS FOR (p:`"
					+ GenericModelHelper.collab("Person")
					+ "`) ON EACH [p.property_firstName, p.property_lastName] OPTIONS { indexConfig: { `fulltext.analyzer`: 'standard-folding' } }")
					.consume();
			session.run("DROP INDEX good_name_ft IF EXISTS").consume();
			session.run("CREATE FULLTEXT INDEX good_name_ft IF NOT EXISTS FOR (g:`" + GenericModelHelper.collab("Good")
					+ "`) ON EACH [g.property_name] OPTIONS { indexConfig: { `fulltext.analyzer`: 'standard-folding' } }").consume();

			// an index is created in the background, it only serves the reads
			// once it is ready
			session.run("CALL db.awaitIndexes()").consume();
		} catch (Throwable e) {
			// An error whose message says the constraint already exists is swallowed; any other
			// error, including a failure while awaiting the indexes, aborts construction.
			if (e.getMessage().toLowerCase().contains("constraint already exists")) {
				// nothing
			} else {
				throw e;
			}
		}

	}

	/**
	 * Order: the driver is closed first, then the shared embedded server is stopped, then the
	 * notification pool stops taking tasks while letting queued ones run; a task still running
	 * after the driver closes can only reach the producer and storage, not the graph.
	 */
	public void shutdown() {
		driver.close();
		if (EMBEDDED_SERVER != null) {
			EMBEDDED_SERVER.stop();
			EMBEDDED_SERVER = null;
		}
		notificationExecutorService.shutdown();
	}

	public NotificationManagerImpl getProducer() {
		return producer;
	}

	/**
	 * Builds the client on first use when the constructor had no 'interpretation-engine' entry;
	 * the entry must be present by then, as its toString is called with no null check.
	 */
	public InterpretationCommand getInterpretationCommandClient() throws Exception {
		if (interpretationCommandClient == null) {
			interpretationCommandClient = InterpretationConfigsManagerCommandClient
					.createClient(context.get("interpretation-engine").toString().replace("/InterpretationEngine", "/LowLevelInterpretationManager"));
		}
		return interpretationCommandClient;
	}

	public String getEventProducerAgentBrokerAddress() {
		return eventProducerAgentBrokerAddress;
	}

	/**
	 * Builds the driver with one of four factory overloads depending on whether a resolver config
	 * and an auth token exist. With cluster addresses, the resolver returns the full fixed set of
	 * addresses whatever address the driver asks to resolve. In embedded mode given credentials
	 * are dropped, so the embedded database is always reached without a token.
	 */
	private Driver createDriver(String default_advertised_address, String user, String password, List<ServerAddress> addresses,
			Map<String, Object> context) throws Exception {
		Driver driver = null;
		Config config = null;
		AuthToken token = null;
		if (addresses != null && addresses.size() > 0) {
			// The intersection cast makes the lambda Serializable as well as a
			// ServerAddressResolver.
			ServerAddressResolver resolver = (ServerAddressResolver & Serializable) a -> new HashSet<ServerAddress>(addresses);
			config = Config.builder().withResolver(resolver).build();
		}
		if (user != null && password != null) {
			token = AuthTokens.basic(user, password);
			if (Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
				// embedded no credentials
				token = null;
			}
		}

		if (default_advertised_address == null) {
			throw new Exception("default_advertised_address cannot be null !!!");
		}

		// Exactly one branch matches each combination of token and config, so the driver is never
		// left null once the address check has passed.
		if (token == null && config == null) {
			driver = GraphDatabase.driver(default_advertised_address);
		} else if (token != null && config != null) {
			driver = GraphDatabase.driver(default_advertised_address, token, config);
		} else if (token != null && config == null) {
			driver = GraphDatabase.driver(default_advertised_address, token);
		} else if (token == null && config != null) {
			driver = GraphDatabase.driver(default_advertised_address, config);
		}

		return driver;
	}

	public Driver getDriver() {
		return driver;
	}

	/**
	 * Lazy creation: the 'timeseries' context entry must be present at the first call.
	 */
	public Timeseries getTimeseriesCLient() throws Exception {
		if (timeseriesClient == null) {
			timeseriesClient = TimeSeriesMongoDBClient.createTimeSeriesMongoDBClient(context.get("timeseries").toString());
		}
		return timeseriesClient;
	}

	/**
	 * Resolves the conf file in three steps: a file under NEO4J_CONF_PATH, then a classpath
	 * resource with '..' replaced by '.', then a path inside the source tree derived from the
	 * working directory. E.g. in embedded mode with the default prefix it tries
	 * '../conf/neo4j_embedded.conf', then the resource './conf/neo4j_embedded.conf'.
	 */
	public static URL getNeo4JConfigFile(boolean embedded) throws Exception {
		URL url = null;
		String f = null;
		if (embedded) {
			f = CoreGovImpl.NEO4J_CONF_PATH + "neo4j_embedded.conf";
		} else {
			f = CoreGovImpl.NEO4J_CONF_PATH + "neo4j_clustering.conf";
		}

		// in standalone
		if (new File(f).exists()) {
			url = new File(f).toURI().toURL();
		} else {
			// From jars (maven)
			url = Thread.currentThread().getContextClassLoader().getResource(f.replace("..", "."));
		}

		// in eclipse
		if (url == null) {
			// Last resort: keeps the working directory up to a fixed project folder name and
			// appends the resources path; the resulting URL is not checked, so a file that does
			// not exist makes loadNeo4jProperties fail when it opens the stream.
			File projectDir = new File(".").getCanonicalFile();
			String core_gov_project_dir = projectDir.toString().substring(0,
					projectDir.toString().indexOf("gind-prototype-riosuite") + "gind-prototype-riosuite".length())
					+ "/java/backend/gind-governance/gind-governance-core-gov/src/main/resources/conf/";
			if (embedded) {
				f = core_gov_project_dir + "neo4j_embedded.conf";
			} else {
				f = core_gov_project_dir + "neo4j_clustering.conf";
			}
			url = (new File(f)).toURI().toURL();
		}
		return url;
	}

	/**
	 * Loads the chosen conf file as a Properties map; the stream is closed by try-with-resources
	 * even when loading fails.
	 */
	public static Properties loadNeo4jProperties(Boolean embedded) throws Exception {
		URL neo4jConf = getNeo4JConfigFile(embedded);
		Properties prop = new Properties();
		try (InputStream input = neo4jConf.openStream()) {
			// load a properties file
			prop.load(input);
		}
		return prop;
	}

	public ModelsGov getModelsGov() {
		return modelsGov;
	}

	public void setModelsGov(ModelsGov modelsGov) {
		this.modelsGov = modelsGov;
	}

	/**
	 * SOAP entry point: delegates with no session of the caller.
	 */
	@Override
	public GJaxbAddNodeResponse addNode(GJaxbAddNode parameters) throws FaultMessage {
		return addNodeWithSession(parameters, null);
	}

	/**
	 * Creates a node with a session that is opened and closed by the caller.
	 */
	public GJaxbAddNodeResponse addNodeWithSession(GJaxbAddNode parameters, Session session) throws FaultMessage {
		// Flow: validate status, optional pre-treatment, stamp creation time, create the node,
		// bump the write counter, reconcile the broken edges, queue the add event, optional
		// post-treatment, then the receipt-to-stock rule.
		GJaxbAddNodeResponse res = new GJaxbAddNodeResponse();
		GJaxbNode model = parameters.getNode();
		// Both space names stay null when no knowledge space is selected; every helper below
		// receives them exactly as computed here.
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			if (model == null) {
				throw new Exception("node cannot be null !!!");
			}

			// Rejects a node that is both ACTIVE and FREEZE before anything is written.
			this.validStatus(model);

			LOG.trace("Add node: {}", model.getId());
			// Pre-treatment runs only when the treatment options are set and activated, and it can
			// change the model before it is stored.
			if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
				preTreatmentBeforeAddNode(model, collaborationName, knowledgeName);
			}

			// Overwrites 'Created at' with the use-case clock of the space, creating the property
			// when absent (the true argument), so a node stored through this path carries its
			// creation time whatever the request sent.
			GenericModelHelper.findProperty("Created at", model.getProperty(), true)
					.setValue(LocalDateTimeHelper.isoString(UseCaseClock.localDateTime(collaborationName, knowledgeName)));

			// The labels of the request go to the driver utility along with the model; the
			// returned Neo4j node is what the add event will describe.
			Node n = CoreGovDriverConnectorUtil.createAndIndexNode(driver, session, model, collaborationName, knowledgeName, parameters.getLabel());
			// Bumped before the broken-edge reconciliation, so any node memo used there cannot
			// hold reads taken before this node existed.
			invalidateQueriesCacheAfterWrite();
			// add or update edge from model of element model
			addOrUpdateEdgesFromBrokenEdges(driver, session, model, collaborationName, knowledgeName, parameters.getNotification(),
					parameters.getPreAndPostTreatment());

			// send notification on add node topic
			GJaxbNode updateNode = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(n, collaborationName, knowledgeName);
			// The add event is queued only when the stored node has a non-blank name; a nameless
			// node is stored and reconciled but sends no add event and writes no history.
			GJaxbProperty nameProp = GenericModelHelper.findProperty("name", updateNode.getProperty());
			if (nameProp != null && nameProp.getValue() != null && !nameProp.getValue().toLowerCase().isBlank()) {
				notifyOnAddNode(updateNode, collaborationName, knowledgeName, parameters.getLabel(), parameters.getNotification());
			}

			// Post-treatment comes after the event is queued, so interceptors and similar-concept
			// publishing act on a node already announced.
			if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
				postTreatmentAfterAddNode(model, collaborationName, knowledgeName);
			}

			// existingNode is passed as null, so a receipt created already ACTIVE adds its
			// quantities to its stocks at creation; a later update keeping it ACTIVE does not add
			// them again.
			addDeliveryToItsStock(null, model, collaborationName, knowledgeName);

			res.setId(String.valueOf(model.getId()));
			return res;
		} catch (Exception e) {
			// Every failure, including the null-node check, becomes a FaultMessage carrying the
			// original message and cause.
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws FaultMessage {
		return updateNodeWithSession(parameters, null);
	}

	/**
	 * Updates or creates a node with a session that is opened and closed by the
	 * caller.
	 */
	public GJaxbUpdateNodeResponse updateNodeWithSession(GJaxbUpdateNode parameters, Session session) throws FaultMessage {
		// Chooses between delegating to the add path and updating in place; the update path may
		// skip the write when the node's fingerprint is unchanged, and otherwise runs the status
		// cascades after the write.
		GJaxbUpdateNodeResponse res = new GJaxbUpdateNodeResponse();
		GJaxbNode model = parameters.getNode();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			if (model == null) {
				throw new Exception("node cannot be null !!!");
			}

			// Same status rule as addNode, checked before any interceptor sees the model.
			this.validStatus(model);

			// verify if the node is not validated and if infer by is valued and check if validation pseudo code is okay
			if (model.getStatus().stream().filter(s -> GJaxbStatusType.NOT_VALIDATED == s).count() > 0) {
				tryToValidInstance(model, collaborationName, knowledgeName);
			}

			// inherit from the product the node conforms to
			ConformsToProductInterceptor
					.inheritFromProduct(
							this, model, () -> {
								// The supplier reads the stored node only when invoked, and yields
								// null for a node not in the graph yet; the check runs against the
								// caller's session but the read goes through getNode.
								return (existNode(model, collaborationName, knowledgeName, session))
										? getNodeByModelId(model.getId(), collaborationName, knowledgeName) : null;
							},
							collaborationName, knowledgeName);

			// inherit the states declared by the concept of the node
			StateMachineModelsPopulateInterceptor
					.inheritConceptStates(model,
							() -> {
								return (existNode(model, collaborationName, knowledgeName, session))
										? getNodeByModelId(model.getId(), collaborationName, knowledgeName) : null;
							},
							collaborationName, knowledgeName);

			// A missing node with creation allowed takes the full add path with the same labels,
			// notification and treatment options, so it gets the creation stamp and the add event
			// instead of the update ones.
			if (!existNode(model, collaborationName, knowledgeName, session) && parameters.isCreateIfNotExist()) {
				LOG.trace("Add node: {} - {}", model.getId(), GenericModelHelper.getName(model));
				// Add
				GJaxbAddNode addNode = new GJaxbAddNode();
				addNode.setNode(model);
				addNode.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
				addNode.getLabel().addAll(parameters.getLabel());
				addNode.setNotification(parameters.getNotification());
				addNode.setPreAndPostTreatment(parameters.getPreAndPostTreatment());
				this.addNodeWithSession(addNode, session);
			} else {
				// Also reached when the node is missing and creation is off; existingNode is then
				// null, the fingerprint shortcut cannot apply, and the cascades treat the write as
				// a first one.
				LOG.trace("Update node: {} - {}", model.getId(), GenericModelHelper.getName(model));
				GJaxbNode existingNode = getNodeByModelId(model.getId(), collaborationName, knowledgeName);
				// keep the state held by the existing node
				if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
					// The state is kept from the stored node only under activated treatment.
					StateMachineModelsPopulateInterceptor.keepFieldState(existingNode, model);
				}
				if (existingNode != null) {
					// keep the newer stock level and the diagram positions of
					// the existing node
					StockLevels.keepNewerLevel(existingNode, model);
					// Done before the fingerprint comparison, so a request that differs only by
					// lacking diagram positions compares equal to the stored node and is not
					// rewritten.
					keepDiagramPositions(existingNode, model);
				}
				// Equal fingerprints (status, properties, geolocation, diagrams and broken edges,
				// order ignored) mean there is nothing to write: the node write, update event,
				// stock change, cascades and full post-treatment are skipped, but broken edges are
				// reconciled and, under treatment, only the state-machine interceptor runs.
				if (existingNode != null && nodeFingerprint(existingNode).equals(nodeFingerprint(model))) {
					// the node itself brings no change, but its broken edges
					// are still reconciled
					addOrUpdateEdgesFromBrokenEdges(driver, session, model, collaborationName, knowledgeName, parameters.getNotification(),
							parameters.getPreAndPostTreatment());
					if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
						for (CorePopulateNodeInterceptor interceptor : this.nodeInterceptors) {
							if (interceptor instanceof StateMachineModelsPopulateInterceptor
									&& interceptor.isConcernedBy(model, collaborationName, knowledgeName)) {
								interceptor.actionAfterUpdateNode(existingNode, model, collaborationName, knowledgeName);
							}
						}
					}
					res.setId(String.valueOf(model.getId()));
					return res;
				}
				// an objective going from FREEZE to ACTIVE gets its creation
				// date stamped
				stampActivationDateOfObjective(existingNode, model, collaborationName, knowledgeName);
				// the risk generating a still active actuality stays FREEZE
				keepRiskFrozenWhileItsActualityIsActive(model, collaborationName, knowledgeName);
				// Update
				CoreGovDriverConnectorUtil.updateNeo4JNodeFromGJaxbNode(driver, session, model, collaborationName, knowledgeName, parameters.getLabel());
				// Bumped right after the node write, before the stamping and freezing done above
				// could be undone, so memo and cache reads taken before the write are dropped for
				// the reconciliation and cascades that follow.
				invalidateQueriesCacheAfterWrite();
				// add or update edge from the model of the edit
				addOrUpdateEdgesFromBrokenEdges(driver, session, model, collaborationName, knowledgeName, parameters.getNotification(),
						parameters.getPreAndPostTreatment());

				// send notification on update node topic
				notifyOnUpdateNode(model, collaborationName, knowledgeName, parameters.getLabel(), parameters.getNotification());
				// Gets both versions of the node, the stored one possibly null, after the write.
				StockLevels.changed(existingNode, model, collaborationName, knowledgeName);
				// Unlike the other treatment checks, this one also requires the activation flag to
				// be explicitly set.
				if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isSetActivatePreAndPostTreatment()
						&& parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
					postTreatmentAfterUpdateNode(existingNode, model, collaborationName, knowledgeName);
				}
				// an actuality going back to FREEZE releases the risks it froze
				releaseRisksOfFrozenActuality(existingNode, model, collaborationName, knowledgeName);
				// the risks generating an actuality becoming ACTIVE freeze
				freezeRisksOfActiveActuality(existingNode, model, collaborationName, knowledgeName);
				// a risk reaching a probability of 1 activates its frozen
				// actualities
				activateActualitiesOfCertainRisk(existingNode, model, collaborationName, knowledgeName);
				// a receipt becoming ACTIVE adds its quantities to its stocks
				addDeliveryToItsStock(existingNode, model, collaborationName, knowledgeName);
			}

			// Each cascade above issues its own updateNode calls, which re-enter this method and
			// may cascade further; e.g. a risk whose probability rises to 1 activates its frozen
			// actuality, and that actuality's update then sends the just-written ACTIVE risk back
			// to FREEZE.
			res.setId(String.valueOf(model.getId()));

			// Writing a node labelled 'concept' resets the cached effective domain of the space to
			// null.
			if (parameters.getLabel() != null && parameters.getLabel().contains("concept")) {
				EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeName, null);
			}

			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Stamps the creation date of an objective when it goes from FREEZE to
	 * ACTIVE.
	 */
	private void stampActivationDateOfObjective(GJaxbNode existingNode, GJaxbNode model, String collaborationName, String knowledgeName) {
		// Only the change from FREEZE without ACTIVE to ACTIVE qualifies; e.g. stored [FREEZE]
		// with incoming [ACTIVE] stamps, stored [ACTIVE] does not, and a node with no stored
		// version never does.
		if (existingNode == null
				|| !(existingNode.getStatus().contains(GJaxbStatusType.FREEZE)
						&& !existingNode.getStatus().contains(GJaxbStatusType.ACTIVE)
						&& model.getStatus().contains(GJaxbStatusType.ACTIVE))) {
			return;
		}
		// Failures are logged and the update goes on without the stamp.
		try {
			if (model.getType() != null
					&& EffectiveMetaModelPluginManager.getInstance()
							.inherit(model, GenericModelHelper.collab("Objective"))) {
				// Stamps the incoming model, so the value reaches the graph with the node write
				// that follows.
				GenericModelHelper.findProperty("Created at", model.getProperty(), true)
						.setValue(LocalDateTimeHelper.isoString(UseCaseClock.localDateTime(collaborationName, knowledgeName)));
			}
		} catch (Exception e) {
			LOG.warn("Impossible to stamp the activation date of objective {}: {}", model.getId(), e.getMessage());
		}
	}

	/**
	 * An ACTIVE risk stays FREEZE as long as one of the actualities it creates
	 * is ACTIVE.
	 */
	private void keepRiskFrozenWhileItsActualityIsActive(GJaxbNode model, String collaborationName, String knowledgeName) {
		// Only an incoming ACTIVE node can need holding back; this check does not depend on the
		// stored version.
		if (!model.getStatus().contains(GJaxbStatusType.ACTIVE)) {
			return;
		}
		try {
			// Applies to nodes whose type inherits from Potentiality; a node without a type is
			// left alone.
			if (model.getType() == null || !EffectiveMetaModelPluginManager.getInstance()
					.inherit(model, GenericModelHelper.collab("Potentiality"))) {
				return;
			}
			// The lookup reads the graph before this update is written, so it sees the actualities
			// as currently stored.
			GJaxbNode actuality = activeGeneratedActuality(model, collaborationName, knowledgeName);
			if (actuality != null) {
				// The model is changed, not the graph, so the write that follows stores FREEZE in
				// place of the requested ACTIVE, and later cascades in the same update see the
				// model as FREEZE.
				model.getStatus().remove(GJaxbStatusType.ACTIVE);
				if (!model.getStatus().contains(GJaxbStatusType.FREEZE)) {
					model.getStatus().add(GJaxbStatusType.FREEZE);
				}
				LOG.info("Risk '{}' stays FREEZE: its actuality '{}' is ACTIVE",
						GenericModelHelper.getName(model), GenericModelHelper.getName(actuality));
			}
		} catch (Exception e) {
			LOG.warn("Impossible to check the actuality of risk {}: {}", model.getId(), e.getMessage());
		}
	}

	/** The first active actuality generated by a risk, if any. */
	private GJaxbNode activeGeneratedActuality(GJaxbNode risk, String collaborationName, String knowledgeName) throws Exception {
		// Matches nodes carrying the ACTIVE label reached through a Creates edge from the risk,
		// then keeps the first whose type inherits from Actuality; the query goes through query,
		// so an activated cache can answer it.
		for (GJaxbGenericModel found : query(
				"match (r { modelNodeId: \""
						+ Neo4JId.createIdUsingCollaboration(risk.getId(), collaborationName, knowledgeName)
						+ "\" })-[:" + Neo4JReqConstant.collab("Creates") + "]->(a:ACTIVE) return distinct a;",
				collaborationName, knowledgeName)) {
			for (GJaxbNode node : found.getNode()) {
				// A node with no type is skipped, since inherit is only asked for typed nodes.
				if (node.getType() != null && EffectiveMetaModelPluginManager.getInstance()
						.inherit(node, GenericModelHelper.collab("Actuality"))) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * When an actuality goes from ACTIVE back to FREEZE, the frozen risks that
	 * create it go back to ACTIVE once none of their actualities is active
	 * anymore.
	 */
	private void releaseRisksOfFrozenActuality(GJaxbNode existingNode, GJaxbNode model, String collaborationName, String knowledgeName) {
		// Fires only on a change from ACTIVE to FREEZE against the stored node; e.g. stored
		// [ACTIVE] with incoming [FREEZE] passes, incoming [] or a node with no stored version
		// does not.
		if (existingNode == null || !existingNode.getStatus().contains(GJaxbStatusType.ACTIVE)
				|| model.getStatus().contains(GJaxbStatusType.ACTIVE)
				|| !model.getStatus().contains(GJaxbStatusType.FREEZE)) {
			return;
		}
		try {
			if (model.getType() == null || !EffectiveMetaModelPluginManager.getInstance()
					.inherit(model, GenericModelHelper.collab("Actuality"))) {
				return;
			}
			for (GJaxbGenericModel found : query(
					"match (a { modelNodeId: \""
							+ Neo4JId.createIdUsingCollaboration(model.getId(), collaborationName, knowledgeName)
							+ "\" })<-[:" + Neo4JReqConstant.collab("Creates") + "]-(r:FREEZE) return distinct r;",
					collaborationName, knowledgeName)) {
				for (GJaxbNode risk : found.getNode()) {
					// A frozen risk is released only when none of its actualities is still ACTIVE;
					// this actuality was already written as FREEZE, so it no longer counts in that
					// check.
					if (risk.getType() != null && !risk.getStatus().contains(GJaxbStatusType.ACTIVE)
							&& EffectiveMetaModelPluginManager.getInstance()
									.inherit(risk, GenericModelHelper.collab("Potentiality"))
							&& activeGeneratedActuality(risk, collaborationName, knowledgeName) == null) {
						risk.getStatus().remove(GJaxbStatusType.FREEZE);
						risk.getStatus().add(GJaxbStatusType.ACTIVE);
						GJaxbUpdateNode update = new GJaxbUpdateNode();
						update.setNode(risk);
						update.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
						update.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
						update.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
						update.setNotification(new GJaxbNotification());
						update.getNotification().setActivateNotification(true);
						update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
						// Treatments are off for the risk update, so its interceptors and
						// similar-concept publishing do not run, while its own status cascades
						// still do, since those do not depend on the treatment flag.
						update.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
						// With createIfNotExist unset, the call updates the stored risk and never
						// creates one.
						updateNode(update);
						LOG.info("Risk '{}' is ACTIVE again: its actuality '{}' went back to FREEZE",
								GenericModelHelper.getName(risk), GenericModelHelper.getName(model));
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Impossible to bring back the risks of actuality {}: {}", model.getId(), e.getMessage());
		}
	}

	/**
	 * The mirror of the release of the risks: an actuality that becomes ACTIVE
	 * sends the ACTIVE risks that create it to FREEZE.
	 */
	private void freezeRisksOfActiveActuality(GJaxbNode existingNode, GJaxbNode model, String collaborationName, String knowledgeName) {
		// Fires when the node is ACTIVE and was not before, including when no stored version was
		// found.
		if (!model.getStatus().contains(GJaxbStatusType.ACTIVE)
				|| (existingNode != null && existingNode.getStatus().contains(GJaxbStatusType.ACTIVE))) {
			return;
		}
		try {
			if (model.getType() == null || !EffectiveMetaModelPluginManager.getInstance()
					.inherit(model, GenericModelHelper.collab("Actuality"))) {
				return;
			}
			// Only risks carrying the ACTIVE label are queried; each is written as FREEZE through
			// its own updateNode call with treatments off.
			for (GJaxbGenericModel found : query(
					"match (a { modelNodeId: \""
							+ Neo4JId.createIdUsingCollaboration(model.getId(), collaborationName, knowledgeName)
							+ "\" })<-[:" + Neo4JReqConstant.collab("Creates") + "]-(r:ACTIVE) return distinct r;",
					collaborationName, knowledgeName)) {
				for (GJaxbNode risk : found.getNode()) {
					if (risk.getType() != null && EffectiveMetaModelPluginManager.getInstance()
							.inherit(risk, GenericModelHelper.collab("Potentiality"))) {
						risk.getStatus().remove(GJaxbStatusType.ACTIVE);
						risk.getStatus().add(GJaxbStatusType.FREEZE);
						GJaxbUpdateNode update = new GJaxbUpdateNode();
						update.setNode(risk);
						update.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
						update.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
						update.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
						update.setNotification(new GJaxbNotification());
						update.getNotification().setActivateNotification(true);
						update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
						update.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
						updateNode(update);
						LOG.info("Risk '{}' goes to FREEZE: its actuality '{}' is ACTIVE",
								GenericModelHelper.getName(risk), GenericModelHelper.getName(model));
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Impossible to freeze the risks of actuality {}: {}", model.getId(), e.getMessage());
		}
	}

	/**
	 * An ACTIVE risk whose probability reaches 1 activates the frozen
	 * actualities it creates; an actuality without a shape on the map takes
	 * the geolocation of its risk.
	 */
	private void activateActualitiesOfCertainRisk(GJaxbNode existingNode, GJaxbNode model, String collaborationName, String knowledgeName) {
		// Fires only on crossing probability 1 while ACTIVE: the incoming value is at least 1 and
		// the stored one was below; e.g. 0.8 to 1.0 fires, 1.0 to 1.2 does not, and a missing
		// probability counts as 0.
		if (!model.getStatus().contains(GJaxbStatusType.ACTIVE) || probabilityOf(model) < 1.0
				|| (existingNode != null && probabilityOf(existingNode) >= 1.0)) {
			return;
		}
		try {
			if (model.getType() == null || !EffectiveMetaModelPluginManager.getInstance()
					.inherit(model, GenericModelHelper.collab("Potentiality"))) {
				return;
			}
			for (GJaxbGenericModel found : query(
					"match (r { modelNodeId: \""
							+ Neo4JId.createIdUsingCollaboration(model.getId(), collaborationName, knowledgeName)
							+ "\" })-[:" + Neo4JReqConstant.collab("Creates") + "]->(a:FREEZE) return distinct a;",
					collaborationName, knowledgeName)) {
				for (GJaxbNode actuality : found.getNode()) {
					if (actuality.getType() != null && !actuality.getStatus().contains(GJaxbStatusType.ACTIVE)
							&& EffectiveMetaModelPluginManager.getInstance()
									.inherit(actuality, GenericModelHelper.collab("Actuality"))) {
						actuality.getStatus().remove(GJaxbStatusType.FREEZE);
						actuality.getStatus().add(GJaxbStatusType.ACTIVE);
						// The risk's geolocation is cloned onto the actuality only when the
						// actuality has none, or none of its views holds a point, circle, polygons
						// or lines, so a shape already drawn is never replaced.
						if (model.isSetGeolocation() && (!actuality.isSetGeolocation()
								|| actuality.getGeolocation().getItemView().stream().noneMatch(v -> v.isSetPoint()
										|| v.isSetCircle() || v.isSetMultiPolygons() || v.isSetMultiLines()))) {
							actuality.setGeolocation(GenericModelHelper
									.clone(model.getGeolocation(), GJaxbNode.Geolocation.class));
						}
						GJaxbUpdateNode update = new GJaxbUpdateNode();
						update.setNode(actuality);
						update.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
						update.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
						update.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
						update.setNotification(new GJaxbNotification());
						update.getNotification().setActivateNotification(true);
						update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
						// Unlike the release and freeze cascades, the activated actuality runs its
						// treatments, so its interceptors react to its activation.
						update.getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
						updateNode(update);
						LOG.info("Actuality '{}' is ACTIVE: its risk '{}' reached 100 %",
								GenericModelHelper.getName(actuality), GenericModelHelper.getName(model));
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("Impossible to activate the actualities of risk {}: {}", model.getId(), e.getMessage());
		}
	}

	/**
	 * When a receipt becomes ACTIVE, adds the quantities it produces to the
	 * corresponding stocks. The quantities are read from its 'produces'
	 * attribute or, when it gives none, from the nodes linked to it by a Near
	 * edge.
	 */
	private void addDeliveryToItsStock(GJaxbNode existingNode, GJaxbNode model, String collaborationName, String knowledgeName) {
		// Fires when a typed node turns ACTIVE; existingNode is null from addNode, so a receipt
		// created ACTIVE counts once, and an update that keeps it ACTIVE adds nothing again.
		if (!model.getStatus().contains(GJaxbStatusType.ACTIVE)
				|| (existingNode != null && existingNode.getStatus().contains(GJaxbStatusType.ACTIVE))
				|| model.getType() == null) {
			return;
		}
		try {
			// Compares against RECEIPT by inheritance, so subtypes of the receipt type count too.
			if (!EffectiveMetaModelPluginManager.getInstance().inherit(model, RECEIPT)) {
				return;
			}
			// An empty map, from a missing or unreadable 'produces', sends the lookup to the nodes
			// near the receipt.
			Map<String, Double> added = producedIntoStocks(model);
			if (added.isEmpty()) {
				// read the quantities from the nodes near the receipt
				String id = Neo4JId.createIdUsingCollaboration(model.getId(), collaborationName, knowledgeName);
				// Near edges point from the reference nodes to the receipt; quantities of several
				// references add up per stock, e.g. two references giving 3 and 2 into stock S add
				// 5 to S.
				for (GJaxbGenericModel found : query(
						"match (r)-[:" + Neo4JReqConstant.core("Near") + "]->(d { modelNodeId: \"" + id
								+ "\" }) return distinct r;",
						collaborationName, knowledgeName)) {
					for (GJaxbNode reference : found.getNode()) {
						producedIntoStocks(reference).forEach((stockId, quantity) -> added.merge(stockId, quantity, Double::sum));
					}
				}
			}
			// Still empty after both sources: logged, and no stock is touched.
			if (added.isEmpty()) {
				LOG.info("[STOCK] Receipt '{}' is ACTIVE but produces nothing into a stock: no stock changed",
						GenericModelHelper.getName(model));
				return;
			}
			for (Map.Entry<String, Double> row : added.entrySet()) {
				double quantity = row.getValue();
				// Zero or negative quantities are skipped, so a receipt can only raise a stock
				// level.
				if (quantity <= 0) {
					continue;
				}
				// The stock id is passed through the Neo4JId helper before the lock and the lookup
				// use it.
				String stockId = Neo4JId.cleanId(row.getKey());
				// the stock is read and written under the same lock to not lose
				// one addition among those of the other receipts of the stock
				ReentrantLock lock = StockLevels.lock(stockId, collaborationName, knowledgeName);
				lock.lock();
				try {
					// The stock is read again under the lock, so the level added to is the latest
					// one written.
					GJaxbNode stock = getNodeByModelId(stockId, collaborationName, knowledgeName);
					if (stock == null || !StockLevels.isStock(stock)) {
						LOG.warn("[STOCK] Receipt '{}' produces into '{}', which is not a stock",
								GenericModelHelper.getName(model), stockId);
						continue;
					}
					double level = StockLevels.level(stock);
					// A NaN level counts as 0: e.g. a NaN level plus 4 gives 4, a level of 10 plus
					// 4 gives 14.
					double newLevel = (Double.isNaN(level) ? 0.0 : level) + quantity;
					StockLevels.setLevel(stock, newLevel);
					GJaxbUpdateNode update = new GJaxbUpdateNode();
					update.setNode(stock);
					update.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					update.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
					update.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
					update.setNotification(new GJaxbNotification());
					update.getNotification().setActivateNotification(true);
					// The stock write goes through updateNode with treatments unset, so it gets
					// its own fingerprint check, update event and cascades, all inside the lock.
					updateNode(update);
					LOG.info("[STOCK] Receipt '{}' adds {} to '{}': {}",
							GenericModelHelper.getName(model), StockLevels.format(quantity),
							GenericModelHelper.getName(stock), StockLevels.format(newLevel));
				} finally {
					lock.unlock();
				}
			}
		} catch (Exception e) {
			LOG.warn("[STOCK] Receipt {} not added to its stock: {}", model.getId(), e.getMessage(), e);
		}
	}

	/**
	 * Keeps on the incoming node the positions the existing node has on its
	 * diagrams, where the incoming node has no view for the diagram or a view
	 * at (0,0).
	 */
	static void keepDiagramPositions(GJaxbNode existing, GJaxbNode incoming) {
		// Nothing to keep when the stored node has no diagram views.
		if (existing.getModeling() == null || existing.getModeling().getItemView().isEmpty()) {
			return;
		}
		try {
			// Known views without a package, without a position, or with x and y both at or below
			// 0 are not kept; e.g. (0,0) and (-5,0) are skipped while (-5,3) is kept.
			for (GJaxbNode.Modeling.ItemView known : existing.getModeling().getItemView()) {
				if (known.getPackageName() == null || known.getPosition() == null
						|| (known.getPosition().getX() <= 0.0
								&& known.getPosition().getY() <= 0.0)) {
					continue;
				}
				if (incoming.getModeling() == null) {
					incoming.setModeling(new GJaxbNode.Modeling());
				}
				// Incoming views are matched by package name, taking the first match.
				GJaxbNode.Modeling.ItemView view = incoming.getModeling().getItemView().stream()
						.filter(v -> known.getPackageName().equals(v.getPackageName())).findFirst().orElse(null);
				// An incoming view with a position other than exactly (0,0) wins over the stored
				// one; only a missing view, a missing position or (0,0) takes the known value.
				if (view == null) {
					// the received model does not mention this diagram at all
					incoming.getModeling().getItemView().add(GenericModelHelper.clone(known,
							GJaxbNode.Modeling.ItemView.class));
				} else if (view.getPosition() == null
						|| (view.getPosition().getX() == 0.0 && view.getPosition().getY() == 0.0)) {
					// no position or (0,0): take the known one
					view.setPosition(GenericModelHelper.clone(known.getPosition(),
							GJaxbPosition.class));
				}
			}
		} catch (Exception e) {
			LOG.warn("place on the diagrams of {} not kept: {}", GenericModelHelper.getName(incoming), e.getMessage());
		}
	}

	/** The (stock, quantity) pairs carried by the 'produces' attribute. */
	private static Map<String, Double> producedIntoStocks(GJaxbNode node) {
		// Keeps the insertion order of the stocks, which is the order addDeliveryToItsStock then
		// updates them in.
		Map<String, Double> quantities = new LinkedHashMap<>();
		GJaxbProperty produces = GenericModelHelper.findProperty("produces", node.getProperty());
		// Only a value starting with '{' is parsed; anything else yields an empty map.
		if (produces == null || produces.getValue() == null || !produces.getValue().trim().startsWith("{")) {
			return quantities;
		}
		try {
			// Expected shape: an object with a 'resource' array whose rows hold
			// fromStock.stock.stockId and fromStock.quantity, where the quantity gives 'precise'
			// either directly or under 'theoricValue'.
			JSONArray rows = new JSONObject(produces.getValue()).optJSONArray("resource");
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject fromStock = rows.getJSONObject(i).optJSONObject("fromStock");
				JSONObject stock = fromStock == null ? null : fromStock.optJSONObject("stock");
				// Rows without a stock id are skipped; their quantity is lost.
				String stockId = stock == null ? null : stock.optString("stockId", null);
				if (stockId == null || stockId.isBlank()) {
					continue;
				}
				JSONObject quantity = fromStock.optJSONObject("quantity");
				if (quantity != null && quantity.has("theoricValue")) {
					quantity = quantity.optJSONObject("theoricValue");
				}
				double precise = quantity == null ? 0.0 : quantity.optDouble("precise", 0.0);
				// Rows for the same stock add up, and a missing or NaN 'precise' counts as 0; e.g.
				// rows S:2, S:NaN and T:1 give S=2 and T=1.
				quantities.merge(stockId, Double.isNaN(precise) ? 0.0 : precise, Double::sum);
			}
		} catch (Exception e) {
			LOG.warn("[STOCK] 'produces' of '{}' not read: {}", GenericModelHelper.getName(node), e.getMessage());
		}
		return quantities;
	}

	/** The 'probability' of a risk, 0 when none is set. */
	private static double probabilityOf(GJaxbNode risk) {
		GJaxbProperty probability = GenericModelHelper.findProperty("probability", risk.getProperty());
		// A missing, null or blank probability counts as 0.
		if (probability == null || probability.getValue() == null || probability.getValue().isBlank()) {
			return 0.0;
		}
		String value = probability.getValue().trim();
		try {
			// Accepts a plain number or a JSON object; e.g. '0.7' gives 0.7,
			// {"theoricValue":{"precise":1}} gives 1, and any unparsable value gives 0.
			if (!value.startsWith("{")) {
				return Double.parseDouble(value);
			}
			JSONObject json = new JSONObject(value);
			if (json.has("theoricValue")) {
				json = json.getJSONObject("theoricValue");
			}
			return json.optDouble("precise", 0.0);
		} catch (Exception e) {
			return 0.0;
		}
	}

	private boolean existNode(GJaxbNode model, String collaborationName, String knowledgeName) throws Exception {
		return existNode(model, collaborationName, knowledgeName, null);
	}

	/**
	 * Existence is checked with the caller's session, bypassing the per-thread memo that findNode
	 * uses.
	 */
	private boolean existNode(GJaxbNode model, String collaborationName, String knowledgeName, Session session) throws Exception {
		Node foundNode = CoreGovDriverConnectorUtil.findNode(driver, session, model.getId(), collaborationName, knowledgeName);
		return foundNode != null;
	}

	private boolean existEdge(GJaxbEdge model, String collaborationName, String knowledgeName) throws Exception {
		return existEdge(model, collaborationName, knowledgeName, null);
	}

	private boolean existEdge(GJaxbEdge model, String collaborationName, String knowledgeName, Session session) throws Exception {
		// Relationship existence, checked by edge id within the space with the caller's session.
		Relationship foundRelation = CoreGovDriverConnectorUtil.findRelationship(driver, session, model.getId(), collaborationName, knowledgeName);
		return foundRelation != null;
	}

	private void tryToValidInstance(GJaxbNode model, String collaborationName, String knowledgeSpaceName) throws Exception {

		// Clears NOT_VALIDATED when some row of the 'infer by' table carries a non-empty
		// 'Validated by' table; for an Actuality or a Potentiality it then republishes, on a
		// separate thread, the objectives that treat, prevent or enable the node, after copying
		// this node's 'infer by' onto them.
		GJaxbProperty inferByProp = GenericModelHelper.findProperty("infer by", model.getProperty());
		if (inferByProp != null && inferByProp.getValue() != null && !inferByProp.getValue().isBlank()) {
			List<List<GJaxbProperty>> inferByValueTable = GenericModelHelper.convertJSONArrayToTable(new JSONArray(inferByProp.getValue()));
			for (List<GJaxbProperty> inferByRow : inferByValueTable) {
				GJaxbProperty validatedByProp = GenericModelHelper.findProperty("Validated by", inferByRow);
				if (validatedByProp != null) {
					List<List<GJaxbProperty>> validateByValueTable = GenericModelHelper.convertJSONArrayToTable(new JSONArray(validatedByProp.getValue()));
					// The status is removed only once; later rows find it gone and do nothing.
					if (validateByValueTable.size() > 0 && model.getStatus().contains(GJaxbStatusType.NOT_VALIDATED)) {
						model.getStatus().removeIf(s -> GJaxbStatusType.NOT_VALIDATED == s);
						// Actuality is tested by exact type, Potentiality by inheritance; a null
						// type here throws and fails the whole update.
						if (model.getType().equals(GenericModelHelper.collab("Actuality"))
								|| EffectiveMetaModelPluginManager.getInstance().inherit(model, GenericModelHelper.collab("Potentiality"))) {
							// A new single-thread executor per validation runs the republish;
							// shutting it down right after submitting lets the task finish while
							// the request continues.
							ExecutorService executor = Executors.newSingleThreadExecutor();
							executor.execute(new Runnable() {

								@Override
								public void run() {
									try {
										// get all concerned objectives
										List<GJaxbGenericModel> models = query(
												"match (o:" + Neo4JReqConstant.collab("Objective") + ")-[:"
														+ Neo4JReqConstant.collab("Treats") + "|" + Neo4JReqConstant.collab("Prevents") + "|"
														+ Neo4JReqConstant.collab("Enables") + "]->(ap { modelNodeId: \""
														+ Neo4JId.createIdUsingCollaboration(model.getId(), collaborationName, knowledgeSpaceName)
														+ "\" }) return distinct o;",
												collaborationName, knowledgeSpaceName);

										for (GJaxbGenericModel modelO : models) {
											for (GJaxbNode nodeO : modelO.getNode()) {
												// The property is created on each objective when
												// absent and overwritten otherwise.
												GenericModelHelper.findProperty("infer by", nodeO.getProperty(), true).setValue(inferByProp.getValue());
											}
											GJaxbPublishSyncModel reqPub = new GJaxbPublishSyncModel();
											reqPub.setGenericModel(modelO);
											reqPub.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
											reqPub.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
											reqPub.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
											reqPub.setPublishOptions(new GJaxbPublishOptions());
											reqPub.getPublishOptions().setNotification(new GJaxbNotification());
											reqPub.getPublishOptions().getNotification().setActivateNotification(true);
											reqPub.getPublishOptions().setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
											reqPub.getPublishOptions().getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
											// Each objective model is published as one complete
											// transaction with notification and treatments on, so
											// its own interceptors run.
											reqPub.getPublishOptions().setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
											modelsGov.publishSyncModel(reqPub);
										}

									} catch (Exception e) {
										// A failure ends only the background thread; the request
										// has already moved on and never sees it.
										throw new RuntimeException(e);
									}
								}
							});
							executor.shutdown();
						}
					}
				}
			}
		}
	}

	private void validStatus(GJaxbNode model) throws Exception {
		boolean isActive = false;
		boolean isFreeze = false;
		// e.g. [ACTIVE, FREEZE] throws, while [ACTIVE], [FREEZE] or [] passes.
		for (GJaxbStatusType t : model.getStatus()) {
			if (GJaxbStatusType.ACTIVE.equals(t)) {
				isActive = true;
			}
			if (GJaxbStatusType.FREEZE.equals(t)) {
				isFreeze = true;
			}
		}
		if (isActive && isFreeze) {
			throw new Exception("Status cannot be active and freeze in the same time: " + GenericModelHelper.getName(model));
		}
	}

	@Override
	public GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws FaultMessage {
		LOG.trace("Executing operation getNode");
		GJaxbGetNodeResponse res = new GJaxbGetNodeResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			// Goes through findNode, so inside a request that installed a node memo the read may
			// be served from it.
			Node foundNode = findNode(parameters.getId(), collaborationName, knowledgeName);
			if (foundNode != null) {
				GJaxbNode model = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(foundNode, collaborationName, knowledgeName);
				// strip the collaboration suffix from the id
				if (model.getId().indexOf("_c__") >= 0) {
					model.setId(model.getId().substring(0, model.getId().indexOf("_c__")));
				}
				res.setNode(model);
			}
			// A missing node gives a response without a node rather than a fault.
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public synchronized GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws FaultMessage {
		// synchronized on this instance, like removeEdge, so removals entering through these two
		// methods run one at a time; the WithSession variants are not covered by it.
		return removeNodeWithSession(parameters, null);
	}

	/**
	 * Removes a node with a session that is opened and closed by the caller.
	 */
	public GJaxbRemoveNodeResponse removeNodeWithSession(GJaxbRemoveNode parameters, Session session) throws FaultMessage {
		GJaxbRemoveNodeResponse res = new GJaxbRemoveNodeResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			// run the treatment before delete on the node still in the graph
			if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isSetActivatePreAndPostTreatment()
					&& parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment() && parameters.isSetId()) {
				// The before-delete interceptors receive the node as stored, read through getNode,
				// only when an id is set.
				GJaxbGetNode reqGet = new GJaxbGetNode();
				reqGet.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				reqGet.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				reqGet.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
				reqGet.setId(parameters.getId());
				GJaxbGetNodeResponse respGet = getNode(reqGet);
				GJaxbNode deletedNode = respGet.getNode();
				if (deletedNode != null) {
					postTreatmentBeforeDeleteNode(deletedNode, collaborationName, knowledgeName);
				}
			}

			// a node leaves with its relationships: collect them before they are
			// cut off, to stop carrying them as broken edges
			List<Map.Entry<String, String>> incidentEdgeIdsAndNeighborIds = findIncidentEdgeIdsAndNeighborIds(parameters.getId(), collaborationName,
					knowledgeName, session);

			LOG.trace("[GOVERNANCE] delete node: {}", parameters.getId());
			// Returns the removed node or null; the relationships of the node are already listed
			// above, since they are no longer reachable once it is gone.
			GJaxbNode deletedNode = CoreGovDriverConnectorUtil.deleteNode(driver, session, parameters.getId(), collaborationName, knowledgeName);
			// When nothing was deleted, the rest is skipped: no counter bump, no broken-edge
			// cleanup, no event and no after-delete treatment.
			if (deletedNode != null) {
				invalidateQueriesCacheAfterWrite();

				// remove the broken edges the neighbors carry towards the
				// deleted node
				for (Map.Entry<String, String> edgeIdAndNeighborId : incidentEdgeIdsAndNeighborIds) {
					// Only the neighbors are cleaned; the broken edges held by the deleted node
					// left with it.
					removeBrokenEdgeOnNode(edgeIdAndNeighborId.getKey(), edgeIdAndNeighborId.getValue(), collaborationName, knowledgeName, session);
				}
				LOG.trace("[GOVERNANCE] delete node '{}': notification activate", parameters.getId());
				// the occurrence date is carried by the deleted node
				if (parameters.getOccurrenceDate() != null) {
					// The occurrence date is set on the removed node so that the remove event
					// carries it.
					GenericModelHelper.findProperty("Occurred at", deletedNode.getProperty(), true)
							.setValue(parameters.getOccurrenceDate().toXMLFormat());
				}
				// send notification
				notifyOnRemoveNode(deletedNode, collaborationName, knowledgeName, null, parameters.getLabel(), parameters.getNotification());

				if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isSetActivatePreAndPostTreatment()
						&& parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
					postTreatmentAfterDeleteNode(deletedNode, collaborationName, knowledgeName);
				}
			}

			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Public but not marked as an override, unlike the other operations.
	 */
	public GJaxbAddEdgeResponse addEdge(GJaxbAddEdge parameters) throws FaultMessage {
		return addEdgeWithSession(parameters, null);
	}

	private GJaxbAddEdgeResponse addEdgeWithSession(GJaxbAddEdge parameters, Session session) throws FaultMessage {
		// Creates the edge only when absent; in both cases the broken-edge copies on the two
		// endpoints are then synchronized.
		GJaxbAddEdgeResponse res = new GJaxbAddEdgeResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			GJaxbEdge model = parameters.getEdge();
			if (model == null) {
				throw new Exception("edge cannot be null !!!");
			}
			// Checked with the caller's session; an existing edge is neither rewritten nor
			// announced here.
			if (!existEdge(model, collaborationName, knowledgeName, session)) {
				// One endpoint may be missing, but not both.
				if (parameters.getSourceNodeId() == null && parameters.getTargetNodeId() == null) {
					throw new FaultMessage("Source and target node cannot be null at the same time!!! for edge: " + parameters.getEdge().getId(), null);
				}
				if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
					preTreatmentBeforeAddEdge(model, collaborationName, knowledgeName);
				}

				// The relationship is created first, then filled with the model's properties by a
				// second call; the model's type must be set, as its toString is called.
				CoreGovDriverConnectorUtil.createEdge(driver, session, model.getId(), model.getType().toString(), parameters.getSourceNodeId(),
						parameters.getTargetNodeId(), collaborationName, knowledgeName);
				invalidateQueriesCacheAfterWrite();
				// relation is updated with the properties from the model
				Relationship relation = CoreGovDriverConnectorUtil.updateNeo4JEdgeFromGJaxbEdge(driver, session, model, parameters.getSourceNodeId(),
						parameters.getTargetNodeId(), collaborationName, knowledgeName);
				LOG.info("[DEDUCTION-PUBLISH] create edge id={}, type={}, source={}, target={}, created={}", model.getId(), model.getType(),
						parameters.getSourceNodeId(), parameters.getTargetNodeId(), relation != null);
				// A relationship that cannot be found after creation ends with an empty-id
				// response, not a fault, and skips the event, treatments and broken-edge sync;
				// updateEdgeWithSession throws in that case instead.
				if (relation == null) {
					LOG.warn("Unable to create edge '{}' between nodes '{}' and '{}': relationship not created", model.getId(),
							parameters.getSourceNodeId(), parameters.getTargetNodeId());
					return res;
				}
				invalidateQueriesCacheAfterWrite();

				res.setId(String.valueOf(model.getId()));

				// send notification on add edge topic
				notifyOnAddEdge(model, collaborationName, knowledgeName, null, new ArrayList<String>(), parameters.getNotification());
				// post treatment
				if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
					postTreatmentAfterAddEdge(model, collaborationName, knowledgeName);
				}
			}
			// add or update the broken edge on the source and the target node,
			// just like updateEdge does
			syncBrokenEdgesCacheForEdge(model, parameters.getSourceNodeId(), parameters.getTargetNodeId(), collaborationName, knowledgeName, session);

			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Writes the edge as a broken edge onto both endpoints, and does nothing unless both ids are
	 * given. It installs a node memo only when the thread has none and removes only the one it
	 * installed, so a call nested in a request shares that request's memo.
	 */
	private void syncBrokenEdgesCacheForEdge(GJaxbEdge model, String sourceNodeId, String targetNodeId, String collaborationName,
			String knowledgeName, Session session) throws Exception {
		if (sourceNodeId == null || targetNodeId == null) {
			return;
		}
		// Ownership is decided before the work so that an exception still removes the memo this
		// call created, in the finally block.
		boolean ownsNodeReads = NODE_READS.get() == null;
		if (ownsNodeReads) {
			NODE_READS.set(new NodeReads());
		}
		try {
			addOrUpdateBrokenEdgeOnNode(model, sourceNodeId, targetNodeId, sourceNodeId, collaborationName, knowledgeName, session);
			addOrUpdateBrokenEdgeOnNode(model, sourceNodeId, targetNodeId, targetNodeId, collaborationName, knowledgeName, session);
		} finally {
			if (ownsNodeReads) {
				NODE_READS.remove();
			}
		}
	}

	@Override
	public GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws FaultMessage {
		return updateEdgeWithSession(parameters, null);
	}

	/**
	 * Updates or creates an edge with a session that is opened and closed by the
	 * caller.
	 */
	public GJaxbUpdateEdgeResponse updateEdgeWithSession(GJaxbUpdateEdge parameters, Session session) throws FaultMessage {
		// Chooses between delegating to the add path and updating; an edge already in sync with
		// the graph skips the write and the event but still has its broken-edge copies
		// synchronized.
		GJaxbUpdateEdgeResponse res = new GJaxbUpdateEdgeResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			GJaxbEdge model = parameters.getEdge();
			if (model == null) {
				throw new Exception("edge cannot be null !!!");
			}
			// A missing edge with creation off falls through to the update branch, which throws
			// when no relationship is found.
			if (!existEdge(model, collaborationName, knowledgeName, session) && parameters.isCreateIfNotExist()) {
				LOG.trace("Add edge: {}", model.getId());
				GJaxbAddEdge addEdge = new GJaxbAddEdge();
				addEdge.setEdge(model);
				addEdge.setSelectedKnowledgeSpace(parameters.getSelectedKnowledgeSpace());
				addEdge.setSourceNodeId(parameters.getSourceNodeId());
				addEdge.setTargetNodeId(parameters.getTargetNodeId());
				addEdge.setPreAndPostTreatment(parameters.getPreAndPostTreatment());
				addEdge.setNotification(parameters.getNotification());
				this.addEdgeWithSession(addEdge, session);
			} else {
				LOG.trace("Update edge: {}", model.getId());
				// Looks the relationship up by id between the given endpoints, not by id alone.
				Relationship existingRelation = CoreGovDriverConnectorUtil.findRelationshipBetweenNodes(driver, session, model.getId(),
						parameters.getSourceNodeId(), parameters.getTargetNodeId(), collaborationName, knowledgeName);
				// isRelationshipInSync compares only what the edge sets, so an edge carrying fewer
				// properties than stored still counts as in sync and is not rewritten.
				if (existingRelation != null && isRelationshipInSync(existingRelation, model)) {
					// nothing changed in the graph, but the broken edges are
					// still synchronized
					syncBrokenEdgesCacheForEdge(model, parameters.getSourceNodeId(), parameters.getTargetNodeId(), collaborationName, knowledgeName, session);
					if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
						// an unchanged edge still runs the Code2L interceptors
						for (CorePopulateEdgeInterceptor interceptor : this.edgeInterceptors) {
							// For an unchanged edge only the Code2L interceptor runs, and it skips
							// the isConcernedBy check the other treatment loops make.
							if (interceptor instanceof Code2LEdgeModelsPopulateInterceptor) {
								interceptor.actionAfterUpdateEdge(model, collaborationName, knowledgeName);
							}
						}
					}
					res.setId(String.valueOf(model.getId()));
					return res;
				}
				// relation is updated with the properties from the model
				Relationship relation = CoreGovDriverConnectorUtil.updateNeo4JEdgeFromGJaxbEdge(driver, session, model, parameters.getSourceNodeId(),
						parameters.getTargetNodeId(), collaborationName, knowledgeName);
				LOG.info("[DEDUCTION-PUBLISH] update edge id={}, type={}, source={}, target={}, found={}", model.getId(), model.getType(),
						parameters.getSourceNodeId(), parameters.getTargetNodeId(), relation != null);
				if (relation == null) {
					throw new Exception(
							"Unable to update edge '" + model.getId() + "' between nodes '" + parameters.getSourceNodeId() + "' and '" + parameters.getTargetNodeId() + "'");
				}
				invalidateQueriesCacheAfterWrite();

				// Runs after the bump, so the endpoint nodes read for the sync reflect the
				// relationship just written.
				syncBrokenEdgesCacheForEdge(model, parameters.getSourceNodeId(), parameters.getTargetNodeId(), collaborationName, knowledgeName, session);

				// send notification on update edge topic
				notifyOnUpdateEdge(model, collaborationName, knowledgeName, null, new ArrayList<String>(), parameters.getNotification());
				// post treatment
				if (parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
					postTreatmentAfterUpdateEdge(model, collaborationName, knowledgeName);
				}
			}

			res.setId(String.valueOf(model.getId()));
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws FaultMessage {
		GJaxbGetEdgeResponse res = new GJaxbGetEdgeResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			// Opens its own session, independent of any session the caller holds.
			try (Session session = driver.session()) {
				Relationship foundRelation = CoreGovDriverConnectorUtil.findRelationship(driver, session, parameters.getId(), collaborationName, knowledgeName);
				if (foundRelation != null) {
					Node sourceNode = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, foundRelation.startNodeElementId());
					Node targetNode = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, foundRelation.endNodeElementId());
					GJaxbEdge model = Neo4JModelConverterHelper.createGJaxbEdgeFromNeo4JRelationship(foundRelation, sourceNode, targetNode, collaborationName,
							knowledgeName);
					// The edge object is set on the response before its source and target are
					// filled, but as the same object, so the response sees them; the endpoints
					// also appear separately as source and target nodes.
					res.setEdge(model);
					model.setSource(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(sourceNode, collaborationName, knowledgeName));
					res.setSourceNode(new GJaxbGetEdgeResponse.SourceNode());
					res.getSourceNode().setNode(model.getSource());
					model.setTarget(Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(targetNode, collaborationName, knowledgeName));
					res.setTargetNode(new GJaxbGetEdgeResponse.TargetNode());
					res.getTargetNode().setNode(model.getTarget());
				}
			}
			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public synchronized GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws FaultMessage {
		return removeEdgeWithSession(parameters, null);
	}

	/**
	 * Removes an edge with a session that is opened and closed by the caller.
	 */
	public GJaxbRemoveEdgeResponse removeEdgeWithSession(GJaxbRemoveEdge parameters, Session session) throws FaultMessage {
		GJaxbRemoveEdgeResponse res = new GJaxbRemoveEdgeResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			// get endpoints to remove the broken edge on the source and target node
			GJaxbEdge fullEdge = null;
			// The edge is read first, while it still exists, to learn its endpoints; without an id
			// nothing is read and no broken edge is cleaned.
			if (parameters.isSetId()) {
				GJaxbGetEdge reqGet = new GJaxbGetEdge();
				reqGet.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				reqGet.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				reqGet.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeName);
				reqGet.setId(parameters.getId());
				GJaxbGetEdgeResponse respGet = getEdge(reqGet);
				fullEdge = respGet.getEdge();
			}

			// run the treatment before delete on the edge still in the graph
			if (fullEdge != null && parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isSetActivatePreAndPostTreatment()
					&& parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
				postTreatmentBeforeDeleteEdge(fullEdge, collaborationName, knowledgeName);
			}

			// The result of the delete is returned as is, null included.
			GJaxbEdge edge = CoreGovDriverConnectorUtil.deleteRelationship(driver, session, parameters.getId(), collaborationName, knowledgeName);
			// Bumped even when nothing was deleted.
			invalidateQueriesCacheAfterWrite();
			res.setEdge(edge);

			// remove the broken edge from the source and the target node
			if (fullEdge != null) {
				if (fullEdge.getSource() != null) {
					removeBrokenEdgeOnNode(parameters.getId(), fullEdge.getSource().getId(), collaborationName, knowledgeName, session);
				}
				if (fullEdge.getTarget() != null) {
					removeBrokenEdgeOnNode(parameters.getId(), fullEdge.getTarget().getId(), collaborationName, knowledgeName, session);
				}
			}

			// The remove event carries only the edge id.
			GJaxbEdge deletedEdge = new GJaxbEdge();
			deletedEdge.setId(parameters.getId());
			// send notification
			notifyOnRemoveEdge(deletedEdge, collaborationName, knowledgeName, null, new ArrayList<String>(), parameters.getNotification());

			// post treatment
			if (deletedEdge != null && parameters.isSetPreAndPostTreatment() && parameters.getPreAndPostTreatment().isActivatePreAndPostTreatment()) {
				// The after-delete treatment gets the full edge when it was read before the
				// delete, otherwise the id-only edge.
				postTreatmentAfterDeleteEdge(fullEdge != null ? fullEdge : deletedEdge, collaborationName, knowledgeName);
			}

			return res;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
		LOG.trace("Executing operation query");
		GJaxbQueryResponse res = new GJaxbQueryResponse();
		String collaborationName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getCollaborationName()) : null;
		String knowledgeSpaceName = parameters.getSelectedKnowledgeSpace() != null
				? RegExpHelper.toRegexFriendlyName(parameters.getSelectedKnowledgeSpace().getKnowledgeName()) : null;
		try {
			List<GJaxbGenericModel> models = query(parameters.getQuery(), collaborationName, knowledgeSpaceName);
			// Exactly one model gives a Single response; zero or several give Multiple, so an
			// empty result is an empty Multiple.
			if (models.size() == 1) {
				GJaxbGenericModel model = models.get(0);
				res.setSingle(new GJaxbQueryResponse.Single());
				res.getSingle().setGenericModel(model);
			} else {
				res.setMultiple(new GJaxbQueryResponse.Multiple());
				res.getMultiple().getGenericModel().addAll(models);
			}
			return res;
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Runs a Cypher query in the space and converts the result; cache keys join the names and the
	 * query text, e.g. 'col::ks::match (n) return n', with a null name written as 'null'.
	 */
	public List<GJaxbGenericModel> query(String query, String collaborationName, String knowledgeSpaceName) throws Exception {
		String cacheKey = collaborationName + "::" + knowledgeSpaceName + "::" + query;
		if (ACTIVATE_QUERIES_CACHE && QUERIES_CACHE.containsKey(cacheKey)) {
			return QUERIES_CACHE.get(cacheKey);
		}
		// No session is passed; the driver utility is given the driver itself.
		Neo4JResult result = CoreGovDriverConnectorUtil.executeQuery(driver, null, query, collaborationName, knowledgeSpaceName);
		List<GJaxbGenericModel> models = convertNeo4JResultToGenericModels(result, collaborationName, knowledgeSpaceName);
		if (ACTIVATE_QUERIES_CACHE) {
			QUERIES_CACHE.put(cacheKey, models);
		}
		return models;
	}

	/**
	 * Nodes and relationships of all records merge into one default model, deduplicated with
	 * GenericModelHelper.contains, while each path becomes its own model. The default model is
	 * appended last and only when not empty; e.g. two paths plus some plain nodes give three
	 * models, the paths first.
	 */
	private List<GJaxbGenericModel> convertNeo4JResultToGenericModels(Neo4JResult result, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		List<GJaxbGenericModel> models = new ArrayList<GJaxbGenericModel>();
		GJaxbGenericModel defaultModel = new GJaxbGenericModel();

		if (result != null) {
			// Remembers each Neo4j node by element id, so relationship endpoints already seen are
			// not fetched again through the session.
			Map<String, Node> cacheNodes = new HashMap<>();
			try (Session session = driver.session()) {
				LOG.debug("number of neo4j records found: " + result.getRecords().size());
				int cptNode = 0;
				int cptRelation = 0;
				int cptPath = 0;
				for (Neo4JRecord record : result.getRecords()) {
					for (Node node : record.getNodes()) {
						cptNode++;
						cacheNodes.put(node.elementId(), node);
						GJaxbNode jaxbNode = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(node, collaborationName, knowledgeSpaceName);
						if (!GenericModelHelper.contains(jaxbNode, defaultModel.getNode())) {
							defaultModel.getNode().add(jaxbNode);
						}
					}

					for (Relationship relation : record.getRelations()) {
						cptRelation++;
						// Endpoints not among the returned nodes are fetched by element id and
						// added to the default model with the edge.
						Node source = cacheNodes.get(relation.startNodeElementId());
						if (source == null) {
							source = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, relation.startNodeElementId());
							cacheNodes.put(source.elementId(), source);
						}
						Node target = cacheNodes.get(relation.endNodeElementId());
						if (target == null) {
							target = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, relation.endNodeElementId());
							cacheNodes.put(target.elementId(), target);
						}

						GJaxbEdge jaxbEdge = Neo4JModelConverterHelper.createGJaxbEdgeFromNeo4JRelationship(relation, source, target, collaborationName,
								knowledgeSpaceName);
						// Relationships without a model id are dropped, and so are their
						// endpoints.
						if (jaxbEdge.getId() != null && !GenericModelHelper.contains(jaxbEdge, defaultModel.getEdge())) {
							defaultModel.getEdge().add(jaxbEdge);
							if (jaxbEdge.getSource() != null && !GenericModelHelper.contains(jaxbEdge.getSource(), defaultModel.getNode()))
								defaultModel.getNode().add(jaxbEdge.getSource());
							if (jaxbEdge.getTarget() != null && !GenericModelHelper.contains(jaxbEdge.getTarget(), defaultModel.getNode()))
								defaultModel.getNode().add(jaxbEdge.getTarget());
						}
					}

					for (Path path : record.getPaths()) {
						cptPath++;
						// Path models are not deduplicated: nodes shared by consecutive
						// relationships are added again, so a path of two relationships through
						// node b lists b twice.
						GJaxbGenericModel p = new GJaxbGenericModel();
						models.add(p);
						boolean first = true;
						for (Relationship relationP : path.relationships()) {
							Node source = cacheNodes.get(relationP.startNodeElementId());
							if (source == null) {
								source = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, relationP.startNodeElementId());
								cacheNodes.put(source.elementId(), source);
							}
							Node target = cacheNodes.get(relationP.endNodeElementId());
							if (target == null) {
								target = CoreGovDriverConnectorUtil.getNeo4jNodeByID(driver, session, relationP.endNodeElementId());
								cacheNodes.put(target.elementId(), target);
							}
							GJaxbNode sourceNode = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(source, collaborationName, knowledgeSpaceName);
							// Only the source of the first relationship of each path gets the
							// 'firstInPath' property.
							if (first) {
								GJaxbProperty prop = GenericModelHelper.createProperty("firstInPath", String.valueOf(first));
								sourceNode.getProperty().add(prop);
								first = false;
							}
							p.getNode().add(sourceNode);
							GJaxbNode targetNode = Neo4JModelConverterHelper.createGJaxbNodeFromNeo4JNode(target, collaborationName, knowledgeSpaceName);
							p.getNode().add(targetNode);
							GJaxbEdge jaxbEdge = Neo4JModelConverterHelper.createGJaxbEdgeFromNeo4JRelationship(relationP, source, target, collaborationName,
									knowledgeSpaceName);
							p.getEdge().add(jaxbEdge);
						}
					}
				}
				LOG.debug("number of neo4j records node found:     " + cptNode);
				LOG.debug("number of neo4j records relation found: " + cptRelation);
				LOG.debug("number of neo4j records path found:     " + cptPath);
			}

			// A result holding only paths returns just the path models.
			if (defaultModel.getNode().size() > 0 || defaultModel.getEdge().size() > 0) {
				models.add(defaultModel);
			}
		}

		return models;
	}

	/**
	 * Queues the add-node task for a node written elsewhere; with no notification options, no
	 * broker event is sent and only the history entry is written, and only when history is on. A
	 * nameless node produces nothing.
	 */
	public void historizeBulkAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName, List<String> publishLabels) {
		GJaxbProperty nameProp = GenericModelHelper.findProperty("name", node.getProperty());
		if (nameProp == null || nameProp.getValue() == null || nameProp.getValue().toLowerCase().isBlank()) {
			return;
		}

		List<String> labels = new ArrayList<String>();
		if (publishLabels != null) {
			labels.addAll(publishLabels);
		}
		// e.g. labels ['x'] with names 'C' and 'K' become ['x', 'instance', 'C', 'K'], the names
		// passed through toRegexFriendlyName and duplicates dropped.
		if (!labels.contains(DEFAULT_CONCEPT_NODE_LABEL) && !labels.contains(DEFAULT_INSTANCE_NODE_LABEL)) {
			labels.add(DEFAULT_INSTANCE_NODE_LABEL);
		}
		if (collaborationName != null) {
			labels.add(RegExpHelper.toRegexFriendlyName(collaborationName));
		}
		if (knowledgeSpaceName != null) {
			labels.add(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
		}
		notifyOnAddNode(node, collaborationName, knowledgeSpaceName, labels.stream().distinct().collect(Collectors.toList()), null);
	}

	/**
	 * The task builds the event and sends it on four topics only when notification is explicitly
	 * activated and a producer exists, with the options marshalled as JSON in the message context.
	 * History is written independently of the broker send, and any failure is logged as a warning.
	 */
	private void notifyOnAddNode(GJaxbNode res, String collaborationName, String knowledgeSpaceName, List<String> labels,
			GJaxbNotification notifParameters) {
		if (ACTIVATE_NOTIFICATION) {
			notificationExecutorService.execute((new Runnable() {
				@Override
				public void run() {
					try {
						GJaxbAddNodeEvent notif = new GJaxbAddNodeEvent();
						notif.setCollaborationName(collaborationName);
						notif.setKnowledgeSpaceName(knowledgeSpaceName);
						notif.setNode(res);

						// An unset activation flag counts as off, so a request must activate
						// notification explicitly for any event to be sent.
						if (notifParameters != null && notifParameters.isSetActivateNotification() && notifParameters.isActivateNotification()
								&& producer != null) {
							Map<QName, String> context = new HashMap<QName, String>();
							context.put(new QName("http://www.gind.belmerix.fr", "notification_option"),
									JSONJAXBContext.getInstance().marshallAnyElement(notifParameters));
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "addNodeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeAndEventTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "allInterpretationEngineTopic"), context, false);
						}

						// The status list of the node goes into the history entry; labels come
						// from the caller and must not be null when history is on.
						historize(notif, collaborationName, knowledgeSpaceName, res.getStatus(), labels);
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
					}

				}
			}));
		}
	}

	private void notifyOnUpdateNode(GJaxbNode res, String collaborationName, String knowledgeSpaceName, List<String> labels,
			GJaxbNotification notifsParams) {
		if (ACTIVATE_NOTIFICATION) {
			notificationExecutorService.execute((new Runnable() {
				@Override
				public void run() {
					try {
						GJaxbUpdateNodeEvent notif = new GJaxbUpdateNodeEvent();
						notif.setCollaborationName(collaborationName);
						notif.setKnowledgeSpaceName(knowledgeSpaceName);
						notif.setNode(res);

						if (notifsParams != null && notifsParams.isSetActivateNotification() && notifsParams.isActivateNotification()
								&& producer != null) {
							Map<QName, String> context = new HashMap<QName, String>();
							context.put(new QName("http://www.gind.belmerix.fr", "notification_option"),
									JSONJAXBContext.getInstance().marshallAnyElement(notifsParams));
							// The update event also logs how many consumers the update topic
							// reached, read from the returned list.
							List<?> updateNodeConsumers = producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "updateNodeTopic"), context, false);
							LOG.info("Published updateNodeEvent for node '{}' on updateNodeTopic from producer '{}': {} consumer(s)", res.getId(),
									producer.getAddress(), updateNodeConsumers.size());
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeAndEventTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "allInterpretationEngineTopic"), context, false);
						}

						historize(notif, collaborationName, knowledgeSpaceName, res.getStatus(), labels);
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
					}

				}
			}));
		}
	}

	/**
	 * Same pattern as notifyOnAddNode, with the remove event and topic; the node passed is the one
	 * returned by the delete.
	 */
	private void notifyOnRemoveNode(GJaxbNode res, String collaborationName, String knowledgeSpaceName, GJaxbStatusType status, List<String> labels,
			GJaxbNotification notifsParams) {
		if (ACTIVATE_NOTIFICATION) {
			notificationExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						GJaxbRemoveNodeEvent notif = new GJaxbRemoveNodeEvent();
						notif.setCollaborationName(collaborationName);
						notif.setKnowledgeSpaceName(knowledgeSpaceName);
						notif.setNode(res);
						if (notifsParams != null && notifsParams.isSetActivateNotification() && notifsParams.isActivateNotification()
								&& producer != null) {
							Map<QName, String> context = new HashMap<QName, String>();
							context.put(new QName("http://www.gind.belmerix.fr", "notification_option"),
									JSONJAXBContext.getInstance().marshallAnyElement(notifsParams));
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "removeNodeTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeAndEventTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "allInterpretationEngineTopic"), context, false);
						}
						historize(notif, collaborationName, knowledgeSpaceName, res.getStatus(), labels);
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
					}

				}
			});
		}
	}

	/**
	 * Same pattern for edges, on the edge topics; the endpoint ids are copied into the event only
	 * when the edge carries its source or target.
	 */
	private void notifyOnAddEdge(GJaxbEdge res, String collaborationName, String knowledgeSpaceName, GJaxbStatusType status, List<String> labels,
			GJaxbNotification notifsParams) {
		if (ACTIVATE_NOTIFICATION) {
			notificationExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						GJaxbAddEdgeEvent notif = new GJaxbAddEdgeEvent();
						notif.setCollaborationName(collaborationName);
						notif.setKnowledgeSpaceName(knowledgeSpaceName);
						notif.setEdge(res);

						// An edge from addEdge is the request model, so the ids are present only
						// if the request set its endpoints as nodes.
						if (res.isSetSource()) {
							notif.setSourceNodeId(res.getSource().getId());
						}
						if (res.isSetTarget()) {
							notif.setTargetNodeId(res.getTarget().getId());
						}

						if (notifsParams != null && notifsParams.isSetActivateNotification() && notifsParams.isActivateNotification()
								&& producer != null) {
							Map<QName, String> context = new HashMap<QName, String>();
							context.put(new QName("http://www.gind.belmerix.fr", "notification_option"),
									JSONJAXBContext.getInstance().marshallAnyElement(notifsParams));
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "addEdgeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allEdgeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeAndEventTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "allInterpretationEngineTopic"), context, false);
						}

						historize(notif, collaborationName, knowledgeSpaceName, null, labels);
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
					}
				}
			});
		}
	}

	/**
	 * Same pattern as notifyOnAddEdge, with the update event and topic.
	 */
	private void notifyOnUpdateEdge(GJaxbEdge res, String collaborationName, String knowledgeSpaceName, GJaxbStatusType status, List<String> labels,
			GJaxbNotification notifsParams) {

		if (ACTIVATE_NOTIFICATION) {
			notificationExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						GJaxbUpdateEdgeEvent notif = new GJaxbUpdateEdgeEvent();
						notif.setCollaborationName(collaborationName);
						notif.setKnowledgeSpaceName(knowledgeSpaceName);
						notif.setEdge(res);
						if (res.isSetSource()) {
							notif.setSourceNodeId(res.getSource().getId());
						}
						if (res.isSetTarget()) {
							notif.setTargetNodeId(res.getTarget().getId());
						}
						if (notifsParams != null && notifsParams.isSetActivateNotification() && notifsParams.isActivateNotification()
								&& producer != null) {
							Map<QName, String> context = new HashMap<QName, String>();
							context.put(new QName("http://www.gind.belmerix.fr", "notification_option"),
									JSONJAXBContext.getInstance().marshallAnyElement(notifsParams));
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "updateEdgeTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allEdgeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeAndEventTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "allInterpretationEngineTopic"), context, false);
						}
						historize(notif, collaborationName, knowledgeSpaceName, null, labels);

					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
					}
				}
			});
		}
	}

	/**
	 * Same pattern, with the remove event; no endpoint ids are set here.
	 */
	private void notifyOnRemoveEdge(GJaxbEdge res, String collaborationName, String knowledgeSpaceName, GJaxbStatusType status, List<String> labels,
			GJaxbNotification notifsParams) {
		if (ACTIVATE_NOTIFICATION) {
			notificationExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						GJaxbRemoveEdgeEvent notif = new GJaxbRemoveEdgeEvent();
						notif.setCollaborationName(collaborationName);
						notif.setKnowledgeSpaceName(knowledgeSpaceName);
						notif.setEdge(res);
						if (notifsParams != null && notifsParams.isSetActivateNotification() && notifsParams.isActivateNotification()
								&& producer != null) {
							Map<QName, String> context = new HashMap<QName, String>();
							context.put(new QName("http://www.gind.belmerix.fr", "notification_option"),
									JSONJAXBContext.getInstance().marshallAnyElement(notifsParams));
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "removeEdgeTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allEdgeTopic"), context,
									false);
							producer.getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allNodeAndEventTopic"),
									context, false);
							producer.getNotifier().sendNotificationOnTopic(notif,
									new QName("http://www.gind.belmerix.fr/EventType", "allInterpretationEngineTopic"), context, false);
						}
						historize(notif, collaborationName, knowledgeSpaceName, null, labels);
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
					}
				}
			});
		}
	}

	/**
	 * Reads 'similar concepts' as a JSON array of property arrays, each with an 'id' and a 'near'
	 * value. Each row adds a core Near edge from the node to that concept, carrying 'near at'. All
	 * rows are published together as one model, with the node and the concepts found in the graph
	 * passed as exclude items.
	 */
	public void addOrUpdateSimilarConcepts(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		LOG.trace("Add or update similar concept on node '{} - {}'", node.getId(), GenericModelHelper.getName(node));
		// publish a Near edge between the node and each of its similar concepts
		GJaxbGenericModel newModel = new GJaxbGenericModel();
		newModel.setName("similarConcepts");
		List<GJaxbNode> nodesToAdd = new ArrayList<GJaxbNode>();
		List<String> itemsToExclude = new ArrayList<String>();

		GJaxbProperty similarConcepts = GenericModelHelper.findProperty("similar concepts", node.getProperty());
		if (similarConcepts != null && similarConcepts.getValue() != null && !similarConcepts.getValue().trim().isEmpty()) {
			LOG.trace("similarConcepts value: {}", similarConcepts.getValue());
			JSONArray objs = new JSONArray(similarConcepts.getValue());
			for (int i = 0; i < objs.length(); i++) {
				JSONArray obj = objs.getJSONArray(i);
				List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(obj);
				// Each row must contain both 'id' and 'near'.
				String conceptId = GenericModelHelper.findProperty("id", props).getValue();
				String near = GenericModelHelper.findProperty("near", props).getValue();
				// find node A and B (source, concept) to link them to edge
				GJaxbGetNode getSourceNodeRequest = new GJaxbGetNode();
				getSourceNodeRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				getSourceNodeRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				getSourceNodeRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				getSourceNodeRequest.setId(node.getId());
				GJaxbGetNodeResponse getSourceNodeResp = this.getNode(getSourceNodeRequest);
				GJaxbNode sourceNode = getSourceNodeResp.getNode();
				// A node or concept not in the graph is stood in by a node holding only its id.
				if (sourceNode == null) {
					sourceNode = new GJaxbNode();
					sourceNode.setId(node.getId());
				}

				GJaxbGetNode getTargetNodeRequest = new GJaxbGetNode();
				getTargetNodeRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				getTargetNodeRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				getTargetNodeRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				getTargetNodeRequest.setId(conceptId);
				GJaxbGetNodeResponse getTargetNodeResp = this.getNode(getTargetNodeRequest);
				GJaxbNode targetNode = getTargetNodeResp.getNode();
				if (targetNode == null) {
					targetNode = new GJaxbNode();
					targetNode.setId(conceptId);
				}

				nodesToAdd.add(targetNode);
				nodesToAdd.add(sourceNode);

				// The node id is added once per row, so the exclude list can hold it several
				// times.
				itemsToExclude.add(node.getId());
				if (getTargetNodeResp.getNode() != null) {
					itemsToExclude.add(getTargetNodeResp.getNode().getId());
				}

				GJaxbEdge edge = new GJaxbEdge();
				// The edge id joins the two node ids, e.g. 'edge_n1_c7'; the same pair always
				// gives the same id, so publishing again reuses the edge.
				edge.setId("edge_" + node.getId() + "_" + targetNode.getId());
				edge.setType(new QName(PluginCoreMetaModel.CORE_NAMESPACE, "Near"));
				// The source is the node as given by the caller, while the node list holds the
				// stored copy.
				edge.setSource(node);
				edge.setTarget(targetNode);
				edge.getProperty().add(GenericModelHelper.createProperty("near at", near));
				newModel.getEdge().add(edge);
				LOG.trace("Add near relation between: {} and {}", node.getId(), conceptId);
			}
		}

		// With no rows, nothing is published.
		if (!nodesToAdd.isEmpty()) {
			newModel.getNode().addAll(nodesToAdd);
			this.publish(collaborationName, knowledgeSpaceName, newModel, null, itemsToExclude);
		}
	}

	/**
	 * Wraps the model in a sync publish request for the space with the exclude items and otherwise
	 * default options; modelsGov must be set.
	 */
	public GJaxbPublishUnpublishResultType publish(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model, GJaxbStatusType status,
			List<String> itemsToExclude) throws Exception {
		GJaxbPublishSyncModel publishReq = new GJaxbPublishSyncModel();
		publishReq.setGenericModel(model);
		publishReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		publishReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		publishReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		publishReq.setPublishOptions(new GJaxbPublishOptions());
		publishReq.getPublishOptions().getExcludeItems().addAll(itemsToExclude);
		return modelsGov.publishSyncModel(publishReq);
	}

	/**
	 * Builds a JSON entry with date, status, content, space names and labels, wraps it as CDATA in
	 * an XML element, and puts it in the 'KnowledgeHistory' collection; does nothing when history
	 * is off.
	 */
	private void historize(AbstractJaxbObject notif, String collaborationName, String knowledgeSpaceName, List<GJaxbStatusType> status,
			List<String> labels) throws Exception {
		if (historize) {
			JSONObject json = new JSONObject();
			json.put("date", XMLGregorianCalendarHelper.getInstance().getNewCalendar(collaborationName, knowledgeSpaceName));
			List<String> statuses = null;
			// A null status list is stored as null.
			if (status != null) {
				statuses = new ArrayList<String>();
				for (GJaxbStatusType s : status) {
					statuses.add(s.toString());
				}
			}
			json.put("status", statuses);
			json.put("content", new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(notif)));
			json.put("collaborationName", collaborationName);
			json.put("knowledgeSpaceName", knowledgeSpaceName);
			// Labels are deduplicated here as well, so callers may pass duplicates.
			json.put("labels", labels.stream().distinct().collect(Collectors.toList()));

			GJaxbPut request = new GJaxbPut();
			// The JSON text goes inside CDATA, which keeps it from being parsed as markup;
			// getBytes uses the platform charset.
			String document = "<gind:json xmlns:gind=\"http://www.gind.belmerix.fr/json\"><![CDATA[" + json + "]]></gind:json>";
			request.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes())).getDocumentElement());
			request.setCollection("KnowledgeHistory");
			storageClient.put(request);
		}
	}

	/**
	 * Entry point for the reconciliation, with the same memo ownership rule as
	 * syncBrokenEdgesCacheForEdge, so the endpoint nodes read again and again during one
	 * reconciliation are fetched once.
	 */
	public void addOrUpdateEdgesFromBrokenEdges(Driver driver, Session session, GJaxbNode model, String collaborationName, String knowledgeSpaceName,
			GJaxbNotification notification, GJaxbPreAndPostTreatment preAndPostTreatment) throws Exception {
		boolean ownsNodeReads = NODE_READS.get() == null;
		if (ownsNodeReads) {
			NODE_READS.set(new NodeReads());
		}
		try {
			reconcileBrokenEdges(driver, session, model, collaborationName, knowledgeSpaceName, notification, preAndPostTreatment);
		} finally {
			if (ownsNodeReads) {
				NODE_READS.remove();
			}
		}
	}

	/**
	 * For each broken edge carried by the model: write the copy onto both endpoints, create or
	 * update the real edge, then remove the copies when the edge now exists inside one package and
	 * knowledge space and neither endpoint is a REFERENCE.
	 */
	private void reconcileBrokenEdges(Driver driver, Session session, GJaxbNode model, String collaborationName, String knowledgeSpaceName,
			GJaxbNotification notification, GJaxbPreAndPostTreatment preAndPostTreatment) throws Exception {
		if (model.isSetBrokenEdges()) {
			// Iterates a copy of the list, since the updates below may rewrite broken edges while
			// the loop runs.
			List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdgesToSynchronize = new ArrayList<GJaxbNode.BrokenEdges.BrokenEdge>(
					model.getBrokenEdges().getBrokenEdge());
			for (GJaxbNode.BrokenEdges.BrokenEdge be : brokenEdgesToSynchronize) {
				// Add edge
				GJaxbUpdateEdge params = new GJaxbUpdateEdge();
				params.setCreateIfNotExist(true);
				params.setNotification(notification);
				params.setPreAndPostTreatment(preAndPostTreatment);
				params.setEdge(be.getEdge());
				params.setSourceNodeId(be.getSourceId());
				params.setTargetNodeId(be.getTargetId());
				params.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				params.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				params.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				// The copies are written onto both endpoints before the edge itself, so they are
				// in place even when the edge update then fails.
				addOrUpdateBrokenEdgeOnNode(be.getEdge(), be.getSourceId(), be.getTargetId(), be.getSourceId(), collaborationName, knowledgeSpaceName,
						session);
				addOrUpdateBrokenEdgeOnNode(be.getEdge(), be.getSourceId(), be.getTargetId(), be.getTargetId(), collaborationName, knowledgeSpaceName,
						session);
				// Creation is allowed, with the request's notification and treatment options.
				GJaxbUpdateEdgeResponse updateEdgeResponse = this.updateEdgeWithSession(params, session);

				// When any condition fails, the broken edge stays on both endpoints; e.g. an edge
				// between two packages keeps its copies even after the real edge exists.
				if (updateEdgeResponse.getId() != null &&
				// remove the broken edge on the source and the target if edge is created and if it is not inter package relation between the source node and the target node
						isSamePackage(be.getSourceId(), be.getTargetId(), collaborationName, knowledgeSpaceName, session) &&
						// keep the broken edge while either endpoint has the REFERENCE status
						!isEitherEndpointReferenceStatus(be.getSourceId(), be.getTargetId(), collaborationName, knowledgeSpaceName)) {
					removeBrokenEdgeOnNode(be.getEdge().getId(), be.getSourceId(), collaborationName, knowledgeSpaceName, session);
					removeBrokenEdgeOnNode(be.getEdge().getId(), be.getTargetId(), collaborationName, knowledgeSpaceName, session);
				}
			}
		}
	}

	/**
	 * Same package means the first diagram view of each node names the same package and both
	 * stored ids carry the same knowledge space; a node without diagram views never matches.
	 */
	private boolean isSamePackage(String sourceId, String targetId, String collaborationName, String knowledgeSpaceName, Session session)
			throws Exception {
		// read the nodes through the memo of the request
		String sourcePackage = getPackageName(peekNodeByModelId(sourceId, collaborationName, knowledgeSpaceName));
		String targetPackage = getPackageName(peekNodeByModelId(targetId, collaborationName, knowledgeSpaceName));
		if (sourcePackage != null && sourcePackage.equals(targetPackage)) {
			// The knowledge spaces are read from the stored ids, since the names given to this
			// method can differ from where each node is actually stored.
			String sourceKnowledgeSpace = getKnowledgeSpaceOfNode(sourceId, collaborationName, session);
			String targetKnowledgeSpace = getKnowledgeSpaceOfNode(targetId, collaborationName, session);
			return sourceKnowledgeSpace != null && sourceKnowledgeSpace.equals(targetKnowledgeSpace);
		} else {
			return false;
		}
	}

	/**
	 * Only the first diagram view counts.
	 */
	private static String getPackageName(GJaxbNode node) {
		if (node != null && node.isSetModeling() && !node.getModeling().getItemView().isEmpty()) {
			return node.getModeling().getItemView().get(0).getPackageName();
		} else {
			return null;
		}
	}

	/**
	 * Both endpoints are read through the memo; a node not found counts as not REFERENCE.
	 */
	private boolean isEitherEndpointReferenceStatus(String sourceId, String targetId, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		GJaxbNode source = peekNodeByModelId(sourceId, collaborationName, knowledgeSpaceName);
		GJaxbNode target = peekNodeByModelId(targetId, collaborationName, knowledgeSpaceName);
		return (source != null && source.getStatus().contains(GJaxbStatusType.REFERENCE))
				|| (target != null && target.getStatus().contains(GJaxbStatusType.REFERENCE));
	}

	/**
	 * Finds which knowledge space holds the node by matching the stored id prefix within the
	 * collaboration, and reads the space back from the first match.
	 */
	private String getKnowledgeSpaceOfNode(String nodeId, String collaborationName, Session session) throws Exception {
		if (nodeId == null) {
			return null;
		}
		// e.g. node 'n1' in collaboration 'col' gives the prefix 'n1_c__col_k__', which a stored
		// id such as 'n1_c__col_k__ks' starts with.
		String prefix = Neo4JId.cleanId(nodeId) + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__";
		Neo4JResult result = CoreGovDriverConnectorUtil.findModelNodeIdStartingWith(driver, session, prefix);
		if (result != null && !result.getRecords().isEmpty()) {
			// When several spaces hold the id, only the first record returned is used.
			Object storedId = result.getRecords().get(0).findOtherValuesByName(MODEL_NODE_ID_KEY);
			return storedId != null ? Neo4JId.getKnowledgeSpaceInId(storedId.toString()) : null;
		}
		return null;
	}

	/**
	 * Takes the endpoint ids from the edge's own source and target nodes, null where they are
	 * absent.
	 */
	public static void addOrUpdateBrokenEdgesFromEdge(GJaxbEdge edge, GJaxbNode sourceNode) throws Exception {
		String sourceId = edge.getSource() != null ? edge.getSource().getId() : null;
		String targetId = edge.getTarget() != null ? edge.getTarget().getId() : null;
		addOrUpdateBrokenEdgesFromEdge(edge, sourceNode, sourceId, targetId);
	}

	/**
	 * Replaces the broken-edge entry of the node with the same edge id, or appends a new one,
	 * storing the result of cloneEdge together with the ids; this changes the node object only,
	 * not the graph.
	 */
	public static void addOrUpdateBrokenEdgesFromEdge(GJaxbEdge edge, GJaxbNode sourceNode, String sourceId, String targetId) throws Exception {
		if (!sourceNode.isSetBrokenEdges()) {
			sourceNode.setBrokenEdges(new GJaxbNode.BrokenEdges());
		}
		GJaxbNode.BrokenEdges.BrokenEdge beFound = null;
		for (GJaxbNode.BrokenEdges.BrokenEdge be : sourceNode.getBrokenEdges().getBrokenEdge()) {
			if (be.getEdge().getId().equals(edge.getId())) {
				beFound = be;
				break;
			}
		}
		// Entries are matched on the edge id, which every stored entry must carry.
		if (beFound != null) {
			beFound.setEdge(GenericModelHelper.cloneEdge(edge));
			beFound.setSourceId(sourceId);
			beFound.setTargetId(targetId);
		} else {
			beFound = new GJaxbNode.BrokenEdges.BrokenEdge();
			beFound.setEdge(GenericModelHelper.cloneEdge(edge));
			beFound.setSourceId(sourceId);
			beFound.setTargetId(targetId);
			sourceNode.getBrokenEdges().getBrokenEdge().add(beFound);
		}
	}

	/**
	 * Adds or updates the broken edge on the node and writes the node, unless
	 * the node already carries the same broken edge.
	 */
	private void addOrUpdateBrokenEdgeOnNode(GJaxbEdge edge, String sourceId, String targetId, String nodeId, String collaborationName,
			String knowledgeSpaceName, Session session) throws Exception {
		// A node not found is only logged, so a broken edge aimed at a missing endpoint is dropped
		// for that endpoint.
		GJaxbNode node = peekNodeByModelId(nodeId, collaborationName, knowledgeSpaceName);
		if (node == null) {
			LOG.warn("Unable to sync broken edge '" + edge.getId() + "' on node '" + nodeId + "'");
			return;
		}
		// Endpoints without a type are replaced by the stored nodes before the copy is taken.
		normalizeBrokenEdgeEndpoints(edge, sourceId, targetId, collaborationName, knowledgeSpaceName);
		// nothing to write when the broken edge is unchanged
		GJaxbNode.BrokenEdges.BrokenEdge existing = findBrokenEdge(node, edge.getId());
		String newFingerprint = brokenEdgeFingerprint(edge, sourceId, targetId);
		// The fingerprint covers endpoint ids, type, mode and properties only, so an unchanged
		// copy costs no write and no counter bump.
		if (existing != null
				&& newFingerprint.equals(brokenEdgeFingerprint(existing.getEdge(), existing.getSourceId(), existing.getTargetId()))) {
			return;
		}
		// the node is mutated below: it must not stay shared in the memo
		stopSharingNode(nodeId, collaborationName, knowledgeSpaceName);
		// The memo copy is unshared first, so later memo reads fetch the node again instead of
		// seeing this mutated object.
		addOrUpdateBrokenEdgesFromEdge(edge, node, sourceId, targetId);
		CoreGovDriverConnectorUtil.updateNeo4JNodeFromGJaxbNode(driver, session, node, collaborationName, knowledgeSpaceName, new ArrayList<String>());
		invalidateQueriesCacheAfterWrite();
	}

	/**
	 * Returns the first entry whose edge id matches, or null when the node has none.
	 */
	private static GJaxbNode.BrokenEdges.BrokenEdge findBrokenEdge(GJaxbNode node, String edgeId) {
		if (!node.isSetBrokenEdges()) {
			return null;
		}
		for (GJaxbNode.BrokenEdges.BrokenEdge be : node.getBrokenEdges().getBrokenEdge()) {
			if (be.getEdge() != null && edgeId.equals(be.getEdge().getId())) {
				return be;
			}
		}
		return null;
	}

	/**
	 * A description of the node independent of the order of its status,
	 * properties and broken edges: equal fingerprints mean no change to write.
	 */
	private static String nodeFingerprint(GJaxbNode node) {
		// e.g. a node with status [FREEZE] and properties b=2, a=1 yields
		// 'status=FREEZE,|properties=a=1;b=2;|geoloc=none|modeling=none|brokenEdges=', whatever
		// the order in the lists.
		StringBuilder sb = new StringBuilder();
		sb.append("status=");
		// Statuses are sorted by name, properties by name with null names sorting as 'null', and
		// broken edges by their fingerprint.
		node.getStatus().stream().map(Enum::name).sorted().forEach(s -> sb.append(s).append(','));
		sb.append("|properties=");
		node.getProperty().stream()
				.sorted((p1, p2) -> String.valueOf(p1.getName()).compareTo(String.valueOf(p2.getName())))
				.forEach(p -> sb.append(p.getName()).append('=').append(p.getValue()).append(';'));
		// an edit of a shape or of a position must reach the graph like any
		// other change
		sb.append("|geoloc=").append(geolocationFingerprint(node.getGeolocation()));
		// the position on the diagrams too
		sb.append("|modeling=").append(modelingFingerprint(node));
		sb.append("|brokenEdges=");
		// A node without broken edges ends with an empty section, so it equals one whose list is
		// set but empty.
		if (node.isSetBrokenEdges()) {
			node.getBrokenEdges().getBrokenEdge().stream()
					.map(be -> brokenEdgeFingerprint(be.getEdge(), be.getSourceId(), be.getTargetId()))
					.sorted()
					.forEach(f -> sb.append(f).append(','));
		}
		return sb.toString();
	}

	/**
	 * The content of the geolocation: points, circles, polygons, lines and
	 * their style, per view.
	 */
	private static String geolocationFingerprint(GJaxbNode.Geolocation geoloc) {
		// 'none' covers both a missing geolocation and one without views.
		if (geoloc == null || !geoloc.isSetItemView()) {
			return "none";
		}
		StringBuilder sb = new StringBuilder();
		for (GJaxbNode.Geolocation.ItemView iv : geoloc.getItemView()) {
			sb.append(iv.getViewId()).append(':');
			if (iv.isSetPoint()) {
				GJaxbPointType p = iv.getPoint();
				sb.append("point(").append(p.getLatitude()).append(',').append(p.getLongitude()).append(',').append(p.getAltitude()).append(')');
				if (p.isSetPointDefinition()) {
					sb.append("image=").append(p.getPointDefinition().getImage());
				}
			}
			if (iv.isSetCircle()) {
				GJaxbCircle circle = iv.getCircle();
				GJaxbPointType center = circle.getCenter();
				// A circle without definition or without center writes null in place of the
				// missing values.
				Float radius = circle.isSetCircleDefinition() ? circle.getCircleDefinition().getRadius() : null;
				sb.append("circle(").append(center != null ? center.getLatitude() : null)
						.append(',').append(center != null ? center.getLongitude() : null)
						.append(',').append(radius).append(')');
			}
			// Views are written in list order, not sorted, so reordering views counts as a change.
			sb.append("multiPolygons=").append(iv.isSetMultiPolygons());
			if (iv.isSetMultiPolygons()) {
				iv.getMultiPolygons().getPolygon().forEach(polygon -> {
					sb.append('[');
					polygon.getPoint().forEach(pt -> appendPointFingerprint(sb, pt));
					sb.append(']');
				});
			}
			sb.append(",multiLines=").append(iv.isSetMultiLines());
			if (iv.isSetMultiLines()) {
				iv.getMultiLines().getLine().forEach(line -> {
					sb.append('[');
					line.getPoint().forEach(pt -> appendPointFingerprint(sb, pt));
					sb.append(']');
				});
			}
			// how the shapes are drawn
			sb.append(",style=").append(shapesStyleFingerprint(iv));
			sb.append(';');
		}
		return sb.toString();
	}

	/**
	 * The shapes of the view marshalled as JSON, which carries their style.
	 */
	private static String shapesStyleFingerprint(GJaxbNode.Geolocation.ItemView iv) {
		// Styles come from the JSON marshalling of the shapes.
		try {
			StringBuilder sb = new StringBuilder();
			if (iv.isSetMultiPolygons()) {
				sb.append(JSONJAXBContext.getInstance().marshallAnyElement(iv.getMultiPolygons()));
			}
			if (iv.isSetMultiLines()) {
				sb.append(JSONJAXBContext.getInstance().marshallAnyElement(iv.getMultiLines()));
			}
			if (iv.isSetCircle()) {
				sb.append(JSONJAXBContext.getInstance().marshallAnyElement(iv.getCircle()));
			}
			return sb.toString();
		} catch (Exception e) {
			// a unique value never matches, so the node is written: better
			// over-write than under-write
			LOG.warn("Impossible to compute the style fingerprint of view {}: {}", iv.getViewId(), e.getMessage());
			// A failure gives a value that matches nothing, so a node whose style cannot be read
			// is always rewritten.
			return "unknown@" + System.nanoTime();
		}
	}

	/**
	 * The content of the diagrams: the position of each view and the icon it
	 * uses.
	 */
	private static String modelingFingerprint(GJaxbNode node) {
		// 'none' covers both a missing modeling and one without views.
		if (!node.isSetModeling() || !node.getModeling().isSetItemView()) {
			return "none";
		}
		StringBuilder sb = new StringBuilder();
		for (GJaxbNode.Modeling.ItemView iv : node.getModeling().getItemView()) {
			// Each view contributes its position and icon URL, in list order.
			sb.append(iv.getViewId()).append(':');
			if (iv.isSetPosition()) {
				sb.append('(').append(iv.getPosition().getX()).append(',').append(iv.getPosition().getY()).append(')');
			}
			if (iv.isSetSpecificModeling() && iv.getSpecificModeling().isSetNodeMetaModeling()
					&& iv.getSpecificModeling().getNodeMetaModeling().isSetModelingViewDefinition()
					&& iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().isSetView()) {
				sb.append("icon=").append(iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().getUrl());
			}
			sb.append(';');
		}
		return sb.toString();
	}

	/**
	 * Writes latitude, longitude and altitude of one point.
	 */
	private static void appendPointFingerprint(StringBuilder sb, GJaxbPointType pt) {
		sb.append('(').append(pt.getLatitude()).append(',').append(pt.getLongitude()).append(',').append(pt.getAltitude()).append(')');
	}

	/**
	 * The endpoints, type, mode and properties of a broken edge.
	 */
	private static String brokenEdgeFingerprint(GJaxbEdge edge, String sourceId, String targetId) {
		// Leaves out the edge id and the content of the endpoint nodes, so normalizing endpoints
		// does not change the fingerprint.
		StringBuilder sb = new StringBuilder();
		sb.append("sourceId=").append(sourceId).append("|targetId=").append(targetId);
		// The type is written through the QName's string form.
		sb.append("|type=").append(edge.getType());
		sb.append("|mode=").append(edge.getMode());
		sb.append("|properties=");
		edge.getProperty().stream()
				.sorted((p1, p2) -> String.valueOf(p1.getName()).compareTo(String.valueOf(p2.getName())))
				.forEach(p -> sb.append(p.getName()).append('=').append(p.getValue()).append(';'));
		return sb.toString();
	}

	/**
	 * Whether the relationship already holds the type, mode, export package,
	 * properties and modeling of the edge.
	 */
	private static boolean isRelationshipInSync(Relationship relation, GJaxbEdge edge) throws Exception {
		// Type names are compared as strings, so the relationship type must equal the QName's
		// string form.
		if (!relation.type().equals(String.valueOf(edge.getType()))) {
			return false;
		}
		Map<String, Object> stored = relation.asMap();
		// Mode, export package and modeling are compared only when the edge sets them.
		if (edge.getMode() != null && !String.valueOf(edge.getMode()).equals(stored.get("mode"))) {
			return false;
		}
		if (edge.getSpecificExportPackage() != null
				&& !Neo4JModelConverterHelper.wrapJson(edge.getSpecificExportPackage().trim()).equals(stored.get("specificExportPackage"))) {
			return false;
		}
		// Each property of the edge must match its 'property_' entry after wrapJson; a null value
		// matches only a missing entry, and stored entries the edge does not mention are ignored.
		for (GJaxbProperty prop : edge.getProperty()) {
			Object storedValue = stored.get("property_" + prop.getName());
			if (prop.getValue() == null ? storedValue != null
					: !Neo4JModelConverterHelper.wrapJson(prop.getValue()).equals(storedValue)) {
				return false;
			}
		}
		// A missing modeling counts as in sync.
		return edge.getModeling() == null
				|| Neo4JModelConverterHelper.wrapJson(JSONJAXBContext.getInstance().marshallAnyElement(edge.getModeling()))
						.equals(stored.get("modeling"));
	}

	/**
	 * Mutates the edge given to it, so the caller's edge object ends up holding the stored
	 * endpoint nodes.
	 */
	private void normalizeBrokenEdgeEndpoints(GJaxbEdge edge, String sourceId, String targetId, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		if (edge == null) {
			return;
		}
		// replace the endpoints that carry no type with the nodes of the graph
		if ((edge.getSource() == null || !edge.getSource().isSetType()) && sourceId != null) {
			// Only endpoints without a type are replaced, and only when the node is found; reads
			// go through getNode.
			GJaxbNode source = getNodeByModelId(sourceId, collaborationName, knowledgeSpaceName);
			if (source != null) {
				edge.setSource(source);
			}
		}
		if ((edge.getTarget() == null || !edge.getTarget().isSetType()) && targetId != null) {
			GJaxbNode target = getNodeByModelId(targetId, collaborationName, knowledgeSpaceName);
			if (target != null) {
				edge.setTarget(target);
			}
		}
	}

	/**
	 * Removes the broken edge from the node and writes the node.
	 */
	private void removeBrokenEdgeOnNode(String edgeId, String nodeId, String collaborationName, String knowledgeSpaceName, Session session)
			throws Exception {
		// The node must be found and carry broken edges; otherwise nothing happens.
		GJaxbNode node = peekNodeByModelId(nodeId, collaborationName, knowledgeSpaceName);
		if (node == null || !node.isSetBrokenEdges()) {
			return;
		}
		GJaxbNode.BrokenEdges.BrokenEdge beFound = null;
		// Only the first entry with the id is removed.
		for (GJaxbNode.BrokenEdges.BrokenEdge be : node.getBrokenEdges().getBrokenEdge()) {
			if (be.getEdge() != null && edgeId.equals(be.getEdge().getId())) {
				beFound = be;
				break;
			}
		}
		if (beFound != null) {
			// the node is mutated below: it must not stay shared in the memo
			stopSharingNode(nodeId, collaborationName, knowledgeSpaceName);
			// The write happens only when an entry was removed, followed by the counter bump.
			node.getBrokenEdges().getBrokenEdge().remove(beFound);
			CoreGovDriverConnectorUtil.updateNeo4JNodeFromGJaxbNode(driver, session, node, collaborationName, knowledgeSpaceName, new ArrayList<String>());
			invalidateQueriesCacheAfterWrite();
		}
	}

	/**
	 * Lists the relationships of the node, each with the identifier of the node
	 * on the other side.
	 */
	private List<Map.Entry<String, String>> findIncidentEdgeIdsAndNeighborIds(String nodeId, String collaborationName, String knowledgeSpaceName,
			Session session) throws Exception {
		// Lists each relationship of the node in either direction together with the id of the node
		// on the other side, both passed through the Neo4JId helper; a null id gives an empty
		// list.
		List<Map.Entry<String, String>> result = new ArrayList<Map.Entry<String, String>>();
		if (nodeId == null) {
			return result;
		}
		// The qualified id is placed between single quotes in the Cypher text.
		String validId = Neo4JId.createIdUsingCollaboration(nodeId, collaborationName, knowledgeSpaceName);
		Neo4JResult queryResult = CoreGovDriverConnectorUtil.executeQuery(driver, session,
				"match (n { " + MODEL_NODE_ID_KEY + ": '" + validId + "' })-[r]-(other) return r." + MODEL_EDGE_ID_KEY + " as " + MODEL_EDGE_ID_KEY
						+ ", other." + MODEL_NODE_ID_KEY + " as neighborId",
				collaborationName, knowledgeSpaceName);
		if (queryResult == null) {
			return result;
		}
		for (Neo4JRecord record : queryResult.getRecords()) {
			Object edgeId = record.findOtherValuesByName(MODEL_EDGE_ID_KEY);
			Object neighborId = record.findOtherValuesByName("neighborId");
			if (edgeId != null && neighborId != null) {
				// Records missing either value are skipped.
				result.add(Map.entry(Neo4JId.cleanId(edgeId.toString()), Neo4JId.cleanId(neighborId.toString())));
			}
		}
		return result;
	}

	/**
	 * Lists the edges of a knowledge space with the identifier of their source
	 * and target node, as stored in the graph.
	 */
	public List<String[]> findEdgeIdsWithEndpoints(String collaborationName, String knowledgeSpaceName) throws Exception {
		// Lists every edge of the space as [edgeId, sourceId, targetId] with the collaboration and
		// space markers removed, e.g. 'e1_c__col_k__ks' becomes 'e1'; a missing endpoint id
		// appears as the text 'null'.
		String collaboration = RegExpHelper.toRegexFriendlyName(collaborationName);
		String knowledgeSpace = RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
		List<String[]> edges = new ArrayList<String[]>();
		Neo4JResult result = CoreGovDriverConnectorUtil.findEdgeIdsWithEndpoints(driver, null, collaboration, knowledgeSpace);
		for (Neo4JRecord record : result.getRecords()) {
			Object edgeId = record.findOtherValuesByName("edgeId");
			if (edgeId != null) {
				String[] edge = new String[] { edgeId.toString(), String.valueOf(record.findOtherValuesByName("sourceId")),
						String.valueOf(record.findOtherValuesByName("targetId")) };
				for (int i = 0; i < edge.length; i++) {
					// The markers are removed wherever they appear in the value, not only at its
					// end.
					edge[i] = edge[i].replace("_c__" + collaboration, "").replace("_k__" + knowledgeSpace, "");
				}
				edges.add(edge);
			}
		}
		return edges;
	}

	/**
	 * Goes through getNode, so reads benefit from the memo and ids come back without the
	 * collaboration suffix; a null id gives null.
	 */
	private GJaxbNode getNodeByModelId(String nodeId, String collaborationName, String knowledgeSpaceName) throws Exception {
		if (nodeId == null) {
			return null;
		}
		GJaxbGetNode getNode = new GJaxbGetNode();
		getNode.setId(nodeId);
		getNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		getNode.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		getNode.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		return getNode(getNode).getNode();
	}

	/**
	 * Runs each concerned interceptor before the node is written; unlike the other treatment
	 * loops, it sets this instance on the interceptor again.
	 */
	public void preTreatmentBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateNodeInterceptor interceptor : this.nodeInterceptors) {
			if (interceptor.isConcernedBy(node, collaborationName, knowledgeSpaceName)) {
				interceptor.setCoreGov(this);
				interceptor.actionBeforeAddNode(node, collaborationName, knowledgeSpaceName);
			}
		}
	}

	public void preTreatmentBeforeAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateEdgeInterceptor interceptor : this.edgeInterceptors) {
			if (interceptor.isConcernedBy(edge, collaborationName, knowledgeSpaceName)) {
				interceptor.actionBeforeAddEdge(edge, collaborationName, knowledgeSpaceName);
			}
		}
	}

	public void postTreatmentAfterAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Similar concepts are published before the interceptors run, so they see the Near edges
		// already in place.
		addOrUpdateSimilarConcepts(node, collaborationName, knowledgeSpaceName);
		for (CorePopulateNodeInterceptor interceptor : this.nodeInterceptors) {
			if (interceptor.isConcernedBy(node, collaborationName, knowledgeSpaceName)) {
				interceptor.actionAfterAddNode(node, collaborationName, knowledgeSpaceName);
			}
		}
	}

	public void postTreatmentAfterAddEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateEdgeInterceptor interceptor : this.edgeInterceptors) {
			if (interceptor.isConcernedBy(edge, collaborationName, knowledgeSpaceName)) {
				interceptor.actionAfterAddEdge(edge, collaborationName, knowledgeSpaceName);
			}
		}
	}

	/**
	 * Interceptors receive both the stored and the incoming versions of the node.
	 */
	private void postTreatmentAfterUpdateNode(GJaxbNode previousNode, GJaxbNode node, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		addOrUpdateSimilarConcepts(node, collaborationName, knowledgeSpaceName);
		for (CorePopulateNodeInterceptor interceptor : this.nodeInterceptors) {
			if (interceptor.isConcernedBy(node, collaborationName, knowledgeSpaceName)) {
				interceptor.actionAfterUpdateNode(previousNode, node, collaborationName, knowledgeSpaceName);
			}
		}
	}

	private void postTreatmentAfterUpdateEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateEdgeInterceptor interceptor : this.edgeInterceptors) {
			if (interceptor.isConcernedBy(edge, collaborationName, knowledgeSpaceName)) {
				interceptor.actionAfterUpdateEdge(edge, collaborationName, knowledgeSpaceName);
			}
		}
	}

	private void postTreatmentBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateNodeInterceptor interceptor : this.nodeInterceptors) {
			if (interceptor.isConcernedBy(node, collaborationName, knowledgeSpaceName)) {
				interceptor.actionBeforeDeleteNode(node, collaborationName, knowledgeSpaceName);
			}
		}
	}

	private void postTreatmentBeforeDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateEdgeInterceptor interceptor : this.edgeInterceptors) {
			if (interceptor.isConcernedBy(edge, collaborationName, knowledgeSpaceName)) {
				interceptor.actionBeforeDeleteEdge(edge, collaborationName, knowledgeSpaceName);
			}
		}
	}

	private void postTreatmentAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateNodeInterceptor interceptor : this.nodeInterceptors) {
			if (interceptor.isConcernedBy(node, collaborationName, knowledgeSpaceName)) {
				interceptor.actionAfterDeleteNode(node, collaborationName, knowledgeSpaceName);
			}
		}
	}

	private void postTreatmentAfterDeleteEdge(GJaxbEdge edge, String collaborationName, String knowledgeSpaceName) throws Exception {
		for (CorePopulateEdgeInterceptor interceptor : this.edgeInterceptors) {
			if (interceptor.isConcernedBy(edge, collaborationName, knowledgeSpaceName)) {
				interceptor.actionAfterDeleteEdge(edge, collaborationName, knowledgeSpaceName);
			}
		}
	}

	/**
	 * Memo of the node reads of one request thread. Absent nodes are stored as
	 * empty Optionals so that the absence is remembered too.
	 */
	private static final class NodeReads {

		// the write count the memo was filled against
		private long writeCount = -1;

		// raw neo4j nodes by collaboration-qualified id
		private final Map<String, Optional<Node>> nodes = new HashMap<String, Optional<Node>>();

		// GJaxb conversions of the nodes by collaboration-qualified id
		private final Map<String, GJaxbNode> convertedNodes = new HashMap<String, GJaxbNode>();

		/**
		 * writeCount starts at -1, so the first call always records the current counter; any later
		 * write found makes the memo empty both maps before it is filled again.
		 */
		private void dropIfWrittenSince() {
			long currentWriteCount = WRITE_COUNT.get();
			if (this.writeCount != currentWriteCount) {
				this.nodes.clear();
				this.convertedNodes.clear();
				this.writeCount = currentWriteCount;
			}
		}
	}

	/**
	 * Finds a node in the graph, through the memo of the request when one is
	 * set on the thread.
	 */
	private Node findNode(String nodeId, String collaborationName, String knowledgeName) throws Exception {
		// Without a memo on the thread, each call reads the graph directly.
		NodeReads reads = NODE_READS.get();
		if (reads == null) {
			return CoreGovDriverConnectorUtil.findNode(driver, null, nodeId, collaborationName, knowledgeName);
		}
		// a write since the last reads makes them stale
		reads.dropIfWrittenSince();
		String key = Neo4JId.createIdUsingCollaboration(nodeId, collaborationName, knowledgeName);
		Optional<Node> node = reads.nodes.get(key);
		// A null entry means never asked, while an empty Optional records that the node was
		// absent, so repeated lookups of a missing node hit the graph once.
		if (node == null) {
			node = Optional.ofNullable(CoreGovDriverConnectorUtil.findNode(driver, null, nodeId, collaborationName, knowledgeName));
			reads.nodes.put(key, node);
		}
		return node.orElse(null);
	}

	/**
	 * The GJaxb conversion of a node, shared through the memo of the request
	 * when one is set on the thread.
	 */
	private GJaxbNode peekNodeByModelId(String nodeId, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Unlike findNode, absent nodes are not remembered here, so each lookup of a missing id
		// reads again.
		NodeReads reads = NODE_READS.get();
		if (reads == null || nodeId == null) {
			return getNodeByModelId(nodeId, collaborationName, knowledgeSpaceName);
		}
		reads.dropIfWrittenSince();
		String key = Neo4JId.createIdUsingCollaboration(nodeId, collaborationName, knowledgeSpaceName);
		GJaxbNode node = reads.convertedNodes.get(key);
		if (node == null) {
			// The object returned is shared by all callers of the request; code that changes it
			// must call stopSharingNode first.
			node = getNodeByModelId(nodeId, collaborationName, knowledgeSpaceName);
			if (node != null) {
				reads.convertedNodes.put(key, node);
			}
		}
		return node;
	}

	/**
	 * Drops from the memo the conversion of a node about to be mutated and
	 * written.
	 */
	private static void stopSharingNode(String nodeId, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Only the converted node is removed; the raw Neo4j node stays until the next write makes
		// the memo stale.
		NodeReads reads = NODE_READS.get();
		if (reads != null) {
			reads.convertedNodes.remove(Neo4JId.createIdUsingCollaboration(nodeId, collaborationName, knowledgeSpaceName));
		}
	}
}
