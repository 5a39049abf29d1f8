/*
 * Checks the rules the service applies when a node's status or properties change: objectives
 * stamped on activation, risks and the actualities they create following each other, receipts
 * filling stocks, near edges made from similar concepts, validation passed from an inferred
 * instance to its objectives, and unchanged updates left unwritten. Each test builds a small graph
 * in "plant"/"design" with the support helpers. It then makes one change through addNode or
 * updateNode and reads the effect back. waitFor polls for an effect that reaches another node
 * later.
 */
package fr.belmerix.gind.gov.core.test;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

public class CoreGovRulesTest extends GovCoreTestSupport {

	private static final GJaxbSelectedKnowledgeSpace DESIGN = ks("plant", "design");

	/**
	 * Polls every 200 ms for up to 20 s, then asserts once more, so a condition that turns true on
	 * the last check still passes.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(condition.call());
	}

	/**
	 * Reads the node afresh each time, so the status includes any rules applied since the caller
	 * last read it.
	 */
	private boolean hasStatus(String id, GJaxbStatusType status) throws Exception {
		return getNode(id, DESIGN).getStatus().contains(status);
	}

	@Test
	public void anObjectiveBecomingActiveIsStamped() throws Exception {
		addNode(node("objective", "Objective", "Treat the leak", GJaxbStatusType.FREEZE), DESIGN, false);
		GJaxbNode objective = getNode("objective", DESIGN);
		// "Created at" parses as an ISO local date-time; the 20 ms pause lets a new stamp fall
		// strictly after the first one.
		LocalDateTime created = LocalDateTime.parse(value(objective, "Created at"));
		Thread.sleep(20);
		updateNode(withStatus(objective, GJaxbStatusType.ACTIVE), DESIGN, false, false);
		String stamped = value(getNode("objective", DESIGN), "Created at");
		assertNotNull(stamped);
		assertTrue(LocalDateTime.parse(stamped).isAfter(created));
	}

	@Test
	public void risksAndTheActualitiesTheyCreateFollowEachOther() throws Exception {
		GJaxbNode risk = node("leak_risk", "Risk", "Leak risk", GJaxbStatusType.ACTIVE);
		risk.getProperty().add(createProperty("probability", "0.5"));
		addNode(risk, DESIGN, false);
		addNode(node("leak", "Actuality", "Leak", GJaxbStatusType.FREEZE), DESIGN, false);
		// The Creates edge from the risk to the actuality is the link the status rules below
		// follow in both directions.
		addEdge(edge("leak_risk_creates", "Creates"), "leak_risk", "leak", DESIGN, false);

		// an actuality becoming ACTIVE freezes its risks
		updateNode(withStatus(getNode("leak", DESIGN), GJaxbStatusType.ACTIVE), DESIGN, false, false);
		assertTrue(hasStatus("leak_risk", GJaxbStatusType.FREEZE));
		// the risk stays FREEZE while its actuality is ACTIVE
		updateNode(withStatus(getNode("leak_risk", DESIGN), GJaxbStatusType.ACTIVE), DESIGN, false, false);
		assertTrue(hasStatus("leak_risk", GJaxbStatusType.FREEZE));
		// the actuality going back to FREEZE releases the risk
		updateNode(withStatus(getNode("leak", DESIGN), GJaxbStatusType.FREEZE), DESIGN, false, false);
		assertTrue(hasStatus("leak_risk", GJaxbStatusType.ACTIVE));
		// a certain risk activates its frozen actuality
		GJaxbNode certain = getNode("leak_risk", DESIGN);
		with(certain, "probability", "1");
		updateNode(certain, DESIGN, false, false);
		assertTrue(hasStatus("leak", GJaxbStatusType.ACTIVE));
	}

	@Test
	public void aReceiptFillsItsStockAndAnOlderLevelDoesNotUndoIt() throws Exception {
		GJaxbNode stock = node("tank", "Stock", "Tank", GJaxbStatusType.ACTIVE);
		stock.getProperty().add(createProperty("level", "10"));
		addNode(stock, DESIGN, false);
		// The type is in Clark form, so node() keeps it instead of putting it in the collaborative
		// namespace; "produces" points at the stock "tank" with a precise quantity of 5.
		GJaxbNode receipt = node("delivery", "{http://fr.belmerix.gind/production-model}Receipt", "Delivery", GJaxbStatusType.FREEZE);
		receipt.getProperty().add(createProperty("produces",
				"{\"resource\":[{\"fromStock\":{\"stock\":{\"stockId\":\"tank\"},\"quantity\":{\"theoricValue\":{\"precise\":5}}}}]}"));
		addNode(receipt, DESIGN, false);

		// Activating the receipt adds its 5 to the level of 10, giving "15".
		updateNode(withStatus(getNode("delivery", DESIGN), GJaxbStatusType.ACTIVE), DESIGN, false, false);
		assertEquals("15", value(getNode("tank", DESIGN), "level"));

		// stock is the local object still holding level "10"; sending it with only the name
		// changed must not set the level back, so "15" stays.
		with(stock, "name", "Main tank");
		updateNode(stock, DESIGN, false, false);
		GJaxbNode read = getNode("tank", DESIGN);
		assertEquals("Main tank", value(read, "name"));
		assertEquals("15", value(read, "level"));
	}

	@Test
	public void similarConceptsGetANearEdge() throws Exception {
		addNode(node("valve", "Person", "Valve expert"), DESIGN, false);
		GJaxbNode pump = node("pump", "Person", "Pump expert");
		// "similar concepts" is a list of rows of name/value pairs; this row names "valve" with
		// near 0.8, and treatment is on so the rules see it.
		pump.getProperty().add(createProperty("similar concepts", "[[{\"name\":\"id\",\"value\":\"valve\"},{\"name\":\"near\",\"value\":\"0.8\"}]]"));
		addNode(pump, DESIGN, true);

		// The expected id is "edge_" + source id + "_" + target id, for a Near edge in the
		// core-model namespace that carries 0.8 as "near at".
		GJaxbEdge near = getEdge("edge_pump_valve", DESIGN);
		assertEquals(new QName("http://fr.belmerix.gind/core-model", "Near"), near.getType());
		assertEquals("valve", near.getTarget().getId());
		assertEquals("0.8", value(near, "near at"));
	}

	@Test
	public void aValidatedInferenceValidatesTheInstanceAndItsObjectives() throws Exception {
		addNode(node("fire", "Actuality", "Fire", GJaxbStatusType.NOT_VALIDATED), DESIGN, false);
		addNode(node("extinguish", "Objective", "Extinguish", GJaxbStatusType.ACTIVE), DESIGN, false);
		addEdge(edge("extinguish_fire", "Treats"), "extinguish", "fire", DESIGN, false);

		GJaxbNode fire = getNode("fire", DESIGN);
		// JSON nested in JSON: an "infer by" row whose "Validated by" value is itself a list of
		// name/value rows.
		String inferBy = "[[{\"name\":\"Validated by\",\"value\":\"[[{\\\"name\\\":\\\"user\\\",\\\"value\\\":\\\"alice\\\"}]]\"}]]";
		fire.getProperty().add(createProperty("infer by", inferBy));
		updateNode(fire, DESIGN, false, false);

		// The update removes NOT_VALIDATED from the instance at once, while the copy of "infer by"
		// to the objective joined by Treats arrives later and is waited for.
		assertFalse(hasStatus("fire", GJaxbStatusType.NOT_VALIDATED));
		waitFor(() -> inferBy.equals(value(getNode("extinguish", DESIGN), "infer by")));
	}

	@Test
	public void anUnchangedNodeIsNotWrittenAndItsDiagramPlaceIsKept() throws Exception {
		GJaxbNode pump = node("pump", "Person", "Pump expert");
		pump.setModeling(new GJaxbNode.Modeling());
		GJaxbNode.Modeling.ItemView view = new GJaxbNode.Modeling.ItemView();
		view.setPackageName("plant diagram");
		view.setPosition(new GJaxbPosition());
		view.getPosition().setX(100);
		view.getPosition().setY(50);
		pump.getModeling().getItemView().add(view);
		addNode(pump, DESIGN, false);

		// Built by hand to add the label "tagged", which no helper sets; the node is sent exactly
		// as read, so the update must not write it and no node carries the label.
		GJaxbUpdateNode unchanged = new GJaxbUpdateNode();
		unchanged.setNode(getNode("pump", DESIGN));
		unchanged.setSelectedKnowledgeSpace(DESIGN);
		unchanged.getLabel().add("tagged");
		coreclient.updateNode(unchanged);
		assertTrue(query("match (n:tagged) return n", DESIGN).getMultiple().getGenericModel().isEmpty());

		// Changing the name makes the update a real write; the diagram position is also sent moved
		// to 0,0, yet the stored x must stay at 100.
		GJaxbNode moved = getNode("pump", DESIGN);
		with(moved, "name", "Main pump expert");
		moved.getModeling().getItemView().get(0).getPosition().setX(0);
		moved.getModeling().getItemView().get(0).getPosition().setY(0);
		unchanged.setNode(moved);
		coreclient.updateNode(unchanged);
		GJaxbNode read = getNode("pump", DESIGN);
		assertEquals("Main pump expert", value(read, "name"));
		assertEquals(100f, read.getModeling().getItemView().get(0).getPosition().getX());
		// This time the update was written, so the label is now on the node and the match finds
		// it.
		assertNotNull(query("match (n:tagged) return n", DESIGN).getSingle());
	}
}
