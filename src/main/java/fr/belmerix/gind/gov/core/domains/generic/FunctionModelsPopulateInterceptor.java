package fr.belmerix.gind.gov.core.domains.generic;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.CorePopulateInterceptor;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.gind.emac.gov.core_gov.CoreGov;

import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionModelsPopulateInterceptor implements CorePopulateInterceptor {

    private static Logger LOG = LoggerFactory.getLogger(FunctionModelsPopulateInterceptor.class);

    private CoreGov core = null;

    @Override
    public boolean isConcernedBy(GJaxbNode node) {
        // Only nodes typed as the collaborative-model Function are handled; a node with no type is
        // skipped.
        if (node.isSetType() && node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Function")))
            return true;
        return false;
    }

    /**
     * Deleting a function does nothing here, so its Satisfies edges and auto-created objectives
     * stay.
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
        return this.core;
    }

    @Override
    public void actionBeforeAddNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {

    }

    @Override
    public void actionAfterAddNode(GJaxbNode function_node, String collaborationName, String knowledgeSpaceName) throws Exception {
        LOG.debug("Post-Treatment for function: " + function_node.getId() + " - " + GenericModelHelper.getName(function_node));
        createOrUpdateSatisfyRelation(function_node, collaborationName, knowledgeSpaceName);
    }

    /**
     * Runs the same pass as after an add, so coverage changes in the property reach the existing
     * edges.
     */
    @Override
    public void actionAfterUpdateNode(GJaxbNode function_node, String collaborationName, String knowledgeSpaceName) throws Exception {
        createOrUpdateSatisfyRelation(function_node, collaborationName, knowledgeSpaceName);
    }

    /**
     * Makes sure every objective listed in the function's "objectives satisfied" property exists
     * as a node and is linked by a Satisfies edge carrying its coverage. Edges are only created or
     * updated here, never removed, so dropping an objective from the list leaves its edge in
     * place.
     */
    private void createOrUpdateSatisfyRelation(GJaxbNode function_node, String collaborationName, String knowledgeSpaceName) throws Exception {
        LOG.debug("inside");
        GJaxbProperty prop = GenericModelHelper.findProperty("objectives satisfied", function_node.getProperty());
        LOG.debug("prop: " + prop);
        if (prop != null) {
            String value = prop.getValue();
            LOG.debug("value: " + value);
            if (value != null && value.trim().length() > 0) {
                // The value must be a JSON array of arrays, one inner array per objective;
                // malformed JSON throws and stops the whole pass.
                JSONArray json = new JSONArray(value);
                // An empty array adds and updates nothing; it is only logged.
                if (json.length() > 0) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONArray env = json.getJSONArray(i);
                        List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(env);
                        // Each entry must carry an "id" and a "coverage" property.
                        String objId = GenericModelHelper.findProperty("id", props).getValue();
                        String coverage = GenericModelHelper.findProperty("coverage", props).getValue();
                        // The edge id is built from the objective id and the function id, so each
                        // pair maps to one edge and a repeated add or update finds it again;
                        // objective "o1" and function "f1" give "auto_edge_o1_f1".
                        String edgeId = "auto_edge_" + objId + "_" + function_node.getId();
                        GJaxbGetEdge getEdgeRequest = new GJaxbGetEdge();
                        getEdgeRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        getEdgeRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                        getEdgeRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                        getEdgeRequest.setId(edgeId);
                        GJaxbGetEdgeResponse getEdgeResp = getCoreGov().getEdge(getEdgeRequest);
                        // With no edge yet, the objective is looked up by id and created from the
                        // metamodel when absent, so the edge always has a target node.
                        if (getEdgeResp.getEdge() == null) {
                            LOG.debug("Create satisfaction link between '" + objId + "' (objective) and '" + function_node.getId() + "' (function)");
                            GJaxbGetNode getReq = new GJaxbGetNode();
                            getReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                            getReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                            getReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                            getReq.setId(objId);
                            // These writes go through CoreGovImpl directly, so the injected
                            // CoreGov must be that implementation or the cast fails.
                            GJaxbGetNodeResponse getResp = ((CoreGovImpl) core).getNode(getReq);
                            GJaxbNode autoObjective = getResp.getNode();
                            if (autoObjective == null) {
                                GJaxbEffectiveConceptType metaObj = EffectiveMetaModelPluginManager
                                        .getInstance()
                                        .getEffectiveMetaModelManagerFromMetaModel()
                                        .getConceptByType(new QName("http://fr.belmerix.gind/collaborative-model", "Objective"));
                                autoObjective = GenericModelHelper.createNodeFromMetaModel(metaObj, false);
                                // The new objective gets the id from the list, so later lookups by
                                // that id find it.
                                autoObjective.setId(objId);
                                // Add a new Objective Node
                                GJaxbAddNode addReq = new GJaxbAddNode();
                                addReq.setNode(autoObjective);
                                addReq.setDesactivateNotification(true);
                                addReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                                addReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                                addReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                                ((CoreGovImpl) core).addNode(addReq);
                            } else {
                                // Update Node
                                GJaxbUpdateNode updateReq = new GJaxbUpdateNode();
                                // An objective that already exists is written back as fetched,
                                // without changes.
                                updateReq.setNode(autoObjective);
                                updateReq.setDesactivateNotification(true);
                                updateReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                                updateReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                                updateReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                                ((CoreGovImpl) core).updateNode(updateReq);
                            }
                            GJaxbRelation metaSatisfied = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel().getRelationByType(new QName("http://fr.belmerix.gind/collaborative-model", "Satisfies"));
                            GJaxbEdge autoSatisfiedEdge = GenericModelHelper.createEdgeFromMetaModel(metaSatisfied, true);
                            autoSatisfiedEdge.setId(edgeId);
                            // Direction is function to objective, matching the source and target
                            // ids sent with the request.
                            autoSatisfiedEdge.setSource(function_node);
                            autoSatisfiedEdge.setTarget(autoObjective);
                            autoSatisfiedEdge.getProperty().add(GenericModelHelper.createProperty("coverage", coverage));

                            GJaxbAddEdge addEdge = new GJaxbAddEdge();
                            addEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                            addEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                            addEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                            addEdge.setEdge(autoSatisfiedEdge);
                            addEdge.setSourceNodeId(function_node.getId());
                            addEdge.setTargetNodeId(autoObjective.getId());
                            ((CoreGovImpl) core).addEdge(addEdge);
                        } else {
                            LOG.debug("Satisfaction link already exist between '" + objId + "' (objective) and '" + function_node.getId() + "' (function)");
                            GJaxbEdge existingEdge = getEdgeResp.getEdge();
                            // On an existing edge only the coverage is overwritten with the latest
                            // value from the function; other edge properties are kept.
                            GenericModelHelper.findProperty("coverage", existingEdge.getProperty(), true).setValue(coverage);
                            GJaxbUpdateEdge updateEdge = new GJaxbUpdateEdge();
                            // Reuses the knowledge space selection already built for the lookup.
                            updateEdge.setSelectedKnowledgeSpace(getEdgeRequest.getSelectedKnowledgeSpace());
                            updateEdge.setEdge(existingEdge);
                            updateEdge.setSourceNodeId(function_node.getId());
                            // The target is the objective id from the list, the same id the edge
                            // id was built from.
                            updateEdge.setTargetNodeId(objId);
                            ((CoreGovImpl) core).updateEdge(updateEdge);
                        }
                    }
                } else {
                    LOG.debug("'objectives satisfied' property is empty table on function: " + function_node.getId() + " - " + GenericModelHelper.getName(function_node));
                }
            } else {
                LOG.debug("'objectives satisfied' property is empty on function: " + function_node.getId() + " - " + GenericModelHelper.getName(function_node));
            }
        } else {
            LOG.debug("'objectives satisfied' property is null on function: " + function_node.getId() + " - " + GenericModelHelper.getName(function_node));
        }
    }
}
