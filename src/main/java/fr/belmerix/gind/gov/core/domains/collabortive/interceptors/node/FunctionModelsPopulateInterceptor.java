/*
 * Keeps "Satisfies" edges in step with a Function node's "objectives satisfied" property whenever
 * such a node is added or updated. The property holds a JSON array in which each entry is itself
 * an array of properties carrying an objective "id" and a "pertinence". For each entry the code
 * makes sure an Objective node with that id exists, then adds or updates a Satisfies edge from the
 * function to the objective that carries the pertinence. Every read and write goes through the
 * CoreGov held in the core field, so setCoreGov must be called before any hook runs.
 */
package fr.belmerix.gind.gov.core.domains.collabortive.interceptors.node;

import fr.belmerix.gind.gov.core.util.interceptors.CorePopulateNodeInterceptor;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionModelsPopulateInterceptor implements CorePopulateNodeInterceptor {

	private static Logger LOG = LoggerFactory.getLogger(FunctionModelsPopulateInterceptor.class);

	/**
	 * Null until setCoreGov is called. The sync code reaches it both through getCoreGov() and
	 * directly, so both paths need it set.
	 */
	private CoreGov core = null;

	@Override
	public boolean isConcernedBy(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
		// The match compares namespace URI and local part, because QName equality ignores the
		// prefix. A node with no type is never handled here.
		if (node.isSetType() && node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Function"))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {

	}

	@Override
	public void actionAfterAddNode(GJaxbNode function_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		LOG.trace("Post-treatment for function: {} - {}", function_node.getId(), GenericModelHelper.getName(function_node));
		// Only the post-add and post-update hooks do any work, and both run the same sync. The
		// before-add and delete hooks are empty.
		createOrUpdateSatisfyRelation(function_node, collaborationName, knowledgeSpaceName);
	}

	@Override
	public void actionAfterUpdateNode(GJaxbNode function_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		createOrUpdateSatisfyRelation(function_node, collaborationName, knowledgeSpaceName);
	}

	/**
	 * Handles each JSON entry on its own: it looks up the edge by a fixed id, and only when the
	 * edge is missing does it touch the objective node and add a new edge. A failure partway
	 * through stops the loop, so entries already handled keep their writes.
	 */
	private void createOrUpdateSatisfyRelation(GJaxbNode function_node, String collaborationName, String knowledgeSpaceName) throws Exception {
		GJaxbProperty prop = GenericModelHelper.findProperty("objectives satisfied", function_node.getProperty());
		if (prop != null) {
			String value = prop.getValue();
			LOG.trace("'objectives satisfied' value: {}", value);

			// A value that is blank or only whitespace is skipped. Text that is not valid JSON
			// makes the JSONArray constructor throw, and the exception leaves the method.
			if (value != null && value.trim().length() > 0) {
				JSONArray json = new JSONArray(value);
				if (json.length() > 0) {
					for (int i = 0; i < json.length(); i++) {
						// Each element must itself be a JSON array that can be turned into a
						// property list. Any other shape makes getJSONArray throw.
						JSONArray env = json.getJSONArray(i);
						List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(env);
						String objId = GenericModelHelper.findProperty("id", props).getValue();
						String pertinence = GenericModelHelper.findProperty("pertinence", props).getValue();

						// The edge id comes only from the two ids, for example objective "obj1"
						// and function "f7" give "auto_edge_obj1_f7". Re-running the sync
						// therefore finds the same edge and updates it instead of adding a second
						// one.
						String edgeId = "auto_edge_" + objId + "_" + function_node.getId();

						GJaxbGetEdge getEdgeRequest = new GJaxbGetEdge();
						getEdgeRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
						getEdgeRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
						getEdgeRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
						getEdgeRequest.setId(edgeId);

						GJaxbGetEdgeResponse getEdgeResp = getCoreGov().getEdge(getEdgeRequest);

						// When the edge is missing, the objective is created or re-saved first, so
						// the edge's target exists before addEdge is called.
						if (getEdgeResp.getEdge() == null) { // no edge already exists, so we can create it

							LOG.trace("Create satisfaction link between '{}' (objective) and '{}' (function)", objId, function_node.getId());

							GJaxbGetNode getReq = new GJaxbGetNode();
							getReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
							getReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
							getReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
							getReq.setId(objId);

							GJaxbGetNodeResponse getResp = core.getNode(getReq);
							GJaxbNode autoObjective = getResp.getNode();

							// When no node has this id, a fresh Objective is built from the
							// meta-model concept with only its id set. The add and update branches
							// both turn off notifications.
							if (autoObjective == null) {
								GJaxbEffectiveConceptType metaObj = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel().getConceptByType(new QName("http://fr.belmerix.gind/collaborative-model", "Objective"));

								autoObjective = GenericModelHelper.createNodeFromMetaModel(metaObj, false);
								autoObjective.setId(objId);

								GJaxbAddNode addReq = new GJaxbAddNode();
								addReq.setNode(autoObjective);
								addReq.setNotification(new GJaxbNotification());
								addReq.getNotification().setActivateNotification(false);
								addReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
								addReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
								addReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

								core.addNode(addReq);
							} else {
								// An objective that already exists is sent back through updateNode
								// without being changed.
								GJaxbUpdateNode updateReq = new GJaxbUpdateNode();
								updateReq.setNode(autoObjective);
								updateReq.setNotification(new GJaxbNotification());
								updateReq.getNotification().setActivateNotification(false);
								updateReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
								updateReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
								updateReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

								core.updateNode(updateReq);
							}

							GJaxbRelation metaSatisfied = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel().getRelationByType(new QName("http://fr.belmerix.gind/collaborative-model", "Satisfies"));

							// The edge is built from the Satisfies relation in the meta-model. The
							// function is its source, the objective its target, and it gets a
							// single pertinence property.
							GJaxbEdge autoSatisfiedEdge = GenericModelHelper.createEdgeFromMetaModel(metaSatisfied, true);
							autoSatisfiedEdge.setId(edgeId);

							autoSatisfiedEdge.setSource(function_node);
							autoSatisfiedEdge.setTarget(autoObjective);
							autoSatisfiedEdge.getProperty().add(GenericModelHelper.createProperty("pertinence", pertinence));

							GJaxbAddEdge addEdge = new GJaxbAddEdge();
							addEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
							addEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
							addEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
							addEdge.setEdge(autoSatisfiedEdge);
							// The source and target node ids are passed alongside the edge, taken
							// from the function and the objective.
							addEdge.setSourceNodeId(function_node.getId());
							addEdge.setTargetNodeId(autoObjective.getId());

							core.addEdge(addEdge);
						} else {
							LOG.trace("Satisfaction link already exists between '{}' (objective) and '{}' (function)", objId, function_node.getId());
							GJaxbEdge existingEdge = getEdgeResp.getEdge();
							// The pertinence is set on the fetched edge itself, and the whole edge
							// is then saved back. The update reuses the knowledge-space selector
							// object from the get request.
							GenericModelHelper.findProperty("pertinence", existingEdge.getProperty(), true).setValue(pertinence);
							GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();
							updateEdge.setSelectedKnowledgeSpace(getEdgeRequest.getSelectedKnowledgeSpace());
							updateEdge.setEdge(existingEdge);
							updateEdge.setSourceNodeId(function_node.getId());
							updateEdge.setTargetNodeId(objId);
							core.updateEdge(updateEdge);
						}
					}
				} else {
					// The three fallback branches only log at trace level. A function with no
					// usable objectives leaves the existing edges as they are.
					LOG.trace("'objectives satisfied' property is empty table on function: {} - {}", function_node.getId(), GenericModelHelper.getName(function_node));
				}
			} else {
				LOG.trace("'objectives satisfied' property is empty on function: {} - {}", function_node.getId(), GenericModelHelper.getName(function_node));
			}
		} else {
			LOG.trace("'objectives satisfied' property is null on function: {} - {}", function_node.getId(), GenericModelHelper.getName(function_node));
		}
	}

	@Override
	public void actionBeforeDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {

	}

	/**
	 * No cleanup is done here when a node is deleted.
	 */
	@Override
	public void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {

	}

	@Override
	public void setCoreGov(CoreGov core) {
		this.core = core;
	}

	@Override
	public CoreGov getCoreGov() {
		return core;
	}
}
