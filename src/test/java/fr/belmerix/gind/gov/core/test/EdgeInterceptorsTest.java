/*
 * Checks what the service does around edges when pre- and post-treatment is on. It covers default
 * conditions on causal links, model chains generated from Generates and Induces edges, LL code and
 * state machines handed to LLManager, properties inherited over Conforms_To, and susceptibilities
 * copied from a role to the resource that has it. Most tests add their nodes and first edges with
 * treatment off, then add, update or remove the edge under test with treatment on. The generated
 * nodes and edges are read back by their expected ids, and LLManager is read directly through its
 * instance.
 */
package fr.belmerix.gind.gov.core.test;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

import org.junit.jupiter.api.Test;

public class EdgeInterceptorsTest extends GovCoreTestSupport {

	private static final GJaxbSelectedKnowledgeSpace DESIGN = ks("plant", "design");
	/**
	 * Clark-form name of the Near edge type, used below as a backtick-quoted relationship type in
	 * Cypher.
	 */
	private static final String NEAR = "{http://fr.belmerix.gind/core-model}Near";

	/**
	 * Sets the edge's own source and target objects, so the request carries the full nodes as well
	 * as their ids.
	 */
	private static GJaxbEdge between(GJaxbEdge edge, GJaxbNode source, GJaxbNode target) {
		edge.setSource(source);
		edge.setTarget(target);
		return edge;
	}

	/**
	 * Runs the query in DESIGN and answers the nodes of the single model; if there is no single
	 * answer or no model, it answers an empty list.
	 */
	private List<GJaxbNode> nodes(String cypher) throws Exception {
		GJaxbQueryResponse.Single single = query(cypher, DESIGN).getSingle();
		GJaxbGenericModel model = single != null ? single.getGenericModel() : null;
		return model == null ? List.of() : model.getNode();
	}

	/** A FREEZE risk induced by the pressure, which the pump generates, and consuming assets. */
	private void addLeakRiskOfPressure() throws Exception {
		GJaxbNode leak = node("leak", "Risk", "Leak", GJaxbStatusType.FREEZE);
		// The leak consumes any concept of type Asset whose expected state is "broken", so both
		// ACTIVE assets added below can be affected.
		leak.getProperty().add(createProperty("consumes", "{\"resource\":[{\"type\":\"FROM_CONCEPT\",\"expectedState\":\"broken\","
				+ "\"fromConcept\":{\"conceptType\":\"{" + COLLAB_NS + "}Asset\"}}]}"));
		addNode(leak, DESIGN, false);
		addNode(node("pressure", "Potential", "Pressure"), DESIGN, false);
		addNode(node("pump", "Asset", "Pump", GJaxbStatusType.ACTIVE), DESIGN, false);
		addNode(node("tank", "Asset", "Tank", GJaxbStatusType.ACTIVE), DESIGN, false);
	}

	@Test
	public void causalLinksGetTheirDefaultConditionAndGeneratesRegeneratesTheChains() throws Exception {
		GJaxbNode risk = node("flood_risk", "Risk", "Flood risk", GJaxbStatusType.ACTIVE);
		GJaxbNode flood = node("flood", "Actuality", "Flood", GJaxbStatusType.FREEZE);
		addNode(risk, DESIGN, false);
		addNode(flood, DESIGN, false);
		// With treatment on, a Creates edge sent without a "triggering condition" must come back
		// with a non-blank one.
		addEdge(between(edge("flood_creates", "Creates"), risk, flood), "flood_risk", "flood", DESIGN, true);
		assertFalse(value(getEdge("flood_creates", DESIGN), "triggering condition").isBlank());

		addLeakRiskOfPressure();
		addEdge(edge("pressure_induces_leak", "Induces"), "pressure", "leak", DESIGN, false);
		// An Induces edge alone, with nothing generating the pressure, makes no chain yet; adding
		// Generates from the pump completes the path, and "leak_actuality" appears.
		assertNull(getNode("leak_actuality", DESIGN));
		addEdge(edge("pump_generates_pressure", "Generates"), "pump", "pressure", DESIGN, true);
		assertNotNull(getNode("leak_actuality", DESIGN));
	}

	@Test
	public void edgesCarryingLLCodeAreHandedToTheInterpreter() throws Exception {
		addNode(node("pump", "Asset", "Pump"), DESIGN, false);
		addNode(node("tank", "Asset", "Tank"), DESIGN, false);
		GJaxbEdge impacts = edge("pump_impacts_tank", "Impacts");
		// "existence condition" holds LL code that, with treatment on, is registered with
		// LLManager under the edge id for this collaboration and knowledge space.
		impacts.getProperty().add(createProperty("existence condition", "return $source.state == \"broken\";"));
		addEdge(impacts, "pump", "tank", DESIGN, true);
		assertTrue(LLManager.getInstance().getCodes("plant", "design").get("pump_impacts_tank").contains("broken"));

		// Same edge object with its only property changed; the update must replace the registered
		// code.
		impacts.getProperty().get(0).setValue("return $source.state == \"leaking\";");
		updateEdge(impacts, "pump", "tank", DESIGN, true);
		assertTrue(LLManager.getInstance().getCodes("plant", "design").get("pump_impacts_tank").contains("leaking"));
	}

	@Test
	public void aGoodInheritsFromItsProductUntilTheLinkIsDeleted() throws Exception {
		GJaxbNode product = node("pump_model", "Product", "Pump model");
		product.getProperty().add(createProperty("picture", "pump.png"));
		product.getProperty().add(createProperty("default state", "working"));
		addNode(product, DESIGN, false);
		GJaxbNode good = node("pump_1", "Good", "Pump 1");
		good.getProperty().add(createProperty("default state", "stopped"));
		addNode(good, DESIGN, false);

		// The good takes the product's "picture", which it lacks, but keeps its own "default
		// state".
		addEdge(edge("pump_1_conforms", "Conforms_To"), "pump_1", "pump_model", DESIGN, true);
		GJaxbNode read = getNode("pump_1", DESIGN);
		assertEquals("pump.png", value(read, "picture"));
		assertEquals("stopped", value(read, "default state"));

		// Removing the link clears the inherited picture (null or blank), while the good's own
		// "default state" stays.
		removeEdge("pump_1_conforms", DESIGN, true);
		read = getNode("pump_1", DESIGN);
		assertTrue(value(read, "picture") == null || value(read, "picture").isBlank(), value(read, "picture"));
		assertEquals("stopped", value(read, "default state"));
	}

	@Test
	public void anAssetWithAStateMachineIsSubmittedWhenSomethingIsFixedOntoIt() throws Exception {
		GJaxbNode valve = node("valve", "Asset", "Valve", GJaxbStatusType.ACTIVE);
		valve.getProperty().add(createProperty("states", "[[{\"name\":\"name\",\"value\":\"working\"}]]"));
		addNode(valve, DESIGN, false);
		addNode(node("probe", "{http://fr.belmerix.gind/core-model}Sensor", "Probe"), DESIGN, false);
		// Clears any machine already known for the valve, so the check after adding the edge sees
		// one submitted by that add.
		LLManager.getInstance().forgetStateMachine("valve", "plant", "design");

		addEdge(edge("probe_on_valve", "Fixed_Onto"), "probe", "valve", DESIGN, true);
		assertTrue(LLManager.getInstance().getStateMachines("plant", "design").containsKey("valve"));

		// Cleared again before the removal; the machine is expected back, so removing the edge
		// submits the asset too.
		LLManager.getInstance().forgetStateMachine("valve", "plant", "design");
		removeEdge("probe_on_valve", DESIGN, true);
		assertTrue(LLManager.getInstance().getStateMachines("plant", "design").containsKey("valve"));
	}

	@Test
	public void aResourceTakesTheSusceptibilitiesAndCausalTreesOfItsRole() throws Exception {
		addNode(node("operator", "Role", "Operator"), DESIGN, false);
		addNode(node("heat", "Potential", "Heat"), DESIGN, false);
		addNode(node("burn_risk", "Risk", "Burn risk", GJaxbStatusType.FREEZE), DESIGN, false);
		GJaxbEdge susceptible = edge("operator_susceptible_heat", "Is_Susceptible_To");
		// The condition returns the string "Burn risk", the name of the risk node added above.
		susceptible.getProperty().add(createProperty("susceptibility condition", "return \"Burn risk\";"));
		addEdge(susceptible, "operator", "heat", DESIGN, false);
		addNode(node("alice", "Person", "Alice"), DESIGN, false);

		// Linking Alice to the role must copy the susceptibility as "heat__alice_susceptible" and
		// clone the risk as one FREEZE node joined by Near to burn_risk.
		addEdge(edge("alice_has_operator", "Has"), "alice", "operator", DESIGN, true);
		assertEquals("heat", getEdge("heat__alice_susceptible", DESIGN).getTarget().getId());
		String clones = "match (c:FREEZE)-[:`" + NEAR + "`]->(o { modelNodeId: 'burn_risk_c__plant_k__design' }) return c";
		assertEquals(1, nodes(clones).size());

		// Removing the Has link must take away both the copied edge and the clone.
		removeEdge("alice_has_operator", DESIGN, true);
		assertNull(getEdge("heat__alice_susceptible", DESIGN));
		assertEquals(0, nodes(clones).size());
	}

	@Test
	public void anInducedRiskGetsItsModelChainOnce() throws Exception {
		addLeakRiskOfPressure();
		addEdge(edge("pump_generates_pressure", "Generates"), "pump", "pressure", DESIGN, false);
		addEdge(edge("pressure_induces_leak", "Induces"), "pressure", "leak", DESIGN, true);

		// The generated chain: a frozen actuality, prevent and treat objectives joined by Treats,
		// a Creates edge with a condition, and per-asset instances such as "leak__tank__pump",
		// which impacts the tank.
		assertEquals(GJaxbStatusType.FREEZE, getNode("leak_actuality", DESIGN).getStatus().get(0));
		assertEquals("Prevent: Leak", value(getNode("leak_prevent", DESIGN), "name"));
		assertEquals("leak_treat", getEdge("leak_treats", DESIGN).getSource().getId());
		assertFalse(value(getEdge("leak_creates", DESIGN), "triggering condition").isBlank());
		GJaxbNode instance = getNode("leak__tank__pump", DESIGN);
		assertEquals("tank", getEdge("leak__tank__pump_impacts", DESIGN).getTarget().getId());
		assertNotNull(getNode("leak_actuality__tank", DESIGN));

		// Sending the same Induces edge again must add no nodes and leave the "generated
		// fingerprint" unchanged, so the chain is made only once.
		int count = getNeo4JGraph().getJSONArray("nodes").length();
		updateEdge(edge("pressure_induces_leak", "Induces"), "pressure", "leak", DESIGN, true);
		assertEquals(count, getNeo4JGraph().getJSONArray("nodes").length());
		assertEquals(value(instance, "generated fingerprint"), value(getNode("leak__tank__pump", DESIGN), "generated fingerprint"));
	}
}
