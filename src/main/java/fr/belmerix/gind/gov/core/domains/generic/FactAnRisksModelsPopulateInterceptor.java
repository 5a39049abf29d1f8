package fr.belmerix.gind.gov.core.domains.generic;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.CorePopulateInterceptor;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPathEdgeType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.gind.emac.gov.core_gov.CoreGov;

import java.util.List;

import javax.xml.namespace.QName;

import org.json.JSONArray;

/**
 * Every generated id is built from the source node id with the "auto_" prefix, so lookups,
 * creation and removal stay consistent only while that prefix scheme is shared by all methods
 * here.
 */
public class FactAnRisksModelsPopulateInterceptor implements CorePopulateInterceptor {

    /**
     * Horizontal distance, in diagram units, between the source node's "objectives" view and the
     * generated objective placed to its left.
     */
    private static final int OFFSET_X = 200;

    /**
     * Held for all service calls; add and update calls cast it to CoreGovImpl, so any other
     * CoreGov implementation set here fails with a ClassCastException when a node is added or
     * updated.
     */
    private CoreGov core = null;

    @Override
    public boolean isConcernedBy(GJaxbNode node) {
        // A node without a type is rejected before any equals call, so a null type yields false
        // rather than an exception.
        if (node.getType() != null && (node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Fact"))
                || node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Emerging_Risk"))
                || node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Intrinsic_Risk")))) {
            return true;
        }
        return false;
    }

    /**
     * Removes only the companion objective; the Concerns and Impacts edges created by this class
     * are left to whatever the core service does when a node disappears.
     */
    @Override
    public void actionAfterDeleteNode(GJaxbNode node, String collaborationName, String knowledgeSpace) throws Exception {
        GJaxbRemoveNode request = new GJaxbRemoveNode();
        request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpace);

        // Repeats the type filter of isConcernedBy, so a call for any other node type sends no
        // request at all.
        if (node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Fact"))
                || node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Emerging_Risk"))
                || node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Intrinsic_Risk"))) {
            // Same id format as the one used when the objective is created, e.g. node "R1" maps to
            // "auto_R1".
            request.setId("auto_" + node.getId().toString());
            getCoreGov().removeNode(request);
        }
    }

    @Override
    public void setCoreGov(CoreGov core) {
        this.core = core;
    }

    @Override
    public CoreGov getCoreGov() {
        return core;
    }

    /**
     * Nothing is prepared before insertion; all work happens once the node exists.
     */
    @Override
    public void actionBeforeAddNode(GJaxbNode effect_eminrisk_node, String collaborationName, String knowledgeSpaceName) throws Exception {
    }

    /**
     * Runs after insertion so the node id is available for deriving the objective and edge ids.
     */
    @Override
    public void actionAfterAddNode(GJaxbNode effect_eminrisk_node, String collaborationName, String knowledgeSpaceName) throws Exception {
        createOrUpdateObjectiveAndConcernsRelation(effect_eminrisk_node, collaborationName, knowledgeSpaceName);
    }

    /**
     * Shares the add path, so an update also creates the objective when it is still missing and
     * adds Impacts edges for newly listed components.
     */
    @Override
    public void actionAfterUpdateNode(GJaxbNode effect_eminrisk_node, String collaborationName, String knowledgeSpaceName) throws Exception {
        createOrUpdateObjectiveAndConcernsRelation(effect_eminrisk_node, collaborationName, knowledgeSpaceName);
    }

    /**
     * Works in two independent phases: first ensure the companion objective and its Concerns edge,
     * then ensure one Impacts edge per impacted component. The second phase runs even when the
     * objective already existed.
     */
    private void createOrUpdateObjectiveAndConcernsRelation(GJaxbNode effect_eminrisk_node, String collaborationName, String knowledgeSpaceName) throws Exception {

        // May be null when the node has no "objectives" view; every layout step below checks for
        // that and then leaves positions unset.
        GJaxbNode.Modeling.Package catRiskInObj = GenericModelHelper.findPackage(effect_eminrisk_node, "objectives", false);

        // Creation of objective for the risk

        GJaxbGetNode getNodeRequest = new GJaxbGetNode();
        getNodeRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        getNodeRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        getNodeRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        // The lookup by derived id is what makes repeated calls idempotent: a found node skips
        // creation entirely.
        getNodeRequest.setId("auto_" + effect_eminrisk_node.getId().toString());
        GJaxbGetNodeResponse getNodeResp = getCoreGov().getNode(getNodeRequest);
        GJaxbNode autoObjective = getNodeResp.getNode();

        // The Concerns edge is created only in this branch, so an objective that exists without
        // its edge never gets the edge back here.
        if (autoObjective == null) {
            GJaxbEffectiveConceptType metaObj = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel()
                    .getConceptByType(new QName("http://fr.belmerix.gind/collaborative-model", "Objective"));
            autoObjective = GenericModelHelper.createNodeFromMetaModel(metaObj, false);
            // Status values are copied from the source node so the objective starts with the same
            // status set.
            autoObjective.getStatus().addAll(effect_eminrisk_node.getStatus());
            autoObjective.setId("auto_" + effect_eminrisk_node.getId().toString());
            // Defaults produced from the metamodel are discarded so only the name set below
            // remains; findProperty with true then adds that property to the emptied list.
            autoObjective.getProperty().clear();
            // Fact nodes give "treat <name>" and both risk types give "prevent <name>", e.g. a
            // risk named "Flood" yields "prevent Flood".
            if (effect_eminrisk_node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Fact"))) {
                GenericModelHelper.findProperty("name", autoObjective.getProperty(), true)
                        .setValue("treat " + GenericModelHelper.findProperty("name", effect_eminrisk_node.getProperty()).getValue());
            } else if (effect_eminrisk_node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Emerging_Risk"))
                    || effect_eminrisk_node.getType().equals(new QName("http://fr.belmerix.gind/collaborative-model", "Intrinsic_Risk"))) {
                GenericModelHelper.findProperty("name", autoObjective.getProperty(), true)
                        .setValue("prevent " + GenericModelHelper.findProperty("name", effect_eminrisk_node.getProperty()).getValue());
            }

            // A fresh modeling block replaces whatever the metamodel produced, so the objective
            // carries at most the cloned "objectives" view.
            autoObjective.setModeling(new GJaxbNode.Modeling());
            if (catRiskInObj != null) {
                // Cloned rather than shared so that moving the objective's view does not move the
                // source node's view.
                GJaxbNode.Modeling.Package catObj = (GJaxbNode.Modeling.Package) GenericModelHelper.clone(catRiskInObj, catRiskInObj.getClass());
                // Only the first item view is used, shifted left by OFFSET_X at the same height.
                catObj.getItemView().get(0).getPosition().setX(catRiskInObj.getItemView().get(0).getPosition().getX() - OFFSET_X);
                catObj.getItemView().get(0).getPosition().setY(catRiskInObj.getItemView().get(0).getPosition().getY());

                // add objectives package in autoObjective
                autoObjective.getModeling().getPackage().add(catObj);
                // Keeps the view on the canvas: a source at x=150 gives 150-200=-50, which is
                // clamped to 5. The package is already in the list, but it is the same object, so
                // the clamp still applies.
                if (catObj.getItemView().get(0).getPosition().getX() <= 0) {
                    catObj.getItemView().get(0).getPosition().setX(5);
                }
            }

            // Notifications are disabled for this add, and for every other write in this method.
            GJaxbAddNode addReq = new GJaxbAddNode();
            addReq.setNode(autoObjective);
            addReq.setDesactivateNotification(true);
            addReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            addReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            addReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            ((CoreGovImpl) core).addNode(addReq);

            // Create the Concerns edge from the objective to the node

            GJaxbRelation metaConcerns = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel()
                    .getRelationByType(new QName("http://fr.belmerix.gind/collaborative-model", "Concerns"));
            // The Concerns edge points from the objective to the risk or fact.
            GJaxbEdge autoEdge = GenericModelHelper.createEdgeFromMetaModel(metaConcerns, true);
            // Yields "auto_edge_<nodeId>_auto_<nodeId>", e.g. "auto_edge_R1_auto_R1", since the
            // objective id already carries the prefix.
            autoEdge.setId("auto_edge_" + effect_eminrisk_node.getId().toString() + "_" + autoObjective.getId().toString());
            autoEdge.setSource(autoObjective);
            autoEdge.setTarget(effect_eminrisk_node);

            // add apropriate position in the diagram
            GJaxbNode.Modeling.Package catObj = GenericModelHelper.findPackage(autoObjective, "objectives", false);
            // Created if absent (true), so the item view accessed next is assumed to exist.
            GJaxbEdge.Modeling.Package catObjForEdge = GenericModelHelper.findPackage(autoEdge, "objectives", true);
            catObjForEdge.getItemView().get(0).setPathType(GJaxbPathEdgeType.LINE);
            catObjForEdge.getItemView().get(0).setSourcePosition(new GJaxbEdge.Modeling.Package.ItemView.SourcePosition());
            catObjForEdge.getItemView().get(0).getSourcePosition().setPosition(new GJaxbPosition());
            // Source anchor is the middle of the objective's right side, e.g. a view at (5,100) of
            // size 120x60 gives (125,130).
            if (catObj != null) {
                catObjForEdge.getItemView().get(0).getSourcePosition().getPosition()
                        .setX(catObj.getItemView().get(0).getPosition().getX() + catObj.getItemView().get(0).getDimension().getWidth());
                catObjForEdge.getItemView().get(0).getSourcePosition().getPosition()
                        .setY(catObj.getItemView().get(0).getPosition().getY() + (catObj.getItemView().get(0).getDimension().getHeight() / 2));
            }

            catObjForEdge.getItemView().get(0).setTargetPosition(new GJaxbEdge.Modeling.Package.ItemView.TargetPosition());
            catObjForEdge.getItemView().get(0).getTargetPosition().setPosition(new GJaxbPosition());
            // Target anchor is the middle of the source node's left side: its x, plus half its
            // height on y.
            if (catRiskInObj != null) {
                catObjForEdge.getItemView().get(0).getTargetPosition().getPosition().setX(catRiskInObj.getItemView().get(0).getPosition().getX());
                catObjForEdge.getItemView().get(0).getTargetPosition().getPosition()
                        .setY(catRiskInObj.getItemView().get(0).getPosition().getY() + (catRiskInObj.getItemView().get(0).getDimension().getHeight() / 2));
            }

            GJaxbAddEdge addEdge = new GJaxbAddEdge();
            addEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            addEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            addEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            addEdge.setEdge(autoEdge);
            // Node ids are passed separately from the edge's source and target objects.
            addEdge.setSourceNodeId(autoObjective.getId());
            addEdge.setTargetNodeId(effect_eminrisk_node.getId());
            ((CoreGovImpl) core).addEdge(addEdge);
        } else {
            // The fetched objective is re-sent unchanged; its name is not recomputed from the
            // source node's current name.
            GJaxbUpdateNode updateReq = new GJaxbUpdateNode();
            updateReq.setNode(autoObjective);
            updateReq.setDesactivateNotification(true);
            updateReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            updateReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            updateReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            ((CoreGovImpl) core).updateNode(updateReq);
        }

        // Create Environment concepts and impacts relation

        GJaxbProperty prop = GenericModelHelper.findProperty("Impacted components", effect_eminrisk_node.getProperty());

        // Each entry of this property is processed only if it is present and not blank; otherwise
        // the method ends without any Impacts work.
        if (prop != null) {
            String value = prop.getValue();
            if (value != null && value.trim().length() > 0) {
                // Expected to be a JSON array of arrays, each inner array describing one component
                // as property entries; malformed text throws from the JSONArray constructor and
                // aborts the call.
                JSONArray json = new JSONArray(value);

                for (int i = 0; i < json.length(); i++) {
                    // A non-array element raises a JSONException, stopping the loop after earlier
                    // components were already written.
                    JSONArray env = json.getJSONArray(i);

                    List<GJaxbProperty> props = GenericModelHelper.convertJSONArrayToPropertyList(env);

                    // An entry without an "id" property makes findProperty return nothing usable,
                    // so this line assumes every entry has one.
                    String envCompId = GenericModelHelper.findProperty("id", props).getValue();

                    // Component id comes first, e.g. component "C7" and node "R1" give
                    // "auto_edge_C7_R1", although the edge runs from the node to the component.
                    String edgeId = "auto_edge_" + envCompId + "_" + effect_eminrisk_node.getId();
                    GJaxbGetEdge getEdgeRequest = new GJaxbGetEdge();
                    getEdgeRequest.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                    getEdgeRequest.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                    getEdgeRequest.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                    getEdgeRequest.setId(edgeId);
                    GJaxbGetEdgeResponse getEdgeResp = getCoreGov().getEdge(getEdgeRequest);
                    // The existing edge is the only guard: once it exists, the component's name is
                    // no longer pushed on later updates.
                    if (getEdgeResp.getEdge() == null) {
                        // A bare node with just the id and name; with createIfNotExist set, the
                        // update either creates the component or updates the existing one.
                        GJaxbNode envComp = new GJaxbNode();
                        envComp.setId(envCompId);
                        envComp.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.findProperty("name", props).getValue()));

                        GJaxbUpdateNode updateReq = new GJaxbUpdateNode();
                        updateReq.setNode(envComp);
                        updateReq.setDesactivateNotification(true);
                        updateReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        updateReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                        updateReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                        updateReq.setCreateIfNotExist(true);
                        ((CoreGovImpl) core).updateNode(updateReq);

                        GJaxbRelation metaImpacts = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelManagerFromMetaModel()
                                .getRelationByType(new QName("http://fr.belmerix.gind/collaborative-model", "Impacts"));
                        // Impacts edges run from the risk or fact to the component.
                        GJaxbEdge autoImpactsEdge = GenericModelHelper.createEdgeFromMetaModel(metaImpacts, true);
                        autoImpactsEdge.setId(edgeId);
                        autoImpactsEdge.setSource(effect_eminrisk_node);
                        autoImpactsEdge.setTarget(envComp);

                        GJaxbEdge.Modeling.Package catObjForEdge = GenericModelHelper.findPackage(autoImpactsEdge, "objectives", true);
                        catObjForEdge.getItemView().get(0).setPathType(GJaxbPathEdgeType.LINE);
                        // Source anchor is the top-left corner of the source node's view, without
                        // the width or height offsets used for the Concerns edge.
                        if (catRiskInObj != null) {
                            catObjForEdge.getItemView().get(0).setSourcePosition(new GJaxbEdge.Modeling.Package.ItemView.SourcePosition());
                            catObjForEdge.getItemView().get(0).getSourcePosition().setPosition(new GJaxbPosition());
                            catObjForEdge.getItemView().get(0).getSourcePosition().getPosition().setX(catRiskInObj.getItemView().get(0).getPosition().getX());
                            catObjForEdge.getItemView().get(0).getSourcePosition().getPosition().setY(catRiskInObj.getItemView().get(0).getPosition().getY());
                        }

                        // The component node was built here without a modeling block, so the
                        // target anchor is set only if findPackage finds a package on it.
                        GJaxbNode.Modeling.Package catEnv = GenericModelHelper.findPackage(envComp, "objectives", false);
                        if (catEnv != null) {
                            catObjForEdge.getItemView().get(0).setTargetPosition(new GJaxbEdge.Modeling.Package.ItemView.TargetPosition());
                            catObjForEdge.getItemView().get(0).getTargetPosition().setPosition(new GJaxbPosition());
                            catObjForEdge.getItemView().get(0).getTargetPosition().getPosition().setX(catEnv.getItemView().get(0).getPosition().getX());
                            catObjForEdge.getItemView().get(0).getTargetPosition().getPosition().setY(catEnv.getItemView().get(0).getPosition().getY());

                        }

                        GJaxbAddEdge addEdge = new GJaxbAddEdge();
                        addEdge.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                        addEdge.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                        addEdge.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
                        addEdge.setEdge(autoImpactsEdge);
                        addEdge.setSourceNodeId(effect_eminrisk_node.getId());
                        addEdge.setTargetNodeId(envComp.getId());
                        ((CoreGovImpl) core).addEdge(addEdge);
                    }
                }
            }
        }
    }
}
