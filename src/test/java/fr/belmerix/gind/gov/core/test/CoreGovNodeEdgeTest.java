/*
 * Runs the GovCore node, edge and query operations end to end, through the SOAP client and the
 * helpers of GovCoreTestSupport, against the running service and its Neo4j graph. Each test writes
 * into the "plant" collaboration in the "design" or "operation" knowledge space. It then reads
 * back through the same operations to check what was stored and that knowledge spaces stay apart.
 * It also checks that refused requests raise a FaultMessage. Two tests go below the web
 * operations: one passes the stored id form straight into Cypher, and one calls the implementation
 * found in the local registry.
 */
package fr.belmerix.gind.gov.core.test;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class CoreGovNodeEdgeTest extends GovCoreTestSupport {

	/**
	 * DESIGN and OPERATION share a collaboration but differ in knowledge space, so the same node
	 * id can exist in both without clashing.
	 */
	private static final GJaxbSelectedKnowledgeSpace DESIGN = ks("plant", "design");
	private static final GJaxbSelectedKnowledgeSpace OPERATION = ks("plant", "operation");

	@Test
	public void addedNodeComesBackInItsKnowledgeSpaceOnly() throws Exception {
		// The answer is the plain model id "pump", not the longer
		// "<id>_c__<collaboration>_k__<knowledge space>" form that the graph stores (see the
		// modelNodeId literals further down).
		assertEquals("pump", addNode(node("pump", "Asset", "Pump", GJaxbStatusType.ACTIVE), DESIGN, false));

		GJaxbNode read = getNode("pump", DESIGN);
		assertEquals("pump", read.getId());
		assertEquals(new QName(COLLAB_NS, "Asset"), read.getType());
		assertEquals("Pump", value(read, "name"));
		assertTrue(read.getStatus().contains(GJaxbStatusType.ACTIVE));
		// node() never sets "Created at", so the test expects the service to add it when it
		// creates the node.
		assertNotNull(value(read, "Created at"));

		// Reading the same id in OPERATION before anything is added there must give null, not the
		// DESIGN node.
		assertNull(getNode("pump", OPERATION));
		addNode(node("pump", "Asset", "Other pump"), OPERATION, false);
		assertEquals("Other pump", value(getNode("pump", OPERATION), "name"));
		assertEquals("Pump", value(getNode("pump", DESIGN), "name"));
	}

	@Test
	public void updateChangesANodeAndCreatesOnlyWhenAsked() throws Exception {
		addNode(node("valve", "Asset", "Valve"), DESIGN, false);
		updateNode(node("valve", "Asset", "Main valve", GJaxbStatusType.FREEZE), DESIGN, false, false);
		GJaxbNode read = getNode("valve", DESIGN);
		assertEquals("Main valve", value(read, "name"));
		assertTrue(read.getStatus().contains(GJaxbStatusType.FREEZE));

		// "tank" does not exist yet, so the update with createIfNotExist false must leave nothing
		// behind; only the second call, with true, creates it.
		updateNode(node("tank", "Asset", "Tank"), DESIGN, false, false);
		assertNull(getNode("tank", DESIGN));
		updateNode(node("tank", "Asset", "Tank"), DESIGN, true, false);
		assertEquals("Tank", value(getNode("tank", DESIGN), "name"));
	}

	@Test
	public void removedNodeIsGone() throws Exception {
		addNode(node("pipe", "Asset", "Pipe"), DESIGN, false);
		// removeNode answers nothing, so the null read afterwards is the only check.
		removeNode("pipe", DESIGN, false);
		assertNull(getNode("pipe", DESIGN));
	}

	@Test
	public void edgeIsAddedReadUpdatedAndRemoved() throws Exception {
		addNode(node("pump", "Asset", "Pump"), DESIGN, false);
		addNode(node("leak", "Risk", "Leak"), DESIGN, false);
		GJaxbEdge edge = edge("pump_leak", "Generates");
		// node-less edge() adds no properties, so this "name" is property 0, which the update
		// below changes through get(0).
		edge.getProperty().add(createProperty("name", "generates"));
		assertEquals("pump_leak", addEdge(edge, "pump", "leak", DESIGN, false));

		GJaxbGetEdge get = new GJaxbGetEdge();
		get.setId("pump_leak");
		get.setSelectedKnowledgeSpace(DESIGN);
		// Calls the raw client instead of the getEdge helper, because only the full response also
		// carries the source and target nodes.
		GJaxbGetEdgeResponse read = coreclient.getEdge(get);
		assertEquals(new QName(COLLAB_NS, "Generates"), read.getEdge().getType());
		assertEquals("pump", read.getSourceNode().getNode().getId());
		assertEquals("Leak", value(read.getTargetNode().getNode(), "name"));

		edge.getProperty().get(0).setValue("generates often");
		updateEdge(edge, "pump", "leak", DESIGN, false);
		assertEquals("generates often", value(getEdge("pump_leak", DESIGN), "name"));

		// removeEdge answers the edge it removed, and the node at its source must survive the
		// removal.
		assertEquals("pump_leak", removeEdge("pump_leak", DESIGN, false).getId());
		assertNull(getEdge("pump_leak", DESIGN));
		assertNotNull(getNode("pump", DESIGN));
	}

	@Test
	public void queryAnswersOneOrSeveralModels() throws Exception {
		addNode(node("pump", "Asset", "Pump"), DESIGN, false);
		addNode(node("valve", "Asset", "Valve"), DESIGN, false);

		// Labels are the full type in Clark form, "{namespace}local", quoted with backticks
		// because of the braces and slashes; the two Asset nodes come back together in one single
		// model.
		GJaxbQueryResponse single = query("match (n:`{" + COLLAB_NS + "}Asset`) return n", DESIGN);
		assertEquals(2, single.getSingle().getGenericModel().getNode().size());

		addEdge(edge("pump_valve", "Has"), "pump", "valve", DESIGN, false);
		addEdge(edge("valve_pump", "Has"), "valve", "pump", DESIGN, false);
		// A path query gives one row per path: two opposite Has edges give two rows, which come
		// back in getMultiple as one model per row, each holding one edge.
		GJaxbQueryResponse multiple = query("match p=(a)-[r]->(b) return p", DESIGN);
		assertNull(multiple.getSingle());
		assertEquals(2, multiple.getMultiple().getGenericModel().size());
		assertEquals(1, multiple.getMultiple().getGenericModel().get(0).getEdge().size());

		// With a null knowledge space the nodes are picked by their stored modelNodeId, for
		// example "pump_c__plant_k__design"; the numeric rate 3 comes back as the string "3".
		GJaxbQueryResponse feeds = query("match (a { modelNodeId: 'pump_c__plant_k__design' }), (b { modelNodeId: 'valve_c__plant_k__design' }) "
				+ "create p=(a)-[:Feeds { rate: 3 }]->(b) return p", null);
		assertEquals("3", value(feeds.getSingle().getGenericModel().getEdge().get(0), "rate"));
	}

	@Test
	public void edgesOfAKnowledgeSpaceAreListedWithTheirEnds() throws Exception {
		// The collaboration name contains a backtick, the character Cypher uses to quote names,
		// and the lookup by that name must still find the edge.
		GJaxbSelectedKnowledgeSpace bobs = ks("Bob`s plant", "design");
		addNode(node("pump", "Asset", "Pump"), bobs, false);
		addNode(node("valve", "Asset", "Valve"), bobs, false);
		addEdge(edge("pump_valve", "Has"), "pump", "valve", bobs, false);
		// findEdgeIdsWithEndpoints is called on the implementation registered at the GovCore
		// address; each entry is {edge id, source id, target id}.
		CoreGovImpl core = (CoreGovImpl) LocalRegistry.getInstance().getImplementation("http://localhost:10001/GovCore");
		List<String[]> edges = core.findEdgeIdsWithEndpoints("Bob`s plant", "design");
		assertEquals(1, edges.size());
		assertArrayEquals(new String[] { "pump_valve", "pump", "valve" }, edges.get(0));
	}

	@Test
	public void aRestartedServiceMakesItsFulltextIndexesAgain() throws Exception {
		// The index is dropped and the service restarted in strict stand-alone mode; the fulltext
		// search for 'pump' then finds "Pump one" only if the restart made good_name_ft again.
		neo4Jclient.query(createQuery("DROP INDEX good_name_ft"));
		mainWebServer.stop();
		mainWebServer.start(context, SPIWebServicePrimitives.strictStandAloneMode);
		addNode(node("pump_1", "Good", "Pump one"), DESIGN, false);
		JSONObject found = new JSONObject(
				neo4Jclient.query(createQuery("CALL db.index.fulltext.queryNodes('good_name_ft', 'pump') YIELD node RETURN node")).getJsonResponse());
		assertEquals(1, found.getJSONArray("nodes").length());
	}

	@Test
	public void brokenEdgesBecomeEdgesOnceTheirOtherEndExists() throws Exception {
		GJaxbNode pump = node("pump", "Asset", "Pump");
		// A broken edge records an edge whose other end is missing: "valve" does not exist when
		// "pump" is created here through an update with createIfNotExist true.
		GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
		be.setEdge(edge("pump_valve", "Has"));
		be.setSourceId("pump");
		be.setTargetId("valve");
		pump.setBrokenEdges(new GJaxbNode.BrokenEdges());
		pump.getBrokenEdges().getBrokenEdge().add(be);
		updateNode(pump, DESIGN, true, false);
		// The edge exists at once, but its target has no type while "valve" is unknown.
		assertNull(getEdge("pump_valve", DESIGN).getTarget().getType());

		// Adding "valve" must complete the pending edge, so its type and its target's name can
		// then be read.
		addNode(node("valve", "Asset", "Valve"), DESIGN, false);
		GJaxbEdge read = getEdge("pump_valve", DESIGN);
		assertEquals(new QName(COLLAB_NS, "Has"), read.getType());
		assertEquals("Valve", value(read.getTarget(), "name"));
	}

	@Test
	public void requestsTheCodeRefusesAreFaults() {
		// Both an empty add request and a node that is ACTIVE and FREEZE at once must be refused
		// with a FaultMessage.
		assertThrows(FaultMessage.class, () -> coreclient.addNode(new GJaxbAddNode()));
		assertThrows(FaultMessage.class,
				() -> updateNode(node("pump", "Asset", "Pump", GJaxbStatusType.ACTIVE, GJaxbStatusType.FREEZE), DESIGN, true, false));
	}
}
