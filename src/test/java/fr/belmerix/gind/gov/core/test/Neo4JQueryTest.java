/*
 * Checks the Cypher query service against a small graph: two asset nodes joined by one edge,
 * stored in one or two knowledge spaces. Each test seeds the graph through the support helpers. It
 * then sends a query, with an optional knowledge-space selection, through the Neo4J client. The
 * JSON answer is reduced to a sorted list of model ids, so results compare regardless of row
 * order. The expected ids show that stored elements carry their collaboration and knowledge space
 * in lower case: pump added to Plant/Design is answered as pump_c__plant_k__design.
 */
package fr.belmerix.gind.gov.core.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.neo4j.FaultMessage;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class Neo4JQueryTest extends GovCoreTestSupport {

	/**
	 * Both spaces share the collaboration, so the tests can filter on the knowledge space alone.
	 */
	private static final GJaxbSelectedKnowledgeSpace DESIGN = ks("Plant", "Design");
	private static final GJaxbSelectedKnowledgeSpace OPERATION = ks("Plant", "Operation");

	/**
	 * A null selection sends the query unrestricted; the parsed response exposes "nodes" and
	 * "edges" arrays.
	 */
	private JSONObject neo4jQuery(String cypher, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		GJaxbQuery query = createQuery(cypher);
		query.setSelectedKnowledgeSpace(ks);
		return new JSONObject(neo4Jclient.query(query).getJsonResponse());
	}

	/**
	 * Serves both node and edge arrays by taking any property named modelNodeId or modelEdgeId; an
	 * item with neither adds nothing.
	 */
	private static List<String> modelIds(JSONArray items) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			JSONArray props = items.getJSONObject(i).getJSONArray("properties");
			for (int j = 0; j < props.length(); j++) {
				String name = props.getJSONObject(j).getString("name");
				if (name.equals("modelNodeId") || name.equals("modelEdgeId")) {
					ids.add(props.getJSONObject(j).getString("value"));
				}
			}
		}
		// A null comparator sorts in natural String order, so service row order does not matter.
		ids.sort(null);
		return ids;
	}

	/**
	 * Only the pump is ACTIVE, which lets the label query below match a single node.
	 */
	private void addPumpAndValve(GJaxbSelectedKnowledgeSpace ks) throws Exception {
		addNode(node("pump", "Asset", "Pump", GJaxbStatusType.ACTIVE), ks, false);
		addNode(node("valve", "Asset", "Valve"), ks, false);
		addEdge(edge("pump_valve", "Has"), "pump", "valve", ks, false);
	}

	@Test
	public void everyNodeAndEdgeIsAnswered() throws Exception {
		addPumpAndValve(DESIGN);
		JSONObject graph = getNeo4JGraph();
		assertEquals(List.of("pump_c__plant_k__design", "valve_c__plant_k__design"), modelIds(graph.getJSONArray("nodes")));
		assertEquals(List.of("pump_valve_c__plant_k__design"), modelIds(graph.getJSONArray("edges")));
	}

	@Test
	public void aSelectedKnowledgeSpaceFiltersTheNodes() throws Exception {
		addPumpAndValve(DESIGN);
		addPumpAndValve(OPERATION);
		// With no selection, both spaces answer: two nodes each, four in all.
		assertEquals(4, neo4jQuery("match (n) return n", null).getJSONArray("nodes").length());
		assertEquals(List.of("pump_c__plant_k__operation", "valve_c__plant_k__operation"),
				modelIds(neo4jQuery("match (n) return n", OPERATION).getJSONArray("nodes")));
		assertEquals(List.of("pump_c__plant_k__design"),
				modelIds(neo4jQuery("match (n:ACTIVE) return n", DESIGN).getJSONArray("nodes")));
		// A selection with a null collaboration is still expected to filter on the knowledge space
		// name.
		assertEquals(List.of("pump_c__plant_k__operation", "valve_c__plant_k__operation"),
				modelIds(neo4jQuery("match (n) return n", ks(null, "Operation")).getJSONArray("nodes")));
		assertEquals(List.of("pump_c__plant_k__operation"),
				modelIds(neo4jQuery("match (n { property_name: 'Pump' }) return n", OPERATION).getJSONArray("nodes")));
	}

	@Test
	public void aPathGivesItsNodesAndEdges() throws Exception {
		addPumpAndValve(DESIGN);
		addPumpAndValve(OPERATION);
		// A returned path must expand into its nodes and edge, and the Operation copy is excluded
		// by the selection.
		JSONObject path = neo4jQuery("match p=(a)-[r]->(b) return p", DESIGN);
		assertEquals(List.of("pump_c__plant_k__design", "valve_c__plant_k__design"), modelIds(path.getJSONArray("nodes")));
		assertEquals(List.of("pump_valve_c__plant_k__design"), modelIds(path.getJSONArray("edges")));
	}

	@Test
	public void aBadQueryIsAFault() {
		// The missing closing parenthesis makes the Cypher invalid, which must surface as a
		// FaultMessage.
		assertThrows(FaultMessage.class, () -> neo4jQuery("match (n return n", null));
	}
}
