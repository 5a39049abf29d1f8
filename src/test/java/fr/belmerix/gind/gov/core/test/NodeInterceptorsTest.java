/*
 * Checks the reactions the server runs when nodes are added, updated or removed. These include
 * objectives generated for actualities, risks and opportunities, and objectives cloned across Near
 * edges. Other cases cover edges derived from JSON-valued properties, changes passed from products
 * to goods, event rules deployed for sensors, and state machines registered in LLManager. Seeding
 * calls pass false as the last argument, while the calls whose effects are asserted pass true.
 * Results are read back by id with getNode and getEdge, where a null reply means the element is
 * gone.
 */
package fr.belmerix.gind.gov.core.test;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

public class NodeInterceptorsTest extends GovCoreTestSupport {

	/**
	 * The lower-case names match the collaboration and knowledge space that rulesOf queries.
	 */
	private static final GJaxbSelectedKnowledgeSpace DESIGN = ks("plant", "design");

	/**
	 * Replaces the node's BrokenEdges list with one holding a single edge from the node to
	 * targetId, so a second call keeps only the last edge.
	 */
	private static GJaxbNode withBrokenEdge(GJaxbNode node, String edgeId, String type, String targetId) {
		GJaxbNode.BrokenEdges.BrokenEdge be = new GJaxbNode.BrokenEdges.BrokenEdge();
		be.setEdge(edge(edgeId, type));
		be.setSourceId(node.getId());
		be.setTargetId(targetId);
		node.setBrokenEdges(new GJaxbNode.BrokenEdges());
		node.getBrokenEdges().getBrokenEdge().add(be);
		return node;
	}

	/** The text of the rules deployed for the sensor. */
	private List<String> rulesOf(String sensorId) throws Exception {
		GJaxbGetInterpretationConfigs req = new GJaxbGetInterpretationConfigs();
		req.setCollaborationName("plant");
		req.setKnowledgeSpaceName("design");
		// Keeps the stream definitions of plant/design that quote the sensor id in single quotes.
		// Because of the quotes, 'probe' does not match inside 'probe2'.
		return InterpretationConfigsManagerCommandClient.createClient("http://localhost:10001/LowLevelInterpretationManager").getInterpretationConfigs(req)
				.getInterpretationConfig().stream().map(c -> c.getCepRule().getStreamDefinition()).filter(r -> r.contains("'" + sensorId + "'")).toList();
	}

	/**
	 * The thresholds argument is a JSON array with one list of name/value pairs per threshold.
	 */
	private static GJaxbNode sensor(String id, String name, String type, String nature, String thresholds) {
		return with(with(with(node(id, "{http://fr.belmerix.gind/core-model}Sensor", name, GJaxbStatusType.ACTIVE), "type", type), "nature", nature), "thresholds",
				thresholds);
	}

	@Test
	public void activeActualitiesAndPotentialitiesGetTheirObjectives() throws Exception {
		// The expected naming by kind: an Actuality gets objective_<id> named "Treats <name>",
		// with a treats_<id> edge sourced at the objective. A Risk gets "Prevents <name>", and an
		// Opportunity gets an enables_<id> edge.
		addNode(node("fire", "Actuality", "Fire", GJaxbStatusType.ACTIVE), DESIGN, true);
		GJaxbNode objective = getNode("objective_fire", DESIGN);
		assertEquals("Treats Fire", value(objective, "name"));
		assertEquals("objective_fire", getEdge("treats_fire", DESIGN).getSource().getId());
		addNode(node("flood", "Risk", "Flood", GJaxbStatusType.ACTIVE), DESIGN, true);
		assertEquals("Prevents Flood", value(getNode("objective_flood", DESIGN), "name"));
		addNode(node("sale", "Opportunity", "Sale", GJaxbStatusType.ACTIVE), DESIGN, true);
		assertNotNull(getEdge("enables_sale", DESIGN));

		// The objective follows the actuality's status: frozen, then active again. Checks use
		// contains, so other statuses may also be present.
		updateNode(withStatus(getNode("fire", DESIGN), GJaxbStatusType.FREEZE), DESIGN, false, true);
		assertTrue(getNode("objective_fire", DESIGN).getStatus().contains(GJaxbStatusType.FREEZE));
		updateNode(withStatus(getNode("fire", DESIGN), GJaxbStatusType.ACTIVE), DESIGN, false, true);
		assertTrue(getNode("objective_fire", DESIGN).getStatus().contains(GJaxbStatusType.ACTIVE));

		// Removing the actuality also removes its generated objective.
		removeNode("fire", DESIGN, true);
		assertNull(getNode("objective_fire", DESIGN));
	}

	@Test
	public void anActiveActualityTakesTheObjectivesOfANearFrozenOneOnly() throws Exception {
		addNode(node("old_fire", "Actuality", "Old fire", GJaxbStatusType.FREEZE), DESIGN, false);
		addNode(node("extinguish", "Objective", "Extinguish", GJaxbStatusType.FREEZE), DESIGN, false);
		addEdge(edge("extinguish_old_fire", "Treats"), "extinguish", "old_fire", DESIGN, false);

		// A broken Impacts edge to the frozen actuality is not enough: the new one gets its own
		// objective and no clone.
		addNode(withBrokenEdge(node("fire", "Actuality", "Fire", GJaxbStatusType.ACTIVE), "fire_impacts", "Impacts", "old_fire"), DESIGN, true);
		assertNotNull(getNode("objective_fire", DESIGN));
		assertNull(getNode("extinguish_clonedFor_fire", DESIGN));

		// With a broken Near edge, the frozen actuality's objective is cloned as
		// <objective>_clonedFor_<id> and made ACTIVE. Its Treats edge is cloned to target the new
		// actuality, and no own objective is made.
		addNode(withBrokenEdge(node("new_fire", "Actuality", "New fire", GJaxbStatusType.ACTIVE), "new_fire_near", "{http://fr.belmerix.gind/core-model}Near",
				"old_fire"), DESIGN, true);
		GJaxbNode clone = getNode("extinguish_clonedFor_new_fire", DESIGN);
		assertTrue(clone.getStatus().contains(GJaxbStatusType.ACTIVE));
		assertEquals("new_fire", getEdge("extinguish_old_fire_clonedFor_new_fire", DESIGN).getTarget().getId());
		assertNull(getNode("objective_new_fire", DESIGN));
	}

	@Test
	public void aFunctionSatisfiesItsObjectives() throws Exception {
		GJaxbNode function = node("cooling", "Function", "Cooling");
		// Each row names an objective id and a pertinence; here cool does not exist yet.
		function.getProperty().add(createProperty("objectives satisfied", "[[{\"name\":\"id\",\"value\":\"cool\"},{\"name\":\"pertinence\",\"value\":\"high\"}]]"));
		addNode(function, DESIGN, true);
		// The edge id is auto_edge_<objective>_<function>, and the missing objective is created
		// with the collaboration's Objective type.
		GJaxbEdge satisfies = getEdge("auto_edge_cool_cooling", DESIGN);
		assertEquals(new QName(COLLAB_NS, "Satisfies"), satisfies.getType());
		assertEquals("cool", satisfies.getTarget().getId());
		assertEquals(new QName(COLLAB_NS, "Objective"), getNode("cool", DESIGN).getType());

		// Changing only pertinence keeps the same edge and updates it from high to low.
		updateNode(with(getNode("cooling", DESIGN), "objectives satisfied", "[[{\"name\":\"id\",\"value\":\"cool\"},{\"name\":\"pertinence\",\"value\":\"low\"}]]"),
				DESIGN, false, true);
		assertEquals("low", value(getEdge("auto_edge_cool_cooling", DESIGN), "pertinence"));
	}

	@Test
	public void anAddedAssetRegeneratesTheModelChainsOfTheInducedRisks() throws Exception {
		GJaxbNode leak = node("leak", "Risk", "Leak", GJaxbStatusType.FREEZE);
		// The consumes resource asks for any concept of the collaboration's Asset type.
		leak.getProperty().add(createProperty("consumes", "{\"resource\":[{\"type\":\"FROM_CONCEPT\",\"fromConcept\":{\"conceptType\":\"{" + COLLAB_NS + "}Asset\"}}]}"));
		addNode(leak, DESIGN, false);
		addNode(node("pressure", "Potential", "Pressure"), DESIGN, false);
		addEdge(edge("pressure_induces_leak", "Induces"), "pressure", "leak", DESIGN, false);
		// With no asset present, no chain exists for the induced risk.
		assertNull(getNode("leak_actuality", DESIGN));

		// An active asset generates leak_actuality, a leak_creates edge to it, and leak_prevent
		// and leak_treat nodes.
		addNode(node("pump", "Asset", "Pump", GJaxbStatusType.ACTIVE), DESIGN, true);
		assertEquals(new QName(COLLAB_NS, "Actuality"), getNode("leak_actuality", DESIGN).getType());
		assertEquals("leak_actuality", getEdge("leak_creates", DESIGN).getTarget().getId());
		assertNotNull(getNode("leak_prevent", DESIGN));
		assertNotNull(getNode("leak_treat", DESIGN));
	}

	@Test
	public void aProductPassesItsChangesOnToItsGoods() throws Exception {
		addNode(with(node("pump_model", "Product", "Pump model"), "picture", "pump_v1.png"), DESIGN, false);
		addNode(node("pump_1", "Good", "Pump 1"), DESIGN, false);
		// Conforms_To runs from the good to its product.
		addEdge(edge("pump_1_conforms", "Conforms_To"), "pump_1", "pump_model", DESIGN, false);

		// The picture change from v1 to v2 is copied onto the good.
		updateNode(with(getNode("pump_model", DESIGN), "picture", "pump_v2.png"), DESIGN, false, true);
		assertEquals("pump_v2.png", value(getNode("pump_1", DESIGN), "picture"));
	}

	@Test
	public void aBillOfMaterialsGivesMadeOfEdges() throws Exception {
		addNode(node("bolt", "Product", "Bolt"), DESIGN, false);
		addNode(node("nut", "Product", "Nut"), DESIGN, false);
		// Two entries, 4 bolts and 2 nuts, each referencing a product by id.
		String bom = "{\"resource\":[{\"fromProduct\":{\"product\":{\"id\":\"bolt\"},\"quantity\":{\"theoricValue\":{\"precise\":4}}}},"
				+ "{\"fromProduct\":{\"product\":{\"id\":\"nut\"},\"quantity\":{\"theoricValue\":{\"precise\":2}}}}]}";
		addNode(with(node("pump_model", "Product", "Pump model"), "bill of materials", bom), DESIGN, true);
		// Generated edges are named auto_made_of_<product>_<component>.
		GJaxbEdge madeOf = getEdge("auto_made_of_pump_model_bolt", DESIGN);
		assertEquals(new QName(COLLAB_NS, "Made_Of"), madeOf.getType());
		assertNotNull(getEdge("auto_made_of_pump_model_nut", DESIGN));
		// This hand-made Made_Of edge is not owned by the bill of materials.
		addEdge(edge("pump_model_spare_nut", "Made_Of"), "pump_model", "nut", DESIGN, false);

		// Dropping nut from the bill removes only the generated nut edge, so the hand-made one
		// must survive.
		updateNode(with(getNode("pump_model", DESIGN), "bill of materials",
				"{\"resource\":[{\"fromProduct\":{\"product\":{\"id\":\"bolt\"},\"quantity\":{\"theoricValue\":{\"precise\":4}}}}]}"), DESIGN, false, true);
		assertNull(getEdge("auto_made_of_pump_model_nut", DESIGN));
		assertNotNull(getEdge("auto_made_of_pump_model_bolt", DESIGN));
		assertNotNull(getEdge("pump_model_spare_nut", DESIGN));

		// Removing the product removes its generated edges.
		removeNode("pump_model", DESIGN, true);
		assertNull(getEdge("auto_made_of_pump_model_bolt", DESIGN));
	}

	@Test
	public void activeSensorsGetTheirRulesDeployed() throws Exception {
		// MAX 40 and MIN 5; the MIN threshold also carries an empty keywords value.
		addNode(sensor("thermometer", "Thermometer", "Quantitative", "Thermal", "[[{\"name\":\"type\",\"value\":\"MAX\"},{\"name\":\"value\",\"value\":\"40\"}],"
				+ "[{\"name\":\"type\",\"value\":\"MIN\"},{\"name\":\"value\",\"value\":\"5\"},{\"name\":\"keywords\",\"value\":\"\"}]]"), DESIGN, true);
		addNode(sensor("smoke_detector", "Smoke detector", "Dedicated", "Smoke", "[[{\"name\":\"type\",\"value\":\"MAX\"},{\"name\":\"value\",\"value\":\"1\"}]]"),
				DESIGN, true);

		List<String> rules = rulesOf("thermometer");
		// One rule per threshold. Values render as doubles, 40 becoming 40.0, and a Thermal nature
		// names the events High/Low Level Temperature.
		assertEquals(2, rules.size(), rules.toString());
		assertTrue(rules.stream().anyMatch(r -> r.contains("crosses above 40.0") && r.contains("High Level Temperature")), rules.toString());
		assertTrue(rules.stream().anyMatch(r -> r.contains("crosses below 5.0") && r.contains("Low Level Temperature")), rules.toString());
		// A Dedicated sensor's threshold gives a boolean rule instead of a numeric crossing.
		rules = rulesOf("smoke_detector");
		assertEquals(1, rules.size(), rules.toString());
		assertTrue(rules.get(0).contains("goes from false to true"), rules.toString());
	}

	@Test
	public void aCardiacSensorNamesTheRhythmItDetects() throws Exception {
		// MAX 120 must name Tachycardia and MIN 50 Bradycardia.
		addNode(sensor("heart", "Heart monitor", "Quantitative", "CARDIAC_RYTHM", "[[{\"name\":\"type\",\"value\":\"MAX\"},{\"name\":\"value\",\"value\":\"120\"}],"
				+ "[{\"name\":\"type\",\"value\":\"MIN\"},{\"name\":\"value\",\"value\":\"50\"}]]"), DESIGN, true);
		List<String> rules = rulesOf("heart");
		assertTrue(rules.stream().anyMatch(r -> r.contains("crosses above 120.0") && r.contains("Tachycardia")), rules.toString());
		assertTrue(rules.stream().anyMatch(r -> r.contains("crosses below 50.0") && r.contains("Bradycardia")), rules.toString());
	}

	@Test
	public void aSensorReferencingAKnownProblemUpdatesTheProblemNearIt() throws Exception {
		// The REFERENCE actuality is what the sensor names; the active one reaches it through
		// Near.
		addNode(node("overheat", "Actuality", "Overheat", GJaxbStatusType.REFERENCE), DESIGN, false);
		addNode(node("pump_overheat", "Actuality", "Pump overheat", GJaxbStatusType.ACTIVE), DESIGN, false);
		addEdge(edge("pump_overheat_near", "{http://fr.belmerix.gind/core-model}Near"), "pump_overheat", "overheat", DESIGN, false);
		// The referenced events value is itself a JSON string, hence the double escaping; it
		// points at overheat.
		addNode(sensor("probe", "Probe", "Quantitative", "Thermal", "[[{\"name\":\"type\",\"value\":\"MAX\"},{\"name\":\"value\",\"value\":\"80\"},"
				+ "{\"name\":\"referenced events\",\"value\":\"[[{\\\"name\\\":\\\"id\\\",\\\"value\\\":\\\"overheat\\\"},"
				+ "{\\\"name\\\":\\\"name\\\",\\\"value\\\":\\\"Overheat\\\"}]]\"}]]"), DESIGN, true);
		// The whole rule is compared. The published name is that of the active actuality near the
		// referenced one, not "Overheat".
		assertEquals(List.of("from sensorEvent[sensorId = 'probe'] when data__quantitative__value crosses above 80.0 publish 'Pump overheat'"), rulesOf("probe"));
	}

	@Test
	public void aStateMachineInheritsItsConceptAndIsSubmitted() throws Exception {
		GJaxbNode valve = node("valve", "Asset", "Valve", GJaxbStatusType.ACTIVE);
		valve.getProperty().add(createProperty("states", "[[{\"name\":\"name\",\"value\":\"leaking\"}]]"));
		valve.getProperty().add(createProperty("state transitions", "[]"));
		// The valve is never added first, so this update must store it.
		updateNode(valve, DESIGN, true, true);

		GJaxbNode read = getNode("valve", DESIGN);
		JSONArray states = new JSONArray(value(read, "states"));
		// One state was given but three are read back, along with a transition mentioning broken
		// and the default state working.
		assertEquals(3, states.length());
		assertTrue(value(read, "state transitions").contains("broken"));
		assertEquals("working", value(read, "default state"));
		// The state machine is keyed by node id under plant/design, and removing the node drops
		// it.
		assertTrue(LLManager.getInstance().getStateMachines("plant", "design").containsKey("valve"));

		removeNode("valve", DESIGN, true);
		assertFalse(LLManager.getInstance().getStateMachines("plant", "design").containsKey("valve"));
	}

	@Test
	public void aStockContainsTheProductsItManages() throws Exception {
		addNode(node("bolt", "Product", "Bolt"), DESIGN, false);
		addNode(node("nut", "Product", "Nut"), DESIGN, false);
		// Stock items reference products by id.
		addNode(with(node("store", "Stock", "Store"), "stocks manager",
				"{\"stockItem\":[{\"product\":{\"id\":\"bolt\",\"name\":\"Bolt\"}},{\"product\":{\"id\":\"nut\",\"name\":\"Nut\"}}]}"), DESIGN, true);
		// Generated edges are auto_contains_<stock>_<product> of type Contains.
		assertEquals(new QName(COLLAB_NS, "Contains"), getEdge("auto_contains_store_bolt", DESIGN).getType());
		assertNotNull(getEdge("auto_contains_store_nut", DESIGN));

		// Dropping nut removes only its edge; removing the stock then removes the rest.
		updateNode(with(getNode("store", DESIGN), "stocks manager", "{\"stockItem\":[{\"product\":{\"id\":\"bolt\",\"name\":\"Bolt\"}}]}"), DESIGN, false, true);
		assertNull(getEdge("auto_contains_store_nut", DESIGN));
		assertNotNull(getEdge("auto_contains_store_bolt", DESIGN));

		removeNode("store", DESIGN, true);
		assertNull(getEdge("auto_contains_store_bolt", DESIGN));
	}
}
