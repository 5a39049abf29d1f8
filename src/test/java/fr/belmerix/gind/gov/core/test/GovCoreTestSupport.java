/*
 * Supplies the GovCore calls the tests here use. Each call builds one request, fills in the
 * knowledge space and the option flags, and sends it through the coreclient of the base class.
 * Static builders make nodes, edges, knowledge spaces and option objects. value, with and
 * withStatus read or change properties and statuses on the model objects before they are sent.
 * Before each test the models are handed to whichever service mainWebServer holds at that time.
 */
package fr.belmerix.gind.gov.core.test;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.createProperty;

import fr.belmerix.gind.gov.core.CoreGovLauncher;
import fr.belmerix.gind.gov.core.CoreGovWebService;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeEach;

/**
 * The GovCore calls of the tests, made through the SOAP client of the test
 * base, in a knowledge space of a collaboration.
 */
public abstract class GovCoreTestSupport extends CoreGovNeo4JStatTest {

	@BeforeEach
	public void handModelsGov() {
		CoreGovLauncher.handModelsGov((CoreGovWebService) mainWebServer);
	}

	/**
	 * Namespace given to short type names by node and edge.
	 */
	protected static final String COLLAB_NS = "http://fr.belmerix.gind/collaborative-model";

	protected static GJaxbNode node(String id, String type, String name, GJaxbStatusType... statuses) {
		GJaxbNode node = new GJaxbNode();
		node.setId(id);
		node.setType(type.startsWith("{") ? QName.valueOf(type) : new QName(COLLAB_NS, type));
		// Every node gets "name" as its first property; statuses are added in the order given, and
		// with none given the list stays empty.
		node.getProperty().add(createProperty("name", name));
		for (GJaxbStatusType s : statuses) {
			node.getStatus().add(s);
		}
		return node;
	}

	protected static GJaxbEdge edge(String id, String type) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId(id);
		edge.setType(type.startsWith("{") ? QName.valueOf(type) : new QName(COLLAB_NS, type));
		return edge;
	}

	/**
	 * Answers the value of the property with that name, or null when the node has none.
	 */
	protected static String value(GJaxbNode node, String name) {
		GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
		return p != null ? p.getValue() : null;
	}

	protected static String value(GJaxbEdge edge, String name) {
		GJaxbProperty p = GenericModelHelper.findProperty(name, edge.getProperty());
		return p != null ? p.getValue() : null;
	}

	/** The node with the property set to the value. */
	protected static GJaxbNode with(GJaxbNode node, String name, String value) {
		// Changes the given node in place and answers the same object, so the result can go
		// straight to updateNode.
		GenericModelHelper.findProperty(name, node.getProperty(), true).setValue(value);
		return node;
	}

	protected static GJaxbNode withStatus(GJaxbNode node, GJaxbStatusType status) {
		// Clears first so the node ends with exactly one status; a node sent as both ACTIVE and
		// FREEZE is refused.
		node.getStatus().clear();
		node.getStatus().add(status);
		return node;
	}

	protected static GJaxbSelectedKnowledgeSpace ks(String collaboration, String knowledge) {
		GJaxbSelectedKnowledgeSpace ks = new GJaxbSelectedKnowledgeSpace();
		ks.setCollaborationName(collaboration);
		ks.setKnowledgeName(knowledge);
		return ks;
	}

	/**
	 * Every write helper sends this option, so treatment is always explicitly on or off.
	 */
	protected static GJaxbPreAndPostTreatment treatment(boolean on) {
		GJaxbPreAndPostTreatment t = new GJaxbPreAndPostTreatment();
		t.setActivatePreAndPostTreatment(on);
		return t;
	}

	protected static GJaxbNotification notification(boolean on) {
		GJaxbNotification n = new GJaxbNotification();
		n.setActivateNotification(on);
		return n;
	}

	protected String addNode(GJaxbNode node, GJaxbSelectedKnowledgeSpace ks, boolean treatment) throws Exception {
		GJaxbAddNode req = new GJaxbAddNode();
		req.setNode(node);
		req.setSelectedKnowledgeSpace(ks);
		req.setPreAndPostTreatment(treatment(treatment));
		return coreclient.addNode(req).getId();
	}

	/**
	 * With createIfNotExist false, an update of an unknown id leaves the graph unchanged instead
	 * of creating the node.
	 */
	protected String updateNode(GJaxbNode node, GJaxbSelectedKnowledgeSpace ks, boolean createIfNotExist, boolean treatment) throws Exception {
		GJaxbUpdateNode req = new GJaxbUpdateNode();
		req.setNode(node);
		req.setSelectedKnowledgeSpace(ks);
		req.setCreateIfNotExist(createIfNotExist);
		req.setPreAndPostTreatment(treatment(treatment));
		return coreclient.updateNode(req).getId();
	}

	protected void removeNode(String id, GJaxbSelectedKnowledgeSpace ks, boolean treatment) throws Exception {
		GJaxbRemoveNode req = new GJaxbRemoveNode();
		req.setId(id);
		req.setSelectedKnowledgeSpace(ks);
		req.setPreAndPostTreatment(treatment(treatment));
		coreclient.removeNode(req);
	}

	/**
	 * Tests expect null here when the id is not in that knowledge space.
	 */
	protected GJaxbNode getNode(String id, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		GJaxbGetNode req = new GJaxbGetNode();
		req.setId(id);
		req.setSelectedKnowledgeSpace(ks);
		return coreclient.getNode(req).getNode();
	}

	/**
	 * The ends are passed by id, so the edge object's own source and target may be left unset.
	 */
	protected String addEdge(GJaxbEdge edge, String sourceId, String targetId, GJaxbSelectedKnowledgeSpace ks, boolean treatment) throws Exception {
		GJaxbAddEdge req = new GJaxbAddEdge();
		req.setEdge(edge);
		req.setSourceNodeId(sourceId);
		req.setTargetNodeId(targetId);
		req.setSelectedKnowledgeSpace(ks);
		req.setPreAndPostTreatment(treatment(treatment));
		return coreclient.addEdge(req).getId();
	}

	protected void updateEdge(GJaxbEdge edge, String sourceId, String targetId, GJaxbSelectedKnowledgeSpace ks, boolean treatment) throws Exception {
		GJaxbUpdateEdge req = new GJaxbUpdateEdge();
		req.setEdge(edge);
		req.setSourceNodeId(sourceId);
		req.setTargetNodeId(targetId);
		req.setSelectedKnowledgeSpace(ks);
		req.setPreAndPostTreatment(treatment(treatment));
		coreclient.updateEdge(req);
	}

	/** Removes the edge; answers the edge removed. */
	protected GJaxbEdge removeEdge(String id, GJaxbSelectedKnowledgeSpace ks, boolean treatment) throws Exception {
		GJaxbRemoveEdge req = new GJaxbRemoveEdge();
		req.setId(id);
		req.setSelectedKnowledgeSpace(ks);
		req.setPreAndPostTreatment(treatment(treatment));
		return coreclient.removeEdge(req).getEdge();
	}

	protected GJaxbEdge getEdge(String id, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		GJaxbGetEdge req = new GJaxbGetEdge();
		req.setId(id);
		req.setSelectedKnowledgeSpace(ks);
		return coreclient.getEdge(req).getEdge();
	}

	/**
	 * A null ks sends the query with no knowledge space, as the modelNodeId query in
	 * CoreGovNodeEdgeTest does.
	 */
	protected GJaxbQueryResponse query(String cypher, GJaxbSelectedKnowledgeSpace ks) throws Exception {
		GJaxbQuery req = new GJaxbQuery();
		req.setQuery(cypher);
		req.setSelectedKnowledgeSpace(ks);
		return coreclient.query(req);
	}
}
