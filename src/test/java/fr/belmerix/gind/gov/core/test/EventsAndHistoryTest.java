/*
 * Starts GovCore with its history kept in a storage service and checks two of its outputs: events
 * sent to a subscribed consumer, and records added to the "KnowledgeHistory" collection. A small
 * JDK HTTP server on a free local port acts as the consumer and queues the body of each request it
 * receives. The test subscribes it by posting a raw SOAP subscribe message to the service's
 * subscriber endpoint. Node adds and removes then go through the GovCore client, and the tests
 * wait, within time limits, for the event or the history records.
 */
package fr.belmerix.gind.gov.core.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core.CoreGovWebService;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.client.StorageClient;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/** GovCore started with its history kept in the storage, and a consumer of its events on this machine. */
public class EventsAndHistoryTest extends GovCoreTestSupport {

	private static final String STORAGE = "http://localhost:10001/Storage";
	private static final GJaxbSelectedKnowledgeSpace DESIGN = ks("plant", "design");

	private static HttpServer consumer;
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@BeforeAll
	public static void initialize() throws Exception {
		// The subclass puts "historize" and the storage address into the context before the
		// service's own onInit runs, and it is assigned before the base initialization below.
		mainWebServer = new CoreGovWebService() {
			@Override
			public void onInit(Map<String, Object> context) {
				context.put("historize", "true");
				context.put("storage", STORAGE);
				super.onInit(context);
			}
		};
		AbstractNeo4JStatTest.initialize();
		// Port 0 takes any free port; subscribe reads the real one back from the server's address.
		consumer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		consumer.createContext("/consumer", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 answers 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		consumer.start();
	}

	@AfterAll
	public static void stopConsumer() {
		consumer.stop(0);
	}

	private String subscribe(String topic) throws Exception {
		String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<p:subscribe xmlns:p=\"http://www.gind.belmerix.fr/event/producer\"><consumerAddress>http://localhost:"
				+ consumer.getAddress().getPort() + "/consumer</consumerAddress><topic>{http://www.gind.belmerix.fr/EventType}" + topic
				+ "</topic></p:subscribe></soap:Body></soap:Envelope>";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:10001/GovCoreSubscriber"))
				.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void aSubscribedConsumerReceivesTheEventsAskedFor() throws Exception {
		// The reply carries true for a known topic and false for an unknown one.
		assertTrue(subscribe("addNodeTopic").contains(">true<"));
		assertTrue(subscribe("noSuchTopic").contains(">false<"));

		GJaxbAddNode add = new GJaxbAddNode();
		add.setNode(node("pump", "Asset", "Pump", GJaxbStatusType.ACTIVE));
		add.setSelectedKnowledgeSpace(DESIGN);
		add.setNotification(notification(true));
		coreclient.addNode(add);
		// Waits up to 20 s for the event of the notified add, which must name the event, the
		// topic, the collaboration, the knowledge space and the node id.
		String event = received.poll(20, TimeUnit.SECONDS);
		assertTrue(event.contains("addNodeEvent"), event);
		assertTrue(event.contains("addNodeTopic"), event);
		assertTrue(event.contains(">plant<") && event.contains(">design<") && event.contains(">pump<"), event);

		add.setNode(node("valve", "Asset", "Valve"));
		// The same request with notification off must deliver nothing within 3 s.
		add.setNotification(notification(false));
		coreclient.addNode(add);
		assertNull(received.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void addsAndRemovesAreKeptInTheHistory() throws Exception {
		// The loop below polls this list's size, so the test counts on it showing records the
		// service stores afterwards.
		List<Object> history = ((StorageClient) StorageClient.createClient(STORAGE)).getCollection("KnowledgeHistory");
		int before = history.size();
		addNode(node("tank", "Asset", "Tank"), DESIGN, false);
		GJaxbRemoveNode remove = new GJaxbRemoveNode();
		remove.setId("tank");
		remove.setSelectedKnowledgeSpace(DESIGN);
		coreclient.removeNode(remove);

		long end = System.currentTimeMillis() + 20000;
		while (history.size() < before + 2 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(before + 2, history.size());
		// Each of the two new records is an XML element whose text is JSON naming the
		// collaboration and the node.
		for (Object document : history.subList(before, before + 2)) {
			JSONObject json = new JSONObject(((Element) document).getTextContent());
			assertEquals("plant", json.getString("collaborationName"));
			assertEquals("tank", json.getJSONObject("content").getJSONObject("node").getString("id"));
		}
	}
}
