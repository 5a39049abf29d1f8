/*
 * Provides a JUnit 5 base for timing tests against the governance web services and their Neo4j
 * store. The static initialize starts the server that a subclass put in mainWebServer. In cluster
 * mode it also recreates a database through the admin driver, and it builds clients for three
 * service endpoints. Around each test, setup wipes the graph and stamps the start time, and
 * teardown writes a timing row to a CSV file and wipes the graph again. finish releases the
 * server, the cluster database, the drivers and the shared registries, while the remaining public
 * methods query the graph through the clients.
 */
package fr.belmerix.gind.gov.core.test;

import fr.belmerix.gind.bootstrap.test.GindTest;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.json.JSONPrettyPrinter;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.ws.StaticJettyServer;
import fr.belmerix.gind.gov.core.CoreGovWebService;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.Neo4JClient;
import fr.belmerix.gind.gov.core.client.SystemGovClient;
import fr.belmerix.gind.gov.core.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.Neo4J;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNeo4JStatTest extends GindTest {
	private static Logger LOG = LoggerFactory.getLogger(AbstractNeo4JStatTest.class.getName());

	/**
	 * Set by setup and teardown; their difference is the duration logged for each test.
	 */
	public long startTime = -1l;
	public long endTime = -1l;
	/**
	 * Relative path, so it resolves against the working directory; the file is shared across runs
	 * and grows by one row per test.
	 */
	public File statFile = new File("./src/test/resources/neo4j_stat.csv");

	protected static Neo4J neo4Jclient = null;
	protected static CoreGov coreclient = null;
	protected static SystemGov systemClient = null;

	protected static CoreGovWebService coreGovServer = null;

	protected static SPIWebServicePrimitives mainWebServer = null;

	/**
	 * Set only when the config says the database is not embedded; finish drops the database of
	 * this name under the same condition.
	 */
	protected static String CLUSTER_DATABASE_NAME = null;

	protected static AdminDriverTest driverClusterAdmin = null;
	protected static AppDriverTest driverClusterApp = null;

	protected static Map<String, Object> context = null;

	/**
	 * A subclass must assign mainWebServer before calling this, otherwise it throws.
	 */
	@BeforeAll
	public static void initialize() throws Exception {
		// Removes the previous on-disk store so each run starts from an empty database directory.
		FileUtil.deleteDirectory(new File("./target/neo4j-db/"));

		context = new Configuration(new File("./src/main/resources/conf/config.properties").toURI().toURL()).getMapObjects();

		// Set the name of the neo4j database cluster
		if (!Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
			CLUSTER_DATABASE_NAME = "neo4jCluster";

			driverClusterAdmin = new AdminDriverTest(context);
			// CREATE OR REPLACE discards any database of the same name left by an earlier run, so
			// the cluster database starts empty.
			driverClusterAdmin.query("CREATE OR REPLACE DATABASE " + CLUSTER_DATABASE_NAME + "; ");
			 
			driverClusterApp = new AppDriverTest(context);
		}

		if (mainWebServer == null) {
			throw new Exception("mainWebServer cannot be null !!!");
		} else {
			mainWebServer.start(context, SPIWebServicePrimitives.strictStandAloneMode);
		}

		// The three clients target fixed endpoints on port 10001, which must match where
		// mainWebServer listens.
		neo4Jclient = Neo4JClient.createClient("http://localhost:10001/GovNeo4J");
		coreclient = CoreGovClient.createClient("http://localhost:10001/GovCore");
		systemClient = SystemGovClient.createClient("http://localhost:10001/GovSystem");
	}

	@BeforeEach
	public void setup() throws Exception {
		// Clears the graph before the test so data left by an earlier failed test cannot affect
		// it.
		neo4Jclient.query(createQuery(Neo4JReqConstant.DELETE_ALL));

		try {
			// Writes the header only when the file is new; I/O failures are logged and do not fail
			// the test.
			if (!statFile.exists()) {
				statFile.createNewFile();
				FileUtil.setContents(statFile, "testName;\tdate;\tduration (ms);\tquery_number;\tsession_number\n");
			}
		} catch (Throwable e) {
			LOG.warn("Impossible to read neo4j stat file csv");
		}

		// Taken last so cleanup and file work are not counted in the measured duration.
		startTime = System.currentTimeMillis();
	}

	protected GJaxbQuery createQuery(String q) {
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery(q);
		return query;
	}

	@AfterEach
	public void teardown() throws Exception {
		endTime = System.currentTimeMillis();
		long duration = endTime - startTime;

		Date date = new GregorianCalendar().getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm");

		try {
			// Rewrites the whole file as its old contents plus one row, which starts with a
			// separator, then the date, the duration in ms, and -1 in the query and session count
			// columns.
			FileUtil.setContents(statFile, FileUtil.getContents(statFile) + ";\t" + format.format(date) + ";\t" + duration + ";\t-1;\t-1" + "\n");
		} catch (Throwable e) {
			LOG.warn("Impossible to write in neo4j stat file csv");
		}

		// Clearing again after the test leaves the graph empty for the next test or for finish.
		neo4Jclient.query(createQuery(Neo4JReqConstant.DELETE_ALL));
	}

	@AfterAll
	public static void finish() throws Exception {
		if (mainWebServer != null) {
			mainWebServer.stop();
		}

		// Mirrors the cluster branch of initialize: drops the database created there and closes
		// both drivers.
		if (!Boolean.valueOf(context.get("neo4j-database-embedded").toString())) {
			driverClusterAdmin.query("DROP DATABASE " + CLUSTER_DATABASE_NAME + "; ");
			driverClusterAdmin.getDriver().close();
			driverClusterApp.getDriver().close();
		}

		// Stops the shared Jetty instance and clears the local registry so a later test class can
		// start its own servers.
		StaticJettyServer.getInstance().stop(true);
		LocalRegistry.getInstance().clear();
	}

	/************ COMMON METHODS THAN CAN BE USED IN OTHER TESTS *************/
	public void printNeo4jGraph() throws Exception {
		LOG.debug(JSONPrettyPrinter.print(this.neo4Jclient.query(this.createQuery(Neo4JReqConstant.SHOW_ALL)).getJsonResponse(), 2));
	}

	public void testIfNeo4jGraphIsEmpty() throws Exception {
		// check that the JSON answer is empty
		JSONObject graph = new JSONObject(this.neo4Jclient.query(this.createQuery(Neo4JReqConstant.SHOW_ALL)).getJsonResponse());
		JSONArray nodes = graph.getJSONArray("nodes");
		JSONArray edges = graph.getJSONArray("edges");

		boolean stop = false;
		long start = System.currentTimeMillis();
		long end = System.currentTimeMillis();

		// Leaves as soon as both arrays are empty, otherwise keeps looping until 30000 ms have
		// passed; the assertions below then decide the result.
		while (!stop && (end - start) < 30000) {
			if (nodes.length() == 0 && edges.length() == 0)
				stop = true;

			end = System.currentTimeMillis();
		}

		Assertions.assertEquals(0, nodes.length());
		Assertions.assertEquals(0, edges.length());
	}

	public JSONObject getNeo4JGraph() throws Exception {
		JSONObject graph = new JSONObject(this.neo4Jclient.query(this.createQuery(Neo4JReqConstant.SHOW_ALL)).getJsonResponse());
		return graph;
	}

	public GJaxbNode getNode(String id) throws Exception {
		GJaxbGetNode getReq = new GJaxbGetNode();
		getReq.setId(id);
		// The assertion fails the test when the core service returns no node for the id.
		GJaxbGetNodeResponse getResp = this.coreclient.getNode(getReq);
		Assertions.assertNotNull(getResp.getNode());
		return getResp.getNode();
	}

}
